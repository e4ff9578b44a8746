/*
 * Picks cut bonds greedily: it walks the cut-bond searches in array order and accepts each hit at
 * once if its bonds are still free and the reviser approves the cut, never revisiting earlier
 * choices. The constructors only pass their arguments to Fragmenter, and find() works on the cbs
 * array, reviser and maxfragmentcount inherited from it.
 */
package beldetia.reaction;

import beldetia.sss.search.SearchException;
import beldetia.struc.RxnMolecule;

/**
 * Fragmentation using a greedy algorithm.
 *
 */
public class GreedyFragmenter extends Fragmenter {

    public GreedyFragmenter(RxnMolecule[] reactions, Standardizer standardizer) throws SearchException {
        this(reactions, standardizer, null);
    }

    public GreedyFragmenter(RxnMolecule[] reactions, Standardizer standardizer, CutBondReviser reviser) throws SearchException {
        super(reactions, standardizer, reviser);
    }


    /**
     * count starts at 1 and is checked after each accepted cut, so with maxfragmentcount 4 the
     * method returns after three cuts.
     */
    protected void find() throws SearchException {
        int count = 1;
        int[] hit = null;
        for (int i = 0; i < cbs.length; i++) {
            CutBondSearch r = cbs[i];
            while ((hit = r.searcher.findNext()) != null) {
                // check if all bonds are available
                boolean overlapping = false;
                // A hit is dropped if any of its bonds is already a cut, so accepted cuts never
                // share a bond.
                for (int j = 0; j < r.bonds.length; j++) {
                    if (isCutBond(hit[r.bonds[j][0]], hit[r.bonds[j][1]]))
                    {
                        overlapping = true;
                        break;
                    }
                }
                if (overlapping) { // this hit contains marked bonds
                    continue;
                }
                // test if the cuts fulfill the reviser's condition
                for (int j = 0; j < r.cuts.length; j++) {
                    // 'a1' is always the 0 term of the map
                    int a1 = hit[r.cuts[j][0]];
                    int a2 = hit[r.cuts[j][1]];
                    // Pairs with a negative mapped index are skipped; an accepted pair is recorded
                    // in the reviser before it is marked as a cut with the search index and both
                    // map numbers.
                    if (a1 >= 0 && a2 >= 0 && reviser.revise(a1,a2)) {
                        reviser.set(a1, a2);
                        setCutBond(a1, a2, i, r.maps[j][0], r.maps[j][1]);
                        count++;
                        if (count == maxfragmentcount) {
                            return;
                        }
                    }
                }
            }
        }
    }

}
