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

/**
 * Copies a product's link to the clipboard; every mode does nothing unless confirmed is true.
 */
public final class LinkActionListener implements View.OnClickListener {
    public final int mode;
    public final ShopView dialogs;
    public final boolean confirmed;
    public final Product item;

    public LinkActionListener(ShopView dialogs, boolean confirmed, Product item, int mode) {
        this.mode = mode;
        this.dialogs = dialogs;
        this.confirmed = confirmed;
        this.item = item;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            // Mode 0 only copies the link and shows a toast.
            case 0: {
        if (!confirmed) {
            return;
        }
        final String url = item.taobaoUrl;
        Activity activity = dialogs.activity;
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("商品淘宝链接", url));
        Toast.makeText(activity, "链接已复制", Toast.LENGTH_SHORT).show();
        break;
    }
            // Any other mode copies too, then asks whether to open the link; the allow button gets
            // the same url.
            default: {
        if (!confirmed) {
            return;
        }

        final Product product = item;
        final String url = product.taobaoUrl;
        Activity activity = dialogs.activity;
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("商品淘宝链接", url));
        Toast.makeText(activity, "链接已复制", Toast.LENGTH_SHORT).show();
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout card = dialogs.createPanel();

        TextView title = dialogs.createText("是否允许打开淘宝？", 20, ShopView.colorText, Gravity.START);
        title.setTypeface(dialogs.roundedTypeface, Typeface.BOLD);
        card.addView(title);

        TextView message = dialogs.createText("链接已经复制。允许后仅尝试打开淘宝 App，不会自动打开浏览器。", 13, ShopView.colorSubtext, Gravity.START);
        card.addView(message, dialogs.createMargins(-2, 10, 0));

        LinearLayout actions = new LinearLayout(activity);
        View cancel = dialogs.createTab("取消", false);
        View allow = dialogs.createTab("允许打开淘宝", true);
        cancel.setOnClickListener(new DismissClickListener(dialog, 9));
        allow.setOnClickListener(new ActionClickListener4(dialogs, dialog, product.taobaoUrl, 12));
        actions.addView(cancel, new LinearLayout.LayoutParams(0, dialogs.dp(46), 1));

        // Allow weighs 1.25 against cancel's 1, taking about 56% of the row left after the 8 dp
        // gap.
        LinearLayout.LayoutParams allowParams = new LinearLayout.LayoutParams(0, dialogs.dp(46), 1.25f);
        allowParams.leftMargin = dialogs.dp(8);
        actions.addView(allow, allowParams);
        card.addView(actions, dialogs.createMargins(dialogs.dp(46), 18, 0));
        dialogs.showDialog(dialog, card, 0.88f);
        break;
    }
    }
    }

}
