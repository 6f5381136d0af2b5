package com.cynovik.guide;

/** Hand-written build settings of the "turfhunt" flavor. */
public final class BuildConfig {
    public static final String FLAVOR = "turfhunt";
    public static final String CONTACT_EMAIL = "feedback@example.com";
    public static final boolean SHOW_REDEEM = true;
    public static final boolean SHOW_REDEEM_AT_BOTTOM = true;
    public static final boolean UI_USE_MAP_FRONTPAGE = false;
    /** The guide server; points at the stub server on this machine (stubs/server). */
    public static final String SERVER_URL = "http://127.0.0.1:8765/";
}
