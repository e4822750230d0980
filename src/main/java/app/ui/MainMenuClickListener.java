package app.ui;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zalvivex.community.CommunityActivity;
import com.zalvivex.memory.MainActivity;
import com.zalvivex.shop.ShopActivity;
import com.xunbei.mgprj.R;

/**
 * Shared click handler whose mode picks the branch. Target and payload must match that branch's
 * casts or the click throws ClassCastException: 0 CommunityActivity + ProfileTarget, 1
 * MainActivity + String page, 2 String[] + TextView, 3 Dialog + Runnable (may be null), 4
 * MainActivity + SyncPeer, 5 MainActivity + ShareInvite, 6 MainActivity + TextView anchor, 7
 * ShopActivity + CategoryItem, 8 ShopView + String category, any other value ShopView +
 * CategoryItem.
 */
public final class MainMenuClickListener implements View.OnClickListener {
    public final int mode;
    public final Object target;
    public final Object payload;

    public MainMenuClickListener(Object target, Object payload, int mode) {
        this.mode = mode;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void onClick(View view) {
        Object payload = this.payload;
        Object target = this.target;
        switch (this.mode) {
            case 0:
                CommunityActivity activity = (CommunityActivity) target;
                // Only the author id and name are copied from the notice. The rest of the opening
                // work runs on the activity's network executor, not inside this click.
                Post post = new Post();
                ProfileTarget notice = (ProfileTarget) payload;
                post.authorId = notice.userId;
                post.authorName = notice.nickname;
                TaskRunnable2 openTask = new TaskRunnable2(activity, post, notice, 0);
                activity.networkExecutor.execute(openTask);
                return;
            case 1:
                MainActivity activity2 = (MainActivity) target;
                String pageTarget = (String) payload;
                // The community page is a separate activity, opened on its feed section. Passing
                // 0, 0 to overridePendingTransition turns off the transition animation.
                if ("community".equals(pageTarget)) {
                    Intent intent = new Intent(activity2, (Class<?>) CommunityActivity.class);
                    intent.putExtra("com.zalvivex.community.OPEN_SECTION", "feed");
                    activity2.startActivity(intent);
                    activity2.overridePendingTransition(0, 0);
                    return;
                } else if ("mall".equals(pageTarget)) {
                    // The mall page hides the title first. titleView can be null, so it is
                    // checked.
                    View view2 = activity2.titleView;
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    activity2.showPage("mall");
                    return;
                } else {
                    activity2.showPage(pageTarget);
                    return;
                }
            case 2:
                // Clears the shared selection in slot 0 and puts the label back to its unselected
                // prompt.
                ((String[]) target)[0] = "";
                ((TextView) payload).setText("未填写，点击选择");
                return;
            case 3:
                // The dialog is dismissed before the callback runs. A null payload means the click
                // only closes the dialog.
                ((Dialog) target).dismiss();
                Runnable runnable = (Runnable) payload;
                if (runnable != null) {
                    runnable.run();
                    return;
                }
                return;
            case 4:
                ((MainActivity) target).showPeerMenu((SyncPeer) payload);
                return;
            case 5:
                ((MainActivity) target).handleShareRequest((ShareInvite) payload);
                return;
            case 6:
                MainActivity activity3 = (MainActivity) target;
                LinearLayout linearLayout = new LinearLayout(activity3);
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                linearLayout.setPadding(activity3.dpToPx(7.0f), activity3.dpToPx(7.0f), activity3.dpToPx(7.0f), activity3.dpToPx(7.0f));
                int i8 = MainActivity.colorBorder;
                int i9 = MainActivity.colorAccent;
                linearLayout.setBackground(activity3.roundedBackground(MainActivity.colorSurface, MainActivity.blendColor(i8, i9, 0.2f), 1, 18.0f));
                // The popup is 172dp wide with wrap-content height (-2). It is focusable, so it
                // takes input while shown.
                PopupWindow popupWindow = new PopupWindow(linearLayout, activity3.dpToPx(172.0f), -2, true);
                // A transparent drawable keeps the layout's rounded background visible while
                // outside taps can close the popup.
                popupWindow.setBackgroundDrawable(new ColorDrawable(0));
                popupWindow.setOutsideTouchable(true);
                popupWindow.setElevation(activity3.dpToPx(8.0f));
                int i10 = MainActivity.colorTextDark;
                // Each row is full width (-1) and 45dp tall, with gravity 16 (CENTER_VERTICAL).
                // The index passed to PopupClickListener runs 0 to 4 in row order and must stay
                // in step with it.
                TextView textView = activity3.createTextView("＋  添加成员", 14.0f, i10, 16);
                textView.setPadding(activity3.dpToPx(12.0f), 0, activity3.dpToPx(8.0f), 0);
                // Only the first row gets the accent background.
                textView.setBackground(activity3.roundedBackground(i9, 0, 0, 12.0f));
                textView.setOnClickListener(new PopupClickListener(activity3, popupWindow, 0));
                linearLayout.addView(textView, new LinearLayout.LayoutParams(-1, activity3.dpToPx(45.0f)));
                TextView textView2 = activity3.createTextView("◉  登录信息", 14.0f, i10, 16);
                textView2.setPadding(activity3.dpToPx(12.0f), 0, activity3.dpToPx(8.0f), 0);
                textView2.setOnClickListener(new PopupClickListener(activity3, popupWindow, 1));
                linearLayout.addView(textView2, new LinearLayout.LayoutParams(-1, activity3.dpToPx(45.0f)));
                TextView textView3 = activity3.createTextView("⇄  共享猫狗盆日记", 14.0f, i10, 16);
                textView3.setPadding(activity3.dpToPx(12.0f), 0, activity3.dpToPx(8.0f), 0);
                textView3.setOnClickListener(new PopupClickListener(activity3, popupWindow, 2));
                linearLayout.addView(textView3, new LinearLayout.LayoutParams(-1, activity3.dpToPx(45.0f)));
                TextView textView4 = activity3.createTextView("最新公告", 14.0f, i10, 16);
                // mutate() keeps the bounds change off the shared drawable. The bounds are
                // required because setCompoundDrawablesRelative uses the drawable's own bounds.
                Drawable mutate = activity3.getDrawable(R.drawable.ic_announcement).mutate();
                mutate.setBounds(0, 0, activity3.dpToPx(18.0f), activity3.dpToPx(18.0f));
                textView4.setCompoundDrawablesRelative(mutate, null, null, null);
                textView4.setCompoundDrawablePadding(activity3.dpToPx(7.0f));
                textView4.setPadding(activity3.dpToPx(12.0f), 0, activity3.dpToPx(8.0f), 0);
                textView4.setOnClickListener(new PopupClickListener(activity3, popupWindow, 3));
                linearLayout.addView(textView4, new LinearLayout.LayoutParams(-1, activity3.dpToPx(45.0f)));
                TextView textView5 = activity3.createTextView("ⓘ  关于猫狗盆日记", 14.0f, i10, 16);
                textView5.setPadding(activity3.dpToPx(12.0f), 0, activity3.dpToPx(8.0f), 0);
                textView5.setOnClickListener(new PopupClickListener(activity3, popupWindow, 4));
                linearLayout.addView(textView5, new LinearLayout.LayoutParams(-1, activity3.dpToPx(45.0f)));
                // The x offset is measured from the anchor's left edge. With a width of 172dp, the
                // popup spans from 130dp left of the anchor to 42dp right of it, 7dp below.
                int i11 = -activity3.dpToPx(130.0f);
                popupWindow.showAsDropDown((TextView) payload, i11, activity3.dpToPx(7.0f));
                return;
            case 7:
                ShopActivity activity4 = (ShopActivity) target;
                activity4.view.selectedBrand = ((CategoryItem) payload).id;
                activity4.loadProducts();
                return;
            case 8:
                ShopView panel = (ShopView) target;
                panel.selectedCategory = (String) payload;
                // Changing the category clears the old filter key. The filters are re-rendered
                // before products load, so the previous category's filter is never applied.
                panel.selectedBrand = "";
                panel.renderFilters();
                panel.loadProducts();
                return;
            default:
                ShopView panel2 = (ShopView) target;
                panel2.selectedBrand = ((CategoryItem) payload).id;
                panel2.loadProducts();
                return;
        }
    }
}
