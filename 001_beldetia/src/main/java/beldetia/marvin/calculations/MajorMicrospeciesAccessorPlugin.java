package beldetia.marvin.calculations;

import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.Properties;

/**
 * Base of the plugins that may calculate on the major microspecies of the input at a given pH
 * instead of the input as drawn. The major microspecies is found site by site
 * (Henderson-Hasselbalch, independent sites: a site is in its deprotonated form when the pH is
 * above its pKa) from a small table of published aqueous group pKa values: carboxylic acid 4.76
 * (acetic acid), sulfonic acid -1.9 (methanesulfonic acid), phosphoric/phosphonic acid 2.15
 * (first pKa of phosphoric acid), phenol 9.99, alkanethiol 10.6, thiophenol 6.6; conjugate acids
 * of primary 10.64, secondary 10.73 and tertiary 9.80 alkylamines (methyl-, dimethyl-,
 * trimethylamine), aniline 4.6 and pyridine 5.23. Other atoms keep their state.
 */
public abstract class MajorMicrospeciesAccessorPlugin extends CalculatorPlugin {

    private double pH = Double.NaN;

    /**
     * Sets the pH: a number takes the major microspecies at that pH, NaN the input as given.
     */
    public void setpH(double pH) {
        this.pH = pH;
    }

    /**
     * Reads "pH" (a number, or empty for the input as given).
     */
    public void setParameters(Properties params) throws PluginException {
        super.setParameters(params);
        String s = params.getProperty("pH");
        try {
            pH = (s == null || s.trim().length() == 0) ? Double.NaN : Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            throw new PluginException("Invalid pH: " + s);
        }
    }

    /**
     * Standardizes and, when a pH is set, turns the molecule into its major microspecies.
     */
    protected Molecule createStandardizedMolecule(Molecule mol, boolean modify)
            throws PluginException {
        Molecule std = super.createStandardizedMolecule(mol, modify);
        if (!Double.isNaN(pH)) {
            for (int i = 0; i < std.getAtomCount(); i++) {
                setMajorState(std.getAtom(i), pH);
            }
        }
        return std;
    }

    /**
     * Moves one ionizable site into its major protonation state at the pH.
     */
    private static void setMajorState(MolAtom a, double pH) {
        int q = a.getCharge();
        int h = a.getImplicitHcount();
        double pKa = acidpKa(a);
        if (!Double.isNaN(pKa)) {
            if (pH > pKa && q == 0 && h > 0) {
                a.setCharge(-1);
                a.setImplicitHcount(h - 1);
            } else if (pH < pKa && q == -1) {
                a.setCharge(0);
                a.setImplicitHcount(h + 1);
            }
            return;
        }
        pKa = basepKa(a);
        if (!Double.isNaN(pKa)) {
            if (pH < pKa && q == 0) {
                a.setCharge(1);
                a.setImplicitHcount(h + 1);
            } else if (pH > pKa && q == 1 && h > 0) {
                a.setCharge(0);
                a.setImplicitHcount(h - 1);
            }
        }
    }

    /**
     * The pKa of an acidic O or S site (in its acid or anion form), or NaN.
     */
    private static double acidpKa(MolAtom a) {
        int z = a.getAtno();
        int q = a.getCharge();
        if ((z != 8 && z != 16) || a.getBondCount() != 1 || a.getBond(0).getType() != 1
                || (q == 0 && a.getImplicitHcount() == 0) || (q != 0 && q != -1)) {
            return Double.NaN;
        }
        MolAtom x = a.getBond(0).getOtherAtom(a);
        if (z == 16) {
            return x.getAtno() != 6 ? Double.NaN : x.hasAromaticBond() ? 6.6 : 10.6;
        }
        if (x.hasAromaticBond()) {
            return x.getAtno() == 6 ? 9.99 : Double.NaN;
        }
        if (!hasDoubleBondTo(x, 8, a)) {
            return Double.NaN;
        }
        switch (x.getAtno()) {
        case 6: return 4.76;
        case 16: return -1.9;
        case 15: return 2.15;
        default: return Double.NaN;
        }
    }

    /**
     * The pKa of the conjugate acid of a basic N site (in its base or cation form), or NaN.
     */
    private static double basepKa(MolAtom a) {
        int q = a.getCharge();
        if (a.getAtno() != 7 || (q != 0 && q != 1) || (q == 1 && a.getImplicitHcount() == 0)) {
            return Double.NaN;
        }
        int heavy = a.getBondCount();
        if (a.hasAromaticBond()) {
            // pyridine-type nitrogen of a six-membered ring
            return heavy == 2 && (q == 0 ? a.getImplicitHcount() == 0 : a.getImplicitHcount() == 1)
                    && inRingOfSix(a) ? 5.23 : Double.NaN;
        }
        int aryl = 0;
        for (int j = 0; j < heavy; j++) {
            MolBond b = a.getBond(j);
            MolAtom x = b.getOtherAtom(a);
            if (b.getType() != 1 || x.getAtno() != 6 || x.getCharge() != 0) {
                return Double.NaN;
            }
            if (x.hasAromaticBond()) {
                aryl++;
            } else if (hasMultipleBondToHetero(x)) {
                return Double.NaN;
            }
        }
        if (aryl > 0) {
            return aryl == 1 && heavy <= 3 ? 4.6 : Double.NaN;
        }
        switch (heavy) {
        case 1: return 10.64;
        case 2: return 10.73;
        case 3: return 9.80;
        default: return Double.NaN;
        }
    }

    private static boolean hasDoubleBondTo(MolAtom x, int atno, MolAtom except) {
        for (int j = 0; j < x.getBondCount(); j++) {
            MolBond b = x.getBond(j);
            MolAtom y = b.getOtherAtom(x);
            if (y != except && b.getType() == 2 && y.getAtno() == atno) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasMultipleBondToHetero(MolAtom x) {
        for (int j = 0; j < x.getBondCount(); j++) {
            MolBond b = x.getBond(j);
            int z = b.getOtherAtom(x).getAtno();
            if ((b.getType() == 2 || b.getType() == 3) && z != 6 && z != 1) {
                return true;
            }
        }
        return false;
    }

    private static boolean inRingOfSix(MolAtom a) {
        Molecule m = (Molecule) a.getParent();
        int[] ring = beldetia.marvin.modules.GraphInvariants.generateSmallestRingToIdx(m);
        return ring[m.indexOf(a)] == 6;
    }
}
