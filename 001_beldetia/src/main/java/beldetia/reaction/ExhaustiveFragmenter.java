package beldetia.reaction;

import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The ExhaustiveFragmenter uses the same fragmentation rules as the Fragmenter
 * but generates every possible fragmentation. 
 * 
 */
public class ExhaustiveFragmenter extends Fragmenter {

    /**
     * Exception thrown when the maximum number of fragment set has been reached.
     */
    static class FragmentSetLimitException extends Exception {
        
        /**
         * Constructs a <code>FragmentSetLimitException</code> with no detail message.
         */
        public FragmentSetLimitException() {
        }

        /**
         * Constructs a <code>FragmentSetLimitException</code> with the specified detail message.
         * @param s the detail message
         */
        public FragmentSetLimitException(String s) {
            // Thrown to unwind the whole recursive search once the set limit is reached; find
            // catches it and keeps the sets already stored.
            super(s);
        }

    } // class FragmentSetLimitException
    
    private String fragmentsetsTag = null;   // tag of fragmentset ids
    private int maxsetcount = Integer.MAX_VALUE;  // maximum number of fragmentation sets allowed
    private boolean extensive = false;       // extensive fragmentation allowed

    // search related fields

    private ArrayList hitlist = new ArrayList();   // hit atom arrays
    private ArrayList cutlist = new ArrayList();   // identifying arrays for cut bonds
    private ArrayList cutsets = new ArrayList();   // fragmentation cut sets
    private int[] cutset = null;                   // array for indexes of cut bonds
    private String fragmentset = null;             // current fragmentation set id
    
    /**
     * Constructs an exhaustive fragmenter from the XML configuration file.
     * @param config name of the XML configuration file
     * @exception SearchException throws if the configuration file cannot be accessed
     * @see #ExhaustiveFragmenter(String) 
     */
    public ExhaustiveFragmenter(File config) throws SearchException {
        // creates fragmenter from file
        
        try {
            FragmenterConfig fc = new FragmenterConfig(config);
            init(fc);

        } catch (IOException e) {
            // Only the message survives; the IOException itself is not chained.
            throw new SearchException(e.getMessage());
        }
    }

    /**
     * Constructs an exhaustive fragmenter from the XML configuration string.
     * @param config XML configuration string
     * @exception SearchException throws if the configuration string cannot be read
     * @see #ExhaustiveFragmenter(File) 
     */
    public ExhaustiveFragmenter(String config) throws SearchException {
        // creates fragmenter from string
        
        try {
            FragmenterConfig fc = new FragmenterConfig(config);
            init(fc);
            
        } catch (IOException e) {
            throw new SearchException(e.getMessage());
        }
    }

    /**
     * Constructs an exhaustive fragmenter from the XML configuration stream.
     * @param config XML configuration stream
     * @exception SearchException throws if the configuration stream cannot be read
     * @see #ExhaustiveFragmenter(File) 
     */
    public ExhaustiveFragmenter(InputStream config) throws SearchException {
        // creates fragmenter from stream
        
        try {
            FragmenterConfig fc = new FragmenterConfig(config);
            init(fc);
            
        } catch (IOException e) {
            throw new SearchException(e.getMessage());
        }
    }

    /**
     * Constructs an exhaustive fragmenter from a set of RxnMolecules and a molecule
     * standardizer. Note that RxnMolecules do not contain the definition of the molecule
     * standardization.
     * <br><br>
     * Result is identical to the case when <code>reviser</code> equals 
     * <code>null</code> in the case of 
     * <code>ExhaustiveFragmenter(RxnMolecule[],Standardizer,CutBondReviser)</code>.
     *
     * @param reactions array of RxnMolecules describing the fragmentation rules
     * @param stdzr molecule standardizer
     * @exception SearchException if the fragmentation rules are incorrect
     * @see #Fragmenter(beldetia.struc.RxnMolecule[],beldetia.reaction.Standardizer) 
     */
    public ExhaustiveFragmenter(RxnMolecule[] reactions, Standardizer stdzr)
    throws SearchException {

        this(reactions, stdzr, null);
    }

    // initializes fragmenter
    private void init(FragmenterConfig fc) throws IOException, SearchException {

        // Reactions, standardizer and reviser come first; the limits, tags and collect settings
        // are applied afterwards.
        init(fc.getReactions(), fc.getStandardizer(), fc.getReviser());
        setParams(fc.getMaxFragmentCount(), fc.getMaxSetCount(), fc.isExtensive());
        setFragmentSetsTag(fc.getFragmentSetsTag());
        setCountTag(fc.getCountTag());
        collect(fc.getUidTag(), fc.getCutIdsTag(), 
                fc.getCutCountsTag(), fc.getCutSumTag(), fc.getReactionIDs());
    }

    /**
     * Constructs an exhaustive fragmenter from a set of RxnMolecules, a molecule
     * standardizer, and a cut bond reviser. Note that RxnMolecules do not contain the definition
     * of molecule standardization and cut bond reviser.
     *
     * @param reactions array of RxnMolecules describing the fragmentation rules
     * @param stdzr molecule standardizer
     * @param reviser cut bond reviser
     * @exception SearchException if the fragmentation rules are incorrect
     * @see #Fragmenter(beldetia.struc.RxnMolecule[],beldetia.reaction.Standardizer,beldetia.reaction.CutBondReviser) 
     */
    public ExhaustiveFragmenter(RxnMolecule[] reactions, Standardizer stdzr, CutBondReviser reviser)
    throws SearchException {
        
        super(reactions, stdzr, reviser);
    }
    
    // sets internal parameters
    private void setParams(int maxfragcount, int maxsetcount, boolean extensive) {

        setMaxFragmentCount(maxfragcount);
        setMaxSetCount(maxsetcount);
        setExtensive(extensive);
    }
    
    /**
     * Sets the name of a fragmentation set identifier tag added for the fragment after fragmentation.
     * Set to null in case of no fragmentation set tagging.
     * @param tag name of fragmentation set identifier tag
     * 
     */
    public void setFragmentSetsTag(String tag) {
        
        fragmentsetsTag = tag;
    }

    /**
     * Sets the maximum number of allowed fragmentation sets.
     * @param n maximum number of allowed fragmentation sets
     */
    public void setMaxSetCount(int n) {
        
        // The search stops as soon as this many sets are stored, so a value of 0 or less stores
        // none.
        maxsetcount = n; 
    }

    /**
     * Switches between two options: generate all possible cut sets; generate maximal  
     * non-intersecting cut sets. When set to false (default), only maximal
     * non-intersecting cut sets are included. Extensive fragmentation means that all
     * unique cut sets are generated both intersecting and non-intersecting.
     * @param b switch for generating extensive or non-intersecting cut sets
     */
    public void setExtensive(boolean b) {
        
        extensive = b;
    }

    /**
     * Generates all unique cut sets or maximal non-intersecting cut sets depending on
     * <code>extensive</code> flag.
     */
    protected void find() throws SearchException {

        int[][] hits = (int[][])null;
        CutBondSearch r;
        
        for (int i=0; i<cbs.length; i++) { // check all rules
            r = cbs[i];
            hits = r.searcher.findAll();
            if (hits != null) { // if there are hits
                for (int j=0; j<hits.length; j++) {
                    for (int k=0; k<r.cuts.length; k++) {
                        // Each entry is {rule index, cut index within the rule, hit index}.
                        // hitlist.size() is read before the hit is added, so it equals that hit's
                        // index. Example: one rule with 2 hits and 3 cuts adds 6 entries.
                        cutlist.add(new int[] {i,k,hitlist.size()});
                    }
                    hitlist.add(hits[j]);
                }                
            }
        }
        // create buffer for cut set
        int n = cutlist.size();
        if (maxfragmentcount < n+1) {
            // The buffer caps a cut set at maxfragmentcount-1 cuts. Example: 12 candidate cuts and
            // maxfragmentcount 5 give a buffer of 4.
            n = maxfragmentcount-1;
        }
        cutset = new int[n];
        // try to find all cut sets
        try {
            // Reaching maxsetcount ends the search early; the sets found so far are kept.
            findCuts(0);
        } catch (FragmentSetLimitException e) { 
            // do nothing
        }
    }
    
    // generates all unique cut sets or maximal non-intersecting cut sets depending on
    // <code>extensive</code> flag
    private int findCuts(int t) throws FragmentSetLimitException {
          
        // The limit is checked at every recursion step, so the search stops as soon as it is
        // reached.
        if (cutsets.size() >= maxsetcount)
            throw new FragmentSetLimitException();

        // A full buffer cannot grow further. The same set can be reached in another order, so it
        // is stored only if no equal set exists.
        if (t == cutset.length) {
            if (!sameCutSet(t)) { // ensure unique cut sets
                storeCutSet(t);
            }
            return t;
        }
        
        int s = (t==0) ? 0 : cutset[t-1]+1;
        int size = cutlist.size();
        int a1, a2, cutind, cutind2, hitind, cbsind;
        CutBondSearch r;
        boolean extended = false;
        int[] hit;
        
        // Every cut is tried, not only those after the last one chosen, so a set may be reached in
        // several orders; duplicates are filtered when storing.
        for (int i=0; i<size; i++) {

            for (cutind2=0; cutind2<t; cutind2++) { // check for the same cut
                if (cutset[cutind2] == i) 
                    break;
            }
            if (cutind2 < t) continue; // cut included
            
            int[] cutinfo = (int[])cutlist.get(i);
            cbsind = cutinfo[0];
            cutind = cutinfo[1];
            hitind = cutinfo[2];
            // A hit whose bonds have already been cut by another hit no longer matches, so its
            // cuts cannot be used.
            if (activeHit(hitind,cbsind)) { // hit still to match
                r = cbs[cbsind];
                hit = (int[])hitlist.get(hitind);
                // get atoms to be cut
                a1 = hit[r.cuts[cutind][0]];
                a2 = hit[r.cuts[cutind][1]];
                // Negative atom indices are skipped.
                if (a1>=0 && a2>=0 && reviser.revise(a1,a2)) {
                    // Marking the bond and undoing it after the recursive call restores the state
                    // for the next candidate. The reviser's set and clear calls must stay paired
                    // in this order.
                    reviser.set(a1,a2);
                    setCutBond(a1, a2, hitind);
                    cutset[t] = i;
                    findCuts(t+1);
                    reviser.clear(a1,a2);
                    clearCutBond(a1,a2);
                    extended = true;
                }
            }
        }
        
        // In extensive mode every partial set along the way is stored. Otherwise a set is stored
        // only if no cut could extend it and no stored set already contains it.
        if (extensive) {
            if (!sameCutSet(t)) { // ensure unique cut sets
                storeCutSet(t);
            }
        } else if (!extended && !subCutSet(t)) { // ensure no larger cut exists; sufficient criterion
            storeCutSet(t);
        }
        
        return t;
    }
    
    // stores cut set
    private void storeCutSet(int n) {
        
        int[] currcutset = new int[n];
        System.arraycopy(cutset, 0, currcutset, 0, n);
        // Sorting is required: subCutSet and the subset check below both assume stored sets are in
        // ascending order.
        Arrays.sort(currcutset);
        
        int[] c;
        if (!extensive) {
            // The loop runs backwards so that remove(i) does not shift entries not yet visited.
            // Example: stored {2,5} is dropped when {2,5,7} arrives.
            for (int i=cutsets.size()-1; i>=0; i--) {
                c = (int[])cutsets.get(i);
                if (c.length <= n) {
                    for (int j=0,k=0; j<n && currcutset[j]<=c[k]; j++) {
                        if (currcutset[j] == c[k]) {
                            k++;
                            if (k == c.length) { // remove smaller
                                cutsets.remove(i);
                                break;
                            }
                        }
                    }
                }
            }
        }
        
        cutsets.add(currcutset);
    }
    
    // returns true if an equal cut set is already stored
    private boolean sameCutSet(int n) {
        
        int[] c;
        for (int i=cutsets.size()-1; i>=0; i--) {
   
            c = (int[])cutsets.get(i);
            // Cuts within a set are distinct, so equal length plus containment means the sets are
            // equal.
            if (c.length == n && subCutSet(n,c))
                return true;
        }
        return false;
    }

    // returns true if the current cut set is contained in any stored cut set
    private boolean subCutSet(int n) {
        
        int[] c;
        for (int i=cutsets.size()-1; i>=0; i--) {
   
            c = (int[])cutsets.get(i);
            if (subCutSet(n,c))
                return true;
        }
        return false;
    }
    
    // checks if the prefix of current cutset is a subset of a cutset specified by
    // the actual length n
    private boolean subCutSet(int n, int[] c) {

        int k;
        int x;
        for (int j=0; j<n; j++) {
            x = cutset[j];
            // c is sorted, so the scan stops at the first entry not smaller than x. The prefix of
            // cutset itself may be unsorted.
            for (k=0; k<c.length && c[k]<x; k++);
            if (k == c.length || c[k] > x) { // no corresponding cut found
                return false;
            }
        }
        // An empty prefix (n = 0) counts as a subset of any set.
        return true;
    }

    // checks if a hit is still valid, i.e., none of its bonds is cut by another hit
    private boolean activeHit(int hitind, int cbsind) {

        int[] hit = (int[])hitlist.get(hitind);
        CutBondSearch r = cbs[cbsind];
        for (int i=0; i<r.bonds.length; i++) {
            // getCutBond returns -1 for a bond that is not cut; otherwise it returns the index of
            // the hit that cut it.
            int cuthitind = getCutBond(hit[r.bonds[i][0]], hit[r.bonds[i][1]]);
            if (cuthitind != -1 && cuthitind != hitind) {
                return false; // bond no longer contained
            }
        }
        return true;
    }
    
    /**
     * Generates fragments for each fragmentation set and inserts them in a collection.
     * Each fragment can be tagged with an ID of its corresponding fragmentation set ID.
     * @param collection collecting fragments from each fragmentation set and the set IDs if required
     */
    public void create(List collection) {
        int size = cutsets.size();
        int[] cutset;
        int[] cutinfo, hit;
        int cbsind, cutind;
        CutBondSearch r;

        for (int i=0; i<size; i++) {
            // Cut bonds are reset for each set and only that set's cuts are applied, each with its
            // rule index and atom maps.
            clearCutBonds();
            cutset = (int[])cutsets.get(i);
            for (int j=0; j<cutset.length; j++) {
                cutinfo = (int[])cutlist.get(cutset[j]);
                cbsind = cutinfo[0];
                r = cbs[cbsind];
                cutind = cutinfo[1];
                hit = (int[])hitlist.get(cutinfo[2]);
                setCutBond(hit[r.cuts[cutind][0]], hit[r.cuts[cutind][1]], cbsind, 
                           r.maps[cutind][0], r.maps[cutind][1]);
            }
            if (fragmentsetsTag != null) {
                // Set IDs are 1-based positions in cutsets and are recomputed on every call.
                fragmentset = String.valueOf(i+1);  // set fragment set ID
            }
            super.create(collection); // generate fragments
        }
        // clear all
        hitlist.clear();
        cutlist.clear();
        cutsets.clear();
    }
    
    /**
     * To a generated fragment, a user can add a property with a specific name and value
     * like the cut bond labels and selectivity counts. The name of the fragmentation 
     * set ID can be set with <code>setFragmentSetsTag(String)</code> method.
     * @param frag generated fragment
     * @see #setFragmentSetsTag 
     */
    protected void setTags(Molecule frag) {
        super.setTags(frag);
        if (fragmentsetsTag != null) {
            String sets = frag.getProperty(fragmentsetsTag);
            if (sets == null) {
                frag.setProperty(fragmentsetsTag, fragmentset);
            } else {
                // A fragment that already has the property gets the current ID appended with a
                // comma, for example "1" becomes "1,3".
                frag.setProperty(fragmentsetsTag, sets+","+fragmentset);
            }
        }
    }

}
