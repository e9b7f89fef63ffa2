package com.calretro.busquery.prepareData;

import com.calretro.busquery.googleplace.NearbyAPI;
import com.calretro.busquery.googleplace.NearbyInfo;
import com.calretro.busquery.googleplace.NearbyQueryInfo;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * London data sets, read from preloaded raw data.
 */
public class LondonDataParser {

    static final int CAMERAS_PER_PAGE = 20;

    /**
     * The cameras nearest first to the position, a page at a time. pageToken is the index of the page's
     * first camera (null: 0); the next page's token routes back to London traffic cameras.
     */
    public NearbyQueryInfo getTrafficCameras(double latitude, double longitude, String rawData, String pageToken) {
        NearbyQueryInfo cameras = NearbyAPI.parseInfo(rawData, null, "commonName", "lat", "lon", "imageUrl");
        if (cameras == null)
            return null;
        ArrayList<NearbyInfo> list = cameras.nearbyInfoList;
        list.sort(Comparator.comparingDouble(camera -> NearbyAPI.distance(latitude, longitude, camera.latitude, camera.longitude)));
        int start = pageToken == null ? 0 : Integer.parseInt(pageToken);
        int end = Math.min(start + CAMERAS_PER_PAGE, list.size());
        String nextPageToken = end < list.size() ? "SPTOKEN:trafficcamera:" + end : null;
        return new NearbyQueryInfo(nextPageToken, new ArrayList<NearbyInfo>(list.subList(start, end)));
    }

    public NearbyQueryInfo parseSpeedCameras(String rawData) {
        return NearbyAPI.parseInfo(rawData, null, "commonName", "lat", "lon", "type");
    }
}
