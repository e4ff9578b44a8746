/*
 * Builds 3D coordinates and a set of conformers for a molecule by running a fuse command sequence.
 * An atom-atom step seeds a fragment, and each atom-fragment step places one more atom against the
 * fragment's conformers. The candidates are scored by Dreiding energy, stereo agreement and
 * ring-closure distance, then sorted and interleaved, optionally optimized, and merged back into
 * the fragment store. makeCoords2 handles empty and one-atom molecules itself and passes larger
 * ones to makeCoords2_0, which publishes coordinates and energies for the Multiconformer getters
 * only after its final checks pass. CleanParams carries the per-run conformer limits,
 * CleanPreferences grows them toward a ceiling, and DirectFragmentBuildCommand repeats runs along
 * that growth until one succeeds or is cancelled, then tries a fast fallback once.
 */
package beldetia.marvin.modelling.build;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.TextUtils;
import beldetia.marvin.modelling.debug.CleanDebug;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.diag.CleanCheck;
import beldetia.marvin.modelling.linalg.M;
import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.struc.Multiconformer;
import beldetia.marvin.modelling.struc.StereoCriteriaList;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modelling.struc.myMoleculeConstants;
import beldetia.marvin.modelling.util.ProgressMonitor;
import beldetia.marvin.modelling.util.SimpleCanceller;
import beldetia.marvin.modules.Clean3D;
import beldetia.marvin.modules.Opt3D;
import beldetia.marvin.modules.Optimization;
import beldetia.struc.Molecule;

/**
 * Implements Multiconformer by exposing the conformer set of its last successful run. The nested
 * classes supply the per-run limits (CleanParams), the policy for enlarging them
 * (CleanPreferences) and a build command that drives a private FuseBuilder through that policy.
 */
public class FuseBuilder implements Multiconformer{		//wrapper class to integrate FuseCommandSequence and FragmentStore

/**
 * Result codes returned by makeCoords2 and makeCoords2_0 and interpreted by
 * DirectFragmentBuildCommand. lastResult holds one of them, or 0 before the first run and while
 * makeCoords2 is in progress.
 */
public static final int MAKECOORDS_OK = 1;
public static final int MAKECOORDS_FAILED = 2;
public static final int MAKECOORDS_CANCELLED = 3;

    /**
     * The molecule being built. makeCoords2 branches on mol.a, and on success makeCoords2_0 copies
     * conformer 0 into mol.coord.
     */
    myMolecule mol = null;
    
    /**
     * Printer captured at construction. makeCoords2_0 does not use this field; it fetches its own
     * printer from CleanArgs on each call and may swap it for the tracer's printer while a step
     * runs.
     */
    debugPrintout  debug = null;
    
    int lastResult = 0;
    /**
     * lastCoords and lastEnergy change only on success paths: null for an empty molecule, one
     * zeroed entry for a single atom, and the FragmentStore arrays after a full fuse run. A failed
     * or cancelled run leaves the previous values in place.
     */
    double [][][] lastCoords = null;
    double [] lastEnergy = null;
    
    /**
     * Cleared at the start of each makeCoords2_0 call. It is set during candidate selection when
     * more rows passed the energy window than the step's conformer limit allows, which also
     * switches that window to the tighter threshold. DirectFragmentBuildCommand reads it to decide
     * whether rebuilding with a larger count is worthwhile.
     */
    private boolean maxConfCountReached = false;
    
    
    /**
     * While this flag is false, the optimization limit is looked up in
     * CleanArgs.OPT_LIMITS_VALUES. Once setOverridenOptimizationLimit has been called, the flag
     * stays true for this builder and every later optimization uses overridenOptimizationLimit.
     */
    private boolean overrideOptimizationLimit = false;
    private double overridenOptimizationLimit = -1;
    
    /**
     * Turns the override on and stores the limit. DirectFragmentBuildCommand calls this with 0.01
     * before each build.
     */
    public void setOverridenOptimizationLimit(double l) {
        overrideOptimizationLimit = true;
        overridenOptimizationLimit = l;
    }
    
    /**
     * Returns the stored array itself, not a copy. It is null before any run and after an
     * empty-molecule run.
     */
    public double[] getEnergies() {
        return lastEnergy;
    }// getEnergies
    
    /**
     * Returns the stored array itself; its first index is the conformer, the second the atom, and
     * the third a coordinate axis.
     */
    public double [][][] getCoordinates() {
        return lastCoords;
    }// getCoordinates
    
    /**
     * confid indexes the first dimension of lastCoords. This needs lastCoords to be non-null,
     * which is not the case before a run or after an empty molecule.
     */
    public double [][] getCoordinates(int confid) {
        return lastCoords[confid];
    }// getCoordinates(int)
    
    /**
     * The Multiconformer mutators are all refused with UnsupportedOperationException, so the
     * conformer set changes only through makeCoords2.
     */
    public void removeConformer(int confid) {
        throw new UnsupportedOperationException("RemoveCoordinates() not allowed.");    
    }// removeConformer
    
    public void setCoordinates(double[][][] coordinates) {
        throw new UnsupportedOperationException("setCoordinates() not allowed.");
    }//setCoordinates
    
    public void setEnergies(double[] energies) {
        throw new UnsupportedOperationException("setEnergies() not allowed.");
    }
    
    public void applyConfPerm(int [] confperm) {
        throw new UnsupportedOperationException("applyConfPerm() not allowed.");
    }
    
    public int getAtomCount() {
        return mol.a;
    }// getAtomCount()
    
    /**
     * Counts conformers through lastCoords, so it needs a completed run on a non-empty molecule;
     * after a one-atom run it returns 1.
     */
    public int getConfCount() {
        return lastCoords.length;
    }// getConfCount()
    
    /**
     * Policy for the conformer counts tried by DirectFragmentBuildCommand.invokeClean: a start
     * count, a factor of 3 between attempts, and a ceiling. The start count and ceiling come from
     * CleanArgs defaults.
     */
    public static class CleanPreferences{
        int initialConformersCount = CleanArgs.OPT_FUSEBUILD_DEFAULT_INIT_CONFCOUNT;
        int conformerMultiplication = 3;
        int maxConfCount = CleanArgs.OPT_FUSEBUILD_DEFAULT_MAX_CONFCOUNT;
        
        public CleanPreferences() {
        }// CleanPreferences()
        
        /**
         * Returns the next CleanParams in the growth sequence, or null when the previous count
         * already reached maxConfCount. A null param starts at the larger of
         * initialConformersCount and expectedConformerCount, capped at maxConfCount. Otherwise the
         * previous maximum is multiplied by conformerMultiplication, raised to
         * expectedConformerCount if needed, and capped. With initialConformersCount 10,
         * maxConfCount 100 and expected 4, the counts are 10, 30, 90, 100, and then null. A fresh
         * object is returned each time and param is not modified.
         */
        public CleanParams iterateActualParam(CleanParams param, int expectedConformerCount) {
            CleanParams newp = null;
            if (param == null) {
                newp = new CleanParams();
                int ct = initialConformersCount;
                if (ct < expectedConformerCount) ct = expectedConformerCount;
                if (ct >= maxConfCount) ct = maxConfCount;
                newp.setAllConfCount(ct);
            }else {
                int ct = param.getMaxConfCount();
                // A count already at the ceiling cannot grow, so returning null ends invokeClean's
                // retry loop.
                if (ct >= maxConfCount) return null;
                ct *= conformerMultiplication;
                if (ct < expectedConformerCount) ct = expectedConformerCount;
                // The cap is applied after the multiplication, so the last attempt before null
                // always uses exactly maxConfCount, as with 90 times 3 becoming 100 in the example
                // above.
                if (ct >= maxConfCount) ct = maxConfCount;
                //set ct
                newp = new CleanParams();
                newp.setAllConfCount(ct);
            }// if
            return newp;
        }// iterateActualParam(CleanParams, int)
        
    }// class CleanPreferences
    
    /**
     * Per-run limits read by makeCoords2_0. OPT_CP_FRAGMULTI_MAX sizes the FragmentStore. CHAIN
     * limits the kept candidates at chain and interring steps, and RING and RINGBEFORECLOSE limit
     * them at ring steps. ACCEPT_STEREO_NOK relaxes the stereo, proximity and bond-length
     * rejections.
     */
    public static class CleanParams implements Cloneable{
    
        public int OPT_CP_FRAGMULTI_MAX = 50;
        public int OPT_CP_FRAGMULTI_RINGBEFORECLOSE = 50;
        public int OPT_CP_FRAGMULTI_RING = 50;
        public int OPT_CP_FRAGMULTI_CHAIN = 20;
        /**
         * When false, makeCoords2_0 fails a step whose best sorted row fails stereo, clips stereo
         * and proximity failures after optimization, and runs the final bond-length check.
         */
        public boolean ACCEPT_STEREO_NOK = false;
        
        public CleanParams() {
        }// CleanParams
        
        /**
         * Sets all four multiplicity limits to one count, so getMaxConfCount afterwards reports c.
         */
        public void setAllConfCount(int c) {
            OPT_CP_FRAGMULTI_CHAIN = c;
            OPT_CP_FRAGMULTI_MAX = c;
            OPT_CP_FRAGMULTI_RING = c;
            OPT_CP_FRAGMULTI_RINGBEFORECLOSE = c;
        }// setAllConfCount(int)

        /**
         * This is the value CleanPreferences.iterateActualParam compares against its ceiling and
         * multiplies.
         */
        public int getMaxConfCount() {
            return OPT_CP_FRAGMULTI_MAX;
        }

        /**
         * Object.clone copies the fields, and since all of them are primitives the copy is
         * independent of the original; the catch returns null instead of propagating.
         */
        public Object clone() {
            try {
                return super.clone();
            }catch(Exception e) {
                return null;
            }//catch
        }//clone()
        
        public void printout(debugPrintout debug) {
            debug.printB("CleanParams:");
            debug.println("FRAGMULTI CHAIN: " + OPT_CP_FRAGMULTI_CHAIN);
            debug.println("FRAGMULTI RING: " + OPT_CP_FRAGMULTI_RING);
            debug.println("FRAGMULTI RING before close: " + OPT_CP_FRAGMULTI_RINGBEFORECLOSE);
            debug.println("Accept stereo NOK: " + ACCEPT_STEREO_NOK);
        }// printout(debugPrintout)
        
    }// class CleanParams
    
    
            /**
             * A BuildCommand that builds its fragment directly with its own FuseBuilder. It
             * retries with growing conformer counts and falls back once to tryFastFallback when no
             * coordinates result. The builder, the current CleanParams and the flags below persist
             * across invokeBuild calls, so later calls continue from the state left by earlier
             * ones.
             */
            public static class DirectFragmentBuildCommand extends BuildCommand{
                /**
                 * mol is the fragment molecule obtained through getFragment().getFragMol() and is
                 * what the builder works on. origmol is the molecule carried by the Build command
                 * and is only returned by getOrigMol.
                 */
                myMolecule mol;
                myMolecule origmol;
                FuseBuilder builder;
                
                /**
                 * Parameters of the last attempt made by invokeClean. The field is null until the
                 * first attempt and again after the growth sequence is exhausted, and it is kept
                 * between calls so that a rerun starts from the next larger count.
                 */
                CleanParams actualParam;
                
                CleanPreferences cleanPref = null;
                
                BuildSequence.Build cmd = null;
                
                /**
                 * Atom lists taken from the Build command at construction; nothing else in this
                 * class reads them.
                 */
                int [] selAtoms;
                int [] anchAtoms;
                
                BuildSequence.Build getCommand() {
                    return cmd;
                }// getCommand()
                
                /**
                 * True only when the command is in state 2 and has no registered coordinates,
                 * either null or an empty array.
                 */
                boolean hasDirectBuildChildFailed() {
                    return ((getState() == 2) &&
                            ((getCoordinates() == null) || (getCoordinates().length == 0)));
                }// hasDirectBuildChildFailed()
        
                /**
                 * Sets the parent and command, reads the atom lists and origmol from cmd, then
                 * fetches the fragment molecule and creates the FuseBuilder over it. When a debug
                 * printer is given, this work is bracketed by incLevel and decLevel and the
                 * fragment is also shown with placeApplet. disableFallback is called last.
                 */
                public DirectFragmentBuildCommand(BuildCommand parentCommand, BuildSequence.Build cmd, debugPrintout debug) {
                    setParentCommand(parentCommand);
                    this.cmd = cmd;
                    
                    actualParam = null;
                    
                    cleanPref = new CleanPreferences();
                    
                    selAtoms = cmd.getAtoms();
                    anchAtoms = cmd.getAnchAtoms();
                    
                    origmol = cmd.getMol();
                    
                    if (debug != null) {
                        debug.incLevel("Direct fragment build init");
                            debug.printB("cmd:");
                            cmd.printout(debug, null);
                    }// if
                    
                    if (CleanArgs.doVerbose()) 
                        CleanArgs.verbose("Direct fragment build init");
                  
                    // The builder operates on this fragment molecule, not on origmol.
                    mol = getFragment().getFragMol();

                    if (debug != null) {
                        debug.printBC("Molecule");
                        mol.printout(debug);
                    }
                    
                    builder = new FuseBuilder(mol);
                    
                    if (debug != null) {
                        debug.decLevel();
                        mol.placeApplet("Fragment");
                    }// if
                    
                    disableFallback();
                }// DirectFragmentBuildCommand(BuildCommand, BuildSequence.Build, debugPrintout)
                
                void initProgressMonitor() {                    
                }// initProgressMonitor()
                
                /**
                 * Calls makeCoords2 with successive CleanParams from cleanPref until an attempt
                 * returns something other than MAKECOORDS_FAILED or the sequence ends. Each call
                 * passes no parameter log, no output file and no progress monitor, with conformer
                 * analysis on. The tracer detail level raised at the start is closed with the
                 * saved node id before returning.
                 */
                private int invokeClean(int expectedConfs) {
                    int ret = 0;
                    int tracerid = -1;

                    if (CleanArgs.cltracer != null) {
                        tracerid = CleanArgs.cltracer.getNodeID();
                        CleanArgs.cltracer.incDetail(10);
                    }// if
                    
                    debugPrintout debug = CleanArgs.getDebug();
                    
                    // This stays the result when iterateActualParam returns null on entry, which
                    // happens when actualParam from an earlier call already sits at the ceiling.
                    ret = MAKECOORDS_FAILED;
                    
                    // The assignment inside the condition stores each new CleanParams in the
                    // field. After a successful break, actualParam keeps the count that worked;
                    // after exhaustion it is null, so a later call restarts from the initial
                    // count.
                    while((actualParam = cleanPref.iterateActualParam(actualParam, expectedConfs)) != null) {
                        
                        if (debug != null) debug.printB("New iteration");
                        if (CleanArgs.doVerbose()) {
                                CleanArgs.verbose("New iteration on parameters");
                                CleanArgs.verbose("Invoke makeCoords2()");
                        }//if
                        // doConfAnal is true here, so the last fuse step keeps more than one
                        // conformer and uses the OPT_LIMITS_LASTOPTCA limit unless the override
                        // applies.
                        int cleanRes = builder.makeCoords2(null, actualParam, null, null, true);
                        if (CleanArgs.doVerbose()) {
                            CleanArgs.verbose("MakeCoords2() returned with " + cleanRes);
                        }// if CleanArgs.doVerbose()
                        
                        if ((debug != null) && debug.getWillPrint()) {
                            debug.printB("Cleaner result:");
                            switch (cleanRes) {
                                case MAKECOORDS_OK:
                                    debug.println("OK.");
                                    debug.println("Max conf count reached: " + builder.isMaxConfCountReached());
                                    break;
                                case MAKECOORDS_FAILED:
                                    debug.println("FAILED.");
                                    break;
                                case MAKECOORDS_CANCELLED:
                                    debug.println("CANCELLED.");
                                    break;
                            }// switch
                        }// if
                    
                        ret = cleanRes;
                        // OK and CANCELLED end the retries; only a failure moves on to a larger
                        // conformer count.
                        if (cleanRes != MAKECOORDS_FAILED) break;
                    }// while
                    
                    if (debug != null) debug.printB("Return status=" + ret);
                    if (CleanArgs.cltracer != null) {
                        CleanArgs.cltracer.decDetail(tracerid);
                    }// if
                    
                    return ret;                    
                }// invokeClean(int)
                
                myMolecule getOrigMol() {
                    return origmol;
                }//getOrigMol()
                
                /**
                 * firstInvoke guards the one-time stereo assignment in invokeBuild_0.
                 * fallbackDoneToSFAST records that tryFastFallback has been attempted, so the
                 * fallback is not repeated.
                 */
                boolean firstInvoke = true;
                boolean fallbackDoneToSFAST = false; 
                
                /**
                 * Returns at once when the command is already in state 2 or 3. Otherwise it runs
                 * the direct build. If that build neither succeeds nor is cancelled and no
                 * coordinates are registered, one tryFastFallback attempt is made, and a fallback
                 * result of 1 is reported as MAKECOORDS_OK.
                 */
                int invokeBuild(int expectedConformers) {
                    if (CleanArgs.doVerbose()) {
                        CleanArgs.verbose("invokeBuild in direct fragment build");
                    }// if
                    
                    if ((getState() == 2) ||
                        (getState() == 3) ){
                        if (CleanArgs.doVerbose()) CleanArgs.verbose("Return state " + getState());
                        return getState();
                    }// if
                    
                    // Once the fallback has been tried, later calls do not rebuild; they set state
                    // 2 and return it.
                    if (fallbackDoneToSFAST) {
                        if (CleanArgs.doVerbose()) {
                            CleanArgs.verbose("Fallback done to S{fast}=true; return state fail");
                        }// if
                        
                        setState(2);
                        return getState();
                    }// if fallbackDoneToSFAST
                    
                    if (CleanArgs.verboseLevel > 0) {
                        CleanArgs.verbose("Invoking direct build.");
                    }//if
                    
                    int clstate = invokeBuild_0(expectedConformers);
                    
                    // Success and cancellation are passed through unchanged, so a cancelled build
                    // does not trigger the fallback.
                    if ((clstate == MAKECOORDS_OK) || (clstate == MAKECOORDS_CANCELLED)) {
                        return clstate;
                    }// if
                    
                    // The fallback runs only when nothing has been registered. A failure after an
                    // earlier run already registered coordinates just reports MAKECOORDS_FAILED.
                    if ((getCoordinates() == null) || (getCoordinates().length == 0)) {
                        fallbackDoneToSFAST = true;
                        if (CleanArgs.verboseLevel > 0) {
                            CleanArgs.verbose("Invoking FastFallBack build.");
                        }//if
                        if (tryFastFallback() == 1) return MAKECOORDS_OK;
                    }// if
                    
                    return MAKECOORDS_FAILED;
                }// invokeBuild(int)
                
                /**
                 * Returns MAKECOORDS_FAILED without building when the builder already has a result
                 * and did not hit its conformer limit. When a build runs and ends OK, the
                 * builder's coordinate array is handed to registerCoordinates.
                 */
                int invokeBuild_0(int expectedConformers) {
                    
                    if (firstInvoke) {
                        firstInvoke = false;
                        // The stereo criteria of the underlying structure are assigned to the
                        // fragment molecule once, before the first build; later calls keep them.
                        mol.stereo = getStereoForUnderlying();
                    }// if firstInvoke
                    
                    // This is applied on every call, so each optimization inside makeCoords2_0
                    // uses the limit 0.01 instead of the CleanArgs limit table.
                    builder.setOverridenOptimizationLimit(0.01);
                    
                    //only a fresh builder or one that reached the conformer limit is run again
                    if ((builder.getLastResult() == 0) || (builder.isMaxConfCountReached())) {
                        if (CleanArgs.verboseLevel > 0) {
                            CleanArgs.verboseInc("Incoking Direct fragment build  - method invokeClean()");
                        }//if
                        
                        int clstate = invokeClean(expectedConformers);
                        
                        if (CleanArgs.verboseLevel > 0) {
                            CleanArgs.verboseDec("returned:" + getStateString());
                        }//if
                        
                        switch(clstate) {
                            case MAKECOORDS_OK:
                                registerCoordinates(builder.getCoordinates());
                                return MAKECOORDS_OK;
                            case MAKECOORDS_FAILED:
                                return MAKECOORDS_FAILED;
                            case MAKECOORDS_CANCELLED:
                                return MAKECOORDS_CANCELLED;
                            // Catches any code other than the three result constants and treats it
                            // as a failure.
                            default:
                                System.err.println("ERROR: wrong return state from invokeClean()");
                                return MAKECOORDS_FAILED;
                        }// switch                       
                    }else return MAKECOORDS_FAILED; 
                }// invokeBuild_0(int)
            }// inner class DirectFragmentBuildCommand
            

    
    /**
     * Only stores the molecule and the current debug printer; the command sequence is created on
     * the first makeCoords2_0 call.
     */
    public FuseBuilder(myMolecule mol) {
        this.mol = mol;
        debug = CleanArgs.getDebug();
    }// FuseBuilder
    
    public int getLastResult() {
        return lastResult;
    }// getLastResult()
    
    /**
     * Entry point. Sizes 0 and 1 are resolved here without building, and larger molecules go to
     * makeCoords2_0. paramlog, finalsfile and pmon may each be null to skip logging, file output
     * and progress reporting. doConfAnal false keeps a single conformer at the last fuse step. The
     * optional stopper is stopped on every path, because the early returns inside makeCoords2_0
     * come back here first.
     */
    public int makeCoords2(CleanCheck.BuildParamLog paramlog, CleanParams cparams, String finalsfile, 
                            ProgressMonitor pmon,
                            boolean doConfAnal) {

        if (Clean3D.OPT_stopper_Fusebuilder_makecoords != null) {
            Clean3D.OPT_stopper_Fusebuilder_makecoords.start();
        }// if
        
        // Reset on entry; every branch below sets it again before the method returns.
        lastResult = 0;
        
        int ret = 0;
        
        // An empty molecule counts as success with no coordinate or energy arrays, so
        // getCoordinates returns null and getConfCount cannot be used afterwards.
        if (mol.a == 0) {
            if (CleanArgs.doVerbose()) {
                    CleanArgs.verbose("Empty structure");
            }//if
            
            lastResult = MAKECOORDS_OK;
            lastCoords = null;
            lastEnergy = null;
            
            ret = MAKECOORDS_OK;
        }else if (mol.a == 1) {
            if (CleanArgs.doVerbose()) {
                CleanArgs.verbose("One-atom structure");
            }// if CleanArgs.doVerbose()
            // A single atom is placed at the origin. lastCoords gets one conformer of one atom
            // whose three coordinates keep their default 0.0, matching mol.coord, and lastEnergy
            // holds one 0.0.
            mol.coord[0][0] = 0.0;
            mol.coord[0][1] = 0.0;
            mol.coord[0][2] = 0.0;
            lastResult = MAKECOORDS_OK;
            lastCoords = new double[1][1][3];//single atom, single conformer
            lastEnergy = new double[1];

            ret = MAKECOORDS_OK;
        }else {
            if (CleanArgs.doVerbose()) {
                CleanArgs.verboseInc("Entering method makeCoords2_0()");
            }// if
            // makeCoords2_0 stores its own lastResult as well; the assignment below writes the
            // same value again.
            ret = makeCoords2_0(paramlog, cparams, finalsfile, pmon, doConfAnal);
            if (CleanArgs.doVerbose()) CleanArgs.verboseDec("Method makeCoords2_0() returned with " + ret);
            
            lastResult = ret;
        }// if                        

        if (Clean3D.OPT_stopper_Fusebuilder_makecoords != null) {
            Clean3D.OPT_stopper_Fusebuilder_makecoords.stop();
        }// if

        return ret;
    }//makeCoords2(CleanCheck.BuildParamLog, CleanParams, String, ProgressMonitor, boolean)

    
    /**
     * Built on first use and reused by later makeCoords2_0 calls on this builder, so the fuse plan
     * for mol is computed once even across retries with larger counts.
     */
    FuseCommandSequence seq = null;

/**
 * Executes the fuse sequence step by step, keeping only the selected candidates after each
 * atom-fragment step, then runs the final bond check and publishes the result. Every cancellation
 * check in this method stores MAKECOORDS_CANCELLED in lastResult and returns immediately, and
 * every failure path stores MAKECOORDS_FAILED. cparams must be non-null, since its fields are read
 * unconditionally.
 */
int makeCoords2_0(CleanCheck.BuildParamLog paramlog, CleanParams cparams, String finalsfile, ProgressMonitor pmon,
                        boolean doConfAnal) {

    debugPrintout debug = CleanArgs.getDebug();

    // Reset per run so that isMaxConfCountReached describes only this call.
    maxConfCountReached = false;

    // Cancellation is polled before each costly phase here, inside every loop over candidates, and
    // around the optimizer.
    if ((CleanArgs.cleanCanceller != null) && CleanArgs.cleanCanceller.isCancelled()) {
        lastResult = MAKECOORDS_CANCELLED;
        return MAKECOORDS_CANCELLED;
    }// if cancelled
    
    if ((debug != null) && debug.getWillPrint()) {
        debug.incLevel("Parameters");

        cparams.printout(debug);
        
        debug.decLevel();
        debug.println("doConfAnal=" + doConfAnal);
    }// if

    if (seq == null) {
        if (CleanArgs.doVerbose()) {
                CleanArgs.verbose("Construct FuseCommandSequence");
        }//if
        
        seq = new FuseCommandSequence(mol, debug, 3);
    }// if
    
    

    if ((debug != null) && debug.getWillPrint()) {
        debug.incLevel("Given molecule");
            mol.printout(debug);
        debug.decLevel();

        debug.incLevel("Generated sequence:");
            seq.printout(debug);
        debug.decLevel();
    }// if
 
    if ((CleanArgs.cleanCanceller != null) && CleanArgs.cleanCanceller.isCancelled()) {
        lastResult = MAKECOORDS_CANCELLED;
        return MAKECOORDS_CANCELLED;
    }// if cancelled

    if (CleanArgs.doVerbose()) {
        CleanArgs.verbose("Construct FragmentStore for " + cparams.OPT_CP_FRAGMULTI_MAX);
    }//if

    // A new store is created on every call and sized from OPT_CP_FRAGMULTI_MAX, so only the
    // command sequence carries over between calls, not any conformers.
    FragmentStore frags = new FragmentStore(seq, cparams.OPT_CP_FRAGMULTI_MAX);

    //index of the current step in the FuseCommandSequence
    int currentFuseStep;

    if ((debug != null) && debug.getWillPrint()) {
        debug.printBC("Start fusing");
    }//if
    
    if (CleanArgs.doVerbose()) CleanArgs.verbose("Start fusing");

    // The progress monitor counts fuse steps: it is initialised with seq.cmds and advanced to
    // currentFuseStep + 1 at the end of each step.
    if (pmon != null) {
        pmon.init(seq.cmds);
        pmon.set(0);
    }// if
    
    
    // With OPT_DEBUG_SKIPBUILD set, no fuse step runs, and the checks and result copying after the
    // loop work on the freshly created store.
    if (!Clean3D.OPT_DEBUG_SKIPBUILD) {
    

    // Each step is dispatched on OP_Type: -1 seeds a fragment from two atoms, -2 adds one atom to
    // a fragment, and -3 only produces debug output. Every step, of whatever type, advances the
    // progress monitor at its end.
    for (currentFuseStep = 0; currentFuseStep < seq.cmds; currentFuseStep++) {

        if (CleanArgs.doVerbose())
                CleanArgs.verbose("Fuse step " + currentFuseStep);
        
        String summaryString = "";

        long timeBeforeStep = System.currentTimeMillis();
        
        if ((CleanArgs.cleanCanceller != null) && CleanArgs.cleanCanceller.isCancelled()) {
            lastResult = MAKECOORDS_CANCELLED;
            return MAKECOORDS_CANCELLED;
        }// if cancelled
        
        if ((debug != null) && debug.getWillPrint()) debug.printHR();

        //atom-atom fuse step
        if (seq.OP_Type[currentFuseStep] == -1) {
                // The seeding step writes conformer 0 of both atoms directly into frags, and
                // paramlog then records the store state for this step.
                doAtomAtomFusingStep(seq, frags, debug, currentFuseStep);
                if (paramlog != null) {
                    paramlog.initFromFragmentStore(currentFuseStep, frags);
                }// if paramlog != null
        }// if

        //atom-fragment fuse step
        if (seq.OP_Type[currentFuseStep] == -2) {
            // a1 is the atom being added and f1 the fragment it joins, both read from the sequence
            // arrays for this step.
            int a1 = seq.OP1_Ref[currentFuseStep];
            int f1 = seq.OP2_Ref[currentFuseStep];
            int fuseStepClassification = 0;

            int tmp_trace_fusestep = 0;
            // With a tracer active, the step opens a detail level whose node id is saved in
            // tmp_trace_fusestep. The failure paths and the end of the step close it with that id.
            if (CleanArgs.cltracer != null) {
                 tmp_trace_fusestep = CleanArgs.cltracer.getNodeID();

                CleanArgs.cltracer.incDetail(5, currentFuseStep);

                debug = CleanArgs.getDebug();
            }// if

            if ((debug != null) && debug.getWillPrint()) {
                debug.println("Fuse atom " + a1);
                debug.println("To fragment " + f1);
                debug.printHR();

                debug.println("<CENTER><B>Initialization</B></CENTER>");
            }//if

            if ((debug != null) && debug.getWillPrint()) debug.incLevel("Generate wishlists info");
            WishList wishl = new WishList(mol, a1, f1, frags, debug);

            // saveParticipants runs right after the wish list is constructed, before groupByTarget
            // and the placement rounds use the list.
            wishl.saveParticipants();

            if ((debug != null) && debug.getWillPrint()) {
                debug.decLevel();
            }// if

            int SUMMARY_RICT = 0;
            int SUMMARY_NEWD = 0;
            int SUMMARY_OPT  = 0;
            if ((debug != null) && debug.getWillPrint()) {
                debug.incLevel("Whistlist generated:");
                    wishl.printout();
                debug.decLevel();
            }//if

            if ((CleanArgs.cleanCanceller != null) && CleanArgs.cleanCanceller.isCancelled()) {
                lastResult = MAKECOORDS_CANCELLED;
                return MAKECOORDS_CANCELLED;
            }// if cancelled
            
            // The store holds the candidate placements of a1. Its size drives the placement rounds
            // below, and its final items become the rows of the selection table.
            FragmentAtomFuseStore store = new FragmentAtomFuseStore(frags, seq, wishl, a1, f1,
                                                                    frags.multi * 12);
            boolean Hin2 = false;
            boolean Hin3 = false;

            //************************************************
            //Hack to handle H... in2/3
            //************************************************
            if (debug != null) {
                debug.incLevel("Look for Hin2/3 hack");
            }// if
            
            // Applies when a1 has anum 1 and a single neighbour. Hcount counts the neighbours of
            // that base atom that also have anum 1 and a single neighbour and whose connecting
            // bond has bit value 1 set in bdesc; a1 itself is counted when its own bond passes the
            // test. Two such atoms set Hin2, and three set Hin3 only if the base has four
            // neighbours. Both flags go to initStore.
            if ((mol.anum[a1] == 1) && (mol.ctab[a1].length == 1)) {
                //this is an H atom with only 1 neighbor
                if (debug != null) debug.println("This is an H atom with 1 neighbor");
                
                int Hcount = 0;
                int base = mol.ctab[a1][0];

                for (int ctabIdx = 0; ctabIdx < mol.ctab[base].length; ctabIdx++) {
                    if (mol.anum[mol.ctab[base][ctabIdx]] == 1) {
                        if (mol.ctab[mol.ctab[base][ctabIdx]].length == 1) {
                            if ( (mol.bdesc[mol.blist[base][ctabIdx]] & 1) != 0) {
                                Hcount++;
                            }// if
                        }// if one neighbor
                    }// if H
                }// for ctabIdx
                if (debug != null) debug.println("Hcount=" + Hcount);
                if (Hcount == 2) Hin2 = true;
                if ((Hcount == 3) && (mol.ctab[base].length == 4) ) Hin3 = true;
            }// if
            
            if (debug != null) {
                debug.decLevel();
            }// if
            //***********************************************

            store.initStore(Hin2, Hin3);

            //ring close step
            if (seq.OP_Flags[currentFuseStep] == 3) {
                boolean in3_4_ring = false;
                for (int ringIdx = 0; ringIdx < seq.mol.atomToRing[a1].length; ringIdx++) {
                    if (seq.mol.SSSR[seq.mol.atomToRing[a1][ringIdx]].length < 5) { in3_4_ring = true; }
                }
                if (!in3_4_ring) {
                    if ((debug != null) && debug.getWillPrint()) debug.incLevel("Make wish group:");
                    wishl.groupByTarget(debug, store);
                    if ((debug != null) && debug.getWillPrint()) {
                        debug.decLevel();
                        debug.incLevel("Wishlist after");
                        wishl.printout();
                        debug.decLevel();
                    }// if
                }// if not in 3,4-ring
            }// if regarding wishlist grouping

            if (CleanArgs.cltracer != null) {
                CleanArgs.cltracer.changeTaskID(6);
                debug = CleanArgs.cltracer.getDebug();
            }// if
            
            if ((debug != null) && debug.getWillPrint()) {
                debug.printHR();
                debug.println("<CENTER><B>Start atom placement</B></CENTER>");

                debug.printBC("ROUND I: triangulations (and in-space place)");
                
                debug.Tstart();

                debug.Trow();
                    debug.TprintBC("#");
                    debug.TprintBC("Conf");
                    debug.TprintBC("Ready");
                    debug.TprintBC("Optreq");
                    debug.TprintBC("Fin.");
            }//if

            // Round I: each candidate is triangulated and then placed in space. A candidate that
            // becomes ready has just produced the store's last final item, which is why
            // getLastFinal and getFinalSize() - 1 refer to it here.
            for (int atomToPlace = 0; atomToPlace < store.getSize(); atomToPlace++) {                

                if ((CleanArgs.cleanCanceller != null) && CleanArgs.cleanCanceller.isCancelled()) {
                    lastResult = MAKECOORDS_CANCELLED;
                    return MAKECOORDS_CANCELLED;
                }// if cancelled

                if ((debug != null) && debug.getWillPrint()) debug.Trow();
                FragmentAtomFuseItem atom = store.get(atomToPlace);

                if ((debug != null) && debug.getWillPrint()) {
                    debug.TprintBC(atomToPlace + "");
                    debug.print("<TD><CENTER>");
                    debug.incLevel(atom.confNo + "");
                    debug.print("</CENTER></TD>");
                }// if debug

                if ((debug != null) && debug.getWillPrint()) debug.println("<CENTER><B>Start triangulation</B></CENTER>");

                atom.doTriangulation(wishl, store, debug);
                atom.doInSpacePlacement(store, wishl, debug);
                if ((debug != null) && debug.getWillPrint()) debug.decLevel();

                if ((debug != null) && debug.getWillPrint()) debug.TprintC(atom.getReady() + "");
                
                if (atom.getReady()) {
                    if ((debug != null) && debug.getWillPrint()) debug.TprintBC(store.getLastFinal().isOptRequired() + "");

                    FragmentAtomFinalItem fin = store.getLastFinal();

                    if ((debug != null) && debug.getWillPrint()) {
                        debug.print("<TD><CENTER>");
                    }// if

                        if ((debug != null) && debug.getWillPrint()) debug.incLevel((store.getFinalSize() - 1) + "");
                        if ((debug != null) && debug.getWillPrint()) fin.printout(debug);
                        if ((debug != null) && debug.getWillPrint()) debug.decLevel();

                    if ((debug != null) && debug.getWillPrint()) {
                        debug.print("</CENTER></TD>");
                    }// if

                    if (paramlog != null) {
                        // The parameter log receives the step, the candidate's confNo and the
                        // index of the final item just created for it.
                        paramlog.mergeAtomPlaceTriangFinalization(currentFuseStep, atom.confNo, (store.getFinalSize() - 1));
                    }// if paramlog != null
                }else {
                    if ((debug != null) && debug.getWillPrint()) debug.TprintBC("");
                    if ((debug != null) && debug.getWillPrint()) debug.TprintBC("");
                }//if
            }//for atom

            if ((debug != null) && debug.getWillPrint()) debug.Tstop();
            
                if ((debug != null) && debug.getWillPrint()) debug.printBC("ROUND II: Place +/- mres in space");

                for (int atomToPlace = 0; atomToPlace < store.getSize(); atomToPlace++) {
                    FragmentAtomFuseItem atom = store.get(atomToPlace);

                    if (!atom.getReady()) {

                        if ((debug != null) && debug.getWillPrint()) debug.incLevel("Step: " + atomToPlace);

                        atom.placeMresInSpace(store, debug);

                        if ((debug != null) && debug.getWillPrint()) debug.decLevel();
                    }// if not ready
                }// for atomToPlace

            if ((debug != null) && debug.getWillPrint()) debug.printBC("ROUND II-2: try RICT finalization");

            //try to RICT...
            if ((debug != null) && debug.getWillPrint()) debug.printB("Create list");
            // The RICT list is built over the store, filled with RMSD values and sorted by them,
            // so doRICT below tries candidates in that order. Only the first rdl.valids entries
            // are processed, and candidates already ready are passed over.
            FragmentAtomFuseItem.RICTdescList rdl = new FragmentAtomFuseItem.RICTdescList(store);
            rdl.fillRMSDs(store, wishl, frags);
            rdl.sortByRMSD();
            if ((debug != null) && debug.getWillPrint()) {
                debug.incLevel("RICT list");
                    rdl.printout(debug);
                debug.decLevel();
            }// if

            if ((debug != null) && debug.getWillPrint()) {
                debug.incLevel("RICT list after clip");
                    rdl.printout(debug);
                debug.decLevel();
            }// if

            if ((debug != null) && debug.getWillPrint()) {
                debug.printBC("ROUND II-2: try RICT finalization");
                debug.Tstart();
                debug.Trow();
                    debug.TprintBC("A#");
                    debug.TprintBC("Conf");
                    debug.TprintBC("Success");
            }// if

            for (int idx = 0; idx < rdl.valids; idx++) {

                if ((CleanArgs.cleanCanceller != null) && CleanArgs.cleanCanceller.isCancelled()) {
                    lastResult = MAKECOORDS_CANCELLED;
                    return MAKECOORDS_CANCELLED;
                }// if cancelled

                int atomToPlace = rdl.it[idx].a;
                FragmentAtomFuseItem atom = store.get(atomToPlace);

                if (!atom.getReady()) {
                    if ((debug != null) && debug.getWillPrint()) {
                        debug.Trow();
                        debug.TprintBC(atomToPlace + "");
                        debug.TprintBC(atom.confNo + "");

                        debug.print("<TD><CENTER>");
                        debug.incLevel("xxxx");
                    }// if debug

                    // The step count returned by doRICT is kept in the list entry, and paramlog
                    // receives that entry when the candidate becomes ready.
                    int steps = atom.doRICT(seq, frags, store, wishl, debug);
                    rdl.it[idx].steps = steps;

                    if ((debug != null) && debug.getWillPrint()) {
                        debug.decLevel(atom.getReady() ? ("in " + steps) : "-");
                        debug.print("</CENTER></TD>");
                    }// if debug
                    
                    if (atom.getReady()) {
                        SUMMARY_RICT++;
                    }// if

                    if (atom.getReady() && (paramlog != null)) {
                        paramlog.mergeAtomRICTFinalization(currentFuseStep, atom.confNo, (store.getFinalSize() - 1), rdl.it[idx]);
                    }
                }// if not ready
            }//for idx

            if ((debug != null) && debug.getWillPrint()) debug.Tstop();

            if ((debug != null) && debug.getWillPrint()) {
                debug.incLevel("RICT list after RICTS");
                    rdl.printout(debug);
                debug.decLevel();
            }// if

            // With no final item after all three rounds, a1 could not be placed and the run fails;
            // the tracer detail opened for this step is closed first.
            if (store.getFinalSize() == 0) {
                if (CleanArgs.cltracer != null) {
                    CleanArgs.cltracer.reportError(5, "Makecoords failed");
                    CleanArgs.cltracer.decDetail(tmp_trace_fusestep);
                    debug = CleanArgs.getDebug();
                }//if
                lastResult = MAKECOORDS_FAILED;
                return MAKECOORDS_FAILED;
            }//if

            if ((debug != null) && debug.getWillPrint()) {
                debug.println("Atom candidates placed.");
            }//if

            if (CleanArgs.cltracer != null) {
                CleanArgs.cltracer.changeTaskID(7);
                debug = CleanArgs.getDebug();
            }//if
            if ((debug != null) && debug.getWillPrint()) debug.printHR();
            
            
            if ((debug != null) && debug.getWillPrint()) {
                debug.printBC("Selection");

                debug.incLevel("Merged candidates");
                    for (int idx = 0; idx < store.getFinalSize(); idx++) {
                        debug.incLevel(idx + "Merged candidate");
                            store.getFinal(idx).printout(debug);
                        debug.decLevel();
                    }//for idx
                debug.decLevel();
                
                frags.writeConformersApplet(null, "State of fragment store"); 
                store.writeFinalConformersApplet(debug, "" + a1, "All merged final items");                
            }// if

            // maxConfNo caps how many candidates this step keeps. Flags 1 and 4 use
            // FRAGMULTI_CHAIN. Flags 2, 3 and 5 use FRAGMULTI_RINGBEFORECLOSE when the next
            // ring-close step lies 1 to 4 steps ahead, and FRAGMULTI_RING otherwise. Any other
            // flag keeps 1. Example: at step 7 with OP_Flags[9] == 3, nextRingClose is 2 and the
            // before-close limit applies.
            int maxConfNo = 1;
            boolean doRing = false;
            if ((debug != null) && debug.getWillPrint()) debug.printB("OP flag: " + seq.OP_Flags[currentFuseStep]);
            switch (seq.OP_Flags[currentFuseStep]) {
                case 1: //chain
                case 4: //interring
                        maxConfNo = cparams.OPT_CP_FRAGMULTI_CHAIN;
                        if ((debug != null) && debug.getWillPrint()) debug.println("Chain multiplicity:" + maxConfNo);
                        break;
                case 2: //ring
                case 5: //ringset center
                case 3: //ring close
                        doRing = true;

                        //distance to the next ring closing step
                        int nextRingClose = -1;
                        // The search starts after the current step, so at a ring-close step it
                        // finds the following ring-close step, not the current one.
                        for ( int idx = currentFuseStep + 1; idx < seq.cmds; idx++) {
                            if (seq.OP_Flags[idx] == 3) {
                                nextRingClose = idx - currentFuseStep;
                                break;
                            }// if
                        }// for idx

                        if ((nextRingClose > 0) && (nextRingClose < 5) ) {
                            maxConfNo = cparams.OPT_CP_FRAGMULTI_RINGBEFORECLOSE;
                        }else {
                            maxConfNo = cparams.OPT_CP_FRAGMULTI_RING;
                        }// if

                        if ((debug != null) && debug.getWillPrint()) debug.println("Ring multiplicity:" + maxConfNo + " Next ring close: " + nextRingClose);
                        break;
            }// switch

            //************************************
            //preparation for ring closure
            //************************************
            boolean useRingCloseHeuristic = false;
            int rn = 0;
            int a2[] = null;
            int npb[] = null;
            int plb[] = null;
            int rca[] = null;
            int rcafc[] = null;
            double bestd[] = null;
            double mind[] = null;
            double maxd[] = null;

            // For ring, ring-close and ringset-center steps, each ring through a1 gets a target
            // distance band between a1 and the first already placed atom met while walking around
            // the ring. The band later scores candidates and marks those outside it as close
            // faults.
            if ((seq.OP_Flags[currentFuseStep] == 2) ||
                (seq.OP_Flags[currentFuseStep] == 3) ||
                (seq.OP_Flags[currentFuseStep] == 5)) {

                useRingCloseHeuristic = true;

                if ((debug != null) && debug.getWillPrint()) {
                    debug.printHR();
                    debug.printBC("Ring close look ahead");
                }// if
                
                // bnd is fixed at -1.0, so the general chord case below uses 1.0 as its unit
                // length.
                final double bnd = -1.0;

                rn = mol.rings[a1];         //number of rings
                if ((debug != null) && debug.getWillPrint()) {
                    debug.println("Rings: " + rn);
                }// if
                a2 = new int[rn];           //first placed atom reached from a1
                npb = new int[rn];          //steps from a1 to the first placed atom
                plb = new int[rn];          //steps from that atom back to a1
                rca = new int[rn];          //ring closure atom
                rcafc = new int[rn];        //ATOM_Ref of the ring closure atom
                bestd = new double[rn];          //the best distance
                mind = new double[rn];          //the minimum distance
                maxd = new double[rn];          //the maximum distance

                if ((debug != null) && debug.getWillPrint()) debug.printB("Run through rings");
                for (int cr = 0; cr < rn; cr++) {
                    int cri = mol.atomToRing[a1][cr];           //index in mol.SSSR

                    if ((debug != null) && debug.getWillPrint()) {
                        debug.println("Ring: " + cr + " (SSSR #:" + cri + ")");
                    }// if

                    //test forward / backward
                    boolean a2fw = (store.atomToFragmentA[mol.atomToRingNextP[a1][cr]] == -1);
                    // The walk heads toward the unplaced side: forward along atomToRingNextP when
                    // the next atom of a1 is unplaced, backward along atomToRingPrevP otherwise.
                    // rca starts at a1 and is replaced by any walked atom with a larger ATOM_Ref.
                    rca[cr] = a1;
                    rcafc[cr] = seq.ATOM_Ref[rca[cr]];

                    //first atoms of the walk along the ring, starting with a1
                    int [] nexta = new int[4];
                    int nextap = 0;
                    int walk = a1;

                    // Each pass records up to four atoms, a1 first, then finds the position of
                    // ring cri in the current atom's ring list and steps once. The walk stops at
                    // the first placed atom or on returning to a1, and npb counts the steps.
                    // Example: if the third atom after a1 is the first placed one, npb is 3 and
                    // nexta holds a1 and the two atoms in between.
                    do {
                        if (nextap < nexta.length) nexta[nextap++] = walk;

                        int ar = 0;
                        while (mol.atomToRing[walk][ar] != cri) ar++;
                        walk = a2fw ? mol.atomToRingNextP[walk][ar] : mol.atomToRingPrevP[walk][ar];
                        npb[cr]++;
                        if (rcafc[cr] < seq.ATOM_Ref[walk]) {
                            rca[cr] = walk;
                            rcafc[cr] = seq.ATOM_Ref[rca[cr]];
                        }// if
                    }while (!(store.atomToFragmentA[walk] != -1) && (walk != a1) );
                    a2[cr] = walk;

                    // The walk continues in the same direction from a2 until it reaches a1 again,
                    // and plb counts those steps. Together npb and plb make one full turn around
                    // the ring.
                    while (walk != a1) {
                        int ar = 0;
                        while (mol.atomToRing[walk][ar] != cri) ar++;
                        walk = a2fw ? mol.atomToRingNextP[walk][ar] : mol.atomToRingPrevP[walk][ar];
                        plb[cr]++;
                    }// while back to a1

                    //setup mind and maxd (from rca - a1 - a2)
                    if ((plb[cr] == 0) || (npb[cr] == 0)) {
                        if ((debug != null) && debug.getWillPrint()) debug.println("No metrid preference");
                        bestd[cr] = -1.0;
                        mind[cr] = -1.0;
                        maxd[cr] = -1.0;
                    }else if (npb[cr] == 1) {
                        if ((debug != null) && debug.getWillPrint()) debug.println("Ring closed, no metrid preference");
                        bestd[cr] = -1.0;
                        mind[cr] = -1.0;
                        maxd[cr] = -1.0;
                    }else if (npb[cr] == 2) {
                        if ((debug != null) && debug.getWillPrint()) debug.println("Bond angle preference");

                        final int a_0 = a1;
                        final int a_1 = rca[cr];
                        final int a_2 = a2[cr];

                        if ((debug != null) && debug.getWillPrint()) debug.println("   angle: " + a_0 + " " + a_1 + " " + a_2);
                        
                        final double bl1 = seq.mol.getBlen(a_0, a_1);
                        final double bl2 = seq.mol.getBlen(a_1, a_2);
                        final double fi  = seq.mol.getBangl(a_0, a_1, a_2);
                        
                        bestd[cr] = Math.sqrt(M.sqr(bl1) + M.sqr(bl2) - 2 * bl1 * bl2 * Math.cos(M.deg2rad(fi)));
                        mind[cr] = .70 * bestd[cr];
                        maxd[cr] = 1.30 * bestd[cr];

                        if ((debug != null) && debug.getWillPrint()) {
                            debug.println("   params: a0-a1-a2:" + a_0 + "-" + a_1 + "-" + a_2 +
                                          " bl1,bl2:" + bl1 + "," + bl2 + " fi:" + fi);
                            debug.println("   result: " + mind[cr] + ":" + bestd[cr] + ":" + maxd[cr]);
                        }//if

                    }else if (npb[cr] == 3) {
                        if ((debug != null) && debug.getWillPrint()) debug.println("Torsion preference");

                        final int a_0 = nexta[0];
                        final int a_1 = nexta[1];
                        final int a_2 = nexta[2];
                        final int a_3 = a2[cr];

                        final double bl1 = seq.mol.getBlen(a_0, a_1);
                        final double bl2 = seq.mol.getBlen(a_1, a_2);
                        final double bl3 = seq.mol.getBlen(a_2, a_3);

                        final double fi1  = seq.mol.getBangl(a_0, a_1, a_2);
                        final double fi2  = seq.mol.getBangl(a_1, a_2, a_3);

                        mind[cr] = WishListItem.calcTorsion14MD(bl1 * .90d, bl2 * .90d, bl3 * .90d,
                                                        fi1 * .90d, fi2 * .90d, 0.0d);
                    
                        double fi_opt = 60d;

                        if ((seq.mol.ringflags[cri] & myMoleculeConstants.R_AROMATIC) != 0) {
                            if ((debug != null) && debug.getWillPrint()) {
                                debug.println("Aromatic!");
                            }// if
                            fi_opt = 0;
                        }//if aromatic

                        bestd[cr] = WishListItem.calcTorsion14MD(bl1, bl2, bl3, fi1, fi2, fi_opt);

                        maxd[cr] = WishListItem.calcTorsion14MD(bl1 * 1.1d, bl2 * 1.1d, bl3 * 1.1d,
                                                        (fi1 > 165d) ? 180d : fi1 * 1.1d,
                                                        (fi2 > 165d) ? 180d : fi2 * 1.1d, 180.0d);
                    }else {
                        //general chord estimation for ring closure
                        if ((debug != null) && debug.getWillPrint()) debug.println("General chord estimation preference");

                        // For longer gaps, bestd is the chord of a circle whose circumference is
                        // npb + plb units of mind, spanning npb of those units. maxd allows 1.3
                        // per step plus 2. Example: npb 4 and plb 2 give bestd = 6 times sin(120
                        // degrees) divided by pi, about 1.65, and maxd = 7.2.
                        mind[cr] = (bnd != -1.0) ? (1.0d * bnd) : 1.0d;
                        bestd[cr] = mind[cr] * (plb[cr] + npb[cr]) * Math.sin(Math.PI*npb[cr]/(npb[cr] + plb[cr])) / Math.PI;
                        maxd[cr] = ((npb[cr] * 1.3d) + 2.0d);
                    }// if npb...
                }// for cr

                // The heuristic is kept only if at least one ring produced a target. Otherwise no
                // row gets a close fault and tmpM becomes the negated energy for every row.
                useRingCloseHeuristic = false;
                for (int idx = 0; idx < rn; idx++) {
                    if (bestd[idx] != -1.0) { useRingCloseHeuristic = true; }
                }// for idx
                
                if ((debug != null) && debug.getWillPrint()) {
                    debug.Tstart();
                    debug.Trow();
                    debug.TprintBC(5, "Ring close heuristic");
                    debug.Trow();
                    debug.TprintBC("#");
                    debug.TprintBC("a2");
                    debug.TprintBC("npb");
                    debug.TprintBC("plb");
                    debug.TprintBC("rca");
                    debug.TprintBC("rcafc");
                    debug.TprintBC("mind");
                    debug.TprintBC("bestd");
                    debug.TprintBC("maxd");

                    for (int idx = 0; idx < rn; idx++) {
                        debug.Trow();
                        debug.Tprint(idx + "");
                        debug.Tprint(a2[idx] + "");
                        debug.Tprint(npb[idx] + "");
                        debug.Tprint(plb[idx] + "");
                        debug.Tprint(rca[idx] + "");
                        debug.Tprint(rcafc[idx] + "");
                        debug.Tprint(debugPrintout.formatNumber(mind[idx]));
                        debug.Tprint(debugPrintout.formatNumber(bestd[idx]));
                        debug.Tprint(debugPrintout.formatNumber(maxd[idx]));
                    }// for idx

                    debug.Tstop();

                    debug.printHR();
                }// if debug
            }// if ring
            
            //==================================================
            //calculate Dreiding energy for final conformers
            //==================================================
            if ((debug != null) && debug.getWillPrint()) debug.printHR();
            if ((debug != null) && debug.getWillPrint()) debug.printB("Init Dreiding energy calculations");

            if ((debug != null) && debug.getWillPrint()) debug.incLevel("Create molecule fragment");
                // molf is a scratch molecule built from store.getFinalCoordArrayAtoms() and
                // seq.mol. It is reused for every candidate's energy, stereo check and
                // optimization, so its coordinates are overwritten each time.
                final myMolecule molf = new myMolecule(store.getFinalCoordArrayAtoms(), 
                                                       null,
                                                       seq.mol, debug);
            if ((debug != null) && debug.getWillPrint()) debug.decLevel();

            if ((debug != null) && debug.getWillPrint()) {
                debug.incLevel("Molecule fragment");
                    molf.printout(debug);
                debug.decLevel();
            }// if
            
            if ((debug != null) && debug.getWillPrint()) debug.incLevel("Invoke Dreiding constructor");
                // The Dreiding field is created over molf once per step, and getEnergy below is
                // called only after each candidate's coordinates have been written into molf.
                final Opt3D.Dreiding ffield = new Opt3D.Dreiding(molf, debug);
            if ((debug != null) && debug.getWillPrint()) debug.decLevel();

            if ((CleanArgs.cleanCanceller != null) && CleanArgs.cleanCanceller.isCancelled()) {
                lastResult = MAKECOORDS_CANCELLED;
                return MAKECOORDS_CANCELLED;
            }// if cancelled
            


            if ((debug != null) && debug.getWillPrint()) debug.printHR();
            if ((debug != null) && debug.getWillPrint()) debug.printB("Build selection tables");

            int confs = store.getSize();

            FragmentAtomFuseStore.FinalDescriptorArray tmpDArray;
            // Each descriptor names a final item through getSelA and a conformer selection inside
            // it through getSelC. The valids descriptors become the rows of the selection table,
            // and the arrays below are indexed by row n in parallel.
            tmpDArray = new FragmentAtomFuseStore.FinalDescriptorArray(store);

            if ((debug != null) && debug.getWillPrint()) {
                debug.incLevel("Created final descriptors");
                    tmpDArray.printout(debug);
                debug.decLevel();
            }// if

            int n = 0;

            int finalSelectionSum = tmpDArray.valids;

            if ((debug != null) && debug.getWillPrint()) {
                debug.println("Total items: " + finalSelectionSum);
            }//if

            int [] tmpA = tmpDArray.getSelA();
            int [] tmpC = tmpDArray.getSelC();

            int [] tmpD = new int[finalSelectionSum];

            boolean [] tmpCfault = new boolean[finalSelectionSum];
            int [] tmpTC = new int[finalSelectionSum];
            double [] tmpM = new double[finalSelectionSum];
            boolean [] ricted = new boolean[finalSelectionSum];
            double [] denergy = new double[finalSelectionSum];
            boolean [] stereoOK = new boolean[finalSelectionSum];
            boolean [] optreq = new boolean[finalSelectionSum];


            if ((debug != null) && debug.getWillPrint()) debug.incLevel("Fill selection table");

            int finalIdx = 0;
            n = 0;
            final FragmentAtomFuseStore f_store = store;
            // For each row, the candidate's coordinates go into molf, then its Dreiding energy and
            // stereo are evaluated, and finally its ring-closure score is formed.
            for (n = 0; n < finalSelectionSum; n++) {
                if ((CleanArgs.cleanCanceller != null) && CleanArgs.cleanCanceller.isCancelled()) {
                    lastResult = MAKECOORDS_CANCELLED;
                    return MAKECOORDS_CANCELLED;
                }// if cancelled

                finalIdx = tmpA[n];
                int confSel = tmpC[n];
                FragmentAtomFinalItem fin = store.getFinal(finalIdx);
                final int f_i = confSel;

                
                if ((debug != null) && debug.getWillPrint()) {
                    debug.printB("n: fin=" + finalIdx + " sel=" + confSel);
                }// debug

                store.fillMoleculeFragmentCoordinates(fin, confSel, molf);

                if ((debug != null) && debug.getWillPrint()) {
                    debug.incLevel("molf for Dreiding");
                        molf.printout(debug);
                    debug.decLevel();
                }// if
               
                if ((debug != null) && debug.getWillPrint()) {
                    debug.incLevel("Invoke Dreiding energy");
                }// if
                denergy[n] = ffield.getEnergy();
                if ((debug != null) && debug.getWillPrint()) {
                    debug.decLevel();

                    debug.incLevel("Check stereo");
                }// if

                // The query answers from the candidate itself. The atom being placed,
                // f_store.atomNo, is reported as placed with its final atom coordinate. Atoms
                // whose atomToFragmentA is -1 are not placed yet and return null. All other atoms
                // come from their fragment's coordinates in this candidate.
                boolean stereoOk = seq.mol.stereo.checkStereo(new StereoCriteriaList.coordinateQuery() {
                    public double[] get(int i) {
                        if (i == f_store.atomNo) return f_store.getFinalAtomCoord(fin, f_i);
                        if (f_store.atomToFragmentA[i] == -1) return null;
                        return f_store.getFinalFragmentCoord(fin, f_i, f_store.atomToFragmentA[i]);
                    }// get(int)
                    
                    public boolean isPlaced(int i) {
                        if (i == f_store.atomNo) return true;
                        if (f_store.atomToFragmentA[i] == -1) return false;
                        return true;
                    }// isPlaced(int)
                }, f_store.atomNo, debug);

                if ((debug != null) && debug.getWillPrint()) debug.decLevel("Stereo OK:" + stereoOk);
                
                stereoOK[n] = stereoOk;
                  
                // tmpD is the row's dimension, which the sort and the conf3Dno and nonricted3D
                // counts test against 3.
                tmpD[n] = store.getFinalAtomDim(fin);
                tmpTC[n] = store.get(fin.no).confNo;
                // A fuse item in state 3 marks the row as RICTed.
                ricted[n] = (store.get(fin.no).state == 3);
                // At the last fuse step every row's candidate is marked as requiring optimization
                // before optreq is read, so all rows there count as needing it.
                if (currentFuseStep == seq.cmds - 1) fin.setOptRequired(confSel);
                optreq[n] = fin.isOptRequired(confSel);
                
                // For each ring with a positive bestd, dist is the value from V.dotUsingMetric
                // between the candidate atom and a2 under the final item's metric. The deviation
                // term built from dist and bestd is subtracted from tmpM, and a dist outside the
                // band from M.sqr(mind[j]) to M.sqr(maxd[j]) sets the close fault.
                if (useRingCloseHeuristic) {
                    tmpM[n] = 0;
                    for (int j = 0; j < rn; j++) {
                        if (bestd[j] > 0.0d) {
                            final double [] v = V.minus(store.getFinalAtomCoord(fin, confSel),
                                                store.getFinalFragmentCoord(fin, confSel, store.atomToFragmentA[a2[j]]));
                            final double dist = V.dotUsingMetric(v, store.getFinalMetric(fin));
                            tmpM[n] -= M.sqr(dist - M.sqr(bestd[j]));
                            if ((dist > M.sqr(maxd[j])) || (dist < M.sqr(mind[j]))) {
                                tmpCfault[n] = true;
                            }// if
                        }// if
                    }// for j
                }// if
                
                // Rows without a close fault are scored by negated Dreiding energy instead, so the
                // ring score is kept only for faulty rows, and in both cases a higher tmpM means a
                // better row.
                if (!tmpCfault[n]) {
                    tmpM[n] = -denergy[n];
                }// if
            }// for n



            if ((debug != null) && debug.getWillPrint()) {
                debug.decLevel();
                debug.incLevel("Selection table");
                    
                debug.Tstart();
                debug.Trow();
                    debug.TprintBC("line");
                    debug.TprintBC("#");
                    debug.TprintBC("Sel");
                    debug.TprintBC("Target Conf");
                    debug.TprintBC("Dim");
                    debug.TprintBC("Close fault");
                    debug.TprintBC("M<SUP>2</SUP>SUM");
                    debug.TprintBC("RICTED");
                    debug.TprintBC("Dreiding E");
                    debug.TprintBC("Stereo OK");
                    debug.TprintBC("Opt req");
                    for (int idx = 0; idx < tmpA.length; idx++) {
                        debug.Trow();
                        debug.Tprint(idx + "");
                        debug.Tprint(tmpA[idx] + "");
                        debug.Tprint(tmpC[idx] + "");
                        debug.Tprint(tmpTC[idx] + "");
                        debug.Tprint(tmpD[idx] + "");
                        debug.Tprint(tmpCfault[idx] + "");
                        debug.Tprint(TextUtils.formatNumber(tmpM[idx]));
                        debug.Tprint(ricted[idx] + "");
                        debug.Tprint(TextUtils.formatNumber(denergy[idx]));
                        debug.Tprint(stereoOK[idx] + "");
                        debug.Tprint(optreq[idx] + "");
                    }// for idx

                debug.Tstop();


                debug.decLevel();
            }// if
                
            if ((debug != null) && debug.getWillPrint()) debug.printB("Sort selection table");

            //sort by
            //1. dimension (above 3)
            //2. stereo (only if same dimension)
            //3. close fault (only if same dimension and stereo)
            //4. tmpM (in the group of same dim / stereo / fault)

            boolean swap = true;
            // Bubble sort that repeats full passes until one makes no swap. A row whose dimension
            // exceeds 3 moves behind any row of smaller dimension. The stereo, close-fault and
            // tmpM criteria apply only between rows of exactly equal dimension, so a 2 and a 3 are
            // never compared. Higher tmpM comes first.
            int swap_end = tmpA.length - 1;
            
            int tmp;
            double tmp2;
            boolean tmp3;


            while(swap) {
                swap = false;
                for (int idx = 0; idx < swap_end; idx++) {

                    if ((CleanArgs.cleanCanceller != null) && CleanArgs.cleanCanceller.isCancelled()) {
                        lastResult = MAKECOORDS_CANCELLED;
                        return MAKECOORDS_CANCELLED;
                    }// if cancelled
                    
                    boolean swap_dimension = (tmpD[idx] > tmpD[idx + 1]) && (tmpD[idx] > 3);
                    boolean both_3D = (tmpD[idx] <= 3) && (tmpD[idx + 1] <= 3);

                    boolean same_D = (tmpD[idx] == tmpD[idx + 1]);

                    boolean swap_stereo = same_D && (!stereoOK[idx] && stereoOK[idx + 1]);
                    
                    boolean same_stereo = (stereoOK[idx] == stereoOK[idx + 1]);
                    boolean swap_closefault = same_D && same_stereo && (tmpCfault[idx] && !tmpCfault[idx + 1]);
                    boolean both_closeOK = !(tmpCfault[idx]) && !(tmpCfault[idx + 1]);
                    boolean same_closeOK = (tmpCfault[idx] == tmpCfault[idx + 1]);

                    boolean swap_energy = same_D && same_closeOK && same_stereo && (tmpM[idx] < tmpM[idx + 1]);
                    
                        if (swap_dimension || swap_closefault || swap_stereo || swap_energy) {
                            swap = true;

                            tmp = tmpD[idx];
                            tmpD[idx] = tmpD[idx + 1];
                            tmpD[idx + 1] = tmp;

                            tmp = tmpA[idx];
                            tmpA[idx] = tmpA[idx + 1];
                            tmpA[idx + 1] = tmp;
                            tmp = tmpC[idx];
                            tmpC[idx] = tmpC[idx + 1];
                            tmpC[idx + 1] = tmp;

                            tmp2 = tmpM[idx];
                            tmpM[idx] = tmpM[idx + 1];
                            tmpM[idx + 1] = tmp2;

                            tmp2 = denergy[idx];
                            denergy[idx] = denergy[idx + 1];
                            denergy[idx + 1] = tmp2;

                            tmp3 = tmpCfault[idx];
                            tmpCfault[idx] = tmpCfault[idx + 1];
                            tmpCfault[idx + 1] = tmp3;

                            tmp3 = ricted[idx];
                            ricted[idx] = ricted[idx + 1];
                            ricted[idx + 1] = tmp3;

                            tmp3 = stereoOK[idx];
                            stereoOK[idx] = stereoOK[idx + 1];
                            stereoOK[idx + 1] = tmp3;

                            tmp3 = optreq[idx];
                            optreq[idx] = optreq[idx + 1];
                            optreq[idx + 1] = tmp3;
                        }// if swap
                }// for
            }// while

            if ((CleanArgs.cleanCanceller != null) && CleanArgs.cleanCanceller.isCancelled()) {
                lastResult = MAKECOORDS_CANCELLED;
                return MAKECOORDS_CANCELLED;
            }// if cancelled
            
            //clear the RICT marks before the last non-RICTed, stereo correct entry without close fault
            boolean setnonricted = false;
            
            // Walking from the end, the first row found that is not RICTed, is stereo OK and has
            // no close fault switches clearing on, so every row before it loses its RICT mark
            // while rows after it keep theirs. Example: marks T,T,F,T with row 2 passing both
            // tests become F,F,F,T.
            for (int idx = tmpA.length - 1; idx >= 0; idx--) {
                if (setnonricted) ricted[idx] = false;
                else if (!ricted[idx] && stereoOK[idx] && !tmpCfault[idx]) setnonricted = true;
            }// for idx
            
            //count the leading entries that pass each criterion
            int conf3Dno = 0;
            int noclosefault = 0;
            int nonricted3D = 0;
            int stereoOKs = 0;
            int energyOK = 0;

            // conf3Dno, noclosefault, nonricted3D and stereoOKs each grow only while their value
            // still equals idx, so the first failing row freezes them. energyOK is a plain count
            // instead. Example: with denergy[3] at 100, a later row at 1900 passes the 2000 window
            // but would fail the 500 window used once energyOK exceeds maxConfNo.
            for (int idx = 0; idx < tmpA.length; idx++) {

                if ((CleanArgs.cleanCanceller != null) && CleanArgs.cleanCanceller.isCancelled()) {
                    lastResult = MAKECOORDS_CANCELLED;
                    return MAKECOORDS_CANCELLED;
                }// if cancelled
                
                if ((tmpD[idx] <= 3) && (conf3Dno == idx)) conf3Dno++;
                if ((!tmpCfault[idx]) && stereoOK[idx] && (noclosefault == idx)) noclosefault++;
                // A row counts here when it is not RICTed or does not need optimization, has
                // dimension at most 3 and is stereo OK.
                if ((!ricted[idx] || !optreq[idx]) && (tmpD[idx] <= 3) && stereoOK[idx] && (nonricted3D == idx)) nonricted3D++;

                if (stereoOK[idx] && (idx == stereoOKs)) stereoOKs++;

                if ((idx < 4)) {
                    energyOK++;
                }else {
                    if (energyOK <= maxConfNo) {
                        //less conformers than the limit, energy window relative to the 4th entry
                        if ((denergy[idx] - denergy[3]  ) < 2000.0d) energyOK++;
                    }else {
                        //more conformer than the limit
                        maxConfCountReached = true;
                        
                        if ((denergy[idx] - denergy[3]  ) < 500.0d) energyOK++;
                    }// if
                }//if
            }// for idx

            // stereoOKs is 0 exactly when the first sorted row fails stereo, and the step then
            // fails unless ACCEPT_STEREO_NOK is set.
            if ((stereoOKs == 0) && !(cparams.ACCEPT_STEREO_NOK)) {
                if (CleanArgs.cltracer != null) {
                    CleanArgs.cltracer.reportError(5, "Makecoords failed - no stereo ok");
                    CleanArgs.cltracer.decDetail(tmp_trace_fusestep);
                    debug = CleanArgs.cltracer.getDebug();
                }// if
                
                lastResult = MAKECOORDS_FAILED;
                return MAKECOORDS_FAILED;
            }// if


            if ((debug != null) && debug.getWillPrint()) {
                debug.printB("Counts:");
                debug.println("conf3Dno=" + conf3Dno);
                debug.println("noclosefault=" + noclosefault);
                debug.println("nonricted3D=" + nonricted3D);
                debug.println("stereoOKs=" + stereoOKs);
                debug.println("energyOK=" + energyOK);

                debug.incLevel("Sorted selection table");
                    
                debug.Tstart();
                debug.Trow();
                    debug.TprintBC("line");
                    debug.TprintBC("#");
                    debug.TprintBC("Sel");
                    debug.TprintBC("Target Conf");
                    debug.TprintBC("Dim");
                    debug.TprintBC("Close fault");
                    debug.TprintBC("M<SUP>2</SUP>SUM");
                    debug.TprintBC("RICTED");
                    debug.TprintBC("StereoOK");
                    debug.TprintBC("opt req");
                    for (int idx = 0; idx < tmpA.length; idx++) {
                        debug.Trow();
                        debug.Tprint(idx + "");
                        debug.Tprint(tmpA[idx] + "");
                        debug.Tprint(tmpC[idx] + "");
                        debug.Tprint(tmpTC[idx] + "");
                        debug.Tprint(tmpD[idx] + "");
                        debug.Tprint(tmpCfault[idx] + "");
                        debug.Tprint(TextUtils.formatNumber(tmpM[idx]));
                        debug.Tprint(ricted[idx] + "");
                        debug.Tprint(stereoOK[idx] + "");
                        debug.Tprint(optreq[idx] + "");
                    }// for idx

                debug.Tstop();
                debug.decLevel();
            }// if


            // valids stops at the first index equal to any positive count, which is the smallest
            // positive count, or the table length if all counts are zero. Example: conf3Dno 10,
            // nonricted3D 6, stereoOKs 8 and energyOK 5 give valids 5.
            int valids = 0;
            for (valids = 0; valids < tmpA.length; valids++) {
                if ((CleanArgs.cleanCanceller != null) && CleanArgs.cleanCanceller.isCancelled()) {
                    lastResult = MAKECOORDS_CANCELLED;
                    return MAKECOORDS_CANCELLED;
                }// if cancelled
                
                if ((conf3Dno > 0) && (valids == conf3Dno)) {
                    break;
                }else if ((nonricted3D > 0) && (valids == nonricted3D)) {
                    break;
                }else if ((stereoOKs > 0) && (valids == stereoOKs)) {
                    break;
                }else if ((energyOK > 0) && (valids == energyOK)) {
                    break;
                }// if
            
            }// for valids

            if ((debug != null) && debug.getWillPrint()) debug.printHR();
            if ((debug != null) && debug.getWillPrint()) debug.printB("Diagonal sort");

            //diagonalise
            int slp [] = new int[store.conformers];
            // slp starts at each conformer's own index and is bumped on each use, so a row's slc
            // is its target conformer plus the number of earlier rows with the same target.
            // Sorting by slc, with ties broken by target, interleaves conformers: targets 0,0,0,1
            // get slc 0,1,2,1 and end in the order row0, row1, row3, row2.
            for (int idx = 0; idx < slp.length; idx++) {
                slp[idx] = idx;
            }// for idx

            int []  slc = new int[valids];
            for (int idx = 0; idx < valids; idx++) {
                slc[idx] = slp[tmpTC[idx]]++;
            }// for idx

            int []  dpt = new int[valids];
            for (int idx = 0; idx < valids; idx++) {
                dpt[idx] = idx;
            }// for idx

            if ((debug != null) && debug.getWillPrint()) {
                debug.incLevel("Initial diagonal permution");
                debug.Tstart();
                debug.Trow();
                    debug.TprintBC("line");
                    debug.TprintBC("#");
                    debug.TprintBC("Sel");
                    debug.TprintBC("Target Conf");
                    debug.TprintBC("Dim");
                    debug.TprintBC("Close fault");
                    debug.TprintBC("M<SUP>2</SUP>SUM");
                    debug.TprintBC("dpt");
                    debug.TprintBC("slc");

                    for (int ii = 0; ii < valids; ii++) {
                        int idx = ii;
                        debug.Trow();
                        debug.Tprint(idx + "");
                        debug.Tprint(tmpA[idx] + "");
                        debug.Tprint(tmpC[idx] + "");
                        debug.Tprint(tmpTC[idx] + "");
                        debug.Tprint(tmpD[idx] + "");
                        debug.Tprint(tmpCfault[idx] + "");
                        debug.Tprint(TextUtils.formatNumber(tmpM[idx]));
                        debug.Tprint(dpt[idx] + "");
                        debug.Tprint(slc[idx] + "");
                    }// for ii

                debug.Tstop();
                debug.decLevel();
            }// if

            //sort slc and dpt
            swap = true;
            // dpt moves together with slc, so after sorting dpt[i] names the selection-table row
            // placed at position i. swap_end shrinks by one per pass because the largest remaining
            // slc has settled at the end.
            swap_end = valids - 1;

            while(swap) {
                swap = false;
                for (int idx = 0; idx < swap_end; idx++) {
                    if (
                        (slc[idx] > slc[idx + 1]) ||
                        ((slc[idx] == slc[idx + 1]) && (tmpTC[dpt[idx]] > tmpTC[dpt[idx + 1]]))
                        ) {
                        int j = slc[idx];
                        slc[idx] = slc[idx + 1];
                        slc[idx + 1] = j;

                        j = dpt[idx];
                        dpt[idx] = dpt[idx + 1];
                        dpt[idx + 1] = j;
                        swap = true;
                    }// if swap
                }// for
                swap_end--;
            }// while


            if ((debug != null) && debug.getWillPrint()) {

                debug.incLevel("Permutated table");

                debug.Tstart();
                debug.Trow();
                    debug.TprintBC("line");
                    debug.TprintBC("Selection table row");
                    debug.TprintBC("#");
                    debug.TprintBC("Sel");
                    debug.TprintBC("Target Conf");
                    debug.TprintBC("Dim");
                    debug.TprintBC("Close fault");
                    debug.TprintBC("M<SUP>2</SUP>SUM");
                    debug.TprintBC("slc");

                    for (int ii = 0; ii < valids; ii++) {
                        int idx = dpt[ii];
                        debug.Trow();
                        debug.Tprint(ii + "");
                        debug.Tprint(idx + "");
                        debug.Tprint(tmpA[idx] + "");
                        debug.Tprint(tmpC[idx] + "");
                        debug.Tprint(tmpTC[idx] + "");
                        debug.Tprint(tmpD[idx] + "");
                        debug.Tprint(tmpCfault[idx] + "");
                        debug.Tprint(TextUtils.formatNumber(tmpM[idx]));
                        debug.Tprint(slc[ii] + "");
                    }// for idx
                debug.Tstop();
                debug.decLevel();
            }// if

            int [] selA = new int[maxConfNo];
            int [] selC = new int[maxConfNo];

            // Copies up to maxConfNo rows in diagonal order. n ends as the number copied, the
            // smaller of maxConfNo and valids, since valids never exceeds tmpA.length.
            for (n = 0; n < selA.length && n < tmpA.length && n < valids; n++) {
                selA[n] = tmpA[dpt[n]];
                selC[n] = tmpC[dpt[n]];
            }//for

            if ((debug != null) && debug.getWillPrint()) {

                debug.printHR();

                debug.printB("State:");

                frags.printOut(debug);
                frags.printInnerCoordinates(debug);

                debug.println("Max conf: " + maxConfNo);
                debug.println("Final candidates: " + confs);
                debug.println("Valid conformers: " + valids);
                debug.println("Conformer storage: " + tmpA.length);
                debug.println("Selected conformers: " + n);

                debug.printHR();
                debug.println("Check for optimization");
            }//if

            // norig keeps the count before the last-step reduction to one. It bounds the
            // optimization arrays and the extra rows that can stand in for failed optimizations.
            final int norig = n;

            if ((currentFuseStep == seq.cmds - 1) && (!doConfAnal) ) {

                if (n > 1) n = 1;
                if ((debug != null) && debug.getWillPrint()) {
                    debug.printB("Set conformer count to 1.");
                }//if
            }//if

            //check out if optimization is needed
            boolean optimize = true;
            // Optimization runs when any of the first norig selected final items has opt_required
            // set, even if n was cut to 1.
            boolean noOptimize = true;
            for (int idx = 0; idx < norig; idx++) {
                if (store.getFinal(selA[idx]).opt_required) noOptimize = false;
            }// for idx
            if (noOptimize) optimize = false;

            int [] optsteps = null;
            int edgeno[] = null;

            double [] de = null;
            FragmentAtomFuseStore.FinalDescriptorArray poda;

            if (optimize) {
                // poda describes the selection before optimization; its stereo flags are filled,
                // and each of its entries is passed to paramlog with the matching optimization
                // step.
                poda = new FragmentAtomFuseStore.FinalDescriptorArray(norig, selA, selC, null);

                poda.fillStereoOk(store, molf, debug);

                    if ((debug != null) && debug.getWillPrint()) {
                        debug.printB("Opt. required!");
                        debug.incLevel("Init final descriptors");
                            poda.printout(debug);
                        debug.decLevel();
                    }// if debug

                    double e0 = denergy[dpt[0]];
                    int on = 0;
                    
                    int cp = 0;

                    boolean ready = false;

                    CleanDebug.MolAppletRecorder optrec = null;

                    if ((debug != null) && (debug.getWillPrint())) {
                        optrec = new CleanDebug.MolAppletRecorder("Optimization states", "Optimization states");
                    }//if
                    
                    boolean dodebug = (debug != null) && (debug.getWillPrint());
                    
                    if (dodebug) {
                        debug.incLevel("Create phantom atoms");
                    }// if
                    
                    if ((CleanArgs.cleanCanceller != null) && CleanArgs.cleanCanceller.isCancelled()) {
                        lastResult = MAKECOORDS_CANCELLED;
                        return MAKECOORDS_CANCELLED;
                    }// if cancelled
                    
                    // Phantom atoms are added once before the loop, refreshed for each candidate
                    // by updatePhantomCoordinates, and disabled after the loop.
                    molf.addPhantomAtomsForDreiding(debug);

                    if (dodebug) {
                        debug.decLevel();
                        debug.incLevel("Mol fragment with phantoms");
                            molf.printout(debug);
                        debug.decLevel();
                        debug.println("Optimization loop for " + n);
                    }// if
                    
                    optsteps = new int[norig];
                    edgeno = new int[norig];

                    // n may grow inside the loop and so extend it to further selected rows. Since
                    // the increment requires norig > n, cp stays below norig and therefore within
                    // optsteps and edgeno.
                    for (cp = 0; cp < n; cp++) {
                        // -1 marks a selection that was not optimized; the paramlog report after
                        // the loop only handles descriptors with optSteps >= 0.
                        optsteps[cp] = -1;

                        if ((debug != null) && (debug.getWillPrint())) {
                            debug.println("Optimization for " + cp);
                        }//if

                        FragmentAtomFinalItem fin = store.getFinal(selA[cp]);
                        
                        //ring steps are optimized only when their descriptor asks for it
                        final boolean no_optimization_for_ring =
                                    (seq.OP_Flags[currentFuseStep] == 2) &&
                                    ((seq.OP_Desc[currentFuseStep] & 2) == 0);
                        final boolean do_optimize_fuse_step = fin.isOptRequired(selC[cp]);

                        // ready means this selection is left as it is. Besides the ring-step rule
                        // above, a selection is also skipped when its final item does not require
                        // optimization for selC[cp].
                        ready = no_optimization_for_ring || (!do_optimize_fuse_step);
                        
                        if (!ready) {

                                if ((debug != null) && (debug.getWillPrint())) {
                                    debug.incLevel("Optimize selection " + cp);
                                }//if

                                //OPTIMIZATION LOOP


                                    if ((debug != null) && (debug.getWillPrint())) {
                                        debug.println("Get coordinates");
                                    }// if


                                    double [] metricFin = store.getFinalMetric(fin);
                                    double [][] coords = store.getFinalCoordArray(fin, selC[cp]);

                                    double [] newM = new double[3];
                                    double [][] newC = new double[coords.length][3];
                                    // The candidate's coordinates are copied into molf before the
                                    // phantom update, because both the update and the optimizer
                                    // constructed below read molf.
                                    for (int j = 0; j < molf.a; j++) { for (int k = 0; k < 3; k++) { molf.coord[j][k] = coords[j][k]; } }

                                    if ((debug != null) && (debug.getWillPrint())) {
                                        debug.println("Update phantoms");
                                    }// if

                                    molf.updatePhantomCoordinates(debug);
                                    dodebug = (debug != null) && (debug.getWillPrint());
                                    if (dodebug) {
                                        debug.incLevel("Phantom atom list:");
                                        for (int idx = 0; idx < molf.pal.size(); idx++) {
                                            ((StereoCriteriaList.PhantomAtomDescriptor)molf.pal.get(idx)).printout(debug);
                                        }// for idx
                                        debug.decLevel();
                                        
                                        debug.incLevel("Molecule with phantoms:");
                                        myMolecule.printout(debug, molf);
                                        debug.decLevel();
                                        
                                        debug.incLevel("Inner coordinates:");
                                        myMolecule.printInnerCoordinates(debug, molf);
                                        debug.decLevel();
                                    }// if

                                    Molecule pm = null;

                                    String pmfname = null;
                                    if (dodebug) {                                    
                                        pm = myMolecule.constructMolecule(molf);

                                        molf.writeMoleculeApplet(pm, debug, null, "Show with phantoms", "message", optrec);
                                        
                                        pmfname = molf.writeMoleculeApplet(pm, debug, null, "Opt. animation", 
                                                                        "message", optrec);
                                    }// if
                                    
                                    double en = 0.0;
                                    
                                    if ((debug != null) && debug.getWillPrint()) {
                                        debug.incLevel("Invoke MMOptimization constructor");
                                    }// if
                                    
                                    // A new MMOptimization is created over molf for each
                                    // candidate, with its own debugPrintout rather than the active
                                    // printer.
                                    final Opt3D.MMOptimization mmOpt = new Opt3D.MMOptimization(molf, new debugPrintout());
                                    
                                    if ((debug != null) && debug.getWillPrint()) {
                                        debug.decLevel();
                                    }// if 

                                    final Molecule f_pm = pm;
                                    final myMolecule f_molf = molf;
                                    final String f_pmfname = pmfname;
                                    
                                    if ((debug != null) && (debug.getWillPrint())) debug.incLevel("Invoke Dreiding optimization");
                                            final SimpleCanceller f_cleanCanceller = CleanArgs.cleanCanceller;

                                            Clean3D.ProgressTool.enableSkip();
                                            // cango is false while the UI optimiser is paused,
                                            // which puts the canceller below into single-step
                                            // mode.
                                            Clean3D.ProgressTool.cango = !Clean3D.OPT_UI_OPTIMISER_PAUSED;

                                            // The optimization stops on the global canceller or on
                                            // the ProgressTool cancelled and skipped flags. In
                                            // step mode, canIStep grants one step each time
                                            // canstep has been set to true and clears it again
                                            // after reading.
                                            Clean3D.ProgressTool.Canceller canceller = 
                                                    new Clean3D.ProgressTool.Canceller() {
                                                            public boolean isCancelled() {
                                                                return ((f_cleanCanceller != null) && f_cleanCanceller.isCancelled()) || 
                                                                    Clean3D.ProgressTool.cancelled ||
                                                                    Clean3D.ProgressTool.skipped;
                                                            }// isCancelled()
                                                            
                                                            public boolean canIStep() {
                                                                if (Clean3D.ProgressTool.cango) return true;
                                                                boolean ret = Clean3D.ProgressTool.canstep;
                                                                Clean3D.ProgressTool.canstep = false;
                                                                
                                                                return ret;
                                                            }// canIStep()
                                                        };

                                            final Optimization optimizer = new Optimization(mmOpt, canceller);


                                            // Intermediate steps use OPT_LIMITS_PREOPT. The last
                                            // step uses OPT_LIMITS_LASTOPTCA with conformer
                                            // analysis and OPT_LIMITS_LASTOPT without. The
                                            // override replaces the looked-up value.
                                            int limitToUse = CleanArgs.OPT_LIMITS_PREOPT;
                                            if (currentFuseStep == seq.cmds - 1) {
                                                if (doConfAnal) limitToUse = CleanArgs.OPT_LIMITS_LASTOPTCA;
                                                else limitToUse = CleanArgs.OPT_LIMITS_LASTOPT;
                                            }// if

                                            if ((CleanArgs.cleanCanceller != null) && CleanArgs.cleanCanceller.isCancelled()) {
                                                lastResult = MAKECOORDS_CANCELLED;
                                                return MAKECOORDS_CANCELLED;
                                            }// if cancelled

                                            double optLimit = CleanArgs.OPT_LIMITS_VALUES[limitToUse]; 
                                            if (overrideOptimizationLimit) {
                                                optLimit = overridenOptimizationLimit;
                                            }// if
                                            
                                            en = optimizer.GradOpt(Clean3D.OPT_TO_USE, optLimit);

                                            if ((CleanArgs.cleanCanceller != null) && CleanArgs.cleanCanceller.isCancelled()) {
                                                lastResult = MAKECOORDS_CANCELLED;
                                                return MAKECOORDS_CANCELLED;
                                            }// if cancelled
                                            
                                            Clean3D.ProgressTool.disableSkip();
                                            
                                            if ((debug != null) && debug.getWillPrint()) {
                                                debug.decLevel();
                                            }// if
                                            
                                            
                                            if ((debug != null) && (debug.getWillPrint())) {
                                                debug.println("Energy: " + en);
                                            }//if

                                            // These checks run only while norig > n, that is while
                                            // unused selected rows remain to stand in. The
                                            // optimized molf is tested for stereo and for unbonded
                                            // atoms that are too close.
                                            if (norig > n) {
                                                if ((debug != null) && debug.getWillPrint()) debug.incLevel("Stereo check");
                                                boolean stereoOk = molf.stereo.checkStereo(new StereoCriteriaList.coordinateQuery() {
                                                                                                public double[] get(int i) {
                                                                                                    return f_molf.coord[i];
                                                                                                }// get(int)
                                                                                                public boolean isPlaced(int i) {
                                                                                                    return true;
                                                                                                }// isPlaced
                                                                                            }, debug);
                                                if ((debug != null) && debug.getWillPrint()) debug.decLevel();
                                                
                                                if ((debug != null) && debug.getWillPrint()) debug.println("Stereo OK:" + stereoOk);
                                                
                                                boolean proxfailed = false;
                                                placeCheck: for (int j = 0; j < molf.a; j++) {
                                                    for (int k = j + 1; k < molf.a; k++) {
                                                        // Only unbonded pairs, with bonds[j][k] == -1, are
                                                        // tested. Their V.dot value must reach 2.0, or 1.0
                                                        // when both atoms have anum 1, and the first pair
                                                        // below its limit ends the scan.
                                                        if (molf.bonds[j][k] == -1) {
                                                            final double dist = V.dot( V.minus(molf.coord[j], molf.coord[k]) );
                                                            
                                                            double mlimit = 2.0;
                                                            if ((molf.anum[j] == 1) && (molf.anum[k] == 1)) mlimit = 1.0;
                                                            
                                                            if (dist < mlimit) proxfailed = true;
                                                            if (proxfailed == true) {
                                                                break placeCheck;
                                                            }// if
                                                        }// if
                                                    }// for k
                                                }// for j
                                                
                                                if ((debug != null) && debug.getWillPrint()) 
                                                        debug.println("Proximity failed: " + proxfailed);
                                                
                                                //take one more selection in place of a failed one
                                                if (!stereoOk || proxfailed) {
                                                    n++;
                                                }// if
                                            }// if
                                            
                                            if (dodebug) {
                                                myMolecule.fillMoleculeCoordinates(molf, pm);
                                                molf.writeMoleculeApplet(pm, debug, null, "AFTER OPT", "message", optrec);
                                            }// if
                                            
                                            if ((debug != null) && (debug.getWillPrint())) {
                                                debug.decLevel();
                                            }// if

                                            // The optimized molf coordinates are written back into
                                            // coords and then copied, together with the item's
                                            // metric, into newC and newM for a new final item that
                                            // belongs to the same fuse item fin.no.
                                            for (int j = 0; j < molf.a; j++) { for (int k = 0; k < 3; k++) { coords[j][k] = molf.coord[j][k]; } }

                                            for (int dim = 0; dim < 3; dim++) {
                                                newM[dim] = metricFin[dim];
                                                for (int j = 0; j < coords.length; j++) { 
                                                    newC[j][dim] = coords[j][dim];
                                                }// for j
                                            }// for dim

                                            final FragmentAtomFinalItem newfin = new FragmentAtomFinalItem(fin.no, newC, newM);
                                            final int newfinindex = store.finals.add(newfin);

                                            SUMMARY_OPT++;

                                            if (paramlog != null) {
                                                edgeno[cp] = paramlog.mergeOptimizationStep(currentFuseStep, selA[cp], newfinindex, poda.fda[cp]);
                                            }// if paramlog != null


                                    // The selection now points at the last appended final item,
                                    // with conformer 0 inside it.
                                    selA[cp] = store.finals.size() - 1;
                                    selC[cp] = 0;
                                    // optimizer.laststepcount is the iteration count reported for
                                    // this selection.
                                    optsteps[cp] = optimizer.laststepcount;

                                    //===================================================
                                }// if !ready
                                else {
                                    if ((debug != null) && (debug.getWillPrint())) {
                                        debug.println(" Optimization delayed...");
                                    }//if
                                }//if
                            }// for cp

                            if (optrec != null) optrec.placeButtonApplet(debug);

                            // After the loop, the selection is described again with the
                            // optimization step counts and filtered in this order: stereo fill,
                            // proximity fill, paramlog reporting, stereo sort, clipping, NaN
                            // removal and duplicate removal.
                            molf.disablePhantomAtomsForDreiding();
                            dodebug = (debug != null) && (debug.getWillPrint());
                            if (dodebug) {
                                debug.printBC("Stereo backcheck");
                                debug.incLevel("Init final descriptors");
                            }// if
                            
                                final FragmentAtomFuseStore.FinalDescriptorArray da =
                                    new FragmentAtomFuseStore.FinalDescriptorArray(
                                                                            n, selA, selC, optsteps);

                                if (dodebug) {
                                    da.printout(debug);
                                }// if
                                
                            if (dodebug) {
                                debug.decLevel();
                            }// if
                            
                            if ((CleanArgs.cleanCanceller != null) && CleanArgs.cleanCanceller.isCancelled()) {
                                lastResult = MAKECOORDS_CANCELLED;
                                return MAKECOORDS_CANCELLED;
                            }// if cancelled
                            
                            //fill stereo only
                            if ((debug != null) && debug.getWillPrint()) debug.incLevel("Stereo check");
                                da.fillStereoOk(store, molf, debug);
                            if ((debug != null) && debug.getWillPrint()) debug.decLevel();
                            
                            if ((CleanArgs.cleanCanceller != null) && CleanArgs.cleanCanceller.isCancelled()) {
                                lastResult = MAKECOORDS_CANCELLED;
                                return MAKECOORDS_CANCELLED;
                            }// if cancelled
                        
                            // Proximity is filled only at the last step and only when stereo
                            // failures are not accepted; ClipProxNOK below is guarded by the same
                            // test.
                            if ( (!cparams.ACCEPT_STEREO_NOK ) && (currentFuseStep == seq.cmds - 1)) {
                                if ((debug != null) && debug.getWillPrint()) debug.incLevel("Proximity check");
                                    da.fillProxOK(store, molf, debug);
                                if ((debug != null) && debug.getWillPrint()) debug.decLevel();
                            }// if last step
                        
                            if ((debug != null) && debug.getWillPrint()) {
                                debug.incLevel("After stereo and proximity check");
                                    da.printout(debug);
                                debug.decLevel();
                            }// if

                            if (paramlog != null) {
                                for (int idx = 0; idx < da.valids; idx++) {
                                    if (da.fda[idx].optSteps >= 0) {
                                        paramlog.reportOptimizedFinalDescriptor(edgeno[idx], da.fda[idx]);
                                    }// if
                                }// for idx
                            }// if paramlog != null, reporting back the optimizations
                            

                            da.SortByStereoOK();



                            if ((debug != null) && debug.getWillPrint()) {
                                debug.incLevel("After stereook sort");
                            }// if
                            if ((debug != null) && debug.getWillPrint()) {
                                da.printout(debug);
                            }// if
                            if ((debug != null) && debug.getWillPrint()) {
                                debug.decLevel();
                            }// if
                            
                            // ClipStereoNOK receives the ACCEPT_STEREO_NOK flag, while the
                            // proximity clip depends on the same condition that guarded
                            // fillProxOK.
                            da.ClipStereoNOK(cparams.ACCEPT_STEREO_NOK);
                            if ((!cparams.ACCEPT_STEREO_NOK) && (currentFuseStep == seq.cmds - 1)) {
                                da.ClipProxNOK();
                            }// if last step
                            
                            if ((debug != null) && debug.getWillPrint()) {
                                debug.incLevel("After clipping stereo (and proximity) NOK");
                                    da.printout(debug);
                                debug.decLevel();
                            }// if

                            if ((CleanArgs.cleanCanceller != null) && CleanArgs.cleanCanceller.isCancelled()) {
                                lastResult = MAKECOORDS_CANCELLED;
                                return MAKECOORDS_CANCELLED;
                            }// if cancelled
                            
                            //remove NANs occuring in FinalDescriptorArray
                            if ((debug != null) && debug.getWillPrint()) debug.incLevel("Remove NANs");
                               da.removeNANs(store, molf, debug);   
                            if ((debug != null) && debug.getWillPrint()) debug.decLevel();
                            
                            if ((CleanArgs.cleanCanceller != null) && CleanArgs.cleanCanceller.isCancelled()) {
                                lastResult = MAKECOORDS_CANCELLED;
                                return MAKECOORDS_CANCELLED;
                            }// if cancelled
                            
                            if ((debug != null) && debug.getWillPrint()) debug.incLevel("Remove duplicates");
                                // The standard duplicate pass uses no suffix. A second pass using
                                // the suffix in OPT_DEBUG_SAMESUFFIX runs only when that option is
                                // set.
                                da.removeDuplicates(store, molf, debug, null, false);
                            if ((debug != null) && debug.getWillPrint()) debug.decLevel();

                            if ((CleanArgs.cleanCanceller != null) && CleanArgs.cleanCanceller.isCancelled()) {
                                lastResult = MAKECOORDS_CANCELLED;
                                return MAKECOORDS_CANCELLED;
                            }// if cancelled

                            if (Clean3D.OPT_DEBUG_SAMESUFFIX != null) {
                                if ((debug != null) && debug.getWillPrint()) debug.incLevel("Remove duplicates again");
                                    da.removeDuplicates(store, molf, debug, Clean3D.OPT_DEBUG_SAMESUFFIX, true);
                                if ((debug != null) && debug.getWillPrint()) debug.decLevel();

                                if ((CleanArgs.cleanCanceller != null) && CleanArgs.cleanCanceller.isCancelled()) {
                                    lastResult = MAKECOORDS_CANCELLED;
                                    return MAKECOORDS_CANCELLED;
                                }// if cancelled
                                
                            }// if OPT_DEBUG_SAMESUFFIX

                            if ((debug != null) && debug.getWillPrint()) {
                                debug.incLevel("After removed duplicates");
                                    da.printout(debug);
                                debug.decLevel();
                            }// if

                            // The filtered descriptor array now defines the surviving selections
                            // and the Dreiding energies handed to the merge.
                            n = da.getn();
                            selA = da.getSelA();
                            selC = da.getSelC();
                            de = da.getDreidingE();

                        // If every selection was filtered out, the step cannot continue and the
                        // run fails after closing the tracer detail.
                        if (n == 0) {
                            if (CleanArgs.cltracer != null) {
                                CleanArgs.cltracer.reportError(5, "Makecoords failed");
                                CleanArgs.cltracer.decDetail(tmp_trace_fusestep);

                                debug = CleanArgs.getDebug();
                            }//if

                            lastResult = MAKECOORDS_FAILED;
                            return MAKECOORDS_FAILED;
                        }//if

                    }else {
                        //optimize = false
                        if ((debug != null) && debug.getWillPrint()) {
                            debug.printBC("No optimization");
                        }// if
                        
                        if ((debug != null) && debug.getWillPrint()) debug.println("Remove duplicateds");
                        // Without optimization, the selection is only filled with stereo and
                        // energy values and deduplicated; no stereo or proximity clipping happens
                        // on this path.
                        final FragmentAtomFuseStore.FinalDescriptorArray da =
                            new FragmentAtomFuseStore.FinalDescriptorArray(
                                                                            n, selA, selC, null);
                        
                        if ((debug != null) && debug.getWillPrint()) debug.incLevel("Fill stereoOK and energy");
                            da.fillStereoOk(store, molf, debug);
                        if ((debug != null) && debug.getWillPrint()) debug.decLevel();

                            if ((debug != null) && debug.getWillPrint()) {
                                debug.incLevel("Filled table");
                                    da.printout(debug);
                                debug.decLevel();
                            }// if

                            if ((CleanArgs.cleanCanceller != null) && CleanArgs.cleanCanceller.isCancelled()) {
                                lastResult = MAKECOORDS_CANCELLED;
                                return MAKECOORDS_CANCELLED;
                            }// if cancelled

                            if ((debug != null) && debug.getWillPrint()) debug.incLevel("Remove duplicates");
                                da.removeDuplicates(store, molf, debug, null, true);
                            if ((debug != null) && debug.getWillPrint()) debug.decLevel();

                            if ((CleanArgs.cleanCanceller != null) && CleanArgs.cleanCanceller.isCancelled()) {
                                lastResult = MAKECOORDS_CANCELLED;
                                return MAKECOORDS_CANCELLED;
                            }// if cancelled
                            
                            if ((debug != null) && debug.getWillPrint()) debug.incLevel("After remove");
                                if ((debug != null) && debug.getWillPrint()) da.printout(debug);
                            if ((debug != null) && debug.getWillPrint()) debug.decLevel();

                            if ((debug != null) && debug.getWillPrint()) debug.println("New n: " + n);

                            // n, selA, selC and de are taken from the deduplicated array, so any
                            // debug count printed just before this still shows the earlier n.
                            n = da.getn();
                            selA = da.getSelA();
                            selC = da.getSelC();
                            de = da.getDreidingE();

                        if (n == 0) {
                            if (CleanArgs.cltracer != null) {
                                CleanArgs.cltracer.reportError(5, "Makecoords failed");
                                CleanArgs.cltracer.decDetail(tmp_trace_fusestep);

                                debug = CleanArgs.getDebug();
                            }//if

                            lastResult = MAKECOORDS_FAILED;
                            return MAKECOORDS_FAILED;
                        }//if
                    }//if optimize

                if ((debug != null) && debug.getWillPrint()) debug.printHR();
                if ((debug != null) && debug.getWillPrint()) debug.printB("Do merge");

                if (paramlog != null) {
                    // paramlog records the final selection before the merge alters the store.
                    paramlog.mergeSelASelC(currentFuseStep, store, n, selA, selC);
                }// if paramlog != null

                // mergeFinalAtoms applies the n chosen pairs of final item and conformer, with
                // their energies de, to the store, and updateFcmd then records this step in frags.
                store.mergeFinalAtoms(n, selA, selC, de, debug);

                frags.updateFcmd(currentFuseStep);

                if ((debug != null) && debug.getWillPrint()) {
                    frags.printOut(debug);
                    frags.printInnerCoordinates(debug);
                }// if

                if (CleanArgs.cltracer != null) {
                    CleanArgs.cltracer.decDetail(tmp_trace_fusestep);

                    debug = CleanArgs.getDebug();
                }// if
                
                //test after merge
                if ((debug != null) && debug.getWillPrint()) {
                    // The stereo back-check only runs and reports inside debug output; it does not
                    // affect the result.
                    boolean stereochk = frags.printStereoBackcheck(debug);

                    debug.println("Confs: <B>" + store.conformers + "</B>");
                    debug.println("Finals: <B>" + store.getFinalSize() + "</B>");
                    debug.println("Mergeds: <B>" + frags.confs[a1] + "</B>");
                    
                    switch (seq.OP_Flags[currentFuseStep]) {
                        case 1: debug.println("<B>Chain</B>"); break;
                        case 2: debug.println("<B>Ring</B>"); break;
                        case 3: debug.println("<B>Ring close</B>"); break;
                        case 4: debug.println("<B>Interring BB</B>"); break;
                        case 5: debug.println("<B>Ringset center</B>"); break;
                    }// switch OP_Flags

                    if (SUMMARY_RICT != 0) debug.println("RICTs: " + SUMMARY_RICT);
                    if (SUMMARY_NEWD != 0) debug.println("NEWDs: " + SUMMARY_NEWD);
                    if (SUMMARY_OPT != 0) debug.println("OPTs: " + SUMMARY_OPT);

                    if (!stereochk) {
                        debug.printB("Stereo failed");
                    }
                }// if
                
                if ((CleanArgs.cleanCanceller != null) && CleanArgs.cleanCanceller.isCancelled()) {
                    lastResult = MAKECOORDS_CANCELLED;
                    return MAKECOORDS_CANCELLED;
                }// if cancelled

        }// if

        //fragment-fragment fuse step
        int opTypeNotImpl = seq.OP_Type[currentFuseStep];
        // Fragment-fragment steps only print debug output and leave frags unchanged.
        if (opTypeNotImpl == -3) {
                int f1 = seq.OP1_Ref[currentFuseStep];
                int f2 = seq.OP2_Ref[currentFuseStep];

                if ((debug != null) && debug.getWillPrint()) {
                    debug.incLevel("FUSE step " + currentFuseStep + " F " + f1 + " - F " + f2);
                }// if

                    if ((debug != null) && debug.getWillPrint()) {
                        debug.println("NOT IMPLEMENTED.");
                    }// if

                    if ((debug != null) && debug.getWillPrint()) {
                        frags.printInnerCoordinates(debug);
                    }// if

                    if ((debug != null) && debug.getWillPrint()) {
                        frags.printOut(debug);
                    }// if

                if ((debug != null) && debug.getWillPrint()) {
                    debug.decLevel();
                }// if
        }// if not yet implemented: F-F

        // sel names the added atom for the conformer applet after an atom-fragment step and stays
        // null for other steps.
        String sel = null;
        if (seq.OP_Type[currentFuseStep] == -2) 
                sel = "" + seq.OP1_Ref[currentFuseStep];
            
        if (CleanArgs.cltracer != null) {
            CleanArgs.cltracer.changeTaskID(4, currentFuseStep);
            CleanArgs.getDebug();
        }// if

        if ((CleanArgs.cltracer != null) && CleanArgs.cltracer.getVisualisationState()) {
            if ((debug != null) && debug.getWillPrint()) {
                frags.writeConformersApplet(sel, "State of fragment store after fuseStep <B>"
                    + currentFuseStep + "</B>:");
            }// if
        }// if

        long timeNow = System.currentTimeMillis();

        if ((debug != null) && debug.getWillPrint()) debug.println("Last step time: " + (timeNow - timeBeforeStep));

        if (pmon != null) {
            pmon.set(currentFuseStep + 1);
        }// if

    }//for


        }// Debug_Skipbuild

    if ((debug != null) && debug.getWillPrint()) {
        debug.printHR();

        debug.println("Fuse sequence processed");

        frags.printOut(debug);
        frags.printInnerCoordinates(debug);
    }//if

    // Unless stereo failures are accepted, conformer 0 is checked bond by bond after the whole
    // sequence, and one bond over the threshold fails the run. Example: a desired length of 1.5
    // gives a threshold of 9.0 for the V.dot value.
    if (!cparams.ACCEPT_STEREO_NOK) {
        boolean blerror = false;
        for (int bondIdx = 0; bondIdx < seq.mol.b; bondIdx++) {
            final int a1 = seq.mol.bat[0][bondIdx];
            final int a2 = seq.mol.bat[1][bondIdx];

            final double desBLen = seq.mol.blen[bondIdx];

            final double dist2 =  V.dot( V.minus(frags.getCoordinate(0, a1), frags.getCoordinate(0, a2)) );

            //fail if a bond is longer than twice its desired length
            if (dist2 > desBLen*desBLen*4.0) {
                System.err.println("Metrid (bond) mismatch: " + a1 + " " + a2);
                if (CleanArgs.cltracer != null) {
                    CleanArgs.cltracer.reportError(5, "Makecoords failed - bond length error");
                }// if
                lastResult = MAKECOORDS_FAILED;
                return MAKECOORDS_FAILED;
            }// if
        }// for bondIdx
    }// if

    // Results are published only after all checks pass; lastCoords and lastEnergy take the arrays
    // of the fragment store.
    lastCoords = frags.getCoordArray();
    lastEnergy = frags.getEnergyArray();

    // The conformers are written to finalsfile only when a name was given.
    if (finalsfile != null) frags.writeAllConformers(finalsfile);

    //store final coordinates in the molecule
    for (int atomIdx = 0; atomIdx < mol.a; atomIdx++) {
        // mol.coord receives conformer 0 of the store, so after success the molecule itself holds
        // the first conformer.
        mol.coord[atomIdx][0] = frags.coords[0].getV(atomIdx, 0);
        mol.coord[atomIdx][1] = frags.coords[0].getV(atomIdx, 1);
        mol.coord[atomIdx][2] = frags.coords[0].getV(atomIdx, 2);
    }// for atomIdx

    lastResult = MAKECOORDS_OK;
    return MAKECOORDS_OK;
}//makeCoords2_0(CleanCheck.BuildParamLog, CleanParams, String, ProgressMonitor, boolean)


    /**
     * Seeds a fragment with a1 at the origin and a2 on the x axis at the bond length, or at 1.5
     * when the sequence has no bond between them, signalled by an index below 0. Both atoms get
     * one conformer, dimension 3 and unit metric in conformer 0. updateFcmd is called before the
     * coordinates are written. Steps whose OP_Type is not -1 are refused.
     */
    private void doAtomAtomFusingStep(FuseCommandSequence seq, FragmentStore frags, debugPrintout debug, int step) {
        if (seq.OP_Type[step] != -1)  {
                throw new UnsupportedOperationException("Not an atom-atom fuse step");
        }// if
        
        int a1 = seq.OP1_Ref[step];
        int a2 = seq.OP2_Ref[step];

        int bondIdx = seq.mol.bonds[a1][a2];
        double bondLen = 1.5;
        if (bondIdx >= 0) bondLen = seq.mol.blen[bondIdx];

        //apply new fragment, new atoms
        frags.confs[a1] = 1;
        frags.confs[a2] = 1;

        frags.dims[0][a1] = 3;
        frags.dims[0][a2] = 3;

        frags.updateFcmd(step);

        frags.coords[0].putV(a1, 0, 0.0);
        frags.coords[0].putV(a1, 1, 0.0);
        frags.coords[0].putV(a1, 2, 0.0);
        frags.coords[0].putV(a2, 0, bondLen);
        frags.coords[0].putV(a2, 1, 0.0);
        frags.coords[0].putV(a2, 2, 0.0);

        frags.setMetric(0, a1, 0, 1.0);
        frags.setMetric(0, a1, 1, 1.0);
        frags.setMetric(0, a1, 2, 1.0);
        frags.setMetric(0, a2, 0, 1.0);
        frags.setMetric(0, a2, 1, 1.0);
        frags.setMetric(0, a2, 2, 1.0);

        if ((debug != null) && debug.getWillPrint()) {
            debug.incLevel("FUSE step " + step + " A " + a1 + " - A " + a2);
            debug.println("Bond number: " + bondIdx);
            debug.println("Bond length: " + bondLen);
            debug.println("A " + a1 + " - A " + a2);
            frags.printOut(debug);
            frags.printInnerCoordinates(debug);
            debug.decLevel();
        }// if
    }// doAtomAtomFusingStep(FuseCommandSequence, FragmentStore, debugPrintout, int)
    
    /**
     * Reflects the last makeCoords2_0 run; the empty and one-atom paths of makeCoords2 leave it
     * unchanged.
     */
    public boolean isMaxConfCountReached() {
        return maxConfCountReached;
    }// isMaxConfCountReached()
    
}//class FuseBuilder
