package app.ui;

import android.content.DialogInterface;

import com.zalvivex.memory.MainActivity;

/**
 * Resets activity state when a dialog closes. The mode picks which dialog's fields are cleared.
 */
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
                MainActivity this_ = this.activity;
                // Clears busy2 before calling checkAnnouncements(true).
                this_.busy2 = false;
                this_.checkAnnouncements(true);
                break;
            case 1:
                MainActivity this2 = this.activity;
                this2.avatarView = null;
                this2.pendingUri = null;
                this2.allowMultiple = false;
                break;
            default:
                MainActivity this3 = this.activity;
                this3.avatarView = null;
                this3.mediaGrid = null;
                this3.pendingUri = null;
                this3.emptyHintView = null;
                // Empties the shared selection so the next dialog starts with none.
                this3.selectedMedia.clear();
                this3.busy = false;
                break;
        }
    }
}
