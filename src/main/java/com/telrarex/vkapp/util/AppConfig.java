/*
 * Treats screens whose smallest width is under 360 dp as compact.
 */
package com.telrarex.vkapp.util;

import android.content.Context;

public class AppConfig {
    public static boolean isCompactView(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp < 360;
    }
}
