/*
 * Applies a payment-status response to the activity's payment dialog, but only if the response
 * still matches the current request, dialog and account. It rebuilds the set of enabled channel
 * ids and takes any order from the response. It then checks the order's amount and currency and
 * picks the label text by order state, and for an unpaid order it may start payment through the
 * payment manager. At the end it re-renders the options and may post the activity's refresh task
 * again.
 */
package app.ui;

import android.app.Dialog;
import android.widget.Toast;

import com.zalvivex.memory.MainActivity;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PaymentStatusUpdater implements Runnable {
  public final MainActivity activity;
  public final int requestId;
  public final Dialog dialog;
  public final String accountId;
  public final JSONObject response;
  public final String errorText;
  public final boolean openPayment;
  public final PaymentManager paymentManager;

  public PaymentStatusUpdater(MainActivity activity, int requestId, Dialog dialog, String accountId,
      JSONObject response, String errorText, boolean openPayment, PaymentManager paymentManager) {
    this.activity = activity;
    this.requestId = requestId;
    this.dialog = dialog;
    this.accountId = accountId;
    this.response = response;
    this.errorText = errorText;
    this.openPayment = openPayment;
    this.paymentManager = paymentManager;
  }

  @Override
  public final void run() {
    MainActivity activity = this.activity;
    final int requestId = this.requestId;
    final Dialog dialog = this.dialog;
    final String accountId = this.accountId;
    JSONObject response = this.response;
    final boolean openPayment = this.openPayment;
    // A response is applied only while requestId equals the activity's counter, its dialog is
    // still the active one and showing, and the session is active for the same account. Any
    // mismatch ignores the response entirely and leaves busy3 unchanged.
    if (!activity.isFinishing() && !activity.isDestroyed() && requestId == activity.requestCounter
        && dialog == activity.activeDialog && dialog.isShowing() && activity.session != null
        && activity.session.isActive() && accountId.equals(activity.session.getAccountId())) {
      activity.busy3 = false;
      if (response == null) {
        // A null response only shows the supplied error text, and the channels and pending order
        // are kept as they were.
        activity.ageLabel.setText(this.errorText);
      } else {
        JSONArray optJSONArray = response.optJSONArray("channels");
        HashSet channelIds = activity.loadedUris;
        // Channels are replaced only when the response has a channels array, otherwise the
        // previous set stays. Only entries with enabled true add their id, and duplicate ids
        // collapse in the set.
        if (optJSONArray != null) {
          channelIds.clear();
          for (int i = 0; i < optJSONArray.length(); i++) {
            JSONObject optJSONObject = optJSONArray.optJSONObject(i);
            if (optJSONObject != null && optJSONObject.optBoolean("enabled")) {
              channelIds.add(optJSONObject.optString("id"));
            }
          }
        }
        // When the key is present, a value that is not an object becomes null through
        // optJSONObject and clears the pending order. Without the key, the earlier order is kept.
        if (response.has("order")) {
          activity.pendingJson = response.optJSONObject("order");
        }
        // Reject orders whose amount or currency differs from the fixed 9.90 CNY price.
        if (activity.pendingJson != null
            && (activity.pendingJson.optInt("amountFen") != 990
                || !"CNY".equals(activity.pendingJson.optString("currency")))) {
          activity.ageLabel.setText("\u8ba2\u5355\u91d1\u989d\u5f02\u5e38\uff0c\u8bf7\u8054\u7cfb\u5b98\u65b9\u5fae\u4fe1example_service");
          // A rejected order is dropped together with every channel, so an empty set reaches
          // renderPaymentOptions.
          channelIds.clear();
          activity.pendingJson = null;
        } else if (activity.pendingJson != null && "PAID".equals(activity.pendingJson.optString("state"))) {
          // A paid order closes the dialog only when it is marked permanently unlocked; otherwise
          // the label shows a fixed message and the dialog stays open.
          if (activity.pendingJson.optBoolean("permanentlyUnlocked")) {
            activity.activeDialog.dismiss();
            Toast.makeText(activity, "\u652f\u4ed8\u5df2\u786e\u8ba4\uff0c\u5171\u4eab\u529f\u80fd\u5df2\u6c38\u4e45\u89e3\u9501",
                Toast.LENGTH_LONG).show();
          } else {
            activity.ageLabel
                .setText("\u5f53\u524d\u8d26\u53f7\u5df2\u6709\u5df2\u652f\u4ed8\u8ba2\u5355\uff0c\u8bf7\u8054\u7cfb\u5b98\u65b9\u5fae\u4fe1example_service\u67e5\u8be2\u6388\u6743");
          }
        } else {
          // A closed order is treated exactly like having no order.
          if (activity.pendingJson != null && "CLOSED".equals(activity.pendingJson.optString("state"))) {
            activity.pendingJson = null;
          }
          if (activity.pendingJson == null) {
            // With no order, the text depends only on whether any enabled channel exists.
            activity.ageLabel.setText(channelIds.isEmpty()
                ? "\u652f\u4ed8\u670d\u52a1\u6b63\u5728\u914d\u7f6e\uff0c\u8bf7\u8054\u7cfb\u5b98\u65b9\u5fae\u4fe1example_service"
                : "\u6c38\u4e45\u89e3\u9501\u5f53\u524d\u8d26\u53f7\u7684\u5171\u4eab\u529f\u80fd\n\u5e94\u4ed8\u91d1\u989d \u00a59.90\uff0c\u8bf7\u9009\u62e9\u652f\u4ed8\u65b9\u5f0f");
          } else {
            activity.ageLabel.setText(
                "\u5f85\u786e\u8ba4\u8ba2\u5355 \u00b7 \u652f\u4ed8\u5b9d\u652f\u4ed8 \u00b7 \u00a59.90\n\u652f\u4ed8\u540e\u5c06\u81ea\u52a8\u67e5\u8be2\u5230\u8d26\u7ed3\u679c\uff0c\u8bf7\u52ff\u91cd\u590d\u4ed8\u6b3e");
          }
          JSONObject optJSONObject2 = response.optJSONObject("payment");
          // Payment starts only when the caller asked for it and the response has a payment
          // object, and this applies to a pending order too. An exception from pay is caught and
          // replaced by a fixed label message.
          if (openPayment && optJSONObject2 != null) {
            try {
              this.paymentManager.pay(optJSONObject2, new MainActivityTask(activity, 5), new PaySyncUploader(activity));
            } catch (Exception ex) {
              activity.ageLabel.setText("\u652f\u4ed8\u5e94\u7528\u6682\u672a\u6253\u5f00\uff0c\u8bf7\u67e5\u8be2\u6216\u7ee7\u7eed\u539f\u8ba2\u5355");
            }
          }
        }
      }
      if (activity.activeDialog != null) {
        activity.renderPaymentOptions();
        // The refresh task is always removed before any re-post, so this path leaves at most one
        // queued. It is posted again after 3 seconds only while the activity has focus and the
        // order state is PENDING.
        activity.mainHandler.removeCallbacks(activity.refreshTask);
        if (activity.hasFocused && activity.pendingJson
            != null && "PENDING".equals(activity.pendingJson.optString("state"))) {
          activity.mainHandler.postDelayed(activity.refreshTask, 3000L);
        }
      }
    }
  }
}
