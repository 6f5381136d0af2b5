/* Stand-in for the SDK's map marker (see LfyMaster): a point of a guide, with an optional index page. */
package com.cynovik.sdk.core.model;

import org.json.JSONObject;

import java.io.Serializable;

public class MapMarker implements Serializable {
    private final String mGuideId;
    private final String mTitle;
    private final double mLat;
    private final double mLng;
    private final String mIndexPage;

    public MapMarker(JSONObject json, String serverUrl) {
        mGuideId = json.optString("guideId");
        mTitle = json.optString("title");
        mLat = json.optDouble("lat");
        mLng = json.optDouble("lng");
        mIndexPage = json.has("indexPage") ? serverUrl + json.optString("indexPage") : null;
    }

    public String getGuideId() {
        return mGuideId;
    }

    public String getTitle() {
        return mTitle;
    }

    public double getLat() {
        return mLat;
    }

    public double getLng() {
        return mLng;
    }

    public String getIndexPage() {
        return mIndexPage;
    }
}
