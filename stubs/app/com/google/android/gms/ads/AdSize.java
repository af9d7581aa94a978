// Stand-in for Google's ads SDK, which can't be had here: a banner 50 or 100 dp high.
package com.google.android.gms.ads;

public enum AdSize {
    BANNER, LARGE_BANNER
}
