package beldetia.marvin.util.text;

import java.util.ArrayList;

/**
 * A list of names arranged for a menu: when there are more names than fit in one menu level,
 * the names are grouped by their first characters into subtrees, recursively. Leading prefixes
 * such as "n-", "t-", "sec-" or "L-" are ignored in the grouping (see {@link #removePrefix}).
 * Each subtree is labelled with the characters its names share, so the label of a subtree at
 * depth d is d characters long.
 */
public class StringTree {
    private final String label;
    private final Object[] children;

    /**
     * Arranges names, keeping their order.
     *
     * @param names the names
     * @param max the largest number of items one level may hold before its names are grouped
     */
    public StringTree(String[] names, int max) {
        this("", names, max);
    }

    private StringTree(String label, String[] names, int max) {
        this.label = label;
        int depth = label.length();
        if (names.length <= max) {
            children = names.clone();
            return;
        }
        ArrayList items = new ArrayList();
        ArrayList keys = new ArrayList();
        ArrayList groups = new ArrayList();
        for (int i = 0; i < names.length; i++) {
            String core = removePrefix(names[i]);
            if (core.length() <= depth) {
                items.add(names[i]);
                continue;
            }
            String key = core.substring(0, depth + 1);
            int g = -1;
            for (int k = 0; k < keys.size(); k++) {
                if (((String) keys.get(k)).equalsIgnoreCase(key)) {
                    g = k;
                    break;
                }
            }
            if (g < 0) {
                keys.add(key);
                ArrayList group = new ArrayList();
                groups.add(group);
                items.add(group);
                g = keys.size() - 1;
            }
            ((ArrayList) groups.get(g)).add(names[i]);
        }
        children = new Object[items.size()];
        for (int i = 0; i < children.length; i++) {
            Object o = items.get(i);
            if (o instanceof ArrayList) {
                ArrayList group = (ArrayList) o;
                String[] a = (String[]) group.toArray(new String[group.size()]);
                if (a.length == 1) {
                    children[i] = a[0];
                } else {
                    children[i] = new StringTree((String) keys.get(groups.indexOf(group)), a, max);
                }
            } else {
                children[i] = o;
            }
        }
    }

    /**
     * Returns the label: the leading characters shared by the names of this subtree ("" for the
     * top).
     */
    public String getLabel() {
        return label;
    }

    /**
     * Returns the number of items.
     */
    public int length() {
        return children.length;
    }

    /**
     * Returns an item: a name (String) or a subtree (StringTree).
     */
    public Object get(int i) {
        return children[i];
    }

    /**
     * Returns the name without a leading prefix of at most four letters or digits followed by a
     * hyphen ("n-Bu", "tert-Bu", "L-Ala" give "Bu", "Bu", "Ala"). A name without such a prefix is
     * returned as the same object.
     */
    public static String removePrefix(String s) {
        int i = s.indexOf('-');
        if (i < 1 || i > 4 || i == s.length() - 1) {
            return s;
        }
        for (int k = 0; k < i; k++) {
            if (!Character.isLetterOrDigit(s.charAt(k))) {
                return s;
            }
        }
        return s.substring(i + 1);
    }
}
