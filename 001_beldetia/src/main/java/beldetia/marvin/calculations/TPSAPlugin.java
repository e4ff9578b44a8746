package beldetia.marvin.calculations;

import beldetia.calculations.TPSA;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.util.Properties;

/**
 * Plugin to calculate the Topological Polar Surface Area of
 * molecules.
 *
 * <h3>Parameters</h3>
 * <strong>type (String)</strong><br>
 * <code>psa: Calculate and display the Topological Polar Surface Area. (default)</code><p>
 * <strong>precision (int)</strong><br>
 * Specify the number of digits after decimal point of output numbers.<p>
 *
 * <p style="color:red;font-weight:bold">Important note:</p>
 * The plugin does not accept reactions and molecules with R groups.
 */
public class TPSAPlugin extends MajorMicrospeciesAccessorPlugin {

	/**
	 * TYPE_RANGE and types each list one type. getResult ignores the type it is given, so any
	 * requested type yields the surface area.
	 */
	private static String[] TYPE_RANGE = {"psa"};
	private Object[] types = {"psa"};

	private TPSA tpsa = null;


	/**
	 * Constructs TPSAPlugin.
	 */
	public TPSAPlugin () {
		tpsa = new TPSA ();
	}

	/**
	 * Sets the plugin parameters.
	 */
	public void setParameters (Properties params) throws PluginException {
		// The base class reads its own parameters first. Only precision is read here, and it
		// controls how format() renders results.
		super.setParameters (params);

		String pr = params.getProperty ("precision");
		setDoublePrecision (pr);
	}

	/**
	 * The base checks run first, then reactions are refused, then R-group molecules, each with its
	 * own message.
	 */
	public void checkMolecule (Molecule mol) throws PluginException {
		super.checkMolecule (mol);

		if (mol.isReaction())
			throw new PluginException ("Calculation is not defined for reactions.");

		if (isRgrouped (mol))
			throw new PluginException ("Calculation is not defined for molecules with R-groups.");
	}

	@Override
	protected void setInputMolecule (Molecule mol) throws PluginException {
		// The calculator holds only the latest molecule, and run() works on whatever was set here
		// last.
		tpsa.setMolecule (mol);
	}

	/**
	 * Calculate those results that are common to all outputs.
	 * The common calculations are:
	 * <ul>
	 * <li> calculate the Polar Surface Area
	 * </ul>
	 */
	@Override
	public boolean run () throws PluginException {
		tpsa.calcTPSA ();
		// Returns false exactly when the critical error flag is set. getErrorMessage reads the
		// same flag and returns an empty string otherwise.
		return (!tpsa.getCriticalErrorFlag ());
	}

	public String getErrorMessage () {
		if (tpsa.getCriticalErrorFlag ())
			return "Inconsistent molecular structure.";
		else
			return "";
	}

	public Object[] getResultTypes () {
		return types;
	}

	public int getResultDomain (Object type) {
		return 2;
	}

	public int getResultCount (Object type) {
		return 1;
	}

	/**
	 * Returns the Polar Surface Area (PSA) of the molecule.
	 */
	public double getTPSA () {
		return getSurfaceArea ();
	}

	/**
	 * Returns the Polar Surface Area (PSA) of the molecule.
	 */
	public double getSurfaceArea () {
		return tpsa.getTPSA ();
	}

	public Object getResult (Object type, int index) throws PluginException {
		// Type and index are ignored. The single value is wrapped as a Double, which is what
		// getResultAsString requires.
		return new Double (getSurfaceArea ());
	}

	public String getResultAsString (Object type, int index, Object result) throws PluginException {
		// Anything but a Double is refused, including null.
		if (! (result instanceof Double))
			throw new PluginException ("Result is not a Double object: " + result);

		double x = ((Double)result).doubleValue ();
		return format (x);
	}

	public String getTypeString (Object type) {
		return "Polar surface area";
	}


	public Molecule getResultMolecule () throws PluginException {
		Molecule mol = getDisplayMolecule ();

		// The area is stored as a formatted string under "psa", so the precision setting applies
		// to it.
		mol.setProperty ("psa", format (getSurfaceArea ()));
		return mol;
	}

}
