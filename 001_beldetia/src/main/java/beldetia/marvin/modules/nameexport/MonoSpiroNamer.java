package beldetia.marvin.modules.nameexport;

import beldetia.struc.Molecule;
import beldetia.util.IntVector;

/**
 * Spiro compound formed from 2 monocyclic rings system
 */
public class MonoSpiroNamer extends UnbranchedSpiroNamer {
    MonoSpiroNamer(RingSystemRecognizer.RingTree tree, Molecule molecule) {
        super(tree, molecule);
    }

    /**
     * Ring system 0 is named first. On the first pass it is stored with the spiro atom it shares
     * before the variable is reused. Each neighbour is then stored with that same spiro atom, so
     * both components of the spiro junction carry it.
     */
    void computePartNames()
    {
        // A spiro compound composed of 2 monocyclic ring systems
        final RingSystem someRS = tree.ringSystems[0]; // one of the leafs
        NameComponent component = nameRingSystem(0, someRS);
        final IntVector neighbours = someRS.connections;
        for (int i=0; i < neighbours.size(); i++) {
            int ringSystemIndex = neighbours.get(i);
            int outgoingSpiroAtom = someRS.spiroAtoms.get(i);
            if (i == 0) {
                // first neighbour
                // flush current component with connection info
                component.addSpiroAtom(outgoingSpiroAtom);
                insertSorted(component);
            }
            // name next component
            component = nameRingSystem(ringSystemIndex, tree.ringSystems[ringSystemIndex]);
            component.addSpiroAtom(outgoingSpiroAtom);
            insertSorted(component);
        }
    }
    /**
     * A monospiro name has only one junction, so no primes are needed.
     */
    protected String getFirstPrime(int rank, String rankPrime) {
        // monospiro
        return "";
    }

    int getFirstSpiroLocant(int rank, IntVector localSpiroAtoms, int[] numbering) {
        // The first locant always comes from the first spiro atom of component 0, whatever the
        // rank.
        return numbering[((NameComponent)components.get(0)).localSpiroAtoms.get(0)];
    }

    int getSecondSpiroLocant(int rank, IntVector localSpiroAtoms, int[] numbering) {
        return numbering[localSpiroAtoms.get(0)];
    }
}
