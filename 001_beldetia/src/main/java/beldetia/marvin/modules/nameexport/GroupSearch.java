package beldetia.marvin.modules.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Finds the characteristic groups of the dictionary in a molecule, one match at a time, senior
 * groups first. Query atom 0 is mapped to a start atom, the other query atoms along the query
 * bonds. Element, charge and hydrogen counts are checked on the original atoms.
 */
class GroupSearch {
    private final Molecule m;
    private int group = 0;
    private int start = -1;

    private GroupDictionary.Structure match;
    private int[] matchedAtoms;
    private int matchRoot;

    GroupSearch(Molecule m) {
        this.m = m;
    }

    /** Moves to the next match; false when there are no more. */
    boolean findNext() {
        while (group < GroupDictionary.groups.length) {
            GroupDictionary.Structure g = GroupDictionary.groups[group];
            while (++start < m.getAtomCount()) {
                int[] map = map(g, start);
                if (map == null) continue;
                int root = root(g, map);
                if (root == -2) continue;
                match = g;
                matchedAtoms = map;
                matchRoot = root;
                return true;
            }
            group++;
            start = -1;
        }
        return false;
    }

    GroupDictionary.Structure getMatch() {
        return match;
    }

    int[] getMatchedAtoms() {
        return matchedAtoms;
    }

    /** The atom bearing the group (the carbon itself for carbon-eating groups), -1 for none. */
    int getMatchRoot() {
        return matchRoot;
    }

    int getMatchStart() {
        return matchedAtoms[0];
    }

    Molecule getQuery() {
        return match.query;
    }

    private static MolAtom original(MolAtom a) {
        return SubmoleculeBuilder.originalAtom(a);
    }

    /** Maps the query atoms, each through its bond to an earlier query atom; null if it fails. */
    private int[] map(GroupDictionary.Structure g, int start) {
        Molecule q = g.query;
        int[] map = new int[q.getAtomCount()];
        map[0] = start;
        if (!g.checkMatchedAtom(original(m.getAtom(start)), q.getAtom(0))) return null;
        for (int i = 1; i < map.length; i++) {
            MolAtom qa = q.getAtom(i);
            MolBond qb = null;
            int from = -1;
            for (int j = 0; j < i && qb == null; j++) {
                qb = (MolBond)q.getAtom(j).getEdgeTo(qa);
                from = j;
            }
            if (qb == null) return null;
            MolAtom a = m.getAtom(map[from]);
            map[i] = -1;
            for (int n = a.getEdgeCount(); --n >= 0 && map[i] < 0;) {
                MolAtom neighbour = (MolAtom)a.getLigand(n);
                int index = m.indexOf(neighbour);
                if (Util.indexOf(index, map) >= 0 && Util.indexOf(index, map) < i) continue;
                if (((MolBond)a.getEdgeTo(neighbour)).getType() != qb.getType()) continue;
                if (!g.checkMatchedAtom(original(neighbour), qa)) continue;
                if (g.labels == null || g.labels[i] == null) {
                    // unlabelled atoms carry nothing outside the group
                    if (neighbour.getEdgeCount() != qa.getEdgeCount()) continue;
                }
                map[i] = index;
            }
            if (map[i] < 0) return null;
        }
        return map;
    }

    /**
     * The root: for carbon-eating groups the carbon; otherwise the single outside neighbour of
     * the start bonded with the required order, -1 if the start has none, -2 if it does not fit.
     */
    private int root(GroupDictionary.Structure g, int[] map) {
        if (g.eatCarbon) return map[0];
        MolAtom s = m.getAtom(map[0]);
        int root = -1;
        for (int n = s.getEdgeCount(); --n >= 0;) {
            MolAtom neighbour = (MolAtom)s.getLigand(n);
            int index = m.indexOf(neighbour);
            if (Util.indexOf(index, map) >= 0) continue;
            if (root != -1) return -2;
            if (g.rootBondType != 0 && ((MolBond)s.getEdgeTo(neighbour)).getType() != g.rootBondType) return -2;
            root = index;
        }
        if (root == -1 && g.rootBondType != 0) {
            // a group on its own: the whole molecule or a group cut off from its root
            MolAtom o = original(s);
            if (o != s && o.getEdgeCount() > 0) {
                for (int n = o.getEdgeCount(); --n >= 0;) {
                    if (((MolBond)o.getEdgeTo(o.getLigand(n))).getType() != g.rootBondType) return -2;
                }
            }
        }
        return root;
    }
}
