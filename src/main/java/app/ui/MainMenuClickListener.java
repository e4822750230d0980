/*
 * Sends clicks from several screens through one listener whose mode picks the action. The actions
 * are opening a profile through a background task, switching pages or launching the community
 * feed, clearing a picked value, and dismissing a dialog before a follow-up. Others open peer or
 * share handling, show a five-row overflow popup, or change the shop's brand or category filter
 * and reload products. Target and payload are untyped, and each branch casts them as it needs.
 */
package app.ui;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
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
        // Each branch returns right after its work, so no case falls through into the next.
        Object payload = this.payload;
        Object target = this.target;
        switch (this.mode) {
            case 0:
                CommunityActivity activity = (CommunityActivity) target;
                // Builds a Post that holds only the author id and nickname from the profile
                // target. It hands that Post and the target to TaskRunnable2 on the network
                // executor, so the click itself does no network work on the UI thread.
                Post post = new Post();
                ProfileTarget notice = (ProfileTarget) payload;
                post.authorId = notice.userId;
                post.authorName = notice.nickname;
                TaskRunnable2 openTask = new TaskRunnable2(activity, post, notice, 0);
                activity.networkExecutor.execute(openTask);
                return;
            case 1:
                MainActivity mainActivity = (MainActivity) target;
                String pageTarget = (String) payload;
                // "community" leaves this activity for CommunityActivity, opened on its feed
                // section. Zero enter and exit animations turn the transition animation off.
                if ("community".equals(pageTarget)) {
                    Intent intent = new Intent(mainActivity, CommunityActivity.class);
                    intent.putExtra("com.zalvivex.community.OPEN_SECTION", "feed");
                    mainActivity.startActivity(intent);
                    mainActivity.overridePendingTransition(0, 0);
                    return;
                } else if ("mall".equals(pageTarget)) {
                    View titleView = mainActivity.titleView;
                    if (titleView != null) {
                        titleView.setVisibility(View.GONE);
                    }
                    mainActivity.showPage("mall");
                    return;
                } else {
                    mainActivity.showPage(pageTarget);
                    return;
                }
            case 2:
                ((String[]) target)[0] = "";
                ((TextView) payload).setText("未填写，点击选择");
                return;
            case 3:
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
                MainActivity menuActivity = (MainActivity) target;
                LinearLayout menuList = new LinearLayout(menuActivity);
                // The list gets 7dp padding on every side and a rounded background. Its fill is
                // the surface colour, and its border colour comes from blendColors of the border
                // and accent colours at 0.2.
                menuList.setOrientation(LinearLayout.VERTICAL);
                menuList.setPadding(menuActivity.dpToPx(7.0f), menuActivity.dpToPx(7.0f), menuActivity.dpToPx(7.0f), menuActivity.dpToPx(7.0f));
                int borderColor = MainActivity.colorBorder;
                int accentColor = MainActivity.colorAccent;
                menuList.setBackground(menuActivity.roundedBackground(MainActivity.colorSurface, MainActivity.blendColors(borderColor, accentColor, 0.2f), 1, 18.0f));
                // The popup is 172dp wide with wrap-content height. It is focusable, so it
                // takes input while shown.
                PopupWindow popupWindow = new PopupWindow(menuList, menuActivity.dpToPx(172.0f), ViewGroup.LayoutParams.WRAP_CONTENT, true);
                // A fully transparent ColorDrawable means only the rounded list is drawn. Being
                // outside-touchable lets a touch outside the window reach the popup, which then
                // closes.
                popupWindow.setBackgroundDrawable(new ColorDrawable(0));
                popupWindow.setOutsideTouchable(true);
                popupWindow.setElevation(menuActivity.dpToPx(8.0f));
                int textColor = MainActivity.colorTextDark;
                // Each row is full width and 45dp tall, with its text centred vertically.
                // The index passed to PopupClickListener runs 0 to 4 in row order and must stay
                // in step with it.
                TextView addMemberRow = menuActivity.createTextView("＋  添加成员", 14.0f, textColor, Gravity.CENTER_VERTICAL);
                addMemberRow.setPadding(menuActivity.dpToPx(12.0f), 0, menuActivity.dpToPx(8.0f), 0);
                // Only the add-member row gets the accent-filled rounded background. The other
                // rows keep the list's background.
                addMemberRow.setBackground(menuActivity.roundedBackground(accentColor, 0, 0, 12.0f));
                addMemberRow.setOnClickListener(new PopupClickListener(menuActivity, popupWindow, 0));
                menuList.addView(addMemberRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, menuActivity.dpToPx(45.0f)));
                TextView loginInfoRow = menuActivity.createTextView("◉  登录信息", 14.0f, textColor, Gravity.CENTER_VERTICAL);
                loginInfoRow.setPadding(menuActivity.dpToPx(12.0f), 0, menuActivity.dpToPx(8.0f), 0);
                loginInfoRow.setOnClickListener(new PopupClickListener(menuActivity, popupWindow, 1));
                menuList.addView(loginInfoRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, menuActivity.dpToPx(45.0f)));
                TextView shareRow = menuActivity.createTextView("⇄  共享猫狗盆日记", 14.0f, textColor, Gravity.CENTER_VERTICAL);
                shareRow.setPadding(menuActivity.dpToPx(12.0f), 0, menuActivity.dpToPx(8.0f), 0);
                shareRow.setOnClickListener(new PopupClickListener(menuActivity, popupWindow, 2));
                menuList.addView(shareRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, menuActivity.dpToPx(45.0f)));
                TextView announcementRow = menuActivity.createTextView("最新公告", 14.0f, textColor, Gravity.CENTER_VERTICAL);
                // The drawable is mutated before setBounds, so resizing it to 18dp does not change
                // the drawable state it shares with other users of the same resource.
                Drawable announcementIcon = menuActivity.getDrawable(R.drawable.ic_announcement).mutate();
                announcementIcon.setBounds(0, 0, menuActivity.dpToPx(18.0f), menuActivity.dpToPx(18.0f));
                announcementRow.setCompoundDrawablesRelative(announcementIcon, null, null, null);
                announcementRow.setCompoundDrawablePadding(menuActivity.dpToPx(7.0f));
                announcementRow.setPadding(menuActivity.dpToPx(12.0f), 0, menuActivity.dpToPx(8.0f), 0);
                announcementRow.setOnClickListener(new PopupClickListener(menuActivity, popupWindow, 3));
                menuList.addView(announcementRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, menuActivity.dpToPx(45.0f)));
                TextView aboutRow = menuActivity.createTextView("ⓘ  关于猫狗盆日记", 14.0f, textColor, Gravity.CENTER_VERTICAL);
                aboutRow.setPadding(menuActivity.dpToPx(12.0f), 0, menuActivity.dpToPx(8.0f), 0);
                aboutRow.setOnClickListener(new PopupClickListener(menuActivity, popupWindow, 4));
                menuList.addView(aboutRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, menuActivity.dpToPx(45.0f)));
                // The popup is shifted 130dp left of the anchor's left edge and placed 7dp below
                // it. With a width of 172dp, its right edge ends 42dp to the right of the anchor's
                // left edge.
                int xOffset = -menuActivity.dpToPx(130.0f);
                popupWindow.showAsDropDown((TextView) payload, xOffset, menuActivity.dpToPx(7.0f));
                return;
            case 7:
                // Stores the chosen brand id on the activity's shop view, then reloads products
                // through the activity.
                ShopActivity shopActivity = (ShopActivity) target;
                shopActivity.view.selectedBrand = ((CategoryItem) payload).id;
                shopActivity.loadProducts();
                return;
            case 8:
                // A new category resets the brand to empty and calls renderFilters before
                // loadProducts, so a brand from the previous category is not carried over.
                ShopView panel = (ShopView) target;
                panel.selectedCategory = (String) payload;
                panel.selectedBrand = "";
                panel.renderFilters();
                panel.loadProducts();
                return;
            default:
                // Works like mode 7 but on a ShopView directly, and the selected category is kept.
                ShopView shopView = (ShopView) target;
                shopView.selectedBrand = ((CategoryItem) payload).id;
                shopView.loadProducts();
                return;
        }
    }
}
