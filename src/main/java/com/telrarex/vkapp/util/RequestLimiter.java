/*
 * Throttles server requests and times the auto-update and the rate prompt from values kept in the
 * shared preferences.
 */
package com.telrarex.vkapp.util;

import android.content.Context;

import com.telrarex.common.storage.SharedPrefs;

public class RequestLimiter {
    private final SharedPrefs prefs;

    public RequestLimiter(Context context) {
        prefs = new SharedPrefs(context);
    }

    // Records the time of each request it allows.
    public boolean canRequest() {
        long now = System.currentTimeMillis();
        // Allows at most one request per minute: if the last allowed one was at t, a call at t+30
        // s is refused and one at t+61 s is allowed and recorded.
        if (now - lastRequest() < 60 * 1000) {
            return false;
        }
        prefs.put("last_request", String.valueOf(now));
        return true;
    }

    public boolean isAutoUpdateDue() {
        // Due when more than 6 hours (21,600,000 ms) have passed since the last allowed request,
        // or when none was ever recorded.
        return System.currentTimeMillis() - lastRequest() > 6 * 60 * 60 * 1000;
    }

    // Counts the launches; true once, on the 5th.
    public boolean isRateDue() {
        String value = prefs.get("launches");
        int launches = (value.isEmpty() ? 0 : Integer.parseInt(value)) + 1;
        prefs.put("launches", String.valueOf(launches));
        return launches == 5;
    }

    private long lastRequest() {
        String value = prefs.get("last_request");
        return value.isEmpty() ? 0 : Long.parseLong(value);
    }
}
