/*
 * Builds one page of the pay window for ActivityHolder: a horizontal bar with close and reload
 * buttons, a horizontal progress bar, and a web view with JavaScript on that fills the rest. Page
 * loading, page progress, downloads and button clicks go to separate client and listener objects,
 * and each of them is given this view.
 */
package app.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

/** One page of the pay window: a bar with close and reload buttons, a progress bar and the web view. */
public final class AnimatedChildView extends LinearLayout {
    /**
     * Bound to the main looper, so work posted here from any thread runs where views may be
     * touched.
     */
    public static final Handler uiHandler = new Handler(Looper.getMainLooper());

    public static final class Options {
        public boolean showProgress = true;
    }

    public final Options options = new Options();
    public final Object holder;
    public final Button closeButton;
    public final Button reloadButton;
    public final ProgressBar progressBar;
    public final WebView webView;

    public AnimatedChildView(ActivityHolder holder) {
        super(holder.activity);
        Context context = holder.activity;
        setOrientation(VERTICAL);
        this.holder = holder;
        LinearLayout bar = DialogFactory.newLinearLayout(context, HORIZONTAL);
        closeButton = addButton(bar, "关闭");
        reloadButton = addButton(bar, "刷新");
        // INVISIBLE rather than GONE keeps the button's space in the bar, so showing it later does
        // not change the layout.
        reloadButton.setVisibility(View.INVISIBLE);
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new PayWebViewClient(this));
        webView.setWebChromeClient(new PayWebChromeClient(this));
        webView.setDownloadListener(new ExternalDownloadListener(holder.activity));
        addView(bar);
        addView(progressBar);
        // Width -1 means match-parent, and height 0 with weight 1 gives the web view all the
        // height the bar and progress bar leave.
        addView(webView, new LayoutParams(-1, 0, 1f));
    }

    Button addButton(LinearLayout bar, String label) {
        Button button = new Button(getContext());
        button.setText(label);
        // Both buttons get the same listener type, each built with this page.
        button.setOnClickListener(new RefreshClickListener(this));
        bar.addView(button);
        return button;
    }

    public View getRefreshButton() { return reloadButton; }
    public WebView getWebView() { return webView; }
    /**
     * String.valueOf turns a null URL into the text "null" rather than returning null.
     */
    public String getUrl() { return String.valueOf(webView.getUrl()); }
    public void loadUrl(String url) { webView.loadUrl(url); }
}
