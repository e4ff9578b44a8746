package beldetia.marvin.calculations;

import beldetia.calculations.Ionizer;
import beldetia.calculations.ProteinIonization;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Acidic/basic dissociation constant calculation.
 *
 * Example usage:
 *
 * <pre>
 *             double minB = 1.0;
 *
 *             pKaPlugin plugin = new pKaPlugin();
 *             plugin.setDoublePrecision(10);
 *             plugin.setBasicpKaLowerLimit(minB);
 *             plugin.setpH(7);
 *             plugin.standardize(mol);
 *             plugin.setMolecule(mol);
 *             plugin.run();
 *            
 *             for (int i=0; i < plugin.getSize(); i++) {
 *                     for (Object type : plugin.getResultTypes()) {
 *                             Object result = plugin.getResult(type, i);
 *                             double pka = Double.NaN;
 *
 *                             if ("pka".equals(type)) {
 *                                     pka = ((Double)result).doubleValue();
 *                                     if (plugin.getpKaType(i) == pKaPlugin.ACIDIC) {
 *                                             if (pka < minB && pka > - minB) {
 *                                                     pka *= -1.0;
 *                                             }
 *                                     }
 *                             }
 *                     }
 *             }
 * </pre>
 *
 * The labels and associated data are read from the properties object passed to <code>setParameters</code> method.
 * See method documentation for details.
 * <p>
 *
 */
public class pKaPlugin extends CalculatorPlugin {

        private static final String WARNING = "No ionizable atoms found.";

        /**
     * Acidic constant type.
     */
    public static final int ACIDIC = -1;
    /**
     * Basic constant type.
     */
    public static final int BASIC = 1;

        /** Result type: microspecies distribution. */
        public static final String TYPE_DISTR = "msdistr";

    /**
     * Static representation.
     */
    public static final int STATICpKaPREFIX = 1;
    /**
     * Dynamic representation.
     */
    public static final int DYNAMICpKaPREFIX = 2;

        /**
         * These are the accepted "type" tokens, checked by checkType in setParameters.
         */
        private static String[] TYPE_RANGE = { "pka", "acidic", "basic", "msdistr" };

    public static final int DEF_MAXIONS = 8;
    public static final double DEF_TEMPERATURE = 298.0;

    public static final int MODEL_SMALL = 0;
    public static final int MODEL_LARGE = 1;

    private static final double DEF_LOWER = 0.0;
    private static final double DEF_UPPER = 14.0;
    private static final double DEF_STEP = 0.2;

    private Ionizer ionizer = null;
    private ProteinIonization proteinIonization = null;

    private Object[] types = {"pKa"};

    /**
     * Defaults are unbounded, so no basic or acidic value is filtered out until a limit is given.
     */
    private double minB = -Double.MAX_VALUE;
    private double maxA = Double.MAX_VALUE;
    private boolean mscalc = true;
    private int model = MODEL_SMALL;
    private boolean currentOverflowCalc = false;

    public pKaPlugin() {

        ionizer = new Ionizer();
        proteinIonization = new ProteinIonization();
    }

    /**
     * @see beldetia.marvin.plugin.PluginBase#validate
     * @param license the license string
     */
    public boolean validate(String license) {
        return "LICENSE_KEY_PLACEHOLDER".equals(license);
    }

    /**
     * @see beldetia.marvin.plugin.PluginBase#setProgressMonitor
     */
    public void setProgressMonitor(MProgressMonitor pmon) {
        proteinIonization.setProgressMonitor(pmon);
    }

    /**
     * Initializes the plugin by setting its properties from specified arguments.
     * Argument names are:
     * <ul>
     * <li> "calcAlways": calculate macropKa values, too.
     * <li> valid values are "true" and "false"
     * <li> optional. Default value is false;
     * <li> "precision": sets the double output precision
     * <li> "type":  result types
     * <li> comma separated list of {@link #TYPE_RANGE} values
     * <li> optional. Default is pKa
     * <li> "lower": the lower value of the calculation range
     * <li> optional. Default value is 0
     * <li> "upper": the upper value of the calculation range
     * <li> optional. Default value is 14
     * <li> "step": the step value within the calculation range
     * <li> optional. Default value is 0.2.
     * <li> Note: if value is negative, then is is multiplied by -1.
     * <li> "min": the limit for the basic pKa values
     * <li> optional. Default value is -MAX_VALUE.
     * <li> "max": the limit for the acidic pKa values
     * <li> optional. Default value is +MAX_VALUE.
     * <li> "model": models MODEL_SMALL and MODEL_LARGE
     * <li> optional. Valid value is "large".
     * <li> "mode":  microcalculator
     * <li> valid value is "micro"
     * <li> optional. Default value is "normal"
     * <li> "ions": the limit for the ionizable atom counter
     * <li> optional. Default value is 8
     * <li> "temperature": the temperature of the environment in Kelvins
     * <li> optional. Default value is 298 K
     *
     * @param params calculation parameters
     * @exception PluginException if cannot parse the input arguments
     *            or running out of resources
     */
    public void setParameters(Properties params) throws PluginException {

        setDoublePrecision(params.getProperty("precision"));

		String mode = null;

		// "calcAlways" takes precedence over "model". If neither key is set, the model keeps
		// whatever value it had before.
		if ("true".equalsIgnoreCase(params.getProperty("calcAlways"))) {
			setModel(MODEL_LARGE);
		}
		else if ("large".equalsIgnoreCase(params.getProperty("model"))) {
			setModel(MODEL_LARGE);
		}

		mode = params.getProperty("mode");

        boolean micro = mode != null && mode.equalsIgnoreCase("micro");
        int maxions = DEF_MAXIONS;

        String maxionsStr = params.getProperty("ions");
        if (maxionsStr != null && maxionsStr.length() > 0) {
            maxions = Integer.valueOf(maxionsStr).intValue();
            // Negative ion limits are clamped to 0.
            if (maxions < 0) {
                maxions = 0;
            }
        }

        String minBstr = params.getProperty("min");
        // An absent or empty value resets the limit to unbounded, so limits from an earlier call
        // do not persist.
        if (minBstr != null && minBstr.length() > 0) {
            minB = Double.valueOf(minBstr).doubleValue();
        } else {
            minB = -Double.MAX_VALUE;
        }

        String maxAstr = params.getProperty("max");
        if (maxAstr != null && maxAstr.length() > 0) {
            maxA = Double.valueOf(maxAstr).doubleValue();
        } else {
            maxA = Double.MAX_VALUE;
        }

        double temperature = DEF_TEMPERATURE;
        String tempstr = params.getProperty("temperature");
        if (tempstr != null && tempstr.length() > 0) {
            temperature = Double.valueOf(tempstr).doubleValue();
        }
        ionizer.setmicropKaCalc(micro);

        ionizer.setMaxIons(maxions);
        ionizer.setAcidicpKaUpperLimit(maxA);
        ionizer.setBasicpKaLowerLimit(minB);
        ionizer.setTemperature(temperature);

        proteinIonization.setAcidicpKaUpperLimit(maxA);
        proteinIonization.setBasicpKaLowerLimit(minB);

        // Any prefix other than "static", case-insensitive, selects the dynamic representation.
        // The same choice is applied to both engines.
        ionizer.setpKaPrefixType(params.getProperty("prefix", "static").equalsIgnoreCase("static") ?
                                 STATICpKaPREFIX : DYNAMICpKaPREFIX);
        proteinIonization.setpKaPrefixType(params.getProperty("prefix", "static").equalsIgnoreCase("static") ?
                                           STATICpKaPREFIX : DYNAMICpKaPREFIX);

        // Microcalculator mode always disables the pH distribution calculation, whatever "mscalc"
        // says. The pH range keys are then ignored.
        mscalc = false;
        if (!micro) {
            mscalc = "true".equalsIgnoreCase(params.getProperty("mscalc"));
            if (mscalc) {
                double lower = DEF_LOWER;
                String lstr = params.getProperty("lower");
                if (lstr != null && lstr.length() > 0 ) {
                    lower = Double.valueOf(lstr).doubleValue();
                }

                double upper = DEF_UPPER;
                String ustr = params.getProperty("upper");
                if (ustr != null && ustr.length() > 0 ) {
                    upper = Double.valueOf(ustr).doubleValue();
                }

                // A reversed range is swapped rather than rejected.
                if (upper < lower) {
                    double tmp = lower; // swap
                    lower = upper;
                    upper = tmp;
                }

                double step = DEF_STEP;
                String sstr = params.getProperty("step");
                if (sstr != null && sstr.length() > 0) {
                    step = Double.valueOf(sstr).doubleValue();
                    // A negative step is used by its magnitude. A zero step is accepted only when
                    // lower equals upper, that is, a single-point range.
                    if (step < 0.0) {
                        step = -step;
                    } else if (step == 0.0 && lower != upper) {
                        throw new PluginException("Step size is zero.");
                    }
                }

                ionizer.setpHL(lower);
                ionizer.setpHU(upper);
                ionizer.setpHS(step);

                proteinIonization.setpHL(lower);
                proteinIonization.setpHU(upper);
                proteinIonization.setpHS(step);
            }
        }

        ionizer.setMspHCalc(mscalc);

        String chtypes = params.getProperty("type");
        if (chtypes == null) {
            chtypes = "pKa";
        }
        // One extra slot is reserved so the distribution type is always reported last whenever the
        // microspecies calculation is on.
        int n = (mscalc) ? 1 : 0;
        StringTokenizer st = new StringTokenizer(chtypes, ",");
        types = new Object[st.countTokens() + n];
        for (int i = 0; st.hasMoreTokens(); i++) {
            String token = st.nextToken();
            checkType(token, TYPE_RANGE);
            types[i] = token;
        }
        if (mscalc) {
            types[types.length - 1] = TYPE_DISTR;
        }
    }

    /**
     * Microcalculator. If set, then calculates microspecies data and the number of ionizable atoms
     * can be larger than the default maximum.
     *
     * @param micro indicates whether microcalculator is set
     */
    public void setMicropKaCalc(boolean micro) {
        ionizer.setmicropKaCalc(micro);
    }

    /**
     * Always runs calculations, regardless of the maximum number of ionizable atoms.
     *
     * @param calcAlways true if running is always allowed
     */
    public void setCalcAlways(boolean calcAlways) {
        setModel(calcAlways ? MODEL_LARGE : MODEL_SMALL);
    }

    /**
     * Setting the model for macropKa calculations.
     *
     * MODEL_SMALL sets the limit for the number of ionizable atoms; if it is
     * exceeded, no calculation is carried out.
     *
     * MODEL_LARGE ensures that macropKa values are calculated even for the
     * molecule exceeding the limit for the number of ionizable atoms.
     *
     * @param model the model for macropKa calculations.
     */
    public void setModel(int model) {
        this.model = model;
    }

    /**
     * Sets the limit for the number of ionizable atoms.
     * Microcalculator indicator overrides the value.
     *
     * @param n the number of ionizable atoms
     */
    public void setMaxIons(int n) {
        ionizer.setMaxIons(n);
    }

    /**
     * Sets the threshold for basic pKa values.
     * Refers to the default pKa prefix type.
     *
     * @param minB minimum value of basic pKa values
     */
    public void setBasicpKaLowerLimit(double minB) {
        ionizer.setBasicpKaLowerLimit(minB);
        proteinIonization.setBasicpKaLowerLimit(minB);
    }

    /**
     * Sets the threshold for acidic pKa values.
     * Refers to the default pKa prefix type.
     *
     * @param maxA maximum value of acidic pKa values
     */
    public void setAcidicpKaUpperLimit(double maxA) {
        ionizer.setAcidicpKaUpperLimit(maxA);
        proteinIonization.setAcidicpKaUpperLimit(maxA);
    }

    /**
     * Sets the temperature of the environment.
     *
     * @param temperature the temperature in Kelvins
     */
    public void setTemperature(double temperature) {
        ionizer.setTemperature(temperature);
    }

    /**
     * Sets the lower value of the pH range.
     * Does nothing for Microcalculator calculations.
     *
     * @param lower lower value of pH range
     */
    public void setpHLower(double lower) {
        ionizer.setpHL(lower);
        proteinIonization.setpHL(lower);
        // Setting any pH range value also turns the distribution calculation on.
        setMsCalc(true);
    }

    /**
     * Sets the upper value of the pH range.
     * Does nothing for Microcalculator calculations.
     *
     * @param upper upper value of pH range
     */
    public void setpHUpper(double upper) {
        ionizer.setpHU(upper);
        proteinIonization.setpHU(upper);
        setMsCalc(true);
    }

    /**
     * Sets the step size within the pH range.
     * Does nothing for Microcalculator calculations.
     *
     * @param step step size
     */
    public void setpHStep(double step) {
        ionizer.setpHS(step);
        proteinIonization.setpHS(step);
        setMsCalc(true);
    }

    /**
     * Sets the pH value as the lower limit.
     * Does nothing for Microcalculator calculations.
     *
     * @param pH pH value
     */
    public void setpH(double pH) {
        ionizer.setpHL(pH);
        // The step of 2.0 is wider than the 1.0 range, so lower plus one step already lies past
        // the upper bound.
        ionizer.setpHU(pH + 1.00);
        ionizer.setpHS(2.00);
        setMsCalc(true);
    }

    /**
     * Turns the Microspecies calculation on or off.
     *
     * @param mscalc the indicator
     */
    public void setMsCalc(boolean mscalc) {
        // This keeps the local flag and the ionizer setting in step. Result types and run() read
        // the local flag.
        this.mscalc = mscalc;
        ionizer.setMspHCalc(mscalc);
    }

    protected boolean isMsCalc() {
        return mscalc;
    }

    /**
     * Sets the measurement unit prefix type.
     *
     * Expected values:
     *
     * STATICpKaPREFIX : static representation
     *                   basic: pKa -> value > 0
     *                   acidic: pKa -> value < 0
     *                   supported by getpKa method only.
     *
     * DYNAMICpKaPREFIX : dynamic representation: using the pKa list
     *                   basic: positive values
     *                   acidic: zero or negative values
     *                   supported method: getpKaSet
     *
     * @param pKaPtype prefix type
     */
    public void setpKaPrefixType(int pKaPtype) {
        ionizer.setpKaPrefixType(pKaPtype);
        proteinIonization.setpKaPrefixType(pKaPtype);
    }

    /**
     * Returns the current prefix type.
     *
     * @return prefix type
     * @see Ionizer#setpKaPrefixType(int prefixType)
     */
    public int getpKaPrefixType() {
        return ionizer.getpKaPrefixType();
    }

    /**
     * @see CalculatorPlugin#checkMolecule
     */
    public void checkMolecule(Molecule mol) throws PluginException {
        super.checkMolecule(mol);
        // Base checks run first. R-group molecules are then rejected, because pKa is not defined
        // for them.
        if (isRgrouped(mol)) {
            throw new PluginException("Calculation is not defined for molecules with R-groups.");
        }
    }

    /**
     * Sets the molecule for the ionizer.
     */
    protected void setInputMolecule(Molecule mol) throws PluginException {
        ionizer.setMolecule(mol);
    }

    /**
     * @see CalculatorPlugin#run
     */
    public boolean run() throws PluginException {
        checkLicense();
        ionizer.calculatepKa();

        // Macro pKa from the protein engine is used only when the large model is selected and the
        // ionizer reports too many ionizable atoms. This flag then routes every getter below to
        // the protein engine instead of the ionizer.
        currentOverflowCalc = (model == MODEL_LARGE) && ionizer.getIonOverflowStatus();

        if (currentOverflowCalc) {
            // The protein engine works on the molecule held by the ionizer, not on a separate
            // input.
            proteinIonization.setMolecule(ionizer.getMolecule());
            proteinIonization.calcMacropKa();
            if (mscalc) {
                proteinIonization.calcMacroSpeciesDistribution();
            }
        }

        // A run fails when the small model hits the ion limit or when the ionizer sets its
        // critical error flag. Under the large model, an overflow is still a success.
        return (model == MODEL_LARGE || !ionizer.getIonOverflowStatus()) && !ionizer.getCriticalErrorFlag();
    }

    /**
     * Returns the number of microspecies.
     * Applicable after mscalc calculation.
     */
    public int getMsCount() {
        return (currentOverflowCalc) ?
                proteinIonization.getMacroSpeciesCount() : ionizer.getMicroSpeciesCount();
    }

    /**
     * Returns the microspecies at the specified index.
     */
    public Molecule getMsMolecule(int msIndex) {
        // Macrospecies have no structure here, so the overflow calculation yields null.
        return (currentOverflowCalc) ? 
                null : ionizer.getMspHMolecule(msIndex);
    }

    /**
     * Returns the concentration percentage for the single microspecies as the
     * first element of the distribution array.
     * <p>
     * Equals to msDistr[0].
     *
     * @param msIndex the index of the microspecies
     * @return double the distribution value
     */
    public double getSingleMsDistribution(int msIndex) {
        return (currentOverflowCalc) ? 
				proteinIonization.getMacroSpeciesDistribution(msIndex)[0] : ionizer.getMspH(msIndex)[0];
    }

    /**
     * Returns the list of pH values.
     */
    public double[] getpHs() {
        return (currentOverflowCalc) ? 
				proteinIonization.getpHPoints() : ionizer.getpH();
    }

    /**
     * Returns the distribution as a percent array for the specified microspecies.
     */
    public double[] getMsDistribution(int msIndex) {
        return (currentOverflowCalc) ? 
				proteinIonization.getMacroSpeciesDistribution(msIndex) : ionizer.getMspH(msIndex);
    }

    public double[][] getMsDistributions() {
        int count = getMsCount();
        double[][] distributions = new double[count][];
        for (int i = 0; i < count; i++) {
            distributions[i] = getMsDistribution(i);
        }
        return distributions;
    }

    /**
     * Returns the pKa value associated to the specified atom.
     * The pKa idea is not supported for Microcalculator.
     *
     * Method of representation depends on the setting of the prefix type:
     * 1) STATICpKaPREFIX -> result: the static representation
     *    basic: value > 0 assigned to basic sites
     *    acidic: value < 0 assigned to acidic sites
     *    If both acidic and basic sites are assigned to the single atom,
     *    then acidic site has priority. If there are more acidic or basic sites
     *    attached to the single atom, then the site with the lowest pKa value is
     *    assigned.
     * 2) DYNAMICpKaPREFIX : Representation via values
     *    basic: positive values
     *    acidic: zero or negative values
     *
     * @param index atom index
     * @return pKa value or NaN if the atom is not ionizable
     * @see Ionizer#setpKaPrefixType(int prefixType)
     */
    public double getpKa(int index) {
        index = getAtomIndex(index);
        // getAtomIndex returning -1 means the atom has no result. Callers get NaN here, null from
        // getpKaValues, and 0 from getpKaType.
        return (index == -1) ? Double.NaN : (currentOverflowCalc) ?
                proteinIonization.getMacropKa(index) : ionizer.getpKa(index);
    }

    /**
     * Returns the acidic or basic pKa value for the specified atom.
     * The pKa idea is not supported for Microcalculator.
     *
     * pKa prefix type must be set to STATICpKaPREFIX.
     * Otherwise the concept is without sense.
     *
     * @param index atom index
     * @param type constant type: ACIDIC or one of the values assigned
     *             to basic sites
     * @return pKa value or NaN if the atom is not ionizable, or the pKa value
     *         does not match to the specified constant type
     */
    public double getpKa(int index, int type) {
        index = getAtomIndex(index);
        return (index == -1) ? Double.NaN : currentOverflowCalc ?
				proteinIonization.getMacropKa(index, type) : ionizer.getpKa(index, type);
    }

    /**
     * Returns the array of acidic or basic pKa values associated to the specified atom.
     * The pKa idea is not supported for Microcalculator.
     *
     * pKa prefix type must be set to DYNAMICpKaPREFIX.
     *
     * @param index atom index
     * @param type pKa type (see {@link pKaPlugin})
     * @return array of pKa values
     */
    public double[] getpKaValues(int index, int type) {
        index = getAtomIndex(index);
        return (index == -1) ? null : (currentOverflowCalc) ?
                proteinIonization.getpKaSet(index, type) : ionizer.getpKaSet(index, type);
    }

    /**
     * Returns the type of macropK's at the specified atom.
     * The pKa idea is not supported for Microcalculator.
     *
     * @param index atom index
     * @return either {@link #ACIDIC}, {@link #BASIC}, or if the atom is not ionizable: 0
     */
    public int getpKaType(int index) {
        index = getAtomIndex(index);
        if (index == -1) {
            return 0;
        }
        int type = (currentOverflowCalc) ?
                proteinIonization.getMacropKaType(index) : ionizer.getpKaType(index);
        // An engine type of -2 is folded into 0, so callers only ever see ACIDIC, BASIC or 0.
        if (type == -2) {
            type = 0;
        }

        return type;
    }

    /**
     * Returns the charge of the specified macrospecies.
     */
    public int getMacroSpeciesCharge(int msIndex) {
        return proteinIonization.getMacroSpeciesCharge(msIndex);
    }

    /**
     * Indicates if calculation is done for macrospecies.
     */
    public boolean isOverflowCalculation() {
        return currentOverflowCalc;
    }

    /**
     * @see beldetia.marvin.plugin.PluginBase#getErrorMessage
     */
    public String getErrorMessage() {
        String msg = "";
        // An ion overflow counts as an error only under the small model. Both messages may appear,
        // separated by a newline, and the result is empty when neither applies.
        if (model == MODEL_SMALL && ionizer.getIonOverflowStatus()) {
            msg += "The number of ionizable atoms (" +
                    ionizer.getMaxIonsCounter() + ") exceeds the specified limit (" +
                    ionizer.getMaxIons() + ").";
        }
        if (ionizer.getCriticalErrorFlag()) {
            if (msg.length() > 0) {
                msg += "\n";
            }
            msg += "Inconsistent molecular structure.";
        }
        return msg;
    }

    /**
     * @see beldetia.marvin.plugin.PluginBase#getWarningMessage
     */
    public String getWarningMessage() {
        // The warning is issued when the ionizer found no ionizable atoms, and is empty otherwise.
        return (ionizer.getIonizableAtomCount() == 0) ? WARNING : "";
    }

    /**
     * @see beldetia.marvin.plugin.PluginBase#getResultTypes
     */
    public Object[] getResultTypes() {
        return types;
    }

    /**
     * @see CalculatorPlugin#getResultDomain
     */
    public int getResultDomain(Object type) {
        // Distribution results are two-dimensional (domain 2); all per-atom results are domain 1.
        return (type.toString().equalsIgnoreCase(TYPE_DISTR)) ? 2 : 1;
    }

    /**
     * @see CalculatorPlugin#getResultCount
     */
    public int getResultCount(Object type) {
        // Distribution results are indexed by species; all others by atom.
        return (type.toString().equalsIgnoreCase(TYPE_DISTR)) ?
                getMsCount() : getAtomCount();
    }

    /**
     * @see CalculatorPlugin#getResult
     * @return Double (or double[][] if TYPE_DISTR was requested)
     */
    public Object getResult(Object type, int index) throws PluginException {
        String typestr = type.toString();
        if (typestr.equalsIgnoreCase(TYPE_DISTR)) {
            // Row 0 holds the pH points and row 1 the percentages at those points.
            // isNegligibleResult reads row 1.
            return new double[][] {getpHs(), getMsDistribution(index)};
        }

        double value = Double.NaN;

        if (typestr.equalsIgnoreCase("pKa")) {
            value = getpKa(index);
        } else if (typestr.equalsIgnoreCase("acidic")) {

            if (getpKaPrefixType() == STATICpKaPREFIX) {
                value = getpKa(index, ACIDIC);
            } else {
                double[] values = getpKaValues(index, ACIDIC);
                // Only the first value of the dynamic list is reported for this single-value
                // result.
                value = (values != null) ? values[0] : Double.NaN;
            }
        } else if (typestr.equalsIgnoreCase("basic")) {

            if (getpKaPrefixType() == STATICpKaPREFIX) {
                value = getpKa(index, BASIC);
            } else {
                double[] values = getpKaValues(index, BASIC);
                value = (values != null) ? values[0] : Double.NaN;
            }
        } else {
			throw new PluginException("Unknown type: " + type);
        }
        return new Double(value);
    }

    /**
     * Given the order descriptor, returns the appropriate domain value.
     * The order index defines the order number of pKa value in a sorted list, and the
     * type object defines the type of the pKa value (acidic or basic).
     * 
     * @param order pKa type: "acidic", otherwise basic
     * @param args order number (starting from 1), parsed as an integer; 1 if null
	 */
	public Object getResult(Object order, String args) throws PluginException {
		int n = 0;
		try {
			// A null argument means the first, strongest value: the lowest acidic or the highest
			// basic pKa.
			n = args != null ? Integer.parseInt(args) : 1;
		} catch (NumberFormatException e) {
			throw new PluginException("Argument string is not an order index: " + args);
		}
		int pkatype = "acidic".equalsIgnoreCase(order.toString()) ? pKaPlugin.ACIDIC : pKaPlugin.BASIC;
		// The n-th value is the last slot of an n-long sorted array. For example, args "2" with
		// acidic values 4.1, 9.8 and 3.2 fills [3.2, 4.1] and returns 4.1. If fewer than n values
		// exist, the result is NaN.
		double[] values = new double[n];
		getSortedValues(pkatype, values, null);
		return new Double(values[values.length - 1]);
	}

    /**
     * Returns the sorted list for the specified pKa type.
     * Acidic pKa's are fetched in ascending order, whereas basic pKa's are fetched in descending order.
     * Array lists are set to NaN assuming the remaining values.   
     *
     * @param pkatype pKa type (ACIDIC or BASIC)
     * @param values array to fill in
     * @param indices fills in with atom indices corresponding to elements of the values array
     * @throws PluginException if an error occurs
     */

    public void getSortedValues(int pkatype, double[] values, int[] indices) throws PluginException {

        // Slots left unfilled stay NaN and their indices stay -1. This happens when the molecule
        // has fewer values of this type than the array length.
        for (int i = 0; i < values.length; i++) {
            values[i] = Double.NaN;
        }
        if (indices != null) {
            for (int i = 0; i < indices.length; i++) {
                indices[i] = -1;
            }
        }

        ArrayList vals = new ArrayList();
		ArrayList inds = new ArrayList();
        // Negating basic values lets one ascending sort serve both kinds: acidic values come out
        // ascending, basic ones descending. For example, basic 9.2, 4.5 and 10.1 become -9.2, -4.5
        // and -10.1, sort to -10.1, -9.2, -4.5, and are restored to 10.1, 9.2, 4.5.
        double sign = (pkatype == ACIDIC) ? 1.0 : -1.0;

		for (int i = 0; i < getAtomCount(); i++) {
			double[] v = getpKaValues(i, pkatype);
			if (v != null) {
				for (int j = 0; j < v.length; j++) {
					if (!Double.isNaN(v[j])) {
						v[j] *= sign;
						vals.add(new Double(v[j]));
						inds.add(new Integer(i));
					}
				}
			}
		}

		ArrayList sortVals = (ArrayList) vals.clone();
		Collections.sort(sortVals);

		for (int i = 0; i < sortVals.size() && i < values.length; i++) {
			values[i] = ((Double) sortVals.get(i)).doubleValue();
			if (indices != null && i < indices.length) {
				// The value is matched back to its atom by equality, and the matched entry is then
				// removed. Equal pKa values on different atoms therefore map to distinct atoms, in
				// ascending atom order.
				int indexInList = vals.indexOf(sortVals.get(i));
				indices[i] = ((Integer) inds.get(indexInList)).intValue();
				vals.remove(indexInList);
				inds.remove(indexInList);
			}
		}

        // This restores the original sign. It stops at the first NaN, which is where the filled
        // part ends when fewer values exist than slots.
        for (int i = 0; i < values.length && !Double.isNaN(values[i]); i++) {
            values[i] *= sign;
        }
    }

    /**
     * @see CalculatorPlugin#getResultAsString
     */
    public String getResultAsString(Object type, int index, Object result)
    throws PluginException {
        if (type.toString().equalsIgnoreCase(TYPE_DISTR)) {

            if (!(result instanceof double[][])) {
                throw new PluginException("Result is not a double[][] object: " + result);
            }
            return format((double[][]) result, 3);
        }
        if (!(result instanceof Double)) {
            throw new PluginException("Result is not a Double object: " + result);
        }

        double x = ((Double) result).doubleValue();
        // NaN marks an atom without a value and is shown as an empty label.
        return (Double.isNaN(x)) ? "" : format(x);
    }

    /**
     * Using static representation returns acidic and basic constants processed by pKaPlugin#getpKa.
     * Two constant values are enclosed by '|', assuming order value is "pKa". In other cases returns
     * the result of getResultAsString.
     *
     * @see CalculatorPlugin#getResultsAsString
     */
    public String getResultsAsString(Object type, int index, Object result)
    throws PluginException {
        if (!type.toString().equalsIgnoreCase("pka")) {
            return getResultAsString(type, index, result);
        }

        String str = "";

        if (getpKaPrefixType() == STATICpKaPREFIX) {
            double acidic = getpKa(index, ACIDIC);
            double basic = getpKa(index, BASIC);

            if (!Double.isNaN(acidic)) {
                // In the static form, the acidic value comes first. For example, "4.2|9.1" appears
                // when an atom has both kinds.
                str += format(acidic);
            }
            if (!Double.isNaN(basic)) {
                if (str.length() > 0) {
                    str += "|";
                }
                str += format(basic);
            }
        } else { // DYNAMICpKaPREFIX
            double[] acidicValues = getpKaValues(index, ACIDIC);
            double[] basicValues = getpKaValues(index, BASIC);

            if (acidicValues != null) {
                for (int i = 0; i < acidicValues.length; i++) {
                    str += format(acidicValues[i]) + ",";
                }
                // This drops the comma appended after the last value.
                str = str.substring(0, str.length() - 1);
            }

            if (basicValues != null) {
                if (str.length() > 0) {
                    str += "|";
                }
                for (int i = 0; i < basicValues.length; i++) {
                    str += format(basicValues[i]) + ",";
                }
                str = str.substring(0, str.length() - 1);
            }
        }
        return str;
    }

    /**
     * @see CalculatorPlugin#getResultAsRGB
     */
    public int getResultAsRGB(Object type, int index, Object result)
    throws PluginException {
        if (type.toString().equalsIgnoreCase(TYPE_DISTR)) {
            return 0;
        }
        if (!(result instanceof Double)) {
            throw new PluginException("Result is not a Double object: " + result);
        }
        int pkatype = getpKaType(index);
        switch (pkatype) {
            case ACIDIC :
                // This color is 0x00RRGGBB: red marks acidic sites and blue marks basic sites.
                return 0x00ff0000;
            case BASIC :
                return 0x000000ff;
            default :
                return 0;
        }
    }

    /**
     * Using static representation achieves basic and acidic constant colors processed by pKaPlugin#getpKaType.
     * Order value is assumed "pKa" or in other words, uses getResultAsRGB otherwise.
     *
     * @see CalculatorPlugin#getResultsAsRGB
     */
    public long getResultsAsRGB(Object type, int index, Object result)
    throws PluginException {
        if (!type.toString().equalsIgnoreCase("pka")) {
            return getResultAsRGB(type, index, result);
        }

        boolean acidic = (getpKaPrefixType() == STATICpKaPREFIX) ?
                         !Double.isNaN(getpKa(index, ACIDIC)) :
                         getpKaValues(index, ACIDIC) != null;

        boolean basic = (getpKaPrefixType() == STATICpKaPREFIX) ?
                        !Double.isNaN(getpKa(index, BASIC)) :
                        getpKaValues(index, BASIC) != null;

        if (acidic && basic) {
            // The upper 32 bits hold the second color, blue for basic, and the lower 32 bits hold
            // the first, red for acidic. This matches the acidic|basic order of the label text.
            return 0xff00ff0000L;
        } else if (acidic) {
            return 0x00ff0000L;
        } else if (basic) {
            return 0x000000ffL;
        } else {
            return 0L;
        }
    }

    /**
     * @see CalculatorPlugin#isNegligibleResult
     */
    public boolean isNegligibleResult(Object type, int index, Object result)
    throws PluginException {
        if (!type.toString().equalsIgnoreCase(TYPE_DISTR)) {
            return false;
        }
        if (!(result instanceof double[][])) {
            throw new PluginException("Result is not a double[][] object: " + result);
        }

        double[] distr = ((double[][]) result)[1];
        return isNegligible(distr);
    }

    /**
     * Returns true if all elements of the specified array are below 0.1
     */
    protected boolean isNegligible(double[] distr) {
        for (int i = 0; i < distr.length; i++) {
            // The threshold is strict, so a species reaching exactly 0.1 at any pH point is kept.
            // An empty array counts as negligible.
            if (distr[i] >= 0.1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sets the pKa value or percentages as atom extra label.
     * Excludes microspecies distribution.
     * @see CalculatorPlugin#getResultMolecule
     */
    public Molecule getResultMolecule() throws PluginException {
        Molecule mol = getDisplayMolecule();
        for (int t = 0; t < types.length; t++) {
            Object type = types[t];
            // Only per-atom result types become labels. Each type overwrites the same atom label,
            // so the last per-atom type in the list wins.
            if (getResultDomain(type) == 1) {
                for (int i = mol.getAtomCount() - 1; i >= 0; i--) {
                    Object result = getResult(type, i);
                    String label = getResultsAsString(type, i, result);
                    long rgbs = getResultsAsRGB(type, i, result);
                    mol.getAtom(i).setExtraLabel(label);
                    mol.getAtom(i).setExtraLabelColor(rgbs);
                }
            }
        }
        return mol;
    }

    /**
     * Standardizes molecules for pKa calculations:
     * removing hydrogen atoms, standardizing
     * ionic groups, and finally re-aromatizing.
     * 
     * @param mol the molecule to standardize
     */
    public void standardize(beldetia.struc.Molecule mol) {
        dehydrogenize(mol);
        standardizeIonicGroups(mol);
        // Preset aromaticity is cleared before re-aromatizing, so aromaticity is recomputed from
        // the standardized structure. The standardizing steps run first so they see the explicit
        // input form.
        mol.dearomatize(); // resolving preset aromaticity
        mol.aromatize(1);
    }
}
