package beldetia.reaction;

import beldetia.jep.ChemJEP;
import beldetia.jep.Evaluator;
import beldetia.jep.context.ReactionContext;
import beldetia.marvin.modules.AutoMapper;
import beldetia.marvin.modules.AutoMapperException;
import beldetia.nfunk.jep.ParseException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * A reaction prepared for the reaction engine. It keeps its own copy of the reaction molecule,
 * with atom maps completed so that every reactant and product atom carries a map:
 * <ul>
 * <li>in the changing (0) and partial (2) mapping styles the mapping given is taken as incomplete:
 * reactant and product atoms left unmapped are paired by the automatic mapper (complete mode)
 * where both atoms of a pair are unmapped; in the matching style (1) the mapping is taken as
 * complete;</li>
 * <li>a reaction still without any atom map pairs its reactant and product atoms in the order
 * they are written, each product atom with the first unpaired reactant atom of the same
 * element;</li>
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
     * The compiled reactivity rule (evaluated on a ReactionContext, true keeps a reaction site);
     * null when the reaction has none.
     */
    ChemJEP rjep = null;

    /**
     * The compiled selectivity rules (';'-separated in the rule string, applied in order: each
     * keeps the reaction sites whose value is within its tolerance of the largest); null when
     * the reaction has none.
     */
    ChemJEP[] sjep = null;

    /**
     * The tolerance of each selectivity rule; null gives the default tolerance to all.
     */
    double[] tolerances = null;

    /**
     * Mapping style of the reaction definition: 0 changing, 1 matching, 2 partial.
     */
    private int mappingStyle = 2;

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
     * Sets how the atom maps of the reaction definition are read (see the class description).
     * @param style 0 changing (all changing atoms are mapped), 1 matching (all matching atoms
     * are mapped), 2 partial (some atoms are mapped)
     */
    public void setMappingStyle(int style) {
        mappingStyle = style;
    }

    /**
     * Sets the reactivity rule: a condition on the reaction context (reactants, products,
     * reactant and product atoms by map) that a reaction site must meet.
     * @param rule the rule, null for none
     * @param evaluator the evaluator that compiles it
     * @exception ReactionException the rule cannot be compiled
     */
    public void setReactivityRule(String rule, Evaluator evaluator) throws ReactionException {
        if (rule == null) {
            rjep = null;
            return;
        }
        try {
            rjep = evaluator.compile(rule, ReactionContext.class);
        } catch (ParseException e) {
            throw new ReactionException("Invalid reactivity rule: " + rule, e);
        }
    }

    /**
     * Sets the selectivity rules: ';'-separated numeric expressions on the reaction context.
     * Among the reaction sites of one reactant set only those are kept whose value is within the
     * tolerance of the largest value; several rules are applied one after the other.
     * @param rule the rules, null for none
     * @param tol the tolerance of each rule (null or missing entries: the default tolerance)
     * @param evaluator the evaluator that compiles them
     * @exception ReactionException a rule cannot be compiled
     */
    public void setSelectivityRule(String rule, double[] tol, Evaluator evaluator) throws ReactionException {
        tolerances = tol;
        if (rule == null) {
            sjep = null;
            return;
        }
        ArrayList list = new ArrayList();
        StringTokenizer st = new StringTokenizer(rule, ";");
        while (st.hasMoreTokens()) {
            String r = st.nextToken().trim();
            if (r.length() == 0) {
                continue;
            }
            try {
                list.add(evaluator.compile(r, ReactionContext.class));
            } catch (ParseException e) {
                throw new ReactionException("Invalid selectivity rule: " + r, e);
            }
        }
        sjep = list.isEmpty() ? null : (ChemJEP[]) list.toArray(new ChemJEP[list.size()]);
    }

    /**
     * Reads selectivity tolerances: numbers separated by commas, semicolons or spaces.
     * @param tol the tolerance string, null or empty for none
     * @return the tolerances, null for none
     * @exception ReactionException a tolerance is not a number
     */
    public static double[] getTolerances(String tol) throws ReactionException {
        if (tol == null || tol.trim().length() == 0) {
            return null;
        }
        StringTokenizer st = new StringTokenizer(tol, ",; ");
        double[] tols = new double[st.countTokens()];
        for (int i = 0; i < tols.length; ++i) {
            String t = st.nextToken();
            try {
                tols[i] = Double.parseDouble(t);
            } catch (NumberFormatException e) {
                throw new ReactionException("Invalid tolerance: " + t);
            }
        }
        return tols;
    }

    /**
     * Joins a reactivity rule and an exclusion rule into one reactivity rule: a site must meet
     * the first and must not meet the second.
     * @param reactivity reactivity rule or null
     * @param exclude exclusion rule or null
     * @return the joined rule, null if both are null
     */
    public static String getReactivity(String reactivity, String exclude) {
        if (exclude == null) {
            return reactivity;
        }
        if (reactivity == null) {
            return "!(" + exclude + ")";
        }
        return "(" + reactivity + ") && !(" + exclude + ")";
    }

    /**
     * Sets the reaction with a mapping style (see setMappingStyle).
     * @param rxmol reaction
     * @param style mapping style
     * @param transform transform mode
     * @exception ReactionException the atom maps cannot be completed
     */
    public void setReaction(RxnMolecule rxmol, int style, boolean transform) throws ReactionException {
        setMappingStyle(style);
        setReaction(rxmol, transform);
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

        if (mappingStyle != 1) {
            completeMaps(ratoms, patoms);
        }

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
     * Returns the changing atoms: atoms without partner on the other side (removed or created),
     * atoms whose element, charge, radical or isotope changes, and atoms of changing bonds.
     * @param reverse true to swap the reactant and the product side
     * @param type 0 both sides, 1 the reactant side, 2 the product side
     * @return atom indexes in the reaction molecule given to setReaction, ascending
     */
    public int[] getChangingAtoms(boolean reverse, int type) {
        if (reverse && type != 0) {
            type = 3 - type;
        }
        HashMap rmap = atomsByMap(getAtoms(true));
        HashMap pmap = atomsByMap(getAtoms(false));
        boolean[] changing = new boolean[rxn.getAtomCount()];
        for (int side = 1; side <= 2; ++side) {
            if (type != 0 && type != side) {
                continue;
            }
            MolAtom[] atoms = getAtoms(side == 1);
            HashMap other = side == 1 ? pmap : rmap;
            for (int i = 0; i < atoms.length; ++i) {
                MolAtom a = atoms[i];
                MolAtom b = (MolAtom) other.get(Integer.valueOf(a.getAtomMap()));
                if (b == null || a.getAtno() != b.getAtno() || a.getCharge() != b.getCharge()
                        || a.getRadical() != b.getRadical() || a.getMassno() != b.getMassno()) {
                    changing[rxn.indexOf(a)] = true;
                }
            }
        }
        // the atoms of a changing bond change on both sides
        int[][] bonds = getChangingBondData(false);
        for (int i = 0; i < bonds.length; ++i) {
            for (int c = 0; c <= 3; c += 3) {
                if (bonds[i][c] < 0) {
                    continue;
                }
                MolBond b = rxn.getBond(bonds[i][c]);
                MolAtom[] ends = {b.getAtom1(), b.getAtom2()};
                for (int e = 0; e < 2; ++e) {
                    Integer m = Integer.valueOf(ends[e].getAtomMap());
                    MolAtom ra = c == 0 ? ends[e] : (MolAtom) rmap.get(m);
                    MolAtom pa = c == 3 ? ends[e] : (MolAtom) pmap.get(m);
                    if (ra != null && type != 2) {
                        changing[rxn.indexOf(ra)] = true;
                    }
                    if (pa != null && type != 1) {
                        changing[rxn.indexOf(pa)] = true;
                    }
                }
            }
        }
        int n = 0;
        for (int i = 0; i < changing.length; ++i) {
            n += changing[i] ? 1 : 0;
        }
        int[] res = new int[n];
        for (int i = 0, k = 0; i < changing.length; ++i) {
            if (changing[i]) {
                res[k++] = i;
            }
        }
        return res;
    }

    /**
     * Returns the bonds that the reaction forms, breaks or changes. Each row holds the reactant
     * bond index, the reactant bond type, the product bond type and the product bond index
     * (bond indexes in the reaction molecule given to setReaction, -1 and type 0 for a side
     * without the bond).
     * @param reverse true to swap the reactant and the product columns
     * @return one row per changing bond
     */
    public int[][] getChangingBondData(boolean reverse) {
        HashMap rmap = atomsByMap(getAtoms(true));
        HashMap pmap = atomsByMap(getAtoms(false));
        ArrayList rows = new ArrayList();
        for (int side = 1; side <= 2; ++side) {
            int count = side == 1 ? rxn.getReactantCount() : rxn.getProductCount();
            HashMap other = side == 1 ? pmap : rmap;
            for (int k = 0; k < count; ++k) {
                Molecule m = side == 1 ? rxn.getReactant(k) : rxn.getProduct(k);
                for (int i = 0; i < m.getBondCount(); ++i) {
                    MolBond b = m.getBond(i);
                    MolAtom o1 = (MolAtom) other.get(Integer.valueOf(b.getAtom1().getAtomMap()));
                    MolAtom o2 = (MolAtom) other.get(Integer.valueOf(b.getAtom2().getAtomMap()));
                    MolBond ob = (o1 != null && o2 != null) ? o1.getEdgeTo(o2) : null;
                    if (ob == null) {
                        rows.add(side == 1
                                ? new int[] {rxn.indexOf(b), b.getType(), 0, -1}
                                : new int[] {-1, 0, b.getType(), rxn.indexOf(b)});
                    } else if (side == 1 && ob.getType() != b.getType()) {
                        rows.add(new int[] {rxn.indexOf(b), b.getType(), ob.getType(), rxn.indexOf(ob)});
                    }
                }
            }
        }
        int[][] data = new int[rows.size()][];
        for (int i = 0; i < data.length; ++i) {
            int[] r = (int[]) rows.get(i);
            data[i] = reverse ? new int[] {r[3], r[2], r[1], r[0]} : r;
        }
        return data;
    }

    /**
     * Pairs unmapped reactant and product atoms as the automatic mapper pairs them on a copy;
     * pairs with an atom already mapped are left alone.
     */
    private void completeMaps(MolAtom[] ratoms, MolAtom[] patoms) {
        boolean unmappedR = false;
        boolean unmappedP = false;
        for (int i = 0; i < ratoms.length; ++i) {
            unmappedR |= ratoms[i].getAtomMap() == 0;
        }
        for (int i = 0; i < patoms.length; ++i) {
            unmappedP |= patoms[i].getAtomMap() == 0;
        }
        if (!unmappedR || !unmappedP) {
            return;
        }
        RxnMolecule copy = (RxnMolecule) rxn.clone();
        try {
            AutoMapper mapper = new AutoMapper();
            mapper.setMappingMode(AutoMapper.COMPLETE);
            mapper.map(copy);
        } catch (AutoMapperException e) {
            return; // no automatic pairs: the unmapped atoms are removed and created
        }
        MolAtom[] cr = new MolAtom[ratoms.length];
        MolAtom[] cp = new MolAtom[patoms.length];
        for (int i = 0, k = 0; i < copy.getReactantCount(); ++i) {
            for (int j = 0; j < copy.getReactant(i).getAtomCount(); ++j) {
                cr[k++] = copy.getReactant(i).getAtom(j);
            }
        }
        for (int i = 0, k = 0; i < copy.getProductCount(); ++i) {
            for (int j = 0; j < copy.getProduct(i).getAtomCount(); ++j) {
                cp[k++] = copy.getProduct(i).getAtom(j);
            }
        }
        int max = Math.max(maxMap(ratoms), maxMap(patoms));
        for (int i = 0; i < patoms.length; ++i) {
            if (patoms[i].getAtomMap() != 0 || cp[i].getAtomMap() == 0) {
                continue;
            }
            for (int j = 0; j < ratoms.length; ++j) {
                if (ratoms[j].getAtomMap() == 0 && cr[j].getAtomMap() == cp[i].getAtomMap()
                        && ratoms[j].getAtno() == patoms[i].getAtno()) {
                    ratoms[j].setAtomMap(++max);
                    patoms[i].setAtomMap(max);
                    break;
                }
            }
        }
    }

    /**
     * @return atoms by atom map (the first atom of a repeated map)
     */
    private static HashMap atomsByMap(MolAtom[] atoms) {
        HashMap map = new HashMap();
        for (int i = 0; i < atoms.length; ++i) {
            Integer m = Integer.valueOf(atoms[i].getAtomMap());
            if (m.intValue() != 0 && !map.containsKey(m)) {
                map.put(m, atoms[i]);
            }
        }
        return map;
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
