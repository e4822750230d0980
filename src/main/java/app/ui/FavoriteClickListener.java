/*
 * Click handler for a product dialog. Mode 0 removes the product's id from the favourite ids
 * stored in the favorites store's SharedPreferences, then closes the dialog and rebuilds the shop
 * view. Mode 1 closes the dialog and opens the product's detail. The two constructors differ only
 * in argument order, and that order sets the mode.
 */
package app.ui;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class FavoriteClickListener implements View.OnClickListener {
    public final int mode;
    public final ShopView activity;
    public final Dialog dialog;
    public final Product product;

    public FavoriteClickListener(ShopView activity, Product product, Dialog dialog) {
        this.mode = 0;
        this.activity = activity;
        this.product = product;
        this.dialog = dialog;
    }

    public FavoriteClickListener(ShopView activity, Dialog dialog, Product product) {
        this.mode = 1;
        this.activity = activity;
        this.dialog = dialog;
        this.product = product;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0: {
                SyncStore store = activity.favorites;
                String productId = product.id;
                Set<String> empty = Collections.emptySet();
                SharedPreferences prefs = store.prefs;
                Set<String> stored = prefs.getStringSet("favorite_product_ids", empty);
                // Android forbids modifying the set returned by getStringSet, so the ids are
                // copied first. Removing an id that is absent still writes the unchanged set.
                HashSet<String> favorites = new HashSet<>(stored);
                favorites.remove(productId);
                prefs.edit().putStringSet("favorite_product_ids", favorites).apply();
                // The dialog closes before showFavorites and buildContent redraw the view.
                dialog.dismiss();

                activity.showFavorites();
                activity.buildContent();
                return;
            }

            case 1: {
                dialog.dismiss();
                activity.showProductDetail(product);
            }
        }
    }
}
