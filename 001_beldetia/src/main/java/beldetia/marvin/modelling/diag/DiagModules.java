/*
 * Diagnostic driver that picks a test by the module name in params[1], builds a molecule, wraps
 * its first fragment in a myMolecule, sets the tracer task ID to 2 and then runs one stage of
 * conformation building with debug output. The constructor rejects parameter arrays of length one
 * or less, and invoke() must be called afterwards to run the chosen test. The two fallback tests
 * describe fragments as atom, anchor and non-anchor index sets, turn them into a build command
 * through FragClean.createBuildCommand and drive it with invokeFB. The sequence test only
 * constructs a BuildSequence with the current lookup flag.
 */
package beldetia.marvin.modelling.diag;

import beldetia.formats.MolImporter;
import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.build.BuildCommand;
import beldetia.marvin.modelling.build.BuildSequence;
import beldetia.marvin.modelling.build.FragClean;
import beldetia.marvin.modelling.debug.Tracer;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modelling.util.IntSet;
import beldetia.struc.Molecule;

/**
 * Class for testing individual modules or group of modules
 * of building the conformation.
 * Creates a fragm. in acc. w/ the parameter passed.
 * Then call one or more modules to be tested.
 * Prints out debug information
 */

public class DiagModules {
    /**
     * Index 1 names the test to run, and index 2 holds the molecule id for the FragFuser test.
     */
    String[] params=null;
    Molecule molecule=null;

	/**
	 * Runs the given build command until it is no longer in the running state (1)
	 */
	void invokeFB(BuildCommand bc, debugPrintout debug) {
		if (debug!=null) debug.incLevel("startBuild()");
		bc.build(10);
		if (debug!=null) { debug.decLevel(); debug.println("State: "+bc.getStateString()); };
		// The first build call is made unconditionally, so a command whose state is not 1 after
		// one step runs exactly once. Each later step gets its own debug level and is followed by
		// a state printout.
		while (bc.getState()==1) {
			if (debug!=null) debug.incLevel("buildMore()");
			bc.build(10);
			if (debug!=null) { debug.decLevel(); debug.println("State: "+bc.getStateString()); };
		}
	}

    void testFBFB() {
        debugPrintout debug=CleanArgs.getDebug();
        if (debug!=null) { debug.printBC("FuseBuilder fallback test");
                           debug.println("Constructing molecule"); };
        Molecule molecule=null;
        try{
            System.err.println("WARNING! Uncomment molimporter!");
        }
        catch(Exception e) { e.printStackTrace(); return; };
        molecule.hydrogenize(true);
        molecule.clean(2,null);
        myMolecule mol=new myMolecule(molecule.findFrags()[0],debug);
        Tracer tracer=CleanArgs.getTracer();
        if (tracer!=null) tracer.changeTaskID(2);
        if (debug!=null) mol.placeApplet("Constructed structure");

        // Identity list 0..a-1, so the single fragment covers every atom of mol and lists every
        // atom as a non-anchor too. For example, a=5 gives {0,1,2,3,4}.
        int[] atoms=new int[mol.a]; for(int i=0; i<atoms.length; i++) atoms[i]=i;
        BuildSequence.Build b=new BuildSequence.BuildFrag(new IntSet(atoms),new IntSet(0),new IntSet(atoms),mol);
        BuildCommand fbc=FragClean.createBuildCommand(null,b,mol,null,debug);

		invokeFB(fbc,debug);
    }

    void testFFFB(int molid) {
        debugPrintout debug=CleanArgs.getDebug();
        if (debug!=null) { debug.printBC("FragFuser fallback test");
                           debug.println("Constructing molecule"); };
        Molecule molecule=null;
        int[] atoms1=null, anchs1=null, nanchs1=null, atoms2=null, anchs2=null, nanchs2=null;
		// Molecule will be built up from two fragments, therefore we must know which atoms
		// belong to which fragment, which atoms are anchors , non-anchors and (bridgehead)
		// atoms common for both.
		switch(molid) {
			case 0: try {
						molecule=MolImporter.importMol("[H]C([H])([H])C([H])([H])C([H])([H])C([H])([H])C([H])([H])C([H])([H])C([H])([H])[H]"); }
					catch(Exception e) { e.printStackTrace(); return; }
					// Atoms 7, 10, 11, 12 and 13 belong to both fragments. Fragment 1 anchors on
					// 11 to 13 and fragment 2 on 7, 11 and 12, and in each fragment anchors plus
					// non-anchors make up exactly its atom list.
					atoms1=new int[]{0,1,2,3,4,5,6,7,8,9,10,11,12,13}; anchs1=new int[]{11,12,13}; nanchs1=new int[]{0,1,2,3,4,5,6,7,8,9,10};
					atoms2=new int[]{7,10,11,12,13,14,15,16,17,18,19,20,21,22}; anchs2=new int[]{7,11,12}; nanchs2=new int[]{10,13,14,15,16,17,18,19,20,21,22};
					break;
			case 1: try {
						molecule=MolImporter.importMol("[H]OC([H])(N([H])[H])C([H])([H])C([H])([H])C([H])([H])[H]"); }
					catch(Exception e) { e.printStackTrace(); return; }
					// Here the shared atoms are 1, 2, 3, 4 and 7. Atom 7 is the only anchor of
					// fragment 1, while 1, 3 and 4 anchor fragment 2.
					atoms1=new int[]{0,1,2,3,4,5,6,7}; anchs1=new int[]{7}; nanchs1=new int[]{0,1,2,3,4,5,6};
					atoms2=new int[]{1,2,3,4,7,8,9,10,11,12,13,14,15,16}; anchs2=new int[]{1,3,4}; nanchs2=new int[]{2,7,8,9,10,11,12,13,14,15,16};
					break;
			}
        // There is no hydrogenize call here. The imported strings already write hydrogens
        // explicitly, and the index arrays count them (up to 22 in case 0).
        molecule.clean(2,null);
        myMolecule mol=new myMolecule(molecule.findFrags()[0],debug);
        Tracer tracer=CleanArgs.getTracer();
        if (tracer!=null) tracer.changeTaskID(2);
        if (debug!=null) mol.placeApplet("Constructed structure");

        BuildSequence.Build b1=new BuildSequence.BuildFrag(new IntSet(atoms1),new IntSet(anchs1),new IntSet(nanchs1),mol);
        BuildSequence.Build b2=new BuildSequence.BuildFrag(new IntSet(atoms2),new IntSet(anchs2),new IntSet(nanchs2),mol);
        // The fuse step joins the two fragment builds, and only it is handed to
        // createBuildCommand.
        BuildSequence.BuildFuse fuse=new BuildSequence.BuildFuse(b1,b2);
        BuildCommand bc=FragClean.createBuildCommand(null,fuse,mol,null,debug);

		invokeFB(bc,debug);
    }

    void testBuildSequence(Molecule molecule) {
        debugPrintout debug=CleanArgs.getDebug();
        if (debug!=null) { debug.printBC("Sequencer test");
                           debug.println("Constructing molecule"); };
        molecule.hydrogenize(true);
        molecule.clean(2,null);
        myMolecule mol=new myMolecule(molecule.findFrags()[0],debug);
        Tracer tracer=CleanArgs.getTracer();
        if (tracer!=null) tracer.changeTaskID(2);
        if (debug!=null) mol.placeApplet("Constructed structure");

		if (debug!=null) debug.printBC("Invoke BuildSequence constructor");
        // The constructor call is the whole test and its result is dropped. lookup is whatever
        // setLookup last set, true by default.
        new BuildSequence(mol,lookup);
		if (debug!=null) debug.printB("BuildSequence constructor returned");
    }


    public void invoke() {
        // params[0] is not read here. Dispatch is by exact, case-sensitive match on params[1].
        if (params[1].equals("FuseBuilderFallbackTest"))
            testFBFB();
        else if (params[1].equals("FragFuserFallbackTest")) {
			int molid;
			// A missing params[2] throws ArrayIndexOutOfBoundsException, which this catch also
			// takes. So a two-element params with FragFuserFallbackTest prints a stack trace and
			// returns without running a test.
			try { molid=Integer.parseInt(params[2]); } catch(Exception e) { e.printStackTrace(); return; }
			testFFFB(molid);
        } else if (params[1].equals("BuildSequenceTest"))
			testBuildSequence(molecule);
		else {
            System.err.println("Unknown module: "+params[1]);
            // The unknown name goes to stderr first and is then also thrown, so the caller cannot
            // ignore it.
            throw new UnsupportedOperationException("Unknown module");
        }
    }

	/**
	 * Read only by testBuildSequence, so it must be changed before invoke() to have any effect.
	 */
	boolean lookup=true;

	public void setLookup(boolean value) { lookup=value; }

    public DiagModules(String[] params, Molecule molecule) {
        System.err.println("DiagModules() constructed.");
        // Only the length is checked: a length of 2 passes, so params[2] may still be absent (see
        // invoke).
        if (params.length<=1) {
            System.err.println("No diag parameters given");
            System.err.println("   usage: ....[diag]{function}.... or ...[diag]{function}{param}....");
            System.err.println("   available functions:");
            System.err.println("     {FuseBuilderFallbackTest}    on a pentane structure");
            System.err.println("     {FragFuserFallbackTest}0      on a 2 x butane");
            System.err.println("     {FragFuserFallbackTest}1      on a 2 x butane");
            System.err.println("     {BuildSequenceTest}           on the given structure");
            throw new UnsupportedOperationException("No parameters given.");
        }
        this.params=params;
		this.molecule=molecule;
    }
}
