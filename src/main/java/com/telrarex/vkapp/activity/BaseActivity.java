/*
 * Shared base for screens. It wires the popup menu to overridable action methods. It also runs
 * form POST requests on a background thread, handing each reply to the subclass's
 * handleServerResponse on the main thread.
 */
package com.telrarex.vkapp.activity;

import android.app.*;
import android.util.Pair;
import android.widget.*;

import com.telrarex.common.app.ImageLoader;
import com.telrarex.vkapp.R;
import com.telrarex.vkapp.util.RequestType;

import java.io.OutputStream;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;

public abstract class BaseActivity extends Activity {
    protected ImageLoader imageLoader;

    // The menu's actions; a screen that shows no menu leaves them empty.
    public void showHomeSection() {
    }

    public void showFavorites() {
    }

    public void showMyLikes() {
    }

    public void showSearchDialog() {
    }

    public void refreshPosts() {
    }

    public void openProfile() {
    }

    public void openPayment() {
    }

    /**
     * Receives every executeRequest reply with the type the request was started with; an empty
     * message stands for failure or an empty body.
     */
    public abstract void handleServerResponse(RequestType requestType, String message);

    /**
     * Call after setContentView with a layout holding btn_menu; each click builds a new popup from
     * R.menu.main.
     */
    protected void initViews() {
        findViewById(R.id.btn_menu).setOnClickListener(view -> {
            PopupMenu menu = new PopupMenu(this, view);
            menu.inflate(R.menu.main);
            menu.setOnMenuItemClickListener(item -> {
                int id = item.getItemId();
                if (id == R.id.menu_home) {
                    showHomeSection();
                } else if (id == R.id.menu_favorites) {
                    showFavorites();
                } else if (id == R.id.menu_my_likes) {
                    showMyLikes();
                } else if (id == R.id.menu_search) {
                    showSearchDialog();
                } else if (id == R.id.menu_refresh) {
                    refreshPosts();
                } else if (id == R.id.menu_profile) {
                    openProfile();
                } else {
                    // Any item id not matched above falls through to openPayment.
                    openPayment();
                }
                return true;
            });
            menu.show();
        });
    }

    public void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * POSTs the params form-encoded off the main thread and hands the reply, "" on any failure, to
     * handleServerResponse on the main thread.
     */
    protected void executeRequest(Activity activity, String url, RequestType type, List<Pair<String, String>> params, String progressMessage) {
        // The dialog only appears when a message is given, and it is dismissed on the main thread
        // before the handler runs.
        ProgressDialog progress = progressMessage == null ? null : ProgressDialog.show(activity, null, progressMessage);
        new Thread(() -> {
            String body = post(url, params);
            // Runs on the given activity's UI thread but calls this object's handler.
            activity.runOnUiThread(() -> {
                if (progress != null) {
                    progress.dismiss();
                }
                handleServerResponse(type, body);
            });
        }).start();
    }

    /**
     * Builds the body as key=value pairs, each followed by '&': params (a,1),(b,2) give
     * "a=1&b=2&". setDoOutput makes the HTTP connection send it as a POST.
     */
    private static String post(String url, List<Pair<String, String>> params) {
        try {
            StringBuilder form = new StringBuilder();
            for (Pair<String, String> param : params) {
                form.append(URLEncoder.encode(param.first, "UTF-8")).append('=').append(URLEncoder.encode(param.second, "UTF-8")).append('&');
            }
            URLConnection connection = new URL(url).openConnection();
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            try (Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8")) {
                // An empty body makes next() throw, which the catch below turns into "", just like
                // a network or encoding error.
                return scanner.useDelimiter("\\A").next();
            }
        } catch (Exception e) {
            return "";
        }
    }
}
