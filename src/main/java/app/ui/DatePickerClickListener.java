/*
 * Opens a date picker dialog on click, with its starting year, month and day read from a shared
 * Calendar, and hands the chosen date to a DateSetListener that writes into that same Calendar and
 * updates the TextView. Because both objects hold the same Calendar instance, a later click
 * reopens the picker at the last chosen date.
 */
package app.ui;

import android.app.DatePickerDialog;
import android.view.View;
import android.widget.TextView;

import com.zalvivex.memory.MainActivity;

import java.util.Calendar;

/**
 * Both kinds open a picker seeded from the calendar. The pick is written back through
 * DateSetListener kind 0, which edits that calendar and sets the view's text.
 */
public final class DatePickerClickListener implements View.OnClickListener {
    public final int kind;

    public DatePickerClickListener(MainActivity mainActivity, Calendar calendar, TextView textView, int kind) {
        this.kind = kind;
        activity = mainActivity;
        this.calendar = calendar;
        view = textView;
    }

    
    public final MainActivity activity;
    
    /**
     * Shared with the DateSetListener and changed in place by it, so it always reflects the latest
     * pick.
     */
    public final Calendar calendar;
    
    public final TextView view;


    @Override
    public final void onClick(View view) {
 switch (kind) {
            case 0: {
                final MainActivity activity = this.activity;
                final Calendar calendar = this.calendar;
                final TextView textView = this.view;
                // Calendar.MONTH is zero-based, as DatePickerDialog expects, so it is passed
                // unadjusted; for example, March is read and passed as 2.
                new DatePickerDialog(activity, new DateSetListener(activity, calendar, textView, 0), calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
                return;
            }
            default: {
                final MainActivity activity = this.activity;
                final Calendar calendar = this.calendar;
                final TextView textView = this.view;
                new DatePickerDialog(activity, new DateSetListener(activity, calendar, textView, 0), calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        }
    }
}
