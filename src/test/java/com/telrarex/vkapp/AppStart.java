/*
 * Launches the post screen once against a fresh ApiServer, using the test helpers, and prints its
 * latest toast, the new-posts button text and each list row.
 */
package com.telrarex.vkapp;

import android.widget.*;

import com.telrarex.vkapp.model.Post;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.ApiServer;

// The start: Robolectric hosts the app against the server stand-in, and the screen is printed.
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        System.setProperty("api.url", new ApiServer().url());
        PostActivity activity = PostActivityTest.launch().get();
        System.out.println("Message: " + PostActivityTest.toast());
        System.out.println("Button: " + ((Button) activity.findViewById(R.id.btn_show_new)).getText());
        ListView list = activity.findViewById(R.id.list_view);
        for (int i = 0; i < list.getCount(); i++) {
            Post post = (Post) list.getItemAtPosition(i);
            // A row whose item is null is printed as the ad banner, and any other row by its post
            // text.
            System.out.println("Row: " + (post == null ? "ad banner" : post.getText()));
        }
    }
}
