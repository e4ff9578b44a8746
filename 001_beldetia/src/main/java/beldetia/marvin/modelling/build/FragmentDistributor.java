/*
 * Finds stored 3D fragments that cover parts of a molecule and turns each occurrence into a
 * FragmentRetriever build command. A constructor works on a clone of the molecule and, on the
 * first use of the class, loads the shared FragmentMine from the fragments directory under the
 * user's home. findFragments looks up single centre atoms with more than four neighbours, then
 * each SSSR ring, optionally stores unknown ones, and groups the occurrences of each stored
 * fragment. retrieveFragments, which runs findFragments if needed, extends each occurrence's atom
 * mapping by the neighbours of its matched atoms and caches the resulting command list.
 */
package beldetia.marvin.modelling.build;

import beldetia.marvin.modelling.debug.ErrPrint;
import beldetia.marvin.modelling.struc.ConformersDescriptor;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.struc.Molecule;

import java.io.File;
import java.util.BitSet;
import java.util.Vector;

public class FragmentDistributor{

   /**
    * Field initializers run in textual order, so this must stay above the path fields that are
    * built from it.
    */
   String CXLib = getBeldetiaLib();
   
   public final String fragmentPath = CXLib + File.separator + "fragments";
   String  centerPath = CXLib + File.separator + "fragments" + File.separator + "centers";
   String  ringPath   = CXLib + File.separator + "fragments" + File.separator + "rings";
   String  chainPath  = CXLib + File.separator + "fragments" + File.separator + "chains";

   /**
    * One SearchTarget per distinct stored fragment found; its matchVec holds one match list for
    * every occurrence in the molecule.
    */
   public Vector targetVec = null;
   /**
    * Indexed by molecule atom; each entry holds {target index, position in that fragment's match
    * list} pairs, filled by fillAtomFlags.
    */
   Vector[] fragIndexVec = null;
   /**
    * Per molecule atom, the set of targetVec indices whose occurrences contain that atom.
    */
   BitSet[] atomInFrag = null;
   /**
    * Cached result of retrieveFragments; once set, later calls return it unchanged.
    */
   Vector retVec = null;

   /**
    * Static, so it is read from disk once and shared by every instance, and fragments added by one
    * instance are seen by later ones.
    */
   public static FragmentMine fragmentMine = null;

   public Molecule m = null;
   public myMolecule myM = null;
   public int[][] cTab = null;
   public int[][] bTab = null;
   long lastTime;

   boolean molDump = false;

   /**
    * When true, findFragments adds fragments missing from the mine and searches again.
    */
   boolean collectFragments = false;

   public FragmentDistributor(Molecule mol){
      init(mol);
   }

   public FragmentDistributor(Molecule mol,boolean store){
      collectFragments = store;
      init(mol);
   }

   /**
    * Only the myMolecule constructors set myM; with the Molecule constructors it stays null, and
    * every FragmentRetriever built later then gets a null molecule.
    */
   public FragmentDistributor(myMolecule myMol){
       myM = myMol;
      init(myM.getOriginalMolCopy());
   }

   public FragmentDistributor(myMolecule myMol,boolean store){
       collectFragments = store;
       myM = myMol;
      init(myM.getOriginalMolCopy());
   }

   void init(Molecule mol){
      lastTime = System.currentTimeMillis();
      boolean doInit = false;
      // All later lookups use the clone m, and cTab and bTab are read from that clone so their
      // atom indices agree with m.
      m = mol.cloneMolecule();
      cTab = m.getCtab();
      bTab = m.getBtab();
      if (fragmentMine==null){
         doInit = true;
         System.err.println("Common fragments read in Distributor initialization from " + fragmentPath);
         fragmentMine = new FragmentMine(fragmentPath);
         System.err.println("Total number of fragments is:" + fragmentMine.fragVec.size());
      }
      if (doInit)
         System.err.println("FragmentDistributor initialization done in " +
                            (System.currentTimeMillis() - lastTime) + " ms.");
   }

   /**
    * Matches are compared by reference, so a second hit on the same stored fragment appends its
    * matchList to the existing target. A new fragment starts a matchVec with its own list and is
    * appended to targetVec.
    */
   void addToTarget(FragmentMine.SearchTarget sTarget){
      boolean found = false;
      for (int i=0; i<targetVec.size(); i++){
         FragmentMine.SearchTarget target = (FragmentMine.SearchTarget) targetVec.elementAt(i);
         if (target.match==sTarget.match){
            target.matchVec.addElement(sTarget.matchList);
            found = true;
         }
      }
      if (!found){
         sTarget.matchVec = new Vector();
         sTarget.matchVec.addElement(sTarget.matchList);
         targetVec.addElement(sTarget);
      }
   }

   /**
    * Every matched fragment position i with molecule atom iAtom records {index, i} and sets bit
    * index on iAtom; negative entries mark unmatched fragment atoms and are skipped. Example:
    * match list {4,-1,2} for target 0 adds {0,0} to atom 4 and {0,2} to atom 2.
    */
   void fillAtomFlags(int index, FragmentMine.SearchTarget target){
      for (int iT=0; iT<target.matchVec.size(); iT++){
         int[] matchList = (int[]) target.matchVec.elementAt(iT);
         for (int i=0; i<matchList.length; i++){
            int iAtom = matchList[i];
            if (iAtom>=0){
               int[] fragInd = new int[2];
               fragInd[0] = index;
               fragInd[1] = i;
               fragIndexVec[iAtom].addElement(fragInd);
               atomInFrag[iAtom].set(index);
            }
         }
      }
   }

   public void findFragments(){
      System.err.println("Enter findFragments.");
      lastTime = System.currentTimeMillis();
      targetVec = new Vector();
      // The per-atom tables are rebuilt from scratch, so a repeated call discards earlier targets.
      fragIndexVec = new Vector[m.getAtomCount()];
      atomInFrag = new BitSet[m.getAtomCount()];
      for (int i=0; i<m.getAtomCount(); i++){
         fragIndexVec[i] = new Vector();
         atomInFrag[i] = new BitSet();
      }
   //..center atoms:
      for (int i=0; i<m.getAtomCount(); i++){
         // Only atoms with more than four neighbours in the connection table are looked up as
         // single-atom centre fragments.
         if (cTab[i].length>4){
            FragmentMine.SearchTarget target = fragmentMine.findFragment(m, new int[] {i});
            // A centre hit is kept only if the stored fragment has 3D coordinates.
            if ((target != null) && (target.match.mol.getDim() == 3)) {
              addToTarget(target);
            }
            else if (collectFragments && target==null){
               // Searching again after the add gives a SearchTarget whose match refers to the
               // newly stored entry.
               fragmentMine.addFragment(m, new int[] {i});
               target = fragmentMine.findFragment(m, new int[] {i});
               if (target == null){
                  System.err.println("FragmentMine (center) error.");
               }
               else if (target.match.mol.getDim()==3){
                  addToTarget(target);
               }
            }
         }
      }
   //..ring fragments:
      System.err.println("Geting SSSR.");
      int[][] rSSSR = m.getSSSR();
      for (int i=0; i<rSSSR.length; i++){
         FragmentMine.SearchTarget target = fragmentMine.findFragment(m, rSSSR[i]);
         // Only rings of fewer than eight atoms are stored. Ring hits are kept here without a 3D
         // check, and retrieveFragments later skips the ones that are not 3D.
         if (collectFragments && target==null && rSSSR[i].length<8){
            if (fragmentMine.addFragment(m, rSSSR[i]))
               target = fragmentMine.findFragment(m, rSSSR[i]);
            else
               System.err.println("FragmentMine consistency error.");
            if (target==null)
               System.err.println("FragmentMine (ring) error.");
         }
         if (target!=null){
            if (molDump){
              ErrPrint.errPrint("Next fragment:", target.match.mol);
              ErrPrint.errPrintAtomList("SSSR:", rSSSR[i]);
              ErrPrint.errPrintAtomList("matchList:", target.matchList);
            }
            addToTarget(target);
        }
      }

      // Runs after all additions, so each target's index in targetVec is final.
      for (int i=0; i<targetVec.size(); i++)
        fillAtomFlags(i, (FragmentMine.SearchTarget) targetVec.elementAt(i));
      System.err.println("FragmentDistributor.FindFragments done in " +
                            (System.currentTimeMillis() - lastTime) + " ms.");
   }

    /**
     * Builds one FragmentRetriever per occurrence of each 3D target.
     */
    public Vector retrieveFragments() {
      if (retVec!=null)
         return retVec;
      if (targetVec==null) findFragments();
      lastTime = System.currentTimeMillis();
      Molecule mol = m;
      if (molDump)
          ErrPrint.errPrint("Original molecule:", mol);
      int[][] molCTab = cTab;
      retVec = new Vector();
      for (int i=0; i<targetVec.size(); i++){
         FragmentMine.SearchTarget sTarget = (FragmentMine.SearchTarget) targetVec.elementAt(i);
         Molecule frag = sTarget.match.mol;
         if (molDump)
            ErrPrint.errPrint("Fragment #" + i + ":", frag);
         if (frag.getDim()==3){
            // Conformer coordinates come from the fragment's stored Clean3DConformersDescriptor
            // property.
            ConformersDescriptor cD = (ConformersDescriptor) frag.properties().get("Clean3DConformersDescriptor");
            double [][][] c0 = cD.getCoords();
            // Swaps the first two indices of the descriptor array, so coords[a][b] is c0[b][a].
            double [][][] coords = new double[c0[0].length][c0.length][3];
            for (int ii=0; ii<c0[0].length; ii++){
                for (int j=0; j<c0.length; j++)
                    for (int k=0;k<3; k++)
                        coords[ii][j][k] = c0[j][ii][k];
            }
         //..restore all fragment context atom by atom:
            int[][] fragCTab = frag.getCtab();
            for (int j=0; j<sTarget.matchVec.size(); j++){
               int[] atomL = (int[]) sTarget.matchVec.elementAt(j);
            /*..copy of matchlist for Fragment Retriever insertion. It will
              be filled with molecule atom indeces for both atoms of the fragment
              and the fragment's context.                                      */
               int[] atomList = (int[]) atomL.clone();
            //..count fragment atoms matched to molecule atoms:
               int commonCount = 0;
               for (int k=0; k<atomList.length; k++){
                  if (atomList[k]>=0)
                     commonCount++;
               }
            /*..commonList: array of frag atoms, shared with the same atom in
                            the molecule.                                   */
               int[] commonList = new int[commonCount];
            //..anchorlist: ordered array of atoms which should be added to the original structure.
               int[] anchorList = new int[atomList.length - commonCount];
            /*..atomList in this moment should contain those atoms of the molecule, whose
                context will be the context of the particular fragment matching atom. */
               BitSet fragCommon = new BitSet(frag.getAtomCount());
               BitSet molCommon = new BitSet(mol.getAtomCount());
               commonCount = 0;
               for (int k=0; k<atomList.length; k++){
                  if (atomList[k]>=0){
                     commonList[commonCount] = atomList[k];
                     fragCommon.set(k);
                     molCommon.set(atomList[k]);
                     commonCount++;
                  }
               }
               int anchorCount = 0;
               // Only atoms matched in the original list act as centres; the context atoms mapped
               // below are not expanded further.
               for (int k=0; k<atomL.length; k++){
                  if (atomL[k]>=0){
                     int[] molList = molCTab[atomList[k]];
                     int[] fragList = fragCTab[k];
                  //..merge lists from fragment and from molecule with the same center atom:
                     int mI = 0;
                     int fI = 0;
                     // Walks the neighbour lists of molecule atom atomList[k] and fragment atom k
                     // in parallel, skipping atoms already mapped on either side and pairing the
                     // next unmapped fragment neighbour with the next unmapped molecule neighbour
                     // in list order. Example: fragment atoms {0,1,2,3} matched as {5,7,-1,-1}; if
                     // atom 5 has neighbours {7,9} and fragment atom 0 has {1,2}, then 7 and 1 are
                     // skipped, fragment atom 2 becomes molecule atom 9, and 9 is appended to
                     // anchorList.
                     while (mI<molList.length && fI<fragList.length){
                        while (mI<molList.length && molCommon.get(molList[mI])){
                           if (molCommon.get(molList[mI]))
                              mI++;
                        }
                        while (fI<fragList.length && fragCommon.get(fragList[fI])){
                           if (fragCommon.get(fragList[fI]))
                              fI++;
                        }
                        if (fI<fragList.length && mI<molList.length){
                           int fAt = fragList[fI];
                           int mAt = molList[mI];
                           fragCommon.set(fAt);
                           molCommon.set(mAt);
                           atomList[fAt] = mAt;
                           anchorList[anchorCount] = mAt;
                           anchorCount++;
                           fI++;
                           mI++;
                        }
                        else if (fI>=fragList.length && (mI<molList.length && !molCommon.get(molList[mI]))
                              || fI<fragList.length && (mI>=molList.length && !fragCommon.get(fragList[fI])) ){
                           // Reached when one side still has an unmapped neighbour after the other
                           // side is exhausted; the neighbour counts disagree, so the lists are
                           // printed and the method throws.
                           System.err.println("Error: Fragment/molecule mismatch in FragmentDistributor:");
                           System.err.println("fragList: " + fI);
                           ErrPrint.errPrintAtomList(fragList);
                           System.err.println("molList: " + mI);
                           ErrPrint.errPrintAtomList(molList);
                           ErrPrint.errPrint("Fragment:", frag);
                           ErrPrint.errPrint("Molecule:", mol);
                           fI++;
                           mI++;
                           throw new UnsupportedOperationException("makeTarget");
                        }
                     }
                  }
               }
               // The retriever receives the extended atomList, the context atoms in pairing order,
               // the matched molecule atoms and the fragment's full coordinate array.
               FragmentLookup.FragmentRetriever fR =
                  new FragmentLookup.FragmentRetriever(myM, atomList, anchorList, commonList, coords);
               retVec.addElement(fR);
            }
         }
      }
      System.err.println("FragmentDistributor.retrieveFragments done in " +
                            (System.currentTimeMillis() - lastTime) + " ms.");
      return retVec;
   }

   /**
    * A "/" separator selects the hidden ".beldetia" directory; any other separator selects
    * "beldetia".
    */
   static String getBeldetiaLib(){
   //..BeldeTia library directory in the user's home:
      String home = System.getProperty("user.home");
      String fsep = File.separator;
      if (fsep.equals("/"))
         return home + fsep + ".beldetia" + fsep + "lib";
      else
         return home + fsep + "beldetia" + fsep + "lib";
   }

}
