package com.calretro.busquery.prepareData;

import java.util.Arrays;

/**
 * Which cities serve what.
 */
public class CityCodeChecker {

    // Cities whose bus positions are fetched under their own code.
    public static boolean isBusPositionCity(String cityCode) {
        return Arrays.asList("ttc", "wdc", "syd").contains(cityCode);
    }
}
