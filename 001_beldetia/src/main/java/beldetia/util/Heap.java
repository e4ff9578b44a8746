package beldetia.util;

/**
 * A d-ary min-heap of float keys, each carrying a data object. The array grows past the initial
 * capacity when needed.
 */
public class Heap {

    /**
     * An operation that needs an element was called on an empty heap, or with an index outside
     * it.
     */
    public static class HeapException extends RuntimeException {
        public HeapException(String message) {
            super(message);
        }
    }

    private final int arity;
    private float[] keys;
    private Object[] data;
    private int size;

    /**
     * @param capacity initial number of elements
     * @param arity number of children of each node (2 for a binary heap)
     */
    public Heap(int capacity, int arity) {
        if (arity < 2) {
            throw new IllegalArgumentException("Heap arity must be at least 2: " + arity);
        }
        capacity = Math.max(capacity, 1);
        this.arity = arity;
        keys = new float[capacity];
        data = new Object[capacity];
    }

    /**
     * Removes every element.
     */
    public void clear() {
        java.util.Arrays.fill(data, 0, size, null);
        size = 0;
    }

    /**
     * Returns the number of elements.
     */
    public int size() {
        return size;
    }

    /**
     * Inserts a key with its data.
     */
    public void insert(float key, Object o) {
        if (size == keys.length) {
            int n = 2 * keys.length;
            float[] k = new float[n];
            Object[] d = new Object[n];
            System.arraycopy(keys, 0, k, 0, size);
            System.arraycopy(data, 0, d, 0, size);
            keys = k;
            data = d;
        }
        keys[size] = key;
        data[size] = o;
        siftUp(size++);
    }

    /**
     * Returns the smallest key.
     */
    public float findMin() {
        check(0);
        return keys[0];
    }

    /**
     * Returns the data of the smallest key.
     */
    public Object getMinData() {
        check(0);
        return data[0];
    }

    /**
     * Returns the data stored at the given position of the heap array.
     */
    public Object getData(int i) {
        check(i);
        return data[i];
    }

    /**
     * Removes the element with the smallest key.
     */
    public void deleteMin() {
        check(0);
        moveLastTo(0);
        if (size > 0) {
            siftDown(0);
        }
    }

    /**
     * Removes the element at the given position without restoring the heap order; call
     * {@link #heapify()} after a series of such deletions.
     */
    public void deleteNoSort(int i) {
        check(i);
        moveLastTo(i);
    }

    /**
     * Restores the heap order of the whole array.
     */
    public void heapify() {
        for (int i = (size - 2) / arity; i >= 0; i--) {
            siftDown(i);
        }
    }

    private void check(int i) {
        if (size == 0) {
            throw new HeapException("The heap is empty");
        }
        if (i < 0 || i >= size) {
            throw new HeapException("No heap element at " + i + ", size " + size);
        }
    }

    private void moveLastTo(int i) {
        size--;
        keys[i] = keys[size];
        data[i] = data[size];
        data[size] = null;
    }

    private void siftUp(int i) {
        float k = keys[i];
        Object o = data[i];
        while (i > 0) {
            int parent = (i - 1) / arity;
            if (keys[parent] <= k) {
                break;
            }
            keys[i] = keys[parent];
            data[i] = data[parent];
            i = parent;
        }
        keys[i] = k;
        data[i] = o;
    }

    private void siftDown(int i) {
        float k = keys[i];
        Object o = data[i];
        while (true) {
            int first = arity * i + 1;
            if (first >= size) {
                break;
            }
            int min = first;
            int last = Math.min(first + arity, size);
            for (int c = first + 1; c < last; c++) {
                if (keys[c] < keys[min]) {
                    min = c;
                }
            }
            if (keys[min] >= k) {
                break;
            }
            keys[i] = keys[min];
            data[i] = data[min];
            i = min;
        }
        keys[i] = k;
        data[i] = o;
    }
}
