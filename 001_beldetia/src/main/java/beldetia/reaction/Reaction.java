package beldetia.reaction;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.util.Arrays;

/**
 * A reaction prepared for the reaction engine. It keeps its own copy of the reaction molecule,
 * with atom maps completed so that every reactant and product atom carries a map:
 * <ul>
 * <li>a reaction without any atom map pairs its reactant and product atoms in the order they are
 * written, each product atom with the first unpaired reactant atom of the same element;</li>
 * <li>repeated reactant maps are made unique (ReactionUtil.makeUniqueMaps); the new maps are
 * linked to their original one, the base map;</li>
 * <li>reactant atoms left unmapped get maps that no product atom has (they are removed by the
 * reaction) and product atoms left unmapped get maps that no reactant atom has (they are
 * created).</li>
 * </ul>
 * In transform mode the reactants are fused into one reactant and the products into one
 * product, so that the reaction works on all reaction centres of one molecule.
 */
public class Reaction {

    /**
     * The prepared reaction (a copy of the reaction given).
     */
    RxnMolecule rxn = null;

    /**
     * The base map of each reactant (by reactant index): its smallest atom map, 0 if none.
     */
    int[] rindex2map = null;

    /**
     * The base map of each product (by product index): its smallest atom map, 0 if none.
     */
    int[] pindex2map = null;

    /**
     * The compiled reactivity and selectivity rules; null when the reaction has no rule.
     * Rules are set through the rule setters of the expression evaluator, which are not written
     * yet, so both stay null here.
     */
    Object rjep = null;
    Object sjep = null;

    private String id = null;
    private String fid = null;
    private boolean transform = false;

    /**
     * Map-to-map links of ReactionUtil.makeUniqueMaps: the maps given to a repeated map form a
     * cycle with the original map; -1 and 0 mark maps outside any cycle.
     */
    private int[] map2map = null;

    /**
     * Creates a reaction without ID.
     */
    public Reaction() {
    }

    /**
     * Creates a reaction.
     * @param id reaction ID
     */
    public Reaction(String id) {
        this.id = id;
    }

    /**
     * @return the reaction ID
     */
    public String getID() {
        return id;
    }

    /**
     * @return the fragmentation ID (the ID of the fragmentation whose data the reaction reads)
     */
    public String getFID() {
        return fid;
    }

    /**
     * Sets the fragmentation ID.
     * @param fid fragmentation ID
     */
    public void setFID(String fid) {
        this.fid = fid;
    }

    /**
     * Sets the reaction from a molecule that must be a reaction.
     * @param mol reaction molecule
     * @param transform transform mode: reactants and products are fused into one each
     * @exception ReactionException the molecule is not a reaction or its maps cannot be completed
     */
    public void setReaction(Molecule mol, boolean transform) throws ReactionException {
        RxnMolecule r = RxnMolecule.getReaction(mol);
        if (r == null) {
            throw new ReactionException("reaction is not in rxn format");
        }
        setReaction(r, transform);
    }

    /**
     * Sets the reaction (not in transform mode).
     * @param rxmol reaction
     * @exception ReactionException the atom maps cannot be completed
     */
    public void setReaction(RxnMolecule rxmol) throws ReactionException {
        setReaction(rxmol, false);
    }

    /**
     * Sets the reaction. The reaction given is not changed.
     * @param rxmol reaction
     * @param transform transform mode: reactants and products are fused into one each
     * @exception ReactionException the atom maps cannot be completed
     */
    public void setReaction(RxnMolecule rxmol, boolean transform) throws ReactionException {
        this.transform = transform;
        RxnMolecule r = (RxnMolecule) rxmol.clone();
        if (transform) {
            r = ReactionUtil.fuseReactionMolecule(r);
        }
        rxn = r;

        MolAtom[] ratoms = getAtoms(true);
        MolAtom[] patoms = getAtoms(false);

        // an unmapped reaction: pairs atoms of the same element in written order
        if (maxMap(ratoms) == 0 && maxMap(patoms) == 0) {
            boolean[] paired = new boolean[ratoms.length];
            int map = 0;
            for (int i = 0; i < patoms.length; ++i) {
                for (int j = 0; j < ratoms.length; ++j) {
                    if (!paired[j] && ratoms[j].getAtno() == patoms[i].getAtno()) {
                        paired[j] = true;
                        ++map;
                        ratoms[j].setAtomMap(map);
                        patoms[i].setAtomMap(map);
                        break;
                    }
                }
            }
        }

        // makes repeated reactant maps unique
        int max = Math.max(maxMap(ratoms), maxMap(patoms));
        map2map = new int[Math.max(1024, max + 1)];
        ReactionUtil.makeUniqueMaps(rxn, map2map);

        // completes the mapping with maps that occur on one side only
        max = Math.max(maxMap(ratoms), maxMap(patoms));
        for (int i = 0; i < ratoms.length; ++i) {
            if (ratoms[i].getAtomMap() == 0) {
                ratoms[i].setAtomMap(++max);
            }
        }
        for (int i = 0; i < patoms.length; ++i) {
            if (patoms[i].getAtomMap() == 0) {
                patoms[i].setAtomMap(++max);
            }
        }

        rindex2map = new int[rxn.getReactantCount()];
        for (int i = 0; i < rindex2map.length; ++i) {
            rindex2map[i] = minMap(rxn.getReactant(i));
        }
        pindex2map = new int[rxn.getProductCount()];
        for (int i = 0; i < pindex2map.length; ++i) {
            pindex2map[i] = minMap(rxn.getProduct(i));
        }
    }

    /**
     * @return true if the reaction was set in transform mode
     */
    boolean isTransform() {
        return transform;
    }

    /**
     * Returns the original map of a map that makeUniqueMaps gave to a repeated map (the
     * smallest map of its cycle); other maps are returned as they are.
     * @param map atom map
     * @return base map
     */
    public int getBaseMap(int map) {
        if (map2map == null || map <= 0 || map >= map2map.length || map2map[map] <= 0) {
            return map;
        }
        int base = map;
        for (int m = map2map[map]; m != map && m > 0; m = map2map[m]) {
            base = Math.min(base, m);
        }
        return base;
    }

    /**
     * Converts a search hit of a reactant (or, in reverse, a product) into map-to-target-atom
     * data.
     * @param hit target atom index by query atom index (-1: no target atom)
     * @param queryIndex reactant (product) index
     * @param reverse true if the query is a product
     * @return hit data: the atom map of each matched query atom with its target atom index
     */
    HitData convert(int[] hit, int queryIndex, boolean reverse) {
        Molecule query = reverse ? getProduct(queryIndex) : getReactant(queryIndex);
        HitData hd = new HitData(hit.length);
        for (int i = 0; i < hit.length && i < query.getAtomCount(); ++i) {
            int map = query.getAtom(i).getAtomMap();
            if (map != 0 && hit[i] >= 0) {
                hd.add(map, hit[i]);
            }
        }
        return hd;
    }

    public int getReactantCount() {
        return rxn == null ? 0 : rxn.getReactantCount();
    }

    public int getProductCount() {
        return rxn == null ? 0 : rxn.getProductCount();
    }

    public Molecule getReactant(int i) {
        return rxn.getReactant(i);
    }

    public Molecule getProduct(int i) {
        return rxn.getProduct(i);
    }

    public Molecule[] getReactants() {
        Molecule[] mols = new Molecule[getReactantCount()];
        for (int i = 0; i < mols.length; ++i) {
            mols[i] = rxn.getReactant(i);
        }
        return mols;
    }

    public Molecule[] getProducts() {
        Molecule[] mols = new Molecule[getProductCount()];
        for (int i = 0; i < mols.length; ++i) {
            mols[i] = rxn.getProduct(i);
        }
        return mols;
    }

    /**
     * @param reactants true for the reactant atoms, false for the product atoms
     * @return the atoms of all reactants or all products, in written order
     */
    private MolAtom[] getAtoms(boolean reactants) {
        int n = reactants ? rxn.getReactantCount() : rxn.getProductCount();
        MolAtom[] atoms = new MolAtom[0];
        for (int i = 0; i < n; ++i) {
            MolAtom[] a = (reactants ? rxn.getReactant(i) : rxn.getProduct(i)).getAtomArray();
            int k = atoms.length;
            atoms = Arrays.copyOf(atoms, k + a.length);
            System.arraycopy(a, 0, atoms, k, a.length);
        }
        return atoms;
    }

    private static int maxMap(MolAtom[] atoms) {
        int max = 0;
        for (int i = 0; i < atoms.length; ++i) {
            max = Math.max(max, atoms[i].getAtomMap());
        }
        return max;
    }

    private static int minMap(Molecule mol) {
        int min = 0;
        for (int i = 0; i < mol.getAtomCount(); ++i) {
            int map = mol.getAtom(i).getAtomMap();
            if (map != 0 && (min == 0 || map < min)) {
                min = map;
            }
        }
        return min;
    }
}
