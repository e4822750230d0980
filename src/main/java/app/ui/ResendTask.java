/*
 * One Runnable that runs in two phases. The first run calls lookupAccount and posts the same
 * object to the UI thread, and the second run applies the stored result to the dialog. The
 * one-element arrays are shared with the dialog, so it sees the new challenge id and expiry.
 */
package app.ui;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvivex.memory.MainActivity;

/**
 * Sends the password-recovery code again in the background, then on the UI thread takes the new
 * challenge and expiry, or re-enables the button with the error.
 */
public final class ResendTask implements Runnable {
    public final Dialog dialog;
    public final EditText codeInput;
    public final TextView button;
    public final MainActivity activity;
    public final String account;
    public final long[] expiresAt;
    public final String[] challengeId;
    private Announcement result;

    public ResendTask(Dialog dialog, EditText codeInput, TextView button, MainActivity activity, String account, long[] expiresAt, String[] challengeId) {
        this.dialog = dialog;
        this.codeInput = codeInput;
        this.button = button;
        this.activity = activity;
        this.account = account;
        this.expiresAt = expiresAt;
        this.challengeId = challengeId;
    }

    @Override
    public void run() {
        // result doubles as the phase flag: null means the lookup has not run yet.
        if (result == null) {
            result = activity.session.lookupAccount(account);
            activity.runOnUiThread(this);
            return;
        }
        // By the time the post runs, the activity or dialog may already be gone; the UI work is
        // then skipped.
        if (activity.isFinishing() || activity.isDestroyed() || !dialog.isShowing()) return;
        if (result.enabled) {
            challengeId[0] = result.title;
            // The new code counts as valid for 600000 ms, ten minutes from now.
            expiresAt[0] = System.currentTimeMillis() + 600000;
            codeInput.setText("");
            Toast.makeText(activity, "验证码已重新发送", Toast.LENGTH_SHORT).show();
            activity.startResendCountdown(button, dialog);
        } else {
            button.setEnabled(true);
            button.setText("重新发送验证码");
            // On failure, result.id carries the error text shown to the user.
            Toast.makeText(activity, result.id, Toast.LENGTH_LONG).show();
        }
    }
}
