package beldetia.marvin.calculations;

import beldetia.calculations.Charge;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.util.Properties;
import java.util.StringTokenizer;

/**
 * The OrbitalElectronegativityPlugin calculates sigma and pi electronegativities
 * for each atom.
 *
 * @see beldetia.calculations.Charge
 * @see beldetia.marvin.calculations.MajorMicrospeciesAccessorPlugin
 */
public class OrbitalElectronegativityPlugin extends
                             MajorMicrospeciesAccessorPlugin {

    /**
     * The range of the result types.
     */
    private static String[] TYPE_RANGE = new String[] {"sigma", "pi"};
    /**
     * The Charge object to calculate orbital electronegativity parameters.
     */
    private Charge oen = null;
    /**
     * The accepted result types.
     */
    private Object[] types;
    /**
     * Indicates whether resonance charges or real charges are should be computed.
     */
    private boolean resonance = false;


    /**
     * The constructor of the class.
     */
    public OrbitalElectronegativityPlugin() {
        super();
        oen = new Charge();
        // The default result type is "sigma" alone. A "type" parameter replaces the whole array.
        types = new Object[] {"sigma"};
    }

    /**
     * Returns <code>true</code> if the specified license key
     * can be activated for the Marvin learning module "Calculations".
     *
     * @param  licensekey  the license key character sequence to be activated
     * @return  <code>true</code> if the specified license key
     * can be activated for the Marvin learning module "Calculations"
     */
    public boolean validate(String licensekey) {
        return "<OEN_LICENSE_KEY>".equals(licensekey);
    }

    /**
     * Sets the plugin parameters.
     *
     * @param  params   the parameter settings
     * @throws PluginException if there is a configuration error
     */
    public void setParameters(Properties params) throws PluginException {
        // Base parameters are applied first; the types, resonance and precision settings here
        // follow them.
        super.setParameters(params);


        String chtypes = params.getProperty("type");
        if (chtypes != null) {
            StringTokenizer st = new StringTokenizer(chtypes, ",");
            types = new Object[st.countTokens()];
            int i = 0;
            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                // Whitespace is removed before validation, so " pi" is accepted as "pi".
                token = removeWhitespace(token);
                checkType(token, TYPE_RANGE);
                types[i++] = token;
            }
        }

        // Only "true" (ignoring case) enables resonance; a missing value leaves it off.
        resonance = "true".equalsIgnoreCase(params.getProperty("resonance"));
        String pr = params.getProperty("precision");
        // The precision string is passed on as given, even when it is null.
        setDoublePrecision(pr);
    }

    /**
     * Sets the resonance parameter responsible for calculating
     * the resonance charges.
     * @param	resonance	the 'true' value of this parameter instructs the plugin to
     * calculate the charges on the resonance forms of the molecule instead of the real
     * charged structure.
     */
    public void setTakeResonantStructures(boolean resonance) {
        this.resonance = resonance;
    }


    /**
     * Initializes calculation on the specified standardized <code>Molecule</code>.
     *
     * @param  mol  a <code>Molecule</code> where the calculation is executed
     * @throws  PluginException  thrown if the specified <code>Molecule</code>
     *                           is not valid to be examined
     */
    protected void setInputMolecule(Molecule mol) throws PluginException {
        // The molecule goes only to the Charge object, which holds all results read later.
        oen.setMolecule(mol);
    }

    /**
     * Runs a batch evaluation of one molecule structure.
     *
     * @return <code>true</code> if the calculation could be done on the molecule
     *         <code>false</code> otherwise
     * @throws PluginException if some error occurred during running the plugin
     * @see beldetia.marvin.plugin.CalculatorPlugin#checkLicense()
     */
    public boolean run() throws PluginException {
        checkLicense();

        // calculates sigmaoen and pioen values
        if (resonance) {
            // The resonance flag decides which charge calculation fills the electronegativity
            // values.
            oen.calcMajorResonanceCharge();
        } else {
            oen.calcCharges();
        }
        // The same critical-error flag later drives getErrorMessage.
        return !oen.getCriticalErrorFlag();
    }

    /**
     * Returns an error messages about the success of the batch calculations.
     * If the return value is not <code>null</code>, the it can be displayed.
     *
     * @return the error message, if the calculation was not successful
     *         and returns empty string if error message is not available.
     */
    public String getErrorMessage() {
        String ret = "";
        if (oen.getCriticalErrorFlag()) {
            ret = "Inconsistent molecular structure.";
        }
        return ret;
    }

    /**
     * Returns the sigma molecular orbital effective atom electronegativity value of the specified atom.
     * @param index the index of the atom.
     * @return the value of the sigma orbital electronegativity.
     * @see beldetia.calculations.Charge#getSigmaOEN(int)
     * @see #getAtomCount()
     */
    public double getSigmaOEN(int index) {
        // The index is mapped before lookup. An unmapped atom gives NaN instead of a value.
        index = getAtomIndex(index);
        if (index == -1) {
            return Double.NaN;
        }
        return oen.getSigmaOEN(index);
    }

    /**
     * Returns the pi molecular orbital effective atom electronegativity value of the specified atom.
     * @param index the index of the atom.
     * @return the value of the pi orbital electronegativity.
     * @see #getAtomCount()
     */
    public double getPiOEN(int index) {
        index = getAtomIndex(index);
        if (index == -1) {
            return Double.NaN;
        }
        return oen.getPiOEN(index);
    }

    /**
     * Returns possible result types.
     * The length of the returned array of gives the number of the
     * available result types describing what kind of results
     * could be calculated with this plugin.
     *
     * @return the possible result types
     */
    public Object[] getResultTypes() {
        return types;
    }

    /**
     * Determines the domain of the specified result type.
     * The results of this plugin belong to the atom domain.
     *
     * @param type the result type for which the result count is requested
     * @return the domain of the specified result type
     */
    public int getResultDomain(Object type) {
        // 1 marks the atom domain, as stated in the doc comment.
        return 1;
    }

    /**
     * Determines the result count of the specified result type.
     * The returned result count should not be less then the length of
     * the array returned by the <code>getResultTypes()</code> method.
     *
     * @param type the result type for which the result count is requested
     * @return the result count of the specified result type
     */
    public int getResultCount(Object type) {
        // Every type has one result per atom.
        return getAtomCount();
    }

    /**
     * Returns a descriptive name of the specified result type.
     *
     * @param type the result type
     * @return the description of the result type, or its string form if unknown
     */
    public String getTypeString(Object type) {
        // Type names are matched ignoring case. Unknown types are returned as they were given.
        String typestr = type.toString().toLowerCase();
        if (typestr.equals("sigma")) {
            return "Sigma orbital electronegativity";
        } else if (typestr.equals("pi")) {
            return "Pi orbital electronegativity";
        }
        return type.toString();
    }


    /**
     * Returns a value associated with the given {@link MResultsTableModel} cell
     * taking as parameters the specified result type and result number.
     * If the result type could be used as a column header name for the
     * {@link MResultsTableModel}, then this method should return
     * a value suitable for the column class.
     *
     * @param type the result type
     * @param number the result number
     * @return a value suitable for the column class being the cell content
     */
    public Object getResult(Object type, int number) throws PluginException {
        // Matching ignores case, like getTypeString. Unknown names throw PluginException.
        String typestr = type.toString().toLowerCase();
        if (typestr.equals("sigma")) {
            return new Double(getSigmaOEN(number));
        } else if (typestr.equals("pi")) {
            return new Double(getPiOEN(number));
        } else {
            throw new PluginException("Unknown type: " + type);
        }
    }

    /**
     * Formats a <code>Double</code> value of the specified result type into a <code>String</code>.
     * This method is used to get a <code>String</code> representation of the
     * result value when no specific {@link MTableCellRenderer} is available
     * for the specified result type.
     *
     * @param type the result type
     * @param number the result number
     * @param value the result value
     * @return a <code>String</code> representation of the result value
     *         (it might be an empty <code>String</code>)
     * @see    MResultsTableModel#putErrorValuesAsEmptyStrings
     */
    public String getResultAsString(Object type, int number, Object value) throws PluginException {
        if (value instanceof Double) {
            double x = (Double) value;
            // NaN, which marks an unmapped atom, is shown as an empty string.
            String str = Double.isNaN(x) ? "" : format(x);
            number = getAtomIndex(number);
            return str;
        } else {
            throw new PluginException("Result is not a Double object: " + value);
        }
    }

    /**
     * Returns the molecule with the calculated orbital electronegativity values marked as atom labels.
     * The return value of of {@link #getDisplayMolecule()} will be displayed in appropriate display environment.
     *
     * @return the molecule to display where the atom labels contain the calculated orbital electronegativities.
     * @throws PluginException if some error occurred during running the plugin, accessing the molecule
     */
    public Molecule getResultMolecule() throws PluginException {
        Molecule mol = getDisplayMolecule();
        // Only the first configured type is written into the atom labels.
        Object type = types[0];
        for (int i = mol.getAtomCount() - 1; i >= 0; i--) {
            // Each atom index goes through getResult, so the same index mapping and NaN handling
            // apply to the labels.
            Object result = getResult(type, i);
            String label = getResultAsString(type, i, result);
            mol.getAtom(i).setExtraLabel(label);
        }
        return mol;
    }

}
