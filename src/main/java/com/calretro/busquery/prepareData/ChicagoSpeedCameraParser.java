/*
 * Reads Chicago speed cameras from a top-level JSON array, named by address, with first_approach
 * as info.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.googleplace.NearbyAPI;
import com.calretro.busquery.googleplace.NearbyQueryInfo;

/**
 * Chicago speed cameras.
 */
public class ChicagoSpeedCameraParser {

    public NearbyQueryInfo parseSpeedCameras(String rawData) {
        return NearbyAPI.parseInfo(rawData, null, "address", "latitude", "longitude", "first_approach");
    }
}
