/*
 * Handles a click on a product link control. In mode 0 it copies item.taobaoUrl to the clipboard
 * and shows a toast. Any other mode does the same, then builds a confirmation dialog with ShopView
 * helpers: its cancel button is handled by DismissClickListener, and its allow button hands the
 * URL to ActionClickListener4. Both paths do nothing unless confirmed, fixed at construction, is
 * true.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public final class LinkActionListener implements View.OnClickListener {
    /**
     * Chooses the branch in onClick: 0 only copies, and every other value copies and then opens
     * the dialog.
     */
    public final int mode;
    public final ShopView shopView;
    public final boolean confirmed;
    public final Product item;

    public LinkActionListener(ShopView shopView, boolean confirmed, Product item, int mode) {
        this.mode = mode;
        this.shopView = shopView;
        this.confirmed = confirmed;
        this.item = item;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0: {
        // A listener built with confirmed set to false ignores every click.
        if (!confirmed) {
            return;
        }
        final String url = item.taobaoUrl;
        Activity activity = shopView.activity;
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("商品淘宝链接", url));
        Toast.makeText(activity, "链接已复制", Toast.LENGTH_SHORT).show();
        break;
    }
            default: {
        if (!confirmed) {
            return;
        }

        final Product product = item;
        final String url = product.taobaoUrl;
        Activity activity = shopView.activity;
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("商品淘宝链接", url));
        Toast.makeText(activity, "链接已复制", Toast.LENGTH_SHORT).show();
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The card is filled in completely before showDialog receives it along with the dialog and
        // the factor 0.88f.
        LinearLayout card = shopView.createPanel();

        TextView title = shopView.createText("是否允许打开淘宝？", 20, ShopView.colorText, Gravity.START);
        title.setTypeface(shopView.roundedTypeface, Typeface.BOLD);
        card.addView(title);

        TextView message = shopView.createText("链接已经复制。允许后仅尝试打开淘宝 App，不会自动打开浏览器。", 13, ShopView.colorSubtext, Gravity.START);
        card.addView(message, shopView.createMargins(-2, 10, 0));

        LinearLayout actions = new LinearLayout(activity);
        View cancel = shopView.createTab("取消", false);
        View allow = shopView.createTab("允许打开淘宝", true);
        cancel.setOnClickListener(new DismissClickListener(dialog, 9));
        // The allow handler reads product.taobaoUrl itself, which is the same field already copied
        // to the clipboard above.
        allow.setOnClickListener(new ActionClickListener4(shopView, dialog, product.taobaoUrl, 12));
        actions.addView(cancel, new LinearLayout.LayoutParams(0, shopView.dp(46), 1));

        // Both buttons are 46dp high. Cancel has weight 1 and allow has 1.25, so allow gets 1.25 /
        // 2.25, about 56%, of the space left after its 8dp left margin.
        LinearLayout.LayoutParams allowParams = new LinearLayout.LayoutParams(0, shopView.dp(46), 1.25f);
        allowParams.leftMargin = shopView.dp(8);
        actions.addView(allow, allowParams);
        card.addView(actions, shopView.createMargins(shopView.dp(46), 18, 0));
        shopView.showDialog(dialog, card, 0.88f);
        break;
    }
    }
    }

}
