/*
 * One-shot reply to a JavaScript bridge call: sendResult serializes a JSON payload and passes it,
 * with the callback id, to the page's callBackFromNativeFunc.
 */
package app.ui;

import android.text.TextUtils;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public final class JsCallback {
    public boolean called = false;
    /**
     * Held weakly so a pending callback does not keep a closed web view alive; once the view is
     * collected, results are dropped.
     */
    public final WeakReference<AnimatedChildView> webViewRef;
    public final String name;
    public final String callbackId;

    public JsCallback(AnimatedChildView webView, String name, String callbackId) {
        this.webViewRef = new WeakReference<>(webView);
        this.name = name;
        this.callbackId = callbackId;
    }

    public void sendResult(JSONObject payload) {
        if (called) return;
        WeakReference<AnimatedChildView> ownerRef = webViewRef;
        AnimatedChildView view = ownerRef != null ? ownerRef.get() : null;
        if (view == null) return;
        called = true;
        // Single quotes are removed from the id and the payload because both are placed inside
        // single-quoted JavaScript string literals.
        String safeId = TextUtils.isEmpty(callbackId) ? "" : callbackId.replace("'", "");
        String rawValue = payload.toString();
        String safePayload = TextUtils.isEmpty(rawValue) ? "" : rawValue.replace("'", "");
        view.loadUrl("javascript:window.AlipayJSBridge.callBackFromNativeFunc('" +
                safeId + "','" + safePayload + "');");
    }
}
