/*
 * Wraps the game_settings shared preferences as a process-wide singleton holding the player's user
 * id, which is null when none is stored. init must run before getInstance, which otherwise returns
 * null; each call to init replaces the instance.
 */
package com.cynovik.guide.game;

import android.content.Context;
import android.content.SharedPreferences;

/** The game's settings, kept on the device: the player's user id. */
public class Settings {
    private static Settings sInstance;
    private final SharedPreferences mPrefs;

    private Settings(Context context) {
        mPrefs = context.getSharedPreferences("game_settings", Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        sInstance = new Settings(context);
    }

    public static Settings getInstance() {
        return sInstance;
    }

    public String getUserId() {
        return mPrefs.getString("user_id", null);
    }

    public void setUserId(String userId) {
        mPrefs.edit().putString("user_id", userId).apply();
    }
}
