/*
 * Keeps the ads-off state as "1" under ads_disabled in the shared preferences; an unset key reads
 * as ads on, and nothing here turns ads back on.
 */
package com.telrarex.vkapp.util;

import android.content.Context;

import com.telrarex.common.storage.SharedPrefs;

public class AdSettings {
    private final SharedPrefs prefs;

    public AdSettings(Context context) {
        prefs = new SharedPrefs(context);
    }

    public boolean isAdsDisabled() {
        return "1".equals(prefs.get("ads_disabled"));
    }

    public void disableAds() {
        prefs.put("ads_disabled", "1");
    }
}
