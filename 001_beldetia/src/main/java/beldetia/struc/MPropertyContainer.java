package beldetia.struc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An ordered key/value store of properties. Values are strings, property objects
 * (such as {@link beldetia.struc.prop.MIntegerProp}) or any other object; the keys keep
 * the order in which they were first set.
 */
public class MPropertyContainer implements Cloneable, java.io.Serializable {
    private LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();

    public MPropertyContainer() {
    }

    /**
     * The value as a string (its <code>toString()</code> form), or null if not set.
     */
    public String getString(String key) {
        Object o = map.get(key);
        return o == null ? null : o.toString();
    }

    /**
     * Sets a string value; a null value removes the key.
     */
    public void setString(String key, String value) {
        setObject(key, value);
    }

    public Object getObject(String key) {
        return map.get(key);
    }

    /**
     * Sets any value; a null value removes the key.
     */
    public void setObject(String key, Object value) {
        if (value == null) {
            map.remove(key);
        } else {
            map.put(key, value);
        }
    }

    public Object get(String key) {
        return map.get(key);
    }

    public void set(String key, Object value) {
        setObject(key, value);
    }

    public String[] getKeys() {
        return map.keySet().toArray(new String[map.size()]);
    }

    /**
     * The key at the given position (in insertion order).
     */
    public String getKey(int i) {
        return new ArrayList<String>(map.keySet()).get(i);
    }

    public int size() {
        return map.size();
    }

    /**
     * A copy with its own map; molecule values are cloned, other values are shared.
     */
    public MPropertyContainer clone() {
        MPropertyContainer c = new MPropertyContainer();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            Object v = e.getValue();
            if (v instanceof Molecule) {
                v = ((Molecule) v).cloneMolecule();
            }
            c.map.put(e.getKey(), v);
        }
        return c;
    }

    void remove(String key) {
        map.remove(key);
    }

    void clear() {
        map.clear();
    }
}
