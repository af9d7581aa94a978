// Stand-in for Yandex's metrics SDK, which can't be had here: it sends nothing and keeps which screen's session is open.
package com.yandex.metrica;

import android.app.*;
import android.content.Context;

public class YandexMetrica {
    private static Activity sessionActivity;

    public static void activate(Context context, YandexMetricaConfig config) {
    }

    public static void enableActivityAutoTracking(Application application) {
    }

    public static void resumeSession(Activity activity) {
        sessionActivity = activity;
    }

    public static void pauseSession(Activity activity) {
        sessionActivity = null;
    }

    public static Activity getSessionActivity() {
        return sessionActivity;
    }
}
