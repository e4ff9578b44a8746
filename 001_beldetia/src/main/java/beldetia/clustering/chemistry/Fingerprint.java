package beldetia.clustering.chemistry;

/**
 * A binary fingerprint of a given number of bits, packed into int cells: bit k is held in cell
 * k / 32 at position 31 - k % 32.
 */
public class Fingerprint {
    private final int[] bits;
    private final int length;
    private final int brightness;

    /**
     * @param bits the cells, at least lenBits / 32 of them; the array is not copied
     * @param lenBits the number of bits
     */
    public Fingerprint(int[] bits, int lenBits) {
        this.bits = bits;
        this.length = lenBits;
        int b = 0;
        for (int i = 0; i < (lenBits + 31) / 32; i++)
            b += Integer.bitCount(bits[i]);
        brightness = b;
    }

    /** Returns bit k. */
    public boolean get(int k) {
        return ((bits[k / 32] >>> (31 - k % 32)) & 1) != 0;
    }

    /** Returns the number of bits. */
    public int length() {
        return length;
    }

    /** Returns the number of set bits. */
    public int brightness() {
        return brightness;
    }

    /**
     * Returns common / union of the set bits (0 / 0, NaN, for two empty fingerprints).
     */
    public static float tanimoto(Fingerprint a, Fingerprint b) {
        int common = 0;
        for (int i = 0; i < (a.length + 31) / 32; i++)
            common += Integer.bitCount(a.bits[i] & b.bits[i]);
        return ((float) common) / (a.brightness + b.brightness - common);
    }

    /** Returns the number of differing bits. */
    public static int hamming(Fingerprint a, Fingerprint b) {
        int d = 0;
        for (int i = 0; i < (a.length + 31) / 32; i++)
            d += Integer.bitCount(a.bits[i] ^ b.bits[i]);
        return d;
    }
}
