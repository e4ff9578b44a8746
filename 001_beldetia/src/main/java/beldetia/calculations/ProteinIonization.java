package beldetia.calculations;

import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.Molecule;

/**
 * pKa values and charge-state (macrospecies) distribution of large molecules, for which the
 * 2^n microspecies of {@link Ionizer} are too many.
 * <p>
 * The site pKa values are those of {@link Ionizer} (micro values, independent sites). Macrospecies
 * j has j of the n sites protonated; its population at a pH is the j-th coefficient of
 * prod(d_i + p_i x), p_i = 1 / (1 + 10^(pH - pKa_i)) the protonated fraction of site i and
 * d_i = 1 - p_i, which takes n^2 steps rather than 2^n.
 */
public class ProteinIonization {

    private final Ionizer ionizer = new Ionizer();
    private MProgressMonitor pmon = null;
    private int baseCharge = 0;
    private double[][] distr = new double[0][];

    public ProteinIonization() {
        ionizer.setmicropKaCalc(true);
        ionizer.setMaxIons(Integer.MAX_VALUE);
    }

    /** Sets the progress monitor of the distribution calculation (one step per pH point). */
    public void setProgressMonitor(MProgressMonitor pmon) {
        this.pmon = pmon;
    }

    /** Acidic sites with a pKa above this limit are not taken as ionizable. */
    public void setAcidicpKaUpperLimit(double maxA) {
        ionizer.setAcidicpKaUpperLimit(maxA);
    }

    /** Basic sites with a pKa below this limit are not taken as ionizable. */
    public void setBasicpKaLowerLimit(double minB) {
        ionizer.setBasicpKaLowerLimit(minB);
    }

    /** Sets how the values are labelled (see {@link Ionizer#setpKaPrefixType(int)}). */
    public void setpKaPrefixType(int type) {
        ionizer.setpKaPrefixType(type);
    }

    /** Sets the lower end of the pH range. */
    public void setpHL(double pH) {
        ionizer.setpHL(pH);
    }

    /** Sets the upper end of the pH range. */
    public void setpHU(double pH) {
        ionizer.setpHU(pH);
    }

    /** Sets the step of the pH range. */
    public void setpHS(double step) {
        ionizer.setpHS(step);
    }

    /** Sets the molecule; earlier results are cleared. */
    public void setMolecule(Molecule mol) {
        ionizer.setMolecule(mol);
        distr = new double[0][];
    }

    /** Finds the ionizable atoms and their pKa values. */
    public void calcMacropKa() {
        ionizer.calcpKa(ionizer.majpH);
        Molecule mol = ionizer.getMolecule();
        baseCharge = 0;
        for (int i = 0; mol != null && i < mol.getAtomCount(); i++) {
            int t = ionizer.getpKaType(i);
            baseCharge += t == 0 ? mol.getAtom(i).getCharge() : t == -1 ? -1 : 0;
        }
    }

    /** Calculates the population of each charge state at each pH point. */
    public void calcMacroSpeciesDistribution() {
        int[] sites = ionizer.getIonizableAtoms();
        double[] pHs = getpHPoints();
        distr = new double[sites.length + 1][pHs.length];
        if (pmon != null) {
            pmon.initProgressMonitor("Macrospecies distribution", 0, pHs.length);
        }
        for (int k = 0; k < pHs.length; k++) {
            double[] c = new double[sites.length + 1];
            c[0] = 1.0;
            for (int s = 0; s < sites.length; s++) {
                double p = 1.0 / (1.0 + Math.pow(10.0, pHs[k] - ionizer.getpKa(sites[s])));
                for (int j = s + 1; j >= 0; j--) {
                    c[j] = c[j] * (1.0 - p) + (j > 0 ? c[j - 1] * p : 0.0);
                }
            }
            for (int j = 0; j < c.length; j++) {
                distr[j][k] = c[j];
            }
            if (pmon != null && (pmon.isCanceled() || !pmon.setProgressValue(k + 1))) {
                break;
            }
        }
    }

    /** The number of macrospecies (charge states). */
    public int getMacroSpeciesCount() {
        return distr.length;
    }

    /** The population of the macrospecies at each pH point. */
    public double[] getMacroSpeciesDistribution(int i) {
        return distr[i];
    }

    /** The charge of the macrospecies. */
    public int getMacroSpeciesCharge(int i) {
        return baseCharge + i;
    }

    /** The pH points of the range. */
    public double[] getpHPoints() {
        return ionizer.getpH();
    }

    /** The pKa of the atom, or NaN. */
    public double getMacropKa(int index) {
        return ionizer.getpKa(index);
    }

    /** The pKa of the atom of the given type (-1 acidic, 1 basic), or NaN. */
    public double getMacropKa(int index, int type) {
        return ionizer.getpKa(index, type);
    }

    /** The pKa values of the atom of the given type (a new array), or null. */
    public double[] getpKaSet(int index, int type) {
        return ionizer.getpKaSet(index, type);
    }

    /** The type of the atom: -1 acidic, 1 basic, 0 not ionizable. */
    public int getMacropKaType(int index) {
        return ionizer.getpKaType(index);
    }
}
