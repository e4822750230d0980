/*
 * End-to-end Robolectric tests of member management. They cover adding and editing members in the
 * editor dialog, selecting a member, recording remark and weight, reordering tabs by dragging, the
 * fields offered for a potted plant, and the deletion countdown handled by MemberDeletionReceiver.
 * The helpers drive the UI as a user would. click() idles the main looper after each tap. pick()
 * answers the activity's last gallery request with a registered fake content uri. settle() waits
 * for the activity's executor and then runs what it posted. All tests reuse
 * MainActivityStartTest's static activity state, and the @After method tears it down.
 */
package com.zalvivex.memory;

import static com.zalvivex.memory.MainActivityStartTest.find;
import static com.zalvivex.memory.MainActivityStartTest.root;
import static com.zalvivex.memory.MainActivityStartTest.startAccepted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import app.ui.DiaryEntry;
import app.ui.PetSnapshot;
import app.ui.Reminder;

@RunWith(RobolectricTestRunner.class)
public class MemberJobsTest {
    @After
    public void stop() throws Exception {
        // Reuses the shared teardown so background work and the server property do not leak into
        // the next test.
        MainActivityStartTest.stopCurrent();
    }


    static View dialogRoot() {
        // The decor view of the newest still-showing dialog of the current activity.
        return MainActivityStartTest.latestDialog().getWindow().getDecorView();
    }

    static void click(View root, String text) {
        find(root, text).get(0).performClick();
        // Idling the main looper lets posted work, such as toasts and re-rendered lists, happen
        // before the next assertion.
        ShadowLooper.idleMainLooper();
    }

    /** Waits for the activity's background work and then runs what it posted. */
    static void settle(MainActivity activity) throws Exception {
        activity.executor.submit(() -> { }).get();
        ShadowLooper.idleMainLooper();
    }

    /** Answers the gallery request the activity made last with one picked content uri. */
    static void pick(MainActivity activity, String name) throws Exception {
        Uri uri = Uri.parse("content://test.gallery/picked/" + name);
        // Registers a four-byte stream for the uri so the activity can read the picked image.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(new byte[]{1, 2, 3, 4}));
        // Precondition: the activity has already started a request for a result, here the one made
        // by tapping the avatar.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Replies with the same request intent so the activity matches the result to its request.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
        // Lets any background handling of the picked image, and what it posts, finish.
        settle(activity);
    }

    static EditText input(View root, String hint) {
        ArrayList<EditText> found = new ArrayList<>();
        collect(root, hint, found);
        // Throws IndexOutOfBoundsException when no field has that hint.
        return found.get(0);
    }

    static void collect(View v, String hint, ArrayList<EditText> out) {
        // String.valueOf turns a null hint into the text "null" rather than throwing.
        if (v instanceof EditText && hint.equals(String.valueOf(((EditText) v).getHint()))) out.add((EditText) v);
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) collect(((android.view.ViewGroup) v).getChildAt(i), hint, out);
    }

    /** Adds a member through the editor, as a user does. */
    static PetSnapshot addMember(MainActivity activity, String name, String type) throws Exception {
        // Passing null opens the editor for a new member.
        activity.showMemberEditor(null);
        View editor = dialogRoot();
        click(editor, type);
        // Tapping the avatar starts the gallery request that pick() answers.
        activity.avatarView.performClick();
        pick(activity, name);
        input(editor, "\u540d\u79f0\uff08\u5fc5\u586b\uff09").setText(name);
        click(editor, "\u4fdd\u5b58");
        // Matches by name; with duplicate names the first stored member is returned.
        for (PetSnapshot pet : activity.profileStore.getAll()) if (pet.name.equals(name)) return pet;
        throw new AssertionError("not saved: " + name);
    }

    @Test
    public void addAndEditAMember() throws Exception {
        MainActivity activity = startAccepted();
        // Opens the same editor from the button on the home page.
        click(root(activity), "\uff0b  \u6dfb\u52a0\u6210\u5458");
        View editor = dialogRoot();
        // No avatar yet: the editor says so and nothing is saved
        input(editor, "\u540d\u79f0\uff08\u5fc5\u586b\uff09").setText("\u7cd6\u7cd5");
        click(editor, "\u4fdd\u5b58");
        // A save without an avatar only shows a toast, and the store stays empty.
        assertEquals("\u8bf7\u5148\u4e0a\u4f20\u5934\u50cf", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.profileStore.getAll().isEmpty());

        click(editor, "\u72d7");
        click(editor, "\u672a\u586b\u5199\uff0c\u70b9\u51fb\u9009\u62e9");
        DatePickerDialog picker = (DatePickerDialog) MainActivityStartTest.latestDialog();
        // DatePicker months are zero-based, so month 0 day 2 becomes "2020-01-02" in the birthday
        // check below.
        picker.updateDate(2020, 0, 2);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        activity.avatarView.performClick();
        pick(activity, "avatar1");
        click(editor, "\u4fdd\u5b58");
        assertEquals("\u6210\u5458\u5df2\u6dfb\u52a0", ShadowToast.getTextOfLatestToast());
        PetSnapshot pet = activity.profileStore.getAll().get(0);
        assertEquals("\u7cd6\u7cd5", pet.name);
        assertEquals("\u72d7", pet.category);
        assertEquals("2020-01-02", pet.birthday);
        // The arrival date was never set, so it stays an empty string.
        assertEquals("", pet.arrivalDate);
        // The saved avatar uri's path lies in a directory named member_images, not at the picked
        // content uri.
        assertTrue(new File(Uri.parse(pet.avatar).getPath()).getParentFile().getName().equals("member_images"));
        assertFalse(find(root(activity), "\u7cd6\u7cd5").isEmpty());

        click(root(activity), "\u6863\u6848");
        click(root(activity), "\u7f16\u8f91");
        input(dialogRoot(), "\u540d\u79f0\uff08\u5fc5\u586b\uff09").setText("\u7cd6\u7cd5\u7cd5");
        click(dialogRoot(), "\u4fdd\u5b58");
        assertEquals("\u6863\u6848\u5df2\u4fdd\u5b58", ShadowToast.getTextOfLatestToast());
        assertEquals(1, activity.profileStore.getAll().size());
        // Editing keeps the same id and count 1, so saving replaces the member instead of adding
        // one.
        assertEquals(pet.id, activity.profileStore.getAll().get(0).id);
        assertEquals("\u7cd6\u7cd5\u7cd5", activity.profileStore.getAll().get(0).name);
    }

    @Test
    public void selectAMemberAndRecordRemarkAndWeight() throws Exception {
        MainActivity activity = startAccepted();
        PetSnapshot a = addMember(activity, "\u5927\u9ec4", "\u72d7");
        PetSnapshot b = addMember(activity, "\u5c0f\u82b1", "\u732b");
        // A newly added member is the one the pages show
        assertEquals(b.id, activity.getSelectedMember().id);
        activity.showPage("home");
        ((View) find(root(activity), "\u5927\u9ec4").get(0).getParent()).performClick();
        assertEquals(a.id, activity.profileStore.getSelectedId());
        click(root(activity), "\u6863\u6848");
        // The row's text holds spaces and a placeholder, and find() needs the exact text.
        click(root(activity), "\u5907\u6ce8    \u672a\u586b\u5199");
        input(dialogRoot(), "\u5199\u70b9\u4ec0\u4e48\u2026").setText("\u6015\u6253\u96f7");
        click(dialogRoot(), "\u4fdd\u5b58");
        assertEquals("\u6015\u6253\u96f7", activity.profileStore.findMember(a.id).remark);
        click(root(activity), "\u4f53\u91cd    \u672a\u586b\u5199");
        // Two taps of the plus button from an empty weight give "0.2 kg", so each tap adds 0.1.
        click(dialogRoot(), "\uff0b");
        click(dialogRoot(), "\uff0b");
        click(dialogRoot(), "\u4fdd\u5b58");
        assertEquals("0.2 kg", activity.profileStore.findMember(a.id).weight);
        // Only the selected member changes; the other member's weight stays empty.
        assertEquals("", activity.profileStore.findMember(b.id).weight);
    }

    @Test
    public void reorderTheMemberTabsByLongPressAndDrag() throws Exception {
        MainActivity activity = startAccepted();
        PetSnapshot a = addMember(activity, "\u5927\u9ec4", "\u72d7");
        PetSnapshot b = addMember(activity, "\u5c0f\u82b1", "\u732b");
        PetSnapshot c = addMember(activity, "\u8c46\u8c46", "\u732b");
        activity.showPage("home");
        // Runs 100 ms of main-looper time so the tabs are laid out and have positions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // A finger through the window: long-press the third tab, then slide it left past the first
        View tab = (View) find(root(activity), "\u8c46\u8c46").get(0).getParent();
        int[] at = new int[2];
        tab.getLocationInWindow(at);
        // The touch goes to the vertical centre of the third tab.
        float y = at[1] + tab.getHeight() / 2f;
        View window = activity.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + tab.getWidth() / 2f, y, 0));
        // Advancing past the long-press timeout fires the long press, which shows the drag hint
        // toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        assertEquals("\u5de6\u53f3\u62d6\u52a8\u53ef\u8c03\u6574\u6210\u5458\u987a\u5e8f", ShadowToast.getTextOfLatestToast());
        for (int step = 1; step <= 10; step++) {
            // Ten moves each shift the finger left by at[0]/10. After the tenth, x = at[0] +
            // width/2 - at[0] = width/2.
            window.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, at[0] + tab.getWidth() / 2f - step * at[0] / 10f, y, 0));
        }
        // The finger lifts at x = 1, near the left edge of the window.
        window.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, y, 0));
        ShadowLooper.idleMainLooper();
        ArrayList<PetSnapshot> order = activity.profileStore.getAll();
        // The dragged member moves to the front, and the other two keep their relative order.
        assertEquals(c.id, order.get(0).id);
        assertEquals(a.id, order.get(1).id);
        assertEquals(b.id, order.get(2).id);
        View first = find(root(activity), "\u8c46\u8c46").get(0);
        // The label's tab is now the first child of the tab row.
        assertEquals(((android.view.ViewGroup) first.getParent().getParent()).getChildAt(0), first.getParent());
    }

    @Test
    public void aPottedPlantIsOfferedNoRemark() throws Exception {
        MainActivity activity = startAccepted();
        PetSnapshot plant = addMember(activity, "\u7eff\u841d", "\u76c6\u683d");
        click(root(activity), "\u6863\u6848");
        // For a plant the archive page offers weight but no remark row.
        assertFalse(find(root(activity), "\u4f53\u91cd    \u672a\u586b\u5199").isEmpty());
        assertTrue(find(root(activity), "\u5907\u6ce8    \u672a\u586b\u5199").isEmpty());
        activity.openMemberDetail(plant, null);
        // The detail dialog also shows the reminder section but no remark entry.
        assertFalse(find(dialogRoot(), "\u63d0\u9192").isEmpty());
        assertTrue(find(dialogRoot(), "\u5907\u6ce8").isEmpty());
    }

    @Test
    public void deleteCountdownSchedulesTheReceiverAndUndoKeepsTheMember() throws Exception {
        MainActivity activity = startAccepted();
        PetSnapshot pet = addMember(activity, "\u5927\u9ec4", "\u72d7");
        activity.openMemberDetail(pet, null);
        click(dialogRoot(), "\u5220\u9664\u6210\u5458");
        // Starting the countdown stores a future deleteAt on the member and schedules an alarm.
        click(dialogRoot(), "\u5f00\u59cb\u5012\u8ba1\u65f6");
        PetSnapshot pending = activity.profileStore.findMember(pet.id);
        // 71 * 3600_000L is 255,600,000 ms, so the deadline lies more than 71 hours ahead.
        assertTrue(pending.deleteAt > System.currentTimeMillis() + 71 * 3600_000L);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The alarm fires exactly at the stored deadline.
        assertEquals(pending.deleteAt, alarm.triggerAtTime);
        Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(MemberDeletionReceiver.class.getName(), broadcast.getComponent().getClassName());
        // The broadcast names the member by its id under the "member_id" extra.
        assertEquals(pet.id, broadcast.getStringExtra("member_id"));

        // Before the deadline the receiver keeps the member
        new MemberDeletionReceiver().onReceive(activity, broadcast);
        assertTrue(activity.profileStore.findMember(pet.id) != null);

        activity.openMemberDetail(pending, null);
        click(dialogRoot(), "\u64a4\u9500\u5220\u9664");
        // Undo resets deleteAt to 0 and cancels the scheduled alarm.
        assertEquals(0, activity.profileStore.findMember(pet.id).deleteAt);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // The same broadcast delivered after the undo still leaves the member in place.
        new MemberDeletionReceiver().onReceive(activity, broadcast);
        assertTrue(activity.profileStore.findMember(pet.id) != null);
    }

    @Test
    public void expiredCountdownDeletesTheMemberWithItsData() throws Exception {
        MainActivity activity = startAccepted();
        PetSnapshot pet = addMember(activity, "\u5927\u9ec4", "\u72d7");
        PetSnapshot other = addMember(activity, "\u5c0f\u82b1", "\u732b");
        File avatar = new File(Uri.parse(pet.avatar).getPath());
        DiaryEntry entry = new DiaryEntry();
        entry.id = "e1";
        entry.albumId = pet.id;
        entry.date = "2026-01-02";
        activity.entryStore.upsertEntry(entry);
        ArrayList<Reminder> reminders = new ArrayList<>();
        reminders.add(new Reminder());
        activity.saveReminders(pet.id, reminders);
        activity.saveReminders(other.id, reminders);

        // Works on a copy, with the deadline 1 ms in the past, so the receiver sees an expired
        // countdown.
        PetSnapshot expired = pet.copy();
        expired.deleteAt = System.currentTimeMillis() - 1;
        activity.profileStore.saveMember(expired);
        // The receiver gets the application context, as a broadcast would, not the activity.
        Context context = RuntimeEnvironment.getApplication();
        new MemberDeletionReceiver().onReceive(context, new Intent().putExtra("member_id", pet.id));

        // The receiver removes the member, its entries, its reminders and its avatar file.
        assertNull(activity.profileStore.findMember(pet.id));
        assertTrue(activity.entryStore.findEntriesByAlbum(pet.id).isEmpty());
        assertTrue(activity.loadReminders(pet.id).isEmpty());
        assertFalse(avatar.exists());
        // The other member's reminders and record stay untouched.
        assertEquals(1, activity.loadReminders(other.id).size());
        assertTrue(activity.profileStore.findMember(other.id) != null);
    }
}
