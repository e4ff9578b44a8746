package beldetia.calculations;

import beldetia.struc.Molecule;

import org.openscience.cdk.qsar.descriptors.molecular.TPSADescriptor;
import org.openscience.cdk.qsar.result.DoubleResult;

/**
 * Topological polar surface area: the sum of the polar fragment contributions of the nitrogen,
 * oxygen, phosphorus and sulphur atoms with their attached hydrogens (P. Ertl, B. Rohde,
 * P. Selzer, J. Med. Chem. 2000, 43, 3714), computed by the served library's descriptor.
 */
public class TPSA {

    private static final TPSADescriptor DESCRIPTOR = new TPSADescriptor();

    private Molecule mol = null;
    private double tpsa = Double.NaN;
    private boolean criticalError = false;

    /**
     * Sets the molecule; the result of an earlier molecule is cleared.
     * @param mol the molecule (implicit hydrogens are counted)
     */
    public void setMolecule(Molecule mol) {
        this.mol = mol;
        tpsa = Double.NaN;
        criticalError = false;
    }

    /**
     * Calculates the polar surface area of the molecule set. On a structure that the fragment
     * table cannot type the critical error flag is set and the area is NaN.
     */
    public void calcTPSA() {
        criticalError = false;
        tpsa = Double.NaN;
        if (mol == null) {
            criticalError = true;
            return;
        }
        try {
            synchronized (DESCRIPTOR) {
                Object v = DESCRIPTOR.calculate(CdkMolecule.toCdk(mol)).getValue();
                tpsa = ((DoubleResult) v).doubleValue();
            }
        } catch (Exception e) {
            criticalError = true;
        }
        if (Double.isNaN(tpsa)) {
            criticalError = true;
        }
    }

    /**
     * Returns the polar surface area calculated last, in square angstroms.
     */
    public double getTPSA() {
        return tpsa;
    }

    /**
     * Sets the molecule, calculates and returns its polar surface area.
     * @param mol the molecule
     * @return the area in square angstroms, NaN on an inconsistent structure
     */
    public double getTPSA(Molecule mol) {
        setMolecule(mol);
        calcTPSA();
        return tpsa;
    }

    /**
     * Whether the last calculation failed on an inconsistent structure.
     */
    public boolean getCriticalErrorFlag() {
        return criticalError;
    }
}
