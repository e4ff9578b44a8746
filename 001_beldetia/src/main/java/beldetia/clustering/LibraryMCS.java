package beldetia.clustering;

import beldetia.descriptors.CFParameters;
import beldetia.descriptors.ChemicalFingerprint;
import beldetia.descriptors.MDGeneratorException;
import beldetia.marvin.modules.MCS;
import beldetia.marvin.modules.SubstructureSearch;
import beldetia.struc.Molecule;
import beldetia.struc.StaticMolecule;
import beldetia.util.Heap;

import java.util.ArrayList;

/**
 *
 * Molecule library clustering algorithm, built on top of MCS.
 *
 */

public class LibraryMCS {


    /**
     * Default value for the dissimilarity cutoff.
     *
     */
    public static final float DEFAULT_DISSIMILARITY_CUTOFF = 255f;

    /**
     * Default value for the requested cluster count.
     *
     */
    public static final int DEFAULT_REQUIRED_CLUSTER_COUNT = 1;

    /**
     * Default value for the allowed level count.
     *
     */
    public static final int DEFAULT_ALLOWED_LEVEL_COUNT = 10;

    /**
     * Number of atoms above which two molecules are not used for MCS calc.
     *
     */
    public static final int ATOM_COUNT_UPPER_BOUND = 50;

    /**
     * Default fingerprint parameters.
     *
     */
    public static final int DEFAULT_FINGERPRINT_LENGTH = 512;
    /**
     * Used as the default maximal path length for the fingerprint.
     */
    public static final int DEFAULT_FINGEPRINT_PATH    = 5;
    public static final int DEFAULT_FINGERPRINT_BITS   = 1;


    /**
     * The internal representation of the dissim cutoff
     *
     */
    private float dissimCutoff = DEFAULT_DISSIMILARITY_CUTOFF;


    /**
     * The number of clusters below which no further clustering is done.
     *
     */
    private int requiredClusterCount = DEFAULT_REQUIRED_CLUSTER_COUNT;

    /**
     * The limit for the number of levels.
     * No additional levels will be created above this.
     *
     */
    private int allowedLevelCount = DEFAULT_ALLOWED_LEVEL_COUNT;

    /**
     * Maximum cluster size, as a percentage of the top level cluster count.
     *
     */
    private int maxClusterPercentage = 10;

    /**
     * Structures with atomcount greater than this are not clustered.
     *
     */
    private int atomCountUpperBound = ATOM_COUNT_UPPER_BOUND;

    /**
     * Similarity threshold for the chosen similarity measure.
     *
     */
    private float minSimilarity = 1;


    /**
     * The length of the fingerprint.
     *
     */
    private int fingerprintLength = DEFAULT_FINGERPRINT_LENGTH;

    /**
     * The maximal length of paths which are hashed into the fingerprint.
     *
     */
    private int fingerprintPath = DEFAULT_FINGEPRINT_PATH;


    /**
     * The maximal number of bits fit for setting for one path.
     *
     */
    private int fingerprintBits = DEFAULT_FINGERPRINT_BITS;


    /**
     * The result.
     *
     */
    int clusterCount = 0;
    int nodeCount = 0;
    protected MGraph clusters = null;


    /**
     * The parameters for ChemicalFingerprint
     *
     */
    private CFParameters cfp = new CFParameters();


    /**
     * The molecules of the opened nodes of the top level.
     * (opened nodes are ones without a parent node)
     *
     */
    protected ArrayList openedNodes = null;

    /**
     * The chemical fingerprints for the molecules of openedNodes
     *
     */
    private ChemicalFingerprint [] cfps = null;


    /**
     * The nodes created on the current level.
     * This will be the set of opened nodes after the level is finished.
     *
     */
    private ArrayList newNodes = null;


    /**
     * The chemical fingerprints for the molecules of newNodes
     *
     */
    private ChemicalFingerprint [] newCfps = null;


    /**
     * The number of entries in openedNodes.
     *
     */
    private int openedNodesCount;


    /**
     * The number of entries in newNodes.
     *
     */
    private int newNodesCount;


    /**
     * The total number of structures immported.
     *
     */
    private int inputStructureCount;


    /**
     * Names of the property keys.
     *
     */
    private String [] propKeys = null;

    /**
     * Types of the property keys (see MDescriptors).
     *
     */
    private int   [] propTypes = null;


    /**
     * The levelcount.
     *
     */
    private int levelCount = 0;


    /**
     * The next ID to use for created clusters.
     *
     */
    protected int nextClusterId = 0;


    /**
     * The MCS search object to use.
     *
     */
    private MCS mcsSearch  = new MCS();

    /**
     * The substructure search object to use.
     *
     */
    protected SubstructureSearch ssSearch = new SubstructureSearch();

    /**
     * Minimal number of atoms in MCS to be accepted.
     *
     */
    private int minMCSsize = 6;


    /**
     * The similarity matrix.
     *
     */
    private SimilarityMatrix simMatr = null;


    private static final int SIMILARITY_CALC_TIME = 0;
    private static final int SIMILARITY_SEARCH_TIME = 1;
    private static final int MCS_TIME = 2;
    private static final int SSS_TIME = 3;
    private static final int TIME_COMPONENT_COUNT = 4;

    /**
     * Starting per-operation estimates in milliseconds, indexed by the *_TIME constants.
     * updateTimeStatistics refines them.
     */
    private int []  unitTime  = {2, 1, 300, 10};
    private long[]  timeTotal = new long[TIME_COMPONENT_COUNT];
    private long[]  timeStat  = new long[TIME_COMPONENT_COUNT];
    private int []  samplingCount = new int[TIME_COMPONENT_COUNT];
    /**
     * Number of timed calls between two updates of the matching unitTime entry.
     */
    private int []  samplingFreq  = {1000, 10000, 50, 1000};

    private int [] avgClusterSize = {2};

    protected long startTime;
    protected long stopTime;

    private int mcsCalls = 0;
    private int mcsOK = 0;

    /**
     * MCS hit/non-hit histogram data by similarity.
     *
     */
    private int mcsHitDistrBySimilarity    [] = new int [11];
    private int mcsNonHitDistrBySimilarity [] = new int [11];

    protected int sssCalls = 0;
    protected int sssOK = 0;

    private int   sssHitDistrBySimilarity [] = new int [11];
    private int   sssNonHitDistrBySimilarity [] = new int [11];


    /**
     * Constants for termination condition returned by getStopCause().
     *
     */
    public static final int TERMINATION_UNKNOWN          = 0;
    public static final int TERMINATION_ERROR            = 1;
    public static final int TERMINATION_LEVEL_COUNT      = 2;
    public static final int TERMINATION_CLUSTER_COUNT    = 3;
    public static final int TERMINATION_MCS_SIZE_LIMIT   = 4;
    public static final int TERMINATION_CANCEL           = 5;

    /**
     * Explanation messages for termination condition codes.
     *
     */
    private static final String [] TERMINATION_EXPLANATION = {
        "Clustering stopped for an unknown reason.",
        "Clustering stopped due to an internal error.",
        "Clustering terminated normally. Maximum allowed number of levels was reached.",
        "Clustering terminated normally. Top level cluster count was reached.",
        "Clustering terminated normally. Minimal MCS size limit was reached.",
        "Clustering was cancelled by user. "
    };




    /**
     * Why stopped?
     *
     */
    protected int terminationCondition = 0;


    /**
     * This toggle decides whether LibraryMCS.reset() has any effect or not.
     * It is set after the first search.
     *
     */
    private boolean allowReset = false;



    /**
     * Creates an empty LibraryMCS object.
     *
     */
    public LibraryMCS() {

        // All structures have the same set of keys.
        //

        init();
        // init() never sets propKeys, so this constructor always gets a plain MGraph.
        clusters = (propKeys != null) ? new MGraph(propKeys, propTypes)
                                      : new MGraph();
    }



    /**
     * Creates a LibraryMCS engine which does not start clustering from
     * a set of molecules, but continues clustering
     * another object.
     *
     * @param  clusteredGraph -the object we continue clustering
     */
    public LibraryMCS(MGraph clusteredGraph) {

        init();
        clusters = clusteredGraph;
    }




    /**
     * A clustering where each molecule has the same set of propertykeys.
     *
     * @param propertyNames the names of the properties
     * @param propertyTypes the types of the properties. Expected names are
     *                      "float", "double", "int/integer", "string".
     *                      The string can start with these too, the rest
     *                      after the first char is not concerned with.
     */
    public LibraryMCS(String [] propertyNames, String [] propertyTypes) {

        // Only the first character selects the type, and the match is case sensitive. "f" maps to
        // 0, "d" to 1, "i" to 2, and anything else, including "Float", to 3.
        propKeys = new String[propertyNames.length];
        System.arraycopy(propertyNames, 0, propKeys, 0, propertyNames.length);
        propTypes = new int[propertyTypes.length];
        for(int i=0;i<propertyTypes.length;i++) {
            if ( propertyTypes[i].startsWith("f") )  // float
                propTypes[i] = 0;
            else if ( propertyTypes[i].startsWith("i") )  // integer
                propTypes[i] = 2;
            else if ( propertyTypes[i].startsWith("d") )  // double
                propTypes[i] = 1;
            else // "string", "hash", ...
                propTypes[i] = 3;  // object
        }

        // Called after propKeys is filled, so the graph below is built with the properties.
        init();
        clusters = (propKeys != null) ? new MGraph(propKeys, propTypes)
                                      : new MGraph();
    }


    /**
     * Initialization common to all constructors.
     *
     */
    private void init() {
        // cfp takes the fingerprint fields as they are at construction time. Every later
        // fingerprint is generated with these settings.
        cfp.setLength(fingerprintLength);
        cfp.setBondCount(fingerprintPath);
        cfp.setBitCount(fingerprintBits);
        openedNodes = new ArrayList();

        this.setHybridizationMatch(true);

    }


    /**
     * Clears the engine state to allow rerunning of the task.
     * Has no effect before the first search has completed.
     *
     */
    public void reset() {
        // Has no effect until search() has completed once.
        if ( allowReset ) {
            clear();
            nextClusterId = 0;
        }
    }

    /**
     * Clears the _clusters_ member.
     *
     */
    public void clear(){
        // Needs newNodes and simMatr, which only exist after initSearch has run.
        levelCount = 1;
        openedNodes.clear();
        openedNodesCount = 0;
        newNodes.clear();
        newNodesCount = 0;
        clusters = (propKeys != null) ? new MGraph(propKeys, propTypes)
                                      : new MGraph();
        simMatr.clear();
    }


    /**
     * Sets the graph object to store the result in.
     *
     * @param g The graph
     *
     */
    public void setMGraph(MGraph g){
        this.clusters = g;
    }


    /**
     * Sets the names and types (see MGraph) of the properties kept in the graph.
     */
    public void setPropertyKeys(String [] keys, int [] types){
        propKeys = keys;
        propTypes = types;
        clusters.setProperties(keys, types);
    }


    /**
     * Setter for the dissimilarity cutoff.
     *
     * @param dissimCutoff The dissim cutoff
     *
     */
    public void setDissimCutoff(float dissimCutoff){
        this.dissimCutoff = dissimCutoff;
    }


    /**
     * Sets the minimal similarity for molecules to get clustered together.
     *
     * @param minSimilarity
     *
     */
    public void setMinimalSimilarityMeasurement(float minSimilarity) {
        this.minSimilarity = minSimilarity;
    }

    /**
     * Store the setting for when to recognize when no further clustering is
     * needed or possible.
     *
     */
    public void setRequiredClusterCount(int requiredClusterCount){
        this.requiredClusterCount = requiredClusterCount;
    }


    /**
     * Percentage of the top level set size to be used as reference
     * for abandoning clusters to form new ones.
     *
     */
    public void setMaximumClusterPercentage(int maxClusterPercentage) {
        this.maxClusterPercentage = maxClusterPercentage;
    }


    /**
     * Determines when to stop even though clustering could be continued.
     * The argument represents the highest allowed level index.
     *
     */
    public void setAllowedLevelCount(int allowedLevelCount){
        this.allowedLevelCount = allowedLevelCount;
    }


    public void setAtomCountUpperBound(int atomCountUpperBound){
        this.atomCountUpperBound = atomCountUpperBound;
    }


    public void setFastSearch( boolean b ){
        mcsSearch.setFastSearch( b );
    }


    /**
     * Default mode 3, which also selects the last similarity threshold.
     */
    private int MCSmode = 3;

    /**
     * Should correspond to similar MCS engine settings.
     *
     */
    public void setMode(int mode){
        MCSmode = mode;
    }

    /**
     * Indexed by MCS mode minus one.
     */
    private float [] thresholds = { 1.6f, 2.0f, 2.6f };


    public void setMode(int mode, boolean toggle){
        if (toggle) {
            MCSmode = mode;
            mcsSearch.setMode(mode);
        }
    }


    /**
     * Molecule pairs yielding MCS Size below this value are
     * never added to the simmatrix.
     *
     */
    public void setMinimumMCSSize(int mcsSize){
        minMCSsize = mcsSize;
    }


    private boolean atomTypeMatch = true;
    public void setAtomTypeMatch(boolean b){
         atomTypeMatch = !b;

        mcsSearch.setIgnoreAtomType(!b);
        ssSearch.setIgnoreAtomType(!b);
    }


    private boolean bondTypeMatch = true;
    public void setBondTypeMatch(boolean b){
         bondTypeMatch = !b;
         mcsSearch.setIgnoreBondType(!b);
         ssSearch.setIgnoreBondType(!b);
    }

    private boolean chargeMatch = true;
    public void setChargeMatch(boolean b){
        chargeMatch = !b;
        mcsSearch.setIgnoreCharge(!b);
        ssSearch.setIgnoreCharge(!b);
    }

    private boolean hybrMatch = true;
    public void setHybridizationMatch(boolean b){
         hybrMatch = !b;
         mcsSearch.setIgnoreHybridization(!b);
         ssSearch.setIgnoreHybridization(!b);
    }

    public void setIsotopeMatch(boolean b){
        mcsSearch.setIgnoreIsotopes(!b);
        ssSearch.setIgnoreIsotopes(!b);
    }

    private boolean keepRing = true;
    public void setKeepRings(boolean b){
        keepRing = b;
        mcsSearch.setDontBreakRingBonds(b);
    }


    /**
     * Has no effect on the engine.
     */
    public void setProperty(String propertyName) {
    }


    public void setFingerprintLength(int fingeprintLength){
        this.fingerprintLength = fingeprintLength;
    }

    public void setFingerprintPath(int fingerprintPath){
        this.fingerprintPath= fingerprintPath;
    }


    public void setFingerprintBits(int fingerpintBits){
        this.fingerprintBits = fingerpintBits;
    }


    /**
     * Adds a molecule to the library to be clustered and stored.
     * Used to feed this engine until clustering is needed.
     * The 'openedNodes' container is populated, and nextClusterID (hence
     * the ID of a new molecule) is adjusted.
     *
     * @param mol
     *
     */
    public void addMolecule(Molecule mol){

        MBaseNode newNode = new SimpleMoleculeNode( mol );
        // The ID is the molecule's position in openedNodes, which is also its index in cfps once
        // getCFPs has run.
        int cid = openedNodes.size();
        newNode.setID( cid );
        newNode.setProperty( "ID", Integer.toString(cid) );

        // calculate the fingerprints here to make no mess with the
        // clustering algorithm...
        //
        newNode.setPropertyObject( "CF", generateCFp(mol) );
        openedNodes.add(newNode);
        // Updated on every add, so it always equals the number of molecules fed in.
        inputStructureCount = openedNodes.size();
        openedNodesCount++;
        nextClusterId++;
    }


    /**
     * Main method for LibraryMCS-driven clustering.
     *
     * @return mgraph The clustered graph
     *
     */
    public MGraph search() throws InterruptedException {

        startTime = System.currentTimeMillis();
        initSearch();

        // Level 1 is the openedNodes set provided by the user.
        levelCount = 1;

        // id numbers below this are for original components.
        nextClusterId = inputStructureCount = openedNodes.size();

        boolean merged = clusterOneLevel();
        // Sleeping throws InterruptedException if the thread was interrupted, so this is where a
        // running clustering can be cancelled between levels.
        Thread.sleep(1);
        while ( merged && !finished() ) {
            gatherOpenedNodes();
            merged = clusterOneLevel();
            Thread.sleep(1);
        }

        // If the loop stopped in finished() after a successful level, the newest nodes are the top
        // level. Otherwise openedNodes already are, and newNodes holds only leftovers that were
        // cleared by gatherOpenedNodes.
        if ( merged ) openedNodes = newNodes;

        for(int i=0;i<openedNodes.size();i++) {
            MBaseNode n = (MBaseNode)openedNodes.get(i);
            // Top-level nodes receive fresh IDs above every cluster ID given out during the
            // levels.
            n.setID(nextClusterId++);
            clusters.addNode(n);
        }
        if ( !merged )
            terminationCondition = TERMINATION_MCS_SIZE_LIMIT;

        stopTime = System.currentTimeMillis();
        allowReset = true;

        return clusters;
    }


    /**
     * Like a simple step in the while loop in search().
     *
     */
    public void step() {

        // Each step starts a fresh newNodes list. Unlike search(), it does not swap fingerprint
        // arrays.
        openedNodesCount = openedNodes.size();
        newNodes = new ArrayList();

        if ( clusterOneLevel() ){
            clusters.dropOldRoot();
            openedNodes = newNodes;
            for(int i=0;i<openedNodes.size();i++) {
                MBaseNode n = (MBaseNode)openedNodes.get(i);
                n.setID(nextClusterId++);
                clusters.addNode(n);
            }
            terminationCondition = TERMINATION_MCS_SIZE_LIMIT;
        }
    }


    /**
     * Common point of initialization.
     *
     */
    protected void initSearch() {
        simMatr    = new SimilarityMatrix( openedNodes.size() );
        // MCSmode has to be 1 to 3 to index thresholds. The default mode 3 selects 2.6.
        simMatr.setMCSSimilarityThreshold( thresholds[MCSmode-1] );

        simMatr.maxMemoryKB(45536); // about 44.5 MB

        simMatr.initialize();

        cfps = new ChemicalFingerprint [openedNodes.size()];
        getCFPs();
        newNodes = new ArrayList();
        newCfps = new ChemicalFingerprint [openedNodes.size()];
    }


    /**
     * Trasfers chemical fingerprints from openednodes to an array of
     * ChemicalFingerprint objects.
     *
     */
    private void getCFPs(){
        for(int i=0;i<openedNodes.size();i++) {
            SimpleMoleculeNode n = (SimpleMoleculeNode)openedNodes.get(i);
            // The fingerprint is moved off the node, not shared. A second initSearch without
            // re-adding molecules would find null here. Every opened node must be a
            // SimpleMoleculeNode.
            cfps[i] = (ChemicalFingerprint)n.getPropertyObject("CF");
            n.setPropertyObject("CF", null);
        }
    }


    /**
     * Generates the chemical fingerprint of a molecule.
     *
     * @param m The molecule to be fingerprinted
     * @return The fingerprint
     *
     */
    private ChemicalFingerprint generateCFp(StaticMolecule m){
        ChemicalFingerprint cf = new ChemicalFingerprint(cfp);
        try {
            cf.generate(m.toMolecule());
            return cf;
        }
        catch(MDGeneratorException e){
            // On failure the fingerprint is null, and callers store that null as is.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Generates the chemical fingerprint of a molecule.
     *
     * @param m The molecule to be fingerprinted
     * @return The fingerprint
     *
     */
    private ChemicalFingerprint generateCFp(Molecule m){
        ChemicalFingerprint cf = new ChemicalFingerprint(cfp);
        try {
            cf.generate(m);
            return cf;
        }
        catch(MDGeneratorException e){
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Initializes the MCS search object.
     *
     */
    private void initMCS(){

        // Each pair gets a freshly built MCS object configured only from the fields below, with
        // fast search always switched on.
        mcsSearch  = new MCS();
        mcsSearch.setMinimumCommonSize( minMCSsize );
        mcsSearch.setIgnoreAtomType(atomTypeMatch);
        mcsSearch.setIgnoreBondType(bondTypeMatch);
        mcsSearch.setIgnoreCharge(chargeMatch);
        mcsSearch.setIgnoreHybridization(hybrMatch);
        mcsSearch.setDontBreakRingBonds(keepRing);
        mcsSearch.setMode(MCSmode);

        mcsSearch.setFastSearch(true);
    }


    /**
     * Returns the clustered graph, if clustering is done.
     *
     * @return the MGraph object if finished.
     *
     */
    public MGraph getResultGraph() {
        return clusters;
    }

    /**
     * Returns a constant representing the condition which stopped the algorithm.
     *
     * @return the cause of success
     *
     */
    public int getStopCause(){
        return terminationCondition;
    }


    /**
     * Textual expalanation for the termination of the clustering.
     *
     * @return an explanation as String
     *
     */
    public String getStopCauseExplanation() {
        // terminationCondition must be one of the TERMINATION_ codes to index this array.
        return TERMINATION_EXPLANATION [ terminationCondition ];
    }



    /**
     * Allows you to get messages that are primarily useful for debugging.
     *
     * @return The message
     *
     */
    public String getDiagnosticMessage(){
        // Finds the last nonzero histogram bucket. An all-zero histogram leaves m at -1 and prints
        // nothing.
        int m = 0;
        for(m=ChemicalFingerprint.cfphistogram.length-1;
            m>=0 && ChemicalFingerprint.cfphistogram[m] == 0;
            m--)
            ;
        for(int i = 0; i <= m; i++) {
            System.out.println(new StringBuffer()
                .append(i)
                .append(" ")
                .append(ChemicalFingerprint.cfphistogram[i])
                .toString());
        }
        return new StringBuffer() .
            append("MCS calls = ").append(mcsCalls)
            .append(" Hits = ").append(mcsOK)
            .append("\n").
            append("SSS calls = ").append(sssCalls)
            .append(" Hits = ").append(sssOK)
            .append("\n").
            append("MCS time: ").append(timeTotal[MCS_TIME])
            .append(" (avg: ").append(unitTime[MCS_TIME]).append(" )")
            .append("\n")
            .append("SSS time: ").append(timeTotal[SSS_TIME])
            .append(" (avg: ").append(unitTime[SSS_TIME]).append(" )")
            .append("\n")
            .append("Similarity search time: ").append(timeTotal[ SIMILARITY_SEARCH_TIME])
            .append(" (avg: ").append(unitTime[SIMILARITY_SEARCH_TIME]).append(" )")
            .append("\n")
            .append("Similarity calc. time: ").append(timeTotal[SIMILARITY_CALC_TIME])
            .append(" (avg: ").append(unitTime[SIMILARITY_CALC_TIME]).append(" )")
            .append("\n")
            .toString();
    }


    /**
     * Gives the level (id) currently tried to produce.
     *
     * @return the current level in the process
     *
     */
    public int getLevelCount(){
        return levelCount;
    }


    /**
     * Returns the total number of clusters found at every level.
     *
     * @return int
     *
     */
    public int getTotalClusterCount() {
        // IDs below inputStructureCount belong to input molecules, so the rest counts clusters.
        // This includes the IDs given to top-level nodes at the end of search().
        return nextClusterId - inputStructureCount;
    }


    /**
     * Gives the number of clusters found on top level.
     *
     * @return the top level cluster count
     *
     */
    public int getTopLevelClusterCount() {
        int n = newNodes == null ? 0 : newNodes.size();
        // On level 1 only the newly built nodes count. Later on, opened nodes not yet merged also
        // stay at the top.
        return levelCount == 1 ? n : openedNodesCount + n;
    }


    /**
     * Gives the number of entries in openedNodes.
     *
     * @return number of entries in openedNodes.
     *
     */
    public int getOpenedNodeCount(){
        return openedNodesCount;
    }


    /**
     * Needed only for the total time after the process is finished.
     *
     * @return the running time in milliseconds upon finish.
     *
     */
    public long getRunningTime(){
        // Start and stop times are set in search().
        //
        return (stopTime - startTime);
    }


    /**
     * Estimated remaining time.
     *
     * @return the remaining average process time in seconds
     *
     */
    public long getRemainingTime() {

        // Rough estimate. For example, 1000 opened nodes with an average cluster size of 2 give
        // 500 MCS runs and 1000*1000/2 = 500000 substructure searches.
        int mcsCountOnCurrentLevel = openedNodes.size() / avgClusterSize[0];
        int sssCountOnCurrentLevel = openedNodes.size() * openedNodes.size() / 2;
        long currentLevelCompletionTime =
            mcsCountOnCurrentLevel * ( unitTime[MCS_TIME] + unitTime[SIMILARITY_SEARCH_TIME] )
            + sssCountOnCurrentLevel * unitTime[SSS_TIME];

        // The top level is expected to end with one cluster, hence the minus one.
        int remainingClusterCount = getTopLevelClusterCount() - 1;

        // Lower bound for level count not yet done.
        int levelCountLeft = Math.min(
            allowedLevelCount - levelCount,
            (int)Math.sqrt(remainingClusterCount));

        long totalTime =
            remainingClusterCount      * ( unitTime[MCS_TIME] + unitTime[SIMILARITY_CALC_TIME] ) +
            remainingClusterCount * remainingClusterCount * 
                ( unitTime[SIMILARITY_SEARCH_TIME] + unitTime[SSS_TIME] ) +
            currentLevelCompletionTime;
        // Unit times are in milliseconds, so dividing by 1000 gives seconds.
        return totalTime / 1000;
    }

    /**
     * Returns the number of molecules on level 1.
     *
     * @return the length of the task
     *
     */
    public int getLengthOfTask(){
        return inputStructureCount;
    }


    /**
     * Shows the current progress.
     *
     * @return the advancement scalar
     *
     */
    public int getCurrent(){
        // openedNodesCount drops by one for every molecule absorbed, so progress runs from 0 up to
        // the input count.
        return inputStructureCount - openedNodesCount;
    }


    /**
     * true iff stop condition is fulfilled.
     *
     */
    private boolean finished() {
        // The level limit is checked first, so it wins when both stop conditions hold at the same
        // time.
        if ( levelCount == allowedLevelCount ) {
            terminationCondition = TERMINATION_LEVEL_COUNT;
            return true;
        }

        // Stops once the finished level produced no more nodes than the requested cluster count.
        if ( newNodes.size() <= requiredClusterCount ) {
            terminationCondition |= TERMINATION_CLUSTER_COUNT;
            return true;
        }
        return false;   
    }


    /**
     * Makes the nodes of the finished level the opened nodes of the next one.
     *
     */
    private void gatherOpenedNodes() {
        // The lists and fingerprint arrays are swapped rather than reallocated. The old cfps array
        // is reused for the next level and overwritten from index 0, since newNodesCount is reset
        // below.
        ArrayList swapNodes = openedNodes;
        openedNodes = newNodes;
        newNodes = swapNodes;
        openedNodesCount = openedNodes.size();

        ChemicalFingerprint [] swapCfps = cfps;
        cfps = newCfps;
        newCfps = swapCfps;

        newNodes.clear();
        newNodesCount = 0;
    }


    /**
     * Produces one level of hierarchy in the clusters graph.
     *
     * @return boolean true iff a new level was produced.
     *
     */
    private boolean clusterOneLevel() {

        try {
            initSimilars();
            boolean merged = false;

            while ( !simMatr.empty() ) {
                // merge() has to come first. With "merged || merge()", short-circuiting would skip
                // every merge after the first success on a level.
                merged = merge() || merged;
                // When the matrix runs out, renew() gets one chance to refill it. The loop ends
                // only if it is still empty afterwards.
                if ( simMatr.empty() )
                    simMatr.renew();
            }

            // A level with no merge produces nothing. search() then keeps openedNodes as the top
            // level and reports the MCS size limit as the stop cause.
            if ( !merged )
                return false;

            // Unmerged nodes are copied up as single-child clusters, so the next level holds every
            // remaining structure. Their fingerprints are carried along at the matching index.
            for(int i=0;i<openedNodes.size(); i++)
                if ( !simMatr.isDeleted(i) ) {
                    MBaseNode n = (MBaseNode)openedNodes.get(i);
                    MBaseNode newCluster = (MBaseNode)n.copy();
                    newCluster.setID(nextClusterId++);
                    clusters.addNode( newCluster, n );
                    newNodes.add( newCluster );
                    newCfps[newNodesCount++] = cfps[i];
                }

            // Only counted when a level was actually built, which the level limit in finished()
            // relies on.
            levelCount++;
        }
        catch (Heap.HeapException e) {
            e.printStackTrace();
            return false;
        }
        catch (MDGeneratorException e) {
            System.err.println(new StringBuffer()
                .append("Failed to import structure, skipped.\n")
                .append(e.getMessage())
                .toString());
            e.printStackTrace();
            return false;
        }
        return true;
    }


    /**
     * Handles for a pair of structures what should be done with them.
     *
     * @return boolean true if molecules were merged
     *
     */
    private boolean merge(){

        // Only references -the molecules should not be modified.
        //
        int index1, index2;
        // Always takes the current most similar pair from the matrix. Both indexes are positions
        // in openedNodes, which line up with cfps.
        MBaseNode n1 = (MBaseNode)openedNodes.get(index1 = simMatr.getSimIndex1());
        MBaseNode n2 = (MBaseNode)openedNodes.get(index2 = simMatr.getSimIndex2());
        StaticMolecule m1 = (StaticMolecule)n1.getContent();
        StaticMolecule m2 = (StaticMolecule)n2.getContent();

        // Too big structures slow down mcs/sss calculation.
        //
        if ( m1.getAtomCount() > atomCountUpperBound
             || m2.getAtomCount() > atomCountUpperBound ) {

            // A rejected pair is deleted so the next merge() call gets a different pair. If it
            // stayed, the loop in clusterOneLevel would keep drawing the same pair.
            simMatr.deleteMostSimilarPair();
            return false;
        }

        StaticMolecule mcs = findMCS(m1, m2);
        if (mcs == null) {
            simMatr.deleteMostSimilarPair();
            return false;
        }

        MBaseNode newCluster = createCluster(mcs);
        if ( newCluster == null ) {
            simMatr.deleteMostSimilarPair();
            return false;
        }

        //
        // Now fine tune MGraph & simMatrix
        //
        clusters.addNode(newCluster, n1);
        clusters.addNode(newCluster, n2);
        // Both members of the pair are now children of the new cluster, so two opened nodes are
        // used up.
        openedNodesCount -= 2;
        // Removes both molecules from the matrix. They are then skipped by expandCluster and by
        // the survivor copy in clusterOneLevel.
        simMatr.deleteMostSimilarMolecules();

        // Creating the adjacency for others -expensive...
        //
        newNodes.add( newCluster );
        // newCfps[k] must stay the fingerprint of newNodes entry k, because after
        // gatherOpenedNodes the two become openedNodes and cfps. Every new node either absorbs at
        // least two opened nodes or copies one, so newNodesCount never exceeds the array size set
        // in initSearch.
        newCfps[newNodesCount++] = generateCFp(mcs);
        expandCluster(newCluster, mcs, newCfps[newNodesCount-1]);

        return true;
    }


    /**
     * Runs MCS search on the fragments and looks up how much time needed.
     * Care must be taken when molecules have big atomcounts!
     *
     * @param m1 The first molecule (reference)
     * @param m2 The second molecule (target)
     * @return The MCS
     *
     */
    private StaticMolecule findMCS(StaticMolecule m1, StaticMolecule m2) {
        // The time is recorded even when no common structure is found.
        long t0 = System.currentTimeMillis();
        StaticMolecule mcs = null;
        try {
            initMCS();
            mcsSearch.setMolecules(m1, m2);
            if ( mcsSearch.findFirst() ) {
                mcs = mcsSearch.getResultAsStaticMolecule();
                mcsOK++;
            }
            long t1 = System.currentTimeMillis();
            updateTimeStatistics(MCS_TIME, t0, t1);
            mcsCalls++;        
        }
        catch(ArrayIndexOutOfBoundsException ex) {
            ex.printStackTrace();
                System.out.println(m1.toMolecule().toFormat("smiles"));
        }
        catch(Exception e) {
            // Returning null makes merge() drop the pair and carry on with the next one.
            System.err.println("Something went wrong... Ignored, clustering continued.");
            e.printStackTrace();
            return null;
        }
        return mcs;
    }


    /**
     * Creates the cluster molecule corresponding the MCS of two
     * substructures.
     *
     */
    private MBaseNode createCluster(StaticMolecule mcs) {

        MBaseNode newCluster = new SimpleMoleculeNode( mcs );
        // The ID property and the node ID get the same value, and that ID is consumed here.
        mcs.properties().setString("ID", Integer.toString(nextClusterId));
        newCluster.setID(nextClusterId++);

        return newCluster;
    }


    /**
     * From a newly created cluster, detect which of the other openedNodes
     * should also be adjacent to it (added to the cluster).
     *
     * @param cluster The cluster concerned
     * @param mcs The MCS defining the cluster
     * @param mcsCF The fingerprint of the MCS
     *
     */
    private void expandCluster(MBaseNode cluster,
                               StaticMolecule mcs,
                               ChemicalFingerprint mcsCF) {

        int delSkippedCount = 0;
        int cfpSkippedCount = 0;
        int sssc = 0, sssh = 0;
        // Counting starts at the two merged molecules, so the average cluster size is never below
        // 2 from this source.
        int elementCount = 2;  // mcs has the two component clusters as members...
        MBaseNode n;

        long t0 = System.currentTimeMillis();
        for(int i=0;i<openedNodes.size(); i++) {
            // Deleted entries already belong to a cluster on this level.
            if ( simMatr.isDeleted(i) )
                delSkippedCount++;
            else {
                ChemicalFingerprint cfi = cfps[i];
                // The fingerprint subset test is a cheap prefilter. The substructure search only
                // runs for molecules that pass it.
                if ( !mcsCF.isSubSetOf(cfi) )
                    cfpSkippedCount++;
                else {
                    n = (MBaseNode)openedNodes.get(i);
                    StaticMolecule m = (StaticMolecule)n.getContent();
                    ssSearch.setMolecules( mcs, m );
                    boolean sssfound = ssSearch.findFirst();
                    sssCalls++;
                    sssc++;
                    if ( sssfound ) {
                        clusters.addNode(cluster, n);
                        openedNodesCount--;
                        // Once absorbed, a molecule leaves the matrix, so it is never paired again
                        // on this level and is not carried up as a survivor.
                        simMatr.deleteItem(i);
                        sssOK++;
                        sssh++;  
                        elementCount++;
                    }
                }
            }
        }
        synchronized(avgClusterSize) {
            // Running average with integer division. For example, a previous value of 2 and a
            // cluster of 5 members gives (2+5)/2 = 3.
            avgClusterSize[0] = (avgClusterSize[0] + elementCount) / 2;
        }
        long t1 = System.currentTimeMillis();
        updateTimeStatistics(SSS_TIME, t0, t1);
    }


    /**
     * Updates content of the similarity matrix by inspecting the
     * current state of _openedNodes_.
     *
     * @throws MDGeneratorException
     *
     */
    private void initSimilars() throws MDGeneratorException{
        long t0 = System.currentTimeMillis();
        simMatr.clear();
        for(int i=0;i<openedNodes.size();i++) {
            MBaseNode n = (MBaseNode)openedNodes.get(i);
            simMatr.addMolecule( (StaticMolecule)n.getContent(), cfps[i]);  // heap exception is caught by the caller.
        }
        long t1 = System.currentTimeMillis();
        updateTimeStatistics(SIMILARITY_CALC_TIME, t0, t1);
    }


    /**
     * Updates unit time data for diagnostics.
     *
     * @param which one of SIMILARITY_CALC_TIME, 
     *                   SIMILARITY_SEARCH_TIME,
     *                   MCS_TIME,
     *                   SSS_TIME
     * @param start Start time
     * @param stop  Stop time
     *
     */
    private void updateTimeStatistics(int which, long start, long stop) {
        timeTotal[which] += (stop - start);
        // timeTotal accumulates for the whole run, shown in getDiagnosticMessage. timeStat only
        // covers the calls since the last unit-time update.
        timeStat[which]  += (stop - start);
        if ( ++samplingCount[which] == samplingFreq[which] ) {
            synchronized(unitTime) {
                // Halves the gap between the old estimate and the new sample mean. For example,
                // 300 ms with 20000 ms spent over 50 calls gives (300 + 400)/2 = 350.
                unitTime[which] =
                    (int)(unitTime[which] + timeStat[which]/samplingFreq[which])/2;
                // Times are in whole milliseconds, so an estimate under 10 ms is imprecise.
                // Doubling the sampling frequency averages over more calls before the next update.
                if ( unitTime[which] < 10 )
                    samplingFreq[which] *= 2;
                timeStat[which] = 0;
                samplingCount[which] = 0;
            }
        }
    }

    
    
    /**
     * Creates a dump of the engine's state.
     *
     */
    void dump() {
        System.out.println("==== dump ====");
        System.out.println(new StringBuffer()
            .append("clustercount: ")
            .append(clusterCount)
            .toString());
        System.out.println(new StringBuffer()
            .append("nodecount: ")
            .append(nodeCount)
            .toString());
        System.out.println(new StringBuffer()
            .append("clusters: ")
            .append(clusters)
            .toString());
        System.out.println(new StringBuffer()
            .append("openednodes: ")
            .append(openedNodes)
            .toString());
        System.out.println(new StringBuffer()
            .append("newnodes")
            .append(newNodes)
            .toString());
        System.out.println("");
        System.out.println(new StringBuffer()
            .append("levelCount: ")
            .append(levelCount)
            .toString());
        System.out.println(new StringBuffer()
            .append("nextClusterId: ")
            .append(nextClusterId)
            .toString());
            
        System.out.println("\n==== dump ====");
    }
}
