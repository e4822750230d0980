/*
 * Robolectric tests for pet reminders. Each test starts the activity with consent accepted and
 * adds a member through the MemberJobsTest helpers. It then drives the reminder dialog, the
 * profile page's done boxes, the delete picker or a MainActivityTask, and reads results back with
 * loadReminders. Some tests seed reminders directly with saveReminders and the reminder() builder
 * instead of going through the UI. Expected due times come from the activity's own static date
 * helpers (startOfDay, addDaysStart), so the assertions check how those helpers are applied rather
 * than fixed calendar values.
 */
package com.zalvivex.memory;

import static com.zalvivex.memory.MainActivityStartTest.find;
import static com.zalvivex.memory.MainActivityStartTest.root;
import static com.zalvivex.memory.MainActivityStartTest.startAccepted;
import static com.zalvivex.memory.MemberJobsTest.addMember;
import static com.zalvivex.memory.MemberJobsTest.click;
import static com.zalvivex.memory.MemberJobsTest.dialogRoot;
import static com.zalvivex.memory.MemberJobsTest.input;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;

import app.ui.MainActivityTask;
import app.ui.PetSnapshot;
import app.ui.Reminder;

@RunWith(RobolectricTestRunner.class)
public class ReminderJobsTest {
    /**
     * Runs after every test so the activity started through MainActivityStartTest does not carry
     * over into the next test.
     */
    @After
    public void stop() throws Exception {
        MainActivityStartTest.stopCurrent();
    }

    /**
     * One day in milliseconds: 24 * 3,600,000 = 86,400,000. It is used to place due times whole
     * days before or after now.
     */
    static final long DAY = 24 * 3600_000L;

    /**
     * Builds a reminder without the UI. Its content is a fixed prefix followed by the id, so rows
     * can later be found by that prefix plus a, b or c.
     */
    static Reminder reminder(String id, String type, String value, long nextDueAt) {
        Reminder r = new Reminder();
        r.id = id;
        r.type = type;
        r.value = value;
        r.content = "\u9a71\u866b" + id;
        r.nextDueAt = nextDueAt;
        return r;
    }

    /** Taps the done box of the reminder row showing content on the profile page. */
    static void tapDone(MainActivity activity, String content) {
        // The matched text sits inside an info container whose parent is the row, so going up
        // twice reaches the row; the row's second child is the view tapped as the done box.
        View info = (View) find(root(activity), content).get(0).getParent();
        ViewGroup row = (ViewGroup) info.getParent();
        row.getChildAt(1).performClick();
        // Runs the work posted to the main looper so the saved change is visible to the next load.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void addAnIntervalAndAFixedReminder() throws Exception {
        MainActivity activity = startAccepted();
        PetSnapshot pet = addMember(activity, "\u5927\u9ec4", "\u72d7");
        activity.showPage("home");
        // The reminder dialog is opened from the home page after the member was added, and the
        // later load for pet.id shows that it saved for that member.
        click(root(activity), "\u63d0\u9192");
        View dialog = dialogRoot();
        // Saving with empty content must be refused with a toast, before any field is filled.
        click(dialog, "\u4fdd\u5b58\u63d0\u9192");
        assertEquals("\u8bf7\u586b\u5199\u63d0\u9192\u5185\u5bb9", ShadowToast.getTextOfLatestToast());
        input(dialog, "\u4f8b\u5982\uff1a\u9a71\u866b\u3001\u75ab\u82d7\u3001\u6d47\u6c34").setText("\u9a71\u866b");
        // A 30-day interval: the stored value keeps the text "30", and the due time must equal
        // addDaysStart(30, now).
        input(dialog, "\u95f4\u9694\u5929\u6570").setText("30");
        click(dialog, "\u4fdd\u5b58\u63d0\u9192");
        ArrayList<Reminder> list = activity.loadReminders(pet.id);
        assertEquals(1, list.size());
        assertEquals("30", list.get(0).value);
        assertEquals(MainActivity.addDaysStart(30, System.currentTimeMillis()), list.get(0).nextDueAt);

        // The second reminder is opened directly for the pet rather than through the home page.
        activity.showReminderDialog(pet);
        dialog = dialogRoot();
        input(dialog, "\u4f8b\u5982\uff1a\u9a71\u866b\u3001\u75ab\u82d7\u3001\u6d47\u6c34").setText("\u75ab\u82d7");
        // In fixed-date mode a date is required, so saving before picking one shows a different
        // toast from the empty-content one.
        click(dialog, "\u56fa\u5b9a\u65e5\u671f");
        click(dialog, "\u4fdd\u5b58\u63d0\u9192");
        assertEquals("\u8bf7\u9009\u62e9\u63d0\u9192\u65e5\u671f", ShadowToast.getTextOfLatestToast());
        click(dialog, "\u70b9\u51fb\u9009\u62e9\u65e5\u671f");
        // The date button opens a DatePickerDialog. Setting 2030-03-05 and pressing its positive
        // button fills the reminder dialog's date.
        DatePickerDialog picker = (DatePickerDialog) MainActivityStartTest.latestDialog();
        picker.updateDate(2030, Calendar.MARCH, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        click(dialog, "\u4fdd\u5b58\u63d0\u9192");
        list = activity.loadReminders(pet.id);
        assertEquals(2, list.size());
        // The new reminder is appended after the interval one, so it sits at index 1. Its value is
        // the date as 2030-03-05 and its due time is the start of that day.
        assertEquals("fixed", list.get(1).type);
        assertEquals("2030-03-05", list.get(1).value);
        assertEquals(MainActivity.startOfDay(new java.util.GregorianCalendar(2030, Calendar.MARCH, 5).getTimeInMillis()), list.get(1).nextDueAt);
    }

    @Test
    public void markDoneMovesAnIntervalOnAndFinishesAFixedOne() throws Exception {
        MainActivity activity = startAccepted();
        PetSnapshot pet = addMember(activity, "\u5927\u9ec4", "\u72d7");
        // today is the start of the current day, and the seeded due times lie 3 days and 1 day
        // before it, so both reminders are overdue.
        long today = MainActivity.startOfDay(System.currentTimeMillis());
        ArrayList<Reminder> list = new ArrayList<>();
        list.add(reminder("a", "interval", "7", today - 3 * DAY));
        list.add(reminder("b", "fixed", "2026-01-01", today - DAY));
        activity.saveReminders(pet.id, list);
        activity.showPage("profile");
        // Marking done gives the interval reminder addDaysStart(7, today), counting from today and
        // not from its old due time. The fixed reminder gets Long.MAX_VALUE, a due time no real
        // date reaches.
        tapDone(activity, "\u9a71\u866ba");
        tapDone(activity, "\u9a71\u866bb");
        list = activity.loadReminders(pet.id);
        // Overdue: the next time counts from today
        assertEquals(MainActivity.addDaysStart(7, today), list.get(0).nextDueAt);
        assertEquals(Long.MAX_VALUE, list.get(1).nextDueAt);
    }

    @Test
    public void deleteSeveralReminders() throws Exception {
        MainActivity activity = startAccepted();
        PetSnapshot pet = addMember(activity, "\u5927\u9ec4", "\u72d7");
        ArrayList<Reminder> list = new ArrayList<>();
        // Three interval reminders, a, b and c, each due one day from now.
        for (String id : new String[]{"a", "b", "c"}) list.add(reminder(id, "interval", "7", System.currentTimeMillis() + DAY));
        activity.saveReminders(pet.id, list);
        activity.showReminderDialog(pet);
        // The delete picker opens as a new dialog, so dialogRoot is read again afterwards.
        click(dialogRoot(), "\u5220\u9664\u63d0\u9192\u2026");
        View dialog = dialogRoot();
        ((View) find(dialog, "\u9a71\u866ba").get(0).getParent().getParent()).performClick();
        ((View) find(dialog, "\u9a71\u866bc").get(0).getParent().getParent()).performClick();
        // Clicking a row two levels above its text selects it. The delete button's label carries
        // the selected count, 2 here, so after deleting only b remains.
        click(dialog, "\u5220\u9664\u5df2\u9009\uff082\uff09");
        list = activity.loadReminders(pet.id);
        assertEquals(1, list.size());
        assertEquals("b", list.get(0).id);
    }

    @Test
    public void dueTodayDialogRemindsTomorrow() throws Exception {
        MainActivity activity = startAccepted();
        PetSnapshot pet = addMember(activity, "\u5927\u9ec4", "\u72d7");
        long now = System.currentTimeMillis();
        ArrayList<Reminder> list = new ArrayList<>();
        // Reminder a fell due a second ago and b is due three days ahead, so only a may be listed
        // in the due dialog.
        list.add(reminder("a", "interval", "7", now - 1000));
        list.add(reminder("b", "interval", "7", now + 3 * DAY));
        activity.saveReminders(pet.id, list);
        // A token is set on the session before MainActivityTask runs with code 6, which here
        // brings up the dialog of due reminders.
        activity.session.token = "signed-in";
        new MainActivityTask(activity, 6).run();
        View dialog = dialogRoot();
        assertTrue(find(dialog, "\u9a71\u866bb").isEmpty());
        // Choosing the later option moves a to addDaysStart(1, now) and leaves b's due time as it
        // was.
        click(dialog, "\u7a0d\u540e\u63d0\u9192");
        assertEquals("\u660e\u5929\u518d\u63d0\u9192\u4f60", ShadowToast.getTextOfLatestToast());
        list = activity.loadReminders(pet.id);
        assertEquals(MainActivity.addDaysStart(1, now), list.get(0).nextDueAt);
        assertEquals(now + 3 * DAY, list.get(1).nextDueAt);
    }

    @Test
    public void nextDueRules() {
        long today = MainActivity.startOfDay(System.currentTimeMillis());
        // A fixed reminder whose value does not parse as a date gives a next time of 0.
        assertEquals(0, MainActivity.computeNextTime("fixed", "not a date"));
        // A future due time moves on from itself
        long future = today + 10 * DAY + 5000;
        assertEquals(MainActivity.addDaysStart(3, future), MainActivity.addInterval(3, MainActivity.normalizeDueTime(future)));
        // parseNumber takes the digits in the text, 12 here, and returns 0 for text that has no
        // digits.
        assertEquals(12, MainActivity.parseNumber("12\u5929"));
        assertEquals(0, MainActivity.parseNumber("\u6bcf\u5929"));
    }
}
