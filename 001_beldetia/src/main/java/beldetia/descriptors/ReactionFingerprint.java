/*
 * Stores a reaction fingerprint as an array of 32-bit int words and compares two fingerprints by
 * Tanimoto dissimilarity over fixed fractions of that array. The array size comes from
 * RFParameters: the constructors and setParameters allocate fp, and clear resets it together with
 * brightness, the count of set bits. Values move in and out as four big-endian bytes per word in
 * params.data, as tab-separated decimal words, or as one 0/1 float per bit. getDissimilarity picks
 * one of five section comparisons through the parameters' current metric, and the medium and
 * strict comparisons are never below the coarser ones.
 */
package beldetia.descriptors;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.File;
import java.text.ParseException;
import java.util.StringTokenizer;

public class ReactionFingerprint extends MolecularDescriptor {
    /**
     * One int per 32 bits, most significant bit first; its length drives every loop and every
     * section boundary below.
     */
    protected int[] fp = null;
    /**
     * Number of set bits in fp, recomputed by fromData, fromString and fromFloatArray and reset to
     * 0 by clear.
     */
    protected int brightness = 0;

    private static final String[] metrics = {
        "ReactantTanimoto",
        "ProductTanimoto",
        "CoarseReactionTanimoto",
        "MediumReactionTanimoto",
        "StrictReactionTanimoto"
    };
    /**
     * One threshold per entry of metrics, in the same order, so getDefaultThreshold(i) throws for
     * any i outside 0..4.
     */
    private static final float[] defaultThresholds = {0.2F,
                                                      0.2F,
                                                      0.2F,
                                                      0.2F,
                                                      0.2F
    };
    /**
     * Index 3 selects "MediumReactionTanimoto" in metrics.
     */
    private int defaultMetricIndex = 3;

    public ReactionFingerprint() {
    }

    public ReactionFingerprint(RFParameters params) {
        super(params);
        // The array is sized before clear runs, because clear walks fp.length.
        fp = new int[params.getInternalSize()];
        clear();
    }

    public ReactionFingerprint(String params) {
        setParameters(params);
        clear();
    }

    public ReactionFingerprint(ReactionFingerprint rfp) {
        super(rfp.params);
        if (rfp.fp != null) {
            // The words are copied into a new array, so later changes to either fingerprint do not
            // affect the other.
            fp = new int[rfp.fp.length];
            for (int i = 0; i < fp.length; i++) {
                fp[i] = rfp.fp[i];
            }
            brightness = rfp.brightness;
        } else {
            fp = null;
        }

    }

    public Object clone() {
        return new ReactionFingerprint(this);
    }

    public String getName() {
        return "Reaction Fingerprint";
    }

    public String getShortName() {
        return "RF";
    }

    public String getParametersClassName() {
        return "beldetia.descriptors.RFParameters";
    }

    public int getBrightness() {
        return brightness;
    }

    public void setParameters(MDParameters parameters) {
        super.setParameters(parameters);
        // An existing array is kept when it is already long enough, so fp.length can be larger
        // than the new internal size; clear then zeroes all of it.
        if (fp == null || fp.length < params.getInternalSize()) {
            fp = new int[params.getInternalSize()];
        }
        clear();
    }

    public void setParameters(String parameters) throws MDParametersException {
        if (params == null) {
            super.setParameters(new RFParameters(parameters));
            fp = new int[params.getInternalSize()];
        } else {
            // On this branch fp keeps its current length.
            params.fromString(parameters);
        }
    }

    public byte[] toData() {
        // The bytes are written into the parameters' own buffer and that same array is returned.
        byte[] d = params.data;
        for (int i = 0; i < fp.length; i++) {
            int v = fp[i];
            for (int j = 3; j >= 0; --j) {
                // Word i goes to bytes 4i..4i+3, high byte first: 0x01020304 becomes 1, 2, 3, 4.
                d[(i << 2) + j] = (byte) (v & 255);
                v = v >>> 8;
            }
        }
        return d;
    }

    public void fromData(byte[] dbRepr) {
        brightness = 0;
        for (int i = 0; i < fp.length; i++) {
            int v = 0;
            for (int j = 0; j < 4; j++) {
                v <<= 8;
                // Turns a signed byte into 0..255 before shifting it in, e.g. -1 becomes 255, so
                // each word is rebuilt exactly as toData wrote it.
                v += (dbRepr[(i << 2) + j] + 256) % 256;
            }
            brightness += Metrics.calcBitCount(v);
            fp[i] = v;
        }
    }

    public final void clear() {
        for (int i = 0; i < fp.length; i++) {
            fp[i] = 0;
        }
        brightness = 0;
    }

    public final String toString() {
        return toDecimalString();
    }

    public final String toDecimalString() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < fp.length; i++) {
            if (sb.length() > 0) {
                sb.append('\t');
            }
            sb.append(fp[i]);
        }
        return sb.toString();
    }

    public String toBinaryString() {
        StringBuffer sb = new StringBuffer();
        // Bits are read up to the parameters' declared length, which can be shorter than 32 *
        // fp.length.
        for (int i = 0; i < params.getLength(); i++) {
            sb.append(get(i));
            // A '|' follows every 8th bit, e.g. 16 bits print as "00000000|00000000|".
            if ((i + 1) % 8 == 0) {
                sb.append('|');
            }
        }
        return sb.toString();
    }

    public final void fromString(String cfp) throws ParseException {
        RFParameters p = (RFParameters) params;

        clear();
        try {
            brightness = 0;
            // Tokens may be separated by tabs or spaces, which matches the tab-separated
            // toDecimalString output.
            StringTokenizer st = new StringTokenizer(cfp, "\t ");
            for (int i = 0; i < fp.length; i++) {
                // Exactly fp.length tokens are read and any further tokens are ignored; a word
                // with its top bit set is read back as the negative number toDecimalString
                // printed.
                fp[i] = Integer.parseInt(st.nextToken());
                brightness += Metrics.calcBitCount(fp[i]);
            }
        } catch (NullPointerException npe) {
            throw new ParseException(cfp + " too short", 0);
        } catch (NumberFormatException nfe) {
            throw new ParseException(cfp +
                                     " contains invalid numbers", 0);
        }

    }

    public final float[] toFloatArray() {
        float[] toReturn = new float[params.getLength()];
        for (int i = 0; i < toReturn.length; i++) {
            toReturn[i] = get(i);
        }
        return toReturn;
    }

    public void fromFloatArray(float[] descr) throws RuntimeException {
        // Clearing first is required because set can only turn bits on, never off.
        clear();
        int bc = 0;

        // Each float is rounded to 0 or 1, so 0.4 clears a bit and 0.6 sets it, while 1.7 rounds
        // to 2 and makes set throw.
        for (int i = 0; i < descr.length; i++) {
            set(bc++, Math.round((float) descr[i]));
        }
        calcBrightness();
    }

    /**
     * Sets a single bit of the fingerprint, which is organized in 32 bit
     * int words, most significant bit first.
     */
    private void set(int cellIndex, int value) throws RuntimeException {
        // A 0 leaves the bit unchanged, which is why callers clear the array first.
        if (value == 0) {
            return;

        } else if (value == 1) {
            // Bit 33 lands in word 1 under mask 1 << 30.
            fp[cellIndex / 32] |= 1 << (31 - (cellIndex % 32));
        } else {
            throw new RuntimeException("Value out of range, should be 0 or 1.");
        }
    }

    private int get(int cellIndex) {
        // Uses the same word and mask mapping as set.
        return ((fp[cellIndex / 32] & (1 << (31 - (cellIndex % 32)))) ==
                0 ? 0 : 1);
    }

    private void calcBrightness() {
        brightness = 0;
        for (int i = 0; i < fp.length; i++) {
            brightness += Metrics.calcBitCount(fp[i]);
        }
    }

    public String[] generate(Molecule m) throws MDGeneratorException {
        try {
            return ((RFParameters) params).generate(m, this);
        } catch (NullPointerException ne) { //may happen if parameters never set
            ne.printStackTrace();
            throw new MDGeneratorException("Parameters are not set properly.");
        }
    }

    public String[] getDissimilarityMetrics() {
        return metrics;
    }

    public float[] getDefaultDissimilarityMetricThresholds() {
        return defaultThresholds;
    }

    public int getDefaultMetricIndex() {
        return defaultMetricIndex;
    }

    public float getDefaultThreshold(int metricIndex) {
        return defaultThresholds[metricIndex];
    }

    public int getCommonBitCount(ReactionFingerprint f) {
        int x = 0;
        for (int i = 0; i < fp.length; i++) {
            // Counts the bits set in both fingerprints; f must have at least as many words as this
            // one.
            x += Metrics.calcBitCount(fp[i] & f.fp[i]);
        }
        return x;
    }

    /**
     * Calculates Tanimoto dissimilarity on a given range of int words.
     */
    private float getTanimotoFT(ReactionFingerprint f, int from, int to) {
        int x = 0;
        int y = 0;
        int z = 0;
        // from is inclusive and to is exclusive, both in words.
        for (int i = from; i < to; i++) {
            x += Metrics.calcBitCount(fp[i] & f.fp[i]);
            y += Metrics.calcBitCount(fp[i]);
            z += Metrics.calcBitCount(f.fp[i]);
        }

        // With alpha 0.5 and 3 bits here, 5 bits in f and 2 shared, the denominator is 0.5*1 +
        // 0.5*3 + 2 = 4, giving 1 - 2/4 = 0.5.
        if (params.isAsymmetric()) {
            float alpha = params.getAsymmetryFactor();
            return 1 - (float) x / (alpha * (y - x) +
                                    (1 - alpha) * (z - x) +
                                    x);
        } else {
            // With 3, 5 and 2 shared bits this gives 1 - 2/6 ≈ 0.667; when neither range has any
            // set bit, 0/0 gives NaN.
            return 1 - (float) x / (y + z - x);
        }
    }

    /**
     * Calculates Tanimoto dissimilarity between Reactants.
     */
    public float getReactantTanimoto(ReactionFingerprint f) {
        // For a 16-word array this compares words 0 to 3.
        return getTanimotoFT(f, 0, fp.length / 4);
    }

    /**
     * Calculates Tanimoto dissimilarity between Product.
     */
    public float getProductTanimoto(ReactionFingerprint f) {
        // For a 16-word array this compares words 4 to 7.
        return getTanimotoFT(f, fp.length / 4, fp.length / 2);
    }

    /**
     * Calculates Coarse Reaction Dissimilarity as the larger of the
     * reactant and product center dissimilarities.
     */
    public float getCoarseReactionTanimoto(ReactionFingerprint f) {
        // For 16 words the first range is word 8 and the second is word 9; if one result is NaN
        // the comparison below returns the other.
        float rCenterTanimoto = getTanimotoFT(f, fp.length / 2,
                                              9 * fp.length / 16);
        float pCenterTanimoto = getTanimotoFT(f, 9 * fp.length / 16,
                                              10 * fp.length / 16);
        return (rCenterTanimoto > pCenterTanimoto) ? rCenterTanimoto :
                pCenterTanimoto;

    }

    /**
     * Calculates Medium Reaction Dissimilarity.<br>
     * Never smaller than the coarse reaction dissimilarity.
     */
    public float getMediumReactionTanimoto(ReactionFingerprint f) {
        // For 16 words these are words 10 and 11.
        float rCenterTanimoto = getTanimotoFT(f, 10 * fp.length / 16,
                                              11 * fp.length / 16);
        float pCenterTanimoto = getTanimotoFT(f, 11 * fp.length / 16,
                                              12 * fp.length / 16);
        float medium = (rCenterTanimoto > pCenterTanimoto) ? rCenterTanimoto :
                pCenterTanimoto;
        // Computing the coarse value and keeping the larger of the two is what enforces the lower
        // bound.
        float coarse = getCoarseReactionTanimoto(f);
        return (medium < coarse) ? coarse : medium;

    }

    /**
     * Calculates Strict Reaction Dissimilarity.<br>
     * Never smaller than the medium reaction dissimilarity.
     */
    public float getStrictReactionTanimoto(ReactionFingerprint f) {
        // For 16 words these are words 12 to 13 and words 14 to 15.
        float rCenterTanimoto = getTanimotoFT(f, 6 * fp.length / 8,
                                              7 * fp.length / 8);
        float pCenterTanimoto = getTanimotoFT(f, 7 * fp.length / 8,
                                              fp.length);
        float strict = (rCenterTanimoto > pCenterTanimoto) ? rCenterTanimoto :
                pCenterTanimoto;
        // The medium value already includes the coarse one, so strict is the largest of all three
        // levels.
        float medium = getMediumReactionTanimoto(f);
        return (strict < medium) ? medium : strict;

    }

    public float getDissimilarity(Object fp2) {
        return getDissimilarity(fp2, params.getCurrentMetricIndex());
    }

    public float getDissimilarity(Object fp2, int metricIndex) {
        // Sets the current metric on the parameters object, so the choice stays in place for later
        // calls that pass no index.
        params.setCurrentParametrizedMetric(metricIndex);
        // The switch uses the index the parameters map metricIndex to, in the same order as the
        // metrics names.
        int mi = params.getInternalMetricIndex();
        switch (mi) {
        case 0:
            return getReactantTanimoto((ReactionFingerprint) fp2);
        case 1:
            return getProductTanimoto((ReactionFingerprint) fp2);
        case 2:
            return getCoarseReactionTanimoto((ReactionFingerprint) fp2);
        case 3:
            return getMediumReactionTanimoto((ReactionFingerprint) fp2);
        case 4:
            return getStrictReactionTanimoto((ReactionFingerprint) fp2);
        default:
            throw new IllegalArgumentException("Invalid metricIndex (" +
                    metricIndex +
                    ") passed to ReactionFingerprint.getDistance()");
        }
    }

    public float getLowerBound(Object fp2) {
        // 0 is a valid lower bound because no metric here goes below 0 for non-empty ranges.
        return 0;

    }

    public boolean isSubSetOf(ReactionFingerprint f) {
        for (int i = 0; i < fp.length; i++) {
            // Fails as soon as any bit set here is missing in f.
            if ((fp[i] & f.fp[i]) != (fp[i])) {
                return false;
            }
        }
        return true;
    }

    /** Calculate chemical hashed fingerprint from reaction fingerprint.
     * Combines the first length / 4 words with the following length / 4
     * words of the input vector. ChemicalHashed = First OR Second.
     * @param reactionFingerprint fingerprint vector
     * @param length length whose quarter gives the number of result words
     * @return calculated chemical hashed fingerprint
     */

    public static int[] getChemicalHashedFingerprint(int[] reactionFingerprint,
                                                     int length) {
        // Passing the fingerprint's own word count ORs the reactant quarter with the product
        // quarter.
        int columns = length / 4;
        int[] result = new int[columns];
        for (int x = 0; x < columns; x++) {
            // For length 16, result[0] = reactionFingerprint[0] | reactionFingerprint[4].
            result[x] = reactionFingerprint[x] | reactionFingerprint[columns +
                    x];

        }
        return result;
    }

    public static void main(String[] argv) {
        try {
				ReactionFingerprint rfp = new ReactionFingerprint(new RFParameters(
						 new File("rfp.xml")));
				
				// A reaction string with reactants and product separated by ">>".
				Molecule m = MolImporter.importMol("CC(O)=O.CCO>>CCOC(C)=O");
				rfp.generate(m);
				System.out.println(rfp.toString());
				
				ReactionFingerprint rp = (ReactionFingerprint)rfp.clone();
				rp.clear();
				// Reads the tab-separated output back, so both printed lines should match.
				rp.fromString(rfp.toString());
				System.out.println(rp.toString());
				
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

}
