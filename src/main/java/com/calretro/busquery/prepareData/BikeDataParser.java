/*
 * Turns bike-station JSON, an object whose "value" array holds Description, Latitude, Longitude
 * and RackCount, into NearbyInfo items, from raw data or fetched per city.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.googleplace.NearbyAPI;
import com.calretro.busquery.googleplace.NearbyInfo;
import com.calretro.busquery.googleplace.NearbyQueryInfo;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Bike stations.
 */
public class BikeDataParser {

    /**
     * The stations of rawData; with bRealtime, those fetched for each city of cityList instead, all joined.
     */
    public NearbyQueryInfo parseBikes(String rawData, boolean bRealtime, ArrayList<String> cityList) throws IOException {
        if (!bRealtime)
            return parse(rawData);
        ArrayList<NearbyInfo> bikes = new ArrayList<NearbyInfo>();
        for (String city : cityList) {
            NearbyQueryInfo cityBikes = parse(NearbyAPI.fetch("/bike/" + city));
            // One city that fails to parse discards the cities already read; a failed fetch throws
            // IOException.
            if (cityBikes == null)
                return null;
            bikes.addAll(cityBikes.nearbyInfoList);
        }
        // An empty cityList gives an empty list, not null.
        return new NearbyQueryInfo(null, bikes);
    }

    private NearbyQueryInfo parse(String data) {
        return NearbyAPI.parseInfo(data, "value", "Description", "Latitude", "Longitude", "RackCount");
    }
}
