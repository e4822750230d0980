/*
 * Receives the date chosen in a DatePickerDialog, stores it in the holder it was given and shows
 * it in a TextView. Kind 0 overwrites the year, month and day of a Calendar in place and formats
 * it with the activity's timeFormat. Any other kind builds a fresh date at midnight, stores it as
 * a yyyy-MM-dd string in slot 0 of a String array and displays it through
 * MainActivity.formatDisplayDate.
 */
package app.ui;

import android.app.DatePickerDialog;
import android.widget.DatePicker;
import android.widget.TextView;

import com.zalvivex.memory.MainActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public final class DateSetListener implements DatePickerDialog.OnDateSetListener {
    // 0: holder is a Calendar, otherwise a one-element String array
    public final int kind;

    public DateSetListener(MainActivity mainActivity, Object holder, TextView textView, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
        this.holder = holder;
        this.view = textView;
    }

    
    public final MainActivity activity;
    
    /**
     * Its runtime type must match kind, or the cast in onDateSet throws ClassCastException.
     */
    public final Object holder;
    
    public final TextView view;

    @Override
    public final void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
 switch (kind) {
            case 0: {
                final MainActivity activity = this.activity;
                final TextView textView = this.view;
                final Calendar calendar = (Calendar) holder;
                // Setting the three fields separately leaves the hour, minute and second of the
                // shared Calendar untouched.
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                textView.setText(activity.timeFormat.format(calendar.getTime()));
                return;
            }
            default: {
                final TextView textView = this.view;
                final String[] dateHolder = (String[]) holder;
                final Calendar date = Calendar.getInstance();
                // Milliseconds keep the value from getInstance, but the pattern below prints only
                // the date, so the output is unaffected.
                date.set(year, month, dayOfMonth, 0, 0, 0);
                // The zero-based month becomes one-based here: month 0 prints as 01 in the MM
                // field.
                final String formatted = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(date.getTime());
                dateHolder[0] = formatted;
                textView.setText(MainActivity.formatDisplayDate(formatted));
            }
        }
    }
}
