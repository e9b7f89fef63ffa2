package com.calretro.busquery.prepareData;

import com.calretro.busquery.googleplace.NearbyAPI;
import com.calretro.busquery.googleplace.NearbyInfo;
import com.calretro.busquery.googleplace.NearbyQueryInfo;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Luggage storage from the nearby search.
 */
public class LuggageStorageParser {

    /**
     * data is the first page of the nearby search. Requests every next page and returns
     * {"results": [...every page's places...]}, or null when a page isn't JSON.
     */
    public String getLuggageData(String data, String keyword) throws IOException {
        JSONArray results = new JSONArray();
        try {
            while (data != null) {
                JSONObject page = new JSONObject(data);
                JSONArray places = page.optJSONArray("results");
                for (int i = 0; places != null && i < places.length(); i++)
                    results.put(places.get(i));
                String token = page.optString("next_page_token", null);
                data = token == null ? null
                        : NearbyAPI.fetch(NearbyAPI.NEARBY_SEARCH_PATH + "?pagetoken=" + URLEncoder.encode(token, "UTF-8"));
            }
        } catch (JSONException e) {
            return null;
        }
        return new JSONObject().put("results", results).toString();
    }

    // The places whose name contains the keyword, ignoring case (all of them for a null keyword).
    public NearbyQueryInfo parseLuggageStorage(String keyword, String data) {
        NearbyQueryInfo places = NearbyAPI.parseNearbyPlaces(data);
        if (places == null || keyword == null)
            return places;
        ArrayList<NearbyInfo> storages = new ArrayList<NearbyInfo>();
        for (NearbyInfo place : places.nearbyInfoList) {
            if (place.name.toLowerCase().contains(keyword.toLowerCase()))
                storages.add(place);
        }
        return new NearbyQueryInfo(null, storages);
    }
}
