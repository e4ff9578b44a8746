package beldetia.marvin.calculations;

import beldetia.marvin.common.swing.MDialogProgressMonitor;
import beldetia.marvin.modules.GraphInvariants;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.BitPattern;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Generates tetrahedral and stereo double bond isomers. Reactions and
 * molecules with R-groups are not handled, and multifragment molecules
 * are not handled as a whole.
 * <p/>
 * <p>Available paramaters</p>
 * <ul>
 * <li><code>type</code>: result type;
 * valid values: <code>structure, structures or count</code>
 * <li><code>stereoisomerism</code>:
 * <p>
 * type of the stereoisomerism to be generated;
 * valid values: <code>tetrahedral, doublebond or both</code>;
 * default value: <code>both</code></p>
 * <li><code>maxstereoisomers</code>
 * <p>
 * restricts the number of stereoisomers to be generated;
 * the rest (if any) are omitted;
 * valid values: any positive number; default value: 2048</p>
 * <li><code>generateall</code>:
 * <p>
 * produce all stereoisomers for the input structures;
 * if true, ignores any maxstereoisomers value;
 * valid values: true or false; default value: false</p>
 * <li><code>verify3d</code>:
 * <p>
 * check stereoisomers in 3D and drop those for which 3D cleaning fails;
 * valid values: true or false; default value: false</p>
 * <li><code>in3d</code>:
 * <p>
 * if true, the stereoisomers are returned with 3D coordinates
 * (only those for which 3D cleaning succeeds); default value: false</p>
 * </ul>
 */
public class StereoisomerPlugin extends CalculatorPlugin {

    private String warningmsg = "";
    private static String[] TYPE_RANGE = { "structure", "structures", "count" };
    private Object[] types = { "structure" };

    public static final int TETRAHEDRAL = 1;
    public static final int DOUBLE_BOND = 2;
    public static final int BOTH = 3;

    private Molecule mol = null;
    private Molecule[] stereoisomers = null;
    private int maxNumberOfStereoisomers = -1;
    private int stereoisomerCount = 0;
    private boolean check3DStereo = false;
    private boolean in3D = false;
    private int stereoisomerism;
    private MProgressMonitor pm = null;
    private int progressValue = 0;
    private int maxProgressValue;

    /**
     * Accepts only this one exact key string; any other value, including null, fails validation.
     */
    public boolean validate(String license) {
        return "abS2j34T".equals(license);
    }

    public boolean handlesMultiFragmentMolecules() {
        return false;
    }

    public void setProgressMonitor(MProgressMonitor pmon) {
        pm = pmon;
    }

    /**
     * Parameters not given keep their defaults, except that the isomer cap is reset on every call.
     */
    public void setParameters(Properties params) throws PluginException {
        /* types */
        String chtypes = params.getProperty("type");
        if (chtypes != null) {
            // The type value is a comma-separated list, and each entry is checked against
            // TYPE_RANGE before it is stored.
            StringTokenizer st = new StringTokenizer(chtypes, ",");
            types = new Object[st.countTokens()];
            int i = 0;
            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                checkType(token, TYPE_RANGE);
                types[i++] = token;
            }
        }

        /* stereoisomerism */
        String stereoisomerismType = params.getProperty("stereoisomerism", "both");
        // An unrecognised stereoisomerism value is ignored and leaves the previously set type
        // unchanged.
        if (stereoisomerismType.equalsIgnoreCase("tetrahedral")) {
            setStereoisomerismType(TETRAHEDRAL);
        } else if (stereoisomerismType.equalsIgnoreCase("doublebond")) {
            setStereoisomerismType(DOUBLE_BOND);
        } else if (stereoisomerismType.equalsIgnoreCase("both")) {
            setStereoisomerismType(BOTH);
        }
        /* max stereoisomers number */
        maxNumberOfStereoisomers = "true".equalsIgnoreCase(params.getProperty("generateall")) ? -1 : Integer.valueOf(params.getProperty("maxstereoisomers", "2048")).intValue();

        /* check in3d */
        check3DStereo = "true".equalsIgnoreCase(params.getProperty("verify3d"));
        in3D = "true".equalsIgnoreCase(params.getProperty("in3d"));
    }

    @Override
    public void checkMolecule(Molecule mol) throws PluginException {
        super.checkMolecule(mol);
        if (mol.isReaction()) {
            throw new PluginException("Calculation result is not defined for reactions.");
        }
        if (isRgrouped(mol)) {
            throw new PluginException("Calculation result is not defined for molecules with R-groups.");
        }
    }

    protected void setInputMolecule(Molecule mol) throws PluginException {
        this.mol = mol;
    }

    /**
     * Tries every combination of parities on the input's parity centers and keeps one molecule per
     * distinct unique SMILES. Duplicate patterns, such as meso forms, are dropped.
     */
    private Molecule[] calculateTetrahedralStereoisomers(Molecule mol) throws PluginException {
        ArrayList tetrahedralStereoisomersList = new ArrayList();
        int atomCount = mol.getAtomCount();
        int[] parityCenters = new int[atomCount];
        int[] atomParities = new int[atomCount];
        for (int i = 0; i < atomParities.length; i++) {
            atomParities[i] = 0;
        }
        int parityCount = 0;

        int tetrahedralStereoisomerCount = 0;
        String smiles = null;
        HashSet smilesSet = new HashSet();
        // The parity centers are read from this 2D-cleaned copy, not from the input as given.
        Molecule prevTetrahedralStereoisomer = mol.cloneMolecule();
        prevTetrahedralStereoisomer.clean(2, null);

        Molecule tetrahedralStereoisomer = prevTetrahedralStereoisomer.cloneMolecule();

        /* store indices of parity centers */
        for (int atomIdx = 0; atomIdx < atomCount; atomIdx++) {
            if (tetrahedralStereoisomer.getParity(atomIdx) != 0) {
                parityCenters[parityCount++] = atomIdx;
            }
        }

        // There is one candidate pattern per combination, e.g. 3 centers give 8 patterns. Java
        // narrows a double above Integer.MAX_VALUE to Integer.MAX_VALUE.
        int maxTetrahedralStereoisomerCount = (int) Math.pow(2, parityCount);
        BitPattern bitp = new BitPattern(parityCount);
        BitPattern diffbitp = new BitPattern(parityCount);
        // All bits start set so the first pass assigns a parity to every center.
        for (int i = 0; i < parityCount; i++) {
            diffbitp.set(i);
        }

        Molecule[] tempTetrahedralStereoisomers;
        try {
            // The loop stops when all patterns are tried, when the shared isomer count reaches the
            // cap, or when the progress monitor is cancelled.
            for (int tetrahedralStereoisomerIdx = 0; tetrahedralStereoisomerIdx < maxTetrahedralStereoisomerCount &&
                                                         (maxNumberOfStereoisomers == -1 || stereoisomerCount < maxNumberOfStereoisomers) &&
                                                     controlProgress(); tetrahedralStereoisomerIdx++) {
                tetrahedralStereoisomer = prevTetrahedralStereoisomer.cloneMolecule();
                /* set parity only for those centers that differ from the previous pattern */
                for (int parityCenter = 0; parityCenter < parityCount; parityCenter++) {
                    if (diffbitp.get(parityCenter)) {
                        if (bitp.get(parityCenter)) {
                            // A set bit gives 16 and a clear bit gives 32.
                            atomParities[parityCenters[parityCenter]] = 16;
                        } else {
                            atomParities[parityCenters[parityCenter]] = 32;
                        }

                    }
                }
                tetrahedralStereoisomer.setParity(atomParities, true);

                // Cloned after setParity so the next pattern starts from this one.
                prevTetrahedralStereoisomer = tetrahedralStereoisomer.cloneMolecule();

                smiles = tetrahedralStereoisomer.toFormat("smiles:u");
                smilesSet.add(smiles);

                // The set grows only for a new SMILES, so this counter always equals the set size.
                if (smilesSet.size() > tetrahedralStereoisomerCount) {
                    tetrahedralStereoisomerCount++;
                    stereoisomerCount++;
                    tetrahedralStereoisomer.clearCachedInfo(0);
                    tetrahedralStereoisomersList.add(tetrahedralStereoisomer);
                }

                /* diffbitp marks the places where the current and the incremented bitp differ,
                 * i.e. the centers whose parity has to be changed in the next step */
                diffbitp = (BitPattern) bitp.clone();
                bitp.next();
                diffbitp.xor(bitp);

            }
            tempTetrahedralStereoisomers = new Molecule[tetrahedralStereoisomerCount];
            tetrahedralStereoisomersList.toArray(tempTetrahedralStereoisomers);
        } catch (OutOfMemoryError er) {
            tetrahedralStereoisomersList = null;
            tempTetrahedralStereoisomers = null;
            endProgress();
            throw new PluginException("Out of memory. Allocate more memory to JVM or lower the maximum " + "number of stereoisomers to be generated.\n");
        }

        return tempTetrahedralStereoisomers;

    }

    /**
     * Generates the stereo double bond isomers. Double bonds in rings
     * smaller than 8 are not considered.
     */
    private Molecule[] calculateDoubleBondStereoisomers(Molecule mol) throws PluginException {
        ArrayList ctIsomersList = new ArrayList();
        int bondCount = mol.getBondCount();
        int ctBondCount = 0;
        /* indexes of the bonds that can be cis/trans */
        int[] ctBondIndexes = new int[bondCount];
        int ctIsomerCount = 0;
        String smiles = null;
        HashSet smilesSet = new HashSet();
        Molecule prevCTIsomer = mol.cloneMolecule();

        Molecule ctIsomer = prevCTIsomer.cloneMolecule();
        // Only this working copy is set to dimension 0. Ring sizes and CT atoms are read from it.
        ctIsomer.setDim(0);

        /* smallest ring size for each atom (0 if not in ring) */
        int[] smallestRingSize = GraphInvariants.generateSmallestRingToIdx(ctIsomer);

        for (int bondIdx = 0; bondIdx < bondCount; bondIdx++) {
            MolBond molBond = ctIsomer.getBond(bondIdx);
            int atom1Idx = ctIsomer.indexOf(molBond.getAtom1());
            int atom2Idx = ctIsomer.indexOf(molBond.getAtom2());
            // A bond qualifies if it can be cis/trans and either end is outside every ring, or
            // both ends' smallest rings have at least 8 atoms. A cyclohexene ring bond is
            // excluded, but its exocyclic bonds can still count.
            if (ctIsomer.canBeCT(atom1Idx, atom2Idx) && (smallestRingSize[atom1Idx] == 0 || smallestRingSize[atom2Idx] == 0 ||
                                                         (smallestRingSize[atom1Idx] >= 8 && smallestRingSize[atom2Idx] >= 8))) {
                ctBondIndexes[ctBondCount++] = bondIdx;
            }
        }

        int maxCTIsomerCount = (int) Math.pow(2, ctBondCount);
        BitPattern bitp = new BitPattern(ctBondCount);
        BitPattern diffbitp = new BitPattern(ctBondCount);
        for (int i = 0; i < ctBondCount; i++) {
            diffbitp.set(i);
        }

        Molecule[] tempCTIsomers;

        try {
            for (int ctIsomerIdx = 0; ctIsomerIdx < maxCTIsomerCount &&
                                          (maxNumberOfStereoisomers == -1 || stereoisomerCount < maxNumberOfStereoisomers) &&
                                      controlProgress(); ctIsomerIdx++) {
                /* set stereo2Flags only for those bonds that differ from the previous pattern */
                for (int ctBondIdx = 0; ctBondIdx < ctBondCount; ctBondIdx++) {

                    // CT atoms are fetched from the current working copy on each pass because
                    // ctIsomer is replaced after every accepted isomer.
                    MolAtom ctAtom1 = ctIsomer.getBond(ctBondIndexes[ctBondIdx]).getCTAtom1();
                    MolAtom ctAtom4 = ctIsomer.getBond(ctBondIndexes[ctBondIdx]).getCTAtom4();

                    if (diffbitp.get(ctBondIdx)) {
                        // A set bit gives flag 64 and a clear bit gives 32.
                        if (bitp.get(ctBondIdx)) {
                            (ctIsomer.getBond(ctBondIndexes[ctBondIdx])).setStereo2Flags(ctAtom1, ctAtom4, 64);
                        } else {
                            (ctIsomer.getBond(ctBondIndexes[ctBondIdx])).setStereo2Flags(ctAtom1, ctAtom4, 32);
                        }
                    }
                }
                prevCTIsomer = ctIsomer.cloneMolecule();

                // Unique SMILES is the identity key, so patterns that give the same structure are
                // stored once.
                smiles = ctIsomer.toFormat("smiles:u");
                smilesSet.add(smiles);

                /*smilesSet has Set properties, so if a smiles is added AGAIN, its size
                 *remains the same. Only new smiles count */
                if (smilesSet.size() > ctIsomerCount) {
                    ctIsomerCount++;
                    stereoisomerCount++;

                    // Only accepted isomers get 2D cleaning. Then the working copy is replaced so
                    // the stored molecule is not changed by later patterns.
                    ctIsomer.clean(2, null);
                    ctIsomer.clearCachedInfo(0);
                    ctIsomersList.add(ctIsomer);
                    ctIsomer = prevCTIsomer.cloneMolecule();

                }

                diffbitp = (BitPattern) bitp.clone();
                bitp.next();
                diffbitp.xor(bitp);

            }

            tempCTIsomers = new Molecule[ctIsomerCount];
            ctIsomersList.toArray(tempCTIsomers);

        } catch (OutOfMemoryError er) {
            ctIsomersList = null;
            tempCTIsomers = null;
            endProgress();
            throw new PluginException("Out of memory. Allocate more memory to JVM or lower the maximum " + "number of stereoisomers to be generated.\n");
        }

        return tempCTIsomers;
    }

    /**
     * Generates the stereo double bond isomers and, for each of them,
     * the tetrahedral stereoisomers.
     */
    private Molecule[] calculateBothStereoisomers(Molecule mol) throws PluginException {
        Molecule[] doubleBondStereoisomers = calculateDoubleBondStereoisomers(mol);
        Molecule[] tetrahedralStereoisomers = null;
        // Resetting the count makes the cap limit only the tetrahedral stage's total, summed over
        // all double-bond isomers. The double-bond stage was already limited by the same cap.
        stereoisomerCount = 0;
        ArrayList molsList = new ArrayList();
        for (int doublebIdx = 0; doublebIdx < doubleBondStereoisomers.length; doublebIdx++) {
            // Each double-bond isomer is expanded separately. The counter is shared, so later
            // isomers get fewer slots once the cap is near.
            tetrahedralStereoisomers = calculateTetrahedralStereoisomers(doubleBondStereoisomers[doublebIdx]);
            for (int tetraIdx = 0; tetraIdx < tetrahedralStereoisomers.length; tetraIdx++) {
                molsList.add(tetrahedralStereoisomers[tetraIdx]);
            }
        }

        Molecule[] rmols = new Molecule[molsList.size()];
        molsList.toArray(rmols);
        return rmols;
    }

    private Molecule[] check3DStructures(Molecule[] mols, boolean in3D) throws PluginException {

        int n = mols.length;
        ArrayList molsList = new ArrayList();
        Molecule molClone = null;
        boolean canceled;
        // With more than one molecule and an existing monitor, the monitor is replaced by a dialog
        // for this stage.
        if (n > 1 && pm != null) {
            // force dialog-based progress monitor
            pm = new MDialogProgressMonitor(null, "Checking 3D structures...", 2);
            pm.initProgressMonitor(String.valueOf(n) + " molecules to check", 0, n);
        }
        try {
            canceled = false;
            for (int i = 0; i < n && !canceled; i++) {
                molClone = mols[i].cloneMolecule();
                if (pm != null) {
                    pm.setProgressValue(i);
                    if (pm.isCanceled()) {
                        canceled = true;
                    }
                }

                /* 3D cleaning; a failure is marked in the "Energy" property */
                canceled = !molClone.clean(3, "S{fine}E", pm != null ? pm.getChild() : null);
                // A molecule is dropped only when the cleaned clone's Energy property is
                // CLEAN3D_FAILED. The in3D flag chooses between the cleaned clone and the
                // original.
                if (!molClone.getProperty("Energy").equals("CLEAN3D_FAILED")) {
                    if (in3D) {
                        molsList.add(molClone);
                    } else {
                        molsList.add(mols[i]);
                    }
                }
            }
        } finally {
            if (pm != null) {
                // Runs even if cleaning throws, so the bar always finishes at n.
                pm.setProgressValue(n);
            }
        }

        Molecule[] rmols = new Molecule[molsList.size()];
        molsList.toArray(rmols);
        return rmols;
    }

    /**
     * A dialog is created only if a monitor was already set. maxProgressValue is updated only
     * then.
     */
    private void initProgressMonitor(int n) {
        if (pm != null) {
            pm = new MDialogProgressMonitor(null, "Stereoisomers");

            maxProgressValue = n;
            pm.initProgressMonitor("Generating stereoisomers...", 0, n);
        }
    }

    /**
     * Returning false on cancel ends the generation loops. Progress advances once per pattern
     * tried, including duplicates.
     */
    private boolean controlProgress() {
        if (pm != null) {
            if (pm.isCanceled()) {
                return false;
            }
            pm.setProgressValue(progressValue++);
        }
        return true;
    }

    /**
     * This also resets the counter, so a later run starts at zero.
     */
    private boolean endProgress() {
        if (pm != null) {
            pm.setProgressValue(maxProgressValue);
        }
        progressValue = 0;
        return true;
    }

    private void resetProgressValue() {
        progressValue = 0;
    }

    /**
     * This reads the input molecule, not the generated isomers.
     */
    public boolean isChiralCenter(int atomIdx) {
        return mol.getParity(atomIdx) != 0;
    }

    public int chiralCenterCount() {
        int p = 0;
        for (int i = 0; i < mol.getAtomCount(); i++) {
            if (mol.getParity(i) != 0) {
                p++;
            }
        }
        return p;
    }

    /**
     * Counts bonds that canBeCT with the current molecule.
     *
     * @return number of canBeCT bonds
     */
    private int canBeCTDoubleBondCount() {
        int count = 0;
        /* smallest ring size for each atom (0 if not in ring) */
        int[] smallestRingSize = GraphInvariants.generateSmallestRingToIdx(mol);
        for (int bondIdx = 0; bondIdx < mol.getBondCount(); bondIdx++) {

            MolBond molBond = mol.getBond(bondIdx);
            int atom1Idx = mol.indexOf(molBond.getAtom1());
            int atom2Idx = mol.indexOf(molBond.getAtom2());
            if (mol.canBeCT(atom1Idx, atom2Idx) && (smallestRingSize[atom1Idx] == 0 || smallestRingSize[atom2Idx] == 0 ||
                                                    (smallestRingSize[atom1Idx] >= 8 && smallestRingSize[atom2Idx] >= 8))) {
                count++;
            }
        }
        return count;
    }

    public void setMaxNumberOfStereoisomers(int max) {
        this.maxNumberOfStereoisomers = max;
    }

    public void setStereoisomerismType(int type) {
        this.stereoisomerism = type;
    }

    public void setCheck3DStereo(boolean check) {
        this.check3DStereo = check;
    }

    public void setIn3D(boolean value) {
        this.in3D = value;
    }

    int getStructureCount() {
        return getStereoisomerCount();
    }

    /**
     * stereoisomers stays null until run() has assigned it.
     */
    public int getStereoisomerCount() {
        return stereoisomers.length;
    }

    Molecule getStructure(int index) {
        return getStereoisomer(index);
    }

    public Molecule getStereoisomer(int index) {
        return stereoisomers[index];
    }

    Molecule[] getStructures() {
        return getStereoisomers();
    }

    public Molecule[] getStereoisomers() {
        return stereoisomers;
    }

    /*
     * Generates the stereoisomers of the selected type and
     * checks them in 3D if requested.
     */

    public boolean run() throws PluginException {
        checkLicense();

        resetProgressValue();
        stereoisomerCount = 0;

        if (stereoisomerism == DOUBLE_BOND) {
            // The progress maximum is min(cap, 2^bonds), e.g. 12 bonds give 4096 patterns, which a
            // cap of 2048 limits to 2048.
            int maxPredictedStereoisomers = (int) Math.pow(2, canBeCTDoubleBondCount());
            int maxProgress = (maxNumberOfStereoisomers != -1 && maxPredictedStereoisomers >= maxNumberOfStereoisomers) ? maxNumberOfStereoisomers : maxPredictedStereoisomers;
            initProgressMonitor(maxProgress);

            stereoisomers = calculateDoubleBondStereoisomers(mol);
            endProgress();
        } else if (stereoisomerism == TETRAHEDRAL) {
            int maxPredictedStereoisomers = (int) Math.pow(2, chiralCenterCount());
            int maxProgress = (maxNumberOfStereoisomers != -1 && maxPredictedStereoisomers >= maxNumberOfStereoisomers) ? maxNumberOfStereoisomers : maxPredictedStereoisomers;
            initProgressMonitor(maxProgress);

            stereoisomers = calculateTetrahedralStereoisomers(mol);
            endProgress();
        } else if (stereoisomerism == BOTH) {
            // The product of both pattern counts, e.g. 2 bonds and 3 centers give 4 * 8 = 32.
            int maxPredictedStereoisomers = (int) (Math.pow(2, canBeCTDoubleBondCount()) * Math.pow(2, chiralCenterCount()));
            int maxProgress = (maxNumberOfStereoisomers != -1 && maxPredictedStereoisomers >= maxNumberOfStereoisomers) ? maxNumberOfStereoisomers : maxPredictedStereoisomers;
            initProgressMonitor(maxProgress);

            stereoisomers = calculateBothStereoisomers(mol);
            endProgress();
        }

        // Requesting in3d alone also runs the 3D check, so failing isomers are dropped either way.
        if (check3DStereo || in3D) {
            stereoisomers = check3DStructures(stereoisomers, in3D);
        }
        return true;
    }

    /********************************************************************
     * Methods for the plugin(CalculatorPlugin) processing
     * to get the results.
     */

    /**
     * Returns the type of results.
     *
     * @return the type of results
     */
    public Object[] getResultTypes() {
        return types;
    }

    /**
     * Returns the string representation of a type.
     *
     * @param type the type of results
     * @return the answer
     */
    public String getTypeString(Object type) {
        String typestr = type.toString().toLowerCase();
        if (typestr.equals("structure")) {
            return "Stereoisomer";
        } else if (typestr.equals("structures")) {
            return "Stereoisomers";
        } else if (typestr.equals("count")) {
            return "Stereoisomer count";
        }
        return type.toString();
    }

    /**
     * Returns the domain of the result.
     *
     * @return the domain ID
     */
    public int getResultDomain(Object type) {
        return 2;
    }

    /**
     * Returns the number of results of the given type.
     *
     * @param type the type of results
     * @return the number
     */
    public int getResultCount(Object type) {
        String typestr = type.toString();
        // "structure" gives one result per isomer. Every other type is a single result.
        return typestr.equalsIgnoreCase("structure") ? getStereoisomerCount() : 1;
    }

    /**
     * Returns a result based on IDs.
     *
     * @param type  the type of results
     * @param index an index of processing partial result
     * @return the answer
     */
    public Object getResult(Object type, int index) throws PluginException {
        String typestr = type.toString();
        if (typestr.equalsIgnoreCase("structure")) {
            return getStructure(index);
        } else if (typestr.equalsIgnoreCase("structures")) {
            return getStructures();
        } else if (typestr.equalsIgnoreCase("count")) {
            return new Integer(getStructureCount());
        }
        throw new PluginException("Unknown type: " + type);
    }

    /**
     * Returns the string representation of a result.
     *
     * @param result the result object
     * @return the answer
     */
    public String getResultAsString(Object type, int index, Object result) throws PluginException {
        if (result instanceof Molecule) {
            // Each molecule is written as SDF with the "-a" option. An array is concatenated in
            // order.
            return ((Molecule) result).toFormat("sdf:-a");
        } else if (result instanceof Molecule[]) {
            Molecule[] mols = (Molecule[]) result;
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < mols.length; i++) {
                buffer.append(mols[i].toFormat("sdf:-a"));
            }
            return new String(buffer);
        } else if (result instanceof Integer) {
            return result.toString();
        }
        throw new PluginException("Result should be a molecule or integer object\n" + "instead of: " + result);
    }

    /**
     * Returns the warning message if no stereoisomers were generated,
     * an empty string otherwise.
     */
    public String getWarningMessage() {
        if (getStereoisomerCount() == 0) {
            return warningmsg;
        } else {
            return "";
        }
    }

    public void standardize(Molecule mol) {
    }
}
