package beldetia.enumeration.supergraph;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.util.ArrayList;
import java.util.List;

/**
 * The supergraph of a Markush structure: one molecule that holds every alternative at once.
 * Each R atom of the root is replaced by all members of its R-group, each member bonded to the
 * neighbours of the R atom at its attachment points. Every structure the Markush structure
 * stands for is then a subgraph of the supergraph, so a fingerprint of the supergraph covers
 * the fingerprints of all of them.
 */
public class Supergraph extends Molecule {

    /** Atomic number of an R atom. */
    private static final int RGROUP_ATNO = 115;

    /**
     * Builds the supergraph.
     * @param mol a Markush structure (an R-group molecule with R-group definitions)
     * @throws SupergraphException if an R atom refers to an undefined R-group, or the R-group
     *         definitions refer to each other without end
     */
    public Supergraph(Molecule mol) throws SupergraphException {
        if (!(mol instanceof RgMolecule)) {
            mol.clonecopy(this);
            return;
        }
        RgMolecule rg = (RgMolecule)mol;
        for (int i = 0; i < rg.getRgroupCount(); i++) {
            checkNoCycle(rg, i, new boolean[rg.getRgroupCount()]);
        }
        rg.getRoot().clonecopy(this);
        MolAtom r;
        while ((r = findRAtom(this)) != null) {
            int index = rg.findRgroupIndex(r.getRgroup());
            if (index < 0) {
                throw new SupergraphException("R-group R" + r.getRgroup() + " is not defined");
            }
            expand(r, rg, index);
        }
    }

    /** Throws if the members of an R-group refer back to it, directly or through others. */
    private static void checkNoCycle(RgMolecule rg, int index, boolean[] onPath)
            throws SupergraphException {
        if (onPath[index]) {
            throw new SupergraphException("R-group R" + rg.getRgroupId(index) + " refers to itself");
        }
        onPath[index] = true;
        for (int j = 0; j < rg.getRgroupMemberCount(index); j++) {
            Molecule member = rg.getRgroupMember(index, j);
            for (int i = 0; i < member.getAtomCount(); i++) {
                MolAtom a = member.getAtom(i);
                if (a.getAtno() == RGROUP_ATNO && a.getRgroup() > 0) {
                    int k = rg.findRgroupIndex(a.getRgroup());
                    if (k >= 0) {
                        checkNoCycle(rg, k, onPath);
                    }
                }
            }
        }
        onPath[index] = false;
    }

    /**
     * Tells whether a molecule is a Markush structure: an R-group molecule with at least one
     * R-group definition.
     */
    public static boolean isMarkushMolecule(Molecule mol) {
        return mol instanceof RgMolecule && ((RgMolecule)mol).getRgroupCount() > 0;
    }

    private static MolAtom findRAtom(Molecule m) {
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            if (a.getAtno() == RGROUP_ATNO && a.getRgroup() > 0) {
                return a;
            }
        }
        return null;
    }

    /** Replaces one R atom with all members of its R-group. */
    private void expand(MolAtom r, RgMolecule rg, int index) {
        List bonds = new ArrayList();
        for (int i = 0; i < r.getBondCount(); i++) {
            bonds.add(r.getBond(i));
        }
        for (int j = 0; j < rg.getRgroupMemberCount(index); j++) {
            Molecule member = rg.getRgroupMember(index, j).cloneMolecule();
            if (member.getAtomCount() == 0) {
                continue;
            }
            MolAtom first = null;
            MolAtom second = null;
            for (int i = 0; i < member.getAtomCount(); i++) {
                MolAtom a = member.getAtom(i);
                if ((a.getAttach() & 1) != 0 && first == null) {
                    first = a;
                }
                if ((a.getAttach() & 2) != 0 && second == null) {
                    second = a;
                }
            }
            if (first == null) {
                first = member.getAtom(0);
            }
            if (second == null) {
                second = first;
            }
            fuse(member);
            for (int k = 0; k < bonds.size(); k++) {
                MolBond b = (MolBond)bonds.get(k);
                MolAtom other = b.getOtherAtom(r);
                add(new MolBond(other, k == 0 ? first : second, b.getFlags()));
            }
        }
        removeNode(r);
    }
}
