/*
 * Stores and reads string values encrypted with the key from LogUtil.cipherKey, through two back
 * ends. One is named SharedPreferences, which needs a Context. The other is a JSON object read
 * through BytesTransform.readConfigFile and written to a system property. Every overload returns
 * null or does nothing on an empty name or key, a null context or any Throwable, so callers never
 * see an exception. The two JSON overloads hold the class lock, so a write's read-merge-store
 * sequence does not interleave with a read.
 */
package com.alipay.apmobilesecuritysdk.f;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

import app.ui.BytesTransform;
import app.ui.LogUtil;
import app.ui.Prefs;
import app.ui.SecurePrefs;
import app.ui.StringConcat;
import app.ui.StringUtil;

public class a {
    /**
     * Reads the entry from the private preferences file name (mode 0 is MODE_PRIVATE) and decrypts
     * it. Returns null for a null context, an empty name or key, a missing or empty entry, or any
     * failure while reading or decrypting.
     */
    public static String a(Context context, String name, String key) {
        String value;
        if (context != null) {
            try {
                if (!StringUtil.isEmpty(name) && !StringUtil.isEmpty(key)) {
                    String stored = context.getSharedPreferences(name, 0).getString(key, "");
                    if (StringUtil.isEmpty(stored)) {
                        return null;
                    }
                    value = LogUtil.decrypt(LogUtil.cipherKey(), stored);
                    return value;
                }
            } catch (Throwable e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Parses the text returned by readConfigFile for name and decrypts the entry under key.
     * getString throws for a missing key, and the catch turns that into null.
     */
    public static String a(String name, String key) {
        synchronized (a.class) {
            if (!StringUtil.isEmpty(name) && !StringUtil.isEmpty(key)) {
                try {
                    String configFile = BytesTransform.readConfigFile(name);
                    if (StringUtil.isEmpty(configFile)) {
                        return null;
                    }
                    String stored = new JSONObject(configFile).getString(key);
                    if (StringUtil.isEmpty(stored)) {
                        return null;
                    }
                    String decrypted = LogUtil.decrypt(LogUtil.cipherKey(), stored);
                    return decrypted;
                } catch (Throwable e) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Encrypts the value and hands a one-entry map to SecurePrefs.saveStrings. Any failure is
     * swallowed, and nothing is written when name, key or context is missing.
     */
    public static void a(Context context, String name, String key, String value) {
        if (!StringUtil.isEmpty(name) && !StringUtil.isEmpty(key) && context != null) {
            try {
                String encrypted = LogUtil.encrypt(LogUtil.cipherKey(), value);
                HashMap map = new HashMap();
                map.put(key, encrypted);
                SecurePrefs.saveStrings(context, name, map);
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Serialised with the reader above on the class lock. The merged object is kept in the system
     * property name; nothing is returned or reported; an unreadable stored file starts from an
     * empty object.
     */
    public static void a(String name, String key, String value) {
        synchronized (a.class) {
            if (!StringUtil.isEmpty(name) && !StringUtil.isEmpty(key)) {
                try {
                    String stored = BytesTransform.readConfigFile(name);
                    JSONObject json = new JSONObject();
                    if (StringUtil.isNotEmpty(stored)) {
                        try {
                            json = new JSONObject(stored);
                        } catch (Exception e) {
                            json = new JSONObject();
                        }
                    }
                    json.put(key, LogUtil.encrypt(LogUtil.cipherKey(), value));
                    try {
                        System.setProperty(name, json.toString());
                    } catch (Throwable e) {
                    }
                    // The merged JSON now lives in the system property; the stale external copy is removed.
                    if (Prefs.isStorageAvailable()) {
                        // The external copy's path is .SystemConfig/name under external storage,
                        // and availability is checked again just before the file is touched.
                        String path = StringConcat.concat(new StringBuilder(".SystemConfig"), File.separator, name);
                        try {
                            if (Prefs.isStorageAvailable()) {
                                File file = new File(Environment.getExternalStorageDirectory(), path);
                                // Only a regular file is deleted; a directory of that name is left
                                // alone.
                                if (file.exists() && file.isFile()) {
                                    file.delete();
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                } catch (Throwable e) {
                }
            }
        }
    }
}
