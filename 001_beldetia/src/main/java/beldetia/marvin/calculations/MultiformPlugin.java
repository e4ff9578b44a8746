package beldetia.marvin.calculations;

import beldetia.calculations.CanonicResonant;
import beldetia.calculations.CanonicTautomer;
import beldetia.calculations.Tautomerization;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.CGraph;
import beldetia.struc.Molecule;

import java.util.Properties;
import java.util.StringTokenizer;

/**
 * The MultiformPlugin is the superclass of multiple structure batch plugins.
 * It utilizes Tautomerization, CanonicTautomer and CanonicResonant
 * instances in order to generate the tautomers or to get the canonical
 * tautomer or resonant respectively. 
 * A MProgressMonitor can be set on the tautomerization.
 *   
 * @see beldetia.calculations.Tautomerization
 * @see beldetia.calculations.CanonicTautomer
 * @see beldetia.marvin.util.MProgressMonitor
 */
public abstract class MultiformPlugin extends CalculatorPlugin {

    /**
     * The main object for calculating tautomers.
     */
    protected Tautomerization tautomerization;
    /**
     * The Molecule describes the canonic tautomer of the input molecule.
     */
    private Molecule canonicTautomer = null;
    /**
     * The boolean flag of the calculation of canonic tautomer.
     */
    protected boolean canonicTautomerCalculation = false;
    /**
     * The boolean flag of the calculation of the dominant tautomer distribution
     * of the tautomerization.
     */
    protected boolean dominantTautomerDistributionCalculation = false;
    /**
     * The Molecule describes the canonic resonant structure of the input molecule.
     */
    private Molecule canonicResonant = null;
    /**
     * The boolean flag of the calculation of canonic resonant.
     */
    protected boolean canonicResonantCalculation = false;
    /**
     * The flag told if the original parsed molecule structure may be modified
     * by the plugin (no deep copy is created). 
     */
    private boolean modifyInputStructure = false;
    /**
     * The parsed molecule structure or the largest connected component of this molecule.
     */
    private Molecule inputMol = null;
    /** 
     * A warning message. 
     */
    private static final String WARNING = "No multiple structures.";
    /**
     * The range of the result types. 
     */
    private static String[] TYPE_RANGE = new String[] {"structure", "structures", "count"};
    /**
     * The accepted result types.
     */
    private Object[] types;
    /**
     * The flag told if only the largest connected component of the structure 
     * should be used for calculation.
     */
    private boolean single;
    /**
     * The flag of the structural error.
     */
    private boolean criticalError;


    /** 
     * The constructor of the class. 
     */
    public MultiformPlugin() {
        // The default result type is "structure" alone. setParameters replaces the whole array
        // whenever a "type" parameter is present.
        types = new Object[] {"structure"};
        single = false;
        criticalError = false;
        // The tautomerization is created here so that the monitor, pH, symmetry and count setters
        // can pass their values on before any molecule is set.
        tautomerization = new Tautomerization();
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
        return "<MULTIFORM_LICENSE_KEY>".equals(licensekey);
    }

    /** 
     * The calculation is handled structures with multiple fragment.
     * @return	the true value if the multiple structures are handled during 
     * the calculation  and the false value if the calculation is executed
     * on the bigest fragment of the molecule structure.
     */
    public boolean handlesMultiFragmentMolecules() {
        // single comes from the "single" parameter. When it is true, createStandardizedMolecule
        // keeps only the largest fragment.
        return !single;
    }

    /**
     * Sets a progress monitor object.
     * @param pmon the monitor to be set.
     */
    public void setProgressMonitor(MProgressMonitor pmon) {
        // Only the tautomerization receives the monitor. The CanonicTautomer and CanonicResonant
        // objects built in run are not given one.
        tautomerization.setProgressMonitor(pmon);
    }

    /**
     * Sets the plugin parameters.
     *
     * @param  params   the parameter settings
     * @throws PluginException if there is a configuration error
     */
    public void setParameters(Properties params) throws PluginException {
        // Any value other than "true" (ignoring case), including a missing one, means all
        // fragments are used.
        single = "true".equalsIgnoreCase(params.getProperty("single"));

        // With no "type" parameter, the previous types array is kept.
        String chtypes = params.getProperty("type");
        if (chtypes != null) {
            // Tokens are split on commas only and are not trimmed here. StringTokenizer skips
            // empty tokens, so "a,,b" gives two entries, and an empty value gives a zero-length
            // array.
            StringTokenizer st = new StringTokenizer(chtypes, ",");
            // The array is sized from countTokens, so every slot is filled when the loop ends.
            types = new Object[st.countTokens()];
            int i = 0;
            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                checkType(token, TYPE_RANGE);
                types[i++] = token;
            }
        }
        
        // Symmetry filtering is on by default. Only the literal "false" (ignoring case) turns it
        // off.
        boolean symfilter = 
            !"false".equalsIgnoreCase(params.getProperty("symfilter", "true"));
        setSymmetryFiltering(symfilter);

        // NaN means pH is not considered. It stays NaN unless considerpH is enabled and a
        // non-empty "pH" value is given.
        double pH = Double.NaN;
        // A missing considerpH also counts as true, because only "false" disables it.
        boolean considerpH = 
            !"false".equalsIgnoreCase(params.getProperty("considerpH"));
        if (considerpH) {
            String pHstr = params.getProperty("pH");
            if (pHstr != null && pHstr.length() > 0) {
                // A non-numeric value throws NumberFormatException here rather than
                // PluginException.
                pH = Double.valueOf(pHstr).doubleValue(); 
            }
        }

        setpH(pH);
        
        // The default limit is 5000 structures. A non-numeric "max" throws NumberFormatException.
        int max = Integer.parseInt(params.getProperty("max", "5000")); 
        setMaxStructureCount(max);
    }

    /**
     * The symmetry filtering is responsible for erasing the same tautomers.
     * @param	filtering instructs the plugin to filter (erase) the same tautomers.  
     */    
    public void setSymmetryFiltering(boolean filtering) {
        tautomerization.setSymmetryFiltering(filtering);
    }

    /**
     * Sets the maximum count of tautomers to be listed.
     * @param max the maximum count of tautomers to be listed
     */
    public void setMaxStructureCount(int max) {
        tautomerization.setMaxSpeciesCount(max);
    }

    /**
     * Sets the pH value to be used.
     * @param	pH the pH value to be used. NaN means that pH is not considered.
     */
    public void setpH(double pH) {
        tautomerization.setpH(pH);
    }

    /**
     * This method is responsible for input structure parameter. 
     * @param inputMoleculeModified this flag told if the original input structure 
     * is modified by the plugin (no deep copy is created).
     */
    public void setInputMoleculeModified(boolean inputMoleculeModified) {
        modifyInputStructure = inputMoleculeModified;
    }

    /**
     * The modification parameter of the input molecule structure.
     * @return	<code>true</code> if the original input structure may be modified 
     * (no deep copy is created) and the <code>false</code> value  
     * means the original input structure is conserved . 
     * @see #setInputMoleculeModified(boolean)
     */
    protected boolean isInputMoleculeModified() {
        return modifyInputStructure;
    }
    
    /**
     * Checks if a given molecule is acceptable or not.
     * 
     * @param mol the molecule to be checked
     * @throws PluginException if the plugin checks failed to bear
     */
    public void checkMolecule(Molecule mol) throws PluginException {
        // The base checks run first; the R-group restriction applies only to molecules that pass
        // them.
        super.checkMolecule(mol);
        if (isRgrouped(mol)) {
            throw new PluginException("Calculation is not defined for molecules with R-groups.");

        }
    }
    
    /**
    * Creates a standardized molecule object from the specified
    * <code>Molecule</code>.
    *
    * <P>This method also may modify the specified
    * <code>Molecule</code> object's structure.
    *
    * @param mol the specified original molecule to be standardized
    * @return the standardized molecule
    * @exception PluginException if errors occurred during molecule creation
    * 
    * @see #setInputMoleculeModified(boolean)
    */
    protected Molecule createStandardizedMolecule(Molecule mol, boolean om) 
            throws PluginException {
        // Unless modification is allowed, all later work is done on a clone with its document, so
        // the caller's molecule is left as it was.
        boolean modify = isInputMoleculeModified();
        if (!modify) {
            mol = mol.cloneMoleculeWithDocument();
        }
            
        // The fragment is reduced only in single mode, and only when there are at least two
        // fragments.
        if (!handlesMultiFragmentMolecules() && mol.getFragCount() > 1) {
            // This loop picks the fragment with the most nodes. On a tie the earlier fragment
            // wins, because the comparison is strict. For example, sizes 5, 12, 12 keep the second
            // fragment.
            CGraph[] frags = mol.findFrags(mol.getClass());        
            CGraph frag = frags[0];
            int m = frag.getNodeCount();
            for (int i = 1; i < frags.length; ++i) {
                if (frags[i].getNodeCount() > m) {
                    frag = frags[i];
                    m = frag.getNodeCount();
                }
            }
            // In modify mode the caller's object is emptied and refilled, so the same reference
            // carries the result. Otherwise the fragment itself, taken from the clone, is
            // returned.
            if (modify) {
                mol.clear();
                mol.fuse(frag);
            } else {
                mol = (Molecule) frag;
            }
        }
        // Standardization comes after fragment selection, so only the kept structure is aromatized
        // and standardized.
        standardize(mol);
        return mol;
    }
    
    /**
     * Stores the input molecule and passes it to the tautomerization.
     *
     * @param mol the molecule to be examined
     * @throws PluginException if the molecule cannot be set
     */
    protected void setInputMolecule(Molecule mol) throws PluginException {
        // inputMol is kept so that getStructure can return it when a critical error occurs.
        inputMol = mol;
        // The tautomerization receives the molecule for every mode, even when a canonic
        // calculation is chosen.
        tautomerization.setMolecule(mol);
    }
    
    /**
     * Main routine, can call any of the subprocedures.
     * Runs a batch evaluation of one molecule structure with the MultiformPlugin:
     * calculates the canonic tautomer, the canonic resonant or the tautomers,
     * and the dominant tautomer distribution if requested.
     * The values can be get by the necessary overridden methods.
     *
     * @return <code>true</code> if the calculation could be done on the molecule
     *         and <code>false</code> if a critical structural error occurred.
     * @throws PluginException if some error occurred during running the plugin
     */
    public boolean run() throws PluginException {
        checkLicense();
        
        // Only one branch runs. The canonic tautomer takes precedence over the canonic resonant,
        // and tautomer enumeration runs only when neither flag is set.
        if (canonicTautomerCalculation) {
            canonicTautomer = 
                calcCanonicTautomer(inputMol, isInputMoleculeModified());
        } else if (canonicResonantCalculation) {
            // criticalError is not assigned in this branch.
            canonicResonant = 
                calcCanonicResonant(inputMol, isInputMoleculeModified());
        } else {
            tautomerization.createDACouples();
            criticalError = tautomerization.getCriticalErrorFlag();
        }
        // The dominant distribution is computed after whichever branch ran, and is independent of
        // the mode flags.
        if (dominantTautomerDistributionCalculation) {
            tautomerization.calcDominantTautomerDistribution();
        }
        return !criticalError;
    }

    /**
     * Calculates the canonic tautomer from the parsed molecule.
     * Sets the critical error flag of the plugin from the calculation.
     *
     * @param mol the molecule to which this plugin is applied
     * @param modifyInputStructure this flag told if the originak parsed molecule 
     * structure should be modified (the same) or remained unchanged (new canonical tautomer
     * molecule structure is returned) 
     * @return the canonic tautomer of the molecule
     */
    private Molecule calcCanonicTautomer(Molecule mol, 
                                         boolean modifyInputStructure) {
        CanonicTautomer ct = new CanonicTautomer();
        ct.setMolecule(mol);
        // The plugin's modify flag is passed on, so the canonic result may share the parent
        // structure or be a separate molecule.
        ct.setParentOfCanonicalStructureConserved(modifyInputStructure);
        ct.calcCanonicalTautomer();
        criticalError = ct.getCriticalErrorFlag();
        return ct.getCanonicalTautomer();
    }
    
    /**
     * Calculates the canonic resonant from the parsed molecule.
     * The input molecule structure will be modified according to this parameter  
     * <B>modifyInputStructure</B>, which tells the <I>parent</I> molecule remains unchanged 
     * or modifiable.
     *
     * @param mol the molecule to which this plugin is applied
     * @param modifyInputStructure this flag told if the originak parsed molecule 
     * structure should be modified (the same) or remained unchanged (new canonical resonant 
     * molecule structure is returned) 
     * @return the canonic resonant of the molecule
     */
    private Molecule calcCanonicResonant(Molecule mol,
                                         boolean modifyInputStructure) {
        CanonicResonant cr = new CanonicResonant();
        cr.setMolecule(mol);
        cr.setParentOfCanonicalStructureConserved(modifyInputStructure);
        cr.calcCanonicalResonant();
        return cr.getCanonicResonant();
    }

    /**
     * Returns the structure count.
     * @return	the total number of tautomer molecules.
     */
    public int getStructureCount() {
        // The canonic modes always report exactly one structure. Otherwise the count is whatever
        // the tautomerization produced, which may be zero.
        return ((canonicTautomerCalculation || canonicResonantCalculation) ? 1 : tautomerization.getTCount());
    }

    /**
     * Returns the structure object of a given index.
     * @param	index the index of the structure which should be returned. 
     * Starts at 0, ends with the structure count minus 1.
     * @return	the tautomerstructure object.
     * @see	#getStructureCount()
     */
    public Molecule getStructure(int index) {
        Molecule struc = null;
 
        // After a critical error, every index returns the input molecule, whatever the mode.
        if (criticalError) {
            struc = inputMol;
        } else if (canonicTautomerCalculation) {
            struc = canonicTautomer;
        } else if (canonicResonantCalculation) {
            struc = canonicResonant;
        } else {
            // The index must lie in the range 0 to getStructureCount() - 1.
            struc = tautomerization.getTMolecule(index);
        }    
    
        return struc;
    }

    /**
     * Returns all structure as molecule object array.
     *
     * @return	the tautomer array.
     * @see	#getStructureCount()
     */
    public Molecule[] getStructures() {
        // Each slot is filled through getStructure, so the error and canonic rules above apply to
        // every element.
        Molecule[] mols = new Molecule[getStructureCount()];
        for (int i = 0; i < mols.length; ++i) {
            mols[i] = (Molecule) getStructure(i);
        }
        return mols;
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
    * The results of this plugin belong to the molecule domain.
    *
    * @param type the result type for which the result count is requested
    * @return the domain of the specified result type
    */
    public int getResultDomain(Object type) {
        // 2 marks the molecule domain, as stated in the doc comment.
        // OrbitalElectronegativityPlugin returns 1 for atoms.
        return 2;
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
        String typestr = type.toString();
        // "structure" yields one row per structure. "structures" and "count" each yield a single
        // row, and so does any other type string.
        return (typestr.equalsIgnoreCase("structure") ? getStructureCount() : 1);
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
        String typestr = type.toString();
        if (typestr.equalsIgnoreCase("structure")) {
            return getStructure(number);
        } else if (typestr.equalsIgnoreCase("structures")) {
            return getStructures();
        } else if (typestr.equalsIgnoreCase("count")) {
            // The count is recomputed on each call, so it follows the state of the latest run.
            return new Integer(getStructureCount());
        } else {
            throw new PluginException("Unknown type: " + type);
        }
    }

    /**
    * Format a value of the specified result type into a string.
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
        if (value instanceof Molecule) {

            // Single molecules are rendered as SMILES.
            return (((Molecule) value).toFormat("smiles"));
        } else if (value instanceof Molecule[]) {
            Molecule[] mols = (Molecule[]) value;
            StringBuffer buffer = new StringBuffer();
            // The SMILES strings are appended directly, with nothing placed between them.
            for (int i = 0; i < mols.length; ++i) {
                buffer.append(mols[i].toFormat("smiles"));
            }
            return new String(buffer);
        } else if (value instanceof Integer) {
            return value.toString();
        } else {
            throw new PluginException("Result should be a molecule or integer object\ninstead of: " + value);
        }
    }

    /**
    * Returns a remark about the execution of the plugin.
    * If the plugin did some calculation
    * (see {@link PluginDialogListener#actionApply(PluginDialogEvent)}
    * but there did not produce any result (for example because the parsed molecule
    * does not meet the requirements),
    * <code>getRemark</code> can return a <code>String</code> with the reason.
    * The <code>null</code> return value means no such message
    * (the <code>String</code> value also can be empty).
    *
    * @return a remark about the execution of the plugin <code>null</code> means no remark
    * @see #getErrorMessage()
    */
    public String getRemark() {
        // The remark appears only when no structure was produced. The canonic modes never trigger
        // it, since their count is 1.
        return (getStructureCount()==0 ? WARNING : null);
    }

    /**
    * Returns an error messages about the success of the batch calculations.
    * If the return value is not <code>null</code>, the it can be displayed.
    * For example it may happen if the molecule contains R-groups which is not
    * allowed.
    *
    * @return a remark about the execution of the plugin <code>null</code> means no remark
    * @see #getRemark()
    */
    public String getErrorMessage() {
        // An empty string, never null, is returned when there is no critical error.
        return criticalError ? "Inconsistent molecular structure." : "";
    }
    
    /**
     * Standardizes the <code>Molecule</code> <I>mol</I>. It aromatizes the
     * molecule and calls the
     * {@link #standardizeIonicGroups standardizeIonicGroups} function.
     *
     * @param mol the molecule to be standardized
     */
    public void standardize(Molecule mol) {
        // Aromatization runs before ionic-group standardization.
        mol.aromatize(2);
        standardizeIonicGroups(mol);
    }    
    
}
