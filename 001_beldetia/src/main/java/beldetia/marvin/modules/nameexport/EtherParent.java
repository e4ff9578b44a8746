/*
 * Names an ether that joins two parts, one of which is the parent structure. setParent must run
 * before getName, which otherwise throws an Error. setParent makes the other part the substituent
 * and marks that part's atoms bonded to the global chalcogen atom as radical sites.
 */
package beldetia.marvin.modules.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

public class EtherParent extends Ether{
    Part part1, part2;
    Part parent;
    MolAtom globalOxygenAtom;

    public EtherParent(Molecule m, MolAtom root, int atno, Part part1, Part part2, MolAtom globalOxygenAtom){
        super(m,atno);
        this.root = root;
        this.part1 = part1;
        this.part2 = part2;
        this.globalOxygenAtom = globalOxygenAtom;
    }

    void setParent(Part parent){
        // Any argument other than part1 makes part2 the parent.
        if(part1 == parent){
            this.parent = part1;
            setSubstituent(part2);
        }else{
            this.parent = part2;
            setSubstituent(part1);
        }
        if(getSubstituent() instanceof SimplePart){ // mark the attachment points to the ether atom
            setRadicalFromRoot((SimplePart)getSubstituent(),globalOxygenAtom);
        }
    }

    private void setRadicalFromRoot(SimplePart substituent, MolAtom globalRoot){
        // atoms bonded to the global root become radicals with the bond's order
        Molecule m = substituent.originalMolecule;
        int i = m.getAtomCount();
        // Each local atom index is mapped through atomIndexMap into the global molecule to look
        // for a bond to the root; atoms with no such bond are skipped.
        while(--i>=0){
            int globalIndex = substituent.atomIndexMap[i];
            MolBond b = (MolBond)SubmoleculeBuilder.globalMolecule.getAtom(globalIndex).getEdgeTo(globalRoot);
            if(b==null)continue;
            substituent.setRadical(m.getAtom(i),b.getType());
        }
    }

    String getName(){
        if(parent==null)throw new Error("Unset parent for ether");
        return super.getName();
    }
}
