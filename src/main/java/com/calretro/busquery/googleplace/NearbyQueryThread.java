/*
 * Runs one nearby-place lookup on a background thread and leaves the result in the shared
 * NearbyAPI object's nearbyQueryInfo field, which run() clears to null first, so a reader sees
 * null until a result is stored. The caller builds the thread with keyword, coordinates, category,
 * radius, paging token, limit and optional raw data, then starts it. run() picks a parser by
 * category and by NearbyAPI's cityCode; some categories return before the server query, the rest
 * call nearbyApi.Query first. Several categories read or refill static list caches on NearbyAPI
 * and hand out clones of them, and only the mask and bus-position paths hold NearbyAPI.cacheLock
 * while doing so.
 */
package com.calretro.busquery.googleplace;

import com.calretro.busquery.prepareData.GetParkingLot;
import com.calretro.busquery.prepareData.GetTpeNtpTrafficImageData;
import com.calretro.busquery.prepareData.CityCodeChecker;
import com.calretro.busquery.prepareData.ChicagoSpeedCameraParser;
import com.calretro.busquery.prepareData.LuggageStorageParser;
import com.calretro.busquery.prepareData.LondonDataParser;
import com.calretro.busquery.prepareData.BikeDataParser;
import com.calretro.busquery.prepareData.TorontoCameraParser;
import com.calretro.busquery.prepareData.WashingtonSpeedCameraParser;
import com.calretro.busquery.prepareData.NewYorkSpeedCameraParser;
import com.calretro.busquery.prepareData.SingaporeDataParser;
import com.calretro.busquery.prepareData.BusPositionParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

/**
 * Thread that queries nearby information.
 */
class NearbyQueryThread extends Thread {

    /**
     * Shared with the caller: run() reads its cityCode and DEBUG flag and writes the outcome into
     * its nearbyQueryInfo field.
     */
    final NearbyAPI nearbyApi;

    double latitude; // Coordinate - latitude
    double longitude; // Coordinate - longitude
    /**
     * Must be non-null, since run() calls category.equals on it; run() may replace it with the
     * category carried inside an SPTOKEN page token.
     */
    String category;
    double radius; // radius of the searching region
    /**
     * May be rewritten by run() to the part after the embedded category when the token starts with
     * "SPTOKEN:".
     */
    String pageToken; // Query for the next page. (optional)
    /**
     * Used only when forwarded to nearbyApi.Query.
     */
    int limit; // Max number of results.
    /**
     * Passed to most city parsers as their input; the Singapore bike path overwrites it with
     * freshly fetched data, and on the bus-position path the values "0" and "1" steer cache reuse
     * and the fetch flag.
     */
    String rawData; // Raw data. (optional)
    String keyword;

    /**
     * Stores the arguments as given, with no validation; note that keyword comes first here
     * although it is stored last.
     */
    public NearbyQueryThread(NearbyAPI nearbyApi,
                             String keyword, double latitude, double longitude,
                             String category, double radius, String pageToken,
                             int limit, String rawdata) {
        this.nearbyApi = nearbyApi;
        this.category = category;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.pageToken = pageToken;
        this.limit = limit;
        this.keyword = keyword;
        this.rawData = rawdata;
    }

    /**
     * Every early return and every caught IOException leaves nearbyQueryInfo with whatever was
     * last assigned, which is null when no branch produced a result.
     */
    public void run() {

        // Cleared first so a result left by an earlier query on the same NearbyAPI is never read
        // as this query's answer.
        nearbyApi.nearbyQueryInfo = null;
        try {

            // A special token carries its own category: "SPTOKEN:<category>:<token>"
            if (pageToken != null && pageToken.startsWith("SPTOKEN:")) {
                // Example: "SPTOKEN:toilet:a:b" leaves "toilet:a:b", the first colon is at index
                // 6, so category becomes "toilet" and pageToken "a:b"; without any colon both
                // fields keep their values, including the prefix.
                String specialToken = pageToken.substring("SPTOKEN:".length());
                int nCategoryEndIdx = specialToken.indexOf(":");
                if (nCategoryEndIdx >= 0) {
                    category = specialToken.substring(0, nCategoryEndIdx);
                    pageToken = specialToken.substring(nCategoryEndIdx + 1);
                }
            }

            // These branches run before the server query and return at once; trafficcamera is
            // handled here only for the listed city codes and otherwise falls through to the query
            // and the generic parser. These tests are case-sensitive, unlike most tests further
            // down.
            if (category.equals("trafficcamera") && nearbyApi.cityCode != null && nearbyApi.cityCode.equals("sin")) {
                SingaporeDataParser camera = new SingaporeDataParser();
                nearbyApi.nearbyQueryInfo = camera.getTrafficCameras();
                return;
            } else if (category.equals("trafficcamera") && nearbyApi.cityCode != null && nearbyApi.cityCode.equals("ttc")) {
                TorontoCameraParser camera = new TorontoCameraParser();
                nearbyApi.nearbyQueryInfo = camera.getTrafficCameras();
                return;
            } else if (category.equals("trafficcamera") && nearbyApi.cityCode != null && nearbyApi.cityCode.equals("lon")) {
                LondonDataParser camera = new LondonDataParser();
                // The London camera source is the only one here that also receives the coordinates
                // and the page token.
                nearbyApi.nearbyQueryInfo = camera.getTrafficCameras(latitude, longitude, rawData, pageToken);
                return;
            } else if (category.equals("trafficcamera") && nearbyApi.cityCode != null && (nearbyApi.cityCode.equals("syd")
                    || nearbyApi.cityCode.equals("hkb") || nearbyApi.cityCode.equals("tan")
                    || nearbyApi.cityCode.equals("tch") || nearbyApi.cityCode.equals("tpe")
                    || nearbyApi.cityCode.equals("ntp") || nearbyApi.cityCode.equals("ksn"))) {
                // Seven city codes share one parser, which works from rawData alone.
                GetTpeNtpTrafficImageData camera = new GetTpeNtpTrafficImageData();
                nearbyApi.nearbyQueryInfo = camera.parseTrafficImage(rawData);
                return;
            } else if (category.equals("highwaycamera")) {
                GetTpeNtpTrafficImageData camera = new GetTpeNtpTrafficImageData();
                nearbyApi.nearbyQueryInfo = camera.parseHighwayImage(rawData);
                return;
            } else if (NearbyAPI.isTourismGroup(category)) {
                GetTpeNtpTrafficImageData parser = new GetTpeNtpTrafficImageData();
                nearbyApi.nearbyQueryInfo = parser.parseNearbyAttraction(category, rawData);
                return;
            } else if (category.equals("TAIWANOIL")) {
                GetTpeNtpTrafficImageData parser = new GetTpeNtpTrafficImageData();
                nearbyApi.nearbyQueryInfo = parser.parseOilData(rawData);
                return;
            } else if (category.equals("TWSUPERMART")) {
                GetTpeNtpTrafficImageData parser = new GetTpeNtpTrafficImageData();
                nearbyApi.nearbyQueryInfo = parser.parseSuperMarket(rawData);
                return;
            }


            // Query Nearby Information
            String data = nearbyApi.Query(keyword, latitude, longitude, category, radius, pageToken, limit); // Store the text from APIs server.
            // Debug output echoes the raw response followed by a blank line.
            if (nearbyApi.DEBUG) {
                System.out.println(data);
                System.out.println("");
            }

            // Parse the raw data
            if (category.equalsIgnoreCase("speedcamera")) {
                // Lookup cache first.
                if (NearbyAPI.speedCameraCache != null) {
                    // A cache hit ignores the city and rawData; the clone gives the caller its own
                    // list, though ArrayList.clone is shallow so the NearbyInfo elements
                    // themselves are shared with the cache.
                    nearbyApi.nearbyQueryInfo = new NearbyQueryInfo(null, (ArrayList<NearbyInfo>) NearbyAPI.speedCameraCache.clone());
                } else {
                    // Each known city returns with a null result when rawData is null; the first
                    // successful parse fills the cache, and later speed-camera queries are then
                    // served from it.
                    if (nearbyApi.cityCode != null && nearbyApi.cityCode.equals("sin")) {
                        if (rawData == null)
                            return;

                        SingaporeDataParser camera = new SingaporeDataParser();
                        nearbyApi.nearbyQueryInfo = camera.parseSpeedCameras(rawData);
                        if (NearbyAPI.speedCameraCache == null && nearbyApi.nearbyQueryInfo != null) {
                            NearbyAPI.speedCameraCache = (ArrayList<NearbyInfo>) nearbyApi.nearbyQueryInfo.nearbyInfoList.clone();
                        }
                    } else if (nearbyApi.cityCode != null && nearbyApi.cityCode.equals("cta")) {
                        if (rawData == null)
                            return;

                        ChicagoSpeedCameraParser parser = new ChicagoSpeedCameraParser();
                        nearbyApi.nearbyQueryInfo = parser.parseSpeedCameras(rawData);
                        if (NearbyAPI.speedCameraCache == null && nearbyApi.nearbyQueryInfo != null) {
                            NearbyAPI.speedCameraCache = (ArrayList<NearbyInfo>) nearbyApi.nearbyQueryInfo.nearbyInfoList.clone();
                        }
                    } else if (nearbyApi.cityCode != null && nearbyApi.cityCode.equals("lon")) {
                        if (rawData == null)
                            return;

                        LondonDataParser camera = new LondonDataParser();
                        nearbyApi.nearbyQueryInfo = camera.parseSpeedCameras(rawData);
                        if (NearbyAPI.speedCameraCache == null && nearbyApi.nearbyQueryInfo != null) {
                            NearbyAPI.speedCameraCache = (ArrayList<NearbyInfo>) nearbyApi.nearbyQueryInfo.nearbyInfoList.clone();
                        }
                    } else if (nearbyApi.cityCode != null && nearbyApi.cityCode.equals("nyc")) {

                        if (rawData == null)
                            return;

                        NewYorkSpeedCameraParser parser = new NewYorkSpeedCameraParser();
                        nearbyApi.nearbyQueryInfo = parser.parseSpeedCameras(rawData);
                        if (NearbyAPI.speedCameraCache == null && nearbyApi.nearbyQueryInfo != null) {
                            NearbyAPI.speedCameraCache = (ArrayList<NearbyInfo>) nearbyApi.nearbyQueryInfo.nearbyInfoList.clone();
                        }
                    } else if (nearbyApi.cityCode != null && nearbyApi.cityCode.equals("wdc")) {
                        if (rawData == null)
                            return;

                        WashingtonSpeedCameraParser parser = new WashingtonSpeedCameraParser();
                        nearbyApi.nearbyQueryInfo = parser.parseSpeedCameras(rawData);
                        if (NearbyAPI.speedCameraCache == null && nearbyApi.nearbyQueryInfo != null) {
                            NearbyAPI.speedCameraCache = (ArrayList<NearbyInfo>) nearbyApi.nearbyQueryInfo.nearbyInfoList.clone();
                        }
                    } else {
                        // Other cities go to NearbyAPI's own parser, and this branch does not fill
                        // the speed-camera cache.
                        nearbyApi.nearbyQueryInfo = nearbyApi.parseSpeedCameras(rawData);
                    }
                }
            } else if (category.equalsIgnoreCase("toilet")) {
                // Lookup cache first.
                if (NearbyAPI.toiletCache != null) {
                    nearbyApi.nearbyQueryInfo = new NearbyQueryInfo(null, (ArrayList<NearbyInfo>) NearbyAPI.toiletCache.clone());
                } else {
                    // The toilet cache is read here but never written by this method.
                    nearbyApi.nearbyQueryInfo = nearbyApi.parseToilets(rawData);
                }
            } else if (category.equalsIgnoreCase("TAXISTAND")) {
                // Lookup cache first.
                if (NearbyAPI.taxiStandCache != null) {
                    // Only Singapore can fetch taxi stands; any other city with an empty cache
                    // leaves the result null.
                    nearbyApi.nearbyQueryInfo = new NearbyQueryInfo(null, (ArrayList<NearbyInfo>) NearbyAPI.taxiStandCache.clone());
                } else if (nearbyApi.cityCode != null && nearbyApi.cityCode.equals("sin")) {
                    SingaporeDataParser parser = new SingaporeDataParser();
                    nearbyApi.nearbyQueryInfo = parser.getTaxiStands();
                    if (nearbyApi.nearbyQueryInfo != null) {
                        NearbyAPI.taxiStandCache = (ArrayList<NearbyInfo>) nearbyApi.nearbyQueryInfo.nearbyInfoList.clone();
                    }
                }
            } else if (category.equalsIgnoreCase("parkinglot")) {
                // Parking lots are never served from the cache; each query refetches and
                // overwrites parkingLotCache, a null parse returns early and keeps the previous
                // cache, and unlisted cities return with a null result.
                if (nearbyApi.cityCode != null && nearbyApi.cityCode.equals("sin")) {
                    SingaporeDataParser parser = new SingaporeDataParser();
                    nearbyApi.nearbyQueryInfo = parser.getParkingLots();
                    if (nearbyApi.nearbyQueryInfo == null)
                        return;

                    NearbyAPI.parkingLotCache = (ArrayList<NearbyInfo>) nearbyApi.nearbyQueryInfo.nearbyInfoList.clone();
                } else if (nearbyApi.cityCode != null && nearbyApi.cityCode.equals("tpe")) {
                    GetParkingLot parser = new GetParkingLot();
                    nearbyApi.nearbyQueryInfo = parser.parseParkingLotTpe(rawData);
                    if (nearbyApi.nearbyQueryInfo == null)
                        return;

                    NearbyAPI.parkingLotCache = (ArrayList<NearbyInfo>) nearbyApi.nearbyQueryInfo.nearbyInfoList.clone();
                } else if (nearbyApi.cityCode != null && nearbyApi.cityCode.equals("tao")) {
                    GetParkingLot parser = new GetParkingLot();
                    nearbyApi.nearbyQueryInfo = parser.parseTaoParkingLot();
                    if (nearbyApi.nearbyQueryInfo == null)
                        return;

                    NearbyAPI.parkingLotCache = (ArrayList<NearbyInfo>) nearbyApi.nearbyQueryInfo.nearbyInfoList.clone();
                } else if (nearbyApi.cityCode != null && nearbyApi.cityCode.equals("ksn")) {
                    GetParkingLot parser = new GetParkingLot();
                    nearbyApi.nearbyQueryInfo = parser.parseKsnParkingLot();
                    if (nearbyApi.nearbyQueryInfo == null)
                        return;

                    NearbyAPI.parkingLotCache = (ArrayList<NearbyInfo>) nearbyApi.nearbyQueryInfo.nearbyInfoList.clone();
                } else
                    return;


            } else if (category.equalsIgnoreCase("bike")) {
                // Do not re-fetch data very frequently
                boolean isCacheValid = (NearbyAPI.bikeCacheTime != null
                        && (new Date().getTime() - NearbyAPI.bikeCacheTime.getTime() < 60000L));
                // Get city(ies) near the given position.
                ArrayList<String> listOfCities = new ArrayList<String>();
                // Find nearest city around this position.
                if (NearbyAPI.isTaiwanCity(nearbyApi.cityCode)){
                    // Get the three nearest cities
                    listOfCities = nearbyApi.getNearestCity(latitude, longitude, 3);
                }


                // A null bikeCacheCity counts as matching; otherwise the cached city list string
                // must equal the current one, so moving into a different set of nearest cities
                // invalidates the cache.
                boolean isCacheCurrentCity = true;
                // New City.
                if (NearbyAPI.bikeCacheCity != null && !NearbyAPI.bikeCacheCity.equals(listOfCities.toString()))
                    isCacheCurrentCity = false;

                // Singapore always refetches, since its bike data is requested for the current
                // position and radius.
                if (NearbyAPI.bikeCache == null || !isCacheValid || !isCacheCurrentCity || (nearbyApi.cityCode != null && nearbyApi.cityCode.equals("sin"))) {
                    if (nearbyApi.cityCode != null && nearbyApi.cityCode.equals("sin")){
                        // Get Singapore Bike information.
                        rawData = SingaporeDataParser.getBikeData(latitude, longitude, radius / 1000);
                    }

                    BikeDataParser parser = new BikeDataParser();
                    // The second argument is true only for non-Singapore cities when
                    // NearbyAPI.bGetRealtimeMOTCBike is set.
                    nearbyApi.nearbyQueryInfo = parser.parseBikes(rawData, !(nearbyApi.cityCode != null && nearbyApi.cityCode.equals("sin")) && NearbyAPI.bGetRealtimeMOTCBike, listOfCities);
                    if (nearbyApi.nearbyQueryInfo != null) {
                        // The cache, its timestamp and its city key are updated together, and only
                        // after a non-null parse.
                        NearbyAPI.bikeCache = (ArrayList<NearbyInfo>) nearbyApi.nearbyQueryInfo.nearbyInfoList.clone();
                        NearbyAPI.bikeCacheTime = new Date();
                        NearbyAPI.bikeCacheCity = listOfCities.toString();
                    }
                } else
                    nearbyApi.nearbyQueryInfo = new NearbyQueryInfo(null, (ArrayList<NearbyInfo>) NearbyAPI.bikeCache.clone());

            } else if (category.equalsIgnoreCase("MASK")) {
                // Fetching cache first.
                if (NearbyAPI.maskCache != null) {
                    // Cloning under cacheLock keeps the copy from interleaving with writers that
                    // take the same lock.
                    synchronized (NearbyAPI.cacheLock) {
                        nearbyApi.nearbyQueryInfo = new NearbyQueryInfo(null, (ArrayList<NearbyInfo>) NearbyAPI.maskCache.clone());
                    }
                } else { // Nothing in cache, fetching the latest information.
                    // The return value is not assigned in this method, so nearbyQueryInfo stays
                    // null here unless getRealtimeMask sets it itself.
                    nearbyApi.getRealtimeMask(rawData);
                }
            } else if (category.equals("BusPosition")) {
                // Find nearest city around this position.
                ArrayList<String> listOfCities = new ArrayList<String>();
                // A known city code gives a one-entry list; any other city falls back to the three
                // nearest cities from the coordinates.
                if (nearbyApi.cityCode != null && nearbyApi.cityCode.equals("nyc")) {
                    listOfCities.add("nyc");
                } else if (nearbyApi.cityCode != null && nearbyApi.cityCode.equals("cta")) {
                    // cta require position for locating bus routes.
                    listOfCities.add("cta"+","+latitude+","+longitude);
                } else if (nearbyApi.cityCode != null && nearbyApi.cityCode.equals("edb")) {
                    listOfCities.add("edb");
                } else if (nearbyApi.cityCode != null && nearbyApi.cityCode.equals("hon")) {
                    listOfCities.add("hon");
                } else if (nearbyApi.cityCode != null && CityCodeChecker.isBusPositionCity(nearbyApi.cityCode)){
                    listOfCities.add(nearbyApi.cityCode);
                } else {
                    // Get the three nearest cities
                    listOfCities = nearbyApi.getNearestCity(latitude, longitude, 3);
                }

                // Do not re-fetch data very frequently
                boolean isCacheValid = (NearbyAPI.busPositionCacheTime != null
                        && (new Date().getTime() - NearbyAPI.busPositionCacheTime.getTime() < NearbyAPI.busLocationUpdateInterval*1000));

                // Reuse the cache while it is fresh or when rawData is "0"; otherwise reload.
                if (NearbyAPI.busPositionCache == null || (!isCacheValid && (rawData == null || !rawData.equals("0")))) {
                    BusPositionParser parser = new BusPositionParser();
                    NearbyQueryInfo info = parser.getBusPositions(listOfCities, rawData == null || rawData.equals("1"));
                    // A null fetch leaves both the cache and the result untouched, so
                    // nearbyQueryInfo stays null.
                    if (info != null) {
                        // The cache, its timestamp and the result are set under the same lock the
                        // cache readers use.
                        synchronized (NearbyAPI.cacheLock) {
                            NearbyAPI.busPositionCache = (ArrayList<NearbyInfo>) info.nearbyInfoList.clone();
                            NearbyAPI.busPositionCacheTime = new Date();
                            nearbyApi.nearbyQueryInfo = info;
                        }
                    }
                } else {
                    synchronized (NearbyAPI.cacheLock) {
                        nearbyApi.nearbyQueryInfo = new NearbyQueryInfo(null, (ArrayList<NearbyInfo>) NearbyAPI.busPositionCache.clone());
                    }
                }
            } else if (category.equalsIgnoreCase("luggage")) {
                LuggageStorageParser parser = new LuggageStorageParser();
                // Works from the server response and the keyword rather than rawData; the result
                // is cached with a timestamp and the method returns.
                String luggageData = parser.getLuggageData(data, keyword);
                nearbyApi.nearbyQueryInfo = parser.parseLuggageStorage(keyword, luggageData);
                if (nearbyApi.nearbyQueryInfo != null) {
                    NearbyAPI.luggageCache = (ArrayList<NearbyInfo>) nearbyApi.nearbyQueryInfo.nearbyInfoList.clone();
                    NearbyAPI.luggageCacheTime = new Date();
                }
                return;
            } else {
                // Parse the data.
                if (!NearbyAPI.apiEnableFlag) {
                    nearbyApi.nearbyQueryInfo = new NearbyQueryInfo(null, new ArrayList<NearbyInfo>());
                } else {
                    // The response is preprocessed by NearbyAPI before being parsed into places.
                    String result = nearbyApi.preprocessQueryResult(data);
                    nearbyApi.nearbyQueryInfo = nearbyApi.parseNearbyPlaces(result);
                }
            }
        } catch (IOException e) {
            // Only IOException is caught and printed; any other exception escapes run() and ends
            // the thread with nearbyQueryInfo as last assigned.
            e.printStackTrace();
        }
    }
}
