package beldetia.util;

/**
 * Growable array of int values.
 */
public class IntArray {
    private int[] data;
    private int size;

    public IntArray() {
        data = new int[16];
    }

    /**
     * Appends a value.
     */
    public void add(int v) {
        if (size == data.length) {
            int[] d = new int[2 * data.length];
            System.arraycopy(data, 0, d, 0, size);
            data = d;
        }
        data[size++] = v;
    }

    /**
     * Returns the value at the given index.
     *
     * @throws ArrayIndexOutOfBoundsException if the index is not below size()
     */
    public int get(int i) {
        if (i < 0 || i >= size) {
            throw new ArrayIndexOutOfBoundsException(i);
        }
        return data[i];
    }

    /**
     * Returns the number of values.
     */
    public int size() {
        return size;
    }
}
