package com.cynovik.guide;

import android.app.Application;
import android.content.SharedPreferences;

import com.cynovik.guide.game.Settings;
import com.cynovik.sdk.core.LfyMaster;

public class GuideApp extends Application {
    /** True only on the app's first start on this device. */
    public static boolean sOpenFirstTime;
    /** A setting of this build: a light bar, so the menu icon takes ios_text_color. */
    public static boolean sIsDarkNavBar = false;

    public static boolean isLauschtour() {
        return BuildConfig.FLAVOR.startsWith("lauschtour");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        SharedPreferences prefs = getSharedPreferences("guide_app", MODE_PRIVATE);
        sOpenFirstTime = prefs.getBoolean("open_first_time", true);
        prefs.edit().putBoolean("open_first_time", false).apply();
        LfyMaster.init(this, BuildConfig.SERVER_URL);
        Settings.init(this);
    }
}
