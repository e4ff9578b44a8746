package beldetia.marvin.modules.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.IntVector;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Splits the molecule into its fragments and names the skeleton of each: acyclic fragments
 * through {@link Acyclic}, fragments with one ring as the ring (benzene, cycloalkane,
 * Hantzsch-Widman heterocycle) carrying acyclic substituents. Ring assemblies and polycycles are
 * not handled and give an Error.
 */
class TopologyAnalyser {

    /** A part next to another one: its index, and the original atom where it starts. */
    static class Neighbour {
        int neighbourIndex;
        MolAtom start;
        /** The part this neighbour is the suffix of, set by ParentFinder. */
        Part isSuffixOf;

        Neighbour(int neighbourIndex, MolAtom start) {
            this.neighbourIndex = neighbourIndex;
            this.start = start;
        }
    }

    final Molecule molecule;
    private final HashMap owners = new HashMap();

    TopologyAnalyser(Molecule molecule) {
        this.molecule = molecule;
    }

    /** The part owning the original atom, or null. */
    Part getOwner(MolAtom atom) {
        return (Part)owners.get(SubmoleculeBuilder.originalAtom(atom));
    }

    Part[] analyse() {
        int[] fragIds = molecule.getFragIds();
        int fragCount = 0;
        for (int i = 0; i < fragIds.length; i++) fragCount = Math.max(fragCount, fragIds[i] + 1);
        Part[] res = new Part[fragCount];
        for (int f = 0; f < fragCount; f++) {
            IntVector atoms = new IntVector();
            for (int i = 0; i < fragIds.length; i++) if (fragIds[i] == f) atoms.add(i);
            Molecule m = fragCount == 1 ? molecule : submolecule(molecule, atoms.toArray());
            res[f] = analyseFragment(m);
        }
        return res;
    }

    /** A copy of the given atoms (in that order) and the bonds between them, linked to the originals. */
    static Molecule submolecule(Molecule m, int[] atoms) {
        Molecule res = new Molecule();
        for (int i = 0; i < atoms.length; i++) {
            MolAtom a = m.getAtom(atoms[i]);
            MolAtom copy = (MolAtom)a.clone();
            SubmoleculeBuilder.setParentAtom(copy, a);
            SubmoleculeBuilder.setOriginalAtom(copy, a);
            res.add(copy);
        }
        for (int i = 0; i < atoms.length; i++) {
            for (int j = 0; j < i; j++) {
                MolBond b = (MolBond)m.getAtom(atoms[i]).getEdgeTo(m.getAtom(atoms[j]));
                if (b != null) res.add(new MolBond(res.getAtom(j), res.getAtom(i), b.getFlags()));
            }
        }
        return res;
    }

    private Part analyseFragment(Molecule m) {
        int rings = m.getBondCount() - m.getAtomCount() + 1;
        if (rings == 0) return Acyclic.create(m);
        if (rings == 1) return monocycle(m);
        throw new Error("Ring assemblies and polycyclic systems are not named");
    }

    /** The ring atoms of a monocyclic fragment in ring order. */
    private static int[] ringOrder(Molecule m) {
        int[] ring = m.getSSSR()[0];
        int[] res = new int[ring.length];
        res[0] = ring[0];
        boolean[] used = new boolean[m.getAtomCount()];
        used[ring[0]] = true;
        for (int k = 1; k < ring.length; k++) {
            MolAtom a = m.getAtom(res[k - 1]);
            res[k] = -1;
            for (int n = a.getEdgeCount(); --n >= 0 && res[k] < 0;) {
                int index = m.indexOf((MolAtom)a.getLigand(n));
                if (!used[index] && Util.indexOf(index, ring) >= 0) res[k] = index;
            }
            used[res[k]] = true;
        }
        return res;
    }

    private Part monocycle(Molecule m) {
        int[] ring = ringOrder(m);
        Molecule ringMolecule = submolecule(m, ring);
        int[] atomIndexMap = new int[ring.length];
        for (int i = ring.length; --i >= 0;) atomIndexMap[i] = SubmoleculeBuilder.indexOf(m.getAtom(ring[i]));

        Monocycle part = isBenzene(ringMolecule) ? new Benzene(ringMolecule, atomIndexMap) : new Monocycle(ringMolecule, atomIndexMap);
        if (!(part instanceof Benzene) && SaturationAnalyser.saturation(ringMolecule) != 2) {
            for (int i = ringMolecule.getBondCount(); --i >= 0;) {
                MolBond b = ringMolecule.getBond(i);
                if (b.getType() == 2 || b.getType() == 3) {
                    part.modifiers.addBond(b.getType(), ringMolecule.indexOf(b.getAtom1()), ringMolecule.indexOf(b.getAtom2()));
                }
            }
        }
        part.owners = owners;
        for (int i = ring.length; --i >= 0;) part.makeOwner(ringMolecule.getAtom(i));

        ArrayList substituents = new ArrayList();
        IntVector roots = new IntVector();
        for (int i = 0; i < ring.length; i++) {
            MolAtom a = m.getAtom(ring[i]);
            for (int n = 0; n < a.getEdgeCount(); n++) {
                MolAtom neighbour = (MolAtom)a.getLigand(n);
                if (Util.indexOf(m.indexOf(neighbour), ring) >= 0) continue;
                substituents.add(new Acyclic(m, null, a, neighbour, this).branch());
                roots.add(i);
            }
        }
        if (substituents.size() > 0) {
            // one substituent on an unsubstituted ring takes no locant (cyclohexanol, methylbenzene)
            boolean canOmitLocant = part.canOmitLocant(substituents.size());
            part.modifiers.findSuffixGroup(m, roots, substituents);
            Part[] parts = (Part[])substituents.toArray(new Part[substituents.size()]);
            part.modifiers.addSubstituents(canOmitLocant, canOmitLocant ? null : roots.toArray(), parts);
        }
        return part;
    }

    /** Six carbons, each with one double bond in the ring (Kekule benzene). */
    private static boolean isBenzene(Molecule ring) {
        if (ring.getAtomCount() != 6) return false;
        for (int i = ring.getAtomCount(); --i >= 0;) if (ring.getAtom(i).getAtno() != 6) return false;
        int doubles = 0;
        for (int i = ring.getBondCount(); --i >= 0;) if (ring.getBond(i).getType() == 2) doubles++;
        return doubles == 3;
    }

    /** Benzene, named by its retained name. */
    private static class Benzene extends Monocycle {
        Benzene(Molecule m, int[] atomIndexMap) {
            super(m, atomIndexMap);
        }

        boolean isBenzene() {
            return true;
        }

        String nameDescriptor(int[] descriptor, int[] numbering, boolean saturatedBase, boolean omitSuffix) {
            return "benzene";
        }
    }
}
