package beldetia.sss.search;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.IdentityHashMap;

/**
 * R-group decomposition: a scaffold query with R atoms (atomic number 115) is matched in a
 * target, and each R atom takes as its ligand the target atoms that hang on its match outside
 * the scaffold. Explicit hydrogens are atoms of their own here, so an R atom can match a
 * hydrogen.
 * <p>
 * Ligand ids (see {@link #findLigandIds(int[])}) give for each target atom the index of the query
 * atom it belongs to: the query atom matched to it for scaffold atoms, the R atom for ligand
 * atoms, -1 for atoms outside the decomposition.
 */
public class RGroupDecomposition {

    private final MolSearch search = new MolSearch();
    private Molecule query, target;

    public RGroupDecomposition() {
        search.keepHydrogens = true;
        search.setHitIncludesRNodes(true);
    }

    public void setQuery(Molecule q) {
        query = q;
        search.setQuery(q);
    }

    public void setTarget(Molecule t) {
        target = t;
        search.setTarget(t);
    }

    /**
     * Restarts the search and returns the first hit (query atom to target atom).
     */
    public int[] findFirst() throws SearchException {
        return search.findFirst();
    }

    /**
     * Returns the next hit, or null.
     */
    public int[] findNext() throws SearchException {
        return search.findNext();
    }

    /**
     * R-group numbers of the query atoms: the number of each R atom, 0 for scaffold atoms.
     */
    public int[] getQueryRMap() {
        int[] r = new int[query.getAtomCount()];
        for (int i = 0; i < r.length; i++) {
            MolAtom a = query.getAtom(i);
            r[i] = a.getAtno() == 115 ? a.getRgroup() : 0;
        }
        return r;
    }

    /**
     * Ligand ids of the target atoms for a hit (see the class description).
     */
    public int[] findLigandIds(int[] hit) {
        int n = target.getAtomCount();
        int[] ids = new int[n];
        java.util.Arrays.fill(ids, -1);
        IdentityHashMap<MolAtom, Integer> index = indexOf(target);
        boolean[] core = new boolean[n];
        for (int q = 0; q < hit.length; q++) {
            if (hit[q] >= 0) {
                ids[hit[q]] = q;
                core[hit[q]] = query.getAtom(q).getAtno() != 115;
            }
        }
        // Each R atom's ligand grows from its match without passing scaffold atoms.
        for (int q = 0; q < hit.length; q++) {
            if (hit[q] < 0 || core[hit[q]]) {
                continue;
            }
            int[] stack = new int[n];
            int sp = 0;
            stack[sp++] = hit[q];
            while (sp > 0) {
                MolAtom a = target.getAtom(stack[--sp]);
                for (int k = 0; k < a.getBondCount(); k++) {
                    int w = index.get(a.getBond(k).getOtherAtom(a)).intValue();
                    if (!core[w] && ids[w] < 0) {
                        ids[w] = q;
                        stack[sp++] = w;
                    }
                }
            }
        }
        return ids;
    }

    /**
     * R-group numbers of the target atoms: 0 scaffold, the R-group number of the ligand, -1
     * outside the decomposition.
     */
    public int[] getTargetRMap(int[] ligandIds) {
        int[] qmap = getQueryRMap();
        int[] r = new int[ligandIds.length];
        for (int i = 0; i < r.length; i++) {
            r[i] = ligandIds[i] >= 0 ? qmap[ligandIds[i]] : -1;
        }
        return r;
    }

    /**
     * {@link #getTargetRMap(int[])} as a string: one token a target atom separated by ';',
     * "-" for -1.
     */
    public String getTargetRMapString(int[] ligandIds) {
        int[] r = getTargetRMap(ligandIds);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < r.length; i++) {
            if (i > 0) {
                sb.append(';');
            }
            sb.append(r[i] == -1 ? "-" : String.valueOf(r[i]));
        }
        return sb.toString();
    }

    /**
     * The ligands of a hit, indexed by query atom: for each matched R atom a new molecule of
     * its ligand atoms (the atom bound to the scaffold first), null for the other query atoms.
     */
    public Molecule[] findLigands(int[] hit) {
        int[] ids = findLigandIds(hit);
        Molecule[] ligands = new Molecule[hit.length];
        for (int q = 0; q < hit.length; q++) {
            if (hit[q] < 0 || query.getAtom(q).getAtno() != 115) {
                continue;
            }
            Molecule lig = new Molecule();
            IdentityHashMap<MolAtom, MolAtom> copies = new IdentityHashMap<MolAtom, MolAtom>();
            ArrayList order = new ArrayList();
            order.add(target.getAtom(hit[q]));
            for (int i = 0; i < ids.length; i++) {
                if (ids[i] == q && i != hit[q]) {
                    order.add(target.getAtom(i));
                }
            }
            for (int i = 0; i < order.size(); i++) {
                MolAtom a = (MolAtom) order.get(i);
                MolAtom c = (MolAtom) a.clone();
                copies.put(a, c);
                lig.add(c);
            }
            for (int i = 0; i < target.getBondCount(); i++) {
                MolBond b = target.getBond(i);
                MolAtom c1 = copies.get(b.getAtom1());
                MolAtom c2 = copies.get(b.getAtom2());
                if (c1 != null && c2 != null) {
                    lig.add(new MolBond(c1, c2, b.getFlags()));
                }
            }
            ligands[q] = lig;
        }
        return ligands;
    }

    /**
     * Adds an R atom in place of each implicit hydrogen of the molecule's atoms, numbered from
     * <code>from</code> + 1 in atom order.
     *
     * @param mol the molecule, changed in place
     * @param from the number before the first R-group number
     */
    public static void addRGroups(Molecule mol, int from) {
        int n = mol.getAtomCount();
        int[] hcount = new int[n];
        for (int i = 0; i < n; i++) {
            MolAtom a = mol.getAtom(i);
            int z = a.getAtno();
            hcount[i] = z >= 110 || z == 1 ? 0 : (int) a.getImplicitHcount();
        }
        int r = from;
        for (int i = 0; i < n; i++) {
            MolAtom a = mol.getAtom(i);
            for (int k = 0; k < hcount[i]; k++) {
                // The R atom goes one bond length away from the atom, opposite its neighbours
                // and turned a little for each further R atom.
                double cx = 0, cy = 0;
                int nb = a.getBondCount();
                for (int j = 0; j < nb; j++) {
                    MolAtom o = a.getBond(j).getOtherAtom(a);
                    cx += o.getX() - a.getX();
                    cy += o.getY() - a.getY();
                }
                double angle = (nb == 0 && cx == 0 && cy == 0 ? 0 : Math.atan2(-cy, -cx))
                        + (k - (hcount[i] - 1) / 2.0) * Math.PI / 3;
                MolAtom ra = new MolAtom(115, a.getX() + 1.54 * Math.cos(angle),
                        a.getY() + 1.54 * Math.sin(angle), 0);
                ra.setRgroup(++r);
                mol.add(ra);
                mol.add(new MolBond(a, ra, 1));
            }
        }
    }

    /**
     * A string of the same R-group number (or "-" for -1) for each atom of a ligand, separated
     * by ';'.
     */
    public static String getUniformRMapString(int r, Molecule ligand) {
        StringBuffer sb = new StringBuffer();
        String s = r == -1 ? "-" : String.valueOf(r);
        for (int i = 0; i < ligand.getAtomCount(); i++) {
            if (i > 0) {
                sb.append(';');
            }
            sb.append(s);
        }
        return sb.toString();
    }

    private static IdentityHashMap<MolAtom, Integer> indexOf(Molecule m) {
        IdentityHashMap<MolAtom, Integer> index = new IdentityHashMap<MolAtom, Integer>();
        for (int i = 0; i < m.getAtomCount(); i++) {
            index.put(m.getAtom(i), Integer.valueOf(i));
        }
        return index;
    }
}
