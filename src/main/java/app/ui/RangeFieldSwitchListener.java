package app.ui;

import android.view.View;


/**
 * Writes 0 (mode 0) or 1 (any other mode) into activeField[0], then runs onChange[0]. Both arrays need
 * at least one element.
 */
public final class RangeFieldSwitchListener implements View.OnClickListener {

    public final int mode;

    public final int[] activeField;

    public final Runnable[] onChange;

    public RangeFieldSwitchListener(int[] activeField, Runnable[] onChange, int mode) {
        this.mode = mode;
        this.activeField = activeField;
        this.onChange = onChange;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                activeField[0] = 0;
                onChange[0].run();
                return;
            default:
                activeField[0] = 1;
                onChange[0].run();
                return;
        }
    }
}
