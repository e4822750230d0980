/*
 * Click listener that closes the dialog it was given. Every action code, 0 through 28 and any
 * other value including negatives, runs the same dismiss call. The code therefore only
 * distinguishes call sites and changes nothing about behavior, so a caller may pass any int.
 */
package app.ui;

import android.app.Dialog;
import android.view.View;


public final class DismissClickListener implements View.OnClickListener {
    /**
     * Stored but used only to select a switch branch. All branches act identically, so no code
     * value changes the outcome.
     */
    public final int action;
    public final Dialog dialog;

    /**
     * The dialog must be non-null by the time of the click, because onClick calls dismiss on it
     * without a check.
     */
    public DismissClickListener(Dialog dialog, int action) {
        this.action = action;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // The dialog is read once into a local that every branch uses.
        Dialog dialog = this.dialog;
        switch (this.action) {
            case 0: {
                dialog.dismiss();
                return;
            }
            case 1: {
                dialog.dismiss();
                return;
            }
            case 2: {
                dialog.dismiss();
                return;
            }
            case 3: {
                dialog.dismiss();
                return;
            }
            case 4: {
                dialog.dismiss();
                return;
            }
            case 5: {
                dialog.dismiss();
                return;
            }
            case 6: {
                dialog.dismiss();
                return;
            }
            case 7: {
                dialog.dismiss();
                return;
            }
            case 8: {
                dialog.dismiss();
                return;
            }
            case 9: {
                dialog.dismiss();
                return;
            }
            case 10: {
                dialog.dismiss();
                return;
            }
            case 11: {
                dialog.dismiss();
                return;
            }
            case 12: {
                dialog.dismiss();
                return;
            }
            case 13: {
                dialog.dismiss();
                return;
            }
            case 14: {
                dialog.dismiss();
                return;
            }
            case 15: {
                dialog.dismiss();
                return;
            }
            case 16: {
                dialog.dismiss();
                return;
            }
            case 17: {
                dialog.dismiss();
                return;
            }
            case 18: {
                dialog.dismiss();
                return;
            }
            case 19: {
                dialog.dismiss();
                return;
            }
            case 20: {
                dialog.dismiss();
                return;
            }
            case 21: {
                dialog.dismiss();
                return;
            }
            case 22: {
                dialog.dismiss();
                return;
            }
            case 23: {
                dialog.dismiss();
                return;
            }
            case 24: {
                dialog.dismiss();
                return;
            }
            case 25: {
                dialog.dismiss();
                return;
            }
            case 26: {
                dialog.dismiss();
                return;
            }
            case 27: {
                dialog.dismiss();
                return;
            }
            case 28: {
                dialog.dismiss();
                return;
            }
            // Covers codes outside 0 to 28, such as 29 or -1, with the same dismiss as the
            // numbered cases.
            default:
                dialog.dismiss();
                return;
        }
    }
}
