/*
 * Puts a molecular-mechanics function behind the ForceField calls. The constructor builds, once, a
 * single-fragment copy of the molecule with Dreiding descriptors and an optimization function over
 * it, and keeps that function's variable and gradient scratch arrays. Each energy or force call
 * copies the coordinates into the variable array, evaluates with a set of flags, and scales by the
 * conversion factor. Any failure is rethrown as MDException.
 */
package beldetia.marvin.modelling.md;

import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modules.Opt3D;
import beldetia.marvin.modules.Optimization;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;

import java.util.BitSet;

public class DreidingFF extends ForceField {
    BitSet funcFlags = new BitSet(4);
    Optimization.FunctionOptimization funct = null;
    myMolecule molFrag = null;
    SelectionMolecule[] selMol;
    double[] var = null;
    double[] grad = null;
    // hartree -> kcal/mol
    final static double scale = 627.51;
    

    /**
     * Only a single fragment passes the check, so index 0 of findFrags is the whole molecule; the
     * original cause of any setup error is not kept.
     */
    public DreidingFF(Molecule mol) throws MDException {
        if (mol == null || mol.isEmpty()) {
            throw new MDException("Molecule is empty.");
        }
        if (mol.getFragCount() > 1) {
            if ((Debug.debuglevel & 8) > 0) {
                Debug.debugstream.println("FATAL: Multiple fragments!!!");
            }
            throw new MDException(
                "Can't handle multiple fragment molecule.");
        }
        try {
            selMol = mol.findFrags();
            molFrag = new myMolecule(selMol[0],null);
            molFrag.fillDreidingDescriptors();
            funct = new Opt3D.MMOptimization(molFrag,null);
            var = funct.getVariablesScratch();
            grad= funct.getGradientsScratch();
        }
        catch (Exception e) {
            throw new MDException("Dreiding initialization failed.");            
        }
    }
    
    protected double CalcEnergy(double[] coords) throws MDException {
        double energy;
        try {
            BitSet funcFlags = new BitSet(4);
            // coords must fit in var, or arraycopy throws and the call reports an energy error.
            System.arraycopy(coords,0,var,0,coords.length);
            funcFlags.set(3);
            funcFlags.set(0);
            energy = funct.GetFunction(funcFlags)*scale;
            if ((Debug.debuglevel & 4) > 0) 
                Debug.debugstream.println("Dreiding.Energy:"+energy);
        }
        catch (Exception e) {
            throw new MDException("Error in Dreiding energy calculation.");
        }
        return energy;
    }
    

    
    protected double[] CalcForce(double[] coords) throws MDException {
        try {
            // Flag 1 is added to flags 0 and 3; afterwards the gradient scratch holds the
            // derivatives, which are scaled in place.
            BitSet funcFlags = 
                new BitSet(4);
            System.arraycopy(coords,0,var,0,coords.length);
            funcFlags.set(3);        
            funcFlags.set(0);
            funcFlags.set(1);
            funct.GetFunction(funcFlags);
            for (int i = 0; i < grad.length; i++) 
                grad[i]=grad[i]*scale;

            if ((Debug.debuglevel & 4) > 0) {
                int j = 1;
                Debug.debugstream.println("Dreiding.Gradients:");
                for (int i = 0; i < grad.length; i += 3) {
                    Debug.debugstream.println(j + ". " +
                        grad[i] + "\t" + grad[i + 1] + "\t" +
                        grad[i + 2]);
                    j++;
                }
                Debug.debugstream.println();
            }
        }
        catch (Exception e) {
            throw new MDException("Error in Dreiding force calculation.");            
        }
        // Returns the shared scratch array itself, so a later call may overwrite what a caller
        // kept; LeapFrog negates this gradient to get accelerations.
        return grad;
    }
    
}
