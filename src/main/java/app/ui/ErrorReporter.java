/*
 * Forwards an error to Analytics without a session; the context is not used.
 */
package app.ui;

import android.content.Context;

public abstract class ErrorReporter {
    public static void report(Context context, String category, String name, Throwable error) {
        Analytics.error(null, category, name, error);
    }
}
