/*
 * Sends a click to the target's handleAction, choosing the cast by mode; a target of the other
 * type makes the click throw ClassCastException.
 */
package app.ui;

import android.view.KeyEvent;
import android.view.View;

import com.zalvivex.shop.ShopActivity;

/**
 * Mode 0 expects a ShopActivity target and any other mode a ShopView. Both delegate to
 * handleAction.
 */
public final class FavoritesClickListener implements View.OnClickListener {
    public final int mode;
    public final KeyEvent.Callback target;

    public FavoritesClickListener(KeyEvent.Callback target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        // Any mode other than 0, negatives included, takes the ShopView branch.
        KeyEvent.Callback target = this.target;
        switch (this.mode) {
            case 0:
                ((ShopActivity) target).handleAction();
                return;
            default:
                ((ShopView) target).handleAction();
                return;
        }
    }
}
