package beldetia.reaction;

import beldetia.sss.search.SearchException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.SearchAttributes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * Runs one reaction step on its reactants, finding the reaction centres with ReactionSearcher.
 * <p>
 * In transform mode the reaction (one fused reactant, one fused product) is applied to every
 * reaction centre of the reactant at the same time, in place: the centres are the
 * non-overlapping hits of the reactant query. For each centre, atoms whose map is on the
 * reactant side only are removed, atoms whose map is on the product side only are created, and
 * mapped atoms and the bonds between them take the element, charge, radical, isotope and bond
 * type that the product gives where these differ from the reactant query. Everything the
 * reaction does not change (other atoms, bonds to them, coordinates) is kept. The changed and
 * created atoms go into the changed-atom set, if one is set, for a partial clean.
 * <p>
 * Only the transform mode is written: generating new product molecules from the product
 * templates (the Reactor's default mode) is not.
 */
public class ReactionPerformer {

    private Reaction reaction = null;
    private ReactionSearcher searcher = null;
    private boolean transform = false;
    private boolean unique = true;
    private HashSet changedAtomSet = null;

    private Molecule[] reactants = null;
    private boolean reacted = false;

    /**
     * @param reaction the reaction performed
     */
    public ReactionPerformer(Reaction reaction) {
        this.reaction = reaction;
        searcher = new ReactionSearcher(reaction);
    }

    /**
     * Sets transform mode (see the class description).
     */
    public void setTransform(boolean transform) {
        this.transform = transform;
    }

    /**
     * Sets whether repeated product lists are dropped. A transform gives one product list per
     * reactant set, so the setting matters only when products are enumerated.
     */
    public void setUnique(boolean unique) {
        this.unique = unique;
    }

    /**
     * Sets the structure search settings used to find the reaction centres.
     */
    public void setSearchAttributes(SearchAttributes attributes) {
        searcher.setSearchAttributes(attributes);
    }

    public SearchAttributes getSearchAttributes() {
        return searcher.getSearchAttributes();
    }

    /**
     * Sets the set that collects the atoms changed or created by the reaction (for partial
     * clean); null collects none.
     */
    public void setChangedAtomSet(HashSet changedAtomSet) {
        this.changedAtomSet = changedAtomSet;
    }

    public Reaction getReaction() {
        return reaction;
    }

    public int getReactantCount() {
        return reaction.getReactantCount();
    }

    public int getProductCount() {
        return reaction.getProductCount();
    }

    /**
     * Sets a single reactant.
     */
    public void setReactant(Molecule mol) {
        setReactants(new Molecule[] {mol});
    }

    /**
     * Sets the reactants and restarts the reaction.
     */
    public void setReactants(Molecule[] mols) {
        reactants = mols;
        restart();
    }

    /**
     * @return the reactants of the current reaction
     */
    public Molecule[] getCurrentReactants() {
        return reactants;
    }

    /**
     * Restarts the reaction on the present reactants.
     */
    public void restart() {
        reacted = false;
    }

    /**
     * Performs the reaction. In transform mode the first call transforms the reactant in place
     * and returns it, or returns null if it has no reaction centre; later calls return null until
     * the reactants are set again or the reaction is restarted.
     * @return the products, or null if there are no more
     * @exception ReactionException the reaction cannot be performed
     */
    public Molecule[] react() throws ReactionException {
        if (reactants == null) {
            throw new ReactionException("Reactants are not set.");
        }
        if (!transform) {
            throw new ReactionException("Only transform mode is available in this version.");
        }
        if (reacted) {
            return null;
        }
        reacted = true;
        if (reaction.getReactantCount() != 1 || reactants.length != 1) {
            throw new ReactionException("Transform mode needs one reactant.");
        }
        try {
            return transform(reactants[0]) ? reactants : null;
        } catch (SearchException e) {
            throw new ReactionException(e);
        }
    }

    /**
     * Applies the reaction to all reaction centres of a molecule.
     * @param mol the molecule, changed in place
     * @return true if the molecule had a reaction centre
     */
    private boolean transform(Molecule mol) throws SearchException {
        if (mol.isEmpty()) {
            return false;
        }

        // collects the non-overlapping hits as map -> target atom before changing anything
        searcher.setExcludeOverlappingHits(true);
        searcher.setTargets(new Molecule[] {mol});
        ArrayList centres = new ArrayList();
        while (searcher.find()) {
            HitData hd = searcher.getHitData()[0];
            HashMap centre = new HashMap();
            for (int i = 0; i < hd.size(); ++i) {
                centre.put(Integer.valueOf(hd.getMap(i)), mol.getAtom(hd.getAtomIndex(i)));
            }
            centres.add(centre);
        }

        for (int i = 0; i < centres.size(); ++i) {
            transform(mol, (HashMap) centres.get(i));
        }
        return !centres.isEmpty();
    }

    /**
     * Applies the reaction to one reaction centre.
     * @param mol the molecule
     * @param centre target atom by atom map (matched reactant atoms)
     */
    private void transform(Molecule mol, HashMap centre) {
        Molecule query = reaction.getReactant(0);
        Molecule product = reaction.getProductCount() > 0 ? reaction.getProduct(0) : null;
        HashMap qatoms = atomsByMap(query);
        HashMap patoms = product != null ? atomsByMap(product) : new HashMap();
        HashSet changed = new HashSet();
        ArrayList removed = new ArrayList();

        // mapped atoms: changes the properties, or marks the atoms for removal
        for (Iterator it = centre.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            MolAtom t = (MolAtom) e.getValue();
            MolAtom q = (MolAtom) qatoms.get(e.getKey());
            MolAtom p = (MolAtom) patoms.get(e.getKey());
            if (p == null) {
                removed.add(t);
                continue;
            }
            if (p.getAtno() != q.getAtno() && !p.isQuery() && !p.isPseudo()) {
                t.setAtno(p.getAtno());
                t.setMassno(p.getMassno());
                changed.add(t);
            }
            if (p.getCharge() != q.getCharge()) {
                t.setCharge(p.getCharge());
                changed.add(t);
            }
            if (p.getRadical() != q.getRadical()) {
                t.setRadical(p.getRadical());
                changed.add(t);
            }
            if (p.getMassno() != q.getMassno()) {
                t.setMassno(p.getMassno());
                changed.add(t);
            }
        }

        // created atoms
        HashMap targets = new HashMap(centre);
        for (Iterator it = patoms.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            if (qatoms.containsKey(e.getKey())) {
                continue;
            }
            MolAtom p = (MolAtom) e.getValue();
            MolAtom t = new MolAtom(p.getAtno());
            t.setCharge(p.getCharge());
            t.setRadical(p.getRadical());
            t.setMassno(p.getMassno());
            mol.add(t);
            targets.put(e.getKey(), t);
            changed.add(t);
        }

        // product bonds: new bonds and bonds whose type changes
        for (int i = 0; product != null && i < product.getBondCount(); ++i) {
            MolBond pb = product.getBond(i);
            Integer m1 = Integer.valueOf(pb.getAtom1().getAtomMap());
            Integer m2 = Integer.valueOf(pb.getAtom2().getAtomMap());
            MolAtom t1 = (MolAtom) targets.get(m1);
            MolAtom t2 = (MolAtom) targets.get(m2);
            if (t1 == null || t2 == null) {
                continue;
            }
            MolBond qb = queryBond(qatoms, m1, m2);
            MolBond tb = t1.getEdgeTo(t2);
            if (tb == null) {
                mol.add(new MolBond(t1, t2, concreteType(pb.getType(), 1)));
                changed.add(t1);
                changed.add(t2);
            } else if (qb == null || qb.getType() != pb.getType()) {
                int type = concreteType(pb.getType(), tb.getType());
                if (type != tb.getType()) {
                    tb.setType(type);
                    changed.add(t1);
                    changed.add(t2);
                }
            }
        }

        // reactant bonds between kept atoms that the product breaks
        for (int i = 0; i < query.getBondCount(); ++i) {
            MolBond qb = query.getBond(i);
            Integer m1 = Integer.valueOf(qb.getAtom1().getAtomMap());
            Integer m2 = Integer.valueOf(qb.getAtom2().getAtomMap());
            MolAtom p1 = (MolAtom) patoms.get(m1);
            MolAtom p2 = (MolAtom) patoms.get(m2);
            if (p1 == null || p2 == null || p1.getEdgeTo(p2) != null) {
                continue;
            }
            MolAtom t1 = (MolAtom) centre.get(m1);
            MolAtom t2 = (MolAtom) centre.get(m2);
            MolBond tb = t1 != null && t2 != null ? t1.getEdgeTo(t2) : null;
            if (tb != null) {
                mol.removeEdge(tb);
                changed.add(t1);
                changed.add(t2);
            }
        }

        // removed atoms: their neighbours change
        for (int i = 0; i < removed.size(); ++i) {
            MolAtom t = (MolAtom) removed.get(i);
            for (int j = 0; j < t.getBondCount(); ++j) {
                MolBond b = t.getBond(j);
                changed.add(b.getAtom1() == t ? b.getAtom2() : b.getAtom1());
            }
        }
        for (int i = 0; i < removed.size(); ++i) {
            MolAtom t = (MolAtom) removed.get(i);
            changed.remove(t);
            mol.removeNode(t);
        }

        if (changedAtomSet != null) {
            changedAtomSet.addAll(changed);
        }
    }

    /**
     * @return atoms of a molecule by atom map
     */
    private static HashMap atomsByMap(Molecule mol) {
        HashMap atoms = new HashMap();
        for (int i = 0; i < mol.getAtomCount(); ++i) {
            MolAtom a = mol.getAtom(i);
            atoms.put(Integer.valueOf(a.getAtomMap()), a);
        }
        return atoms;
    }

    /**
     * @return the reactant query bond between the atoms of two maps, or null
     */
    private static MolBond queryBond(HashMap qatoms, Integer m1, Integer m2) {
        MolAtom q1 = (MolAtom) qatoms.get(m1);
        MolAtom q2 = (MolAtom) qatoms.get(m2);
        return q1 != null && q2 != null ? q1.getEdgeTo(q2) : null;
    }

    /**
     * A product bond type as a target bond type: single, double, triple and aromatic bonds are
     * taken; the unmarked bond of SMARTS ("single or aromatic", 6) becomes single unless the
     * target bond is aromatic; other query bond types keep the type the target has.
     * @param type product bond type
     * @param dflt target bond type, or 1 for a new bond
     */
    private static int concreteType(int type, int dflt) {
        if (type >= 1 && type <= 4) {
            return type;
        }
        if (type == 6) {
            return dflt == 4 ? 4 : 1;
        }
        return dflt;
    }
}
