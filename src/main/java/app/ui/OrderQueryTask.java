/*
 * Calls a Callable expected to return an order JSONObject, then posts the outcome to the UI thread
 * through PaymentStatusUpdater. The request code, dialog, label, flag and payment manager are
 * passed along with it, so the UI side always gets either the order or null plus a message.
 */
package app.ui;

import android.app.Dialog;
import android.text.TextUtils;

import com.zalvivex.memory.MainActivity;

import java.util.concurrent.Callable;

import org.json.JSONObject;

public final class OrderQueryTask implements Runnable {
    public final MainActivity activity;
    public final Callable task;
    public final int requestCode;
    public final Dialog dialog;
    public final String label;
    public final boolean flag;
    public final PaymentManager handler;

    public OrderQueryTask(MainActivity activity, Callable task, int requestCode, Dialog dialog, String label, boolean flag, PaymentManager handler) {
        this.activity = activity;
        this.task = task;
        this.requestCode = requestCode;
        this.dialog = dialog;
        this.label = label;
        this.flag = flag;
        this.handler = handler;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = activity;
        JSONObject order = null;
        String error = null;
        // Any exception leaves order null and keeps its message. A result that is not a JSONObject
        // raises ClassCastException here, and that is caught too.
        try {order = (JSONObject) task.call();
        } catch (Exception exception) {error = exception.getMessage();}
        // A null or empty error message is replaced with the fallback text. The message is built
        // even on success, so the updater never receives null.
        String message = TextUtils.isEmpty(error) ? "暂时无法确认订单，请稍后查询" : error;
      JSONObject finalOrder = order;
        mainActivity.runOnUiThread(new PaymentStatusUpdater(
                        mainActivity, requestCode, dialog, label, finalOrder, message, flag, handler));
    }
}
