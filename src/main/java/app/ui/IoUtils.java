/*
 * Static helpers for a stored counter, deleting a file tree, ZIP extraction kept inside a target
 * directory, and Base64 encoding and decoding with tables from Base64Tables. incrementCounter is
 * the only synchronized method. base64EncodeToString wraps base64Encode, and base64Decode accepts
 * the padded output that base64Encode produces.
 */
package app.ui;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public abstract class IoUtils {
    public static boolean loaded;
    public static String publicKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDENksAVqDoz5SMCZq0bsZwE+I3NjrANyTTwUVSf1+ec1PfPB4tiocEpYJFCYju9MIbawR8ivECbUWjpffZq5QllJg+19CB7V5rYGcEnb/M7CS3lFF2sNcRFJUtXUUAqyR3/l7PmpxTwObZ4DLG258dhE2vFlVGXjnuLs+FI2hg4QIDAQAB";

    /**
     * Reads the value from Prefs as a decimal string, adds one, writes it back and returns the new
     * value. Because the method is synchronized on the class, two threads in the process cannot
     * both read the same old value. A missing, empty or unparsable value counts as 0, so the first
     * call returns 1, and a failed write still returns the incremented number.
     */
    public static synchronized long incrementCounter(Context context, String key) {
        long value = 0L;
        try {
            String current = Prefs.getString(context, key, null, null);
            if (!TextUtils.isEmpty(current)) value = Long.parseLong(current);
        } catch (Throwable ignored) { }
        long next = value + 1L;
        try {
            Prefs.putString(context, key, Long.toString(next), null);
        } catch (Throwable ignored) { }
        return next;
    }

    /**
     * Children are deleted before their directory because File.delete fails on a non-empty
     * directory; a path naming a plain file is left untouched, and individual delete failures are
     * ignored.
     */
    public static void deleteRecursively(String fileOrDirectory) { // 递归删除目录
        File directory = new File(fileOrDirectory);
        if (!directory.exists()) return;
        if (directory.isDirectory()) {
            File[] files = directory.listFiles();
            if (files != null) for (File file : files) {
                if (file.isDirectory()) {
                    deleteRecursively(file.getAbsolutePath());
                } else {
                    file.delete();
                }
            }
            directory.delete();
        }
    }

    public static void unzip(String zipFilePath, String destinationPath) throws IOException { // 解压方法
        File destinationDir = new File(destinationPath);
        if (!destinationDir.exists() && !destinationDir.mkdirs()) // 确保目标目录存在
            throw new IOException("Failed to create destination directory: " + destinationPath);

        try (FileInputStream fis = new FileInputStream(zipFilePath); ZipInputStream zis = new ZipInputStream(fis)) {
            ZipEntry zipEntry;
            while ((zipEntry = zis.getNextEntry()) != null) {
                // Canonical paths resolve ".." before the comparison. Appending File.separator
                // means a destination of /data/out rejects an entry resolving to /data/outer/f,
                // and an entry resolving to the destination itself also throws.
                File entryFile = new File(destinationDir, zipEntry.getName());
                if (!entryFile.getCanonicalPath().startsWith(destinationDir.getCanonicalPath() + File.separator)) // 安全检查：防止Zip Slip攻击
                    throw new IOException("Zip entry is trying to escape the target directory: " + zipEntry.getName());
                if (zipEntry.isDirectory()) { // 如果条目是目录，则创建它
                    if (!entryFile.isDirectory() && !entryFile.mkdirs())
                        throw new IOException("Failed to create directory: " + entryFile.getAbsolutePath());
                } else { // 如果条目是文件，则写入数据
                    File parentDir = entryFile.getParentFile();
                    if (!parentDir.isDirectory() && !parentDir.mkdirs())  // 确保父目录存在
                        throw new IOException("Failed to create parent directory: " + parentDir.getAbsolutePath());

                    // Each file entry is copied in 1024-byte chunks until read reports the end of
                    // that entry; an existing file at the same path is overwritten.
                    try (FileOutputStream fos = new FileOutputStream(entryFile)) {
                        byte[] buffer = new byte[1024];
                        int len;
                        while ((len = zis.read(buffer)) > 0) fos.write(buffer, 0, len);
                    }
                }
                zis.closeEntry();
            }
        }
    }

    /**
     * Turns each 3 input bytes into 4 table characters, then pads a 1- or 2-byte tail with "=" to
     * a full 4. For 5 bytes, size is 5/3*4 = 4 plus 4 for the tail, 8 in all: the loop writes 4
     * characters and the tail branch writes 3 and one "=".
     */
    public static byte[] base64Encode(byte[] data) {
        byte[] table = Base64Tables.encodeTable; // Base64编码表
        int length = data.length;
        int blocks = length / 3 * 4;
        int size = blocks + (length % 3 > 0 ? 4 : 0);
        byte[] output = new byte[size];
        int charIndex = 0;
        int cursor = 0;
        int operator = 0;
        // lineCounter starts at -1 and only decreases, so it cannot reach 0 for any array length
        // Java allows; no newline is written, and size needs no room for one.
        int lineCounter = -1;
        while (cursor + 3 <= length) {
            // Packs three bytes into a 24-bit value; masking with 0xFF stops negative bytes from
            // sign-extending into the upper bits.
            operator = (data[cursor++] & 0xFF) << 16 | (data[cursor++] & 0xFF) << 8 | (data[cursor++] & 0xFF);
            output[charIndex++] = table[operator >> 18 & 0x3f];
            output[charIndex++] = table[operator >> 12 & 0x3f];
            output[charIndex++] = table[operator >> 6 & 0x3f];
            output[charIndex++] = table[operator & 0x3f];
            lineCounter--;
            if (lineCounter == 0) {
                output[charIndex++] = '\n';
                lineCounter = 19;
            }
        }

        if (cursor == length - 1) {
            operator = (data[cursor] & 0xFF) << 4;
            output[charIndex++] = table[operator >> 6 & 0x3f];
            output[charIndex++] = table[operator & 0x3f];
            output[charIndex++] = '=';
            output[charIndex++] = '=';
        } else if (cursor == length - 2) {
            // Two leftover bytes fill 18 bits, the first shifted left 10 and the second left 2,
            // giving three characters.
            operator = (data[cursor] & 0xFF) << 10 | (data[cursor + 1] & 0xFF) << 2;
            output[charIndex++] = table[operator >> 12 & 0x3f];
            output[charIndex++] = table[operator >> 6 & 0x3f];
            output[charIndex++] = table[operator & 0x3f];
            output[charIndex++] = '=';
        }
        return output;
    }

    public static String base64EncodeToString(byte[] input) {
        try {
            return new String(base64Encode(input), "US-ASCII");
        } catch (UnsupportedEncodingException exception) {
            throw new AssertionError(exception);
        }
    }

    /**
     * Skips characters that the decode table maps to -1, treats -2 as padding and throws on any
     * other negative value. A buffer of length*3/4 bytes is an upper bound, since every 4 input
     * characters yield at most 3 bytes.
     */
    public static byte[] base64Decode(byte[] input) {
        int length = input.length;
        byte[] buffer = new byte[length * 3 / 4];
        int[] table = Base64Tables.decodeTable;
        int operator = 0;
        int outputLength = 0;
        // decoder state: 0-3 = position in the current quantum, 4/5 = after one/two padding characters
        int state = 0;
        int index = 0;
        while (index < length) {
            if (state == 0) {
                // Fast path for whole quanta: if any of the four lookups is negative the OR result
                // is negative, so the loop stops and that quantum goes through the per-character
                // switch.
                while (index + 4 <= length && (operator = table[input[index] & 0xff] << 18 | table[input[index + 1] & 0xff] << 12 | table[input[index + 2] & 0xff] << 6 | table[input[index + 3] & 0xff]) >= 0) {
                    buffer[outputLength + 2] = (byte) operator;
                    buffer[outputLength + 1] = (byte) (operator >> 8);
                    buffer[outputLength] = (byte) (operator >> 16);
                    outputLength += 3;
                    index += 4;
                }
                if (index >= length) break;
            }

            // Slow path: it reads one character at a time and advances state.
            int value = table[input[index++] & 0xff];
            switch (state) {
                case 0:
                    if (value >= 0) {
                        state++;
                        operator = value;
                    } else if (value != -1) {
                        throw new IllegalArgumentException("bad base-64");
                    }
                    break;
                case 1:
                    if (value >= 0) {
                        operator = operator << 6 | value;
                        state++;
                    } else if (value != -1) {
                        throw new IllegalArgumentException("bad base-64");
                    }
                    break;
                case 2:
                    if (value >= 0) {
                        operator = operator << 6 | value;
                        state++;
                    } else if (value == -2) {
                        // Two data characters followed by padding give 12 bits; the top 8 form one
                        // byte and the low 4 are dropped.
                        buffer[outputLength] = (byte) (operator >> 4);
                        state = 4;
                        outputLength++;
                    } else if (value != -1) {
                        throw new IllegalArgumentException("bad base-64");
                    }
                    break;
                case 3:
                    if (value >= 0) {
                        operator = operator << 6 | value;
                        buffer[outputLength + 2] = (byte) operator;
                        buffer[outputLength + 1] = (byte) (operator >> 8);
                        buffer[outputLength] = (byte) (operator >> 16);
                        outputLength += 3;
                        state = 0;
                    } else if (value == -2) {
                        // Three data characters followed by padding give 18 bits, which yield two
                        // bytes; the low 2 bits are dropped.
                        buffer[outputLength + 1] = (byte) (operator >> 2);
                        buffer[outputLength] = (byte) (operator >> 10);
                        outputLength += 2;
                        state = 5;
                    } else if (value != -1) {
                        throw new IllegalArgumentException("bad base-64");
                    }
                    break;
                case 4:
                    if (value == -2) {
                        state++;
                    } else if (value != -1) {
                        throw new IllegalArgumentException("bad base-64");
                    }
                    break;
                case 5:
                    if (value != -1) {
                        throw new IllegalArgumentException("bad base-64");
                    }
                    break;
            }
        }
        // Input may end without padding: two leftover characters still give one byte and three
        // give two. A single leftover character, or one "=" where two were due, throws.
        switch (state) {
            case 1:
                throw new IllegalArgumentException("bad base-64");
            case 2:
                buffer[outputLength] = (byte) (operator >> 4);
                outputLength++;
                break;
            case 3:
                buffer[outputLength] = (byte) (operator >> 10);
                outputLength++;
                buffer[outputLength] = (byte) (operator >> 2);
                outputLength++;
                break;
            case 4:
                throw new IllegalArgumentException("bad base-64");
        }

        byte[] output = buffer;
        // For example, 4 input characters ending in "==" give a 3-byte buffer but an outputLength
        // of 1, so a 1-byte copy is returned; 8 unpadded characters fill all 6 bytes, and buffer
        // itself is returned.
        if (outputLength != buffer.length) {
            output = new byte[outputLength];
            System.arraycopy(buffer, 0, output, 0, outputLength);
        }
        return output;
    }

}
