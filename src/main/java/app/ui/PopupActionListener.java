/*
 * Popup menu click handler that always dismisses the popup first. Mode 0 then shows the feature
 * dialog, and any other mode opens the profile section.
 */
package app.ui;

import android.view.View;
import android.widget.PopupWindow;

import com.zalvivex.community.CommunityActivity;

public final class PopupActionListener implements View.OnClickListener {
    public final int mode;
    public final CommunityActivity activity;
    public final PopupWindow popup;

    public PopupActionListener(CommunityActivity activity, PopupWindow popup, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.popup = popup;
    }

    @Override
    public final void onClick(View v) {
        PopupWindow popup = this.popup;
        CommunityActivity activity = this.activity;
        switch (this.mode) {
            case 0:
                popup.dismiss();
                activity.showFeatureDialog();
                break;
            case 1:
                popup.dismiss();
                // Mode 1 and the default branch run the same two steps.
                activity.switchSection("profile", true);
                break;
            default:
                popup.dismiss();
                activity.switchSection("profile", true);
                break;
        }
    }
}
