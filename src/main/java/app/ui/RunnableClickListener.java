package app.ui;

import android.view.View;

/** Runs its action on click; the stat cells of the community pages use it. */
public final class RunnableClickListener implements View.OnClickListener {
    public final Runnable action;

    /** kind is not used; the one caller passes 0. */
    public RunnableClickListener(Runnable action, int kind) {
        this.action = action;
    }

    @Override
    public void onClick(View view) {
        action.run();
    }
}
