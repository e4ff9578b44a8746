package beldetia.marvin.util.text;

import java.util.ArrayList;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A tokenizer that returns null at the end instead of throwing. With a delimiter character the
 * string is split at each occurrence of it, empty tokens included. Without one, tokens are
 * separated by white space and a token may be put in double quotes to hold white space
 * ("Ball and stick"); inside quotes a backslash escapes the next character. The lists of
 * resource bundles ({@link #getStringArrayRC}) use the second form.
 */
public class MStringTokenizer {
    private final String s;
    private final char delim;
    private final boolean whitespace;
    private int pos;

    /**
     * Splits at the given delimiter character.
     */
    public MStringTokenizer(String s, char delim) {
        this.s = s == null ? "" : s;
        this.delim = delim;
        this.whitespace = false;
        this.pos = this.s.length() == 0 ? -1 : 0;
    }

    /**
     * Splits at white space, honouring double quotes.
     */
    public MStringTokenizer(String s) {
        this.s = s == null ? "" : s;
        this.delim = ' ';
        this.whitespace = true;
        this.pos = 0;
        skipSpace();
    }

    /**
     * Tells whether another token follows.
     */
    public boolean hasMoreTokens() {
        return pos >= 0 && pos <= s.length() && !(whitespace && pos >= s.length());
    }

    /**
     * Returns the next token, or null at the end.
     */
    public String nextToken() {
        if (!hasMoreTokens()) {
            return null;
        }
        if (!whitespace) {
            int i = s.indexOf(delim, pos);
            String t;
            if (i < 0) {
                t = s.substring(pos);
                pos = -1;
            } else {
                t = s.substring(pos, i);
                pos = i + 1;
            }
            return t;
        }
        StringBuilder sb = new StringBuilder();
        if (s.charAt(pos) == '"') {
            pos++;
            while (pos < s.length() && s.charAt(pos) != '"') {
                char c = s.charAt(pos++);
                if (c == '\\' && pos < s.length()) {
                    c = s.charAt(pos++);
                }
                sb.append(c);
            }
            pos++; // the closing quote
        } else {
            while (pos < s.length() && !Character.isWhitespace(s.charAt(pos))) {
                sb.append(s.charAt(pos++));
            }
        }
        skipSpace();
        return sb.toString();
    }

    /**
     * Returns the next token without leading and trailing white space, or null at the end.
     */
    public String trimNextToken() {
        String t = nextToken();
        return t == null ? null : t.trim();
    }

    private void skipSpace() {
        while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
            pos++;
        }
    }

    /**
     * Splits a white-space separated list (with quoted items) into an array.
     */
    public static String[] convertToArray(String s) {
        MStringTokenizer st = new MStringTokenizer(s);
        ArrayList list = new ArrayList();
        String t;
        while ((t = st.nextToken()) != null) {
            list.add(t);
        }
        return (String[]) list.toArray(new String[list.size()]);
    }

    /**
     * Reads a white-space separated list (with quoted items) from a resource bundle.
     *
     * @return the items, or null if the key is missing
     */
    public static String[] getStringArrayRC(String key, ResourceBundle rc) {
        try {
            return convertToArray(rc.getString(key));
        } catch (MissingResourceException e) {
            return null;
        }
    }
}
