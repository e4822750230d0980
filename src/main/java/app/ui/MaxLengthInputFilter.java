/*
 * Input filter that accepts an edit only when the text it would produce stays within a limit, as
 * counted by MainActivity.countCharacters, and otherwise drops the edit and posts a warning task
 * to the edited field.
 */
package app.ui;

import android.text.InputFilter;
import android.text.Spanned;
import android.widget.EditText;

import com.zalvivex.memory.MainActivity;

public final class MaxLengthInputFilter implements InputFilter {
    public final EditText editText;
    public final int maxLength;
    public final String warning;

    public MaxLengthInputFilter(int maxLength, EditText editText, String warning) {
        this.maxLength = maxLength;
        this.editText = editText;
        this.warning = warning;
    }

    @Override
    public final CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Rebuilds the text the edit would produce: for dest "abc" with dstart 1, dend 2 and
        // source "XY", the candidate is "aXYc".
        CharSequence before = dest.subSequence(0, dstart);
        CharSequence inserted = source.subSequence(start, end);
        CharSequence after = dest.subSequence(dend, dest.length());
        StringBuilder sb = new StringBuilder();
        sb.append(before.toString());
        sb.append(inserted);
        sb.append(after);
        // Returning null keeps the edit unchanged, and returning the empty string drops it, so an
        // over-limit paste is rejected whole rather than cut short; the warning runs later through
        // post, after the filter has returned.
        if (MainActivity.countCharacters(sb.toString()) <= this.maxLength) {
            return null;
        }
        EditText target = this.editText;
        target.post(new SyncRunnable(target, this.warning, this.maxLength, 0));
        return "";
    }
}
