/*
 * Handles the deny button of an SSL error dialog: it refuses the page load, logs the denial,
 * records a snapshot, then closes the pay activity.
 */
package app.ui;

import android.content.DialogInterface;
import android.webkit.SslErrorHandler;

import com.alipay.sdk.app.H5PayActivity;

public final class SslDenyClickListener implements DialogInterface.OnClickListener {
    public final CountdownTask state;

    public SslDenyClickListener(CountdownTask state) {
        this.state = state;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ((SslErrorHandler) state.handler).cancel();
        Analytics.logEvent(((ActivityHolder) state.browserSession).info, "net", "SSLDenied", "2");
        RecordUtils.lastSnapshot = RecordUtils.snapshot();
        ((H5PayActivity) state.activity).finish();
    }
}
