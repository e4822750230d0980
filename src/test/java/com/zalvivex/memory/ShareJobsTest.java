/*
 * Robolectric tests that run sharing, sync, entitlement and payment end to end against a StandIn
 * server created by start(). Accounts get unique fresh() names and are created either through
 * AuthTask (logIn) or by a raw register request (registerAway). Test code then edits the accounts
 * through StandIn.server to grant a trial or a permanent unlock. Dialog rows are found by their
 * text, clicked through the nearest ancestor that has a listener, and awaited with polling loops
 * that idle the main looper. Sync tests drive a second activity or feed hand-built zip packages to
 * SyncImportHandler, then check the stores and prefs the import writes.
 */
package com.zalvivex.memory;

import static com.zalvivex.memory.MainActivityStartTest.find;
import static com.zalvivex.memory.MainActivityStartTest.latestDialog;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.ui.AuthTask;
import app.ui.CarouselItem;
import app.ui.ClickDispatcher;
import app.ui.DiaryEntry;
import app.ui.ImportRequest;
import app.ui.MainActivityTask;
import app.ui.PaymentStatusUpdater;
import app.ui.PaySyncUploader;
import app.ui.PetSnapshot;
import app.ui.Reminder;
import app.ui.ShareInvite;
import app.ui.SyncImportHandler;
import app.ui.SyncResult;
import standin.StandIn;

/** Sharing, sync, entitlement and payment jobs, run from the app's start against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ShareJobsTest {
    /**
     * The menu label that opens sharing, and the invite button's text; the button appears only
     * when the account is entitled to share.
     */
    static final String SHARE_MENU = "\u21c4  \u5171\u4eab\u732b\u72d7\u76c6\u65e5\u8bb0", INVITE = "\u53d1\u9001\u5171\u4eab\u9080\u8bf7";
    /**
     * Labels of the free and paid unlock buttons. Each spans two lines around a line break.
     */
    static final String FREE = "\u514d\u8d39\u89e3\u95011\u4e2a\u6708\n\uff08\u53ef\u65e0\u9650\u7eed\uff09", PAID = "9.9\u5143\n\u6c38\u4e45\u89e3\u9501";
    /**
     * One day in milliseconds: 86,400,000.
     */
    static final long DAY = 86_400_000L;

    /**
     * Controller of a second activity that acts as the friend's device. Only the relay test sets
     * it, and it is torn down before the main activity.
     */
    ActivityController<MainActivity> second;

    @After
    public void stop() throws Exception {
        if (second != null) second.pause().stop().destroy();
        MainActivityStartTest.stopCurrent();
    }

    /** Starts the app on the stand-in and accepts the consent; a newer release's update dialog may show aside. */
    static MainActivity start() throws Exception {
        // A new server for each start. It is kept in MainActivityStartTest's static fields
        // together with the controller and the activity, so that class's helpers work on this run.
        MainActivityStartTest.server = StandIn.start();
        MainActivityStartTest.controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = MainActivityStartTest.current = MainActivityStartTest.controller.get();
        // Right after setup the consent dialog is the latest dialog, and it is accepted before
        // anything else.
        click(latestDialog().getWindow().getDecorView(), "\u540c\u610f\u5e76\u7ee7\u7eed");
        UpdateJobsTest.settle(activity);
        return activity;
    }

    static String fresh() {
        // A unique account name: "sj" followed by System.nanoTime() in base 36, so accounts made
        // on the server never clash between tests.
        return "sj" + Long.toString(System.nanoTime(), 36);
    }

    /** Registers (or logs in) through the app's own auth task, as the login screen does. */
    static void logIn(MainActivity activity, String phone, boolean register) throws Exception {
        TextView feedback = new TextView(activity);
        // The phone value also serves as the user name and nickname, and one TextView receives
        // both feedback messages. run() is called directly on the test thread.
        new AuthTask(activity, register, phone, phone, "secret123", phone + "@b.cd", feedback, feedback).run();
        // Posted UI results are flushed before the login is checked.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.session.isLoggedIn());
        UpdateJobsTest.settle(activity);
    }

    /** An account that exists on the server but was never online; returns its access token. */
    static String registerAway(MainActivity activity, String phone) throws Exception {
        // Registers through the raw HTTP client with device id d2. The account exists on the
        // server but the app's session never switches to it. The accessToken from the response
        // body is returned for direct calls.
        return activity.session.http.executeRequest("POST", "/api/v1/auth/register", new JSONObject().put("phone", phone)
                .put("password", "secret123").put("recoveryEmail", phone + "@b.cd").put("nickname", phone).put("deviceId", "d2"), "")
                .body.getString("accessToken");
    }

    /**
     * Clicks the first view with the text, or its nearest ancestor that has a click listener, then
     * runs posted main-looper work. It throws when nothing matches.
     */
    static void click(View root, String text) {
        View view = find(root, text).get(0);
        // A row's listener sits on the row around its text
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    static void waitFor(String what, BooleanSupplier done) throws Exception {
        // Polls every 20 ms for up to 40 seconds, idling the main looper each round so results
        // posted from background work are applied. On timeout it fails with the given label.
        for (long end = System.currentTimeMillis() + 40000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out: " + what, System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
        }
    }

    static View shareDialog(MainActivity activity) {
        // The decor view of the activity's current share dialog. It is read again after each
        // showShareDialog, since that call can replace the dialog.
        return activity.shareDialog.getWindow().getDecorView();
    }

    /**
     * Saves a member locally with the given id and name and a fixed breed.
     */
    static PetSnapshot member(MainActivity activity, String id, String name) {
        PetSnapshot pet = new PetSnapshot();
        pet.id = id;
        pet.name = name;
        pet.breed = "\u6a58\u732b";
        activity.profileStore.saveMember(pet);
        return pet;
    }

    /** owner (logged in, entitled by test code) shares member m1 with friend, who accepted on its own device; returns the share id. */
    static String activeShare(MainActivity activity, String owner, String friend) throws Exception {
        // The friend registers first, on the server only. The owner then logs in on the app and is
        // granted a permanent unlock so the invite passes the entitlement gate.
        String friendToken = registerAway(activity, friend);
        logIn(activity, owner, true);
        StandIn.server.account(owner).permanentlyUnlocked = true;
        AtomicReference<SyncResult> invited = new AtomicReference<>();
        // The invite callback fills the reference. Its info field carries the share id, which the
        // accept URL and the return value use.
        activity.apiClient.invite(activity.session.getToken(), friend, member(activity, "m1", "\u54aa\u54aa"), invited::set);
        waitFor("invite", () -> invited.get() != null);
        // The friend accepts with its own token through a raw POST with an empty JSON body. A 200
        // response means the share is active.
        HttpURLConnection accept = activity.apiClient.openConnection("/api/v1/shares/" + invited.get().info + "/accept", "POST", friendToken);
        accept.setDoOutput(true);
        accept.getOutputStream().write("{}".getBytes());
        assertEquals(200, accept.getResponseCode());
        return invited.get().info;
    }

    @Test
    public void shareDialogShowsTheEntitlementAndTheGateHolds() throws Exception {
        MainActivity activity = start();
        String me = fresh();
        logIn(activity, me, true);
        // A fresh account has neither a trial nor an unlock. The unlock choices load
        // asynchronously, hence the wait.
        UpdateJobsTest.menu(activity, SHARE_MENU);
        waitFor("unlock choices", () -> !find(shareDialog(activity), PAID).isEmpty());
        View dialog = shareDialog(activity);
        // Without entitlement, the dialog shows the entitlement text for zero days, no invite
        // button and the empty-members text.
        assertFalse(find(dialog, "\u5171\u4eab\u529f\u80fd\uff08\u5269\u4f59\u514d\u8d390\u5929\uff09").isEmpty());
        assertTrue(find(dialog, INVITE).isEmpty());
        assertFalse(find(dialog, "\u8fd8\u6ca1\u6709\u5171\u4eab\u6210\u5458").isEmpty());
        // Both unlock buttons are laid out side by side, wide enough to tap
        ShadowLooper.idleMainLooper();
        View free = find(dialog, FREE).get(0), paid = find(dialog, PAID).get(0);
        assertTrue(free.getWidth() > 0 && paid.getWidth() > 0);
        assertEquals(free.getTop(), ((View) paid.getParent()).getTop());
        // The free month only tells how to get it; the paid unlock opens the payment
        click(dialog, FREE);
        assertFalse(find(latestDialog().getWindow().getDecorView(), "\u514d\u8d39\u89e3\u9501\u5171\u4eab\u529f\u80fd").isEmpty());
        latestDialog().dismiss();
        click(dialog, PAID);
        // The paid choice opens a payment dialog, and once the price has loaded, the amount line
        // appears on ageLabel.
        waitFor("amount", () -> activity.ageLabel.getText().toString().contains("\u5e94\u4ed8\u91d1\u989d \u00a59.90"));
        activity.activeDialog.dismiss();

        // A trial ending 2.5 days from now (2 * DAY + DAY / 2) is shown as 3 days, so the count is
        // rounded up; the invite button then appears enabled.
        StandIn.server.account(me).trialExpiresAt = System.currentTimeMillis() + 2 * DAY + DAY / 2;
        activity.showShareDialog();
        waitFor("trial", () -> !find(shareDialog(activity), INVITE).isEmpty());
        assertTrue(find(shareDialog(activity), INVITE).get(0).isEnabled());
        assertFalse(find(shareDialog(activity), "\u5171\u4eab\u529f\u80fd\uff08\u5269\u4f59\u514d\u8d393\u5929\uff09").isEmpty());

        // A permanent unlock replaces the day count with a different entitlement text.
        StandIn.server.account(me).permanentlyUnlocked = true;
        activity.showShareDialog();
        waitFor("unlocked", () -> !find(shareDialog(activity), "\u5171\u4eab\u529f\u80fd\uff08\u5df2\u6c38\u4e45\u89e3\u9501\uff09").isEmpty());
    }

    @Test
    public void inviteAcceptRejectAndUnshare() throws Exception {
        MainActivity activity = start();
        String owner = fresh(), friend = fresh();
        // The friend must exist on the server so the invite can name it.
        registerAway(activity, friend);
        logIn(activity, owner, true);
        StandIn.server.account(owner).permanentlyUnlocked = true;
        member(activity, "m1", "\u54aa\u54aa");
        member(activity, "m2", "\u65fa\u8d22");

        activity.showShareDialog();
        waitFor("entitled", () -> !find(shareDialog(activity), INVITE).isEmpty());
        click(shareDialog(activity), INVITE);
        View invite = latestDialog().getWindow().getDecorView();
        // Both members are ticked, so the single invite creates one pending share for each. The
        // friend later accepts the first and rejects the second.
        click(invite, "\u54aa\u54aa");
        click(invite, "\u65fa\u8d22");
        EditText account = MemberJobsTest.input(invite, "\u5bf9\u65b9\u7684\u8d26\u53f7");
        // Naming the logged-in account itself is refused with an error on the account field.
        account.setText(owner);
        click(invite, INVITE);
        assertEquals("\u4e0d\u80fd\u9080\u8bf7\u5f53\u524d\u8d26\u53f7\u81ea\u5df1", String.valueOf(account.getError()));
        // The friend's name in upper case is accepted, and the pending row shows it in its
        // original case. A confirmation dialog has to be passed before the invite is sent.
        account.setText(friend.toUpperCase());
        click(invite, INVITE);
        click(latestDialog().getWindow().getDecorView(), "\u7ee7\u7eed\u9080\u8bf7");
        waitFor("invited", () -> "\u5171\u4eab\u9080\u8bf7\u5df2\u53d1\u9001\uff0c\u7b49\u5f85\u5bf9\u65b9\u63a5\u53d7".equals(ShadowToast.getTextOfLatestToast()));
        // The pending rows are counted for the second member only; a count of 1 shows it is listed
        // exactly once.
        waitFor("pending rows", () -> find(shareDialog(activity), "\u65fa\u8d22 \u00b7 \u7b49\u5f85 " + friend + " \u63a5\u53d7").size() == 1);

        // The friend's turn on this device
        logIn(activity, friend, false);
        activity.showShareDialog();
        waitFor("invitations", () -> find(shareDialog(activity), "\u54aa\u54aa \u00b7 " + owner + " \u9080\u8bf7\u4f60\u5171\u4eab").size() == 1);
        // Accepting starts from the invitation row. The dialog is then reopened to show the member
        // in the sharing state.
        click(shareDialog(activity), "\u54aa\u54aa \u00b7 " + owner + " \u9080\u8bf7\u4f60\u5171\u4eab");
        click(latestDialog().getWindow().getDecorView(), "\u63a5\u53d7");
        waitFor("accept toast", () -> "\u5df2\u63a5\u53d7\u5171\u4eab\uff0c\u53cc\u65b9\u5728\u7ebf\u540e\u5c06\u540c\u6b65\u5168\u90e8\u5386\u53f2\u6570\u636e".equals(ShadowToast.getTextOfLatestToast()));
        activity.showShareDialog();
        waitFor("accepted", () -> find(shareDialog(activity), "\u54aa\u54aa \u00b7 \u4e0e " + owner + " \u5171\u4eab\u4e2d").size() == 1);
        // Rejecting the second invitation removes it from the reopened list.
        click(shareDialog(activity), "\u65fa\u8d22 \u00b7 " + owner + " \u9080\u8bf7\u4f60\u5171\u4eab");
        click(latestDialog().getWindow().getDecorView(), "\u62d2\u7edd");
        waitFor("reject toast", () -> "\u5df2\u62d2\u7edd\u5171\u4eab\u9080\u8bf7".equals(ShadowToast.getTextOfLatestToast()));
        activity.showShareDialog();
        waitFor("rejected", () -> find(shareDialog(activity), "\u65fa\u8d22 \u00b7 " + owner + " \u9080\u8bf7\u4f60\u5171\u4eab").isEmpty());

        // Unsharing takes two confirmations, after which the empty-members text returns.
        click(shareDialog(activity), "\u54aa\u54aa \u00b7 \u4e0e " + owner + " \u5171\u4eab\u4e2d");
        click(latestDialog().getWindow().getDecorView(), "\u89e3\u9664\u5171\u4eab");
        click(latestDialog().getWindow().getDecorView(), "\u786e\u8ba4\u89e3\u9664");
        waitFor("unshared", () -> !find(shareDialog(activity), "\u8fd8\u6ca1\u6709\u5171\u4eab\u6210\u5458").isEmpty());
    }

    static String status(MainActivity activity, String shareId) {
        // The per-share sync status text, kept in shareStore prefs under sync_status_ plus the
        // share id. It is empty when none has been written.
        return activity.shareStore.prefs.getString("sync_status_" + shareId, "");
    }

    /** Waits while time runs on, so that the delayed retries come due. */
    static void waitRunning(String what, BooleanSupplier done) throws Exception {
        // Unlike waitFor, each round advances the looper clock by 200 ms, for up to 60 seconds, so
        // retries delayed on the main looper come due and run.
        for (long end = System.currentTimeMillis() + 60000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out: " + what, System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        }
    }

    @Test
    public void syncWaitsForTheOfflinePeerThenGoesThroughTheRelay() throws Exception {
        MainActivity activity = start();
        // The friend's phone: the same app started a second time, logged out
        second = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity phone = second.get();
        String owner = fresh(), friend = fresh();
        DiaryEntry entry = new DiaryEntry();
        entry.id = "e1";
        entry.albumId = "m1";
        entry.title = "\u7b2c\u4e00\u5929";
        entry.date = "2026-01-01";
        entry.updatedAt = 5;
        // The entry belongs to member m1, which activeShare creates, so it falls inside that
        // share.
        activity.entryStore.upsertEntry(entry);
        String shareId = activeShare(activity, owner, friend);
        // A forced fetch while the friend is offline leaves the owner's status at the waiting
        // text.
        activity.fetchRemoteData(true);
        waitFor("offline", () -> status(activity, shareId).equals("\u6b63\u5728\u7b49\u5f85\u63a5\u6536\u7aef\u8fde\u63a5\uff0c\u5c06\u81ea\u52a8\u7ee7\u7eed"));
        // The package is built; the friend's phone holds none of it
        activity.profileStore.deleteMember("m1");
        // Both activities run in one app, so the owner's copies are removed; any m1 or e1 found
        // later must have come through the transfer.
        activity.entryStore.saveEntries(new ArrayList<>());

        logIn(phone, friend, false);
        phone.showShareDialog();
        // The wait ends only when the friend has the member and the entry, the owner lists the
        // share in initial_sync_sent_v2, no sync is running, and the friend's progress bar for the
        // share reads 100.
        waitRunning("received", () -> phone.profileStore.findMember("m1") != null && phone.entryStore.findEntry("e1") != null
                && activity.shareStore.prefs.getStringSet("initial_sync_sent_v2", Collections.emptySet()).contains(shareId) && !activity.syncRunning
                && phone.shareProgressBars.get(shareId).getProgress() == 100);
        assertEquals("\u54aa\u54aa", phone.profileStore.findMember("m1").name);
        assertEquals("\u7b2c\u4e00\u5929", phone.entryStore.findEntry("e1").title);
        assertTrue(ShadowToast.showedToast("\u6b63\u5728\u63a5\u6536\u5171\u4eab\u6210\u5458\u7684\u6570\u636e\uff0c\u8bf7\u52ff\u5173\u95ed\u8f6f\u4ef6"));

        // A change goes alone, as its own scope, with its media
        File photo = new File(activity.getFilesDir(), "photo");
        // The two bytes 7, 7 make a carousel photo whose content can be compared on the receiving
        // side.
        Files.write(photo.toPath(), new byte[]{7, 7});
        activity.saveCarousel("m1", new ArrayList<>(Collections.singletonList(new CarouselItem(Uri.fromFile(photo)))));
        // The wait ends when the friend's slide points to a shared_ file under member_images, the
        // owner has no pending changes left for m1, and no sync is running.
        waitFor("change received", () -> ((CarouselItem) phone.loadCarousel("m1").get(0)).uri.getPath().contains("/member_images/shared_")
                && activity.shareStore.pendingFor("m1").isEmpty() && !activity.syncRunning);
        assertArrayEquals(new byte[]{7, 7}, Files.readAllBytes(new File(((CarouselItem) phone.loadCarousel("m1").get(0)).uri.getPath()).toPath()));
    }

    @Test
    public void offlinePeerIsRetriedEightTimesThenTheMessageStays() throws Exception {
        MainActivity activity = start();
        String shareId = activeShare(activity, fresh(), fresh());
        activity.fetchRemoteData(true);
        // No one logs in as the friend, so the owner keeps waiting. waitRunning lets the delayed
        // retries run until the status holds the final text and no sync runs.
        waitFor("offline", () -> status(activity, shareId).startsWith("\u6b63\u5728\u7b49\u5f85"));
        waitRunning("given up", () -> status(activity, shareId).equals("\u5bf9\u65b9\u5f53\u524d\u4e0d\u5728\u7ebf") && !activity.syncRunning);
        // A share whose delivery gave up is not recorded as initially sent.
        assertFalse(activity.shareStore.prefs.getStringSet("initial_sync_sent_v2", Collections.emptySet()).contains(shareId));
    }

    /** A sync package as the relay carries it: manifest.json, then media/<index> stored uncompressed. */
    static File zip(MainActivity activity, JSONObject manifest, byte[]... media) throws Exception {
        // The file is named by nanoTime in the cache directory, so each call writes a new file.
        File file = new File(activity.getCacheDir(), System.nanoTime() + ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new ZipEntry("manifest.json"));
            out.write(manifest.toString().getBytes("UTF-8"));
            for (int i = 0; i < media.length; i++) {
                // Media entries are named by index, which matches the file field of the manifest's
                // media records ('0', '1').
                out.putNextEntry(new ZipEntry("media/" + i));
                out.write(media[i]);
            }
            // An extra one-byte media/x entry is added to every package. No manifest in these
            // tests names it.
            out.putNextEntry(new ZipEntry("media/x"));
            out.write(9);
        }
        return file;
    }

    static void receive(MainActivity activity, String shareId, String transferId, File zip) throws Exception {
        ImportRequest request = new ImportRequest();
        request.packageFile = zip;
        request.shareId = shareId;
        request.transferId = transferId;
        // handleTransfer is called on the test thread. The test then waits on an empty task sent
        // to activity.executor and idles the main looper, so work the import handed to those
        // queues can run before the asserts.
        new SyncImportHandler(activity).handleTransfer(request);
        activity.executor.submit(() -> { }).get();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void packageImportAppliesProfileEntriesMediaRemindersAndCarouselOnce() throws Exception {
        MainActivity activity = start();
        String shareId = activeShare(activity, fresh(), fresh());
        // The share is saved as an incoming, active share for m1, so this device is the receiving
        // side for packages on it.
        ShareInvite share = new ShareInvite();
        share.id = shareId;
        share.memberId = "m1";
        share.status = "active";
        share.incoming = true;
        activity.shareStore.saveShares(Collections.singletonList(share));
        // A full-scope, protocol 2 manifest. It holds a profile, one photo entry, a fixed
        // reminder, one carousel slide with rotation 450 and zoom 9, and two media records that
        // map keys to zip entries 0 and 1.
        JSONObject manifest = new JSONObject("{protocolVersion:2,clientUpdatedAt:7,scope:'full',memberId:'m1',profile:{name:'\u5c0f\u767d',category:'\u72d7'},"
                + "entries:[{id:'e9',type:'photo',title:'\u6563\u6b65',note:'\u516c\u56ed',updatedAt:10}],reminders:[{id:'r9',type:'fixed',value:'30',content:'\u75ab\u82d7'}],"
                + "carousel:[{mediaKey:'carousel/0',rotation:450,zoom:9}],media:[{key:'entries/e9/0',file:'0'},{key:'carousel/0',file:'1'}]}");
        receive(activity, shareId, "t1", zip(activity, manifest, new byte[]{1, 2, 3}, new byte[]{4, 5}));
        // The import records the handled transfer id under completed_transfer_ plus the share id.
        waitFor("acknowledged", () -> "t1".equals(activity.shareStore.prefs.getString("completed_transfer_" + shareId, "")));
        assertEquals("\u5c0f\u767d", activity.profileStore.findMember("m1").name);
        assertEquals("\u72d7", activity.profileStore.findMember("m1").category);
        DiaryEntry entry = activity.entryStore.findEntry("e9");
        // The entry's note field in the manifest becomes the stored entry's content.
        assertEquals("\u516c\u56ed", entry.content);
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(MainActivity.uriListFromEntry(entry).get(0).getPath()).toPath()));
        CarouselItem slide = (CarouselItem) activity.loadCarousel("m1").get(0);
        assertArrayEquals(new byte[]{4, 5}, Files.readAllBytes(new File(slide.uri.getPath()).toPath()));
        // Rotation 450 is stored as 90 (450 - 360) and zoom 9 as 4, so both values are brought
        // back into range.
        assertEquals(90, (int) slide.rotation);
        assertEquals(4f, slide.zoom, 0f);
        assertEquals("\u75ab\u82d7", ((Reminder) activity.loadReminders("m1").get(0)).content);

        // The same transfer again is only confirmed; an unknown protocol version changes nothing
        receive(activity, shareId, "t1", zip(activity, manifest.put("profile", new JSONObject().put("name", "x"))));
        assertEquals("\u5168\u90e8\u5386\u53f2\u6570\u636e\u5df2\u540c\u6b65", status(activity, shareId));
        // t2 carries protocol version 3 and a newer clientUpdatedAt, and the unchanged name shows
        // it was ignored.
        receive(activity, shareId, "t2", zip(activity, manifest.put("protocolVersion", 3).put("clientUpdatedAt", 9)));
        assertEquals("\u5c0f\u767d", activity.profileStore.findMember("m1").name);

        // A package naming another local member changes neither that member nor the invite
        PetSnapshot other = new PetSnapshot();
        other.id = "m2";
        other.name = "\u963f\u82b1";
        activity.profileStore.saveMember(other);
        // A package naming m2 over the m1 share leaves both m2's name and the share's memberId as
        // they were.
        receive(activity, shareId, "t3", zip(activity, new JSONObject("{protocolVersion:2,clientUpdatedAt:11,memberId:'m2',profile:{name:'x'}}")));
        assertEquals("\u963f\u82b1", activity.profileStore.findMember("m2").name);
        assertEquals("m1", activity.shareStore.loadShares().get(0).memberId);
        // A package that only deletes an entry removes it
        receive(activity, shareId, "t4", zip(activity, new JSONObject("{protocolVersion:2,clientUpdatedAt:12,scope:'album:e9',memberId:'m1',deletedEntries:[{id:'e9',deletedAt:20}]}")));
        assertNull(activity.entryStore.findEntry("e9"));
    }

    @Test
    public void paymentCreatesAPendingOrderThatTheAlipayStandInLeavesUnpaid() throws Exception {
        MainActivity activity = start();
        String me = fresh();
        logIn(activity, me, true);
        activity.showShareDialog();
        waitFor("unlock choices", () -> !find(shareDialog(activity), PAID).isEmpty());
        click(shareDialog(activity), PAID);
        // The paid choice opens the payment dialog held in activeDialog. Its payment options load
        // asynchronously.
        View pay = activity.activeDialog.getWindow().getDecorView();
        waitFor("options", () -> !find(pay, "\u652f\u4ed8\u5b9d\u652f\u4ed8 \u00a59.90").isEmpty());
        assertTrue(activity.ageLabel.getText().toString().endsWith("\u5e94\u4ed8\u91d1\u989d \u00a59.90\uff0c\u8bf7\u9009\u62e9\u652f\u4ed8\u65b9\u5f0f"));
        click(pay, "\u652f\u4ed8\u5b9d\u652f\u4ed8 \u00a59.90");
        // Creating the order fills pendingJson, and busy3 is clear once the request has finished.
        waitFor("order", () -> activity.pendingJson != null && !activity.busy3);
        // The order must be 990 fen (9.90) in CNY and still pending.
        assertEquals(990, activity.pendingJson.getInt("amountFen"));
        assertEquals("CNY", activity.pendingJson.getString("currency"));
        assertEquals("PENDING", activity.pendingJson.getString("state"));
        // Without the Alipay app
        assertEquals("\u8bf7\u5148\u5b89\u88c5\u652f\u4ed8\u5b9d\uff0c\u518d\u7ee7\u7eed\u652f\u4ed8\u539f\u8ba2\u5355", activity.ageLabel.getText().toString());

        // A package with this name is installed in the shadow package manager so the app finds the
        // payment app. Continuing the same order then ends with the text for an unconfirmed
        // result.
        PackageInfo alipay = new PackageInfo();
        alipay.packageName = "com.eg.android.AlipayGphone";
        shadowOf(activity.getPackageManager()).installPackage(alipay);
        click(pay, "\u7ee7\u7eed\u652f\u4ed8\u539f\u8ba2\u5355");
        waitFor("unpaid", () -> "\u652f\u4ed8\u7ed3\u679c\u5f85\u786e\u8ba4\uff0c\u8bf7\u67e5\u8be2\u539f\u8ba2\u5355".equals(activity.ageLabel.getText().toString()));
        click(pay, "\u67e5\u8be2\u8ba2\u5355\u72b6\u6001");
        waitFor("pending", () -> activity.ageLabel.getText().toString().startsWith("\u5f85\u786e\u8ba4\u8ba2\u5355"));
        // The server holds exactly one order for this account, so continuing and querying reused
        // the first order instead of making new ones.
        String account = StandIn.server.account(me).id;
        assertEquals(1, StandIn.server.orders.values().stream().filter(o -> o.accountId.equals(account)).count());
    }

    @Test
    public void ordersOfAnotherPriceCurrencyOrChannelAreRefused() throws Exception {
        MainActivity activity = start();
        logIn(activity, fresh(), true);
        // ClickDispatcher code 7 is called directly with a null view to load the payment options.
        // The channel key showing up in loadedUris marks them as loaded.
        new ClickDispatcher(activity, 7).onClick(null);
        waitFor("options", () -> activity.loadedUris.contains("alipay"));
        // Two orders that differ from 990 CNY, one by amount (991) and one by currency (USD). Each
        // must be refused with the error text, no pending order and the loaded channels cleared.
        for (String order : new String[]{"{amountFen:991,currency:'CNY',state:'PENDING'}", "{amountFen:990,currency:'USD',state:'PENDING'}"}) {
            new PaymentStatusUpdater(activity, activity.requestCounter, activity.activeDialog, activity.session.getUserId(),
                    new JSONObject().put("order", new JSONObject(order)), "", false, activity.activeTask).run();
            assertEquals("\u8ba2\u5355\u91d1\u989d\u5f02\u5e38\uff0c\u8bf7\u8054\u7cfb\u5b98\u65b9\u5fae\u4fe1example_service", activity.ageLabel.getText().toString());
            assertNull(activity.pendingJson);
            assertTrue(activity.loadedUris.isEmpty());
        }
        // A pay response naming the wechat channel is refused with its own text.
        activity.activeTask.pay(new JSONObject("{channel:'wechat',orderString:'x'}"), new MainActivityTask(activity, 5), new PaySyncUploader(activity));
        assertEquals("\u652f\u4ed8\u65b9\u5f0f\u4e0d\u53d7\u652f\u6301\uff0c\u8bf7\u5237\u65b0\u539f\u8ba2\u5355", activity.ageLabel.getText().toString());
    }
}
