package app.ui;

/** Outcome of a like, favourite or follow toggle: the new state and, for likes, the count. */
public final class ActionResult {
    public final boolean success, data;
    public final String message;
    public final int count;

    public ActionResult(boolean success, String message, boolean data, int count) {
        this.success = success;
        this.message = message;
        this.data = data;
        this.count = count;
    }
}
