/*
 * Ether used as a substituent prefix, with its substituent part attached at construction.
 * removeSubstituents sets toRemove on every list entry whose part is that attached part.
 */
package beldetia.marvin.modules.nameexport;

import beldetia.struc.MolAtom;

import java.util.ArrayList;
import java.util.Iterator;

class EtherSubstituent extends Ether{
    EtherSubstituent(MolAtom root, MolAtom atom, Part substituent){
        super(root,atom);
        setSubstituent(substituent);
    }

    EtherSubstituent(MolAtom root, MolAtom atom, MolAtom atom2, Part substituent){
        super(root,atom,atom2);
        setSubstituent(substituent);
    }

    void removeSubstituents(ArrayList substituents){
        Iterator it = substituents.iterator();
        while(it.hasNext()){
            Substituent s = (Substituent)it.next();
            if(s.part == getSubstituent()){
                s.toRemove = true;
            }
        }
    }
}
