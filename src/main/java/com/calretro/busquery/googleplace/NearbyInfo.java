package com.calretro.busquery.googleplace;

/**
 * One nearby item.
 */
public class NearbyInfo {
    public String name;
    public double latitude;
    public double longitude;
    public String info; // The source's extra field: address, image link, free lots, ...

    public NearbyInfo(String name, double latitude, double longitude, String info) {
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.info = info;
    }
}
