package com.calretro.busquery.prepareData;

import com.calretro.busquery.googleplace.NearbyAPI;
import com.calretro.busquery.googleplace.NearbyQueryInfo;

/**
 * Data sets of the Taiwan cities, read from preloaded raw data.
 */
public class GetTpeNtpTrafficImageData {

    public NearbyQueryInfo parseTrafficImage(String rawData) {
        return NearbyAPI.parseInfo(rawData, null, "name", "lat", "lng", "url");
    }

    public NearbyQueryInfo parseHighwayImage(String rawData) {
        return NearbyAPI.parseInfo(rawData, null, "RoadName", "PositionLat", "PositionLon", "VideoStreamURL");
    }

    // category is ScenicSpot, Restaurant, Hotel or Activity; the name is under e.g. "ScenicSpotName".
    public NearbyQueryInfo parseNearbyAttraction(String category, String rawData) {
        return NearbyAPI.parseInfo(rawData, null, category + "Name", "PositionLat", "PositionLon", "Address");
    }

    public NearbyQueryInfo parseOilData(String rawData) {
        return NearbyAPI.parseInfo(rawData, null, "name", "lat", "lng", "price");
    }

    public NearbyQueryInfo parseSuperMarket(String rawData) {
        return NearbyAPI.parseInfo(rawData, null, "name", "lat", "lng", "address");
    }
}
