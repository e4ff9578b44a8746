package beldetia.sss.screen;

/**
 * Similarity of binary fingerprints.
 */
public class Similarity {

    private Similarity() {
    }

    /**
     * The Tanimoto coefficient: the number of bits set in both fingerprints divided by the number
     * set in either (1 for two empty fingerprints). A shorter fingerprint counts as padded with
     * zeros.
     *
     * @param a a fingerprint
     * @param b another fingerprint
     * @return the coefficient, between 0 and 1
     */
    public static double getTanimoto(byte[] a, byte[] b) {
        int both = 0, either = 0;
        int n = Math.max(a.length, b.length);
        for (int i = 0; i < n; i++) {
            int x = i < a.length ? a[i] & 0xff : 0;
            int y = i < b.length ? b[i] & 0xff : 0;
            both += Integer.bitCount(x & y);
            either += Integer.bitCount(x | y);
        }
        return either == 0 ? 1.0 : (double) both / either;
    }
}
