package beldetia.calculations;

import beldetia.marvin.util.GeomCalc;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;
import beldetia.util.DDistanceMatrix;

/**
 * 
 * This class contains methods related to the geometric layout
 * of molecules. These operate in 3 dimensions, but can be applied to
 * lower dimensionality, provided that all atomic coordinates are
 * within Euclidian space (e.g. x,y,0.0).
 * 
 */
public class Geometry {
  private Molecule mol=null;
  private boolean lecc=false;
  private double conformerEnergy=Double.NEGATIVE_INFINITY;
  private int inputMolDim;
  private DDistanceMatrix dtab;
  private String optlimit="1";
  private MProgressMonitor progressMonitor = null;

/**
 * Sets the molecule which is used for 3D structure based
 * calculations, e.g. for finding the lowest energy conformer.
 */
  public void setMolecule(Molecule mol){
    // Read before setDim(3) below, so getInputMolDim reports the dimension as passed in.
    inputMolDim = mol.getDim();
    // The caller's molecule is cloned, so the dimension change and added hydrogens below never
    // touch the caller's object.
    this.mol=mol.cloneMolecule();
    this.mol.setDim(3);
    this.mol.hydrogenize(true);
    // Any cached distances belong to the previous molecule; clearing forces a rebuild on next use.
    dtab=null;
  }


  /**
   * 
   * @param pmon allows to specify an object implementing the MProgressMonitor interface to
   * monitor this potentially long running task. Typically a JFrame containing a JProgressBar, 
   * such as the one found at: <blockquote><font face="Courier New Baltic" size=2><pre>
   * 
   * public class CalculationDialog extends JFrame implements MProgressMonitor {
   * 
   * private JPanel panel;
   * private JProgressBar progressBar;
   * private boolean aborted=false;
   * 
   * public CalculationDialog(){
   * this.setTitle("Calculating ...");
   * panel= new JPanel();
   * panel.setLayout(new BoxLayout(panel,BoxLayout.Y_AXIS));
   * this.getContentPane().add(panel);
   * JLabel label = new JLabel("Performing calculation<br>Please whait ...");
   * label.setAlignmentX(0);
   * panel.add(label);
   * progressBar = new JProgressBar();
   * progressBar.setAlignmentX(0);
   * progressBar.repaint();
   * panel.add(progressBar);
   * JButton btn = new JButton("Stop");
   * btn.addActionListener(new ActionListener(){
   * public void actionPerformed(ActionEvent ae){
   * aborted=true;
   * }
   * });
   * btn.setAlignmentX(0);
   * panel.add(btn);
   * this.pack();
   * }
   * 
   * public void setProgressListener(ProgressListener pl){
   * 
   * }
   * 
   * public void showIndefiniteProgress(){
   * progressBar.setIndeterminate(true);
   * this.setVisible(true);
   * this.repaint();
   * }
   * 
   * public void updateProgress(int p){
   * progressBar.setValue(p);
   * }
   * 
   * public void showDefiniteProgress(int max) {
   * progressBar.setIndeterminate(false);
   * progressBar.setMaximum(max);
   * this.setVisible(true);
   * this.repaint();
   * }
   * 
   * public void hideDialog() {
   * this.setVisible(false);
   * }
   * 
   * public boolean checkAboarded() {
   * return aborted;
   * }
   * 
   * }
   * 
   * </pre></font></blockquote> In a non-attended calculation null should be passed.
   */
  public void setProgressMonitor(MProgressMonitor pmon){
    progressMonitor=pmon;
  }

/**
 * Returns the working molecule if it is three-dimensional, otherwise null.
 */
  public Molecule get3DMolecule(){
    return mol.getDim()==3?mol:null;
  }

/**
 * Returns the input molecule's original dimension.
 */
  public int getInputMolDim(){
    return inputMolDim;
  }

/**
 * To be called before calculateLowestEnergyConformer.
 * @param opt optimization limit
 */
  public void setOptimization(int opt){
    optlimit=Integer.toString(opt);
  }

/**
 * Generates the lowest-energy conformer of the input molecule.
 */
  public boolean calculateLowestEnergyConformer(){
    // optlimit is built into the clean option string here, so setOptimization only takes effect if
    // called before this.
    mol.clean(3,"c3S{fine}L{"+optlimit+"}E",progressMonitor);
    String energyStr=mol.getProperty("Energy");
    // An aborted or failed run drops the working molecule, so later calls that read mol need a new
    // setMolecule first.
    if ((energyStr.equals("CLEAN3D_ABORTED"))){
      // NaN marks an aborted run and positive infinity a failed one. The initial negative infinity
      // means no energy has been calculated yet.
      conformerEnergy=Double.NaN;
      mol=null;
      return false;
    }
    if ((energyStr.equals("CLEAN3D_FAILED"))){
      conformerEnergy=Double.POSITIVE_INFINITY;
      mol=null;
      return false;
    }
    // Any other Energy value must parse as a number, otherwise this throws NumberFormatException.
    conformerEnergy=Double.parseDouble(energyStr);
    // Only a successful run enables getLowestEnergyConformer.
    lecc=true;
    return true;
  }

/**
 * To be called after calculateLowestEnergyConformer.
 * @return The lowest-energy conformer of the input molecule
 * if energy minimization is executed, otherwise null.
 */
  public Molecule getLowestEnergyConformer(){
    return lecc?mol:null;
  }

/**
 * Calculates the energy of the present conformation
 * according to the DREIDING force field.
 */
  public void calculateDreidingEnergy(){
    // Unlike the conformer search, this run is given no progress monitor and keeps mol even when
    // it aborts or fails.
    mol.clean(3,"c2L{"+optlimit+"}E");
    String energyStr=mol.getProperty("Energy");
    if ((energyStr.equals("CLEAN3D_ABORTED"))){
      conformerEnergy=Double.NaN;
    } else {
      if ((energyStr.equals("CLEAN3D_FAILED"))){
        conformerEnergy=Double.POSITIVE_INFINITY;
      } else {
        conformerEnergy=Double.parseDouble(energyStr);
      }
    }
  }

/**
 * To be called after calculateDreidingEnergy.
 * @return The last calculated conformer energy.
 */
  public double dreidingEnergy(){
    return conformerEnergy;
  }

  // Fills the lower triangle of the distance matrix from atom locations.
  private void initializeDistanceMatrix(){
    int n = mol.getAtomCount();
    dtab = new DDistanceMatrix(n);
    for (int i =0; i<n; i++){
      // Only pairs with j < i are stored, n*(n-1)/2 of them, e.g. 45 distances for 10 atoms.
      for (int j =0; j<i; j++){
        dtab.setDistance(i,j,mol.getAtom(i).getLocation().distance(mol.getAtom(j).getLocation()));
      }
    }
  }

/**
 * Calculates interatomic distance.
 * Related atoms do not need to be directly bonded.
 * @param atom1 index of the first atom
 * @param atom2 index of the second atom
 * @return distance
 */
  public double distance(int atom1,int atom2){
    // Without a cached matrix the distance is computed from coordinates on each call. Once the
    // matrix is built, the cached value is returned.
    if (dtab==null){
      double[] a1={mol.getAtom(atom1).getX(),mol.getAtom(atom1).getY(),mol.getAtom(atom1).getZ()};
      double[] a2={mol.getAtom(atom2).getX(),mol.getAtom(atom2).getY(),mol.getAtom(atom2).getZ()};
      return GeomCalc.distance(a1,a2);
    }
    return dtab.getDistance(atom1,atom2);
  }

/**
 * Calculates angle based on valence geometry.
 * @param atom1 index of the first atom
 * @param atom2 index of the second atom
 * @param atom3 index of the third atom
 * @return angle
 */
  public double angle(int atom1, int atom2, int atom3){
    double[] a1={mol.getAtom(atom1).getX(),mol.getAtom(atom1).getY(),mol.getAtom(atom1).getZ()};
    double[] a2={mol.getAtom(atom2).getX(),mol.getAtom(atom2).getY(),mol.getAtom(atom2).getZ()};
    double[] a3={mol.getAtom(atom3).getX(),mol.getAtom(atom3).getY(),mol.getAtom(atom3).getZ()};
    return GeomCalc.angle(a1,a2,a3);
  }

/**
 * Calculates dihedral between two planes defined by 3 atoms each.
 * @param atom1 index of atom in first plane
 * @param atom2 index of atom common in these planes
 * @param atom3 index of atom common in these planes
 * @param atom4 index of atom in second plane
 * @return dihedral
 */
  public double dihedral(int atom1, int atom2, int atom3, int atom4){
    double[] a1={mol.getAtom(atom1).getX(),mol.getAtom(atom1).getY(),mol.getAtom(atom1).getZ()};
    double[] a2={mol.getAtom(atom2).getX(),mol.getAtom(atom2).getY(),mol.getAtom(atom2).getZ()};
    double[] a3={mol.getAtom(atom3).getX(),mol.getAtom(atom3).getY(),mol.getAtom(atom3).getZ()};
    double[] a4={mol.getAtom(atom4).getX(),mol.getAtom(atom4).getY(),mol.getAtom(atom4).getZ()};
    return GeomCalc.dihedral(a1,a2,a3,a4);
  }

  /**
   * Returns the longest atom-atom distance in the molecule.
   */
  public double longestAtomDistance(){
    if (dtab==null) initializeDistanceMatrix();
    return dtab.getMaxDistance();
  }

  /**
   * Returns the steric hindrance experienced by an atom based on 3D structure.
   */
  public double stericHindrance(int a){
    if (dtab==null) initializeDistanceMatrix();
    double h=0.0;
    // Each radius is scaled by carbon's (atomic number 6), so a carbon neighbour has r = 1.
    double crad=PeriodicSystem.getCovalentRadius(6);
    for (int i =0; i<dtab.length();i++){
      // Coincident atoms are skipped to avoid dividing by zero.
      if ((i!=a)&&(dtab.getDistance(a,i)!=0.0)){
        double r=PeriodicSystem.getCovalentRadius(mol.getAtom(i).getAtno())/crad;
        // Each term is (r/d)^3. For example, a carbon 2.0 away adds 1/8 = 0.125.
        h+=(r*r*r)/(dtab.getDistance(a,i)*dtab.getDistance(a,i)*dtab.getDistance(a,i));
      }
    }
    return h;
  }

}
