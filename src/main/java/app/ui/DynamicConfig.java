/*
 * Merges config-server JSON text key by key into one JSONObject and exposes that object as the
 * config's JSON.
 */
package app.ui;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/** The web cashier's dynamic settings, merged from the config server's JSON. */
public final class DynamicConfig {
    public final JSONObject values = new JSONObject();

    /**
     * Keys the update repeats are overwritten and all other keys are kept; malformed content
     * throws before anything is copied.
     */
    public static void update(DynamicConfig config, SessionInfo session, String content) throws JSONException {
        JSONObject update = new JSONObject(content);
        for (Iterator<String> keys = update.keys(); keys.hasNext(); ) {
            String key = keys.next();
            config.values.put(key, update.get(key));
        }
    }

    /**
     * Returns the live object held in values, not a copy.
     */
    public JSONObject toJson() {
        return values;
    }
}
