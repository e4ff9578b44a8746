package beldetia.marvin.util.text;

import java.nio.charset.StandardCharsets;

/**
 * Text encoding helpers.
 */
public class EncodingUtil {

    private EncodingUtil() {
    }

    /**
     * Returns the UTF-8 bytes of the text (the encoding the structure readers expect).
     */
    public static byte[] getBytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Removes the escapes of a JavaScript string literal: \n, \r, \t, \b, \f, \v, \0, \xhh,
     * \\uhhhh, and a backslash before any other character stands for that character.
     */
    public static String unescapeJs(String s) {
        if (s == null || s.indexOf('\\') < 0) {
            return s;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\' || i + 1 >= s.length()) {
                sb.append(c);
                continue;
            }
            char d = s.charAt(++i);
            switch (d) {
            case 'n': sb.append('\n'); break;
            case 'r': sb.append('\r'); break;
            case 't': sb.append('\t'); break;
            case 'b': sb.append('\b'); break;
            case 'f': sb.append('\f'); break;
            case 'v': sb.append('\u000b'); break;
            case '0': sb.append('\0'); break;
            case 'x':
            case 'u':
                int len = d == 'x' ? 2 : 4;
                int code = hex(s, i + 1, len);
                if (code >= 0) {
                    sb.append((char) code);
                    i += len;
                } else {
                    sb.append(d);
                }
                break;
            default:
                sb.append(d);
            }
        }
        return sb.toString();
    }

    private static int hex(String s, int from, int len) {
        if (from + len > s.length()) {
            return -1;
        }
        int v = 0;
        for (int k = 0; k < len; k++) {
            int h = Character.digit(s.charAt(from + k), 16);
            if (h < 0) {
                return -1;
            }
            v = 16 * v + h;
        }
        return v;
    }
}
