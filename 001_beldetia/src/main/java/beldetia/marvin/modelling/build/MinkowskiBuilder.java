/*
 * Turns a molecule's table of squared interatomic distances into 3D coordinates. startClean splits
 * the molecule into fragments and has DistanceMatrixCalculator fill triangular squared-distance
 * and flag matrices for each one. It then passes them to makeCoords, which places atoms one at a
 * time in a space whose metric gives each axis a sign of +1 or -1, opening new axes whenever the
 * distances cannot be met in the current ones. Jacobi rearrangement and Opt3D optimisation, run
 * during and after placement, bring the result back to three real axes, after which stereo
 * parities are checked, the fragment is mirrored when most centres disagree, and bond stereo flags
 * are recomputed. The inner coordGen class shares the placement state (squared distances, placed
 * flags, coordinate system) and builds the order in which atoms are placed, and placeFragments
 * finally lays the fragments out on a grid, or around the arrow of a reaction.
 */
package beldetia.marvin.modelling.build;

import beldetia.marvin.modelling.TextUtils;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.linalg.JacobiTransformation;
import beldetia.marvin.modelling.linalg.M;
import beldetia.marvin.modelling.linalg.Matrix;
import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.linalg.multiDim;
import beldetia.marvin.modelling.linalg.subSpace;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modelling.util.ProgressMonitor;
import beldetia.marvin.modelling.util.Stopper;
import beldetia.marvin.modules.Clean3D;
import beldetia.marvin.modules.DistanceMatrixCalculator;
import beldetia.marvin.modules.Opt3D;
import beldetia.marvin.modules.Optimization;
import beldetia.struc.CEdge;
import beldetia.struc.CGraph;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;

import java.io.FileWriter;
import java.util.BitSet;

/**
 * Instances hold the option switches set by processOldOptionString and the fragment currently
 * being built; startClean replaces molfrag, M_2 and the progress counters for each fragment in
 * turn, so these fields always describe the fragment processed last.
 */
public class MinkowskiBuilder {

	/**
	 * Optimisation mode handed to Opt3D.gradMin and Optimization.GradOpt; the constructor
	 * overwrites this default and option 'N' sets it to 1.
	 */
	int OPT_TO_USE=48;

    /**
     * Whole input molecule; startClean splits it into fragments and, once all of them are built,
     * sets its dimension to 3 before placeFragments lays them out.
     */
    Molecule orig;

    /**
     * Bond type codes compared with MolBond.getType when startClean recomputes stereo flags;
     * SINGLE and TRIPLE bonds are skipped there.
     */
    public static final int SINGLE            = 1;
    public static final int DOUBLE            = 2;
    public static final int TRIPLE            = 3;


    /**
     * Only changes the help text printed by processOldOptionString, adding a heading above the
     * listed debug options when set.
     */
    boolean disableDevelFeatures=false;
    /**
     * Set by option 'j'.
     */
    boolean DOCLEANFORNON3D=false;



    static final int AROMATIC          = 4;
    static final int SINGLE_OR_AROMATIC= 6;
    static final int DOUBLE_OR_AROMATIC= 7;
    static final int SINGLE_OR_DOUBLE  = 5;


    static final int CIS                = 64;
    static final int TRANS              = 32;
    /**
     * STEREO_MASK limits which bond flag bits the calcStereo2 result may overwrite in startClean.
     */
    static final int STEREO_MASK        = 504;
    static final int PARITY_EVEN        = 32;
    static final int PARITY_ODD         = 16;
    /**
     * PARITY_MASK is 16|32|64, the union of PARITY_ODD, PARITY_EVEN and PARITY_UNSPEC, so
     * getParity yields one of those values, a combination of them, or 0 when no parity bit is set.
     */
    static final int PARITY_MASK        = 112;
    static final int PARITY_UNSPEC      = 64;
    
/**
 * Linear geometry (sp)
 */
    public static final double LINEAR               =Math.PI      ; // 3.141593;
/**
 * Trigonal geometry. (sp2)
 */
    public static final double TRIGONAL             =(Math.PI*2/3); // 2.094395;
/**
 * Tetrahedron. (sp3)
 */
    public static final double TETRAHEDRAL           =1.9106119 ;
/**
 *Trigonal bipyramidal part 1
*/
    public static final double TRIGONAL_BIPYRAMIDAL_1=Math.PI/2;     // 1.570796;
/**
 *Trigonal bipyramidal part 2
*/
    public static final double TRIGONAL_BIPYRAMIDAL_2=(Math.PI*2/3); // 2.094395;
/**
 *Trigonal bipyramidal part 3
*/
    public static final double TRIGONAL_BIPYRAMIDAL_3=Math.PI     ; // 3.141593    
/**
 *Octahedral part 1
*/
    public static final double OCTAHEDRAL_1          =Math.PI/2     ; // 1.570796
/**
 *Octahedral part 2
*/
    public static final double OCTAHEDRAL_2          =Math.PI       ; // 3.141593




//------------------------------
// Program specific variables
//------------------------------


    MoleculeGraph ORIG;
    /**
     * Fragment being built; startClean replaces it for each fragment, and chkWayToGo, chkParity
     * and the parity checks of the partial optimisation read atoms and parities from it.
     */
    SelectionMolecule molfrag;

    /**
     * Set by option 'M': after the final Jacobi rearrangement in makeCoords the placement system
     * is also passed through a fragment optimiser.
     */
    boolean OPT_DREIDING_MINKOWSKI=false;

	/**
	 * Residual squared distance below which makeCoords accepts a node's trial position as final,
	 * without searching an in-space direction or opening an axis.
	 */
	public static double MINEXT=0.01;
	/**
	 * Chooses the placement-order builder in makeCoords: 0 runs generateSequenceBasic, 1 runs
	 * generateSequence3, and option 's' selects 0. Any other value leaves the coordGen sequence
	 * arrays unset.
	 */
	int     PSEQGENSTRAT=1;
    /**
     * Set by option 'B'; makeCoords then calls dumpMolecule after every placement step, appending
     * a snapshot to build.mol.
     */
    boolean MERGETOBUILDMOL=false;

//------------------------------------------------------------------------------
// Tolerance variables:
//------------------------------------------------------------------------------
    static double EPS=1E-4;
    /**
     * EPSSQRT decides when a neighbour's reduced target already equals the residual,
     * EPSMETRIDCHECK bounds the debug mismatch reports, and MINMET both separates the two-axis
     * from the three-axis refinement and is the smallest squared distance checkDistances expects
     * between pairs with no given distance.
     */
    static final double EPSSQRT=1E-2;
    static final double EPSMETRIDCHECK=1E-2;
    static final double MINMET=1.0;

/**
 * Minimal metrid difference to declare two lineraly independent vector in the IWBM algorithm:
 */
    static final double MINORTHOGONALCANDIDATE  =0.2;

    /**
     * Smallest squared distance allowed between placed atoms that have no given distance;
     * makeCoords writes it into dmat when a predicted value falls below it, and checkPlace raises
     * CLOSE for candidates nearer than this.
     */
    static final double MIND2RES          =1.0;   // Minimal d2res
    static final double SINGULARTRANS               =2.0;


   

    /**
     * Option switches read by makeCoords, rearrangeSystem and startClean; processOldOptionString
     * changes them from a character string.
     */
    boolean DOOPTIMIZE=true;
    /**
     * SKIPFINALOPT (option 'S') skips only the Opt3D run in startClean; KILLOVERDIM (option 'c')
     * makes rearrangeSystem keep only its first three axes.
     */
    boolean SKIPFINALOPT=false;
    boolean KILLOVERDIM=false;
    /**
     * DOPARTIALOPT lets makeCoords squeeze the system back to three axes between placements; when
     * preoptAnytime is false this happens only for nodes whose partialOptCanDo entry is true.
     */
    boolean DOPARTIALOPT=true;
    boolean DOREARRANGE=true;
    boolean preoptAnytime=true;
    /**
     * NEWREFINE (option 'R') replaces the two-axis and three-axis refinements of unmet neighbours
     * with a single two-axis scheme in makeCoords.
     */
    boolean NEWREFINE=false;
    /**
     * Set by option 'P': startClean then prints the SMILES of the molecule and the total time to
     * standard error.
     */
    boolean performanceLog=false;



    //****************
    // DEBUG RELATED VARIABLES
    //****************
    debugPrintout debug=null;


    //****************
    // MATRIX PACKS
    //****************
    double[][][] M_2;

    /**
     * Progress counters: startClean sets the maximum to the atom count minus the fragment count,
     * and makeCoords advances pmonact once for each placement step from step 2 on.
     */
    int pmonmax=0;
    int pmonact=0;

//----------------------------------------------------------------------------

        public MinkowskiBuilder(debugPrintout debug,SelectionMolecule molfrag,int OPT_TO_USE,Molecule orig,MoleculeGraph ORIG,boolean disableDevelFeatures) {
            // Stores the collaborators; molfrag is only a starting value, because startClean
            // replaces it with every fragment it builds.
            this.debug=debug;
            this.molfrag=molfrag;
			this.OPT_TO_USE=OPT_TO_USE;
            this.orig=orig;
            this.disableDevelFeatures=disableDevelFeatures;
            this.ORIG=ORIG;


        }


         /**
          * Places every atom of one fragment so that each squared distance given in dMatrix is
          * met, and returns {coordinates, {metric}}: index 0 holds one row per atom, index 1 a
          * single row with the sign of every axis. dMatrix and dMatrixFlags are upper triangles
          * where entry [i][j] pairs atoms i and i+j+1 and 0 means no constraint; btab and ctab are
          * the bond and connection tables of molecule, and distA is passed to the basic sequence
          * builder and the optimiser.
          */
         double[][][] makeCoords(double[][] dMatrix,
                                        double[][] dMatrixFlags,
                                        BitSet[] distA,
                                        int[][] btab,
                                        int[][] ctab,
                                        SelectionMolecule molecule,
                                        ProgressMonitor pmon)
          {

        debug.setLevel(0);

        debug.println("makeCoords() invoked.");


        // dMatrix has one row fewer than there are atoms, because the last atom has no partner
        // after it; a fragment of 4 atoms gives rows of length 3, 2 and 1.
        int nodes=dMatrix.length+1;

        double[][] dmat=new double[nodes][nodes];
        int i,j;
        double distance;
        double[][] dmatf=new double[nodes][nodes];

        debug.println("Total nodes: "+nodes);

        // Expand the triangle into full symmetric matrices. Zero entries stay zero, so 0 keeps
        // meaning "no distance given" for isConnected, getNeighbours and the sequence builders.
        // Example: dMatrix[1][0] fills the pair of atoms 1 and 2 in both halves.
        for(i=0;i<dMatrix.length;i++)
        {
            for(j=0;j<dMatrix[i].length;j++){
              if(dMatrix[i][j]!=0){
                setDistance(dmat,i,i+j+1,dMatrix[i][j]);
                dmatf[i][i+j+1]=dMatrixFlags[i][j];
                dmatf[i+j+1][i]=dMatrixFlags[i][j];
              }
            }
        }

        debug.incLevel("Given distance square matrix");
        debug.printMatrix(dmat);
        debug.decLevel();

        debug.incLevel("Given distance square matrix flags");
        debug.printMatrix(dmatf);
        debug.decLevel();


        // The system starts with one axis, which receives the second atom at step 1; later axes
        // are added only when a residual cannot be met otherwise.
        multiDim system=new multiDim(nodes,nodes*3);
        system.addDim();
        system.n=nodes;


        new subSpace(system);

        // flag[i] is -1 until atom i has coordinates and 1 afterwards; the same array goes to
        // every coordGen, so its checkPlace sees the placements made here.
        int[] flag=new int[nodes];
        int step;
        int node;
        double x;
        double[] Xi;
        double[] ithBase;

        boolean needToRefine;
        double d2ij;
        double d2ijBackup;
        double d2nn;

        double dXi;
        double Mi;
        int vn;

        int   pn=0;
        int   n;
        
        int[] cnodes;

        int[] nindex;


        int[] nflagTEMP;
        int[] cnodesTEMP;

        int nn;

        for(i=0;i<nodes;i++){
         flag[i]=-1;
        }

        // cg0 only builds the placement order: stepToNode[s] is the atom placed at step s,
        // nodeToStep its inverse, and partialFlag marks entries where partial optimisation is
        // allowed.
        coordGen cg0=new coordGen(molecule,dmat,dmatf,system,flag);

        switch(PSEQGENSTRAT){
          case 0: cg0.generateSequenceBasic(distA); break;
          case 1: cg0.generateSequence3(); break;
        }

        int[] stepToNode=cg0.stepToNode;
        int[] nodeToStep=cg0.nodeToStep;
        boolean[] partialOptCanDo=cg0.partialFlag;



        //****************
        // STEP 0
        //****************
        if(nodes>0){
            // The first atom sits at the origin; every later position is built relative to already
            // placed atoms, so this only fixes the translation.
            system.setZero(stepToNode[0]);
            flag[stepToNode[0]]=1;
            debug.incLevel("STEP 0 Place node #"+stepToNode[0]);
            debug.printVector(system.getV(stepToNode[0]));
            debug.decLevel();

            if(MERGETOBUILDMOL)dumpMolecule(system,nodeToStep,0,molecule);
        }

        //****************
        // STEP 1
        //****************
        if(nodes>1){

            // The second atom goes on axis 0 at the square root of the magnitude of its squared
            // distance, and the axis takes the sign of that value, so a negative target is met on
            // a -1 axis. Example: 2.25 gives coordinate 1.5 with metric +1, and -4 gives
            // coordinate 2 with metric -1.
            system.putV(stepToNode[1],0,Math.sqrt(Math.abs(dmat[stepToNode[0]][stepToNode[1]])));
            flag[stepToNode[1]]=1;
            system.putM(0,dmat[stepToNode[0]][stepToNode[1]]>0.0?1.0:-1.0);
            debug.incLevel("STEP 1 Place node #"+stepToNode[1]);
            debug.printVector(system.getV(stepToNode[1]));
            debug.decLevel();

            if(MERGETOBUILDMOL)dumpMolecule(system,nodeToStep,1,molecule);
        }
        //****************
        // STEP 2+
        //****************
        boolean rearrangeCalled=false;




        // Each later atom starts at its first placed neighbour and is moved along directions
        // toward the other neighbours, while d2res tracks the squared length still owed from the
        // trial position in directions not yet used.
        for(step=2;step<nodes;step++){
            node=stepToNode[step];

            debug.setLevel(0);

            debug.incLevel("STEP "+step+" Place node #"+node);

            // At most three placed atoms with a given distance to node, ordered bonded first, then
            // two bonds away, then three bonds away.
            cnodes=getNeighbours(node,step,dmat,ctab,nodeToStep);

            debug.incLevel("Connected and processed nodes");
            debug.printVector(cnodes);
            debug.decLevel();

            boolean doChkParity=false;

            int iCenter;
            int iAt;

            // Check parity
              if(
              (cnodes.length>3   && dmatf[node][cnodes[3]]>=2.0) || cnodes.length==3
              ){
                iCenter=cnodes[0];

                MolAtom At=molecule.getAtom(iCenter);
                if(getParity(At)!=0){
                    int iA;

                    int nCNeighbours=0;
                    int[] ncnodes=new int[3];

                    // nCNeighbours is raised before the store, so the two earlier atoms land in
                    // slots 1 and 2 and slot 0 is left for the centre; a third earlier neighbour
                    // stops the scan and keeps the parity mode off. Node itself has nodeToStep
                    // equal to step and is never counted.
                    for(iA=0;iA<ctab[iCenter].length;iA++){
                        iAt=ctab[iCenter][iA];
                        if(nodeToStep[iAt]<step){
                            nCNeighbours++;
                            if(nCNeighbours>2)break;
                            else ncnodes[nCNeighbours]=iAt;
                        }
                    }

                    if(nCNeighbours==2){
                        ncnodes[0]=iCenter;
                        cnodes=ncnodes;

                        debug.incLevel("New connected and processed nodes for chkParity");
                        debug.printVector(cnodes);
                        debug.decLevel();

                        doChkParity=true;
                    }
                }
            }

            // nflag per neighbour: 0 not yet processed, 1 distance met by the current trial
            // position, 2 distance not met and left for a refinement branch after the loop.
            int neighbours=cnodes.length;
            int[] nflag=new int[neighbours];
            for(i=0;i<neighbours;i++)nflag[i]=0;

            // Xi is the running trial position and d2res the squared distance still to be covered
            // from it; at the start Xi equals the first neighbour and d2res is the full target to
            // that neighbour.
            Xi=system.getV(cnodes[0]);
            double d2res=dmat[cnodes[0]][node];

            // Processing first connected and processed (first) neighbour
            //

            nflag[0]=1;

            debug.incLevel("Xi placed to its first neighbour (#"+cnodes[0]+")");
            debug.printVector(Xi);
            debug.decLevel();





            //****************
            // Process connected and processed neighbours
            //****************
            needToRefine=false;
            int nr=0;
            double[][] subBase=new double[0][0];

            // Loop for any known neighbour:
            for(n=1;n<neighbours;n++){

                j=cnodes[n];
                debug.setLevel(1);
                debug.incLevel("Look for neighbor #"+j);
                debug.incLevel("coordinates");
                debug.printVector(system.getV(j));
                debug.decLevel();

                // Calc residual metrid
                d2ij=dmat[node][j];
                // The raw target is kept so it can be restored if the orthogonality check rejects
                // the candidate direction.
                d2ijBackup=d2ij;


                debug.println("d2ij: "+TextUtils.formatNumber(d2ij)+" d2res: "+TextUtils.formatNumber(d2res));

                //****************
                // Generate processed neighbors subspace
                //****************
                
                {

                    // Generate processed neighbour nindex
                    for(i=0,nr=0;i<n;i++)
                        if(nflag[i]==1)nr++;

                    // The subspace is spanned by the neighbours already satisfied (nflag 1) among
                    // the first n; neighbours marked 2 stay out because their distance was not
                    // met.
                    nindex=new int[nr];

                    nr=0;
                    for(i=0;i<n;i++)
                        if(nflag[i]==1)
                            nindex[nr++]=cnodes[i];
                    // The base is used below with the system metric, so each base vector is
                    // divided by its own metric length and may have negative squared length.
                    subBase=system.findBaseJacobi(nindex);

                    debug.incLevel("Generate sub base");
                    debug.println("Neighbour index for base generation:");
                    debug.printVector(nindex);
                    debug.println("Processed neighbors sub-space:");
                    debug.printCoord(subBase,system.getM());
                    debug.decLevel();

                }





                //****************
                // Project the candidate direction out of the subspace
                //****************

                double[] orthogonalCandidate=V.minus(system.getV(j),Xi);
                // Remove from the direction toward neighbour j every component lying inside the
                // subspace, and take the squared size of each removed part out of d2ij too; what
                // remains of d2ij is the squared distance owed along the remaining candidate
                // direction together with the residual.
                for(i=0;i<subBase.length;i++){
                      ithBase=subBase[i];
                      dXi=V.dotUsingMetric(ithBase,orthogonalCandidate,system.getM());
                      orthogonalCandidate=V.minus(orthogonalCandidate,V.dot(dXi/V.dotUsingMetric(ithBase,ithBase,system.getM()), ithBase));


                      d2ij-=dXi*dXi/V.dotUsingMetric(ithBase,ithBase,system.getM());

                 }



                debug.incLevel("Orthogonal candidate");
                    debug.println("length: "+TextUtils.formatNumber(V.dotUsingMetric(orthogonalCandidate,system.getM())));
                    debug.println("d2res:  "+TextUtils.formatNumber(d2res));
                    debug.printVector(system.getM());
                    debug.printVector(orthogonalCandidate);
                debug.decLevel();




                    debug.println("Orthogonal candidate check.");
                // Check orthogonality to the connected neighbours
                boolean orthogonalityError=false;
                {
                   // The candidate must have zero metric product with each accepted neighbour's
                   // offset from the first neighbour. The long block inside only prints
                   // diagnostics; its sole effect on placement is orthogonalityError.
                   double[] origoNeighbour=system.getV(cnodes[0]);

                   for(i=1;i<n;i++){
                        if(nflag[i]==1){
                         double prod=V.dotUsingMetric(V.minus(system.getV(cnodes[i]),origoNeighbour),orthogonalCandidate,system.getM());
                         if(Math.abs(prod)>EPS){
                            debug.incLevel("Orthogonality error!");
                            debug.reportError("ORTHOGONAL CANDIDATE NOT ORTHOGONAL");
                            debug.println("TO "+cnodes[0]+"-"+cnodes[i]);
                            debug.println("Scalar prod:"+debugPrintout.formatNumber(prod));
                            debug.println("Overlap matrix:");
                            double Overlap[][]=new double[subBase.length][subBase.length];
                            for(int ii=0;ii<subBase.length;ii++)
                                for(int jj=0;jj<subBase.length;jj++)
                                    Overlap[ii][jj]=V.dotUsingMetric(subBase[ii],subBase[jj],system.getM());
                             debug.printMatrix(Overlap);

                            orthogonalityError=true;

                            debug.printHR();

                            int XXpn,XXj,XXi;
                            double[][] XXsubBase;
                            int[] XXnindex;

                            // Diagnostics only: the accepted neighbours plus j are rebuilt with
                            // the local findBaseJacobi and Schmidt-orthogonalised, so the printed
                            // system shows where the base lost orthogonality.
                            for(XXi=0,XXpn=0;XXi<n;XXi++){
                                if(nflag[XXi]==1)XXpn++;
                            }
                            XXnindex=new int[XXpn+1];
                            for(XXi=0,XXj=0;XXi<n;XXi++){
                               if(nflag[XXi]==1)XXnindex[XXj++]=cnodes[XXi];
                            }
                            XXnindex[XXj]=j;


                            XXsubBase=findBaseJacobi(system.getV(),system.getM(),XXnindex);

                            debug.println("Generate sub base");
                            debug.println("Neighbour index for base generation:");
                            debug.printVector(XXnindex);
                            debug.println("sub-space:");
                            debug.printCoord(XXsubBase,system.getM());

                            debug.printHR();


                            multiDim XXsubB=new multiDim(XXsubBase,system.getM());

                            multiDim XXsystem=new multiDim(XXnindex.length-1,XXsubBase.length);
                            for(XXi=0;XXi<XXsubBase.length;XXi++)
                                XXsystem.putM(XXi,V.dotUsingMetric(XXsubBase[XXi],system.getM()));

                            for(XXi=1;XXi<XXnindex.length;XXi++){
                                debug.println(XXnindex[0]+" -> "+XXnindex[XXi]);
                                double[] v=V.minus(system.getV(XXnindex[XXi]),system.getV(XXnindex[0]));
                                double[] b=XXsubB.doSchmidtOrthogonalisation(v);
                                debug.printVector(b);
                                    XXsystem.putV(XXi-1,b);
                            }


                            debug.printHR();


                            XXsystem.printDebug(debug);
                            debug.decLevel();
                         }
                      }
                   }
                }

                // A rejected candidate is zeroed so its length falls under MINORTHOGONALCANDIDATE,
                // and j is then judged only by comparing its unreduced target with d2res.
                if(orthogonalityError){
                    V.setZero(orthogonalCandidate);
                    d2ij=d2ijBackup;
                }

                // dXiMax is W, the metric squared length of the candidate direction w.
                double dXiMax = V.dotUsingMetric(orthogonalCandidate,orthogonalCandidate,system.getM());

                if(Math.abs(dXiMax)>MINORTHOGONALCANDIDATE){
                    // s solves d2res - 2sW + W = d2ij, which comes from expanding the squared
                    // distance from Xi + s*w to neighbour j. Example with an empty base: first
                    // neighbour at the origin with d2res 1, neighbour j at (2,0) with d2ij 1; W is
                    // 4, s = (1-1+4)/8 = 0.5, Xi moves to (1,0) and d2res drops to 1 - 4*0.25 = 0.
                    double s=(d2res-d2ij+dXiMax)/(2.0*dXiMax);

                    Xi=V.plus(Xi,V.dot(s,orthogonalCandidate));

                    nflag[n]=1;
                    // Subtract the part of the residual now covered along w; the rest must lie in
                    // directions orthogonal to every accepted neighbour.
                    d2res-=dXiMax*s*s;

                    debug.incLevel(" Xi after movement");
                    debug.printVector(Xi);
                    debug.decLevel();

                    // Store the trial position now, because the next neighbour's candidate and the
                    // refinement branches read node's coordinates from the system.
                    system.putV(node,Xi);

                }
                else
                {


                    // A degenerate candidate still satisfies j when its reduced target equals the
                    // residual within EPSSQRT; otherwise j is marked 2 and fixed later by opening
                    // axes.
                    if(Math.abs(d2ij-d2res)<EPSSQRT){
                        debug.println("d2ij == d2res, done for this node");
                        nflag[n]=1;
                    }
                    else{
                        nflag[n]=2;
                        needToRefine=true;
                        debug.println("ROUND1 failed, need to refine.");
                        debug.println("d2ij="+TextUtils.formatNumber(d2ij)+" d2res="+TextUtils.formatNumber(d2res)+" d2ij-d2res="+(d2ij-d2res));
                    }
                }

                // After the last neighbour: print distance mismatches, then scan every placed atom
                // without a given distance whose predicted squared distance, its current offset
                // from Xi plus the residual, is below MIND2RES.
                if(n==neighbours-1)
                {
                   debug.setLevel(1);




                   debug.printHR();
                   debug.incLevel("Looking for dist. mismatch");
                   debug.println(" d2res:"+TextUtils.formatNumber(d2res));
                   for(nn=0;nn<neighbours;nn++)
                    if(nflag[nn]==1){
                            d2nn=V.dotUsingMetric(V.minus( system.getV(cnodes[nn]),Xi),system.getM())+d2res;
                            if(Math.abs(d2nn-dmat[node][cnodes[nn]])>EPSMETRIDCHECK)
                                debug.reportError("Metrid for node #"+cnodes[nn]+" (from actual #"+node+") doesnt match. Actual:"+TextUtils.formatNumber(d2nn)+" Required: "+TextUtils.formatNumber(dmat[node][cnodes[nn]]));
                   }
                   debug.decLevel();
                   debug.printHR();

                   debug.incLevel("Looking for low metrides");
                   debug.println("d2res: "+TextUtils.formatNumber(d2res));
                   for(nn=0;nn<nodes;nn++)
                    if(
                         nn!=node
                         &&!isConnected(dmat,nn,node)
                         && flag[nn]==1
                      )
                      {
                            d2nn=V.dotUsingMetric(V.minus( system.getV(nn),Xi),system.getM())+d2res;

                            if(d2nn<MIND2RES){
                                debug.println("Metrid for node #"+nn+" (from actual #"+node+") would be "+TextUtils.formatNumber(d2nn)+". Set it to "+MIND2RES);

                                // Such an atom gets MIND2RES written into dmat in both halves and
                                // is appended to cnodes with nflag 0. Because the loop bound reads
                                // neighbours, the outer loop goes on to process it like a given
                                // neighbour, which pushes node away from it, and this block runs
                                // again after it.
                                setDistance(dmat,nn,node,MIND2RES);


                                cnodesTEMP=new int[neighbours+1];
                                nflagTEMP=new int[neighbours+1];
                                for(i=0;i<neighbours;i++){
                                    cnodesTEMP[i]=cnodes[i];
                                    nflagTEMP[i]=nflag[i];
                                }

                                // Append to the list:
                                cnodesTEMP[neighbours]=nn;
                                cnodes=cnodesTEMP;
                                nflag=nflagTEMP;

                                neighbours++;
                            }
                        }

                    debug.decLevel();
                    debug.printHR();
                }

            }

            //****************
            // Finalize placement
            //****************
            debug.println("Finalize placement");

            debug.incLevel("Coordinates and metric for the system");
            debug.printCoordEnchanced(system.getV(),system.getM(),stepToNode,flag);
            debug.decLevel();

            // No neighbour was left unmet: a residual under MINEXT leaves the trial position as it
            // is, otherwise the residual must be covered by a step orthogonal to every accepted
            // neighbour.
            if(!needToRefine){

                if(Math.abs(d2res)<MINEXT){
                    flag[node]=1;
                    debug.println("Placement done, no need to refine");
                }else{
                    // Build a orthogonal coord set
                    // That is needed to find the orthogonal
                    // way for the new node if there is loop closure
                    debug.incLevel("Try to find an in-space dir.");
                    boolean found=false;
                    double[] newXi=new double[1];
                        // A fresh coordGen sees the same dmat, system and flag;
                        // findInSpaceOrthogonals builds the accepted neighbours' subspace and, in
                        // subSp.ortho, directions orthogonal to it within the existing axes.
                        coordGen cg=new coordGen(molecule,dmat,dmatf,system,flag);
                        debug.println("Generating in-space orthogonals");
                        cg.findInSpaceOrthogonals(cnodes,nflag);
                        debug.println("Subspace base:");
                        cg.subSp.base.printDebug(debug);

                        debug.println("In-space orthogonals:");
                        cg.subSp.ortho.printDebug(debug);

                        debug.incLevel("Subspace dot orthogonals");
                        for(int ii=0;ii<cg.subSp.base.n;ii++){
                            for(int jj=0;jj<cg.subSp.ortho.n;jj++)
                                debug.println(ii+" "+jj+" "+V.dotUsingMetric(cg.subSp.base.getV(ii),cg.subSp.ortho.getV(jj),system.getM()));
                        }
                        debug.decLevel();


                    // Two entries per orthogonal direction o_i: 2i for the step Xi +
                    // sqrt(|d2res|)*o_i and 2i+1 for the opposite step. Each holds the checkPlace
                    // bits (CLOSE 1, MISMATCH 2, NEGATIVE 4) plus 16 when chkWayToGo rejects that
                    // side by parity.
                    int[] errorFlag=new int[2*cg.subSp.ortho.n];

                    for(i=0;i<cg.subSp.ortho.n;i++){
                            newXi=V.plus(Xi,V.dot(Math.sqrt(Math.abs(d2res)),cg.subSp.ortho.getV(i)));

                            // In parity mode checkPlace is skipped, so only the parity test can
                            // rule a side out.
                            if(!doChkParity)
                                errorFlag[2*i]=cg.checkPlace(newXi,node);
                            else{
                                errorFlag[2*i]=0;
                                debug.println("Special parity preserving mode.");
                            }


                            if(!chkWayToGo(system.getV(),system.getM(),node,Xi,cg.subSp.ortho.getV(i), cg.getNindex(),cg.m.getBtab(), cg.m.getCtab()))errorFlag[2*i]|=16;

                            newXi=V.minus(Xi,V.dot(Math.sqrt(Math.abs(d2res)),cg.subSp.ortho.getV(i)));

                            if(!doChkParity)
                                errorFlag[2*i+1]=cg.checkPlace(newXi,node);
                            else{
                                errorFlag[2*i+1]=0;
                                debug.println("Special parity preserving mode.");
                            }
                            if(!chkWayToGo(system.getV(),system.getM(),node,Xi,V.minus(cg.subSp.ortho.getV(i)),cg.getNindex(),cg.m.getBtab(), cg.m.getCtab()))errorFlag[2*i+1]|=16;

                    }
                    debug.println("Error flag array:");
                            debug.printVector(errorFlag);
                    // Every error-free entry overwrites newXi, so the last clean entry in the
                    // array is the one used.
                    for(i=0;i<errorFlag.length;i++){
                        if(errorFlag[i]==0){
                            j=i/2;
                            if(i%2==0){
                             newXi=V.plus(Xi,V.dot(Math.sqrt(Math.abs(d2res)),cg.subSp.ortho.getV(j)));
                             found=true;
                            }
                            else
                            {
                              newXi=V.minus(Xi,V.dot(Math.sqrt(Math.abs(d2res)),cg.subSp.ortho.getV(j)));
                              found=true;
                            }
                        }
                     }


                    if(found){
                        debug.println("Found in-space orthogonal:");
                        debug.printVector(newXi);
                    }


                    debug.decLevel();


                    if(found){
                      system.putV(node,newXi);
                      flag[node]=1;
                      debug.println("Found proper orthogonal way without opening new dim for d2res = "+TextUtils.formatNumber(d2res));
                    }else{
                        // Open 1 new dimension:
                        vn=system.addDim();

                        // No clean direction: open one axis whose sign matches d2res and put
                        // sqrt(|d2res|) on it, so this step alone supplies the residual. Example:
                        // d2res -0.25 opens an axis with metric -1 and coordinate 0.5, adding
                        // -0.25.
                        system.putM(vn,(d2res<0.0?-1.0:1.0));
                        double[] newDirection=new double[system.getD()];
                        newDirection[vn]=Math.sqrt(Math.abs(d2res));


                                pn=0;
                                n=neighbours;
                                for(i=0;i<n;i++)if(nflag[i]==1)pn++;
                                nindex=new int[pn];
                                j=0;
                                for(i=0;i<n;i++)if(nflag[i]==1)nindex[j++]=cnodes[i];

                                // Generate processed neighbour nindex
                                pn=0;
                                n=neighbours;
                                for(i=0;i<n;i++)if(nflag[i]==1)pn++;

                                nindex=new int[pn];
                                j=0;
                                for(i=0;i<n;i++)
                                    if(nflag[i]==1)
                                        nindex[j++]=cnodes[i];


                                double[] XXi=system.getV(node);

                                // chkWayToGo picks the sign of the step: the positive direction is
                                // kept when it gives the wanted parity, otherwise the opposite one
                                // is taken. Every other placed atom has 0 on the new axis, so both
                                // signs give the same distances.
                                if (chkWayToGo(system.getV(),system.getM(),node,XXi,newDirection,nindex,btab, ctab))
                                {
                                    system.putV(node,V.plus(system.getV(node),newDirection));
                                }
                                else
                                {
                                    system.putV(node,V.minus(system.getV(node),newDirection));
                                }


                        flag[node]=1;
                        debug.println("Open 1 new dimension for d2res = "+TextUtils.formatNumber(d2res));
                    }
                    }

            }
            else if(NEWREFINE){
               // New refinement: each unmet neighbour i gets dMi = (target - current squared
               // distance) - d2res, the error still left once the residual is added; two new axes
               // with metrics +1 and -1 then absorb d2res and every dMi at once. dMi stays 0 for
               // the other neighbours.
               int j1,j2;
               double[] dMi;
               int m_n;
               double l,xi,a,b,M0i;

               debug.incLevel("New refinement");
               debug.println("d2res = "+TextUtils.formatNumber(d2res));
               debug.println("Neighbor flag array:");
               debug.printVector(nflag);

               dMi=new double[neighbours];

               for(m_n=0;m_n<neighbours;m_n++){
                      j=cnodes[m_n];
                      if(nflag[m_n]==2){
                          Mi=dmat[node][j];
                          M0i=V.dotUsingMetric(V.minus(system.getV(node),system.getV(j)),system.getM());
                          dMi[m_n]=(Mi-M0i)-d2res;
                      }
               }

               l=0.0;
               for(m_n=0;m_n<neighbours;m_n++)l+=M.sqr(dMi[m_n]);
               l+=M.sqr(d2res);
               // l is the square root of the square root of the total accumulated over dMi and
               // d2res; any non-zero l makes the algebra below work.
               l=Math.sqrt(Math.sqrt(l));

               // a and b place node on the two axes so that a*a - b*b = (a+b)(a-b) = l*(d2res/l) =
               // d2res. Example with l 2 and d2res 3: a = 1.75, b = 0.25, and 3.0625 - 0.0625 = 3.
               a=0.5*l+d2res/(2.0*l);
               b=0.5*l-d2res/(2.0*l);

               j1=system.addDim();
               j2=system.addDim();

               system.putM(j1,1.0);
               system.putM(j2,-1.0);

               system.putV(node,j1,a);
               system.putV(node,j2,b);

               // Neighbour i gets -xi on the +1 axis and +xi on the -1 axis, which cancel in its
               // squared distance to any atom with zeros there, while its squared distance to node
               // grows by 2*xi*(a+b) = 2*xi*l = dMi. Example: dMi 4 with l 2 gives xi 1.
               for(m_n=0;m_n<neighbours;m_n++){
                      j=cnodes[m_n];
                      if(nflag[m_n]==2){
                          xi=dMi[m_n]/(2.0*l);
                          system.putV(j,j1,-xi);
                          system.putV(j,j2, xi);
                          nflag[m_n]=1;
                          debug.println("Refined neighbour node #"+j+" with coordinates "+TextUtils.formatNumber(xi));
                      }
               }

               flag[node]=1;

               debug.decLevel();

               debug.incLevel("Looking for dist. mismatch");
                   debug.println(" d2res:"+TextUtils.formatNumber(d2res));
                   for(nn=0;nn<neighbours;nn++)
                    if(nflag[nn]==1){
                            d2nn=V.dotUsingMetric(V.minus( system.getV(cnodes[nn]),system.getV(node)),system.getM());
                            if(Math.abs(d2nn-dmat[node][cnodes[nn]])>EPSMETRIDCHECK)
                                debug.reportError("Metrid for node #"+cnodes[nn]+" (from actual #"+node+") doesnt match. Actual:"+TextUtils.formatNumber(d2nn)+" Required: "+TextUtils.formatNumber(dmat[node][cnodes[nn]]));
                   }
               debug.decLevel();

            }
            else if(Math.abs(d2res)>MINMET){

                // Open 2 new dimensions
                debug.incLevel("Open 2 new dimensions");
                    // Residual above MINMET in size: node gets x = sqrt(|d2res|) on a new axis of
                    // sign Mi, which supplies d2res, and a partner axis of sign -Mi is opened for
                    // the unmet neighbours.
                    debug.println("d2res = "+TextUtils.formatNumber(d2res));

                        vn=system.addDim();
                        j=system.addDim();
                        x=Math.sqrt(Math.abs(d2res));
                        Mi=(d2res<0.0?-1.0:1.0);
                        system.putV(node,vn,x);

                        system.putM(vn,Mi);
                        system.putM(j, -Mi);

                        for(n=1;n<neighbours;n++){
                            nn=cnodes[n];
                            if(nflag[n]==2){

                                   d2ij=dmat[node][nn];
                                   d2nn=V.dotUsingMetric(V.minus( system.getV(node),system.getV(nn)),system.getM());

                                   // d2nn already includes the Mi*x*x just placed. Giving nn the
                                   // same p on both axes cancels in its distance to every atom
                                   // with zeros there (Mi*p*p - Mi*p*p), while its distance to
                                   // node becomes d2nn - 2*Mi*x*p; this p makes that equal d2ij.
                                   // Example: d2res 4 (x 2, Mi 1), d2nn 6 and d2ij 5 give p 0.25.
                                   double p=(d2nn-d2ij)/(2.0*Mi*x);
                                   system.putV(nn,vn, p);
                                   system.putV(nn,j, p);

                                    nflag[n]=1;
                                    debug.println("Refined neighbour node #"+nn+" with coordinates "+TextUtils.formatNumber(p));
                            }
                        }

                        flag[node]=1;


                debug.decLevel();
            }else
            {
                // Refine by opening 3 new dimensions:
                debug.incLevel("open 3 new dimension");
                // Residual at most MINMET in size: three axes with signs +1, -1, +1. x is d2res/8
                // and node gets 2+x and 2-x, so (2+x)^2 - (2-x)^2 = 8x = d2res. Example: d2res 0.8
                // gives x 0.1, coordinates 2.1 and 1.9, and 4.41 - 3.61 = 0.8.
                debug.println("d2res = "+TextUtils.formatNumber(d2res)+" and the refinement ");

                        int j1,j2;

                        vn=system.addDim();
                        j1=system.addDim();
                        j2=system.addDim();

                        x=d2res/8.0;

                        system.putV(node,vn,2.0+x);
                        system.putV(node,j1,2.0-x);

                        system.putM(vn,1.0);
                        system.putM(j1, -1.0);
                        system.putM(j2, 1.0);

                        for(n=1;n<neighbours;n++){
                                nn=cnodes[n];
                                if(nflag[n]==2){

                                    d2ij=dmat[node][nn];
                                    d2nn=V.dotUsingMetric(V.minus( system.getV(node),system.getV(nn)),system.getM());

                                    // Neighbour nn gets p on the -1 and +1 axes, which cancel in
                                    // its distance to atoms with zeros there and change its
                                    // distance to node by 2*p*(2-x), so dividing by 2*(2-x) lands
                                    // exactly on d2ij. With |x| at most 0.125 the divisor is at
                                    // least 3.75; the offset 2 keeps it away from zero.
                                    double p=(d2ij-d2nn)/(2.0*system.getV(node,j1));
                                    system.putV(nn,j1,p);
                                    system.putV(nn,j2,p);

                                    nflag[n]=1;
                                    debug.println("Refined neighbour node #"+nn+" with coordinates "+TextUtils.formatNumber(p));
                                }
                            }

                        flag[node]=1;
                        debug.decLevel();

            }

            // At debug level 2 every neighbour's squared distance to node is compared with its
            // target.
            if(debug.doCheck(2)){
                debug.incLevel("Looking for distance mismatches:");
                for(nn=0;nn<neighbours;nn++){
                    d2nn=V.dotUsingMetric(V.minus( system.getV(cnodes[nn]),system.getV(node)),system.getM());
                    if(Math.abs(d2nn-dmat[node][cnodes[nn]])>EPSMETRIDCHECK)
                        debug.println("ERROR! Metrid for node #"+cnodes[nn]+" (from actual #"+node+") doesnt match. Actual:"+TextUtils.formatNumber(d2nn)+" Required: "+TextUtils.formatNumber(dmat[node][cnodes[nn]])+" difference="+(d2nn-dmat[node][cnodes[nn]]));
                }
                debug.decLevel();
            }

            debug.incLevel("Coordinates and metric for the system");
            debug.printCoordEnchanced(system.getV(),system.getM(),stepToNode,flag);
            debug.decLevel();


            // Partial optimisation runs once the system has more than three axes, when
            // partialOptCanDo is true for this node or preoptAnytime is set.
            if(DOPARTIALOPT
               && system.getD()>3
               && (partialOptCanDo[node]||preoptAnytime) ){

                    debug.incLevel("Doing partial optimization");

                     // rearrangeCalled stays false in this method, so when DOREARRANGE is set the
                     // Jacobi rearrangement runs before every partial optimisation, rebuilding the
                     // system around the centroid with axes sorted by eigenvalue.
                     if(!rearrangeCalled){

                         double[][][] returnValue=new double[2][1][1];
                         returnValue[0]=system.getV();
                         returnValue[1][0]=system.getM();

                         if(DOREARRANGE){
                           // Call Jacobi
                           debug.incLevel("Call Jacobi rearrangement");

                           debug.println("Invoke Jacobi based system rearrangement.");

                           returnValue=rearrangeSystem(returnValue,stepToNode,flag);

                            debug.printCoordEnchanced(returnValue[0],returnValue[1][0],stepToNode,flag);

                            debug.decLevel();

                            system=new multiDim(returnValue[0],returnValue[1][0]);

                         }
                     }


                     debug.println("Invoke optimization");
                    // Optimize.
                    double[][] fakeCoordM;
                    // partialOptimizatioToRedD returns its result by replacing rows of the arrays
                    // passed to it, so the system is rebuilt from fakeCoord and fakeCoordM
                    // afterwards.
                    double[][] fakeCoord;

                    fakeCoordM=new double[1][0];
                    fakeCoord=system.getV();


                    fakeCoordM[0]=system.getM();

                    debug.printCoordEnchanced(system.getV(),system.getM(),stepToNode,flag);

                    debug.printHR();


                    debug.printHR();
                    // The original triangles go to the optimiser, so MIND2RES values written into
                    // dmat during placement are not part of them; flag serves as optFlag, so atoms
                    // still marked -1 get no positions written.
                    partialOptimizatioToRedD(molfrag,fakeCoord,fakeCoordM,dMatrix,dMatrixFlags,distA,flag,fakeCoordM[0].length,3);

                    system=new multiDim(fakeCoord,fakeCoordM[0]);


                    debug.printCoordEnchanced(system.getV(),system.getM(),stepToNode,flag);

                    debug.decLevel();
            }

            if(MERGETOBUILDMOL)dumpMolecule(system,nodeToStep,step,molecule);


            // One progress tick per placement step.
            if(pmon!=null){
                pmonact++;
                pmon.set(pmonact);
            }


        }

        debug.decLevel();

        // At debug level 1 the coordinates are checked against dmat, and a matrix of signed square
        // roots of the resulting squared distances is printed, a negative squared distance showing
        // as a negative number.
        if(debug.doCheck(1)){
            checkDistances(dmat,system.getV(),system.getM());

            double[][] dmatRecalc=new double[nodes][nodes];

            for(i=0;i<nodes;i++)for(j=0;j<nodes;j++){
                distance=V.dotUsingMetric(V.minus(system.getV(i),system.getV(j)),system.getM());
                dmatRecalc[i][j]= (distance<0?-1:1)*Math.sqrt(Math.abs(distance));
            }

            debug.incLevel("Recalculated distance square square root mx:");
            debug.printMatrix(dmatRecalc);
            debug.decLevel();
        }

        debug.incLevel("Coordinates and metric for the system:");

        debug.printCoordEnchanced(system.getV(),system.getM(),stepToNode,flag);
        debug.decLevel();


        // Result layout: returnValue[0] holds the coordinate rows, returnValue[1][0] the axis
        // signs.
        double returnValue[][][]=new double[2][1][1];
        returnValue[0]=system.getV();
        returnValue[1][0]=system.getM();


        // Without partial optimisation the rearrangement runs once here, on the finished system.
        if(DOREARRANGE&&!DOPARTIALOPT){

                      // Call Jacobi
                      debug.println("Invoke Jacobi based system rearrangement.");
                      returnValue=rearrangeSystem(returnValue,stepToNode,flag);

                       debug.incLevel("Rearranged system:");
                       debug.printCoordEnchanced(returnValue[0],returnValue[1][0],stepToNode,flag);
                       debug.decLevel();

                      // Option 'M' path: the fragment passes through FuseCommandSequence,
                      // FragmentStore and a Clean3D fragment optimiser set up on the placement
                      // system with all its axes, and GradOpt runs with OPT_TO_USE; returnValue is
                      // not reassigned in this block.
                      if (OPT_DREIDING_MINKOWSKI){
                          debug.incLevel("Optimize system");

                          myMolecule mol=new myMolecule(molecule, debug.getWillPrint()?debug:null);
                          debug.incLevel("Given molecule:");
                          mol.printout(debug);
                          debug.decLevel();

                          FuseCommandSequence seq=new FuseCommandSequence(mol, debug,3);
                            if( debug.getWillPrint()){
                              debug.incLevel("Generated sequence:");
                              seq.printout(debug);
                              debug.decLevel();
                          }

                          FragmentStore frags=new FragmentStore(seq, 1);

                          Clean3D.FragmentOptimizer fopt=new Clean3D.FragmentOptimizer(frags, mol.a-2, null, null);

                          fopt.setStoreMultiDim(system,true,system.getD());

                          debug.incLevel("Fragment optimizer:");
                          fopt.printout(debug);
                          debug.decLevel();

                          Opt3D.MMOptimization oInterface=new Opt3D.MMOptimization(fopt, debug);
                          Optimization opt=new Optimization(oInterface);
                          opt.GradOpt(OPT_TO_USE);
                          debug.decLevel();




                      }

        }

        if(debug.doCheck(1)){
           checkDistances(dmat,returnValue[0],returnValue[1][0]);
        }

        return returnValue;
    }

  /**
   * Writes both halves so dmat stays symmetric; readers index it in either order.
   */
  void setDistance(double[][] dmat,int node1,int node2,double d){
    dmat[node1][node2]=d;
    dmat[node2][node1]=d;
  }
  

  /**
   * A pair counts as constrained when its squared distance exceeds EPS in size, so negative
   * targets count too, while getConnectedNodes tests for any non-zero value.
   */
  public static boolean isConnected(double[][] dmat,int n,int m){
      return Math.abs(dmat[n][m])>EPS;
  }

  /**
   * Two passes over column n: the first counts non-zero entries to size the array, the second
   * fills it, giving indices in ascending order.
   */
  public int[] getConnectedNodes(double[][] dmat,int n){
      int i,j,c;
      for(i=0,c=0;i<dmat.length;i++)
        if((dmat[i][n])!=0.0)
                c++;

      int[] cnodes=new int[c];
      for(i=0,j=0;i<dmat.length;i++)
        if((dmat[i][n])!=0.0)
                cnodes[j++]=i;

      return cnodes;
  }

  /**
   * Like getConnectedNodes but keeps only nodes whose flags value is 1, then sorts them by their
   * dmatf flag in ascending order.
   */
  public int[] getConnectedProcessedNodes(double[][] dmat,int[] flags,int n,double dmatf[][]){
      int i,j,l,c;

      for(i=0,c=0;i<dmat.length;i++)
        if((dmat[i][n])!=0.0&&flags[i]==1)
                c++;

      int[] cnodes=new int[c];
      double[] cnodesFlags=new double[c];
      for(i=0,j=0;i<dmat.length;i++)
        if((dmat[i][n])!=0.0&&flags[i]==1){
                cnodes[j]=i;
                cnodesFlags[j]=dmatf[i][n];
                j++;
        }

        // Sort the nodes by their flags
        {
            // Bubble sort moving nodes together with their flags; each pass leaves the largest
            // remaining flag at position to, which then shrinks. Example: flags 2, 0, 1 become 0,
            // 1, 2 after two passes, the nodes reordered alike.
            boolean change=true;
            int from=0,to=c-1;
            double k;
            while(change)
            {
               change=false;
               for(int i2=from;i2<to;i2++)
               {
                   if(cnodesFlags[i2]>cnodesFlags[i2+1])
                   {
                     change=true;
                     k=cnodesFlags[i2];
                     cnodesFlags[i2]=cnodesFlags[i2+1];
                     cnodesFlags[i2+1]=k;
                     l=cnodes[i2];
                     cnodes[i2]=cnodes[i2+1];
                     cnodes[i2+1]=l;
                   }
               }
               to--;
            }

        }

      return cnodes;
  }


    /**
     * Builds 3D coordinates for every fragment of orig, writes them into the atoms, recomputes
     * bond stereo flags, and finally lays all fragments out with placeFragments. When pmon is not
     * null it is initialised here and set to its maximum at the end.
     */
    public void startClean(ProgressMonitor pmon) {

		long T_0=System.currentTimeMillis();

        CGraph[] mols=null;
        int s,i,mn,me;
        int[][] btab;
        int[][] ctab;

        // One SelectionMolecule per fragment; each is built on its own, so distances between
        // fragments never enter the matrices.
        mols=orig.findFrags(SelectionMolecule.class);

		if(performanceLog) System.err.println(orig.toFormat("SMILES"));

        // Stopper: init and start
        Stopper cleanTimer=new Stopper();

        // pmonmax is the atom count minus the fragment count.
        if(pmon!=null){
            pmonmax=orig.getAtomCount()-mols.length;
            pmonact=0;
            pmon.init(pmonmax);
            pmon.set(pmonact);
        }

        for(s=0;s<mols.length;s++){

        debug.println("Molecule fragment no "+s+" processing.");

        molfrag=(SelectionMolecule)mols[s];

        // me and mn are the fragment's bond and atom counts.
        me=molfrag.getEdgeCount();
        mn=molfrag.getNodeCount();


        Stopper sssrg=new Stopper();
        CEdge[][] rings=null;

        debug.println("Elapsed time for SSSR generation: "+sssrg.stop());

        // Hybridisation states, parity flags and the initial cis pairs are set up on the fragment
        // in this order before distanceMatrix fills M_2; the hybridisation printout is debug only.
        DistanceMatrixCalculator.assignHybridizationStates(molfrag);

        printHybrydizationStates(molfrag);

        
        
                // -------------------------------------------------------------------------
                // Generate distance matrices:
                // -------------------------------------------------------------------------

        // Make distance matrixes:
        BitSet[] distA=new BitSet[mn];


        // M_2 is upper triangular: M_2[0][i][j] is the squared distance between atoms i and i+j+1
        // and M_2[1][i][j] its flag. Example with 4 atoms: rows of length 3, 2 and 1, and
        // M_2[0][1][0] pairs atoms 1 and 2.
        M_2=new double[2][mn-1][];
        for(i=0;i<mn-1;i++){
            M_2[0][i]=new double[mn-i-1];
            M_2[1][i]=new double[mn-i-1];
        }

        DistanceMatrixCalculator.parityToAtomFlags(molfrag,debug);



        BitSet[] cis=DistanceMatrixCalculator.getInitialCisPairs(molfrag,debug);

        // Dimension is set to 3 before the distance matrix is computed and again after the
        // coordinates are written.
        molfrag.setDim(3);
        Stopper distMg = new Stopper();
        debug.incLevel("Generating distance matrix");


        DistanceMatrixCalculator.distanceMatrix(M_2, cis, distA, molfrag,debug);

        debug.decLevel();

        debug.println("Elapsed time for Distance square matrix generation: "+distMg.stop());


                // -------------------------------------------------------------------------
                // Generate bond and connection tables
                // -------------------------------------------------------------------------

        btab=new int[mn][];
        // The freshly allocated arrays are replaced by the fragment's own bond and connection
        // tables.
        btab=molfrag.getBtab();

        ctab=new int[mn][];
        ctab=molfrag.getCtab();


                // -------------------------------------------------------------------------
                // Start coord generation
                // -------------------------------------------------------------------------


        double[][][] returnValue=makeCoords(M_2[0],M_2[1],distA,btab,ctab, molfrag, pmon);
        // coords[0].length is the number of axes left after placement, rearrangement and any
        // partial optimisation.
        double[][] coords=returnValue[0];
        double[] csMetric=returnValue[1][0];

        debug.setLevel(0);
        debug.println("Elapsed time for makecoords: "+(System.currentTimeMillis()-T_0)+" msec.");

        // -------------------------------------------------------------------------
        // Call for optimization:
        // -------------------------------------------------------------------------


        if(coords[0].length>=3 && DOOPTIMIZE  && !SKIPFINALOPT)
        {
          // With at least three axes and optimisation on, Opt3D minimises from the flattened
          // coordinate rows, and the first three entries of each returned row become the atom
          // positions.
          debug.incLevel(" OPTIMIZATION ");

          int dim=coords[0].length;
          // optFlag is left all zero, so no atom is marked -1 for the optimiser.
          int[] optFlag=new int[coords.length];



          Opt3D optimize = new Opt3D(molfrag,M_2[0],M_2[1],distA,optFlag,dim,csMetric, 3, debug);


           double[] init;
           init=new double[coords.length*dim];
           // init holds the rows back to back, atom i occupying entries i*dim to i*dim+dim-1.
           // Example with dim 5: atom 2 starts at entry 10.
           for(i=0;i<coords.length;i++)System.arraycopy(coords[i],0,init,i*dim,dim);
           coords=optimize.findMin(init,5E-4, System.currentTimeMillis());

           debug.printVector(init);

           for(i=0;i<coords.length;i++){

              MolAtom a=molfrag.getAtom(i);

              a.setXYZ(coords[i][0],coords[i][1],coords[i][2]);
           }

           boolean parityMismatch=false;
           int iParChk=0;

           // Each atom with a non-zero molfrag.getParity is compared with the parity bits stored
           // in its flags; iParChk goes up per mismatch and down per match. Example: two
           // mismatches and one match give 1, so the fragment is mirrored.
           for(i=0;i<coords.length;i++) {

                MolAtom a=molfrag.getAtom(i);
                if(molfrag.getParity(i)!=0){
                    if(getParity(a)!=molfrag.getParity(i)){
                      ++iParChk;
                      debug.println(" Parity mismatch found at atom No. "+i+" "+getParity(a)+"!="+molfrag.getParity(i));
                    }
                    else{
                      debug.println(" Parity is fine for atom No. "+i+" "+getParity(a)+"!="+molfrag.getParity(i));
                      --iParChk;
                    }
                }
           }
           // Mirror the fragment if most parities mismatch
           if(iParChk>0) {
              // Negating z mirrors the fragment through the xy plane, which inverts every stereo
              // centre and keeps all distances.
              for(int j=0;j<coords.length;++j){

                MolAtom b=molfrag.getAtom(j);
                b.setXYZ(b.getX(),b.getY(),-b.getZ());
              }
           }


           debug.decLevel();
         }
         else
           {
                // Otherwise the first three coordinates are kept, rows with fewer are padded with
                // zeros and rows with more are cut. Example: a row (1.2, -0.4) becomes (1.2, -0.4,
                // 0).
                double[][] redC;
                debug.println(" We have less than 3 dim ");
                redC=new double[coords.length][3];
                for(i=0;i<coords.length;i++)
                    for(int j=0;j<3;j++)
                        redC[i][j]=coords[i].length<=j?0:coords[i][j];

                for(i=0;i<coords.length;i++){
                      MolAtom a=molfrag.getAtom(i);
                      a.setXYZ(redC[i][0],redC[i][1],redC[i][2]);
                }

          }

        molfrag.setDim(3);


        // Reset bond stereo flags, then recalculate them for non-single, non-triple bonds
        {
          // Every bond first gets 0 written under mask 24; then each bond that is neither SINGLE
          // nor TRIPLE gets the calcStereo2 result under STEREO_MASK.
          int dc=24;

          for(i=0;i<me;i++){
            MolBond b=molfrag.getBond(i);
            b.setFlags(0,dc);
          }
          for(i=0;i<me;i++){
            MolBond b=molfrag.getBond(i);
            if(b.getType()!=SINGLE&&b.getType()!=TRIPLE)
                b.setFlags(b.calcStereo2(), STEREO_MASK);
          }
        }
     } // for fragments


     if(performanceLog)System.err.println(cleanTimer.stop()+"\n");
     debug.println("Total elapsed time: "+(System.currentTimeMillis()-T_0)+" msec.");
     debug.printHR();


        debug.println("Fragments processed.");

        orig.setDim(3);

        // Layout runs only after all fragments are built, because placeRaster needs the extent of
        // every fragment.
        placeFragments(mols,ORIG);
        
        if(pmon!=null)pmon.set(pmonmax);

    } // startClean()

    /**
     * Appends a MOL-format snapshot of the atoms placed up to currentStep to build.mol, using each
     * atom's first three axes. Later atoms are removed from the copy from the highest index down,
     * so indices still to be removed stay valid. A write failure is printed to standard error and
     * otherwise ignored.
     */
    void dumpMolecule(multiDim coord,int[] nodeToStep,int currentStep,SelectionMolecule molecule){
           if(MERGETOBUILDMOL)
           {
               Molecule m=new Molecule();

                molecule.clonecopy(m);

                double x,y,z;
                for(int i=0;i<nodeToStep.length;i++){
                  if(nodeToStep[i]<=currentStep){
                    x=coord.getV(i,0);
                    y=coord.getV(i,1);
                    z=coord.getV(i,2);

                    m.getAtom(i).setXYZ(x,y,z);
                  }
                }

                for(int i=nodeToStep.length-1;i>=0;i--)
                    if(nodeToStep[i]>currentStep)m.removeNode(i);


                String s=m.toFormat("mol");

                try{
                   FileWriter f;
                   f=new FileWriter("build.mol",true);
                   f.write(s);
                   f.close();
                }catch(Exception e){
                    System.err.println("Dump to build.mol failed!");
                }
           }
    }

    /**
     * Retuns true if the configuration is ok.
     * Retuns false if a new dim would be better to open.
     */
    boolean chkWayToGo(double[][] coord,double[] coordM,int currentNode,double[] xCurr, double[] newDirection,int[] nindex,int[][] btab, int[][] ctab){

        // Only a step bounded by exactly three accepted neighbours is judged (nAt 4); with any
        // other count posOK stays true. The centre is the atom among the three neighbours and the
        // node at xCurr+newDirection that is bonded to the other three, and the sign of the triple
        // product around it, passed through chkParity, must equal the centre's stored parity. A
        // centre whose stored parity is neither odd nor even also passes.
        debug.println("Enter chkWayToGo");

        boolean posOK = true;
        int nAt = 0;
        int cAt;
        int desParity,actualParity;

        double[] cCoord;

        nAt = nindex.length+1;
        int iCenter = 0;

        debug.println("Number of atoms: " + nAt);

        if(nAt == 4  ) {
                  // Slot 4 stays -1 unless the centre has a fourth connection outside the other
                  // atoms; chkParity ranks -1 last.
                  int[] list = {nindex[0],nindex[1],nindex[2],currentNode,-1};
                  double[][] cList = {coord[list[0]],coord[list[1]],coord[list[2]],V.plus(xCurr,newDirection)};
						int i;
						int j;
						boolean center = false;
						// The search stops at the first atom bonded (btab >= 0) to every other
						// atom of the four. If none is, iCenter stays 0 and the first neighbour is
						// treated as the centre.
						for(i=0;i<nAt&&!center;++i) {
							center = true;
							for(j=0;j<nAt;++j)
								if(i!=j) center = center && btab[list[i]][list[j]]>=0;
							if(center) iCenter = i;
                        }

                        if(center) debug.println("Center for parity check found: "+list[iCenter]);


						// The swap moves the centre to slot 3 in both list and cList, so slots 0
						// to 2 hold its three ligands and cCoord holds its position; if the centre
						// is the new node, cCoord is the candidate position.
						cAt    = list[iCenter];
                  // swap the center with the last atom
                  list[iCenter] = list[nAt-1];
						list[nAt-1] = cAt;
                            cCoord = cList[iCenter];
                            cList[iCenter] = cList[nAt-1];
                            cList[nAt-1] = cCoord;
                  // if the center has a fourth connection, take it as the connected atom
                            if(ctab[cAt].length==4) {
                                // For a centre with four connections, the last one not found in
                                // slots 0 to 2 goes into slot 4.
                                for(i=0;i<ctab[cAt].length;++i) {
                                    boolean exist = false;
                                    for(j=0;j<nAt-1;++j)
										exist = exist || ctab[cAt][i]==list[j];
									if(!exist) list[nAt] = ctab[cAt][i];
                    }
                   }

						debug.print(" (");
                            for(i=0;i<nAt-1;++i)
							debug.print(" "+list[i]);
                            debug.println(" ) - ( "+list[nAt-1]+" - "+list[nAt]+" )");

				// The wanted parity comes from the centre's stored flag bits.
				desParity=getParity(molfrag.getAtom(cAt));
				if(desParity!=PARITY_ODD&&desParity!=PARITY_EVEN){
					debug.println("Desired parity: "+desParity);
				}
				else{
					if(desParity==PARITY_ODD) debug.println("Desired parity: ODD");
					else debug.println("Desired parity: EVEN");

					// sign of the triple product around the center
					boolean evenParity = 0.0 < V.dot(V.minus(cList[2],cCoord),
					        V.vectProd(V.minus(cList[0],cCoord),V.minus(cList[1],cCoord)));

					if(!evenParity) debug.println("Starting parity: ODD");
					else debug.println("Starting parity: EVEN");

					// chkParity turns the geometric sign into a parity by counting the swaps
					// needed to sort the ligands and the fourth connection by atom index.
					actualParity = chkParity(evenParity,list[nAt],list);
					posOK = desParity==actualParity;

					if(actualParity==PARITY_ODD) debug.println("Actual parity: ODD");
					else debug.println("Actual parity: EVEN");
				}

            }
        return posOK;

    }

    /**
     * Collects placed atoms (nodeToStep from 0 to iStep-1) with a non-zero dMat entry to iAt in
     * three layers of the bond graph: direct neighbours, atoms bonded to a collected direct
     * neighbour, and atoms bonded to a collected atom that is itself bonded to a collected direct
     * neighbour. The used set keeps each atom once, and only the first maxNeighbours survive, so
     * nearer layers take priority.
     */
    int[] getNeighbours(int iAt,int iStep,double[][] dMat,int[][] ctab,int[] nodeToStep){

        int maxNeighbours=3;
        int nodes=nodeToStep.length;

        int i,j,k,l;
        BitSet used=new BitSet(nodes);
        int[] list=new int[nodes];


        // iAt is marked first so no layer ever adds it.
        used.set(iAt);
        int nNeighbour=0;

        // first step: neighbours:
        for(i=0;i<ctab[iAt].length;i++){
            j=ctab[iAt][i];
            if((nodeToStep[j]>=0)&&(nodeToStep[j]<iStep)&&(used.get(j)==false)&&(dMat[iAt][j]!=0.0)){
               used.set(j);
               list[nNeighbour]=j;
               nNeighbour++;
            }
        }


        // second step: next neighbour layer:
        for(i=0;i<ctab[iAt].length;i++){
            j=ctab[iAt][i];

            // Only direct neighbours that were collected open the second layer, so paths through
            // unplaced or unconstrained neighbours are not followed.
            if(used.get(j)==true){
                for(k=0;k<ctab[j].length;k++){
                    l=ctab[j][k];
                    if((nodeToStep[l]>=0)&&(nodeToStep[l]<iStep)&&(used.get(l)==false)&&(dMat[iAt][l]!=0.0)){
                       used.set(l);
                       list[nNeighbour]=l;
                       nNeighbour++;
                    }
                }
            }

        }

        // third step: ring looking for extra neighbour:
        for(i=0;i<ctab[iAt].length;i++){

            // if it is in the extended neighbours list:
            j=ctab[iAt][i];

            if(used.get(j)==true)
            {
                    for(k=0;k<ctab[j].length;k++){
                        if((used.get(ctab[j][k])==true)&&(ctab[j][k]!=iAt)){
                            int kk=ctab[j][k];

                            for(l=0;l<ctab[kk].length;l++)
                                if((nodeToStep[ctab[kk][l]]>=0)&&(nodeToStep[ctab[kk][l]]<iStep)&&(used.get(ctab[kk][l])==false)&&(dMat[iAt][ctab[kk][l]]!=0.0)){
                                        used.set(ctab[kk][l]);
                                        list[nNeighbour]=ctab[kk][l];
                                        nNeighbour++;
                           }

                        }
                    }
            }
        }

        debug.println("Number of neighbours found in getNeighbours is:"+nNeighbour);

        // If the number of neighbours found is higher
        // than the allowed we will use the nearest
        // connections

        nNeighbour=Math.min(maxNeighbours,nNeighbour);

        // Example: two bonded and two second-layer atoms found give the two bonded ones and the
        // first second-layer one.
        int[]  finalList=new int[nNeighbour];
        for(i=0;i<nNeighbour;i++)finalList[i]=list[i];

        return finalList;
    }


    /**
     * Keeps only the parity bits of the atom flags.
     */
    static int getParity(MolAtom a){
        return (a).getFlags()&PARITY_MASK;
    }


    /**
     * Turns the handedness of the three ligands in atoms[0..2] plus connectedAtom into PARITY_EVEN
     * or PARITY_ODD. Ligands are ranked by atom index, with a missing atom (-1) and atoms of
     * atomic number 1 and mass number 0 moved to the end, and each swap needed to sort the ranks
     * flips startParity. Two equal entries, such as two such hydrogens, return 64 at once.
     */
    int chkParity(boolean startParity,int connectedAtom, int[] atoms){
        int NOATOM = -1;
		int actualParity=64;
		int i,j;
        int[] iA = {atoms[0],atoms[1],atoms[2],connectedAtom};
		boolean sign = startParity;

		// missing atoms and implicit-like hydrogens rank last
		for(i=0;i<4;++i) {
			if( iA[i] == NOATOM )
				iA[i] = Integer.MAX_VALUE;
			else
			if(molfrag.getAtom(iA[i]).getAtno()==1 && molfrag.getAtom(iA[i]).getMassno()==0)
				iA[i] = Integer.MAX_VALUE;
		}
		// iO[i] becomes the rank of iA[i], the count of other entries smaller than it; once no two
		// entries are equal the ranks are 0 to 3.
		int[] iO = {0,0,0,0};

        int nAt = 4;
		for(i=0;i<nAt;++i)
			for(j=0;j<nAt;++j)
				if(i!=j)
				{
					if(iA[i]==iA[j]) return actualParity;
					if(iA[i]>iA[j]) ++iO[i];
				}

		// Selection sort on the ranks with one sign flip per swap, so sign ends equal to
		// startParity exactly when the ranks form an even permutation. Example: atoms {5,2,9} and
		// -1 give ranks {1,0,2,3}; one swap sorts them, so the start parity is flipped.
		for(i=0;i<nAt-1;++i){
			if(iO[i]!=i)
			for(j=i+1;j<nAt;++j)
				if(iO[j]==i){
					sign=!sign;
					int iOi=iO[i];
					iO[i]=iO[j];
					iO[j]=iOi;
				}
        }

        if(sign) actualParity=PARITY_EVEN;
        else actualParity=PARITY_ODD;

        return actualParity;

    }


    /**
     * Re-expresses the coordinates along a new set of axes built from the eigenvectors of the
     * centred overlap matrix, dropping directions whose eigenvalue is within EPS of zero and
     * ordering axes by eigenvalue, largest first. Each step is checked, and any failure returns
     * the input unchanged. The result has the input layout {coordinates, {metric}}.
     */
    double[][][] rearrangeSystem(double[][][] inputStructure,int[] stepToNode,int[] flag){

                double[][] coord=inputStructure[0];
                double[] metric=inputStructure[1][0];

                int dim=metric.length;


                int i,j,k;

                // Initialize variable:
                int nodes=coord.length;
                // A single atom has nothing to rearrange.
                if(nodes<2)return inputStructure;


                    // Generate base from Origo
                    double[] origo=new double[dim];

                    // The origin is the centroid, so the overlap matrix describes shape only and
                    // the new coordinates are centred.
                    for(i=0;i<nodes;i++)origo=V.plus(coord[i],origo);
                    origo=V.dot(1.0/nodes,origo);

                    // multiplying matrix
                    double[][] vSet=new double[nodes][dim];
                    for(i=0;i<nodes;i++)vSet[i]=V.minus(coord[i],origo);

                    double[] Xi_,Xj_;

                    double vectors=nodes;

                    // Generate Overlap matrix for vector set
                    double[][] oInit=new double[nodes][nodes];
                    // oInit[i][j] is the metric product of the centred vectors of atoms i and j;
                    // the matrix is symmetric, as the Jacobi method requires, and may have
                    // negative eigenvalues when the metric has -1 axes.
                    for(i=0;i<vectors;i++){
                        Xi_=vSet[i];
                        for(j=0;j<vectors;j++){
                            Xj_=vSet[j];
                            oInit[i][j]=V.dotUsingMetric(Xi_,Xj_,metric);
                        }
                    }

                    // Make Jacobi transformation:
                    Matrix O=new Matrix(oInit);
                    JacobiTransformation Odiag=new JacobiTransformation(O);

                    // Get result vectors and eigenvalues:
                    double[] OdiagV=Odiag.d;
                    double[][] OdiagM=Odiag.v;

                    // New base
                    double[][] base;
                    int[] baseIndex,baseProjection;

                    // bn is the new base length:
                    int bn=0;
                    // Eigenvalues within EPS of zero belong to directions without extent and give
                    // no axis; bn counts the others.
                    for(i=0;i<vectors;i++)if(Math.abs(OdiagV[i])>EPS)bn++;

                    base=new double[bn][dim];
                    baseIndex=new int[bn];
                    baseProjection=new int[bn];

                    double[][] v=OdiagM;
                    double[] combined;

                    bn=0;
                    for(i=0;i<vectors;i++){
                        if(Math.abs(OdiagV[i])>EPS){
                            combined=new double[dim];

                            // Column i of the eigenvector matrix combines the centred vectors into
                            // one direction whose metric squared length must equal the eigenvalue,
                            // or the rearrangement aborts; the following division by
                            // sqrt(|eigenvalue|) gives it squared length +1 or -1. Example:
                            // eigenvalue 4 scales the direction by 0.5.
                            for(j=0;j<vectors;j++){
                                combined=V.plus(combined,V.dot( v[j][i] ,vSet[j]));
                            }
                            base[bn]=combined;
                            baseIndex[bn]=bn;
                            baseProjection[bn]=i;

                            // Check combined length:
                            if(Math.abs(V.dotUsingMetric(combined,metric)-OdiagV[i])>EPS)
                            {
                                return inputStructure;
                            }

                            // Normalize base combination
                            base[bn]=V.dot(1/Math.sqrt(Math.abs(OdiagV[i])),base[bn]);

                            bn++;
                        }
                    }


                    if(!orthogonalityCheck(base,metric))
                    {
                       return inputStructure;
                    }

                    // Sort base vectors by metrid length:
                    {
                        // Bubble sort of baseIndex so that eigenvalues descend, putting
                        // positive-length axes first and negative ones last; baseProjection maps
                        // each base slot back to its eigenvalue. The loop repeats until a pass
                        // makes no swap.
                        boolean change=true;
                        int from=0,to=bn-1;
                        int m;

                        while(change)
                        {
                           change=false;
                           for(i=from;i<to;i++)
                           {
                              if(OdiagV[baseProjection[baseIndex[i]]]<OdiagV[baseProjection[baseIndex[i+1]]])
                              {
                                       change=true;
                                       m=baseIndex[i];
                                       baseIndex[i]=baseIndex[i+1];
                                       baseIndex[i+1]=m;

                              }
                           }


                        }
                    }


                    // Check if base vectors are sorted now:
                    for(i=0;i<bn-1;i++){
                      if(OdiagV[baseProjection[baseIndex[i]]]<OdiagV[baseProjection[baseIndex[i+1]]])
                          return inputStructure;
                    }

                    // Pad the base to at least 3 real dimensions:

                    {

                      // Pad to three positive-length axes: when fewer exist, rows taken from the
                      // end of baseTemp, which are still the zero rows it was allocated with, are
                      // inserted right after them. Example: one positive and one negative axis
                      // give four slots ordered positive, zero, zero, negative.
                      int realDimsRequired=3,realDims=0;
                      double[][] baseTemp;

                      for(i=0;i<bn;i++){
                        if(OdiagV[baseProjection[baseIndex[i]]]>0.0)realDims++;
                      }
     

                      int oldB,newB;

                      baseTemp=new double[bn+(realDimsRequired-realDims>0?realDimsRequired-realDims:0)][dim];

                      oldB=0;
                      newB=0;

                      while(oldB<realDims)baseTemp[newB++]=base[baseIndex[oldB++]];


                      for(k=realDims;k<realDimsRequired;k++){
                        baseTemp[newB++]=baseTemp[bn+k-realDims];
                      }

                      while(oldB<bn)baseTemp[newB++]=base[baseIndex[oldB++]];
                      base=baseTemp;
                      bn=baseTemp.length;


                    }

                    // Go for rearrangement

                    double[][] newCoord=new double[nodes][bn];
                    double[] newMetric=new double[bn];

                    double[][][] returnValue=new double[2][1][1];
                    returnValue[0]=newCoord;
                    returnValue[1][0]=newMetric;

                    int newDim=bn;
                    double[] Xi;
                    double dXi;

                    //  Set up new metric values:
                    for(i=0;i<bn;i++){
                        // Each axis sign is its base vector's squared length, +1 or -1; padding
                        // rows give 0, which the 0.5 test turns into +1 so they become ordinary
                        // real axes holding zero coordinates.
                        newMetric[i]=V.dotUsingMetric(base[i],metric);
                        if(Math.abs(newMetric[i])<0.5)newMetric[i]=1.0;
                    }

                    // Set up new coordinates:
                    for(i=0;i<nodes;i++){
                        // Coordinates come from successive projection onto the base; as each base
                        // vector has squared length of size 1, dividing by newMetric gives the
                        // signed component. Anything left over after all axes means the base
                        // missed a direction, and the input is returned.
                        Xi=V.minus(coord[i],origo);

                        for(j=0;j<newDim;j++){

                            dXi=V.dotUsingMetric(Xi,base[j],metric)/newMetric[j];

                            newCoord[i][j]=dXi ;
                            Xi=V.minus(Xi,V.dot(dXi,base[j]));
                        }

                        if(Math.abs(V.dotUsingMetric(Xi,metric))>EPS){
                           return inputStructure;
                        }
                    }


                    // Final guard: every pairwise squared distance must survive the change of axes
                    // within EPS.
                    for(i=0;i<nodes;i++)
                        for(j=0;j<nodes;j++)
                            if(Math.abs(V.dotUsingMetric(V.minus(coord[i],coord[j]),metric)-V.dotUsingMetric(V.minus(newCoord[i],newCoord[j]),newMetric)) >EPS){
                                debug.reportError("ERROR - Jacobi based rearrangement - final distance squares mismatch");
                                return inputStructure;
                            }


       // With optimisation off or option 'c', only the first three axes are kept, the largest
       // after sorting and padding; everything beyond them is dropped.
       if((!DOOPTIMIZE)||KILLOVERDIM){
         /////////////////
           debug.println("WARNING! KILL OVER-3 DIMENSIONS!");

           debug.incLevel(" System before clipping:");
           debug.printCoordEnchanced(returnValue[0],returnValue[1][0],stepToNode,flag);
           debug.decLevel();

           double[][] CnewCoord=new double[nodes][3];
           double[] CnewMetric=new double[3];

           double[][][] CreturnValue=new double[2][1][1];
           CreturnValue[0]=CnewCoord;
           CreturnValue[1][0]=CnewMetric;

           for(i=0;i<3;i++){
               CnewMetric[i]=newMetric[i];
               for(j=0;j<nodes;j++)
                    CnewCoord[j][i]=newCoord[j][i];
           }

           returnValue=CreturnValue;
           ///////////////////
       }

        return returnValue;

    }

    /**
     * True when every base vector has a metric product within EPS of zero with every vector of the
     * second set.
     */
    boolean orthogonalityCheck(double[][] base,double[][] vectors,double[] metric){
        int i,j;
            for(i=0;i<base.length;i++)
                for(j=0;j<vectors.length;j++)
                    if(Math.abs(V.dotUsingMetric(base[i],vectors[j],metric))>EPS){
                              return false;
                    }

            return true;
    }

    /**
     * True when the base vectors are pairwise orthogonal under the metric within EPS; their
     * lengths are not checked.
     */
    boolean orthogonalityCheck(double[][] base,double[] metric){
        int i,j;
            for(i=0;i<base.length;i++)
                for(j=i+1;j<base.length;j++)
                    if(Math.abs(V.dotUsingMetric(base[i],base[j],metric))>EPS){
                              return false;
                    }

            return true;
    }

    /**
     * Squeezes the coordinates of one fragment to redD axes: with DOOPTIMIZE Opt3D.gradMin starts
     * from the flattened rows, otherwise the first redD entries of each row are kept. Results come
     * back in place, coord rows being replaced when the first row has at least three entries and
     * coordM[0] always becoming redD entries of +1. Parities of placed stereo centres are then
     * checked and the placed atoms mirrored when mismatches outnumber matches.
     */
    void partialOptimizatioToRedD(SelectionMolecule molecule, double[][] coord,double[][] coordM,double[][] M,double[][] MFlags,BitSet[] distA,int[] optFlag,int dim,int redD){

        // compute fragments
        CGraph[] ftemp = molecule.findFrags(SelectionMolecule.class);
                // A selection of more than one fragment is refused, leaving coord and coordM
                // unchanged.
                if (ftemp.length>1){
                        debug.println("ERROR more than 1 fragment");
                        return;
                }



       double[][] ncoords;


        if(DOOPTIMIZE)
        {
           Opt3D optimize = new Opt3D(molecule,M,MFlags,distA,optFlag,dim,coordM[0], redD, debug);
           double[] init=new double[coord.length*dim];
           for(int i=0;i<coord.length;i++)System.arraycopy(coord[i],0,init,i*dim,dim);

           debug.printVector(init);

           ncoords=optimize.gradMin(OPT_TO_USE,init,1E-2, System.currentTimeMillis());
        }
        else{
           ncoords=new double[coord.length][];
           for(int i=0;i<coord.length;i++){
                ncoords[i]=new double[redD];
                System.arraycopy(coord[i],0,ncoords[i],0,redD);
           }
        }



           int i,j;

           if(coord[0].length>=3)
           {

               // Placed atoms receive the first three entries of coord; the rows are then swapped
               // for the optimised ones, which the parity checks below read.
               for(i=0;i<coord.length;i++){
                   MolAtom a=molecule.getAtom(i);

                   if(optFlag[i]!=-1)
                     a.setXYZ(coord[i][0],coord[i][1],coord[i][2]);
               }

               for(i=0;i<ncoords.length;i++)coord[i]=ncoords[i];

                debug.printHR();

                // Perform 3D parity check:

                boolean parityMismatch=false;
                int ctab[][]=molecule.getCtab();
                int iParChk=0;
                double mc[];
                int nNeigh;
                int noCAtom;

                // For each placed stereo centre, sum the positions of its placed neighbours in mc
                // and remember an unplaced neighbour in noCAtom.
                for(i=0;i<coord.length;i++) {
                  MolAtom b=molecule.getAtom(i);
                  if(getParity(b)!=0&&optFlag[i]!=-1){

                      mc=new double[3];
                      nNeigh=0;
                      noCAtom=-1;
                      for(j=0;j<ctab[i].length;j++) {
                          if(optFlag[ctab[i][j]]!=-1){
                            nNeigh++;
                            mc[0]+=coord[ctab[i][j]][0];
                            mc[1]+=coord[ctab[i][j]][1];
                            mc[2]+=coord[ctab[i][j]][2];
                          }
                          else{
                              noCAtom=ctab[i][j];
                          }
                      }

                      // Place the single unplaced neighbour opposite to the placed ones
                      if(nNeigh==3&&ctab[i].length==4){
                        MolAtom a=molecule.getAtom(noCAtom);

                        // The missing neighbour goes to 2*centre - mean of the three placed ones,
                        // the point reflection of their centroid through the centre. Example:
                        // centre (0,0,0) and neighbour mean (0.3,0.3,0.3) give (-0.3,-0.3,-0.3).
                        // nNeigh then becomes 4, so the centre is counted below.
                        a.setXYZ(
                           2.0*coord[i][0]-mc[0]/nNeigh ,
                           2.0*coord[i][1]-mc[1]/nNeigh ,
                           2.0*coord[i][2]-mc[2]/nNeigh );

                        nNeigh++;
                      }

                      // Only centres whose connections are all accounted for are counted: up for a
                      // mismatch between the stored parity bits and molfrag.getParity, down for a
                      // match.
                      if(nNeigh>=3&&ctab[i].length==nNeigh){
                        if(getParity(b)!=molfrag.getParity(i)){
                          ++iParChk;
                          debug.println(" Parity mismatch found at atom No. "+i+" "+getParity(b)+"!="+molfrag.getParity(i));
                        }
                        else{
                          debug.println(" Parity is fine for atom No. "+i+" "+getParity(b)+"!="+molfrag.getParity(i));
                          --iParChk;
                        }

                      }


                      

                    }
                  }


               // More mismatches than matches: negate z of every placed atom, both on the atom and
               // in coord.
               if(iParChk>0) {
                  for(j=0;j<coord.length;++j){

                    MolAtom b=molfrag.getAtom(j);
                    if(optFlag[j]!=-1){
                      b.setXYZ(b.getX(),b.getY(),-b.getZ() );
                      coord[j][2]*=-1;
                    }
                  }
               }
               /////////////////


               for(i=0;i<coord.length;i++) {
                  // The same count runs again after any mirroring; its result is only printed.
                  MolAtom b=molecule.getAtom(i);
                  if(getParity(b)!=0&&optFlag[i]!=-1){

                      mc=new double[3];
                      nNeigh=0;
                      noCAtom=-1;
                      for(j=0;j<ctab[i].length;j++) {
                          if(optFlag[ctab[i][j]]!=-1){
                            nNeigh++;
                            mc[0]+=coord[ctab[i][j]][0];
                            mc[1]+=coord[ctab[i][j]][1];
                            mc[2]+=coord[ctab[i][j]][2];
                          }
                          else{
                              noCAtom=ctab[i][j];
                          }
                      }

                      if(nNeigh==3&&ctab[i].length==4){
                        MolAtom a=molecule.getAtom(noCAtom);

                        a.setXYZ(
                           2.0*coord[i][0]-mc[0]/nNeigh ,
                           2.0*coord[i][1]-mc[1]/nNeigh ,
                           2.0*coord[i][2]-mc[2]/nNeigh );

                        nNeigh++;
                      }

                      if(nNeigh>=3&&ctab[i].length==nNeigh){
                        if(getParity(b)!=molfrag.getParity(i)){
                          ++iParChk;
                          debug.println(" Parity mismatch found at atom No. "+i+" "+getParity(b)+"!="+molfrag.getParity(i));
                        }
                        else{
                          debug.println(" Parity is fine for atom No. "+i+" "+getParity(b)+"!="+molfrag.getParity(i));
                          --iParChk;
                        }

                      }


                  }
                }

                debug.printHR();


           }

           // The metric is reset to redD real axes whichever path ran above.
           coordM[0]=new double[redD];
           for(i=0;i<redD;i++)coordM[0][i]=1.0;
    }

    /**
     * Debug check: reports the largest deviation between the metric squared distances and the
     * non-zero targets in dmat, the pairs reaching it when it exceeds EPS*EPS (1E-8), and pairs
     * without a target that are closer than MINMET-EPS.
     */
    void checkDistances(double[][] dmat,double[][] coord,double[] metric){
      int i,j;
        int nodes=coord.length;
        double[] NodeIJ;


        debug.println("Complete. Now checking the max deviation from original distsq. matrix:");

        double dev,maxdev=0.0;

        for(i=0;i<nodes;i++)
            for(j=i+1;j<nodes;j++)
                if(dmat[i][j]!=0.0){
                  NodeIJ=V.minus(coord[i],coord[j]);
                  dev=Math.abs(V.dotUsingMetric(NodeIJ,NodeIJ,metric)-dmat[i][j]);
                  maxdev=dev>maxdev?dev:maxdev;
                }

        debug.println("Maximal deviation from the original matrix: "+maxdev);

        if(maxdev>EPS*EPS){
            for(i=0;i<nodes;i++)
                for(j=i+1;j<nodes;j++)
                    if(dmat[i][j]!=0.0){
                      NodeIJ=V.minus(coord[i],coord[j]);
                      dev=Math.abs(V.dotUsingMetric(NodeIJ,NodeIJ,metric)-dmat[i][j]);

                        if(dev==maxdev)
                      debug.println("   Beetween nodes: "+i+" "+j);

                    }
        }


        for(i=0;i<nodes;i++)
            for(j=i+1;j<nodes;j++)
                if(dmat[i][j]==0.0){
                  NodeIJ=V.minus(coord[i],coord[j]);
                  dev=V.dotUsingMetric(NodeIJ,NodeIJ,metric);
                   if  (dev<MINMET-EPS)
                        debug.println("Metrid too low for "+i+" - "+j+" diff is "+dev);
                }
    }

       /**
        * Gram-Schmidt under the metric: each offset from cnodes[0] has its components along
        * earlier base vectors removed and is kept, scaled to squared length of size 1, when its
        * remaining squared length exceeds EPS in size. The k loop runs only with k 0, so the
        * candidate is always the whole offset.
        */
       double[][] findBase(double[][] coord,double[] metric,int[] cnodes){
         int dim=metric.length;
         double[][] base=new double[0][dim];
         int k,l,i,j;

         double dXi,newBaseLen;
         double[] origo=coord[cnodes[0]];
         double[] baseCandidateBuffer,baseCandidate,ithBase;
         double[][] baseBuffer;



        for(i=1;i<cnodes.length;i++)
        {
            baseCandidateBuffer=V.minus(coord[cnodes[i]],origo);

            for(k=0;k<1;k++){
                baseCandidate=new double[dim];
                if(k==0)
                {
                    for(l=0;l<dim;l++){
                        baseCandidate[l]=baseCandidateBuffer[l];
                    }
                }else{
                    for(l=0;l<dim;l++){
                        baseCandidate[l]=metric[l]<0.0?baseCandidateBuffer[l]:0.0;
                    }
                }

                // Project out base components:
                for(j=0;j<base.length;j++){
                  ithBase=base[j];
                  // Dividing by the base vector's own metric length keeps the projection correct
                  // for vectors of negative squared length.
                  dXi=V.dotUsingMetric(baseCandidate,ithBase,metric)/V.dotUsingMetric(ithBase,ithBase,metric);
                  baseCandidate=V.minus(baseCandidate, V.dot( dXi, ithBase));
                }

                // Check new base vector and append:
                newBaseLen=V.dotUsingMetric(baseCandidate,baseCandidate,metric);

                if(Math.abs(newBaseLen)>EPS){
                  baseCandidate=V.dot(1/Math.sqrt(Math.abs(newBaseLen)),baseCandidate);
                  baseBuffer=new double[base.length+1][dim];
                  for(j=0;j<base.length;j++)baseBuffer[j]=base[j];
                  baseBuffer[base.length]=baseCandidate;
                  base=baseBuffer;
                }
            }


        }

        return base;
    }

     /**
      * Builds an orthonormal base of the span of the offsets from cnodes[0] to the other listed
      * nodes, with the same eigenvector construction as rearrangeSystem but without centring,
      * sorting or padding. Fewer than two nodes give an empty base, and a failed check reports the
      * error and returns an empty base.
      */
     double[][] findBaseJacobi(double[][] coord,double[] metric,int[] cnodes){
           int i,j;
           int dim;
           dim=metric.length;

           double[] origo;
           origo=coord[cnodes[0]];

           int nodes=cnodes.length;
           // Example: cnodes {4,7,9} gives the offsets of 7 and 9 from 4, a 2x2 overlap matrix and
           // at most two base vectors.
           if(nodes<2)return new double[0][0];

           // Generate base from Origo
           double[][] vSet;
           vSet=new double[nodes-1][dim];
           for(i=1;i<nodes;i++)
            vSet[i-1]=V.minus(coord[cnodes[i]],origo);

           double[] Xi,Xj;

           double vectors=nodes-1;

           // Generate Overlap matrix for vector set
           double[][] oInit=new double[nodes-1][nodes-1];
           for(i=0;i<vectors;i++){
               Xi=vSet[i];
               for(j=0;j<vectors;j++){
                   Xj=vSet[j];
                   oInit[i][j]=V.dotUsingMetric(Xi,Xj,metric);
               }
           }

           // Make Jacobi transformation:
           Matrix O=new Matrix(oInit);
           JacobiTransformation Odiag=new JacobiTransformation(O);

           // Get result vectors and eigenvalues:
           double[] OdiagV=Odiag.d;
           double[][] OdiagM=Odiag.v;

           // New base
           double[][] base;

           // bn is the new base length:
           int bn=0;
           for(i=0;i<vectors;i++)if(Math.abs(OdiagV[i])>EPS)bn++;

           base=new double[bn][dim];

           double[][] v=OdiagM;
           double[] combined;

           bn=0;
           for(i=0;i<vectors;i++){
               if(Math.abs(OdiagV[i])>EPS){
                   combined=new double[dim];

                   for(j=0;j<vectors;j++){
                       combined=V.plus(combined,V.dot( v[j][i] ,vSet[j]));
                   }
                   base[bn]=combined;

                   // Check combined length:
                   if(Math.abs(V.dotUsingMetric(combined,metric)-OdiagV[i])>EPS)
                   {
                      debug.reportError("ERROR: Jacobi based basis generation failed - combined vector length mismatch.");
                      return new double[0][dim];
                   }

                   // Normalize base combination
                   base[bn]=V.dot(1/Math.sqrt(Math.abs(OdiagV[i])),base[bn]);
                   bn++;
               }
           }


           for(i=0;i<bn;i++)
            for(j=i+1;j<bn;j++)
                if(Math.abs(V.dotUsingMetric(base[i],base[j],metric))>EPS){
                   debug.reportError("ERROR: Jacobi based basis generation failed - basis set not orthogonal.");
                   return new double[0][dim];
                }

           return base;
    }

    /**
     * With more than three axes, optimises the placed atoms (flag 1) of molfrag to three
     * dimensions and returns a new array in which unplaced atoms keep zero rows of length 3; with
     * three or fewer axes coords comes back as it is.
     */
    double[][] optim3d(double[][] coords,double[] metric, double[][] M,BitSet[] distA,int[] flag){

        int    i,j;

        if(coords[0].length>3){   // If we have more dims.
          debug.incLevel(" OPTIMIZATION - Clean3D.optim3d() invoked");

          int dim=coords[0].length;
          int No=0;

          int[] tmp=new int[flag.length];
          // list gathers the placed atom indices in ascending order, No counting them.
          for(i=0;i<flag.length;i++){
              if(flag[i]==1){
                  tmp[No]=i;
                  ++No;
			  }
		  }

          int[] list=new int[No];
          System.arraycopy(tmp,0,list,0,No);

          // Select submolecule:

                int[] optFlag;
                BitSet[] ndistA;
                double[][] ncoords;
                ndistA=new BitSet[No];
                ncoords=new double[No][];
                for(i=0;i<list.length;i++){
                    ncoords[i]=coords[list[i]];
                    ndistA[i]=new BitSet(No);
                    for(j=0;j<list.length;j++){
                        if(distA[i].get(list[j]) ) ndistA[i].set(list[j]);

                    }
                }

                SelectionMolecule redmol=(SelectionMolecule)molfrag.clone();
                // Unplaced atoms are removed from the clone from the highest index down, so each
                // removal leaves the indices still to be removed valid and redmol numbers its
                // atoms in list order.
                for(i=flag.length-1;i>=0;i--)
                {
                    if(flag[i]!=1){
                        debug.println(i+" leszedem "+redmol.getNodeCount());
                        redmol.removeNode(i);
                    }
                }
                
                // A clone that splits into several fragments is only reported; optimisation still
                // goes ahead.
                CGraph[] ftemp = redmol.findFrags(SelectionMolecule.class);
                if (ftemp.length>1){
                    debug.println("ERROR more than 1 fragment");
                }



           // Optimize for 3D
           optFlag=new int[dim];

           Opt3D optimize = new Opt3D(redmol,M,M,distA,optFlag,dim,metric, 3, debug);


           double[] init;
           init=new double[ncoords.length*dim];
           for(i=0;i<ncoords.length;i++)System.arraycopy(ncoords[i],0,init,i*dim,dim);
           ncoords=optimize.gradMin(OPT_TO_USE,init, 5E-4, System.currentTimeMillis());

           double[][] coords3D= new double[coords.length][3];

           // Optimised rows are scattered back to their atom indices through list.
           for(i=0;i<list.length;i++){
                 coords3D[list[i]]=ncoords[i];
           }


           coords=coords3D;

          debug.decLevel();
         }

         return coords;


    }

    /**
     * Reads options one character at a time, each setting a switch and logging it; '0' and '1' are
     * ignored, '?' or 'h' prints the help to standard error, and any character matched by no case
     * reaches the default branch and is reported as a bad option.
     */
    void processOldOptionString(String opts){
      char c;

      for ( int i=0; i<opts.length(); ++i ) {
             switch(c = opts.charAt(i)) {

             case '0':
             case '1': break;
             case '?': case 'h':

                System.err.println( "Clean3D options:");
                System.err.println( "  B  Merge build sequence to build.mol");

                System.err.println( "  j  do not skip 3D clean for non-3D molecules.");

                System.err.println( "  R  Use new refinement");
                System.err.println( "  S  Skip final optimization");
                System.err.println( "  P  Performance log. Echo to stderr the param string, molecule (SMILES) and times");
                System.err.println( "  M  Placement with no partial opt, Jacobi, Dreiding");
                System.err.println( "  L  Optimize with Dreiding after all.");
                System.err.println( "  J  Calculate JUST Dreiding energy with NO clean.");
                System.err.println( "  E  Calculate Dreiding energy after clean.");
                System.err.println( "  c  Clip dimensions higher than 3 at Jacobi based rearrangement");
                System.err.println( "  n  Do NOT optimize the rearranged system");
                System.err.println( "  N  Use the new default optimization algorithm");
                System.err.println( "  p  Skip partial optimization steps");
                System.err.println( "  r  Turn off system rearrangement");
                System.err.println( "  s  SKIP Advanced placement sequence generation strategy");
                System.err.println( "  l  Preopotimization only after a layer placed");
                System.err.println( "  OD Do 3D clean for non-3D molecules then optimize with Dreiding.");

                if( disableDevelFeatures) System.err.println( "The following options are disabled:");


                System.err.println( "  b  do backchecks");


                System.err.println( "  d  Make HTML debug printouts (1 level)");
                System.err.println( "  D  Make HTML debug printouts (all level)");
                System.err.println( "  e  Make HTML debug printout, echo messages to STDERR");

                break;

                case 'B': debug.println( "[B] Merge build sequence to build.mol");
                    MERGETOBUILDMOL=true;
                    break;
			// 'M' turns off optimisation and partial optimisation, keeps the rearrangement, and
			// enables the fragment optimiser path at the end of makeCoords.
			case 'M': preoptAnytime=false;
                DOOPTIMIZE=false;
                DOPARTIALOPT=false;
                DOREARRANGE=true;
                OPT_DREIDING_MINKOWSKI=true;
                debug.println( "[M] Placement with no partial opt, Jacobi, Dreiding");
                break;

                // 'N' changes the optimisation mode given to every later optimiser call.
                case 'N': OPT_TO_USE=1;
                    debug.println( "[N] Will use new optimization defaults");
                    break;

                case 'P':  debug.println( "[P] Performance log. Echo to stderr all the processed fragments and times");
                    // 'P' also prints the whole option string at once.
                    performanceLog=true; System.err.println(opts); break;
                case 'R': debug.println( "[R] Use new refinement");
                    NEWREFINE=true;
                    break;
                case 'S':  debug.println( "[S] Skip final optimization");
                    SKIPFINALOPT=true;
                    break;
                case 'c': KILLOVERDIM=true;
                    debug.println( "[c] Dimensions over first 3 real will clipped");
                    break;
                case 'j': debug.println( "[j] Do not skip 3D clean only for non-3D molecules.");
                    DOCLEANFORNON3D = true;
                    break;
                case 'l': preoptAnytime=false;
                    debug.println( "[l] Preoptimiziation only after a layer placed");
                    break;
                case 'n': DOOPTIMIZE=false;
                    debug.println( "[n] Will NOT optimize the minkovski coordinate set");
                    break;
                case 'p': DOPARTIALOPT=false;
                    debug.println( "[p] NOT Do partial optimization");
                    break;
                case 'r': DOREARRANGE=false;
                    debug.println( "[r] Turn off rearrangement");
                    break;
                case 's': PSEQGENSTRAT=0;
                    debug.println( "[s] SKIP Advanced placement sequence generation strategy");
                    break;
                default:
                    String msg = String.valueOf(c)+": bad Clean3D option";
                    debug.println( msg);
                    System.err.println( msg);
                    break;

                }
             }

    }

    /**
     * Debug listing with atoms numbered from 1: codes 2, 3 and 4 print as sp1, sp2 and sp3, 0 as
     * unknown, and any other code prints nothing. The count comes from molfrag while the atoms are
     * read from m.
     */
    void printHybrydizationStates(SelectionMolecule m){
        debug.incLevel("Hybridization states");
        int mn=molfrag.getNodeCount();

        for(int i=0;i<mn;i++){
            int h=m.getAtom(i).getHybridizationState();

            String s=(i+1)+" atom hybr ";
            if(h==0)  debug.println(s+" unknown ");
            else if(h==2) debug.println(s+" sp1 ");
            else if(h==3) debug.println(s+" sp2 ");
            else if(h==4) debug.println(s+" sp3 ");
        }

        debug.decLevel();

    }

    // ----------------------------------------------------------------------------------
    // PLACEMENT OF MOLECULE FRAGMENTS:
    // ----------------------------------------------------------------------------------
    public static void placeFragments(CGraph[] mols, MoleculeGraph ORIGM) {

		// Only an RgMolecule whose root is an RxnMolecule gets the reaction layout; everything
		// else is laid out on a grid.
		if(ORIGM instanceof RgMolecule) {
			RgMolecule m  = (RgMolecule) ORIGM;
			Object     r  = m.getRoot();
			if(r instanceof RxnMolecule) {
				System.err.println("RxnMolecule");
				placeRxn((RxnMolecule) r);
				return;
			}
		}
	   placeRaster(mols);
	}

    /**
     * Moves each fragment so its centroid lands on a grid cell. All cells share one size taken
     * from the largest half-extent of any fragment, so the boxes around fragments never overlap.
     */
    static void placeRaster(CGraph[] mols) {
		double[] Wx    = new double[mols.length];
        double[] Wy    = new double[mols.length];
        double[] Wz    = new double[mols.length];

		double maxCube          = 0.0;
        for(int s=0;s<mols.length;s++) {
            MoleculeGraph molfrag = (MoleculeGraph)mols[s];
            molfrag.setDim(3);
            int mn = molfrag.getNodeCount();
            int i;
            for(i=0; i<mn; ++i) {
               MolAtom a    = molfrag.getAtom(i);
               Wx[s] += a.getX();
               Wy[s] += a.getY();
               Wz[s] += a.getZ();
            }

            // The guarded divisor gives an atomless fragment centroid 0 instead of a division by
            // zero.
            Wx[s] /= (mn>0?mn:1);
            Wy[s] /= (mn>0?mn:1);
            Wz[s] /= (mn>0?mn:1);

            // maxCube ends as the largest distance along any single axis between an atom and its
            // fragment's centroid, over all fragments.
            for(i=0; i<mn; ++i) {
               MolAtom a    = molfrag.getAtom(i);
               double cube          = Math.abs(Wx[s]-a.getX());
               if(cube>maxCube) maxCube = cube;
               cube                 = Math.abs(Wy[s]-a.getY());
               if(cube>maxCube) maxCube = cube;
               cube                 = Math.abs(Wz[s]-a.getZ());
			   if(cube>maxCube) maxCube = cube;
            }
         }

         int  rasx, rasy, rasz;
         // With more than eight fragments st is 0.0, so exp(0) starts every side at 1; otherwise x
         // and y start at the floor of the square root of the count and z at 1.
         if(mols.length>8) {
            final double st = 0.0;
            int     ras     = (int)Math.exp(st * Math.log((double)mols.length));
            rasx           = rasy = rasz = ras;
         } else {
            int     ras     = (int)Math.sqrt((double)mols.length);
            rasx           = rasy = ras;
            rasz            = 1;
         }

         {
          // Grow x, then y, then z, checking after each, until the grid has enough cells. Example:
          // 5 fragments start at 2x2x1 (4 cells) and stop at 3x2x1; 10 fragments go 1x1x1, 2x1x1,
          // 2x2x1, 2x2x2, 3x2x2.
          for(; rasx*rasy*rasz<mols.length; ) {
            if(rasx*rasy*rasz<mols.length) rasx++;
            if(rasx*rasy*rasz<mols.length) rasy++;
            if(rasx*rasy*rasz<mols.length) rasz++;
          }
         }

         int  s      = 0;
         double       ox, oy, oz;
         // The cell side is twice the largest half-extent plus 2.54, so neighbouring fragment
         // boxes are at least 2.54 apart. Example: maxCube 3 gives a side of 8.54.
         double l=2*maxCube+1.0+1.54; // 1.54, as great as a standard bond
         // Cells fill x fastest, then y, then z; cells beyond the fragment count stay empty.
         for(int zz=0;zz<rasz;zz++) {
            oz          = zz * l;
            for(int yy=0;yy<rasy;yy++) {
               oy       = yy * l;
               for(int xx=0;xx<rasx;xx++) {
                  ox    = xx * l;
                  if(s<mols.length) {
                     MoleculeGraph  molfrag   = (MoleculeGraph)mols[s];
                     int            mn        = molfrag.getNodeCount();
                     for(int i=0; i<mn; ++i) {
                        MolAtom a   = molfrag.getAtom(i);
                        a.setX(a.getX()-Wx[s]+ox);
                        a.setY(a.getY()-Wy[s]+oy);
                        a.setZ(a.getZ()-Wz[s]+oz);
                     }
                     ++s;
                  } // if
               } // for
			} // for
		} // for

	}

	/**
	 * Lays out a reaction: agents, reactants and products are each gridded with placeRaster, the
	 * arrow runs along x from the origin, agents sit above it, reactants end 3.08 left of the
	 * origin, and products start 3.08 right of the arrow's end. Components with several fragments
	 * are split with findFrags so each grid cell holds one fragment.
	 */
	static void placeRxn(RxnMolecule m) {

		// agent
		int an = m.getAgentCount();
		MoleculeGraph    amf[] = null;
        // Two passes: the first sums the fragment counts to size the array, the second fills it, a
        // one-fragment component being used directly.
        if(an>0) {
			int as = 0;
			for(int i=0;i<an;++i) {
				int frags = m.getAgent(i).getFragCount();
				as += frags;
			}
			amf = new MoleculeGraph[as];

			as = 0;
			for(int i=0;i<an;++i) {
				int frags = m.getAgent(i).getFragCount();
				if(frags==1)
                                amf[as++] = m.getAgent(i);
				else {
                                CGraph[]           ag = m.getAgent(i).findFrags(SelectionMolecule.class);
					for(int j=0;j<ag.length;++j)
					amf[as++] = (MoleculeGraph) ag[j];
                 }
              }
            placeRaster(amf);
        }

		// reactant
        int rn = m.getReactantCount();
        MoleculeGraph    rmf[] = null;
        if(rn>0) {
            int rs = 0;
            for(int i=0;i<rn;++i) {
               int frags = m.getReactant(i).getFragCount();
               rs += frags;
            }
            rmf = new MoleculeGraph[rs];

            rs = 0;
            for(int i=0;i<rn;++i) {
               int frags = m.getReactant(i).getFragCount();
               if(frags==1)
                  rmf[rs++] = m.getReactant(i);
               else {
                  CGraph[]           rg = m.getReactant(i).findFrags(SelectionMolecule.class);
                  for(int j=0;j<rg.length;++j)
                     rmf[rs++] = (MoleculeGraph) rg[j];
                }
            }
            placeRaster(rmf);
        }

		// product
		int pn = m.getProductCount();
        MoleculeGraph    pmf[] = null;
        if(pn>0) {
			int ps = 0;
			for(int i=0;i<pn;++i) {
				int frags = m.getProduct(i).getFragCount();
				ps += frags;
			}
			pmf = new MoleculeGraph[ps];

			ps = 0;
			for(int i=0;i<pn;++i) {
				int frags = m.getProduct(i).getFragCount();
				if(frags==1)
					pmf[ps++] = m.getProduct(i);
				else {
                    CGraph[]           pg = m.getProduct(i).findFrags(SelectionMolecule.class);
					for(int j=0;j<pg.length;++j)
						pmf[ps++] = (MoleculeGraph) pg[j];
               }
            }
            placeRaster(pmf);
         }

		 // arrow length
		 double arrowright = 0.0;
         // Without agents the arrow is 1.54 long; with agents it is 1.54 plus their x width, and
         // they are shifted so their left edge sits at 0.77, leaving 0.77 at each end of the
         // arrow, their lowest y at 1.54 and their z centred on 0. Example: agents spanning x 2 to
         // 6 give an arrow of 5.54 and an x shift of -1.23.
         if(amf==null) {
			arrowright			= 1.54;
		} else {
			double[][] b  = calc3DBounds(amf);
			arrowright      = 1.54 +b[1][0] - b[2][0];
            Translate(-b[2][0]+0.77,-b[2][1]+1.54,-(b[1][2] + b[2][2])/2,amf);
         }

         // place arrow
			DPoint3[] arrow = new DPoint3[2];
			arrow[0]				= new DPoint3(0.0, 0.0, 0);
			arrow[1]				= new DPoint3(arrowright, 0, 0);
			m.setReactionArrow(arrow);

		// translate molecules
		if(rmf!=null) {
			// Reactants: the right edge moves to -3.08, and y and z are centred on 0.
			double[][] b  = calc3DBounds(rmf);
			Translate(-b[1][0]-3.08,-(b[1][1] + b[2][1])/2,-(b[1][2] + b[2][2])/2,rmf);
		}

		if(pmf!=null) {
			// Products: the left edge moves to arrowright + 3.08, and y and z are centred on 0.
			double[][] b  = calc3DBounds(pmf);
			Translate(arrowright-b[2][0]+3.08,-(b[1][1] + b[2][1])/2,-(b[1][2] + b[2][2])/2,pmf);
		}

	}

	// ----------------------------------------------------------------------------------
	// TRANSLATION AND BOUNDS CALCULATION:
	// ----------------------------------------------------------------------------------
	static void Translate(double x, double y, double z, CGraph[] molfrag) {
		// Adds (x, y, z) to every atom of every fragment.
		for(int fn=0;fn<molfrag.length;++fn) {
			int an = molfrag[fn].getNodeCount();
			for(int i=0;i<an;++i) {
			   MolAtom a   = ((MoleculeGraph)molfrag[fn]).getAtom(i);
			   a.setX(a.getX()+x);
			   a.setY(a.getY()+y);
			   a.setZ(a.getZ()+z);
			}
        }
    }
    /**
     * Returns {centroid, maximum, minimum} over all atoms of all fragments. Minimum and maximum
     * start from the first atom of fragment 0; with no atoms at all every row stays 0.
     */
    static double[][] calc3DBounds(CGraph[] molfrag) {
		double[][] ret = new double[3][3];
		int tan				= 0;
		for(int fn=0;fn<molfrag.length;++fn) {
             int an = molfrag[fn].getNodeCount();
             for(int i=0;i<an;++i) {
               MolAtom a   = ((MoleculeGraph)molfrag[fn]).getAtom(i);
               double X	= a.getX(), Y = a.getY(), Z = a.getZ();
               ret[0][0]  += X;
               ret[0][1]  += Y;
               ret[0][2]  += Z;
               if(i==0&&fn==0||X>ret[1][0]) ret[1][0] = X;
               if(i==0&&fn==0||Y>ret[1][1]) ret[1][1] = Y;
               if(i==0&&fn==0||Z>ret[1][2]) ret[1][2] = Z;
               if(i==0&&fn==0||X<ret[2][0]) ret[2][0] = X;
               if(i==0&&fn==0||Y<ret[2][1]) ret[2][1] = Y;
			   if(i==0&&fn==0||Z<ret[2][2]) ret[2][2] = Z;
			   ++tan;
			}
		}
		// The guard keeps the centroid at 0 when there are no atoms.
		if(tan!=0) {
			ret[0][0] /= tan;
			ret[0][1] /= tan;
		   ret[0][2] /= tan;
		}
		return ret;
	}




        //----------------------------------------------------------------------------
        //  coordGen Class for IWBM based coordinate generation
        //----------------------------------------------------------------------------



        public class coordGen{

        // -------------------
        // Inner data
        // -------------------

        public SelectionMolecule m=null;
        /**
         * system, dmat, dmatf and flag are the caller's own objects, assigned by reference, so
         * placements and distance changes made by makeCoords are visible here.
         */
        public multiDim system=null;
        public double[][] dmat=null;
        public double[][] dmatf=null;
        public int[]  flag=null;
        public int    nodes=0;

        /**
         * Filled by the sequence builders: stepToNode[s] is the atom placed at step s and
         * nodeToStep[a] its inverse, -1 while unassigned; partialFlag marks entries where partial
         * optimisation may run.
         */
        public int[] stepToNode=null;
        public int[] nodeToStep=null;
        public boolean[] partialFlag=null;

        /**
         * checkPlace result bits combined with |: CLOSE for an atom without a given distance that
         * is nearer than MIND2RES, MISMATCH for a given distance off by more than EPS, NEGATIVE
         * for a negative squared distance.
         */
        final static int OK=0;
        final static int CLOSE=1;
        final static int MISMATCH=2;
        final static int NEGATIVE=4;

        // -------------------
        // Tools + results
        // -------------------

        public subSpace subSp=null;



        // -------------------
        // Constructor
        // -------------------

        public coordGen(SelectionMolecule moleculeFragment,double[][] metridMatrix,double[][] metridMatrixFlags,multiDim coordinateSystem,int[] flagArray){
            // calcNodes runs at once, so nodes reflects the matrix and molecule given here.
            m=moleculeFragment;
            dmat=metridMatrix;
            system=coordinateSystem;
            flag=flagArray;
            dmatf=metridMatrixFlags;

            calcNodes();
        }

        // -------------------
        // Internal functions
        // -------------------

        boolean calcNodes(){
            // nodes is the smaller of the matrix size and the atom count, or 0 with false returned
            // when either input is null.
            if(m==null||dmat==null){
                nodes=0;
                return false;
            }
            else{
                nodes=Math.min(dmat.length,m.getAtomCount());
                return true;
            }
        }

        /**
         * Tests candidate position pos for node n against every placed atom other than n, stopping
         * early once all three bits are set. Example: one constrained atom off by 0.3 and one
         * unconstrained atom at squared distance -0.2 give MISMATCH|CLOSE|NEGATIVE = 7.
         */
        public int checkPlace(double[] pos,int n){
            int returnValue=OK;
            int i;
            double m;
            double err;

            final int allError=NEGATIVE|MISMATCH|CLOSE;

            for(i=0;i<nodes&&returnValue!=allError;i++)
            if(flag[i]==1&&i!=n){
                m= V.dotUsingMetric(V.minus(pos,system.getV(i)),system.getM());
                if(isConnected(dmat,i,n)){
                    err=Math.abs(m-dmat[i][n]);
                    if(err>EPS){
                          debug.println(" Distance check mismatch: "+i+" "+n+" "+err);
                          returnValue|=MISMATCH;
                        }
                    }else if(m<MIND2RES)returnValue|=CLOSE;

                    if(m<0.0)returnValue|=NEGATIVE;
            }

            return returnValue;
        }

        /**
         * Reuses subSp across calls, resyncing it to the system, inserts the accepted neighbours
         * (nflag 1) and runs its Jacobi step; null arguments leave subSp untouched.
         */
        public void findNeighborSubspace(int[] cnodes,int[] nflag){
            int i;

            if(cnodes!=null&&nflag!=null){
                if(subSp==null)
                    subSp=new subSpace(system);
                else
                    subSp.sync(system);

                for(i=0;i<nflag.length&&i<cnodes.length;i++){
                    if(nflag[i]==1)subSp.adminInsert(cnodes[i]);
                }

                subSp.doJacobi();
            }
        }

        /**
         * With null arguments and no earlier call, subSp is still null when
         * generateOrthogonalSubspace is reached.
         */
        public void findInSpaceOrthogonals(int[] cnodes,int[] nflag){
              findNeighborSubspace(cnodes,nflag);
              subSp.generateOrthogonalSubspace();
        }

        /**
         * Copies the first subSp.n node indices of the subspace, the accepted neighbours in
         * insertion order.
         */
        public int[] getNindex(){
          int[] returnValue=new int[subSp.n];

          for(int i=0;i<subSp.n;i++)returnValue[i]=subSp.nindex[i];

            return returnValue;
        }


         //**********************************
         //  Sequence generator subsection
         //**********************************

        boolean initSequence(){
            // Sequence arrays are sized by nodes and allocated only when calcNodes succeeds.
            if(calcNodes()){
                stepToNode=new int[nodes];
                nodeToStep=new int[nodes];
                partialFlag=new boolean[nodes];
                return true;
            }else{
                return false;
            }
        }


       /**
        * Orders atoms for placement. Chain atoms are peeled off layer by layer to rank every atom
        * (0 chain, 1 otherwise, plus one for each SSSR ring containing it), and the start atom is
        * one of highest rank with the most bonds and then the most non-zero distances. Placement
        * then runs in layers: each layer picks a rank and places, one by one, unplaced atoms of
        * that rank bonded to a placed atom, and the last step of each layer is flagged in
        * partialFlag.
        */
       void generateSequence3(){
        int i;
        int j;

        int maxB,maxM;
        int centralCandidate;

        int atomRang[];
        int absMaxRang;
        int bonds,metrids;
        int centrumRang;

        int atNo,atB,atM;
        int nnn;

        boolean isChain[];
        boolean inNextLayer[];

        boolean found,update,placed,flag;

        if(initSequence())
        {
            int[][] btab=m.getBtab();
            int[][] ctab=m.getCtab();

            int stepPointer;

            debug.incLevel("Generate placement sequence");

            debug.incLevel("Bond table");
            debug.printMatrix(btab);
            debug.decLevel();

            debug.incLevel("Connection table");
            debug.printMatrix(ctab);
            debug.decLevel();


            for(i=0;i<nodes;i++){
                stepToNode[i]=-1;
                nodeToStep[i]=-1;
                partialFlag[i]=false;
            }

            debug.println("<CENTER><B>Locate initial central node</B></CENTER>");
            // First guess: most bonds, then most non-zero dmat entries; strict comparisons keep
            // the lowest index on ties.
            centralCandidate=0;
            maxB=-1;
            maxM=0;
            for(i=0;i<nodes;i++){
                metrids=0;
                for(j=0;j<nodes;j++)if(dmat[i][j]!=0.0)metrids++;

                    if(ctab[i].length>maxB||(ctab[i].length==maxB&&metrids>maxM)){
                             centralCandidate=i;
                             maxB=ctab[i].length;
                             maxM=metrids;
                    }
            }

            debug.println("Central cndidate atom: "+centralCandidate);
             debug.println("All bonds defined:     "+maxB);
                debug.println("All metrids defined:   "+maxM);



            // Labelling Outer atom:
            debug.println("<CENTER><B>Classify atoms</B></CENTER>");
            debug.println("Layered clippping chain atoms and locate in-layer central candidates");

            isChain=new boolean[nodes];
            inNextLayer=new boolean[nodes];



            for(i=0;i<nodes;i++) isChain[i]=false;

            found=true;

            // Peeling: an atom with at most one neighbour not yet marked chain is marked, so
            // chains are eaten from their ends inward while ring atoms, each keeping two ring
            // neighbours, never are. In each round flag makes the first newly marked atom the
            // candidate before the usual comparisons apply, so after peeling the candidate comes
            // from the last round.
            while(found){
                found=false;

                for(i=0;i<nodes;i++){
                    nnn=0;
                    for(j=0;j<ctab[i].length;j++)if(isChain[ctab[i][j]]==false)nnn++;

                    if(nnn<=1) inNextLayer[i]=true;
                    else inNextLayer[i]=false;
                }

                flag=true;

                for(i=0;i<nodes;i++) if(inNextLayer[i] && isChain[i]==false){
                    isChain[i]=true;
                    found=true;

                    metrids=0;
                    for(j=0;j<nodes;j++)if(dmat[i][j]!=0.0)metrids++;

                    if(flag|| ctab[i].length>maxB||(ctab[i].length==maxB&&metrids>maxM)){
                                 centralCandidate=i;
                                 maxB=ctab[i].length;
                                 maxM=metrids;
                                 flag=false;
                    }
                }
                debug.print("Layer atoms: ");
                for(i=0;i<nodes;i++)if(inNextLayer[i])debug.print(i+" ");
                debug.println();


                debug.println("Central cndidate atom: "+centralCandidate);
                debug.println("All bonds defined:     "+maxB);
                debug.println("All metrids defined:   "+maxM);

                debug.println();
            }

            debug.print("Chain atoms: ");
            for(i=0;i<nodes;i++)if(isChain[i])debug.print(i+" ");
                debug.println();

            // Rang 0 = Chain
            // Rang 1 = Inter-ring chain
            // Rang 2..= in ring


            debug.println("<CENTER><B>Ranging atoms</B></CENTER>");
            debug.println("0:  in outer chain");
            debug.println("1:  in inter-ring chain");
            debug.println("2+: in ring");

            atomRang=new int[nodes];

            // Example: an atom shared by two fused rings gets 1 + 2 = 3, an atom in one ring 2, an
            // atom on a link between rings 1, and a peeled chain atom 0.
            for(i=0;i<nodes;i++){
                atomRang[i]=isChain[i]==true?0:1;
            }

            int[][] SSSRatoms;
            SSSRatoms=m.getSSSR();

            // Increase rang if in ring
            for(i=0;i<SSSRatoms.length;i++)
                for(j=0;j<SSSRatoms[i].length;j++){
                    atomRang[SSSRatoms[i][j]]++;
                }


            debug.println("Atom rangs:");
            debug.print("<TABLE><TR>");
            for(i=0;i<nodes;i++){
                debug.print("<TD>"+i+"</TD>");
            }
            debug.print("</TR><TR>");
            for(i=0;i<nodes;i++){
                debug.print("<TD>"+atomRang[i]+"</TD>");
            }
            debug.println("</TR></TABLE>");



            debug.println("<CENTER><B>Final centrum search</B></CENTER>");
            // Highest rank wins; on equal rank above 0, more bonds and then more distances decide,
            // compared against the values left from peeling. For an acyclic fragment every rank is
            // 0, nothing updates, and the peeling candidate stays.
            centrumRang=0;
            for(i=0;i<nodes;i++){
                    metrids=0;
                    for(j=0;j<nodes;j++)if(dmat[i][j]!=0.0)metrids++;

                    update=false;

                    if(centrumRang<atomRang[i]) update=true;
                    else if(centrumRang==atomRang[i]&&centrumRang>0){
                        if(maxB<ctab[i].length)update=true;
                        else if(maxB==ctab[i].length&&metrids>maxM)update=true;
                    }

                    if(update)
                    {
                         centralCandidate=i;
                         maxB=ctab[i].length;
                         maxM=metrids;
                         centrumRang=atomRang[i];
                    }
            }
            debug.println("Central candidate atom: "+centralCandidate);
                    debug.println("All bonds defined:     "+maxB);
                    debug.println("All metrids defined:   "+maxM);
            debug.println("Centrum rang:          "+centrumRang);
            debug.println();
            debug.println();

            debug.println("<CENTER><B>Iterative layered placement</B></CENTER>");

            int maxRang;
            int metDef;

            stepPointer=0;
            stepToNode[stepPointer]=centralCandidate;
            nodeToStep[centralCandidate]=stepPointer;

            stepPointer++;

            debug.println("Place centrum");
            debug.println();

            found=true;

            // Each pass is one layer; the loop ends when a layer places no atom.
            while(found){
                debug.println("Layer start");
                found=false;

                maxRang=0;
                absMaxRang=0;
                metDef=0;

                debug.println("<B>Atom parameters:</B>");

                // Determine rangs of the layer to place:
                for(i=0;i<nodes;i++)
                {
                        // metrids is how many placed partners getNeighbours would return for this
                        // atom, at most 3, and bonds the number of placed bonded atoms.
                        if(nodeToStep[i]==-1){
                            metrids=getNeighbours(i,stepPointer,dmat,ctab,nodeToStep).length;
                            bonds=0;
                            for(j=0;j<ctab[i].length;j++)
                                if(nodeToStep[ctab[i][j]]>-1)bonds++;

                            if(bonds>0){
                              debug.print("<TABLE>");

                              debug.print("<TR><TD><B>Atom: "+i+"</B></TD><TD></B> Bonds: <B>"+bonds+"</B> Metrids: <B>"+metrids+"</B> Rang: <B>"+atomRang[i]+"</B></TD></TR>");
                              debug.print("<TR><TD></TD><TD>");
                              for(j=0;j<nodes;j++){
                                  if(nodeToStep[j]!=-1&& dmat[i][j]!=0.0)
                                        debug.println("<B>to atom "+j+"</B> Placed: "+nodeToStep[j]+" Metrif: "+dmat[i][j]+" (flag: "+dmatf[i][j]+") ");
                              }
                              debug.println("</TD></TR></TABLE>");
                          }

                          if(atomRang[i]>maxRang) absMaxRang=atomRang[i];

                          // The layer rank maxRang rises to this atom's rank when it has a placed
                          // bond and either enough partners (at least the smaller of 3 and the
                          // step count, or more than the best so far) together with a higher rank,
                          // or fewer than three partners are known so far and it beats that count.
                          // absMaxRang records a rank above maxRang at the moment it is seen.
                          if((((metrids>=Math.min(3,stepPointer))||metrids>metDef)&&atomRang[i]>maxRang)||(metDef<3&&metrids>metDef)) if(bonds>0){
                              maxRang=atomRang[i];
                              metDef=metrids;
                          }
                       }
                }
                debug.println("Rang to place: "+maxRang);


                // Label atoms to place
                placed=false;
                for(i=0;i<nodes;i++){
                    inNextLayer[i]=false;
                    // Atoms of the chosen rank with a placed bonded neighbour are labelled; when
                    // absMaxRang differs from maxRang only the first such atom is, so that layer
                    // places a single atom. Setting j to nodes ends the inner loop.
                    if(
                        atomRang[i]==maxRang
                        && nodeToStep[i]==-1
                        && (absMaxRang==maxRang|| !placed)
                        )
                        for(j=0;j<ctab[i].length;j++)if(nodeToStep[ctab[i][j]]>-1){
                        inNextLayer[i]=true;
                        placed=true;
                        j=nodes;
                    }
                }

                debug.print("Atoms to place: ");
                for(i=0;i<nodes;i++)if(inNextLayer[i]) debug.print(i+" ");
                    debug.println();

                // Place atoms to place one by one
                // (placed = still can be placed)

                while(placed){
                    placed=false;
                    atNo=0;
                    atB=0;
                    atM=0;

                    for(i=0;i<nodes;i++){
                        if(inNextLayer[i]){

                            metrids=0;
                            for(j=0;j<nodes;j++) if(nodeToStep[j]>-1&&dmat[i][j]!=0.0) metrids++;

                            bonds=0;
                            for(j=0;j<ctab[i].length;j++) if(nodeToStep[ctab[i][j]]>-1) bonds++;

                            if(placed==false||atB<bonds||(atB==bonds&&atM<metrids)){
                                atNo=i;
                                atB=bonds;
                                atM=metrids;
                                placed=true;
                            }
                        }
                    }
                    if(placed)
                    {
                        found=true;
                        debug.println("Atom #"+atNo+" B:"+atB+" M: "+atM+"  step: "+stepPointer);
                        inNextLayer[atNo]=false;
                        stepToNode[stepPointer]=atNo;
                        nodeToStep[atNo]=stepPointer;
                        stepPointer++;
                    }
                }

                // The last step of the layer is flagged; after a layer that placed nothing the
                // previous layer's last step is flagged again.
                partialFlag[stepPointer-1]=true;

                debug.println("Partial flag set to step: "+(stepPointer-1));

                debug.println("Sequence");
                debug.println("Node to step");
                debug.printVector(nodeToStep);
                debug.println("Step to Node");
                debug.printVector(stepToNode);

                debug.printHR();


            }
            debug.decLevel();

        }

        }

          /**
           * Same ranking and start-atom search as generateSequence3, plus a debug table of atoms
           * carrying a parity. Its layer rank counts every placed atom with a non-zero dmat entry
           * instead of asking getNeighbours, the unplaced and bonded tests sit inside the rank
           * test, and every atom of the chosen rank with a placed bonded neighbour is labelled.
           */
          void generateSequence4(){
        int i;
        int j;

        int maxB,maxM;
        int centralCandidate;

        int atomRang[];
        int bonds,metrids;
        int centrumRang;

        int atNo,atB,atM;
        int nnn;

        boolean isChain[];
        boolean isChiral[];
        boolean inNextLayer[];

        boolean found,update,placed,flag;

        if(initSequence())
        {
            int[][] btab=m.getBtab();
            int[][] ctab=m.getCtab();

            int stepPointer;

            debug.incLevel("Generate placement sequence");

            debug.incLevel("Bond table");
            debug.printMatrix(btab);
            debug.decLevel();

            debug.incLevel("Connection table");
            debug.printMatrix(ctab);
            debug.decLevel();


            for(i=0;i<nodes;i++){
                stepToNode[i]=-1;
                nodeToStep[i]=-1;
                partialFlag[i]=false;
            }

            debug.println("<CENTER><B>Locate initial central node</B></CENTER>");
            centralCandidate=0;
            maxB=-1;
            maxM=0;
            for(i=0;i<nodes;i++){
                metrids=0;
                for(j=0;j<nodes;j++)if(dmat[i][j]!=0.0)metrids++;

                    if(ctab[i].length>maxB||(ctab[i].length==maxB&&metrids>maxM)){
                             centralCandidate=i;
                             maxB=ctab[i].length;
                             maxM=metrids;
                    }
            }

            debug.println("Central cndidate atom: "+centralCandidate);
             debug.println("All bonds defined:     "+maxB);
                debug.println("All metrids defined:   "+maxM);



            // Labelling Outer atom:
            debug.println("<CENTER><B>Classify atoms</B></CENTER>");
            debug.println("Layered clippping chain atoms and locate in-layer central candidates");

            isChain=new boolean[nodes];
            inNextLayer=new boolean[nodes];



            for(i=0;i<nodes;i++) isChain[i]=false;

            found=true;

            while(found){
                found=false;

                for(i=0;i<nodes;i++){
                    nnn=0;
                    for(j=0;j<ctab[i].length;j++)if(isChain[ctab[i][j]]==false)nnn++;

                    if(nnn<=1) inNextLayer[i]=true;
                    else inNextLayer[i]=false;
                }

                flag=true;

                for(i=0;i<nodes;i++) if(inNextLayer[i] && isChain[i]==false){
                    isChain[i]=true;
                    found=true;

                    metrids=0;
                    for(j=0;j<nodes;j++)if(dmat[i][j]!=0.0)metrids++;

                    if(flag|| ctab[i].length>maxB||(ctab[i].length==maxB&&metrids>maxM)){
                                 centralCandidate=i;
                                 maxB=ctab[i].length;
                                 maxM=metrids;
                                 flag=false;
                    }
                }
                debug.print("Layer atoms: ");
                for(i=0;i<nodes;i++)if(inNextLayer[i])debug.print(i+" ");
                debug.println();


                debug.println("Central cndidate atom: "+centralCandidate);
                debug.println("All bonds defined:     "+maxB);
                debug.println("All metrids defined:   "+maxM);

                debug.println();
            }

            debug.print("Chain atoms: ");
            for(i=0;i<nodes;i++)if(isChain[i])debug.print(i+" ");
                debug.println();


            debug.println("<CENTER><B>Ranging atoms</B></CENTER>");
            debug.println("0:  in outer chain");
            debug.println("1:  in inter-ring chain");
            debug.println("2+: in ring");

            atomRang=new int[nodes];

            for(i=0;i<nodes;i++){
                atomRang[i]=isChain[i]==true?0:1;
            }

            int[][] SSSRatoms;
            SSSRatoms=m.getSSSR();

            // Increase rang if in ring
            for(i=0;i<SSSRatoms.length;i++)
                for(j=0;j<SSSRatoms[i].length;j++){
                    atomRang[SSSRatoms[i][j]]++;
                }


            debug.println("<CENTER><B>Locate chirality centers</B></CENTER>");

            isChiral=new boolean[nodes];


            // isChiral only feeds the debug table below.
            for(i=0;i<nodes;i++)isChiral[i]=MinkowskiBuilder.getParity(m.getAtom(i))==0?false:true;

            debug.println("Atom rangs and chirality:");
            debug.print("<TABLE><TR>");
            for(i=0;i<nodes;i++){
                debug.print("<TD>"+i+"</TD>");
            }
            debug.print("</TR><TR>");
            for(i=0;i<nodes;i++){
                debug.print("<TD>"+atomRang[i]+"</TD>");
            }
            debug.print("</TR><TR>");
            for(i=0;i<nodes;i++){
                debug.print("<TD>"+(isChiral[i]?"C":"")+"</TD>");
            }
            debug.println("</TR></TABLE>");




            debug.println("<CENTER><B>Final centrum search</B></CENTER>");
            centrumRang=0;
            for(i=0;i<nodes;i++){
                    metrids=0;
                    for(j=0;j<nodes;j++)if(dmat[i][j]!=0.0)metrids++;

                    update=false;

                    if(centrumRang<atomRang[i]) update=true;
                    else if(centrumRang==atomRang[i]&&centrumRang>0){
                        if(maxB<ctab[i].length)update=true;
                        else if(maxB==ctab[i].length&&metrids>maxM)update=true;
                    }

                    if(update)
                    {
                         centralCandidate=i;
                         maxB=ctab[i].length;
                         maxM=metrids;
                         centrumRang=atomRang[i];
                    }
            }
            debug.println("Central cndidate atom: "+centralCandidate);
                    debug.println("All bonds defined:     "+maxB);
                    debug.println("All metrids defined:   "+maxM);
            debug.println("Centrum rang:          "+centrumRang);
            debug.println();
            debug.println();

            debug.println("<CENTER><B>Iterative layered placement</B></CENTER>");

            int maxRang;
            int metDef;

            stepPointer=0;
            stepToNode[stepPointer]=centralCandidate;
            nodeToStep[centralCandidate]=stepPointer;

            stepPointer++;

            debug.println("Place centrum");
            debug.println();

            found=true;

            while(found){
                debug.println("Layer start");
                found=false;

                maxRang=0;

                metDef=0;



                // Determine rangs of the layer to place:
                for(i=0;i<nodes;i++)
                {
                        metrids=0;
                        for(j=0;j<nodes;j++)
                            if((nodeToStep[j]!=-1&&dmat[i][j]!=0.0))metrids++;


                        // Setting j to nodes stops the scan after the first placed bonded
                        // neighbour, so each qualifying atom updates maxRang and metDef once.
                        if((((metrids>=Math.min(3,stepPointer))||metrids>metDef)&&atomRang[i]>maxRang)||(metDef<3&&metrids>metDef)){
                            if(nodeToStep[i]==-1)
                               for(j=0;j<ctab[i].length;j++)if(nodeToStep[ctab[i][j]]>-1){
                                    maxRang=atomRang[i];
                                    metDef=metrids;
                                    j=nodes;
                                }
                        }
                }
                debug.println("Rang to place: "+maxRang);

                // Label atoms to place
                placed=false;
                for(i=0;i<nodes;i++){
                    inNextLayer[i]=false;
                    if(
                        atomRang[i]==maxRang
                        && nodeToStep[i]==-1
                        )
                        for(j=0;j<ctab[i].length;j++)if(nodeToStep[ctab[i][j]]>-1){
                        inNextLayer[i]=true;
                        placed=true;
                        j=nodes;
                    }
                }

                debug.print("Atoms to place: ");
                for(i=0;i<nodes;i++)if(inNextLayer[i]) debug.print(i+" ");
                    debug.println();

                // Place atoms to place one by one
                // (placed = still can be placed)

                while(placed){
                    placed=false;
                    atNo=0;
                    atB=0;
                    atM=0;

                    for(i=0;i<nodes;i++){
                        if(inNextLayer[i]){

                            metrids=0;
                            for(j=0;j<nodes;j++) if(nodeToStep[j]>-1&&dmat[i][j]!=0.0) metrids++;

                            bonds=0;
                            for(j=0;j<ctab[i].length;j++) if(nodeToStep[ctab[i][j]]>-1) bonds++;

                            if(placed==false||atB<bonds||(atB==bonds&&atM<metrids)){
                                atNo=i;
                                atB=bonds;
                                atM=metrids;
                                placed=true;
                            }
                        }
                    }
                    if(placed)
                    {
                        found=true;
                        debug.println("Atom #"+atNo+" B:"+atB+" M: "+atM+"  step: "+stepPointer);
                        inNextLayer[atNo]=false;
                        stepToNode[stepPointer]=atNo;
                        nodeToStep[atNo]=stepPointer;
                        stepPointer++;
                    }
                }

                partialFlag[stepPointer-1]=true;

                debug.println("Partial flag set to step: "+(stepPointer-1));

                debug.println("Sequence");
                debug.println("Node to step");
                debug.printVector(nodeToStep);
                debug.println("Step to Node");
                debug.printVector(stepToNode);

                debug.printHR();


            }
            debug.decLevel();

        }

        }


            /**
             * Builds the order from both ends: chain atoms are clipped from the outside and given
             * the last steps, then ring atoms are placed from step 0 outward, starting at an atom
             * in the most SSSR rings. Every clipping round and every ring placement flags
             * partialFlag.
             */
            void generateSequenceAdvanced(){
                int i;
                int j;
                int maxMetrids,maxMetridsI,maxMetridsA;
                int metrids,metridsA;
                int toClips;
                int nonClippedNeighbors;
                boolean[] toClip;
                boolean clipped,placed,proper;
                int tc;
                int stepPointer;
                int stepPointerPrevious;
                int maxRingNumber;
                int centrumCandidate;
                int centrumRingNo,centrumConnections;
                int connRang;
                int bonds;
                int maxBonds;
                int maxConnI;



                if(initSequence()){
                    int[][] btab=m.getBtab();
                    int[][] ctab=m.getCtab();

                    debug.incLevel("Generate placement sequence");

                    debug.incLevel("Bond table");
                    debug.printMatrix(btab);
                    debug.decLevel();

                    debug.incLevel("Connection table");
                    debug.printMatrix(ctab);
                    debug.decLevel();


                    for(i=0;i<nodes;i++){
                        stepToNode[i]=-1;
                        nodeToStep[i]=-1;
                        partialFlag[i]=false;
                    }



                    // Clip chain layers

                    debug.incLevel("Clipping chain atoms");

                      clipped=true;
                      stepPointer=nodes-1;
                      stepPointerPrevious=nodes;
                      toClip=new boolean[nodes];

                      // Each round labels unplaced atoms with exactly one unplaced neighbour, the
                      // chain ends, and fills the block of steps ending at stepPointer, the one
                      // with most distances to unplaced atoms (then most distances overall) going
                      // first into the lowest slot. Example: stepPointer 9 with three ends fills
                      // slots 7, 8 and 9 in that order and leaves stepPointer at 6.
                      while(clipped){
                         clipped=false;

                         // Label atoms to clip:

                         if(stepPointer>=0) partialFlag[stepPointer]=true;
                         toClips=0;

                         for(i=0;i<nodes;i++){
                                nonClippedNeighbors=0;
                                if(nodeToStep[i]==-1){
                                    for(j=0;j<ctab[i].length;j++)
                                        if(nodeToStep[ctab[i][j]]==-1)nonClippedNeighbors++;
                                }

                                if(nonClippedNeighbors==1){
                                     toClip[i]=true;
                                     toClips++;
                                }
                                else toClip[i]=false;

                             }

                             tc=toClips;
                             while(tc>0){
                               maxMetrids=-1;
                               maxMetridsA=-1;
                               maxMetridsI=-1;

                                for(i=0;i<nodes;i++)
                                    if(toClip[i]==true){

                                      // Count # of metrids
                                      metrids=0;
                                      metridsA=0;
                                      for(j=0;j<nodes;j++){
                                        if(nodeToStep[j]==-1&&dmat[i][j]!=0.0)metrids++;
                                        if(dmat[i][j]!=0.0) metridsA++;
                                      }


                                      if(maxMetrids==-1||maxMetrids<metrids||(maxMetrids==metrids&&maxMetridsA<metridsA)){
                                        maxMetrids=metrids;
                                        maxMetridsI=i;
                                        maxMetridsA=metridsA;
                                      }
                                    }

                                 debug.println("sp "+stepPointer+" tc "+tc);


                                          // Place atom:
                                    stepToNode[stepPointer-tc+1]=maxMetridsI;
                                    nodeToStep[stepToNode[stepPointer-tc+1]]=maxMetridsI;
                                    toClip[maxMetridsI]=false;
                                    tc--;
                                    clipped=true;
                                    debug.println("Clipped node: "+maxMetridsI+"stepPointer: "+(stepPointer-tc+1));
                            }

                            stepPointer-=toClips;
                            debug.incLevel("Sequence");
                            debug.println("Node to step");
                            debug.printVector(nodeToStep);
                            debug.println("Step to Node");
                            debug.printVector(stepToNode);
                            debug.decLevel();

                            stepPointerPrevious=stepPointer+1;
                            debug.printHR();
                        }

                    debug.decLevel();

                    // Steps 0 to stepPointer remain for the atoms not clipped.
                    if(stepPointer>=0){
                      debug.incLevel("Generate sequence for ring set.");


                      // Ranging ring atoms
                      int[] ringNumber=new int[nodes];

                      int[][] sssrAtoms;
                      int n;

                      sssrAtoms=m.getSSSR();
                      debug.incLevel("Ranging ring atoms");

                      for(i=0;i<sssrAtoms.length;i++)
                      {
                          for(j=0;j<sssrAtoms[i].length;j++)
                          {
                              n=sssrAtoms[i][j];

                              if(n>=nodes)
                                debug.reportError("sssrAtoms[i][j] >= nodes");
                              else
                                ringNumber[n]++;
                          }
                      }

                      debug.println("Ring rangs:");
                      debug.printVector(ringNumber);
                      debug.decLevel();

                    // Search for the centrum atom:

                    debug.println("Looking for centrum node");
                    centrumCandidate=-1;
                    centrumRingNo=0;
                    centrumConnections=0;
                    // The <= test lets a later atom with an equal ring count win, so the centrum
                    // is the highest-indexed atom among those in the most rings; with any atoms
                    // present a candidate is always found.
                    for(i=0;i<nodes;i++)
                    {
                        connRang=ctab[i].length;

                        if(centrumRingNo<=ringNumber[i]||(centrumRingNo==ringNumber[i]&&connRang>centrumConnections))
                        {
                            centrumCandidate=i;
                            centrumRingNo=ringNumber[i];
                            centrumConnections=connRang;
                        }
                    }
                    if(centrumCandidate==-1)
						debug.reportError("Not found a centrum.");

                    debug.println("Centrum node: "+centrumCandidate);
                    stepPointer=0;
                    stepToNode[stepPointer]=centrumCandidate;
                    nodeToStep[stepToNode[stepPointer]]=stepPointer;


                    stepPointer++;

                    debug.println("Generate sequence for the ringset");

                    placed=true;
                    // Each round places at most one atom: among unplaced atoms bonded to an
                    // already placed atom it takes the highest ring count, then bonds and distance
                    // partners as tie-breaks; a round that finds none ends the loop.
                    while(placed){
                           debug.println("Placement round start.");
                           placed=false;

                          // Label ring atoms to process in this round:
                          maxRingNumber=-1;

                          for(i=0;i<nodes;i++){
                            if(nodeToStep[i]==-1&&ringNumber[i]>maxRingNumber){
                                proper=false;
                                for(j=0;j<ctab[i].length&&!proper;j++)if(nodeToStep[ctab[i][j]]<stepPointer&&nodeToStep[ctab[i][j]]>=0)
                                        proper=true;

                                if(proper)
                                    maxRingNumber=ringNumber[i];
                            }
                          }

                          if(maxRingNumber>-1){


                            debug.println("Placing atoms with ringnumber: "+maxRingNumber);

                            stepPointerPrevious=stepPointer;

                                // Search for the next atom to place this round:
                                maxConnI=-1;
                                maxBonds=-1;
                                maxMetrids=-1;

                                for(i=0;i<nodes;i++)
                                    if(nodeToStep[i]==-1&&ringNumber[i]==maxRingNumber){
                                        proper=false;
                                        bonds=0;
                                        // The scan stops at the first placed neighbour, so bonds
                                        // is 1 for every proper atom and ties fall to the metrids
                                        // count.
                                        for(j=0;j<ctab[i].length&&!proper;j++)if(nodeToStep[ctab[i][j]]<stepPointer&&nodeToStep[ctab[i][j]]>=0){
                                            proper=true;
                                            bonds++;
                                        }

                                        if(proper==true){
                                            // Count # of metrids
                                            metrids=0;
                                            for(j=0;j<stepPointer;j++){
                                                if(nodeToStep[j]>=0&&dmat[i][j]!=0.0)metrids++;
                                            }

                                            if(maxConnI==-1||maxBonds<bonds||(maxBonds==bonds&&maxMetrids<metrids))
                                            {
                                                maxConnI=i;
                                                maxBonds=bonds;
                                                maxMetrids=metrids;
                                            }
                                        }
                                    }

                                 // Place atom:

                                 if(maxConnI>=0){
                                     placed=true;
                                     debug.println("Place #"+maxConnI+" rn:"+ringNumber[maxConnI]);
                                     stepToNode[stepPointer++]=maxConnI;
                                 }


                            // Record the step numbers of the atoms just placed so they count as
                            // placed in the next round.
                            for(i=stepPointerPrevious;i<stepPointer;i++)
                            {
                                nodeToStep[stepToNode[i]]=i;
                            }

                            partialFlag[stepPointer-1]=true;
                            debug.incLevel("Sequence");
                            debug.println("Node to step");
                            debug.printVector(nodeToStep);
                            debug.println("Step to Node");
                            debug.printVector(stepToNode);
                            debug.decLevel();
                            stepPointerPrevious=stepPointer;
                            debug.printHR();
                         }

                      }

                      debug.decLevel();
                      debug.decLevel();
                    }

                      debug.decLevel();
                }

            }




            /**
             * Grows the order from the atom with most connections. During the loop stepToNode
             * holds scores, the number of placed atoms whose distA set has each atom's bit, and
             * nodeToStep holds a state: -2 not reached, -1 bonded to a placed atom, or the
             * assigned step. Each step adds the last placed atom's contributions and places the
             * reached atom with the highest score, the lowest index winning ties; finally
             * stepToNode is rebuilt as the inverse.
             */
            void generateSequenceBasic(BitSet[] distA){
                int i,j,maxCon, iNext;
                int[][] btab;
                int[][] ctab;


                if(initSequence()){
                    btab=m.getBtab();
                    ctab=m.getCtab();

                    debug.incLevel("Generate placement sequence");

                    debug.incLevel("Bond table");
                    debug.printMatrix(btab);
                    debug.decLevel();


                    for(i=0;i<nodes;i++){
                      partialFlag[i]=true;
                      stepToNode[i]=0;
                      nodeToStep[i]=-2;
                    }

                    // Find atom with max valency
                    maxCon=0;
                    iNext=0;
                    for(i=0;i<nodes;i++)
                        if(ctab[i].length>maxCon){
                            maxCon=ctab[i].length;
                            iNext=i;
                        }


                    nodeToStep[iNext]=0;
                    // The start atom's score is reset, as it is already placed.
                    stepToNode[iNext]=0;


                    for(i=1;i<nodes;i++){
                        for(j=0;j<nodes;j++){
                             if(distA[iNext].get(j))
                                stepToNode[j]++;
                             if(btab[iNext][j]!=-1&&nodeToStep[j]==-2)
                                nodeToStep[j]++;
                        }

                        // Find next to process:
                        maxCon=-1;
                        iNext=-1;
                        for(j=0;j<nodes;j++)
                            if(
                                stepToNode[j]>maxCon&&
                                nodeToStep[j]==-1
                              )
                            {
                              maxCon=stepToNode[j];
                              iNext=j;
                            }

                        // When steps remain but no atom is reached, as with atoms not joined
                        // through bonds, the whole program exits.
                        if(iNext==-1){
                            debug.println("ERROR! placement sequence cannot generated. exiting.");
                            System.exit(1);
                        }

                        nodeToStep[iNext]=i;
                    }

                    debug.incLevel("Atom hierarchy");
                      debug.printVector(nodeToStep);
                    debug.decLevel();

                    // Invert the finished nodeToStep into stepToNode.
                    for(i=0;i<nodes;i++)
                        stepToNode[nodeToStep[i]]=i;

                    debug.incLevel("Placement sequence");
                      debug.printVector(stepToNode);
                    debug.decLevel();




                    debug.decLevel();

                }
            }

        }

}
