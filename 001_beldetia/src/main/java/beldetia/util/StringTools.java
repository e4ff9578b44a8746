package beldetia.util;

import java.nio.charset.StandardCharsets;

/**
 * String helpers: replacement, field skipping, line ends and the encoding of stored passwords.
 */
public class StringTools {

    /** Byte mask of the password encoding (a data encoding, not a secret). */
    private static final byte[] MASK = "beldetia.util.StringTools".getBytes(StandardCharsets.US_ASCII);

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private StringTools() {
    }

    /**
     * Replaces every occurrence of a literal string. An empty or null target leaves the string
     * unchanged.
     */
    public static String replaceString(String s, String from, String to) {
        if (s == null || from == null || from.length() == 0) {
            return s;
        }
        return s.replace(from, to == null ? "" : to);
    }

    /**
     * Skips count delimiters, starting at the given index: the text up to each next delimiter
     * character and that character are passed over. For example, skipping 1 of " \t" in
     * "CCO\tID1\tX" gives 4, the index of "ID1".
     *
     * @param s the string
     * @param delimiters the delimiter characters
     * @param from the index to start at
     * @param count the number of delimiters to skip
     * @return the index after the last skipped delimiter, or -1 if there are fewer delimiters
     */
    public static int skipDelimiters(String s, String delimiters, int from, int count) {
        int i = from;
        for (int k = 0; k < count; k++) {
            while (i < s.length() && delimiters.indexOf(s.charAt(i)) < 0) {
                i++;
            }
            if (i >= s.length()) {
                return -1;
            }
            i++;
        }
        return i;
    }

    /**
     * Converts DOS ("\r\n") and old Mac ("\r") line ends to "\n".
     */
    public static String convertToUNIXStyle(String s) {
        if (s == null || s.indexOf('\r') < 0) {
            return s;
        }
        return s.replace("\r\n", "\n").replace('\r', '\n');
    }

    /**
     * Encodes a password for storing in a settings file; {@link StringConverter#megfejt(String)}
     * decodes it. The result is a string of hexadecimal digits.
     */
    public static String encrypt(String s) {
        if (s == null) {
            return null;
        }
        byte[] b = mask(s.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder(2 * b.length);
        for (int i = 0; i < b.length; i++) {
            sb.append(HEX[(b[i] >> 4) & 0xf]).append(HEX[b[i] & 0xf]);
        }
        return sb.toString();
    }

    /**
     * Decodes a string made by {@link #encrypt(String)}.
     *
     * @throws IllegalArgumentException if the string is not such an encoding
     */
    static String decrypt(String s) {
        if (s == null) {
            return null;
        }
        if (s.length() % 2 != 0) {
            throw new IllegalArgumentException("Not an encoded password");
        }
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            int hi = Character.digit(s.charAt(2 * i), 16);
            int lo = Character.digit(s.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("Not an encoded password");
            }
            b[i] = (byte) ((hi << 4) | lo);
        }
        return new String(mask(b), StandardCharsets.UTF_8);
    }

    /** XORs each byte with the mask and its position; applying it twice gives the input. */
    private static byte[] mask(byte[] b) {
        byte[] r = new byte[b.length];
        for (int i = 0; i < b.length; i++) {
            r[i] = (byte) (b[i] ^ MASK[i % MASK.length] ^ (i * 31));
        }
        return r;
    }
}
