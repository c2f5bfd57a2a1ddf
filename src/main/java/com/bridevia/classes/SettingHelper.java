package com.bridevia.classes;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Key/value settings of the app, kept in one SharedPreferences file.
 */
public class SettingHelper {
    String tag = "SettingHelper";
    SharedPreferences preferences;

    public SettingHelper(Context mContext) {
        preferences = mContext.getSharedPreferences("setting", Context.MODE_PRIVATE);
    }

    /**
     * The stored value, or "" when the key was never stored.
     */
    public String getSetting(String key) {
        try {
            return preferences.getString(key, "");
        } catch (Exception ex) {
            Logs.add(tag, ex);
            return "";
        }
    }

    /**
     * Written at once (commit), since worker threads read the value right after.
     */
    public void putSetting(String key, String value) {
        try {
            preferences.edit().putString(key, value).commit();
        } catch (Exception ex) {
            Logs.add(tag, ex);
        }
    }
}
