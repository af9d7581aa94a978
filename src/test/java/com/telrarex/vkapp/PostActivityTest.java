/*
 * Robolectric tests of the post screen and the screens it opens, each run against a fresh
 * ApiServer on a loopback port whose URL goes into the api.url property first. Helpers drive the
 * UI as a user would: launch waits out the first update, rows come from the list adapter, and menu
 * items are fired through the latest popup menu and dialogs through their buttons. Tests seed and
 * check the app's database and SharedPrefs around a launch, and read toasts and dialogs back from
 * Robolectric's shadows.
 */
package com.telrarex.vkapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.*;
import android.app.*;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import com.android.vending.billing.StoreBilling;
import com.google.android.gms.ads.AdView;
import com.telrarex.common.storage.SharedPrefs;
import com.telrarex.vkapp.activity.SelectAccountActivity;
import com.telrarex.vkapp.data.db.*;
import com.telrarex.vkapp.model.*;
import com.telrarex.vkapp.util.*;
import com.yandex.metrica.YandexMetrica;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class PostActivityTest {
    /**
     * JUnit makes a new instance per test, so these are opened afresh each time, on the same
     * application the screens run in.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final PostDatabase db = new PostDatabase(app);
    private final FlagDao flags = db.flagDao();
    private final SharedPrefs prefs = new SharedPrefs(app);
    private ApiServer server;

    @Before
    public void startServer() throws Exception {
        // A new server per test keeps the review flag and the likes and comments it holds from
        // leaking into the next test.
        server = new ApiServer();
        System.setProperty("api.url", server.url());
    }

    @After
    public void stopServer() {
        server.stop();
        // The paid flag is static, so without this a test that sets it would leave later purchases
        // answered as paid.
        StoreBilling.setPaid(false);
    }

    // Idles the main looper until done, for at most 5 s.
    static void await(BooleanSupplier done) {
        // The condition is checked before each wait, so one that is already true returns at once.
        // On timeout this returns quietly and leaves the caller's assert to fail, while each idle
        // runs whatever background work has posted to the main looper.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            LockSupport.parkNanos(20_000_000);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static String toast() {
        // String.valueOf turns a missing toast into the text "null", so callers compare with
        // equals and need no null check.
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    // Starts the screen and waits for the answer to its automatic update.
    static ActivityController<PostActivity> launch() {
        var controller = Robolectric.buildActivity(PostActivity.class).setup();
        // Waits for any toast other than "Updating…". If none has been shown yet, toast() gives
        // "null", which already passes, so there is no wait.
        await(() -> !toast().equals("Updating…"));
        return controller;
    }

    private static PostActivity open() {
        var activity = launch().get();
        activity.findViewById(R.id.btn_show_new).performClick();
        return activity;
    }

    // Stores post from, "x", and the ones up to to, "Post id".
    private void insert(int from, int to) {
        // insert(10, 14) stores ids 10 to 13: post 10 with text x, then "Post 11" to "Post 13".
        // The id to is excluded, and from is stored even when to is not above it.
        var json = new StringBuilder("[{id:" + from + ",text:'x'}");
        for (int id = from + 1; id < to; id++) {
            json.append(",{id:").append(id).append(",text:'Post ").append(id).append("'}");
        }
        db.postDao().insertPosts(PostJsonParser.parsePosts(json.append("]").toString()));
    }

    private static ListView list(Activity activity) {
        return activity.findViewById(R.id.list_view);
    }

    private static View row(Activity activity, int position) {
        // Builds a new row from the adapter on each call, so any position works without layout;
        // tests rely on getView's side effects, such as a post counted as viewed.
        return list(activity).getAdapter().getView(position, null, list(activity));
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static String text(Activity activity, int position, int view) {
        return text(row(activity, position).findViewById(view));
    }

    private static void click(Activity activity, int position, int view) {
        row(activity, position).findViewById(view).performClick();
    }

    private static void menu(Activity activity, int item) {
        activity.findViewById(R.id.btn_menu).performClick();
        var menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
    }

    private static void dialogButton(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void search(Activity activity, String query) {
        menu(activity, R.id.menu_search);
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(query);
        dialogButton(AlertDialog.BUTTON_POSITIVE);
    }

    private static <T extends Activity> T next(Activity from, Class<T> type) {
        return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    // The views the other screens build in code.
    private static View child(Activity activity, int index) {
        var content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return index < 0 ? content : ((ViewGroup) content).getChildAt(index);
    }

    private void signIn() {
        new ProfileStore(app).saveProfile(new Profile("ann@example.com", "ann"));
    }

    @Test
    public void startShowsTheEmptySeedThenTheUpdateAndTracksTheSession() {
        var controller = launch();
        var activity = controller.get();
        assertSame(activity, YandexMetrica.getSessionActivity());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.label_no_posts).getVisibility());
        assertEquals("Show 3 new posts", text(activity.findViewById(R.id.btn_show_new)));
        activity.findViewById(R.id.btn_show_new).performClick();
        assertEquals("Next meeting: Saturday at noon", text(activity, 0, R.id.post_text));
        controller.pause();
        assertNull(YandexMetrica.getSessionActivity());
    }

    @Test
    public void refreshIsLimitedAndReviewTurnsAdsOff() {
        var activity = open();
        menu(activity, R.id.menu_refresh);
        assertEquals("Wait a minute to update again", toast());
        server.setReview(true);
        // Storing 1 as last_request lets this refresh past the limit. The server then answers
        // review, and the ads are switched off in the background, hence the wait.
        prefs.put("last_request", "1");
        menu(activity, R.id.menu_refresh);
        await(() -> new AdSettings(app).isAdsDisabled());
        assertTrue(new AdSettings(app).isAdsDisabled());
    }

    @Test
    public void sectionsFoldViewedPostsAndPutFavouritesFirst() {
        // Posts 10 to 13 are stored. Post 12 carries flag 1, counted as viewed, and post 10
        // carries flag 6, which puts it first and in the favourites.
        insert(10, 14);
        flags.insertFlag(new PostFlag(12, 1));
        flags.insertFlag(new PostFlag(10, 6));
        signIn();
        var activity = launch().get();
        assertEquals("No new posts", toast());
        assertEquals("x", text(activity, 0, R.id.post_text));
        assertEquals("1 viewed", text(activity, 2, R.id.post_group));
        menu(activity, R.id.menu_favorites);
        assertEquals(1, list(activity).getCount());
        menu(activity, R.id.menu_my_likes);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.label_no_posts).getVisibility());
    }

    @Test
    public void searchHighlightsLimitsAndResets() {
        // Ids 99 to 219 make 121 posts, and the 120 titled "Post id" match po, over the cap of
        // 100.
        insert(99, 220);
        var activity = launch().get();
        var label = activity.findViewById(R.id.search_btn_applied_text);
        search(activity, "po");
        // showedToast looks through all toasts, since the hint to type more came after the cap
        // message.
        assertTrue(ShadowToast.showedToast("Only 100 posts are shown"));
        assertEquals("Type more letters to find fewer", toast());
        assertEquals("po: 100 found. Tap to clear", text(label));
        // Matching ignores case and keeps the post's own: po marks Po in Post 219, the newest,
        // which comes first.
        assertEquals("<b>Po</b>st 219", ((Post) list(activity).getItemAtPosition(0)).getText());
        search(activity, "zz");
        assertEquals("Nothing found", toast());
        // Tapping the label, pressing back and cancelling the search dialog each clear the search
        // and hide the label.
        label.performClick();
        assertEquals(View.GONE, label.getVisibility());
        search(activity, "po");
        activity.onBackPressed();
        assertEquals(View.GONE, label.getVisibility());
        search(activity, "po");
        menu(activity, R.id.menu_search);
        dialogButton(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(View.GONE, label.getVisibility());
    }

    @Test
    public void interstitialShowsOnceAMinuteAndBannerIsOnHomeOnly() {
        var activity = open();
        assertTrue(row(activity, 3) instanceof AdView);
        // Coming back from a screen started with this request code tries an interstitial, and
        // last_interstitial is written; InterstitialAd's show calls onAdClosed at once.
        activity.onActivityResult(20171806, Activity.RESULT_CANCELED, null);
        String shown = prefs.get("last_interstitial");
        activity.onActivityResult(20171806, Activity.RESULT_CANCELED, null);
        assertEquals(shown, prefs.get("last_interstitial"));
        // A stored 1 counts as long ago, so the next return shows an ad and writes a new value.
        prefs.put("last_interstitial", "1");
        activity.onActivityResult(20171806, Activity.RESULT_CANCELED, null);
        assertNotEquals("1", prefs.get("last_interstitial"));
        search(activity, "e");
        assertEquals(3, list(activity).getCount());
    }

    @Test
    public void votesChangeTheCountAndGoToTheServerInFives() {
        // Turning ads off keeps a banner from shifting row positions; the six posts show newest
        // first: 12, 11, 10, 3, 2, 1.
        new AdSettings(app).disableAds();
        insert(1, 4);
        insert(10, 13);
        flags.insertFlag(new PostFlag(2, 2));
        var activity = launch().get();
        var row = row(activity, 3);
        row.findViewById(R.id.post_like).performClick();
        row.findViewById(R.id.post_dislike).performClick();
        // The inserted posts have no like count, so like then dislike on post 3 showing -1 means
        // the dislike replaced the like.
        assertEquals("-1", text(row.findViewById(R.id.post_likes)));
        click(activity, 4, R.id.post_dislike);
        assertTrue(flags.hasFlag(new PostFlag(2, 4)));
        assertFalse(flags.hasFlag(new PostFlag(2, 2)));
        // Liking all six rows adds enough votes for a batch to go to /likes. The wait ends when
        // post 1 has flag 2, after which post 12 is expected with flag 3.
        for (int position = 0; position < 6; position++) {
            click(activity, position, R.id.post_like);
        }
        await(() -> flags.hasFlag(new PostFlag(1, 2)));
        assertTrue(flags.hasFlag(new PostFlag(12, 3)));
    }

    @Test
    public void favouriteFlipsAndShowsInFavourites() {
        var activity = open();
        click(activity, 0, R.id.post_favorite);
        assertEquals("Added to favourites", toast());
        menu(activity, R.id.menu_favorites);
        assertEquals("Favourite ✓", text(activity, 0, R.id.post_favorite));
    }

    @Test
    public void reportNeedsAProfileThenRemovesThePost() {
        var activity = open();
        click(activity, 0, R.id.post_report);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf(app).grantPermissions("android.permission.GET_ACCOUNTS");
        click(activity, 0, R.id.post_report);
        assertEquals(SelectAccountActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        signIn();
        // Once signed in, the row leaves the list before any answer arrives. The server returns ok
        // only when key is the hex SHA-256 of the email, and only then is post 3 gone from the
        // database.
        click(activity, 0, R.id.post_report);
        assertEquals(2, list(activity).getCount());
        await(() -> toast().equals("Complaint sent"));
        assertNull(db.postDao().getPost(3));
    }

    @Test
    public void viewedPostsAreWrittenInBatchesAndFolded() {
        new AdSettings(app).disableAds();
        // Ids 99 to 204 make 106 posts, so with ads off row 105 is the last.
        insert(99, 205);
        var controller = launch();
        for (int position = 0; position < 11; position++) {
            row(controller.get(), position);
        }
        assertEquals(11, flags.getPostIds(1).size());
        // A long press on the last row hits the cap of 100 marked posts, which then fold into one
        // group at the top.
        row(controller.get(), 105).performLongClick();
        assertEquals("At most 100 posts are marked", toast());
        assertEquals("100 viewed", text(controller.get(), 0, R.id.post_group));
        controller.pause().stop().destroy();
        assertTrue(flags.getPostIds(1).contains(104L));
    }

    @Test
    public void commentsScreenAddsOneAndTheCountIsStored() {
        signIn();
        var activity = open();
        click(activity, 2, R.id.post_comments);
        assertEquals(20171806, shadowOf(activity).peekNextStartedActivityForResult().requestCode);
        var comments = next(activity, CommentsActivity.class);
        ((EditText) child(comments, 0)).setText("Hello");
        child(comments, 1).performClick();
        await(() -> ((ListView) child(comments, 2)).getCount() == 1);
        comments.finish();
        // The comments screen's result is handed back by hand, then home is reloaded to show the
        // stored count.
        activity.onActivityResult(20171806, Activity.RESULT_OK, shadowOf(comments).getResultIntent());
        menu(activity, R.id.menu_home);
        assertEquals("Comments: 1", text(activity, 0, R.id.post_comments));
    }

    @Test
    public void profileScreenSignsInThroughTheAccountsAndReloadsTheFeed() {
        shadowOf(AccountManager.get(app)).addAccount(new Account("bob@example.com", "com.google"));
        shadowOf(app).grantPermissions("android.permission.GET_ACCOUNTS");
        flags.insertFlag(new PostFlag(1, 6));
        var activity = launch().get();
        menu(activity, R.id.menu_profile);
        var profile = next(activity, ProfileActivity.class);
        child(profile, 1).performClick();
        var accounts = next(profile, SelectAccountActivity.class);
        ((ListView) child(accounts, -1)).performItemClick(null, 0, 0);
        shadowOf(profile).receiveResult(accounts.getIntent(), shadowOf(accounts).getResultCode(), null);
        assertEquals("bob\nbob@example.com", text(child(profile, 0)));
        activity.onActivityResult(20180201, shadowOf(profile).getResultCode(), shadowOf(profile).getResultIntent());
        assertEquals("Welcome to the community!\nSay hello in the comments.", text(activity, 0, R.id.post_text));
        child(profile, 1).performClick();
        assertNull(new ProfileStore(app).getProfile());
    }

    @Test
    public void paymentStaysUnpaidUnlessTheStoreSaysPaid() {
        shadowOf(app).grantPermissions("android.permission.GET_ACCOUNTS");
        var activity = launch().get();
        menu(activity, R.id.menu_payment);
        var payment = next(activity, PaymentActivity.class);
        child(payment, -1).performClick();
        assertEquals("Not paid: ads stay on", toast());
        StoreBilling.setPaid(true);
        child(payment, -1).performClick();
        assertTrue(new AdSettings(app).isAdsDisabled());
    }

    @Test
    public void rateDialogOnTheFifthLaunchOpensTheStore() {
        // A stored count of 4 makes this launch the fifth, which shows the rate dialog. Its
        // positive button starts the store's details page for the app's package, for a result.
        prefs.put("launches", "4");
        var activity = launch().get();
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        var sent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(20180502, sent.requestCode);
        assertEquals("market://details?id=com.telrarex.vkapp", sent.intent.getDataString());
    }
}
