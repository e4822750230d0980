package app.ui;

import android.webkit.ValueCallback;

/** Receives the value of a script run on the pay page; the page reports back through its bridge, so it is only logged. */
public final class JsResultCallback implements ValueCallback<String> {
    @Override
    public void onReceiveValue(String value) {
        LogUtil.debug("JsResult", String.valueOf(value));
    }
}
