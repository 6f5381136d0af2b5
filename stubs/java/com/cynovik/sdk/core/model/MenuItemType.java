/* Stand-in for the SDK's menu entry types (see LfyMaster). */
package com.cynovik.sdk.core.model;

public enum MenuItemType {
    SCOREBOARD, REDEEM, URL, BLOG, RATE_APP, DELETE_CONTENT, LOGOUT, SERVICES, GUIDES, MAP, UNKNOWN;

    /** An unknown type in the data reads as UNKNOWN. */
    static MenuItemType of(String name) {
        try {
            return valueOf(name);
        } catch (IllegalArgumentException e) {
            return UNKNOWN;
        }
    }
}
