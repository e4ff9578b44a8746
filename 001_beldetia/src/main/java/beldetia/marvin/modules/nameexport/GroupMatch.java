package beldetia.marvin.modules.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A characteristic group found in a molecule: the dictionary entry, the matched atom indexes
 * (map[i] for query atom i) and the substituent roots (see Acyclic.findSubstituents).
 */
class GroupMatch {
    GroupDictionary.Structure group;
    int[] map;
    ArrayList substituentRoots;

    GroupMatch(GroupDictionary.Structure group, int[] map, ArrayList substituentRoots) {
        this.group = group;
        this.map = map;
        this.substituentRoots = substituentRoots;
    }

    /** The original atoms of the group. */
    MolAtom[] getAtoms(Acyclic acyclic) {
        MolAtom[] res = new MolAtom[map.length];
        for (int i = map.length; --i >= 0;) res[i] = SubmoleculeBuilder.originalAtom(acyclic.m.getAtom(map[i]));
        return res;
    }

    /** Labels the group atoms that take substituent locants (as "N" of amides). */
    void setSpecialLocants(Acyclic acyclic, CharacteristicGroup g) {
        if (group.labels == null) return;
        for (int i = map.length; --i >= 0;) {
            if (group.labels[i] != null) SubmoleculeBuilder.originalAtom(acyclic.m.getAtom(map[i])).setExtraLabel(group.labels[i]);
        }
    }

    /** Records the group part as the owner of the group atoms. */
    void setOwners(Molecule m, HashMap owners, Part g) {
        for (int i = map.length; --i >= 0;) owners.put(SubmoleculeBuilder.originalAtom(m.getAtom(map[i])), g);
    }

    /** Records part as the owner of the atoms, when it keeps owners. */
    static void setOwners(MolAtom[] atoms, Part part) {
        if (atoms == null || part.owners == null) return;
        for (int i = atoms.length; --i >= 0;) part.owners.put(SubmoleculeBuilder.originalAtom(atoms[i]), part);
    }
}
