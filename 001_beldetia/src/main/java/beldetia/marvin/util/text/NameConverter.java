package beldetia.marvin.util.text;

/**
 * Conversion of formatted (HTML) chemical names to a plain form: the formatting tags (sub- and
 * superscripts, italics, bold, underline, font) are removed with their text kept, and Greek
 * letters, written as entities or characters, are spelled out ("&amp;alpha;" and "\u03b1" become
 * "alpha"). Other markup is kept, so the result is still HTML.
 */
public class NameConverter {

    private static final String[] GREEK = {
        "alpha", "beta", "gamma", "delta", "epsilon", "zeta", "eta", "theta", "iota", "kappa",
        "lambda", "mu", "nu", "xi", "omicron", "pi", "rho", "sigmaf", "sigma", "tau", "upsilon",
        "phi", "chi", "psi", "omega"
    };

    private static final String[] FORMAT_TAGS = {"sub", "sup", "i", "b", "u", "em", "strong", "font"};

    private NameConverter() {
    }

    /**
     * Converts a formatted name to the plain form.
     */
    public static String convertToSimpleText(String html) {
        if (html == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(html.length());
        int i = 0;
        while (i < html.length()) {
            char c = html.charAt(i);
            if (c == '<') {
                int end = html.indexOf('>', i);
                if (end > 0 && isFormatTag(html.substring(i + 1, end))) {
                    i = end + 1;
                    continue;
                }
            } else if (c == '&') {
                int end = html.indexOf(';', i);
                if (end > 0) {
                    String name = greekName(html.substring(i + 1, end));
                    if (name != null) {
                        sb.append(name);
                        i = end + 1;
                        continue;
                    }
                }
            } else if (c >= '\u0391' && c <= '\u03c9') {
                String name = greekName(c);
                if (name != null) {
                    sb.append(name);
                    i++;
                    continue;
                }
            }
            sb.append(c);
            i++;
        }
        return sb.toString();
    }

    private static boolean isFormatTag(String tag) {
        String t = tag.trim();
        if (t.startsWith("/")) {
            t = t.substring(1).trim();
        }
        int sp = 0;
        while (sp < t.length() && Character.isLetter(t.charAt(sp))) {
            sp++;
        }
        String name = t.substring(0, sp);
        for (int k = 0; k < FORMAT_TAGS.length; k++) {
            if (FORMAT_TAGS[k].equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    /** The entity name of a Greek letter (capitalised for a capital), or null. */
    private static String greekName(String entity) {
        for (int k = 0; k < GREEK.length; k++) {
            if (GREEK[k].equals(entity)) {
                return GREEK[k].equals("sigmaf") ? "sigma" : GREEK[k];
            }
            if (GREEK[k].equalsIgnoreCase(entity) && Character.isUpperCase(entity.charAt(0))) {
                return Character.toUpperCase(GREEK[k].charAt(0)) + GREEK[k].substring(1);
            }
        }
        return null;
    }

    /** The name of a Greek letter character, or null. */
    private static String greekName(char c) {
        boolean upper = c <= '\u03a9';
        int k = upper ? c - '\u0391' : c - '\u03b1';
        // the Unicode order is that of GREEK, with final sigma only among the small letters and
        // no capital at its place
        if (k < 0 || k >= GREEK.length || (upper && k == 17)) {
            return null;
        }
        String name = GREEK[k].equals("sigmaf") ? "sigma" : GREEK[k];
        return upper ? Character.toUpperCase(name.charAt(0)) + name.substring(1) : name;
    }
}
