package app.ui;

/** Outcome of a like, favourite or follow toggle: the new state and, for likes, the count. */
public final class ActionResult {
    /** data is the new state; recordUsed is the name another caller reads it by. */
    public final boolean success, data, recordUsed;
    public final String message;
    public final int count;

    public ActionResult(boolean success, String message, boolean data, int count) {
        this.success = success;
        this.message = message;
        this.data = this.recordUsed = data;
        this.count = count;
    }
}
