/*
 * Collects a session's events as pipe-joined strings in call order, and turns a throwable into its
 * stack-trace text.
 */
package app.ui;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;

/** The events of one payment session, kept in order as "category|name|detail". */
public final class ErrorLogger {
    public final ArrayList<String> events = new ArrayList<>();

    public synchronized void report(String category, String name, String detail) {
        events.add(category + "|" + name + "|" + detail);
    }

    /**
     * Returns the full printed stack trace, causes included, as one string.
     */
    public static String describe(Throwable error) {
        StringWriter text = new StringWriter();
        error.printStackTrace(new PrintWriter(text));
        return text.toString();
    }
}
