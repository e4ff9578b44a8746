package beldetia.util;

import java.util.BitSet;

/**
 * A fixed-length bit pattern that can also be stepped through all its values as a binary
 * counter, bit 0 being the least significant.
 */
public class BitPattern implements Cloneable {
    private final int length;
    private BitSet bits;

    /**
     * Creates a pattern of the given number of bits, all clear.
     */
    public BitPattern(int length) {
        this.length = length;
        this.bits = new BitSet(length);
    }

    /**
     * Returns the bit at the given index.
     */
    public boolean get(int i) {
        return bits.get(i);
    }

    /**
     * Sets the bit at the given index.
     */
    public void set(int i) {
        bits.set(i);
    }

    /**
     * Increments the pattern as a binary number; the all-set pattern wraps to all clear.
     */
    public void next() {
        int i = bits.nextClearBit(0);
        if (i >= length) {
            bits.clear();
        } else {
            bits.clear(0, i);
            bits.set(i);
        }
    }

    /**
     * Replaces this pattern with its exclusive or with the other one.
     */
    public void xor(BitPattern other) {
        bits.xor(other.bits);
    }

    public BitPattern clone() {
        try {
            BitPattern p = (BitPattern) super.clone();
            p.bits = (BitSet) bits.clone();
            return p;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.getMessage());
        }
    }
}
