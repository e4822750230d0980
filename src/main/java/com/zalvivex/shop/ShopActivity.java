package com.zalvivex.shop;

import android.app.Activity;
import android.os.Bundle;

import app.ui.GridBackgroundView;
import app.ui.ShopView;

/**
 * The shop as a screen of its own: a ShopView on the ruled paper background. Its listeners reach
 * the page through view.
 */
public class ShopActivity extends Activity {
    public static final int colorBackground = ShopView.colorBackground;
    public static final int colorTitle = ShopView.colorText;
    public static final int colorBody = ShopView.colorSubtext;
    public static final int themeColor = ShopView.colorAccent;
    public static final int counter = 0;

    public ShopView view;
    public String keyword = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        view = new ShopView(this);
        GridBackgroundView root = new GridBackgroundView(this, this);
        root.addView(view);
        setContentView(root);
    }
}
