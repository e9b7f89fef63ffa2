/*
 * Fetches Toronto traffic cameras as a top-level JSON array with upper-case keys, named by main
 * road, with the image URL as info.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.googleplace.NearbyAPI;
import com.calretro.busquery.googleplace.NearbyQueryInfo;

import java.io.IOException;

/**
 * Toronto traffic cameras.
 */
public class TorontoCameraParser {

    public NearbyQueryInfo getTrafficCameras() throws IOException {
        return NearbyAPI.parseInfo(NearbyAPI.fetch("/ttc/traffic-cameras"), null, "MAINROAD", "LATITUDE", "LONGITUDE", "IMAGEURL");
    }
}
