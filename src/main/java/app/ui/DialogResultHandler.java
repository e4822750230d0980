/*
 * Passes a loaded Product, the dialog and its container to the owning screen's showProductDetail,
 * but only while the dialog is still showing. The mode decides which screen type the stored target
 * is cast to, so a mode and target that do not match fail with ClassCastException when the method
 * is called.
 */
package app.ui;

import android.app.Dialog;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import com.zalvivex.shop.ShopActivity;

/**
 * Mode 0 expects a ShopActivity target and any other mode a ShopView.
 */
public final class DialogResultHandler {
    public final int mode;
    public final KeyEvent.Callback target;
    public final Dialog dialog;
    public final FrameLayout container;

    public DialogResultHandler(KeyEvent.Callback target, Dialog dialog, FrameLayout container, int mode) {
        this.mode = mode;
        this.target = target;
        this.dialog = dialog;
        this.container = container;
    }

    public final void notifyIfShowing(Product result) {
        FrameLayout container = this.container;
        Dialog dialog = this.dialog;
        KeyEvent.Callback callback = this.target;
        switch (this.mode) {
            case 0:
                ShopActivity activity = (ShopActivity) callback;
                // A null result or a dialog that has been dismissed makes the call do nothing, so
                // a result that arrives late is not drawn into a closed dialog.
                if (result != null && dialog.isShowing()) {
                    activity.showProductDetail(container, dialog, result);
                    return;
                }
                return;
            default:
                ShopView panel = (ShopView) callback;
                if (result != null && dialog.isShowing()) {
                    panel.showProductDetail(container, dialog, result);
                    return;
                }
                return;
        }
    }
}
