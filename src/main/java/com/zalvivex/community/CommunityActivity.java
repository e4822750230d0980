/*
 * Builds the whole pet-community screen in code: a fixed bottom navigation bar plus a content
 * frame that switchSection clears and redraws for one of six sections (feed, profile, mine, saved,
 * liked, user_profile). Each section reads posts from postRepository, filters and sorts them, and
 * turns each into a card with createPostCard. Network and location work runs on single-thread
 * executors, and results come back through listener and task classes that hold this activity and
 * an integer code selecting their action. Shared fields such as activeTab, stats, selectedProfile,
 * hasMorePosts, loadingMore and feedCursor carry state between those tasks and the next redraw.
 */
package com.zalvivex.community;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.xunbei.mgprj.R;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.ui.ActionClickListener;
import app.ui.TaskRunnable;
import app.ui.LocationCallback;
import app.ui.CommunityApiClient;
import app.ui.CommunityProfile;
import app.ui.ProfileTarget;
import app.ui.CommunityStats;
import app.ui.SyncStore;
import app.ui.LoadingBarView;
import app.ui.InsetFrameLayout;
import app.ui.Post;
import app.ui.CommunityPageClickListener;
import app.ui.DialogFactory;
import app.ui.PostClickListener;
import app.ui.ActionClickListener4;
import app.ui.SortComparator;
import app.ui.CreateMenuClickListener;
import app.ui.CommunityTabTask;
import app.ui.CommunityTabClickListener;
import app.ui.MultiTaskRunnable;
import app.ui.BackgroundTask;
import app.ui.FeedPullListener;
import app.ui.DismissClickListener;
import app.ui.RunnableClickListener;
import app.ui.UserListTask;
import app.ui.MediaDialogListener;
import app.ui.PopupActionListener;
import app.ui.MainMenuClickListener;
import app.ui.PendingTaskRunner;

public class CommunityActivity extends Activity {

    /**
     * Palette shared by every view built here. The constants are static so the static helpers can
     * use them, and inkColor is the fallback that parseHexColor returns for any unusable colour
     * string.
     */
    public static final int paperBackground = Color.rgb(255, 249, 236);
    public static final int cardColor = Color.rgb(255, 253, 248);
    public static final int inkColor = Color.rgb(77, 64, 57);
    public static final int mutedInkColor = Color.rgb(122, 105, 96);
    public static final int borderColor = Color.rgb(191, 174, 161);
    public static final int accentBlue = Color.rgb(143, 201, 223);
    public static final int pinkAccent = Color.rgb(243, 174, 185);
    public static final int yellowAccent = Color.rgb(244, 206, 105);
    public static final int greenAccent = Color.rgb(172, 211, 160);
    public static final int purpleAccent = Color.rgb(188, 169, 221);
    public static final int orangeAccent = Color.rgb(217, 167, 131);
    public static final int brownAccent = Color.rgb(139, 106, 39);

    /**
     * Feed tab labels in display order, one chip per entry. The first entry matches every
     * category. The fifth entry switches the feed filter to city matching through getCity().
     * tabAccentColor maps four of the other labels to accents.
     */
    public final String[] tabTitles = new String[]{"\u63a8\u8350", "\u7d27\u6025\u6c42\u52a9", "\u6d41\u6d6a\u6551\u52a9",
            "\u65b0\u5d3d\u627e\u5bb6", "\u540c\u57ce", "\u905b\u5ba0\u642d\u5b50"};
    /**
     * In this class only the user_profile branch reads this list. openUserProfile clears it before
     * drawing that section, and the background task it starts is handed the activity, so the list
     * starts empty for each newly opened profile.
     */
    public final ArrayList<Post> posts = new ArrayList<>();
    /**
     * Bound to the main looper, so anything posted here may touch views; it carries the periodic
     * refreshRunnable.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * onResume schedules this once, 45 seconds later, and onPause removes it, so it is never left
     * pending while the activity is paused.
     */
    public final TaskRunnable refreshRunnable = new TaskRunnable(0, this);

    /**
     * Assigned in onCreate before the first view is built, because createTextView and most
     * builders apply it to every label.
     */
    public Typeface typeface;

    /**
     * Local post store: loadAll feeds every section, totalUnread and getUnreadCount drive the
     * badges, and getAvatarKey and prefs supply the chosen avatar. It is created in onCreate
     * before switchSection first reads it.
     */
    public SyncStore postRepository;
    public CommunityApiClient communityStore;
    /**
     * Decoded lazily on the first built-in avatar request and kept for later crops.
     */
    public Bitmap avatarSheet;
    /**
     * One slot per cell of the 4 x 5 avatar sheet, indexed 0 to 19 and filled on demand by
     * createAvatarView, so each cell is cropped at most once per activity instance.
     */
    public final Bitmap[] avatarCache = new Bitmap[20];

    /**
     * Holds the scroll page and the floating button of the current section; switchSection empties
     * and refills it on every call.
     */
    public FrameLayout contentFrame;
    /**
     * Must equal one of tabTitles for a chip to be highlighted. It picks the feed filter, the
     * empty-state text and, in loadFeed, the category or city sent with a request.
     */
    public String activeTab = "\u63a8\u8350";
    /**
     * Kept normalised by switchSection to one of the six section names; onBackPressed and loadFeed
     * read it.
     */
    public String currentSection = "feed";
    /**
     * Lower-cased and matched against author, content and location in the feed filter; it also
     * chooses between the two non-city empty-state texts.
     */
    public final String searchKeyword = "";
    public String returnSection = "";
    /**
     * Section that the back key returns to from saved or liked.
     */
    public String listSection = "feed";
    /**
     * Server-side counters for the own profile. The profile section uses its counts only when
     * synced is true and falls back to local tallies or 0 otherwise; colorHex and bio style the
     * nickname and tag.
     */
    public CommunityStats stats = new CommunityStats();
    /**
     * Title and body of the feed notice, loaded from preferences in onCreate. An empty body makes
     * the notice show a placeholder line.
     */
    public String announcementTitle = "\u5236\u4f5c\u4eba\u6709\u8bdd\u8bf4";
    public String announcementBody = "";
    /**
     * Author whose page the user_profile section shows. openUserProfile sets it; the section uses
     * a blank ProfileTarget while it is null.
     */
    public ProfileTarget selectedProfile;
    /**
     * When true, the feed, saved, liked and profile sections append a load-more button.
     */
    public boolean hasMorePosts;
    /**
     * Set by loadFeed before a request is queued. While it is true, loadFeed returns at once, and
     * the load-more button shows a busy label and is disabled.
     */
    public boolean loadingMore;
    /**
     * Continuation point for next-page requests; loadFeed sends an empty cursor for a first page
     * instead.
     */
    public String feedCursor = "";
    /**
     * Cleared on a denied permission and in onLocationFailed.
     */
    public boolean locationPending;
    /**
     * Two single-thread executors. executor and ioExecutor are further names for networkExecutor,
     * so work sent through any of those three runs one task at a time in submission order on one
     * thread. Both are shut down in onDestroy.
     */
    public final ExecutorService locationExecutor = Executors.newSingleThreadExecutor();
    public final ExecutorService networkExecutor = Executors.newSingleThreadExecutor();
    public final ExecutorService executor = networkExecutor, ioExecutor = networkExecutor;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // The window flags and colours are set before setContentView. The stores and the typeface
        // are created before the first switchSection, which reads both.
        super.onCreate(savedInstanceState);
        // Keeps the display awake for as long as this window is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setStatusBarColor(paperBackground);
        getWindow().setNavigationBarColor(paperBackground);

        // Dark status bar icons on the light background
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        // Rounded sans-serif family, used by createTextView and reapplied with a style where text
        // must be bold.
        typeface = Typeface.create("sans-serif-rounded", Typeface.NORMAL);
        // Both clients receive the activity as context; they must exist before the first draw
        // because switchSection calls postRepository.loadAll and totalUnread.
        postRepository = new SyncStore(this);
        communityStore = new CommunityApiClient(this);

        // The stored announcement is read before the first draw, so the feed notice shows cached
        // text at once instead of its placeholder.
        SharedPreferences announcement = getSharedPreferences("community_announcement", MODE_PRIVATE);
        announcementTitle = announcement.getString("title_v1", "\u5236\u4f5c\u4eba\u6709\u8bdd\u8bf4");
        announcementBody = announcement.getString("content_v1", "");

        // fitsSystemWindows keeps the content below the status bar and above the navigation bar
        // drawn in the matching paper colour.
        InsetFrameLayout root = new InsetFrameLayout(this, 0);
        root.setFitsSystemWindows(true);
        root.setBackgroundColor(paperBackground);

        // The 66 dp bottom margin keeps the content frame mostly clear of the navigation bar, and
        // createContentLayout adds 92 dp of bottom padding so the last card can scroll out from
        // under it.
        contentFrame = new FrameLayout(this);
        FrameLayout.LayoutParams contentLp = new FrameLayout.LayoutParams(-1, -1);
        contentLp.bottomMargin = dp(66);
        root.addView(contentFrame, contentLp);

        // 58 dp tall, pinned to the bottom with 11 dp margins on the sides and below, so it floats
        // as a rounded card over the page.
        FrameLayout.LayoutParams navLp = new FrameLayout.LayoutParams(-1, dp(58), Gravity.BOTTOM);
        navLp.leftMargin = dp(11);
        navLp.rightMargin = dp(11);
        navLp.bottomMargin = dp(11);
        LinearLayout nav = new LinearLayout(this);
        nav.setOrientation(LinearLayout.HORIZONTAL);
        nav.setGravity(Gravity.CENTER);
        nav.setPadding(dp(4), dp(5), dp(4), dp(5));
        nav.setBackground(round(cardColor, Color.rgb(233, 217, 199), 1, 23));
        nav.setElevation(dp(3));
        // Five items, only the community item marked active; each click goes to
        // CommunityTabClickListener with code 0 and the item's key.
        addNavItem(nav, "\u9996\u9875", "home", false);
        addNavItem(nav, "\u7eaa\u5ff5", "album", false);
        addNavItem(nav, "\u6863\u6848", "profile", false);
        addNavItem(nav, "\u5ba0\u7269\u793e\u533a", "community", true);
        addNavItem(nav, "\u4e25\u9009\u5546\u57ce", "mall", false);
        root.addView(nav, navLp);
        setContentView(root);

        // Only "profile" is honoured as an opening section; any other value, including a missing
        // extra, opens the feed. Passing reload true makes switchSection start a feed load.
        String section = getIntent().getStringExtra("com.zalvivex.community.OPEN_SECTION");
        if (!"profile".equals(section)) section = "feed";
        switchSection(section, true);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Removing first keeps repeated resumes from stacking several pending refreshes; one
        // refresh is due 45 seconds after each resume.
        mainHandler.removeCallbacks(refreshRunnable);
        mainHandler.postDelayed(refreshRunnable, 45_000L);
    }

    @Override
    public final void onPause() { mainHandler.removeCallbacks(refreshRunnable); super.onPause(); }

    @Override
    public final void onBackPressed() {
        // Own-profile and author-page sections go back to the feed and reload it; saved and liked
        // return to listSection. Only from the feed does the key leave the activity, with the exit
        // animation turned off.
        if ("mine".equals(currentSection) || "profile".equals(currentSection)
                || "user_profile".equals(currentSection)) {
            switchSection("feed", true);
        } else if ("saved".equals(currentSection) || "liked".equals(currentSection)) {
            switchSection(listSection, true);
        } else {
            super.onBackPressed();
            overridePendingTransition(0, 0);
        }
    }

    @Override
    public final void onDestroy() {
        // shutdownNow drops queued tasks and interrupts running ones. Afterwards loadFeed and
        // requestLocation see isShutdown() and do nothing or report failure instead of queuing.
        locationExecutor.shutdownNow();
        networkExecutor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Location permission request
        if (requestCode != 3102) {
            // Any other request code is left to the default handling.
            return;
        }
        // An empty result array, as from a cancelled request, counts as a denial. Granted starts
        // the location lookup; denied clears the pending flag, shows a toast and, if the city tab
        // is open, redraws the feed so it reloads without a city.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            requestLocation();
        } else {
            locationPending = false;
            Toast.makeText(this, "\u672a\u83b7\u5f97\u5b9a\u4f4d\u6743\u9650\uff0c\u4e0d\u4f1a\u5c55\u793a\u4f4d\u7f6e",
                    Toast.LENGTH_SHORT).show();
            if ("\u540c\u57ce".equals(activeTab)) {
                switchSection("feed", true);
            }
        }
    }

    /**
     * Rebuilds the content frame for the given section from current fields and the store; with
     * reload true and a section other than user_profile it also calls loadFeed(false). Must run on
     * the main thread since it edits views.
     */
    public final void switchSection(String section, boolean reload) {
        // Unknown names collapse to the feed; for example "album" or null gives "feed".
        currentSection = "mine".equals(section) || "saved".equals(section)
                || "liked".equals(section) || "profile".equals(section)
                || "user_profile".equals(section) ? section : "feed";
        // Clears the previous page and the floating button; both are added again at the end of
        // this method.
        contentFrame.removeAllViews();
        ScrollView scroll;
        // Author page: built from selectedProfile and the posts list, which the task started in
        // openUserProfile fills.
        if ("user_profile".equals(currentSection)) {
            scroll = createScrollContainer();
            LinearLayout page = createContentLayout();
            scroll.addView(page);

            LinearLayout header = new LinearLayout(this);
            header.setGravity(Gravity.CENTER_VERTICAL);
            TextView back = createTextView("\u2039", 30, inkColor, Gravity.CENTER);
            back.setIncludeFontPadding(false);
            back.setContentDescription("\u8fd4\u56de\u5ba0\u7269\u793e\u533a");
            back.setBackground(round(cardColor, Color.rgb(230, 212, 193), 1, 18));
            // Each back control carries its own CommunityPageClickListener code, so different
            // sections can route back differently.
            back.setOnClickListener(new CommunityPageClickListener(this, 11));
            header.addView(back, new LinearLayout.LayoutParams(dp(38), dp(38)));
            LinearLayout titleBox = new LinearLayout(this);
            titleBox.setOrientation(LinearLayout.VERTICAL);
            titleBox.addView(createTextView("\u793e\u533a\u4e3b\u9875", 24, inkColor, Gravity.START));
            titleBox.addView(createTextView("\u770b\u770b TA \u5206\u4eab\u7684\u5ba0\u7269\u65e5\u5e38", 12, mutedInkColor, Gravity.START),
                    createLayoutParams(-1, -2, 3, 0));
            LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(0, -2, 1);
            titleLp.leftMargin = dp(10);
            header.addView(titleBox, titleLp);
            page.addView(header);

            // Falls back to a blank target so the page can still be drawn before any author is
            // chosen.
            ProfileTarget target = selectedProfile != null ? selectedProfile : new ProfileTarget();
            LinearLayout infoCard = new LinearLayout(this);
            infoCard.setGravity(Gravity.CENTER_VERTICAL);
            infoCard.setPadding(dp(15), dp(14), dp(15), dp(14));
            infoCard.setMinimumHeight(dp(106));
            infoCard.setBackground(round(cardColor, Color.rgb(228, 209, 191), 1, 20));
            // A non-built-in avatar gives avatarIndex -1, which Math.max turns into 0, so such
            // authors show the first sheet cell: -1 becomes "builtin:0".
            infoCard.addView(createAvatarView("builtin:" + Math.max(0, target.avatarIndex), 74),
                    new LinearLayout.LayoutParams(dp(78), dp(78)));
            LinearLayout info = new LinearLayout(this);
            info.setOrientation(LinearLayout.VERTICAL);
            // An empty nickname gets the default label; the colour comes from the author's hex
            // string through parseHexColor, which falls back to inkColor.
            TextView name = createTextView(TextUtils.isEmpty(target.nickname) ? "\u732b\u72d7\u76c6\u7528\u6237" : target.nickname,
                    19, parseHexColor(target.colorHex), Gravity.START);
            name.setTypeface(typeface, Typeface.BOLD);
            info.addView(name);
            if (!TextUtils.isEmpty(target.bio)) info.addView(createVerifiedTag(target.bio), createLayoutParams(-1, -2, 3, 0));
            info.addView(createTextView("TA \u7684\u793e\u533a\u4e3b\u9875", 11, mutedInkColor, Gravity.START), createLayoutParams(-1, -2, 5, 0));
            // The follow toggle needs a user id to act on, so it is left out while the target is
            // blank; its label and colour reflect the current following flag.
            if (!TextUtils.isEmpty(target.userId)) {
                TextView follow = createTextView(target.following ? "\u5df2\u5173\u6ce8" : "\uff0b \u5173\u6ce8", 12,
                        target.following ? mutedInkColor : inkColor, Gravity.CENTER);
                follow.setBackground(round(paperBackground, Color.rgb(225, 201, 182), 1, 13));
                follow.setOnClickListener(new MainMenuClickListener(this, target, 0));
                follow.setMinWidth(dp(82));
                follow.setMinHeight(dp(32));
                follow.setPadding(dp(14), 0, dp(14), 0);
                info.addView(follow, createLayoutParams(-2, -2, 8, 0));
            }
            LinearLayout.LayoutParams infoLp = new LinearLayout.LayoutParams(0, -2, 1);
            infoLp.leftMargin = dp(13);
            infoCard.addView(info, infoLp);
            page.addView(infoCard, createLayoutParams(-1, -2, 18, 0));

            LinearLayout statCard = new LinearLayout(this);
            statCard.setPadding(dp(3), 0, dp(3), 0);
            statCard.setBackground(round(cardColor, Color.rgb(232, 217, 203), 1, 17));
            // The three author counters are shown with PendingTaskRunner(0) as their tap action.
            statCard.addView(createStatView(String.valueOf(target.followerCount), "TA\u7684\u7c89\u4e1d", new PendingTaskRunner(0)), new LinearLayout.LayoutParams(0, dp(76), 1));
            statCard.addView(createStatView(String.valueOf(target.likeCount), "TA\u88ab\u70b9\u8d5e", new PendingTaskRunner(0)), new LinearLayout.LayoutParams(0, dp(76), 1));
            statCard.addView(createStatView(String.valueOf(target.favoriteCount), "TA\u88ab\u6536\u85cf", new PendingTaskRunner(0)), new LinearLayout.LayoutParams(0, dp(76), 1));
            page.addView(statCard, createLayoutParams(-1, dp(76), 14, 0));
            TextView postsTitle = createTextView("TA\u7684\u52a8\u6001 \u00b7 " + target.postCount, 16, inkColor, Gravity.START);
            postsTitle.setTypeface(typeface, Typeface.BOLD);
            page.addView(postsTitle, createLayoutParams(-1, -2, 19, 8));
            // With no posts yet, one of two messages shows: one for a blank target, the other once
            // a user id is set.
            if (posts.isEmpty()) {
                LinearLayout empty = createEmptyState("\u231b", TextUtils.isEmpty(target.userId) ? "\u6b63\u5728\u8f7d\u5165\u793e\u533a\u4e3b\u9875" : "TA\u8fd8\u6ca1\u6709\u53d1\u5e03\u52a8\u6001");
                page.addView(empty, new LinearLayout.LayoutParams(-1, dp(155)));
            } else {
                for (Post post : posts) page.addView(createPostCard(post), createLayoutParams(-1, -2, 0, 9));
            }
        } else if ("mine".equals(currentSection)) {
            scroll = createScrollContainer();
            LinearLayout page = createContentLayout();
            scroll.addView(page);

            LinearLayout header = new LinearLayout(this);
            header.setGravity(Gravity.CENTER_VERTICAL);
            TextView back = createTextView("\u2039", 32, inkColor, Gravity.CENTER);
            back.setBackground(round(cardColor, Color.rgb(230, 212, 193), 1, 20));
            back.setContentDescription("\u8fd4\u56de\u5ba0\u7269\u793e\u533a");
            back.setOnClickListener(new CommunityPageClickListener(this, 2));
            header.addView(back, new LinearLayout.LayoutParams(dp(40), dp(40)));
            LinearLayout titleBox = new LinearLayout(this);
            titleBox.setOrientation(LinearLayout.VERTICAL);
            titleBox.setPadding(dp(11), 0, 0, 0);
            TextView title = createTextView("\u6211\u7684\u52a8\u6001", 23, inkColor, Gravity.START);
            title.setTypeface(typeface, Typeface.BOLD);
            titleBox.addView(title);
            // The subtitle joins the current nickname from getProfile() with a fixed suffix.
            titleBox.addView(createTextView(DialogFactory.concat(new StringBuilder(), getProfile().nickname,
                    "\u53d1\u5e03\u8fc7\u7684\u5168\u90e8\u5185\u5bb9"), 11, mutedInkColor, Gravity.START));
            header.addView(titleBox, new LinearLayout.LayoutParams(0, -2, 1));
            page.addView(header);

            ArrayList<Post> mine = new ArrayList<>();
            // Filtering is local: loadAll() is scanned and only entries with mine set are kept.
            for (Post post : postRepository.loadAll()) if (post.mine) mine.add(post);
            Collections.sort(mine, new SortComparator(1));
            if (mine.isEmpty()) {
                View state = createEmptyState("\u270e", "\u8fd8\u6ca1\u6709\u53d1\u5e03\u52a8\u6001\n\u70b9\u51fb\u53f3\u4e0a\u89d2\u52a0\u53f7\u5f00\u59cb\u53d1\u5e03\u5427");
                state.setOnClickListener(new CommunityPageClickListener(this, 3));
                page.addView(state, createLayoutParams(-1, dp(190), 22, 0));
            } else {
                page.addView(createTextView("\u5171 " + mine.size() + " \u6761", 12, mutedInkColor, Gravity.START),
                        createLayoutParams(-1, -2, 20, 8));
                for (Post post : mine) page.addView(createPostCard(post), createLayoutParams(-1, -2, 0, 9));
            }
        } else if ("saved".equals(currentSection)) {
            scroll = createScrollContainer();
            LinearLayout page = createContentLayout();
            scroll.addView(page);

            LinearLayout header = new LinearLayout(this);
            header.setGravity(Gravity.CENTER_VERTICAL);
            TextView back = createTextView("\u2039", 32, inkColor, Gravity.CENTER);
            back.setBackground(round(cardColor, Color.rgb(230, 212, 193), 1, 20));
            back.setContentDescription("\u8fd4\u56de\u793e\u533a\u4e3b\u9875");
            back.setOnClickListener(new CommunityPageClickListener(this, 9));
            header.addView(back, new LinearLayout.LayoutParams(dp(40), dp(40)));
            LinearLayout titleBox = new LinearLayout(this);
            titleBox.setOrientation(LinearLayout.VERTICAL);
            titleBox.setPadding(dp(11), 0, 0, 0);
            TextView title = createTextView("\u6211\u7684\u6536\u85cf", 23, inkColor, Gravity.START);
            title.setTypeface(typeface, Typeface.BOLD);
            titleBox.addView(title);
            titleBox.addView(createTextView("\u559c\u6b22\u7684\u5185\u5bb9\u90fd\u6536\u5728\u8fd9\u91cc", 11, mutedInkColor, Gravity.START));
            header.addView(titleBox, new LinearLayout.LayoutParams(0, -2, 1));
            page.addView(header);

            ArrayList<Post> saved = new ArrayList<>();
            for (Post post : postRepository.loadAll()) if (post.favorited) saved.add(post);
            Collections.sort(saved, new SortComparator(4));
            if (saved.isEmpty()) {
                page.addView(createEmptyState("\u2661", "\u8fd8\u6ca1\u6709\u6536\u85cf\u52a8\u6001\n\u5728\u559c\u6b22\u7684\u5e16\u5b50\u4e0b\u70b9\u4e00\u4e0b\u6536\u85cf\u5427"), createLayoutParams(-1, dp(190), 22, 0));
            } else {
                page.addView(createTextView("\u5171 " + saved.size() + " \u6761", 12, mutedInkColor, Gravity.START),
                        createLayoutParams(-1, -2, 20, 8));
                for (Post post : saved) page.addView(createPostCard(post), createLayoutParams(-1, -2, 0, 9));
                if (hasMorePosts) page.addView(createLoadMoreButton(), createLayoutParams(-1, dp(44), 4, 8));
            }
        } else if ("liked".equals(currentSection)) {
            scroll = createScrollContainer();
            LinearLayout page = createContentLayout();
            scroll.addView(page);

            LinearLayout header = new LinearLayout(this);
            header.setGravity(Gravity.CENTER_VERTICAL);
            TextView back = createTextView("\u2039", 32, inkColor, Gravity.CENTER);
            back.setBackground(round(cardColor, Color.rgb(230, 212, 193), 1, 20));
            back.setContentDescription("\u8fd4\u56de\u793e\u533a\u4e3b\u9875");
            back.setOnClickListener(new CommunityPageClickListener(this, 0));
            header.addView(back, new LinearLayout.LayoutParams(dp(40), dp(40)));
            LinearLayout titleBox = new LinearLayout(this);
            titleBox.setOrientation(LinearLayout.VERTICAL);
            titleBox.setPadding(dp(11), 0, 0, 0);
            TextView title = createTextView("\u6211\u7684\u70b9\u8d5e", 23, inkColor, Gravity.START);
            title.setTypeface(typeface, Typeface.BOLD);
            titleBox.addView(title);
            titleBox.addView(createTextView("\u70b9\u8fc7\u8d5e\u7684\u5185\u5bb9\u96c6\u4e2d\u5728\u8fd9\u91cc", 11, mutedInkColor, Gravity.START));
            header.addView(titleBox, new LinearLayout.LayoutParams(0, -2, 1));
            page.addView(header);

            ArrayList<Post> liked = new ArrayList<>();
            for (Post post : postRepository.loadAll()) if (post.liked) liked.add(post);
            Collections.sort(liked, new SortComparator(2));
            if (liked.isEmpty()) {
                page.addView(createEmptyState("\u2661", "\u8fd8\u6ca1\u6709\u70b9\u8d5e\u52a8\u6001\n\u9047\u5230\u559c\u6b22\u7684\u5185\u5bb9\u5c31\u70b9\u4e2a\u8d5e\u5427"), createLayoutParams(-1, dp(190), 22, 0));
            } else {
                page.addView(createTextView("\u5171 " + liked.size() + " \u6761", 12, mutedInkColor, Gravity.START),
                        createLayoutParams(-1, -2, 20, 8));
                for (Post post : liked) page.addView(createPostCard(post), createLayoutParams(-1, -2, 0, 9));
                if (hasMorePosts) page.addView(createLoadMoreButton(), createLayoutParams(-1, dp(44), 4, 8));
            }
        } else if ("profile".equals(currentSection)) {
            scroll = createScrollContainer();
            LinearLayout page = createContentLayout();
            scroll.addView(page);
            CommunityProfile user = getProfile();

            LinearLayout header = new LinearLayout(this);
            header.setGravity(Gravity.CENTER_VERTICAL);
            TextView back = createTextView("\u2039", 30, inkColor, Gravity.CENTER);
            back.setIncludeFontPadding(false);
            back.setContentDescription("\u8fd4\u56de\u5ba0\u7269\u793e\u533a");
            back.setBackground(round(cardColor, Color.rgb(230, 212, 193), 1, 18));
            back.setOnClickListener(new CommunityPageClickListener(this, 12));
            header.addView(back, new LinearLayout.LayoutParams(dp(38), dp(38)));
            LinearLayout titleBox = new LinearLayout(this);
            titleBox.setOrientation(LinearLayout.VERTICAL);
            titleBox.addView(createTextView("\u793e\u533a\u4e3b\u9875", 24, inkColor, Gravity.START));
            titleBox.addView(createTextView("\u6536\u85cf\u76f8\u9047\uff0c\u4e5f\u8bb0\u5f55\u81ea\u5df1\u7684\u5206\u4eab", 12, mutedInkColor, Gravity.START),
                    createLayoutParams(-1, -2, 3, 0));
            LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(0, -2, 1);
            titleLp.leftMargin = dp(10);
            header.addView(titleBox, titleLp);
            page.addView(header);

            LinearLayout profileCard = new LinearLayout(this);
            profileCard.setGravity(Gravity.CENTER_VERTICAL);
            profileCard.setPadding(dp(15), dp(14), dp(15), dp(14));
            profileCard.setMinimumHeight(dp(106));
            profileCard.setBackground(round(cardColor, Color.rgb(228, 209, 191), 1, 20));
            FrameLayout avatarBox = new FrameLayout(this);
            // The avatar and its edit badge have separate listeners (codes 4 and 5) because the
            // badge sits on top of the avatar and takes taps on its area itself.
            avatarBox.addView(createAvatarView(user.avatar, 74), new FrameLayout.LayoutParams(dp(74), dp(74), Gravity.CENTER));
            TextView editBadge = createTextView("\u270e", 12, inkColor, Gravity.CENTER);
            editBadge.setBackground(round(Color.rgb(247, 224, 204), Color.rgb(215, 184, 161), 1, 12));
            avatarBox.addView(editBadge, new FrameLayout.LayoutParams(dp(25), dp(25), Gravity.END | Gravity.BOTTOM));
            avatarBox.setContentDescription("\u9009\u62e9\u793e\u533a\u5934\u50cf");
            avatarBox.setOnClickListener(new CommunityPageClickListener(this, 4));
            editBadge.setOnClickListener(new CommunityPageClickListener(this, 5));
            profileCard.addView(avatarBox, new LinearLayout.LayoutParams(dp(78), dp(78)));
            LinearLayout info = new LinearLayout(this);
            info.setOrientation(LinearLayout.VERTICAL);
            LinearLayout nameRow = new LinearLayout(this);
            nameRow.setGravity(Gravity.CENTER_VERTICAL);
            // The nickname is single-line and ellipsised so the edit icon beside it keeps its 29
            // dp width.
            TextView name = createTextView(user.nickname, 19, parseHexColor(stats.colorHex), Gravity.START);
            name.setTypeface(typeface, Typeface.BOLD);
            name.setSingleLine(true);
            name.setEllipsize(TextUtils.TruncateAt.END);
            nameRow.addView(name, new LinearLayout.LayoutParams(0, -2, 1));

            ImageView editName = new ImageView(this);
            editName.setImageResource(R.drawable.ic_profile_edit);
            editName.setColorFilter(inkColor);
            editName.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            editName.setPadding(dp(6), dp(6), dp(6), dp(6));
            editName.setBackground(round(paperBackground, Color.rgb(228, 209, 191), 1, 14));
            editName.setContentDescription("\u4fee\u6539\u6635\u79f0");
            editName.setOnClickListener(new CommunityPageClickListener(this, 6));
            LinearLayout.LayoutParams editNameLp = new LinearLayout.LayoutParams(dp(29), dp(29));
            editNameLp.leftMargin = dp(6);
            nameRow.addView(editName, editNameLp);
            info.addView(nameRow);
            // The tag under the name appears only when the synced stats carry a bio.
            if (!TextUtils.isEmpty(stats.bio)) info.addView(createVerifiedTag(stats.bio), createLayoutParams(-1, -2, 3, 0));
            info.addView(createTextView("\u793e\u533a\u6635\u79f0 \u00b7 \u70b9\u51fb\u5934\u50cf\u66f4\u6362\u5185\u7f6e\u5f62\u8c61", 11, mutedInkColor, Gravity.START), createLayoutParams(-1, -2, 5, 0));
            info.addView(createTextView("\u6682\u4e0d\u5f00\u653e\u7528\u6237\u4e0a\u4f20\u5934\u50cf", 10, Color.rgb(151, 126, 110), Gravity.START),
                    createLayoutParams(-1, -2, 4, 0));
            LinearLayout.LayoutParams infoLp = new LinearLayout.LayoutParams(0, -2, 1);
            infoLp.leftMargin = dp(13);
            profileCard.addView(info, infoLp);
            page.addView(profileCard, createLayoutParams(-1, -2, 18, 0));

            // One pass tallies local posts per flag; the counts stand in for server numbers while
            // stats is not synced.
            int mineCount = 0;
            int favoriteCount = 0;
            int likeCount = 0;
            for (Post post : postRepository.loadAll()) {
                if (post.mine) mineCount++;
                if (post.favorited) favoriteCount++;
                if (post.liked) likeCount++;
            }
            LinearLayout interactionCard = new LinearLayout(this);
            interactionCard.setGravity(Gravity.CENTER_VERTICAL);
            interactionCard.setPadding(dp(13), dp(8), dp(13), dp(8));
            interactionCard.setMinimumHeight(dp(56));
            interactionCard.setBackground(round(cardColor, Color.rgb(238, 225, 212), 1, 15));
            ImageView interactionIcon = new ImageView(this);
            interactionIcon.setImageResource(R.drawable.ic_profile_messages);
            interactionIcon.setColorFilter(inkColor);
            interactionIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            interactionIcon.setPadding(dp(8), dp(8), dp(8), dp(8));
            interactionIcon.setBackground(round(Color.rgb(247, 224, 204), Color.rgb(225, 201, 182), 1, 19));
            interactionIcon.setContentDescription("\u4e92\u52a8\u6d88\u606f");
            interactionCard.addView(interactionIcon, new LinearLayout.LayoutParams(dp(38), dp(38)));
            LinearLayout interactionInfo = new LinearLayout(this);
            interactionInfo.setOrientation(LinearLayout.VERTICAL);
            interactionInfo.setPadding(dp(10), 0, 0, 0);
            TextView interactionTitle = createTextView("\u4e92\u52a8\u6d88\u606f", 14, inkColor, Gravity.START);
            interactionTitle.setTypeface(typeface, Typeface.BOLD);
            interactionInfo.addView(interactionTitle);
            interactionInfo.addView(createTextView("\u8bc4\u8bba\u3001\u56de\u590d\u548c\u70b9\u8d5e\u90fd\u6536\u5728\u8fd9\u91cc", 10, mutedInkColor, Gravity.START));
            interactionCard.addView(interactionInfo, new LinearLayout.LayoutParams(0, -2, 1));
            interactionCard.addView(createTextView("\u203a", 22, mutedInkColor, Gravity.CENTER), new LinearLayout.LayoutParams(dp(25), dp(38)));
            // The badge is wider above 99 because createBadge then prints a three-character label
            // in a pill.
            int messageCount = postRepository.totalUnread();
            if (messageCount > 0) {
                LinearLayout.LayoutParams badgeLp = new LinearLayout.LayoutParams(
                        messageCount > 99 ? dp(29) : dp(22), dp(22));
                badgeLp.leftMargin = dp(3);
                interactionCard.addView(createBadge(messageCount), badgeLp);
            }
            // The whole interaction card opens the messages view (code 7), badge included.
            interactionCard.setOnClickListener(new CommunityPageClickListener(this, 7));
            page.addView(interactionCard, createLayoutParams(-1, -2, 10, 0));

            LinearLayout stats = new LinearLayout(this);
            stats.setPadding(dp(3), 0, dp(3), 0);
            stats.setBackground(round(cardColor, Color.rgb(232, 217, 203), 1, 17));
            // Each counter reads the same stats object. Following and follower counts show 0 until
            // synced, while favourites and likes fall back to local tallies: unsynced, with three
            // favourited posts in the store, the third cell shows 3.
            CommunityStats currentStats = this.stats;
            stats.addView(createStatView(String.valueOf(currentStats.synced ? currentStats.followingCount : 0), "\u6211\u5173\u6ce8\u7684", new CommunityTabTask(this, 0)), new LinearLayout.LayoutParams(0, dp(76), 1));
            CommunityStats currentStats2 = this.stats;
            stats.addView(createStatView(String.valueOf(currentStats2.synced ? currentStats2.followerCount : 0), "\u5173\u6ce8\u6211\u7684", new CommunityTabTask(this, 1)), new LinearLayout.LayoutParams(0, dp(76), 1));
            CommunityStats currentStats3 = this.stats;
            stats.addView(createStatView(String.valueOf(currentStats3.synced ? currentStats3.favoriteCount : favoriteCount), "\u6211\u7684\u6536\u85cf", new CommunityTabTask(this, 2)), new LinearLayout.LayoutParams(0, dp(76), 1));
            CommunityStats currentStats4 = this.stats;
            stats.addView(createStatView(String.valueOf(currentStats4.synced ? currentStats4.likeCount : likeCount), "\u6211\u7684\u70b9\u8d5e", new CommunityTabTask(this, 3)), new LinearLayout.LayoutParams(0, dp(76), 1));
            page.addView(stats, createLayoutParams(-1, dp(76), 10, 0));

            CommunityStats currentStats5 = this.stats;
            // The post-count header follows the same rule, server postCount when synced, otherwise
            // mineCount.
            TextView postsTitle = createTextView("\u6211\u7684\u52a8\u6001 \u00b7 " + (currentStats5.synced ? currentStats5.postCount : mineCount), 16, inkColor, Gravity.START);
            postsTitle.setTypeface(typeface, Typeface.BOLD);
            page.addView(postsTitle, createLayoutParams(-1, -2, 19, 8));
            ArrayList<Post> mine = new ArrayList<>();
            for (Post post : postRepository.loadAll()) if (post.mine) mine.add(post);
            // Sorted with SortComparator(3), a different comparator from the one the mine section
            // uses.
            Collections.sort(mine, new SortComparator(3));
            // The empty state opens the composer path through code 8.
            if (mine.isEmpty()) {
                View state = createEmptyState("\u270e", "\u8fd8\u6ca1\u6709\u53d1\u5e03\u52a8\u6001\n\u628a\u7b2c\u4e00\u6bb5\u5ba0\u7269\u6545\u4e8b\u5206\u4eab\u7ed9\u5927\u5bb6\u5427");
                state.setOnClickListener(new CommunityPageClickListener(this, 8));
                page.addView(state, new LinearLayout.LayoutParams(-1, dp(176)));
            } else {
                for (Post post : mine) page.addView(createPostCard(post), createLayoutParams(-1, -2, 0, 9));
            }
            // Here load-more is added whenever more pages exist, even under an empty list.
            if (hasMorePosts) page.addView(createLoadMoreButton(), createLayoutParams(-1, dp(44), 4, 8));
        } else {
            scroll = createScrollContainer();
            LinearLayout page = createContentLayout();
            scroll.addView(page);

            LinearLayout header = new LinearLayout(this);
            header.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout titleBox = new LinearLayout(this);
            titleBox.setOrientation(LinearLayout.VERTICAL);
            TextView title = createTextView("\u5ba0\u7269\u793e\u533a", 24, inkColor, Gravity.START);
            title.setTypeface(typeface, Typeface.NORMAL);
            titleBox.addView(title);
            titleBox.addView(createTextView("\u6b22\u8fce\u6765\u5230\u5ba0\u7269\u793e\u533a\u5927\u5bb6\u5ead", 12, mutedInkColor, Gravity.START), createLayoutParams(-1, -2, 3, 0));
            header.addView(titleBox, new LinearLayout.LayoutParams(0, -2, 1));
            page.addView(header);

            LinearLayout notice = new LinearLayout(this);
            notice.setOrientation(LinearLayout.VERTICAL);
            notice.setGravity(Gravity.CENTER_VERTICAL);
            notice.setPadding(dp(14), dp(9), dp(14), dp(9));
            // A stroke width of 0 makes round() skip the border, so the notice is a plain rounded
            // tint.
            notice.setBackground(round(Color.rgb(244, 234, 223), 0, 0, 17));
            TextView noticeTitle = createTextView("\u2726 " + announcementTitle, 12, Color.rgb(154, 126, 108), Gravity.START);
            noticeTitle.setTypeface(typeface, Typeface.NORMAL);
            notice.addView(noticeTitle);
            TextView noticeBody = createTextView(TextUtils.isEmpty(announcementBody) ? "\u6b63\u5728\u83b7\u53d6\u6700\u65b0\u516c\u544a\u2026" : announcementBody, 12.5f, inkColor, Gravity.START);
            noticeBody.setTypeface(typeface, Typeface.NORMAL);
            noticeBody.setLineSpacing(dp(2), 1.0f);
            notice.addView(noticeBody, createLayoutParams(-1, -2, 4, 0));
            notice.setMinimumHeight(dp(68));
            page.addView(notice, createLayoutParams(-1, -2, 14, 0));

            HorizontalScrollView tabsScroll = new HorizontalScrollView(this);
            tabsScroll.setHorizontalScrollBarEnabled(false);
            LinearLayout tabs = new LinearLayout(this);
            tabs.setGravity(Gravity.CENTER_VERTICAL);
            // A chip's look depends on whether its label equals activeTab; each click goes to
            // CommunityTabClickListener with code 1 and the label.
            for (String tab : tabTitles) {
                boolean active = tab.equals(activeTab);
                TextView tabView = createTextView(tab, 12, active ? Color.rgb(87, 63, 49) : Color.rgb(135, 110, 94), Gravity.CENTER);
                tabView.setTypeface(typeface, active ? Typeface.BOLD : Typeface.NORMAL);
                tabView.setBackground(round(active ? Color.rgb(240, 220, 200) : cardColor,
                        active ? Color.rgb(229, 199, 174) : Color.rgb(234, 216, 199), 1, 15));
                tabView.setOnClickListener(new CommunityTabClickListener(this, tab, 1));
                // Labels longer than three characters get 84 dp, others 62 dp: a two-character
                // label gets 62, a four-character one 84.
                LinearLayout.LayoutParams tabLp = new LinearLayout.LayoutParams(dp(tab.length() > 3 ? 84 : 62), dp(32));
                tabLp.rightMargin = dp(7);
                tabs.addView(tabView, tabLp);
            }
            tabsScroll.addView(tabs);
            page.addView(tabsScroll, createLayoutParams(-1, dp(42), 14, 0));

            ArrayList<Post> visible = new ArrayList<>();
            // Locale.CHINA keeps lower-casing independent of the device locale.
            String lowerSearch = searchKeyword.toLowerCase(Locale.CHINA);
            for (Post post : postRepository.loadAll()) {
                boolean tabMatch;
                // City tab: a post matches when its city equals the stored city after both are
                // normalised.
                if ("\u540c\u57ce".equals(activeTab)) {
                    String currentCity = getCity();
                    // Normalisation drops all whitespace, then one trailing suffix from the fixed
                    // alternation; " Foo Bar " becomes "FooBar" before the suffix check.
                    String normalizedCurrent = TextUtils.isEmpty(currentCity)
                            ? "" : currentCity.trim().replaceAll("\\s+", "").replaceAll("(\u5e02|\u5730\u533a|\u81ea\u6cbb\u5dde|\u76df)$", "");
                    // The post side is normalised only when both cities are present; otherwise it
                    // stays empty.
                    String normalizedPost = TextUtils.isEmpty(normalizedCurrent) || TextUtils.isEmpty(post.city)
                            ? "" : post.city.trim().replaceAll("\\s+", "").replaceAll("(\u5e02|\u5730\u533a|\u81ea\u6cbb\u5dde|\u76df)$", "");
                    // A stored city is required, so with none saved no post matches the city tab.
                    tabMatch = !TextUtils.isEmpty(normalizedCurrent)
                            && normalizedCurrent.equals(normalizedPost);
                } else {
                    // The first tab accepts every post; any other tab needs an exact category
                    // match.
                    tabMatch = "\u63a8\u8350".equals(activeTab) || activeTab.equals(post.category);
                }
                // Author, content and location are joined with spaces into one lower-cased string,
                // so a keyword can match any of the three.
                String searchable = (post.authorName + " " + post.content + " " + post.location)
                        .toLowerCase(Locale.CHINA);
                if (tabMatch && (TextUtils.isEmpty(lowerSearch) || searchable.contains(lowerSearch))) visible.add(post);
            }
            // The filtered feed is ordered by SortComparator(0).
            Collections.sort(visible, new SortComparator(0));
            if (visible.isEmpty()) {
                String text;
                // The city tab's empty text depends on whether a city is stored; other tabs choose
                // by the search keyword.
                if ("\u540c\u57ce".equals(activeTab)) {
                    text = TextUtils.isEmpty(getCity())
                            ? "\u5f00\u542f\u5b9a\u4f4d\u540e\u67e5\u770b\u540c\u57ce\u52a8\u6001"
                            : "\u5f53\u524d\u57ce\u5e02\u8fd8\u6ca1\u6709\u52a8\u6001\n\u6765\u53d1\u5e03\u7b2c\u4e00\u6761\u540c\u57ce\u5185\u5bb9\u5427";
                } else {
                    text = TextUtils.isEmpty(searchKeyword) ? "\u8fd8\u6ca1\u6709\u52a8\u6001\n\u6765\u53d1\u5e03\u7b2c\u4e00\u6761\u5185\u5bb9\u5427" : "\u6ca1\u6709\u627e\u5230\u76f8\u5173\u52a8\u6001\n\u6362\u4e2a\u5173\u952e\u8bcd\u6216\u5206\u7c7b\u8bd5\u8bd5\u5427";
                }
                View empty = createEmptyState("\ud83d\udd0d", text);
                page.addView(empty, createLayoutParams(-1, dp(190), 6, 0));
            } else {
                // Feed cards get a 9 dp top and 8 dp bottom margin, unlike the other lists.
                for (Post post : visible) page.addView(createPostCard(post), createLayoutParams(-1, -2, 9, 8));
            }
            if (hasMorePosts) page.addView(createLoadMoreButton(), createLayoutParams(-1, dp(44), 4, 8));
        }
        // The page is added before the button, so the button is drawn above the scrolling content.
        contentFrame.addView(scroll, new FrameLayout.LayoutParams(-1, -1));

        FrameLayout fab = new FrameLayout(this);
        fab.setClipChildren(false);
        fab.setClipToPadding(false);
        // The accessibility label repeats the unread total shown by the badge.
        fab.setContentDescription("\u53d1\u5e03\u52a8\u6001\u4e0e\u793e\u533a\u4e3b\u9875\uff0c\u672a\u8bfb " + postRepository.totalUnread() + " \u6761");
        TextView plus = createTextView("\uff0b", 25, inkColor, Gravity.CENTER);
        plus.setTypeface(typeface, Typeface.NORMAL);
        plus.setBackground(round(cardColor, Color.rgb(230, 212, 193), 1, 22));
        fab.addView(plus, new FrameLayout.LayoutParams(dp(43), dp(43), Gravity.CENTER));
        // The badge is drawn only for a positive total, in the top end corner, 27 dp wide above 99
        // and 18 dp otherwise.
        int unreadTotal = postRepository.totalUnread();
        if (unreadTotal > 0) {
            FrameLayout.LayoutParams badgeLp = new FrameLayout.LayoutParams(
                    unreadTotal > 99 ? dp(27) : dp(18), dp(18), Gravity.TOP | Gravity.END);
            fab.addView(createBadge(unreadTotal), badgeLp);
        }
        // The plus label fills the whole 43 dp button and takes touches itself, so it needs its
        // own listener (code 1) next to the frame's (code 0).
        fab.setOnClickListener(new CreateMenuClickListener(this, fab, 0));
        plus.setOnClickListener(new CreateMenuClickListener(this, fab, 1));
        fab.setElevation(dp(8));
        // Pinned at the top end of the content frame, aligned with the section header.
        FrameLayout.LayoutParams fabLp = new FrameLayout.LayoutParams(dp(43), dp(43), Gravity.TOP | Gravity.END);
        fabLp.topMargin = dp(13);
        fabLp.rightMargin = dp(18);
        contentFrame.addView(fab, fabLp);

        // The author page is filled by the task openUserProfile starts, so no feed load runs for
        // it.
        if (reload && !"user_profile".equals(currentSection)) loadFeed(false);
    }

    /**
     * Scroll wrapper used by every section; fillViewport lets short pages such as empty states
     * stretch to the full height.
     */
    public final ScrollView createScrollContainer() {
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setPadding(0, 0, 0, dp(20));
        // A one-element array gives the listener a float it can change between touch events while
        // sharing it with this scroll view.
        final float[] touchY = {0f};
        scroll.setOnTouchListener(new FeedPullListener(this, touchY, scroll));
        return scroll;
    }

    public final LinearLayout createContentLayout() {
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        // The 92 dp bottom padding lets the last card scroll above the floating navigation bar.
        content.setPadding(dp(17), dp(14), dp(17), dp(92));
        return content;
    }

    /**
     * Red unread badge; counts above 99 become a rounded pill reading "99+" at 8 sp, smaller
     * counts a circle at 10 sp. For 150, the rectangle with "99+".
     */
    public final FrameLayout createBadge(int count) {
        FrameLayout layer = new FrameLayout(this);
        GradientDrawable d = new GradientDrawable();
        d.setColor(Color.rgb(0xDA, 0x47, 0x40));
        d.setStroke(dp(1), Color.WHITE);
        if (count > 99) {
            d.setShape(GradientDrawable.RECTANGLE);
            d.setCornerRadius(dp(10));
        } else {
            d.setShape(GradientDrawable.OVAL);
        }
        layer.setBackground(d);
        TextView number = createTextView(count > 99 ? "99+" : String.valueOf(count),
                count > 99 ? 8f : 10f, Color.WHITE, Gravity.CENTER);
        number.setTypeface(typeface, Typeface.BOLD);
        number.setIncludeFontPadding(false);
        layer.addView(number, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
        return layer;
    }

    /**
     * One row of a menu dialog: tinted icon, title, sub-label, chevron and an unread badge for the
     * given type. A click goes to ActionClickListener with the type, dialog and title.
     */
    public final LinearLayout createMenuRow(Dialog dialog, String type, int iconRes, String title,
                                            String subLabel, int accent) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(10), dp(8), dp(10), dp(8));
        row.setMinimumHeight(dp(76));
        row.setBackground(round(cardColor, borderColor, 1, 15));
        ImageView icon = new ImageView(this);
        icon.setImageResource(iconRes);
        icon.setColorFilter(inkColor);
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        icon.setPadding(dp(9), dp(9), dp(9), dp(9));
        // Icon fill is 22 % accent over card colour and its ring 28 % accent over ink.
        icon.setBackground(round(blendColor(accent, cardColor, 0.22f), blendColor(accent, inkColor, 0.28f), 1, 21));
        row.addView(icon, new LinearLayout.LayoutParams(dp(42), dp(42)));
        LinearLayout info = new LinearLayout(this);
        info.setOrientation(LinearLayout.VERTICAL);
        TextView rowTitle = createTextView(title, 15, inkColor, Gravity.START);
        rowTitle.setTypeface(typeface, Typeface.BOLD);
        info.addView(rowTitle);
        info.addView(createTextView(subLabel, 11, mutedInkColor, Gravity.START), createLayoutParams(-1, -2, 3, 0));
        LinearLayout.LayoutParams infoLp = new LinearLayout.LayoutParams(0, -2, 1);
        infoLp.leftMargin = dp(10);
        row.addView(info, infoLp);
        // The unread count is per type here, not the total the other badges use.
        int unread = postRepository.getUnreadCount(type);
        row.addView(createTextView("\u203a", 22, mutedInkColor, Gravity.CENTER),
                new LinearLayout.LayoutParams(dp(25), dp(38)));
        if (unread > 0) {
            LinearLayout.LayoutParams badgeLp = new LinearLayout.LayoutParams(
                    unread > 99 ? dp(29) : dp(22), dp(22));
            badgeLp.leftMargin = dp(3);
            row.addView(createBadge(unread), badgeLp);
        }
        row.setOnClickListener(new ActionClickListener(this, type, dialog, title, 0));
        return row;
    }

    /**
     * Builds one bottom-bar item; the active item is darker and bold and has showProgress set on
     * LoadingBarView.
     */
    public final void addNavItem(LinearLayout nav, String text, String tab, boolean active) {
        int color = active ? Color.rgb(83, 64, 52) : mutedInkColor;
        LoadingBarView item = new LoadingBarView(this, this);
        item.setText(text);
        // Labels containing a line break get 8.5 sp and up to two tightened lines; others are held
        // to one line at 10 sp.
        item.setTextSize(TypedValue.COMPLEX_UNIT_SP, text.contains("\n") ? 8.5f : 10f);
        item.setTextColor(color);
        item.setGravity(Gravity.CENTER);
        item.setTypeface(typeface);
        item.setIncludeFontPadding(false);
        if (text.contains("\n")) {
            item.setMaxLines(2);
            item.setLineSpacing(0f, 0.9f);
        } else {
            item.setLines(1);
        }

        // Keys other than the four named ones, such as "mall", fall through to the cart icon.
        int iconId = "home".equals(tab) ? R.drawable.ic_nav_home
                : "album".equals(tab) ? R.drawable.ic_nav_album
                : "profile".equals(tab) ? R.drawable.ic_nav_profile
                : "community".equals(tab) ? R.drawable.ic_nav_community
                : R.drawable.ic_nav_cart;
        // mutate() gives this drawable its own state so the tint does not leak into other users of
        // the same resource.
        Drawable icon = getDrawable(iconId).mutate();
        icon.setTint(color);
        icon.setBounds(0, 0, dp(19), dp(19));
        item.setCompoundDrawables(null, icon, null, null);
        item.setCompoundDrawablePadding(0);
        item.setPadding(0, dp(3), 0, dp(3));
        item.setTypeface(typeface, active ? Typeface.BOLD : Typeface.NORMAL);
        // invalidate() asks for a redraw so the new showProgress value is drawn.
        item.showProgress = active;
        item.invalidate();

        item.setOnClickListener(new CommunityTabClickListener(this, tab, 0));

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -1, 1);
        nav.addView(item, lp);
    }

    /**
     * Action button whose text starts with an inline icon; inactive buttons have no fill and no
     * border.
     */
    public final TextView createActionButton(int iconRes, String text, boolean active, int accent) {
        int color = active ? Color.rgb(111, 77, 59) : mutedInkColor;
        TextView button = createTextView("", 11.5f, color, Gravity.CENTER);
        button.setTypeface(typeface, active ? Typeface.BOLD : Typeface.NORMAL);
        Drawable icon = getDrawable(iconRes).mutate();
        icon.setTint(color);
        icon.setBounds(0, 0, dp(17), dp(17));
        // The U+FFFC object character at index 0 is the slot the ImageSpan replaces with the icon,
        // followed by the label text.
        SpannableString label = new SpannableString("\uFFFC" + text);
        label.setSpan(new ImageSpan(icon, DynamicDrawableSpan.ALIGN_BOTTOM), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        button.setText(label);
        button.setPadding(0, 0, 0, 0);
        // Active buttons get a 16 % accent fill and a 35 % accent stroke blended toward the border
        // colour.
        button.setBackground(round(active ? blendColor(accent, cardColor, 0.16f) : Color.TRANSPARENT,
                active ? blendColor(accent, borderColor, 0.35f) : Color.TRANSPARENT, active ? 1 : 0, 12));
        return button;
    }

    /**
     * Equal-weight slots 40 dp tall; every slot after the first gets a 4 dp left gap. Callers pass
     * the child count before adding, so the first button gets index 0.
     */
    public final LinearLayout.LayoutParams createTabParams(int index) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(40), 1);
        if (index > 0) lp.leftMargin = dp(4);
        return lp;
    }

    /**
     * Accepts only "#RRGGBB"; "#abc", "#FF112233" and null all give inkColor. The catch is a
     * second guard around Color.parseColor.
     */
    public static int parseHexColor(String hex) {
        if (hex == null || !hex.matches("^#[0-9A-Fa-f]{6}$")) return inkColor;
        try { return Color.parseColor(hex); } catch (Exception e) { return inkColor; }
    }

    /**
     * Four category tabs have their own accent; every other value, including the first tab, the
     * city tab and an empty category, gets yellow.
     */
    public static int tabAccentColor(String tab) {
        if ("\u7d27\u6025\u6c42\u52a9".equals(tab)) return pinkAccent;
        if ("\u6d41\u6d6a\u6551\u52a9".equals(tab)) return purpleAccent;
        if ("\u65b0\u5d3d\u627e\u5bb6".equals(tab)) return greenAccent;
        if ("\u905b\u5ba0\u642d\u5b50".equals(tab)) return accentBlue;
        return yellowAccent;
    }

    /**
     * amount is the weight of from and 1 - amount that of to, per channel, truncated by the int
     * cast. blendColor(accentBlue, cardColor, 0.22f) gives red 143·0.22 + 255·0.78 = 230.36,
     * stored as 230.
     */
    public static int blendColor(int from, int to, float amount) {
        float inverse = 1f - amount;
        int red = (int) (Color.red(from) * amount + Color.red(to) * inverse);
        int green = (int) (Color.green(from) * amount + Color.green(to) * inverse);
        int blue = (int) (Color.blue(from) * amount + Color.blue(to) * inverse);
        return Color.rgb(red, green, blue);
    }

    /**
     * Text size is in sp, so it follows the user's font scale; font padding is off so small labels
     * centre tightly.
     */
    public final TextView createTextView(String text, float sp, int color, int gravity) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(color);
        view.setGravity(gravity);
        view.setTypeface(typeface);
        view.setIncludeFontPadding(false);
        return view;
    }

    /**
     * Radius and stroke are in dp. A fill of 0 is fully transparent, and strokeColor is ignored
     * when strokeDp is 0 or less.
     */
    public final GradientDrawable round(int fillColor, int strokeColor, int strokeDp, float radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fillColor);
        drawable.setCornerRadius(dp(radiusDp));
        if (strokeDp > 0) drawable.setStroke(dp(strokeDp), strokeColor);
        return drawable;
    }

    /**
     * width and height are raw values (pixels, or -1 and -2 for match and wrap); only the two
     * margins are converted from dp.
     */
    public final LinearLayout.LayoutParams createLayoutParams(int width, int height, int topDp, int bottomDp) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
        lp.topMargin = dp(topDp);
        lp.bottomMargin = dp(bottomDp);
        return lp;
    }

    /**
     * The cast truncates: 11 dp at a density of 2.75 is 30.25 px, giving 30.
     */
    public final int dp(float value) { return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()); }

    // The names the listeners use for the helpers above.
    public final int dpToPx(float value) { return dp(value); }
    public final GradientDrawable createRoundedBackground(int fill, int stroke, int strokeDp, float radiusDp) { return round(fill, stroke, strokeDp, radiusDp); }
    public final GradientDrawable roundedRect(int fill, int stroke, int strokeDp, float radiusDp) { return round(fill, stroke, strokeDp, radiusDp); }
    public final LinearLayout.LayoutParams blockParams(int width, int height, int topDp, int bottomDp) { return createLayoutParams(width, height, topDp, bottomDp); }
    public final TextView label(String text, float sp, int color, int gravity) { return createTextView(text, sp, color, gravity); }
    public final void showFeatureDialog() { showFeatureUnavailableDialog(); }

    /**
     * Returns the cell index for "builtin:N" with N from 0 to 19, otherwise -1. "builtin:7" gives
     * 7; "builtin:25", "builtin:x" and null give -1. The 8 skips the prefix's eight characters.
     */
    public static int parseBuiltinAvatarIndex(String value) {
        int index = -1;
        if (value != null && value.startsWith("builtin:")) {
            try {
                int parsed = Integer.parseInt(value.substring(8));
                if (parsed >= 0 && parsed < 20) {
                    index = parsed;
                }
            } catch (Exception e) {
            }
        }
        return index;
    }

    public static String formatRelativeTime(long timeMillis) {
        // Whole minutes elapsed, floored at 0 so future timestamps count as just now.
        long minutes = Math.max(0L, (System.currentTimeMillis() - timeMillis) / 60000L);
        if (minutes < 1L) {
            return "\u521a\u521a";
        }
        // Under an hour prints minutes; under 1440 (one day) whole hours, so 90 minutes prints 1;
        // under 4320 (three days) whole days, so 3000 minutes prints 2.
        if (minutes < 60L) {
            return minutes + "\u5206\u949f\u524d";
        }
        if (minutes < 1440L) {
            return minutes / 60L + "\u5c0f\u65f6\u524d";
        }
        if (minutes < 4320L) {
            return minutes / 1440L + "\u5929\u524d";
        }
        // From three days on, a month-and-day date in the device's default time zone.
        return new SimpleDateFormat("M\u6708d\u65e5", Locale.CHINA).format(new Date(timeMillis));
    }

    /**
     * Stored city, or empty when none has been saved.
     */
    public final String getCity() {
        return getSharedPreferences("community_location", MODE_PRIVATE).getString("city_v1", "");
    }

    /**
     * Modal notice with a close control and a confirm button, both dismissing through
     * DismissClickListener with different codes.
     */
    public final void showFeatureUnavailableDialog() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(20), dp(18), dp(20), dp(17));
        // The 2 dp ink border plus rounded corners only show because the window background is made
        // transparent after show().
        panel.setBackground(round(cardColor, inkColor, 2, 22));
        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = createTextView("\u529f\u80fd\u5f00\u653e\u63d0\u9192", 19, inkColor, Gravity.START | Gravity.CENTER_VERTICAL);
        title.setTypeface(typeface, Typeface.BOLD);
        header.addView(title, new LinearLayout.LayoutParams(0, dp(42), 1));
        TextView close = createTextView("\u00d7", 25, mutedInkColor, Gravity.CENTER);
        close.setContentDescription("\u5173\u95ed");
        close.setOnClickListener(new DismissClickListener(dialog, 4));
        header.addView(close, new LinearLayout.LayoutParams(dp(42), dp(42)));
        panel.addView(header);
        TextView message = createTextView("\u76f8\u5173\u529f\u80fd\u5f85\u5ba1\u6279\u6d41\u7a0b\u8d70\u5b8c\u540e\u5f00\u653e\u54e6",
                14, mutedInkColor, Gravity.START);
        message.setLineSpacing(dp(3), 1.0f);
        panel.addView(message, createLayoutParams(-1, -2, 8, 0));
        TextView confirm = createTextView("\u77e5\u9053\u4e86", 14, inkColor, Gravity.CENTER);
        confirm.setTypeface(typeface, Typeface.BOLD);
        confirm.setBackground(round(yellowAccent, inkColor, 2, 15));
        confirm.setOnClickListener(new DismissClickListener(dialog, 5));
        panel.addView(confirm, createLayoutParams(-1, dp(46), 18, 0));
        dialog.setContentView(panel);
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            int widthPixels = getResources().getDisplayMetrics().widthPixels;
            // Width is the smaller of 420 dp and 88 % of the screen, height wraps: on a 1080 px
            // screen at density 3, min(1260, 950) gives 950 px.
            window.setLayout(Math.min(dp(420), (int) (widthPixels * 0.88f)), -2);
        }
    }

    /**
     * Grid dialog of the 20 built-in avatars; the current choice is highlighted and a tap goes to
     * MediaDialogListener with the index and dialog.
     */
    public final void showAvatarPicker() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ScrollView scroll = new ScrollView(this);
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(18), dp(17), dp(18), dp(18));
        panel.setBackground(round(paperBackground, inkColor, 2, 23));
        scroll.addView(panel, new FrameLayout.LayoutParams(-1, -2));
        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = createTextView("\u9009\u62e9\u793e\u533a\u5934\u50cf", 19, inkColor, Gravity.START);
        title.setTypeface(typeface, Typeface.BOLD);
        header.addView(title, new LinearLayout.LayoutParams(0, dp(42), 1));
        TextView close = createTextView("\u00d7", 25, mutedInkColor, Gravity.CENTER);
        close.setOnClickListener(new DismissClickListener(dialog, 3));
        header.addView(close, new LinearLayout.LayoutParams(dp(42), dp(42)));
        panel.addView(header);
        panel.addView(createTextView("20 \u6b3e\u539f\u521b\u5185\u7f6e\u5f62\u8c61\uff0c\u6682\u4e0d\u5f00\u653e\u76f8\u518c\u4e0a\u4f20",
                11, mutedInkColor, Gravity.START), createLayoutParams(-1, -2, 1, 12));
        GridLayout grid = new GridLayout(this);
        grid.setColumnCount(4);
        // The stored index is clamped to 0 to 19 so a bad value still highlights a real cell.
        int selected = Math.max(0, Math.min(19, postRepository.prefs.getInt("profile_avatar_index_v1", 0)));
        for (int index = 0; index < 20; index++) {
            boolean current = index == selected;
            FrameLayout cell = new FrameLayout(this);
            cell.setPadding(dp(4), dp(4), dp(4), dp(4));
            cell.setBackground(round(current ? Color.rgb(249, 226, 207) : 0, current ? Color.rgb(205, 159, 126) : 0,
                    current ? 2 : 0, 18));
            cell.addView(createAvatarView("builtin:" + index, 62), new FrameLayout.LayoutParams(dp(62), dp(62), Gravity.CENTER));
            cell.setContentDescription("\u5185\u7f6e\u5934\u50cf " + (index + 1));
            // Each cell knows its index so the listener can store it and close the dialog.
            cell.setOnClickListener(new MediaDialogListener(this, index, dialog));
            GridLayout.LayoutParams cellLp = new GridLayout.LayoutParams();
            // Width 0 with a column weight of 1 makes the four columns share the row equally;
            // index 13 lands in row 3, column 1.
            cellLp.width = 0;
            cellLp.height = dp(76);
            cellLp.columnSpec = GridLayout.spec(index % 4, 1.0f);
            cellLp.rowSpec = GridLayout.spec(index / 4);
            cellLp.setMargins(dp(2), dp(2), dp(2), dp(2));
            grid.addView(cell, cellLp);
        }
        panel.addView(grid, new LinearLayout.LayoutParams(-1, -2));
        dialog.setContentView(scroll);
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // 92 % of the screen wide and 82 % tall; the inner ScrollView lets the five rows
            // scroll if they do not fit.
            window.setLayout((int) (getResources().getDisplayMetrics().widthPixels * 0.92f),
                    (int) (getResources().getDisplayMetrics().heightPixels * 0.82f));
        }
    }

    /**
     * Focusable popup anchored to the floating button, with a publish entry and a home entry
     * carrying the unread badge.
     */
    public final void showCreateMenu(FrameLayout anchor) {
        LinearLayout menu = new LinearLayout(this);
        menu.setOrientation(LinearLayout.VERTICAL);
        menu.setPadding(dp(7), dp(7), dp(7), dp(7));
        menu.setBackground(round(cardColor, inkColor, 2, 18));
        // Focusable and outside-touchable, so a tap outside or the back key dismisses it.
        PopupWindow popup = new PopupWindow(menu, dp(166), -2, true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(true);
        popup.setElevation(dp(8));
        TextView publish = createTextView("\uff0b  \u53d1\u5e03\u52a8\u6001", 14, inkColor, Gravity.CENTER_VERTICAL);
        publish.setPadding(dp(12), 0, dp(8), 0);
        publish.setBackgroundColor(Color.TRANSPARENT);
        publish.setOnClickListener(new PopupActionListener(this, popup, 0));
        menu.addView(publish, new LinearLayout.LayoutParams(-1, dp(45)));
        LinearLayout homeRow = new LinearLayout(this);
        homeRow.setGravity(Gravity.CENTER_VERTICAL);
        homeRow.setPadding(dp(12), 0, dp(8), 0);
        homeRow.setBackgroundColor(Color.TRANSPARENT);
        TextView homeLabel = createTextView("\u25ce  \u793e\u533a\u4e3b\u9875", 14, inkColor, Gravity.CENTER_VERTICAL);
        homeRow.addView(homeLabel, new LinearLayout.LayoutParams(0, dp(45), 1));
        int unread = postRepository.totalUnread();
        if (unread > 0) {
            homeRow.addView(createBadge(unread), new LinearLayout.LayoutParams(unread > 99 ? dp(30) : dp(22), dp(22)));
        }
        // The label covers most of the row and takes its own taps, so row and label need separate
        // listeners (codes 1 and 2).
        homeRow.setOnClickListener(new PopupActionListener(this, popup, 1));
        homeLabel.setOnClickListener(new PopupActionListener(this, popup, 2));
        menu.addView(homeRow, new LinearLayout.LayoutParams(-1, dp(45)));
        // Shifted 114 dp to the left so the 166 dp menu opens leftward from the top-end button
        // instead of past the screen edge.
        popup.showAsDropDown(anchor, -dp(114), dp(7));
    }

    /**
     * Shows a dialog with a placeholder row, then queues UserListTask on networkExecutor with the
     * dialog and the list container it is to fill.
     */
    public final void showFollowList(String title) {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(18), dp(17), dp(18), dp(17));
        panel.setBackground(round(paperBackground, inkColor, 2, 22));
        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView titleView = createTextView(title, 19, inkColor, Gravity.START);
        titleView.setTypeface(typeface, Typeface.BOLD);
        header.addView(titleView, new LinearLayout.LayoutParams(0, dp(42), 1));
        TextView close = createTextView("\u00d7", 25, mutedInkColor, Gravity.CENTER);
        close.setOnClickListener(new DismissClickListener(dialog, 1));
        header.addView(close, new LinearLayout.LayoutParams(dp(42), dp(42)));
        panel.addView(header);
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        list.addView(createTextView("\u6b63\u5728\u540c\u6b65\u2026", 13, mutedInkColor, Gravity.CENTER),
                new LinearLayout.LayoutParams(-1, dp(120)));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        panel.addView(scroll, createLayoutParams(-1, dp(320), 10, 0));
        dialog.setContentView(panel);
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout((int) (getResources().getDisplayMetrics().widthPixels * 0.88f), -2);
        }
        // The list kind comes from the title, so it must match exactly the label passed by the
        // profile's first counter.
        boolean following = "\u6211\u5173\u6ce8\u7684".equals(title);
        UserListTask task = new UserListTask(this, following, dialog, list, 0);
        // On the shared network thread this waits behind any feed load already queued.
        networkExecutor.execute(task);
    }

    /**
     * Small brown check ring beside a label, used for bios and verified tags.
     */
    public final LinearLayout createVerifiedTag(String text) {
        LinearLayout tag = new LinearLayout(this);
        tag.setGravity(Gravity.CENTER_VERTICAL);
        TextView check = createTextView("\u2713", 8.5f, brownAccent, Gravity.CENTER);
        check.setTypeface(typeface, Typeface.BOLD);
        check.setBackground(round(0, brownAccent, 1, 7));
        tag.addView(check, new LinearLayout.LayoutParams(dp(14), dp(14)));
        TextView label = createTextView(text, 10.5f, brownAccent, Gravity.START | Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams labelLp = new LinearLayout.LayoutParams(-2, dp(18));
        labelLp.leftMargin = dp(4);
        tag.addView(label, labelLp);
        return tag;
    }

    /**
     * Built-in keys give a cropped sheet cell with a thin ring; any other non-empty value is shown
     * as text, and an empty value shows a default glyph.
     */
    public final View createAvatarView(String avatar, int sizeDp) {
        int builtinIndex = parseBuiltinAvatarIndex(avatar);
        if (builtinIndex >= 0) {
            FrameLayout frame = new FrameLayout(this);
            ImageView image = new ImageView(this);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Re-clamped although parseBuiltinAvatarIndex already limits the range, keeping the
            // array index within 0 to 19.
            int index = Math.max(0, Math.min(19, builtinIndex));
            Bitmap bitmap = avatarCache[index];
            if (bitmap == null) {
                // The sheet stays in memory after the first decode so later crops need no resource
                // read.
                if (avatarSheet == null) {
                    avatarSheet = BitmapFactory.decodeResource(getResources(), R.drawable.community_avatar_sheet_v1);
                }
                // The sheet is a 4 x 5 grid; the last column and row take the remaining pixels
                int cellWidth = Math.max(1, avatarSheet.getWidth() / 4);
                // For an 800 x 1000 sheet each cell is 200 x 200; index 13 is column 1, row 3, so
                // the crop starts at (200, 600).
                int cellHeight = Math.max(1, avatarSheet.getHeight() / 5);
                int column = index % 4;
                int row = index / 4;
                int left = column * cellWidth;
                int top = row * cellHeight;
                // The last column and row absorb the remainder of the division: an 803 px wide
                // sheet gives column 3 a width of 803 − 600 = 203.
                int width = column == 3 ? avatarSheet.getWidth() - left : cellWidth;
                int height = row == 4 ? avatarSheet.getHeight() - top : cellHeight;
                bitmap = Bitmap.createBitmap(avatarSheet, left, top, width, height);
                avatarCache[index] = bitmap;
            }
            image.setImageBitmap(bitmap);
            image.setBackgroundColor(Color.TRANSPARENT);
            frame.addView(image, new FrameLayout.LayoutParams(-1, -1));
            // Ring inset is 3.5 % of the size, at least 1 dp: size 74 gives round(2.59) = 3, and
            // the ring radius is (74 − 6) / 2 = 34 dp.
            int ringInset = Math.max(1, Math.round(sizeDp * 0.035f));
            View ring = new View(this);
            ring.setBackground(round(0, Color.rgb(210, 181, 157), 1, (sizeDp - ringInset * 2) / 2.0f));
            FrameLayout.LayoutParams ringLp = new FrameLayout.LayoutParams(-1, -1);
            ringLp.setMargins(dp(ringInset), dp(ringInset), dp(ringInset), dp(ringInset));
            frame.addView(ring, ringLp);
            return frame;
        }
        String text = TextUtils.isEmpty(avatar) ? "\ud83d\udc3e" : avatar;
        // Text avatars use half the avatar size in sp, on a circular tint.
        TextView fallback = createTextView(text, 0.5f * sizeDp, inkColor, Gravity.CENTER);
        fallback.setBackground(round(Color.rgb(248, 231, 215), 0, 0, sizeDp / 2.0f));
        return fallback;
    }

    /**
     * Label and enabled state are read when the button is built, so they change only when the
     * section is redrawn.
     */
    public final TextView createLoadMoreButton() {
        TextView button = createTextView(loadingMore ? "\u6b63\u5728\u52a0\u8f7d\u2026" : "\u52a0\u8f7d\u66f4\u591a", 13, inkColor, Gravity.CENTER);
        button.setBackground(round(cardColor, Color.rgb(232, 217, 203), 1, 15));
        button.setEnabled(!loadingMore);
        button.setOnClickListener(new CommunityPageClickListener(this, 10));
        return button;
    }

    /**
     * One post card: header with avatar, author, follow toggle and category; body, location, image
     * or placeholder; time; then the action row.
     */
    public final LinearLayout createPostCard(Post post) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(14), dp(13), dp(14), dp(10));
        card.setBackground(round(cardColor, Color.rgb(238, 225, 212), 1, 20));
        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        // Own posts show the current profile's avatar and nickname, not what the post stored.
        View avatar = createAvatarView(post.mine ? getProfile().avatar : post.avatarKey, 44);
        avatar.setContentDescription("\u67e5\u770b" + post.authorName + "\u7684\u793e\u533a\u4e3b\u9875");
        avatar.setOnClickListener(new PostClickListener(this, post, 1));
        header.addView(avatar, new LinearLayout.LayoutParams(dp(44), dp(44)));
        LinearLayout authorBox = new LinearLayout(this);
        authorBox.setOrientation(LinearLayout.VERTICAL);
        TextView author = createTextView(post.mine ? getProfile().nickname : post.authorName, 15,
                parseHexColor(post.colorHex), Gravity.START);
        author.setTypeface(typeface, Typeface.BOLD);
        author.setOnClickListener(new PostClickListener(this, post, 2));
        authorBox.addView(author);
        if (!TextUtils.isEmpty(post.verifiedTag)) {
            authorBox.addView(createVerifiedTag(post.verifiedTag));
        }
        LinearLayout.LayoutParams authorLp = new LinearLayout.LayoutParams(0, -2, 1);
        authorLp.leftMargin = dp(10);
        header.addView(authorBox, authorLp);
        // The follow toggle is shown only for other users with a known author id.
        if (!post.mine && !TextUtils.isEmpty(post.authorId)) {
            TextView follow = createTextView(post.following ? "\u5df2\u5173\u6ce8" : "\uff0b\u5173\u6ce8", 10.5f,
                    post.following ? mutedInkColor : Color.rgb(111, 77, 59), Gravity.CENTER);
            follow.setBackground(round(post.following ? cardColor : Color.rgb(247, 232, 217), Color.rgb(225, 201, 182), 1, 12));
            follow.setOnClickListener(new PostClickListener(this, post, 3));
            LinearLayout.LayoutParams followLp = new LinearLayout.LayoutParams(dp(57), dp(27));
            followLp.rightMargin = dp(6);
            header.addView(follow, followLp);
        }
        if (!TextUtils.isEmpty(post.category)) {
            TextView categoryTag = createTextView(post.category, 11, Color.rgb(112, 82, 66), Gravity.CENTER);
            categoryTag.setBackground(round(Color.rgb(245, 229, 215), Color.rgb(225, 197, 176), 1, 12));
            header.addView(categoryTag, new LinearLayout.LayoutParams(dp(66), dp(27)));
        }
        card.addView(header);
        TextView body = createTextView(post.content, 15, inkColor, Gravity.START);
        body.setLineSpacing(dp(3), 1.0f);
        card.addView(body, createLayoutParams(-1, -2, 12, 0));
        if (!TextUtils.isEmpty(post.location)) {
            card.addView(createTextView("\u2316  " + post.location, 11, mutedInkColor, Gravity.START), createLayoutParams(-1, -2, 8, 0));
        }
        // A stored image URI takes priority over placeholder text.
        if (!TextUtils.isEmpty(post.imageUrl)) {
            ImageView image = new ImageView(this);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setBackground(round(blendColor(tabAccentColor(post.category), paperBackground, 0.28f), borderColor, 1, 15));
            Uri uri = Uri.parse(post.imageUrl);
            // First pass reads only the bounds, second decodes with inSampleSize. A 4000 x 3000
            // image needs 4: 2000 is still above 1200, 1000 and 750 are not.
            int sampleSize = 1;
            // Any failure to open or decode leaves a plain card-colour fill in the 188 dp frame.
            try (InputStream boundsStream = getContentResolver().openInputStream(uri)) {
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(boundsStream, null, bounds);
                // Downsample so neither side exceeds about 1200 px
                while (bounds.outWidth / sampleSize > 1200 || bounds.outHeight / sampleSize > 1200) {
                    sampleSize *= 2;
                }
                try (InputStream stream = getContentResolver().openInputStream(uri)) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // A null decode result leaves only the tinted rounded background.
                    options.inSampleSize = sampleSize;
                    Bitmap bitmap = BitmapFactory.decodeStream(stream, null, options);
                    if (bitmap != null) {
                        image.setImageBitmap(bitmap);
                    }
                }
            } catch (Exception e) {
                // The catch covers both streams, so a failure on either pass ends here.
                image.setImageDrawable(new ColorDrawable(cardColor));
            }
            card.addView(image, createLayoutParams(-1, dp(188), 12, 0));
        } else if (!TextUtils.isEmpty(post.placeholderText)) {
            // Without an image, placeholder text is drawn large on a 35 % tint of the category
            // accent.
            TextView placeholder = createTextView(post.placeholderText, 46, inkColor, Gravity.CENTER);
            placeholder.setBackground(round(blendColor(tabAccentColor(post.category), paperBackground, 0.35f), borderColor, 1, 15));
            card.addView(placeholder, createLayoutParams(-1, dp(132), 12, 0));
        }
        // Relative time, right-aligned above the actions.
        card.addView(createTextView(formatRelativeTime(post.createdAt), 10.5f, mutedInkColor, Gravity.END),
                createLayoutParams(-1, -2, 7, 0));
        LinearLayout actions = new LinearLayout(this);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        actions.setPadding(0, dp(3), 0, 0);
        // The shown total adds one while liked is set, so likeCount is treated as not including
        // this user's like: 5 plus liked shows 6.
        TextView like = createActionButton(R.drawable.ic_post_like,
                "\u70b9\u8d5e " + (post.likeCount + (post.liked ? 1 : 0)), post.liked, orangeAccent);
        like.setOnClickListener(new PostClickListener(this, post, 4));
        actions.addView(like, createTabParams(actions.getChildCount()));
        TextView comment = createActionButton(R.drawable.ic_post_comment, "\u8bc4\u8bba " + post.comments.size(), false, orangeAccent);
        // Comments open through the CommunityPageClickListener constructor that takes the post,
        // not an integer code.
        comment.setOnClickListener(new CommunityPageClickListener(this, post));
        actions.addView(comment, createTabParams(actions.getChildCount()));
        TextView favorite = createActionButton(R.drawable.ic_post_favorite,
                post.favorited ? "\u5df2\u6536\u85cf" : "\u6536\u85cf", post.favorited, orangeAccent);
        favorite.setOnClickListener(new PostClickListener(this, post, 0));
        actions.addView(favorite, createTabParams(actions.getChildCount()));
        // Delete is offered only on own posts; its listener also gets the card.
        if (post.mine) {
            TextView delete = createActionButton(R.drawable.ic_post_delete, "\u5220\u9664", false, Color.rgb(146, 103, 82));
            delete.setOnClickListener(new ActionClickListener4(this, post, card, 0));
            actions.addView(delete, createTabParams(actions.getChildCount()));
        }
        card.addView(actions, createLayoutParams(-1, dp(43), 8, 0));
        return card;
    }

    /**
     * Framed placeholder with a large icon and a centred message, used for every empty list.
     */
    public final LinearLayout createEmptyState(String icon, String text) {
        LinearLayout state = new LinearLayout(this);
        state.setOrientation(LinearLayout.VERTICAL);
        state.setGravity(Gravity.CENTER);
        state.setBackground(round(cardColor, borderColor, 1, 18));
        state.addView(createTextView(icon, 38, inkColor, Gravity.CENTER));
        TextView message = createTextView(text, 13, mutedInkColor, Gravity.CENTER);
        message.setLineSpacing(dp(3), 1.0f);
        state.addView(message, createLayoutParams(-1, -2, 8, 0));
        return state;
    }

    /**
     * Builds a new profile on each call from preferences and the store; nothing is cached.
     */
    public final CommunityProfile getProfile() {
        CommunityProfile profile = new CommunityProfile(1);
        String nickname = getSharedPreferences("account_auth", MODE_PRIVATE).getString("remote_nickname_v1", "");
        // A missing nickname gives the default label; a stored one is trimmed.
        profile.nickname = TextUtils.isEmpty(nickname) ? "\u732b\u72d7\u76c6\u7528\u6237" : nickname.trim();
        profile.petName = "\u6211\u5bb6\u6bdb\u7403";
        // The avatar key comes from the local store.
        profile.avatar = postRepository.getAvatarKey();
        SharedPreferences members = getSharedPreferences("member_profiles", MODE_PRIVATE);
        String selectedMember = members.getString("selected_member_v1", "");
        String storedMembers = members.getString("members_v1", "");
        // The member list is scanned only when a member is selected and the list is not empty.
        if (!TextUtils.isEmpty(selectedMember) && !TextUtils.isEmpty(storedMembers)) {
            // Each line: base64(id)|base64(name)|base64(species)|...
            for (String line : storedMembers.split("\\n")) {
                // The -1 limit keeps trailing empty fields, so a line still yields its fields when
                // later ones are blank.
                String[] fields = line.split("\\|", -1);
                // Lines with fewer than three fields, or whose decoded id is not the selected one,
                // are skipped; the loop stops at the first match.
                if (fields.length < 3 || !selectedMember.equals(base64Decode(fields[0]))) {
                    continue;
                }
                String petName = base64Decode(fields[1]);
                String species = base64Decode(fields[2]);
                // An empty decoded name keeps the default pet name.
                profile.petName = TextUtils.isEmpty(petName) ? profile.petName : petName;
                if ("\u72d7".equals(species)) {
                    profile.avatar = "\ud83d\udc36";
                } else if ("\u732b".equals(species)) {
                    profile.avatar = "\ud83d\udc31";
                } else if ("\u76c6\u683d".equals(species)) {
                    profile.avatar = "\ud83c\udf31";
                } else {
                    profile.avatar = "\ud83d\udc39";
                }
                break;
            }
            profile.avatar = postRepository.getAvatarKey();
            return profile;
        }
        return profile;
    }

    /**
     * Uses the newest last-known fix if any enabled provider has one; otherwise asks one provider
     * for a single update with a 10-second limit. Every failure path ends in onLocationFailed.
     */
    public final void requestLocation() {
        String provider = LocationManager.GPS_PROVIDER;
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (locationManager == null) {
            onLocationFailed("\u5f53\u524d\u8bbe\u5907\u65e0\u6cd5\u83b7\u53d6\u4f4d\u7f6e");
            return;
        }
        try {
            Location latest = null;
            // The newest fix across all enabled providers wins, compared by getTime().
            for (String name : locationManager.getProviders(true)) {
                Location candidate = locationManager.getLastKnownLocation(name);
                if (candidate != null && (latest == null || candidate.getTime() > latest.getTime())) {
                    latest = candidate;
                }
            }
            if (latest != null) {
                // A fix found after onDestroy is reported as a failure instead of being queued on
                // the stopped executor.
                if (locationExecutor.isShutdown()) {
                    onLocationFailed("\u6682\u65f6\u65e0\u6cd5\u83b7\u53d6\u4f4d\u7f6e\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
                } else {
                    // Code 2 gives the fix to the location worker.
                    locationExecutor.execute(new MultiTaskRunnable(this, latest, 2));
                }
                return;
            }
            // The network provider is preferred; GPS is kept only when it is enabled and the
            // network provider is not; with both off the provider becomes empty.
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                provider = LocationManager.NETWORK_PROVIDER;
            } else if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                provider = "";
            }
            if (TextUtils.isEmpty(provider)) {
                onLocationFailed("\u8bf7\u5148\u6253\u5f00\u624b\u673a\u5b9a\u4f4d\u670d\u52a1");
                return;
            }
            // A one-element array lets cancelUpdates be built before the listener exists and still
            // reach the listener stored here afterward.
            LocationListener[] listeners = new LocationListener[1];
            Handler handler = new Handler(Looper.getMainLooper());
            MultiTaskRunnable cancelUpdates = new MultiTaskRunnable(listeners, locationManager, 0);
            listeners[0] = new LocationCallback(this, cancelUpdates);
            // Callbacks arrive on the main looper, so the listener may update views directly.
            locationManager.requestSingleUpdate(provider, listeners[0], Looper.getMainLooper());
            // Stop waiting for a fix after 10 seconds
            handler.postDelayed(new MultiTaskRunnable(this, cancelUpdates, 1), 10000L);
        } catch (SecurityException e) {
            // Thrown when location permission is missing at call time.
            onLocationFailed("\u672a\u83b7\u5f97\u5b9a\u4f4d\u6743\u9650");
        } catch (Exception e) {
            onLocationFailed("\u6682\u65f6\u65e0\u6cd5\u83b7\u53d6\u4f4d\u7f6e\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
        }
    }

    /**
     * Short toast with the activity as context.
     */
    public final void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /** After a reply card is opened from the messages: back to the feed, reloaded. */
    public final void refreshFeed() {
        switchSection("feed", true);
    }

    /**
     * Clears the pending flag and shows a long toast; if the city tab is open, the feed is redrawn
     * and reloaded.
     */
    public final void onLocationFailed(String message) {
        locationPending = false;
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        if ("\u540c\u57ce".equals(activeTab)) {
            switchSection("feed", true);
        }
    }

    /**
     * Own posts open the own profile section. Posts without an author id do nothing. Others open
     * the author page, which is filled in the background.
     */
    public final void openUserProfile(Post post) {
        if (post.mine) {
            switchSection("profile", true);
            return;
        }
        if (TextUtils.isEmpty(post.authorId)) {
            return;
        }
        // The target is built from the post's fields, including its author colour, tag and avatar
        // index.
        ProfileTarget target = new ProfileTarget();
        selectedProfile = target;
        target.userId = post.authorId;
        target.nickname = post.authorName;
        target.colorHex = post.colorHex;
        target.bio = post.verifiedTag;
        // A non-built-in avatar key gives -1 here, which the page later clamps to the first
        // built-in cell.
        target.avatarIndex = parseBuiltinAvatarIndex(post.avatarKey);
        selectedProfile.following = post.following;
        // Cleared before drawing so posts from an earlier author page are not shown under this
        // author.
        posts.clear();
        // reload false: no feed load, since the task below fills this page.
        switchSection("user_profile", false);
        // Code 3 fetches this author's data on the network thread.
        MultiTaskRunnable task = new MultiTaskRunnable(this, post, 3);
        networkExecutor.execute(task);
    }

    /**
     * Number over label; a tap runs the given action through RunnableClickListener.
     */
    public final LinearLayout createStatView(String value, String label, Runnable action) {
        LinearLayout stat = new LinearLayout(this);
        stat.setOrientation(LinearLayout.VERTICAL);
        stat.setGravity(Gravity.CENTER);
        TextView number = createTextView(value, 18, inkColor, Gravity.CENTER);
        number.setTypeface(typeface, Typeface.BOLD);
        stat.addView(number);
        stat.addView(createTextView(label, 10.5f, mutedInkColor, Gravity.CENTER), createLayoutParams(-1, -2, 3, 0));
        stat.setOnClickListener(new RunnableClickListener(action, 0));
        return stat;
    }

    /**
     * Queues one feed request for the current section; nextPage continues from feedCursor. Calls
     * made while loadingMore is set or after shutdown are dropped.
     */
    public final void loadFeed(boolean nextPage) {
        if (!loadingMore) {
            ExecutorService executor = networkExecutor;
            if (!executor.isShutdown()) {
                String section = currentSection;
                String category;
                // A category goes with the request only on the feed and only for a tab other than
                // the first or city tab.
                if ("feed".equals(section) && !"\u63a8\u8350".equals(activeTab) && !"\u540c\u57ce".equals(activeTab)) {
                    category = activeTab;
                } else {
                    category = "";
                }
                String city;
                // The stored city goes with the request only for the city tab on the feed.
                if ("feed".equals(section) && "\u540c\u57ce".equals(activeTab)) {
                    city = getCity();
                } else {
                    city = "";
                }
                // An empty cursor asks for the first page. A next-page request continues from
                // feedCursor.
                String cursor = nextPage ? feedCursor : "";
                // Section, category and city joined by "|"; a category tab X on the feed gives
                // "feed|X|".
                String requestKey = section + "|" + category + "|" + city;
                // Set on the main thread before the task is queued, so a second tap before the
                // task starts is refused.
                loadingMore = true;
                executor.execute(new BackgroundTask(this, section, category, city, cursor, nextPage, requestKey));
            }
        }
    }

    /**
     * Null becomes the encoding of an empty string. URL-safe, unwrapped output keeps "|" and line
     * breaks out of the result, which the member-list format relies on.
     */
    public static String base64Encode(String value) {
        return Base64.encodeToString((value == null ? "" : value).getBytes(StandardCharsets.UTF_8),
                Base64.NO_WRAP | Base64.URL_SAFE);
    }

    public static String base64Decode(String value) {
        // Uses the same flags as base64Encode; any decode error gives an empty string instead of
        // an exception.
        try { return new String(Base64.decode(value, Base64.NO_WRAP | Base64.URL_SAFE),
                StandardCharsets.UTF_8); }
        catch (Exception e) { return ""; }
    }
}
