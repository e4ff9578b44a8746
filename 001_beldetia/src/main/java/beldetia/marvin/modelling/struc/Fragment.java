package beldetia.marvin.modelling.struc;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.debug.ErrPrint;
import beldetia.marvin.modelling.debug.Printouts;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.md.MDException;
import beldetia.marvin.modelling.md.MolecularDynamics;
import beldetia.marvin.modelling.util.IntVector;
import beldetia.marvin.modelling.util.Pinger;
import beldetia.marvin.modelling.util.U;
import beldetia.marvin.modules.Clean3D;
import beldetia.marvin.modules.Opt3D;
import beldetia.marvin.modules.Optimization;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;

import java.util.BitSet;
import java.util.Vector;

/** A fragment of a base molecule, defined by an atom list and anchor atoms.
The fragment molecule, the Dreiding force field and the optimization object
derived from it are cached in instances of this class for later reference. */
public class Fragment{
    private myMolecule basemol=null;
    private int[]      atomlist=null;
    private int[]      anchors=null;

    BitSet []atom13position=null;
    BitSet []atom13positionInRing4=null;
    BitSet []atom13positionInRing5=null;

    /** Generates three <code>BitSet</code> arrays describing the atoms which are located 1-3
        to atom i in the fragment molecule. The first array contains all atoms which share
        a neighbour with atom i. The second one contains those reached via more than one
        common neighbour (4-rings). The third one contains the 1-3 pairs within 5-membered
        rings of the SSSR.
    */
    public BitSet []getAtom13position(){
        // All three arrays are built together on first use and indexed by fragment atom. The other
        // two getters rely on this call to fill them.
        if(atom13position==null){
            myMolecule m=getFragMol();
            atom13position=new BitSet[m.a];
            atom13positionInRing4=new BitSet[m.a];
            atom13positionInRing5=new BitSet[m.a];
            for(int i=0;i<m.a;i++){
                atom13position[i]=new BitSet(m.a);
                atom13positionInRing4[i]=new BitSet(m.a);
                atom13positionInRing5[i]=new BitSet(m.a);
            }
            for(int i=0;i<m.a;i++){
                for(int k=0;k<m.ctab[i].length;k++){
                    for(int l=0;l<m.ctab[i].length;l++){
                        int neighk=m.ctab[i][k];
                        int neighl=m.ctab[i][l];
                        // A pair already marked by another common neighbour shares two neighbours,
                        // which makes them 1-3 across a 4-ring. Both orders of each pair are set,
                        // and k==l marks an atom against itself.
                        if(atom13position[neighk].get(neighl))
                            atom13positionInRing4[neighk].set(neighl);
                        atom13position[neighk].set(neighl);
                    }
                }
            }
            if(m.SSSR!=null){
                for(int i=0;i<m.SSSR.length;i++){
                    if(m.SSSR[i].length==5){
                        for(int j=0;j<m.SSSR[i].length;j++){
                            int a1=m.SSSR[i][j];
                            // Pairs each ring atom with the atom two places on, wrapping round.
                            // For ring [a,b,c,d,e] this gives a-c, b-d, c-e, d-a and e-b, all set
                            // symmetrically.
                            int a2=m.SSSR[i][(j+2) % m.SSSR[i].length];
                            atom13positionInRing5[a1].set(a2);
                            atom13positionInRing5[a2].set(a1);
                        }
                    }
                }
            }
        }
        return atom13position;
    }

    public BitSet []getAtom13positionInRing4(){
        if(atom13positionInRing4==null)
            getAtom13position();
        return atom13positionInRing4;
    }

    public BitSet []getAtom13positionInRing5(){
        if(atom13positionInRing5==null)
            getAtom13position();
        return atom13positionInRing5;
    }

    /** This is the only constructor and defines a <code>Fragment</code>
    based on an atom selection in a given molecule.*/
    public Fragment(myMolecule basemol,int[] atomlist,
                    int[] anchors){
        // The arrays are stored as given. The order of atomlist defines the fragment atom indices.
        this.basemol=basemol;
        this.atomlist=atomlist;
        this.anchors=anchors;
    }

    /** get the atom list which defines the fragment atoms*/
    public int[] getAtomList(){ return atomlist; }

    /** get the number of atoms in the atom list */
    public int getAtomCount(){ return atomlist.length; }

    /** get the anchor atom ids in the base molecule */
    public int[] getAnchors(){ return anchors; }

    /** get the base molecule */
    public myMolecule getBaseMol(){ return basemol; }

    Opt3D.Dreiding dreiding=null;

    boolean useHBondsInDreiding=false;

    /** instanciate a <code>Dreiding</code> force field object.
    @see beldetia.marvin.modelling.struc.myMolecule
    @see beldetia.marvin.modelling.struc.Fragment#retrieveMolceuleFromDreiding
    */
    public Opt3D.Dreiding getDreiding(){
        return getDreiding(false,false);
    }

    /** instanciate a <code>Dreiding</code> force field object.
    @see beldetia.marvin.modelling.struc.myMolecule
    @see beldetia.marvin.modelling.struc.Fragment#retrieveMolceuleFromDreiding
    */
    public Opt3D.Dreiding getDreiding(boolean createNewDreiding,boolean createNewFragMol){
        // createNewFragMol takes effect only when a force field is actually built, so on its own
        // it does not rebuild the fragment molecule while a cached Dreiding exists.
        if(createNewDreiding) dreiding=null;
        if(dreiding==null){
            debugPrintout debug=CleanArgs.getDebug();
            if(debug!=null) debug.incLevel("Invoke Dreiding constructor");
            myMolecule mol=getFragMol(createNewFragMol);
            dreiding=new Opt3D.Dreiding(mol,debug);
            if(debug!=null) debug.decLevel();
        }
        return dreiding;
    }

    /** Extracts the base <code>myMolecule</code> object used to instanciate
    a given <code>Dreiding</code> object. Cheat!
    @see beldetia.marvin.modules.Opt3D.Dreiding
    */
    public static myMolecule retrieveMolceuleFromDreiding(Opt3D.Dreiding d){
        // Assumes the Dreiding was built from a myMolecule, as every force field created in this
        // class is.
        return (myMolecule)d.getMol();
    }

    /** calculate the Dreiding energy of a given conformer
    of the molecule.
    @return the energy.
    @see beldetia.marvin.modelling.struc.Fragment#getDreiding
    */
    public double calcDreiding(double[][] c){
        return calcDreiding(c,useHBondsInDreiding);
    }

    /** calculate the Dreiding energy of a given conformer
    of the molecule.
    @return the energy.
    @see beldetia.marvin.modelling.struc.Fragment#getDreiding
    */
    public double calcDreiding(double[][] c,boolean useHBonds){
        Opt3D.Dreiding ff=getDreiding();
        // The flag is set on the shared cached force field, so it stays in effect for later energy
        // and optimization calls.
        ff.setDisableHBond(!useHBonds);
        myMolecule fm=retrieveMolceuleFromDreiding(ff);
        if(c==null) System.err.println("c==null");
        if(fm==null) System.err.println("fm==null");
        if(c.length!=fm.a)
            System.err.println("Consystency error in calcDreiding().");
        // The fragment coordinates are overwritten in the shared cached molecule. c needs at least
        // fm.a rows of three values. A different length is only reported, not rejected.
        for(int i=0;i<fm.a;i++){
            for(int j=0;j<3;j++)
                fm.coord[i][j]=c[i][j];
        }
        int tracerid=-1;
        if(CleanArgs.cltracer!=null){
            tracerid=CleanArgs.cltracer.getNodeID();
            CleanArgs.cltracer.incDetail(11);
        }
        debugPrintout debug=CleanArgs.getDebug();
        // Opt3D.dodebug is a global flag, so its previous value is saved and restored around the
        // energy call.
        boolean Opt3D_dodebug=Opt3D.dodebug;
        Opt3D.dodebug=(debug!=null);
        if(debug!=null) debug.incLevel("Invoke Dreiding energy");
        double e=ff.getEnergy();
        if(debug!=null) debug.decLevel();
        if(debug!=null) debug.println("Energy: "+e);
        Opt3D.dodebug=Opt3D_dodebug;
        if(CleanArgs.cltracer!=null) CleanArgs.cltracer.decDetail(tracerid);
        return e;
    }

    /** calculate the Dreiding energy of a set of conformers
    of the molecule.
    @return the energies.
    @see beldetia.marvin.modelling.struc.Fragment#getDreiding
    */
    public double[] calcDreiding(double[][][] c){
        return calcDreiding(c,useHBondsInDreiding);
    }

    /** calculate the Dreiding energy of a set of conformers
    of the molecule.
    @return the energies.
    @see beldetia.marvin.modelling.struc.Fragment#getDreiding
    */
    public double[] calcDreiding(double[][][] c,boolean useHBonds){
        // Each conformer is evaluated separately through the shared force field, so results are in
        // input order.
        double[] ret=new double[c.length];
        for(int i=0;i<c.length;i++)
            ret[i]=calcDreiding(c[i],useHBonds);
        return ret;
    }

    /** get an <code>Optimization</code> object which uses a Dreiding
    force field based objective function. The object is cached for reuse.
    @see beldetia.marvin.modelling.struc.Fragment#getDreiding
    */
    public Optimization getOpt(){
        return getOpt(false,false,false);
    }

    Optimization opt=null;

    /** get an <code>Optimization</code> object which uses a Dreiding
    force field based objective function. The object is cached for reuse;
    if a new one is requested while one exists, the new one is checked
    for consistency with the old one, and the old one is kept.
    @see beldetia.marvin.modelling.struc.Fragment#getDreiding
    */
    public Optimization getOpt(boolean createNewOpt,boolean createNewDreiding,boolean createNewFragMol){
        Optimization optB=opt;
        if(createNewOpt) opt=null;
        if(opt==null){
            debugPrintout debug=CleanArgs.getDebug();
            if(debug!=null) debug.incLevel("Construct optimization");
            if(debug!=null) debug.printBC("Aquire Dreiding object");
            Opt3D.Dreiding d=getDreiding(createNewDreiding,createNewFragMol);
            if(debug!=null) debug.printBC("Aquire fragMol");
            retrieveMolceuleFromDreiding(d);
            if(debug!=null) debug.printBC("Invoke MMOptimization constructor");
            if(debug==null) Opt3D.dodebug=false;
            Opt3D.MMOptimization ff=new Opt3D.MMOptimization(d,debug);
            if(debug!=null) debug.printBC("Invoke Optimization constructor");
            opt=new Optimization(ff);
            if(debug!=null) debug.decLevel();
        }
        if(optB!=null && createNewOpt){
            Opt3D.MMOptimization MMold=(Opt3D.MMOptimization)optB.getFunct();
            Opt3D.MMOptimization MMnew=(Opt3D.MMOptimization)opt.getFunct();
            Opt3D.Dreiding dold=MMold.MM;
            Opt3D.Dreiding dnew=MMnew.MM;
            if(!U.equals(dold.getAnum(),dnew.getAnum())) throw new UnsupportedOperationException();
            if(!U.equals(dold.getBAtom1(),dnew.getBAtom1())) throw new UnsupportedOperationException();
            if(!U.equals(dold.getBAtom2(),dnew.getBAtom2())) throw new UnsupportedOperationException();
            if(!U.equals(dold.getBList(),dnew.getBList())) throw new UnsupportedOperationException();
            if(!U.equals(dold.getBOList(),dnew.getBOList())) throw new UnsupportedOperationException();
            if(!U.equals(dold.getBondOrders(),dnew.getBondOrders())) throw new UnsupportedOperationException();
            if(!U.equals(dold.getCTab(),dnew.getCTab())) throw new UnsupportedOperationException();
            // The freshly built optimization serves only as a consistency check and the old one is
            // returned. When createNewDreiding is set, the dreiding field still keeps the new
            // force field, while the returned optimization uses the old one.
            opt=optB;
        }
        return opt;
    }

    /** optimize a structure with respect to a Dreiding force field
    with a tolerance of 10^-3.
    The new conformer coordinates are returned in the same array which
    contained the coordinates before a method call.
    @see beldetia.marvin.modelling.struc.Fragment#optimizeDreiding(double[][],double)
    */
    public double optimizeDreiding(double[][] c){
        return optimizeDreiding(c,1e-3);
    }

    /** optimize a structure with respect to a Dreiding force field
    with the tolerance <code>ftol</code>.
    The new conformer coordinates are returned in the same array which
    contained the coordinates before a method call.
    @see beldetia.marvin.modelling.struc.Fragment#optimizeDreiding(double[][],double)
    */
    public double optimizeDreiding(double[][] c,double ftol){
        if(Clean3D.OPT_stopper_Optimization!=null) Clean3D.OPT_stopper_Optimization.start();
        int tracerid=-1;
        if(CleanArgs.cltracer!=null){
            tracerid=CleanArgs.cltracer.getNodeID();
            CleanArgs.cltracer.incDetail(9);
        }
        debugPrintout debug=CleanArgs.getDebug();
        if(debug!=null) debug.printBC("Aquire Optimization object");
        Optimization o=getOpt();
if(debug!=null)
        o=getOpt(false,false,false);
        if(debug!=null) debug.printBC("Aquire myMolecule object");
        Opt3D.MMOptimization mm=(Opt3D.MMOptimization)o.getFunct();
        myMolecule mol=(myMolecule)mm.MM.getMol();
        // The hydrogen bond setting is reapplied on every call because the force field is shared
        // with calcDreiding, which may have changed it.
        mm.MM.setDisableHBond(!useHBondsInDreiding);
        if(debug!=null) debug.printBC("update coordinates");
        // Unlike calcDreiding, a row count mismatch is rejected before any coordinate is written.
        if(c.length!=mol.a) throw new IndexOutOfBoundsException("Coordinates size mismatch.");
        for(int i=0;i<c.length;i++)
            for(int j=0;j<3;j++)
                mol.coord[i][j]=c[i][j];

        mm.initVar();
        if(debug!=null){
            mol.place3DApplet("Before optimization",c);
            Printouts.place3DApplet("Molecule from Dreiding",mm.MM.getTopologyMol(false));
            Printouts.place3DApplet("Molecule from Dreiding Top",mm.MM.getTopologyMol(true));
        }
        ((Opt3D.MMOptimization)(o.getFunct())).debug=debug;
        if(debug==null) Opt3D.dodebug=false;
        if(debug!=null) debug.println("Invoke optimization");
        if(debug!=null){
            final Opt3D.Dreiding fd=mm.MM;
            Pinger p=new Pinger(){
                public void ping(){
                    Printouts.place3DApplet("After step",fd.getTopologyMol(true));
                }
            };
            Pinger q=new Pinger(){
                public void ping(){
                    Printouts.place3DApplet("Funct eval",fd.getTopologyMol(true));
                }
            };
            mm.setMolUpdatePing(p);
            mm.setFunctEvalPing(q);
        }
        double e=0.0;
        o.GradOpt(Clean3D.OPT_TO_USE,ftol);
        mm.setMolUpdatePing(null);
        if(debug!=null) debug.println("Returned. Energy: "+e);
        if(debug!=null){
            mol.place3DApplet("After optimization",mol.coord);
            Printouts.place3DApplet("Molecule from Dreiding",mm.MM.getTopologyMol(false));
            Printouts.place3DApplet("Molecule from Dreiding Top",mm.MM.getTopologyMol(true));
        }
        // The optimized coordinates are copied back into the caller's array, which is how the
        // result reaches the caller.
        for(int i=0;i<c.length;i++)
            for(int j=0;j<3;j++)
                c[i][j]=mol.coord[i][j];
        if(CleanArgs.cltracer!=null) CleanArgs.cltracer.decDetail(tracerid);
        if(Clean3D.OPT_stopper_Optimization!=null) Clean3D.OPT_stopper_Optimization.stop();
        return e;
    }

    /** perform a simple Molecular Dynamics run.
    Only <code>c</code> will change, all other parts of this object
    are basically unaffected by this method. The MD-run is performed
    for 300 steps with a starting temperature of 350 and a time step of 1.
    @see beldetia.marvin.modelling.struc.Fragment#runControlledMD(double[][],int,int)
    @see beldetia.marvin.modelling.md.MolecularDynamics
    */
    public void runControlledMD(double[][] c){
        runControlledMD(c,300,350);
    }

    /** perform a simple Molecular Dynamics run.
    Only <code>c</code> will change, all other parts of this object
    are basically unaffected by this method. The MD-run is performed
    with a time step of 1.
    @see beldetia.marvin.modelling.struc.Fragment#runControlledMD(double[][])
    @see beldetia.marvin.modelling.md.MolecularDynamics
    */
    public void runControlledMD(double[][] c,int nStep,int startingTemperature){
        if(Clean3D.OPT_stopper_MD!=null) Clean3D.OPT_stopper_MD.start();
        debugPrintout debug=CleanArgs.getDebug();
        if(debug!=null) debug.incLevel("Invoke molecular dynamics");
        if(debug!=null) debug.printBC("Aquire fragMol()");
        myMolecule myMol=getFragMol();
        // The MD runs on a copy of the original molecule, so the cached fragment molecule and
        // force field are left untouched.
        Molecule mol=myMol.getOriginalMolCopy();
        ConformerEquivalenceUtils.setMolCoordinates(mol,c);
        if(debug!=null) debug.printBC("Aquire MolecularDynamics object");

        try{
            MolecularDynamics md=new MolecularDynamics(mol);
            md.setTimeStep("1");
            md.setStepNo(nStep);
            md.setDebugLevel(0,"-");
            md.setTemperature(startingTemperature);
            md.setIntegrator("stabilizedvelocityverlet");
            md.InitMD();
            mol=md.RunMD();
        }catch(MDException e){
            System.err.println("FATAL MD ERROR: "+e.getMessage());
        }
        if(debug!=null) debug.printBC("Retreive coordinates");
        c=ConformerEquivalenceUtils.getMolCoordinates(mol,c);
        if(debug!=null) debug.decLevel();
        if(Clean3D.OPT_stopper_MD!=null) Clean3D.OPT_stopper_MD.stop();
    }

    /**
    Place the substructure as an applet to the debugLog.
    */
    public void placeApplet(String btnlabel){
        getFragMol().placeApplet(btnlabel);
    }

    /**
    Place the substructure as an applet to the debugLog.
    */
    public void placeApplet(String btnlabel,String sel){
        getFragMol().placeApplet(btnlabel,sel);
    }

    myMolecule fragMol=null;

    /**
       Returns the cached <code>myMolecule</code> object which
       contains only those atoms of the base molecule which are listed in <code>atomlist</code>.
       Anchor atoms are represented as hydrogens.
    */
    public myMolecule getFragMol(){
        return getFragMol(false);
    }

    /**
       Returns the <code>myMolecule</code> object which
       contains only those atoms of the base molecule which are listed in <code>atomlist</code>.
       Anchor atoms are represented as hydrogens. If <code>constructNew</code> is set,
       the molecule is rebuilt and checked for consistency with the previous one.
    */
    public myMolecule getFragMol(boolean constructNew){
        myMolecule fragMolBackup=fragMol;
        if(constructNew) fragMol=null;
        if(fragMol==null){
            debugPrintout debug=null;
            if(debug!=null) debug.printBC("Constructing fragment molecule");
            Molecule cm=new Molecule();
            int[] selAtoms=getAtomList();
            myMolecule origmol=getBaseMol();
            int[] atomToSel=U.genInverse(selAtoms,origmol.a);
            BitSet atomIsAnchor=U.createSets(getAnchors(),origmol.a);
            for(int i=0;i<selAtoms.length;i++){
                int aid=selAtoms[i];
                // Fragment atom i is base atom selAtoms[i]. Anchor atoms become hydrogens, and no
                // base coordinates are copied.
                int anum=atomIsAnchor.get(aid)?1:origmol.anum[aid];
                MolAtom a=new MolAtom(anum);
                cm.add(a);
             }
            for(int i=0;i<origmol.bat[0].length;i++){
                int oa1=origmol.bat[0][i];
                int oa2=origmol.bat[1][i];
                int fa1=atomToSel[oa1];
                int fa2=atomToSel[oa2];
                // A bond is kept only when both ends are in the atom list and at least one end is
                // not an anchor, so anchor-anchor bonds are dropped.
                if(fa1!=-1 && fa2!=-1 && (!atomIsAnchor.get(oa1) || !atomIsAnchor.get(oa2))){
                    MolAtom a1=cm.getAtom(fa1);
                    MolAtom a2=cm.getAtom(fa2);
                    // translate the internal bond order code into the MolBond type
                    int f=1;
                    // Mapping: 3 becomes 4, 4 becomes 2, 6 becomes 3, and any other code becomes
                    // 1.
                    switch(origmol.getBondOrder(i)){
                     case 3:
                      f=4;
                      break;
                     case 4:
                      f=2;
                      break;
                     case 6:
                      f=3;
                      break;
                     default:
                      break;
                    }
                    MolBond b=new MolBond(a1,a2,f);
                    cm.add(b);
                }
            }
            SelectionMolecule sm=new SelectionMolecule();
            cm.clonecopy(sm);
            fragMol=new myMolecule(sm,debug);
            if(debug!=null){
                debug.incLevel("Molecule fragment constructed");
                fragMol.printout(debug);
                debug.decLevel();
                fragMol.placeApplet("Constructed molecule (anchors)",U.sel(getAnchors()));
            }
        }
        // Unlike getOpt, the rebuilt molecule replaces the cached one once it passes every
        // comparison. Because the topology is unchanged, the cached 1-3 sets stay valid.
        if(fragMolBackup!=null && constructNew){
            if(!U.equals(fragMol.anum,fragMolBackup.anum)){
                System.err.println("anum");
                ErrPrint.errPrint("Old anum",fragMolBackup.anum);
                ErrPrint.errPrint("New anum",fragMol.anum);
                throw new UnsupportedOperationException();
            }
            if(!U.equals(fragMol.bat,fragMolBackup.bat)){
                System.err.println("bat");
                throw new UnsupportedOperationException();
            }
            if(!U.equals(fragMol.bdesc,fragMolBackup.bdesc)){
                System.err.println("bdesc");
                throw new UnsupportedOperationException();
            }
            if(!U.equals(fragMol.atomFlag,fragMolBackup.atomFlag)){
                System.err.println("atomFlag");
                throw new UnsupportedOperationException();
            }
            if(!U.equals(fragMol.ctab,fragMolBackup.ctab)){
                System.err.println("ctab");
                throw new UnsupportedOperationException();
            }
            if(!U.equals(fragMol.getBAtom1(),fragMolBackup.getBAtom1())){
                System.err.println("getBatom1");
                throw new UnsupportedOperationException();
            }
            if(!U.equals(fragMol.getBAtom2(),fragMolBackup.getBAtom2())){
                System.err.println("getBatom2");
                throw new UnsupportedOperationException();
            }
            if(!U.equals(fragMol.getAtomNumbers(),fragMolBackup.getAtomNumbers())){
                System.err.println("getAtomNumbers");
                throw new UnsupportedOperationException();
            }
            if(!U.equals(fragMol.getBList(),fragMolBackup.getBList())){
                System.err.println("getBlist");
                throw new UnsupportedOperationException();
            }
            if(!U.equals(fragMol.getBOlist(),fragMolBackup.getBOlist())){
                System.err.println("getBOlist");
                throw new UnsupportedOperationException();
            }
            if(!U.equals(fragMol.getBondOrders(),fragMolBackup.getBondOrders())){
                System.err.println("getBOlist");
                throw new UnsupportedOperationException();
            }
            if(!U.equals(fragMol.getCtab(),fragMolBackup.getCtab())){
                System.err.println("getCtab");
                throw new UnsupportedOperationException();
            }
        }
        return fragMol;
    }

    Substructure3DSearch subs=null;

    public static final int STERIC_FLAG_PROXIMITY_SOFT=  1;
    public static final int STERIC_FLAG_PROXIMITY_HARD=  2;
    public static final int STERIC_FLAG_BONDLENGTH_SOFT= 4;
    public static final int STERIC_FLAG_BONDLENGTH_HARD= 8;

    public static final int STERIC_FLAG_FLAWED=         16;

    /**
     * Flags combine as bits. Soft errors are 1|4=5 and hard errors are 2|8=10.
     */
    public static final int STERIC_FLAG_SOFTERROR= STERIC_FLAG_PROXIMITY_SOFT | STERIC_FLAG_BONDLENGTH_SOFT;
    public static final int STERIC_FLAG_HARDERROR= STERIC_FLAG_PROXIMITY_HARD | STERIC_FLAG_BONDLENGTH_HARD;

    public void setUseHBondsInDreiding(boolean useHBondsInDreiding){
        this.useHBondsInDreiding=useHBondsInDreiding;
    }

    public boolean isEquivalent(double[][] c1,double[][] c2){
        // The search is built once with tolerance 0.1 on copies of the fragment molecule, and only
        // the coordinates change between calls.
        if(subs==null){
            subs=new Substructure3DSearch();
            subs.setMolecules(getFragMol().getOriginalMolCopy(),getFragMol().getOriginalMolCopy());
            subs.setIgnoreGeometryMatching(false,0.1);
            subs.setIgnoreExactMatching(false);
        }
        subs.setQueryCoordinates(c1);
        subs.setTargetCoordinates(c2);
        return subs.findFirst();
    }

    public boolean isEquivalent(double[][] c1,double[][] c2,double tolerance){
        // A new search is built on every call, because the tolerance may differ from call to call.
        Substructure3DSearch subs=new Substructure3DSearch();
        subs.setMolecules(getFragMol().getOriginalMolCopy(),getFragMol().getOriginalMolCopy());
        subs.setIgnoreGeometryMatching(false,tolerance);
        subs.setIgnoreExactMatching(false);
        subs.setQueryCoordinates(c1);
        subs.setTargetCoordinates(c2);
        return subs.findFirst();
    }

    /**
    Removes from set1 each conformer which is equivalent to a conformer of set2
    or to a lower-energy (or, without energies, earlier) conformer of set1.
    If de is greater than 0.0 the value of de will be used as maximum energy
    difference, e.g. conformers will be compared only within the energy range +/- de.
    */
    public void removeDuplicates(Multiconformer set1, Multiconformer set2, double de, double minrmsd){
        if(Clean3D.OPT_stopper_equivalences!=null) Clean3D.OPT_stopper_equivalences.start();
        debugPrintout debug=CleanArgs.getDebug();
        if(debug!=null) debug.incLevel("removeDuplicates");
        // An empty set is treated like a missing one. With no set1 there is nothing to filter, so
        // the method returns at once.
        if(set1==null || set1.getConfCount()==0){
            if(debug!=null) debug.println("Set set1 to null. "+(set1==null?"Set1==null":"set1.getConfCount="+set1.getConfCount()));
            set1=null;
        }
        if(set2==null || set2.getConfCount()==0){
            if(debug!=null) debug.println("Set set2 to null. "+(set2==null?"Set2==null":"set2.getConfCount="+set2.getConfCount()));
            set2=null;
        }
        if(set1==null){
            // nothing to filter
            if(debug!=null) debug.decLevel();
            if(Clean3D.OPT_stopper_equivalences!=null) Clean3D.OPT_stopper_equivalences.stop();
            return;
        }
        if(debug!=null){
            debug.println("Set1 conformer count = "+set1.getConfCount());
            if(set2==null) debug.println("Set2 not given.");
            else debug.println("Set2 conformer count = "+set2.getConfCount());
            debug.println("Energy tolerance: "+de);
            debug.println("Min RMSD: "+minrmsd);
        }
        double[] e1=null;
        double[] e2=null;
        if(de>0.0){
            e1=set1.getEnergies();
            if(e1==null) System.err.println("WARNING: Energies not given for set1!");
            if(set2!=null){
                e2=set2.getEnergies();
                if(e2==null) System.err.println("WARNING: Energies not given for set2!");
            }
        }
        BitSet dropped=new BitSet(set1.getConfCount());
        for(int i=0;i<set1.getConfCount();i++){
            if(debug!=null) debug.printBC("Checking "+i+" in set1"+(e1==null?"":" E="+e1[i]));
            if(set2!=null){
                if(debug!=null) debug.printB("Against items in set2");
                for(int j=0;j<set2.getConfCount();j++){
                    // Written as a negated comparison, so a NaN energy difference also skips the
                    // pair. Energies are compared only when both sets provide them.
                    if(e1!=null && e2!=null && !(Math.abs(e2[j]-e1[i])<=de)) continue;
                    if(debug!=null) debug.println("Checking "+j+" in set2"+(e2==null?"":" E="+e2[j]));
                    boolean same=isEquivalent(set1.getCoordinates(i),set2.getCoordinates(j),minrmsd);
                    if(same){
                        if(debug!=null) debug.printB("SAME!");
                        dropped.set(i);
                        break;
                    }
                }
            }
            if(!dropped.get(i)){
                if(debug!=null) debug.printB("Against items in set1");
                for(int j=0;j<set1.getConfCount();j++){
                    if(i==j) continue;
                    // Dropped conformers no longer remove others, so every group of mutually
                    // equivalent conformers keeps at least one member.
                    if(dropped.get(j)) continue;
                    if(e1!=null && (de>0.0) && Math.abs(e1[j]-e1[i])>de) continue;
                    // When energies exist, i is tested only against conformers of equal or lower
                    // energy. Of two equivalent conformers with equal energy, the first one
                    // checked is dropped. The second is then kept, because the first is already
                    // marked dropped.
                    if(e1!=null && (e1[j]>e1[i])) continue;
                    // Without energies, earlier conformers win. Energies are read only when de>0,
                    // so with de<=0 this index order always applies.
                    if(e1==null && (j>=i)) continue;
                    if(debug!=null) debug.println("Checking "+j+" in set1"+(e1==null?"":" E="+e1[j]));
                    boolean same=isEquivalent(set1.getCoordinates(i),set1.getCoordinates(j),minrmsd);
                    if(same){
                        if(debug!=null) debug.printB("SAME!");
                        dropped.set(i);
                        break;
                    }
                }
            }
        }
        int confct=0;
        for(int i=0;i<set1.getConfCount();i++)
            if(!dropped.get(i))
                confct++;
        // An empty result is stored as null coordinates. Otherwise the kept conformers stay in
        // their original order. For example, five conformers with 1 and 3 dropped give the
        // permutation [0,2,4].
        if(confct==0)
            set1.setCoordinates((double[][][])null);
        else{
            int[] newp=new int[confct];
            confct=0;
            for(int i=0;i<set1.getConfCount();i++)
                if(!dropped.get(i))
                    newp[confct++]=i;
            set1.applyConfPerm(newp);
        }
        if(debug!=null){
            debug.printBC("removeDuplicates done");
            debug.println("Set1 conformer count = "+set1.getConfCount());
            if(set2==null) debug.println("Set2 not given.");
            else debug.println("Set2 conformer count = "+set2.getConfCount());
            debug.decLevel();
        }
        if(Clean3D.OPT_stopper_equivalences!=null) Clean3D.OPT_stopper_equivalences.stop();
    }

/** Check the steric tolerability of a conformer.
        <p>
	If <code>optimizeOnSoftOnly</code> is set and only soft errors are found, the
	conformer is optimized once and checked again. Bond length errors found at atoms
	with more than six neighbours after this optimization trigger the reflection of the
	adjacent rings; the acceptable variants are added to <code>additional</code>.
        <p>
        Returns the sum of flags from the following levels:

        <table border>
        <tr><td><b>Level</b></td><td><b>description</b></td></tr>
        <tr><td>1</td><td>proximity of non-bonded atoms - closer than 1.05/1.8/2.0 &Aring; whether H-H/H-X/X-X atoms,
                         lower limits for 1-3 positions.</td></tr>
        <tr><td>2</td><td>proximity of non-bonded atoms closer than 0.2 &Aring;.</td></tr>
        <tr><td>4</td><td>bond lengths differ from desired ones more than +35%/-20%.</td></tr>
        <tr><td>8</td><td>bond lengths differ from desired ones more than +400%/-75%, or are shorter than 0.25 &Aring;.</td></tr>
        <tr><td>16</td><td>an atom-atom distance is not a finite number; no other flag is returned.</td></tr>
        </table>
    */
    public int checkSteric(double[][] c,Vector additional,double optLimit,boolean optimizeOnSoftOnly,debugPrintout debug,String comment){
        if(debug!=null) debug.printB("Steric check");
        int ret=0;
        myMolecule mol=getFragMol();
        IntVector selSoft=null;
        IntVector selHard=null;
        boolean firstround=true;
        boolean newround=true;
        BitSet []atom13=getAtom13position();
        BitSet []atom13InRing4=getAtom13positionInRing4();
        BitSet []atom13InRing5=getAtom13positionInRing5();
        BitSet ferroceneHack=null;
        // Each round recomputes the flags from scratch, so the value returned always describes the
        // geometry of the last round. If optimization ran, that is the optimized geometry now held
        // in c.
        while(newround){
            newround=false;
            if(selHard!=null) selHard.clear();
            if(selSoft!=null) selSoft.clear();
            ret=0;
            for(int a1=0;a1<mol.a;a1++){
                // Atoms with more than six neighbours are candidates for the ring reflection
                // applied after the loop.
                boolean a1FCCand=mol.ctab[a1].length>6;
                for(int a2=a1+1;a2<mol.a;a2++){
                    boolean a2FCCand=mol.ctab[a2].length>6;
                    boolean bonded=(mol.bonds[a1][a2]!=-1);
                    int s1hard=-1;
                    int s2hard=-1;
                    int s1soft=-1;
                    int s2soft=-1;
                    double dsq=V.dot(V.minus(c[a1],c[a2]));
                    double d=Math.sqrt(dsq);
                    // An infinite or NaN distance returns at once with only the flawed flag,
                    // dropping any flags already collected and skipping the optimization retry.
                    if(Double.isInfinite(d) || Double.isNaN(d)){
                        if(debug!=null) debug.println("Atom-Atom distance = NaN");
                        return STERIC_FLAG_FLAWED;
                    }
                    if(!bonded){
                        if(d<0.2){
                            ret|=STERIC_FLAG_PROXIMITY_HARD;
                            s1hard=a1;
                            s2hard=a2;
                            if(debug!=null) debug.println("Hard px: ("+a1+"-"+a2+") d="+d+" < 0.2");
                        }
                        // Each rule lowers the limit only if it is currently higher, so the
                        // smallest applicable limit wins. An H-H pair stays at 1.05 even when it
                        // is also 1-3, an H on a 1-3 pair gets 1.35, and a heavy-atom 1-3 pair in
                        // a 4- or 5-ring gets 1.5.
                        double mlimit=2;
                        if(mol.anum[a1]==1 && mol.anum[a2]==1) mlimit=1.05; 
                        if(mlimit>1.8 && (mol.anum[a1]==1 || mol.anum[a2]==1)) mlimit=1.8; 
                        if(mlimit>1.8 && atom13[a1].get(a2)) mlimit=1.8; 
                        if(mlimit>1.5 && atom13InRing4[a1].get(a2)) mlimit=1.5; 
                        if(mlimit>1.5 && atom13InRing5[a1].get(a2)) mlimit=1.5; 
                        if(mlimit>1.35 && atom13[a1].get(a2) && (mol.anum[a1]==1 || mol.anum[a2]==1)) mlimit=1.35;
                        if(d<mlimit){
                            ret|=STERIC_FLAG_PROXIMITY_SOFT;
                            s1soft=a1;
                            s2soft=a2;
                            if(debug!=null) debug.println("Soft px: ("+a1+"-"+a2+") d="+d+" < "+mlimit);
                        }
                    }else{ // bonded
                        boolean blenerr=false;
                        double deslen=mol.getBlen(a1,a2);
                        // Relative error against the desired length. With deslen 1.5, soft means d
                        // above 2.025 or below 1.2, and hard means d above 7.5 or below 0.375.
                        // Within these rules a hard bond length error is also soft.
                        double deserr=(d-deslen)/deslen;
                        if(deserr>4 || deserr<-0.75 || d<0.25){
                            ret|=STERIC_FLAG_BONDLENGTH_HARD;
                            s1hard=a1;
                            s2hard=a2;
                            blenerr=true;
                            if(debug!=null) debug.println("Hard bl: ("+a1+"-"+a2+") d="+d+" des="+deslen+" deserr="+deserr);
                        }
                        if(deserr>0.35 || deserr<-0.2){
                            ret|=STERIC_FLAG_BONDLENGTH_SOFT;
                            s1soft=a1;
                            s2soft=a2;
                            if(debug!=null){
                                double drlen=getDreiding().getDesiredBondLength(a1,a2);
                                debug.println("Soft bl: ("+a1+"-"+a2+") d="+d+" des="+deslen+" deserr="+deserr+" drlen="+drlen);
                            }
                            blenerr=true;
                        }
                        // Ring candidates are gathered only in the round after optimization, and
                        // only when additional is non-null. The nested checkSteric calls below
                        // pass null, so reflected variants never trigger further reflections.
                        if(!firstround && additional!=null){
                            if(blenerr && a1FCCand){
                                if(ferroceneHack==null) ferroceneHack=new BitSet();
                                ferroceneHack.set(a1);
                            }
                            if(blenerr && a2FCCand){
                                if(ferroceneHack==null) ferroceneHack=new BitSet();
                                ferroceneHack.set(a2);
                            }
                        }
                    }
                    // Atom selections for display are collected only in debug mode.
                    if(debug!=null){
                        if(s1soft!=-1){
                            if(selSoft==null) selSoft=new IntVector(mol.a);
                            selSoft.add(s1soft);
                            if(s2soft!=-1)
                                selSoft.add(s2soft);
                        }
                        if(s1hard!=-1){
                            if(selHard==null) selHard=new IntVector(mol.a);
                            selHard.add(s1hard);
                            if(s2hard!=-1)
                                selHard.add(s2hard);
                        }
                    }
                }
            }
            if(debug!=null){
                String btn=null;
                if(firstround){
                    debug.Tstart();
                    debug.Trow();
                    debug.TprintBC("Structure");
                    debug.TprintBC("Soft errors");
                    debug.TprintBC("Hard errors");
                    if(comment!=null) debug.Tprint("");
                    btn="Structure";
                }else{
                    btn="After opt";
                }
                debug.Trow();
                debug.print("<TD>");
                if(ret==0){
                    mol.place3DApplet(btn,c);
                }else{
                    mol.place3DApplets(btn+" (softs/hards)",new double[][][]{c,c},new String[]{U.sel(selSoft==null?null:selSoft.get()),(selHard==null?null:U.sel(selHard.get()))});
                }
                debug.print("</TD>");
                String s="";
                s+=((ret&STERIC_FLAG_BONDLENGTH_SOFT)!=0?"BLEN ":"");
                s+=((ret&STERIC_FLAG_PROXIMITY_SOFT)!=0?"PROXIMITY":"-");
                debug.Tprint(s);
                s="";
                s+=((ret&STERIC_FLAG_BONDLENGTH_HARD)!=0?"BLEN ":"");
                s+=((ret&STERIC_FLAG_PROXIMITY_HARD)!=0?"PROXIMITY":"-");
                debug.Tprint(s);
                if(comment!=null) debug.Tprint(comment);
            }
            if(firstround && optimizeOnSoftOnly){
                // Optimizes only when at least one soft bit is set and no other bit is. Any hard
                // error, or a clean result, ends the loop after one round. The optimization writes
                // into c, so the caller's conformer is changed in place.
                if((ret & STERIC_FLAG_SOFTERROR) !=0 && (ret & ~STERIC_FLAG_SOFTERROR)==0){
                    firstround=false;
                    newround=true;
                    if(debug!=null) debug.print("<TD>");
                    optimizeDreiding(c,optLimit);
                    if(debug!=null) debug.print("</TD>");
                }
            }
        }
        if(debug!=null) debug.Tstop();
        if(ferroceneHack!=null){
            if(debug!=null) debug.incLevel("Do ferrocene hack");
            int[] centers=U.collectSets(ferroceneHack);
            BitSet rings=new BitSet();
            if(debug!=null){
                debug.println("Centers:");
                debug.printVector(centers);
            }
            int[][] ctab=getFragMol().ctab;
            int[][] SSSR=getFragMol().SSSR;
            for(int i=0;i<centers.length;i++)
                for(int j=0;j<ctab[centers[i]].length;j++){
                    int a=ctab[centers[i]][j];
                    for(int k=0;k<SSSR.length;k++){
                        // Only rings of more than three atoms that contain a neighbour of a centre
                        // are reflected.
                        if(SSSR[k].length>3 && U.contains(SSSR[k],a))
                            rings.set(k);
                    }
                }
            int[] ringv=U.collectSets(rings);
            if(debug!=null){
                debug.println("Ringv:");
                debug.printVector(ringv);
            }
            Vector v=new Vector();
            for(int i=0;i<ringv.length;i++){
                double[] rc=new double[3];
                int[] ring=SSSR[ringv[i]];
                for(int j=0;j<ring.length;j++){
                    rc=V.plus(rc,c[ring[j]]);
                }
                rc=V.dot(1/(double)ring.length,rc);
                // hc is half the ring size, rounded up. For a ring of 5 or 6 atoms it is 3, and
                // each start index j gives one variant.
                int hc=(ring.length+1)/2;
                double[] ofs;
                for(int j=0;j<ring.length;j++){
                    double[][] hf=U.clone(c);
                    // Every source position is captured before any atom is moved, so atoms moved
                    // earlier in this loop do not feed later reflections. ghost[k] holds the
                    // position of ring[j+hc-1-k], the block taken in reverse order.
                    double[][] ghost=new double[hc][];
                    for(int k=0;k<hc;k++){
                        int aindex=ring[(j+k) % ring.length];
                        int bindex=ring[(j+hc-k-1) % ring.length];
                        ghost[k]=hf[bindex];
                        ghost[hc-k-1]=hf[aindex];
                    }
                    // Each block atom is placed at rc+2*(rc-ghost[k]), that is 3*rc-2*ghost[k].
                    // For a 5-ring and j=0, ring[0] goes to the image of ring[2], ring[1] to its
                    // own image, and ring[2] to the image of ring[0].
                    for(int k=0;k<hc;k++){
                        int aindex=ring[(j+k) % ring.length];
                        ofs=V.minus(rc,ghost[k]);
                        ofs=V.dot(2,ofs);
                        hf[aindex]=V.plus(rc,ofs);
                    }
                    if(debug!=null) getFragMol().place3DApplet("Ring "+ringv[i]+" v"+j,hf);
                    // Two candidates come from each reflection. hf2 is only optimized, while hf
                    // gets 100 MD steps at 300 and is then optimized. Each candidate is kept only
                    // if it passes a full steric check with no flags.
                    double[][] hf2=U.clone(hf);
                    optimizeDreiding(hf2,1.0e-2);
                    if(debug!=null) getFragMol().place3DApplet("OPT0",hf2);
                    runControlledMD(hf,100,300);
                    if(debug!=null) getFragMol().place3DApplet("MD",hf);
                    optimizeDreiding(hf,1.0e-2);
                    if(debug!=null) getFragMol().place3DApplet("OPT",hf);
                    int err=checkSteric(hf,null,1.0e-2,true,debug,"comment?");
                    if(err==0){
                        additional.add(hf);
                    }
                    err=checkSteric(hf2,null,1.0e-2,true,debug,"comment?");
                    if(err==0){
                        additional.add(hf2);
                    }
                }
            }
            if(debug!=null) debug.decLevel();
        }
        return ret;
    }
}
