/*
 * Holds the activity and order id for one payment, plus a PaymentHandler on the main looper and an
 * optional ProgressDialog.
 */
package app.ui;

import android.app.Activity;
import android.os.Looper;

public final class PaySession {
    public final Activity activity;
    public final String orderId;
    public final PaymentHandler handler = new PaymentHandler(this, Looper.getMainLooper());
    public ProgressDialog callback;

    public PaySession(Activity activity, String orderId) { this.activity = activity; this.orderId = orderId; }
}
