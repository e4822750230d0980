/*
 * Connects a WebView's chrome events to its AnimatedChildView host. JS prompts are checked for a
 * result marker, page progress drives the host's progress bar, and received titles update the
 * holder's title bar. Prompt and title handling both lock on the holder's ActivityHolder.
 */
package app.ui;

import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public final class PayWebChromeClient extends WebChromeClient {
    public final AnimatedChildView host;

    public PayWebChromeClient(AnimatedChildView host) {
        this.host = host;
    }

    @Override // android.webkit.WebChromeClient
    public final boolean onJsPrompt(WebView webView, String str, String str2, String str3, JsPromptResult jsPromptResult) {
        AnimatedChildView webHost = this.host;
        ActivityHolder controller = (ActivityHolder) webHost.holder;
        synchronized (controller) {
            // A prompt whose message starts with "<head>" and contains "sdk_result_code:" posts
            // TaskRunnable mode 3 to the UI thread. Every prompt, matching or not, is cancelled
            // and reported as handled, so no prompt dialog is shown.
            if (str2.startsWith("<head>") && str2.contains("sdk_result_code:")) {
                controller.activity.runOnUiThread(new TaskRunnable(3, controller));
            }
            jsPromptResult.cancel();
        }
        return true;
    }

    @Override // android.webkit.WebChromeClient
    public final void onProgressChanged(WebView webView, int newProgress) {
        AnimatedChildView webHost = this.host;
        if (!webHost.options.showProgress) {
            // Above 90 the bar hides but keeps
            // its space, and it shows again when progress drops back down.
            webHost.progressBar.setVisibility(View.GONE);
        } else if (newProgress > 90) {
            webHost.progressBar.setVisibility(View.INVISIBLE);
        } else {
            if (webHost.progressBar.getVisibility() == View.INVISIBLE) {
                webHost.progressBar.setVisibility(View.VISIBLE);
            }
            webHost.progressBar.setProgress(newProgress);
        }
    }

    @Override // android.webkit.WebChromeClient
    public final void onReceivedTitle(WebView webView, String str) {
        AnimatedChildView webHost = this.host;
        ActivityHolder controller = (ActivityHolder) webHost.holder;
        synchronized (controller) {
            // Titles that start with "http", or that the current URL ends with, are skipped, so
            // such a title is not written to the title bar.
            if (!str.startsWith("http") && !webHost.getUrl().endsWith(str)) {
                controller.titleBar.getTitle().setText(str);
            }
        }
    }
}
