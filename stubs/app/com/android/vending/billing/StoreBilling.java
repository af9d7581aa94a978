// Stand-in for the app store's billing, which can't be had here: a purchase answers unpaid unless a test calls setPaid(true).
package com.android.vending.billing;

import android.app.Activity;

public class StoreBilling {
    private static boolean paid;

    public static void setPaid(boolean value) {
        paid = value;
    }

    public static boolean purchase(Activity activity, String productId) {
        return paid;
    }
}
