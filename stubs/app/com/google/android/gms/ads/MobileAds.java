// Stand-in for Google's ads SDK, which can't be had here: no ads are fetched.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context) {
    }

    public static void initialize(Context context, String appId) {
    }

    public static void setAppVolume(float volume) {
    }
}
