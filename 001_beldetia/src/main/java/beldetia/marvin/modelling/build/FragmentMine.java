/*
 * Keeps molecule fragments in one vector as a three-level tree linked by vector indexes: a head
 * whose atoms are all set to the ANY value, a middle form without coordinates or explicit
 * hydrogens, and a leaf with explicit hydrogens and, when available, 3D coordinates. makeTarget
 * cuts a fragment out of a larger molecule around chosen atoms and caps the bonds it breaks with
 * hydrogens. lookForAFragment walks the tree from the heads with one shared CommonStructureSearch,
 * going down through children until a leaf matches atom for atom in both directions. addFragment
 * builds all three levels for a new structure and then checks that a lookup reaches its leaf. The
 * tree is saved either as one file whose records carry their parent index or as a directory tree
 * per head, and the static settings format, myPath, fileMode and doClean are shared by all
 * instances.
 */
package beldetia.marvin.modelling.build;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.marvin.modelling.debug.ErrPrint;
import beldetia.marvin.modules.CommonStructureSearch;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.IntVector;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.util.BitSet;
import java.util.Vector;

/**
 * FragmentMine is a database of molecule fragments.
 * It is created for fast lookup for molecule fragments where fragment identity can based 
 * not only structure but 3D coordinates as well.
 *
 */

public class FragmentMine {
  
  /**
   * Single bond flag in fragment index id format.
   * Dont change it!
   */ 
  static final int SINGLE_BOND = 1;
  /**
   * hydrogen flag in fragment index id format.
   * dont change it!
   */ 
  static final int H = 1; 
  
  /**
   * 'any' flag in fragment index id format.
   * dont change it!
  */ 
  static final int ANY = 112; 

  /**
   * Fragment vector to access Fragment elements.
   */
  public Vector fragVec = null;
  /**
   * Set by the path constructor to true when the first loaded fragment has exactly one atom.
   */
  public boolean centerMine = false; 
  /**
   * File extension and export format for every read and write; being static, a change affects all
   * instances.
   */
  static String format = "sdf";
  /**
   * Static, so every instance's write() uses the path given to the most recent path constructor.
   */
  static String myPath = null;
  /**
   * True selects one file holding all fragments; false selects a directory tree with one file per
   * fragment, read and written recursively.
   */
  static boolean fileMode = true;
   
  /**
   * When set, fragments added without 3D coordinates are cleaned in 3D.
   */ 
  static boolean doClean = false;
  
  static boolean storeNewFragments = false;
   
  /**
   * Selects file name extension based on file type.
   */ 
  FFilter filter;
  
  /**
   * Stores actuall record numbers to head level fragments.
   */  
  IntVector headFragments = new IntVector();

  /**
   * Each constructor clears this and then builds an FFilter, whose constructor writes the
   * extension (for example ".sdf") into this field; accept compares names against it.
   */
  String ext;

  public FragmentMine() {
    fragVec = new Vector();
    ext = "";
    filter = new FragmentMine.FFilter("."+format);
  }

  public FragmentMine(String path) {
    ext = "";
    filter = new FragmentMine.FFilter("."+format);
    myPath = path;
    fragVec = new Vector();
    // In file mode this loads path + "." + format; fragVec is empty at this point, so record
    // positions equal vector indexes.
    read(path);
    if(fragVec.size() > 0) {
      Fragment frag = (Fragment) fragVec.elementAt(0);
      centerMine = (frag.mol.getAtomCount()==1);
    }
  }
  
/**
 * Completes a target Molecule and its atom index list to be suitable for insert 
 * into the database.
 * 
 * @param target  definition of target Molecule.
 * 
 * @return        completed SearchTarget.
 */
 SearchTarget makeTarget(SearchTarget target) {
  System.err.println("Enter makeTarget:");
  Molecule m = target.original;
  int[] atomList = target.atomList;
  if (m == null) { return(null); }
  // aVec collects the original indices of fragment atoms and commonFlag marks the same set; both
  // grow together below, while aList is only a snapshot refreshed after each pass.
  IntVector aVec = new IntVector(atomList.length);
  
  BitSet commonFlag = new BitSet();
  
  for (int i = 0; i < atomList.length; i ++) { 
    commonFlag.set(atomList[i]);
    aVec.addElement(atomList[i]);
  }
  // aList is a copy, so the caller's atomList array is left unchanged.
  int[] aList = (int[]) atomList.clone();
  
  /**
   * Selecting atom of target molecule into potential fragment molecule.
   */
  Molecule mFrag = m.cloneMolecule();
  // The clone keeps m's atom indices until removal; cTab lists each atom's neighbours and bTab
  // gives the bond index between two atoms, used with bonds to read bond types.
  int[][] cTab = mFrag.getCtab();
  int[][] bTab = mFrag.getBtab();
  MolBond[] bonds = mFrag.getBondArray();

  // A single chosen atom is widened to include all its direct neighbours; for example, atom 5
  // bonded to 4 and 6 gives the list 5, 4, 6.
  if (aList.length == 1) {
    int iAt = aList[0];
    for (int i = 0; i < cTab[iAt].length; i ++) { 
      aVec.addElement(cTab[iAt][i]); 
      commonFlag.set(cTab[iAt][i]);
    }
    aList = new int[aVec.size()];
    aVec.copyInto(aList);
  }

  // Selected means "delete later": every atom starts selected, and only the chosen atoms and, in
  // the loop below, their neighbours are kept.
  for (int i = 0; i < mFrag.getAtomCount(); i ++) {
    mFrag.getAtom(i).setSelected(true);
  }
  for (int i = 0; i < aList.length; i ++) {
    int jAt = aList[i];
    mFrag.getAtom(jAt).setSelected(false);
  }

  boolean addedAtom = true;
  // Grows the fragment until a pass adds nothing. Each neighbour of a fragment atom is kept, at
  // least as a cap. It joins the fragment when two fragment atoms reach it in one pass, when its
  // bond type is neither 1 nor 4, or when it has an already kept neighbour outside the fragment.
  // For example, a neighbour joined by a type 2 bond joins, and the next pass inspects its own
  // neighbours.
  while(addedAtom) {
    addedAtom = false;
    // Per-pass count of how many fragment atoms reached each atom; a fresh array each pass resets
    // it.
    int[] cInd = new int[mFrag.getAtomCount()];
    for (int i = 0; i < aList.length; i ++) {
      int iAt = aList[i];
      for (int j = 0; j < cTab[iAt].length; j ++) {
        int jAt = cTab[iAt][j];
        mFrag.getAtom(jAt).setSelected(false); 

        boolean specialBond = 
          ((bonds[bTab[iAt][jAt]].getType() != 1) && 
           (bonds[bTab[iAt][jAt]].getType() != 4));
        // isBridged sees only atoms deselected so far, so its result depends on the order atoms
        // are visited within the pass.
        boolean isBridged = false;
        for (int k = 0; k < cTab[jAt].length; k ++) {
          int kAt = cTab[jAt][k];
          isBridged = isBridged || 
              (!mFrag.getAtom(kAt).isSelected()  && (!commonFlag.get(kAt)));
        }
        cInd[jAt] ++;
        if ((!commonFlag.get(jAt)) && ((cInd[jAt] > 1) || specialBond || isBridged)) {
          mFrag.getAtom(jAt).setSelected(false);
          aVec.addElement(jAt);          
          commonFlag.set(jAt);
          addedAtom = true;
        }
      }
    }
    // Atoms added mid-pass are walked from only after aList is rebuilt here for the next pass.
    if (addedAtom) { 
      aList = new int[aVec.size()]; 
      aVec.copyInto(aList);
    }
  }
  

  // Every kept neighbour outside the fragment becomes a neutral, non-radical hydrogen cap. All
  // such atoms were deselected in the loop above, so a selected one means the tables disagree, and
  // the method throws.
  for (int i = 0; i < aList.length; i ++) {
    int iAt = aList[i];
    for (int j = 0; j < cTab[iAt].length; j ++) {
      int jAt = cTab[iAt][j];
      if  (!commonFlag.get(jAt)) {
        mFrag.getAtom(jAt).setAtno(1);
        mFrag.getAtom(jAt).setCharge(0);
        mFrag.getAtom(jAt).setRadical(0);
        if (mFrag.getAtom(jAt).isSelected()) {
          System.err.println("Consistency error in makeTarget.");
          throw new UnsupportedOperationException("makeTarget");
        }
      }
    }
  }
  // Sorted so the k-th entry is the original index of the k-th fragment atom left after deletion,
  // since removing atoms keeps the order of the rest.
  aVec.sort();
  aList = new int[aVec.size()];
  aVec.copyInto(aList);

  /**
   * Erasing selected atoms, then removing explicit hydrogens.
   */
  for (int j = 0; j < mFrag.getAtomCount(); ) {
    // j advances only when nothing is removed, because removeNode shifts later atoms down into
    // index j.
    if (mFrag.getAtom(j).isSelected()){
      mFrag.removeNode(j);
    } else { j ++; }
  }
  // Leaves target without explicit hydrogens, the form the head and middle levels are stored in;
  // targetList below lists fragment atoms only, not caps.
  mFrag.hydrogenize(false);
  target.target = mFrag;
  aList = new int[aVec.size()];
  aVec.copyInto(aList);
  target.targetList = aList; 
  return target;
} 

 /**
 * Finds a fragment form database that matches a target molecule fragment.
 * 
 * @param atomList     atom index list of target atoms to be selected.
 * @param m            molecule that contains target molecule fragment. 
 * @return             a searchTarget object containing the matching leaf Fragment,
 * null if no such fragment found.
 */
  public SearchTarget findFragment(Molecule m, int[] atomList) {
     // Returns a result only for a leaf match; a head kept as a partial match has non-null
     // children and yields null.
     SearchTarget target = 
      new SearchTarget(m, atomList);
     target = makeTarget(target);
     target = lookForAFragment(target);
     if((target == null) || (target.match == null)) { return null; }
     if(target.match.children != null) { return null; }
     return target;
  }

  /**
   * m is used as the target as it stands, without makeTarget trimming or capping, and its
   * targetList stays unset.
   */
  public Fragment findFragment(Molecule m) {
     SearchTarget target = new SearchTarget();
     target.target = m;
     Fragment frag = lookForAFragment(target).match;
     if (frag == null) { return null; }
     if(frag.children != null) { return null; }
     return frag;
  }

  public boolean addFragment(Molecule m, int[] atomList) {
    // Trims and caps m around atomList with makeTarget, then stores the resulting target molecule.
    Molecule mT = 
      makeTarget(new SearchTarget(m, atomList)).target; 
    return addFragment(mT);
  }
 
  public boolean addFragment(Molecule m) {
    boolean ok = true;
    int parentIndex = fragVec.size();
    // A leaf match means the structure is already stored (false), a head match reuses that head,
    // and any other match is reported and rejected.
    Fragment headFrag = lookForAFragment(m); 
    if (headFrag != null) {
      if (headFrag.children == null) { return false; }
      if(headFrag.parent == -1) {
        parentIndex = fragVec.indexOf(headFrag);
      } else {
        System.err.println("Consistency error in addFragment."); 
        ErrPrint.errPrint("Not added fragment:", m);
        ErrPrint.errPrint("Partial match found in addFragment:", headFrag.mol);
        return false;
      }
    } else {
      // New head: coordinates dropped, explicit hydrogens removed and every atom set to ANY; it is
      // registered in headFragments so lookups start from it.
      Molecule headM = m.cloneMolecule();
      headM.setDim(0);
      headM.hydrogenize(false);
      for(int i = 0; i < headM.getAtomCount(); i ++) {
        headM.getAtom(i).setAtno(ANY);
      }
      headFrag = new Fragment(headM, -1, new IntVector());
      parentIndex = fragVec.size();
      headFragments.addElement(parentIndex);
      fragVec.addElement(headFrag);
    }
    // Middle level: the same structure without coordinates or explicit hydrogens, a child of the
    // head.
    Molecule storeM = m.cloneMolecule();
    storeM.setDim(0);
    storeM.hydrogenize(false);
    Fragment storeFrag = 
        new Fragment(storeM, parentIndex, new IntVector());

    // parentIndex now names the slot storeFrag is about to take, so the head's children entry and
    // the vector position agree.
    parentIndex = fragVec.size();
    headFrag.children.addElement(parentIndex);
    fragVec.add(storeFrag);
    // Leaf level: a molecule that is already 3D is kept as given. Others lose coordinates, get
    // explicit hydrogens, and are cleaned in 3D only when doClean is set; a failed clean is
    // printed and the fragment is stored anyway.
    Molecule mol3D = m.cloneMolecule();
    if(mol3D.getDim() != 3) {
      mol3D.setDim(0);
      mol3D.hydrogenize(true);
    }
    if((mol3D.getDim() != 3) && doClean) {
      try {
        mol3D.clean(3, "S{conformers}[acceptfault][timestamp]");
        System.err.println("Clean done.");
      } catch(Exception e) {
          e.printStackTrace();
      }
    }
    Fragment frag3D = new Fragment(mol3D, parentIndex, null); // no children deeper
    parentIndex = fragVec.size();
    storeFrag.children.addElement(parentIndex);
    fragVec.add(frag3D);
    // Checks the insert by repeating the lookup; success requires it to reach a leaf.
    headFrag = lookForAFragment(m);
    if ((headFrag != null) && (headFrag.children == null)) {
      System.err.println("Adding fragment was succesful: "+fragVec.size());
      // Autosaves to myPath when the vector size is an exact multiple of 1000. Each add grows the
      // size by two or three, so a multiple can be stepped over without a save.
      if(fragVec.size() % 1000 == 0) {
        System.err.println("Storing fragments: "+fragVec.size());
        write();
      }
      return true;
    } else {
      ErrPrint.errPrint("Adding fragment failed:", m);
      dump();
      // Undoes the insert starting from the new leaf, the last vector element.
      unLinkFragment(fragVec.size()-1);
      return false;
    }
  }



  /**
   * Only the last vector element is ever removed, because fragments refer to each other by vector
   * position. The index is also taken out of each ancestor's children in turn, and the result is
   * true in every case.
   */
  public boolean unLinkFragment(int index) {
    boolean ok = true;
    Fragment frag = (Fragment) fragVec.elementAt(index);
    int childIndex = index;
    int parentIndex = frag.parent;
    ok = removeIfLastElement(fragVec, index) && ok;
    while (parentIndex != -1) {
      frag = (Fragment) fragVec.elementAt(parentIndex);
      frag.children.removeElement(childIndex);
      childIndex = parentIndex;
      parentIndex = frag.parent;
      if ((null == frag.children) || (frag.children.size() == 0)) {
        removeIfLastElement(fragVec, parentIndex);
      }
    }
    return true;
  } 


  /**
   * Checks the index against fragVec's size whatever vector is passed; every call here passes
   * fragVec.
   */
  private boolean removeIfLastElement(Vector V, int index) {
    boolean ok = index == fragVec.size()-1;
    if (ok) { V.removeElementAt(index); }
    return ok;
  } 

  /**
   * Returns the first atom with the most neighbours, or 0 when m has no atoms or no bonds; for a
   * chain C0-C1-O2 it returns 1.
   */
  int getCenterIndx(Molecule m) {
    Molecule mX = null;    
    int maxNeighbor = 0;
    int maxAt = 0;
    int[][] cTab = m.getCtab();
    for (int i = 0; i< m.getAtomCount(); i ++) {
      if (cTab[i].length > maxNeighbor){
        maxNeighbor = cTab[i].length;
        maxAt = i;
      }
    }
    return maxAt;
  }

  /**
   * Builds a one-atom molecule from that atom, with its implicit hydrogen count set to its
   * neighbour count, e.g. 2 for the middle of a three-atom chain.
   */
  Molecule getCenter(Molecule m) {
    int[][] cTab = m.getCtab();
    int maxAt = getCenterIndx(m);
    Molecule mX = null;
    if (maxAt >= 0) {
      MolAtom atom = m.getAtom(maxAt);
      mX = new Molecule();
      mX.add(atom);
      mX.getAtom(0).setImplicitHcount(cTab[maxAt].length);
    }
    return mX;
  }


 /**
  * Wraps m as a target with identity index lists, so a leaf's matchList holds m's own atom
  * indices; returns the matched fragment (possibly a head) or null.
  */
 Fragment lookForAFragment(Molecule m) {
    if (m == null) { return null; }
    SearchTarget sTarget = new SearchTarget();
    sTarget.original = m;
    sTarget.target = m;
    sTarget.targetList = new int[m.getAtomCount()];
    for (int i = 0; i < sTarget.targetList.length; i ++) {
      sTarget.targetList[i] = i;
    }
    sTarget.atomList = (int[]) sTarget.targetList.clone();
    sTarget = lookForAFragment(sTarget);
    if (sTarget == null) { return null; }
    return sTarget.match;
  } 
  
  
  /**
   * One search object serves the whole descent; charges are ignored but query properties are
   * honoured, and the search starts from every head in insertion order.
   */
  SearchTarget lookForAFragment(SearchTarget sTarget) {
    long t1 = System.currentTimeMillis(); 
    long t2;
    if ((sTarget==null)||(sTarget.target == null)) { return null; }
    Molecule m = sTarget.target;
    CommonStructureSearch css  = new CommonStructureSearch();
    css.setIgnoreCharge(true);
    css.setIgnoreQueryProperties(false);
    css.setTarget(m);    
    int[] headList = new int[headFragments.size()];
    headFragments.copyInto(headList);
    sTarget = findMatchingFragment(sTarget, headList, css);
    t2 = System.currentTimeMillis();
    return sTarget;
  } 
 
  
  
  /**
   * Recurcively finds a fragment _less then_ head if such one exists. It searches at
   * topdown manner, thus it stops at first success looping over flat hierachy level.
   *
   * @param target         original target.
   * @param fragmentList   list of indexes of children fragments.
   * @param css            An initialized, target matched CommonStructureSearch.
   * 
   * @return      the target with the matching fragment and its atom index map,
   *              null if the search ran into a queue overflow.
   */
  SearchTarget findMatchingFragment(SearchTarget target, int[] fragmentList,
                                      CommonStructureSearch css) {
    // Fragments are tried in list order, and the first leaf match ends the loop.
    boolean matchMode = false;
    boolean matchFound = true;
    int querySize = 0;
    Molecule tMol = null;
    for (int i = 0; i < fragmentList.length; i ++) {
      matchMode = false;
      Fragment frag = (Fragment) fragVec.elementAt(fragmentList[i]);
      tMol = target.target;
      // Leaf fragments keep explicit hydrogens, so the target is compared as a hydrogenized copy;
      // other levels are compared with the target as is.
      if ((matchMode == false) && (frag.children == null)) { 
        matchMode = true;
        tMol = target.target.cloneMolecule();
        tMol.hydrogenize(true);
      }
      // Only fragments with exactly the compared molecule's atom count are considered.
      if (frag.mol.getAtomCount() != tMol.getAtomCount()) { continue; }
      css.setQuery(frag.mol);
      css.setTarget(tMol);
      querySize = tMol.getAtomCount(); 
      // For a leaf, the fragment must map onto every atom of the target, and then, with roles
      // swapped, the target onto every fragment atom, so the match must hold both ways.
      if(matchMode) { 
        matchFound = 
          ((css.search() && (css.getResultSize() == querySize) &&
          (querySize == frag.mol.getAtomCount())));
        if(matchFound) {
          css.setQuery(tMol);
          css.setTarget(frag.mol);
        }
      } else {
        // Above the leaves, the count test is all, and the single search below, with the fragment
        // as query, decides.
        matchFound = (tMol.getAtomCount() == frag.mol.getAtomCount());
      }
      int[] tmpList = null;
      int j = 0;

      try {

      if (matchFound && (css.search()) && (css.getResultSize() == querySize)) {
        if (matchMode) {
          frag.count();
          target.match = frag;
          int[] tmpLH;
          // The result maps hydrogenized-target atoms to fragment atoms; only the first
          // target.target atom count entries are kept. Each becomes matchList[fragmentAtom] =
          // targetList[targetAtom], with -1 for unmapped fragment atoms. For example, if target
          // atom 0 maps to fragment atom 3 and targetList[0] is 12, matchList[3] is 12.
          tmpLH = (int[]) css.getResult();
          tmpList = new int[target.target.getAtomCount()];
          for (int iA = 0; iA < tmpList.length; iA ++) { tmpList[iA] = tmpLH[iA]; }
          target.matchList = new int[frag.mol.getAtomCount()];
          for (j = 0; j < target.matchList.length; j++) { target.matchList[j] = -1; }
          for (j = 0; j < tmpList.length; j++) { 
            target.matchList[tmpList[j]] = target.targetList[j]; 
          }
          // Points the shared search back at the unhydrogenized target.
          css.setTarget(target.target);
          return target;
        } else {
          /**
           * Not a leaf fragment, search one level deeper.
           */
          int[] childrenInd = new int[frag.children.size()];
          // Descends into the children with the same target; the outcome is read from
          // target.match, not from the return value.
          frag.children.copyInto(childrenInd);
          findMatchingFragment(target, childrenInd, css);
          if (target.match == null) {
            /**
             * No child matched: a head fragment is kept as partial match.
             */
            if (frag.parent == -1) { target.match = frag; }
          } else {
            return target;
          }
        }
      }

      } catch(Exception e) {
        System.err.println("Error in findMAtchingFragment (return SearchTarget):");
        e.printStackTrace();
        String errMessage = e.getMessage();
        System.err.println("Error message: "+errMessage);
        // A queue overflow from the search gives null; any other exception prints the index lists
        // and molecules, then is rethrown as UnsupportedOperationException.
        if ("Queue overflow.".equals(errMessage)) { return null; }
        ErrPrint.errPrintAtomList("tmpList", tmpList);
        ErrPrint.errPrintAtomList("targetList", target.targetList);
        ErrPrint.errPrintAtomList("matchList", target.matchList);        
        System.err.println( "Actual index is: "+j );
        ErrPrint.errPrint( "target.original", target.original);    
        ErrPrint.errPrint( "target.target:", target.target ); 
        ErrPrint.errPrint( "frag.mol:", frag.mol );
        throw new UnsupportedOperationException("makeTarget");
      }
    }
    return target;
  }




 /**
  * Helps to select specific flies out of a directory in treeMode.
  */

  public class FFilter implements FileFilter {
    /**
     * Writes the enclosing FragmentMine's ext field, as FFilter declares none of its own.
     */
    public FFilter(String extension) {
      ext = extension;
    }

    public boolean accept(File fil) {
      String name = fil.getName();
      // Accepts a name when the last occurrence of ext starts at name length minus ext length:
      // "fragment_0.sdf" has 14 chars, 14-4=10, where ".sdf" last occurs.
      int indx = (name.length() - ext.length());
      return (name.lastIndexOf(ext) == indx);
    }
  }

  /**
   * Reads fragment mine from disk.
   *
   * @param path  path to read fragment mine.
   */   
  public void read(String path) {
    // Directory mode reads each matching file in path as a head plus its subtree; a missing path
    // leaves the mine empty.
    if (fileMode) { 
      readSingleFile(path);
    } else {
      File fil = new File(path);
      if (!fil.exists()) { return; }
      if (fil.isDirectory()) {
        File[] fList = fil.listFiles(filter);
        for (int i = 0; i < fList.length; i ++) {
          int indx = readFragment(fList[i], -1);
          if (indx >= 0) { headFragments.addElement(indx); }
        }
      }
    }
  }


  /** 
   * Recurcively reads one fragment and all its children. Result can be found in the
   * fragVec Vector.
   *
   * @param fil File object.
   */
  int readFragment(File fil, int indToParent) {
    // Directories give -1 and are skipped. The fragment takes its index before its children are
    // read, so parents precede children in fragVec. Children come from the folder named by
    // CHILDREN_DIR, and without that property the fragment stays a leaf.
    if (fil.isDirectory()) { return -1; }
    Fragment frag = new Fragment();
    frag.mol = getMolecule(fil);
    int myIndex = fragVec.size();
    fragVec.addElement(frag);
    String childrenDir = frag.mol.getProperty("CHILDREN_DIR");
    String s = null;
    if (childrenDir != null) {
      frag.children = new IntVector();
      File dir = new File(childrenDir);
      if (dir.exists() && dir.isDirectory()) {
        File[] fList = dir.listFiles(filter);
        for (int i = 0; i < fList.length; i ++) {
          int childIndex = readFragment(fList[i], myIndex);
          if (childIndex >= 0) { frag.children.addElement(childIndex); }
        }
      }
    }
    fragVec.set(myIndex, frag);
    return myIndex;
  }



  public boolean write() {
    // Writes to the static myPath; the autosave in addFragment goes through here.
    return write(myPath);
  }

  public boolean write(String path) {
    if (fileMode) { 
      return writeSingleFile(path);
    } else {
      // In directory mode the parent of path must already exist. Heads are written as fragment_0,
      // fragment_1 and so on, and once one write fails, && skips the rest.
      boolean ok = true;
      File fil = new File(path);
      File pDir = fil.getParentFile();
      if (pDir.exists() && ((fil.exists() && fil.isDirectory()) || fil.mkdir())) {
        for (int i = 0; i < headFragments.size(); i ++) {
          ok = ok && writeFragment(path, headFragments.elementAt(i), i);
        }
      }
      return ok;
    }
  }

  
  /**
   * Non-leaf fragments lose coordinates before writing. Each file records its children folder and
   * counter, then children are written recursively into Children_<myID>, numbered by their
   * position in the parent's list.
   */
  boolean writeFragment(String path, int myIndex, int myID) {
    Fragment frag = (Fragment) fragVec.elementAt(myIndex);
    if (frag.children != null) { frag.mol.setDim(0); }
    String childrenDir = path + File.separator + 
        "Children_" + String.valueOf(myID);
    if (frag.children != null) { 
      frag.mol.setProperty("CHILDREN_DIR", childrenDir); 
    }
    frag.mol.setProperty("COUNTER", String.valueOf(frag.counter));

    File fil = new File(path+File.separator +
        "fragment_" + String.valueOf(myID) + "." + format );
    boolean ok = putMolecule(fil, frag.mol);
    // childrenDir is never null here, so the message appears only when putMolecule fails.
    if ((childrenDir != null) && ok){
      File dir = new File(childrenDir);
      if (frag.children != null) {
        if ((dir.exists() && dir.isDirectory()) || dir.mkdir() ) {
          for (int i = 0; i < frag.children.size(); i ++) {
            int childIndex = frag.children.elementAt(i);
            ok = ok && writeFragment(childrenDir, childIndex, i);
          }
        }
      }
    } else { System.err.println("I/O erro in writeFragment."); }
    fragVec.set(myIndex, frag);
    return ok;
  }

  
  /**
   * Prints every fragment to standard output in vector order, tagged with its children array,
   * parent index and counter; the properties are set on the stored molecules themselves.
   */
  public void dump() {
    Molecule m;
    Fragment frag;
    for (int i = 0; i < fragVec.size(); i ++) {
      frag = (Fragment)fragVec.elementAt(i);
      m = frag.mol;
      if(frag.children!= null) {
        int[] children = new int[frag.children.size()];
        frag.children.copyInto(children);
        m.setPropertyObject("CHILDREN", children);
      }
      m.setProperty("CHILDREN_DIR", null);
      m.setProperty("PARENT", String.valueOf(frag.parent));
      m.setProperty("COUNTER", String.valueOf(frag.counter));
      System.out.print(m.toFormat("sdf"));
    }
  }

  public boolean writeSingleFile(String path) {
    // One record per fragment in vector order, each carrying its parent index as PARENT, which is
    // what readSingleFile rebuilds links from.
    File outFil = new File(path+"."+format);
    MolExporter molExp = null;
    Fragment frag;
    Molecule m;
    boolean ok = true;
    try {
      FileOutputStream fo = new FileOutputStream(outFil);
      molExp = new MolExporter(fo, format);
      for (int i = 0; i < fragVec.size(); i ++) {
        frag = (Fragment)fragVec.elementAt(i);
        m = frag.mol;
        m.setProperty("CHILDREN_DIR", null);
        m.setProperty("PARENT", String.valueOf(frag.parent));
        m.setProperty("COUNTER", String.valueOf(frag.counter));
        molExp.write(m);
      }
      molExp.close();
    } catch (Exception e) {
      ok = false;
      System.err.println(e.getMessage());
    }
    return ok;
  }

  public boolean readSingleFile(String path) {
    String inpName = path+"."+format;
    MolImporter molImp = null;
    Fragment frag;
    Molecule m;
    boolean ok = true;
    try {
      molImp = new MolImporter(inpName);
      m = null;
      int indx = 0;
      // Records are indexed from 0 in read order, so a record's PARENT must point to an earlier
      // record. A fragment gets children only when a later record names it as parent. Reading
      // stops at the end, at a read error or at a missing or bad PARENT, keeping what was read.
      while ((m = getNextMolecule(molImp)) != null) {
        int parent = Integer.parseInt(m.getProperty("PARENT"));
        frag = new Fragment(m, parent, null);
        fragVec.addElement(frag);
        if (parent != -1) {
          frag = (Fragment) fragVec.elementAt(parent);
          if(frag.children == null) { frag.children = new IntVector(); }
          frag.children.addElement(indx);
        } else {
          headFragments.addElement(indx);
        }
        indx ++;
      }
    } catch (Exception e) {
      ok = false;
      System.err.println(e.getMessage());
    }
    return ok;
  }




/**
 * This class contains necessary information to find a keft fragment in the 
 * database.
 */ 
public class SearchTarget {
  /**
   * original and atomList are the caller's input; target is the trimmed molecule, and targetList
   * maps its atoms to original's indices.
   */
  public Molecule original;
  public int[] atomList;
  public Molecule target;
  public int[] targetList;
  /**
   * match is the found fragment, a leaf or a head kept as partial match; matchList maps each of
   * its atoms to an index of original, or -1.
   */
  public Fragment match;
  public int[] matchList;
  public Vector matchVec=null;
  
  SearchTarget() {
    original = null;
    atomList = null;
    matchList = null;
  }
  
  SearchTarget(Molecule original, int[] atomList) {
    this.original = original;
    this.atomList = atomList;
    matchList = null;
  }
}


/**
 * Implements all structural and stastistical information of a molecule.
 */

  public class Fragment {
    /**
     * Vector index of the parent, -1 for a head.
     */
    int parent = -1;
    /**
     * Vector indexes of the children; null marks a leaf, which a lookup must reach for a full
     * match.
     */
    IntVector children = null;
    Molecule mol = null;
    /**
     * Incremented on each leaf match and written out as COUNTER.
     */
    int counter = 0;

    public Fragment(Molecule m, int indexToParent, IntVector indexesToChildren) {
      parent = indexToParent;
      children = indexesToChildren;
      int[] parentMap = null;
      mol = m.cloneMolecule();
    }

    /**
     * Used by readFragment, which fills mol and children afterwards; parent stays -1.
     */
    Fragment() {
    }

    public void count() { counter ++; }
  }






/**
 * Returns full path and filenamer from a File object.
 * 
 * @param fil  the File object.
 * @return     absolut path with filename invoked by fil.
 */

  static String getFullName(File fil) {
    try {
      // Canonical path, or null when it cannot be resolved.
      return fil.getCanonicalPath();
    } catch (Exception e) {
      System.err.println(e.getMessage());
      return null;
    }
  }


/**
 * Returns a molecule from a File object.
 * 
 * @param fil contains full path of molecule
 * @return    Molecule contained in File fil, null when any error occured.
 */

  static Molecule getMolecule(File fil) {
    Molecule m = null;
    try {
      MolImporter molImp = new MolImporter(fil.getCanonicalPath());
      m = molImp.read();
    } catch (Exception e) {
      System.err.println(e.getMessage());
    }
    return m;
  }

  static boolean putMolecule(File fil, Molecule m) {
    try{
      // Writes m as the only record of fil in format; any error gives false.
      FileOutputStream fo = new FileOutputStream(fil);
      MolExporter molExp = new MolExporter(fo, format);
      molExp.write(m);
      molExp.close();
    } catch (Exception e) {
      System.err.println(e.getMessage());
      return false;
    }
    return true;
  }

  static Molecule getNextMolecule(MolImporter mI) {
    Molecule m = null;
    try {
      // Null at the end of input or on a read error, either of which ends readSingleFile's loop.
      m = mI.read();
    } catch (Exception e) {
      System.err.println(e.getMessage());
      m = null;
    }
    return m;
  }


}
