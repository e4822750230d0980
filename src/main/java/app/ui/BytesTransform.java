package app.ui;

import android.os.Environment;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/** Key material and config reads of the device-security SDK code. */
public abstract class BytesTransform {
    /** A fixed one-way mix of the bytes (SHA-256), cut to their own length. */
    public static byte[] transform(byte[] seed) {
        try {
            return Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(seed), seed.length);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The config JSON named name: this process's system property, else .SystemConfig/name on external storage. */
    public static String readConfigFile(String name) {
        String text = System.getProperty(name);
        if (!StringUtil.isEmpty(text) || !Prefs.isStorageAvailable()) return text;
        return SecurePrefs.readTextFile(new File(Environment.getExternalStorageDirectory(), ".SystemConfig").getPath(), name);
    }
}
