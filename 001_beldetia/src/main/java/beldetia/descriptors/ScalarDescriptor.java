/*
 * Holds one float per molecule and measures dissimilarity as the absolute difference of two
 * values. The value moves through toData and fromData as the four bytes of its IEEE 754 bit
 * pattern, through Float string conversion, or as the first element of a float array. fromData,
 * fromFloatArray and generate call the shared LicenseManager with getLMIndex first. generate
 * standardizes the molecule and returns null without changing the value, so the value itself comes
 * in through set, fromString, fromFloatArray or fromData.
 */
package beldetia.descriptors;

import beldetia.marvin.modules.LicenseManager;
import beldetia.struc.Molecule;

import java.text.ParseException;

public class ScalarDescriptor extends MolecularDescriptor {
    /**
     * The descriptor's whole state, reset to 0 by clear.
     */
    protected float descrValue = 0;

    private static final String[] metrics = {
        "AbsDiff"
    };
    private static final float[] defaultThresholds = {
        1000F
    };

    /**
     * A single static instance shared by all scalar descriptors.
     */
    private static final LicenseManager LM = LicenseManager.get();

    public ScalarDescriptor() {
    }

    public ScalarDescriptor(SDParameters params) {
        super(params);
        clear();
    }

    public ScalarDescriptor(String params) {
        setParameters(params);
        clear();
    }

    public ScalarDescriptor(ScalarDescriptor sd) {
        // The parameters reference is passed on as it is and only the value is copied.
        super(sd.params);
        descrValue = sd.descrValue;
    }

    public Object clone() {
        return new ScalarDescriptor(this);
    }

    public String getName() {
        return "Scalar descriptor";
    }

    public String getShortName() {
        return "SD";
    }

    public String getParametersClassName() {
        return "beldetia.descriptors.SDParameters";
    }

    public void setParameters(MDParameters parameters) {
        super.setParameters(parameters);
        clear();
    }

    public void setParameters(String parameters) throws MDParametersException {
        if (params == null) {
            super.setParameters(new SDParameters(parameters));
        } else {
            params.fromString(parameters);
        }
    }

    public byte[] toData() {
        byte[] d = params.data;
        // 1.0f has the bits 0x3F800000 and is written as 0x3F, 0x80, 0, 0 into the first four
        // bytes of params.data.
        int v = Float.floatToIntBits(descrValue);
        for (int j = 3; j >= 0; --j) {
            d[j] = (byte) (v & 255);
            v = v >>> 8;
        }
        return d;
    }

    public void fromData(byte[] dbRepr) {
        LM.call(getLMIndex());
        int v = 0;
        for (int j = 0; j < 4; j++) {
            v <<= 8;
            // Maps signed bytes to 0..255 so the bit pattern is rebuilt exactly as toData wrote
            // it.
            v += (dbRepr[j] + 256) % 256;
        }
        descrValue = Float.intBitsToFloat(v);
    }

    public final float[] toFloatArray() {
        float[] toReturn = new float[1];
        toReturn[0] = descrValue;
        return toReturn;
    }

    public void fromFloatArray(float[] descr) throws RuntimeException {
        LM.call(getLMIndex());
        clear();
        // Only the first element is read; an empty array throws ArrayIndexOutOfBoundsException.
        descrValue = descr[0];
    }

    public void clear() {
        descrValue = 0;
    }

    public final String toString() {
        return toDecimalString();
    }

    public String toDecimalString() {
        return Float.toString(descrValue);
    }

    public final void fromString(String sd) throws ParseException {
        clear();
        try {
            // Accepts what Float.toString produced, so toString and fromString round-trip.
            descrValue = Float.parseFloat(sd);
        } catch (NullPointerException npe) {
            throw new ParseException(sd + " too short", 0);
        } catch (NumberFormatException nfe) {
            throw new ParseException(sd +
                                     " contains invalid numbers", 0);
        }
    }

    public void set(float newValue) {
        descrValue = newValue;
    }

    private float get() {
        return descrValue;
    }

    public String[] generate(Molecule m) throws MDGeneratorException {
        m = params.standardize(m);
        LM.call(getLMIndex());
        return null;
    }

    public String[] getDissimilarityMetrics() {
        return metrics;
    }

    public float[] getDefaultDissimilarityMetricThresholds() {
        return defaultThresholds;
    }

    public float getDefaultThreshold(int metricIndex) {
        return defaultThresholds[metricIndex];
    }

    public float getDissimilarity(Object sd) {
        // Index 0 is the single "AbsDiff" metric.
        return getDissimilarity(sd, 0);
    }

    public float getDissimilarity(Object sd, int metricIndex) {
        // metricIndex is not used: 2.5 against 4.0 gives 1.5 for any index.
        return Math.abs(((ScalarDescriptor) sd).descrValue - descrValue);
    }

    public float getLowerBound(Object sd) {
        // An absolute difference is never negative, so 0 always holds as a bound.
        return 0;
    }

    /**
     * Must be implemented to return the index in LicenseManager.
     * Negative integer should be returned if no license protection needed
     * for this descriptor type.
     */
    protected int getLMIndex() {
        return -1;
    }
}
