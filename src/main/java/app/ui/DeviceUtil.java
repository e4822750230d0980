/*
 * Static device helpers: an API 35 check, pixel heights of the system bars, an
 * AES/CBC/PKCS5Padding round trip between a string and uppercase hex, and a probe for an su file
 * in five fixed directories. The key and IV both come from BytesTransform.transform and are
 * rebuilt on each cipher call. encryptToHex and decryptFromHex must get the same getAesKey and
 * getAesIv output for a round trip to succeed. Failures inside these helpers come back as fallback
 * values (0, null, false or a default IV) and do not throw.
 */
package app.ui;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;

import java.io.File;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class DeviceUtil {

    /**
     * Both conditions must hold. An app targeting 35 on an older OS returns false, and so does an
     * app targeting 34 on an API 35 device.
     */
    public static boolean isTargetApi35(Context ctx) {
        return ctx.getApplicationContext().getApplicationInfo().targetSdkVersion >= 35
                && Build.VERSION.SDK_INT >= 35;
    }

    /**
     * The key is whatever BytesTransform.transform returns for a new 16-byte array; nothing here
     * caches it.
     */
    public static byte[] getAesKey() {
        byte[] keySeed = new byte[16];
        return BytesTransform.transform(keySeed);
    }

    public static byte[] getAesIv() {
        String _AES_IV_B64 = "IUQSvE6r1TfFPdPEjfklLw==";
        try {
            // The Base64 constant is decoded and then passed through BytesTransform.transform. Any
            // exception from either step yields a new 16-byte array instead.
            byte[] ivB64 = IoUtils.base64Decode(_AES_IV_B64.getBytes("UTF-8"));
            return BytesTransform.transform(ivB64);
        } catch (Exception e) {
            return new byte[16];
        }
    }

    public static int getNavigationBarHeight(Context c) {
        try {
            Resources res = c.getResources();
            // getIdentifier returns 0 when the name is absent, and getDimensionPixelSize then
            // throws Resources.NotFoundException; the catch logs it and returns 0.
            int id = res.getIdentifier("navigation_bar_height", "dimen", "android");
            return res.getDimensionPixelSize(id);
        } catch (Throwable e) {
            LogUtil.logException(e);
            return 0;
        }
    }

    public static int getStatusBarHeight(Context c) {
        try {
            Resources res = c.getResources();
            int id = res.getIdentifier("status_bar_height", "dimen", "android");
            // Same lookup as the navigation bar, but for the status bar; the result is in pixels,
            // and any failure gives 0.
            return res.getDimensionPixelSize(id);
        } catch (Throwable e) {
            LogUtil.logException(e);
            return 0;
        }
    }

    /**
     * Returns null when anything throws, including a null input or a cipher error. getBytes uses
     * the platform charset, which matches the new String(dec) in decryptFromHex.
     */
    public static String encryptToHex(String plain) {
        try {
            byte[] keyBytes = getAesKey();
            byte[] plainBytes = plain.getBytes();
            SecretKeySpec skeySpec = new SecretKeySpec(keyBytes, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(getAesIv()));
            byte[] enc = cipher.doFinal(plainBytes);
            if (enc != null) {
                StringBuffer sb = new StringBuffer(enc.length * 2);
                for (int i = 0; i < enc.length; i++) {
                    // Each byte becomes two uppercase hex digits. The high nibble comes from >> 4
                    // & 15, where the mask drops the sign-extension bits of negative bytes, and
                    // the low nibble from & 15. For example, byte -1 gives "FF" and byte 10 gives
                    // "0A".
                    sb.append("0123456789ABCDEF".charAt(enc[i] >> 4 & 15));
                    sb.append("0123456789ABCDEF".charAt(enc[i] & 15));
                }
                return sb.toString();
            }
        } catch (Exception e) {
        }
        return null;
    }

    public static String decryptFromHex(String hex) {
        try {
            byte[] keyBytes = getAesKey();
            // An odd-length input ignores its last character, so "ABC" gives the single byte 0xAB.
            // A non-hex pair, a null input, a wrong key or bad padding all end in the catch and
            // return null.
            byte[] encBytes = new byte[hex.length() / 2];
            for (int i = 0; i < encBytes.length; i++) {
                String sub = hex.substring(i * 2, i * 2 + 2);
                // byteValue keeps the low 8 bits, so "FF" parses to 255 and is stored as -1.
                encBytes[i] = Integer.valueOf(sub, 16).byteValue();
            }
            SecretKeySpec skeySpec = new SecretKeySpec(keyBytes, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(getAesIv()));
            byte[] dec = cipher.doFinal(encBytes);
            return new String(dec);
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean hasSuBinary() {
        String[] suPaths = {"/system/bin/", "/system/xbin/", "/system/sbin/", "/sbin/", "/vendor/bin/"};
        try {
            // Returns true at the first directory that contains a file named su. Exceptions such
            // as a SecurityException from exists() are reported as false.
            for (int i = 0; i < suPaths.length; i++) {
                File f = new File(suPaths[i] + "su");
                boolean b = f.exists();
                if (b) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }


}
