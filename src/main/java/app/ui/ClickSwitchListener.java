package app.ui;

import android.view.View;


/**
 * Writes 0 (mode 0) or 1 (any other mode) into prefs[0], then runs onChange[0]. Both arrays need
 * at least one element.
 */
public final class ClickSwitchListener implements View.OnClickListener {

    public final int mode;

    public final int[] prefs;

    public final Runnable[] onChange;

    public ClickSwitchListener(int[] prefs, Runnable[] onChange, int mode) {
        this.mode = mode;
        this.prefs = prefs;
        this.onChange = onChange;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                prefs[0] = (0);
                onChange[0].run();
                return;
            default:
                prefs[0] = (1);
                onChange[0].run();
                return;
        }
    }
}
