package app.ui;

import android.view.View;

/** Runs its action on click; the stat cells of the community pages use it. */
public final class RelayStatusChecker implements View.OnClickListener {
    public final Runnable action;

    /** kind is the merged-class marker of the caller; only 0 is built. */
    public RelayStatusChecker(Runnable action, int kind) {
        this.action = action;
    }

    @Override
    public void onClick(View view) {
        action.run();
    }
}
