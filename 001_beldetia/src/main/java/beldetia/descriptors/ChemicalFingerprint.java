/*
 * Stores a bit fingerprint packed into an int array, 32 bits per cell, where bit n is held in cell
 * n/32 at bit 31 - n%32, so bit 0 is the most significant bit of fp[0]. The cell count comes from
 * the parameters' internal size, and brightness caches the sum of Metrics.calcBitCount over the
 * cells. The fingerprint converts to and from four big-endian bytes per cell, tab-separated signed
 * decimals and one 0/1 float per bit. getDissimilarity sets the shared parameters' current metric
 * and then dispatches to Tanimoto or one of four Euclidean variants, chosen by the weighted and
 * asymmetric flags. generate hands this object to CFParameters.generate.
 */
package beldetia.descriptors;

import beldetia.formats.MolImporter;
import beldetia.marvin.modules.Aromata;
import beldetia.struc.Molecule;

import java.io.File;
import java.text.ParseException;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class ChemicalFingerprint extends MolecularDescriptor {
    protected int[] fp = null;
    /**
     * Tanimoto reads this cached sum and does not recount it, so every path that changes cells
     * also resets or recomputes it.
     */
    protected int brightness = 0;

    private static final String[] metrics = {"Tanimoto", "Euclidean"};
    private static final float[] defaultThresholds = {0.2F, 10.0F};
    /**
     * Index 0 selects "Tanimoto" in metrics and 0.2 in defaultThresholds.
     */
    private int defaultMetricIndex = 0;

    public ChemicalFingerprint() {
        super();
    }

    public ChemicalFingerprint(CFParameters params) {
        super(params);
        fp = new int[params.getInternalSize()];
        clear();
    }

    public ChemicalFingerprint(String params) {
        setParameters(params);
        clear();
    }

    /**
     * Cells are copied one by one, so the copy does not share its cell array with the source; it
     * does share the params object.
     */
    public ChemicalFingerprint(ChemicalFingerprint cfp) {
        super(cfp.params);
        if (cfp.fp != null) {
            fp = new int[cfp.fp.length];
            for (int i = 0; i < fp.length; i++)
                fp[i] = cfp.fp[i];
            brightness = cfp.brightness;
        } else {
            fp = null;
        }
    }

    public Object clone() {
        return new ChemicalFingerprint(this);
    }

    public String getName() {
        return "Chemical fingerprint";
    }

    public String getShortName() {
        return "CF";
    }

    public String getParametersClassName() {
        return "beldetia.descriptors.CFParameters";
    }

    public int getBrightness() {
        return brightness;
    }

    public void setParameters(MDParameters parameters) {
        super.setParameters(parameters);
        // An existing array that is large enough is reused, so fp.length can be larger than the
        // new internal size.
        if (fp == null || fp.length < params.getInternalSize()) {
            fp = new int[params.getInternalSize()];
        }
        clear();
    }

    public void setParameters(String parameters) throws MDParametersException {
        if (params == null) {
            super.setParameters(new CFParameters(parameters));
            fp = new int[params.getInternalSize()];
        } else {
            params.fromString(parameters);
        }
    }

    public byte[] toData() {
        // The returned array is the parameters' own buffer, so a later toData call on any
        // fingerprint with the same params overwrites it; callers must copy it if they keep it.
        byte[] d = params.data;
        for (int i = 0; i < fp.length; i++) {
            int v = fp[i];
            for (int j = 3; j >= 0; j--) {
                // Big-endian: fp[0] = 0x01020304 writes d[0..3] = 1, 2, 3, 4; the extra trailing
                // byte of the buffer is never written.
                d[i * 4 + j] = (byte) (v & 0xff);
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
                v = v << 8;
                // Adding 256 and taking the remainder maps a signed byte to 0..255, so byte -1
                // becomes 255.
                v = v + ((int) dbRepr[i * 4 + j] + 256) % 256;
            }
            brightness += Metrics.calcBitCount(v);
            fp[i] = v;
        }
    }

    public final void clear() {
        for (int i = 0; i < fp.length; i++)
            fp[i] = 0;
        brightness = 0;
    }

    public final String toString() {
        return toDecimalString();
    }

    public final String toDecimalString() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < fp.length; i++) {
            // Cells print as signed ints, so a cell whose top bit is set appears as a negative
            // number; fromString parses it back.
            if (sb.length() > 0) sb.append('\t');
            sb.append(fp[i]);
        }
        return sb.toString();
    }

    public String toBinaryString() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < params.getLength(); i++) {
            sb.append(get(i));
            // A '|' follows every eighth bit; for example, 16 bits print as 8 digits, '|', 8
            // digits, '|'.
            if ((i + 1) % 8 == 0)
                sb.append('|');
        }
        return sb.toString();
    }

    public final void fromString(String cfp) throws ParseException {
        CFParameters p = (CFParameters) params;
        clear();
        String s = cfp;
        try {
            brightness = 0;
            // Tabs and spaces both separate values; exactly fp.length tokens are read, and any
            // further tokens are ignored.
            StringTokenizer st = new StringTokenizer(s, "\t ");
            for (int i = 0; i < fp.length; i++) {
                fp[i] = Integer.parseInt(st.nextToken());
                brightness += Metrics.calcBitCount(fp[i]);
            }
        } catch (NullPointerException npe) {
            // A null input string surfaces as NullPointerException during tokenizing and is
            // reported as too short.
            throw new ParseException(cfp + " too short", 0);
        } catch (NoSuchElementException nse) {
            // fewer numbers than fingerprint cells
            throw new ParseException(cfp + " too short", 0);
        } catch (NumberFormatException nfe) {
            throw new ParseException(cfp + " contains invalid numbers", 0);
        }
    }

    public final float[] toFloatArray() {
        float[] toReturn = new float[params.getLength()];
        for (int a = 0; a < toReturn.length; a++)
            toReturn[a] = (float) get(a);
        return toReturn;
    }

    public void fromFloatArray(float[] descr) throws RuntimeException {
        // set only ORs bits in, so the cells must be cleared first; brightness is recomputed at
        // the end because set does not track it.
        clear();
        int bc = 0;
        for (int i = 0; i < descr.length; i++)
            set(bc++, Math.round(descr[i]));
        calcBrightness();
    }

    private void set(int cellIndex, int value) throws RuntimeException {
        if (value == 0)
            return;
        if (value == 1) {
            // cellIndex is the serial number of the bit in
            // a disk based fingerprint
            fp[cellIndex / 32] |= 1 << (31 - cellIndex % 32);
            return;
        }
        throw new RuntimeException("Value out of range, should be 0 or 1.");
    }


    private int get(int cellIndex) {
        return ((fp[cellIndex / 32] & (1 << (31 - cellIndex % 32))) == 0) ? 0 : 1;
    }

    private void calcBrightness() {
        brightness = 0;
        for (int i = 0; i < fp.length; i++)
            brightness += Metrics.calcBitCount(fp[i]);
    }

    public String[] generate(Molecule m) throws MDGeneratorException {
        try {
            // A NullPointerException here, from unset parameters or from inside generation, is
            // printed and then rethrown as MDGeneratorException.
            return ((CFParameters) params).generate(m, this);
        } catch (NullPointerException ne) {
            ne.printStackTrace();
        }
        throw new MDGeneratorException("Parameters are not set properly.");
    }

    public String[] getDissimilarityMetrics() {
        // The static array itself is returned, so any change a caller makes to it is seen by every
        // instance.
        return metrics;
    }

    public float[] getDefaultDissimilarityMetricThresholds() {
        return defaultThresholds;
    }

    public int getDefaultMetricIndex() {
        return defaultMetricIndex;
    }

    public float getDefaultThreshold(int metricIndex) {
        // An index outside 0..1 throws ArrayIndexOutOfBoundsException.
        return defaultThresholds[metricIndex];
    }

    public int getCommonBitCount(ChemicalFingerprint f) {
        int x = 0;
        for (int i = 0; i < fp.length; i++) {
            x += Metrics.calcBitCount(fp[i] & f.fp[i]);
        }
        return x;
    }

    public float getTanimoto(ChemicalFingerprint f) {
        int x = 0;
        // Uses the cached brightness values of both fingerprints, so they must be current.
        int y = brightness;
        int z = f.brightness;
        for (int i = 0; i < fp.length; i++) {
            x += Metrics.calcBitCount(fp[i] & f.fp[i]);
        }
        if (params.isAsymmetric()) {
            float alpha = params.getAsymmetryFactor();
            // Bits set only in this count alpha and bits set only in f count 1 - alpha; with y=10,
            // z=8, x=6 and alpha=0.5: 1 - 6/(2+1+6) ≈ 0.333.
            return 1.0F - ((float) x) / (alpha * (y - x) +
                    (1.0F - alpha) * (z - x) + x);
        }
        // With y=10, z=8 and x=6 the result is 1 - 6/12 = 0.5; two empty fingerprints give 0/0,
        // which is NaN.
        return 1.0F - ((float) x) / (y + z - x);
    }

    public float getEuclidean(ChemicalFingerprint f) {
        boolean norm = params.isNormalized();
        int x = 0;
        int y = 0;
        int z = 0;
        for (int i = 0; i < fp.length; i++) {
            // XOR counts the bits that differ; for example, 4 differing bits give 2.0, and with
            // y=9 and z=16 the normalized value is 2/7.
            x += Metrics.calcBitCount(fp[i] ^ f.fp[i]);
            if (norm) {
                y += Metrics.calcBitCount(fp[i]);
                z += Metrics.calcBitCount(f.fp[i]);
            }
        }
        return (float) (norm ? Math.sqrt(x) / (Math.sqrt(y) + Math.sqrt(z)) :
                Math.sqrt(x));
    }

    public float getWeightedEuclidean(ChemicalFingerprint f) {
        boolean norm = params.isNormalized();
        float x = 0.f;
        int y = 0;
        int z = 0;
        float[] w = params.getWeights();
        for (int i = 0; i < fp.length; i++) {
            int fi = fp[i] ^ f.fp[i];
            // The loop reads the lowest bit first and pairs it with w[i*32+31], matching the
            // layout where bit 31 - k of a cell holds bit index i*32+k. Shifting 32 times consumes
            // all 32 original bits, so sign extension does not affect the sum.
            for (int bi = 31; bi >= 0; bi--) {
                x += (w[i * 32 + bi] * (fi & 1));
                fi = fi >> 1;
            }
            if (norm) {
                y += Metrics.calcBitCount(fp[i]);
                z += Metrics.calcBitCount(f.fp[i]);
            }
        }
        return (float) (norm ? Math.sqrt(x) / (Math.sqrt(y) + Math.sqrt(z)) :
                Math.sqrt(x));
    }

    public float getAsymmetricEuclidean(ChemicalFingerprint f) {
        boolean norm = params.isNormalized();
        float x = 0;
        int y = 0;
        int z = 0;
        float a = params.getAsymmetryFactor();
        for (int i = 0; i < fp.length; i++) {
            int f1i = fp[i];
            int f2i = f.fp[i];
            for (int bi = 31; bi >= 0; bi--) {
                int b1 = f1i & 1;
                int b2 = f2i & 1;
                f1i = f1i >> 1;
                f2i = f2i >> 1;
                if (b1 != b2) {
                    // With a=0.8, three bits set only in this and two set only in f give x = 2.4 +
                    // 0.4 = 2.8.
                    x += (b1 == 1) ? a : (1.0F - a);
                }
            }
            if (norm) {
                y += Metrics.calcBitCount(fp[i]);
                z += Metrics.calcBitCount(f.fp[i]);
            }
        }
        return (float) (norm ? Math.sqrt(x) / (Math.sqrt(y) + Math.sqrt(z)) :
                Math.sqrt(x));
    }

    public float getWeightedAsymmetricEuclidean(ChemicalFingerprint f) {
        boolean norm = params.isNormalized();
        float x = 0;
        int y = 0;
        int z = 0;
        float[] w = params.getWeights();
        float a = params.getAsymmetryFactor();
        for (int i = 0; i < fp.length; i++) {
            int f1i = fp[i];
            int f2i = f.fp[i];
            for (int bi = 31; bi >= 0; bi--) {
                int b1 = f1i & 1;
                int b2 = f2i & 1;
                f1i = f1i >> 1;
                f2i = f2i >> 1;
                if (b1 != b2) {
                    x += (w[i * 32 + bi] * ((b1 == 1) ? a : (1.0F - a)));
                }
            }
            if (norm) {
                y += Metrics.calcBitCount(fp[i]);
                z += Metrics.calcBitCount(f.fp[i]);
            }
        }
        return (float) (norm ? Math.sqrt(x) / (Math.sqrt(y) + Math.sqrt(z)) :
                Math.sqrt(x));
    }

    public float getDissimilarity(Object fp2) {
        return getDissimilarity(fp2, params.getCurrentMetricIndex());
    }

    public float getDissimilarity(Object fp2, int metricIndex) {
        // This changes the current metric on the shared params, and that choice persists for later
        // calls through getDissimilarity(Object).
        params.setCurrentParametrizedMetric(metricIndex);
        int mi = params.getInternalMetricIndex();
        switch (mi) {
            case 0:
                return getTanimoto((ChemicalFingerprint) fp2);
            case 1:
                boolean w = params.isWeighted();
                boolean a = params.isAsymmetric();
                // Internal metric 1 is Euclidean; the weighted and asymmetric flags together
                // select one of the four variants.
                if (!w & !a) return getEuclidean((ChemicalFingerprint) fp2);
                if (w & !a) return getWeightedEuclidean((ChemicalFingerprint) fp2);
                if (!w & a) return getAsymmetricEuclidean((ChemicalFingerprint) fp2);
                if (w & a) return getWeightedAsymmetricEuclidean((ChemicalFingerprint) fp2);
                break;
        }
        throw new IllegalArgumentException(
                "Invalid metricIndex (" + metricIndex + ") passed to ChemicalFingerprint.getDistance()"
        );
    }

    public float getLowerBound(Object fp2) {
        // Always returns 0, whatever fp2 is.
        return 0;
    }

    /**
     * Counts, per fingerprint cell, how often a subset check failed at that cell.
     */
    public static int[] cfphistogram = new int[100];
    public boolean isSubSetOf(ChemicalFingerprint f) {
        int i = 0;
        while (i < this.fp.length) {
            // The cell passes only if every bit set in this is also set in f; the check stops at
            // the first failing cell.
            if ((this.fp[i] & f.fp[i]) != this.fp[i]) {
                cfphistogram[i]++;
                return false;
            }
            i++;
        }
        return true;
    }

    public static void main(String[] argv) {
        try {
            ChemicalFingerprint cfp = new ChemicalFingerprint(new CFParameters(
                    new File("cfp.xml")));
            Molecule m = MolImporter.importMol("C[N+](C)(C)C(=O)C1=CC=CC=C1");
            Aromata ar = new Aromata();
            ar.setMol(m);
            // The aromatized result is stored as the "aromata" property before generate is called.
            ar.aromatize(true, true, 0, 0, 2, false);
            m.setPropertyObject("aromata", ar);
            cfp.generate(m);
            System.out.println(cfp.toString());

            ChemicalFingerprint cp = (ChemicalFingerprint) cfp.clone();
            cp.clear();
            // Round-trips the decimal string form into a cleared clone, so both printed lines can
            // be compared.
            cp.fromString(cfp.toString());
            System.out.println(cp.toString());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
