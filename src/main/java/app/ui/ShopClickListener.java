/*
 * Handles shop tab clicks. Action 0 leaves the shop for MainActivity and opens the screen named by
 * category, but does nothing for "mall". Any other action switches the shop to that category,
 * clears the search keyword, and redraws the tabs and products.
 */
package app.ui;

import android.content.Intent;
import android.view.View;

import com.zalvivex.shop.ShopActivity;

public final class ShopClickListener implements View.OnClickListener {
        public final int action;
        public final ShopActivity activity;
        public final String category;

        public ShopClickListener(ShopActivity activity, String category, int action) {
            this.action = action;
            this.activity = activity;
            this.category = category;
        }

        @Override
        public final void onClick(View view) {
            if (action == 0) {
                // 非商城分类回到主界面的对应页面
                if (!"mall".equals(category)) {
                    Intent intent = new Intent();
                    intent.setClassName(activity.getPackageName(), "com.zalvivex.memory.MainActivity");
                    intent.putExtra("com.xunbei.mgprj.OPEN_SCREEN", category);
                    // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already on the back stack
                    // and delivers the intent to it instead of creating another; finish() then
                    // removes the shop.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    activity.startActivity(intent);
                    activity.finish();
                }
            } else {
                activity.view.selectedCategory = category;
                // The keyword is cleared before rendering, so the new category shows unfiltered.
                activity.keyword = "";
                activity.renderTabs();
                activity.renderProducts();
            }
        }
    }
