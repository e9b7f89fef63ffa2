/*
 * Maps three cities' parking JSON arrays to NearbyInfo, Taipei's from raw data and the other two
 * fetched, each with its own key names.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.googleplace.NearbyAPI;
import com.calretro.busquery.googleplace.NearbyQueryInfo;

import java.io.IOException;

/**
 * Parking lots of Taipei, Taoyuan and Kaohsiung.
 */
public class GetParkingLot {

    public NearbyQueryInfo parseParkingLotTpe(String rawData) {
        return NearbyAPI.parseInfo(rawData, null, "name", "lat", "lng", "availablecar");
    }

    public NearbyQueryInfo parseTaoParkingLot() throws IOException {
        // wgsY is read as latitude and wgsX as longitude.
        return NearbyAPI.parseInfo(NearbyAPI.fetch("/tao/parking"), null, "parkName", "wgsY", "wgsX", "surplusSpace");
    }

    public NearbyQueryInfo parseKsnParkingLot() throws IOException {
        return NearbyAPI.parseInfo(NearbyAPI.fetch("/ksn/parking"), null, "name", "lat", "lng", "available");
    }
}
