/*
 * Returns an identifier string from a single info object that is created once and shared
 * process-wide. The first call that has a non-null context builds `UtdidFactory.cachedInfo` under
 * a class lock. Later calls reuse it.
 */
package app.ui;

import android.content.Context;

import java.util.concurrent.Callable;

public final class UtdidTask implements Callable {
    public final Context context;
    public final SessionInfo tracker;

    public UtdidTask(Context context, SessionInfo tracker) {
        this.context = context;
        this.tracker = tracker;
    }

    @Override
    public Object call() {
        try {
            PayloadHolder result;
            // Lazily create and cache the shared info instance
            synchronized (UtdidFactory.class) {
                result = UtdidFactory.cachedInfo;
                if (result == null) {
                    // With a null context and nothing cached, nothing is created, and the fixed
                    // fallback below is returned.
                    if (context != null) {
                        result = UtdidFactory.createInfo(context);
                        UtdidFactory.cachedInfo = result;
                    } else {
                        result = null;
                    }
                }
            }
            // An empty `text` is treated like a missing object and also gives the fallback string.
            if (result != null && !StringUtil.isEmpty(result.text)) {
                return result.text;
            }
            return "ffffffffffffffffffffffff";
        } catch (Throwable error) {
            // Any throwable is logged with its class name only, and the method then returns an
            // empty string instead of the fallback.
            Analytics.logError(tracker, "third", "GetUtdidEx", error.getClass().getName());
            return "";
        }
    }
}
