package beldetia.reaction;

import beldetia.jep.ChemJEP;
import beldetia.jep.context.ReactionContext;
import beldetia.nfunk.jep.ParseException;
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
 * By default (product mode) each combination of reactant hits, one hit per reactant, gives one
 * product list, built from the product templates: atoms mapped to a matched reactant atom are
 * copies of that atom with the element, charge, radical and isotope that the template changes,
 * atoms whose map is on the product side only are created, and reactant atoms outside the hit
 * go with the mapped atom they hang on (atoms reached only through a removed atom leave with
 * it). Bonds between matched atoms follow the reaction (formed, broken or changed), other
 * reactant bonds are kept. In reverse mode the products are searched and the reactants built.
 * <p>
 * All product lists of a reactant set are made at the first react call and then filtered: the
 * reactivity rule drops sites that do not meet it, the selectivity rules keep the best sites,
 * product indexes pick products, repeated product lists are dropped (unique mode), and in single
 * mode a reactant set with more than one product list gives none. The reactant and product sides
 * of a ReactionContext hold the reactants, the products and their atoms by map while the rules
 * run.
 * <p>
 * In transform mode the reaction (one fused reactant, one fused product) is applied to every
 * reaction centre of the reactant at the same time, in place: the centres are the
 * non-overlapping hits of the reactant query. For each centre, atoms whose map is on the
 * reactant side only are removed, atoms whose map is on the product side only are created, and
 * mapped atoms and the bonds between them take the element, charge, radical, isotope and bond
 * type that the product gives where these differ from the reactant query. Everything the
 * reaction does not change (other atoms, bonds to them, coordinates) is kept. The changed and
 * created atoms go into the changed-atom set, if one is set, for a partial clean.
 */
public class ReactionPerformer {

    private Reaction reaction = null;
    private ReactionSearcher searcher = null;
    private boolean transform = false;
    private boolean unique = true;
    private boolean single = false;
    private boolean reverse = false;
    private boolean mapResult = false;
    private int norules = 0;
    private int[] pinds = null;
    private HashSet changedAtomSet = null;
    private String reactionIDProp = null;
    private String[] reactantIDProps = null;
    private String[] productIDProps = null;
    private ChemJEP extjep = null;
    private ReactionContext extcontext = null;
    private ReactionContext context = new ReactionContext(false);

    private Molecule[] reactants = null;
    private boolean reacted = false;

    /**
     * The product lists of the present reactants (Result objects) and the next to return.
     */
    private ArrayList results = null;
    private int next = 0;

    /**
     * One product list with the data its rules and atom maps need.
     */
    private static class Result {
        Molecule[] products;
        MolAtom[] inputByMap;
        MolAtom[] outputByMap;
        HashMap inputMaps;
        String key;
    }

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
     * Sets whether repeated product lists (the same products in the same order) are dropped.
     */
    public void setUnique(boolean unique) {
        this.unique = unique;
    }

    /**
     * Sets single mode: a reactant set with more than one product list gives none.
     */
    public void setSingle(boolean single) {
        this.single = single;
    }

    /**
     * Sets reverse mode: the products of the reaction are searched and its reactants built.
     */
    public void setReverse(boolean reverse) {
        this.reverse = reverse;
        searcher.setReverse(reverse);
    }

    /**
     * Sets whether search hits are kept on the reactants and replayed.
     */
    public void setCached(boolean cached) {
        searcher.setCached(cached);
    }

    /**
     * Sets the SDF tag holding fragmentation data (hits are then read from it).
     */
    public void setFragmentTag(String ftag) {
        searcher.setFragmentTag(ftag);
    }

    /**
     * Sets the rules ignored: a bit set of 1 reactivity, 2 selectivity, 4 selectivity tolerance
     * (the default tolerance is used instead).
     */
    public void setIgnoreRules(int norules) {
        this.norules = norules;
    }

    /**
     * Sets whether the products and the current reactants carry the reaction's atom maps on the
     * atoms of the reaction site.
     */
    public void setMapResult(boolean mapResult) {
        this.mapResult = mapResult;
    }

    /**
     * Sets the 0-based indexes of the products returned; null returns all.
     */
    public void setProductIndexes(int[] pinds) {
        this.pinds = pinds;
    }

    /**
     * Sets the product property that receives the reaction ID; null sets none. The ID is the
     * reaction molecule's property of the same name if it has one, else the reaction's ID.
     */
    public void setReactionIDPropertyName(String reactionIDProp) {
        this.reactionIDProp = reactionIDProp;
    }

    /**
     * Sets the reactant properties holding the reactant IDs and the product properties that
     * receive the product IDs (one name for all, or one name per reactant / product). A product
     * ID is the reaction ID followed by the reactant IDs in brackets, e.g. "R1(A,B)", with the
     * 1-based product position after a dot when the reaction gives several products.
     */
    public void setComponentIDPropertyNames(String[] reactantIDProps, String[] productIDProps) {
        this.reactantIDProps = reactantIDProps;
        this.productIDProps = productIDProps;
    }

    /**
     * Sets an external context that is filled with the reactants, products and atoms by map of
     * each product list returned, and a condition evaluated on it that a product list must meet
     * (null for none).
     */
    public void setExternalJEP(ChemJEP jep, ReactionContext context) {
        extjep = jep;
        extcontext = context;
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
        return reverse ? reaction.getProductCount() : reaction.getReactantCount();
    }

    public int getProductCount() {
        return reverse ? reaction.getReactantCount() : reaction.getProductCount();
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
        results = null;
        next = 0;
    }

    /**
     * Performs the reaction. In product mode each call returns the next product list of the
     * reactants. In transform mode the first call transforms the reactant in place and returns
     * it, or returns null if it has no reaction centre; later calls return null until the
     * reactants are set again or the reaction is restarted.
     * @return the products, or null if there are no more
     * @exception ReactionException the reaction cannot be performed
     */
    public Molecule[] react() throws ReactionException {
        if (reactants == null) {
            throw new ReactionException("Reactants are not set.");
        }
        if (!transform) {
            return reactProducts();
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
     * Returns the next product list of product mode, making all of them at the first call.
     */
    private Molecule[] reactProducts() throws ReactionException {
        if (reactants.length != getReactantCount()) {
            throw new ReactionException("Number of reactants should be " + getReactantCount()
                    + " instead of " + reactants.length + ".");
        }
        try {
            if (results == null) {
                results = createResults();
                next = 0;
            }
            while (next < results.size()) {
                Result r = (Result) results.get(next++);
                if (extcontext != null) {
                    fillContext(extcontext, r);
                    if (extjep != null && !extjep.evaluate_boolean(extcontext)) {
                        continue;
                    }
                }
                if (mapResult) {
                    mapInputs(r);
                }
                return r.products;
            }
        } catch (SearchException e) {
            throw new ReactionException(e);
        } catch (ParseException e) {
            throw new ReactionException(e);
        }
        return null;
    }

    /**
     * Makes and filters the product lists of the present reactants.
     */
    private ArrayList createResults() throws SearchException, ParseException, ReactionException {
        ArrayList list = new ArrayList();
        for (int i = 0; i < reactants.length; ++i) {
            if (reactants[i] == null || reactants[i].isEmpty()) {
                return list;
            }
        }
        searcher.setExcludeOverlappingHits(false);
        searcher.setTargets(reactants);
        boolean reactivity = reaction.rjep != null && (norules & 1) == 0;
        while (searcher.find()) {
            Result r = build(searcher.getHitData());
            if (reactivity) {
                fillContext(context, r);
                if (!reaction.rjep.evaluate_boolean(context)) {
                    continue;
                }
            }
            list.add(r);
        }
        if (reaction.sjep != null && (norules & 2) == 0) {
            list = select(list);
        }
        HashSet keys = new HashSet();
        for (Iterator it = list.iterator(); it.hasNext();) {
            Result r = (Result) it.next();
            if (pinds != null) {
                Molecule[] p = new Molecule[pinds.length];
                for (int i = 0; i < p.length; ++i) {
                    if (pinds[i] < 0 || pinds[i] >= r.products.length) {
                        throw new ReactionException("Invalid product index: " + (pinds[i] + 1));
                    }
                    p[i] = r.products[pinds[i]];
                }
                r.products = p;
            }
            if (unique) {
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < r.products.length; ++i) {
                    sb.append(r.products[i].toFormat("smiles:u")).append(' ');
                }
                if (!keys.add(sb.toString())) {
                    it.remove();
                }
            }
        }
        if (single && list.size() > 1) {
            list.clear();
        }
        return list;
    }

    /**
     * Keeps the product lists whose selectivity values are within the tolerance of the best,
     * rule by rule.
     */
    private ArrayList select(ArrayList list) throws ParseException, ReactionException {
        for (int k = 0; k < reaction.sjep.length && list.size() > 1; ++k) {
            double tol = Reactor.DEF_TOLERANCE;
            if ((norules & 4) == 0 && reaction.tolerances != null && k < reaction.tolerances.length) {
                tol = reaction.tolerances[k];
            }
            double[] values = new double[list.size()];
            double max = Double.NEGATIVE_INFINITY;
            for (int i = 0; i < values.length; ++i) {
                fillContext(context, (Result) list.get(i));
                Object v = reaction.sjep[k].evaluate(context);
                if (!(v instanceof Number)) {
                    throw new ReactionException("Selectivity rule gives no number: " + v);
                }
                values[i] = ((Number) v).doubleValue();
                if (!Double.isNaN(values[i])) {
                    max = Math.max(max, values[i]);
                }
            }
            ArrayList kept = new ArrayList();
            for (int i = 0; i < values.length; ++i) {
                if (!Double.isNaN(values[i]) && values[i] >= max - tol) {
                    kept.add(list.get(i));
                }
            }
            list = kept;
        }
        return list;
    }

    /**
     * Fills a context with a product list: the reaction's reactant side and product side.
     */
    private void fillContext(ReactionContext c, Result r) {
        Molecule[] products = r.products;
        if (reverse) {
            c.setReactants(products);
            c.setReactantAtomsByMap(r.outputByMap);
            c.setProducts(reactants);
            c.setProductAtomsByMap(r.inputByMap);
        } else {
            c.setReactants(reactants);
            c.setReactantAtomsByMap(r.inputByMap);
            c.setProducts(products);
            c.setProductAtomsByMap(r.outputByMap);
        }
    }

    /**
     * Gives the matched input atoms of a product list the reaction's (base) atom maps and clears
     * the maps of the other input atoms.
     */
    private void mapInputs(Result r) {
        for (int i = 0; i < reactants.length; ++i) {
            for (int j = 0; j < reactants[i].getAtomCount(); ++j) {
                reactants[i].getAtom(j).setAtomMap(0);
            }
        }
        for (Iterator it = r.inputMaps.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            ((MolAtom) e.getKey()).setAtomMap(((Integer) e.getValue()).intValue());
        }
    }

    /**
     * Builds the product list of one combination of hits.
     * @param hd the hit of each query (reactant, or product in reverse mode)
     */
    private Result build(HitData[] hd) {
        Molecule[] queries = reverse ? reaction.getProducts() : reaction.getReactants();
        Molecule[] templates = reverse ? reaction.getReactants() : reaction.getProducts();
        HashMap qatoms = new HashMap();
        for (int i = 0; i < queries.length; ++i) {
            putAtomsByMap(queries[i], qatoms);
        }

        // matched input atoms by map, and their maps
        HashMap targetByMap = new HashMap();
        HashMap mapOfTarget = new HashMap();
        int maxmap = 0;
        for (int k = 0; k < hd.length; ++k) {
            for (int i = 0; i < hd[k].size(); ++i) {
                MolAtom t = reactants[k].getAtom(hd[k].getAtomIndex(i));
                Integer m = Integer.valueOf(hd[k].getMap(i));
                targetByMap.put(m, t);
                mapOfTarget.put(t, m);
                maxmap = Math.max(maxmap, m.intValue());
            }
        }
        for (int j = 0; j < templates.length; ++j) {
            for (int i = 0; i < templates[j].getAtomCount(); ++i) {
                maxmap = Math.max(maxmap, templates[j].getAtom(i).getAtomMap());
            }
        }

        Result r = new Result();
        r.products = new Molecule[templates.length];
        r.inputByMap = new MolAtom[maxmap + 1];
        r.outputByMap = new MolAtom[maxmap + 1];
        r.inputMaps = new HashMap();
        HashMap copies = new HashMap();
        HashMap owner = new HashMap();

        for (int j = 0; j < templates.length; ++j) {
            Molecule prod = new Molecule();
            r.products[j] = prod;
            HashMap tatoms = new HashMap();
            HashMap patoms = new HashMap();
            putAtomsByMap(templates[j], patoms);
            for (int i = 0; i < templates[j].getAtomCount(); ++i) {
                MolAtom p = templates[j].getAtom(i);
                Integer m = Integer.valueOf(p.getAtomMap());
                MolAtom t = (MolAtom) targetByMap.get(m);
                MolAtom c = null;
                if (t != null && !copies.containsKey(t)) {
                    MolAtom q = (MolAtom) qatoms.get(m);
                    c = t.clone();
                    if (p.getAtno() != q.getAtno() && !p.isQuery() && !p.isPseudo()) {
                        c.setAtno(p.getAtno());
                        c.setMassno(p.getMassno());
                    }
                    if (p.getCharge() != q.getCharge()) {
                        c.setCharge(p.getCharge());
                    }
                    if (p.getRadical() != q.getRadical()) {
                        c.setRadical(p.getRadical());
                    }
                    if (p.getMassno() != q.getMassno()) {
                        c.setMassno(p.getMassno());
                    }
                    copies.put(t, c);
                    owner.put(t, prod);
                } else if (t == null) {
                    c = new MolAtom(p.getAtno());
                    c.setCharge(p.getCharge());
                    c.setRadical(p.getRadical());
                    c.setMassno(p.getMassno());
                    c.setAtomMap(0);
                } else {
                    continue;
                }
                int base = reaction.getBaseMap(m.intValue());
                if (mapResult) {
                    c.setAtomMap(base);
                }
                prod.add(c);
                tatoms.put(m, c);
                setByMap(r.outputByMap, m.intValue(), base, c);
            }

            // atoms outside the hit follow the matched atom they hang on
            ArrayList stack = new ArrayList();
            for (Iterator it = owner.entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                if (e.getValue() == prod) {
                    stack.add(e.getKey());
                }
            }
            while (!stack.isEmpty()) {
                MolAtom a = (MolAtom) stack.remove(stack.size() - 1);
                for (int b = 0; b < a.getBondCount(); ++b) {
                    MolAtom n = a.getBond(b).getOtherAtom(a);
                    if (!mapOfTarget.containsKey(n) && !copies.containsKey(n)) {
                        MolAtom c = n.clone();
                        if (mapResult) {
                            c.setAtomMap(0);
                        }
                        prod.add(c);
                        copies.put(n, c);
                        owner.put(n, prod);
                        stack.add(n);
                    }
                }
            }

            // bonds of the input: kept, or as the reaction makes them between matched atoms
            for (int k = 0; k < reactants.length; ++k) {
                for (int i = 0; i < reactants[k].getBondCount(); ++i) {
                    MolBond b = reactants[k].getBond(i);
                    MolAtom a1 = b.getAtom1();
                    MolAtom a2 = b.getAtom2();
                    if (owner.get(a1) != prod || owner.get(a2) != prod) {
                        continue;
                    }
                    MolAtom c1 = (MolAtom) copies.get(a1);
                    MolAtom c2 = (MolAtom) copies.get(a2);
                    Integer m1 = (Integer) mapOfTarget.get(a1);
                    Integer m2 = (Integer) mapOfTarget.get(a2);
                    if (m1 == null || m2 == null) {
                        prod.add(new MolBond(c1, c2, b.getFlags()));
                        continue;
                    }
                    MolBond qb = queryBond(qatoms, m1, m2);
                    MolBond pb = queryBond(patoms, m1, m2);
                    if (pb != null) {
                        prod.add(new MolBond(c1, c2, concreteType(pb.getType(), b.getType())));
                    } else if (qb == null) {
                        prod.add(new MolBond(c1, c2, b.getFlags()));
                    }
                }
            }

            // bonds the reaction forms
            for (int i = 0; i < templates[j].getBondCount(); ++i) {
                MolBond pb = templates[j].getBond(i);
                MolAtom c1 = (MolAtom) tatoms.get(Integer.valueOf(pb.getAtom1().getAtomMap()));
                MolAtom c2 = (MolAtom) tatoms.get(Integer.valueOf(pb.getAtom2().getAtomMap()));
                if (c1 != null && c2 != null && c1.getEdgeTo(c2) == null) {
                    prod.add(new MolBond(c1, c2, concreteType(pb.getType(), 1)));
                }
            }
            prod.setDim(0);
        }

        for (Iterator it = targetByMap.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            int m = ((Integer) e.getKey()).intValue();
            int base = reaction.getBaseMap(m);
            setByMap(r.inputByMap, m, base, (MolAtom) e.getValue());
            r.inputMaps.put(e.getValue(), Integer.valueOf(base));
        }
        setIDs(r.products);
        return r;
    }

    /**
     * Sets the reaction ID and product ID properties of the products.
     */
    private void setIDs(Molecule[] products) {
        String rid = reaction.getID();
        if (reactionIDProp != null && reaction.rxn.getProperty(reactionIDProp) != null) {
            rid = reaction.rxn.getProperty(reactionIDProp);
        }
        if (reactionIDProp != null && rid != null) {
            for (int i = 0; i < products.length; ++i) {
                products[i].setProperty(reactionIDProp, rid);
            }
        }
        if (productIDProps == null || productIDProps.length == 0) {
            return;
        }
        StringBuffer sb = new StringBuffer(rid != null ? rid : "");
        sb.append('(');
        for (int i = 0; i < reactants.length; ++i) {
            String tag = null;
            if (reactantIDProps != null && reactantIDProps.length > 0) {
                tag = reactantIDProps[Math.min(i, reactantIDProps.length - 1)];
            }
            String id = tag != null ? reactants[i].getProperty(tag) : null;
            sb.append(i > 0 ? "," : "").append(id != null ? id : "");
        }
        sb.append(')');
        for (int i = 0; i < products.length; ++i) {
            String tag = productIDProps[Math.min(i, productIDProps.length - 1)];
            if (tag != null) {
                products[i].setProperty(tag, products.length > 1 ? sb + "." + (i + 1) : sb.toString());
            }
        }
    }

    /**
     * Sets an atom by map and, if free, by its base map (the map the rules refer to).
     */
    private static void setByMap(MolAtom[] byMap, int map, int base, MolAtom a) {
        byMap[map] = a;
        if (base != map && base > 0 && base < byMap.length && byMap[base] == null) {
            byMap[base] = a;
        }
    }

    private static void putAtomsByMap(Molecule mol, HashMap atoms) {
        for (int i = 0; i < mol.getAtomCount(); ++i) {
            MolAtom a = mol.getAtom(i);
            atoms.put(Integer.valueOf(a.getAtomMap()), a);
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
     * @return the bond between the atoms of two maps (atoms by map of a reactant query or a
     * product template), or null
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
