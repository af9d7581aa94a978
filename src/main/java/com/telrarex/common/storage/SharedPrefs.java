/*
 * Wraps one private preferences file with string get and put; a missing key reads as "", and put
 * applies the change asynchronously.
 */
package com.telrarex.common.storage;

import android.content.*;

public class SharedPrefs {
    private final SharedPreferences preferences;

    public SharedPrefs(Context context) {
        preferences = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
    }

    public String get(String key) {
        return preferences.getString(key, "");
    }

    public void put(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}
