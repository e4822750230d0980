/*
 * Hosts a ShopView as this screen's content, set on top of a GridBackgroundView, and exposes the
 * view's state and helpers through public fields and one-line forwarding methods. onCreate must
 * run first, since every field and method here reads the view set there. Several methods are
 * aliases that end in the same ShopView call.
 */
package com.zalvivex.shop;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui.GridBackgroundView;
import app.ui.Product;
import app.ui.ShopView;
import app.ui.SyncStore;

/**
 * The shop as a screen of its own: a ShopView on the ruled paper background. Its listeners use
 * the page's members under the names below.
 */
public class ShopActivity extends Activity {
    /**
     * These constants copy ShopView's colors, so code using them matches the view's palette.
     */
    public static final int colorBackground = ShopView.colorBackground;
    public static final int colorTitle = ShopView.colorText;
    public static final int colorBody = ShopView.colorSubtext;

    public ShopView view;
    public SyncStore favorites, collectStore;
    public Typeface typeface;
    public String keyword = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        view = new ShopView(this);
        // Both field names point at the view's one favorites store, so a change made through
        // either name is seen through the other.
        favorites = collectStore = view.favorites;
        typeface = view.roundedTypeface;
        // The ShopView is added as a child of the background view, which then becomes the whole
        // content.
        GridBackgroundView root = new GridBackgroundView(this, this);
        root.addView(view);
        setContentView(root);
    }

    public int dp(float value) { return view.dp(value); }
    /**
     * dpToPx and dp give the same result, as both call view.dp.
     */
    public int dpToPx(float value) { return view.dp(value); }
    public LinearLayout createDialogLayout() { return view.createPanel(); }
    public TextView createTextView(String text, float sp, int color, int gravity) { return view.createText(text, sp, color, gravity); }
    public TextView createActionButton(String text, boolean dark) { return view.createTab(text, dark); }
    public LinearLayout.LayoutParams createLayoutParams(int height, int topDp, int bottomDp) { return view.createMargins(height, topDp, bottomDp); }
    public void showDialog(Dialog dialog, LinearLayout modal, float widthFactor) { view.showDialog(dialog, modal, widthFactor); }
    /**
     * buildContent, refresh, renderProducts and loadProducts all just rebuild through
     * view.buildContent, and none loads data of its own.
     */
    public void buildContent() { view.buildContent(); }
    public void refresh() { view.buildContent(); }
    public void renderProducts() { view.buildContent(); }
    public void loadProducts() { view.buildContent(); }
    public void renderTabs() { view.updateSelectedBrand(); }
    public void handleAction() { view.showFavorites(); }
    public void openProduct(Product product) { view.showProductDetail(product); }
    /**
     * This method and showProductDetail with a holder both fill the given holder, while
     * openProduct calls view.showProductDetail instead.
     */
    public void populateDetail(FrameLayout holder, Dialog dialog, Product product) { view.populateDetail(holder, dialog, product); }
    public void showProductDetail(FrameLayout holder, Dialog dialog, Product product) { view.populateDetail(holder, dialog, product); }
}
