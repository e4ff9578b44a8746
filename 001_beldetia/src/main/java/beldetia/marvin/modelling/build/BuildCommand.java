/*
 * Builds 3D conformers for one molecular fragment and serves as the abstract base of a tree of
 * build commands. Subclasses supply the fragment's molecule, its build step and invokeBuild, which
 * hands its results over through registerCoordinates and registerEnergies. build() calls
 * fetchCoordinates, which loops until enough conformers are retained: it takes conformers from an
 * energy-preselected raw pool or a fresh build, may shake distorted ones with MD, runs steric and
 * stereo after-checks, and drops duplicates. Each successful call moves a batch into
 * lastCoordinates and appends it to the cumulative coordinates, so repeated calls yield further
 * conformers. A call that fails before any coordinates exist, or a proxy build that reports
 * inconsistent energies, makes build() create a fallback command; from then on build() delegates
 * to it and copies its results.
 */
package beldetia.marvin.modelling.build;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.debug.ErrPrint;
import beldetia.marvin.modelling.debug.Printouts;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.struc.Fragment;
import beldetia.marvin.modelling.struc.MultiConformerImpl;
import beldetia.marvin.modelling.struc.Multiconformer;
import beldetia.marvin.modelling.struc.StereoCriteriaItem;
import beldetia.marvin.modelling.struc.StereoCriteriaList;
import beldetia.marvin.modelling.struc.Substructure3DSearch;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modelling.util.IntSet;
import beldetia.marvin.modelling.util.IntVector;
import beldetia.marvin.modelling.util.ProgressMonitor;
import beldetia.marvin.modelling.util.ProgressTools;
import beldetia.marvin.modelling.util.SimpleCanceller;
import beldetia.marvin.modelling.util.U;
import beldetia.marvin.modelling.util.myList;
import beldetia.marvin.modules.Clean3D;
import beldetia.marvin.modules.Optimization;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.BitSet;
import java.util.Vector;

/**
 * A command can have a parent and subtree commands; progress monitors and cancellers given to it
 * are passed down to every subtree.
 */
public abstract class BuildCommand {
	/**
	 * Result codes shared by build(), fetchCoordinates(), invokeBuild() and tryFastFallback();
	 * getMoreCoordinates and getMoreEnergies answer only while the state is STATE_SUCCES.
	 */
	public static final int STATE_CREATED = 0;
	public static final int STATE_SUCCES = 1;
	public static final int STATE_FAIL = 2;
	public static final int STATE_CANCEL = 3;
	
	/**
	 * pm is the monitor handed in by the caller, and ownpm is this command's share after forking.
	 * subtreeWeights must hold one Double for each entry of subtrees, because setProgressMonitor
	 * reads them by index.
	 */
	private ProgressMonitor pm = null;
	private ProgressMonitor ownpm = null;
	private Vector subtreeWeights = new Vector();
	private double ownWeight;
	private SimpleCanceller canceller = null;
	private boolean useHBonds = false;
	/**
	 * The flag reaches the Fragment only when getFragment first creates it, so it has to be set
	 * before anything asks for the fragment.
	 */
	public void setUseHBonds(boolean b){
		useHBonds = b;
	}	
	Vector subtrees = new Vector();
	private BuildCommand parentCommand = null;
	/**
	 * A parent is expected to be set once; a second call prints an error but still overwrites the
	 * parent.
	 */
	protected void setParentCommand(BuildCommand parent){
		if(parentCommand!=null){
			System.err.println("ERROR! Reinvoking setParentCommand()");
		}
		parentCommand = parent;
	}
	public BuildCommand getParentCommand(){
		return parentCommand;
	}
	
	
	protected void addSubtree(BuildCommand subtree){subtrees.add(subtree);}
	/**
	 * proxyState stays -1 until the first build() call, then becomes 1 when getCommand() is a
	 * BuildSequence.ProxyBuild and 0 otherwise; only 1 enables the reported-energy consistency
	 * check in fetchCoordinates.
	 */
	private int proxyState = -1;
	
	private int state = STATE_CREATED;
	void setState(int state){ this.state = state;}
	public int getState(){return state;}

	/**
	 * Result of the most recent invokeBuild or fast fallback; once it is STATE_FAIL or
	 * STATE_CANCEL, fetchCoordinates never calls invokeBuild again for this command.
	 */
	private int stateLastInvokeBuild = STATE_CREATED;

	/**
	 * optimizationLimit is passed to the steric check and to the Dreiding optimization after MD.
	 * optimizationLimitForOptAll applies when build() is asked to optimize all conformers.
	 */
	private double optimizationLimit = 0.01;
	private double optimizationLimitForOptAll = 0.001;
	public void setMinRMSD(double d){minrmsd = d;}
	public void setMaxEqConfEDiff(double d){confeqmaxediff = d;}
	public void setOptimizationLimit(double d){optimizationLimit = d;}
	public double getOptimizationLimit(){return optimizationLimit;}
	public void setOptimizationLimitForOptAll(double d){optimizationLimitForOptAll = d;}
	/**
	 * Thresholds passed to removeDuplicates, and minrmsd also to isEquivalent in doHyperfine, that
	 * decide when two conformers count as the same.
	 */
	private double minrmsd = 0.1;
	private double confeqmaxediff = 10.0;
	Fragment fragment = null;

	/**
	 * Products of the current fetch loop iteration; they are cleared at the start of each
	 * iteration and set through registerCoordinates/registerEnergies or by the MD step.
	 */
	private double[][][] lastReportedCoordinates = null; 
	private double[] lastReportedEnergies = null;
	private boolean skipAfterChecks = false;
	private boolean skipStereoCheck = false;
	private boolean skipProxBlenEqCheck = false;
	
	/**
	 * mdcount counts MD shake-ups, and once it exceeds mdcountBeforeFallback (20) the fetch fails.
	 * MD is triggered when invokeBuildCallCounterMD exceeds falsesBeforeMD (10). fallbackToOld
	 * (200) builds in a row without anything retained also fail the fetch.
	 */
	int mdcount = 0;
	int fallbackToOld = 200;
	int falsesBeforeMD = 10;
	int mdcountBeforeFallback = 20;
	/**
	 * requestFallback is set by build() when a fetch fails with no coordinates at all;
	 * requestRebuildProxy is set when proxy-reported energies disagree. build() consumes both.
	 */
	boolean requestFallback = false;
	boolean requestRebuildProxy = false;
	
	/**
	 * Created once from the original molecule with the command's atoms and anchor atoms, then
	 * cached for the command's lifetime.
	 */
	public Fragment getFragment(){
		if(fragment==null){
			fragment = new Fragment(getOrigMol(), getCommand().getAtoms(), getCommand().getAnchAtoms());
			fragment.setUseHBondsInDreiding(useHBonds);
		}
		return fragment;
	}
	
	abstract void initProgressMonitor();
	abstract myMolecule getOrigMol();
	abstract BuildSequence.Build getCommand();
	
	
	/**
	 * Returns BuildCommand.STATE_SUCCES if the fast clean succeeded, STATE_FAIL otherwise.  
	 */
	int tryFastFallback(){
		try{
			if(CleanArgs.doVerbose()) CleanArgs.verbose("FALLBACK to S{fast}");
			debugPrintout debug = CleanArgs.getDebug();
			if(debug!=null && debug.getWillPrint())debug.printB("Fallback to S{fast}");
			// A single default CleanParams set is used with Clean3D strategy 1, applied to the
			// molecule returned by getOriginalMolCopy().
			FuseBuilder.CleanParams lastParams = new FuseBuilder.CleanParams();
			myList paramIters = new myList(10);
			paramIters.add(lastParams);
			Clean3D c3d = new Clean3D();
			c3d.setCleanStrategy(1, paramIters, debug);
			Molecule m = getFragment().getFragMol().getOriginalMolCopy();
			Molecule mclone = new Molecule();
			m.clonecopy(mclone);
			long t0=0;
			if(debug!=null){
				debug.incLevel("Invoke clean");
				t0 = System.currentTimeMillis();
			}
			boolean nofail = c3d.startClean2(paramIters, null , m);
			if(debug!=null){
				long t1 = System.currentTimeMillis();
				debug.decLevel();
				debug.println("Returned in "+(t1-t0)+" ms. nofail="+nofail);
			}
			if(nofail){
				if(CleanArgs.doVerbose())CleanArgs.verbose("Success");
				// On success each atom's x, y and z are read back into one conformer, registered
				// as the only reported coordinate set. No energies are registered, so
				// fetchCoordinates computes them with calcDreiding.
				double[][] c = new double[m.getAtomCount()][3];
				for(int i=0;i<c.length;i++){
					MolAtom ma = m.getAtom(i);
					c[i][0] = ma.getX();
					c[i][1] = ma.getY();
					c[i][2] = ma.getZ();
				}
				registerCoordinates(new double[][][]{c});
				return STATE_SUCCES;
			}else{
				if(CleanArgs.doVerbose())CleanArgs.verbose("Fail");
			}
		}catch(Exception e){
			// Any exception in the clean, including a repeated registration, becomes STATE_FAIL
			// instead of leaving the method.
			if(CleanArgs.doVerbose())CleanArgs.verbose("Exception in falling S{fast}: "+e.getMessage());
			return STATE_FAIL;
		}
		return STATE_FAIL;
	}

	/**
	 * canFallFAST allows a one-time fast-clean attempt when invokeBuild fails before anything is
	 * retained. fallFastOccured is set before the attempt; afterwards regular builds are skipped
	 * and treated as failed.
	 */
	public boolean canFallFAST = false;
	public boolean fallFastOccured = false;
	/**
	 * Invokes the build method, if necessary, fills up the pool with 
	 * new coordinates. 
	 * Conditions:
	 * <ul>
	 * <li>pool is empty AND</li>
	 * <li>recent invocation gave STATE_CREATED or STATE_SUCCES state</li>
	 * </ul>
	 */
	int invokeBuildCallCounter = 0;
	int invokeBuildCallCounterMD = 0;
	abstract int invokeBuild(int expectedConformers);
	
	abstract boolean hasDirectBuildChildFailed();
	/**
	 * Once non-null, build() skips fetchCoordinates and delegates every call to this command.
	 */
	BuildCommand fallbackCommand = null;
	protected boolean hasDirectFragmentBuildChildFailed_0(){
		// Follows the fallback chain to its last command, so the answer comes from the command
		// that actually builds.
		if(fallbackCommand!=null)return fallbackCommand.hasDirectFragmentBuildChildFailed_0();
		return hasDirectBuildChildFailed();
	}	
	
	/**
	 * build() clears this on each fallback command it creates, so a fallback never requests a
	 * fallback of its own.
	 */
	private boolean fallbackEnabled = true;
	public void disableFallback(){
		if(CleanArgs.verboseLevel >0)CleanArgs.verbose("Disable fallback.");
		fallbackEnabled = false;
	}

	/**
	 * -1 allows unlimited build() calls. A value n >= 0 lets n more calls through and fails the
	 * next; for example, 2 lets two calls proceed and fails the third.
	 */
	private int maxBuildCounter = -1;
	/**
	 * The skip lasts only for the current fetch iteration, because fetchCoordinates resets the
	 * flag at each iteration start and before deciding on MD. It disables both the steric check
	 * and duplicate removal.
	 */
	public void doSkipProxBlenEqCheck(){
		skipProxBlenEqCheck = true;
		debugPrintout debug = CleanArgs.getDebug();
		if(debug!=null) debug.printB("Set doSkipProx....");
	}
	/**
	 * Only one registration is allowed per fetch iteration; fetchCoordinates clears the field at
	 * each iteration start, and a second call throws UnsupportedOperationException.
	 */
	protected void registerCoordinates(double[][][] coords){
		if(lastReportedCoordinates!=null){
			System.err.println("WARNING: Multiple invocation of registerCoordinates()");
			throw new UnsupportedOperationException();
		}
		lastReportedCoordinates = coords;
	}
	/**
	 * One energy per conformer is required: if coordinates are already registered, a count
	 * mismatch throws.
	 */
	protected void registerEnergies(double[] e){
		if(lastReportedEnergies!=null){
			System.err.println("WARNING: Multiple invocation of registerEnergies()");
			throw new UnsupportedOperationException();
		}
		lastReportedEnergies = e;
		if(lastReportedCoordinates!=null&& lastReportedCoordinates.length!=lastReportedEnergies.length){
			System.err.println("WARNING: Reported coordinate and energy count and mismatch.");
			throw new UnsupportedOperationException();
		}
	}
	
	/**
	 * skipAfterChecks is reset at each fetch iteration, so the skip lasts one iteration.
	 */
	protected void doSkipAfterChecks(){
		skipAfterChecks = true;
	}
	/**
	 * Unlike skipAfterChecks, skipStereoCheck is never reset by fetchCoordinates, so it holds for
	 * the rest of this command's life.
	 */
	protected void doSkipStereoChecks(){
		skipStereoCheck = true;
	}
	public StereoCriteriaList getStereoForUnderlying(){
		return getCommand().getStereoForUnderlying();
	}
	/**
	 * Prepares the stereo criteria lists for the underlying fragment. 
	 */
	public StereoCriteriaList getStereoCriteriaList(){
		return getCommand().getStereoCriteriaList();
	}
	
	Substructure3DSearch gSSS = null;
	/**
	 * Built lazily and cached: a 3D search of the fragment molecule against itself, so each match
	 * maps the fragment onto itself. Atoms named in any stereo criterion are made high-priority
	 * query atoms; callers set the query coordinates per conformer.
	 */
	private Substructure3DSearch getGSSS(){
		if(gSSS==null){
			gSSS = new Substructure3DSearch();
			Molecule m  = getFragment().getFragMol().getOriginalMolCopy();
			gSSS.setMolecules(m ,m);
			gSSS.setIgnoreExactMatching(false);
			gSSS.setIgnoreGeometryConstraints(false);
			BitSet b = new BitSet();
			StereoCriteriaList list = getStereoCriteriaList();
			int s = list.getSize();
			for(int i=0;i<s;i++){
				StereoCriteriaItem it = list.get(i);
				int[] ia = it.getInvolvedAtoms();
				for(int j=0;j<ia.length;j++)b.set(ia[j]);
			}
			gSSS.setHighPriorityQueryAtoms(U.collectSets(b));
		}
		return gSSS;
	}
	/**
	 * Returns null if clean error occured.
	 */
	int[] doAfterChecks_0(BuildSequence.Build cmd, double[][][] c, Vector additional, boolean fillProxPool, debugPrintout debug){
		// c must hold at least one conformer, because c[0] is read. E, stereoE and stericState are
		// indexed like c.
		final int confct = c.length;
		final int atomct = c[0].length;
		double[] E = new double[confct];
		boolean[] stereoE = new boolean[confct];
		int[] stericState = new int[confct]; 
		Fragment frag = getFragment();
		frag.getFragMol();
		cmd.getMol();
		StereoCriteriaList stereo=null;
		stereo = getStereoCriteriaList();
		IntVector allOKs  = new IntVector(confct);
		if(debug!=null)debug.printBC("StereoCecks_0 ");
		for(int i=0;i<confct;i++){
			if(debug!=null){
				debug.printHR();
				debug.printBC("Check conformer "+i+"/"+confct);
			}
			
			// Cancellation is checked before each conformer, and it fails the command and returns
			// null just like a total failure.
			if(CleanArgs.cleanCanceller!=null && CleanArgs.cleanCanceller.isCancelled()){
				setState(STATE_FAIL);
				return null;
			}
			
			if(!skipProxBlenEqCheck){
				// stericState is a bit mask, where 0 means the check passed. The low four bits are
				// tested below to choose a pool.
				stericState[i] = frag.checkSteric(c[i],additional, 
					optimizationLimit,true,debug,null);
			}else{
				stericState[i] = 0;
				if(debug!=null)debug.println("Skip steric check");
			}
			// Calculate energy
			E[i] = frag.calcDreiding(c[i]); 

			if(!skipStereoCheck){
				final int confid = i;
				// permv[0] == -1 means the identity mapping; otherwise query atom i reads the
				// coordinates of atom permv[i]. This lets stereo be rechecked under a relabelling
				// without copying coordinates.
				int[] permv = new int[getFragment().getFragMol().a];
				permv[0] = -1; // no permutation yet
				StereoCriteriaList.coordinateQuery q = new StereoCriteriaList.coordinateQuery(){
					public double[] get(int i) {
						int j = i;
						if(permv[0]!=-1)j = permv[i];
						return c[confid][j];
					}
					public boolean isPlaced(int i){return true;}
				};
				Substructure3DSearch gSSS=null;
				boolean lasterr;
				// The identity is tested first. After a stereo failure, gSSS supplies its first
				// self-mapping and then each next one, until stereo passes or the mappings run
				// out. Running out resets permv[0] to -1 and ends the loop with lasterr still
				// true.
				do{ // Check all permutations
					boolean invalidPermutation = false;
					if(permv[0]!=-1){
						if(debug!=null){
							debug.printB("Check permutation:");
							debug.printVector(permv);
						}
						// Check bond lengths
						if(debug!=null)debug.println("Check bonds");
						// A mapping is rejected when, for any bond, the V.vectLenSquare value
						// between the bonded atoms differs by more than 0.5 from the value between
						// their mapped atoms. In that case checkStereo is not even called, because
						// of the short-circuit.
						myMolecule m  = getFragment().getFragMol();
						for(int j=0;j<m.b;j++){
							int b1 = m.bat[0][j];
							int b2 = m.bat[1][j];
							double bl1 = V.vectLenSquare(c[i][b1], c[i][b2]);
							double bl2 = V.vectLenSquare(c[i][permv[b1]], c[i][permv[b2]]);
							double err = Math.abs(bl1-bl2);
							if(err>0.5){
								invalidPermutation = true;
								if(CleanArgs.doVerbose())CleanArgs.verbose("Invalid for bond "+j+" ("+b1+"-"+b2+") "+"error="+err);
								if(debug!=null)debug.println("Invalid for bond "+j+" ("+b1+"-"+b2+") "+"error="+err);
							}
						}
						if(debug!=null)debug.println("Check done");
					}
					// Check stereo from current permutation
					lasterr = invalidPermutation || !stereo.checkStereo(q,debug);
					if(lasterr){ // exit or generate new permutation
						if(debug!=null)debug.printB("Fail, try something");
						if(CleanArgs.verboseLevel >0)CleanArgs.verbose("Stereo check fail");
						if(permv[0]==-1){ // set first permutation
							gSSS = getGSSS();
							gSSS.setQueryCoordinates(c[confid]);
							boolean autoFound = gSSS.findFirst();
							// If not even a first self-mapping is found, an
							// UnsupportedOperationException aborts the whole after-check.
							if(!autoFound){
								System.err.println("ERROR in stereo check! No auto map found.");
								throw new UnsupportedOperationException();
							}
							if(CleanArgs.verboseLevel >0)CleanArgs.verbose("Set first permutation");
							if(debug!=null)debug.printB("Set first permutation");
							U.copyTo(permv, U.genInverse(gSSS.getResult()));
						}else{
							boolean hasnext = gSSS.findNext();
							if(hasnext){
								U.copyTo(permv, U.genInverse(gSSS.getResult()));
								if(CleanArgs.verboseLevel >0){
									CleanArgs.verbose("Set next permutation");
									ErrPrint.errPrint("permutation", permv);
								}
								if(debug!=null)debug.printB("Set next permutation");
							}else{
								permv[0] = -1; // run out permutations
								if(debug!=null)debug.printB("No next permutation");
								if(CleanArgs.verboseLevel> 0)CleanArgs.verbose("No next permutation");
							}
						}
					}
				}while(lasterr && permv[0]!=-1);
				stereoE[i] = lasterr;
				// When stereo passed under a non-identity mapping, the conformer is relabelled:
				// new atom j takes the coordinate row of atom permv[j], the same mapping the query
				// used. The rows are shared references, and c[confid] is replaced in the array the
				// caller passed in.
				if(!stereoE[i] && permv[0]!=-1){ // swap
					double[][] permc = new double[c[i].length][];
					for(int j=0;j<permc.length;j++) permc[j] = c[confid][permv[j]];  
					c[confid] = permc;
				}
			}else{
				stereoE[i] = false;
			}
			
			// Only conformers with no steric flags and with correct stereo enter the sorted
			// result. Stereo-correct conformers with flags may still be pooled below for MD.
			if(stericState[i]== 0 && !stereoE[i]){
				allOKs.add(i);
			}
			
			if(debug!=null)debug.println("<B>E=</B>"+E[i]+" <B>Stereo OK=</B>"+!stereoE[i]);
			
			// Pools are filled only when fillProxPool is true. Conformers whose flags lie only in
			// bits 0x3 go to blenpool, and those with any bit of 0xc set go to proximityPool; both
			// pools feed the MD step of fetchCoordinates.
			if(fillProxPool && !stereoE[i] && (stericState[i] & 0xf) != 0){
				// Proximity is wrong and stereo is correct
				if((stericState[i] & 0xc) == 0){
					// bond length is correct
					if(debug!=null)debug.println("Add to blen pool");
					if(blenpool==null)blenpool = new Vector();
					blenpool.add(c[i]);
				}else{
					if(debug!=null)debug.println("Add to prox pool");
					if(proximityPool==null) proximityPool = new Vector();
					proximityPool.add(c[i]);
				}
			}
		}
		// Collect best conformer -----------------------------------------------
		if(debug!=null) debug.println("Proximity pool size="+(proximityPool==null?0:proximityPool.size()));
		if(debug!=null) debug.println("Blength pool size="+(blenpool==null?0:blenpool.size()));
		
		if(allOKs.size()==0){
			if(debug!=null)debug.println("All conformers has proximity or bond length error!");
			return null;
		}
		final int[] idxs = allOKs.get();
		// Optimization.quickSort permutes idxs through swap, comparing the energies with
		// isGreater. For example, allOKs {0,1,2} with E {5,2,9} ends as {1,0,2}, lowest energy
		// first.
		Optimization.quickSort(0,idxs.length-1, new Optimization.Sortable(){
			public boolean isGreater(int i, int j){
				return E[idxs[i]]>E[idxs[j]];
			}
			public void swap(int i, int j){
				int tmp = idxs[i];
				idxs[i] = idxs[j];
				idxs[j] = tmp;
			}
		});
		if(debug!=null){
			debug.println("Sorted index vector");
			debug.printVector(idxs);
		}
		// ----------------------------------------------------------------------
		
		return idxs;
	}
	
	/**
	 * These pools hold stereo-correct conformers with steric flags. They persist across iterations
	 * and calls, and each MD step removes one entry.
	 */
	Vector proximityPool = null;
	Vector blenpool = null;
	/**
	 * Returns the energy sorted index vector of conformers.
	 * Sorting applied for conformers passed tests only. 
	 * Returns null if clean error occured
	 *
	 */
	private int[] doAfterCheck(BuildSequence.Build cmd, double[][][] coords, Vector additional, boolean fillProxPool){
		// The optional Clean3D stopper times the whole after-check.
		if(Clean3D.OPT_stopper_Fragclean_FFFaftercheck != null) Clean3D.OPT_stopper_Fragclean_FFFaftercheck.start();
		// Collect best conformer ----------------------------------------------
		debugPrintout debug = CleanArgs.getDebug();
		if(debug!=null)debug.incLevel("After checks");
		if(debug!=null)debug.println("Fill prox pool: "+fillProxPool);
		if(debug!=null) debug.printBC("Proximity check+spatial diversity check");
		int[] ret= null;
		ret = doAfterChecks_0(cmd, coords, additional, fillProxPool, debug);
		if(debug!=null){
			if(ret==null){
				debug.printB("Empty output");
			}else{
				double[][][] c = new double[ret.length][][];
				for(int i=0;i<ret.length;i++)c[i] = coords[i];
				Printouts.place3DApplet("Fragment", cmd.getMol().getOriginalMolCopy(), cmd.getAtoms(),c);
			}
			debug.decLevel();
		}
		if(Clean3D.OPT_stopper_Fragclean_FFFaftercheck != null) Clean3D.OPT_stopper_Fragclean_FFFaftercheck.stop();	
		return ret;
	}

	/**
	 * coordinates/energies accumulate every batch delivered by successful fetches, or hold
	 * doHyperfine's set. lastCoordinates/lastEnergies hold only the batch from the latest call.
	 */
	private double[][][] coordinates;
	private double[][][] lastCoordinates;
	private double[] energies, lastEnergies;
	/**
	 * Parallel lists of conformers set aside by energy preselection, reused by later fetches
	 * before any new build.
	 */
	Vector rawCoordinatesPool = null;
	Vector rawCoordinatesEnergies = null;
	/**
	 * Parallel lists of checked, deduplicated conformers waiting to be delivered. Leftovers from
	 * one call are delivered by the next call without building.
	 */
	Vector coordinatesRetained = null;
	Vector energiesRateined = null;
	
	public String getStateString(){
		switch(getState()){
			case STATE_CREATED:return "CREATED";
			case STATE_SUCCES:return "SUCCES";
			case STATE_FAIL:return "FAIL";
			case STATE_CANCEL:return "CANCEL";
			default:return "ERROR: nuknown state "+getState();
		}
	}
	
	private int fetchCoordinates(int expectedConformers, boolean reportAll, boolean flushPreselect, boolean optimizeAll, debugPrintout debug){
		// A command that failed or was cancelled stays that way: nothing is built and
		// getMoreCoordinates returns nothing. Otherwise the state is set to success for this call,
		// and each failure path below overwrites it before returning.
		if(debug!=null)debug.println("fetchCoordinates(), expectedConformers="+expectedConformers);
		// Step#1 Prepare buildcommand ------------------------------------------
		if(getState()==STATE_FAIL || getState()==STATE_CANCEL ){
			if(debug!=null)debug.println("STATE="+getStateString()+". Returning.");
			lastCoordinates = null;
			lastEnergies = null;
			return getState();
		}
		
		// Process build and fallback commands 
		setState(STATE_SUCCES);
		
		// Generation runs only when no checked conformers are left from an earlier call; otherwise
		// the loop is skipped and the leftovers are delivered directly.
		if(coordinatesRetained==null || coordinatesRetained.size()==0){
			if(debug!=null)debug.println("no retained coordinates, generate");
			if(coordinatesRetained==null){
				coordinatesRetained = new Vector();
				energiesRateined = new Vector();
			}
			boolean newloop = false;
			
			// Step#2 Fill up pool --------------------------------------------------
			// Loop enging period start: Iteration
			do{
				if(CleanArgs.doVerbose())CleanArgs.verbose("Loop start");
				newloop = false;
			
				// Prepare: Clear subsequent commands' products
				lastReportedCoordinates = null;
				lastReportedEnergies = null;
				int lastReportedCount = -1;
				// Clearing the previous iteration's products and skip flags lets the next
				// registerCoordinates call succeed and makes skip requests last one iteration.
				skipAfterChecks = false;
				skipProxBlenEqCheck = false;
				
				if(CleanArgs.cleanCanceller!=null && CleanArgs.cleanCanceller.isCancelled()){
					if(CleanArgs.verboseLevel >0)CleanArgs.verbose("Cancelled");
					setState(STATE_CANCEL);
					return getState();
				}
					
				boolean buildInvoked = false;
				
				// With the raw pool empty, a new build runs only while the previous one neither
				// failed nor was cancelled.
				if(rawCoordinatesPool==null || rawCoordinatesPool.size()==0){
					// pool is empty, create some conformers
					
						if(CleanArgs.doVerbose())CleanArgs.verbose("Invoking build.");
						if(stateLastInvokeBuild == STATE_CREATED || stateLastInvokeBuild == STATE_SUCCES){
							if(!fallFastOccured){
								if(CleanArgs.doVerbose())CleanArgs.verbose("call invokeBuild("+expectedConformers+")");
								stateLastInvokeBuild = invokeBuild(expectedConformers);
								invokeBuildCallCounter++;
								invokeBuildCallCounterMD++;
								if(CleanArgs.doVerbose()){
									if(stateLastInvokeBuild == STATE_SUCCES)CleanArgs.verbose("Recent build returned: STATE_SUCCES");
									if(stateLastInvokeBuild == STATE_FAIL)CleanArgs.verbose("Recent build returned: STATE_FAIL");
									if(stateLastInvokeBuild == STATE_CANCEL)CleanArgs.verbose("Recent build returned: STATE_CANCEL");
									if(stateLastInvokeBuild == STATE_CREATED)CleanArgs.verbose("Recent build returned: STATE_CREATED");
								}
							}else{
								stateLastInvokeBuild = STATE_FAIL;
								if(stateLastInvokeBuild == STATE_FAIL)CleanArgs.verbose("No regular build due to fallback.");
							}
							// The fast fallback is tried once: only after a failed build, only
							// when enabled, and only while nothing has been retained.
							if(stateLastInvokeBuild == STATE_FAIL && canFallFAST && !fallFastOccured && coordinatesRetained.size()==0){
								if(CleanArgs.verboseLevel >0)CleanArgs.verbose("Invoking fallback build.");
								fallFastOccured = true;
								stateLastInvokeBuild = tryFastFallback();
								if(CleanArgs.verboseLevel>0){
									if(stateLastInvokeBuild == STATE_SUCCES)CleanArgs.verbose("Recent build returned: STATE_SUCCES");
									if(stateLastInvokeBuild == STATE_FAIL)CleanArgs.verbose("Recent build returned: STATE_FAIL");
									if(stateLastInvokeBuild == STATE_CANCEL)CleanArgs.verbose("Recent build returned: STATE_CANCEL");
									if(stateLastInvokeBuild == STATE_CREATED)CleanArgs.verbose("Recent build returned: STATE_CREATED");
								}
							}
							if(CleanArgs.cleanCanceller!=null && CleanArgs.cleanCanceller.isCancelled()){
								if(CleanArgs.verboseLevel >0)CleanArgs.verbose("Cancelled");
								setState(STATE_CANCEL);
								return getState();
							}
							buildInvoked = true;
							if(lastReportedCoordinates!=null)lastReportedCount = lastReportedCoordinates.length;
						}
					
					if(stateLastInvokeBuild == STATE_CANCEL){
						setState(STATE_CANCEL);
						return getState();
					}			
				}else{
					// Otherwise conformers are taken from the front of the raw pool and registered
					// with their saved energies, as if a build had reported them. For example,
					// with 5 pooled and 3 expected, 3 are taken; with flushPreselect, all 5 are
					// taken.
					int fetchcount = Math.min(expectedConformers,rawCoordinatesPool.size());
					if(flushPreselect)fetchcount = rawCoordinatesPool.size();
					double[][][] c = new double[fetchcount][][];
					double[] e = new double[fetchcount];
					// Prefilled pool contains only coordinates and energies
					for(int i=0;i<fetchcount;i++){
						c[i] = (double[][])rawCoordinatesPool.remove(0);
						e[i] = ((Double)rawCoordinatesEnergies.remove(0)).doubleValue();
					}
					registerCoordinates(c);
					registerEnergies(e);
					if(debug!=null)debug.println("Fetch "+fetchcount+" conformers from raw pool");
				}
				
				// Step#2 Reporteds slipping
				if(proxyState == 1 && getState() == STATE_SUCCES && lastReportedCoordinates!=null && lastReportedEnergies!=null){
						// Each reported energy is recomputed with calcDreiding. A difference above
						// 0.001 fails the call and sets requestRebuildProxy, which makes build()
						// replace this command with one built from the ProxyBuild's original.
						Fragment f = getFragment();
						for(int i=0;i<lastReportedCoordinates.length;i++){
							double ce = f.calcDreiding(lastReportedCoordinates[i]);
							if(Math.abs(lastReportedEnergies[i]-ce)>0.001){
								if(debug!=null){							
									debug.printBC("Reported/calculated energy mismatch");
									debug.println("reported="+lastReportedEnergies[i]);
									debug.println("calculated="+ce);
									f.getFragMol().place3DApplet("Reported struc",lastReportedCoordinates[i]);	
								}
								setState(STATE_FAIL);
								requestRebuildProxy = true;
								//-------------------------------------------------------------------------------
								return getState();
							}
						}
				}
				// Step#3 MD shake up
				boolean doMD = false;
				// MD runs only when the raw pool is empty, nothing is retained and a pool holds
				// conformers. It is triggered by a failed last build or by more than
				// falsesBeforeMD builds without retained conformers.
				if(rawCoordinatesPool==null || rawCoordinatesPool.size()==0){
					skipProxBlenEqCheck = false;
					if(coordinatesRetained.size()==0 && ((proximityPool!=null && proximityPool.size()>0)||(blenpool!=null&&blenpool.size()>0))){
						if(stateLastInvokeBuild==STATE_FAIL){
							if(CleanArgs.verboseLevel >0)CleanArgs.verbose("Do MD based on FAIL");
							doMD=true;
						}
						if(invokeBuildCallCounterMD> falsesBeforeMD){
							if(CleanArgs.verboseLevel >0)CleanArgs.verbose("Do MD based on falsecount");
							doMD = true;
						}
					}
				}
				if(doMD){
					// After more than mdcountBeforeFallback MD runs (21 with the default 20), the
					// fetch gives up. lastReportedCoordinates is cleared so this iteration reports
					// only MD products.
					if(mdcount> mdcountBeforeFallback){
						if(debug!=null)debug.printB("MDcount="+mdcount+". Report failed.");
						setState(STATE_FAIL);
						return getState();
					}
					// Do MD and put results to lastCoordinates
					lastReportedCoordinates = null;
					Vector pool = null;
					if(proximityPool!=null && proximityPool.size()>0){
						if(debug!=null){
							debug.printB("Use proximityPool");
							debug.println("Pool size="+proximityPool.size());
						}
						pool = proximityPool;
					}
					// blenpool is checked second, so it is used when both pools have entries.
					if(blenpool!=null && blenpool.size()>0){
						if(debug!=null){
							debug.printB("Use BlenPool");
							debug.println("Pool size="+blenpool.size());
						}
						pool = blenpool;
					}
					Fragment frag = getFragment();
					Vector newrep = new Vector();
					if(pool.size()>0){
						// Report not only distorted but its MD modified variant
						if(lastReportedCoordinates!=null){
							for(int i=0;i<lastReportedCoordinates.length;i++) newrep.add(lastReportedCoordinates[i]);
						}
						
						// Process only one structure
						double[][] conf = (double[][])pool.remove(0);
						if(debug!=null){
							Printouts.place3DApplet("Before MD", getCommand().getMol().getOriginalMolCopy(), getCommand().getAtoms(), new double[][][]{conf});
						}
						// One pooled conformer is consumed per MD step and modified in place by MD
						// and then by optimization.
						frag.runControlledMD(conf, 300,350);
						mdcount++;
						if(debug!=null){
							Printouts.place3DApplet("After MD", getCommand().getMol().getOriginalMolCopy(), getCommand().getAtoms(), new double[][][]{conf});
						}
						// Deep clone conf
						double[][] newconf = new double[conf.length][]; 
						// The clone keeps the MD-shaken structure separate, so both it and its
						// optimized form are reported as two conformers; without the clone, both
						// entries would be the same array.
						for(int j=0;j<newconf.length;j++)newconf[j] = (double[])conf[j].clone();
						newrep.add(newconf);
						
						frag.optimizeDreiding(conf, optimizationLimit);
						if(debug!=null){
							Printouts.place3DApplet("After OPT", getCommand().getMol().getOriginalMolCopy(), getCommand().getAtoms(), new double[][][]{conf});
						}
						newrep.add(conf);
					}
					double[][][] repc = new double[newrep.size()][][];
					for(int i=0;i<repc.length;i++) repc[i] = (double[][])newrep.get(i);
					registerCoordinates(repc);
					// Energies are left unset so that Step#5 recomputes them for both conformers.
					lastReportedEnergies = null;
				}
					
				
				// Step#4: check if failed at all
				if(coordinatesRetained.size()==0 && lastReportedCoordinates==null){
					setState(STATE_FAIL);
					if(debug!=null)debug.println("Return with state "+getStateString());
					if(CleanArgs.verboseLevel > 0)CleanArgs.verbose("Return with state "+getStateString());
					//---------------------------------------------------------------------------------------------
					return getState();
				}
				
				
				// Step#5: Phase100% proximity checking and sorting ----------------------------------------------------------------
				if(lastReportedCoordinates!=null){
					// If no energies were reported, as after MD or a fast fallback, they are
					// computed here with calcDreiding.
					if(CleanArgs.verboseLevel>0)CleanArgs.verbose("Got "+lastReportedCoordinates.length+" conformers");
					if(debug!=null){
						debug.println("Build returned with "+lastReportedCoordinates.length+" confs");
						getFragment().getFragMol().place3DApplets("results", lastReportedCoordinates, null);
					}
					
					MultiConformerImpl generatedCoordinates = new MultiConformerImpl();
					generatedCoordinates.setCoordinates(lastReportedCoordinates);
									
					// Slipping optimization
					
						if(lastReportedEnergies==null){
							if(debug!=null)debug.incLevel("Calculate energies");
							generatedCoordinates.setEnergies(getFragment().calcDreiding(generatedCoordinates.getCoordinates()));
							if(debug!=null)debug.decLevel();
						}else{
							if(debug!=null)debug.println("Use reported energies");
							generatedCoordinates.setEnergies(lastReportedEnergies);
						}
					
						// With more conformers than expected and no flushPreselect, all are sorted
						// by energy and those from index expectedConformers onward go to the raw
						// pool. For example, with 5 built and 3 expected, sorted conformers 3 and
						// 4 are saved and applyConfPerm with U.gen(3) is applied.
						if(generatedCoordinates.getConfCount() > expectedConformers && !flushPreselect){

							// Preselect by energy
							if(rawCoordinatesPool==null){
								rawCoordinatesPool = new Vector();
								rawCoordinatesEnergies = new Vector();
							}
							generatedCoordinates.sortByEnergy();
		
							// Save energetically rejected conformers to the raw pool
							for(int i = expectedConformers;i<generatedCoordinates.getConfCount();i++){
								rawCoordinatesPool.add(generatedCoordinates.getCoordinates(i));
								rawCoordinatesEnergies.add(new Double(generatedCoordinates.getEnergies()[i]));
							}
							generatedCoordinates.applyConfPerm(U.gen(expectedConformers));
						}

						if(!skipAfterChecks){
							Vector additional = new Vector();
							// The index vector from doAfterCheck reorders and filters the
							// conformers, and pools are filled only while the latest invokeBuild
							// succeeded. Structures that checkSteric puts into additional are
							// appended, after which all energies are recomputed.
							generatedCoordinates.applyConfPerm(doAfterCheck(getCommand(), generatedCoordinates.getCoordinates(), additional, (stateLastInvokeBuild == STATE_SUCCES)));
							if(additional.size()>0){
								generatedCoordinates.concatConformers(additional);
								generatedCoordinates.setEnergies(getFragment().calcDreiding(generatedCoordinates.getCoordinates()));
							}
							
							if(debug!=null)debug.println("doAfterCheck() returned with "+generatedCoordinates.getConfCount()+" conformers.");
							if(CleanArgs.verboseLevel>0)CleanArgs.verbose("doAfterCheck() returned with "+generatedCoordinates.getConfCount()+" conformers.");
						}			
						
						
						
					
					// Slipping optimization for all
					
					if(optimizeAll && generatedCoordinates.getConfCount()!=0){ // Rem to do: check to see if last optimization was with the same limit!!!!
						// Each conformer is optimized in place to optimizationLimitForOptAll, then
						// energies are recomputed and the set is resorted, so earlier reported
						// energies no longer apply.
						if(debug!=null)debug.incLevel("Optimize all reporteds");
						lastReportedEnergies = null;
						Fragment f = getFragment();
						myMolecule m = f.getFragMol();
						for(int i=0;i<generatedCoordinates.getConfCount();i++){
							if(debug!=null){
								debug.printB("Reported "+i);
								double[][] ac = generatedCoordinates.getCoordinates(i);
								m.place3DApplet("Before E="+f.calcDreiding(ac), ac);
							}
							f.optimizeDreiding(generatedCoordinates.getCoordinates(i), optimizationLimitForOptAll);
							if(debug!=null){
								double[][] ac = generatedCoordinates.getCoordinates(i);
								m.place3DApplet("After E="+f.calcDreiding(ac), ac);
							}
						}
						generatedCoordinates.setEnergies(f.calcDreiding(generatedCoordinates.getCoordinates()));
						generatedCoordinates.sortByEnergy();
						if(debug!=null)debug.decLevel();
					}				
					
					
					
					if(generatedCoordinates.getConfCount()!=0){
						double[][][] newc = null;
						// Duplicates are removed twice: first against everything delivered by
						// earlier calls (loaded through updateConformers), then against conformers
						// retained in this fetch. A conformer survives only if it is new relative
						// to both.
						if(!skipProxBlenEqCheck){
							if(debug!=null)debug.println("Invoke eqchech");
							// Equivalence check
							newc = generatedCoordinates.getCoordinates();
							Fragment frag = getFragment();
							MultiConformerImpl allCoordFrag = new MultiConformerImpl();
							updateConformers(allCoordFrag);
							frag.removeDuplicates(generatedCoordinates, allCoordFrag,confeqmaxediff,minrmsd);
							if(debug!=null)debug.println("findDuplicates() returned with "+generatedCoordinates.getConfCount()+" conformers.");
							if(CleanArgs.verboseLevel>0)CleanArgs.verbose("findDuplicates() returned with "+generatedCoordinates.getConfCount()+" conformers.");
							
							// The second round runs only if anything survived the first.
							if(generatedCoordinates.getConfCount()>0){
								// Cluster retained in equivalence
								allCoordFrag = new MultiConformerImpl();
								double[][][] rc = new double[coordinatesRetained.size()][][];
								double[] re = new double[coordinatesRetained.size()];
								for(int i=0;i<rc.length;i++){
									rc[i] = (double[][])coordinatesRetained.get(i);
									re[i] = ((Double)energiesRateined.get(i)).doubleValue();
								}
								allCoordFrag.setCoordinates(rc);
								allCoordFrag.setEnergies(re);
			
								frag.removeDuplicates(generatedCoordinates, allCoordFrag,confeqmaxediff,minrmsd);
								if(debug!=null)debug.println("findDuplicates() returned with "+generatedCoordinates.getConfCount()+" conformers.");
								if(CleanArgs.verboseLevel>0)CleanArgs.verbose("findDuplicates() returned with "+generatedCoordinates.getConfCount()+" conformers.");
							}
						}
						
						if(debug!=null) debug.println("Add "+generatedCoordinates.getConfCount()+" new conformers");
						if(CleanArgs.verboseLevel>0)CleanArgs.verbose("Add "+generatedCoordinates.getConfCount()+" new conformers");
						// Survivors are appended to the retained lists in their current order.
						newc = generatedCoordinates.getCoordinates();
						if(newc!=null && newc.length>0){
							double[] newe = generatedCoordinates.getEnergies();
							for(int i=0;i<newc.length;i++){
								coordinatesRetained.add(newc[i]);
								energiesRateined.add(new Double(newe[i]));
							}
						}
					}
					// Nothing retained after a successful build means another iteration, until
					// invokeBuildCallCounter reaches fallbackToOld. At that point the fetch fails
					// so build() can fall back.
					if(coordinatesRetained.size()==0 && stateLastInvokeBuild== STATE_SUCCES){
						if(fallbackToOld>0 && invokeBuildCallCounter>=fallbackToOld){
							if(CleanArgs.verboseLevel>0)CleanArgs.verbose("invokeBCC="+invokeBuildCallCounter+". Fail and fallback.");
							if(debug!=null)debug.println("invokeBCC="+invokeBuildCallCounter+". Fail and fallback.");
							setState(STATE_FAIL);
							return getState();
						}
						newloop = true;
						if(debug!=null) debug.println("No new conformers, do new loop");
					}
					// Both counters count consecutive builds without a retained conformer, so any
					// retained conformer resets them.
					if(coordinatesRetained.size()!=0){
						invokeBuildCallCounter = 0;
						invokeBuildCallCounterMD = 0;
					}
					// For example, with 3 expected, 2 retained and a successful last build, the
					// loop runs again. If that build had failed, the loop ends and the 2 are
					// delivered.
					if(expectedConformers>0 && coordinatesRetained.size() < expectedConformers && stateLastInvokeBuild== STATE_SUCCES){
						newloop = true;
						
						if(CleanArgs.verboseLevel>0)CleanArgs.verbose(coordinatesRetained.size()+" conformers, "+expectedConformers+" expected. New loop.");
						if(debug!=null)debug.println(coordinatesRetained.size()+" conformers, "+expectedConformers+" expected. New loop.");
					}
				}
			}while(newloop);
			// Loop enging period end
			// ---------------------------------------------------------------------
		}

		if(getState()!=STATE_SUCCES && coordinatesRetained.size()==0){
			System.err.println("Invalid state in BuildCommand.");
			if(getState()!=STATE_SUCCES)return getState();
				else{
					setState(STATE_FAIL);
					return getState();
				}
		}
		if(getState()!=STATE_CANCEL && getState()!=STATE_SUCCES && coordinatesRetained.size()!=0){
			setState(STATE_SUCCES);
			if(CleanArgs.verboseLevel >0)CleanArgs.verbose("Set state to "+getStateString());
		}
		// The batch size is capped at expectedConformers unless reportAll is set or
		// expectedConformers <= 0. For example, with 5 retained and 3 expected, 3 are moved and 2
		// stay retained for the next call.
		int news = coordinatesRetained.size();
		if(expectedConformers > 0 && coordinatesRetained.size()>expectedConformers && !reportAll) news = expectedConformers;

		if(news==0){
			if(debug!=null)debug.println("No new coordinates, return fail");
			if(CleanArgs.doVerbose())CleanArgs.verbose("No new coordinates, return fail");
			setState(STATE_FAIL);
			return getState();
		}
		
		// Step#2: Flush conformers from coordinatesRetained to lastCoordinates	 
		lastCoordinates = new double[news][][];
		lastEnergies = new double[news];
		for(int i=0;i<news;i++){
			lastCoordinates[i] = (double[][])coordinatesRetained.remove(0);
			lastEnergies[i] = ((Double)energiesRateined.remove(0)).doubleValue();
		}
		if(debug!=null)debug.println("lastCoordinates size: "+lastCoordinates.length);
			
		// Set coordinates/energies from last
		if(coordinates==null){
			if(debug!=null)debug.println("coordinates = lastCoordinates");
			coordinates = lastCoordinates;
			energies = lastEnergies;
		}else{
			if(debug!=null)debug.println("merge lasts");
			if(coordinates.length!=energies.length){
				System.err.println("WARNING! coordinates-energy size inconsistency!");
			}
			// Later batches are appended after earlier ones, so coordinates[k] and energies[k]
			// stay paired.
			double[][][] newCoordinates = new double[coordinates.length + news][][]; 
			double[] newEnergies = new double[energies.length + news];
			int j=0;
			for(int i=0;i<coordinates.length;i++){
				newCoordinates[j] = coordinates[i];
				newEnergies[j++] = energies[i];
			}
			for(int i=0;i<lastCoordinates.length;i++){
				newCoordinates[j] = lastCoordinates[i];
				newEnergies[j++] = lastEnergies[i];
			}
			coordinates = newCoordinates;
			energies = newEnergies;
		}
		return getState();
	}
	
	/**
	 * Builds conformers with default options.
	 */
	public int build(int expectedConformers){
		return build(expectedConformers, false, false, false);
	}
	
	/**
	 * Do a more accurate version of the original coordinates
	 */
	public int doHyperfine(){
		// The latest batch is dropped, so getMoreCoordinates returns null afterwards. coordinates
		// and energies are replaced only after every conformer has been processed.
		lastCoordinates = null;
		lastEnergies = null;
		Fragment f = getFragment();
		myMolecule m = f.getFragMol();
		debugPrintout debug = CleanArgs.getDebug();
		if(debug!=null)debug.incLevel("Hyperfine");
		{
			Vector newc = new Vector();
			Vector newe = new Vector();
			// At least one successful build() must have run first, because c.length is read.
			double[][][] c = getCoordinates();
			if(CleanArgs.doVerbose())CleanArgs.verboseInc("Entering hyperfine with "+c.length+" conformers");
			double[] e = f.calcDreiding(c);
			for(int i=0;i<c.length;i++){
				if(debug!=null){
					debug.printBC("Original conformer "+i);
					m.place3DApplet("Conformer", c[i]);
					debug.println("Energy = "+e[i]);
				}
				if(CleanArgs.doVerbose())CleanArgs.verboseInc("Process conformer "+i+" E="+e[i]);
				boolean newloop = false;
				// Each run applies MD to the original conformer and then optimizes it. The loop
				// continues while the last run produced a new conformer, or while fewer than four
				// runs have occurred since the last new one, so it stops after four runs in a row
				// that only reproduce stored conformers.
				int mdc=0;
				do{
					while(newloop || mdc<4){
						mdc++;
						// MD works on a clone, so every run starts from the original conformer
						// c[i].
						double[][] cc = U.clone(c[i]);
						if(CleanArgs.doVerbose())CleanArgs.verbose("Run MD");
						f.runControlledMD(cc, 100, 500);
						if(debug!=null){
							m.place3DApplet("After MD", cc);
							debug.println("E="+f.calcDreiding(cc));
						}
						// The limit is the smaller of 0.001 and the configured final-optimization
						// limit: a configured 0.01 gives 0.001, and a configured 0.0005 gives
						// 0.0005.
						double limit = 0.001;
						double l2 = CleanArgs.OPT_LIMITS_VALUES[CleanArgs.OPT_LIMITS_FINALOPT];
						if(l2<limit)limit=l2;
						if(CleanArgs.doVerbose())CleanArgs.verbose("Optimize with limit="+limit);
						f.optimizeDreiding(cc,limit);
						double opte = f.calcDreiding(cc);
						if(debug!=null){
							m.place3DApplet("After OPT", cc);
							debug.println("E="+opte);
						}
						if(CleanArgs.doVerbose())CleanArgs.verbose("Optimize done, E="+opte);
	
						
						// Cancelling returns here while coordinates and energies still hold the
						// set from before hyperfine.
						if(CleanArgs.cleanCanceller!=null && CleanArgs.cleanCanceller.isCancelled()){
							if(CleanArgs.verboseLevel >0)CleanArgs.verbose("Cancelled");
							setState(STATE_CANCEL);
							return getState();
						}
						
						
						if(CleanArgs.doVerbose())CleanArgs.verbose("Check for equivalences");
						newloop = true;
						// Stored conformers from all originals are compared, and the first
						// equivalent wins. A lower-energy result replaces it after a tight 0.0001
						// reoptimization.
						for(int j=0;j<newc.size();j++){
							double[][] cs = (double[][])newc.get(j);
							boolean equivalents = f.isEquivalent(cc, cs, minrmsd);
							if(equivalents){
								double storede = ((Double)newe.get(j)).doubleValue(); 
								newloop = false; // found some equivalents, do not loop again
								boolean replace = false;
								if(storede> opte){ // replace conformer with the lower energy one
									replace = true;
									f.optimizeDreiding(cc,0.0001);
									opte = f.calcDreiding(cc);
									newc.set(j, cc);
									newe.set(j,new Double(opte));
								}
								if(CleanArgs.doVerbose()){
									CleanArgs.verbose("Equivalent with hyperfined conformer "+j);
									if(replace)CleanArgs.verbose("Current energy lower, tight reoptimize, replace. Old, stored E="+storede);
								}
								if(debug!=null){
									debug.println("Equivalent with stored "+j);
									double es = f.calcDreiding(cs);
									double ec = f.calcDreiding(cc);
									debug.println("   Stored  E="+es);
									debug.println("   Current E="+ec);
									debug.println("   dE="+Math.abs(es-ec));
									if(replace) debug.println("Replace");
								}
								break;
							}
						}
						
						// A new conformer is tightly reoptimized and stored, and the MD counter
						// restarts so it gets four more tries.
						if(newloop){
							f.optimizeDreiding(cc,0.0001);
							opte = f.calcDreiding(cc); 
							newc.add(cc);
							newe.add(new Double(opte));
							mdc = 0; // nullify MD counter
							if(CleanArgs.doVerbose())CleanArgs.verbose("New conformer, tight reoptimize, store as "+newc.size()+" with E="+opte);
							if(debug!=null)debug.println("New store as "+newc.size());
						}
					}
				}while(false);
				if(CleanArgs.doVerbose())CleanArgs.verboseDec("");
			}
			// Energies are recomputed for the final unique set, which can be larger or smaller
			// than the input.
			coordinates = new double[newc.size()][][];
			for(int i=0;i<newc.size();i++) coordinates[i] = (double[][])newc.get(i);
			energies = f.calcDreiding(coordinates);
			if(debug!=null){
				debug.decLevel();
				f.getFragMol().place3DApplets("Results", coordinates, null);
			}
			if(CleanArgs.doVerbose())CleanArgs.verboseDec("Hyperfine done. Generated "+newc.size()+" coordinates");
		}
		
		// The state is changed only on cancellation, so this returns whatever state was current
		// before.
		return getState();
	}
	
	/**
	 * In some situation it is necessary to request a given number of conformers
	 * and maintain at the high limit ALL conformers created. In this case 
	 * reportAll should be set to true.
	 
	 * flushPreselect = I can process conformers more then specified (because is is OK for subsequent algo). Set it to use here.
	 * optimizeAll: set this before  alignmentCommand.build() to check for all built conformers
	 */
	public int build(int expectedConformers, boolean reportAll, boolean flushPreselect, boolean optimizeAll){
		debugPrintout debug = CleanArgs.getDebug();

		// Cancellation seen before any work is reported as STATE_FAIL, not STATE_CANCEL.
		if(CleanArgs.cleanCanceller!=null && CleanArgs.cleanCanceller.isCancelled()){
			setState(STATE_FAIL);
			return getState();
		}
		// Resolved once; getCommand() is not expected to change type afterwards.
		if(proxyState==-1){
			proxyState = BuildSequence.ProxyBuild.class.isInstance(getCommand())?1:0;
		}
		
		if(maxBuildCounter>=0){ // Tricky: it modifies itself
			if(maxBuildCounter==0){
				if(debug!=null)debug.println("MAXBUILDCOUNTER=0, report fail");
				setState(STATE_FAIL);
				return getState();
			}else{
				maxBuildCounter--;
				if(debug!=null)debug.println("MAXBUILDCOUNTER="+maxBuildCounter);
			}
		}
		
		// DEBUG ---------------------------------------------------------------------
		int g=0;
		long ct = 0;
		if(debug!=null){
			g = debug.beginGroup();
			String name= null;
			name = U.calcClassShortName(this);
			debug.incLevel(name);
			ct = System.currentTimeMillis();
		}
		// ---------------------------------------------------------------------------
		
		if(fallbackCommand==null) {
			// A fetch that fails while no cumulative coordinates exist requests a fallback, unless
			// the failure came from a proxy energy mismatch, which is handled by the rebuild
			// below.
			setState(fetchCoordinates(expectedConformers, reportAll, flushPreselect, optimizeAll, debug));
			if(!requestRebuildProxy && getState()==STATE_FAIL && (getCoordinates()==null || getCoordinates().length==0)){
				if(CleanArgs.verboseLevel > 0)CleanArgs.verbose("Fail before any valid structure. Request fallback.");
				if(CleanArgs.verboseLevel > 0)CleanArgs.verbose("Fallback enabled: "+fallbackEnabled);
				requestFallback = true;
			}
		}else if(debug!=null) debug.println("Fallback required, skip fetchCoordinates");
		
		if(CleanArgs.cleanCanceller!=null && CleanArgs.cleanCanceller.isCancelled()){
			setState(STATE_FAIL);
			return getState();
		}
		// requestRebuildProxy is set only while proxyState is 1, so getCommand() is a ProxyBuild
		// and the cast holds. The replacement is built later in this same call.
		if(requestRebuildProxy && fallbackCommand==null){
			if(CleanArgs.verboseLevel > 0)CleanArgs.verbose("Request rebuild command without proxy");
			if(debug!=null)debug.println("Rebuild fragment without proxy");
			requestRebuildProxy = false;
			fallbackCommand = FragClean.createBuildCommand(null,((BuildSequence.ProxyBuild)getCommand()).getOrig(), getCommand().getMol(),null, debug);
		}
		// The fallback is created only if no direct fragment build child failed; otherwise
		// requestFallback stays set and the state stays failed.
		if(requestFallback && fallbackEnabled){
			if(CleanArgs.verboseLevel > 0)CleanArgs.verbose("Processing fallback request.");
			
			if(!hasDirectFragmentBuildChildFailed_0()){
				// Process fallback situation
				if(CleanArgs.verboseLevel > 0){
					CleanArgs.verbose("Fallback situation in structure: ");
					try{CleanArgs.verbose(getOrigMol().getOriginalMolCopy().toFormat("smiles"));}catch(Exception e){
						System.err.println("Structure print failed.");
						if(e.getMessage()!=null) System.err.println("Exception: "+e.getMessage());
						e.printStackTrace();
					}
					CleanArgs.verbose("Actual fragment: "); 
					try{CleanArgs.verbose(getFragment().getFragMol().getOriginalMolCopy().toFormat("smiles"));}catch(Exception e){
						System.err.println("Structure print failed.");
						if(e.getMessage()!=null) System.err.println("Exception: "+e.getMessage());
						e.printStackTrace();
					}
				}
				requestFallback = false;
				if(debug!=null){
					debug.printBC("Create fallback command");
				}
				// Create command for fallback processing
				BuildCommand cmd = null;
	
				// The fallback rebuilds the same atoms, anchor atoms and non-anchor atoms as one
				// direct fragment build.
				BuildSequence.BuildFrag newcmd = new BuildSequence.BuildFrag(
					new IntSet(getCommand().getAtoms()),
					new IntSet(getCommand().getAnchAtoms()), 
					new IntSet(getCommand().getNonAnchAtoms()),
					getCommand().getMol());
					
				if(debug!=null){
					debug.printBC("Create build command");
				}
				
				cmd = FragClean.createDirectBuildCommand(null, newcmd, getCommand().getMol(), null, debug);
				
				// Disabling fallback on the new command keeps fallbacks from nesting. A null
				// result fails this call.
				fallbackCommand = cmd;
				if(cmd!=null)cmd.disableFallback();
				
				if(fallbackCommand==null){
					if(CleanArgs.verboseLevel > 0)CleanArgs.verbose("Fallback command not created.");
					setState(STATE_FAIL);
					return getState();
				}
			}else{
				// don't create fallback command
				if(CleanArgs.verboseLevel > 0)CleanArgs.verbose("Will not fall back to direct build");
				if(debug!=null)debug.printBC("No fall bck to direct build");
			}
		}
		// Results are copied by reference from the delegate, including its latest batch, and its
		// state becomes this command's state.
		if(fallbackCommand!=null){
			// Start build()
			int state = fallbackCommand.build(expectedConformers, reportAll, flushPreselect, optimizeAll);
			coordinates = fallbackCommand.getCoordinates();
			energies = fallbackCommand.getEnergies();
			lastCoordinates = fallbackCommand.getMoreCoordinates();
			lastEnergies = fallbackCommand.getMoreEnergies();
			setState(state);
		}
		if(debug!=null){
			debug.decLevel();
			debug.println("<B>"+getStateString()+"</B> in <B>"+(System.currentTimeMillis()-ct)+"</B> ms");
			if(getState()==STATE_SUCCES){
				getFragment().getFragMol().place3DApplets("All coordinates", getCoordinates(),null);
				if(getCoordinates().length != getMoreCoordinates().length){
					getFragment().getFragMol().place3DApplets("More coordinates", getMoreCoordinates(),null);
				}
			}
			debug.endGroup(g);
		}
		// -----------------------------------------------------------------------------------
		return getState();
	}
	
	/**
	 * Return the fragment's atom list in the original molecule's numbering.
	 */
	public int[] getAtomList(){
		return getCommand().getAtoms();
	}
	
	/**
	 * Returns the coordinates of the last build()
	 */
	double[][][] getCoordinates(){
		// Holds every batch delivered by successful fetches, or doHyperfine's set;
		// getMoreCoordinates holds only the latest batch.
		return coordinates;
	}
	/**
	 * Returns energies created during the last call of 
	 * build()
	 */
	double[] getEnergies(){
		return energies;
	}
	/**
	 * Passes the cumulative conformers to frag; fetchCoordinates uses this to deduplicate new
	 * conformers against those already delivered.
	 */
	public void updateConformers(Multiconformer frag){
		frag.setCoordinates(getCoordinates());
		frag.setEnergies(getEnergies());
	}
	public void updateMoreConformers(Multiconformer frag){
		frag.setCoordinates(getMoreCoordinates());
		frag.setEnergies(getMoreEnergies());
	}	
	public double[][][] getMoreCoordinates(){
		// Outside STATE_SUCCES the latest batch is hidden, so failed or cancelled calls report
		// nothing.
		if(getState()!=STATE_SUCCES)return null;
		return lastCoordinates;
	}
	public double[] getMoreEnergies(){
		if(getState()!=STATE_SUCCES)return null;
		return lastEnergies;
	}
	public void setProgressMonitor(ProgressMonitor pm){
		this.pm = pm;
		initProgressMonitor();
		if(subtrees!= null){
			// The monitor is forked into one share per subtree plus this command's own share last,
			// weighted by subtreeWeights and ownWeight. initProgressMonitor runs before the
			// weights are read.
			int n= 1+subtrees.size();
			double[] weights = new double[n];
			weights[n-1] = ownWeight;
			for(int i=0;i<n-1;i++) weights[i] = ((Double)subtreeWeights.get(i)).doubleValue();
			ProgressMonitor[] pms = ProgressTools.forkPM(pm, weights, null);
			ownpm = pms[n-1];
			for(int i=0;i<n-1;i++) ((BuildCommand)subtrees.get(i)).setProgressMonitor(pms[i]);
		}
	}
	public void setCanceller(SimpleCanceller c){
		canceller = c;
		// The canceller is pushed down the whole subtree recursively.
		if(subtrees!=null) for(int i=0;i<subtrees.size();i++) ((BuildCommand)subtrees.get(i)).setCanceller(canceller);
	}
	public boolean isCancelled(){
		// The global CleanArgs canceller is checked before this command's own canceller.
		if(CleanArgs.cleanCanceller!=null && CleanArgs.cleanCanceller.isCancelled()){
			if(CleanArgs.verboseLevel >0)CleanArgs.verbose("Cancelled");
			return true;
		}
		SimpleCanceller c = getCanceller();
		if(c==null)return false;
		if(c.isCancelled()){
			if(CleanArgs.verboseLevel >0)CleanArgs.verbose("Cancelled");
			return true;
		}
		return false;
	}
	private final void reRegisterSubtrees(){
		// Reapplying the stored monitor and canceller reaches subtrees added since they were first
		// set.
		if(pm!=null) setProgressMonitor(pm);
		if(canceller!=null)setCanceller(canceller);
	}	
	public SimpleCanceller getCanceller(){return canceller;}
}
