package app.ui;

import android.app.Dialog;

import com.zalvivex.memory.MainActivity;

/**
 * Bridges a ResultListener callback to the UI thread and carries the dialog, invite and keepOpen
 * flag along with it.
 */
public final class ResultCallback implements ResultListener {
    public final MainActivity activity;
    public final ShareInvite invite;
    public final Dialog dialog;
    public final boolean keepOpen;

    public ResultCallback(MainActivity activity, boolean keepOpen, ShareInvite invite, Dialog dialog) {
        this.activity = activity;
        this.keepOpen = keepOpen;
        this.invite = invite;
        this.dialog = dialog;
    }

    @Override
    public final void onResult(SyncResult result) {
        final MainActivity hostActivity = this.activity;
        final ShareInvite invite = this.invite;
        final Dialog progressDialog = this.dialog;
        // onResult may be called off the UI thread, so all handling goes through ShareRunnable on
        // the UI thread.
        hostActivity.runOnUiThread(new ShareRunnable(hostActivity, result, this.keepOpen, invite, progressDialog));
    }
}
