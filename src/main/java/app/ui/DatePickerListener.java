/*
 * Formats each date chosen in a DatePicker with the activity's timeFormat, with the time set to
 * 00:00:00. It writes the result into the slot of the dates array that indexHolder[0] names, then
 * runs callbacks[0] if it is set. Both arrays are shared holders, so the caller sees the writes.
 */
package app.ui;

import android.widget.DatePicker;

import com.zalvivex.memory.MainActivity;

import java.util.Calendar;

public final class DatePickerListener implements DatePicker.OnDateChangedListener {
    public final MainActivity activity;
    public final String[] dates;
    public final int[] indexHolder;
    public final Runnable[] callbacks;

    public DatePickerListener(MainActivity activity, String[] dates, int[] indexHolder, Runnable[] callbacks) {
        this.activity = activity;
        this.dates = dates;
        this.indexHolder = indexHolder;
        this.callbacks = callbacks;
    }

    @Override
    public final void onDateChanged(DatePicker view, int year, int month, int day) {
        MainActivity activity = this.activity;
        Calendar date = Calendar.getInstance();
        date.set(year, month, day, 0, 0, 0);
        int[] index = this.indexHolder;
        int slot = index[0];
        String formatted = activity.timeFormat.format(date.getTime());
        this.dates[slot] = formatted;
        // The first change into slot 0 moves the index to 1, so later changes overwrite slot 1. An
        // index already above 0 is left unchanged.
        if (index[0] == 0) {
            index[0] = 1;
        }
        Runnable runnable = this.callbacks[0];
        if (runnable != null) {
            runnable.run();
        }
    }
}
