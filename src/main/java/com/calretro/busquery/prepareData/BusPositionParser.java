package com.calretro.busquery.prepareData;

import com.calretro.busquery.googleplace.NearbyAPI;
import com.calretro.busquery.googleplace.NearbyInfo;
import com.calretro.busquery.googleplace.NearbyQueryInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Realtime bus positions.
 */
public class BusPositionParser {

    /**
     * The buses of each entry of cityList (a city code, or "cta,LAT,LNG"), all joined; with bAllCities
     * false, of the first entry only.
     */
    public NearbyQueryInfo getBusPositions(ArrayList<String> cityList, boolean bAllCities) throws IOException {
        List<String> entries = bAllCities ? cityList : cityList.subList(0, Math.min(1, cityList.size()));
        ArrayList<NearbyInfo> buses = new ArrayList<NearbyInfo>();
        for (String entry : entries) {
            NearbyQueryInfo cityBuses = NearbyAPI.parseInfo(NearbyAPI.fetch("/bus/" + entry), null, "RouteName", "Latitude", "Longitude", "PlateNumb");
            if (cityBuses == null)
                return null;
            buses.addAll(cityBuses.nearbyInfoList);
        }
        return new NearbyQueryInfo(null, buses);
    }
}
