/*
 * Exercises the diary, album and home carousel of MainActivity through its views under
 * Robolectric. Gallery picks are simulated end to end: media() registers a content uri on the
 * shadow resolver that serves PNG bytes, the MP4 header or a lazily made run of zeros, and
 * answerPicker() answers the activity's latest startActivityForResult with a ClipData of those
 * uris. Gestures are built from raw MotionEvents (touch, swipe, pinch, coords) and dispatched
 * straight to views. The tests then check what the app stored: DiaryEntry records, copied files in
 * member_images, tombstones, pending share ids and carousel items.
 */
package com.zalvivex.memory;

import static com.zalvivex.memory.MainActivityStartTest.find;
import static com.zalvivex.memory.MainActivityStartTest.root;
import static com.zalvivex.memory.MainActivityStartTest.startAccepted;
import static com.zalvivex.memory.MemberJobsTest.addMember;
import static com.zalvivex.memory.MemberJobsTest.click;
import static com.zalvivex.memory.MemberJobsTest.dialogRoot;
import static com.zalvivex.memory.MemberJobsTest.input;
import static com.zalvivex.memory.MemberJobsTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import app.ui.CarouselItem;
import app.ui.CropView;
import app.ui.DeletedEntry;
import app.ui.DiaryEntry;
import app.ui.PetSnapshot;
import app.ui.ShareInvite;

@RunWith(RobolectricTestRunner.class)
public class DiaryJobsTest {

    /** The start of a real MP4 file: its ftyp box. */
    static final byte[] MP4 = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2', 0, 0, 0, 0, 'm', 'p', '4', '2', 'i', 's', 'o', 'm'};

    static byte[] png(int color) {
        // An 8 by 6 bitmap of one solid color, encoded as PNG; the quality argument 100 has no
        // effect on PNG, which is lossless.
        Bitmap bitmap = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** A stream of length zero bytes, made as it is read. */
    static InputStream zeros(long length) {
        return new InputStream() {
            long left = length;
            // read() counts left down to zero and then returns -1; bulk reads fill at most what
            // remains, e.g. zeros(5) read with a 4-byte buffer returns 4, then 1, then -1.
            @Override public int read() { return left-- > 0 ? 0 : -1; }
            @Override public int read(byte[] b, int off, int len) {
                if (left <= 0) return -1;
                int n = (int) Math.min(len, left);
                java.util.Arrays.fill(b, off, off + n, (byte) 0);
                left -= n;
                return n;
            }
        };
    }

    /** A gallery content uri; names ending in .mp4 hold video bytes, others a PNG, unless size gives zeros. */
    static Uri media(MainActivity activity, String name, long size) {
        // The authority and path carry no meaning; only the registration below makes the uri
        // readable through the resolver.
        Uri uri = Uri.parse("content://test.gallery/media/" + name);
        // Red is 40 times the name length, so names of different lengths give different colors:
        // "a.png" has 5 characters and red 200, "bb.png" has 6 and red 240.
        byte[] bytes = name.endsWith(".mp4") ? MP4 : png(Color.rgb(40 * name.length(), 120, 200));
        // The supplier runs on each open, so every read gets a fresh stream. A positive size
        // replaces the content with that many zeros whatever the name, which lets the size-limit
        // tests present files over 100 MB without holding them in memory.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> size > 0 ? zeros(size) : new ByteArrayInputStream(bytes));
        return uri;
    }

    /** Answers the gallery request the activity made last with the given uris, as a multi-select picker does. */
    static int answerPicker(MainActivity activity, Uri... uris) throws Exception {
        // uris needs at least one element. The first goes in through newRawUri with an empty label
        // and the rest are added as items, so the result carries only ClipData and no data uri.
        ClipData clip = ClipData.newRawUri("", uris[0]);
        for (int i = 1; i < uris.length; i++) clip.addItem(new ClipData.Item(uris[i]));
        Intent result = new Intent();
        result.setClipData(clip);
        // Takes the most recent request the activity started for a result and delivers RESULT_OK
        // for that same intent, as the system does when the picker returns.
        org.robolectric.shadows.ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
        // Settled twice so the background copying of the picked media, and the updates it posts
        // back, are both done before the caller checks them.
        settle(activity);
        settle(activity);
        // The returned request code tells the caller which pick the activity had asked for.
        return request.requestCode;
    }

    static ArrayList<View> views(View root, Class<?> type) {
        ArrayList<View> found = new ArrayList<>();
        // Depth-first with each parent before its children, so get(0) is the first match in layout
        // order.
        if (type.isInstance(root)) found.add(root);
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        return found;
    }

    static void touch(View view, int action, float x, float y) {
        // A single-pointer event whose down and event times are both now. It is dispatched to the
        // view directly, so x and y are in that view's coordinates, and recycled once handled.
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    static void swipe(View view, float fromX, float toX, float y) {
        touch(view, MotionEvent.ACTION_DOWN, fromX, y);
        touch(view, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y);
        touch(view, MotionEvent.ACTION_MOVE, toX, y);
        touch(view, MotionEvent.ACTION_UP, toX, y);
        // The 600 ms idle lets whatever animation the gesture starts run to its end.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
    }

    /** Writes a memory through the editor as a user does: date, title, text and media from the picker. */
    static DiaryEntry writeMemory(MainActivity activity, String date, String title, String... names) throws Exception {
        click(root(activity), "\u270e  \u5199\u7eaa\u5ff5");
        View editor = dialogRoot();
        // The date control first shows today's date formatted with activity.timeFormat; tapping it
        // opens a DatePickerDialog.
        find(editor, activity.timeFormat.format(new java.util.Date())).get(0).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        String[] ymd = date.split("-");
        // DatePicker months are zero-based, so "2026-03-05" becomes updateDate(2026, 2, 5).
        picker.updateDate(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2]));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        input(editor, "\u6807\u9898").setText(title);
        input(editor, "\u8bb0\u4e0b\u8fd9\u4e00\u523b\u2026").setText("\u4eca\u5929\u5f88\u5f00\u5fc3");
        if (names.length > 0) {
            click(editor, "\uff0b \u7167\u7247/\u89c6\u9891");
            click(dialogRoot(), "\u4ece\u76f8\u518c\u9009\u62e9\u7167\u7247\u548c\u89c6\u9891");
            Uri[] uris = new Uri[names.length];
            // Size 0 makes each uri serve real bytes: the MP4 header for .mp4 names, a PNG
            // otherwise.
            for (int i = 0; i < names.length; i++) uris[i] = media(activity, names[i], 0);
            // Checks the editor's pick came back on request code 1201.
            assertEquals(1201, answerPicker(activity, uris));
        }
        click(editor, "\u4fdd\u5b58");
        settle(activity);
        // Returns the first stored entry with this title, so titles should differ within one test;
        // a memory that was not saved ends in an AssertionError.
        for (DiaryEntry entry : activity.entryStore.loadEntries()) if (entry.title.equals(title)) return entry;
        throw new AssertionError("not saved: " + title);
    }

    /** Clicks the view that holds the text, as a tap on a card or frame does. */
    static void clickParent(View root, String text) {
        ((View) find(root, text).get(0).getParent()).performClick();
        // Idling the main looper runs what the click posted.
        ShadowLooper.idleMainLooper();
    }

    static boolean shows(MainActivity activity, String text) {
        return shows(root(activity), text);
    }

    static boolean shows(View root, String text) {
        return !find(root, text).isEmpty();
    }

    @Test
    public void writeAMemoryWithPhotosAndAVideoAndSeeItInTheAlbum() throws Exception {
        MainActivity activity = startAccepted();
        PetSnapshot pet = addMember(activity, "\u5927\u9ec4", "\u72d7");
        DiaryEntry entry = writeMemory(activity, "2026-03-05", "\u7b2c\u4e00\u6b21\u6d17\u6fa1", "a.png", "bb.png", "clip.mp4");
        // The toast names the member the memory was saved to, and the entry's albumId is that
        // member's id.
        assertEquals("\u5df2\u4fdd\u5b58\u5230\u5927\u9ec4\u7684\u65f6\u5149\u518c", ShadowToast.getTextOfLatestToast());
        assertEquals("2026-03-05", entry.date);
        assertEquals(pet.id, entry.albumId);
        assertEquals("\u4eca\u5929\u5f88\u5f00\u5fc3", entry.content);
        ArrayList<Uri> media = MainActivity.uriListFromEntry(entry);
        assertEquals(3, media.size());
        // Every picked item is copied into the app's member_images directory rather than kept as a
        // content uri.
        for (Uri uri : media) assertEquals("member_images", new File(uri.getPath()).getParentFile().getName());
        // The third uri is the video, stored under a name starting with "video_" and exactly as
        // long as the 24-byte MP4 array, so it was copied byte for byte.
        assertTrue(media.get(2).getLastPathSegment().startsWith("video_"));
        assertEquals(MP4.length, new File(media.get(2).getPath()).length());

        click(root(activity), "\u7eaa\u5ff5");
        settle(activity);
        assertTrue(shows(activity, "\ud83d\udc3e \u7b2c\u4e00\u6b21\u6d17\u6fa1"));
        assertTrue(shows(activity, "2026\u5e743\u67085\u65e5"));
        // The two photos were decoded into their thumbnails
        int decoded = 0;
        // Counts ImageViews tagged with one of the entry's uris that hold a drawable; the video's
        // uri adds none, so the total is the two photos.
        for (View v : views(root(activity), ImageView.class)) if (media.contains(v.getTag()) && ((ImageView) v).getDrawable() != null) decoded++;
        assertEquals(2, decoded);
    }

    @Test
    public void filterTheAlbumByADateRangeAndClearIt() throws Exception {
        MainActivity activity = startAccepted();
        addMember(activity, "\u5927\u9ec4", "\u72d7");
        writeMemory(activity, "2026-01-01", "\u5143\u65e6");
        writeMemory(activity, "2026-02-10", "\u6625\u8282");
        writeMemory(activity, "2026-03-20", "\u6625\u5206");
        click(root(activity), "\u7eaa\u5ff5");
        click(root(activity), "\ud83d\udcc5 \u6309\u65e5\u671f\u8303\u56f4\u67e5\u770b");
        View dialog = dialogRoot();
        // The end is picked first; the range is put in order
        DatePicker picker = (DatePicker) views(dialog, DatePicker.class).get(0);
        // The end is picked first: this call picks 2026-02-10 (month 1 is February), the next
        // picks 2026-01-01, and the app orders them into start 01-01 and end 02-10.
        picker.updateDate(2026, 1, 10);
        picker.updateDate(2026, 0, 1);
        click(dialog, "\u67e5\u770b\u8bb0\u5f55");
        assertEquals("2026-01-01", activity.albumRangeStart);
        assertEquals("2026-02-10", activity.albumRangeEnd);
        // Both ends are included: the memories dated 01-01 and 02-10 show, the one dated 03-20
        // does not.
        assertTrue(shows(activity, "\ud83d\udc3e \u5143\u65e6"));
        assertTrue(shows(activity, "\ud83d\udc3e \u6625\u8282"));
        assertFalse(shows(activity, "\ud83d\udc3e \u6625\u5206"));

        // Clearing brings every memory back and empties the stored range.
        click(root(activity), "\u6e05\u9664");
        assertTrue(shows(activity, "\ud83d\udc3e \u6625\u5206"));
        assertEquals("", activity.albumRangeStart);
    }

    @Test
    public void aHalfPickedRangeSaysSoAndChangesNothing() throws Exception {
        MainActivity activity = startAccepted();
        addMember(activity, "\u5927\u9ec4", "\u72d7");
        click(root(activity), "\u7eaa\u5ff5");
        click(root(activity), "\ud83d\udcc5 \u6309\u65e5\u671f\u8303\u56f4\u67e5\u770b");
        ((DatePicker) views(dialogRoot(), DatePicker.class).get(0)).updateDate(2026, 0, 1);
        // With only one date picked the check refuses, the range stays empty and the dialog stays
        // open for the second pick.
        click(dialogRoot(), "\u67e5\u770b\u8bb0\u5f55");
        assertEquals("\u8bf7\u5148\u9009\u597d\u5f00\u59cb\u548c\u7ed3\u675f\u65e5\u671f", ShadowToast.getTextOfLatestToast());
        assertEquals("", activity.albumRangeStart);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void readAMemorySwipeItsPhotosPlayItsVideoAndSwipeBack() throws Exception {
        MainActivity activity = startAccepted();
        addMember(activity, "\u5927\u9ec4", "\u72d7");
        // Four more memories make the album long enough to scroll, so a scroll of 120 px actually
        // moves it.
        for (int i = 1; i <= 4; i++) writeMemory(activity, "2026-01-0" + i, "\u65e5\u8bb0" + i);
        DiaryEntry entry = writeMemory(activity, "2025-12-31", "\u8de8\u5e74", "a.png", "bb.png", "clip.mp4");
        click(root(activity), "\u7eaa\u5ff5");
        activity.scrollView.scrollTo(0, 120);
        int scrolled = activity.scrollView.getScrollY();
        assertTrue(scrolled > 0);
        ((View) find(root(activity), "\ud83d\udc3e \u8de8\u5e74").get(0).getParent()).performClick();
        // Tapping the card's parent opens the detail page for that entry.
        assertEquals("detail", activity.currentPage);
        assertEquals(entry.id, activity.currentItemId);

        // The viewer opens on the first photo and a swipe to the left shows the second
        ArrayList<Uri> media = MainActivity.uriListFromEntry(entry);
        View cell = null;
        // The cell is the parent of the thumbnail tagged with the first photo's uri; the viewer it
        // opens counts only the two photos, hence "1 / 2".
        for (View v : views(root(activity), ImageView.class)) if (media.get(0).equals(v.getTag())) cell = (View) v.getParent();
        cell.performClick();
        View viewer = dialogRoot();
        assertTrue(shows(viewer, "1 / 2"));
        settle(activity);
        View slot = views(viewer, ImageView.class).get(0);
        // A drag over the page slot from x 600 through 350 to 100 moves to the next photo.
        touch(slot, MotionEvent.ACTION_DOWN, 600, 300);
        touch(slot, MotionEvent.ACTION_MOVE, 350, 300);
        touch(slot, MotionEvent.ACTION_MOVE, 100, 300);
        touch(slot, MotionEvent.ACTION_UP, 100, 300);
        // A touch while the page still slides in leaves the viewer on the new page
        touch(slot, MotionEvent.ACTION_DOWN, 300, 300);
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertTrue(shows(viewer, "2 / 2"));
        ShadowDialog.getLatestDialog().dismiss();

        // The video plays in its own dialog
        ((View) find(root(activity), "\u25b6").get(0).getParent()).performClick();
        // The video's dialog holds a VideoView set to the third uri with an OnPreparedListener
        // attached.
        VideoView video = (VideoView) views(dialogRoot(), VideoView.class).get(0);
        assertEquals(media.get(2).toString(), shadowOf(video).getVideoURIString());
        assertNotNull(shadowOf(video).getOnPreparedListener());
        ShadowDialog.getLatestDialog().dismiss();

        // An edge swipe goes back to the album at the same scroll position
        swipe(activity.contentFrame, activity.dpToPx(10), activity.dpToPx(200), activity.dpToPx(300));
        ShadowLooper.idleMainLooper();
        assertEquals("album", activity.currentPage);
        assertEquals(scrolled, activity.scrollView.getScrollY());
    }

    @Test
    public void editAMemoryThenDeleteItWithItsFilesKeepingATombstone() throws Exception {
        MainActivity activity = startAccepted();
        PetSnapshot pet = addMember(activity, "\u5927\u9ec4", "\u72d7");
        PetSnapshot other = addMember(activity, "\u5c0f\u82b1", "\u732b");
        // The tombstone's albumId checked below confirms the memory written next was stored under
        // pet.
        activity.refreshPet(pet);
        DiaryEntry entry = writeMemory(activity, "2026-01-02", "\u6563\u6b65", "a.png", "clip.mp4");
        // Two active shares, one for each member, so the tombstone can be checked to list only the
        // share of the memory's member.
        ShareInvite share = new ShareInvite();
        share.id = "share-1";
        share.memberId = pet.id;
        share.status = "active";
        ShareInvite elsewhere = new ShareInvite();
        elsewhere.id = "share-2";
        elsewhere.memberId = other.id;
        elsewhere.status = "active";
        ArrayList<ShareInvite> shares = new ArrayList<>();
        shares.add(share);
        shares.add(elsewhere);
        activity.shareStore.saveShares(shares);

        click(root(activity), "\u7eaa\u5ff5");
        ((View) find(root(activity), "\ud83d\udc3e \u6563\u6b65").get(0).getParent()).performClick();
        click(root(activity), "\u7f16\u8f91");
        View editor = dialogRoot();
        assertEquals("\u6563\u6b65", input(editor, "\u6807\u9898").getText().toString());
        input(editor, "\u6807\u9898").setText("\u96e8\u4e2d\u6563\u6b65");
        click(editor, "\u4fdd\u5b58");
        // Editing rewrites the same entry: still one entry, with the same id, the same media uris
        // and the new title.
        assertEquals(1, activity.entryStore.loadEntries().size());
        DiaryEntry edited = activity.entryStore.findEntry(entry.id);
        assertEquals("\u96e8\u4e2d\u6563\u6b65", edited.title);
        assertEquals(entry.mediaUris, edited.mediaUris);
        assertTrue(shows(activity, "\ud83d\udc3e \u96e8\u4e2d\u6563\u6b65"));

        click(root(activity), "\u5220\u9664");
        // The first delete opens a confirmation whose own delete button removes the entry.
        click(dialogRoot(), "\u5220\u9664");
        assertEquals("\u65e5\u5fd7\u5df2\u5220\u9664", ShadowToast.getTextOfLatestToast());
        assertEquals("album", activity.currentPage);
        assertNull(activity.entryStore.findEntry(entry.id));
        // Deletion also removes every media file copied for the entry.
        for (Uri uri : MainActivity.uriListFromEntry(entry)) assertFalse(new File(uri.getPath()).exists());
        ArrayList<DeletedEntry> tombstones = activity.entryStore.loadTombstones();
        assertEquals(1, tombstones.size());
        assertEquals(entry.id, tombstones.get(0).id);
        assertEquals(pet.id, tombstones.get(0).albumId);
        // The tombstone keeps the entry's id, its album and the ids of shares still to be told,
        // here only "share-1", since "share-2" belongs to the other member.
        assertEquals(java.util.Collections.singleton("share-1"), tombstones.get(0).pendingShareIds);
        // The change sent to the share carries the deletion
        assertEquals(entry.id, activity.buildSyncParts(pet.id, "album:" + entry.id).get(0).manifest.getJSONArray("deletedEntries").getJSONObject(0).getString("id"));
        assertFalse(shows(activity, "\ud83d\udc3e \u96e8\u4e2d\u6563\u6b65"));
    }

    @Test
    public void aVideoOver120MbIsRefusedAndNothingIsAdded() throws Exception {
        MainActivity activity = startAccepted();
        addMember(activity, "\u5927\u9ec4", "\u72d7");
        // Counted first so the refused pick can be shown to leave no copied file behind.
        int before = new File(activity.getFilesDir(), "member_images").list().length;
        click(root(activity), "\u270e  \u5199\u7eaa\u5ff5");
        click(dialogRoot(), "\uff0b \u7167\u7247/\u89c6\u9891");
        click(dialogRoot(), "\u4ece\u76f8\u518c\u9009\u62e9\u7167\u7247\u548c\u89c6\u9891");
        // The video is 120 × 1024 × 1024 + 1 = 125,829,121 bytes, one byte over 120 MiB; the photo
        // in the same pick is refused along with it.
        answerPicker(activity, media(activity, "a.png", 0), media(activity, "huge.mp4", 120L * 1024 * 1024 + 1));
        assertEquals("\u5355\u4e2a\u89c6\u9891\u4e0d\u80fd\u8d85\u8fc7 120MB", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.selectedMedia.isEmpty());
        assertEquals(before, new File(activity.getFilesDir(), "member_images").list().length);
    }

    @Test
    public void anEntryOver200MbIsRefusedAndKeepsItsEarlierMediaUntilCleared() throws Exception {
        MainActivity activity = startAccepted();
        addMember(activity, "\u5927\u9ec4", "\u72d7");
        click(root(activity), "\u270e  \u5199\u7eaa\u5ff5");
        // An earlier pick of 195 MB (a sparse file, so the test writes little)
        File dir = new File(activity.getFilesDir(), "member_images");
        File earlier = new File(dir, "image_earlier.jpg");
        try (RandomAccessFile file = new RandomAccessFile(earlier, "rw")) {
            // setLength gives a sparse 195 × 1024 × 1024 = 204,472,320-byte file without writing
            // its contents.
            file.setLength(195L * 1024 * 1024);
        }
        // Added straight to the selection, as if picked before.
        activity.selectedMedia.add(Uri.fromFile(earlier));
        int before = dir.list().length;
        click(dialogRoot(), "\uff0b \u7167\u7247/\u89c6\u9891");
        click(dialogRoot(), "\u4ece\u76f8\u518c\u9009\u62e9\u7167\u7247\u548c\u89c6\u9891");
        // Two 3 MiB photos make 195 + 3 + 3 = 201 MiB, over 200 MiB. The whole pick is refused,
        // even the first photo, with which the total would still be 198 MiB.
        answerPicker(activity, media(activity, "a.png", 3L * 1024 * 1024), media(activity, "b.png", 3L * 1024 * 1024));
        assertEquals("\u4e00\u7bc7\u7eaa\u5ff5\u4e2d\u7684\u7167\u7247\u548c\u89c6\u9891\u5408\u8ba1\u4e0d\u80fd\u8d85\u8fc7 200MB", ShadowToast.getTextOfLatestToast());
        // Only the earlier file stays selected, and no copy of the refused photos was made.
        assertEquals(1, activity.selectedMedia.size());
        assertEquals(before, dir.list().length);

        // The picker's "clear" empties the selection
        click(dialogRoot(), "\uff0b \u7167\u7247/\u89c6\u9891");
        click(dialogRoot(), "\u6e05\u7a7a\u5df2\u9009");
        assertTrue(activity.selectedMedia.isEmpty());
        assertTrue(shows(dialogRoot(), "\u8fd8\u6ca1\u6709\u6dfb\u52a0\u7167\u7247\u6216\u89c6\u9891"));
    }

    @Test
    public void randomMemoriesFillTheCarousel() throws Exception {
        MainActivity activity = startAccepted();
        PetSnapshot pet = addMember(activity, "\u5927\u9ec4", "\u72d7");
        // The carousel's add entry is taken from the home page.
        activity.showPage("home");
        // No photo memory yet: it says so and the carousel stays empty
        clickParent(root(activity), "\uff0b  \u6dfb\u52a0\u9996\u9875\u8f6e\u64ad\u56fe");
        click(dialogRoot(), "\ud83c\udfb2  \u4ece\u7eaa\u5ff5\u76f8\u518c\u4e2d\u968f\u673a\u5c55\u793a");
        assertEquals("\u7eaa\u5ff5\u76f8\u518c\u91cc\u8fd8\u6ca1\u6709\u7167\u7247", ShadowToast.getTextOfLatestToast());
        // The carousel for pet stays empty after the refusal.
        assertTrue(activity.loadCarousel(pet.id).isEmpty());

        DiaryEntry entry = writeMemory(activity, "2026-01-02", "\u6563\u6b65", "a.png", "bb.png", "clip.mp4");
        activity.showPage("home");
        clickParent(root(activity), "\uff0b  \u6dfb\u52a0\u9996\u9875\u8f6e\u64ad\u56fe");
        click(dialogRoot(), "\ud83c\udfb2  \u4ece\u7eaa\u5ff5\u76f8\u518c\u4e2d\u968f\u673a\u5c55\u793a");
        // Settling after each step runs the work the step queued before the next tap.
        settle(activity);
        click(dialogRoot(), "\u4e0b\u4e00\u5f20");
        settle(activity);
        click(dialogRoot(), "\u4fdd\u5b58");
        ArrayList<?> items = activity.loadCarousel(pet.id);
        // One next tap and a save store two items, one per photo of the memory; none of them is
        // the video, as the file names below show.
        assertEquals(2, items.size());
        ArrayList<Uri> photos = MainActivity.uriListFromEntry(entry);
        for (Object o : items) {
            Uri uri = ((CarouselItem) o).uri;
            // Copies, so that deleting a carousel image leaves the memory whole
            assertFalse(photos.contains(uri));
            assertTrue(new File(uri.getPath()).getName().startsWith("image_"));
        }
    }

    @Test
    public void addCropReorderAndDeleteCarouselImages() throws Exception {
        MainActivity activity = startAccepted();
        PetSnapshot pet = addMember(activity, "\u5927\u9ec4", "\u72d7");
        activity.showPage("home");
        clickParent(root(activity), "\uff0b  \u6dfb\u52a0\u9996\u9875\u8f6e\u64ad\u56fe");
        click(dialogRoot(), "\u25a7  \u4ece\u7cfb\u7edf\u56fe\u5e93\u9009\u62e9");
        // The carousel's gallery pick uses request code 1202, not the editor's 1201.
        assertEquals(1202, answerPicker(activity, media(activity, "a.png", 0), media(activity, "bb.png", 0)));
        // The crop editor: rotate, pinch to zoom and drag, then the next image
        View crop = dialogRoot();
        assertTrue(shows(crop, "\u624b\u6307\u6ed1\u52a8\u6216\u7f29\u653e\u56fe\u7247\u9009\u62e9\u5c55\u793a\u8303\u56f4"));
        CropView cropView = (CropView) views(crop, CropView.class).get(0);
        // The crop view already holds the first image decoded.
        assertNotNull(cropView.bitmap);
        SeekBar angle = (SeekBar) views(crop, SeekBar.class).get(0);
        // Progress 270 shows as 90 degrees in the label and is saved as the first item's rotation
        // of 90.
        angle.setProgress(270);
        assertTrue(shows(crop, "\u5f53\u524d\u89d2\u5ea6\uff1a90\u00b0"));
        // The pinch widens the gap between two fingers, and the item's zoom rises above 1.
        pinch(cropView);
        assertTrue(cropView.item.zoom > 1f);
        // Next moves the crop editor to the second image; save then stores both in pick order and
        // returns to the home page, with the indicator at the first of two.
        click(crop, "\u4e0b\u4e00\u5f20");
        settle(activity);
        click(dialogRoot(), "\u4fdd\u5b58");
        ArrayList<?> items = activity.loadCarousel(pet.id);
        assertEquals(2, items.size());
        CarouselItem first = (CarouselItem) items.get(0), second = (CarouselItem) items.get(1);
        assertEquals(90f, first.rotation, 0.01f);
        assertTrue(first.zoom > 1f);
        assertEquals("home", activity.currentPage);
        assertTrue(shows(activity, "\u5927\u9ec4\u7684\u7167\u7247\u5899  \u00b7  1 / 2"));

        // Reorder: long-press the first card and drop it onto the second
        clickParent(root(activity), "\u5927\u9ec4\u7684\u7167\u7247\u5899  \u00b7  1 / 2");
        click(dialogRoot(), "\u270e  \u7f16\u8f91\u5df2\u6709\u8f6e\u64ad\u56fe");
        View editor = dialogRoot();
        // A card is the grandparent of its label text.
        View card1 = (View) find(editor, "\u7b2c 1 \u5f20").get(0).getParent().getParent();
        View card2 = (View) find(editor, "\u7b2c 2 \u5f20").get(0).getParent().getParent();
        int[] at = new int[2];
        // Dropped back where it was, the card keeps its place
        card1.getLocationOnScreen(at);
        // Screen y of card1's center, so the first drag can end 5 px from where it began.
        float ownY = at[1] + card1.getHeight() / 2f;
        touch(card1, MotionEvent.ACTION_DOWN, 10, ownY);
        card1.performLongClick();
        touch(card1, MotionEvent.ACTION_MOVE, 10, ownY + 5);
        touch(card1, MotionEvent.ACTION_UP, 10, ownY + 5);
        // Dropped 5 px below its own center, the first card keeps its place.
        assertEquals(first.uri, ((CarouselItem) activity.loadCarousel(pet.id).get(0)).uri);
        card2.getLocationOnScreen(at);
        float dropY = at[1] + card2.getHeight() / 2f;
        // This time card1 is dragged to card2's center, which swaps the two: the image stored
        // second is now first.
        touch(card1, MotionEvent.ACTION_DOWN, 10, 10);
        card1.performLongClick();
        touch(card1, MotionEvent.ACTION_MOVE, 10, dropY);
        touch(card1, MotionEvent.ACTION_UP, 10, dropY);
        items = activity.loadCarousel(pet.id);
        assertEquals(second.uri, ((CarouselItem) items.get(0)).uri);
        assertEquals(first.uri, ((CarouselItem) items.get(1)).uri);

        // Delete the (now) second image: its file goes too
        ((View) find(dialogRoot(), "\u5220\u9664").get(1)).performClick();
        ShadowLooper.idleMainLooper();
        items = activity.loadCarousel(pet.id);
        assertEquals(1, items.size());
        // Deleting an item removes its stored file too, while the other item's file remains.
        assertFalse(new File(first.uri.getPath()).exists());
        assertTrue(new File(second.uri.getPath()).exists());
    }

    static void pinch(View view) {
        // Two fingers, ids 0 and 1, go down at x 100 and 500 (400 px apart). Five moves then
        // spread them by 10 and 60 px per step to 50 and 800 (750 px apart), and the second finger
        // lifts there, widening the gap 750 / 400 = 1.875 times.
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        props[0].id = 0;
        props[1].id = 1;
        MotionEvent.PointerCoords[] near = {coords(100, 100), coords(500, 100)};
        MotionEvent.PointerCoords[] far = {coords(50, 100), coords(800, 100)};
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, props, near, 0, 0, 1, 1, 0, 0, 0, 0));
        // The pointer index goes into the action's index bits, marking pointer 1 as the finger
        // going down.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, props, near, 0, 0, 1, 1, 0, 0, 0, 0));
        for (int i = 1; i <= 5; i++) {
            MotionEvent.PointerCoords[] step = {coords(100 - 10 * i, 100), coords(500 + 60 * i, 100)};
            // Each move is 20 ms after the one before, all within the same gesture started at t.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 + 20 * i, MotionEvent.ACTION_MOVE, 2, props, step, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, props, far, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    static MotionEvent.PointerCoords coords(float x, float y) {
        MotionEvent.PointerCoords c = new MotionEvent.PointerCoords();
        c.x = x;
        c.y = y;
        // Pressure and size of 1, as for an ordinary touch.
        c.pressure = 1;
        c.size = 1;
        return c;
    }

    @Test
    public void theCarouselHoldsFiveAndSlidesOnTheHomePageOnly() throws Exception {
        MainActivity activity = startAccepted();
        PetSnapshot pet = addMember(activity, "\u5927\u9ec4", "\u72d7");
        activity.showPage("home");
        clickParent(root(activity), "\uff0b  \u6dfb\u52a0\u9996\u9875\u8f6e\u64ad\u56fe");
        click(dialogRoot(), "\u25a7  \u4ece\u7cfb\u7edf\u56fe\u5e93\u9009\u62e9");
        Uri[] six = new Uri[6];
        for (int i = 0; i < 6; i++) six[i] = media(activity, "p" + i + ".png", 0);
        // Six picks for a carousel of at most five: the app imports as many as fit and says so in
        // the toast.
        answerPicker(activity, six);
        assertEquals("\u8f6e\u64ad\u56fe\u6700\u591a 5 \u5f20\uff0c\u5df2\u6309\u5269\u4f59\u4f4d\u7f6e\u5bfc\u5165", ShadowToast.getTextOfLatestToast());
        // Four next taps walk the crop editor through images two to five before saving.
        for (int i = 0; i < 4; i++) {
            click(dialogRoot(), "\u4e0b\u4e00\u5f20");
            settle(activity);
        }
        click(dialogRoot(), "\u4fdd\u5b58");
        assertEquals(5, activity.loadCarousel(pet.id).size());
        // member_images held one other file besides the five copies.
        assertEquals(5, new File(activity.getFilesDir(), "member_images").list().length - 1);

        // Five stored: the sheet offers no more gallery picks
        clickParent(root(activity), "\u5927\u9ec4\u7684\u7167\u7247\u5899  \u00b7  1 / 5");
        // With five stored, the sheet no longer offers adding from the gallery.
        assertTrue(find(dialogRoot(), "\u25a7  \u4ece\u7cfb\u7edf\u56fe\u5e93\u589e\u52a0").isEmpty());
        ShadowDialog.getLatestDialog().dismiss();

        // Six seconds on the home page advance the indicator from 1 / 5 to 2 / 5.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        TextView indicator = find(root(activity), "\u5927\u9ec4\u7684\u7167\u7247\u5899  \u00b7  2 / 5").get(0);
        // Off the home page it stops
        click(root(activity), "\u7eaa\u5ff5");
        ShadowLooper.idleMainLooper(12, TimeUnit.SECONDS);
        // After moving to the album page, 12 more seconds leave the same indicator view unchanged,
        // so the slides stop off the home page.
        assertEquals("\u5927\u9ec4\u7684\u7167\u7247\u5899  \u00b7  2 / 5", indicator.getText().toString());
    }
}
