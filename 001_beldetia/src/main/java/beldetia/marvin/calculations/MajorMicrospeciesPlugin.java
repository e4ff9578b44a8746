package beldetia.marvin.calculations;

import beldetia.calculations.Ionizer;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.util.Properties;

/**
 * The microspecies of a molecule and the major one at a pH, from {@link Ionizer}.
 */
public class MajorMicrospeciesPlugin extends CalculatorPlugin {

    private static final String[] TYPE_RANGE = {"major-ms"};
    private final Object[] types = {"major-ms"};

    private final Ionizer ionizer = new Ionizer();
    private double pH = Double.NaN;

    /** Sets the pH; NaN means none. */
    public void setpH(double pH) {
        this.pH = pH;
    }

    /** The pH, or NaN when none is set. */
    public double getpH() {
        return pH;
    }

    /**
     * Reads "pH" (none by default) and "ions", the largest number of ionizable atoms
     * (default 8).
     */
    public void setParameters(Properties params) throws PluginException {
        super.setParameters(params);
        String s = params.getProperty("pH");
        String n = params.getProperty("ions");
        try {
            pH = (s == null || s.trim().length() == 0) ? Double.NaN : Double.parseDouble(s.trim());
            ionizer.setMaxIons((n == null || n.length() == 0) ? 8 : Integer.parseInt(n.trim()));
        } catch (NumberFormatException e) {
            throw new PluginException("Invalid number: " + e.getMessage());
        }
    }

    public void checkMolecule(Molecule mol) throws PluginException {
        super.checkMolecule(mol);
        if (isRgrouped(mol)) {
            throw new PluginException("Calculation is not defined for molecules with R-groups.");
        }
    }

    protected void setInputMolecule(Molecule mol) throws PluginException {
        ionizer.setMolecule(mol);
    }

    /**
     * Makes the microspecies and, with a pH, orders them by their population there.
     */
    public boolean run() throws PluginException {
        checkLicense();
        ionizer.calcMicroSpecies();
        if (ionizer.getIonOverflowStatus() || ionizer.getCriticalErrorFlag()) {
            return false;
        }
        if (!Double.isNaN(pH)) {
            ionizer.calcMsDistribution(pH);
        }
        return true;
    }

    public String getErrorMessage() {
        if (ionizer.getIonOverflowStatus()) {
            return "The number of ionizable atoms (" + ionizer.getMaxIonsCounter()
                    + ") exceeds the specified limit (" + ionizer.getMaxIons() + ").";
        }
        return ionizer.getCriticalErrorFlag() ? "Inconsistent molecular structure." : "";
    }

    /** The microspecies of largest population at the pH. */
    public Molecule getMajorMicrospecies() throws PluginException {
        if (Double.isNaN(pH)) {
            throw new PluginException("No pH is set.");
        }
        return ionizer.getSortedMicroSpecies(0);
    }

    /** The number of microspecies. */
    public int getMicrospeciesCount() {
        return ionizer.getMicroSpeciesCount();
    }

    /** The microspecies (enumeration order). */
    public Molecule getMicrospecies(int i) {
        return ionizer.getMspHMolecule(i);
    }

    /** The i-th microspecies by population at the pH, the largest first. */
    public Molecule getSortedMicrospecies(int i) {
        return ionizer.getSortedMicroSpecies(i);
    }

    /** The population of the i-th microspecies by population, in percent. */
    public double getSortedMsDistribution(int i) {
        return 100.0 * ionizer.getSortedMsDistribution(i);
    }

    public Object[] getResultTypes() {
        return types;
    }

    public Object getResult(Object type, int index) throws PluginException {
        checkType(type.toString(), TYPE_RANGE);
        return getMajorMicrospecies();
    }

    public String getResultAsString(Object type, int index, Object result)
            throws PluginException {
        if (!(result instanceof Molecule)) {
            throw new PluginException("Result is not a Molecule object: " + result);
        }
        return ((Molecule) result).toFormat("smiles");
    }
}
