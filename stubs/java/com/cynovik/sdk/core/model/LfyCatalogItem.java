/* Stand-in for the SDK's catalog entry (see LfyMaster): a guide, or a group whose items are guides. */
package com.cynovik.sdk.core.model;

import com.cynovik.sdk.core.LfyMaster;

import org.json.JSONObject;

import java.util.List;

public class LfyCatalogItem {
    private final String mId;
    private final String mTitle;
    private final String mPage;
    private final double mLat;
    private final double mLng;
    private final List<LfyCatalogItem> mItems;

    public LfyCatalogItem(JSONObject json) {
        mId = json.optString("id");
        mTitle = json.optString("title");
        mPage = json.optString("page", null);
        mLat = json.optDouble("lat");
        mLng = json.optDouble("lng");
        mItems = LfyMaster.listOf(json.optJSONArray("items"), LfyCatalogItem::new);
    }

    public String getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getPage() {
        return mPage;
    }

    public double getLat() {
        return mLat;
    }

    public double getLng() {
        return mLng;
    }

    /** Null for a guide. */
    public List<LfyCatalogItem> getItems() {
        return mItems;
    }
}
