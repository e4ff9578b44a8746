package beldetia.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.qsar.descriptors.molecular.XLogPDescriptor;
import org.openscience.cdk.qsar.result.DoubleResult;

/**
 * Octanol/water partition coefficient by the atom-additive XLOGP method (atom types with
 * correction factors; R. Wang, Y. Fu, L. Lai, J. Chem. Inf. Comput. Sci. 1997, 37, 615), computed
 * by the served library's descriptor on the molecule as given (ionic species) or on its neutral
 * form. The true logP adds the method's intramolecular hydrogen-bond correction (the
 * salicylic-acid type ortho pair). logD at the isoelectric point and the per-atom increments are
 * not given by this method: they are NaN.
 */
public class logP {

    private static final XLogPDescriptor PLAIN = new XLogPDescriptor();
    private static final XLogPDescriptor HBOND = new XLogPDescriptor();

    static {
        try {
            HBOND.setParameters(new Object[] {Boolean.FALSE, Boolean.TRUE});
        } catch (CDKException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** The molecule the logP values are calculated for (logD sets each microspecies here). */
    public Molecule mol = null;
    /** The pKa and microspecies engine logD pairs with this calculator. */
    public Ionizer ionizer = null;
    /** Set by logD while its ionizer holds the structure flags of the molecule. */
    public boolean structureInfoAvailable = false;
    private int hBondCount = 0;
    private double cCl = 0.1;
    private double cNaK = 0.1;
    private boolean criticalError = false;
    private boolean azaError = false;
    private boolean tautomericError = false;

    /**
     * Sets the molecule; the error flags are worked out for it.
     * @param mol the molecule
     */
    public void setMolecule(Molecule mol) {
        this.mol = mol;
        criticalError = false;
        azaError = false;
        tautomericError = hasEnol(mol);
    }

    /**
     * Sets the Cl- ion concentration (mol/l) of the water phase, kept for an ion-pair term; the
     * XLOGP method has none, so it does not change the values.
     */
    public void setCloridIonConcentration(double c) {
        cCl = c;
    }

    /**
     * Sets the Na+ and K+ ion concentration (mol/l) of the water phase, kept for an ion-pair
     * term; the XLOGP method has none, so it does not change the values.
     */
    public void setNaKIonConcentration(double c) {
        cNaK = c;
    }

    /**
     * logP of the species as given, its charged atoms typed as they stand.
     */
    public double calclogPMicro() {
        return calc(mol, hBondCount > 0 ? HBOND : PLAIN);
    }

    /**
     * Sets the number of intramolecular hydrogen bonds found; when there are any, the micro
     * logP takes the hydrogen-bond correction.
     */
    public void setHBondCounter(int n) {
        hBondCount = n;
    }

    /**
     * Whether an atom of the molecule has fewer hydrogens than none (a valence the hydrogen
     * count cannot fill).
     */
    public boolean getHValenceError() {
        for (int i = 0; mol != null && i < mol.getAtomCount(); i++) {
            if (mol.getAtom(i).getImplicitHcount() < 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * logP of the neutral form: charged acid and base centres that carry or can take a hydrogen
     * are neutralized first (zwitterion and salt pairs alike); nitro and N-oxide charges stay.
     */
    public double calclogPNeutral() {
        return calc(neutralize(mol), PLAIN);
    }

    /**
     * logD at the isoelectric point. It needs the pKa values of the ionizable centres, which this
     * method does not predict: NaN.
     */
    public double calclogDpI() {
        return Double.NaN;
    }

    /**
     * logP of the neutral form with the intramolecular hydrogen-bond correction.
     */
    public double calclogPTrue() {
        return calc(neutralize(mol), HBOND);
    }

    /**
     * The atomic increments {atom with its hydrogens, atom, implicit hydrogens}. The method
     * gives the molecular value only, so each is NaN.
     * @param index atom index
     */
    public double[] getAtomlogPIncrement(int index) {
        return new double[] {Double.NaN, Double.NaN, Double.NaN};
    }

    /**
     * Whether the last calculation failed on an inconsistent structure.
     */
    public boolean getCriticalErrorFlag() {
        return criticalError;
    }

    /**
     * Whether an aromatic ring with nitrogen had no valid bond order assignment (a pyrrole-type
     * nitrogen drawn without its hydrogen, or the reverse).
     */
    public boolean getAromaticAzaError() {
        return azaError;
    }

    /**
     * Whether the molecule is drawn in an unstable tautomeric form (an enol on a non-aromatic
     * carbon-carbon double bond).
     */
    public boolean getTautomericError() {
        return tautomericError;
    }

    /**
     * Whether covalent hydration was taken into account; this method does not consider it.
     */
    public boolean getCovalentHydrationError() {
        return false;
    }

    private double calc(Molecule m, XLogPDescriptor d) {
        if (m == null) {
            criticalError = true;
            return Double.NaN;
        }
        try {
            IAtomContainer ac = CdkMolecule.toCdk(m);
            double x;
            synchronized (d) {
                x = ((DoubleResult) d.calculate(ac).getValue()).doubleValue();
            }
            if (Double.isNaN(x)) {
                criticalError = true;
            }
            return x;
        } catch (Exception e) {
            criticalError = true;
            azaError = hasAromaticNitrogen(m);
            return Double.NaN;
        }
    }

    private static boolean hasAromaticNitrogen(Molecule m) {
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            if (a.getAtno() == 7 && a.hasAromaticBond()) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasEnol(Molecule m) {
        if (m == null) {
            return false;
        }
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom o = m.getAtom(i);
            if (o.getAtno() != 8 || o.getCharge() != 0 || o.getBondCount() != 1
                    || o.getImplicitHcount() + o.getExplicitHcount() == 0) {
                continue;
            }
            MolAtom c = o.getBond(0).getOtherAtom(o);
            if (c.getAtno() != 6 || c.hasAromaticBond()) {
                continue;
            }
            for (int j = 0; j < c.getBondCount(); j++) {
                MolBond b = c.getBond(j);
                if (b.getType() == 2 && b.getOtherAtom(c).getAtno() == 6) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A copy with the charged O, S and N centres neutralized by adding or removing a hydrogen;
     * a charge next to an opposite one on a non-hydrogen partner (nitro, N-oxide) stays.
     */
    private static Molecule neutralize(Molecule m) {
        if (m == null) {
            return null;
        }
        Molecule c = m.cloneMolecule();
        for (int i = 0; i < c.getAtomCount(); i++) {
            MolAtom a = c.getAtom(i);
            int q = a.getCharge();
            if (q == 0 || hasOppositeNeighbour(a)) {
                continue;
            }
            int z = a.getAtno();
            int h = a.getImplicitHcount();
            if (q == -1 && (z == 8 || z == 16 || z == 7)) {
                a.setCharge(0);
                a.setImplicitHcount(h + 1);
            } else if (q == 1 && z == 7 && h > 0) {
                a.setCharge(0);
                a.setImplicitHcount(h - 1);
            }
        }
        return c;
    }

    private static boolean hasOppositeNeighbour(MolAtom a) {
        for (int j = 0; j < a.getBondCount(); j++) {
            if (a.getBond(j).getOtherAtom(a).getCharge() * a.getCharge() < 0) {
                return true;
            }
        }
        return false;
    }
}
