/*
 * Shows the stored profile and a button that either signs out, by clearing the store, or signs in
 * through SelectAccountActivity. Both paths end in onProfileChanged, which sets the result and
 * redraws the text and the button label.
 */
package com.telrarex.vkapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.*;

import com.telrarex.vkapp.activity.SelectAccountActivity;
import com.telrarex.vkapp.model.Profile;
import com.telrarex.vkapp.util.ProfileStore;

// Any change of the profile asks the caller to reload the posts.
public class ProfileActivity extends Activity {
    private ProfileStore profileStore;
    private TextView profileText;
    private Button profileButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        profileStore = new ProfileStore(this);
        profileText = new TextView(this);
        profileButton = new Button(this);
        profileButton.setOnClickListener(view -> {
            if (profileStore.hasProfile()) {
                profileStore.clearProfile();
                onProfileChanged();
            } else {
                // Request code 1; onActivityResult does not check it and reacts only to RESULT_OK,
                // so backing out of the account list changes nothing.
                startActivityForResult(new Intent(this, SelectAccountActivity.class), 1);
            }
        });
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(profileText);
        layout.addView(profileButton);
        setContentView(layout);
        showProfile();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            onProfileChanged();
        }
    }

    private void onProfileChanged() {
        // The result is only delivered when this activity finishes; repeated changes set the same
        // extra again.
        setResult(RESULT_OK, new Intent().putExtra("reload_posts", true));
        showProfile();
    }

    /**
     * With no profile the text reads profile_none and the button offers sign-in; otherwise it
     * shows username and email on two lines and offers sign-out.
     */
    private void showProfile() {
        Profile profile = profileStore.getProfile();
        profileText.setText(profile == null ? getString(R.string.profile_none) : profile.getUsername() + "\n" + profile.getEmail());
        profileButton.setText(profile == null ? R.string.profile_sign_in : R.string.profile_sign_out);
    }
}
