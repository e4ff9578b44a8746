package gov.nih.ncgc.chemical.fastmap;

/**
 * Simple class for manipulation of "fingerprints", that 
 * is binary bit arrays; generally aimed at cheminformatics 
 * applications.	 
 */
public final class Fingerprint {
    static int NumberOfSetBits(int i) {
        return Integer.bitCount(i);
    }

    
    static int NumberOfSetBits(int[] i) {
        int numset = 0;

        for (int j = 0; j < i.length; j++) {
            numset += NumberOfSetBits(i[j]);
        }

        return numset;
    }

    
    /**
     * Counts set bits in the words from start (inclusive) to end (exclusive).
     */
    static int NumberOfSetBits(int[] i, int start, int end) {
        int numset = 0;

        for (int j = start; j < end; j++) {
            numset += NumberOfSetBits(i[j]);
        }

        return numset;
    }

    
    /**
     * Jaccard index of two 32-bit units, scaled to the range 0..32:
     * common bits times 32 divided by the bits set in either.
     */
    static int jaccard_index(int i, int j) {
        // Integer division on a 0..32 scale: i = 0b1100 and j = 0b1010 share 1 of 3 set bits,
        // giving 32/3 = 10. When both are zero, this divides by zero and throws
        // ArithmeticException.
        return (NumberOfSetBits(j & i)*32) / NumberOfSetBits(j | i);
    }

    
    public static double jaccard_index(int[] a, int[] b) {
        int totalSet = 0;
        int totalCommon = 0;
    
        // bitstrings may differ in size; set bits in the
        // extra words of the longer array are added to
        // the shared count
        int[] c;
        int min;
        
        if (a.length > b.length) {
            c = a;
            min = b.length;
        } else {
            c = b;
            min = a.length;
        }

        for (int i = 0; i < min; i++) {
            // totalSet counts bits set in both arrays and totalCommon counts bits set in either.
            totalSet += NumberOfSetBits(a[i] & b[i]);
            totalCommon += NumberOfSetBits(a[i] | b[i]);
        }
    
        for (int i = min; i < c.length; i++) {
            totalSet += NumberOfSetBits(c[i]);
        }
    
        // The floor of 1 gives 0.0 instead of dividing by zero when both arrays are empty or all
        // zero. With 2 shared bits out of 4 set in either, the result is 0.5.
        return ((double) totalSet / Math.max(totalCommon, 1));
    }

  
    /*
     * Number of bit positions in which the two 32-bit units agree.
     */
    static int hamming_distance(int i, int j) {
        return 32 - NumberOfSetBits(j ^ i);
    }

    
    /*
     * Number of differing bits over the common length, plus one
     * for each extra word of the longer array.
     */
    static int hamming_distance(int[] a, int[] b) {
        int max = Math.max(a.length, b.length);
        int min = Math.min(a.length, b.length);
        int d = 0;

        for (int i = 0; i < min; i++) {
            d += NumberOfSetBits(a[i] ^ b[i]);
        }

        d += max - min;

        return d;
    }
}
