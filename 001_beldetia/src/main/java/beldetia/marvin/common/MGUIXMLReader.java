package beldetia.marvin.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads the tags of the small XML files that describe GUI parts (toolbars, the graphics object
 * menu), one tag at a time. Text between tags, comments, processing instructions and declarations
 * are skipped. After readNextTag the tag's kind and attributes can be asked for.
 */
public class MGUIXMLReader {

    private final String text;
    private int pos = 0;
    private int line = 1;

    private boolean closing;
    private boolean single;
    private final Map props = new LinkedHashMap();

    /**
     * Reads the whole stream (UTF-8) and closes it.
     */
    public MGUIXMLReader(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        try {
            int n;
            while ((n = is.read(buf)) > 0) {
                bos.write(buf, 0, n);
            }
        } finally {
            is.close();
        }
        text = bos.toString("UTF-8");
    }

    /**
     * Returns the line number of the reading position (1 for the first line).
     */
    public int getLineCount() {
        return line;
    }

    /**
     * Reads the next tag.
     * @return the tag name (without the closing slash), or null at the end of the input
     * @throws IOException if the tag is malformed
     */
    public String readNextTag() throws IOException {
        props.clear();
        closing = false;
        single = false;
        while (true) {
            int lt = text.indexOf('<', pos);
            if (lt < 0) {
                advance(text.length());
                return null;
            }
            advance(lt);
            if (text.startsWith("<!--", pos)) {
                skipPast("-->");
            } else if (text.startsWith("<![CDATA[", pos)) {
                skipPast("]]>");
            } else if (text.startsWith("<?", pos)) {
                skipPast("?>");
            } else if (text.startsWith("<!", pos)) {
                skipPast(">");
            } else {
                return readTag();
            }
        }
    }

    /**
     * Tells whether the last tag closes an element: an end tag (&lt;/x&gt;) or a self-closing one
     * (&lt;x/&gt;).
     */
    public boolean isTagClosing() {
        return closing;
    }

    /**
     * Tells whether the last tag is self-closing (&lt;x/&gt;).
     */
    public boolean isTagSingle() {
        return single;
    }

    /**
     * Returns the value of an attribute of the last tag, with the character entities replaced,
     * or null if the tag has no such attribute.
     */
    public String getTagProperty(String name) {
        return (String) props.get(name);
    }

    /**
     * Makes an object from the current tag. The attribute "class" names its class (default:
     * cl), which must be a subclass of cl with a public no-argument constructor; "id" names it
     * in the table. Every other attribute is set through the public setter of that name
     * (<code>a="v"</code> calls <code>setA</code>) taking a String, int, long, float, double or
     * boolean. The body of the element, if any, is skipped up to its end tag.
     * @param tagname the name of the current tag
     * @param cl      the type the object must have
     * @param parent  unused; the object is made without a parent
     * @param objects the table the object is put in under its id
     * @return the object
     * @throws IOException if the class or a setter is missing or a value cannot be converted
     */
    public Object readObject(String tagname, Class cl, Object parent, Hashtable objects)
            throws IOException {
        Map attrs = new LinkedHashMap(props);
        boolean hasBody = !single;
        String id = (String) attrs.remove("id");
        String cname = (String) attrs.remove("class");
        Object obj;
        try {
            Class c = cname != null ? Class.forName(cname) : cl;
            if (!cl.isAssignableFrom(c)) {
                throw new IOException(cname + " is not a " + cl.getName());
            }
            obj = c.getConstructor().newInstance();
            for (Iterator it = attrs.entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                setProperty(obj, (String) e.getKey(), (String) e.getValue());
            }
        } catch (ClassNotFoundException | NoSuchMethodException | InstantiationException
                | IllegalAccessException | InvocationTargetException
                | IllegalArgumentException ex) {
            IOException ioe = new IOException("<" + tagname + ">: " + ex);
            ioe.initCause(ex);
            throw ioe;
        }
        if (hasBody) {
            String s;
            while ((s = readNextTag()) != null
                    && !(s.equalsIgnoreCase(tagname) && closing && !single)) {
            }
        }
        if (id != null && objects != null) {
            objects.put(id, obj);
        }
        return obj;
    }

    private static void setProperty(Object obj, String name, String value)
            throws IOException, IllegalAccessException, InvocationTargetException {
        String mname = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        Method[] ms = obj.getClass().getMethods();
        for (int i = 0; i < ms.length; i++) {
            Method m = ms[i];
            if (!m.getName().equals(mname) || m.getParameterTypes().length != 1) {
                continue;
            }
            Class t = m.getParameterTypes()[0];
            Object v;
            if (t == String.class) {
                v = value;
            } else if (t == int.class || t == Integer.class) {
                v = Integer.valueOf(value.trim());
            } else if (t == long.class || t == Long.class) {
                v = Long.valueOf(value.trim());
            } else if (t == float.class || t == Float.class) {
                v = Float.valueOf(value.trim());
            } else if (t == double.class || t == Double.class) {
                v = Double.valueOf(value.trim());
            } else if (t == boolean.class || t == Boolean.class) {
                v = Boolean.valueOf(value.trim());
            } else {
                continue;
            }
            m.invoke(obj, new Object[] {v});
            return;
        }
        throw new IOException("no property \"" + name + "\" in " + obj.getClass().getName());
    }

    /** Reads the tag starting at pos ('&lt;'). */
    private String readTag() throws IOException {
        int end = findTagEnd(pos);
        if (end < 0) {
            throw new IOException("unterminated tag");
        }
        String body = text.substring(pos + 1, end);
        advance(end + 1);
        body = body.trim();
        if (body.startsWith("/")) {
            closing = true;
            body = body.substring(1).trim();
        }
        if (body.endsWith("/")) {
            single = true;
            closing = true;
            body = body.substring(0, body.length() - 1);
        }
        int i = 0;
        int n = body.length();
        while (i < n && !Character.isWhitespace(body.charAt(i))) i++;
        String name = body.substring(0, i);
        if (name.length() == 0) {
            throw new IOException("tag without name");
        }
        // attributes: name = "value" or name = 'value'
        while (true) {
            while (i < n && Character.isWhitespace(body.charAt(i))) i++;
            if (i >= n) break;
            int j = i;
            while (j < n && body.charAt(j) != '=' && !Character.isWhitespace(body.charAt(j))) j++;
            String aname = body.substring(i, j);
            while (j < n && Character.isWhitespace(body.charAt(j))) j++;
            if (j >= n || body.charAt(j) != '=') {
                throw new IOException("attribute " + aname + " of <" + name + "> has no value");
            }
            j++;
            while (j < n && Character.isWhitespace(body.charAt(j))) j++;
            char q = j < n ? body.charAt(j) : 0;
            if (q != '"' && q != '\'') {
                throw new IOException("value of attribute " + aname + " of <" + name
                        + "> is not quoted");
            }
            int k = body.indexOf(q, j + 1);
            if (k < 0) {
                throw new IOException("unterminated value of attribute " + aname);
            }
            props.put(aname, unescape(body.substring(j + 1, k)));
            i = k + 1;
        }
        return name;
    }

    /** Finds the '&gt;' that ends the tag at start, skipping quoted values. */
    private int findTagEnd(int start) {
        char q = 0;
        for (int i = start + 1; i < text.length(); i++) {
            char c = text.charAt(i);
            if (q != 0) {
                if (c == q) q = 0;
            } else if (c == '"' || c == '\'') {
                q = c;
            } else if (c == '>') {
                return i;
            } else if (c == '<') {
                return -1;
            }
        }
        return -1;
    }

    private void skipPast(String s) throws IOException {
        int i = text.indexOf(s, pos);
        if (i < 0) {
            throw new IOException("missing " + s);
        }
        advance(i + s.length());
    }

    /** Moves the reading position forward, counting the line breaks passed. */
    private void advance(int to) {
        for (int i = pos; i < to; i++) {
            if (text.charAt(i) == '\n') line++;
        }
        pos = to;
    }

    private static String unescape(String s) {
        if (s.indexOf('&') < 0) {
            return s;
        }
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            int semi = c == '&' ? s.indexOf(';', i) : -1;
            if (semi < 0) {
                sb.append(c);
                i++;
                continue;
            }
            String ent = s.substring(i + 1, semi);
            if (ent.equals("amp")) sb.append('&');
            else if (ent.equals("lt")) sb.append('<');
            else if (ent.equals("gt")) sb.append('>');
            else if (ent.equals("quot")) sb.append('"');
            else if (ent.equals("apos")) sb.append('\'');
            else if (ent.startsWith("#x")) sb.append((char) Integer.parseInt(ent.substring(2), 16));
            else if (ent.startsWith("#")) sb.append((char) Integer.parseInt(ent.substring(1)));
            else sb.append(s, i, semi + 1);
            i = semi + 1;
        }
        return sb.toString();
    }
}
