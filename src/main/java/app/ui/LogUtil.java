package app.ui;

import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Logging of the payment and device-security SDK code, and the cipher of its small stores
 * (SecurePrefs and com.alipay.apmobilesecuritysdk.f.a).
 */
public abstract class LogUtil {
    static final String TAG = "PaySdk";
    // Key of both stores; what they hold is only read back on this device.
    static final String STORE_KEY = "com.xunbei.mgprj/sdk-store";

    public static void log(String tag, String message) { Log.d(tag, message); }
    public static void debug(String tag, String message) { Log.d(tag, message); }
    public static void logException(Throwable error) { Log.w(TAG, error); }
    public static void logError(Throwable error) { Log.e(TAG, "", error); }
    public static void printError(Throwable error) { Log.w(TAG, error); }
    public static void report(Throwable error) { Log.w(TAG, error); }

    public static String getKey() { return STORE_KEY; }
    public static String cipherKey() { return STORE_KEY; }

    /** AES/CBC with a random IV put before the cipher text, as one line of Base64. */
    public static String encrypt(String key, String plain) throws Exception {
        byte[] iv = new byte[16];
        RandomHolder.getInstance().nextBytes(iv);
        byte[] body = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(plain.getBytes(StandardCharsets.UTF_8));
        byte[] out = Arrays.copyOf(iv, 16 + body.length);
        System.arraycopy(body, 0, out, 16, body.length);
        return Base64Codec.encode(out);
    }

    /** Throws on text that encrypt did not make with this key. */
    public static String decrypt(String key, String text) throws Exception {
        byte[] in = Base64Codec.decode(text);
        byte[] plain = cipher(Cipher.DECRYPT_MODE, key, Arrays.copyOf(in, 16)).doFinal(in, 16, in.length - 16);
        return new String(plain, StandardCharsets.UTF_8);
    }

    static Cipher cipher(int mode, String key, byte[] iv) throws Exception {
        byte[] aesKey = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), 16);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(iv));
        return cipher;
    }
}
