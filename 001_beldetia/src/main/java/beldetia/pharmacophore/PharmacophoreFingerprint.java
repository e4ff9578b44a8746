/*
 * Holds one integer count per fingerprint position; the array is sized from the parameters' length
 * each time parameters are set. Generation is passed to the PFParameters object, which fills this
 * instance. The counts convert to and from 4-byte big-endian data, tab-separated decimal text and
 * float arrays. Dissimilarity picks Tanimoto or a Euclidean variant from the parameters' metric
 * settings. The default constructor leaves both parameters and counts null, so parameters must be
 * set before any other call.
 */
package beldetia.pharmacophore;

import beldetia.descriptors.MDGeneratorException;
import beldetia.descriptors.MDParameters;
import beldetia.descriptors.MDParametersException;
import beldetia.descriptors.Metrics;
import beldetia.descriptors.MolecularDescriptor;
import beldetia.struc.Molecule;

import java.text.ParseException;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Two-point topological pharmacophore fingerprint: counts of feature pairs by topological
 * distance (see PFParameters).
 */
public class PharmacophoreFingerprint extends MolecularDescriptor {
    /**
     * Parallel to defaultThresholds: index 0 is Tanimoto with threshold 0.3, and index 1 is
     * Euclidean with threshold 10.0.
     */
    private static final String[] metrics = {"Tanimoto", "Euclidean"};
    private static final float[] defaultThresholds = {0.3F, 10.0F};

    protected int[] counts = null;

    public PharmacophoreFingerprint() {
    }

    public PharmacophoreFingerprint(PFParameters params) {
        super(params);
        counts = new int[params.getLength()];
    }

    public PharmacophoreFingerprint(PharmacophoreFingerprint pf) {
        super(pf);
        // The array is cloned so that changing the copy's counts leaves the source unchanged.
        counts = (pf.counts == null) ? null : (int[]) pf.counts.clone();
    }

    public Object clone() {
        return new PharmacophoreFingerprint(this);
    }

    public String getName() {
        return "Pharmacophore fingerprint";
    }

    public String getShortName() {
        return "PF";
    }

    public String getParametersClassName() {
        return "beldetia.pharmacophore.PFParameters";
    }

    public void setParameters(MDParameters parameters) {
        super.setParameters(parameters);
        counts = new int[params.getLength()];
    }

    public void setParameters(String configString) throws MDParametersException {
        if (params == null)
            setParameters(new PFParameters(configString));
        else {
            // Existing parameters are parsed in place, so the counts are reallocated because the
            // length may have changed.
            params.fromString(configString);
            counts = new int[params.getLength()];
        }
    }

    /**
     * Stores the given array itself, not a copy, and does not check its length against the
     * parameters.
     */
    void setCounts(int[] c) {
        counts = c;
    }

    public String[] generate(Molecule m) throws MDGeneratorException {
        if (params == null)
            throw new MDGeneratorException("Parameters are not set properly.");
        return ((PFParameters) params).generate(m, this);
    }

    /** Each count as 4 bytes, big-endian, into the shared buffer of the parameters. */
    public byte[] toData() {
        // The buffer comes from the parameters, so every fingerprint sharing them writes into the
        // same array. Each count fills bytes i*4 to i*4+3, most significant first; a count of 258
        // gives 0, 0, 1, 2.
        byte[] d = params.getData();
        for (int i = 0; i < counts.length; i++) {
            int v = counts[i];
            for (int j = 3; j >= 0; j--) {
                d[i * 4 + j] = (byte) (v & 0xff);
                v >>>= 8;
            }
        }
        return d;
    }

    public void fromData(byte[] data) {
        for (int i = 0; i < counts.length; i++) {
            int v = 0;
            for (int j = 0; j < 4; j++)
                v = (v << 8) | (data[i * 4 + j] & 0xff);
            counts[i] = v;
        }
    }

    public String toString() {
        return toDecimalString();
    }

    public String toDecimalString() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < counts.length; i++) {
            if (i > 0)
                sb.append('\t');
            sb.append(counts[i]);
        }
        return sb.toString();
    }

    public void fromString(String s) throws ParseException {
        try {
            // Tokens may be split by tabs or spaces, and any tokens beyond counts.length are
            // ignored.
            StringTokenizer st = new StringTokenizer(s, "\t ");
            for (int i = 0; i < counts.length; i++)
                counts[i] = Integer.parseInt(st.nextToken());
        } catch (NullPointerException e) {
            throw new ParseException(s + " too short", 0);
        } catch (NoSuchElementException e) {
            throw new ParseException(s + " too short", 0);
        } catch (NumberFormatException e) {
            throw new ParseException(s + " contains invalid numbers", 0);
        }
    }

    public float[] toFloatArray() {
        float[] f = new float[counts.length];
        for (int i = 0; i < f.length; i++)
            f[i] = counts[i];
        return f;
    }

    /** Values are rounded to counts. */
    public void fromFloatArray(float[] data) {
        for (int i = 0; i < counts.length; i++)
            counts[i] = Math.round(data[i]);
    }

    public String[] getDissimilarityMetrics() {
        return metrics;
    }

    public float[] getDefaultDissimilarityMetricThresholds() {
        return defaultThresholds;
    }

    public float getDissimilarity(Object o) {
        return getDissimilarity(o, params.getCurrentMetricIndex());
    }

    public float getDissimilarity(Object o, int metricIndex) {
        int[] c = ((PharmacophoreFingerprint) o).counts;
        // This changes the current metric stored in the shared parameters before their flags are
        // read, so later calls to getDissimilarity(Object) use this metric.
        params.setCurrentParametrizedMetric(metricIndex);
        boolean a = params.isAsymmetric();
        switch (params.getInternalMetricIndex()) {
            case 0:
                return a ? Metrics.asymmetricTanimoto(counts, c, params.getAsymmetryFactor())
                        : Metrics.tanimoto(counts, c);
            case 1:
                boolean w = params.isWeighted();
                boolean n = params.isNormalized();
                // Weighted and asymmetric together is tested first; each branch then chooses the
                // normalized or plain form.
                if (w && a)
                    return n ? Metrics.weightedAsymmetricNormalizedEuclidean(counts, c, params.getWeights(), params.getAsymmetryFactor())
                            : Metrics.weightedAsymmetricEuclidean(counts, c, params.getWeights(), params.getAsymmetryFactor());
                if (w)
                    return n ? Metrics.weightedNormalizedEuclidean(counts, c, params.getWeights())
                            : Metrics.weightedEuclidean(counts, c, params.getWeights());
                if (a)
                    return n ? Metrics.asymmetricNormalizedEuclidean(counts, c, params.getAsymmetryFactor())
                            : Metrics.asymmetricEuclidean(counts, c, params.getAsymmetryFactor());
                return n ? Metrics.normalizedEuclidean(counts, c) : Metrics.euclidean(counts, c);
            default:
                // The message reports the metricIndex that was passed in, not the internal index
                // that failed to match.
                throw new IllegalArgumentException("Invalid metricIndex (" + metricIndex
                        + ") passed to PharmacophoreFingerprint.getDissimilarity()");
        }
    }
}
