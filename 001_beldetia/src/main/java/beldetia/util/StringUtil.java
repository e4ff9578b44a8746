package beldetia.util;

import java.util.ArrayList;

/**
 * Literal (not regular-expression) string replacement and splitting.
 */
public class StringUtil {

    private StringUtil() {
    }

    /**
     * Replaces every occurrence of a literal string.
     */
    public static String replaceAll(String s, String from, String to) {
        if (s == null || from == null || from.length() == 0) {
            return s;
        }
        return s.replace(from, to == null ? "" : to);
    }

    /**
     * Splits a string at each occurrence of a literal separator. Empty pieces are left out, so
     * "a\n\nb\n" with "\n" gives {"a", "b"}.
     */
    public static String[] split(String s, String separator) {
        ArrayList list = new ArrayList();
        if (s != null) {
            if (separator == null || separator.length() == 0) {
                if (s.length() > 0) {
                    list.add(s);
                }
            } else {
                int from = 0;
                while (from <= s.length()) {
                    int i = s.indexOf(separator, from);
                    if (i < 0) {
                        i = s.length();
                    }
                    if (i > from) {
                        list.add(s.substring(from, i));
                    }
                    from = i + separator.length();
                }
            }
        }
        return (String[]) list.toArray(new String[list.size()]);
    }
}
