/*
 * Holds one descriptor vector whose type is chosen at run time by its CDParameters: float values
 * go in floatDescr, and integers or packed bits go in intDescr, with the array matching the type
 * normally the one allocated. Constructors and setParameters size that array from the parameters.
 * The set and get methods fill and read it, toData/fromData and toDecimalString/fromString convert
 * it to bytes or tab-separated text, and the metric methods compare it with another
 * CustomDescriptor of the same layout. getDissimilarity first switches the shared params to the
 * requested metric, then dispatches on its internal index and on the asymmetric, weighted, scaled
 * and normalized flags.
 */
package beldetia.descriptors;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Used to store any descriptor type together with its type, length and parameters.
 * Mainly used for third party descriptors when a new MD type is not needed.
 * Descriptor types: 0 = bit, 1 = int, 2 = float.
 */
public class CustomDescriptor extends MolecularDescriptor {
    
    /** Float descriptor array. */
    protected float[] floatDescr = null;
    
    /** Integer (and bit) descriptor array. Bit descriptors are stored packed to int arrays. */
    protected int[] intDescr = null;
    
    /** Fields for dissimilarity metrics */
    private static final String[] metrics = {"Tanimoto","Euclidean"};
    /**
     * Parallel to metrics: index 0 (Tanimoto) defaults to 0.2 and index 1 (Euclidean) defaults to
     * 20.
     */
    private static final float[] defaultThresholds = {0.2f, 20f};
    
    public CustomDescriptor() {}
    
    /**
     * @param int type Descriptor type: 0 = bit, 1 = int, 2 = float.
     * @param int length Length of the Custom descriptor array 
     *      (without the bit packing, so BIT length=800 means a 25 size intDescr array.)
     */
    public CustomDescriptor(int type, int length) {
        params = new CDParameters(type);
        ((CDParameters)params).setLength(length);
        // The bit type packs 32 cells per int, so length 800 gives 800 / 32 = 25 words. A type
        // other than 0, 1 or 2 is rejected only after the parameters have been built and stored.
        switch (((CDParameters)params).getDescrType()) {
            case 2:
                floatDescr = new float[length];
                break;
            case 0:
                intDescr = new int[length / 32];
                break;
            case 1:
                intDescr = new int[length];
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }
    
    /**
     * Sizes the array from the given parameters, using getInternalSize() for packed bits. Unlike
     * the (type, length) constructor, an unknown type throws nothing and leaves both arrays null.
     * The parameters reference is stored, not copied.
     */
    public CustomDescriptor(CDParameters params) {
        this.params = params;
        switch (params.getDescrType()) {
            case 2:
                floatDescr = new float[params.getLength()];
                break;
            case 0:
                intDescr = new int[params.getInternalSize()];
                break;
            case 1:
                intDescr = new int[params.getLength()];
                break;
        }
    }
    
    /**
     * Parses the string into a new CDParameters, then allocates exactly as the CDParameters
     * constructor does.
     */
    public CustomDescriptor(String params) {
        this.params = new CDParameters(params);
        switch (((CDParameters)this.params).getDescrType()) {
            case 2:
                floatDescr = new float[this.params.getLength()];
                break;
            case 0:
                intDescr = new int[this.params.getInternalSize()];
                break;
            case 1:
                intDescr = new int[this.params.getLength()];
                break;
        }
    }
    
    /**
     * Deep-copies whichever array the source holds but shares its parameters object. Later changes
     * through setParameters(String) or setCurrentParametrizedMetric on either descriptor are
     * therefore seen by both.
     */
    public CustomDescriptor(CustomDescriptor cd) {
        this.params = cd.params;
        if (cd.floatDescr != null) {
            floatDescr = new float[params.getLength()];
            System.arraycopy(cd.floatDescr, 0, floatDescr, 0, params.getLength());
        } else if (cd.intDescr != null) {
            intDescr = new int[params.getInternalSize()];
            System.arraycopy(cd.intDescr, 0, intDescr, 0, params.getInternalSize());
        } else {
            intDescr = null;
            floatDescr = null;
        }
    }
    
    /**
     * Returns a deep copy of the values through the copy constructor; the parameters object
     * remains shared.
     */
    public Object clone() {
        return new CustomDescriptor(this);
    }
    
    /* --- Interface Functions --- */

    public String getName() {
        return "Custom or third party molecular descriptor";
    }

    public String getShortName() {
        return "CD";
    }

    public String getParametersClassName() {
        return "beldetia.descriptors.CDParameters";
    }

    /**
     * Keeps the current array when it is already large enough and reallocates only when it is
     * missing or shorter. Every value is then zeroed through clear().
     */
    public void setParameters(CDParameters parameters) {
        params = parameters;
        if (parameters.getDescrType() == 2) {
            if (floatDescr == null || floatDescr.length < params.getLength()) {
                floatDescr = new float[params.getLength()];
            }
        } else {
            if (intDescr == null || intDescr.length < params.getInternalSize()) {
                intDescr = new int[params.getInternalSize()];
            }
        }
        clear();
    }

    /**
     * An existing parameters object is re-parsed in place, which also changes the parameters of
     * any copy sharing it. Allocation and clearing then follow setParameters(CDParameters).
     */
    public void setParameters(String parameters) throws MDParametersException {
        if (params == null) {
            params = new CDParameters();
            params.fromString(parameters);
        } else {
            params.fromString(parameters);
        }
        if (((CDParameters)params).getDescrType() == 2) {
            if (floatDescr == null || floatDescr.length < params.getLength()) {
                floatDescr = new float[params.getLength()];
            }
        } else {
            if (intDescr == null || intDescr.length < params.getInternalSize()) {
                intDescr = new int[params.getInternalSize()];
            }
        }
        clear();
    }

    /**
     * Encodes each value big-endian into 4 bytes, starting at index 1 of the buffer returned by
     * params.getData(), so byte 0 keeps whatever getData() put there. The buffer must hold at
     * least 1 + 4 × array length bytes. Floats are written as their raw IEEE 754 bits.
     */
    public byte[] toData() {
        byte[] d = params.getData();
        if (((CDParameters)params).getDescrType() == 2) {
            for (int i = 0; i < floatDescr.length; i++) {
                int v = Float.floatToIntBits(floatDescr[i]);
                // j walks from 3 down to 0 and takes the low byte each time, so the most
                // significant byte lands first: 0x01020304 at i = 0 fills d[1..4] with 1, 2, 3, 4.
                for (int j = 3; j >= 0; j--) {
                    d[i * 4 + j + 1] = (byte)(v & 0xFF);
                    v >>>= 8;
                }
            }
        } else {
            for (int i = 0; i < intDescr.length; i++) {
                int v = intDescr[i];
                for (int j = 3; j >= 0; j--)  {
                    d[i * 4 + j + 1] = (byte)(v & 0xFF);
                    v >>>= 8;
                }
            }
        }
        return d;
    }

    /**
     * Reverses the encoding by shifting in four bytes per value, most significant first. The
     * descriptor must already be sized by its parameters, because only the existing array length
     * is read.
     */
    public void fromData(byte[] dbRepr) {
        if (((CDParameters)params).getDescrType() == 2) {
            for (int i = 0; i < floatDescr.length; i++) {
                int v = 0;
                for (int j = 0; j < 4; j++) {
                    v <<= 8;
                    // Adding 256 and taking % 256 turns a signed byte into 0..255; for example
                    // (byte)0xFF = -1 becomes 255, so a negative byte does not subtract from the
                    // bits already accumulated.
                    v += (dbRepr[i * 4 + j + 1] + 256) % 256;
                }
                floatDescr[i] = Float.intBitsToFloat(v);
            }
        } else {
            for (int i = 0; i < intDescr.length; i++) {
                int v = 0;
                for (int j = 0; j < 4; j++) {
                    v <<= 8;
                    v += (dbRepr[i * 4 + j] + 256) % 256;
                }
                intDescr[i] = v;
            }
        }
    }
    
    /**
     * Copies values into floatDescr beginning at cell. cell + values.length must not exceed the
     * array length, or arraycopy throws.
     */
    public void set(int cell, float[] values) {
        System.arraycopy(values, 0, floatDescr, cell, values.length);
    }
    
    public void set(int cell, float value) {
        floatDescr[cell] = value;
    }
    
    /**
     * Copies raw ints starting at cell. For the bit type these are packed 32-bit words, so cell
     * indexes words, not bits.
     */
    public void set(int cell, int[] values) {
        System.arraycopy(values, 0, intDescr, cell, values.length);
    }
    
    /**
     * For the integer type this stores the value. For any other type it treats cell as a bit index
     * and sets that bit regardless of value, so bits are cleared only by clear().
     */
    public void set(int cell, int value) {
        if (((CDParameters)params).getDescrType() == 1) {
            intDescr[cell] = value;
        } else {
            // Bits are packed most significant first: cell 33 goes to word 33 / 32 = 1 under mask
            // 1 << (31 - 1) = 0x40000000.
            intDescr[cell / 32] |= (1 << (31 - (cell % 32)));
        }
    }
    
    /**
     * Reads a bit with the same word and mask as set(int, int) and returns 0 or 1.
     */
    public int getBit(int cell) {
        return ((intDescr[cell / 32] & (1 << (31 - (cell % 32)))) == 0) ? 0 : 1;
    }
    
    public int getInt(int cell) {
        return intDescr[cell];
    }
    
    public float getFloat(int cell) {
        return floatDescr[cell];
    }
    
    /**
     * Zeroes whichever arrays exist and skips null ones, so it is valid in any allocation state.
     */
    public void clear() {
        if (floatDescr != null) {
            Arrays.fill(floatDescr, 0F);
        }
        if (intDescr != null) {
            Arrays.fill(intDescr, 0);
        }
    }
    
    public String toString() {
        return toDecimalString();
    }
    
    /**
     * Joins every value with tabs using the parameters' DecimalFormat. For the bit type the packed
     * words are printed, not individual bits. An empty array gives an empty string.
     */
    public String toDecimalString() {
        DecimalFormat df = params.getDecForm();
        StringBuffer sb = new StringBuffer();
        if (floatDescr != null) {
            for (int i = 0; i < floatDescr.length; i++) {
                if (sb.length() > 0) {
                    sb.append('\t');
                }
                sb.append(df.format(floatDescr[i]));
            }
        } else {
            for (int i = 0; i < intDescr.length; i++) {
                if (sb.length() > 0) {
                    sb.append('\t');
                }
                sb.append(df.format(intDescr[i]));
            }
        }
        return sb.toString();
    }
    
    /**
     * Fills the array from tab- or space-separated numbers, in the order toDecimalString writes
     * them; surplus tokens are ignored. The array is zeroed first, so values parsed before a
     * failure stay in place after the ParseException.
     */
    public void fromString(String descr) throws ParseException {
        
        clear();
        
        try {
            StringTokenizer st = new StringTokenizer(descr, "\t ");
            if (((CDParameters)params).getDescrType() == 2) {
                for (int i = 0; i < floatDescr.length; i++) {
                    floatDescr[i] = Float.parseFloat(st.nextToken());
                }
            } else {
                for (int i = 0; i < intDescr.length; i++) {
                    intDescr[i] = Integer.parseInt(st.nextToken());
                }
            }
        } catch (NullPointerException npe) {
            // A null input makes the StringTokenizer constructor throw NullPointerException, which
            // is reported here as too short.
            throw new ParseException(descr + " too short" , 0);
        } catch (NoSuchElementException nsee) {
            throw new ParseException(descr + " too short" , 0);
        } catch (NumberFormatException nfe) {
            throw new ParseException(descr + " contains invalid numbers" , 0);
        }
    }
    
    /**
     * Always returns a new array. Integer and bit types are widened element by element, so bits
     * come back as packed words.
     */
    public float[] toFloatArray() {
        if (((CDParameters)params).getDescrType() == 2) {
            return (float[])floatDescr.clone();
        } else {
            float[] descr = new float[intDescr.length];
            for (int i = 0; i < descr.length; i++) {
                descr[i] = intDescr[i];
            }
            return descr;
        }
    }
    
    /**
     * For floats exactly floatDescr.length values are copied. Otherwise each input value is
     * truncated toward zero by the int cast, and descr must be no longer than intDescr.
     */
    public void fromFloatArray(float[] descr) {
        if (((CDParameters)params).getDescrType() == 2) {
            System.arraycopy(descr, 0, floatDescr, 0, floatDescr.length);
        } else {
            for (int i = 0; i < descr.length; i++) {
                intDescr[i] = (int)descr[i];
            }
        }
    }

    /**
     * Indices 0 and 1 line up with the default thresholds and with the internal metric cases in
     * getDissimilarity.
     */
    public String[] getDissimilarityMetrics() {
        return metrics;
    }

    public float[] getDefaultDissimilarityMetricThresholds() {
        return defaultThresholds;
    }

    /**
     * Dispatches on descriptor type to the bit, integer or float Tanimoto in Metrics. The
     * asymmetric variant with the parameters' asymmetry factor is used when isAsymmetric() is set.
     * Both descriptors must share type and layout; an unknown type yields 0.
     */
    public float getTanimoto(CustomDescriptor f) {
        switch (((CDParameters)params).getDescrType()) {
            case 0:
                return params.isAsymmetric() ? 
                    Metrics.binaryAsymmetricTanimoto(intDescr, f.intDescr, params.getAsymmetryFactor()) :
                    Metrics.binaryTanimoto(intDescr, f.intDescr);
            case 1:
                return params.isAsymmetric() ? 
                    Metrics.asymmetricTanimoto(intDescr, f.intDescr, params.getAsymmetryFactor()) : 
                    Metrics.tanimoto(intDescr, f.intDescr);
            case 2:
                return params.isAsymmetric() ? 
                    Metrics.asymmetricTanimoto(floatDescr, f.floatDescr, params.getAsymmetryFactor()) : 
                    Metrics.tanimoto(floatDescr, f.floatDescr);
        }
        return 0f;
    }

    /**
     * Scaled Tanimoto exists only for the integer and float types; the bit type and any unknown
     * type return 0. The scaling hypothesis is converted to a float array on every call.
     */
    public float getScaledTanimoto(CustomDescriptor f) {
        switch (((CDParameters)params).getDescrType()) {
            default:
            case 0:
                return 0f;
                
            case 1:
                return params.isAsymmetric() ? 
                    Metrics.scaledAsymmetricTanimoto(intDescr, f.intDescr, 
                        params.getScalingHypothesis().toFloatArray(),
                        params.getScaleFactor(), params.getAsymmetryFactor()) :
                    Metrics.scaledTanimoto(intDescr, f.intDescr, 
                        params.getScalingHypothesis().toFloatArray(),
                        params.getScaleFactor());
            case 2:
                return params.isAsymmetric() ? 
                    Metrics.scaledAsymmetricTanimoto(floatDescr, f.floatDescr, 
                        params.getScalingHypothesis().toFloatArray(),
                        params.getScaleFactor(), params.getAsymmetryFactor()) :
                    Metrics.scaledTanimoto(floatDescr, f.floatDescr, 
                        params.getScalingHypothesis().toFloatArray(),
                        params.getScaleFactor());
        }
    }

    /**
     * Plain Euclidean distance, using the normalized variant when isNormalized() is set; an
     * unknown type yields 0.
     */
    public float getEuclidean(CustomDescriptor f) {
        switch (((CDParameters)params).getDescrType()) {
            case 0:
                return params.isNormalized() ? 
                    Metrics.binaryNormalizedEuclidean(intDescr, f.intDescr) :
                    Metrics.binaryEuclidean(intDescr, f.intDescr);
            case 1:
                return params.isNormalized() ?
                    Metrics.normalizedEuclidean(intDescr, f.intDescr) :
                    Metrics.euclidean(intDescr, f.intDescr);
            case 2:
                return params.isNormalized() ?
                    Metrics.normalizedEuclidean(floatDescr, f.floatDescr) :
                    Metrics.euclidean(floatDescr, f.floatDescr);
        }
        return 0f;
    }

    /**
     * Same type and normalization dispatch as getEuclidean, with the asymmetry factor passed on.
     */
    public float getAsymmetricEuclidean(CustomDescriptor f) {
        switch (((CDParameters)params).getDescrType()) {
            case 0:
                return params.isNormalized() ?
                    Metrics.binaryAsymmetricNormalizedEuclidean(intDescr, f.intDescr, params.getAsymmetryFactor()) :
                    Metrics.binaryAsymmetricEuclidean(intDescr, f.intDescr, params.getAsymmetryFactor());
            case 1:
                return params.isNormalized() ?
                    Metrics.asymmetricNormalizedEuclidean(intDescr, f.intDescr, params.getAsymmetryFactor()) :
                    Metrics.asymmetricEuclidean(intDescr, f.intDescr, params.getAsymmetryFactor());
            case 2:
                return params.isNormalized() ?
                    Metrics.asymmetricNormalizedEuclidean(floatDescr, f.floatDescr, params.getAsymmetryFactor()) :
                    Metrics.asymmetricEuclidean(floatDescr, f.floatDescr, params.getAsymmetryFactor());
        }
        return 0f;
    }

    /**
     * Same dispatch as getEuclidean, with the parameters' weights passed on.
     */
    public float getWeightedEuclidean(CustomDescriptor f) {
        switch (((CDParameters)params).getDescrType()) {
            case 0:
                return params.isNormalized() ?
                    Metrics.binaryWeightedNormalizedEuclidean(intDescr, f.intDescr, params.getWeights()) :
                    Metrics.binaryWeightedEuclidean(intDescr, f.intDescr, params.getWeights());
            case 1:
                return params.isNormalized() ?
                    Metrics.weightedNormalizedEuclidean(intDescr, f.intDescr, params.getWeights()) :
                    Metrics.weightedEuclidean(intDescr, f.intDescr, params.getWeights());
            case 2:
                return params.isNormalized() ?
                    Metrics.weightedNormalizedEuclidean(floatDescr, f.floatDescr, params.getWeights()) :
                    Metrics.weightedEuclidean(floatDescr, f.floatDescr, params.getWeights());
        }
        return 0f;
    }

    /**
     * Combines the weights and the asymmetry factor in the same type and normalization dispatch.
     */
    public float getWeightedAsymmetricEuclidean(CustomDescriptor f) {
        params.isNormalized();
        double k1 = params.getAsymmetryFactor();
        switch (((CDParameters)params).getDescrType()) {
            case 0:
                return params.isNormalized() ?
                    Metrics.binaryWeightedAsymmetricNormalizedEuclidean(intDescr, f.intDescr, params.getWeights(), params.getAsymmetryFactor()) :
                    Metrics.binaryWeightedAsymmetricEuclidean(intDescr, f.intDescr, params.getWeights(), params.getAsymmetryFactor());
            case 1:
                return params.isNormalized() ?
                    Metrics.weightedAsymmetricNormalizedEuclidean(intDescr, f.intDescr, params.getWeights(), params.getAsymmetryFactor()) :
                    Metrics.weightedAsymmetricEuclidean(intDescr, f.intDescr, params.getWeights(), params.getAsymmetryFactor());
            case 2:
                return params.isNormalized() ?
                    Metrics.weightedAsymmetricNormalizedEuclidean(floatDescr, f.floatDescr, params.getWeights(), params.getAsymmetryFactor()) :
                    Metrics.weightedAsymmetricEuclidean(floatDescr, f.floatDescr, params.getWeights(), params.getAsymmetryFactor());
        }
        return 0f;
    }

    /**
     * Uses whichever metric the parameters currently select.
     */
    public float getDissimilarity(Object descr) {
        return getDissimilarity(descr, params.getCurrentMetricIndex());
    }

    /**
     * Selecting metricIndex changes the parameters object itself, which copies made by clone or
     * the copy constructor share, so the choice persists for later calls. Internal index 0 picks
     * Tanimoto (scaled when isScaled() is set), index 1 picks one of four Euclidean variants, and
     * any other index throws.
     */
    public float getDissimilarity(Object descr, int metricIndex) {
        params.setCurrentParametrizedMetric(metricIndex);
        int mi = params.getInternalMetricIndex();
        MDParameters p = (MDParameters)params;
        boolean as = p.isAsymmetric();
        switch (mi) {
            case 0:
                return p.isScaled() ? getScaledTanimoto((CustomDescriptor)descr) : getTanimoto((CustomDescriptor)descr);
            case 1:
                // The asymmetric and weighted flags choose among the four Euclidean methods. For
                // example, asymmetric without weights calls getAsymmetricEuclidean, and with both
                // flags set it calls getWeightedAsymmetricEuclidean.
                boolean w = p.isWeighted();
                if (!as && !w) {
                    return getEuclidean((CustomDescriptor)descr);
                } else if (as && !w) {
                    return getAsymmetricEuclidean((CustomDescriptor)descr);
                } else if (!as && w) {
                    return getWeightedEuclidean((CustomDescriptor)descr);
                } else {
                    return getWeightedAsymmetricEuclidean((CustomDescriptor)descr);
                }
            default:    
                throw new IllegalArgumentException("Invalid metricIndex (" + metricIndex + ") " +
                        "passed to CustomDescriptor.getDissimilarity()");
        }
    }
}
