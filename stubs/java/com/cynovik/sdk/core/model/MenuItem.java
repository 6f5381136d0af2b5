/* Stand-in for the SDK's remote menu entry (see LfyMaster): a type, a title by language, a URL or blog id. */
package com.cynovik.sdk.core.model;

import org.json.JSONObject;

import java.util.Locale;

public class MenuItem {
    private final MenuItemType mMenuType;
    private final JSONObject mTitles;
    private final String mUrl;
    private final Integer mBlogId;

    public MenuItem(JSONObject json) {
        mMenuType = MenuItemType.of(json.optString("type"));
        mTitles = json.optJSONObject("title");
        mUrl = json.optString("url", null);
        mBlogId = json.has("blogId") ? json.optInt("blogId") : null;
    }

    public MenuItemType getMenuType() {
        return mMenuType;
    }

    /** That language's title, else the first. */
    public String getTitle(Locale locale) {
        String title = mTitles.optString(locale.getLanguage(), null);
        return title != null ? title : mTitles.optString(mTitles.keys().next());
    }

    public String getUrl() {
        return mUrl;
    }

    public Integer getBlogId() {
        return mBlogId;
    }
}
