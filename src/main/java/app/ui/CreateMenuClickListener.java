/*
 * Opens CommunityActivity's create menu over a FrameLayout held since construction whenever the
 * view is tapped. Every action code gives the same call, so the code stored here does not change
 * the result.
 */
package app.ui;

import android.view.View;
import android.widget.FrameLayout;

import com.zalvivex.community.CommunityActivity;

public final class CreateMenuClickListener implements View.OnClickListener {
    public final int action;
    public final CommunityActivity activity;
    /**
     * Passed unchanged to showCreateMenu on each click.
     */
    public final FrameLayout layout;

    public CreateMenuClickListener(CommunityActivity activity, FrameLayout layout, int action) {
        this.action = action;
        this.activity = activity;
        this.layout = layout;
    }

    @Override
    public void onClick(View view) {
        var communityActivity = this.activity;
        var frameLayout = this.layout;
        // Action 0 and every other value behave the same: both open the create menu with the
        // stored layout.
        switch (this.action) {
            case 0:
                communityActivity.showCreateMenu(frameLayout);
                return;
            default:
                communityActivity.showCreateMenu(frameLayout);
                return;
        }
    }
}
