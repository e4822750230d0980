/*
 * Resets MainActivity state when a dialog closes, with mode choosing which fields. Mode 0 ends the
 * update-dialog flag and rechecks announcements. Mode 1 clears the avatar view, pending URI and
 * multiple-selection flag. Any other value also clears the media grid, empty hint and selected
 * media, and clears busy.
 */
package app.ui;

import android.content.DialogInterface;

import com.zalvivex.memory.MainActivity;

public final class DismissResetListener implements DialogInterface.OnDismissListener {
    public final int mode;
    public final MainActivity activity;

    public DismissResetListener(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override // android.content.DialogInterface.OnDismissListener
    public final void onDismiss(DialogInterface dialog) {
        switch (this.mode) {
            case 0:
                // Clears updateDialogShowing before calling checkAnnouncements(true).
                activity.updateDialogShowing = false;
                activity.checkAnnouncements(true);
                break;
            case 1:
                activity.avatarView = null;
                activity.pendingUri = null;
                activity.allowMultiple = false;
                break;
            default:
                activity.avatarView = null;
                activity.mediaGrid = null;
                activity.pendingUri = null;
                activity.emptyHintView = null;
                // selectedMedia is cleared in place rather than replaced, so anything else holding
                // the same list sees it empty.
                activity.selectedMedia.clear();
                activity.busy = false;
                break;
        }
    }
}
