package beldetia.util;

/**
 * Growable list of int values, with the Vector-style names the program uses. The storage and the
 * basic operations are those of the modelling package's IntVector.
 */
public class IntVector extends beldetia.marvin.modelling.util.IntVector {

    public IntVector() {
        super();
    }

    public IntVector(int initialCapacity) {
        super(initialCapacity);
    }

    /**
     * Appends a value.
     */
    public void addElement(int value) {
        add(value);
    }

    /**
     * Returns the value at the given index.
     *
     * @throws ArrayIndexOutOfBoundsException if the index is not below size()
     */
    public int elementAt(int index) {
        if (index < 0 || index >= size()) {
            throw new ArrayIndexOutOfBoundsException(index + " >= " + size());
        }
        return get(index);
    }

    /**
     * Tells whether the value is in the list.
     */
    public boolean contains(int value) {
        return indexOf(value) >= 0;
    }

    /**
     * Copies the values into the beginning of the given array.
     */
    public void copyInto(int[] array) {
        int n = size();
        for (int i = 0; i < n; i++) {
            array[i] = get(i);
        }
    }

    /**
     * Truncates the list, or extends it with zeros, to the given size.
     */
    public void setSize(int newSize) {
        while (size() > newSize) {
            remove(size() - 1);
        }
        while (size() < newSize) {
            add(0);
        }
    }

    /**
     * Sorts the values in ascending order.
     */
    public void sort() {
        int[] a = get();
        java.util.Arrays.sort(a);
        clear();
        add(a);
    }

    /**
     * Returns a copy of the values.
     */
    public int[] toArray() {
        return get();
    }

    /**
     * Removes the first occurrence of the value, if any.
     */
    public void removeElement(int value) {
        int i = indexOf(value);
        if (i >= 0) {
            remove(i);
        }
    }

    /**
     * Finds a value in a list sorted in ascending order.
     *
     * @return the index of the value, or -1 if it is not in the list
     */
    public int indexOfWithBinarySearch(int value) {
        int lo = 0;
        int hi = size() - 1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            int v = get(mid);
            if (v < value) {
                lo = mid + 1;
            } else if (v > value) {
                hi = mid - 1;
            } else {
                return mid;
            }
        }
        return -1;
    }
}
