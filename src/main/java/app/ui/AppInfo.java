/*
 * Holds an app's package name, version code and public key. toJson writes them to a JSON object
 * under the keys pn, v and pk, and toString prints that JSON.
 */
package app.ui;

import org.json.JSONException;
import org.json.JSONObject;

public final class AppInfo {
    public final String packageName;
    public final int versionCode;
    public final String publicKey;

    public AppInfo(int versionCode, String packageName, String publicKey) {
        this.packageName = packageName;
        this.versionCode = versionCode;
        this.publicKey = publicKey;
    }

    /**
     * Returns null for a null argument, or when put throws. In the second case the JSONException
     * is passed to LogUtil.report and not rethrown.
     */
    public static JSONObject toJson(AppInfo appInfo) {
        JSONObject jo = null;
        if (appInfo != null) {
            try {
                jo = new JSONObject()
                        .put("pn", appInfo.packageName)
                        .put("v", appInfo.versionCode)
                        .put("pk", appInfo.publicKey);
            } catch (JSONException ex) {
                LogUtil.report(ex);
            }
        }
        return jo;
    }

    @Override
    public final String toString() {
        // String.valueOf turns a null result into the text null instead of throwing.
        return String.valueOf(toJson(this));
    }
}
