/*
 * Static preference and file helpers. String values in the "vkeyid_settings" preferences file are
 * stored encrypted with LogUtil.encrypt under LogUtil.getKey() and read back with LogUtil.decrypt.
 * Other helpers write plain strings in bulk, read a text file, and parse a key=value line.
 * saveSecureValue and loadSecureValue lock on the class, so reads and writes through them do not
 * interleave.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Set;

/**
 * SharedPreferences 封装，存取时对值进行加解密
 */
public abstract class SecurePrefs {

    /**
     * 保存加密的值
     */
    public static void saveSecureValue(Context context, String key, String value) {
        synchronized (SecurePrefs.class) {
            if (StringUtil.isEmpty("vkeyid_settings")
                    || StringUtil.isEmpty(key)
                    || context == null) {
                return;
            }
            try {
                // Any failure in encryption or storage is swallowed, leaving the previously stored
                // value in place.
                String encryptedValue = LogUtil.encrypt(LogUtil.getKey(), value);
                HashMap<String, String> data = new HashMap<String, String>();
                data.put(key, encryptedValue);
                saveStrings(context, "vkeyid_settings", data);
            } catch (Throwable ignore) {
            }
        }
    }

    /**
     * type is the preferences file name. commit() writes synchronously and blocks the calling
     * thread until the write is done.
     */
    public static void saveStrings(Context context, String type, HashMap<String, String> map) {
        SharedPreferences.Editor e = context.getSharedPreferences(type, 0).edit();
        if (e != null) {
            Set<String> keys = map.keySet();
            for (String string : keys) {
                e.putString(string, map.get(string));
            }
            e.commit();
        }
    }

    /**
     * 读取加密的值
     */
    public static String loadSecureValue(Context context, String key) {
        // Returns null for a null context, an empty key, a missing or empty stored value, or any
        // decryption failure.
        synchronized (SecurePrefs.class) {
            if (context == null
                    || StringUtil.isEmpty("vkeyid_settings")
                    || StringUtil.isEmpty(key)) {
                return null;
            }
            try {
                SharedPreferences remoteinfo = context.getSharedPreferences("vkeyid_settings", 0);
                String content = remoteinfo.getString(key, "");
                if (!StringUtil.isEmpty(content)) {
                    return LogUtil.decrypt(LogUtil.getKey(), content);
                }
            } catch (Throwable ignore) {
            }
        }
        return null;
    }

    /** 读取文本文件内容，逐行拼接（不保留换行）；文件不存在时返回 null */
    public static String readTextFile(String dirPath, String filename) {
        // An IOException part-way through returns the lines read so far, not null; the reader is
        // closed on every path.
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = null;
        try {
            final File file = new File(dirPath, filename);
            if (!file.exists()) {
                return null;
            }
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            for (String line; (line = reader.readLine()) != null; ) {
                sb.append(line);
            }
        } catch (IOException e) {
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Throwable ex) {
                }
            }
        }
        return sb.toString();
    }

    public static String parseQuotedValue(String line) {
        String result = null;
        // Splits on every '=', keeps only the text between the first and second '=', and strips
        // all double quotes. For example, k="v" gives v and name="a=b" gives a. It returns null
        // when nothing follows the first '='.
        String[] s = line.split("=");
        if (s.length > 1) {
            result = s[1];
            if (result.contains("\"")) {
                result = result.replaceAll("\"", "");
            }
        }
        return result;
    }

}
