package beldetia.sss.search;

import beldetia.reaction.Standardizer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

/**
 * Atom-by-atom structure search of a query in a target molecule (backtracking over candidate
 * atom pairs, grown along the bonds of the query).
 * <p>
 * Search types: 2 substructure (default), 3 similarity (done on fingerprints, not here),
 * 4 exact, 5 perfect (exact, with every atom property and stereo compared), 6 superstructure
 * (the target in the query), 7 exact fragment (each query fragment is a whole target fragment).
 * <p>
 * A hit is an array indexed by query atom holding the matched target atom, -1 for a query atom
 * without a target atom (an R atom when R nodes are not included, or an explicit query
 * hydrogen matched by an implicit one). In superstructure search the roles swap: the hit is
 * indexed by target atom and holds query atoms. Unless the search is order sensitive, hits that
 * cover the same target atoms are returned once.
 * <p>
 * Options of {@link #setOption(int, int)}: 0 keep query order (1); 3 tautomer search (1: bonds
 * between atoms that can take part in a hydrogen shift match in any order but triple, and
 * hydrogen counts of such atoms are compared only in total); 4 isotope, 5 charge,
 * 7 radical matching (0 default, 1 exact, 2 ignore; by default a query atom without charge,
 * isotope or radical matches any); 6 valence matching (0 default, 1 ignore); 9 vague bond level
 * (0 single and double bonds of five-membered rings match aromatic ones, 1 off, 2 in any ring,
 * 3 everywhere, 4 any bond type matches any). Other option ids are kept without effect on the
 * atom-by-atom search.
 */
public class MolSearch {

    private static final int PARITY_ODD = 16, PARITY_EVEN = 32;

    private Molecule query, target;
    private Molecule stdQuery, stdTarget;
    private SearchGraph qGraph, tGraph;
    private int[] excluded;
    private int searchType = 2;
    private final int[] options = new int[16];
    private boolean exactQueryAtomMatching = false;
    private boolean exactStereo = false;
    private boolean stereoSearch = true;
    private boolean queryAbsStereo = true, targetAbsStereo = true;
    private int hCountMatching = 0;
    private int doubleBondStereoMode = 1;
    private boolean orderSensitive = false;
    private boolean hitIncludesRNodes = false;
    private boolean subgraphSearch = true;
    private Standardizer standardizer;
    private boolean standardizeQuery, standardizeTarget;
    /** Without a standardizer set, Kekule rings are aromatized (on copies) before searching. */
    private boolean aromatizeByDefault = true;
    /** Explicit hydrogens stay nodes of the graphs (R-group decomposition). */
    boolean keepHydrogens = false;

    private Matcher matcher;

    public MolSearch() {
    }

    // ---- settings ----

    /**
     * Sets the query structure and restarts the search.
     */
    public void setQuery(Molecule q) {
        query = q;
        stdQuery = null;
        qGraph = null;
        matcher = null;
    }

    /**
     * Sets the target structure and restarts the search.
     */
    public void setTarget(Molecule t) {
        setTarget(t, null);
    }

    /**
     * Sets the target structure with target atoms that no hit may contain, and restarts the
     * search.
     *
     * @param t the target
     * @param excludedAtoms indices of target atoms left out of hits, or null
     */
    public void setTarget(Molecule t, int[] excludedAtoms) {
        target = t;
        stdTarget = null;
        tGraph = null;
        excluded = excludedAtoms;
        matcher = null;
    }

    /**
     * @param type 2 substructure, 3 similarity, 4 exact, 5 perfect, 6 superstructure,
     *        7 exact fragment
     */
    public void setSearchType(int type) {
        searchType = type;
        matcher = null;
    }

    public int getSearchType() {
        return searchType;
    }

    /**
     * Sets a search option (see the class description).
     */
    public void setOption(int id, int value) {
        if (id >= 0 && id < options.length) {
            options[id] = value;
        }
        matcher = null;
    }

    public void setExactChargeMatching(boolean exact) {
        setOption(5, exact ? 1 : 0);
    }

    public void setExactIsotopeMatching(boolean exact) {
        setOption(4, exact ? 1 : 0);
    }

    public void setExactRadicalMatching(boolean exact) {
        setOption(7, exact ? 1 : 0);
    }

    /**
     * With exact query atom matching a query atom (atom list, NOT list, any atom, hetero atom)
     * in the target matches only the same query atom of the query.
     */
    public void setExactQueryAtomMatching(boolean exact) {
        exactQueryAtomMatching = exact;
        matcher = null;
    }

    /**
     * With exact stereo matching a stereocentre of the target needs a stereocentre of the query.
     */
    public void setExactStereoMatching(boolean exact) {
        exactStereo = exact;
        matcher = null;
    }

    /**
     * Switches the comparison of tetrahedral and double bond stereo on or off (on by default).
     */
    public void setStereoSearch(boolean stereo) {
        stereoSearch = stereo;
        matcher = null;
    }

    /**
     * @param mode 0 every query double bond with cis/trans stereo is checked, 1 only those marked
     *        with stereo care, 2 none
     */
    public void setDoubleBondStereoMatchingMode(int mode) {
        doubleBondStereoMode = mode;
        matcher = null;
    }

    /**
     * How the hydrogen count query property (H) of query atoms is read: 0 automatic (equal for
     * SMILES and SMARTS queries, otherwise at least), 1 equal, 2 at least that many beyond the
     * explicit hydrogens of the query atom (H0: none beyond them).
     */
    public void setHCountMatching(int mode) {
        hCountMatching = mode;
        matcher = null;
    }

    /**
     * Whether every stereocentre of the query is absolute; if not, a query without the chiral
     * flag matches the target's configuration or its mirror image.
     */
    public void setQueryAbsoluteStereo(boolean abs) {
        queryAbsStereo = abs;
        matcher = null;
    }

    /**
     * As {@link #setQueryAbsoluteStereo(boolean)}, for the target.
     */
    public void setTargetAbsoluteStereo(boolean abs) {
        targetAbsStereo = abs;
        matcher = null;
    }

    /**
     * Order sensitive search returns every mapping, also those that cover the same target atoms.
     */
    public void setOrderSensitiveSearch(boolean sensitive) {
        orderSensitive = sensitive;
        matcher = null;
    }

    /**
     * Whether hits give the target atoms matched by the R atoms of the query (otherwise -1).
     */
    public void setHitIncludesRNodes(boolean include) {
        hitIncludesRNodes = include;
        matcher = null;
    }

    /**
     * A substructure search that is not a subgraph search matches whole target fragments only,
     * as the exact fragment search does.
     */
    public void setSubgraphSearch(boolean subgraph) {
        subgraphSearch = subgraph;
        matcher = null;
    }

    /**
     * Sets the standardizer applied to copies of the query and the target before searching, or
     * null for none. Hit indices then refer to the standardized target. Until this is called,
     * copies of a query or target with a double bond in a ring are aromatized; a null standardizer
     * switches that off as well.
     *
     * @param std the standardizer, or null
     * @param stdQuery whether the query is standardized
     * @param stdTarget whether the target is standardized
     */
    public void setStandardizer(Standardizer std, boolean stdQuery, boolean stdTarget) {
        standardizer = std;
        aromatizeByDefault = false;
        standardizeQuery = stdQuery;
        standardizeTarget = stdTarget;
        this.stdQuery = null;
        this.stdTarget = null;
        qGraph = null;
        tGraph = null;
        matcher = null;
    }

    // ---- search ----

    /**
     * Restarts the search and returns the first hit.
     *
     * @return the hit, or null if there is none
     */
    public int[] findFirst() throws SearchException {
        matcher = null;
        return findNext();
    }

    /**
     * Returns the next hit; starts the search if it was not started since the last change.
     *
     * @return the hit, or null if there are no more
     */
    public int[] findNext() throws SearchException {
        if (matcher == null) {
            matcher = newMatcher();
        }
        return matcher.next();
    }

    /**
     * Returns every hit.
     *
     * @return the hits, or null if there is none
     */
    public int[][] findAll() throws SearchException {
        Matcher m = newMatcher();
        ArrayList<int[]> hits = new ArrayList<int[]>();
        int[] h;
        while ((h = m.next()) != null) {
            hits.add(h);
        }
        return hits.isEmpty() ? null : hits.toArray(new int[hits.size()][]);
    }

    /**
     * Whether the query matches the target.
     */
    public boolean isMatching() throws SearchException {
        return newMatcher().next() != null;
    }

    /**
     * The number of hits.
     */
    public int getMatchCount() throws SearchException {
        return countHits(Integer.MAX_VALUE);
    }

    /**
     * Compares the number of hits with a number.
     *
     * @param op one of "&lt;", "&lt;=", "=", "==", "!=", "&gt;=", "&gt;"
     * @param n the number
     */
    public boolean isMatchCountInRelation(String op, int n) throws SearchException {
        // Counting stops as soon as the answer is known.
        int c = countHits(n == Integer.MAX_VALUE ? n : n + 1);
        if ("<".equals(op)) {
            return c < n;
        } else if ("<=".equals(op)) {
            return c <= n;
        } else if ("=".equals(op) || "==".equals(op)) {
            return c == n;
        } else if ("!=".equals(op) || "<>".equals(op)) {
            return c != n;
        } else if (">=".equals(op)) {
            return c >= n;
        } else if (">".equals(op)) {
            return c > n;
        }
        throw new IllegalArgumentException("Unknown relation: " + op);
    }

    /**
     * Whether the number of hits lies between two bounds.
     *
     * @param lo the lower bound
     * @param loIncluded whether the lower bound itself passes
     * @param hi the upper bound
     * @param hiIncluded whether the upper bound itself passes
     */
    public boolean isMatchCountBetween(int lo, boolean loIncluded, int hi, boolean hiIncluded)
            throws SearchException {
        int c = countHits(hi == Integer.MAX_VALUE ? hi : hi + 1);
        return (loIncluded ? c >= lo : c > lo) && (hiIncluded ? c <= hi : c < hi);
    }

    private int countHits(int max) throws SearchException {
        Matcher m = newMatcher();
        int c = 0;
        while (c < max && m.next() != null) {
            c++;
        }
        return c;
    }

    // ---- preparation ----

    private Matcher newMatcher() throws SearchException {
        if (searchType == 3) {
            throw new SearchException("Similarity search is done on fingerprints, not atom by atom.");
        }
        if (query == null || target == null) {
            throw new SearchException(query == null ? "No query set." : "No target set.");
        }
        if (standardizer != null && standardizeQuery && stdQuery == null) {
            stdQuery = (Molecule) query.clone();
            standardizer.standardize(stdQuery);
            qGraph = null;
        }
        if (standardizer != null && standardizeTarget && stdTarget == null) {
            stdTarget = (Molecule) target.clone();
            standardizer.standardize(stdTarget);
            tGraph = null;
        }
        if (qGraph == null) {
            qGraph = new SearchGraph(queryMol(), !keepHydrogens);
            if (aromatizeByDefault && stdQuery == null && hasRingDoubleBond(qGraph)) {
                stdQuery = (Molecule) query.clone();
                stdQuery.aromatize();
                qGraph = new SearchGraph(stdQuery, !keepHydrogens);
            }
        }
        if (tGraph == null) {
            tGraph = new SearchGraph(targetMol(), !keepHydrogens);
            if (aromatizeByDefault && stdTarget == null && hasRingDoubleBond(tGraph)) {
                stdTarget = (Molecule) target.clone();
                stdTarget.aromatize();
                tGraph = new SearchGraph(stdTarget, !keepHydrogens);
            }
        }
        return new Matcher();
    }

    private static boolean hasRingDoubleBond(SearchGraph g) {
        for (int v = 0; v < g.n; v++) {
            for (int k = 0; k < g.nbr[v].length; k++) {
                if ((g.bflags[v][k] & 7) == 2 && g.ringSize(v, k) > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The target as searched (standardized when a standardizer applies to it).
     */
    Molecule searchedTarget() {
        return targetMol();
    }

    private Molecule queryMol() {
        return stdQuery != null ? stdQuery : query;
    }

    private Molecule targetMol() {
        return stdTarget != null ? stdTarget : target;
    }

    /**
     * The matcher of one enumeration: pattern P is mapped into host H (P is the query, or the
     * target in superstructure search).
     */
    private final class Matcher {
        final boolean superSearch = searchType == 6;
        final SearchGraph p = superSearch ? tGraph : qGraph;
        final SearchGraph h = superSearch ? qGraph : tGraph;
        final Molecule pMol = superSearch ? targetMol() : queryMol();
        final Molecule hMol = superSearch ? queryMol() : targetMol();
        /** Exact comparison of atoms and whole-molecule mapping. */
        final boolean exact = searchType == 4 || searchType == 5;
        final boolean perfect = searchType == 5;
        /** Every matched target atom keeps all its bonds inside the hit. */
        final boolean whole = exact || searchType == 7 || (searchType == 2 && !subgraphSearch);
        final int n = p.n;
        final int[] order = new int[n];
        final int[] parent = new int[n];
        final int[] core = new int[n];
        final int[] rcore = new int[h.n];
        final boolean[] banned = new boolean[h.n];
        final int[] cursor = new int[n];
        final int hMode;
        final SmartsAtom[] smarts, hSmarts;
        /**
         * Tautomer search: atoms that can take part in a hydrogen shift (N, O, S, Se, and atoms
         * with a double or aromatic bond). Bonds between two such atoms match in any order but
         * triple, their hydrogen counts are not compared atom by atom, and exact searches compare
         * the total hydrogen count instead.
         */
        final boolean tautomer = options[3] == 1;
        final boolean[] pMobile, hMobile;
        final HashSet<String> seen = new HashSet<String>();
        final int[] pPar = new int[p.n], hPar = new int[h.n];
        int depth = -1;
        boolean done = false;

        Matcher() throws SearchException {
            smarts = SmartsAtom.parseAll(p);
            hSmarts = superSearch ? SmartsAtom.parseAll(h) : null;
            pMobile = tautomer ? mobile(p) : null;
            hMobile = tautomer ? mobile(h) : null;
            Arrays.fill(core, -1);
            Arrays.fill(rcore, -1);
            Arrays.fill(pPar, -1);
            Arrays.fill(hPar, -1);
            if (excluded != null && !superSearch) {
                for (int a : excluded) {
                    if (a >= 0 && a < h.node.length && h.node[a] >= 0) {
                        banned[h.node[a]] = true;
                    }
                }
            }
            int hm = hCountMatching;
            if (hm == 0) {
                String fmt = queryMol().getInputFormat();
                hm = fmt != null && (fmt.toLowerCase().startsWith("smi")
                        || fmt.toLowerCase().startsWith("sma")
                        || fmt.toLowerCase().startsWith("cxs")) ? 1 : 2;
            }
            hMode = hm;
            if (n == 0 || n > h.n || (exact && (n != h.n || p.bondCount != h.bondCount))) {
                done = true;
            } else {
                makeOrder();
            }
        }

        /**
         * Orders the pattern nodes so that each one after the first of its fragment is bonded to
         * an earlier one; each fragment starts at its most selective atom unless the query order
         * is kept.
         */
        private void makeOrder() {
            boolean keep = options[0] == 1;
            boolean[] placed = new boolean[n];
            int k = 0;
            while (k < n) {
                int start = -1;
                for (int v = 0; v < n; v++) {
                    if (!placed[v] && (start < 0 || (!keep && rank(v) > rank(start)))) {
                        start = v;
                    }
                }
                int head = k;
                order[k] = start;
                parent[k++] = -1;
                placed[start] = true;
                while (head < k) {
                    int v = order[head++];
                    for (int w : p.nbr[v]) {
                        if (!placed[w]) {
                            placed[w] = true;
                            parent[k] = v;
                            order[k++] = w;
                        }
                    }
                }
            }
        }

        private int rank(int v) {
            int z = p.atno[v];
            int r = p.nbr[v].length;
            if (z == 6) {
                return r;
            }
            return z >= 110 || z == 0 ? r - 10 : r + 10;
        }

        /**
         * The next hit, or null.
         */
        int[] next() {
            while (!done) {
                if (!step()) {
                    done = true;
                    return null;
                }
                if (!complete()) {
                    continue;
                }
                if (!orderSensitive) {
                    // R atoms left out of hits are left out of the comparison as well.
                    int[] s = new int[n];
                    for (int i = 0; i < n; i++) {
                        boolean hidden = p.atno[i] == 115 && !superSearch && !hitIncludesRNodes;
                        s[i] = hidden ? -1 : core[i];
                    }
                    Arrays.sort(s);
                    if (!seen.add(Arrays.toString(s))) {
                        continue;
                    }
                }
                return hit();
            }
            return null;
        }

        /**
         * Advances to the next full mapping of the pattern.
         */
        private boolean step() {
            if (depth < 0) {
                depth = 0;
                cursor[0] = 0;
            } else {
                // Resume after the last full mapping.
                unmap(depth);
            }
            while (depth >= 0) {
                int v = order[depth];
                int w = nextCandidate(depth);
                if (w < 0) {
                    depth--;
                    if (depth >= 0) {
                        unmap(depth);
                    }
                    continue;
                }
                core[v] = w;
                rcore[w] = v;
                if (depth == n - 1) {
                    return true;
                }
                depth++;
                cursor[depth] = 0;
            }
            return false;
        }

        private void unmap(int d) {
            int v = order[d];
            if (core[v] >= 0) {
                rcore[core[v]] = -1;
                core[v] = -1;
            }
        }

        private int nextCandidate(int d) {
            int v = order[d];
            int par = parent[d];
            if (par >= 0) {
                int[] cand = h.nbr[core[par]];
                while (cursor[d] < cand.length) {
                    int w = cand[cursor[d]++];
                    if (feasible(v, w)) {
                        return w;
                    }
                }
            } else {
                while (cursor[d] < h.n) {
                    int w = cursor[d]++;
                    if (feasible(v, w)) {
                        return w;
                    }
                }
            }
            return -1;
        }

        private boolean feasible(int v, int w) {
            if (rcore[w] >= 0 || banned[w]) {
                return false;
            }
            int dv = p.nbr[v].length, dw = h.nbr[w].length;
            if (whole ? dv != dw : dv > dw) {
                return false;
            }
            if (!atomMatch(v, w)) {
                return false;
            }
            for (int k = 0; k < dv; k++) {
                int u = p.nbr[v][k];
                if (core[u] < 0) {
                    continue;
                }
                int j = h.pos(w, core[u]);
                if (j < 0 || !bondMatch(v, k, w, j)) {
                    return false;
                }
            }
            if (whole) {
                for (int j = 0; j < dw; j++) {
                    int x = rcore[h.nbr[w][j]];
                    if (x >= 0 && p.pos(v, x) < 0) {
                        return false;
                    }
                }
            }
            return true;
        }

        // ---- atoms ----

        private boolean atomMatch(int v, int w) {
            MolAtom qa = p.atoms[v];
            int qz = p.atno[v], tz = h.atno[w];
            if (qz == 115) {
                return true;
            }
            boolean exactProps = exact || searchType == 7 || (searchType == 2 && !subgraphSearch);
            if (superSearch && isQueryAtom(tz) && !isQueryAtom(qz)) {
                // Superstructure search: a query atom of the query is read against the target
                // atom.
                boolean ok = tz == 115 || (tz == 207 ? hSmarts[w].matches(p, v)
                        : elementMatch(h.atoms[w], tz, qz));
                return ok && propMatch(options[5], h.charge[w], p.charge[v], exactProps)
                        && propMatch(options[4], h.massno[w], p.massno[v], exactProps)
                        && propMatch(options[7], h.radical[w], p.radical[v], exactProps);
            }
            if (qz == 207 && tz != 207) {
                if (!smarts[v].matches(h, w)) {
                    return false;
                }
            } else if (qz == 207 || tz == 207) {
                String qs = qa.getQuerystr(), ts = h.atoms[w].getQuerystr();
                if (!(qz == tz && qs != null && qs.equals(ts))
                        && (qz != 112 || exact || exactQueryAtomMatching)) {
                    return false;
                }
            } else if (isQueryAtom(tz)) {
                if (exact || exactQueryAtomMatching || !(qz == 112 || (qz == 110 && tz == 110))) {
                    if (qz != tz || !sameList(qa.getList(), h.atoms[w].getList())) {
                        return false;
                    }
                } else if (qz == 110 && !subList(h.atoms[w].getList(), qa.getList())) {
                    return false;
                }
            } else if (!elementMatch(qa, qz, tz)) {
                return false;
            }
            if (!propMatch(options[5], p.charge[v], h.charge[w], exactProps)
                    || !propMatch(options[4], p.massno[v], h.massno[w], exactProps)
                    || !propMatch(options[7], p.radical[v], h.radical[w], exactProps)) {
                return false;
            }
            if (superSearch) {
                return true;
            }
            int ar = qa.getQueryAromaticity();
            if ((ar == 1 && h.aromatic[w]) || (ar == 2 && !h.aromatic[w])) {
                return false;
            }
            int th = h.hTotal[w];
            int qExplicit = p.hAtoms[v].length;
            if (th < qExplicit) {
                return false;
            }
            if (exactProps && !isQueryAtom(qz) && th != p.hTotal[v] && !(tautomer && hMobile[w])) {
                return false;
            }
            int hq = qa.getQPropAsInt("H");
            if (hq >= 0 && !(tautomer && hMobile[w])) {
                if (hMode == 1 ? th != hq : (hq == 0 ? th != qExplicit : th < hq + qExplicit)) {
                    return false;
                }
            }
            int x = qa.getQPropAsInt("X");
            if (x >= 0 && h.nbr[w].length + th != x) {
                return false;
            }
            int dq = qa.getQPropAsInt("D");
            if (dq >= 0 && h.nbr[w].length != dq) {
                return false;
            }
            int rb = qa.getQPropAsInt("rb");
            if (rb >= 0 && h.ringBondCount(w) != rb) {
                return false;
            }
            int val = qa.getValenceProp();
            if (val >= 0 && options[6] != 1 && (int) h.atoms[w].getValence() != val) {
                return false;
            }
            return true;
        }

        private boolean isQueryAtom(int z) {
            return z == 110 || z == 238 || z == 112 || z == 113 || z == 115 || z == 207;
        }

        private boolean elementMatch(MolAtom qa, int qz, int tz) {
            switch (qz) {
            case 110:
                return inList(tz, qa.getList());
            case 238:
                return !inList(tz, qa.getList());
            case 112:
                return true;
            case 113:
                return tz != 1 && tz != 6;
            default:
                return qz == tz;
            }
        }

        /**
         * Charge, isotope or radical: mode 0 default (a query value of 0 matches any, exact in
         * exact searches), 1 exact, 2 ignored.
         */
        private boolean propMatch(int mode, int q, int t, boolean exactProps) {
            if (mode == 2) {
                return true;
            }
            if (mode == 1 || exactProps) {
                return q == t;
            }
            return q == 0 || q == t;
        }

        // ---- bonds ----

        /**
         * Matches the k-th bond of pattern node v with the j-th bond of host node w.
         */
        private boolean bondMatch(int v, int k, int w, int j) {
            int qf = p.bflags[v][k];
            int tf = h.bflags[w][j];
            int qt = qf & 7, tt = tf & 7;
            if (superSearch && (tt == 0 || tt > 4)) {
                // Superstructure search: a query bond type of the query is read against the
                // target bond.
                int x = qt;
                qt = tt;
                tt = x;
            }
            int topo = qf & (SearchGraph.RING | SearchGraph.CHAIN);
            if (topo != 0 && !superSearch) {
                boolean ring = h.ringSize(w, j) > 0;
                if ((topo == SearchGraph.RING && !ring) || (topo == SearchGraph.CHAIN && ring)) {
                    return false;
                }
            }
            if (qt == tt) {
                return true;
            }
            if (perfect) {
                return false;
            }
            if (tautomer && qt >= 1 && qt <= 4 && tt >= 1 && tt <= 4 && qt != 3 && tt != 3
                    && ((pMobile[v] && pMobile[p.nbr[v][k]]) || (hMobile[w] && hMobile[h.nbr[w][j]]))) {
                return true;
            }
            int vague = options[9];
            if (vague == 4) {
                return true;
            }
            if (tt == 0 || tt > 4) {
                // A query bond type in the target matches only the same type.
                return false;
            }
            switch (qt) {
            case 0:
                return true;
            case 5:
                return tt == 1 || tt == 2;
            case 6:
                return tt == 1 || tt == 4;
            case 7:
                return tt == 2 || tt == 4;
            default:
                break;
            }
            boolean kekuleVsAromatic = (tt == 4 && (qt == 1 || qt == 2))
                    || (qt == 4 && (tt == 1 || tt == 2));
            if (!kekuleVsAromatic || vague == 1) {
                return false;
            }
            if (vague == 3) {
                return true;
            }
            int size = h.ringSize(w, j);
            return vague == 2 ? size > 0 : size == 5;
        }

        // ---- complete mapping ----

        private boolean complete() {
            if (tautomer && whole) {
                int ph = 0, hh = 0;
                for (int v = 0; v < n; v++) {
                    ph += p.hTotal[v];
                    hh += h.hTotal[core[v]];
                }
                if (ph != hh) {
                    return false;
                }
            }
            if (!stereoSearch && !perfect) {
                return true;
            }
            return tetrahedralMatch() && doubleBondMatch();
        }

        private boolean[] mobile(SearchGraph g) {
            boolean[] m = new boolean[g.n];
            for (int v = 0; v < g.n; v++) {
                int z = g.atno[v];
                m[v] = z == 7 || z == 8 || z == 16 || z == 34;
                for (int f : g.bflags[v]) {
                    int t = f & 7;
                    m[v] |= t == 2 || t == 4;
                }
            }
            return m;
        }

        /**
         * Compares the parities of mapped stereocentres. With relative stereo (no absolute
         * flag), the mirror image of every centre at once also matches.
         */
        private boolean tetrahedralMatch() {
            boolean relative = (!queryAbsStereo && !queryMol().isAbsStereo())
                    || (!targetAbsStereo && !targetMol().isAbsStereo());
            int same = 0, mirrored = 0;
            boolean exactSt = exactStereo || perfect;
            for (int v = 0; v < n; v++) {
                int qp = parity(pPar, pMol, p, v);
                if (qp == 0 && !exactSt) {
                    continue;
                }
                int tp = parity(hPar, hMol, h, core[v]);
                boolean qDef = qp == PARITY_ODD || qp == PARITY_EVEN;
                boolean tDef = tp == PARITY_ODD || tp == PARITY_EVEN;
                if (!qDef) {
                    if (exactSt && tDef) {
                        return false;
                    }
                    continue;
                }
                if (!tDef) {
                    return false;
                }
                int expected = mappedParity(v, qp);
                if (expected == 0) {
                    continue;
                }
                if (expected == tp) {
                    same++;
                } else {
                    mirrored++;
                }
            }
            return mirrored == 0 || (relative && same == 0);
        }

        /**
         * The parity of a node, computed once per enumeration.
         */
        private int parity(int[] cache, Molecule mol, SearchGraph g, int v) {
            if (cache[v] < 0) {
                cache[v] = mol.getParity(g.orig[v]);
            }
            return cache[v];
        }

        /**
         * The parity the host atom must have for the mapping of pattern atom v to keep its
         * configuration; 0 when it cannot be told (a neighbour outside the hit on both sides).
         */
        private int mappedParity(int v, int parity) {
            int w = core[v];
            int[] pn = sortedNeighbours(p, v);
            int[] hn = sortedNeighbours(h, w);
            if (pn.length != hn.length) {
                return 0;
            }
            // Images of the pattern neighbours in index order; one unmatched neighbour (a
            // hydrogen or a substituent outside the hit) takes the place of the last one.
            int[] img = new int[pn.length];
            int free = -1;
            boolean[] usedH = new boolean[hn.length];
            for (int i = 0; i < pn.length; i++) {
                int pv = pn[i] < 0 ? -1 : p.node[pn[i]];
                int hv = pv >= 0 ? core[pv] : -1;
                int at = -1;
                for (int j = 0; j < hn.length && hv >= 0; j++) {
                    if (hn[j] >= 0 && h.node[hn[j]] == hv) {
                        at = j;
                    }
                }
                if (at < 0) {
                    if (free >= 0) {
                        return 0;
                    }
                    free = i;
                } else {
                    usedH[at] = true;
                }
                img[i] = at;
            }
            if (free >= 0) {
                for (int j = 0; j < hn.length; j++) {
                    if (!usedH[j]) {
                        img[free] = j;
                    }
                }
            }
            int inversions = 0;
            for (int i = 0; i < img.length; i++) {
                for (int j = i + 1; j < img.length; j++) {
                    if (img[i] > img[j]) {
                        inversions++;
                    }
                }
            }
            if (inversions % 2 == 0) {
                return parity;
            }
            return parity == PARITY_ODD ? PARITY_EVEN : PARITY_ODD;
        }

        /**
         * Neighbour atom indices of node v in index order; an implicit hydrogen is -1 and comes
         * last. Folded hydrogens are listed by their atom index.
         */
        private int[] sortedNeighbours(SearchGraph g, int v) {
            int d = g.nbr[v].length + g.hAtoms[v].length;
            boolean implicitH = d == 3 && g.atoms[v].getImplicitHcount() > 0;
            int[] a = new int[implicitH ? 4 : d];
            int k = 0;
            for (int u : g.nbr[v]) {
                a[k++] = g.orig[u];
            }
            for (int x : g.hAtoms[v]) {
                a[k++] = x;
            }
            Arrays.sort(a, 0, k);
            if (implicitH) {
                a[3] = -1;
            }
            return a;
        }

        /**
         * Compares cis/trans of mapped double bonds, as the double bond stereo mode says.
         */
        private boolean doubleBondMatch() {
            int mode = perfect ? 0 : doubleBondStereoMode;
            if (mode == 2) {
                return true;
            }
            for (int v = 0; v < n; v++) {
                for (int k = 0; k < p.nbr[v].length; k++) {
                    int u = p.nbr[v][k];
                    int f = p.bflags[v][k];
                    if (u < v || (f & 7) != 2 || (mode == 1 && (f & 0x100) == 0
                            && (f & 0x60) != 0x20 && (f & 0x60) != 0x40)) {
                        continue;
                    }
                    int v1 = ligandOtherThan(p, v, u), u1 = ligandOtherThan(p, u, v);
                    if (v1 < 0 || u1 < 0) {
                        continue;
                    }
                    MolBond qb = pMol.getBond(p.bidx[v][k]);
                    int qs = pMol.getStereo2(qb, p.atoms[v1], p.atoms[u1], true) & 0x60;
                    if (qs != 0x20 && qs != 0x40) {
                        continue;
                    }
                    int w = core[v], x = core[u];
                    MolBond tb = hMol.getBond(h.bidx[w][h.pos(w, x)]);
                    // The pattern ligands may stand for other host atoms than the ones the host
                    // bond is read with; the host is read with the images.
                    int ts = hMol.getStereo2(tb, h.atoms[core[v1]], h.atoms[core[u1]], true) & 0x60;
                    if (ts != qs) {
                        return false;
                    }
                }
            }
            return true;
        }

        private int ligandOtherThan(SearchGraph g, int v, int other) {
            for (int u : g.nbr[v]) {
                if (u != other) {
                    return u;
                }
            }
            return -1;
        }

        // ---- hit ----

        private int[] hit() {
            int[] hit = new int[pMol.getAtomCount()];
            Arrays.fill(hit, -1);
            for (int v = 0; v < n; v++) {
                boolean rNode = p.atno[v] == 115 && !superSearch;
                if (!rNode || hitIncludesRNodes) {
                    hit[p.orig[v]] = h.orig[core[v]];
                }
                // Explicit hydrogens of the pattern take the explicit hydrogens of the host atom
                // while there are any.
                int[] ph = p.hAtoms[v];
                int[] hh = h.hAtoms[core[v]];
                for (int i = 0; i < ph.length && i < hh.length; i++) {
                    hit[ph[i]] = hh[i];
                }
            }
            return hit;
        }
    }

    private static boolean inList(int z, int[] list) {
        if (list != null) {
            for (int x : list) {
                if (x == z) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean subList(int[] a, int[] b) {
        if (a == null) {
            return true;
        }
        for (int x : a) {
            if (!inList(x, b)) {
                return false;
            }
        }
        return true;
    }

    private static boolean sameList(int[] a, int[] b) {
        return subList(a, b) && subList(b, a);
    }
}
