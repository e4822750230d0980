/*
 * Drives a payment WebView for the ActivityHolder stored on childView. Page start, page finish and
 * errors are logged with elapsed-realtime timestamps and sanitized URLs, and a finish or an error
 * shows the refresh button. SSL errors go to a CountdownTask on the UI thread. Requests may be
 * answered from local files listed by LocalWebPayManager. Navigations are routed by scheme to the
 * holder, its URL handler or an external ACTION_VIEW intent. Every callback except
 * shouldInterceptRequest locks the holder, so their changes to holder state are serialized.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alipay.sdk.app.H5PayActivity;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;

public final class PayWebViewClient extends WebViewClient {

    public final AnimatedChildView childView;

    public PayWebViewClient(AnimatedChildView childView) {
        super();
        this.childView = childView;
    }

    @Override
    public final void onPageFinished(WebView webView, String str) {
        ActivityHolder holder = (ActivityHolder) childView.holder;
        synchronized(holder) {
            Analytics.logEvent(holder.info, "biz",
                "h5ldd", SystemClock.elapsedRealtime() + "|" +
                    FileHasher.sanitizeUrl(str));
            holder.onPageReady();
            childView.getRefreshButton().setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onPageStarted(WebView webView, String str, Bitmap bitmap) {
        ActivityHolder holder = (ActivityHolder) childView.holder;
        synchronized(holder) {
            Analytics.logEvent(holder.info, "biz", "h5ld",
                SystemClock.elapsedRealtime() + "|" +
                    FileHasher.sanitizeUrl(str));
            // Empty URLs and .apk downloads don't count as a page becoming ready; any other start
            // notifies the holder without waiting for onPageFinished.
            if (!TextUtils.isEmpty(str) && !str.endsWith(".apk")) {
                holder.onPageReady();
            }
        }
        super.onPageStarted(webView, str, bitmap);
    }

    @Override
    public final void onReceivedError(WebView webView, int i, String str, String str2) {
        ActivityHolder holder = (ActivityHolder) this.childView.holder;
        synchronized(holder) {
            // Records the failure on the holder; the log entry joins error code i and failing URL
            // str2 with a pipe.
            holder.errorOccurred = true;
            Analytics.logError(holder.info, "net", "webError",
                "onReceivedError:" + i + "|" + str2);
            this.childView.getRefreshButton().setVisibility(View.VISIBLE);
        }
        super.onReceivedError(webView, i, str, str2);
    }

    @Override
    public final void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
        ActivityHolder holder = (ActivityHolder) this.childView.holder;
        synchronized(holder) {
            Activity activity = holder.activity;
            // Without an activity there is nothing to post to, so the method returns and the
            // SslErrorHandler is neither proceeded nor cancelled here.
            if (activity == null) {
                return;
            }
            Analytics.logError(holder.info, "net", "SSLError", "2-" + sslError);
            // The decision on the SslErrorHandler is left to CountdownTask, which runs on the UI
            // thread with the holder and the activity.
            activity.runOnUiThread(new CountdownTask(holder, activity, sslErrorHandler, 3));
        }
    }

    /**
     * Serves payment resources from local files while LocalWebPayManager.instance is enabled. A null
     * return lets the WebView fetch the URL over the network.
     */
    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView webView, String str) {
        ActivityHolder holder = (ActivityHolder) this.childView.holder;
        // Throws NullPointerException here if childView has no holder, before any file lookup.
        holder.getClass();
        LocalWebPayManager resourceUpdate = LocalWebPayManager.instance;
        WebResourceResponse webResourceResponse =  null;
        if (resourceUpdate.isEnabled()) {
            String str2;
            if (resourceUpdate.isEnabled()) {
                // Look up the local file by the URL without its query string
                String path = str;
                // Example: a/pay.js?v=2 becomes a/pay.js, so every query variant maps to the same
                // file entry.
                if (!TextUtils.isEmpty(str) && str.indexOf('?') != -1) {
                    path = str.substring(0, str.indexOf('?'));
                }
                // fileNames maps the query-free URL to a file name under targetDir; a missing or
                // empty entry yields an empty path, which skips interception below.
                if (!TextUtils.isEmpty((String) resourceUpdate.fileNames.get(path))) {
                    str2 = resourceUpdate.targetDir + "/" +
                        ((String)resourceUpdate.fileNames.get(path));
                } else {
                    LogUtil.log("LocalWebPayManager",
                        "getLocalFilePath get null, url：" + str);
                    str2 = "";
                }
            } else {
                str2 = "";
            }

            LogUtil.log("LocalWebPayManager", "getLocalFilePath result:" + str2);
            if (!TextUtils.isEmpty(str2)) {
                File file = new File(str2);
                if (file.exists()) {
                    try {
                        FileInputStream fileInputStream = new FileInputStream(file);
                        // The MIME type comes from the text after the last dot, so pay.js gives
                        // js; an unknown extension yields a null MIME type.
                        String fileMime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                            str2.substring(str2.lastIndexOf(".") + 1));
                        HashMap<String, String> hashMap = new HashMap<>();
                        // Wildcard CORS header, so scripts from any origin may read the locally
                        // served resource.
                        hashMap.put("Access-Control-Allow-Origin", "*");
                        webResourceResponse = new WebResourceResponse(fileMime, "UTF-8",
                            fileInputStream);
                        webResourceResponse.setResponseHeaders(hashMap);

                    } catch (Throwable th) {
                        // Any failure leaves the response null, so the WebView falls back to the
                        // network.
                        LogUtil.logException(th);
                    }
                }
            }
            if (null != webResourceResponse) {
                LogUtil.log("mspl", "shouldInterceptRequest return not null, url=" + str);
            }
        }
        return webResourceResponse;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, String str) {
        ActivityHolder holder = (ActivityHolder) this.childView.holder;
        synchronized(holder) {
            if (!TextUtils.isEmpty(str)) {
                H5PayActivity activity = holder.activity;
                // With no activity, or when FileHasher.tryHandleUrl takes the URL, the load is
                // reported as handled and nothing else runs.
                if (null == activity || FileHasher.tryHandleUrl(activity, str, holder.info)) {
                    return true;
                }
                if (str.startsWith("alipayjsbridge://")) {
                    // Passes the text after the 17-character bridge scheme prefix to the holder.
                    holder.handleBridgeCall(str.substring(17));
                } else {
                    if (TextUtils.equals(str, "sdklite://h5quit")) {
                        holder.finishSession(false);
                    } else if (str.startsWith("http://") || str.startsWith("https://")) {
                        // Web URLs go to urlHandler instead of being loaded by the WebView,
                        // because the method still returns true below.
                        holder.urlHandler.handle(str);
                    } else {
                        try {
                            // Any other scheme is offered to other apps as ACTION_VIEW. A launch
                            // failure, such as no matching app, is reported to the session's
                            // ErrorLogger under the exception's simple class name and is not
                            // rethrown.
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(str));
                            activity.startActivity(intent);
                        } catch (Throwable th) {
                            SessionInfo sessionInfo = holder.info;
                            if (null != sessionInfo) {
                                String simpleName = th.getClass()
                                    .getSimpleName();
                                ErrorLogger errorLogger = sessionInfo.logger;
                                errorLogger.report("biz", simpleName, ErrorLogger.describe(th));
                            }
                        }
                    }
                }
                // Every non-empty URL is consumed here, so the WebView never navigates to these
                // URLs on its own.
                return true;
            }
        }
        // Only null or empty URLs reach the default behavior.
        return super.shouldOverrideUrlLoading(webView, str);
    }
}
