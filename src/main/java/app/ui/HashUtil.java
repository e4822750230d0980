/*
 * Hashes a file with SHA-256, streamed in 8 KB chunks, into hex text.
 */
package app.ui;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public abstract class HashUtil {
    /** SHA-256 of the file as lower-case hex. */
    public static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            // read returns -1 at end of file and never 0 for this non-empty buffer, so only end of
            // file stops the loop.
            for (int n; (n = in.read(buffer)) > 0; ) digest.update(buffer, 0, n);
        }
        StringBuilder hex = new StringBuilder();
        // %02x pads each byte to two digits and reads negatives as unsigned, so 32 digest bytes
        // give 64 characters.
        for (byte b : digest.digest()) hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
