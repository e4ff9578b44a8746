package beldetia.util;

/**
 * Array helpers.
 */
public class ArrayTools {

    private ArrayTools() {
    }

    /**
     * Finds a string in part of an array.
     *
     * @param array the array
     * @param from first index searched
     * @param to index after the last one searched
     * @param s the string looked for (compared with equals; null matches null)
     * @return the index in the array, or -1 if not found
     */
    public static int indexInArray(String[] array, int from, int to, String s) {
        int end = Math.min(to, array.length);
        for (int i = Math.max(from, 0); i < end; i++) {
            if (s == null ? array[i] == null : s.equals(array[i])) {
                return i;
            }
        }
        return -1;
    }
}
