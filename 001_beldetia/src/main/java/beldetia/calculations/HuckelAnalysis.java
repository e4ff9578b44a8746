package beldetia.calculations;

import beldetia.struc.Molecule;

public class HuckelAnalysis extends HMO {

  private double eigVal[] = null;
  private double eigVec[][] = null;
  private double piChargeDens[] = null;
  private double totalChargeDens[] = null;
  private double efilLocEnergy[] = null;
  private double nfilLocEnergy[] = null;
  private int eOrder[] = null; //not the real index
  private int nOrder[] = null; //but the order by energy
  /**
   * Atom indices in sorted sequence. Both the electrophilic and nucleophilic runs reallocate and
   * overwrite this array.
   */
  private int Order[] = null;
  private double bondOrder[][] = null;
  private int mapping[] = null;
  private double fv[] = null;

  private boolean araCh[] = null;
  private boolean araH[] = null;
  private Charge chg;
  private int homo = 0;
  private double piE = Double.NaN;
  int MOLATOMS;
  /**
   * Marks an atom temporarily removed from chg.sAtoms.
   */
  private final int UNKNOWN=-1;
  /**
   * When true, only aromatic atoms receive ranks and energies.
   */
  private boolean onlyArACH = true;
  boolean aromaticFlag = false;

  boolean resultFlag;
  boolean hValenceError;

  public HuckelAnalysis() {

  }

  public HuckelAnalysis(Molecule m) {
    mol = m;
    hValenceError = false;
    init();
  }

  public void setMolecule(Molecule m) {
    mol = m;
    hValenceError = false;
    init();
  }

  //public functions


  public boolean isResultAvailable(){
    return resultFlag;
  }

  private void setResultFlag(boolean result){
    // A critical error in chg forces false, whatever the caller passes.
    if (chg.criticalError){
      resultFlag = false;
    } else{
      resultFlag = result;
    }
  }

  public boolean getCriticalErrorFlag(){
    return chg.criticalError;
  }

  //basic init and check function
  private void init() {
    // Every array is sized from this count, so a new molecule must go through init before any calc
    // call.
    MOLATOMS = mol.getAtomCount();
    araCh = new boolean[MOLATOMS];
    araH = new boolean[MOLATOMS];
    chg = new Charge();
    chg.setMolecule(mol);
    chg.initHMOCalc();

    // Results are reset so the getters never return values from the previous molecule.
    eigVal = null;
    eigVec = null;
    piChargeDens = null;
    totalChargeDens = null;
    efilLocEnergy = null;
    nfilLocEnergy = null;
    eOrder = null;
    nOrder = null;
    Order = null;
    bondOrder = null;
    piE = Double.NaN;
    aromaticFlag = false;

    setCHArA();
  }

  /**
    set reactivity order
  */
  private void setElectrophilicOrder() {
    // if CriticalErrorFlag is set to true
    if ( chg.criticalError ) {
	return;
    }


    /** ordering by energy using the Order array */
    //initially index is equal to the number in the Order array
    for (int i = 0; i < MOLATOMS; i++) {
      Order[i] = i;
    }

    // i and j are atom indices, not positions. changeOrder(i, j) pulls j in front of i, so a lower
    // or equal energy ranks earlier. Comparisons with NaN are false, so NaN entries are never
    // moved by the energy test.
    for (int i = 0; i < MOLATOMS; i++) {
      for (int j = (i + 1); j < MOLATOMS; j++) {
        if (onlyArACH) {

          /* Here are the sorting rules before the order of CHs
           * only arCH in the list, and have lower priority than
           * any arA atom!
           */
          if (!araCh [i] && araCh [j]) {
            // These two tests put aromatic atoms ahead of all non-aromatic ones.
            changeOrder(i, j, Order);
          }
          if (araCh [i] && !araCh [j]) {
            changeOrder(j, i, Order);
          }


          if (araCh [i] && araCh [j] && (efilLocEnergy [j] <= efilLocEnergy [i])) {
            changeOrder(i, j, Order);
          }

        } else {

          /*
           * These sorting rules are used to get the order of CH and A atoms together
           */
          if (efilLocEnergy [j] <= efilLocEnergy [i]) {
            changeOrder(i, j, Order);
          } else if (Double.isNaN(efilLocEnergy [i]) && !Double.isNaN(efilLocEnergy [j])) {
            changeOrder(i, j, Order);
          } else if (!Double.isNaN(efilLocEnergy [i]) && Double.isNaN(efilLocEnergy [j])) {
            changeOrder(j, i, Order);
          }
        }
      }
    }


    if (onlyArACH) {
      for (int i = 0; i < MOLATOMS; i++) {
        int ind = Order[i];
        //if there is an order
        if (!Double.isNaN(efilLocEnergy[ind])) {
          //if the order is CH then set in the order array
          if (araCh[ind]) {
            // eOrder holds the zero-based position in Order, not a dense rank. Atoms with NaN
            // still take up positions, so the numbers can have gaps.
            eOrder[ind] = i;
            //if it is A the the order is -1
          } else {
            eOrder[ind] = -1;
          }
        } else {
          eOrder[ind] = -1;
        }
      }
      //non-CH atoms get NaN values
      for (int i = 0; i < MOLATOMS; i++) {
        // Energies of non-aromatic atoms are blanked after ranking, so the returned array and the
        // order agree.
        if (!araCh[i]) {
          efilLocEnergy[i] = Double.NaN;
        }
      }
    } else {
      for (int i = 0; i < MOLATOMS; i++) {
        int ind = Order[i];
        //if there is an order
        if (!Double.isNaN(efilLocEnergy[ind])) {
          eOrder[ind] = i;
        } else {
          eOrder[ind] = -1;
        }
      }
    }

  }


  /*
   *searching aromatic atoms of input molecule and setting C-H and
   * cH and H atoms as well
   */

  private void setCHArA() {
    int nb;
    // araCh marks every atom that chg.isArA accepts. araH additionally needs a neighbour with
    // symbol H in cHtab. aromaticFlag becomes the result flag of the localization energy
    // calculations.
    for (int atom = 0; atom < MOLATOMS; atom++) {
      araCh[atom] = false;
      araH[atom] = false;
      if (chg.isArA(atom)) {

        araCh[atom] = true;
        aromaticFlag = true;
        for (int j = 0; j < chg.cHtab[atom].length; j++) {
          nb = chg.cHtab[atom][j];
          if (chg.getSymbol(nb).equals("H")) {
            araH[atom] = true;
          }
        }
      }
    }

  }


  /**
   * change order in a int array in the object space
   */
  private void changeOrder(int index1, int index2, int ordered[]) {
    // indexOf1  and indexOf2 are the index of the atomindices
    int indexOf1, indexOf2;

    // Moves the value index2 to sit directly before index1 when it currently lies after it, and
    // leaves the array unchanged otherwise. Both values must be present, or the search runs off
    // the end with ArrayIndexOutOfBoundsException.
    for (indexOf1 = 0; ordered[indexOf1] != index1; indexOf1++) {
      ;
    }
    for (indexOf2 = 0; ordered[indexOf2] != index2; indexOf2++) {
      ;
    }
    // Example: [0,1,2,3] with (0,3) becomes [3,0,1,2]. The adjacent case (0,1) on [0,1,2] swaps to
    // [1,0,2], which is the same result.
    if (indexOf2 - indexOf1 > 1) {
      int a;
      a = ordered[indexOf2];
      for (int i = 0; (indexOf2 - i) > indexOf1; i++) {
        ordered[indexOf2 - i] = ordered[(indexOf2 - i - 1)];
      }
      ordered[indexOf1] = a;
    } else if (indexOf2 > indexOf1) {
      int a;
      a = ordered[indexOf1];
      ordered[indexOf1] = ordered[indexOf2];
      ordered[indexOf2] = a;
    }
  }


  /**
   * calcAtomicElectrophility calculates the atomic electrophilicity of
   * all carbon atoms in aromatic systems and stores the values in the
   * efilLocEnergy array. If a given carbon atom is not a member of a
   * delocalized system, the corresponding element of the efilLocEnergy
   * array is set to NaN. WARNING: the stored values counted only
   * in energy_values/beta (E_values must multiplied by beta!!!)
   */

  public void calcAtomicElectrophility() {

    // These arrays are allocated before the critical error check, so on error the getters return
    // zero-filled arrays rather than null.
    efilLocEnergy = new double[MOLATOMS];
    Order = new int[MOLATOMS];
    eOrder = new int[MOLATOMS];
    int[] usedAtoms = new int[MOLATOMS];
    
    double locEnergy[] = new double[MOLATOMS];
    double pienergy;

    setRequiredParameterType(2);

    if ( chg.criticalError ) {
	return ;
    }

    setResultFlag( aromaticFlag );
    

    /*
     * for all preselected atoms in the Molecule - memorize this function
     *if more, than one delocalization islands are in the mol
     */
    for (int i = 0; i < MOLATOMS; i++) {
      // usedAtoms makes each delocalization island run once. calcHMODelocIsland fills
      // chg.sAtoms[0..maxDelocLength) with the island's atoms.
      if (chg.delocAble[i] == 1 && usedAtoms[i] == 0) {

        chg.calcHMODelocIsland(i);
        int sphereSize = chg.maxDelocLength;
        for (int j = 0; j < sphereSize; j++) {
          int a = chg.sAtoms[j];
          usedAtoms[a] = 1;
        }
        // The full island energy must be computed before any truncation, because calcTruncPiEnergy
        // leaves an electron correction set.
        pienergy = calcPiEnergy();
        for (int j = 0; j < sphereSize; j++) {
          int a = chg.sAtoms[j];
          if (araCh[a]) {
            //compare the truncated locEnergy and the
            //all molecule locEnergy - simple truncation 
            //of the cH electrons
            locEnergy[a] = pienergy - calcTruncPiEnergy(a); 
          }
	}
	// Clears the correction left by the last truncated run, so the next island's full pi energy is
	// computed without it.
	setElectronCorrection( 0 );
      }
    }

    // Atoms outside every island keep 0.0 and become NaN here. An exact 0.0 difference is also
    // reported as NaN.
    setELocEnergy(locEnergy);
    setElectrophilicOrder();
  }

  /**
    calculate the truncated Pi Energy
  */
  private double calcTruncPiEnergy(int exclAtom) {

    if ( chg.criticalError ) {
	return Double.NaN;
    }

    // exclAtom must belong to the current island, otherwise si is -1 and the write throws.
    int si = getSphereAtomIndex(exclAtom);
    // The atom is hidden by marking it UNKNOWN and shrinking the count. Both are restored below,
    // so the next atom in the loop sees the whole island.
    chg.sAtoms[si] = UNKNOWN;
    chg.maxDelocLength--;

    setHMOVariables(chg.MOLATOMS,mol,chg.sAtoms,chg.maxDelocLength,
	    chg.hyperC,chg.carboxy,chg.aza);

    setElectronCorrection( getElectrofilicAccesElectrons( exclAtom ) );
    calcHMO(mol);

    chg.sAtoms[si] = exclAtom;
    chg.maxDelocLength++;
    return getPiEnergy();
  }

  private double calcPiEnergy() {
    if ( chg.criticalError ) {
	return Double.NaN;
    }
    setHMOVariables(chg.MOLATOMS,mol,chg.sAtoms,chg.maxDelocLength,
	    chg.hyperC,chg.carboxy,chg.aza);
    calcHMO(mol);
    return getPiEnergy();
  }


  private void setEigenParameters() {

    eigVal = getRealEigenValue();
    eigVec = getEigenVector();
  }

  private void setELocEnergy(double loce[]) {

    for (int i = 0; i < MOLATOMS; i++) {
      if (loce[i] == 0.0) {
        efilLocEnergy[i] = Double.NaN;
      } else {
        efilLocEnergy[i] = loce[i];
      }
    }
  }

  /**
   * getElecLocEnergy return array of atomic electrophilicities
   */
  public double[] getElecLocEnergy() {
    return efilLocEnergy;
  }

  /**
   * getElectrophilicOrder return the order array of electrophilicities
   */
  public int[] getElectrophilicOrder() {
    return eOrder;
  }

  
  /**
   * Electron correction used when the given atom is removed from the
   * delocalized system in the electrophilic localization energy calculation.
   */
  private int getElectrofilicAccesElectrons(int atom) {

    int ae = 0; //number of access electrons, the default is zero
    String symbol = chg.getSymbol(atom);
    int c = chg.atomArray[atom].getCharge();
    int size = 0;

    // Returns -1 or -2 electrons, or 0 otherwise. The B and aromatic S branches return the same
    // value as the default.
    if (symbol.equals("C")) {

      //if it is in an aromatic system
      if (chg.isArA(atom)) {
        return -1;
      } //uncharged C atom with three neighbours
      else if ((c==0) && chg.cHtab[atom].length==3) {
        return -1;
      }
      
    } else if (symbol.equals("N")) {
      if (!chg.isArA(atom)) {
        // carboxy types 100 and 1300
        if (chg.carboxy[atom] == 100 || chg.carboxy[atom] == 1300) {
          return -2;
        } else if (chg.cHtab[atom].length == 2) { 
	  return -1; 
        }

      } else {//when aromatic atom
        size = chg.cHtab[atom].length;
        if (size == 2) { 
	  return -1; 
        } else if (size == 3 && c==1) {
	  return -1; 
        }
      }
    } else if (symbol.equals("O")) {
      // The O must have one neighbour and must not be an anion. A charge of -1 keeps the default
      // 0.
      if (chg.cHtab[atom].length == 1 && c!=-1) { 
	return -1; 
      }
    } else if (symbol.equals("B")) {
        return 0;
    } else if (symbol.equals("S")) {
      if (chg.isArA(atom)) {
        return 0;
      }
    } 

    return ae;
  }

  /**
   * calcAtomicNucleophility calculates the atomic Nucleophility of
   * all carbon atoms in aromatic systems and stores the values in the
   * nfilLocEnergy array. If a given carbon atom is not a member of a
   * delocalized system, the corresponding element of the nfilLocEnergy
   * array is set to NaN.
   */
  public void calcAtomicNucleophility() {


    nfilLocEnergy = new double[MOLATOMS]; 
    nOrder = new int[MOLATOMS];
    Order = new int[MOLATOMS];

    //contains 1 if the atom is in a delocsystem
    int[] usedAtoms = new int[MOLATOMS];
    
    double locEnergy[] = new double[MOLATOMS];
    double pienergy;

    setRequiredParameterType(2);

    if ( chg.criticalError ) {
	return ;
    }

    setResultFlag( aromaticFlag );

    /*
     * for all preselected atoms in the Molecule - memorize this function
     *if more, than one delocalization islands are in the mol
     */
    for (int i = 0; i < MOLATOMS; i++) {
      if (chg.delocAble[i] == 1 && usedAtoms[i] == 0) {

        chg.calcHMODelocIsland(i);
        int sphereSize = chg.maxDelocLength;
        for (int j = 0; j < sphereSize; j++) {
          int a = chg.sAtoms[j];
          usedAtoms[a] = 1;
        }

        pienergy = calcPiEnergy();

        for (int j = 0; j < sphereSize; j++) {
          int a = chg.sAtoms[j];
          if (araCh[a]) {
            //compare the extended locEnergy and the
            //all molecule locEnergy - simple charged substitution 
            //of the cH electrons

            locEnergy[a] = pienergy - calcExtendedPiEnergy(a);
          }
        }
        setElectronCorrection( 0 );
      }
    }

    setNLocEnergy(locEnergy);
    setNucleophilicOrder();
  }

  /**
    calculates the extended Pi Energy
  */
  private double calcExtendedPiEnergy(int exclAtom) {
    if ( chg.criticalError ) {
	return Double.NaN;
    }

    int si = getSphereAtomIndex(exclAtom);
    chg.sAtoms[si] = UNKNOWN;
    chg.maxDelocLength--;
    setHMOVariables(chg.MOLATOMS,mol,chg.sAtoms,chg.maxDelocLength,
	    chg.hyperC,chg.carboxy,chg.aza);
    setElectronCorrection( getNuclepholicAccesElectrons( exclAtom ) );
    calcHMO(mol);

    chg.sAtoms[si] = exclAtom;
    chg.maxDelocLength++;

    return getPiEnergy();
  }


  /**
   * Electron correction used in the nucleophilic localization energy calculation
   * Nitrogen:
   *   carboxy types 100 and 1300 - 3
   *   non aromatic with 3 neighbours, not positively charged - 3
   * Oxygen:
   *   aromatic atom - 2
   *   2 neighbours, not positively charged - 3
   * Sulphur
   *   aromatic - 2
   *   2 neighbours, not positively charged - 3
   * otherwise 2
   */
  private int getNuclepholicAccesElectrons(int atom) {

    int ae = 2; //number of access electrons 
    String symbol = chg.getSymbol(atom);
    // Neighbour counts come from cHtab, which can hold hydrogens, since setCHArA looks for H
    // there.
    int size = chg.cHtab[atom].length;
    int c = chg.atomArray[atom].getCharge();

    if (symbol.equals("N")) {
      if (!chg.isArA(atom)) {
        if ((chg.carboxy[atom] == 100 || chg.carboxy[atom] == 1300) || (size == 3 && c != 1)) {
          return 3;
        }
      } else {//when aromatic atom
	// This returns the same 2 as the default, so an aromatic N never gets 3.
	if (size == 3 && c != 1) { 
	  return 2; 
        }
      }
    } else if (symbol.equals("O")) {
      if (chg.isArA(atom)) {
	return 2;
      } else if (size == 2 && c != 1) {
	return 3;
      }
    } else if (symbol.equals("S")) {
      if (chg.isArA(atom)) {
	return 2;
      } else if (size == 2 && c != 1){
	return 3;
      }
    }

    return ae;
  }

  /**
   * setNLocEnergy stores the nucleophilic localization energies, zero values become NaN
   */

  private void setNLocEnergy(double loce[]) {
    for (int i = 0; i < MOLATOMS; i++) {
      if (loce[i] == 0.0) {
        nfilLocEnergy[i] = Double.NaN;
      } else {
        nfilLocEnergy[i] = loce[i];
      }
    }
  }


  private void setNucleophilicOrder() {

    // Same ranking rules as setElectrophilicOrder, applied to nfilLocEnergy.
    for (int i = 0; i < MOLATOMS; i++) {
      Order[i] = i;
    }
    for (int i = 0; i < MOLATOMS; i++) {
      for (int j = (i + 1); j < MOLATOMS; j++) {

        if (onlyArACH) {

          /*
           * Here are the sorting rules before the order of CH
           * only arCH in the list, and have lower priority than
           * any arA atom!
           */
          if (!araCh[i] && araCh[j]) {
            changeOrder(i, j, Order);
          }
          if (araCh[i] && !araCh[j]) {
            changeOrder(j, i, Order);
          }
          if (araCh[i] && araCh[j] && (nfilLocEnergy[j] <= nfilLocEnergy[i])) {
            changeOrder(i, j, Order);
          }

        } else {

          /*
           * These sorting rules are used to get the order of CH and A atoms together
           */
          if (nfilLocEnergy[j] <= nfilLocEnergy[i]) {
            changeOrder(i, j, Order);
          } else if (Double.isNaN(nfilLocEnergy[i]) && !Double.isNaN(nfilLocEnergy[j])) {
            changeOrder(i, j, Order);
          } else if (!Double.isNaN(nfilLocEnergy[i]) && Double.isNaN(nfilLocEnergy[j])) {
            changeOrder(j, i, Order);
          }
        }
      }
    }

    if (onlyArACH) {
      for (int i = 0; i < MOLATOMS; i++) {
        int ind = Order[i];
        //if there is an order
        if (!Double.isNaN(nfilLocEnergy[ind])) {
          //if the order is CH then set in the order array
          if (araCh[ind]) {
            nOrder[ind] = i;
          } else {
            nOrder[ind] = -1;
          }
        } else {
          nOrder[ind] = -1;
        }
      }
      //non-CH atoms get NaN values
      for (int i = 0; i < MOLATOMS; i++) {
        if (!araCh[i]) {
          nfilLocEnergy[i] = Double.NaN;
        }
      }
    } else {
      for (int i = 0; i < MOLATOMS; i++) {
        int ind = Order[i];
        //if there is an order
        if (!Double.isNaN(nfilLocEnergy[ind])) {
          nOrder[ind] = i;
        } else {
          nOrder[ind] = -1;
        }
      }
    }
  }


  /**
   * getNucLocEnergy return array of atomic Nucleophilicities
   */

  public double[] getNucLocEnergy() {
    return nfilLocEnergy;
  }

  /**
   * getNucleophilicOrder return the order array of nucleophilicities
   */

  public int[] getNucleophilicOrder() {
    return nOrder;
  }

  /**
   * HMOPiEnergy returns the PiEnergy of a molecule or some delocalized
   * system in a molecule
   */
  public void calcHMOPiEnergy() {
    if ( chg.criticalError ) {
	return;
    }

    setRequiredParameterType(1);

    int[] usedAtoms = new int[MOLATOMS];
    piE = 0.0;
        
    for (int i = 0; i < MOLATOMS; i++) {
      //pi energy is summed over the delocsystems only
      if (chg.delocAble[i] == 1 && usedAtoms[i] == 0) {
        chg.calcHMODelocIsland(i);
        int sphereSize = chg.maxDelocLength;
        for (int j = 0; j < sphereSize; j++) {
          int a = chg.sAtoms[j];
          usedAtoms[a] = 1;
        }

        piE += calcPiEnergy();
      }
    }

    // No island, or a zero total, is reported as NaN with a false result flag.
    if (piE == 0.0) { 
	piE= Double.NaN; 
	setResultFlag( false );
   } else {
       	setResultFlag( true );
   }
  }

  public double getTotalPiEnergy() {
    return piE;
  }

  /**
   * calcHMOChargeDensity calculates the pi and total charge densities
   * of all atoms. Charge densities of atoms NOT in a delocalized system
   * receive NaN values in the two arrays
   */

  public void calcHMOChargeDensity() {
    setRequiredParameterType(1);

    int[] usedAtoms = new int [MOLATOMS];
    double pich[] = new double[MOLATOMS];
    double totch[] = new double[MOLATOMS];
    piChargeDens = new double[MOLATOMS];
    totalChargeDens =new double[MOLATOMS];

    if ( chg.criticalError ) {
	return ;
    }

    for (int i = 0; i < MOLATOMS; i++) {
      piChargeDens[i] = Double.NaN;
      totalChargeDens[i] = Double.NaN;
    }
    int iac =0, sphereSize=0;
    for (int i = 0; i < MOLATOMS; i++) {
      //we calculate the charge distribution for delocsystems only
      if (chg.delocAble[i] == 1 && usedAtoms[i] == 0) {
        chg.calcHMODelocIsland(i);
        sphereSize = chg.maxDelocLength; //the neighbourhood of the actual atom
        // Single-atom islands are skipped. Their atoms keep NaN, are not marked used, and add
        // nothing to iac.
        if (sphereSize>1){
      
	  for (int j = 0; j < sphereSize; j++) {
	    int a = chg.sAtoms[j];
	    usedAtoms[a] = 1;
	    iac++;
	  }
          calcPiEnergy();
          pich = getPiChargeDens();
          totch = getTotalCharge();
          for (int j = 0; j < sphereSize; j++) {
            int a = chg.sAtoms[j];
            // pich and totch are indexed by atom, not by position in sAtoms.
            piChargeDens[a] = pich[a];
            totalChargeDens[a] = totch[a];
          }
	}
      }
    }
    // iac counts atoms in islands larger than one. If there are none, there is no result.
    if (iac==0){
	setResultFlag( false );
    } else {
    	setResultFlag( true);
    }
  }

  /**
   * getPiCDens returns the array of pi charge densities
   */

  public double[] getPiCDens() {
    return piChargeDens;
  }

  /**
   * getTotCDens returns the array of total charge densities
   */

  public double[] getTotCDens() {
    return totalChargeDens;
  }

  /**
   * calcBondOrders calculates the bond orders between all bonded pair
   * of atoms. The calculated bond orders are stored in a matrix,
   * their values are set to 0 if the two atoms are not
   * bonded within the delocalized system. The function also calculates
   * free valences.
   */

  private void calcBondOrders() {
    setRequiredParameterType(1);

    int[] usedAtoms = new int[MOLATOMS];
    bondOrder = new double[MOLATOMS][MOLATOMS];
    fv =new double[MOLATOMS];
 
    if ( chg.criticalError ) {
	return ;
    }

    for (int i = 0; i < MOLATOMS; i++) {
      //bond orders are calculated for delocsystems only
      if (chg.delocAble[i] == 1 && usedAtoms[i] == 0) {
        chg.calcHMODelocIsland(i);
        int sphereSize = chg.maxDelocLength; //the neighbourhood of the actual atom
        for (int j = 0; j < sphereSize; j++) {
          int a = chg.sAtoms[j];
          usedAtoms[a] = 1;
        }
        calcPiEnergy(); //initializes the real variables
        mapping  = getMappingVector();
        // setBondOrder sums over this many orbitals.
        homo = getHOMOLevel();
        setEigenParameters();

	for (int j = 0; j < sphereSize; j++) {
	  int a = chg.sAtoms[j];
	  setBondOrder(a);
	}

      }
    }

  }

  /**
   * setBondOrder for setting individual bond orders for an atom from all bond orders
   */

  private void setBondOrder(int atom) { 
    
    // bondOrder and fv accumulate with +=, so each atom must be handled once per freshly allocated
    // matrix.
    int s,nc=0,diff,w;
    int r = atom;
    // mapping is one-based, so subtracting 1 gives this atom's row in eigVec.
    int rr = mapping[r]-1;

    for (int j = 0; j < chg.cHtab[r].length; j++) {
      s = chg.cHtab[r][j];
      // Neighbour entries at or above MOLATOMS have no slot in bondOrder and are skipped.
      if (s<MOLATOMS) {
        if (getSphereAtomIndex(s)!=-1) {

          int ss = mapping [s]-1;
          // Coefficients are summed over the first homo orbitals, each with two electrons.
          // Example: in ethylene both coefficients of the one occupied orbital are 0.707, so
          // 2*0.707*0.707 = 1.0, and the 1 added below gives 2.0.
          for (int i=0; i<homo; i++) {
  	    int ii = i;
            bondOrder[r][s] += 2 * eigVec[rr][ii]*eigVec[ss][ii];
          }
          bondOrder[r][s] = 1 + bondOrder[r][s];
        } else{
          bondOrder[r][s] = 0;
        }
      }
    }

    nc = 0;
    
    for (int i=0; i<MOLATOMS; i++){
      if (bondOrder[r][i]!=0) {
        fv[r] += bondOrder[r][i];
        nc += 1;
      }
    }

    // Each neighbour without a nonzero bond order adds 1. Example: bond orders 1.67 and 1.67 plus
    // one neighbour outside the island give 3.34 + 1 = 4.34.
    diff = chg.cHtab[r].length-nc;
    fv[r] = fv[r] + diff;
w = r+1;
System.out.println(fv[r]+"  "+w);
  }

  public boolean getHValenceError() {
    return hValenceError;
  }


  /**
   * Linear search in the current island only. Returns -1 when the atom is not in it.
   */
  private int getSphereAtomIndex(int a) {
    for (int i = 0; i < chg.maxDelocLength; i++) {
      if (chg.sAtoms[i] == a) {
        return i;
      }
    }
    return -1;
  }
}
