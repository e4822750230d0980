package app.ui;

import android.util.Log;

/** Event records of the SDK code: logged, and kept in the session's log when there is one. */
public abstract class Analytics {
    public static boolean oaidSupported;
    public static boolean oaidInitialized;

    public static void logEvent(SessionInfo session, String category, String name, String detail) {
        Log.d("Analytics", category + "|" + name + "|" + detail);
        if (session != null) session.logger.report(category, name, detail);
    }

    public static void logError(SessionInfo session, String category, String name, String detail) {
        logEvent(session, category, name, detail);
    }

    public static void event(SessionInfo session, String category, String name, String detail) {
        logEvent(session, category, name, detail);
    }

    public static void error(SessionInfo session, String category, String name, Throwable error) {
        logEvent(session, category, name, ErrorLogger.describe(error));
    }

    /** One statistics line of the cashier's config refresh. */
    public static void record(SessionInfo session, String stat) {
        logEvent(session, "biz", "stat", stat);
    }
}
