/*
 * Holds a BCUT descriptor as two float arrays, the lowest and the highest eigenvalues, sized from
 * the BCUTParameters counts whenever a constructor or setParameters runs. BCUTGenerator fills the
 * arrays through the package-private setters. Bytes, strings and flat float arrays all use one
 * order: lowest values first, then highest. Dissimilarity compares two descriptors with the same
 * layout by plain or weighted Euclidean distance, optionally normalized and capped at 1.
 * Registration with the license manager runs at class load, and its index is passed to LM.call
 * before each byte read.
 */
package beldetia.descriptors;

import beldetia.marvin.modules.LicenseManager;
import beldetia.struc.Molecule;

import java.text.ParseException;
import java.util.Arrays;
import java.util.StringTokenizer;

public class BCUT extends MolecularDescriptor {
    /**
     * Lowest eigenvalues, index 0 being the smallest; stays null after the no-argument constructor
     * until setParameters allocates it.
     */
    private float[] lowestEigenvalues = null;
    /**
     * Highest eigenvalues, index 0 being the largest; always allocated together with the lowest
     * array.
     */
    private float[] highestEigenvalues = null;

    /**
     * Parallel to defaultThresholds, so entry k of each describes the same metric; Euclidean at
     * index 0 is the metric getDissimilarity handles as internal index 0.
     */
    private static final String[] metrics = { "Euclidean" };
    private static final float[] defaultThresholds = { 10.0f };

    // LicenseManager interface
    private static final LicenseManager LM = LicenseManager.get();
    /**
     * Cache for this type's Class object, filled on first use by the initializer below.
     */
    static Class bcutClass;
    /**
     * Registers this class with the license manager during class initialization; the index is
     * passed to LM.call in fromData and returned by getLMIndex.
     */
    private static int lmIndex = LM.register(bcutClass == null ? bcutClass = classForName("beldetia.descriptors.BCUT") : bcutClass, "JF839hfR", 2000);


    /**
     * Leaves both arrays null, so setParameters must run before any value method or clear is used.
     */
    public BCUT() {
    }

    public BCUT(BCUTParameters params) {
        super(params);
        lowestEigenvalues = new float[params.getLowestEigenvaluesCount()];
        highestEigenvalues = new float[params.getHighestEigenvaluesCount()];
        clear();
    }

    /**
     * Parses the parameter string through setParameters, then sizes both arrays from the resulting
     * counts.
     */
    public BCUT(String params) {
        setParameters(params);
        BCUTParameters par = (BCUTParameters)this.params;
        lowestEigenvalues = new float[par.getLowestEigenvaluesCount()];
        highestEigenvalues = new float[par.getHighestEigenvaluesCount()];
        clear();
    }

    /**
     * Arrays are sized from the parameters taken over by super(sd), then filled from sd; sd must
     * hold at least that many values or arraycopy throws IndexOutOfBoundsException.
     */
    public BCUT(BCUT sd) {
        super(sd);
        BCUTParameters par = (BCUTParameters)params;
        lowestEigenvalues = new float[par.getLowestEigenvaluesCount()];
        highestEigenvalues = new float[par.getHighestEigenvaluesCount()];
        System.arraycopy(sd.lowestEigenvalues, 0, lowestEigenvalues, 0, lowestEigenvalues.length);
        System.arraycopy(sd.highestEigenvalues, 0, highestEigenvalues, 0, highestEigenvalues.length);
    }


    /**
     * The copy constructor allocates new arrays, so the clone's eigenvalues can change without
     * touching this object's.
     */
    public Object clone() {
        return new BCUT(this);
    }


    /**
     * Writes each eigenvalue as four bytes, most significant first, into the array returned by
     * params.getData(), starting at offset 1 so byte 0 is left untouched. With 2 lowest and 2
     * highest values, lowest[0] fills bytes 1..4, lowest[1] fills 5..8 and highest[0] begins at
     * byte 9.
     */
    public byte[] toData() {
        byte[] d = params.getData();
        for (int i = 0; i < lowestEigenvalues.length; i++) {
            int v = Float.floatToIntBits(lowestEigenvalues[i]);
            // j counts down so the low byte of v lands in the last of the four slots, giving
            // big-endian order.
            for (int j = 3; j >=0; j--) {
                d[i*4 + j + 1] = (byte)(v & 0xff);
                v >>>= 8;
            }
        }
        for (int i = 0; i < highestEigenvalues.length; i++) {
            int v = Float.floatToIntBits(highestEigenvalues[i]);
            for (int j = 3; j >=0; j--) {
                // Highest values continue right after the lowest block, shifted by
                // lowestEigenvalues.length slots of four bytes.
                d[(lowestEigenvalues.length + i)*4 + j + 1] = (byte)(v & 0xff);
                v >>>= 8;
            }
        }
        return d;
    }


    /**
     * Reverses toData: reads four big-endian bytes per value from offset 1, lowest values first,
     * and rebuilds each float from its bit pattern; dbRepr must be at least 1 + 4 * (lowest +
     * highest) bytes long.
     */
    public void fromData(byte[] dbRepr) {
        LM.call(lmIndex);
        for (int i = 0; i < lowestEigenvalues.length; i++) {
            int v = 0;
            for (int j = 0; j < 4; j++) {
                v <<= 8;
                // Adding 256 and taking the remainder maps Java's signed byte onto 0..255, e.g.
                // -16 becomes 240, so the shift-and-add rebuilds the original bits exactly.
                v += (dbRepr[i*4 + j + 1] + 256) % 256;
            }
            lowestEigenvalues[i] = Float.intBitsToFloat(v);
        }
        for (int i = 0; i < highestEigenvalues.length; i++) {
            int v = 0;
            for (int j = 0; j < 4; j++) {
                v <<= 8;
                v += (dbRepr[(lowestEigenvalues.length + i)*4 + j + 1] + 256) % 256;
            }
            highestEigenvalues[i] = Float.intBitsToFloat(v);
        }
    }


    public String getName() {
        return "BCUT descriptor";
    }


    public String getShortName() {
        return "BCUT";
    }


    /**
     * Creates a BCUTParameters object from the specified String.
     */
    public void setParameters(String parameters) throws MDParametersException {
        // The first call builds a BCUTParameters from the string, and later calls reparse into the
        // existing object; either way the arrays are then reallocated from the new counts,
        // dropping stored values.
        if (params == null) {
            params = new BCUTParameters(parameters);
        } else {
            params.fromString(parameters);
        }
        BCUTParameters par = (BCUTParameters)params;
        lowestEigenvalues = new float[par.getLowestEigenvaluesCount()];
        highestEigenvalues = new float[par.getHighestEigenvaluesCount()];
    }


    /**
     * Sets the parameters to the BCUT object.
     */
    public void setParameters(MDParameters parameters) throws MDParametersException {
        // params must be a BCUTParameters after this call, or the cast below throws
        // ClassCastException.
        super.setParameters(parameters);
        BCUTParameters par = (BCUTParameters)params;
        lowestEigenvalues = new float[par.getLowestEigenvaluesCount()];
        highestEigenvalues = new float[par.getHighestEigenvaluesCount()];
    }


    /**
     * Returns the name of the <code>BCUTParameters</code> class.
     */
    public String getParametersClassName() {
        return "beldetia.descriptors.BCUTParameters";
    }


    /**
     * Zeros out the descriptor values.
     */
    public void clear() {
        Arrays.fill(lowestEigenvalues, 0.0f);
        Arrays.fill(highestEigenvalues, 0.0f);
    }


    /**
     * Sets a lowest eigenvalue.
     */
    void setLowestEigenvalue(int index, float value) {
        // BCUTGenerator fills the arrays through these package-private setters; index must stay
        // below the matching count.
        lowestEigenvalues[index] = value;
    }

    /**
     * Sets a highest eigenvalue.
     */
    void setHighestEigenvalue(int index, float value) {
        highestEigenvalues[index] = value;
    }


    /**
     * Returns the lowest eigenvalues.
     *
     * @param index 0 is the smallest lowest eigenvalue.
     *
     * @see BCUTParameters#getLowestEigenvaluesCount
     * @see BCUTParameters#getHighestEigenvaluesCount
     * @see #getHighestEigenvalue
     */
    public float getLowestEigenvalue(int index) {
        return lowestEigenvalues[index];
    }


    /**
     * Returns the highest eigenvalues.
     *
     * @param index 0 is the largest highest eigenvalue.
     *
     * @see BCUTParameters#getLowestEigenvaluesCount
     * @see BCUTParameters#getHighestEigenvaluesCount
     * @see #getLowestEigenvalue
     */
    public float getHighestEigenvalue(int index) {
        return highestEigenvalues[index];
    }


    /**
     * Reads all BCUT values from a string.
     */
    public final void fromString(String bcut) throws ParseException {
        try {
            // Splits on tabs, spaces, commas and semicolons, so output of toString or
            // toDecimalString reads back. Tokens fill the lowest array first, then the highest;
            // tokens beyond the total are ignored.
            StringTokenizer st = new StringTokenizer(bcut, "\t ,;");
            for (int i = 0; i < lowestEigenvalues.length; i++)
                lowestEigenvalues[i] = Float.parseFloat(st.nextToken());
            for (int i = 0; i < highestEigenvalues.length; i++)
                highestEigenvalues[i] = Float.parseFloat(st.nextToken());
        } catch (NullPointerException npe) {
            throw new ParseException(bcut + " too short", 0);
        } catch(NumberFormatException nfe) {
            // Reported at offset 0, since the position of the failing token is not tracked.
            throw new ParseException(bcut + " contains invalid numbers", 0);
        }
    }


    /**
     * Creates a representative string of BCUT values.
     */
    public final String toString() {
        // Lowest values are joined by ", " and followed by "; " only when highest values exist,
        // e.g. lowest {1.5, 2.0} and highest {7.0} give "1.5, 2.0; 7.0".
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < lowestEigenvalues.length; i++) {
            sb.append(lowestEigenvalues[i]);
            if (i+1 < lowestEigenvalues.length) sb.append(", ");
        }

        if (highestEigenvalues.length > 0) sb.append("; ");
        for (int i = 0; i < highestEigenvalues.length; i++) {
            sb.append(highestEigenvalues[i]);
            if (i+1 < highestEigenvalues.length) sb.append(", ");
        }

        return sb.toString();
    }


    /**
     * Returns a decimal dump of BCUT values.
     */
    public final String toDecimalString() {
        // Joins all values with tabs, lowest first; the length check keeps a tab off the front of
        // the first lowest value.
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < lowestEigenvalues.length; i++) {
            if (sb.length() > 0) sb.append('\t');
            sb.append(lowestEigenvalues[i]);
        }
        for (int i = 0; i < highestEigenvalues.length; i++) {
            sb.append('\t');
            sb.append(highestEigenvalues[i]);
        }
        return sb.toString();
    }


    /**
     * Returns all BCUT values in a <code>float</code> array.
     */
    public float[] toFloatArray() {
        // Same order as toData and as the weights in getWeightedEuclidean: lowest values at
        // 0..L-1, highest values from L onward.
        float[] toReturn = new float[lowestEigenvalues.length + highestEigenvalues.length];
        System.arraycopy(lowestEigenvalues, 0, toReturn, 0, lowestEigenvalues.length);
        System.arraycopy(highestEigenvalues, 0, toReturn, lowestEigenvalues.length, highestEigenvalues.length);
        return toReturn;
    }


    /**
     * Copies the specified BCUT values in its own data.
     */
    public void fromFloatArray(float[] descr) {
        // descr must hold at least lowest + highest values in toFloatArray order; extra entries
        // are ignored.
        System.arraycopy(descr, 0, lowestEigenvalues, 0, lowestEigenvalues.length);
        System.arraycopy(descr, lowestEigenvalues.length, highestEigenvalues, 0, highestEigenvalues.length);
    }


    /**
     * Generates a BCUT descriptor for a molecule using current parameters and generator.
     *
     * @return the result of the parameters' generator (currently null)
     */
    public String[] generate(Molecule m) throws MDGeneratorException {
        // Delegates to the parameters, whose generator writes the eigenvalues straight into this
        // object through the setters; the shown generator returns null.
        try {
            String[] res = ((BCUTParameters)params).generate(m, this);
            return res;
        }
        catch (NullPointerException ne) {
            ne.printStackTrace();
            throw new MDGeneratorException("Perhaps parameters are not set properly.");
        }
    }


    protected int getLMIndex() {
        return lmIndex;
    }


    public String[] getDissimilarityMetrics() {
        return metrics;
    }
    
    public float[] getDefaultDissimilarityMetricThresholds() {
        return defaultThresholds;
    }
    
    /**
     * Sums squared differences over both arrays; when normalized, divides the root by the sum of
     * the two vectors' lengths. Example: this {3, 0}, other {0, 4} gives sqrt(9 + 16) = 5 and
     * lengths 3 and 4, so 5 / 7 is about 0.714. By the triangle inequality the normalized value
     * stays at most 1, up to rounding. descr's arrays must be at least as long as these.
     */
    public final float getEuclidean(BCUT descr) {
        double d = 0.0;
        double a = 0.0, b = 0.0;
        boolean norm = params.isNormalized();
        for (int i = 0; i < lowestEigenvalues.length; i++) {
            double df = lowestEigenvalues[i] - descr.lowestEigenvalues[i];
            d += df * df;
            if (norm) {
                a += lowestEigenvalues[i] * lowestEigenvalues[i];
                b += descr.lowestEigenvalues[i] * descr.lowestEigenvalues[i];
            }
        }

        for (int i = 0; i < highestEigenvalues.length; i++) {
            double df = highestEigenvalues[i] - descr.highestEigenvalues[i];
            d += df * df;
            if (norm) {
                a += highestEigenvalues[i] * highestEigenvalues[i];
                b += descr.highestEigenvalues[i] * descr.highestEigenvalues[i];
            }
        }

        double sqrtD = Math.sqrt(d);

        return (float)(norm? sqrtD / (Math.sqrt(a) + Math.sqrt(b)) : sqrtD);
    }



    /**
     * Works like getEuclidean, except each squared difference is multiplied by its weight before
     * summing; weights must hold lowest + highest entries. Example: a difference of 3 with weight
     * 2 adds 18 to the sum.
     */
    public final float getWeightedEuclidean(BCUT descr) {
        double d = 0.0;
        double a = 0.0, b = 0.0;
        boolean norm = params.isNormalized();

        float[] weights = params.getWeights();

        for (int i = 0; i < lowestEigenvalues.length; i++) {
            double df = lowestEigenvalues[i] - descr.lowestEigenvalues[i];
            d += weights[i] * (df*df);
            if (norm) {
                a += lowestEigenvalues[i] * lowestEigenvalues[i];
                b += descr.lowestEigenvalues[i] * descr.lowestEigenvalues[i];
            }
        }

        for (int i = 0; i < highestEigenvalues.length; i++) {
            double df = highestEigenvalues[i] - descr.highestEigenvalues[i];
            // weights of the highest eigenvalues follow those of the lowest ones
            d += weights[lowestEigenvalues.length + i] * (df*df);
            if (norm) {
                a += highestEigenvalues[i] * highestEigenvalues[i];
                b += descr.highestEigenvalues[i] * descr.highestEigenvalues[i];
            }
        }

        double sqrtD = (float)Math.sqrt(d);
        return (float)(norm? sqrtD / (Math.sqrt(a) + Math.sqrt(b)) : sqrtD);
    }


    /**
     * Uses whichever parametrized metric the parameters currently mark as active.
     */
    public float getDissimilarity(Object other) {
        return getDissimilarity(other, params.getCurrentMetricIndex());
    }


    /**
     * Returns the dissimilarity to another descriptor. 
     */
    public float getDissimilarity(Object other, int parametrizedMetricIndex) {
        // Selecting the metric changes the state of params, so later calls without an index use
        // this metric too.
        params.setCurrentParametrizedMetric(parametrizedMetricIndex);
        int mi = params.getInternalMetricIndex();

        BCUTParameters p = (BCUTParameters)params;
        boolean as = p.isAsymmetric();

        float diss = 0;

        // Only internal metric 0, Euclidean, is handled; any other index throws
        // IllegalArgumentException.
        switch (mi) {

        case 0:
            boolean w = p.isWeighted();
            if (!as && !w) {
                diss = getEuclidean((BCUT)other); 
            } else if (!as && w) {
                diss = getWeightedEuclidean((BCUT)other);
            }

            // Normalized distances are capped at 1.0 so results stay within 0..1.
            if (!p.isNormalized()) {
                return diss;
            } else {
                return diss > 1.0f? 1.0f : diss;
            }

        default:
            throw new IllegalArgumentException("Invalid metricIndex (" + parametrizedMetricIndex + ") passed to BCUT.getDissimilarity()");
        }
    }



    // LicenseManager interface
    static  Class classForName (String className) {
        // Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, so the
        // lookup can run inside the static field initializer above.
        try {
            return Class.forName(className);
        }
        catch(ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
