/*
 * Product click handler. Mode 0 opens the product; any other mode toggles the product's id in
 * collectStore and then refreshes the shop screen so the change shows.
 */
package app.ui;

import android.view.View;

import com.zalvivex.shop.ShopActivity;

public final class ShopItemClickListener implements View.OnClickListener {
    public final int mode;
    public final ShopActivity activity;
    public final Product item;

    public ShopItemClickListener(ShopActivity activity, Product item, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.item = item;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View v) {
        Product item = this.item;
        ShopActivity activity = this.activity;
        switch (this.mode) {
            case 0:
                activity.openProduct(item);
                break;
            default:
                // The toggle is keyed by item.id, so products sharing an id toggle together.
                activity.collectStore.toggle(item.id);
                activity.refresh();
                break;
        }
    }
}
