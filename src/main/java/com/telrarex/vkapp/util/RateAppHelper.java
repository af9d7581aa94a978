/*
 * Asks the user to rate the app in a dialog whose only button opens this package's store page
 * through a market link, started for a result under a fixed request code.
 */
package com.telrarex.vkapp.util;

import android.app.*;
import android.content.Intent;
import android.net.Uri;

import com.telrarex.vkapp.R;

public class RateAppHelper {
    public static void show(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.rate_title)
                .setPositiveButton(R.string.rate_yes, (dialog, which) -> activity.startActivityForResult(
                        new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())), 20180502))
                .show();
    }
}
