package beldetia.util;

/**
 * Growable list of long values.
 */
public class LongVector {
    private long[] data;
    private int size;

    public LongVector() {
        data = new long[10];
    }

    /**
     * Appends a value.
     */
    public void add(long v) {
        if (size == data.length) {
            long[] d = new long[2 * data.length + 1];
            System.arraycopy(data, 0, d, 0, size);
            data = d;
        }
        data[size++] = v;
    }

    /**
     * Returns a copy of the values.
     */
    public long[] toArray() {
        long[] a = new long[size];
        System.arraycopy(data, 0, a, 0, size);
        return a;
    }
}
