/*
 * Runnable that performs one of several small deferred actions on target, chosen by kind. The
 * target must be of the type that its kind casts it to, or run throws ClassCastException.
 */
package app.ui;

import android.view.View;

import com.alipay.sdk.app.H5PayActivity;
import com.alipay.sdk.app.PayResultActivity;
import com.zalvivex.community.CommunityActivity;

public final class TaskRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public TaskRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        Object target = this.target;
        switch (kind) {
        case 0:
            CommunityActivity activity = (CommunityActivity) target;
            activity.loadFeed(false);
            // Each run posts itself again on the activity's handler, so the feed reloads every 45
            // seconds.
            activity.mainHandler.postDelayed(this, 45000L);
            break;
        case 1:
            ((PayResultActivity) target).finish();
            break;
        case 2:
            try {
                // Upload failures are logged and swallowed, so they never escape run.
                MemoryStore.uploadLogs((MemoryStore) target);
            } catch (Exception e) {
                LogUtil.logException(e);
            }
            break;
        case 3:
            ((ActivityHolder) target).activity.finish();
            break;
        case 4:
            ((View) target).setEnabled(true);
            break;
        default:
            ((H5PayActivity) target).finish();
            break;
        }
    }
}
