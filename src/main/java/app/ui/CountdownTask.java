package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.webkit.SslErrorHandler;
import android.widget.TextView;

/**
 * Kind 0: the one-second countdown that enables the "确认删除" button of the account deletion
 * dialog once secs[0] reaches zero; it stops when the dialog is closed. Kind 3: asks whether the
 * pay page may go on after a certificate error; declining cancels it and closes the page.
 */
public final class CountdownTask implements Runnable {
    public final int kind;
    public final Object dialog, secs, button;
    public final Object browserSession, activity, handler;

    public CountdownTask(Dialog dialog, int[] secs, TextView button) {
        this.kind = 0;
        this.dialog = dialog;
        this.secs = secs;
        this.button = button;
        this.browserSession = this.activity = this.handler = null;
    }

    public CountdownTask(ActivityHolder browserSession, Activity activity, SslErrorHandler handler, int kind) {
        this.kind = kind;
        this.browserSession = browserSession;
        this.activity = activity;
        this.handler = handler;
        this.dialog = this.secs = this.button = null;
    }

    @Override
    public void run() {
        if (kind == 3) {
            new AlertDialog.Builder((Activity) activity)
                    .setTitle("\u5b89\u5168\u8b66\u544a")
                    .setMessage("\u6b64\u9875\u9762\u7684\u5b89\u5168\u8bc1\u4e66\u65e0\u6548\uff0c\u7ee7\u7eed\u8bbf\u95ee\u53ef\u80fd\u5b58\u5728\u98ce\u9669\uff0c\u662f\u5426\u7ee7\u7eed\uff1f")
                    .setPositiveButton("\u7ee7\u7eed", (d, which) -> ((SslErrorHandler) handler).proceed())
                    .setNegativeButton("\u9000\u51fa", new SslDenyClickListener(this))
                    .setCancelable(false)
                    .show();
            return;
        }
        Dialog dialog = (Dialog) this.dialog;
        int[] secs = (int[]) this.secs;
        TextView button = (TextView) this.button;
        if (!dialog.isShowing()) return;
        secs[0]--;
        if (secs[0] > 0) {
            button.setText("\u786e\u8ba4\u5220\u9664\uff08" + secs[0] + "\uff09");
            button.postDelayed(this, 1000);
        } else {
            button.setText("\u786e\u8ba4\u5220\u9664");
            button.setEnabled(true);
            button.setAlpha(1f);
        }
    }
}
