package beldetia.reaction;

import beldetia.sss.search.MolSearch;
import beldetia.sss.search.SearchException;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.util.ArrayList;

/**
 * One fragmentation rule prepared for searching. The first reactant of the rule is the query;
 * the bonds between mapped reactant atoms that no product keeps are the bonds the rule cuts.
 * Hits are indexed by query atom, so the pairs below give target atoms through a hit.
 */
public class CutBondSearch {

    /** Searcher with the rule's reactant as query. */
    public MolSearch searcher = new MolSearch();

    /** Every bond of the query, as pairs of query atom indexes. */
    public int[][] bonds;

    /** The bonds the rule cuts, as pairs of query atom indexes. */
    public int[][] cuts;

    /** The atom map numbers of the two ends of each cut, in the order of <code>cuts</code>. */
    public int[][] maps;

    /**
     * Prepares a rule.
     * @param rxn the fragmentation rule
     * @param standardized true if rule and targets are already standardized by the caller
     * @exception SearchException if the rule has no reactant or cuts no bond
     */
    public CutBondSearch(RxnMolecule rxn, boolean standardized) throws SearchException {
        if (rxn.getReactantCount() == 0) {
            throw new SearchException("Fragmentation rule without reactant.");
        }
        Molecule query = rxn.getReactant(0);
        searcher.setQuery(query);
        if (standardized) {
            searcher.setStandardizer(null, false, false);
        }

        int n = query.getBondCount();
        bonds = new int[n][];
        ArrayList cutlist = new ArrayList();
        ArrayList maplist = new ArrayList();
        for (int i = 0; i < n; i++) {
            MolBond b = query.getBond(i);
            int a1 = query.indexOf(b.getAtom1());
            int a2 = query.indexOf(b.getAtom2());
            bonds[i] = new int[] {a1, a2};
            int m1 = b.getAtom1().getAtomMap();
            int m2 = b.getAtom2().getAtomMap();
            if (m1 != 0 && m2 != 0 && !kept(rxn, m1, m2)) {
                cutlist.add(new int[] {a1, a2});
                maplist.add(new int[] {m1, m2});
            }
        }
        if (cutlist.isEmpty()) {
            throw new SearchException("Fragmentation rule cuts no bond: no bond between mapped"
                    + " reactant atoms is missing from the products.");
        }
        cuts = (int[][])cutlist.toArray(new int[cutlist.size()][]);
        maps = (int[][])maplist.toArray(new int[maplist.size()][]);
    }

    // true if a product keeps a bond between the atoms of the two map numbers
    private static boolean kept(RxnMolecule rxn, int m1, int m2) {
        for (int k = rxn.getProductCount() - 1; k >= 0; k--) {
            Molecule p = rxn.getProduct(k);
            for (int j = p.getBondCount() - 1; j >= 0; j--) {
                MolBond b = p.getBond(j);
                int p1 = b.getAtom1().getAtomMap();
                int p2 = b.getAtom2().getAtomMap();
                if ((p1 == m1 && p2 == m2) || (p1 == m2 && p2 == m1)) {
                    return true;
                }
            }
        }
        return false;
    }
}
