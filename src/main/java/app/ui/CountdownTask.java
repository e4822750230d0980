package app.ui;

import android.app.Dialog;
import android.widget.TextView;

/**
 * Kind 0: the one-second countdown that enables the "确认删除" button of the account deletion
 * dialog once secs[0] reaches zero. It stops when the dialog is closed.
 */
public final class CountdownTask implements Runnable {
    public final int kind;
    public final Dialog dialog;
    public final int[] secs;
    public final TextView button;

    public CountdownTask(Dialog dialog, int[] secs, TextView button) {
        this.kind = 0;
        this.dialog = dialog;
        this.secs = secs;
        this.button = button;
    }

    @Override
    public void run() {
        if (kind == 0) {
            if (!dialog.isShowing()) return;
            secs[0]--;
            if (secs[0] > 0) {
                button.setText("确认删除（" + secs[0] + "）");
                button.postDelayed(this, 1000);
            } else {
                button.setText("确认删除");
                button.setEnabled(true);
                button.setAlpha(1f);
            }
        }
    }
}
