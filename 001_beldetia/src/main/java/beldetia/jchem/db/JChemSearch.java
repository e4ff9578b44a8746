package beldetia.jchem.db;

import beldetia.formats.MdlCompressor;
import beldetia.formats.MolImporter;
import beldetia.jep.ChemJEP;
import beldetia.jep.Evaluator;
import beldetia.jep.context.MolContext;
import beldetia.reaction.Standardizer;
import beldetia.sss.screen.CombinedFingerprint;
import beldetia.sss.screen.Similarity;
import beldetia.sss.search.MolSearch;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.StandardizedMolSearch;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.DatabaseTools;
import beldetia.util.MolHandler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Searches a structure table for a query structure.
 * <p>
 * Search types: 1 substructure search that is not a subgraph search (whole fragments), 2
 * substructure, 3 similarity, 4 exact, 5 perfect (also the duplicate search of the table
 * updates), 6 superstructure, 7 exact fragment.
 * <p>
 * A search runs in two steps. Screening reads the fingerprint columns of the rows
 * (<code>cd_fp1</code>...) and drops those that cannot be hits: in similarity search a row is a
 * hit when 1 - Tanimoto of the fingerprints is at most the dissimilarity threshold; in the other
 * searches the structural key columns of a query must be set in the row (in superstructure search
 * the row's keys in the query), and in exact and exact fragment searches also the path
 * fingerprint of the query, when it has no query features (substructure search does not screen
 * by the path fingerprint: there an uncharged query atom may match a charged atom and a chain
 * bond a ring bond, which set other bits). The rows left
 * are compared atom by atom, after the table's standardization, and an expression filter (in
 * <code>beldetia.jep</code> terms without query, the search filter variables with one) must
 * pass. Hits are given in increasing <code>cd_id</code> order.
 * <p>
 * The duplicate search of the table updates (type 5 with a hash code given by the caller) uses
 * the <code>cd_hash</code> column instead: a candidate whose stored SMILES equals the query's is
 * a hit at once, the others are compared atom by atom.
 * <p>
 * Without a valid registration code a database allows one search a minute (others as their
 * code's category gives); the duplicate search of the updates and the cartridge's searches do
 * not count.
 */
public class JChemSearch {

    /** The duplicate search type. */
    private static final int DUPLICATE = 5;
    private static final int SIMILARITY = 3;
    private static final int SUPERSTRUCTURE = 6;

    /** Candidates read from the table at a time. */
    private static final int BATCH = 200;

    /** Start times of the counted searches of the last minute, per database URL. */
    private static final java.util.Map SEARCH_TIMES = new java.util.HashMap();

    private ConnectionHandler conh;
    private String tableName;
    /** The table as its properties name it (with its schema). */
    private String table;
    private final boolean indexTable;
    private int searchType = 2;
    private int resultTableMode = 0;
    private int maxResultCount = 0;
    private long maxTime = 0;
    private boolean standardizationDisabled = false;
    private boolean usePreparedStatements = false;

    private Molecule query;
    private String queryString;
    private int queryMode = 0;
    private Integer hashCode;
    private String smiles;

    private float dissimilarityThreshold = 0.3f;
    private int absoluteStereo = 0;
    private final int[] options = new int[16];
    private boolean exactQueryAtomMatching = false;
    private boolean exactStereoMatching = false;
    private boolean stereoSearch = true;
    private int hCountMatching = 0;
    private int doubleBondStereoMode = 1;
    private String filter;
    private String filterConfigFileName;
    private String filterQuery;
    private int[] filterIDNotList;
    private String matchCountOp;
    private boolean matchCountBetween = false;
    private int matchCountLo, matchCountHi;
    private boolean matchCountLoIncluded, matchCountHiIncluded;
    private boolean returnsNonHits = false;
    private boolean infoToStdError = false;
    private long minNonCachedMemory = 0;
    private int threads = 1;

    private PreparedStatement candidateStatement;
    private Standardizer standardizer;
    private boolean standardizerRead = false;
    private final List results = new ArrayList();
    private boolean maxResultCountReached, maxTimeReached;
    private long searchTime, screeningTime;
    private int screenedCount;

    /** Creates a search of a structure table. */
    public JChemSearch() {
        indexTable = false;
    }

    /**
     * Creates a search of an index table of the cartridge, made for a column of a table.
     *
     * @param tableName the indexed table (schema qualified)
     * @param column the indexed column
     */
    public JChemSearch(String tableName, String column) {
        indexTable = true;
    }

    /** Sets the database connection. */
    public void setConnectionHandler(ConnectionHandler conh) {
        this.conh = conh;
        closeStatement();
    }

    /** Sets the structure table to search. */
    public void setStructureTable(String tableName) {
        this.tableName = tableName;
        this.table = null;
        standardizerRead = false;
        closeStatement();
    }

    /** Gives the structure table searched. */
    public String getStructureTable() {
        return tableName;
    }

    /** Sets the search type (see the class description). */
    public void setSearchType(int type) {
        this.searchType = type;
    }

    public int getSearchType() {
        return searchType;
    }

    /**
     * Asks {@link #run()} to return only when the search is over. This search always runs in
     * the calling thread, so it always does.
     */
    public void setWaitingForResult(boolean waiting) {
    }

    /**
     * Sets where the hits go. Only mode 0 is made: the hits are kept in memory and read with
     * {@link #getResult(int)} or {@link #getResults()}; another mode fails at {@link #run()}.
     */
    public void setResultTableMode(int mode) {
        resultTableMode = mode;
    }

    /** Sets the largest number of hits collected; 0 or less means no limit. */
    public void setMaxResultCount(int count) {
        this.maxResultCount = count;
    }

    /** Sets the longest time of a search in milliseconds; 0 or less means no limit. */
    public void setMaxTime(long millis) {
        this.maxTime = millis;
    }

    /**
     * If true, the stored structures are compared as they are read, without the table's
     * standardization (nor is the query standardized).
     */
    public void setStandardizationDisabled(boolean disabled) {
        this.standardizationDisabled = disabled;
    }

    /** If true, the candidate query of the duplicate search is prepared once and reused. */
    public void setUsePreparedStatements(boolean use) {
        this.usePreparedStatements = use;
        if (!use) {
            closeStatement();
        }
    }

    /** Sets the query structure. */
    public void setQueryStructure(Molecule mol) {
        this.query = mol;
        this.queryString = null;
    }

    /** Sets the query structure in any format; it is read when the search runs. */
    public void setQueryStructure(String structure) {
        this.query = null;
        this.queryString = structure;
    }

    /**
     * Sets how a query given as a string is read: 0 as a query (SMARTS in query mode), 1 always
     * as a plain molecule (SMILES), 2 as a reaction.
     */
    public void setQueryMode(int mode) {
        this.queryMode = mode;
    }

    public int getQueryMode() {
        return queryMode;
    }

    /** Sets the hash code of the query, as the table stores it in <code>cd_hash</code>. */
    public void setPreCalculatedHashCode(int hash) {
        this.hashCode = Integer.valueOf(hash);
    }

    /**
     * Sets the SMILES of the query, as the table stores it in <code>cd_smiles</code>; null if
     * the query has none.
     */
    public void setPreCalculatedSmiles(String smiles) {
        this.smiles = smiles;
    }

    /** Sets the largest dissimilarity (1 - Tanimoto) of a similarity hit. */
    public void setDissimilarityThreshold(float threshold) {
        this.dissimilarityThreshold = threshold;
    }

    public float getDissimilarityThreshold() {
        return dissimilarityThreshold;
    }

    /**
     * Sets the dissimilarity metric of the similarity search; only Tanimoto is made.
     *
     * @throws IllegalArgumentException for another metric
     */
    public void setDissimilarityMetric(String metric) {
        if (!"tanimoto".equalsIgnoreCase(metric.trim())) {
            throw new IllegalArgumentException("Unknown dissimilarity metric: " + metric);
        }
    }

    /**
     * Sets how stereo centres are read: 0 as the table's setting, 1 absolute only with the
     * chiral flag, 2 always absolute.
     */
    public void setAbsoluteStereo(int mode) {
        this.absoluteStereo = mode;
    }

    /** Sets a search option of {@link MolSearch#setOption(int, int)}. */
    public void setOption(int id, int value) {
        options[id] = value;
    }

    public int getOption(int id) {
        return options[id];
    }

    /** Sets the vague bond level (option 9). */
    public void setVagueBondLevel(int level) {
        options[9] = level;
    }

    /** Switches tautomer search (option 3) on or off. */
    public void setTautomerSearch(boolean tautomer) {
        options[3] = tautomer ? 1 : 0;
    }

    public void setExactChargeMatching(boolean exact) {
        options[5] = exact ? 1 : 0;
    }

    public void setExactIsotopeMatching(boolean exact) {
        options[4] = exact ? 1 : 0;
    }

    public void setExactRadicalMatching(boolean exact) {
        options[7] = exact ? 1 : 0;
    }

    public void setExactQueryAtomMatching(boolean exact) {
        exactQueryAtomMatching = exact;
    }

    public void setExactStereoMatching(boolean exact) {
        exactStereoMatching = exact;
    }

    public void setStereoSearch(boolean stereo) {
        stereoSearch = stereo;
    }

    public void setHCountMatching(int mode) {
        hCountMatching = mode;
    }

    public void setDoubleBondStereoMatchingMode(int mode) {
        doubleBondStereoMode = mode;
    }

    /** Sets the filter expression that hits must pass, or null for none. */
    public void setFilter(String expression) {
        this.filter = expression;
    }

    /** Sets the filter configuration file read before the filter expression. */
    public void setFilterConfigFileName(String fileName) {
        this.filterConfigFileName = fileName;
    }

    /** Sets an SQL query giving the <code>cd_id</code> values that may be hits, or null. */
    public void setFilterQuery(String sql) {
        this.filterQuery = sql;
    }

    public String getFilterQuery() {
        return filterQuery;
    }

    /** Sets the <code>cd_id</code> values that are never hits, or null. */
    public void setFilterIDNotList(int[] ids) {
        this.filterIDNotList = ids;
    }

    /** Hits must match the query a number of times between two bounds. */
    public void setMatchCountBetween(int lo, boolean loIncluded, int hi, boolean hiIncluded) {
        matchCountOp = null;
        matchCountLo = lo;
        matchCountLoIncluded = loIncluded;
        matchCountHi = hi;
        matchCountHiIncluded = hiIncluded;
        matchCountBetween = true;
    }

    /** Hits must match the query a number of times in a relation ("&lt;", "=", ...) to n. */
    public void setMatchCountInRelation(String op, int n) {
        matchCountBetween = false;
        matchCountOp = op;
        matchCountLo = n;
    }

    /** If true, the rows that are not hits are returned instead of the hits. */
    public void setReturnsNonHits(boolean nonHits) {
        this.returnsNonHits = nonHits;
    }

    /** If true, the counts and times of each search are written to standard error. */
    public void setInfoToStdError(boolean info) {
        this.infoToStdError = info;
    }

    /**
     * Sets the memory in megabytes that must stay free: candidates are read in smaller batches
     * while less is free.
     */
    public void setMinNonCachedMemory(int megabytes) {
        this.minNonCachedMemory = megabytes * 1024L * 1024L;
    }

    /** Sets the number of threads comparing candidates atom by atom. */
    public void setNumberOfProcessingThreads(int n) {
        this.threads = Math.max(1, n);
    }

    /**
     * Runs the search; the hits are then read with {@link #getResultCount()} and
     * {@link #getResult(int)}, in increasing <code>cd_id</code> order.
     */
    public void run() throws Exception {
        results.clear();
        maxResultCountReached = false;
        maxTimeReached = false;
        screenedCount = 0;
        screeningTime = 0;
        long start = System.currentTimeMillis();
        try {
            if (conh == null || tableName == null) {
                throw new DatabaseSearchException("Connection and table must be set");
            }
            if (resultTableMode != 0) {
                throw new DatabaseSearchException("Result table mode " + resultTableMode
                        + " is not made; use 0");
            }
            if (table == null) {
                table = indexTable ? tableName
                        : TableInfo.getTableNameWithSchema(conh.getConnection(), tableName);
            }
            if (searchType == DUPLICATE && hashCode != null) {
                runDuplicate();
            } else {
                checkSearchFrequency();
                runSearch(start);
            }
        } finally {
            searchTime = System.currentTimeMillis() - start;
        }
        if (infoToStdError) {
            System.err.println("Table " + tableName + ": " + screenedCount
                    + " rows left by screening in " + screeningTime + " ms, "
                    + results.size() + " hits in " + searchTime + " ms.");
        }
    }

    /** The demo-mode limit: the searches of a minute that the registration code allows. */
    private void checkSearchFrequency() throws SQLException, DatabaseSearchException {
        if (indexTable || (searchType == DUPLICATE && standardizationDisabled)) {
            return;
        }
        int max = DatabaseOptions.getMaxSearchCountFromRegistrationCode(
                DatabaseOptions.getFromDatabase(conh).registrationCode);
        if (max == Integer.MAX_VALUE) {
            return;
        }
        String key = conh.getConnection().getMetaData().getURL();
        long now = System.currentTimeMillis();
        synchronized (SEARCH_TIMES) {
            List times = (List) SEARCH_TIMES.get(key);
            if (times == null) {
                times = new ArrayList();
                SEARCH_TIMES.put(key, times);
            }
            while (!times.isEmpty() && now - ((Long) times.get(0)).longValue() >= 60000) {
                times.remove(0);
            }
            if (times.size() >= max) {
                throw new MaxSearchFrequencyExceededException("Only " + max
                        + " search(es) a minute are allowed without a registration code"
                        + " of a higher category.");
            }
            times.add(Long.valueOf(now));
        }
    }

    private Molecule readQuery() throws Exception {
        if (query != null || queryString == null) {
            return query;
        }
        MolImporter mi = new MolImporter(new ByteArrayInputStream(queryString.getBytes("UTF-8")));
        mi.setQueryMode(searchType != DUPLICATE && searchType != SIMILARITY
                && options[3] != 1 && queryMode != 1);
        Molecule m = mi.read();
        if (m == null) {
            throw new DatabaseSearchException("No query structure in " + queryString);
        }
        return m;
    }

    private void runSearch(long start) throws Exception {
        Molecule q = readQuery();
        if (q == null && searchType == SIMILARITY) {
            throw new DatabaseSearchException("Similarity search needs a query structure");
        }
        Standardizer std = standardizationDisabled ? null : getStandardizer();
        int pathInts = FingerprintHandler.translateBitCountToIntCount(
                FingerprintHandler.getNumberOfBits(conh, table, indexTable));
        int keyInts = Math.max(0,
                FingerprintHandler.getNumberOfStructuralFPColumns(conh, table, indexTable));
        if (pathInts < 0) {
            throw new DatabaseSearchException("No fingerprint information for " + table);
        }

        // The query as the table's rows were fingerprinted (a plain molecule, standardized as
        // targets are), and as it is searched.
        int[][] qfp = null;
        boolean queryFeatures = true;
        Molecule searched = null;
        if (q != null) {
            Molecule fpMol = (Molecule) q.clone();
            if (!standardizationDisabled) {
                TableInfo.standardize(fpMol, std, true);
            }
            CombinedFingerprint cfp = new CombinedFingerprint(keyInts,
                    FingerprintHandler.getStructuralKeys(conh, table, indexTable), std,
                    pathInts,
                    FingerprintHandler.getNumberOfEdges(conh, table, indexTable),
                    FingerprintHandler.getNumberOfOnes(conh, table, indexTable),
                    new DatabaseProperties(conh).getTableType(table, indexTable)
                            == UpdateHandler.TABLE_TYPE_REACTIONS);
            qfp = cfp.getCombinedFingerprints(fpMol, null, false, false);
            queryFeatures = cfp.isRingInfoIncomplete();
            searched = (Molecule) q.clone();
            if (!standardizationDisabled) {
                TableInfo.standardize(searched, std, false);
            }
        }
        boolean pathScreen = q != null && !queryFeatures && options[3] != 1 && options[9] <= 1
                && options[5] != 2 && (searchType == 4 || searchType == 5 || searchType == 7);

        // Screening
        long screenStart = System.currentTimeMillis();
        HashSet excluded = new HashSet();
        if (filterIDNotList != null) {
            for (int i = 0; i < filterIDNotList.length; i++) {
                excluded.add(Integer.valueOf(filterIDNotList[i]));
            }
        }
        int nfp = pathInts + keyInts;
        StringBuffer sql = new StringBuffer("SELECT cd_id, cd_flags");
        for (int i = 1; i <= nfp; i++) {
            sql.append(", cd_fp").append(i);
        }
        sql.append(" FROM ").append(table);
        if (filterQuery != null && filterQuery.trim().length() > 0) {
            sql.append(" WHERE cd_id IN (").append(filterQuery).append(")");
        }
        sql.append(" ORDER BY cd_id");
        List candidates = new ArrayList();
        List screenedOut = new ArrayList();
        Connection con = conh.getConnection();
        PreparedStatement ps = con.prepareStatement(sql.toString());
        try {
            ResultSet rs = ps.executeQuery();
            try {
                int[] fp = new int[nfp];
                while (rs.next()) {
                    Integer id = Integer.valueOf(rs.getInt(1));
                    if (excluded.contains(id)) {
                        continue;
                    }
                    String flags = rs.getString(2);
                    for (int i = 0; i < nfp; i++) {
                        fp[i] = rs.getInt(3 + i);
                    }
                    int[] qrow = null;
                    if (qfp != null) {
                        boolean noRing = flags != null
                                && flags.indexOf(UpdateHandler.FLAG_NO_RING_INFO_IN_FP) >= 0;
                        qrow = qfp[noRing ? 0 : 1];
                    }
                    if (passesScreen(qrow, fp, pathInts, pathScreen)) {
                        candidates.add(id);
                    } else {
                        screenedOut.add(id);
                    }
                }
            } finally {
                rs.close();
            }
        } finally {
            ps.close();
        }
        screenedCount = candidates.size();
        screeningTime = System.currentTimeMillis() - screenStart;

        // Atom by atom
        List hits = new ArrayList();
        boolean atomByAtom = searchType != SIMILARITY || filter != null;
        if (!atomByAtom) {
            hits.addAll(candidates);
        } else {
            boolean absolute = absoluteStereo == 2
                    || (absoluteStereo == 0 && TableInfo.isAbsoluteStereo(conh, table, indexTable));
            ExecutorService pool = threads > 1 ? Executors.newFixedThreadPool(threads) : null;
            try {
                int next = 0;
                while (next < candidates.size()) {
                    if (maxTime > 0 && System.currentTimeMillis() - start > maxTime) {
                        maxTimeReached = true;
                        break;
                    }
                    int size = BATCH;
                    Runtime rt = Runtime.getRuntime();
                    long free = rt.maxMemory() - (rt.totalMemory() - rt.freeMemory());
                    while (size > 1 && minNonCachedMemory > 0 && free < minNonCachedMemory) {
                        size /= 2;
                        free *= 2;
                    }
                    List batch = candidates.subList(next, Math.min(candidates.size(), next + size));
                    next += batch.size();
                    List targets = readStructures(con, batch, std);
                    boolean[] match = compareAll(targets, searched, absolute, pool);
                    for (int i = 0; i < batch.size(); i++) {
                        if (match[i]) {
                            hits.add(batch.get(i));
                        } else {
                            screenedOut.add(batch.get(i));
                        }
                    }
                    if (!returnsNonHits && maxResultCount > 0 && hits.size() >= maxResultCount) {
                        break;
                    }
                }
            } finally {
                if (pool != null) {
                    pool.shutdown();
                }
            }
        }
        List found = hits;
        if (returnsNonHits) {
            found = screenedOut;
            java.util.Collections.sort(found);
        }
        if (maxResultCount > 0 && found.size() >= maxResultCount) {
            maxResultCountReached = true;
            found = found.subList(0, maxResultCount);
        }
        results.addAll(found);
    }

    /** Whether a row may be a hit by its fingerprint. */
    private boolean passesScreen(int[] q, int[] t, int pathInts, boolean pathScreen) {
        if (q == null) {
            return true;
        }
        if (searchType == SIMILARITY) {
            double dissim = 1 - Similarity.getTanimoto(
                    FingerprintHandler.getFingerprintInBytes(q),
                    FingerprintHandler.getFingerprintInBytes(t));
            return dissim <= dissimilarityThreshold;
        }
        for (int i = pathScreen ? 0 : pathInts; i < q.length; i++) {
            if (searchType == SUPERSTRUCTURE) {
                if (i >= pathInts && (t[i] & ~q[i]) != 0) {
                    return false;
                }
            } else if ((q[i] & ~t[i]) != 0) {
                return false;
            }
        }
        return true;
    }

    /** Reads and standardizes the structures of candidate rows, in the order of the ids. */
    private List readStructures(Connection con, List ids, Standardizer std) throws Exception {
        StringBuffer sql = new StringBuffer("SELECT cd_id, cd_structure FROM ")
                .append(table).append(" WHERE cd_id IN (");
        for (int i = 0; i < ids.size(); i++) {
            sql.append(i == 0 ? "?" : ", ?");
        }
        sql.append(")");
        java.util.Map byId = new java.util.HashMap();
        PreparedStatement ps = con.prepareStatement(sql.toString());
        try {
            for (int i = 0; i < ids.size(); i++) {
                ps.setInt(i + 1, ((Integer) ids.get(i)).intValue());
            }
            ResultSet rs = ps.executeQuery();
            try {
                while (rs.next()) {
                    byId.put(Integer.valueOf(rs.getInt(1)), DatabaseTools.readBytes(rs, 2));
                }
            } finally {
                rs.close();
            }
        } finally {
            ps.close();
        }
        List mols = new ArrayList();
        for (int i = 0; i < ids.size(); i++) {
            byte[] bytes = (byte[]) byId.get(ids.get(i));
            Molecule m = null;
            if (bytes != null && bytes.length > 0) {
                m = new MolHandler(MdlCompressor.convert(bytes, MdlCompressor.DECOMPRESS))
                        .getMolecule();
                if (!standardizationDisabled) {
                    TableInfo.standardize(m, std, true);
                }
            }
            mols.add(m);
        }
        return mols;
    }

    /** Compares the targets with the query (and the filter), in as many threads as set. */
    private boolean[] compareAll(final List targets, final Molecule q, final boolean absolute,
            ExecutorService pool) throws Exception {
        final boolean[] match = new boolean[targets.size()];
        int parts = pool == null ? 1 : Math.min(threads, targets.size());
        List futures = new ArrayList();
        for (int p = 0; p < parts; p++) {
            final int from = p * targets.size() / parts;
            final int to = (p + 1) * targets.size() / parts;
            java.util.concurrent.Callable job = new java.util.concurrent.Callable() {
                public Object call() throws Exception {
                    Matcher m = new Matcher(q, absolute);
                    for (int i = from; i < to; i++) {
                        Molecule t = (Molecule) targets.get(i);
                        match[i] = t != null && m.matches(t);
                    }
                    return null;
                }
            };
            if (pool == null) {
                job.call();
            } else {
                futures.add(pool.submit(job));
            }
        }
        for (int i = 0; i < futures.size(); i++) {
            try {
                ((Future) futures.get(i)).get();
            } catch (java.util.concurrent.ExecutionException e) {
                Throwable c = e.getCause();
                throw c instanceof Exception ? (Exception) c : e;
            }
        }
        return match;
    }

    /** The atom-by-atom comparison and the filter of one thread. */
    private final class Matcher {
        private final StandardizedMolSearch ms;
        private ChemJEP jep;
        private MolContext context;

        Matcher(Molecule q, boolean absolute) throws Exception {
            if (q == null || searchType == SIMILARITY) {
                ms = null;
                if (filter != null) {
                    jep = new Evaluator().compile(filter, MolContext.class);
                    context = new MolContext();
                }
                return;
            }
            ms = new StandardizedMolSearch();
            ms.setSearchType(searchType == 1 ? 2 : searchType);
            ms.setSubgraphSearch(searchType != 1);
            for (int i = 0; i < options.length; i++) {
                if (options[i] != 0) {
                    ms.setOption(i, options[i]);
                }
            }
            ms.setExactQueryAtomMatching(exactQueryAtomMatching);
            ms.setExactStereoMatching(exactStereoMatching);
            ms.setStereoSearch(stereoSearch);
            ms.setHCountMatching(hCountMatching);
            ms.setDoubleBondStereoMatchingMode(doubleBondStereoMode);
            ms.setQueryAbsoluteStereo(absolute);
            ms.setTargetAbsoluteStereo(absolute);
            if (filterConfigFileName != null) {
                ms.setFilterConfig(new File(filterConfigFileName));
            }
            if (filter != null) {
                ms.setFilter(filter);
            }
            ms.setQuery(q);
        }

        boolean matches(Molecule t) throws Exception {
            if (ms == null) {
                if (jep == null) {
                    return true;
                }
                context.setMolecule(t);
                return jep.evaluate_boolean(context);
            }
            ms.setTarget(t);
            if (matchCountBetween) {
                return ms.isMatchCountBetween(matchCountLo, matchCountLoIncluded,
                        matchCountHi, matchCountHiIncluded) && passesFilter();
            }
            if (matchCountOp != null) {
                return ms.isMatchCountInRelation(matchCountOp, matchCountLo) && passesFilter();
            }
            return ms.isMatching();
        }

        private boolean passesFilter() throws SearchException {
            return filter == null || ms.findAll() != null;
        }
    }

    /** The duplicate search of the table updates, on <code>cd_hash</code>. */
    private void runDuplicate() throws Exception {
        if (query == null) {
            throw new DatabaseSearchException("Connection, table and query must be set");
        }
        Connection con = conh.getConnection();
        String sql = "SELECT cd_id, cd_smiles, cd_structure FROM " + table
                + " WHERE cd_hash = ? ORDER BY cd_id";
        PreparedStatement ps = candidateStatement;
        if (ps == null) {
            ps = con.prepareStatement(sql);
        }
        try {
            ps.setInt(1, hashCode.intValue());
            ResultSet rs = ps.executeQuery();
            try {
                MolSearch ms = null;
                while (rs.next()
                        && (maxResultCount <= 0 || results.size() < maxResultCount)) {
                    int id = rs.getInt(1);
                    String storedSmiles = rs.getString(2);
                    if (smiles != null && storedSmiles != null && smiles.equals(storedSmiles)) {
                        results.add(Integer.valueOf(id));
                        continue;
                    }
                    byte[] bytes = DatabaseTools.readBytes(rs, 3);
                    if (bytes == null || bytes.length == 0) {
                        continue;
                    }
                    Molecule target =
                            new MolHandler(MdlCompressor.convert(bytes, MdlCompressor.DECOMPRESS))
                                    .getMolecule();
                    if (!standardizationDisabled) {
                        TableInfo.standardize(target, getStandardizer(), true);
                    }
                    if (ms == null) {
                        ms = new MolSearch();
                        ms.setSearchType(DUPLICATE);
                        ms.setQuery(query);
                    }
                    ms.setTarget(target);
                    if (ms.isMatching()) {
                        results.add(Integer.valueOf(id));
                    }
                }
            } finally {
                rs.close();
            }
        } finally {
            if (usePreparedStatements) {
                candidateStatement = ps;
            } else {
                ps.close();
            }
        }
        maxResultCountReached = maxResultCount > 0 && results.size() >= maxResultCount;
    }

    /** Gives the number of hits of the last run. */
    public int getResultCount() {
        return results.size();
    }

    /** Gives the <code>cd_id</code> of a hit of the last run. */
    public int getResult(int index) {
        return ((Integer) results.get(index)).intValue();
    }

    /** Gives the <code>cd_id</code> values of the hits of the last run. */
    public int[] getResults() {
        int[] r = new int[results.size()];
        for (int i = 0; i < r.length; i++) {
            r[i] = getResult(i);
        }
        return r;
    }

    /** Whether the last run stopped at the largest number of hits. */
    public boolean isMaxResultCountReached() {
        return maxResultCountReached;
    }

    /** Whether the last run stopped at the longest search time. */
    public boolean isMaxTimeReached() {
        return maxTimeReached;
    }

    /** The time of the last run in milliseconds. */
    public long getSearchTime() {
        return searchTime;
    }

    /** The time of the screening of the last run in milliseconds. */
    public long getScreeningTime() {
        return screeningTime;
    }

    /** The number of rows left by the screening of the last run. */
    public int getScreenedCount() {
        return screenedCount;
    }

    /** Releases the statement kept for later runs. */
    public void close() {
        closeStatement();
    }

    private Standardizer getStandardizer() throws Exception {
        if (!standardizerRead) {
            standardizer = TableInfo.getStandardizer(conh, table, indexTable);
            standardizerRead = true;
        }
        return standardizer;
    }

    private void closeStatement() {
        if (candidateStatement != null) {
            try {
                candidateStatement.close();
            } catch (SQLException e) {
                // the statement is dropped either way
            }
            candidateStatement = null;
        }
    }
}
