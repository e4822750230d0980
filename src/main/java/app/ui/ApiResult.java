package app.ui;

/** Outcome of a request; message is the error text, or the loaded list for list results. */
public class ApiResult {
    public final boolean success;
    public final Object message;

    public ApiResult(boolean success, Object message) {
        this.success = success;
        this.message = message;
    }
}
