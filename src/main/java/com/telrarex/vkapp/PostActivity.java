/*
 * Runs the main post feed: it seeds a local post database from a bundled resource when the
 * database is empty, shows the posts with an ad-aware adapter, and fetches newer posts from the
 * server. Per-post state is kept as numbered flags in the database. Flag 1 marks viewed, 3 and 5
 * mark a like or dislike not yet sent, 2 and 4 mark a sent one, and 6 marks a favorite. In-memory
 * id sets mirror these flags so the adapter can ask about a post without querying. Server replies
 * come back through handleServerResponse, which routes them by request type to the matching
 * handler. Search, sections, interstitial ads and view batching all re-enter through loadPosts or
 * renderPosts.
 */
package com.telrarex.vkapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.gson.Gson;
import com.telrarex.common.app.ApiUrls;
import com.telrarex.common.app.ImageLoader;
import com.telrarex.common.storage.RawResourceReader;
import com.telrarex.common.storage.SharedPrefs;
import com.telrarex.vkapp.activity.BaseActivity;
import com.telrarex.vkapp.activity.SelectAccountActivity;
import com.telrarex.vkapp.task.RemotePostSync;
import com.telrarex.vkapp.data.db.PostDatabase;
import com.telrarex.vkapp.model.Post;
import com.telrarex.vkapp.model.PostComment;
import com.telrarex.vkapp.model.PostFlag;
import com.telrarex.vkapp.model.PostImg;
import com.telrarex.vkapp.model.PostLike;
import com.telrarex.vkapp.model.Profile;
import com.telrarex.vkapp.util.AdSettings;
import com.telrarex.vkapp.util.FlagMapper;
import com.telrarex.vkapp.util.LoginChecker;
import com.telrarex.vkapp.util.PostJsonParser;
import com.telrarex.vkapp.util.PostMerger;
import com.telrarex.vkapp.util.ProfileStore;
import com.telrarex.vkapp.util.RateAppHelper;
import com.telrarex.vkapp.util.RequestLimiter;
import com.telrarex.vkapp.util.RequestType;
import com.telrarex.vkapp.util.SearchInputFilters;
import com.telrarex.vkapp.util.TextHighlighter;
import com.telrarex.vkapp.util.AppConfig;
import com.telrarex.vkapp.adapter.PostAdapter;
import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class PostActivity extends BaseActivity {

    //Enums
    enum Section {
        HOME,
        FAVORITES,
        MYLIKES
    }

    private ProfileStore profileStore;
    /**
     * Posts of the current section as last read from the database; search filters this list, and
     * resetSearchView empties it before reloading.
     */
    private List<Post> posts = new ArrayList<>();
    private Section section;
    private PostDatabase database;
    /**
     * Ids of posts seen since the last flush; they are written as flag 1 in batches instead of one
     * database write per post.
     */
    private Set<Long> pendingViewIds = new HashSet<>();
    /**
     * Built from flags 2 and 3 in loadPosts and kept in step by likePost and dislikePost, so
     * isLiked needs no query.
     */
    private Set<Long> likedPostIds = new HashSet<>();
    /**
     * Built from flags 4 and 5, the dislike counterparts of likedPostIds.
     */
    private Set<Long> dislikedPostIds = new HashSet<>();
    private Set<Long> favoritePostIds = new HashSet<>();
    private ListView postList;
    private InterstitialAd interstitialAd;
    private Button showNewButton;
    private boolean ukrainianUser;
    /**
     * Read once in onCreate from AppConfig and passed unchanged to every PostAdapter.
     */
    private boolean compactView;
    /**
     * Height of the "show new posts" header in pixels, 40 dp times screen density; at density 2.0
     * that is 80 px. showNewPostsResult and renderPosts use it to pad and scroll the list.
     */
    private int headerOffset;
    private TextView noPostsLabel;

    @Override
    protected void onDestroy() {
        // Views still held in memory are written before the activity goes away, or they would be
        // lost.
        flushPendingViews();
        super.onDestroy();
    }

    //Other methods
    private void sendComplaint(Profile profile, long postId) {
        // The post is removed locally before the report is sent, so it is gone from the feed
        // whatever the server answers.
        database.postDao().deletePosts(new HashSet<>(Collections.singletonList(postId)));
        //send report
        List<Pair<String, String>> reportParams = new ArrayList<>();
        reportParams.add(new Pair<>("app_id", getString(R.string.app_id)));
        reportParams.add(new Pair<>("post_id", String.valueOf(postId)));
        reportParams.add(new Pair<>("email", profile.getEmail()));
        reportParams.add(new Pair<>("username", profile.getUsername()));
        // The key is a hash of the same email sent in the email parameter.
        reportParams.add(new Pair<>("key", ProfileStore.hashKey(profile.getEmail())));
        executeRequest(this, ApiUrls.complaintUrl(), RequestType.COMPLAINT_POST, reportParams, getString(R.string.complaint_sending));
    }

    private void sendRequest(String url, RequestType type, List<Pair<String, String>> params) {
        executeRequest(this, url, type, params, null);
    }

    private void updateFlags(String response, boolean dislike) {
        // An empty response leaves every flag pending, so the same ids are sent again on the next
        // sync.
        if (!response.isEmpty()) {
            for (PostLike like : PostJsonParser.parseLikes(response)) {
                // Each id the server confirms moves from its pending flag (3, or 5 for a dislike)
                // to its sent flag (2, or 4), so it drops out of the next sendLikeFlags batch.
                database.flagDao().deleteFlag(new PostFlag(like.getId(), dislike ? 5 : 3)); //uncache like
                database.flagDao().insertFlag(new PostFlag(like.getId(), dislike ? 4 : 2)); //like sent
            }
        }
    }

    private void renderPosts(List<Post> postList, boolean showAdBanner) {
        // Picks the adapter's ad layout from the text length of the first posts. Type 8 is the
        // default and type 7 is used once long texts clearly dominate.
        int adType = 8;
        int postsToCheck = 10;
        int longTextBalance = 0;
        // Scans at most the first 10 posts and stops early once type 7 is chosen or the list runs
        // out. A post over 125 chars adds 1 and any other subtracts 1, so three long posts in a
        // row give a balance of 3 and switch to type 7. Alternating long and short posts stay at
        // 8.
        for (int i = 0; i < postsToCheck; i++) {
            if (adType != 8) {
                break;
            }
            if (i >= postList.size()) {
                break;
            }
            Post post = postList.get(i);
            // A null text counts as length 0, that is a short post.
            int stringSize = post.getText() == null ? 0 : post.getText().length();
            if (stringSize > 125) {
                longTextBalance++;
            } else {
                longTextBalance--;
            }
            if (longTextBalance > 2) {
                adType = 7;
            }
        }
        this.postList.setAdapter(new PostAdapter(this, postList, imageLoader, showAdBanner, ukrainianUser, compactView, adType));
        this.postList.setPadding(0, 0, 0, 0);
        // Undoes the top padding and upward scroll added by showNewPostsResult, so the header
        // space is removed only while the button is showing.
        if (showNewButton.getVisibility() != View.GONE) {
            showNewButton.setVisibility(View.GONE);
            this.postList.scrollBy(0, headerOffset);
        }
        // The method parameter, not the ListView field, decides whether the empty label shows.
        noPostsLabel.setVisibility(postList.isEmpty() ? View.VISIBLE : View.GONE);
    }


    @Override
    public void onBackPressed() {
        // While a search result is shown, Back clears the search instead of leaving the activity.
        if (findViewById(R.id.search_btn_applied_text).getVisibility() != View.GONE) {
            resetSearchView();
        } else {
            super.onBackPressed();
        }
    }


    public void addPendingView(long postId) {
        pendingViewIds.add(postId);
        // Flushes on the eleventh distinct id; adding an id already in the set does not grow it.
        if (pendingViewIds.size() > 10) {
            flushPendingViews();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Each request code picks which follow-up runs. Under this one, a returned positive
            // comment count for a positive post id is stored before the list is next read, after
            // an interstitial at most every 60 seconds.
            case 20171806:
                showInterstitialIfDue(60);
                if (resultCode == RESULT_OK) {
                    long postId = data.getLongExtra("post_id", 0);
                    int commentCount = data.getIntExtra("comment", 0);
                    if (postId > 0 && commentCount > 0) {
                        database.postDao().updateComments(new PostComment(postId, commentCount));
                    }
                }
                break;
            case 20180502:
                // Only shows an interstitial, with a longer 150-second spacing.
                showInterstitialIfDue(150);
                break;
            case 20180201:
                // Posts are reloaded only when the profile screen returns OK and asks for it
                // through reload_posts.
                if (resultCode == RESULT_OK && data.getBooleanExtra("reload_posts", false)) {
                    loadPosts();
                }
                break;
        }
    }

    /**
     * The interval is in seconds while last_interstitial holds milliseconds. With interval 60 and
     * a last show at time T, the ad shows again at T + 60000 ms or later. An empty stored value
     * means no ad has been shown, so the first loaded ad always shows.
     */
    private void showInterstitialIfDue(int interval) {
        if (new AdSettings(getApplicationContext()).isAdsDisabled()) {
            return;
        }
        if (interstitialAd != null) {
            if (interstitialAd.isLoaded()) {
                SharedPrefs prefs = new SharedPrefs(getApplicationContext());
                String lastInterstitial = prefs.get("last_interstitial");
                long currentTime = new Date().getTime();
                long minTime = lastInterstitial.isEmpty() ? 0 : Long.valueOf(lastInterstitial);
                if (minTime == 0 || currentTime >= minTime + interval * 1000) {
                    interstitialAd.show();
                    prefs.put("last_interstitial", String.valueOf(currentTime));
                }
            } else if (!interstitialAd.isLoading()) {
                loadInterstitialAd();
            }
        }
    }

    private void handleGetPostsResult(String response) {
        if (!response.isEmpty()) {
            // Any other non-empty body is handed to RemotePostSync, and the count it reports
            // drives showNewPostsResult. A body of exactly "review" instead turns ads off while
            // the database holds fewer than 100 posts.
            if (!"review".equals(response)) {
                new RemotePostSync(database.postDao(), new RemotePostSync.ResultListener() {
                    @Override
                    public void onResult(Integer count) {
                        showNewPostsResult(count);
                    }
                }).execute(response);
            } else if (database.postDao().count() < 100) {
                new AdSettings(getApplicationContext()).disableAds();
            }
        }
    }

    /**
     * Collapses runs of viewed posts (flag 1) into a group carried by the next post that is shown.
     * With A and B viewed and C not, [A, B, C] becomes [C] with group [A, B]. If C were viewed too
     * it would still be shown, being last. With no viewed ids, the input list is returned as is.
     */
    private List<Post> groupPosts(List<Post> posts) {
        Set<Long> groupableIds = database.flagDao().getPostIds(1);
        if (!groupableIds.isEmpty()) {
            List<Post> combined = new LinkedList<>();
            List<Long> group = new LinkedList<>();
            for (int i = 0; i < posts.size(); i++) {
                Post post = posts.get(i);
                //the last post is always shown so that a trailing group is kept
                if (!groupableIds.contains(post.getId()) || i == posts.size() - 1) {
                    if (group.size() > 0) {
                        post.setGroup(group);
                        // A fresh list is started so the next shown post does not share this
                        // group.
                        group = new LinkedList<>();
                    }
                    combined.add(post);
                } else {
                    group.add(post.getId());
                }
            }
            return combined;
        }
        return posts;
    }

    private void handleLikesResult(String response) {
        updateFlags(response, false);
    }

    private void handleDislikesResult(String response) {
        updateFlags(response, true);
    }

    private void handleComplaintResult(String response) {
        if (!response.isEmpty()) {
            showMessage(getString(R.string.complaint_sent));
        }
    }

    //Interface listener methods
    @Override
    public void handleServerResponse(RequestType requestType, String message) {
        switch (requestType) {
            case COMPLAINT_POST:
                handleComplaintResult(message);
                break;
            case GET_POSTS:
                handleGetPostsResult(message);
                break;
            case ADD_LIKES:
                handleLikesResult(message);
                break;
            case ADD_DISLIKES:
                handleDislikesResult(message);
                break;
        }
    }

    public boolean isFavorite(long postId) {
        return favoritePostIds.contains(postId);
    }

    public boolean isLiked(long postId) {
        return likedPostIds.contains(postId);
    }

    public boolean isDisliked(long postId) {
        return dislikedPostIds.contains(postId);
    }

    public boolean toggleFavorite(long postId) {
        // Flag 6 marks a favorite. The database and the in-memory set change together, and the
        // return value is the new state.
        PostFlag favoriteData = PostFlag.builder().postId(postId).flag(6).build();
        if (favoritePostIds.contains(postId)) {
            database.flagDao().deleteFlag(favoriteData);
            favoritePostIds.remove(postId);
            showMessage(getString(R.string.msg_favorite_removed));
            return false;
        } else {
            database.flagDao().insertFlag(favoriteData);
            favoritePostIds.add(postId);
            showMessage(getString(R.string.msg_favorite_added));
            return true;
        }
    }

    /**
     * Returns how far the like count moved: 0 if already liked, 1 for a new like, 2 when it
     * replaces a dislike. The flag rows, likedPostIds, dislikedPostIds and the stored count are
     * all updated before the sync attempt.
     */
    public int likePost(long postId) {
        if (likedPostIds.contains(postId)) {
            showMessage(getString(R.string.msg_like_before));
            return 0;
        }
        PostFlag likeData = PostFlag.builder().postId(postId).flag(3).build();
        PostFlag dislikeData = PostFlag.builder().postId(postId).flag(4).build();
        PostFlag dislikeRawData = PostFlag.builder().postId(postId).flag(5).build();
        int diff = 0;
        if (database.flagDao().hasFlag(dislikeData)) { //dislike revoke
            diff = 1;
            database.flagDao().deleteFlag(dislikeData);
            // A replaced dislike had already been sent, so the like is written with sent flag 2
            // rather than pending flag 3 and is left out of the next sync.
            likeData.setValue(2);
            dislikedPostIds.remove(postId);
        } else if (database.flagDao().hasFlag(dislikeRawData)) { //cached dislike revoke
            diff = 1;
            database.flagDao().deleteFlag(dislikeRawData);
            dislikedPostIds.remove(postId);
        }
        diff++; //add like
        Post post = database.postDao().getPost(postId);
        // The count is read from the database, changed by diff and written back. A post at 10
        // likes with a sent dislike goes to 12.
        post.setLike(post.getLike() + diff);
        database.postDao().updateLikes(new PostLike(postId, post.getLike()));
        database.flagDao().insertFlag(likeData);
        likedPostIds.add(postId);
        showMessage(getString(R.string.msg_like));
        // Sends nothing until at least five pending likes have built up; see sendLikeFlags.
        syncLikes();
        return diff;
    }

    /**
     * Mirror of likePost: returns 0, -1, or -2 when it replaces a like. Flag 5 is written, or 4 when
     * it replaces a like already sent, and flag 2 or 3 is cleared.
     */
    public int dislikePost(long postId) {
        if (dislikedPostIds.contains(postId)) {
            showMessage(getString(R.string.msg_like_before));
            return 0;
        }
        PostFlag dislikeData = PostFlag.builder().postId(postId).flag(5).build();
        PostFlag likeData = PostFlag.builder().postId(postId).flag(2).build();
        PostFlag likeRawData = PostFlag.builder().postId(postId).flag(3).build();
        int diff = 0;
        if (database.flagDao().hasFlag(likeData)) { //like revoke
            diff = -1;
            database.flagDao().deleteFlag(likeData);
            // Same pattern as likePost: replacing a like already sent writes sent flag 4, so only
            // pending dislikes reach the server.
            dislikeData.setValue(4);
            likedPostIds.remove(postId);
        } else if (database.flagDao().hasFlag(likeRawData)) { //cached like revoke
            diff = -1;
            database.flagDao().deleteFlag(likeRawData);
            likedPostIds.remove(postId);
        }
        diff--; //add dislike
        Post post = database.postDao().getPost(postId);
        // A post at 10 with a pending like (flag 3) drops to 8: -1 for the revoked like and -1 for
        // the dislike.
        post.setLike(post.getLike() + diff);
        database.postDao().updateLikes(new PostLike(postId, post.getLike()));
        database.flagDao().insertFlag(dislikeData);
        dislikedPostIds.add(postId);
        showMessage(getString(R.string.msg_like));
        syncDislikes();
        return diff;
    }

    public boolean reportPost(long postId) {
        Profile profile = profileStore.getProfile();
        // Without a stored profile nothing is sent, and the account screen opens only if
        // LoginChecker.check(this) returns true. Either way false tells the caller no report was
        // made.
        if (profile == null) {
            if (LoginChecker.check(this)) {
                startActivity(new Intent(getApplicationContext(), SelectAccountActivity.class));
            }
            return false;
        } else {
            sendComplaint(profile, postId);
            return true;
        }
    }

    @Override
    public void openProfile() {
        if (LoginChecker.check(this)) {
            Intent profile = new Intent(this, ProfileActivity.class);
            profile.putExtra("app_id", getString(R.string.app_id));
            // Its result comes back in onActivityResult under request code 20180201, where
            // reload_posts can trigger loadPosts.
            startActivityForResult(profile, 20180201);
        }
    }

    @Override
    public void openPayment() {
        if (LoginChecker.check(this)) {
            Intent payment = new Intent(this, PaymentActivity.class);
            payment.putExtra("app_id", getString(R.string.app_id));
            startActivity(payment);
        }
    }

    @Override
    public void showSearchDialog() {
        if (isFinishing()) {
            return;
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        // The title names the section only for favorites and my likes; home gets the plain search
        // title.
        String section = "";
        if (this.section == Section.FAVORITES) {
            section = getString(R.string.menu_item_favorites);
        } else if (this.section == Section.MYLIKES) {
            section = getString(R.string.menu_item_my_likes);
        }
        dialog.setTitle(getString(R.string.search_title) + (section.isEmpty() ? "" : ": " + section));
        final EditText input = new EditText(this);
        input.setHint(R.string.search_hint);
        // Input is capped at 20 characters and passed through the charset and spacing filters from
        // SearchInputFilters.
        input.setFilters(createSearchFilters());
        input.setMaxLines(1);
        dialog.setView(input);
        dialog.setNegativeButton(getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                resetSearchView();
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                resetSearchView();
            }
        });
        dialog.setPositiveButton(R.string.search_btn_find, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String searchText = input.getText().toString().trim();
                if (!searchText.isEmpty()) {
                    int TEXT_LENGTH = 15;
                    // Only the label text is cropped. A 16-character query such as "weather
                    // forecast" shows as "weather forecas...", while the full query is still used
                    // for matching.
                    String searchTextCropped = searchText.length() > TEXT_LENGTH
                            ? searchText.substring(0, TEXT_LENGTH) + "..."
                            : searchText;
                    List<Post> foundPosts = new ArrayList<>();
                    // Matching is a case-insensitive substring test over the current section's
                    // posts. A null post text would throw here.
                    for (Post post : posts) {
                        if (post.getText().toLowerCase().contains(searchText.toLowerCase())) {
                            // Copies are highlighted so the Post objects in posts keep their plain
                            // text for later searches and resets.
                            Post postCopy = new Post(post);
                            postCopy.setText(TextHighlighter.highlight(postCopy.getText(), searchText));
                            foundPosts.add(postCopy);
                            // As the size grows by one, this is true only at 100 matches, so the
                            // search stops after the hundredth.
                            if (foundPosts.size() % 100 == 0) { //limit posts found
                                showMessage(getString(R.string.search_limit_100));
                                break;
                            }
                        }
                    }
                    // Search results never carry the ad banner and are not grouped.
                    renderPosts(foundPosts, false);
                    if (foundPosts.size() == 0) {
                        showMessage(getString(R.string.search_nothing_found));
                    } else {
                        int MIN_TEXT_SIZE = 3;
                        int MIN_FOUND_POSTS = 10;
                        //move listview
                        postList.setPadding(0, 0, 0, 120);
                        // A query under 3 characters that matches more than 10 posts also gets a
                        // hint to narrow it.
                        if (searchText.length() < MIN_TEXT_SIZE && foundPosts.size() > MIN_FOUND_POSTS) {
                            showMessage(getString(R.string.search_limit_advice));
                        }
                    }
                    TextView searchLabel = findViewById(R.id.search_btn_applied_text);
                    searchLabel.setText(getString(R.string.search_applied_text, searchTextCropped, foundPosts.size()));
                    // Shown this way, the label later makes onBackPressed and its own click
                    // handler call resetSearchView.
                    findViewById(R.id.search_btn_applied_text).setVisibility(View.VISIBLE);
                }
            }
        });
        dialog.show();
    }


    @Override
    public void refreshPosts() {
        // Manual refresh goes through the same RequestLimiter gate as the automatic one in
        // checkAutoUpdate.
        if (new RequestLimiter(getApplicationContext()).canRequest()) {
            requestNewPosts(getLastPostId());
        } else {
            showMessage(getString(R.string.msg_update_posts_request_limit));
        }
    }

    @Override
    public void showHomeSection() {
        section = Section.HOME;
        // Leaving for a section drops any applied search label and its padding.
        findViewById(R.id.search_btn_applied_text).setVisibility(View.GONE);
        postList.setPadding(0, 0, 0, 0);
        loadPosts();
    }

    @Override
    public void showFavorites() {
        section = Section.FAVORITES;
        findViewById(R.id.search_btn_applied_text).setVisibility(View.GONE);
        postList.setPadding(0, 0, 0, 0);
        // Favorites come straight from flag 6, with no grouping or merging and no ad banner.
        posts = database.postDao().getByFlag(6);
        renderPosts(new ArrayList<>(posts), false);
    }

    @Override
    public void showMyLikes() {
        section = Section.MYLIKES;
        findViewById(R.id.search_btn_applied_text).setVisibility(View.GONE);
        postList.setPadding(0, 0, 0, 0);
        // My likes covers both sent (2) and pending (3) likes.
        posts = database.postDao().getByFlags(Arrays.asList(2, 3));
        renderPosts(new ArrayList<>(posts), false);
    }

    //Own methods
    private void sendLikeFlags(boolean dislike) {
        List<PostFlag> postFlags = database.flagDao().getFlags(dislike ? 5 : 3);
        // Pending flags are batched; fewer than five sends nothing and leaves them for a later
        // like or dislike.
        if (postFlags.size() >= 5) {
            // The pending flags are converted by FlagMapper.toLikes and sent as one JSON string.
            // For dislikes an extra dislike=1 parameter tells the two batches apart.
            String encodedFlags = new Gson().toJson(FlagMapper.toLikes(postFlags));
            List<Pair<String, String>> params = new ArrayList<>();
            params.add(new Pair<>("app_id", getString(R.string.app_id)));
            params.add(new Pair<>("post_likes", encodedFlags));
            if (dislike) {
                params.add(new Pair<>("dislike", "1"));
            }
            sendRequest(ApiUrls.likesUrl(), dislike ? RequestType.ADD_DISLIKES : RequestType.ADD_LIKES, params);
        }
    }

    private void requestNewPosts(long lastPostId) {
        showMessage(getString(R.string.msg_update_posts));
        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>("app_id", getString(R.string.app_id)));
        params.add(new Pair<>("last_post_id", String.valueOf(lastPostId)));
        // The reply goes through handleServerResponse as GET_POSTS.
        params.add(new Pair<>("api", "3"));
        sendRequest(ApiUrls.getPostsUrl(), RequestType.GET_POSTS, params);
    }

    private void initYandexMetrica() {
        // Analytics setup errors are swallowed so they cannot stop onCreate.
        try {
            YandexMetricaConfig.Builder metricaBuilder = YandexMetricaConfig.newConfigBuilder(getString(R.string.app_metrica_key));
            YandexMetrica.activate(getApplicationContext(), metricaBuilder.build());
            YandexMetrica.enableActivityAutoTracking(getApplication());
        } catch (Exception ignored) { }
    }

    private void detectUkraineUser() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            // Any one of network country, SIM country or default locale country equal to "UA" is
            // enough. If TELEPHONY_SERVICE yields null, the flag stays false.
            ukrainianUser = "UA".equalsIgnoreCase(telephonyManager.getNetworkCountryIso())
                    || "UA".equalsIgnoreCase(telephonyManager.getSimCountryIso())
                    || "UA".equalsIgnoreCase(Locale.getDefault().getCountry());
        }
    }

    private void initAds() {
        MobileAds.initialize(getApplicationContext());
        MobileAds.setAppVolume(0.3f);
        interstitialAd = new InterstitialAd(getApplicationContext());
        interstitialAd.setAdUnitId(getString(R.string.admob_interstitial_key));
        // Reloading after close and after a failed load aims to keep an ad ready for
        // showInterstitialIfDue.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                loadInterstitialAd();
            }

            @Override
            public void onAdFailedToLoad(int i) {
                loadInterstitialAd();
            }
        });
        loadInterstitialAd();
    }

    private void loadInterstitialAd() {
       interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    private void checkAutoUpdate() {
        RequestLimiter limiter = new RequestLimiter(getApplicationContext());
        // Both checks must pass, so an automatic update is still blocked by the request limit.
        if (limiter.isAutoUpdateDue() && limiter.canRequest()) {
            requestNewPosts(getLastPostId());
        }
    }

    private void maybeShowRateDialog() {
        if (new RequestLimiter(getApplicationContext()).isRateDue()) {
            RateAppHelper.show(this);
        }
    }

    private void loadPosts() {
        // An empty database is first filled from the raw_posts resource, whose text is passed
        // through com.b.a.d.b before parsing.
        if (database.postDao().count() == 0) {
            //populate database
            String json = RawResourceReader.read(imageLoader.getContext(), R.raw.raw_posts);
            List<Post> newPosts = PostJsonParser.parsePosts(com.b.a.d.b(json));
            //move the single img url into the images list
            for (Post post: newPosts) {
                // Posts with a single imgUrl get it moved into a one-item images list, and imgUrl
                // is blanked afterward.
                if (post.getImgUrl() != null && !post.getImgUrl().isEmpty()) {
                    post.setImages(Collections.singletonList(new PostImg(post.getImgUrl(), null, 0)));
                    post.setImgUrl("");
                }
            }
            if (newPosts.size() != 0) {
                database.postDao().insertPosts(newPosts);
                // The newest id is stored only when something was inserted, so the next server
                // request asks for posts after the seeded ones.
                saveLastPostId();
            }
        }
        // The id sets are rebuilt from the database on every load, replacing whatever the
        // in-memory sets held.
        likedPostIds =  database.flagDao().getPostIdsByFlags(Arrays.asList(2, 3));
        dislikedPostIds = database.flagDao().getPostIdsByFlags(Arrays.asList(4, 5));
        favoritePostIds = database.flagDao().getPostIds(6);
        // Flushing before the read lets posts just viewed be grouped in this same pass.
        flushPendingViews();
        posts = database.postDao().getPosts();
        if (profileStore.hasProfile()) {
            // Merging with PostMerger happens only when a profile is stored.
            posts = PostMerger.merge(posts, database.postDao());
        }
        // A copy is grouped, so posts stays ungrouped for search.
        displayPosts(groupPosts(new ArrayList<>(posts)));
    }

    private void saveLastPostId() {
        new SharedPrefs(getApplicationContext()).put("last_post_id", String.valueOf(database.postDao().getLastPostId()));
    }

    /**
     * The id is cached in SharedPrefs under last_post_id. When the entry is empty it is read from
     * the database and stored, so later calls skip the query until saveLastPostId overwrites it.
     */
    private long getLastPostId() {
        SharedPrefs prefs = new SharedPrefs(getApplicationContext());
        String lastPostIdValue = prefs.get("last_post_id");
        long lastPostId;
        if (lastPostIdValue.isEmpty()) {
            lastPostId = database.postDao().getLastPostId();
            prefs.put("last_post_id", String.valueOf(lastPostId));
        } else {
            lastPostId = Long.valueOf(lastPostIdValue);
        }
        return lastPostId;
    }

    private void syncLikes() {
        sendLikeFlags(false);
    }

    private void syncDislikes() {
        sendLikeFlags(true);
    }

    private void flushPendingViews() {
        List<PostFlag> pendingViews = new ArrayList<>();
        // Each pending id becomes a flag 1 row, and the whole batch is saved in one call.
        for (long pendingViewId: pendingViewIds) {
            pendingViews.add(PostFlag.builder().postId(pendingViewId).flag(1).build());
        }
        database.postDao().saveFlags(pendingViews);
        // Clearing after the save keeps the same ids from being written again by the next flush.
        pendingViewIds.clear();
    }

    private static InputFilter[] createSearchFilters() {
        return new InputFilter[] {
            new InputFilter.LengthFilter(20), //char limit
            SearchInputFilters.charsetFilter(),
            SearchInputFilters.spacingFilter()
        };
    }

    private void resetSearchView() {
        findViewById(R.id.search_btn_applied_text).setVisibility(View.GONE);
        postList.setPadding(0, 0, 0, 0);
        // The list is emptied before the section reloads it from the database, so search results
        // cannot leak into it.
        posts.clear();
        if (section == Section.FAVORITES) {
            showFavorites();
        } else if (section == Section.MYLIKES) {
            showMyLikes();
        } else {
            // Home, and a null section, reload through loadPosts, which seeds, groups and shows
            // the ad banner.
            showHomeSection();
        }
    }

    protected void displayPosts(List<Post> posts) {
        // The home feed is the only path that renders with the ad banner enabled.
        renderPosts(posts, true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Session tracking errors are ignored so lifecycle callbacks still complete.
        try { YandexMetrica.resumeSession(this); } catch (Exception ignored) {}
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {   YandexMetrica.pauseSession(this); } catch (Exception ignored) {}
    }

    @Override
    //Init
    protected void initViews() {
        postList = findViewById(R.id.list_view);
        showNewButton = findViewById(R.id.btn_show_new);
        noPostsLabel = findViewById(R.id.label_no_posts);
        showNewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pressing the new-posts button reloads from the database. renderPosts then hides
                // the button and removes its header space.
                loadPosts();
            }
        });
        findViewById(R.id.search_btn_applied_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicking the applied-search label clears the search, the same as Back.
                resetSearchView();
            }
        });
        super.initViews();
    }

    /**
     * The count comes from RemotePostSync. A positive count stores the new last id, shows the
     * button with that count, and pads and scrolls the list by headerOffset to make room for it.
     */
    public void showNewPostsResult(int result) {
        if (result > 0) {
            saveLastPostId();
            showMessage(getString(R.string.msg_new_posts_loaded));
            showNewButton.setVisibility(View.VISIBLE);
            showNewButton.setText(getString(R.string.btn_show_new_posts, result));
            postList.setPadding(0, headerOffset, 0,  0);
            postList.scrollBy(0, -headerOffset);
        } else {
            showMessage(getString(R.string.msg_no_update));
        }
    }

    public void saveViewedPosts(List<Long> foundPosts) {
        List<PostFlag> viewedPosts = new ArrayList<>();
        // At most 100 ids are marked viewed per call. With 150 ids the first 100 are saved and a
        // message tells the user about the limit.
        for (int i = 0; i < foundPosts.size(); i++) {
            int MAX_RESEND_COUNT = 100;
            if (i >= MAX_RESEND_COUNT) {
                showMessage(getString(R.string.msg_show_group, MAX_RESEND_COUNT));
                break;
            } else {
                viewedPosts.add(new PostFlag(foundPosts.get(i), 1));
            }
        }
        database.flagDao().insertFlags(viewedPosts);
        // Reloading regroups the list, so the newly viewed posts fold into groups.
        loadPosts();
    }

    protected void initData() {
        maybeShowRateDialog();
        // The rate prompt check runs first, then local posts are shown before any server update is
        // started.
        loadPosts();
        checkAutoUpdate();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        //Init
        setContentView(R.layout.main);
        super.onCreate(savedInstanceState);
        imageLoader = new ImageLoader(
                getString(R.string.app_package),
                getApplicationContext(),
                getString(R.string.app_img_folder),
                getString(R.string.app_img_prefix)
        );
        // The database and profile store must exist before initData, since loadPosts reads both.
        database = new PostDatabase(getApplicationContext());
        profileStore = new ProfileStore(getApplicationContext());
        // Views are bound before initData because renderPosts uses the list, the new-posts button
        // and the empty label.
        initViews();
        MobileAds.initialize(this, getString(R.string.admob_app_id));
        initYandexMetrica();
        detectUkraineUser();
        compactView = AppConfig.isCompactView(getApplicationContext());
        // Converts 40 dp to pixels for the current screen.
        headerOffset = (int) (40 * getResources().getDisplayMetrics().density); //header offset in px
        initAds();
        // Runs last so the ad and display settings above are ready when posts are first rendered.
        initData();
    }
}
