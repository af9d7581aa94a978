/*
 * Shows and posts the comments of one post. The screen is built in code and the comment list is
 * fetched on creation. Each send posts the new comment and refreshes the list from the reply. On
 * finish the post id and the last known comment count go back to the caller.
 */
package com.telrarex.vkapp;

import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.widget.*;

import com.google.gson.Gson;
import com.telrarex.common.app.ApiUrls;
import com.telrarex.vkapp.activity.BaseActivity;
import com.telrarex.vkapp.model.Profile;
import com.telrarex.vkapp.util.*;

import java.util.*;

public class CommentsActivity extends BaseActivity {
    private long postId;
    /**
     * Only set from a non-empty reply, so it stays 0 if none arrived before finish.
     */
    private int commentCount;
    private ArrayAdapter<String> comments;
    private EditText input;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        postId = getIntent().getLongExtra("post_id", 0);
        comments = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = new ListView(this);
        list.setAdapter(comments);
        input = new EditText(this);
        input.setHint(R.string.comments_hint);
        Button send = new Button(this);
        send.setText(R.string.comments_send);
        // Without a stored profile only a message is shown; a comment that is blank after trimming
        // sends nothing.
        send.setOnClickListener(view -> {
            Profile profile = new ProfileStore(this).getProfile();
            String comment = input.getText().toString().trim();
            if (profile == null) {
                showMessage(getString(R.string.profile_none));
            } else if (!comment.isEmpty()) {
                List<Pair<String, String>> params = requestParams();
                params.add(new Pair<>("comment", comment));
                params.add(new Pair<>("username", profile.getUsername()));
                // No progress message means no dialog; the reply reaches handleServerResponse like
                // the initial load.
                executeRequest(this, ApiUrls.commentsUrl(), RequestType.COMMENTS, params, null);
            }
        });
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(input);
        layout.addView(send);
        layout.addView(list);
        setContentView(layout);
        executeRequest(this, ApiUrls.commentsUrl(), RequestType.COMMENTS, requestParams(), null);
    }

    /**
     * Every request carries app_id and post_id; the send handler appends comment and username to a
     * fresh list from here.
     */
    private List<Pair<String, String>> requestParams() {
        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>("app_id", getString(R.string.app_id)));
        params.add(new Pair<>("post_id", String.valueOf(postId)));
        return params;
    }

    // The reply is the post's whole comment list.
    @Override
    public void handleServerResponse(RequestType requestType, String message) {
        // An empty message means the request failed or returned nothing, so the list and the typed
        // text are left as they were.
        if (!message.isEmpty()) {
            comments.clear();
            comments.addAll(new Gson().fromJson(message, String[].class));
            commentCount = comments.getCount();
            input.setText("");
        }
    }

    @Override
    public void finish() {
        setResult(RESULT_OK, new Intent().putExtra("post_id", postId).putExtra("comment", commentCount));
        super.finish();
    }
}
