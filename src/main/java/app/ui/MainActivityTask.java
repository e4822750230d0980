/*
 * Runs one of several MainActivity actions chosen by an integer code fixed at construction, so one
 * Runnable type can be posted for many jobs. Most codes forward to an activity method, a few build
 * dialogs directly, and codes 4 and 7 block on network calls and then hand their outcome back
 * through runOnUiThread, wrapped in a MultiTaskRunnable with its own code. Any code without a case
 * behaves like code 0. The task keeps no state of its own; it reads and sets fields on the
 * activity.
 */
package app.ui;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalvivex.memory.MainActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivityTask implements Runnable {
    /**
     * Selects the branch in run; cases exist for codes 0 through 10.
     */
    public final int taskId;
    public final MainActivity activity;

    public MainActivityTask(MainActivity activity, int taskId) {
        this.taskId = taskId;
        this.activity = activity;
    }

    @Override
    public final void run() {
        final MainActivity mainActivity = this.activity;
        switch (this.taskId) {
            case 0:
        mainActivity.showNicknameDialog(null, true);
        return;
            case 1:
        // With no member selected, the member editor opens instead of the album memory editor.
        if (mainActivity.getSelectedMember() == null) {
            mainActivity.showMemberEditor(null);
        } else {
            mainActivity.showMemoryEditor("album", null);
        }
        return;
            case 2:
        PaymentManager paymentManager = mainActivity.activeTask;
        // The key includes the user id, so each account keeps its own request id in the
        // sharing_payments preferences.
        String stringBuilder = "request_" + mainActivity.session.getUserId() + "_alipay";
        SharedPreferences preferences = mainActivity.getSharedPreferences("sharing_payments", 0);
        String string = preferences.getString(stringBuilder, "");
        // A stored id is reused on later runs; a random UUID is generated and saved only when none
        // exists, so repeated attempts by the same user carry the same id.
        if (TextUtils.isEmpty(string)) {
            string = UUID.randomUUID().toString();
            preferences.edit().putString(stringBuilder, string).apply();
        }
        mainActivity.runInBackground(new AlipayRequest(string, paymentManager, preferences, stringBuilder), true);
        return;
            case 3:
        mainActivity.showEditCarouselDialog();
        return;
            case 4:
        // Refreshes the login session with the stored refresh token
        AccountApi apiClient = mainActivity.session;
        String refreshToken = apiClient.refreshToken;
        AuthResult authResult;
        // With no refresh token the network call is skipped and an expired-login result is built;
        // the true flag is set here and for a 401 response.
        if (TextUtils.isEmpty(refreshToken)) {
            authResult = new AuthResult("登录已失效，请重新登录", true);
        } else {
            try {
                HttpResponse response = apiClient.postJson("/api/v1/auth/refresh", new JSONObject().put("refreshToken", refreshToken));
                // Any status other than 401, successful or not, is interpreted by toResult with
                // the given success message.
                authResult = response.statusCode == 401
                        ? new AuthResult(response.errorMessage("登录已失效，请重新登录"), true)
                        : apiClient.toResult(response, "登录状态已更新");
            } catch (Exception e) {
                // Any exception, JSON or I/O alike, becomes the generic network-error result.
                authResult = AccountApi.networkError();
            }
        }
        // Code 8 tells MultiTaskRunnable how to handle the auth result on the UI thread.
        mainActivity.runOnUiThread(new MultiTaskRunnable(mainActivity, authResult, 8));
        return;
            case 5:
        mainActivity.refreshOrders();
        return;
            case 6:
        // Shows a dialog listing today's due reminders
        if (mainActivity.session == null || !mainActivity.session.isLoggedIn() || mainActivity.isFinishing() || mainActivity.isDestroyed() || (mainActivity.confirmDialog != null && mainActivity.confirmDialog.isShowing())) {
            return;
        }
        // Items are collected across every stored pet, in the order the store returns them.
        ArrayList<DueItem> arrayList = new ArrayList();
        long currentTimeMillis = System.currentTimeMillis();
        Iterator it = mainActivity.profileStore.getAll().iterator();
        while (it.hasNext()) {
            PetSnapshot petSnapshot = (PetSnapshot) it.next();
            // Pets awaiting deletion contribute no reminders.
            if (!MainActivity.isDeletionPending(petSnapshot)) {
                Iterator it2 = mainActivity.dueReminders(petSnapshot).iterator();
                while (it2.hasNext()) {
                    Reminder reminder = (Reminder) it2.next();
                    // A reminder counts only if nextDueAt is positive, not Long.MAX_VALUE, and not
                    // after now; zero, negative and MAX_VALUE values are skipped.
                    if (reminder.nextDueAt > 0 && reminder.nextDueAt != Long.MAX_VALUE && reminder.nextDueAt <= currentTimeMillis) {
                        arrayList.add(new DueItem(petSnapshot, reminder));
                    }
                }
            }
        }
        // No due items means no dialog is shown.
        if (arrayList.isEmpty()) {
            return;
        }
        // Stored on the activity so the guard above sees it on later runs; the dismiss listener
        // receives the same dialog.
        mainActivity.confirmDialog = new Dialog(mainActivity);
        Dialog dialog = mainActivity.confirmDialog;
        dialog.setOnDismissListener(new DialogDismissListener(mainActivity, dialog, 0));
        // FEATURE_NO_TITLE must be requested before setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The ScrollView becomes the content view so a long list of items can scroll.
		ScrollView scrollView = new ScrollView(mainActivity);
LinearLayout view = DialogFactory.newLinearLayout(mainActivity, 1);
        view.setPadding(mainActivity.dpToPx(20), mainActivity.dpToPx(18), mainActivity.dpToPx(20), mainActivity.dpToPx(18));
        view.setBackground(mainActivity.roundedBackground(MainActivity.colorSurface, MainActivity.colorTextDark, 3, 25));
        scrollView.addView(view);
        LinearLayout linearLayout = new LinearLayout(mainActivity);
        // 16 is Gravity.CENTER_VERTICAL; 8388611 used below is Gravity.START and 17 is
        // Gravity.CENTER.
        linearLayout.setGravity(16);
        linearLayout.addView(mainActivity.createTextView("🔔", (float) 30, MainActivity.colorTextDark, 17), new LinearLayout.LayoutParams(mainActivity.dpToPx(43), mainActivity.dpToPx(45)));
        LinearLayout linearLayout2 = new LinearLayout(mainActivity);
        // Orientation 1 is vertical; the typeface style 1 used below is bold.
        linearLayout2.setOrientation(1);
        TextView titleView = mainActivity.createTextView("今天有 " + arrayList.size() + " 项待办", 21.0f, MainActivity.colorTextDark, 8388611);
        titleView.setTypeface(mainActivity.typeface, 1);
        linearLayout2.addView(titleView);
        linearLayout2.addView(mainActivity.createTextView("别让小小的关心迟到呀", 11.0f, MainActivity.colorTextMuted, 8388611));
        linearLayout.addView(linearLayout2, new LinearLayout.LayoutParams(0, mainActivity.dpToPx(45), 1.0f));
        // In these layout params -1 is MATCH_PARENT and -2 is WRAP_CONTENT.
        view.addView(linearLayout, new LinearLayout.LayoutParams(-1, mainActivity.dpToPx(48)));
        View divider = new View(mainActivity);
        divider.setBackgroundColor(MainActivity.blendColors(MainActivity.colorBorder, MainActivity.colorCream, 0.25f));
        view.addView(divider, mainActivity.createMarginParams(-1, mainActivity.dpToPx(1), 12, 3));
        // One rounded row per due item: avatar, pet name with reminder text, and the schedule
        // description.
        for (DueItem dueItem : arrayList) {
			LinearLayout linearLayout3 = DialogFactory.layoutWithGravity(mainActivity, 16);
            linearLayout3.setPadding(mainActivity.dpToPx(9), mainActivity.dpToPx(8), mainActivity.dpToPx(11), mainActivity.dpToPx(8));
            linearLayout3.setMinimumHeight(mainActivity.dpToPx(57));
            linearLayout3.setBackground(mainActivity.roundedBackground(MainActivity.colorCream, MainActivity.colorBorder, 1, 15));
            linearLayout3.addView(mainActivity.createAvatarView(dueItem.pet, mainActivity.dpToPx(38)), new LinearLayout.LayoutParams(mainActivity.dpToPx(38), mainActivity.dpToPx(38)));
            LinearLayout linearLayout4 = new LinearLayout(mainActivity);
            linearLayout4.setOrientation(1);
            linearLayout4.setPadding(mainActivity.dpToPx(10), 0, 0, 0);
            TextView createTextView = mainActivity.createTextView(dueItem.pet.name + " · " + dueItem.reminder.content, 14.0f, MainActivity.colorTextDark, 8388611);
            createTextView.setTypeface(mainActivity.typeface, 1);
            linearLayout4.addView(createTextView);
            linearLayout4.addView(mainActivity.createTextView(MainActivity.describeReminderSchedule(dueItem.reminder), 11.0f, Color.rgb(189, 101, 79), 8388611));
            linearLayout3.addView(linearLayout4, new LinearLayout.LayoutParams(0, -2, 1.0f));
            view.addView(linearLayout3, mainActivity.createMarginParams(-1, -2, 8, 0));
        }
        LinearLayout buttonRow = new LinearLayout(mainActivity);
		TextView textView = mainActivity.createTextView("稍后提醒", 13.0f, MainActivity.colorTextMuted, 17);
        textView.setBackground(mainActivity.roundedBackground(MainActivity.colorCream, MainActivity.colorBorder, 2, 15));
        buttonRow.addView(textView, new LinearLayout.LayoutParams(0, mainActivity.dpToPx(46), 1.0f));
		TextView textView2 = mainActivity.createTextView("我知道了", 14.0f, MainActivity.colorTextDark, 17);
        textView2.setTypeface(mainActivity.typeface, 1);
        textView2.setBackground(mainActivity.roundedBackground(MainActivity.colorYellow, MainActivity.colorTextDark, 2, 15));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, mainActivity.dpToPx(46), 1.0f);
        layoutParams.leftMargin = mainActivity.dpToPx(8);
        buttonRow.addView(textView2, layoutParams);
        view.addView(buttonRow, mainActivity.createMarginParams(-1, mainActivity.dpToPx(46), 17, 0));
        // The left button's listener is given the list of due items; the right one's is given only
        // the dialog and code 0.
        textView.setOnClickListener(new ActionClickListener4(mainActivity, dialog, arrayList, 4));
        textView2.setOnClickListener(new ActionClickListener5(mainActivity, dialog, 0));
        dialog.setContentView(scrollView);
        // Back presses cannot close this dialog.
        dialog.setCancelable(false);
        dialog.show();
        // Window settings are applied after show(); a transparent background lets the content's
        // rounded drawable show, and the width becomes 88% of the screen, e.g. 950 px on a 1080 px
        // screen.
        Window dialogWindow = dialog.getWindow();
        if (dialogWindow == null) {
            return;
        }
        dialogWindow.setBackgroundDrawable(new ColorDrawable(0));
        dialogWindow.setLayout((int) (((float) mainActivity.getResources().getDisplayMetrics().widthPixels) * 0.88f), -2);
        return;
            case 7:
        // Checks the server for a newer app version
        HttpURLConnection httpURLConnection = null;
        ResultHolder updateInfo = null;
		try {
            // The request carries the current version code; 8-second connect and read timeouts
            // bound how long this thread blocks.
            httpURLConnection = (HttpURLConnection) new URL(ServerConfig.url("https://app.example/api/v1/app/update?platform=android&versionCode=") + mainActivity.getVersionCode()).openConnection();
            httpURLConnection.setRequestMethod("GET");
            httpURLConnection.setConnectTimeout(8000);
            httpURLConnection.setReadTimeout(8000);
            httpURLConnection.setRequestProperty("Accept", "application/json");
            // Non-200 responses leave updateInfo null, the same as no update.
            if (httpURLConnection.getResponseCode() == 200) {
				StringBuilder stringBuilder2 = new StringBuilder();
                try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream(), StandardCharsets.UTF_8))) {
					String readLine;
                    // readLine drops line breaks, which does not affect JSON parsing.
                    while ((readLine = bufferedReader.readLine()) != null) {
                        stringBuilder2.append(readLine);
                    }
                }
                // A malformed body throws here and is reported as no update by the catch below.
                JSONObject jsonObject = new JSONObject(stringBuilder2.toString());
                int latestVersionCode = jsonObject.optInt("latestVersionCode", 0);
                // Only a strictly larger version code produces a result; a missing
                // latestVersionCode defaults to 0.
                if (latestVersionCode > mainActivity.getVersionCode()) {
                    // ResultHolder fields are reused: code holds the version code, message the
                    // version name, success the force-update flag, cursor the download URL and
                    // nextCursor the expected SHA-256 hash.
                    ResultHolder responseObject = new ResultHolder();
                    responseObject.code = latestVersionCode;
                    responseObject.message = jsonObject.optString("latestVersionName", String.valueOf(latestVersionCode));
                    responseObject.success = jsonObject.optBoolean("forceUpdate", false);
                    responseObject.cursor = jsonObject.optString("downloadUrl", "");
                    responseObject.nextCursor = jsonObject.optString("apkSha256", "");
                    // Release notes may be a JSON array or a single string split on newlines;
                    // blank entries are dropped either way.
                    JSONArray optJSONArray = jsonObject.optJSONArray("releaseNotes");
                    if (optJSONArray != null) {
                        for (int i = 0; i < optJSONArray.length(); i++) {
                            String trim = optJSONArray.optString(i).trim();
                            if (!TextUtils.isEmpty(trim)) {
                                responseObject.items.add(trim);
                            }
                        }
                    } else {
                        for (String trim3 : jsonObject.optString("releaseNotes", "").split("\\n")) {
                            String trim2 = trim3.trim();
                            if (!TextUtils.isEmpty(trim2)) {
                                responseObject.items.add(trim2);
                            }
                        }
                    }
                    updateInfo = responseObject;
                }
            }
        } catch (Exception ignored) {
            // A failed check reports no update
        } finally {
            if (httpURLConnection != null) {
                // The connection is disconnected whether the request succeeded or failed.
                httpURLConnection.disconnect();
            }
        }
		// Posted even when updateInfo is null, so code 9 on the UI thread sees both outcomes.
		mainActivity.runOnUiThread(new MultiTaskRunnable(mainActivity, updateInfo, 9));
        return;
            case 8:
        // Skipped while a photo pick is in progress or the activity is finishing or destroyed.
        if (mainActivity.isPickingPhoto || mainActivity.isFinishing() || mainActivity.isDestroyed()) {
            return;
        }
        Dialog createDialog = DialogFactory.createDialog(mainActivity, 1);
		LinearLayout linearLayout5 = DialogFactory.newLinearLayout(mainActivity, 1);
        linearLayout5.setPadding(mainActivity.dpToPx(22), mainActivity.dpToPx(20), mainActivity.dpToPx(22), mainActivity.dpToPx(18));
        linearLayout5.setBackground(mainActivity.roundedBackground(MainActivity.colorSurface, MainActivity.colorTextDark, 2, 22));
        TextView textView3 = mainActivity.createTextView("隐私保护提示", 20.0f, MainActivity.colorTextDark, 8388611);
        textView3.setTypeface(mainActivity.typeface, 1);
        linearLayout5.addView(textView3);
        linearLayout5.addView(mainActivity.createLegalText("请您在使用前阅读《隐私政策》。我们将在您明确同意后，才会连接服务器、生成随机安装标识并处理提供服务所必需的信息。", 14, 8388611), mainActivity.createMarginParams(-1, -2, 12, 0));
        linearLayout5.addView(mainActivity.createTextView("支付功能仅在您同意隐私政策、已登录并主动选择支付方式后调用支付 SDK；所选支付平台会按其隐私规则处理必要的设备及网络信息。", 12.0f, MainActivity.colorTextMuted, 8388611), mainActivity.createMarginParams(-1, -2, 10, 0));
        LinearLayout linearLayout6 = new LinearLayout(mainActivity);
        linearLayout6.setGravity(16);
        // textView3 is reused for the decline button once the title has been added.
        textView3 = mainActivity.createTextView("不同意并退出", 14.0f, MainActivity.colorTextMuted, 17);
        textView3.setBackground(mainActivity.roundedBackground(MainActivity.colorCream, MainActivity.colorBorder, 2, 15));
        TextView createTextView2 = mainActivity.createTextView("同意并继续", 14.0f, MainActivity.colorTextDark, 17);
        createTextView2.setTypeface(mainActivity.typeface, 1);
        createTextView2.setBackground(mainActivity.roundedBackground(MainActivity.colorYellow, MainActivity.colorTextDark, 2, 15));
        linearLayout6.addView(textView3, new LinearLayout.LayoutParams(0, mainActivity.dpToPx(46), 1.0f));
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(0, mainActivity.dpToPx(46), 1.0f);
        buttonParams.leftMargin = mainActivity.dpToPx(10);
        linearLayout6.addView(createTextView2, buttonParams);
        linearLayout5.addView(linearLayout6, mainActivity.createMarginParams(-1, mainActivity.dpToPx(46), 20, 0));
        // Decline and accept share one listener class and differ only by code, 13 and 14.
        textView3.setOnClickListener(new ActionClickListener5(mainActivity, createDialog, 13));
        createTextView2.setOnClickListener(new ActionClickListener5(mainActivity, createDialog, 14));
        createDialog.setContentView(linearLayout5);
        // Neither back presses nor outside taps close this dialog.
        createDialog.setCancelable(false);
        createDialog.setCanceledOnTouchOutside(false);
        createDialog.show();
        Window window = createDialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(0));
            // Width is 90% of the screen, capped at 430 dp; on a 1080 px screen that is 972 px
            // whenever 430 dp converts to more.
            window.setLayout(Math.min(mainActivity.dpToPx(430), (int) (((float) mainActivity.getResources().getDisplayMetrics().widthPixels) * 0.9f)), -2);
        }
        return;
            case 9:
        mainActivity.refreshCatalogBadge();
        return;
            case 10:
        mainActivity.showAutoAnnouncement();
        return;
            default:
        // Unknown codes open the same nickname dialog as code 0.
        mainActivity.showNicknameDialog(null, true);
        return;
        }
    }
}
