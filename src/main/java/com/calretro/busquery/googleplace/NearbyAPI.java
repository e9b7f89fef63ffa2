/*
 * Answers nearby queries for one city code, while the server address, switches and caches are
 * static and shared by every instance and thread. queryNearbyInfo runs a NearbyQueryThread, joins
 * it, and returns the nearbyQueryInfo field that thread writes. Query builds a nearby-search path,
 * fetch GETs it from serverUrl, preprocessQueryResult keeps only OK or ZERO_RESULTS answers, and
 * parseNearbyPlaces turns them into NearbyInfo items. parseInfo is the generic JSON-array reader
 * that the prepareData parsers call with their own key names.
 */
package com.calretro.busquery.googleplace;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Scanner;

/**
 * Queries nearby information of a city.
 */
public class NearbyAPI {

    // Base address of the data server; every request goes to serverUrl + path.
    public static String serverUrl = System.getProperty("busquery.server", "http://localhost:8089");
    public static final String NEARBY_SEARCH_PATH = "/maps/api/place/nearbysearch/json";

    public static boolean DEBUG = false;
    public static boolean apiEnableFlag = true;
    public static boolean bGetRealtimeMOTCBike = false;
    public static int busLocationUpdateInterval = 30; // seconds
    /**
     * getRealtimeMask replaces maskCache and maskCacheTime together while holding this lock, so
     * code that also locks it never sees a new list paired with an old time.
     */
    public static final Object cacheLock = new Object();

    // Caches shared by every query; they start null.
    public static ArrayList<NearbyInfo> speedCameraCache;
    public static ArrayList<NearbyInfo> toiletCache;
    public static ArrayList<NearbyInfo> taxiStandCache;
    public static ArrayList<NearbyInfo> parkingLotCache;
    public static ArrayList<NearbyInfo> bikeCache;
    public static ArrayList<NearbyInfo> maskCache;
    public static ArrayList<NearbyInfo> busPositionCache;
    public static ArrayList<NearbyInfo> luggageCache;
    public static Date bikeCacheTime;
    public static Date maskCacheTime;
    public static Date busPositionCacheTime;
    public static Date luggageCacheTime;
    public static String bikeCacheCity; // City list the bike cache was built for.

    /**
     * Parallel to TAIWAN_CITY_CENTRES: the {latitude, longitude} at index i belongs to the code at
     * index i, so a city added here needs its centre at the same position.
     */
    private static final List<String> TAIWAN_CITIES = Arrays.asList("tpe", "ntp", "tao", "tch", "tan", "ksn");
    private static final double[][] TAIWAN_CITY_CENTRES = {{25.0375, 121.5637}, {25.0120, 121.4657},
            {24.9936, 121.3010}, {24.1477, 120.6736}, {22.9999, 120.2270}, {22.6273, 120.3014}};

    String cityCode;
    /**
     * queryNearbyInfo returns whatever this holds once its thread ends, so one instance should run
     * one query at a time; getRealtimeMask also writes it directly.
     */
    NearbyQueryInfo nearbyQueryInfo; // Written by NearbyQueryThread.

    public NearbyAPI(String cityCode) {
        this.cityCode = cityCode;
    }

    // Runs a NearbyQueryThread with these arguments and returns its result, or null.
    public NearbyQueryInfo queryNearbyInfo(String keyword, double latitude, double longitude, String category,
                                           double radius, String pageToken, int limit, String rawData)
            throws InterruptedException {
        NearbyQueryThread thread = new NearbyQueryThread(this, keyword, latitude, longitude, category, radius,
                pageToken, limit, rawData);
        thread.start();
        // Besides waiting, join makes the thread's write to nearbyQueryInfo visible to this thread
        // under the Java memory model.
        thread.join();
        return nearbyQueryInfo;
    }

    /**
     * Exact, case-sensitive match: "Restaurant" is in the group, "restaurant" is not.
     */
    static boolean isTourismGroup(String category) {
        return Arrays.asList("ScenicSpot", "Restaurant", "Hotel", "Activity").contains(category);
    }

    static boolean isTaiwanCity(String cityCode) {
        return TAIWAN_CITIES.contains(cityCode);
    }

    // The codes of the count Taiwan cities whose centres are nearest, nearest first.
    ArrayList<String> getNearestCity(final double lat, final double lng, int count) {
        ArrayList<String> cities = new ArrayList<String>(TAIWAN_CITIES);
        // Cities are ranked by great-circle distance from (lat, lng) to their centres; at (25.04,
        // 121.56) the order starts tpe (about 0.5 km), ntp (about 10 km), tao.
        cities.sort(Comparator.comparingDouble(city -> {
            double[] centre = TAIWAN_CITY_CENTRES[TAIWAN_CITIES.indexOf(city)];
            return distance(lat, lng, centre[0], centre[1]);
        }));
        // A count above six gives all six, zero gives an empty list, and a negative count throws.
        return new ArrayList<String>(cities.subList(0, Math.min(count, cities.size())));
    }

    // Nearby search; returns the response text.
    String Query(String keyword, double latitude, double longitude, String category, double radius,
                 String pageToken, int limit) throws IOException {
        // Numbers go in through Double.toString and category unencoded, so Query(null, 25.04,
        // 121.56, "restaurant", 2000, null, 1) asks for
        // ...?location=25.04,121.56&radius=2000.0&type=restaurant&limit=1.
        String path = NEARBY_SEARCH_PATH + "?location=" + latitude + "," + longitude + "&radius=" + radius
                + "&type=" + category + "&limit=" + limit;
        if (keyword != null)
            path += "&keyword=" + URLEncoder.encode(keyword, "UTF-8");
        if (pageToken != null)
            path += "&pagetoken=" + URLEncoder.encode(pageToken, "UTF-8");
        return fetch(path);
    }

    // The data when its status is OK or ZERO_RESULTS, else null.
    String preprocessQueryResult(String data) {
        try {
            String status = new JSONObject(data).optString("status");
            if (status.equals("OK") || status.equals("ZERO_RESULTS"))
                return data;
            System.out.println("Nearby search failed: " + status);
        } catch (JSONException e) {
            System.out.println("Nearby search failed: " + e.getMessage());
        }
        return null;
    }

    public static NearbyQueryInfo parseNearbyPlaces(String result) {
        if (result == null)
            return null;
        try {
            JSONObject json = new JSONObject(result);
            // A missing results array, or any place without geometry.location lat and lng, throws
            // and nulls the whole result, not just that place.
            JSONArray results = json.getJSONArray("results");
            ArrayList<NearbyInfo> places = new ArrayList<NearbyInfo>();
            for (int i = 0; i < results.length(); i++) {
                JSONObject place = results.getJSONObject(i);
                JSONObject location = place.getJSONObject("geometry").getJSONObject("location");
                places.add(new NearbyInfo(place.optString("name"), location.getDouble("lat"),
                        location.getDouble("lng"), place.optString("vicinity")));
            }
            return new NearbyQueryInfo(json.optString("next_page_token", null), places);
        } catch (JSONException e) {
            return null;
        }
    }

    // Speed cameras of the cities without a parser of their own.
    NearbyQueryInfo parseSpeedCameras(String rawData) {
        return parseInfo(rawData, null, "name", "lat", "lng", "type");
    }

    NearbyQueryInfo parseToilets(String rawData) {
        NearbyQueryInfo toilets = parseInfo(rawData, null, "name", "latitude", "longitude", "address");
        // The cache changes only when parsing succeeds; null or unparsable raw data leaves the
        // earlier copy.
        if (toilets != null)
            toiletCache = (ArrayList<NearbyInfo>) toilets.nearbyInfoList.clone();
        return toilets;
    }

    // Mask stock from rawData, or fetched when it is null.
    void getRealtimeMask(String rawData) throws IOException {
        // Given rawData is parsed instead of fetching; a failed fetch throws before the field
        // changes, while unparsable data sets it to null and keeps the old cache.
        nearbyQueryInfo = parseInfo(rawData != null ? rawData : fetch("/mask"), null, "name", "lat", "lng", "mask_adult");
        if (nearbyQueryInfo != null) {
            synchronized (cacheLock) {
                maskCache = (ArrayList<NearbyInfo>) nearbyQueryInfo.nearbyInfoList.clone();
                maskCacheTime = new Date();
            }
        }
    }

    // GET serverUrl + path; the body as UTF-8 text.
    public static String fetch(String path) throws IOException {
        try (Scanner body = new Scanner(new URL(serverUrl + path).openStream(), "UTF-8")) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // body as one token; an empty body has none and gives "".
            return body.useDelimiter("\\A").hasNext() ? body.next() : "";
        }
    }

    /**
     * One NearbyInfo per object of the JSON array data, or of the array under arrayKey when it is not
     * null. Null for null data or data that isn't such JSON.
     */
    public static NearbyQueryInfo parseInfo(String data, String arrayKey, String nameKey, String latKey,
                                            String lngKey, String infoKey) {
        if (data == null)
            return null;
        try {
            JSONArray items = arrayKey == null ? new JSONArray(data) : new JSONObject(data).getJSONArray(arrayKey);
            ArrayList<NearbyInfo> list = new ArrayList<NearbyInfo>();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                // A missing or non-numeric coordinate throws, so one bad item nulls the whole
                // result; optString gives "" for an absent name or info and turns a number such as
                // 5 into "5".
                list.add(new NearbyInfo(item.optString(nameKey), item.getDouble(latKey), item.getDouble(lngKey),
                        item.optString(infoKey)));
            }
            return new NearbyQueryInfo(null, list);
        } catch (JSONException e) {
            return null;
        }
    }

    // Great-circle distance in metres.
    public static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        // Haversine on degrees with radius 6371000 m: a 1° change of latitude gives
        // 2·6371000·asin(sin(0.008727)) ≈ 111195 m.
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }
}
