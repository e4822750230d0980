package app.ui;

import android.app.Dialog;
import android.view.View;

import com.zalvivex.community.CommunityActivity;
import com.zalvivex.memory.MainActivity;

/**
 * Closes its dialog on click. Every action code, including ones outside 0 to 28, ends in
 * dialog.dismiss().
 */
public final class DismissClickListener implements View.OnClickListener {
    public final int action;
    public final Dialog dialog;

    public DismissClickListener(Dialog dialog, int action) {
        this.action = action;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // The dialog is fixed at construction, so one listener instance serves exactly one dialog.
        Dialog dialog = this.dialog;
        switch (this.action) {
            case 0: {
                int paperBackground = CommunityActivity.paperBackground;
                dialog.dismiss();
                return;
            }
            case 1: {
                int paperBackground = CommunityActivity.paperBackground;
                dialog.dismiss();
                return;
            }
            case 2: {
                int paperBackground = CommunityActivity.paperBackground;
                dialog.dismiss();
                return;
            }
            case 3: {
                int paperBackground = CommunityActivity.paperBackground;
                dialog.dismiss();
                return;
            }
            case 4: {
                int paperBackground = CommunityActivity.paperBackground;
                dialog.dismiss();
                return;
            }
            case 5: {
                int paperBackground = CommunityActivity.paperBackground;
                dialog.dismiss();
                return;
            }
            case 6: {
                int paperBackground = CommunityActivity.paperBackground;
                dialog.dismiss();
                return;
            }
            case 7: {
                int paperBackground = CommunityActivity.paperBackground;
                dialog.dismiss();
                return;
            }
            case 8: {
                int colorCream = MainActivity.colorCream;
                dialog.dismiss();
                return;
            }
            case 9: {
                int colorCream = MainActivity.colorCream;
                dialog.dismiss();
                return;
            }
            case 10: {
                int colorCream = MainActivity.colorCream;
                dialog.dismiss();
                return;
            }
            case 11: {
                int colorCream = MainActivity.colorCream;
                dialog.dismiss();
                return;
            }
            case 12: {
                int colorCream = MainActivity.colorCream;
                dialog.dismiss();
                return;
            }
            case 13: {
                int colorCream = MainActivity.colorCream;
                dialog.dismiss();
                return;
            }
            case 14: {
                int colorCream = MainActivity.colorCream;
                dialog.dismiss();
                return;
            }
            case 15: {
                int colorCream = MainActivity.colorCream;
                dialog.dismiss();
                return;
            }
            case 16: {
                int colorCream = MainActivity.colorCream;
                dialog.dismiss();
                return;
            }
            case 17: {
                int colorCream = MainActivity.colorCream;
                dialog.dismiss();
                return;
            }
            case 18: {
                int colorCream = MainActivity.colorCream;
                dialog.dismiss();
                return;
            }
            case 19: {
                int colorCream = MainActivity.colorCream;
                dialog.dismiss();
                return;
            }
            case 20: {
                int colorCream = MainActivity.colorCream;
                dialog.dismiss();
                return;
            }
            case 21: {
                int colorCream = MainActivity.colorCream;
                dialog.dismiss();
                return;
            }
            case 22: {
                int colorCream = MainActivity.colorCream;
                dialog.dismiss();
                return;
            }
            case 23: {
                int colorCream = MainActivity.colorCream;
                dialog.dismiss();
                return;
            }
            case 24: {
                int colorCream = MainActivity.colorCream;
                dialog.dismiss();
                return;
            }
            case 25: {
                int colorCream = MainActivity.colorCream;
                dialog.dismiss();
                return;
            }
            case 26: {
                int colorCream = MainActivity.colorCream;
                dialog.dismiss();
                return;
            }
            case 27: {
                int colorCream = MainActivity.colorCream;
                dialog.dismiss();
                return;
            }
            case 28: {
                int colorCream = MainActivity.colorCream;
                dialog.dismiss();
                return;
            }
            // Codes above 28 fall through to the same dismissal, so a new code needs no case of
            // its own.
            default:
                int colorCream = MainActivity.colorCream;
                dialog.dismiss();
                return;
        }
    }
}
