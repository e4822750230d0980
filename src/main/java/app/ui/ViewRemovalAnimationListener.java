/*
 * Finishes a view's exit animation by removing the view from its holder, telling the holder's
 * removal listener the tag, and clearing the animating flag.
 */
package app.ui;

import android.view.animation.Animation;

public final class ViewRemovalAnimationListener extends NoOpAnimationListener {
    public final ActivityHolder browserSession;
    public final AnimatedChildView view;
    public final String tag;

    public ViewRemovalAnimationListener(ActivityHolder browserSession, AnimatedChildView view, String tag) {
        this.browserSession = browserSession;
        this.view = view;
        this.tag = tag;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        AnimatedChildView view = this.view;
        ActivityHolder payActivity = this.browserSession;
        // The view is detached before the listener is told, so the callback sees it already gone.
        payActivity.removeView(view);
        payActivity.removalListener.onRemoved(tag);
        // The flag is cleared last, once removal and notification are done.
        payActivity.animating = false;
    }
}
