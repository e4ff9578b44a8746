package beldetia.marvin.calculations;

import beldetia.calculations.HBondViewer;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.Molecule;

import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Conformer calculation plugin
 * runs on a molecule and gives 1 or more structures
 * uses the CLEAN3D "3D optimization" code
 *
 * <p>
 * The Following output types can be specified:
 *
 * <pre> <strong>type</strong> := structures | structure | count | hasvalidconformer
 * structures:        molecule
 * structure:         molecule
 * count:             integer
 * hasvalidconformer: boolean
 * </pre>
 *
 * If <code>structures</code> or <code>structure</code> type specified,
 * the <code>getLowestEnergyConformer</code> or <code>getConformers</code>
 * method or the <code>getResult</code> method can be used for retrieving
 * the result structure.
 *
 * If <code>count</code> specified, the <code>getConformerCount</code>
 * method or the <code>getResult</code> method can be
 * used for retrieving the result integer.
 *
 * If <code>hasvalidconformer</code> is specified, the <code>hasValidConformer</code>
 * or the <code>getResult</code> method can be used for retrieving the
 * result boolean value.
 *
 *
 * @see ConformerPluginDisplay
 *
 * @mt.modules
 *  group name="calc_3dplugin" type="java" applet="beldetia.marvin.applet.JMForConformerPlugin"
 *  group name="plugin"
 *  class name="beldetia.marvin.calculations.ConformerPlugin" provides="calc_template"
 *  end group
 *  class name="beldetia.marvin.calculations.ConformerPluginDisplay" provides="calcdisplay_conformer"
 *  class name="beldetia.marvin.calculations.ConformerPluginOutput" provides="export_conformer"
 *  end group
 */
public class ConformerPlugin extends CalculatorPlugin {
    
    /**
     * Calculation modes. run() picks one from calcType, and only CONFORMERS and LECONFORMER fill
     * the conformers array.
     */
    private static final int CONFORMERS = 0;
    private static final int LECONFORMER = 1;
    private static final int HAS_VALID_CONFORMER = 2;
    
    /**
     * Loose optimization 
     */
    public static final int OPTIMIZATION_VERY_LOOSE = 0;
    /**
     * Normal optimization 
     */
    public static final int OPTIMIZATION_NORMAL = 1;
    /**
     * Strict optimization 
     */
    public static final int OPTIMIZATION_STRICT = 2;
    /**
     * Very strict optimization 
     */
    public static final int OPTIMIZATION_VERY_STRICT = 3;

    
    int calcType = CONFORMERS;
    
    /**
     * Static, so all instances share this text. getWarningMessage shows it only while the
     * conformer count is zero.
     */
    private static String warningmsg = "";
    
    private static String[] TYPE_RANGE =
            { "structure", "structures", "count", "hasvalidconformer" };
    
    /**
     * Holds the raw type tokens. The output handler looks only at the first entry.
     */
    private Object[] types = {"structures"};
    
    private Molecule mol = null;
    private Molecule leconformer = null;
    private Molecule[] conformers = null;
    private int count = 0;
    private String prehydrogenize = "";
    private String hyperfine = "";
    /**
     * The engine settings are kept as strings because they are pasted directly into the Clean3D
     * option string.
     */
    private String maxNumberOfConformers = "100"; 
    private String timelimit = "900";
    private String optlimit = "1";
    private String diversity = "0.1";
    private double conformerEnergy = Double.NEGATIVE_INFINITY;
    private boolean existValidConformer;
    
    private MProgressMonitor progressMonitor = null;
    
    
    /**
     * Created once per plugin and reused for every conformer in calculateHBonds.
     */
    private HBondViewer hbondViewer = null;
    private boolean hbondCalculationSelected = false;
    /**
     * Filled by calculateHBonds with one entry per conformer. An entry of hbondDAAtomIndexes stays
     * null where its count is zero.
     */
    private int[] numberOfHBonds = null;
    private int[][][] hbondDAAtomIndexes = null;
    private boolean molHasHBonds = false;
    
    public ConformerPlugin() {
        hbondViewer = new HBondViewer();
    }
    
    /**
     * Validates the licence key of ConformerPlugin
     * 
     * 
     * @param license license
     * @return true if the license key is valid
     */
    @Override
    public boolean validate(final String license) {
        return "LICENSE_KEY".equals(license);
    }
    
    /**
     * Is set to false, because Marvin calculates conformers only for
     * single structures
     * 
     */
    @Override
    public boolean handlesMultiFragmentMolecules() {
        return false;
    }
    
    /**
     * Sets the MProgressMonitor of the calculation
     */
    public void setProgressMonitor(final MProgressMonitor pmon) {
        this.progressMonitor = pmon;
    }
    
    
    
    /**
     * Sets plugin specific parameters if any
     * 
     * 
     * 
     * @throws PluginException
     *
     * @param params The plugin parameters.
     * <pre>Supported parameter keywords:
     *   <strong>type</strong> 
     *      structure | structures | count | hasvalidconformer
     *      Default: structures
     *   <strong>hyperfine</strong> 
     *      true | false
     *      Default: false
     *   <strong>optimization</strong>
     *      Optimization level:
     *      <ul>
     *      <li>0 - very loose</li>
     *      <li>1 - normal</li>
     *      <li>2 - strict</li>
     *      <li>3 - very strict</li>
     *      </ul>
     *      Default: 1 (normal)
     *   <strong>timelimit</strong>
     *      Default: 900 (seconds)
     *   <strong>diversity</strong>
     *      Default: 0.1
     *   <strong>maxconformers</strong>
     *      Default: 100
     *   
     *   <strong>hbonds</strong>  true | false
     *      If the calculates Conformer has H-bonds it will be eligible to show the HydrogenBondes above the conformer
     *      Default: false
     *   <strong>prehydrogenize</strong>  true | false
     *      Default: false
     * </pre>
     */
    @Override
    public void setParameters(final Properties params) throws PluginException {
        // Reset first so that a mode from an earlier call does not survive. Only the type and
        // leconformercalculation keys can change it again.
        calcType = CONFORMERS;
        String chtypes = params.getProperty("type");
        if (chtypes != null) {
            StringTokenizer st = new StringTokenizer(chtypes, ",");
            // When "type" is absent, types keeps its current value, which is "structures" at
            // first.
            types = new Object[st.countTokens()];
            int i = 0;
            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                checkType(token, TYPE_RANGE);
                types[i++] = token;
                // Any hasvalidconformer token switches the mode, whatever else is listed.
                if (token.equalsIgnoreCase("hasvalidconformer")) {
                    calcType = HAS_VALID_CONFORMER;
                }
            }
        }
        
        optlimit = params.getProperty("optimization", "1"); // normal by default
        maxNumberOfConformers = params.getProperty("maxconformers", "100");
        timelimit = params.getProperty("timelimit", "900");
        diversity = params.getProperty("diversity", "0.1");
        
        this.setHyperfine("true".equalsIgnoreCase(
                params.getProperty("hyperfine", "")));
        
        // This runs after the type loop, so a true value overrides hasvalidconformer and selects
        // the lowest-energy mode.
        this.setLowestEnergyConformerCalculation("true".equalsIgnoreCase(
                params.getProperty("leconformercalculation")));
        
        this.hbondCalculationSelected = "true".equalsIgnoreCase(
                params.getProperty("hbonds"));
        // The fallback value is not "true", so a missing key turns prehydrogenization off.
        this.setPrehydrogenize("true".equalsIgnoreCase(
                params.getProperty("prehydrogenize", "[prehydrogenize]")));
    }
    
    /**
     * Checks if the passed molecule is valid
     * 
     * 
     * @throws PluginException
     *
     * @param mol The molecule.
     */
    @Override
    public void checkMolecule(final Molecule mol) throws PluginException {
        // Base checks run first. Reactions and R-group structures are then rejected because no
        // conformer result is defined for them.
        super.checkMolecule(mol);
        if (mol.isReaction()) {
            throw new PluginException(
                "Calculation result is not defined for reactions.");
        }
        if (isRgrouped(mol)) {
            throw new PluginException("Calculation result is not defined " +
                    "for molecules with R-groups.");
        }
    }
    
    
    /**
     * Sets the molecule to be processed
     * 
     * 
     * @throws PluginException
     *
     * @param mol The molecule.
     */
    @Override
    protected void setInputMolecule(final Molecule mol) throws PluginException {
        this.mol = mol;
    }
    
    
    /**
     * Performs the calculation
     * 
     * 
     * @throws PluginException
     *
     *
     */
    @Override
    public boolean run() throws PluginException {
        // Nothing is calculated without a valid license.
        checkLicense();
        if (calcType == CONFORMERS) {
            if (!calculateConformers(mol)) {
                return false;
            }
        } else if (calcType == LECONFORMER) {
            if (!calculateLowestEnergyConformer(mol)) {
                return false;
            }
        } else if (calcType == HAS_VALID_CONFORMER) {
            this.existValidConformer = calculateHasValidConformer(mol);
        }
        
        // Failed runs return before this point. In the has-valid-conformer mode this run does not
        // fill conformers, so H-bonds are searched only in generated structures.
        if (hbondCalculationSelected && this.conformers != null) {  
            molHasHBonds = calculateHBonds(this.conformers);
        }
        
        return true;
    }
    
    
    
    /**
     * Sets if the Conformerplugin have to calculate only the 
     * Lowest Energy Conformer
     * 
     * By setting this property true the plugin will set the
     * calculation type to LECONFORMER
     * 
     * @param le
     */
    public void setLowestEnergyConformerCalculation(final boolean le) {
        // This only switches the mode on. Passing false leaves calcType unchanged, and the next
        // setParameters call resets it.
        if (le) {
            this.calcType = LECONFORMER;
        }
    }
    
    
    /**
     * Sets the maximum number of conformers to be generated
     * 
     * @param n 
     */
    public void setMaxNumberOfConformers(final int n) {
        this.maxNumberOfConformers = Integer.toString(n);
    }
    
    
    /**
     * Sets the timelimit for calculation in seconds
     * 
     * @param sec 
     */
    public void setTimelimit(final int sec) {
        this.timelimit = Integer.toString(sec);
    }
    
    
    /**
     * Sets the diversity used by the calculation
     * Default diversity is 0.1
     * 
     * @param limit 
     */
    public void setDiversity(final double limit) {
        this.diversity = Double.toString(limit);
    }
    
    
    /**
     * Sets the optimization level used by the calculation
     * 
     * Optimization values are:
     * <ul>
     * <li>0 - <code>OPTIMIZATION_VERY_LOOSE</code></li>
     * <li>1 - <code>OPTIMIZATION_NORMAL</code></li>
     * <li>2 - <code>OPTIMIZATION_STRICT</code></li>
     * <li>3 - <code>OPTIMIZATION_VERY_STRICT</code></li>
     * </ul>
     * 
     * @param optimization 
     * @throws beldetia.marvin.plugin.PluginException 
     */
    public void setOptimization(final int optimization) 
            throws PluginException {
        // Same 0 to 3 range as the OPTIMIZATION_ constants.
        if (optimization >= 0 && optimization <= 3) {
            this.optlimit = Integer.toString(optimization);
        } else {
            throw new PluginException("Optimization value must be 0, 1, 2 " +
                    "or 3.");
        }
    }
    
    
    /**
     * Set Prehydrogenization to a given value
     * 
     * @param preH - whether to prehydrogenize
     */
    public void setPrehydrogenize(final boolean preH) {
        // The bracketed token is spliced verbatim into the Clean3D option string. An empty string
        // leaves the option out.
        if (preH) {
            this.prehydrogenize = "[prehydrogenize]";
        } else {
            this.prehydrogenize = "";
        }
    }
    
    
    
    /**
     * Sets the hyperfine option of the calculation
     * 
     * @param hyp
     */
    public void setHyperfine(final boolean hyp) {
        if (hyp) {
            this.hyperfine = "[hyperfine]";
        } else {
            this.hyperfine = "";
        }
    }
    
    /**
     * Has no effect
     * 
     * @param old
     */
    public void useOldAlgorithm(final boolean old) {
    }
    

    
    /**
     * Retrieves the conformers of the cleaned molecule through the Clean3D module
     */
    private Molecule[] calcConformersCallback(final Molecule m) 
            throws PluginException {
        try {
            // The module is loaded by name on every call. A SecurityException becomes a
            // PluginException without the original cause.
            CallbackIface module = (CallbackIface) 
                    MarvinModule.load("Clean3D", null);
            return (Molecule[]) module.callback("calcConformers", m);
        } catch (SecurityException sex) {
            throw new PluginException("Security exception.");
        }
    }
    
    
    /**
     * Calculates the conformers of the molecule - uses the 3d-engine
     */
    private boolean calculateConformers(final Molecule m) 
            throws PluginException {
        // Work on a clone so the input molecule keeps its coordinates.
        Molecule cm = m.cloneMoleculeWithDocument();
        // With the defaults the string reads
        // c3[ca]{100}{100}[timelimit]{900}L{1}[diversity]{0.1}E. Prehydrogenize and hyperfine add
        // their tokens right after c3, and the maximum count appears twice.
        String args = "c3" + this.prehydrogenize + this.hyperfine +
                "[ca]{" + maxNumberOfConformers + "}{" + maxNumberOfConformers+
                "}[timelimit]{" + this.timelimit + "}L{" + this.optlimit + "}" +
                "[diversity]{" + diversity +"}E"; 
        cm.clean(3, args, progressMonitor);
        // Clean3D reports abort and failure through the Energy property, not through an exception.
        String energyStr = cm.getProperty("Energy");
        if (energyStr.equals("CLEAN3D_ABORTED")) {
            warningmsg = "Timelimit exceeded or calculation aborted by " +
                    "user.";
            // A zero count makes getWarningMessage return the text set here.
            count = 0;
            return false;
        } else if (energyStr.equals("CLEAN3D_FAILED")) {
            warningmsg = "No valid conformer or structure generation " +
                    "failed.";
            count = 0;
            return false;
        }

        // The conformers are taken from the cleaned clone, not from the input.
        conformers = calcConformersCallback(cm);
        if (conformers != null) {
            count = conformers.length;
        }
        // Producing no conformers still counts as success; only the warning text is set.
        if (count == 0) {
            warningmsg = "No conformers.";
        }
        return true;
    }
    
    private boolean calculateLowestEnergyConformer(final Molecule m) 
            throws PluginException {
        // leconformer itself receives the optimized coordinates and is set back to null on
        // failure, so getLowestEnergyConformer then returns null.
        leconformer = m.cloneMoleculeWithDocument();
        // With the defaults this gives c3S{fine}L{1}[timelimit]{900}E. Diversity and the maximum
        // count are not used here.
        String args = "c3" + this.prehydrogenize + this.hyperfine +
                "S{fine}L{" + this.optlimit + "}[timelimit]{" + this.timelimit +
                "}E";
        leconformer.clean(3, args, progressMonitor);
        String energyStr = leconformer.getProperty("Energy");
        if (energyStr.equals("CLEAN3D_ABORTED")) {
            warningmsg = "Timelimit exceeded or calculation aborted by " +
                    "user.";
            leconformer = null;
            count = 0;
            return false;
        } else if (energyStr.equals("CLEAN3D_FAILED")) {
            warningmsg = "No valid conformer or structure generation " +
                    "failed.";
            leconformer = null;
            count = 0;
            return false;
        }
        // Exposed as a one-element conformers array so the structure, count and H-bond paths work
        // the same as in the conformers mode.
        count = 1;
        conformers = new Molecule[]{leconformer};
        
        return true;
    }
    
    /**
     * Calculates conformer valid or not - uses the 3d-engine
     */
    private boolean calculateHasValidConformer(final Molecule m)
            throws PluginException {
        // Asks for a single conformer without time limit, hyperfine or prehydrogenization tokens.
        // With no progress monitor, this check cannot be cancelled from a dialog.
        String args = "[ca]{1}{1}E";
        Molecule rndconformer = m.cloneMolecule();
        rndconformer.clean(3, args, null);
        String energyStr = rndconformer.getProperty("Energy");
        // Abort and failure both count as no valid conformer, and no warning text is set.
        if (energyStr.equals("CLEAN3D_ABORTED")) {
            return false;
        } else if (energyStr.equals("CLEAN3D_FAILED")) {
            return false;
        }
        return true;
    }
    
    /**
     * Returns whether the molecule has a valid conformer
     * 
     * @return true if valid conformer
     */
    public boolean hasValidConformer() throws PluginException {
        return this.existValidConformer;
    }
    
    /**
     * Returns the lowest energy conformer of the molecule
     * 
     * @return The lowest energy conformer or null if calculation failed.
     */
    public Molecule getLowestEnergyConformer() {
        return leconformer;
    }
    
    /**
     * Get the stored property value as Double
     * aka Lowest Energy Conformers Energy
     * @return 
     */
    public double getEnergy() {
        // Parses the Energy property written by Clean3D. leconformer is set only by a successful
        // lowest-energy run and is cleared when that run fails.
        return Double.parseDouble(this.leconformer.getProperty("Energy"));
    }
    
    /**
     * Get Conformer Energy property value as Double
     *  
     * @param index 
     * @return 
     */
    public double getEnergy(final int index) {
        // index follows the conformers array, from 0 to getConformerCount() minus 1.
        return Double.parseDouble(
                this.conformers[index].getProperty("Energy"));
    }
    
    
    
    
    /**
     * If the given molecules has H-Bond in them the function returns true
     * otherwise false
     * 
     * @param mols
     *            - any value not null
     * @return - true if there is at least one H-Bond otherwise false
     */
    private boolean calculateHBonds(final Molecule[] mols) {
        // Both tables are rebuilt on every call, sized to the given array.
        boolean foundHBond = false;
        this.numberOfHBonds = new int[mols.length];
        this.hbondDAAtomIndexes = new int[mols.length][][];
        this.hbondViewer.setTakeConformers(false);
        for (int i = 0; i < mols.length; i++) {
            this.hbondViewer.setMolecule(mols[i]);
            this.hbondViewer.calcDACouples();
            // A zero count from the viewer leaves this conformer with no H-bonds and a null index
            // table.
            if (this.hbondViewer.getConformerCount() == 0) {
                numberOfHBonds[i] = 0;
                continue;
            } else {
                foundHBond = true;
            }
        
            // Each molecule is passed in alone, and only the viewer's entry 0 is read for it.
            this.numberOfHBonds[i] = 
                    this.hbondViewer.getHBondCountOfConformer(0);
            
            this.hbondDAAtomIndexes[i] = new 
                    int[this.numberOfHBonds[i]][];
            for (int bi = 0; bi < this.numberOfHBonds[i]; bi++) {
                this.hbondDAAtomIndexes[i][bi] = new int[2];
                // Each pair is copied into a new int[2], so the stored values do not change with
                // the viewer's later state.
                this.hbondDAAtomIndexes[i][bi][0] =  
                        this.hbondViewer.getADCoupleOfConformer(0, bi)[0];
                this.hbondDAAtomIndexes[i][bi][1] =
                        this.hbondViewer.getADCoupleOfConformer(0, bi)[1];
            }
        }
        return foundHBond;
    }
    
    /**
     * Has conformer H-Bond in it at all

     * @param ci conformer index
     * @return 
     */
    boolean hasHBondsConformer(final int ci) {
        // Valid only after a run() with H-bond calculation on, since numberOfHBonds is null before
        // that.
        return this.numberOfHBonds[ci] != 0;
    }
    
    /**
     * Get Hbondnumber of the Conformer.
     *  
     * @param ci the conformer index
     * @return 
     */
    int getHBondCountOfConformer(final int ci) {
        return this.numberOfHBonds[ci];
    }
    

    /**
     * @param ci - conformer index
     * @param hbi - h bond index in the molecule
     * @return - int[2] with 0. index donator and 1. index acceptor  
     */
    int[] getHBondOfConformer(final int ci, final int hbi) {
        return this.hbondDAAtomIndexes[ci][hbi];
    }
    
    /**
     * set HBondCalculation on or off
     * @param hb 
     */
    void setHBondCalculation(final boolean hb) {
        this.hbondCalculationSelected = hb;
    }
    
    /**
     * Display properties accessor method
     * 
     * @return true if hbondCalculation is selected and there is at least one H-bond in the molecules
     */
    boolean getDisplayHBonds() {
        // Both conditions are needed because the flag may be on while no conformer has an H-bond.
        return this.hbondCalculationSelected && this.molHasHBonds;
    }

    
    /**
     * Retrieves the number of structres that falls within the Clean3D 
     * parameters.
     *
     * @return The number of structures.
     */
    public int getConformerCount() {
        // Same value as the count result: 1 in the lowest-energy mode and 0 after a failed run.
        return getStructureCount();
    }
    
    /**
     * provide access for the display plugin
     * package accesible
     */
    int getStructureCount() {
        return this.count;
    }
    
    /**
     * Retrieves the conformer specified by the index. If index is
     * out of bounds, an exception is thrown.
     *
     * @param index The index of the conformer.
     *
     * @return The conformer Molecule.
     */
    public Molecule getConformer(final int index) {
        Molecule structure = getStructure(index);
        // Clears the descriptor on the stored molecule itself, so later getStructure calls return
        // it without the property too.
        structure.setProperty("Clean3DConformersDescriptor", null);
        return structure;
    }
    
    /**
     * provide access for the display plugin
     * package accesible
     */
    Molecule getStructure(final int index) {
        return this.conformers[index];
    }
    
    /**
     * Retrieves the generated conformers.
     *
     * @return The array of conformers.
     */
    public Molecule[] getConformers() {
        Molecule[] structures = getStructures();
        for (int i = 0; i < structures.length; i++) {
            // The same in-place clearing for every conformer. getStructure, used where the
            // descriptor must be kept, leaves it untouched.
            structures[i].setProperty("Clean3DConformersDescriptor", null);
        }
        return structures;
    }
    
    /**
     * provide access for the display plugin
     * package accesible
     */
    Molecule[] getStructures() {
        return this.conformers;
    }
    
    /**
     * Returns the result types supported by the plugin. See the class
     * description for supported results.
     *
     * @return The supported result types.
     */
    @Override
    public Object[] getResultTypes() {
        return this.types;
    }
    
    /**
     * Retrieves the message accompagning the resulttype. Implemented
     * for UI.
     *
     *
     * @param type The result type.
     *
     * @return The message.
     */
    @Override
    public String getTypeString(final Object type) {
        // Matching ignores case, and unknown types fall back to their own text.
        String typestr = type.toString().toLowerCase();
        if (typestr.equals("structure")) {
            return "Conformer";
        } else if (typestr.equals("structures")) {
            return "Conformers";
        } else if (typestr.equals("count")) {
            return "Conformer count";
        } else if (typestr.equals("hasvalidconformer")) {
            return "Has valid conformer";
        }
        return type.toString();
    }
    
    /**
     * Returns the result domain of the specified type.
     *
     *
     * @return The result domain.
     */
    @Override
    public int getResultDomain(final Object type) {
        return 2;
    }
    
    /**
     * Retrieves the number of total result values. Should be overridden
     * in subclasses if the number of result values is greater than one.
     *
     *
     * @param type The result type. Can be ignored if the plugin
     * supports only one result type. Otherwise this or other
     * information should be available.
     *
     * @return The number of total result values.
     */
    @Override
    public int getResultCount(final Object type) {
        // The structure type has one result per conformer; every other type is a single value.
        String typestr = type.toString();
        return (typestr.equalsIgnoreCase("structure")) ?
            getConformerCount() : 1;
    }
    
    /**
     * Retrieves the result specified by the index. It returns null
     * only if the result type is unlimited. A limited type should
     * not return null!
     *
     * @param type The result type. Can be ignored if the plugin
     * supports only one result type.
     * @param index The index of the result. If the type is limited
     * (has concrete size), the index can be between 0 and the size
     * minus 1. For unlimited types the index is ignored.
     *
     * @return The specified result.
     *
     * @throws PluginException Result is not available: invalid index,
     * type, not calculated,...
     */
    @Override
    public Object getResult(final Object type, final int index)
            throws PluginException {
        String typestr = type.toString();
        if (typestr.equalsIgnoreCase("structure")) {
            // Returns the stored molecule with its descriptor property, unlike getConformer.
            return getStructure(index);
        } else if (typestr.equalsIgnoreCase("structures")) {
            return getStructures();
        } else if (typestr.equalsIgnoreCase("count")) {
            return new Integer(getStructureCount());
        } else if (typestr.equalsIgnoreCase("hasvalidconformer")) {
            return new Boolean(hasValidConformer());
        }
        throw new PluginException("Unknown type: " + type);
    }
    
    /**
     * Retrieves the result specified by the index as string. It returns
     * null only if the result type is unlimited. A limited type should
     * not return null! First parameter can be ignored if the plugin
     * supports only one result type.
     *
     * @param type The result type.
     * @param index The index of the result. If the type is limited
     * (has concrete size), the index can be between 0 and the size
     * minus 1. For unlimited types the index is ignored.
     * @param result The result.
     *
     * @return The specified result as string. Can be used as content
     * for clipboard.
     *
     * @throws PluginException Result is not available: invalid index,
     * type, not calculated,...
     */
    @Override
    public String getResultAsString(final Object type, final int index,
            final Object result) throws PluginException {
        if (result instanceof Molecule) {
            // Each molecule is written as an SDF record. The array case joins the records in
            // conformer order.
            return ((Molecule) result).toFormat("sdf:-a");
        } else if (result instanceof Molecule[]) {
            Molecule[] mols = (Molecule[]) result;
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < mols.length; i++) {
                buffer.append(mols[i].toFormat("sdf:-a"));
            }
            return new String(buffer);
        } else if (result instanceof Boolean) {
            return String.valueOf(((Boolean) result).booleanValue());
        } else if (result instanceof Integer) {
            return result.toString();
        }
        throw new PluginException(
                "Result should be a molecule, integer or boolean object\n" +
                "instead of: " + result);
    }
    
    /**
     * Retrieves the status message or warning message. Must be called
     * after run(). Message can be null or empty String.
     *
     * @return The status or warning message.
     */
    @Override
    public String getWarningMessage() {
        return getConformerCount() == 0 ? warningmsg : "";
    }
    
    
    
    /**
     * The body is empty, so no standardization happens here.
     */
    @Override
    public void standardize(final Molecule mol) { }
}
