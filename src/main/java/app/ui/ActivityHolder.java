package app.ui;

import android.net.Uri;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alipay.sdk.app.H5PayActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Controller of the SDK's pay window: the H5PayActivity with a title bar over a stack of pages,
 * the loading dialog and the session's event log.
 */
public final class ActivityHolder {
    public interface UrlHandler { void handle(String url); }
    public interface RemovalListener { void onRemoved(String tag); }

    public static final class TitleBar extends LinearLayout {
        final TextView title;

        TitleBar(H5PayActivity activity) {
            super(activity);
            title = new TextView(activity);
            addView(title);
        }

        public TextView getTitle() { return title; }
    }

    public final H5PayActivity activity;
    public final SessionInfo info = new SessionInfo();
    public final PaySession loading;
    public final TitleBar titleBar;
    public final FrameLayout pages;
    public boolean errorOccurred;
    public boolean animating;
    // http(s) links of a page open as a new page on top.
    public final UrlHandler urlHandler = this::open;
    public final RemovalListener removalListener;

    public ActivityHolder(H5PayActivity activity, String orderId) {
        this.activity = activity;
        SessionHolder.getInstance().context = activity.getApplicationContext();
        loading = new PaySession(activity, orderId);
        titleBar = new TitleBar(activity);
        pages = new FrameLayout(activity);
        // Closing the last page ends the session.
        removalListener = tag -> { if (pages.getChildCount() == 0) finishSession(false); };
        LinearLayout root = DialogFactory.newLinearLayout(activity, LinearLayout.VERTICAL);
        root.addView(titleBar);
        root.addView(pages, new LinearLayout.LayoutParams(-1, 0, 1f));
        activity.setContentView(root);
        info.activityCreated = true;
    }

    public void open(String url) {
        AnimatedChildView page = new AnimatedChildView(this);
        pages.addView(page);
        new DialogTask(loading, 0).run();
        page.loadUrl(url);
    }

    public void onPageReady() {
        activity.runOnUiThread(new DialogTask(loading, 1));
    }

    /** Ends the pay window; without a result from the page the default (unpaid) one stands. */
    public void finishSession(boolean resultReported) {
        if (!resultReported && RecordUtils.lastSnapshot == null) RecordUtils.lastSnapshot = RecordUtils.defaultResult();
        activity.runOnUiThread(new TaskRunnable(3, this));
    }

    /** Runs the commands of an alipayjsbridge:// link: loc:exit, loc:openweb(url) and tid settings. */
    public void handleBridgeCall(String call) {
        try {
            for (Object item : JsBridgeCommand.parseCommands(new JSONObject().put("name", Uri.decode(call)))) {
                JsBridgeCommand command = (JsBridgeCommand) item;
                if (command.type == 6) finishSession(false);
                else if (command.args != null && command.type == 4) urlHandler.handle(command.args[0]);
                else if (command.args != null) JsBridgeCommand.runTidCommand(command);
            }
        } catch (JSONException e) {
            LogUtil.logException(e);
        }
    }

    /** Slides the top page out; ViewRemovalAnimationListener then removes it. */
    public void close() {
        if (animating || pages.getChildCount() == 0) return;
        AnimatedChildView top = (AnimatedChildView) pages.getChildAt(pages.getChildCount() - 1);
        animating = true;
        Animation out = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
        out.setDuration(200);
        out.setAnimationListener(new ViewRemovalAnimationListener(this, top, top.getUrl()));
        top.startAnimation(out);
    }

    public void removeView(AnimatedChildView page) {
        pages.removeView(page);
    }
}
