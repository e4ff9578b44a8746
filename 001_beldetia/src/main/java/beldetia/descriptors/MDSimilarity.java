package beldetia.descriptors;

import beldetia.marvin.modules.LicenseManager;

import java.util.ArrayList;

/**
 * A tool for detecting similarity between <code>MDSet</code>s. In most of
 * the cases, <code>MDSet</code> <code>S</code> is considered to be similar to
 * a query <code>Q</code>, if its descriptors are below specific thresholds
 * that are in comparison with a query descriptors. The comparison takes place
 * between corresponding descriptors of <code>S</code> and each <code>Qi</code>
 * (the queries) after generating the descriptor components and scaling each of
 * them properly (i.e. computing the dissimilarity coefficients).
 * <p>
 * <code>MDSimilarity</code> is actually an intelligent wrapper class around
 * a (resulting) dissimilarity coefficient matrix, that is a two-dimensional
 * array of single or complex dissimilarity coefficients. The matrix is otherwise
 * initialized with negative values meaning "unset" or "not computed".
 *
 */
public class MDSimilarity {
    private static final LicenseManager LM = LicenseManager.get();
    /**
     * Registers this class with the license manager once, when the class is initialized. The
     * returned index is reported on each compare(MDSet) and compare(int, int, MDSet) call.
     */
    private static int lmIndex = LM.register(MDSimilarity.mdSimilarityClass == null ? (MDSimilarity.mdSimilarityClass = classForName("beldetia.descriptors.MDSimilarity")) : MDSimilarity.mdSimilarityClass, "LoP34nEx", 2000);

    private static final int MAX_NORMALIZATION_SAMPLES = 100;
    private ArrayList queries = null;
    private ArrayList queryCoeffs = null;

    /**
     * Per descriptor and metric: negative means the metric is unused, 0 means it waits for the
     * descriptor's default threshold, and any other value is a fixed threshold.
     */
    private float[][] thresholds = null;
    /**
     * Same shape as thresholds and starts as all -1. A negative entry means no scaling; otherwise
     * the coefficient is multiplied by it and capped at 1.
     */
    private float[][] metricScales = null;
    /**
     * Counts the non-negative thresholds in each row; all-metrics mode compares against this
     * count.
     */
    private int[] nUsedMetrics = null;
    private boolean andMetrics = false;
    private boolean andDescriptors = false;
    private ArrayList resultWriters = null;
    private boolean componentWise = false;

    /**
     * Used only when not in component-wise mode, compared with strict less-than.
     */
    private float threshold = 1;

    private boolean initNeeded = false;

    /**
     * Creates an empty similarity matrix
     */
    public MDSimilarity() {
        queries = new ArrayList(10);
        queryCoeffs = new ArrayList(10);
        resultWriters = new ArrayList();
    }

    /**
     * Default is false; set this to use compare(int mdIndex, int metricIndex, MDSet target)
     */
    public void setComponentWise(boolean componentWise) {
        this.componentWise = componentWise;
    }

    public void addResultWriter(MDSimilarityResultWriter rwr) {
        resultWriters.add(rwr);
    }

    /**
     * Adds a query. The first query determines the layout of the thresholds:
     * float[mdindex][metricindex], all initially unused (-1).
     */
    public void addQuery(MDSet query) {
        // Only the first query sets the layout. Later queries are assumed to have the same
        // component and metric counts.
        if (thresholds == null) {
            thresholds = new float[query.size()][];
            nUsedMetrics = new int[thresholds.length];
            for (int i = 0; i < thresholds.length; i++) {
                nUsedMetrics[i] = 0;
                MolecularDescriptor queryMD = query.getDescriptor(i);
                thresholds[i] = new float[queryMD.getNumberOfMetrics()];
                for (int j = 0; j < thresholds[i].length; j++) {
                    thresholds[i][j] = -1;
                }
            }
            metricScales = copy(thresholds);
        }
        queries.add(query);
        // Each query gets its own coefficient matrix with the same shape as thresholds.
        queryCoeffs.add(copy(
            thresholds));   //the coefficients are in the same structure as thresholds
    }

    public void addQueries(MDSet[] queries) {
        for (int q = 0; q < queries.length; q++) {
            addQuery(queries[q]);
        }
    }

    public void addQueries(MDReader queryReader) throws MDReaderException {
        MDSet query = queryReader.next();
        while (query != null) {
            addQuery(query);
            query = queryReader.next();
        }
    }

    public MDSet getQuery(int queryIndex) {
        if (queries.size() == 0) {
            throw new RuntimeException(
                    "Bad usage. No queries have been added yet.");
        }
        return (MDSet) queries.get(queryIndex);
    }

    public int getNrOfQueries() {
        return queries.size();
    }

    public void setThreshold(float threshold) {
        this.threshold = threshold;
    }

    /**
     * Call this method if you want to use a particular metric of a descriptor
     * in the similarity search
     * @param mdIndex the index of descriptor to be used
     * @param metricIndex the index of metric of that descriptor to be used
     * @param threshold the threshold for that metric
     */
    public void useMetric(int mdIndex, int metricIndex, float threshold) {
        // Counted only on the change from unused, so calling it again for the same metric does not
        // count twice.
        if (thresholds[mdIndex][metricIndex] < 0)
                ++nUsedMetrics[mdIndex];
        thresholds[mdIndex][metricIndex] = threshold;
    }

    public void useMetric(int mdIndex, int metricIndex) {
        if (thresholds[mdIndex][metricIndex] < 0)
                ++nUsedMetrics[mdIndex];
        // 0 is the marker that initThresholds later replaces with the descriptor's default
        // threshold.
        thresholds[mdIndex][metricIndex] = 0; // init below
        initNeeded = true;
    }

    /**
     * @param mdIndex the index of descriptor of interest in the MDSet
     * @param metricIndex the index of metric to check
     * @return true if the corresponding metric has been plugged to the MDSimilarity
     * search
     */
    public boolean isUsedMetric(int mdIndex, int metricIndex) {
        return thresholds[mdIndex][metricIndex] >= 0;
    }

    /**
     * @param mdIndex the index of descriptor to get the number of used metrics of
     */
    public int getNrOfUsedMetrics(int mdIndex) {
        return nUsedMetrics[mdIndex];
    }

    public float threshold(int mdIndex, int metricIndex) {
        return thresholds[mdIndex][metricIndex];
    }

    public boolean isComponentWise() {
        return componentWise;
    }

    /**
     * Pass a target if _all_ of the metrics of a descriptor are below
     * the corresponding thresholds
     */
    public void passWithAllMetrics() {
        andMetrics = true;
    }

    /**
     * @return true if _all_ of the metrics must be valid to declare a descriptors
     * to be similar
     */
    public boolean isPassWithAllMetrics() {
        return andMetrics;
    }

    /**
     * Pass a target if _any_ of the metrics of a descriptor is below
     * the corresponding threshold
     */
    public void passWithOneMetric() {
        andMetrics = false;
    }

    /**
     * @return true if _any_ of the metrics must be valid to declare a descriptors
     * to be similar
     */
    public boolean isPassWithOneMetric() {
        return !andMetrics;
    }

    /**
     * Pass if _all_ of the tested descriptors are below the corresponding
     * thresholds (by default, _at least one_ descriptor must pass)
     */
    public void passWithAllDescriptors() {
        andDescriptors = true;
    }

    /**
     * @return true if _all_ of the MolecularDescriptors must be valid to declare a
     * target to be similar
     */
    public boolean isPassWithAllDescriptors() {
        return andDescriptors;
    }

    /**
     * Pass if _at least one_ of the tested descriptors are below the corresponding
     * thresholds
     */
    public void passWithOneDescriptor() {
        andDescriptors = false;
    }

    /**
     * @return true if _any_ of the tested MolecularDescriptors are
     * below the corresponding thresholds (default)
     */
    public boolean isPassWithOneDescriptor() {
        return !andDescriptors;
    }

    /**
     * Does not initialize the thresholds if the threshold is fixed (!= 0)
     */
    private void initThresholds(MDSet mdSet) {
        if( !initNeeded ) return;
        for (int mdIndex = 0; mdIndex < mdSet.size(); mdIndex++) {
            MolecularDescriptor md = mdSet.getDescriptor(mdIndex);
            for (int metricIndex = 0;   metricIndex < md.getNumberOfMetrics();   metricIndex++) {
                // A threshold set explicitly to 0 is also replaced here, because 0 is the pending
                // marker.
                if(thresholds[mdIndex][metricIndex] == 0){
                    thresholds[mdIndex][metricIndex] = md.getThreshold(metricIndex);
                }
            }
        }
        initNeeded = false;
    }

    /**
     * Compare a single metric of a single descriptor of the queries
     * (component-wise mode only) to a given target set.
     * @return true if dissimilarity of the target MDSet is below threshold
     * for any of the queries
     */
    public boolean compare(int mdIndex, int metricIndex, MDSet target)
            throws
            RuntimeException {
        LM.call(lmIndex);
        if (queries.size() == 0) {
            throw new RuntimeException(
                    "Bad usage. No queries have been added yet.");
        }
        if (!componentWise) {
            throw new RuntimeException(
                    "Bad usage. This method is applicable in component-wise mode only.");
        }

        // An unused metric is given the target descriptor's default threshold on its first
        // comparison here.
        if (thresholds[mdIndex][metricIndex] < 0) {
            thresholds[mdIndex][metricIndex] = target.getDescriptor(mdIndex).
                                               getThreshold(metricIndex);
        }

        // Resets the coefficients of every query to -1, so after this call only the compared
        // metric holds a value.
        clear(queryCoeffs); //clear any previous comparison

        boolean isSimilar = false; //if any one of the queries results in similarity
        for (int q = 0; q < queries.size(); q++) {
            float[][] coeffs = (float[][]) queryCoeffs.get(q);
            MDSet query = (MDSet) queries.get(q);
            MolecularDescriptor descr = target.getDescriptor(mdIndex);
            coeffs[mdIndex][metricIndex] = descr.getDissimilarity(query.
                    getDescriptor(mdIndex), metricIndex);
            // Example: a coefficient of 0.4 with scale 3 becomes 1.2 and is capped to 1.
            if (metricScales[mdIndex][metricIndex] >= 0) {
                coeffs[mdIndex][metricIndex] *= metricScales[mdIndex][
                        metricIndex];
                if (coeffs[mdIndex][metricIndex] > 1) {
                    coeffs[mdIndex][metricIndex] = 1;
                }
            }
            // True if any query passes; equality with the threshold counts as a pass.
            isSimilar = isSimilar ||
                        coeffs[mdIndex][metricIndex] <=
                        thresholds[mdIndex][metricIndex];
        }

        return isSimilar;
    }

    /**
     * Compare a target set to the current query set. The similarity threshold
     * and the way of differentiating between similar and dissimilar queries is
     * governed by MDSimilarity's settings that can be customized by using, for example
     * <code>useMetric(int mdIndex, int metric)</code> and
     * <code>passWith(All)OneDescriptor()</code>.
     *
     * @return true if target is similar to any of the queries, false otherwise
     * @throws RuntimeException
     */
    public boolean compare(MDSet target) throws RuntimeException {
        LM.call(lmIndex);

        // Pending thresholds are resolved from the first target compared.
        if( initNeeded ) initThresholds(target);

        if (queries.size() == 0) {
            throw new RuntimeException(
                    "Bad usage. No queries have been added yet.");
        }

        clear(queryCoeffs); //clear any previous comparison

        boolean isSimilar = false; //if any one of the queries results in similarity
        // Not reset between queries, so it counts the descriptors passed over all queries handled
        // so far.
        int nDescrPassed = 0; //number of passed descriptors for any of the queries
        for (int q = 0; q < queries.size(); q++) {
            float[][] coeffs = (float[][]) queryCoeffs.get(q);
            MDSet query = (MDSet) queries.get(q);
            if (!componentWise) {
                // The whole-set dissimilarity is stored in [0][0] of that query's coefficient
                // matrix.
                coeffs[0][0] = target.getDissimilarity(query);
                if (coeffs[0][0] < threshold) {
                    ++nDescrPassed;
                }
            } else {
                for (int d = 0; d < query.size(); d++) { //descriptors
                    int nMetricPassed = 0; //number of passed metrics for a single descriptor
                    for (int t = 0; t < thresholds[d].length; t++) { //metrics
                        // Unused metrics keep their coefficient at -1 from clear().
                        if (thresholds[d][t] >= 0) { //only check used metrics
                            MolecularDescriptor descr = target.getDescriptor(d);
                            coeffs[d][t] = descr.getDissimilarity(query
                                    .getDescriptor(d), t);
                            if (metricScales[d][t] >= 0) {
                                coeffs[d][t] *= metricScales[d][t];
                                if (coeffs[d][t] > 1) {
                                    coeffs[d][t] = 1;
                                }
                            }
                            nMetricPassed += coeffs[d][t] <= thresholds[d][t] ?
                                    1 : 0;
                        }
                    }

                    // In all-metrics mode every used metric must pass; otherwise one passing
                    // metric is enough.
                    boolean descrPassed = andMetrics ?
                                          nMetricPassed == nUsedMetrics[d] :
                                          nMetricPassed > 0;
                    nDescrPassed += descrPassed ? 1 : 0;
                }
            }
            //all or at least one of the descriptors must pass, depending on the mode
            isSimilar = isSimilar || (andDescriptors ?
                                      nDescrPassed == query.size() :
                                      nDescrPassed > 0);
        }

        return isSimilar;
    }

    /**
     * Compares target molecules from <code>targetReader</code> to the queries.
     * The similarity threshold for individual query-target comparisons is
     * governed by <code>MDSimilarity</code>'s settings that can be customized
     * by using, for example <code>useMetric(int mdIndex, int metric)</code> and
     * <code>passWith(All)OneDescriptor()</code>. The individual hits are selected
     * according to the description above and the specifications of <code>useMetric(s)</code>.
     * The results, however, are to be finally printed also by the
     * <code>MDSimilarityResultWriter</code>s according to their own specifications.
     * @return total number of similar target molecules found in <code>targetReader</code>
     * @throws RuntimeException
     */
    public int compare(MDReader targetReader)
            throws
            MDReaderException, RuntimeException {
        if (queries.size() == 0) {
            throw new RuntimeException(
                    "Bad usage. No queries have been added yet.");
        }

        int nPassedTargets = 0;
        // Writers are opened even when the reader yields no target, and are closed after the last
        // one.
        openWriters();

        MDSet target = targetReader.next();

        // Resolves pending thresholds before the first compare. compare(MDSet) would otherwise do
        // it on its own first call.
        if( initNeeded && target != null ) initThresholds(target);

        while (target != null) {
            boolean passed = compare(target);
            nPassedTargets += passed ? 1 : 0;
            for (int r = 0; r < resultWriters.size(); r++) {
                MDSimilarityResultWriter rw = (MDSimilarityResultWriter)
                        resultWriters.get(r);
                // The molecule must be handed over before write for writers that output molecules.
                if (rw.writesMolecules()) {
                    rw.setMolecule(targetReader.getMolecule());
                }
                rw.write(target, passed);
            }
            target = targetReader.next();
        }
        closeWriters();

        return nPassedTargets;
    }

    /**
     * @return the resulting dissimilarity coefficients are in the same order of
     * queries as they were added
     */
    public float getDissimilarityCoeff(int queryIndex, int mdIndex, int
                                       metricIndex) {
        // Holds the values from the most recent compare call; -1 means not computed.
        return ( (float[][]) queryCoeffs.get(queryIndex))[mdIndex][metricIndex];
    }

    public float[] getDissimilarityCoeffs(int queryIndex, int mdIndex) {
        // Returns the stored array itself. Caller changes alter the held coefficients, and the
        // next compare overwrites them.
        return ( (float[][]) queryCoeffs.get(queryIndex))[mdIndex];
    }

    public float[][] getDissimilarityCoeffs(int queryIndex) {
        return (float[][]) queryCoeffs.get(queryIndex);
    }

    /**
     * Sets all coeffs to -1
     */
    private void clear(ArrayList coeffs) {
        int n = coeffs.size();
        for (int i = 0; i < n; i++) {
            float[][] cfs = (float[][]) coeffs.get(i);
            for (int j = 0; j < cfs.length; j++) {
                for (int k = 0; k < cfs[j].length; k++) {
                    cfs[j][k] = -1;
                }
            }
        }
    }

    private float[][] copy(float[][] source) {
        float[][] copied = new float[source.length][];
        for (int i = 0; i < source.length; i++) {
            copied[i] = new float[source[i].length];
            for (int j = 0; j < source[i].length; j++) {
                copied[i][j] = source[i][j];
            }
        }
        return copied;
    }

    private void openWriters() {
        for (int r = 0; r < resultWriters.size(); r++) {
            MDSimilarityResultWriter rw = (MDSimilarityResultWriter)
                                          resultWriters.get(r);
            rw.open(this);
            if (rw instanceof MDSimilarityStatWriter) {
                // Queries need at least two components: descriptor 0 is compared with metric 1 and
                // descriptor 1 with metric 2. Only the lower triangle (qi2 < qi1) is filled; the
                // diagonal and the upper part stay 0.
                float[][] d1 = new float[queries.size()][queries.size()];
                float[][] d2 = new float[queries.size()][queries.size()];
                for (int qi1 = 0; qi1 < queries.size(); qi1++) {
                    MDSet q1 = (MDSet) queries.get(qi1);
                    for (int qi2 = 0; qi2 < qi1; qi2++) {
                        MDSet q2 = (MDSet) queries.get(qi2);
                        d1[qi1][qi2] = q1.getDescriptor(0).getDissimilarity(q2.
                                getDescriptor(0), 1);
                        d2[qi1][qi2] = q1.getDescriptor(1).getDissimilarity(q2.
                                getDescriptor(1), 2);
                    }
                }
                ( (MDSimilarityStatWriter) rw).setD1D2(d1, d2);
            }
        }
    }

    private void closeWriters() {
        for (int r = 0; r < resultWriters.size(); r++) {
            MDSimilarityResultWriter rw = (MDSimilarityResultWriter)
                                          resultWriters.get(r);
            rw.close();
        }
    }

    static Class mdSimilarityClass; // lazily resolved class object passed to the license manager

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // Turns the checked exception into an error so the method can be called from a static
            // field initializer.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
