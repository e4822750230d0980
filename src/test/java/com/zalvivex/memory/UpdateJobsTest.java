/*
 * Tests the update, announcement, agreement and About flows by starting MainActivity under
 * Robolectric against the StandIn server and finding dialogs by their text. Tests change the
 * server's release and announcement seed maps in place and may replace its apkSha256 field.
 * @Before copies all three, and @After writes the copies back. startAndAccept accepts consent,
 * which starts the checks. shown and waitForDialog find the newest showing dialog that holds a
 * text. settle waits for the app's network executors before idling the main looper.
 */
package com.zalvivex.memory;

import static com.zalvivex.memory.MainActivityStartTest.find;
import static com.zalvivex.memory.MainActivityStartTest.root;
import static com.zalvivex.memory.MemberJobsTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xunbei.mgprj.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import standin.StandIn;
import standin.StandInServer;

/** Update, announcement, agreement and About jobs, run from the app's start against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class UpdateJobsTest {
    static final String NEW_VERSION = "\u53d1\u73b0\u65b0\u7248\u672c 1.1";
    static final String LATER = "\u7a0d\u540e\u518d\u8bf4", EXIT = "\u9000\u51fa\u5e94\u7528", UPDATE = "\u7acb\u5373\u66f4\u65b0";
    static final String NOTICE = "\u51ac\u5b63\u62a4\u7406\u63d0\u9192", NOTICE_OK = "\u6211\u77e5\u9053\u4e86";

    /** The stand-in's release and announcement, which a test may change; put back after each test. */
    Map<String, Object> release, announcement;
    /**
     * Copies are taken because release and announcement are the server's own maps, which tests
     * edit directly.
     */
    final Map<String, Object> savedRelease = new LinkedHashMap<>(), savedAnnouncement = new LinkedHashMap<>();
    String savedSha;

    @Before
    @SuppressWarnings("unchecked")
    public void startServer() throws Exception {
        StandIn.start();
        Map<String, Object> seed = (Map<String, Object>) field("seed").get(StandIn.server);
        release = (Map<String, Object>) seed.get("release");
        announcement = (Map<String, Object>) seed.get("appAnnouncement");
        savedRelease.putAll(release);
        savedAnnouncement.putAll(announcement);
        savedSha = (String) field("apkSha256").get(StandIn.server);
    }

    @After
    public void restoreServer() throws Exception {
        StandIn.start();
        release.putAll(savedRelease);
        announcement.putAll(savedAnnouncement);
        field("apkSha256").set(StandIn.server, savedSha);
    }

    static Field field(String name) throws Exception {
        Field field = StandInServer.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Starts the app and accepts the privacy consent, which starts the update and announcement checks. */
    static MainActivity startAndAccept() {
        // After setup, the consent dialog is the latest dialog, so its accept button is found
        // there.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "\u540c\u610f\u5e76\u7ee7\u7eed");
        return activity;
    }

    /** The latest showing dialog that holds text, or null. */
    static Dialog shown(String text) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // The search runs newest first and skips dismissed dialogs, so a dialog opened again is
        // returned as the new instance rather than a closed one.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing() && !find(dialogs.get(i).getWindow().getDecorView(), text).isEmpty()) return dialogs.get(i);
        }
        return null;
    }

    static Dialog waitForDialog(String text) throws Exception {
        // The loop idles the main looper, checks, then sleeps 20 ms; once 20 seconds pass, the
        // assert fails with the text it was waiting for.
        for (long end = System.currentTimeMillis() + 20000; ; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
            if (shown(text) != null) return shown(text);
            assertTrue("no dialog with " + text, System.currentTimeMillis() < end);
        }
    }

    /** Waits until the app's network checks have ended and their results are shown. */
    static void settle(MainActivity activity) throws Exception {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) activity.apiClient.executor;
        while (pool.getCompletedTaskCount() < pool.getTaskCount()) Thread.sleep(20);
        // get blocks until an empty task on listExecutor has run, and the main looper is then
        // idled so results posted by that work are shown.
        activity.apiClient.listExecutor.submit(() -> { }).get();
        ShadowLooper.idleMainLooper();
    }

    /** Opens a row of the main "⋯" menu. */
    static void menu(MainActivity activity, String row) {
        click(root(activity), "\u22ef");
        // The menu rows live in a popup window, so the row is looked up in the latest popup's
        // content view.
        click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), row);
    }

    /** Clicks the agreement link named link in a text under root, as a tap on it does. */
    static void clickLink(View root, String link) {
        if (root instanceof TextView && ((TextView) root).getText() instanceof Spanned) {
            Spanned text = (Spanned) ((TextView) root).getText();
            int at = text.toString().indexOf(link);
            if (at >= 0) {
                // Calls the span directly, as a tap would. The span is the one covering the link's
                // first character, and indexing [0] throws if no ClickableSpan is there.
                text.getSpans(at, at + 1, ClickableSpan.class)[0].onClick(root);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) clickLink(((ViewGroup) root).getChildAt(i), link);
        }
    }

    static String raw(int id) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(id)) {
            // The text is trimmed so it can be compared exactly with the text a dialog shows.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
    }

    static String sha256(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Each byte becomes two lowercase hex digits, giving 64 characters for the 32-byte digest,
        // the same form as the stored checksum it is compared with.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    @Test
    public void updateFoundAtStartIsDownloadedVerifiedAndHandedToTheInstaller() throws Exception {
        MainActivity activity = startAndAccept();
        Dialog dialog = waitForDialog(NEW_VERSION);
        assertEquals(1, find(dialog.getWindow().getDecorView(),
                "\u65b0\u589e\u793e\u533a\u540c\u57ce\u52a8\u6001\n\u4fee\u590d\u65e5\u8bb0\u56fe\u7247\u5076\u5c14\u4e0d\u663e\u793a\u7684\u95ee\u9898").size());
        // The update offer can be dismissed before a download starts, but not while it runs.
        assertTrue(shadowOf(dialog).isCancelable());

        find(dialog.getWindow().getDecorView(), UPDATE).get(0).performClick();
        TextView progress = find(dialog.getWindow().getDecorView(), "\u6b63\u5728\u4e0b\u8f7d\u66f4\u65b0\u2026 0%").get(0);
        assertFalse(shadowOf(dialog).isCancelable());
        // Runs what the download posts one by one, keeping each progress text
        ArrayList<String> texts = new ArrayList<>();
        for (long end = System.currentTimeMillis() + 20000; activity.isLoading; ) {
            // Running one task at a time rather than idling the whole queue lets each progress
            // text be recorded before the next post overwrites it. The loop sleeps when the queue
            // is empty so the download thread can post.
            if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(10); else shadowOf(Looper.getMainLooper()).runOneTask();
            texts.add(progress.getText().toString());
            assertTrue(System.currentTimeMillis() < end);
        }
        assertTrue(texts.toString(), texts.contains("\u6b63\u5728\u4e0b\u8f7d\u66f4\u65b0\u2026 100%"));
        assertEquals("\u66f4\u65b0\u5305\u5df2\u4e0b\u8f7d\u5e76\u901a\u8fc7\u6821\u9a8c", progress.getText().toString());

        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://com.xunbei.mgprj.updates/catdogpan-update.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer gets read permission on the content URI, and the bytes it would read hash
        // to the server's checksum.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = activity.getContentResolver().openInputStream(install.getData())) {
            assertEquals(savedSha, sha256(in.readAllBytes()));
        }
        // Once the download is verified, no partial file is left behind.
        assertFalse(new File(activity.getCacheDir(), "app-updates/catdogpan-update.apk.part").exists());
        // The install button opens the installer again
        click(dialog.getWindow().getDecorView(), "\u5b89\u88c5\u66f4\u65b0");
        assertEquals(install.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void forcedUpdateBlocksUseUntilUpdatedOrExit() throws Exception {
        release.put("forceUpdate", true);
        MainActivity activity = startAndAccept();
        Dialog dialog = waitForDialog(NEW_VERSION);
        // A forced update offers no way to put it off: there is no later button, and Back leaves
        // the dialog showing.
        assertTrue(find(dialog.getWindow().getDecorView(), LATER).isEmpty());
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(dialog.isShowing());
        // The forced requirement is stored in preferences with the version code and checksum, so
        // it survives without the server.
        assertEquals(2, activity.getSharedPreferences("app_update", 0).getInt("required_version_code", 0));
        assertEquals(savedSha, activity.getSharedPreferences("app_update", 0).getString("required_apk_sha256", ""));

        click(dialog.getWindow().getDecorView(), EXIT);
        assertTrue(activity.isFinishing());

        // Started again with no server to reach, the stored forced update still blocks
        System.setProperty("app.server", "https://localhost:1");
        Robolectric.buildActivity(MainActivity.class).setup();
        Dialog again = shown(NEW_VERSION);
        assertFalse(shadowOf(again).isCancelable());
        assertEquals(1, find(again.getWindow().getDecorView(), EXIT).size());
    }

    @Test
    public void wrongChecksumOrPlainHttpAddressIsRefusedWithItsMessage() throws Exception {
        // The checksum now belongs to different bytes, so the downloaded file fails verification.
        field("apkSha256").set(StandIn.server, sha256(new byte[]{1}));
        MainActivity activity = startAndAccept();
        Dialog dialog = waitForDialog(NEW_VERSION);
        click(dialog.getWindow().getDecorView(), UPDATE);
        for (long end = System.currentTimeMillis() + 20000; activity.isLoading; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
            assertTrue(System.currentTimeMillis() < end);
        }
        assertEquals("\u66f4\u65b0\u5305\u5b89\u5168\u6821\u9a8c\u672a\u901a\u8fc7", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        File dir = new File(activity.getCacheDir(), "app-updates");
        // After the failed check, both the finished file and the partial file are deleted.
        assertFalse(new File(dir, "catdogpan-update.apk").exists());
        assertFalse(new File(dir, "catdogpan-update.apk.part").exists());
        // The buttons are back for another try, and a normal update can be put off again
        assertEquals(View.VISIBLE, ((View) find(dialog.getWindow().getDecorView(), UPDATE).get(0).getParent()).getVisibility());
        assertTrue(shadowOf(dialog).isCancelable());

        // Only an https address is downloaded: here a stored forced update with a plain http one
        activity.getSharedPreferences("app_update", 0).edit().putInt("required_version_code", 2).putString("required_version_name", "1.1")
                .putString("required_download_url", "http://localhost:1/update.apk").commit();
        MainActivity plain = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(shown(NEW_VERSION).getWindow().getDecorView(), UPDATE);
        assertEquals("\u66f4\u65b0\u5305\u5730\u5740\u6682\u4e0d\u53ef\u7528", ShadowToast.getTextOfLatestToast());
        assertFalse(plain.isLoading);
    }

    @Test
    public void onlyANewerVersionCodeIsAnUpdate() throws Exception {
        // A release code of 1 is not newer than the app's own, so no update dialog shows and the
        // announcement shows straight away.
        release.put("versionCode", 1);
        MainActivity activity = startAndAccept();
        // With no update, the announcement that the same start fetches shows at once
        waitForDialog(NOTICE);
        assertNull(shown(NEW_VERSION));
        assertFalse(activity.checkingUpdate);
    }

    @Test
    public void latestAnnouncementFromTheMenuAndTheAutomaticOneAfterTheUpdateDialog() throws Exception {
        MainActivity activity = startAndAccept();
        Dialog update = waitForDialog(NEW_VERSION);
        // settle lets the announcement fetch finish first, so its absence shows it is held back
        // while the update dialog is open and appears only after that dialog is put off.
        settle(activity);
        assertNull(shown(NOTICE));
        click(update.getWindow().getDecorView(), LATER);
        Dialog notice = waitForDialog(NOTICE);
        assertEquals(1, find(notice.getWindow().getDecorView(),
                "\u5929\u6c14\u8f6c\u51b7\uff0c\u8bb0\u5f97\u7ed9\u6bdb\u5b69\u5b50\u505a\u597d\u4fdd\u6696\uff0c\u7eff\u690d\u6ce8\u610f\u51cf\u5c11\u6d47\u6c34\u3002").size());
        click(notice.getWindow().getDecorView(), NOTICE_OK);
        assertFalse(notice.isShowing());

        // Already seen, the menu still shows it
        menu(activity, "\u6700\u65b0\u516c\u544a");
        // The menu opens a fresh dialog even though the announcement was already acknowledged.
        assertTrue(waitForDialog(NOTICE) != notice);
    }

    @Test
    public void automaticAnnouncementShowsOncePerIdAndUpdate() throws Exception {
        release.put("versionCode", 1);
        startAndAccept();
        click(waitForDialog(NOTICE).getWindow().getDecorView(), NOTICE_OK);

        // A second start with the same announcement shows nothing once its checks have settled.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(again);
        assertNull(shown(NOTICE));

        // Changing updatedAt makes the same announcement count as new, so it shows again.
        announcement.put("updatedAt", "2026-12-02T09:00:00+08:00");
        Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForDialog(NOTICE);
    }

    @Test
    public void agreementLinksOpenTheirTextsAndAboutShowsItsDialog() throws Exception {
        // The release code is set to 1 so no update dialog interferes with the consent and About
        // dialogs.
        release.put("versionCode", 1);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        clickLink(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "\u300a\u9690\u79c1\u653f\u7b56\u300b");
        Dialog policy = ShadowDialog.getLatestDialog();
        assertEquals(1, find(policy.getWindow().getDecorView(), raw(R.raw.privacy_policy)).size());
        policy.dismiss();
        // The consent dialog stays the first shown dialog after the policy dialog is dismissed, so
        // it can still be accepted.
        click(ShadowDialog.getShownDialogs().get(0).getWindow().getDecorView(), "\u540c\u610f\u5e76\u7ee7\u7eed");
        click(waitForDialog(NOTICE).getWindow().getDecorView(), NOTICE_OK);

        menu(activity, "\u24d8  \u5173\u4e8e\u732b\u72d7\u76c6\u65e5\u8bb0");
        Dialog about = ShadowDialog.getLatestDialog();
        assertEquals(1, find(about.getWindow().getDecorView(),
                "\u7248\u672c\u53f7    V1.0.1\n\u7248\u6743\u6240\u6709  \u793a\u4f8b\u79d1\u6280\u6709\u9650\u516c\u53f8\nICP\u5907\u6848\u53f7  \u82cfICP\u5907" +
                        "00000000\u53f7-1\n\u95ee\u9898\u4e0e\u53cd\u9988\u53ef\u6dfb\u52a0\u5fae\u4fe1demo_support").size());
        // The version shown is the one the manifest gives
        assertEquals("1.0.1", activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName);
        // Each agreement link is paired with its raw text resource; the loop opens each link from
        // the About dialog, checks that the resource text is shown, and dismisses the dialog
        // before the next link.
        String[][] links = {{"\u300a\u7528\u6237\u534f\u8bae\u300b", raw(R.raw.user_agreement)}, {"\u300a\u9690\u79c1\u653f\u7b56\u300b", raw(R.raw.privacy_policy)},
                {"\u300a\u683c\u5f0f\u6761\u6b3e\u91cd\u70b9\u63d0\u9192\u300b", raw(R.raw.key_terms)}};
        for (String[] link : links) {
            clickLink(about.getWindow().getDecorView(), link[0]);
            Dialog text = ShadowDialog.getLatestDialog();
            assertEquals(link[0], 1, find(text.getWindow().getDecorView(), link[1]).size());
            text.dismiss();
        }
        click(about.getWindow().getDecorView(), "\u77e5\u9053\u4e86");
        assertFalse(about.isShowing());
    }
}
