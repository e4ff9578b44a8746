package beldetia.marvin.modules;

import beldetia.marvin.io.PositionedInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the tags of a simple XML file one by one: the tag name, whether it closes an element
 * (<code>&lt;/X&gt;</code> or <code>&lt;X/&gt;</code>), whether it is self-closing, and its
 * attributes. Text between tags, comments, processing instructions and declarations are
 * skipped.
 */
public class XmlImport {

    private InputStream in;
    private boolean closing;
    private boolean single;
    private final Map<String, String> props = new HashMap<String, String>();

    /**
     * Starts reading a stream.
     * @param is the input
     * @throws IOException on read error
     */
    public void initImport(PositionedInputStream is) throws IOException {
        in = is;
        closing = false;
        single = false;
        props.clear();
    }

    /**
     * Reads the next element tag.
     * @return the element name, or null at the end of the input
     * @throws IOException on read error or a broken tag
     */
    public String readNextTag() throws IOException {
        props.clear();
        closing = false;
        single = false;
        while (true) {
            int c;
            do {
                c = in.read();
            } while (c >= 0 && c != '<');
            if (c < 0) {
                return null;
            }
            StringBuilder sb = new StringBuilder();
            c = in.read();
            if (c == '!' || c == '?') {
                skipSpecial(c);
                continue;
            }
            char quote = 0;
            while (c >= 0 && (c != '>' || quote != 0)) {
                if (quote != 0) {
                    if (c == quote) {
                        quote = 0;
                    }
                } else if (c == '"' || c == '\'') {
                    quote = (char) c;
                }
                sb.append((char) c);
                c = in.read();
            }
            if (c < 0) {
                throw new IOException("Unterminated tag <" + sb);
            }
            String t = sb.toString().trim();
            if (t.startsWith("/")) {
                closing = true;
                t = t.substring(1).trim();
            } else if (t.endsWith("/")) {
                closing = true;
                single = true;
                t = t.substring(0, t.length() - 1).trim();
            }
            int i = 0;
            while (i < t.length() && !Character.isWhitespace(t.charAt(i))) {
                i++;
            }
            String name = t.substring(0, i);
            parseAttributes(t.substring(i));
            return name;
        }
    }

    /**
     * Tells whether the last tag closes an element (a closing or a self-closing tag).
     * @return true if closing
     */
    public boolean isTagClosing() {
        return closing;
    }

    /**
     * Tells whether the last tag is self-closing.
     * @return true for <code>&lt;X .../&gt;</code>
     */
    public boolean isTagSingle() {
        return single;
    }

    /**
     * An attribute of the last tag.
     * @param name the attribute name
     * @return its value with entities decoded, or null if absent
     */
    public String getTagProperty(String name) {
        return props.get(name);
    }

    private void skipSpecial(int first) throws IOException {
        int c;
        if (first == '!') {
            int a = in.read();
            int b = in.read();
            if (a == '-' && b == '-') {
                int p1 = 0;
                int p2 = 0;
                while ((c = in.read()) >= 0) {
                    if (c == '>' && p1 == '-' && p2 == '-') {
                        return;
                    }
                    p2 = p1;
                    p1 = c;
                }
                return;
            }
            if (a == '>' || b == '>') {
                return;
            }
        }
        while ((c = in.read()) >= 0 && c != '>') {
            // skip
        }
    }

    private void parseAttributes(String s) {
        int i = 0;
        int n = s.length();
        while (i < n) {
            while (i < n && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
            int st = i;
            while (i < n && s.charAt(i) != '=' && !Character.isWhitespace(s.charAt(i))) {
                i++;
            }
            String key = s.substring(st, i);
            while (i < n && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
            if (i >= n || s.charAt(i) != '=') {
                if (key.length() > 0) {
                    props.put(key, "");
                }
                continue;
            }
            i++;
            while (i < n && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
            if (i >= n) {
                break;
            }
            char q = s.charAt(i);
            String val;
            if (q == '"' || q == '\'') {
                int e = s.indexOf(q, i + 1);
                if (e < 0) {
                    e = n;
                }
                val = s.substring(i + 1, e);
                i = e + 1;
            } else {
                st = i;
                while (i < n && !Character.isWhitespace(s.charAt(i))) {
                    i++;
                }
                val = s.substring(st, i);
            }
            props.put(key, unescape(val));
        }
    }

    private static String unescape(String s) {
        if (s.indexOf('&') < 0) {
            return s;
        }
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
            .replace("&apos;", "'").replace("&amp;", "&");
    }
}
