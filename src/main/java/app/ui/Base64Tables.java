package app.ui;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** Tables of IoUtils' Base64: digit values 0..63, -2 for '=' padding, -1 for skipped bytes. */
public abstract class Base64Tables {
    public static final byte[] encodeTable =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes(StandardCharsets.US_ASCII);
    public static final int[] decodeTable = new int[256];

    static {
        Arrays.fill(decodeTable, -1);
        for (int i = 0; i < 64; i++) decodeTable[encodeTable[i]] = i;
        decodeTable['='] = -2;
    }
}
