/*
 * Reads New York speed cameras from a top-level JSON array, named by location, with the borough as
 * info.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.googleplace.NearbyAPI;
import com.calretro.busquery.googleplace.NearbyQueryInfo;

/**
 * New York speed cameras.
 */
public class NewYorkSpeedCameraParser {

    public NearbyQueryInfo parseSpeedCameras(String rawData) {
        return NearbyAPI.parseInfo(rawData, null, "location", "latitude", "longitude", "borough");
    }
}
