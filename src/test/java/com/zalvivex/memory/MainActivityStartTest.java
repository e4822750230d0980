/*
 * Robolectric tests that start MainActivity and check three things: the first-start consent
 * dialog, page switching from the bottom bar, and the intent extra that picks a page. The static
 * helpers here are shared with MemberJobsTest. start() records the app.server system property,
 * points it at a closed local port, and stores the controller and activity in static fields.
 * latestDialog() and ownedByCurrent() read those fields to pick the current activity's dialog out
 * of Robolectric's list of shown dialogs. stopCurrent(), run after every test, tears the activity
 * down and puts the property back.
 */
package com.zalvivex.memory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvivex.community.CommunityActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import app.ui.ShopView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    /** Views under root whose text is exactly text. */
    static ArrayList<TextView> find(View root, String text) {
        // Walks the tree depth first, checking the root before its children, so index 0 is the
        // first match in that order.
        ArrayList<TextView> found = new ArrayList<>();
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) found.add((TextView) root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(find(((ViewGroup) root).getChildAt(i), text));
        }
        return found;
    }

    /** The activity under test; dialogs of activities from earlier tests are ignored. */
    static MainActivity current;

    /** The last shown dialog of the current activity that still shows. */
    static Dialog latestDialog() {
        java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Walks from newest to oldest, so the most recently shown dialog that is still open and
        // owned by the current activity wins.
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog dialog = shown.get(i);
            if (dialog.isShowing() && ownedByCurrent(dialog)) return dialog;
        }
        // Throws instead of returning null, so callers may use the result directly.
        throw new AssertionError("no dialog shows");
    }

    static boolean ownedByCurrent(Dialog dialog) {
        android.content.Context context = dialog.getContext();
        while (context instanceof android.content.ContextWrapper && context != current) context = ((android.content.ContextWrapper) context).getBaseContext();
        return context == current;
    }

    static ActivityController<MainActivity> controller;

    static String server;

    /** Starts the app with its server setting on a closed local port, so that no update or announcement shows. */
    static MainActivity start() {
        // Holds the previous value, or null if unset, so that stopCurrent can restore it.
        server = System.getProperty("app.server");
        System.setProperty("app.server", "https://localhost:1");
        // setup() runs create, start and resume, so the consent dialog already shows when this
        // returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        current = controller.get();
        return current;
    }

    /** Closes the activity and waits for its background work, so none of it reaches the next test. */
    static void stopCurrent() throws Exception {
        // Nothing to tear down when no activity was started.
        if (controller == null) return;
        controller.pause().stop().destroy();
        // Waits at most 20 seconds; the boolean result is not checked.
        current.executor.awaitTermination(20, TimeUnit.SECONDS);
        controller = null;
        // A property that was unset before start is cleared again, not left at the local address.
        if (server == null) System.clearProperty("app.server"); else System.setProperty("app.server", server);
    }

    @After
    public void stop() throws Exception {
        stopCurrent();
    }

    static View root(MainActivity activity) {
        return activity.getWindow().getDecorView();
    }

    /** Starts the app and accepts the privacy consent, as a user does on first start. */
    static MainActivity startAccepted() {
        MainActivity activity = start();
        Dialog consent = latestDialog();
        // Clicks the first view whose text matches the label exactly.
        find(consent.getWindow().getDecorView(), "\u540c\u610f\u5e76\u7ee7\u7eed").get(0).performClick();
        // Lets the startup checks that consent started finish first
        try {
            // get() blocks until the empty task has run; any failure becomes an AssertionError.
            activity.executor.submit(() -> { }).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // Runs what the background work posted to the main thread before the caller asserts.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void firstStartAsksForConsentAndNothingElseStarts() {
        MainActivity activity = start();
        Dialog consent = latestDialog();
        assertNotNull(consent);
        assertTrue(consent.isShowing());
        assertFalse(find(consent.getWindow().getDecorView(), "\u9690\u79c1\u4fdd\u62a4\u63d0\u793a").isEmpty());
        assertFalse(activity.isPrivacyAccepted());
    }

    @Test
    public void acceptingShowsHomeAndTheBottomBarOpensEachPage() {
        MainActivity activity = startAccepted();
        assertTrue(activity.isPrivacyAccepted());
        assertEquals("home", activity.currentPage);
        View root = root(activity);
        // Each bottom-bar label must appear exactly once, so the get(0) calls below pick the bar's
        // own entry.
        for (String tab : new String[]{"\u9996\u9875", "\u7eaa\u5ff5", "\u6863\u6848", "\u5ba0\u7269\u793e\u533a", "\u4e25\u9009\u5546\u57ce"}) {
            assertEquals(tab, 1, find(root, tab).size());
        }

        find(root, "\u7eaa\u5ff5").get(0).performClick();
        assertEquals("album", activity.currentPage);
        find(root(activity), "\u6863\u6848").get(0).performClick();
        assertEquals("profile", activity.currentPage);
        find(root(activity), "\u9996\u9875").get(0).performClick();
        assertEquals("home", activity.currentPage);

        find(root(activity), "\u4e25\u9009\u5546\u57ce").get(0).performClick();
        assertEquals("mall", activity.currentPage);
        // The mall page puts a ShopView first in the content frame and hides the title.
        assertTrue(activity.contentFrame.getChildAt(0) instanceof ShopView);
        assertEquals(View.GONE, activity.titleView.getVisibility());

        find(root(activity), "\u5ba0\u7269\u793e\u533a").get(0).performClick();
        // This tab does not switch pages in place; it starts another activity, whose intent is
        // read back from the shadow.
        Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(CommunityActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("feed", started.getStringExtra("com.zalvivex.community.OPEN_SECTION"));
    }

    @Test
    public void openScreenExtraFromTheCommunityPicksThePage() {
        MainActivity activity = startAccepted();
        Intent intent = new Intent(activity, MainActivity.class).putExtra("com.xunbei.mgprj.OPEN_SCREEN", "album");
        // Calls onNewIntent directly, as when the extra reaches an activity that is already
        // running.
        activity.onNewIntent(intent);
        assertEquals("album", activity.currentPage);
    }
}
