package beldetia.descriptors;

import beldetia.struc.Molecule;

/**
 * Base class of the descriptor generators. A generator fills a MolecularDescriptor from a molecule
 * and, when createStatistics is set, counts how often each descriptor position was set.
 */
public abstract class MDGenerator {
    /** When true, generate calls updateStatistics after each descriptor. */
    protected boolean createStatistics = false;

    /** Number of generated descriptors in which each position was set. */
    protected int[] freqCount = null;

    public MDGenerator() {
    }

    /**
     * Fills the descriptor d from the molecule m.
     * @return descriptor strings, or null when the result is only stored in d
     */
    public abstract String[] generate(Molecule m, MolecularDescriptor d) throws MDGeneratorException;

    /**
     * Counts the descriptor d into the statistics.
     */
    protected void updateStatistics(MolecularDescriptor d) {
        int n = d.getParameters().getLength();
        if (freqCount == null || freqCount.length < n) {
            int[] f = new int[n];
            if (freqCount != null)
                System.arraycopy(freqCount, 0, f, 0, freqCount.length);
            freqCount = f;
        }
        calcFreqCount(d);
    }

    /**
     * Adds the positions set in d to freqCount.
     * @return the number of positions set in d
     */
    protected int calcFreqCount(MolecularDescriptor d) {
        float[] v = d.toFloatArray();
        int c = 0;
        for (int i = 0; i < v.length && i < freqCount.length; i++) {
            if (v[i] != 0) {
                freqCount[i]++;
                c++;
            }
        }
        return c;
    }
}
