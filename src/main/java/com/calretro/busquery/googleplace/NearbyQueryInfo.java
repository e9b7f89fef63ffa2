package com.calretro.busquery.googleplace;

import java.util.ArrayList;

/**
 * The result of a nearby query.
 */
public class NearbyQueryInfo {
    public String nextPageToken; // Token of the next page, or null.
    public ArrayList<NearbyInfo> nearbyInfoList;

    public NearbyQueryInfo(String nextPageToken, ArrayList<NearbyInfo> nearbyInfoList) {
        this.nextPageToken = nextPageToken;
        this.nearbyInfoList = nearbyInfoList;
    }
}
