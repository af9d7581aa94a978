/*
 * Keeps the profile as email and username strings in the shared preferences. A non-empty email is
 * what counts as signed in, so clearProfile writes empty strings rather than removing keys.
 */
package com.telrarex.vkapp.util;

import android.content.Context;

import com.telrarex.common.storage.SharedPrefs;
import com.telrarex.vkapp.model.Profile;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.*;

public class ProfileStore {
    private final SharedPrefs prefs;

    public ProfileStore(Context context) {
        prefs = new SharedPrefs(context);
    }

    public boolean hasProfile() {
        return !prefs.get("email").isEmpty();
    }

    public Profile getProfile() {
        return hasProfile() ? new Profile(prefs.get("email"), prefs.get("username")) : null;
    }

    public void saveProfile(Profile profile) {
        prefs.put("email", profile.getEmail());
        prefs.put("username", profile.getUsername());
    }

    public void clearProfile() {
        saveProfile(new Profile("", ""));
    }

    public static String hashKey(String email) {
        try {
            // %064x pads with zeros because BigInteger drops leading zero digits, so the hex
            // digest is always 64 characters long.
            return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(email.getBytes(StandardCharsets.UTF_8))));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
