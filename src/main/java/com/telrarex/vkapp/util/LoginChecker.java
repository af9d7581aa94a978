/*
 * Returns true when GET_ACCOUNTS is granted. Otherwise it asks for the permission with request
 * code 1 and returns false; the answer arrives later in the activity's permission callback.
 */
package com.telrarex.vkapp.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

public class LoginChecker {
    public static boolean check(Activity activity) {
        if (activity.checkSelfPermission(Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        activity.requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS}, 1);
        return false;
    }
}
