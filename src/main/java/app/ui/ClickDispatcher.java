/*
 * Routes taps from many views through one listener type: the action code fixed at construction
 * picks a branch in onClick. Most branches just call a MainActivity method. Three branches build
 * whole dialogs: a date-range picker, a payment dialog and a carousel menu. The date-range dialog
 * wires its picker, field views and buttons to the same small arrays, so all of them share one
 * current selection and one active-field index. Any code without its own branch opens the member
 * editor with no member.
 */
package app.ui;

import static com.zalvivex.memory.MainActivity.colorBlueDark;
import static com.zalvivex.memory.MainActivity.colorBorder;
import static com.zalvivex.memory.MainActivity.colorCream;
import static com.zalvivex.memory.MainActivity.colorGreen;
import static com.zalvivex.memory.MainActivity.colorOrange;
import static com.zalvivex.memory.MainActivity.colorSand;
import static com.zalvivex.memory.MainActivity.colorSurface;
import static com.zalvivex.memory.MainActivity.colorTextDark;
import static com.zalvivex.memory.MainActivity.colorTextMuted;
import static com.zalvivex.memory.MainActivity.colorYellow;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvivex.memory.MainActivity;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * One instance per tapped view; the payment branch below reuses the class with code 8 for its
 * order-status button.
 */
public final class ClickDispatcher implements View.OnClickListener {
    public final MainActivity activity;
    public final int action;

    public ClickDispatcher(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Each numbered case ends in return, so only codes outside 0 to 10 reach the member-editor
        // call after the switch.
        switch (action) {
            case 1:
                final MainActivity owner = activity;
                // A local copy of both range ends, shared by the picker listener, the refresh task
                // and the done button, so every one of them reads and writes the same current
                // choice.
                final String[] selected = new String[]{owner.albumRangeStart, owner.albumRangeEnd};
                // 0 while the start date is being picked, 1 for the end date
                final int[] activeField = new int[]{!TextUtils.isEmpty(selected[0]) ? 1 : 0};
                // One-slot holder: the picker listener gets it while it is still empty, and the
                // SyncTask is stored in it only further down, once the field views and hint exist.
                final Runnable[] refresh = new Runnable[1];
                final Dialog dialog = new Dialog(owner);
                // FEATURE_NO_TITLE has to be requested before setContentView, or the
                // window throws.
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                LinearLayout box = DialogFactory.newLinearLayout(owner, 1);
                int side = owner.dpToPx(18f);
                box.setPadding(side, owner.dpToPx(17f), side, owner.dpToPx(18f));
                box.setBackground(owner.roundedBackground(colorSurface, colorTextDark, 3, 24f));
                // 8388611 is Gravity.START, 17 is Gravity.CENTER and 16 is Gravity.CENTER_VERTICAL
                // throughout this method.
                TextView title = owner.createTextView("\u9009\u62e9\u65e5\u671f\u8303\u56f4 \uD83D\uDCC5", 21f, colorTextDark, 8388611);
                // Style 1 is Typeface.BOLD.
                title.setTypeface(owner.typeface, 1);
                box.addView(title);
                final TextView hint = owner.createTextView("\u5148\u9009\u5f00\u59cb\u65e5\u671f\uff0c\u518d\u9009\u7ed3\u675f\u65e5\u671f\uff1b\u5168\u7a0b\u53ea\u7528\u4e00\u5f20\u65e5\u5386", 12f, colorTextMuted, 8388611);
                box.addView(hint, owner.createMarginParams(-1, -2, 5, 0));
                ViewGroup current = DialogFactory.layoutWithGravity(owner, 16);
                // Each field shows a label line over either the formatted date or a placeholder
                // when that end is empty.
                final TextView startView = owner.createTextView("\u5f00\u59cb\n" + (TextUtils.isEmpty(selected[0]) ? "\u8bf7\u9009\u62e9" : MainActivity.formatDisplayDate(selected[0])), 13f, colorTextDark, 17);
                final TextView endView = owner.createTextView("\u7ed3\u675f\n" + (TextUtils.isEmpty(selected[1]) ? "\u8bf7\u9009\u62e9" : MainActivity.formatDisplayDate(selected[1])), 13f, colorTextDark, 17);
                TextView dash = owner.createTextView("\u2014", 18f, colorTextMuted, 17);
                // Width 0 with weight 1 on both fields splits whatever the fixed 28dp dash leaves
                // over evenly between start and end.
                current.addView(startView, new LinearLayout.LayoutParams(0, owner.dpToPx(59f), 1f));
                current.addView(dash, new LinearLayout.LayoutParams(owner.dpToPx(28f), owner.dpToPx(59f)));
                current.addView(endView, new LinearLayout.LayoutParams(0, owner.dpToPx(59f), 1f));
                box.addView(current, owner.createMarginParams(-1, owner.dpToPx(59f), 13, 0));
                Calendar calendar = Calendar.getInstance();
                // The picker opens on the active field's date, falls back to the start date, and
                // stays on today if both are empty; e.g. with only a start set, activeField is 1,
                // the end seed is empty, so the start date is used.
                String seed = activeField[0] == 0 ? selected[0] : selected[1];
                if (TextUtils.isEmpty(seed)) {
                    seed = selected[0];
                }
                if (!TextUtils.isEmpty(seed)) {
                    // A parse failure is ignored and the calendar keeps today's date.
                    try {
                        calendar.setTime(owner.timeFormat.parse(seed));
                    }
                    catch (Exception exception) {}
                }
                DatePicker picker = new DatePicker(owner);
                // Calendar grid on and spinners off, so only the month grid is shown.
                picker.setCalendarViewShown(true);
                picker.setSpinnersShown(false);
                // Both Calendar and DatePicker
                // count months from 0, so no shift is needed.
                picker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), new DatePickerListener(owner, selected, activeField, refresh));
                box.addView(picker, owner.createMarginParams(-1, owner.dpToPx(350f), 8, 0));
                // Run once straight away so its first pass happens before the dialog is shown, not
                // only on the first pick or switch.
                refresh[0] = new SyncTask(owner, activeField, startView, endView, selected, hint, 2);
                refresh[0].run();
                // Each field's listener carries its index, 0 for start and 1 for end, plus the
                // same activeField and refresh holders.
                startView.setOnClickListener(new RangeFieldSwitchListener(activeField, refresh, 0));
                endView.setOnClickListener(new RangeFieldSwitchListener(activeField, refresh, 1));
                LinearLayout actions = new LinearLayout(owner);
                actions.setGravity(16);
                TextView clear = owner.createTextView("\u6e05\u9664\u8303\u56f4", 13f, colorTextMuted, 17);
                clear.setBackground(owner.roundedBackground(colorCream, colorBorder, 2, 15f));
                clear.setOnClickListener(new ActionClickListener5(owner, dialog, 12));
                actions.addView(clear, new LinearLayout.LayoutParams(0, owner.dpToPx(46f), 1f));
                TextView done = owner.createTextView("\u67e5\u770b\u8bb0\u5f55", 14f, colorTextDark, 17);
                done.setTypeface(owner.typeface, 1);
                done.setBackground(owner.roundedBackground(colorYellow, colorTextDark, 2, 15f));
                LinearLayout.LayoutParams doneParams = new LinearLayout.LayoutParams(owner.dpToPx(112f), owner.dpToPx(46f));
                doneParams.leftMargin = owner.dpToPx(8f);
                actions.addView(done, doneParams);
                done.setOnClickListener(new ActionClickListener4(owner, selected, dialog, 10));
                box.addView(actions, owner.createMarginParams(-1, owner.dpToPx(46f), 12, 0));
                // Content is set after the no-title request and before show(); the window tweaks
                // come after show().
                dialog.setContentView(box);
                dialog.show();
                Window window = dialog.getWindow();
                // getWindow() can return null, so every window change is guarded.
                if (window != null) {
                    // A transparent window background lets the rounded panel background be the
                    // only visible frame.
                    window.setBackgroundDrawable(new ColorDrawable(0));
                    // Dims what is behind the dialog, with the dim amount below set to 0.32.
                    window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                    WindowManager.LayoutParams params = window.getAttributes();
                    params.dimAmount = 0.32f;
                    window.setAttributes(params);
                    // 91% of the screen width with WRAP_CONTENT (-2) height; e.g. 1080px wide
                    // gives 982.8, truncated to 982px.
                    window.setLayout((int)((float)owner.getResources().getDisplayMetrics().widthPixels * 0.91f), -2);
                }
                return;
            case 2:
                activity.showMediaPicker();
                return;
            case 0:
                activity.showPage("album");
                return;
            case 4:
                activity.showAuthScreen(false);
                return;
            case 5:
                activity.showRecoverPasswordDialog();
                return;
            case 6:
                final MainActivity host = activity;
                final Dialog d = new Dialog(host);
                // 1 is Window.FEATURE_NO_TITLE, the same request case 1 makes by name.
                d.requestWindowFeature(1);
                LinearLayout panel = DialogFactory.newLinearLayout(host, 1);
                panel.setPadding(host.dpToPx(20f), host.dpToPx(18f), host.dpToPx(20f), host.dpToPx(18f));
                panel.setBackground(host.roundedBackground(colorSurface, colorTextDark, 3, 24f));
                TextView t = host.createTextView("\u514d\u8d39\u89e3\u9501\u5171\u4eab\u529f\u80fd", 21f, colorTextDark, 8388611);
                t.setTypeface(host.typeface, 1);
                panel.addView(t);
                TextView txt = host.createTextView("\u6dfb\u52a0\u5b98\u65b9\u5fae\u4fe1example_official\uff0c\u5907\u6ce8\u201c\u5f00\u901a\u5171\u4eab\u201d\u540e\uff0c\u6839\u636e\u8981\u6c42\u5206\u4eabAPP\uff0c\u5373\u53ef\u514d\u8d39\u89e3\u95011\u4e2a\u6708\uff0c\u53ef\u65e0\u9650\u7eed\u671f\u3002", 14f, colorTextDark, 8388611);
                txt.setLineSpacing(0f, 1.15f);
                txt.setPadding(host.dpToPx(13f), host.dpToPx(12f), host.dpToPx(13f), host.dpToPx(12f));
                txt.setBackground(host.roundedBackground(colorCream, colorSand, 1, 16f));
                panel.addView(txt, host.createMarginParams(-1, -2, 12, 0));
                TextView ok = host.createTextView("\u6211\u77e5\u9053\u4e86", 14f, colorTextDark, 17);
                ok.setTypeface(host.typeface, 1);
                ok.setBackground(host.roundedBackground(colorYellow, colorTextDark, 2, 15f));
                ok.setOnClickListener(new DismissClickListener(d, 28));
                panel.addView(ok, host.createMarginParams(-1, host.dpToPx(47f), 15, 0));
                host.showDialogSized(d, panel, 0.86f);
                return;
            case 3:
                // Empty strings are what case 1 treats as an unset end, so the album reloads with
                // no range.
                activity.albumRangeStart = "";
                activity.albumRangeEnd = "";
                activity.showPage("album");
                return;
            case 7: {
                MainActivity buyer = activity;
                // Both privacy acceptance and a logged-in session are needed; failing either check
                // drops to the toast at the end of this case.
                if (buyer.isPrivacyAccepted()) {
                    AccountApi session = buyer.session;
                    if (session != null && session.isLoggedIn()) {
                        Dialog openDialog = buyer.activeDialog;
                        // While any tracked dialog is still showing, the tap does nothing, so a
                        // second payment dialog cannot stack on the first.
                        if (openDialog != null && openDialog.isShowing()) {
                            return;
                        }
                        String userId = buyer.session.getUserId();
                        // Pre-incremented, so each attempt hands its callback a new id together
                        // with the user id.
                        int requestId = ++buyer.requestCounter;
                        // The task is stored in activeTask and kept locally; the local reference
                        // is what the background job receives at the end.
                        PaymentManager controller = buyer.activeTask = new PaymentManager(buyer, new PaymentCallback(requestId, userId, buyer));
                        // Per-attempt state is reset before the new dialog is built.
                        buyer.pendingJson = null;
                        buyer.busy3 = false;
                        buyer.loadedUris.clear();
                        Dialog payDialog = new Dialog(buyer);
                        // Stored before show, so the showing check above sees this dialog on a
                        // repeated tap.
                        buyer.activeDialog = payDialog;
                        payDialog.requestWindowFeature(1);
                        LinearLayout layout = new LinearLayout(buyer);
                        layout.setOrientation(1);
                        layout.setPadding(buyer.dpToPx(20f), buyer.dpToPx(18f), buyer.dpToPx(20f), buyer.dpToPx(18f));
                        layout.setBackground(buyer.roundedBackground(colorSurface, colorTextDark, 3, 24f));
                        LinearLayout header = new LinearLayout(buyer);
                        header.setGravity(16);
                        TextView payTitle = buyer.createTextView("9.9\u5143\u6c38\u4e45\u89e3\u9501", 21f, colorTextDark, 8388611);
                        payTitle.setTypeface(buyer.typeface, 1);
                        header.addView(payTitle, new LinearLayout.LayoutParams(0, -2, 1f));
                        TextView closeButton = buyer.createTextView("\u00d7", 25f, colorTextMuted, 17);
                        closeButton.setContentDescription("\u5173\u95ed\u652f\u4ed8\u7a97\u53e3");
                        closeButton.setOnClickListener(new DismissClickListener(payDialog, 27));
                        header.addView(closeButton, new LinearLayout.LayoutParams(buyer.dpToPx(36f), buyer.dpToPx(40f)));
                        layout.addView(header);
                        // The status label and options container live in activity fields, so code
                        // outside this method can reach them while the dialog is up.
                        buyer.ageLabel = buyer.createTextView("\u6b63\u5728\u67e5\u8be2\u652f\u4ed8\u670d\u52a1\u2026", 13f, colorTextMuted, 8388611);
                        buyer.ageLabel.setLineSpacing(buyer.dpToPx(3f), 1f);
                        buyer.ageLabel.setPadding(buyer.dpToPx(12f), buyer.dpToPx(12f), buyer.dpToPx(12f), buyer.dpToPx(12f));
                        buyer.ageLabel.setBackground(buyer.roundedBackground(colorCream, colorSand, 1, 15f));
                        layout.addView(buyer.ageLabel, buyer.createMarginParams(-1, -2, 12, 0));
                        buyer.paymentOptionsContainer = new LinearLayout(buyer);
                        buyer.paymentOptionsContainer.setOrientation(1);
                        layout.addView(buyer.paymentOptionsContainer, buyer.createMarginParams(-1, -2, 10, 0));
                        TextView queryOrder = buyer.createTextView("\u67e5\u8be2\u8ba2\u5355\u72b6\u6001", 12f, colorBlueDark, 17);
                        queryOrder.setOnClickListener(new ClickDispatcher(buyer, 8));
                        layout.addView(queryOrder, buyer.createMarginParams(-1, buyer.dpToPx(38f), 2, 0));
                        TextView notice = buyer.createNoteText("\u70b9\u51fb\u652f\u4ed8\u5b9d\u652f\u4ed8\u540e\u8c03\u7528\u652f\u4ed8\u5b9d SDK\uff0c\u8be6\u89c1\u300a\u9690\u79c1\u653f\u7b56\u300b\u3002\u652f\u4ed8\u5b8c\u6210\u540e\u7531\u670d\u52a1\u5668\u786e\u8ba4\u5230\u8d26\u5e76\u6c38\u4e45\u89e3\u9501\u5f53\u524d\u8d26\u53f7\u3002", 11, 8388611);
                        notice.setLineSpacing(buyer.dpToPx(2f), 1f);
                        layout.addView(notice, buyer.createMarginParams(-1, -2, 6, 0));
                        // The dismiss listener is set before the dialog is shown, so every
                        // dismissal goes through it, including the close button.
                        payDialog.setOnDismissListener(new DialogDismissListener(buyer, payDialog, 2));
                        // Options are rendered into the container before the dialog is shown and
                        // before the background query starts.
                        buyer.renderPaymentOptions();
                        buyer.showDialogSized(payDialog, layout, 0.86f);
                        // The query starts only after the dialog is built and shown.
                        buyer.runInBackground(new OptionsWithOrderCallable(controller), false);
                        return;
                    }
                }
                // Duration 0 is Toast.LENGTH_SHORT.
                Toast.makeText(buyer, "\u8bf7\u5148\u767b\u5f55\u5e76\u786e\u8ba4\u9690\u79c1\u653f\u7b56\u540e\u652f\u4ed8", 0).show();
                return;
            }
            case 8:
                activity.refreshOrders();
                return;
            case 9:
                final MainActivity main = activity;
                PetSnapshot pet = main.getSelectedMember();
                // With no selected member the tap does nothing.
                if (pet == null) return;
                final ArrayList<CarouselItem> items = main.loadCarousel(pet.id);
                final Dialog sheet = DialogFactory.createDialog(main, 1);
                LinearLayout body = DialogFactory.newLinearLayout(main, 1);
                body.setPadding(main.dpToPx(20f), main.dpToPx(18f), main.dpToPx(20f), main.dpToPx(18f));
                body.setBackground(main.roundedBackground(colorSurface, colorTextDark, 3, 24f));
                // The heading wording depends on whether any carousel items exist yet.
                TextView head = main.createTextView(items.isEmpty() ? "\u6dfb\u52a0\u9996\u9875\u8f6e\u64ad\u56fe" : "\u7ba1\u7406\u9996\u9875\u8f6e\u64ad\u56fe", 20f, colorTextDark, 8388611);
                head.setTypeface(main.typeface, 1);
                body.addView(head);
                body.addView(main.createTextView("\u6700\u591a 5 \u5f20\uff0c\u6bcf 5 \u79d2\u81ea\u52a8\u5207\u6362", 11f, colorTextMuted, 8388611), main.createMarginParams(-1,-2,5,14));
                // The edit entry appears only when there is something to edit.
                if (!items.isEmpty()) {
                    TextView edit = main.createTextView("✎  编辑已有轮播图", 15f, colorTextDark, 16);
                    edit.setPadding(main.dpToPx(14f),0,main.dpToPx(14f),0);edit.setBackground(main.roundedBackground(colorCream,colorOrange,2,16f));edit.setOnClickListener(new ActionClickListener5(main,sheet,7));
                    body.addView(edit,new LinearLayout.LayoutParams(-1,main.dpToPx(52f)));
                }
                // Adding from the gallery is offered only below 5 items; its top margin is 0 when
                // it is the first entry and 8 when the edit entry sits above it.
                if (items.size() < 5) {
                    TextView system = main.createTextView("▧  从系统图库" + (items.isEmpty() ? "选择" : "增加"), 15f, colorTextDark, 16);
                    system.setPadding(main.dpToPx(14f),0,main.dpToPx(14f),0);system.setBackground(main.roundedBackground(colorCream,colorBlueDark,2,16f));system.setOnClickListener(new ActionClickListener5(main,sheet,8));
                    body.addView(system,main.createMarginParams(-1,main.dpToPx(52f),items.isEmpty()?0:8,0));
                }
                // The random-from-album entry is always offered, whatever the item count.
                TextView memory = main.createTextView("🎲  从纪念相册中随机展示", 15f, colorTextDark, 16);
                memory.setPadding(main.dpToPx(14f),0,main.dpToPx(14f),0);memory.setBackground(main.roundedBackground(colorCream,colorGreen,2,16f));memory.setOnClickListener(new ActionClickListener5(main,sheet,9));
                body.addView(memory,main.createMarginParams(-1,main.dpToPx(52f),8,0));
                TextView close = main.createTextView("取消", 13f, colorTextMuted, 17);
                close.setOnClickListener(new DismissClickListener(sheet,18));
                body.addView(close,main.createMarginParams(-1,main.dpToPx(44f),8,0));
                // Same transparent background as case 1 but 86% width and no dim flag; e.g. 1080px
                // wide gives 928.8, so 928px.
                sheet.setContentView(body);sheet.show();Window sheetWindow=sheet.getWindow();if(sheetWindow!=null){sheetWindow.setBackgroundDrawable(new ColorDrawable(0));sheetWindow.setLayout((int)((float)main.getResources().getDisplayMetrics().widthPixels*.86f),-2);}
                return;
            case 10:
                // Unlike case 2, multi-select is switched on before the picker opens.
                activity.allowMultiple=true;
                activity.showMediaPicker();
                return;
        }
        activity.showMemberEditor(null);
    }
}
