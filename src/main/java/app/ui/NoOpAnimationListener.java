/*
 * Leaves the start and repeat callbacks empty and final, so subclasses implement only
 * onAnimationEnd.
 */
package app.ui;

import android.view.animation.Animation;

public abstract class NoOpAnimationListener implements Animation.AnimationListener {
    @Override public final void onAnimationStart(Animation a) {}
    @Override public final void onAnimationRepeat(Animation a) {}
}
