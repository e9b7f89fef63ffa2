/*
 * Reads Washington speed cameras from a top-level JSON array with upper-case keys, with the
 * enforcement field as info.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.googleplace.NearbyAPI;
import com.calretro.busquery.googleplace.NearbyQueryInfo;

/**
 * Washington speed cameras.
 */
public class WashingtonSpeedCameraParser {

    public NearbyQueryInfo parseSpeedCameras(String rawData) {
        return NearbyAPI.parseInfo(rawData, null, "LOCATION", "LATITUDE", "LONGITUDE", "ENFORCEMENT");
    }
}
