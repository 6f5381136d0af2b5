/* Stand-in for the SDK's notification (see LfyMaster). */
package com.cynovik.sdk.core.model;

import org.json.JSONObject;

public class AppNotification {
    private final String mId;
    private final String mTitle;
    private final String mMessage;
    private final String mUrl;
    private boolean mRead;

    public AppNotification(JSONObject json, boolean read) {
        mId = json.optString("id");
        mTitle = json.optString("title");
        mMessage = json.optString("message");
        mUrl = json.optString("url", null);
        mRead = read;
    }

    public String getId() {
        return mId;
    }

    public String getDefaultTitle() {
        return mTitle;
    }

    public String getDefaultMessage() {
        return mMessage;
    }

    public String getUrl() {
        return mUrl;
    }

    public boolean getRead() {
        return mRead;
    }

    public void setRead() {
        mRead = true;
    }
}
