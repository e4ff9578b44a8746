package beldetia.marvin.modelling.util;

/**
 * Growable list of objects of the modelling package.
 */
public class myList {
    private Object[] data;
    private int size = 0;

    /** Creates an empty list with the given initial capacity. */
    public myList(int capacity) {
        data = new Object[Math.max(capacity, 1)];
    }

    /** Appends an element. */
    public void add(Object o) {
        if (size == data.length) {
            Object[] n = new Object[data.length * 2];
            System.arraycopy(data, 0, n, 0, size);
            data = n;
        }
        data[size++] = o;
    }

    /** Returns the element at the given index. */
    public Object get(int i) {
        if (i < 0 || i >= size) {
            throw new IndexOutOfBoundsException("Index: " + i + ", size: " + size);
        }
        return data[i];
    }

    /** Replaces the element at the given index. */
    public void set(int i, Object o) {
        get(i);
        data[i] = o;
    }

    /** Removes the element at the given index. */
    public Object remove(int i) {
        Object o = get(i);
        System.arraycopy(data, i + 1, data, i, size - i - 1);
        data[--size] = null;
        return o;
    }

    /** Index of the element (by identity or equals), -1 if absent. */
    public int indexOf(Object o) {
        for (int i = 0; i < size; i++) {
            if (o == null ? data[i] == null : o.equals(data[i])) {
                return i;
            }
        }
        return -1;
    }

    public int size() {
        return size;
    }

    public void clear() {
        for (int i = 0; i < size; i++) {
            data[i] = null;
        }
        size = 0;
    }
}
