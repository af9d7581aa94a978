/*
 * Each displayImage call tags the view with its URL. A fresh thread then reuses or downloads the
 * cached file, decodes it, and posts the bitmap back to the main looper.
 */
package com.telrarex.common.app;

import android.content.Context;
import android.graphics.*;
import android.os.*;
import android.widget.ImageView;

import java.io.*;
import java.net.URL;
import java.nio.file.*;

// Loads image URLs into ImageViews off the main thread, keeping each file in the cache folder.
public class ImageLoader {
    private final Context context;
    private final File folder;
    private final String prefix;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Files live in a subfolder of the app cache dir named by imgFolder; each file name is
     * imgPrefix plus the URL's hashCode in hex.
     */
    public ImageLoader(String appPackage, Context context, String imgFolder, String imgPrefix) {
        this.context = context;
        this.folder = new File(context.getCacheDir(), imgFolder);
        this.prefix = imgPrefix;
    }

    public Context getContext() {
        return context;
    }

    public void displayImage(String url, ImageView view) {
        // Set before the thread starts, so a later call for the same view replaces the tag that
        // the posted check below compares against.
        view.setTag(url);
        new Thread(() -> {
            File file = new File(folder, prefix + Integer.toHexString(url.hashCode()));
            // try-with-resources skips a null resource, so a cached file opens no connection; a
            // failed download returns without touching the view.
            try (InputStream in = file.exists() ? null : new URL(url).openStream()) {
                if (in != null) {
                    folder.mkdirs();
                    Files.copy(in, file.toPath());
                }
            } catch (IOException e) {
                return;
            }
            Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
            mainHandler.post(() -> {
                // A recycled row may show another image by now.
                if (url.equals(view.getTag())) {
                    view.setImageBitmap(bitmap);
                }
            });
        }).start();
    }
}
