/*
 * Drives NearbyAPI.queryNearbyInfo through many cities and categories against a StubServer on a
 * free port and compares the names in each result. Caches and flags are static, so resetCaches
 * clears them before every test and inside loops that must not see an earlier city's cache. The
 * helpers fix radius 2000 m and limit 1, and json() builds raw data with the key names each parser
 * reads.
 */
import com.calretro.busquery.googleplace.NearbyAPI;
import com.calretro.busquery.googleplace.NearbyInfo;
import com.calretro.busquery.googleplace.NearbyQueryInfo;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.*;

import java.util.ArrayList;
import java.util.Date;

import static org.junit.Assert.*;

public class NearbyAPITest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port; the real one is read back and becomes the base
        // of every fetch.
        NearbyAPI.serverUrl = "http://localhost:" + StubServer.start(0).getAddress().getPort();
    }

    @Before
    public void resetCaches() {
        // Chained assignment nulls each field, so no test depends on the order the tests run in.
        NearbyAPI.speedCameraCache = NearbyAPI.toiletCache = NearbyAPI.taxiStandCache = NearbyAPI.parkingLotCache = null;
        NearbyAPI.bikeCache = NearbyAPI.maskCache = NearbyAPI.busPositionCache = NearbyAPI.luggageCache = null;
        NearbyAPI.bikeCacheTime = NearbyAPI.maskCacheTime = NearbyAPI.busPositionCacheTime = NearbyAPI.luggageCacheTime = null;
        NearbyAPI.bikeCacheCity = null;
        NearbyAPI.apiEnableFlag = true;
        NearbyAPI.bGetRealtimeMOTCBike = false;
    }

    // Radius 2000 m, a page of 1 for the nearby search, the keyword "luggage" for luggage.
    static NearbyQueryInfo query(String city, String category, double lat, double lng, String pageToken, String rawData) throws Exception {
        // Limit 1 makes each nearby-search page hold one place, so paging is exercised.
        return new NearbyAPI(city).queryNearbyInfo(category.equals("luggage") ? "luggage" : null, lat, lng, category, 2000, pageToken, 1, rawData);
    }

    static String names(String city, String category, double lat, double lng, String rawData) throws Exception {
        return names(query(city, category, lat, lng, null, rawData));
    }

    // At Taipei City Hall.
    static String names(String city, String category, String rawData) throws Exception {
        return names(city, category, 25.04, 121.56, rawData);
    }

    // The names of the result; each item must have its info.
    static String names(NearbyQueryInfo result) {
        if (result == null)
            return null;
        ArrayList<String> names = new ArrayList<String>();
        for (NearbyInfo item : result.nearbyInfoList)
            names.add(item.info.isEmpty() ? "no info" : item.name);
        return names.toString();
    }

    // A JSON array of one object per name under the keys "name lat lng info", farther north each.
    static String json(String keys, String... names) {
        // Keys are name, latitude, longitude, info in that order; item i sits at 25 + i·0.01,
        // about 1112 m north of the one before, at longitude 121.5, with info "x".
        String[] key = keys.split(" ");
        JSONArray array = new JSONArray();
        for (int i = 0; i < names.length; i++)
            array.put(new JSONObject().put(key[0], names[i]).put(key[1], 25 + i * 0.01).put(key[2], 121.5).put(key[3], "x"));
        return array.toString();
    }

    @Test
    public void nearbyPlacesPageByPage() throws Exception {
        NearbyQueryInfo first = query("tpe", "restaurant", 25.04, 121.56, null, null);
        assertEquals("[Din Noodle House]", names(first));
        assertEquals("[Sun Dumpling Bar]", names(query("tpe", "restaurant", 25.04, 121.56, first.nextPageToken, null)));
        // StubServer answers an unknown token with INVALID_REQUEST, and the query is expected to
        // give null.
        assertNull(query("tpe", "restaurant", 25.04, 121.56, "unknown", null));
        NearbyAPI.apiEnableFlag = false;
        // With the API disabled, an empty list is expected, not null.
        assertEquals("[]", names("tpe", "restaurant", null));
    }

    @Test
    public void trafficCameras() throws Exception {
        assertEquals("[1701, 2703]", names("sin", "trafficcamera", null));
        assertEquals("[YONGE ST, BLOOR ST]", names("ttc", "trafficcamera", null));
        assertEquals("[Cam]", names("ksn", "trafficcamera", json("name lat lng url", "Cam")));
    }

    @Test
    public void londonTrafficCamerasNearestFirstByPage() throws Exception {
        String cameras = json("commonName lat lon imageUrl", "c0 c1 c2 c3 c4 c5 c6 c7 c8 c9 c10 c11 c12 c13 c14 c15 c16 c17 c18 c19 c20 c21 c22 c23 c24".split(" "));
        // From latitude 26, c24 is nearest, so the first page runs c24 down to c5; end 20 is below
        // 25, so the token carries 20.
        NearbyQueryInfo first = query("lon", "trafficcamera", 26, 121.5, null, cameras);
        assertEquals(20, first.nearbyInfoList.size());
        assertEquals("c24", first.nearbyInfoList.get(0).name);
        assertEquals("SPTOKEN:trafficcamera:20", first.nextPageToken);
        // Though the category is restaurant, the token is expected to route back to the cameras:
        // start 20, end 25 equals the size, so c4 to c0 and no token.
        NearbyQueryInfo rest = query("lon", "restaurant", 26, 121.5, first.nextPageToken, cameras);
        assertEquals("[c4, c3, c2, c1, c0]", names(rest));
        assertNull(rest.nextPageToken);
    }

    @Test
    public void taiwanDataFromRawData() throws Exception {
        assertEquals("[Fwy 1, Fwy 3]", names("tpe", "highwaycamera", json("RoadName PositionLat PositionLon VideoStreamURL", "Fwy 1", "Fwy 3")));
        assertEquals("[Beef Noodles]", names("tpe", "Restaurant", json("RestaurantName PositionLat PositionLon Address", "Beef Noodles")));
        assertEquals("[CPC]", names("tpe", "TAIWANOIL", json("name lat lng price", "CPC")));
        assertEquals("[PX Mart]", names("tpe", "TWSUPERMART", json("name lat lng address", "PX Mart")));
        assertNull(names("tpe", "highwaycamera", "not json"));
    }

    @Test
    public void speedCamerasShareOneCache() throws Exception {
        String[][] cities = {{"sin", "{\"value\":" + json("Location Latitude Longitude Type", "PIE") + "}", "[PIE]"},
                {"cta", json("address latitude longitude first_approach", "Ashland"), "[Ashland]"},
                {"lon", json("commonName lat lon type", "A40"), "[A40]"},
                {"nyc", json("location latitude longitude borough", "FDR"), "[FDR]"},
                {"wdc", json("LOCATION LATITUDE LONGITUDE ENFORCEMENT", "K St"), "[K St]"}};
        for (String[] city : cities) {
            resetCaches();
            assertEquals(city[2], names(city[0], "speedcamera", city[1]));
        }
        // Given Singapore data, the last city's camera is expected, so one cache serves every
        // city.
        assertEquals("[K St]", names("sin", "speedcamera", cities[0][1]));
        resetCaches();
        assertNull(names("sin", "speedcamera", null));
        assertEquals("[Cam A]", names("tpe", "speedcamera", json("name lat lng type", "Cam A")));
        // Taipei's cameras are expected to leave the shared cache empty.
        assertNull(NearbyAPI.speedCameraCache);
    }

    @Test
    public void toiletsAndTaxiStandsAreCached() throws Exception {
        assertEquals("[Park WC]", names("tpe", "toilet", json("name latitude longitude address", "Park WC")));
        // Null raw data is expected to return the toilets cached by the first query.
        assertEquals("[Park WC]", names("tpe", "toilet", null));
        assertEquals("[Orchard Taxi Stand, Raffles Place Taxi Stand]", names("sin", "TAXISTAND", null));
        // Taxi stands fetched for Singapore are expected to be served from the cache to Taipei.
        assertEquals("[Orchard Taxi Stand, Raffles Place Taxi Stand]", names("tpe", "TAXISTAND", null));
    }

    @Test
    public void parkingLots() throws Exception {
        assertEquals("[Suntec City, Marina Square]", names("sin", "parkinglot", null));
        assertEquals("[Taoyuan Station Parking, Zhongli Arts Parking]", names("tao", "parkinglot", null));
        assertEquals("[Central Park Parking, Pier-2 Parking]", names("ksn", "parkinglot", null));
        assertEquals("[City Hall]", names("tpe", "parkinglot", json("name lat lng availablecar", "City Hall")));
    }

    @Test
    public void bikesCachedPerCityList() throws Exception {
        assertEquals("[Bishan MRT, Bishan Park]", names("sin", "bike", 1.35, 103.85, null));
        String bikeA = "{\"value\":" + json("Description Latitude Longitude RackCount", "A") + "}";
        String bikeB = bikeA.replace("\"A\"", "\"B\"");
        assertEquals("[A]", names("tpe", "bike", bikeA));
        // Same city and position: the cached A is expected even though B is given.
        assertEquals("[A]", names("tpe", "bike", bikeB));
        // At 22.63, 120.3 the nearest city changes, so the cache is expected to be rebuilt from B.
        assertEquals("[B]", names("tpe", "bike", 22.63, 120.3, bikeB));
        resetCaches();
        NearbyAPI.bGetRealtimeMOTCBike = true;
        // In realtime mode, stations from Taipei and the cities nearest to it are expected joined
        // in one list.
        assertEquals("[Taipei City Hall, Taipei 101, Banqiao Station, Xinzhuang Stadium, Taoyuan Station, Taoyuan Arena]",
                names("tpe", "bike", null));
    }

    @Test
    public void maskFetchedOnceThenCached() throws Exception {
        assertEquals("[Xinyi Pharmacy, Da'an Pharmacy]", names("tpe", "mask", null));
        // The cached mask list is expected, so the unparsable raw data is never read.
        assertEquals("[Xinyi Pharmacy, Da'an Pharmacy]", names("tpe", "mask", "not json"));
    }

    @Test
    public void busPositions() throws Exception {
        String[] cities = {"nyc [M15, B41]", "edb [22, 44]", "hon [2, 8]", "ttc [504, 510]", "tpe [307, Red 5, 920, Orange 2, 1, 5]"};
        for (String city : cities) {
            resetCaches();
            // Each entry holds a three-letter city code, a space, then the expected names.
            assertEquals(city.substring(4), names(city.substring(0, 3), "BusPosition", null));
        }
        resetCaches();
        assertEquals("[22, 151]", names("cta", "BusPosition", 41.88, -87.63, null));
        resetCaches();
        assertEquals("[307, Red 5]", names("tpe", "BusPosition", "2"));
        NearbyAPI.busPositionCacheTime = new Date(0);
        assertEquals("[307, Red 5]", names("nyc", "BusPosition", "0"));
    }

    @Test
    public void luggageStorageFromEveryPage() throws Exception {
        // Both storages are expected even though each page holds only one place.
        assertEquals("[Luggage Locker Main Station, City Luggage Storage]", names("tpe", "luggage", 25.047, 121.517, null));
    }
}
