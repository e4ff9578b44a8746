package beldetia.marvin.modules.nameexport;

/**
 * Spiro naming helpers. The primes array of a part packs, per atom, the prime count in the low
 * byte and flag bits above it.
 */
class GeneralSpiroNamer {

    /** The prime count packed in a primes entry. */
    static int decode2(int packed) {
        return packed & 0xff;
    }

    /** Flag bit b (0 based) of a primes entry. */
    static boolean getBit(int packed, int b) {
        return (packed >> (8 + b) & 1) != 0;
    }
}
