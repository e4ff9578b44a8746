/*
 * Wraps a FragmentDistributor for a myMolecule and exposes its fragment build commands.
 * FragmentRetriever is the command that places one fragment occurrence from stored coordinates.
 */
package beldetia.marvin.modelling.build;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.debug.Printouts;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modelling.util.U;

import java.util.Vector;

public class FragmentLookup{

   BuildCommand[] availables = null;

   myMolecule mol = null;

   public FragmentDistributor fD = null;

   /**
    * Static: the two-argument constructor overwrites it for all later lookups, and the
    * one-argument constructor uses whatever value it holds at that moment.
    */
   public static boolean storeNewFragments = false;

   debugPrintout debug = null;

   /**
    * Only iterates the rings for debug output and changes no state.
    */
   void lookSSSR(){
      if (debug!=null) debug.printBC("Look for SSSR rings");
      int[][] SSSR = mol.SSSR;
      for (int rno=0; rno<SSSR.length; rno++){
         if (debug!=null){
            debug.println("Checking SSSR ring " + rno);
            mol.placeApplet("Ring atoms", U.sel(SSSR[rno]));
         }
      }
   }

   /**
    * Sets only fD, so mol and debug stay null.
    */
   public FragmentLookup(myMolecule mol, boolean store){
      storeNewFragments = store;
      fD = new FragmentDistributor(mol, storeNewFragments);
   }

   public FragmentLookup(myMolecule mol){
      long t0 = System.currentTimeMillis();
      System.err.println("FragmentLookup initialization.");
      this.mol = mol;
      debug = CleanArgs.getDebug();
      if (debug!=null){
         debug.incLevel("Fragment lookup");
         mol.placeApplet("Structure");
      }
      fD = new FragmentDistributor(mol,storeNewFragments);
      long t1 = System.currentTimeMillis();
      System.err.println("FragmentLookup initialization was done in " + (t1 - t0) + " ms.");
      if (debug!=null) debug.decLevel();
   }

   /**
    * Repeated calls return the distributor's cached vector.
    */
   public Vector getAvailables(){
      Vector availables = fD.retrieveFragments();
      return availables;
   }

   public static class FragmentRetriever extends BuildCommand {

      double[][][] coords = null;
      int[] atomlist;
      myMolecule mol;
      BuildSequence.Build cmd = null;

      public void initProgressMonitor() {
      }

      myMolecule getOrigMol(){
         return mol;
      }

      BuildSequence.Build getCommand(){
         return cmd;
      }

      /**
       * Hands the stored coordinates to registerCoordinates and returns 1 whatever
       * expectedConformers is.
       */
      int invokeBuild(int expectedConformers){
         debugPrintout debug = CleanArgs.getDebug();
         if (debug!=null){
             debug.println("Fragment retrieve");
             if (mol!=null) Printouts.place3DApplet(
                "Retrieved fragment", mol.getOriginalMolCopy(), atomlist, coords);
         }
         registerCoordinates(coords);
         return 1;
      }

      boolean hasDirectBuildChildFailed(){
         return false;
      }

      public FragmentRetriever(myMolecule mol ,int[] atomlist, int[] anchorlist, int[] commonlist, double[][][] coordinates){
         this.mol = mol;
         this.atomlist = atomlist;
         this.coords = coordinates;
         // The build step is a SimpleBuild holding the same atom, anchor and common lists.
         cmd = new BuildSequence.SimpleBuild( atomlist, anchorlist, commonlist, mol);
      }
   }




}
