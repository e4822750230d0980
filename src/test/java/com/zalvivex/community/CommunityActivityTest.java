/*
 * Drives CommunityActivity end to end under Robolectric. Each test calls open, which starts the
 * StandIn server, builds MainActivity, accepts consent and logs in through the auth screen's first
 * two text fields. It then builds the community screen from the intent that the bottom-bar tap
 * recorded. settle drains the activity's location and network executors and idles the main looper
 * three times, so that results which queue more work are applied too. Views are found by their
 * shown text in a depth-first walk, clicks climb to the nearest ancestor with a listener, and
 * close destroys both activities and waits for their executors.
 */
package com.zalvivex.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zalvivex.memory.MainActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.ui.Post;
import app.ui.SyncStore;
import standin.CommunityData;
import standin.StandIn;

/**
 * The community jobs, each started as a user does: the app's start, its login screen, the bottom bar's
 * "宠物社区", then the community screen against the stand-in server and its seed
 * (mimi u1, wangcai u2, lvluo u3; posts p1-p6).
 */
@RunWith(RobolectricTestRunner.class)
public class CommunityActivityTest {
    /**
     * These are the opening texts of seed posts p1, p2, p3, p5 and p6; find also matches by
     * prefix, so a card can be located by the start of its content.
     */
    static final String P1 = "小区门口发现一只后腿受伤的橘猫";
    static final String P2 = "周末早上运河边遛狗";
    static final String P3 = "三只小奶猫满两个月了";
    static final String P5 = "家里的金毛走丢了";
    static final String P6 = "新养了一盆龟背竹";

    /**
     * Kept so that close can tear MainActivity down and so that tests can feed community intents
     * back to it with onNewIntent.
     */
    MainActivity main;
    ActivityController<MainActivity> mainController;
    ActivityController<CommunityActivity> controller;

    /** Starts the app, accepts the consent, logs in (unless phone is null) and opens the community from the bottom bar. */
    CommunityActivity open(String phone, String password) throws Exception {
        StandIn.start();
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainController.get();
        // The first dialog on a fresh start is accepted by its button text before anything else is
        // touched.
        click(latestDialog(), "同意并继续");
        settleMain();
        if (phone != null) {
            main.showAuthScreen(false);
            List<EditText> fields = new ArrayList<>();
            // The visible EditTexts are taken in view-tree order, the first as phone and the
            // second as password.
            collect(root(main), EditText.class, fields);
            fields.get(0).setText(phone);
            fields.get(1).setText(password);
            click(root(main), "登录");
            settleMain();
        }
        // latestDialog returns the newest showing dialog, so dialogs left from start or login are
        // closed first so that they are not found in its place.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) dialog.dismiss();
        click(root(main), "宠物社区");
        // Robolectric records the started intent but does not launch the activity, so the
        // community screen is built from that intent here.
        Intent intent = shadowOf(main).getNextStartedActivity();
        controller = Robolectric.buildActivity(CommunityActivity.class, intent).setup();
        CommunityActivity activity = controller.get();
        settle(activity);
        return activity;
    }

    void settleMain() throws Exception {
        // Three rounds cover work that posts back to the main looper, which then queues more work.
        for (int i = 0; i < 3; i++) {
            // Waiting on an empty task waits out the tasks queued ahead of it when the executor
            // runs them one at a time; the 20 s limit fails the test instead of letting it hang.
            main.executor.submit(() -> { }).get(20, TimeUnit.SECONDS);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Lets the network and location work that is queued (and what it queues) finish, then applies it. */
    static void settle(CommunityActivity activity) throws Exception {
        // A location result can lead to a network call whose result is posted to the main looper,
        // so both executors are drained and the looper is idled in each of the three rounds.
        for (int i = 0; i < 3; i++) {
            activity.locationExecutor.submit(() -> { }).get(20, TimeUnit.SECONDS);
            activity.networkExecutor.submit(() -> { }).get(20, TimeUnit.SECONDS);
            ShadowLooper.idleMainLooper();
        }
    }

    @After
    public void close() throws Exception {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) dialog.dismiss();
        // Either controller is null when open failed before building it, and teardown then skips
        // that activity.
        if (controller != null) {
            controller.pause().stop().destroy();
            // Waits up to 20 s after the destroy for the executor to terminate, so its requests do
            // not run into the next test.
            controller.get().networkExecutor.awaitTermination(20, TimeUnit.SECONDS);
        }
        if (mainController != null) {
            mainController.pause().stop().destroy();
            main.executor.awaitTermination(20, TimeUnit.SECONDS);
        }
    }

    static View root(android.app.Activity activity) {
        return activity.getWindow().getDecorView();
    }

    static <T extends View> void collect(View view, Class<T> type, List<T> out) {
        // A view that is not VISIBLE is skipped together with its whole subtree, so hidden text is
        // never found or clicked.
        if (view.getVisibility() != View.VISIBLE) return;
        // A view is added before its children, which gives tree order, so get(0) is the first
        // match from the top.
        if (type.isInstance(view)) out.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, out);
        }
    }

    /** The shown text views whose text, without an icon placeholder, is or starts with text. */
    static List<TextView> find(View root, String text) {
        List<TextView> views = new ArrayList<>(), found = new ArrayList<>(), starting = new ArrayList<>();
        collect(root, TextView.class, views);
        for (TextView view : views) {
            // The object replacement character is removed so that a label carrying an inline icon
            // can match its words.
            String shown = view.getText().toString().replace("\uFFFC", "");
            // A prefix match lets a search for 点赞 find a button that reads 点赞 1, but it is ranked
            // after any exact match.
            if (shown.equals(text)) found.add(view); else if (shown.startsWith(text)) starting.add(view);
        }
        // Exact matches first
        found.addAll(starting);
        return found;
    }

    static boolean shows(View root, String text) {
        return !find(root, text).isEmpty();
    }

    static void click(View root, String text) {
        List<TextView> found = find(root, text);
        // With no match the error lists every visible text, separated by bars, to show what the
        // screen held.
        if (found.isEmpty()) {
            List<TextView> all = new ArrayList<>();
            collect(root, TextView.class, all);
            StringBuilder texts = new StringBuilder();
            for (TextView view : all) texts.append(view.getText()).append(" | ");
            throw new AssertionError("no view shows " + text + " among " + texts);
        }
        // A label without its own listener is clicked through the row or card that holds it
        View view = found.get(0);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
    }

    static void click(Dialog dialog, String text) {
        click(dialog.getWindow().getDecorView(), text);
    }

    static Dialog latestDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Scans from the newest shown dialog backwards and skips dismissed ones, so after a dialog
        // closes the one beneath it is found.
        for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).isShowing()) return shown.get(i);
        throw new AssertionError("no dialog shows");
    }

    /** The card of the post whose text starts with content. */
    static View card(CommunityActivity activity, String content) {
        List<TextView> found = find(activity.contentFrame, content);
        assertFalse("no card shows " + content, found.isEmpty());
        // The direct parent of the content text is taken as the card, so clicks scoped to it reach
        // only that post's buttons.
        return (View) found.get(0).getParent();
    }

    static Post cached(CommunityActivity activity, String id) {
        // Reads the repository the activity saves to, not the screen; it returns null when the id
        // is absent, as it is after a delete.
        for (Post post : activity.postRepository.loadAll()) if (post.id.equals(id)) return post;
        return null;
    }

    static SyncStore secrets() {
        // Opens a SyncStore over the account_auth preferences, where the tests read and overwrite
        // the access and refresh tokens.
        return new SyncStore(RuntimeEnvironment.getApplication().getSharedPreferences("account_auth", 0), 1);
    }

    @Test
    public void feedFromTheBottomBarShowsThePostsAndTheAnnouncement() throws Exception {
        CommunityActivity activity = open("mimi", "mimi12345");
        assertEquals("feed", activity.currentSection);
        // At least the six seeded posts; other tests add posts to the same StandIn data.
        assertTrue(activity.postRepository.loadAll().size() >= 6);
        assertTrue(shows(activity.contentFrame, P1));
        assertTrue(shows(activity.contentFrame, "✦ 社区公约"));
        assertTrue(shows(activity.contentFrame, "请友善交流"));
        // The announcement title is also kept in the community_announcement preferences under
        // title_v1.
        assertEquals("社区公约", activity.getSharedPreferences("community_announcement", 0).getString("title_v1", ""));
        // Logged in: the own posts carry the delete button, the stats are synced
        assertTrue(shows(card(activity, P1), "删除"));
        assertTrue(activity.stats.synced);
    }

    @Test
    public void tabsFilterTheFeedByCategory() throws Exception {
        CommunityActivity activity = open("mimi", "mimi12345");
        // Each row gives the tab label, a text expected in that tab and a text expected to be
        // absent; for example, 紧急求助 shows P5 but not P2.
        String[][] tabs = {{"紧急求助", P5, P2}, {"流浪救助", "今天给公园的流浪猫", P1}, {"新崽找家", P3, P1}, {"遛宠搭子", P6, P5}};
        for (String[] tab : tabs) {
            click(activity.contentFrame, tab[0]);
            settle(activity);
            assertEquals(tab[0], activity.activeTab);
            assertTrue(tab[0], shows(activity.contentFrame, tab[1]));
            assertFalse(tab[0], shows(activity.contentFrame, tab[2]));
            // The repository holds only the current tab's posts, each in that category.
            for (Post post : activity.postRepository.loadAll()) assertEquals(tab[0], post.category);
        }
        click(activity.contentFrame, "推荐");
        settle(activity);
        assertTrue(shows(activity.contentFrame, P1) && shows(activity.contentFrame, P3));
    }

    /** The device's geocoder: every Geocoder the app makes answers with the address the test sets. */
    @Implements(Geocoder.class)
    public static class CityGeocoder {
        /**
         * Static so that the test can set it before the activity asks; this shadow is installed
         * only in tests that name it in their config.
         */
        static List<Address> answer;

        @Implementation
        protected static boolean isPresent() {
            // Reports a geocoder as present, so a presence check passes under Robolectric.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // The coordinates and the result limit are ignored, so every location gets the same
            // answer.
            return answer;
        }
    }

    @Test
    @Config(shadows = CityGeocoder.class)
    public void sameCityTabAsksForTheLocationAndShowsThatCitysPosts() throws Exception {
        CommunityActivity activity = open("mimi", "mimi12345");
        LocationManager manager = (LocationManager) activity.getSystemService(android.content.Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(30.26);
        here.setLongitude(120.13);
        here.setTime(System.currentTimeMillis());
        // A network fix near Hangzhou is simulated on an enabled provider, so a location request
        // gets this point.
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(manager).simulateLocation(here);
        Address address = new Address(Locale.CHINA);
        address.setLocality("杭州市");
        address.setSubLocality("西湖区");
        CityGeocoder.answer = Collections.singletonList(address);

        click(activity.contentFrame, "同城");
        // Tapping 同城 without the permission asks for it with request code 3102.
        assertEquals(3102, shadowOf(activity).getLastRequestedPermission().requestCode);
        // The user allows it
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        activity.onRequestPermissionsResult(3102, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{0});
        settle(activity);
        // The city comes from the address's locality, 杭州市, and not from its sub-locality 西湖区.
        assertEquals("已切换到“杭州市”同城动态", ShadowToast.getTextOfLatestToast());
        assertEquals("杭州市", activity.getCity());
        assertTrue(shows(activity.contentFrame, P1) && shows(activity.contentFrame, P6));
        assertFalse(shows(activity.contentFrame, P3));
    }

    @Test
    public void loadMoreFetchesTheNextPageFromTheCursor() throws Exception {
        // 55 extra posts by u3 on top of the six seeded ones need more than one 50-post page;
        // finally removes them so that other tests see the seed.
        List<String> added = CommunityData.addPosts("u3", 55);
        try {
            CommunityActivity activity = open("mimi", "mimi12345");
            // The first page is capped at 50 posts.
            assertEquals(50, activity.postRepository.loadAll().size());
            assertTrue(activity.hasMorePosts);
            // The cursor is the number of posts loaded so far, as a string.
            assertEquals("50", activity.feedCursor);
            click(activity.contentFrame, "加载更多");
            settle(activity);
            // The second page is appended; ids already cached are replaced, not repeated
            assertEquals(61, activity.postRepository.loadAll().size());
            // 61 is 55 plus 6, so the second page holds the rest, and with nothing left the flag
            // turns false and the button disappears.
            assertFalse(activity.hasMorePosts);
            assertFalse(shows(activity.contentFrame, "加载更多"));
            // A full reload starts again from the first page
            activity.loadFeed(false);
            settle(activity);
            // Back to 50, because the reload replaces the cache instead of adding to it.
            assertEquals(50, activity.postRepository.loadAll().size());
        } finally {
            CommunityData.removePosts(added);
        }
    }

    @Test
    public void feedRefreshesEvery45SecondsAndOnAPullAtTheEnd() throws Exception {
        CommunityActivity activity = open("mimi", "mimi12345");
        // Emptying the cache makes any refresh visible, since a refresh fills it again.
        activity.postRepository.saveAll(new ArrayList<Post>());
        // At 44 s the timer has not fired yet, so the cache is still empty.
        ShadowLooper.idleMainLooper(44, TimeUnit.SECONDS);
        settle(activity);
        assertTrue(activity.postRepository.loadAll().isEmpty());
        // One more second reaches 45 s, and the timed refresh runs.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        settle(activity);
        assertTrue(shows(activity.contentFrame, P1));
        // Paused, it stops refreshing
        controller.pause();
        activity.postRepository.saveAll(new ArrayList<Post>());
        // 50 s pass while paused, and the cache stays empty.
        ShadowLooper.idleMainLooper(50, TimeUnit.SECONDS);
        settle(activity);
        assertTrue(activity.postRepository.loadAll().isEmpty());
        controller.resume();
        // A pull up at the end of the feed refreshes it at once
        View feed = activity.contentFrame.getChildAt(0);
        // The feed is the frame's first child; scrolling far past its end pins it at the bottom.
        feed.scrollTo(0, 100_000);
        feed.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 400, 0));
        // The finger moves 70 dp upward from the bottom, which counts as the pull; dp converts
        // that distance to pixels for the screen density.
        feed.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 400 - activity.dp(70), 0));
        assertEquals("正在刷新社区动态…", ShadowToast.getTextOfLatestToast());
        settle(activity);
        assertTrue(shows(activity.contentFrame, P1));
    }

    @Test
    public void likeShowsTheNewCountAtOnceAndKeepsTheServersAnswer() throws Exception {
        CommunityActivity activity = open("mimi", "mimi12345");
        // click matches the 点赞 0 button by prefix, so the label's count does not need to be known.
        assertTrue(shows(card(activity, P3), "点赞 0"));
        click(card(activity, P3), "点赞");
        // Shown before the server answers
        assertTrue(shows(card(activity, P3), "点赞 1"));
        settle(activity);
        // After the server answers, the count stays at 1 and the cached post is marked liked.
        assertTrue(shows(card(activity, P3), "点赞 1"));
        assertTrue(cached(activity, "p3").liked);
        // A second tap unlikes the post, and both the count and the cached flag go back.
        click(card(activity, P3), "点赞");
        settle(activity);
        assertTrue(shows(card(activity, P3), "点赞 0"));
        assertFalse(cached(activity, "p3").liked);
    }

    @Test
    public void refusedLikeRollsBackToTheCountBefore() throws Exception {
        CommunityActivity activity = open("mimi", "mimi12345");
        // Neither token is accepted any more: the like is refused with a 401
        secrets().writeSecret("remote_access_token_v1", "stale");
        secrets().writeSecret("remote_refresh_token_v1", "stale");
        // The toast count is reset so that the check below covers only this like.
        ShadowToast.reset();
        click(card(activity, P6), "点赞");
        assertTrue(shows(card(activity, P6), "点赞 1"));
        settle(activity);
        assertTrue(shows(card(activity, P6), "点赞 2"));
        assertTrue(cached(activity, "p6").liked);
        // The server's message, or on the JDK (which drops the body of a 401 to a streamed POST) the fallback
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void expiredAccessTokenIsRefreshedAndTheCallRetried() throws Exception {
        CommunityActivity activity = open("mimi", "mimi12345");
        // The refresh token is read first so that the test can see the refresh replaced it.
        String refreshToken = secrets().readSecret("remote_refresh_token_v1");
        // Only the access token is stale here; clearing synced lets the assert show that the stats
        // were fetched again.
        secrets().writeSecret("remote_access_token_v1", "stale");
        activity.stats.synced = false;
        activity.loadFeed(false);
        settle(activity);
        assertTrue(activity.stats.synced);
        // mine on p1 shows that the retried calls ran as mimi.
        assertTrue(cached(activity, "p1").mine);
        assertNotEquals("stale", secrets().readSecret("remote_access_token_v1"));
        assertNotEquals(refreshToken, secrets().readSecret("remote_refresh_token_v1"));
        // The nickname is stored again along with the new tokens.
        assertEquals("咪咪妈", activity.getSharedPreferences("account_auth", 0).getString("remote_nickname_v1", ""));
        // A refused refresh gives the first 401, shown for the full load
        secrets().writeSecret("remote_access_token_v1", "stale");
        secrets().writeSecret("remote_refresh_token_v1", "stale");
        activity.loadFeed(false);
        settle(activity);
        assertEquals("登录已过期，请重新登录", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void favouriteAndFollowToggleOnTheCards() throws Exception {
        CommunityActivity activity = open("mimi", "mimi12345");
        click(card(activity, P2), "收藏");
        // The label turns into 已收藏 before settle, so it is shown ahead of the server's answer.
        assertTrue(shows(card(activity, P2), "已收藏"));
        settle(activity);
        assertTrue(cached(activity, "p2").favorited);
        assertTrue(shows(card(activity, P2), "已收藏"));
        // Clicking 已收藏 toggles the favourite off again.
        click(card(activity, P2), "已收藏");
        settle(activity);
        assertFalse(cached(activity, "p2").favorited);

        // Following the author marks every post of that author
        click(card(activity, P3), "＋关注");
        settle(activity);
        // P3 and P6 share an author, so one follow flips both cards.
        assertTrue(shows(card(activity, P3), "已关注") && shows(card(activity, P6), "已关注"));
        assertTrue(cached(activity, "p6").following);
        // Unfollowing from the other card flips P3 back as well.
        click(card(activity, P6), "已关注");
        settle(activity);
        assertTrue(shows(card(activity, P3), "＋关注"));
        assertFalse(cached(activity, "p3").following);
    }

    @Test
    public void ownPostIsDeletedAfterConfirming() throws Exception {
        // A fresh post by u1, mimi's id, so its card carries the delete button; its content is
        // test post followed by the id.
        String id = CommunityData.addPosts("u1", 1).get(0);
        CommunityActivity activity = open("mimi", "mimi12345");
        String content = "test post " + id;
        click(card(activity, content), "删除");
        Dialog confirm = latestDialog();
        assertTrue(shows(confirm.getWindow().getDecorView(), "删除这条动态？"));
        // Cancelling closes the dialog and leaves the post on the server.
        click(confirm, "取消");
        assertFalse(confirm.isShowing());
        assertTrue(CommunityData.hasPost(id));

        click(card(activity, content), "删除");
        // Confirming deletes the post on the server, in the cache and on screen.
        click(latestDialog(), "确认删除");
        settle(activity);
        assertFalse(CommunityData.hasPost(id));
        assertNull(cached(activity, id));
        assertFalse(shows(activity.contentFrame, content));
        assertEquals("动态已同步删除", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void commentButtonListsThePostsComments() throws Exception {
        CommunityActivity activity = open("mimi", "mimi12345");
        // The button's label includes the count, 2 for p1, and the dialog title repeats it after a
        // middle dot.
        click(card(activity, P1), "评论 2");
        View dialog = latestDialog().getWindow().getDecorView();
        assertTrue(shows(dialog, "评论 · 2"));
        assertTrue(shows(dialog, "文三路那家是24小时的"));
        assertTrue(shows(dialog, "谢谢！已经送过去了。"));
        assertTrue(shows(dialog, "旺财爸爸"));
    }

    @Test
    public void publishShowsTheNotOpenYetNotice() throws Exception {
        CommunityActivity activity = open("mimi", "mimi12345");
        click(activity.contentFrame, "＋");
        // The ＋ button opens a PopupWindow, which is reached through the shadow application.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        click(menu.getContentView(), "＋  发布动态");
        // Choosing an item closes the menu before the notice dialog shows.
        assertFalse(menu.isShowing());
        View dialog = latestDialog().getWindow().getDecorView();
        assertTrue(shows(dialog, "功能开放提醒"));
        assertTrue(shows(dialog, "相关功能待审批流程走完后开放哦"));
    }

    @Test
    public void myPageCountsThePostsISavedAndLiked() throws Exception {
        // A phone built from nanoTime in base 36 gives a new account with no saves or likes from
        // earlier runs.
        String phone = "cs" + Long.toString(System.nanoTime(), 36);
        // StandIn.start gives the server's base URL, used here to register over plain HTTP outside
        // the app.
        HttpURLConnection register = (HttpURLConnection) new URL(StandIn.start() + "/api/v1/auth/register").openConnection();
        register.setRequestMethod("POST");
        register.setDoOutput(true);
        register.getOutputStream().write(new JSONObject().put("phone", phone).put("password", "secret123")
                .put("recoveryEmail", phone + "@b.cd").put("nickname", phone).toString().getBytes());
        assertEquals(200, register.getResponseCode());
        CommunityActivity activity = open(phone, "secret123");
        click(card(activity, P2), "收藏");
        // A post whose likes no other test counts
        click(card(activity, P5), "点赞");
        settle(activity);
        click(activity.contentFrame, "＋");
        click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "◎  社区主页");
        settle(activity);
        assertTrue(activity.stats.synced);
        for (String cell : new String[]{"我的收藏", "我的点赞"}) {
            // The count is the first child of the cell that holds the label, 1 for the one save
            // and 1 for the one like.
            assertEquals("1", ((TextView) ((ViewGroup) find(activity.contentFrame, cell).get(0).getParent()).getChildAt(0)).getText().toString());
        }
    }

    @Test
    public void myPageShowsStatsListsAndMyPosts() throws Exception {
        CommunityActivity activity = open("wangcai", "wangcai123");
        click(activity.contentFrame, "＋");
        click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "◎  社区主页");
        settle(activity);
        assertEquals("profile", activity.currentSection);
        assertTrue(shows(activity.contentFrame, "旺财爸爸"));
        // wangcai wrote P2 and P5, so the heading counts two posts.
        assertTrue(shows(activity.contentFrame, "我的动态 · 2"));
        assertTrue(shows(activity.contentFrame, P2) && shows(activity.contentFrame, P5));
        assertFalse(shows(activity.contentFrame, P1));
        // wangcai follows two users in the seed, 咪咪妈 and 绿萝小院, as the dialog below lists.
        assertEquals(2, activity.stats.followingCount);

        click(activity.contentFrame, "我关注的");
        settle(activity);
        View following = latestDialog().getWindow().getDecorView();
        assertTrue(shows(following, "咪咪妈") && shows(following, "绿萝小院"));
        // Each row's button toggles the follow
        click(following, "已关注");
        settle(activity);
        // The unfollow lowers the count to 1 and the follow raises it back to 2, and the row's
        // button changes in place.
        assertEquals(1, activity.stats.followingCount);
        click(following, "＋关注");
        settle(activity);
        assertEquals(2, activity.stats.followingCount);
        // Both rows read 已关注 again.
        assertEquals(2, find(following, "已关注").size());
        latestDialog().dismiss();
        click(activity.contentFrame, "关注我的");
        settle(activity);
        View followers = latestDialog().getWindow().getDecorView();
        assertTrue(shows(followers, "咪咪妈"));
        // Only 咪咪妈 follows wangcai back.
        assertFalse(shows(followers, "绿萝小院"));
        latestDialog().dismiss();

        // The saved section lists wangcai's favourites: P1 is there and P6 is not.
        click(activity.contentFrame, "我的收藏");
        settle(activity);
        assertEquals("saved", activity.currentSection);
        assertTrue(shows(activity.contentFrame, P1));
        assertFalse(shows(activity.contentFrame, P6));
        // Back from a list section returns to the profile, not to the feed.
        activity.onBackPressed();
        settle(activity);
        assertEquals("profile", activity.currentSection);
        click(activity.contentFrame, "我的点赞");
        settle(activity);
        assertEquals("liked", activity.currentSection);
        assertTrue(shows(activity.contentFrame, P1) && shows(activity.contentFrame, P6));
        assertFalse(shows(activity.contentFrame, P3));
    }

    @Test
    public void avatarPickerOffersTwentyAvatarsAndSyncsTheChoice() throws Exception {
        CommunityActivity activity = open("lvluo", "lvluo12345");
        try {
            // The profile is opened directly instead of through the menu.
            activity.switchSection("profile", true);
            settle(activity);
            // lvluo's seeded avatar is builtin:12; finally sets 12 again on the server so that
            // later tests see it.
            assertEquals("builtin:12", activity.postRepository.getAvatarKey());
            List<View> boxes = new ArrayList<>();
            collect(activity.contentFrame, View.class, boxes);
            // The avatar box shows no text, so it is found by its content description.
            for (View box : boxes) if ("选择社区头像".contentEquals(String.valueOf(box.getContentDescription()))) box.performClick();
            List<GridLayout> grids = new ArrayList<>();
            collect(latestDialog().getWindow().getDecorView(), GridLayout.class, grids);
            // The grid offers 20 choices, and child 5 becomes builtin:5.
            assertEquals(20, grids.get(0).getChildCount());
            grids.get(0).getChildAt(5).performClick();
            settle(activity);
            assertEquals("builtin:5", activity.postRepository.getAvatarKey());
            // The choice reaches the server's account record, not only the local store.
            assertEquals(5, StandIn.server.accounts.get("u3").avatar);
        } finally {
            StandIn.server.accounts.get("u3").avatar = 12;
        }
    }

    @Test
    public void anotherUsersPageShowsTheirPostsAndFollows() throws Exception {
        CommunityActivity activity = open("mimi", "mimi12345");
        // Tapping the author's name on a card opens that user's page.
        click(card(activity, P2), "旺财爸爸");
        settle(activity);
        assertEquals("user_profile", activity.currentSection);
        assertTrue(shows(activity.contentFrame, "TA的动态 · 2"));
        assertTrue(shows(activity.contentFrame, P2) && shows(activity.contentFrame, P5));
        assertFalse(shows(activity.contentFrame, P1));
        // mimi follows wangcai in the seed
        click(activity.contentFrame, "已关注");
        settle(activity);
        // The page's follow button reads ＋ 关注 with a space, unlike the card's ＋关注.
        assertTrue(shows(activity.contentFrame, "＋ 关注"));
        click(activity.contentFrame, "＋ 关注");
        settle(activity);
        assertTrue(shows(activity.contentFrame, "已关注"));
        // Back from a user page returns to the feed it was opened from.
        activity.onBackPressed();
        settle(activity);
        assertEquals("feed", activity.currentSection);
    }

    @Test
    public void interactionMessagesShowUnreadCountsAndMarkThemRead() throws Exception {
        // A like and a follow from u3 to u1 are added before opening.
        CommunityData.notice("u1", "like", "u3", "p4");
        CommunityData.notice("u1", "follow", "u3", null);
        CommunityActivity activity = open("mimi", "mimi12345");
        activity.switchSection("profile", true);
        settle(activity);
        SyncStore unread = activity.postRepository;
        // Each type has at least one unread notice: the seeded comment and the two added above.
        for (String type : new String[]{"comment", "like", "follow"}) assertTrue(type, unread.getUnreadCount(type) >= 1);
        // The card's badge counts them all
        View card = (View) find(activity.contentFrame, "互动消息").get(0).getParent().getParent();
        assertTrue(shows(card, String.valueOf(unread.totalUnread())));

        click(activity.contentFrame, "互动消息");
        // Opening a category marks it read at once.
        click(latestDialog(), "评论与回复");
        settle(activity);
        assertTrue(shows(latestDialog().getWindow().getDecorView(), "文三路那家是24小时的"));
        assertEquals(0, unread.getUnreadCount("comment"));
        latestDialog().dismiss();
        // Each row pairs a notice type with its menu label.
        String[][] rows = {{"like", "收到的赞"}, {"follow", "新增关注"}};
        for (String[] row : rows) {
            click(activity.contentFrame, "互动消息");
            click(latestDialog(), row[1]);
            settle(activity);
            assertTrue(row[0], shows(latestDialog().getWindow().getDecorView(), "绿萝小院"));
            assertEquals(0, unread.getUnreadCount(row[0]));
            latestDialog().dismiss();
        }
        // A row opens the page of the user who sent it
        click(activity.contentFrame, "互动消息");
        click(latestDialog(), "新增关注");
        settle(activity);
        // 绿萝小院 is u3's nickname, so the row opens u3's page.
        click(latestDialog(), "绿萝小院");
        settle(activity);
        assertEquals("user_profile", activity.currentSection);
        assertEquals("u3", activity.selectedProfile.userId);
        // The server has them read too: a full reload keeps the counts at 0
        activity.switchSection("profile", true);
        settle(activity);
        assertEquals(0, unread.totalUnread());
    }

    @Test
    public void bottomBarGoesBackToTheAppAndMallShowsItsNotice() throws Exception {
        // A null phone skips login, so the bottom bar is checked while logged out.
        CommunityActivity activity = open(null, null);
        for (String[] tab : new String[][]{{"首页", "home"}, {"纪念", "album"}, {"档案", "profile"}}) {
            click(root(activity), tab[0]);
            // Each tab starts MainActivity and finishes the community screen.
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
            assertTrue(activity.isFinishing());
            // Robolectric does not deliver the intent, so it is handed to the existing main
            // activity by hand.
            main.onNewIntent(intent);
            assertEquals(tab[1], main.currentPage);
        }
        click(root(activity), "严选商城");
        assertEquals("严选商城正在施工中\uD83D\uDEA7敬请期待", ShadowToast.getTextOfLatestToast());
        // The mall only shows a toast, and no activity is started.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void editNicknameGoesThroughTheAppsNicknameDialogAndBack() throws Exception {
        CommunityActivity activity = open("mimi", "mimi12345");
        activity.switchSection("profile", true);
        settle(activity);
        List<View> views = new ArrayList<>();
        collect(activity.contentFrame, View.class, views);
        // The edit control shows no text, so it is found by its content description.
        for (View view : views) if ("修改昵称".contentEquals(String.valueOf(view.getContentDescription()))) view.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The extra names the screen MainActivity should open.
        assertEquals("nickname", intent.getStringExtra("com.xunbei.mgprj.OPEN_SCREEN"));
        main.onNewIntent(intent);
        ShadowLooper.idleMainLooper();
        Dialog dialog = latestDialog();
        assertTrue(shows(dialog.getWindow().getDecorView(), "修改昵称"));
        try {
            List<EditText> fields = new ArrayList<>();
            collect(dialog.getWindow().getDecorView(), EditText.class, fields);
            fields.get(0).setText("咪咪妈妈");
            click(dialog, "保存昵称");
            // Lets the save request finish and the return intent be started.
            settleMain();
            // Saved, it goes back to the community profile, which shows the new name
            Intent back = shadowOf(main).getNextStartedActivity();
            assertEquals("profile", back.getStringExtra("com.zalvivex.community.OPEN_SECTION"));
            // Built from the return intent, so the screen opens on the section it names.
            ActivityController<CommunityActivity> reopened = Robolectric.buildActivity(CommunityActivity.class, back).setup();
            assertEquals("profile", reopened.get().currentSection);
            assertTrue(shows(reopened.get().contentFrame, "咪咪妈妈"));
            // Torn down here because close handles only controller and mainController.
            reopened.pause().stop().destroy();
        } finally {
            // Restores mimi's seeded nickname on the server for other tests.
            StandIn.server.accounts.get("u1").nickname = "咪咪妈";
        }
    }
}
