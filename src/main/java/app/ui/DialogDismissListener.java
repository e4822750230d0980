/*
 * Dismiss listener whose kind code picks the cleanup step for one of several activity dialogs.
 * Kinds 0 to 2 clear or reset activity state only if the dismissed target is still the dialog the
 * activity references, compared by identity, so a newer dialog that replaced it is left alone. Any
 * other kind treats target as a ShareStatusPoller. It removes that poller's pending callbacks from
 * the main handler and clears the share status views and progress bars.
 */
package app.ui;

import android.app.Dialog;
import android.content.DialogInterface;

import com.zalvivex.memory.MainActivity;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final Object target;
    public final MainActivity activity;
    public final int kind;

    public DialogDismissListener(MainActivity activity, Object target, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.target = target;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        switch (this.kind) {
            case 0: {
                MainActivity activity = this.activity;
                if (activity.confirmDialog == ((Dialog) this.target)) {
                    activity.confirmDialog = null;
                    return;
                }
                return;
            }
            case 1: {
                MainActivity activity = this.activity;
                if (activity.currentDialog == ((Dialog) this.target)) {
                    activity.currentDialog = null;
                }
                // The follow-up task is posted to the decor view, so it runs after the dismissal
                // finishes. It runs even when a different dialog is now current.
                activity.getWindow().getDecorView().post(new MainActivityTask(activity, 10));
                return;
            }
            case 2: {
                MainActivity activity = this.activity;
                if (activity.activeDialog == ((Dialog) this.target)) {
                    activity.resetState();
                    return;
                }
                return;
            }
            default: {
                MainActivity activity = this.activity;
                activity.mainHandler.removeCallbacks((ShareStatusPoller) this.target);
                activity.shareStatusViews.clear();
                activity.shareProgressBars.clear();
                return;
            }
        }
    }
}
