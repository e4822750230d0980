package app.ui;

import java.nio.charset.StandardCharsets;

/** String helpers of the SDK code. */
public abstract class StringUtil {
    public static boolean isEmpty(String text) { return text == null || text.length() == 0; }
    public static boolean isNotEmpty(String text) { return !isEmpty(text); }

    /** UTF-8 as Base64, the form a log upload carries. */
    public static String encode(String text) { return Base64Codec.encode(text.getBytes(StandardCharsets.UTF_8)); }
}
