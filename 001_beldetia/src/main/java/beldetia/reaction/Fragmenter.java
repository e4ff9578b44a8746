package beldetia.reaction;

import beldetia.sss.search.SearchException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.util.BondClassifier;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.WeakHashMap;

/**
 * Base of the structural fragmenters. Fragmentation rules are reactions: the first reactant is
 * searched in the molecule, and the bonds between mapped reactant atoms that no product keeps
 * are cut. The subclasses decide in <code>find()</code> which hits and cuts are applied; the
 * fragments are then made by <code>create</code>.
 * <br><br>
 * Usage: <code>setMolecule(mol)</code> finds the cuts, <code>create(list)</code> adds the
 * fragments to the list. A fragment equal to one in the list (same unique SMILES) is not added
 * again; its tags are updated instead.
 */
public abstract class Fragmenter {

    /** The prepared fragmentation rules. */
    protected CutBondSearch[] cbs = new CutBondSearch[0];

    /** Maximum number of fragments a molecule is cut into. */
    protected int maxfragmentcount = Integer.MAX_VALUE;

    /** Reviser deciding whether a bond may be cut; never null. */
    protected CutBondReviser reviser = null;

    private Standardizer standardizer = null;
    private Molecule mol = null;
    private BondClassifier classifier = null;
    private int[][] btab = null;

    // per bond: value given when the cut was set (-1 if not cut), the cut end atoms and maps
    private int[] cutval = new int[0];
    private int[] cutatom1 = new int[0];
    private int[] cutmap1 = new int[0];
    private int[] cutmap2 = new int[0];

    private String countTag = null;
    private String uidTag = null;
    private String cutidsTag = null;
    private String cutcountsTag = null;
    private String cutsumTag = null;
    private String[] reactionIDs = null;

    // identity of the fragments made (unique SMILES and connection types), to find equal ones
    private final Map keys = new WeakHashMap();

    /**
     * Creates a fragmenter to be initialized by <code>init</code>.
     */
    protected Fragmenter() {
    }

    /**
     * Creates a fragmenter.
     * @param reactions fragmentation rules
     * @param stdzr molecule standardizer, or null
     * @param reviser cut bond reviser, or null for the default one (no ring bond is cut)
     * @exception SearchException if a fragmentation rule is incorrect
     */
    protected Fragmenter(RxnMolecule[] reactions, Standardizer stdzr, CutBondReviser reviser)
            throws SearchException {
        init(reactions, stdzr, reviser);
    }

    /**
     * Initializes the fragmenter with rules, standardizer and reviser.
     * @param reactions fragmentation rules
     * @param stdzr molecule standardizer, or null
     * @param reviser cut bond reviser, or null for the default one (no ring bond is cut)
     * @exception SearchException if a fragmentation rule is incorrect
     */
    protected void init(RxnMolecule[] reactions, Standardizer stdzr, CutBondReviser reviser)
            throws SearchException {
        standardizer = stdzr;
        cbs = new CutBondSearch[reactions.length];
        for (int i = 0; i < reactions.length; i++) {
            try {
                cbs[i] = new CutBondSearch(reactions[i], stdzr != null);
            } catch (SearchException e) {
                throw new SearchException("Fragmentation rule " + (i + 1) + ": " + e.getMessage());
            }
        }
        this.reviser = (reviser != null) ? reviser : new CutBondReviser();
    }

    /**
     * Sets the molecule to be fragmented and finds its cuts. The molecule itself is not changed;
     * a standardized copy is searched and cut.
     * @param m the molecule
     * @exception SearchException if the search or the standardization fails
     */
    public void setMolecule(Molecule m) throws SearchException {
        mol = m.cloneMolecule();
        if (standardizer != null) {
            standardizer.standardize(mol);
        }
        int[][] ctab = mol.getCtab();
        classifier = new BondClassifier(ctab);
        btab = mol.getBtab();
        int nb = mol.getBondCount();
        cutval = new int[nb];
        cutatom1 = new int[nb];
        cutmap1 = new int[nb];
        cutmap2 = new int[nb];
        clearCutBonds();
        reviser.setFragmenter(this);
        reviser.setMolecule(mol);
        for (int i = 0; i < cbs.length; i++) {
            cbs[i].searcher.setTarget(mol);
        }
        find();
    }

    /**
     * Finds the bonds to be cut in the current molecule.
     */
    protected abstract void find() throws SearchException;

    /**
     * Returns the ring classifier of the current molecule.
     */
    public BondClassifier getClassifier() {
        return classifier;
    }

    /**
     * Sets the maximum number of fragments a molecule is cut into.
     * @param n maximum number of fragments
     */
    public void setMaxFragmentCount(int n) {
        maxfragmentcount = n;
    }

    /**
     * Sets the name of the tag counting how many times a fragment was generated, or null for no
     * counting.
     * @param tag name of the count tag
     */
    public void setCountTag(String tag) {
        countTag = tag;
    }

    /**
     * Sets the tags collected for each fragment; null leaves a tag out.
     * @param uidTag tag of the unique identifier (unique SMILES) of the fragment
     * @param cutidsTag tag of the connection types at the cut ends of the fragment: the rule ID
     *        and the rule's map number of the fragment atom, as "ID:map", comma separated
     * @param cutcountsTag tag of the number of cut ends of each connection type, in the order of
     *        the cut ids
     * @param cutsumTag tag of the number of cut ends of the fragment
     * @param reactionIDs rule IDs in the order of the rules; null gives the 1-based rule index
     */
    public void collect(String uidTag, String cutidsTag, String cutcountsTag, String cutsumTag,
            String[] reactionIDs) {
        this.uidTag = uidTag;
        this.cutidsTag = cutidsTag;
        this.cutcountsTag = cutcountsTag;
        this.cutsumTag = cutsumTag;
        this.reactionIDs = reactionIDs;
    }

    // bond index of two atoms, -1 if they are not bonded or an index is negative
    private int bond(int a1, int a2) {
        if (btab == null || a1 < 0 || a2 < 0 || a1 >= btab.length || a2 >= btab.length) {
            return -1;
        }
        return btab[a1][a2];
    }

    /**
     * Tells whether the bond between two atoms is cut.
     */
    protected boolean isCutBond(int a1, int a2) {
        return getCutBond(a1, a2) != -1;
    }

    /**
     * Returns the value the bond between two atoms was cut with, -1 if it is not cut.
     */
    protected int getCutBond(int a1, int a2) {
        int b = bond(a1, a2);
        return b < 0 ? -1 : cutval[b];
    }

    /**
     * Marks the bond between two atoms as cut with a value (such as a hit index).
     */
    protected void setCutBond(int a1, int a2, int value) {
        setCutBond(a1, a2, value, 0, 0);
    }

    /**
     * Marks the bond between two atoms as cut by a rule.
     * @param a1 first atom
     * @param a2 second atom
     * @param rule rule index
     * @param map1 the rule's map number of the first atom
     * @param map2 the rule's map number of the second atom
     */
    protected void setCutBond(int a1, int a2, int rule, int map1, int map2) {
        int b = bond(a1, a2);
        if (b >= 0) {
            cutval[b] = rule;
            cutatom1[b] = a1;
            cutmap1[b] = map1;
            cutmap2[b] = map2;
        }
    }

    /**
     * Releases the cut of the bond between two atoms.
     */
    protected void clearCutBond(int a1, int a2) {
        int b = bond(a1, a2);
        if (b >= 0) {
            cutval[b] = -1;
        }
    }

    /**
     * Releases every cut.
     */
    protected void clearCutBonds() {
        java.util.Arrays.fill(cutval, -1);
    }

    /**
     * Cuts the current molecule at the cut bonds and adds the fragments to a list. A fragment
     * equal to one already in the list is not added; the one in the list gets its tags updated.
     * @param collection list of fragments
     */
    public void create(List collection) {
        if (mol == null) {
            return;
        }
        Molecule copy = mol.cloneMolecule();
        int n = copy.getAtomCount();
        // connection type counts of each atom, by "ID:map"
        IdentityHashMap labels = new IdentityHashMap();
        ArrayList cut = new ArrayList();
        for (int b = 0; b < cutval.length; b++) {
            if (cutval[b] < 0) {
                continue;
            }
            MolBond bond = copy.getBond(b);
            MolAtom a1 = copy.getAtom(cutatom1[b]);
            MolAtom a2 = bond.getOtherAtom(a1);
            addLabel(labels, a1, type(cutval[b], cutmap1[b]));
            addLabel(labels, a2, type(cutval[b], cutmap2[b]));
            cut.add(bond);
        }
        for (int i = 0; i < cut.size(); i++) {
            copy.removeEdge((MolBond)cut.get(i));
        }
        Molecule[] frags = copy.convertToFrags();
        for (int f = 0; f < frags.length; f++) {
            Molecule frag = frags[f];
            TreeMap counts = new TreeMap();
            for (int i = frag.getAtomCount() - 1; i >= 0; i--) {
                TreeMap l = (TreeMap)labels.get(frag.getAtom(i));
                if (l != null) {
                    for (Iterator it = l.keySet().iterator(); it.hasNext();) {
                        String t = (String)it.next();
                        add(counts, t, ((Integer)l.get(t)).intValue());
                    }
                }
            }
            String uid = uniqueKey(frag, counts);
            Molecule old = find(collection, uid);
            if (old != null) {
                setTags(old);
                continue;
            }
            keys.put(frag, uid);
            if (uidTag != null) {
                frag.setProperty(uidTag, frag.toFormat("smiles:u"));
            }
            setCutTags(frag, counts);
            collection.add(frag);
            setTags(frag);
        }
    }

    private static String uniqueKey(Molecule frag, TreeMap counts) {
        return frag.toFormat("smiles:u") + " " + counts;
    }

    private Molecule find(List collection, String uid) {
        for (int i = collection.size() - 1; i >= 0; i--) {
            Object o = collection.get(i);
            if (uid.equals(keys.get(o))) {
                return (Molecule)o;
            }
        }
        return null;
    }

    private String type(int rule, int map) {
        String id = (reactionIDs != null && rule < reactionIDs.length)
                ? reactionIDs[rule] : String.valueOf(rule + 1);
        return id + ":" + map;
    }

    private static void addLabel(IdentityHashMap labels, MolAtom a, String t) {
        TreeMap l = (TreeMap)labels.get(a);
        if (l == null) {
            l = new TreeMap();
            labels.put(a, l);
        }
        add(l, t, 1);
    }

    private static void add(TreeMap m, String key, int k) {
        Integer c = (Integer)m.get(key);
        m.put(key, Integer.valueOf(c == null ? k : c.intValue() + k));
    }

    // sets the cut id, cut count and cut sum tags of a new fragment
    private void setCutTags(Molecule frag, TreeMap counts) {
        StringBuffer ids = new StringBuffer();
        StringBuffer cnts = new StringBuffer();
        int sum = 0;
        for (Iterator it = counts.keySet().iterator(); it.hasNext();) {
            String t = (String)it.next();
            int c = ((Integer)counts.get(t)).intValue();
            if (ids.length() > 0) {
                ids.append(',');
                cnts.append(',');
            }
            ids.append(t);
            cnts.append(c);
            sum += c;
        }
        if (cutidsTag != null) {
            frag.setProperty(cutidsTag, ids.toString());
        }
        if (cutcountsTag != null) {
            frag.setProperty(cutcountsTag, cnts.toString());
        }
        if (cutsumTag != null) {
            frag.setProperty(cutsumTag, String.valueOf(sum));
        }
    }

    /**
     * Called once for every generation of a fragment, the first time after it is added to the
     * list and again each time an equal fragment is made: counts the generations in the count
     * tag.
     * @param frag generated fragment
     */
    protected void setTags(Molecule frag) {
        if (countTag != null) {
            String c = frag.getProperty(countTag);
            int k = (c == null) ? 0 : Integer.parseInt(c);
            frag.setProperty(countTag, String.valueOf(k + 1));
        }
    }
}
