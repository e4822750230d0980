package app.ui;

import org.json.JSONObject;

/** Status and JSON body of one HTTP exchange; the body is {} when the server sent none. */
public final class HttpResponse {
    public final int statusCode, status;
    public final JSONObject body;

    /** kind is not used; every caller passes 0. */
    public HttpResponse(int statusCode, JSONObject body, int kind) {
        this.statusCode = this.status = statusCode;
        this.body = body;
    }

    /** The server's "message", or fallback when it sent none. */
    public String errorMessage(String fallback) {
        return body.optString("message", fallback);
    }

    public String messageOr(String fallback) {
        return errorMessage(fallback);
    }
}
