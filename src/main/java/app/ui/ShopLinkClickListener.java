/*
 * Copies a product's url to the clipboard as plain text. Every mode other than 0 then also shows a
 * dialog asking whether to open the link in another app. Nothing happens in any mode when
 * copyEnabled is false. The dialog's allow button passes the dialog and url to
 * ActionClickListener4 with mode 11, and ShopActivity.showDialog displays it.
 */
package app.ui;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvivex.shop.ShopActivity;

public final class ShopLinkClickListener implements View.OnClickListener {
    public final int mode;
    public final ShopActivity activity;
    /**
     * When false, clicks in every mode are ignored.
     */
    public final boolean copyEnabled;
    public final Product item;

    public ShopLinkClickListener(ShopActivity activity, boolean copyEnabled, Product item, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.copyEnabled = copyEnabled;
        this.item = item;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View v) {
        Product product = this.item;
        boolean copyEnabled = this.copyEnabled;
        ShopActivity activity = this.activity;
        switch (this.mode) {
            case 0: {
                if (copyEnabled) {
                    String link = product.url;
                    ((ClipboardManager) activity.getSystemService("clipboard")).setPrimaryClip(ClipData.newPlainText("\u5546\u54c1\u6dd8\u5b9d\u94fe\u63a5", link));
                    Toast.makeText(activity, "\u94fe\u63a5\u5df2\u590d\u5236", Toast.LENGTH_SHORT).show();
                }
                break;
            }
            default:
                if (copyEnabled) {
                    String link = product.url;
                    ((ClipboardManager) activity.getSystemService("clipboard")).setPrimaryClip(ClipData.newPlainText("\u5546\u54c1\u6dd8\u5b9d\u94fe\u63a5", link));
                    Toast.makeText(activity, "\u94fe\u63a5\u5df2\u590d\u5236", Toast.LENGTH_SHORT).show();
                    // The copy happens before the dialog, so tapping cancel still leaves the link
                    // on the clipboard.
                    Dialog dialog = new Dialog(activity);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    LinearLayout root = activity.createDialogLayout();
                    TextView title = activity.createTextView("\u662f\u5426\u5141\u8bb8\u6253\u5f00\u6dd8\u5b9d\uff1f", 20.0f, ShopActivity.colorTitle, Gravity.START);
                    title.setTypeface(activity.typeface, Typeface.BOLD);
                    root.addView(title);
                    root.addView(activity.createTextView("\u94fe\u63a5\u5df2\u7ecf\u590d\u5236\u3002\u5141\u8bb8\u540e\u4ec5\u5c1d\u8bd5\u6253\u5f00\u6dd8\u5b9d App\uff0c\u4e0d\u4f1a\u81ea\u52a8\u6253\u5f00\u6d4f\u89c8\u5668\u3002", 13.0f, ShopActivity.colorBody, Gravity.START), activity.createLayoutParams(-2, 10, 0));
                    // The buttons are weighted 1 and 1.25, so allow takes about 56% of the row
                    // width left after its 8dp margin.
                    ViewGroup buttons = new LinearLayout(activity);
                    View cancel = activity.createActionButton("\u53d6\u6d88", false);
                    View allow = activity.createActionButton("\u5141\u8bb8\u6253\u5f00\u6dd8\u5b9d", true);
                    cancel.setOnClickListener(new DismissClickListener(dialog, 7));
                    // Opening the link is delegated to ActionClickListener4 with mode 11 and the
                    // raw url.
                    allow.setOnClickListener(new ActionClickListener4(activity, dialog, product.url, 11));
                    buttons.addView(cancel, new LinearLayout.LayoutParams(0, activity.dpToPx(46.0f), 1.0f));
                    LinearLayout.LayoutParams allowParams = new LinearLayout.LayoutParams(0, activity.dpToPx(46.0f), 1.25f);
                    allowParams.leftMargin = activity.dpToPx(8.0f);
                    buttons.addView(allow, allowParams);
                    root.addView(buttons, activity.createLayoutParams(activity.dpToPx(46.0f), 18, 0));
                    // The dialog is not shown here; showDialog receives it with the root and
                    // 0.88f.
                    activity.showDialog(dialog, root, 0.88f);
                    break;
                }
                break;
        }
    }
}
