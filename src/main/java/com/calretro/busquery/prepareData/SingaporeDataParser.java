/*
 * Parses Singapore data sets, each an object whose "value" array holds the items; cameras, taxi
 * stands and car parks are fetched, speed cameras come as raw data, and getBikeData only returns
 * raw text for BikeDataParser to parse.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.googleplace.NearbyAPI;
import com.calretro.busquery.googleplace.NearbyQueryInfo;

import java.io.IOException;

/**
 * Singapore data sets.
 */
public class SingaporeDataParser {

    public NearbyQueryInfo getTrafficCameras() throws IOException {
        return NearbyAPI.parseInfo(NearbyAPI.fetch("/sin/traffic-images"), "value", "CameraID", "Latitude", "Longitude", "ImageLink");
    }

    public NearbyQueryInfo parseSpeedCameras(String rawData) {
        return NearbyAPI.parseInfo(rawData, "value", "Location", "Latitude", "Longitude", "Type");
    }

    public NearbyQueryInfo getTaxiStands() throws IOException {
        return NearbyAPI.parseInfo(NearbyAPI.fetch("/sin/taxi-stands"), "value", "Name", "Latitude", "Longitude", "TaxiCode");
    }

    public NearbyQueryInfo getParkingLots() throws IOException {
        return NearbyAPI.parseInfo(NearbyAPI.fetch("/sin/carpark-availability"), "value", "Development", "Latitude", "Longitude", "AvailableLots");
    }

    // Bicycle parking within km of the position, in the format of BikeDataParser.
    public static String getBikeData(double latitude, double longitude, double km) throws IOException {
        // Position and km are appended unencoded through Double.toString, for example Dist=0.5.
        return NearbyAPI.fetch("/sin/bicycle-parking?Lat=" + latitude + "&Long=" + longitude + "&Dist=" + km);
    }
}
