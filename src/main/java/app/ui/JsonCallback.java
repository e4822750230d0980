package app.ui;

import org.json.JSONObject;

/** Receives the JSON result of an SDK operation. */
public interface JsonCallback {
    void onResult(JSONObject result);
}
