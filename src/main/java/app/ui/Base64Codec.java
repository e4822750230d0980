/*
 * Converts between byte arrays and standard Base64 text with '=' padding, using two lookup tables
 * filled once in the static initializer. encode walks the input three bytes at a time into four
 * characters from ENCODE_TABLE and pads a final one- or two-byte group. decode strips whitespace,
 * checks that the rest forms whole four-character groups, maps characters back through
 * DECODE_TABLE and treats only the last group as possibly padded. Both methods return null for
 * null input, and decode also returns null for malformed text rather than throwing.
 */
package app.ui;

public abstract class Base64Codec {
    /**
     * Indexed by character code below 128; holds each Base64 character's six-bit value, or -1 for
     * any character outside the alphabet, '=' included.
     */
    public static final byte[] DECODE_TABLE;
    /**
     * Maps a six-bit value 0..63 to its alphabet character, the inverse of DECODE_TABLE.
     */
    public static final char[] ENCODE_TABLE = new char[64];

    static {
        int itr;
        DECODE_TABLE = new byte[128];
        for (char itr2 = 0; itr2 < DECODE_TABLE.length; itr2++) {
            // Every ASCII code starts as invalid, so only the entries set below decode.
            DECODE_TABLE[itr2] = (byte) -1;
        }
        for (char itr3 = 'Z'; itr3 >= 'A'; itr3--) {
            DECODE_TABLE[itr3] = (byte) (itr3 - 'A');
        }
        for (char itr4 = 'z'; itr4 >= 'a'; itr4--) {
            // 'a' is 97 and 'G' is 71, so lowercase maps to 26..51; for example 'c' gives 28.
            DECODE_TABLE[itr4] = (byte) (itr4 - 'G');
        }
        for (char itr22 = '9'; itr22 >= '0'; itr22--) {
            // Digits follow at 52..61: '0' is 48, and adding 4 gives 52.
            DECODE_TABLE[itr22] = (byte) (itr22 + 4);
        }
        // Codes 43 and 47 are '+' and '/', the last two values of the alphabet.
        DECODE_TABLE[43] = (byte) 62;
        DECODE_TABLE[47] = (byte) 63;
        for (itr = 0; itr <= 25; itr++) {
            ENCODE_TABLE[itr] = (char) (itr + 65);
        }
        // i counts letters from 'a' (97) while itr walks slots 26..51.
        int i = 0;
        itr = 26;
        while (itr <= 51) {
            ENCODE_TABLE[itr] = (char) (i + 97);
            itr++;
            i++;
        }
        i = 52;
        itr = 0;
        while (i <= 61) {
            ENCODE_TABLE[i] = (char) (itr + 48);
            i++;
            itr++;
        }
        ENCODE_TABLE[62] = (char) 43;
        ENCODE_TABLE[63] = (char) 47;
    }

    public static String encode(byte[] binaryData) {
        if (binaryData == null) {
            return null;
        }
        // Works in bits: a remainder of 8 or 16 bits after whole 24-bit groups marks a final group
        // of one or two bytes.
        int lengthDataBits = binaryData.length * 8;
        if (lengthDataBits == 0) {
            return "";
        }
        int fewerThan24bits = lengthDataBits % 24;
        int numberTriplets = lengthDataBits / 24;
        // Each started triplet yields four characters, so 4 bytes (one triplet plus 8 leftover
        // bits) need 8 characters.
        char[] encodedData = new char[(fewerThan24bits != 0 ? (numberTriplets + 1) * 4 : numberTriplets * 4)];
        int encodedIndex = 0;
        int dataIndex = 0;
        for (int i = 0; i < numberTriplets; i++) {
            // dataIndex and dataIndex2 swap roles: dataIndex2 tracks the input position while
            // dataIndex is briefly reused as an output cursor, then restored at the end of the
            // iteration.
            int dataIndex2 = dataIndex + 1;
            byte b1 = binaryData[dataIndex];
            dataIndex = dataIndex2 + 1;
            byte b2 = binaryData[dataIndex2];
            dataIndex2 = dataIndex + 1;
            byte b3 = binaryData[dataIndex];
            // These low bits of b1 and b2 spill into the following output character.
            byte l_b2 = (byte) (b2 & 15);
            byte l_b1 = (byte) (b1 & 3);
            // Clear the sign-extended high bits of negative bytes
            byte c1 = (byte) (b1 >> 2);
            // For b1 = 0xF0 (-16), b1 >> 2 is -4 (0xFC); xor with 192 leaves 0x3C, which is 60, a
            // valid table index.
            if ((b1 & -128) != 0) {
                c1 = (byte) (c1 ^ 192);
            }
            byte c2 = (byte) (b2 >> 4);
            if ((b2 & -128) != 0) {
                c2 = (byte) (c2 ^ 240);
            }
            byte c3 = (byte) (b3 >> 6);
            if ((b3 & -128) != 0) {
                c3 = (byte) (c3 ^ 252);
            }
            byte c4 = (byte) (b3 & 63);
            dataIndex = encodedIndex + 1;
            encodedData[encodedIndex] = ENCODE_TABLE[c1];
            encodedIndex = dataIndex + 1;
            encodedData[dataIndex] = ENCODE_TABLE[(byte) ((l_b1 << 4) | c2)];
            dataIndex = encodedIndex + 1;
            encodedData[encodedIndex] = ENCODE_TABLE[(byte) ((l_b2 << 2) | c3)];
            encodedIndex = dataIndex + 1;
            encodedData[dataIndex] = ENCODE_TABLE[c4];
            dataIndex = dataIndex2;
        }
        // One leftover byte gives two characters plus two '='; the second character carries b1's
        // low two bits shifted up over four zero bits.
        if (fewerThan24bits == 8) {
            byte b1 = binaryData[dataIndex];
            byte l_b1 = (byte) (b1 & 3);
            byte c1 = (byte) (b1 >> 2);
            if ((b1 & -128) != 0) {
                c1 = (byte) (c1 ^ 192);
            }
            dataIndex = encodedIndex + 1;
            encodedData[encodedIndex] = ENCODE_TABLE[c1];
            encodedIndex = dataIndex + 1;
            encodedData[dataIndex] = ENCODE_TABLE[(byte) (l_b1 << 4)];
            dataIndex = encodedIndex + 1;
            // 61 is the '=' padding character.
            encodedData[encodedIndex] = (char) 61;
            encodedData[dataIndex] = (char) 61;
        } else if (fewerThan24bits == 16) {
            int dataIndex2 = dataIndex + 1;
            byte b1 = binaryData[dataIndex];
            byte b2 = binaryData[dataIndex2];
            byte l_b2 = (byte) (b2 & 15);
            byte l_b1 = (byte) (b1 & 3);
            byte c1 = (byte) (b1 >> 2);
            if ((b1 & -128) != 0) {
                c1 = (byte) (c1 ^ 192);
            }
            byte c2 = (byte) (b2 >> 4);
            if ((b2 & -128) != 0) {
                c2 = (byte) (c2 ^ 240);
            }
            dataIndex2 = encodedIndex + 1;
            encodedData[encodedIndex] = ENCODE_TABLE[c1];
            encodedIndex = dataIndex2 + 1;
            encodedData[dataIndex2] = ENCODE_TABLE[(byte) ((l_b1 << 4) | c2)];
            dataIndex2 = encodedIndex + 1;
            encodedData[encodedIndex] = ENCODE_TABLE[(byte) (l_b2 << 2)];
            encodedData[dataIndex2] = (char) 61;
        }
        return new String(encodedData);
    }

    public static boolean isBase64Char(char c) {
        // Codes at or above 128 are rejected before indexing, so the 128-entry DECODE_TABLE is
        // never overrun; '=' counts as non-alphabet here.
        return c < '\u0080' && DECODE_TABLE[c] != (byte) -1;
    }

    public static byte[] decode(String encoded) {
        int length;
        if (encoded == null) {
            return null;
        }
        // toCharArray returns a new array, so compacting it in place leaves the caller's String
        // unchanged.
        char[] base64Data = encoded.toCharArray();
        if (base64Data == null) {
            length = 0;
        } else {
            length = 0;
            // Drop whitespace, compacting the characters in place
            for (char itr : base64Data) {
                if (!(itr == ' ' || itr == '\r' || itr == '\n' || itr == '\t')) {
                    base64Data[length] = itr;
                    length++;
                }
            }
        }
        // The whitespace-free length must be a multiple of four; a three-character input yields
        // null.
        if (length % 4 != 0) {
            return null;
        }
        int numberQuadruple = length / 4;
        // Empty or all-whitespace input decodes to an empty array.
        if (numberQuadruple == 0) {
            return new byte[0];
        }
        int i = 0;
        int encodedIndex = 0;
        int dataIndex = 0;
        // Sized for full triplets; padded endings are copied into a shorter array below.
        byte[] decodedData = new byte[(numberQuadruple * 3)];
        // Every quadruple except the last must be pure alphabet characters, so '=' in the middle
        // returns null; after the loop i equals numberQuadruple - 1.
        while (i < numberQuadruple - 1) {
            char b1 = base64Data[encodedIndex++];
            if (!isBase64Char(b1)) {
                return null;
            }
            char b2 = base64Data[encodedIndex++];
            if (!isBase64Char(b2)) {
                return null;
            }
            char b3 = base64Data[encodedIndex++];
            if (!isBase64Char(b3)) {
                return null;
            }
            char b4 = base64Data[encodedIndex++];
            if (!isBase64Char(b4)) {
                return null;
            }
            byte d1 = DECODE_TABLE[b1];
            byte d2 = DECODE_TABLE[b2];
            byte d3 = DECODE_TABLE[b3];
            byte d4 = DECODE_TABLE[b4];
            // Four six-bit values rebuild three bytes: all of d1 with the top 2 bits of d2, then
            // the low 4 of d2 with the top 4 of d3, then the low 2 of d3 with all of d4. Values
            // stay in 0..63, so the shifts see no sign bits.
            decodedData[dataIndex++] = (byte) ((d1 << 2) | (d2 >> 4));
            decodedData[dataIndex++] = (byte) (((d2 & 15) << 4) | ((d3 >> 2) & 15));
            decodedData[dataIndex++] = (byte) ((d3 << 6) | d4);
            i++;
        }
        // The last quadruple may carry '=' padding
        char b1 = base64Data[encodedIndex++];
        // The first two characters of the final group must be alphabet characters; otherwise
        // control falls through to null.
        if (isBase64Char(b1)) {
            char b2 = base64Data[encodedIndex++];
            if (isBase64Char(b2)) {
                byte d1 = DECODE_TABLE[b1];
                byte d2 = DECODE_TABLE[b2];
                char b3 = base64Data[encodedIndex++];
                char b4 = base64Data[encodedIndex];
                if (isBase64Char(b3) && isBase64Char(b4)) {
                    byte d3 = DECODE_TABLE[b3];
                    byte d4 = DECODE_TABLE[b4];
                    decodedData[dataIndex++] = (byte) ((d1 << 2) | (d2 >> 4));
                    decodedData[dataIndex++] = (byte) (((d2 & 15) << 4) | ((d3 >> 2) & 15));
                    decodedData[dataIndex] = (byte) (d4 | (d3 << 6));
                    return decodedData;
                }
                // A form like 'QQ==' encodes one byte: 16 << 2 | 16 >> 4 gives 65. d2's low four
                // bits would be lost, so a nonzero value is rejected, and 'QR==' gives null.
                if (b3 == '=' && b4 == '=') {
                    if ((d2 & 15) != 0) {
                        return null;
                    }
                    // dataIndex equals i * 3 here, the slot just past the copied full triplets.
                    byte[] tmp2 = new byte[((i * 3) + 1)];
                    System.arraycopy(decodedData, 0, tmp2, 0, i * 3);
                    tmp2[dataIndex] = (byte) ((d1 << 2) | (d2 >> 4));
                    return tmp2;
                }
                // A form like 'QUI=' encodes two bytes, here {65, 66}; d3's low two bits would be
                // lost, so they must be zero.
                if (isBase64Char(b3) && b4 == '=') {
                    byte d3 = DECODE_TABLE[b3];
                    if ((d3 & 3) != 0) {
                        return null;
                    }
                    byte[] tmp = new byte[((i * 3) + 2)];
                    System.arraycopy(decodedData, 0, tmp, 0, i * 3);
                    tmp[dataIndex] = (byte) ((d1 << 2) | (d2 >> 4));
                    tmp[dataIndex + 1] = (byte) (((d2 & 15) << 4) | ((d3 >> 2) & 15));
                    return tmp;
                }
            }
        }
        // Any other shape, such as '=' in the first two positions or '=' followed by a non-'='
        // character, returns null.
        return null;
    }
}
