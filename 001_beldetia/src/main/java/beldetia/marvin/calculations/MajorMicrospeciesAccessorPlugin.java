package beldetia.marvin.calculations;

import beldetia.calculations.Interaction;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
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
                Interaction.setMajorState(std.getAtom(i), pH);
            }
        }
        return std;
    }
}
