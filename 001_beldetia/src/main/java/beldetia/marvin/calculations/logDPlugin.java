package beldetia.marvin.calculations;

import beldetia.calculations.logD;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.util.Properties;

/**
 * Plugin for partition coefficients at desired pH values.
 *
 * Parameters:
 * <strong>precision (int)</strong><br>
 * Specify the number of digits after decimal point of output numbers.<p>
 *
 * <dl>
 * <dt> <strong>pH, lower, upper, step (double)</strong>
 * <dd> Set the lower limit(lower, default: 0.0), the upper limit(upper, default: 14.0),
 * and the step size (step, default: 0.5) of the pH interval where the pH profile
 * of logD is calculated.<p>
 *
 * If pH value is specified the pH interval consists of that single value
 * with step size 1.
 * </dl>
 * The step size must be non-zero if lower limit is unequal to the upper
 * limit. If the lower limit is equal to the upper
 * limit the pH interval consists of a unique value.
 * The pH interval limits and stepsize are ignored if defined pH value.<p>
 *
 * <dl>
 * <dt> <strong>ref1, ..., ref4 (double)</strong>
 * <dd> Specify the pH reference values (ref1, ref2, ref3, ref4, default: 1.5, 5.0, 6.5, 7.4)
 * where logD is calculated.
 * </dl>
 *
 * <dl>
 * <dt> <strong>anion (double)</strong>
 * <dd> Set the concentration of anion ions (default: 0.1).
 * </dl>
 *
 * <dl>
 * <dt> <strong>kation (double)</strong>
 * <dd> Set the concentration of kation ions (mainly Na+ and K+, default: 0.1).
 * </dl>
 *
 */
public class logDPlugin extends CalculatorPlugin {

	private final static String TITLE = "logD";

	private final static double DEF_ANION = 0.1;
	private final static double DEF_KATION = 0.1;
	private final static double DEF_LOWER = 0.0;		// pH
	private final static double DEF_UPPER = 14.0;		// pH
	private final static double DEF_STEP = 0.5;		// pH

	private final static int REF_COUNT = 4;
	private final static double DEF_REFS[] = {1.5, 5.0, 6.5, 7.4};

	private logD logd = null;

	/**
	 * A NaN in refpHs marks a disabled reference pH. reflogDs stays NaN until run fills it.
	 */
	private double [] refpHs = new double [REF_COUNT];
	private double [] reflogDs = new double [REF_COUNT];

	private Object [] types = {"logD", "reflogD"};

	private int count = 0, refcount = 0;

	/**
	 * Creates a new logD plugin.
	 */
	public logDPlugin () {
		logd = new logD ();

		for (int i = 0; i < REF_COUNT; i++)
		{
			refpHs [i] = DEF_REFS [i];
			reflogDs [i] = Double.NaN;
		}
	}

    @Override
    public boolean validate (String license) {
        // Only two fixed licence strings are accepted. Any other value, including null, is
        // refused.
        return "<LICENSE_KEY_1>".equals (license) || "<LICENSE_KEY_2>".equals (license);
    }

	/**
	 * For anion, kation, pH, lower, upper and step, an empty string counts as absent. A
	 * non-numeric value throws NumberFormatException.
	 */
	@Override
    public void setParameters (Properties params) throws PluginException {
		// anion
		double anion = DEF_ANION;

		String astr = params.getProperty ("anion");
		if (astr != null && astr.length() > 0)
			anion = Double.valueOf (astr).doubleValue ();

		// kation
		double kation = DEF_KATION;

		String kstr = params.getProperty ("kation");
		if (kstr != null && kstr.length() > 0)
			kation = Double.valueOf (kstr).doubleValue ();

		// lower bound, upper bound and step size
		String pHstr = params.getProperty ("pH");
		// A single pH replaces the interval, and lower, upper and step are then not read.
		if (pHstr != null && pHstr.length() > 0)
		{
			double pH = Double.valueOf (pHstr).doubleValue ();
			setpH (pH);
		}
		else
		{
			double lower = DEF_LOWER;

			String lstr = params.getProperty ("lower");
			if (lstr != null && lstr.length() > 0)
				lower = Double.valueOf (lstr).doubleValue ();

			double upper = DEF_UPPER;

			String ustr = params.getProperty ("upper");
			if (ustr != null && ustr.length() > 0)
				upper = Double.valueOf (ustr).doubleValue ();

			// Swapped limits are reordered, so lower=10 and upper=2 become the interval 2..10.
			if (upper < lower)	// must be ordered
			{
				double tmp = lower;
				lower = upper;
				upper = tmp;
			}

			double step = DEF_STEP;

			String sstr = params.getProperty ("step");
			if (sstr != null && sstr.length() > 0)
			{
				step = Double.valueOf (sstr).doubleValue ();

				// A negative step is used as its magnitude, so -0.5 becomes 0.5. A zero step is
				// allowed only when the interval is a single point.
				if (step < 0.0)
					step = -step;
				else if (step == 0.0)
				{
					if (lower != upper)
						throw new PluginException ("Step size is zero.");
				}
			}

			logd.setpHLowerLimit (lower);
			logd.setpHUpperLimit (upper);
			logd.setpHStepSize (step);
		}

		// reference pHs
		for (int i = 0; i < REF_COUNT; i++)
		{
			// Each call resets the reference pH to its default, so an absent refN gives the
			// default. An empty refN disables that reference by setting it to NaN.
			refpHs [i] = DEF_REFS [i];

			String refstr = params.getProperty ("ref" + (i + 1));
			if (refstr != null) {
				if (refstr.length() > 0)
					refpHs [i] = Double.valueOf (refstr).doubleValue ();
				else
					refpHs [i] = Double.NaN;
			}
		}

		// precision
		String pr = params.getProperty ("precision");
		setDoublePrecision (pr);

		// set ion concentrations at the very end

		logd.setCloridIonConcentration (anion);
		logd.setNaKIonConcentration (kation);

	}

	public void setCloridIonConcentration (double c) {
		logd.setCloridIonConcentration (c);
	}

	public void setNaKIonConcentration (double c) {
		logd.setNaKIonConcentration (c);
	}


	// bound

	public void setpHLower (double lower) {
		logd.setpHLowerLimit (lower);
	}

	public void setpHUpper (double upper) {
		logd.setpHUpperLimit (upper);
	}

	public void setpHStep (double step) {
		logd.setpHStepSize (step);
	}

	/**
	 * A single-point interval. The step of 1.0 only needs to be non-zero.
	 */
	public void setpH (double pH) {
		logd.setpHLowerLimit (pH);
		logd.setpHUpperLimit (pH);
		logd.setpHStepSize (1.0);
	}

	public void checkMolecule (Molecule mol) throws PluginException {
		super.checkMolecule (mol);

		if (mol.isReaction()) {
                    throw new PluginException ("Calculation result is not defined for reactions.");
                }
		if (isRgrouped(mol)) {
                    throw new PluginException ("Calculation result is not defined for molecules with R-groups.");
                }
	}

	@Override
	protected void setInputMolecule (Molecule mol) throws PluginException {
		logd.setMolecule (mol);
	}

	@Override
	public boolean run () throws PluginException {
		// The licence is checked before any calculation.
		checkLicense ();

		logd.calclogD ();

		// logD at each reference pH that is set
		refcount = 0;
		for (int i = 0; i < REF_COUNT; i++)
			if (!Double.isNaN (refpHs [i]))
			{
				reflogDs [i] = logd.calclogDatFixpH (refpHs [i]);
				refcount++;
			}

		// Reference logD values are computed even when the critical error flag ends up set.
		return (! (logd.getCriticalErrorFlag()));
	}

	@Override
	public String getErrorMessage() {
		if (logd.getCriticalErrorFlag()) {
                    return "Inconsistent molecular structure.";
                } else {
                    return "";
                }
	}

	@Override
	public String getRemark() {
		// Returns null when there are no warnings. Several warnings are joined with newlines.
		String remark = null;

		if (logd.getAromaticAzaError()) {
                    remark = "Aromatic nitrogen is not specified correctly.";
                }
		if (logd.getTautomerError())
		{
                    if (remark == null) {
                        remark = "Instable tautomeric form.";
                    } else {
                        remark += "\nInstable tautomeric form.";
                    }
		}
		if (logd.getCovalentHydrationError())
		{
                    if (remark == null) {
                        remark = "Covalent hydration occurred.";
                    } else {
                        remark += "\nCovalent hydration occurred.";
                    }
		}

		return remark;
	}

	/**
	  * calculate logD at given pH
	 	* @param pH the pH to calc logD
	 	* @return calculated logD
	  */
  public double calclogD (double pH) throws PluginException {
		checkLicense (); // important check: licence

		return logd.calclogDatFixpH (pH);
  }

	public Object [] getResultTypes () {
		return types;
	}

	public double [] getRefpHs () {
		// Unset entries are skipped and order is kept. References 1.5, NaN, 6.5, 7.4 give {1.5,
		// 6.5, 7.4}, and getReflogDs returns values in the same positions.
		double [] r = new double [refcount];
		int k = 0;
		for (int i = 0; i < REF_COUNT; i++)
			if (!Double.isNaN (refpHs [i]))
				r [k++] = refpHs [i];

		return r;
	}

	public double [] getReflogDs () {
		double [] r = new double [refcount];
		int k = 0;
		for (int i = 0; i < REF_COUNT; i++)
			if (!Double.isNaN (refpHs [i]))
				r [k++] = reflogDs [i];

		return r;
	}

	/**
	  * Returns the logD at the first pH value.
	  */
	public double getlogD () {
		// This is the logD at the lowest pH of the interval, or at the single pH if one was set.
		return logd.getlogD ()[0];
	}

	/**
	  * Returns calculated pHs in array
	  */
	public double [] getpHs () {
		double[] pHs = logd.getpH ();

		// Each call returns a new array, so callers can change it without touching the
		// calculator's data.
		double [] r = new double [pHs.length];
		for (int i = 0; i < pHs.length; i++)
			r [i] = pHs [i];

		return r;
	}

	/**
	  * Returns calculated logDs
	  */
	public double [] getlogDs () {
		double [] logDs = logd.getlogD ();

		double [] r = new double [logDs.length];
		for (int i = 0; i < logDs.length; i++)
			r [i] = logDs [i];

		return r;
	}

	public int getResultDomain (Object type) {
		return 2;
	}

	public int getResultCount (Object type) {
		return 1;
	}

	public Object getResult (Object type, int index) throws PluginException {
		String typestr = type.toString ();
		if (typestr.equalsIgnoreCase ("logD")) {
			// Row 0 holds the pH values and row 1 the logD values at those pH values.
			return new double [][] {getpHs (), getlogDs ()};
		} else if (typestr.equalsIgnoreCase ("reflogD")) {
			return new double [][] {getRefpHs (), getReflogDs ()};
		} else {
			throw new PluginException ("Unknown type: " + type);
		}
	}

	public Object getResult (Object type, String arg)
		throws PluginException
	{
		double pH = 0;

		try
		{
			pH = Double.parseDouble (arg);
		} catch (NumberFormatException ex) {
			throw new PluginException ("Argument string is not a pH value: " + arg);
		}

		// logD is computed fresh at this pH, independent of the stored pH profile.
		return new Double (calclogD (pH));
	}

	public String getResultAsString (Object type, int index, Object result) throws PluginException {
		if (! (result instanceof double [] [])) {
			throw new PluginException ("Result is not a double[][] object: " + result);
		}
		return format ((double [] []) result, 3);
	}

	/*
	 * The image molecule of the logD plugin is the display molecule.
	 */
	@Override
    protected Molecule getImageMolecule () throws PluginException {
		return getDisplayMolecule ();
	}

	/**
   * Standardizes a molecule in order to reduce
	 * the check of all tautomer and resonant pairs by calculation
	 * @param mol the Molecule to be standardized
	 */

	public void standardize (Molecule mol) {
		// Aromaticity is recomputed only after the hydrogens are removed and the ionic groups are
		// standardized.
		dehydrogenize (mol); 			// remove ALL Hs
		standardizeIonicGroups (mol);	// ion groups to charged neutrals
		mol.dearomatize ();
		mol.aromatize (1);
	}


}
