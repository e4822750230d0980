/*
 * Builds a title-less dialog whose single centre-aligned row holds a spinner and a loading text
 * beside it.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/** Loading dialog of the pay page (shown and dismissed by DialogTask). */
public final class ProgressDialog extends Dialog {
    public ProgressDialog(PaySession session, Activity activity) {
        super(activity);
        // requestWindowFeature has to come before setContentView; Android rejects a feature
        // request once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout row = DialogFactory.layoutWithGravity(activity, Gravity.CENTER_VERTICAL);
        row.addView(new ProgressBar(activity));
        TextView text = new TextView(activity);
        text.setText("正在加载…");
        row.addView(text);
        setContentView(row);
    }
}
