/*
 * Handles a click on a product shown by a ShopView. Kind 0 opens the product's detail, and any
 * other kind toggles the product's id in the owner's favourites, then rebuilds the content so the
 * view shows the new state.
 */
package app.ui;

import android.view.View;

public final class ItemClickListener implements View.OnClickListener {
    // 0: open the detail view, otherwise toggle the favourite
    public final int kind;
    public final ShopView owner;
    public final Product item;

    public ItemClickListener(ShopView shopView, Product productItem, int kind) {
        this.kind = kind;
        this.owner = shopView;
        this.item = productItem;
    }

    @Override
    public final void onClick(View view) {
 switch (kind) {
            case 0: {
                owner.showProductDetail(item);
                return;
            }
            default: {
                owner.favorites.toggle(this.item.id);
                owner.buildContent();
                return;
            }
        }
    }
}
