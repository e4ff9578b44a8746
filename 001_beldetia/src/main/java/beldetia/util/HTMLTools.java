package beldetia.util;

/**
 * Helpers for text put into HTML pages.
 */
public class HTMLTools {

    private HTMLTools() {
    }

    /**
     * Escapes a string for use inside a JavaScript string literal (single or double quoted) of an
     * HTML page: backslashes, quotes, line ends and "&lt;/" are escaped. Null gives "".
     */
    public static String convertForJavaScript(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '\\':
                sb.append("\\\\");
                break;
            case '"':
                sb.append("\\\"");
                break;
            case '\'':
                sb.append("\\'");
                break;
            case '\n':
                sb.append("\\n");
                break;
            case '\r':
                sb.append("\\r");
                break;
            case '\t':
                sb.append("\\t");
                break;
            case '/':
                // "</script>" inside a literal would end the script element
                if (i > 0 && s.charAt(i - 1) == '<') {
                    sb.append("\\/");
                } else {
                    sb.append(c);
                }
                break;
            default:
                if (c < 0x20) {
                    sb.append(String.format("\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
        }
        return sb.toString();
    }
}
