/*
 * Names a linearly fused system of exactly two cyclic components as an attached prefix, bracketed
 * fusion locants, and then the parent component's name. create accepts only rings forming a
 * straight linear chain and otherwise returns null. nameDescriptor builds a Fusion from the atoms
 * the two components share and lets it choose both numberings. It then prints the pieces in order.
 * bestParentNumbering must run before print because it sets symmetrical and may swap the fusion
 * atom pairs that print reads.
 */
package beldetia.marvin.modules.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

public class GeneralFusedRingSystem extends SimplePart{
    RingSystem rs;
    int[] ringOrder;
    SimplePart[] components;

    public static SimplePart create(Molecule molecule, int[] atomIndexMap, RingSystem rs){
        SimplePart[] components = Search.getCyclicComponents(molecule,atomIndexMap);
        // Null means the system is not handled here: a component count other than two, no linear
        // fused ring order, or a bend anywhere along it.
        if(components==null || components.length!=2)return null;
        int[] ringOrder = rs.getLinearFusedRings();
        if(ringOrder==null)return null;
        // Checks every window of three consecutive rings from the end; for example, four rings
        // check (1,2,3) and (0,1,2), while two rings check nothing.
        for(int i=ringOrder.length;--i>=2;){
            if(!rs.straight(ringOrder[i-2],ringOrder[i-1],ringOrder[i]))return null;
        }
        return new GeneralFusedRingSystem(molecule,atomIndexMap,rs,ringOrder,components);
    }

    GeneralFusedRingSystem(Molecule m, int[] atomIndexMap, RingSystem rs, int[] ringOrder, SimplePart[] components){
        super(m,atomIndexMap);
        this.rs = rs;
        this.ringOrder = ringOrder;
        this.components = components;
    }

    String nameDescriptor(int[] descriptor, int[] numbering, boolean saturatedBase, boolean omitSuffix){
        StringBuffer res = new StringBuffer();
        // components[1] is treated as the attached ring and components[0] as the parent.
        Fusion f = fusion(components[1],components[0]);
        int[] parentNumbering = f.bestParentNumbering(components[0].bestNumberings());
        int[] attachedNumbering = f.bestAttachedNumbering(components[1]);
        components[1].namePrefix(null,attachedNumbering,true,true,res);
        attachedComponentName(components[1],attachedNumbering,res);
        f.print(attachedNumbering, parentNumbering, res);
        components[0].namePrefix(null,parentNumbering,true,true,res);
        res.append(components[0].nameDescriptor(null,parentNumbering,false,omitSuffix));
        return res.toString();
    }

    int[][][] recognize(){
        int[][] numberings = rs.linearFusedNumberings(ringOrder, originalMolecule.getAtomCount());
        for(int i=numberings.length;--i>=0;){
            Util.waitForDisplay();
        }
        // Each numbering is wrapped as {null, numbering}, the shape Fusion reads through
        // candidates[c][1].
        int[][][] res = new int[numberings.length][][];
        for(int i=numberings.length;--i>=0;){
            res[i] = new int[][]{null,numberings[i]};  
        }
        return res;
    }

    void attachedComponentName(SimplePart component, int[] numbering, StringBuffer to){
        String name = component.nameDescriptor(null,numbering,false,false);
        // These identity tests match only when nameDescriptor returns the very same string
        // literals; a match gets a fixed fusion prefix.
        if(name=="anthracene"){
            name = "anthro";
        }else if(name=="benzene"){
            name = "benzo";
        }else if(name=="furan"){
            name = "furo";
        }else if(name=="pyridine"){
            name = "pyrido";
        }else if(name=="thiophene"){
            name = "thieno";
        }else if(name=="naphthalene"){
            name = "naphtho";
        }else if(name=="phenanthrene"){
            name = "phenantho";
        }else if(name=="imidazole"){
            name = "imidazo";
        }else if(name=="pyrimidine"){
            name = "pyrimido";
        }else if(name.startsWith("cyclo") && name.endsWith("ane")){
            name = name.substring(0,name.length()-2); // e.g. "cyclobutane" -> "cyclobuta"
        }else{
            // Any other name gets an o appended through Util.appendRemovingVowel.
            to.append(name);
            Util.appendRemovingVowel("o",to);
            return;
        }
        to.append(name);
    }

    boolean ignoreHeteroAtoms(){
        return true;
    }

    boolean hasRetainedName(){
        return true;
    }

    boolean hasSaturatedBase(){
        return false;
    }

    boolean noHydro(){
        return true;
    }
    
    private static class Fusion{
        int child1,child2; // atom indexes in the component
        int parent1,parent2; // atom indexes in the parent; parent1 gets the lower locant
        boolean symmetrical; // true if more than one parent numbering gives the
                      // same lowest fusion locant
        void print(int[] attachedNumbering, int[] parentNumbering, StringBuffer to){
            to.append('[');
            if(attachedNumbering != null){
                if(symmetrical && attachedNumbering[child2]<attachedNumbering[child1]){
                    int tmp = child2; child2 = child1; child1 = tmp;
                }
                to.append(Util.locant(attachedNumbering[child1])).append(',').append(Util.locant(attachedNumbering[child2])).append('-');
            }
            to.append(parentLetter(parentNumbering)).append(']');
        }

        private int parentLocant(int[] numbering){
            return Math.min(numbering[parent1],numbering[parent2]);
        }

        char parentLetter(int[] numbering){
            int num = parentLocant(numbering);
            // Example: a lowest fusion locant of 5 plus one numbering entry that has a letter and
            // number 4 gives 'a'+4+1, so f.
            int res = 'a'+num-1; // base
            for(int i=numbering.length;--i>=0;){
                if(Util.getLetter(numbering[i])!=0 && Util.getNumber(numbering[i])<=num)res++;
            }
            return (char)res;
        }
        
        int[] bestAttachedNumbering(SimplePart attached){ 
            // Null when the attached component may omit its locants; otherwise the candidate with
            // the lowest child1 locant wins, and ties are broken by child2.
            if(attached.canOmitLocant())return null;
            int[][][] candidates = attached.bestNumberings();
            int[] best = candidates[0][1];
            for(int c=candidates.length;--c>=1;){
                int[] candidate = candidates[c][1];
                if(candidate[child1]<best[child1] ||
                   (candidate[child1]==best[child1]&& candidate[child2]<best[child2]))
                   best = candidate;
            }
            return best;
        }

        int[] bestParentNumbering(int[][][] candidates){
            int[] best = candidates[0][1];
            symmetrical = false;
            // The lowest fusion locant wins; symmetrical turns true when a later candidate ties
            // the current best and is cleared when a strictly lower one appears.
            for(int c=candidates.length;--c>=1;){
                int[] candidate = candidates[c][1];
                if(parentLocant(candidate) < parentLocant(best)){
                    best = candidate;
                    symmetrical = false;
                }else if(parentLocant(candidate) == parentLocant(best)){
                    symmetrical = true;
                }
            }
            if(parentLocant(best) == best[parent2]){ // make parent1 the lower-numbered atom
                // The child pair is swapped alongside so each attached atom stays paired with its
                // parent atom.
                int tmp = parent2; parent2 = parent1; parent1 = tmp;
                tmp = child2; child2 = child1; child1 = tmp;
            }
            return best;
        }
    }

    // determines the fused atoms between attached and parent
    Fusion fusion(SimplePart attached,SimplePart parent){
        // Entries 1 and 3 of the intersection are read as attached-side indexes, and entries 2 and
        // 4 as parent-side indexes, which getAtom and indexOf convert to indexes in the parent's
        // original molecule.
        Fusion res = new Fusion();
        int[] intersection = Util.intersectionIndexes(attached.atomIndexMap,parent.atomIndexMap,2);
        res.child1 = intersection[1];
        res.child2 = intersection[3];
        MolAtom p1 = parent.getAtom(intersection[2]);
        MolAtom p2 = parent.getAtom(intersection[4]);
        res.parent1 = parent.originalMolecule.indexOf(p1);
        res.parent2 = parent.originalMolecule.indexOf(p2);
        return res;
    }   
}
