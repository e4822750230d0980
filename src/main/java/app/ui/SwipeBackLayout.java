/*
 * Wraps content in a frame that turns a rightward edge swipe into the activity's back action,
 * while every touch still reaches the children first.
 */
package app.ui;

import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.zalvivex.memory.MainActivity;

public final class SwipeBackLayout extends FrameLayout {
    public float downX, downY;
    public final MainActivity activity;

    public SwipeBackLayout(MainActivity activity, MainActivity context) { super(context); this.activity = activity; }
    // A rightward swipe starting near the left edge triggers back navigation
    @Override public final boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) { downX = ev.getX(); downY = ev.getY(); }
        boolean handled = super.dispatchTouchEvent(ev);
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            float x = ev.getX() - downX, y = ev.getY() - downY;
            // For example, a drag from 20 dp that ends 100 dp right and 30 dp down passes both
            // checks, so back fires and true overrides the children's result.
            if (downX <= activity.dpToPx(36) && x > activity.dpToPx(76) && Math.abs(x) > Math.abs(y)) { activity.handleBack(); return true; }
        }
        return handled;
    }
}
