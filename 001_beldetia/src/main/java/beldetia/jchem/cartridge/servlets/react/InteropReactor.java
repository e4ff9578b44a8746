/*
 * Runs a prepared reaction over one reactant set and returns the products, using either the given
 * reactant order or every ordering of the reactants. react picks the path from CachedReactData.
 * Each product set that Reactor.react returns goes through postProcessProducts, which can drop
 * duplicate product references and wrap the products into one reaction molecule. The Reactor held
 * in CachedReactData keeps state: setReactants comes first, then react is called until it returns
 * null.
 */
package beldetia.jchem.cartridge.servlets.react;

import beldetia.jchem.cartridge.servlets.JChemServletBase;
import beldetia.jchem.cartridge.servlets.react.cache.CachedReactData;
import beldetia.reaction.ReactionException;
import beldetia.reaction.Reactor;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class InteropReactor implements InteropReactorConsts
{

   /**
    * Both paths drive the single Reactor inside rData through setReactants and repeated react
    * calls, so one CachedReactData can serve only one call at a time.
    */
   public Molecule[] react(CachedReactData rData, Molecule[] reactants)
           throws Exception
   {
      Molecule[] products = null;
      SynthCodeInfo synthCodeInfo = rData.getSynthCodeInfo();

      if (rData.isPermuteReactants()) {
         synthCodeInfo.setComponentIDPropertyNamesUnified(rData.getReactor(),
                 reactants);
         products = reactPermute(rData, reactants);
      } else {
         products = reactDefault(rData, reactants);
      }

      return products;
   }

   private static Molecule[] postProcessProducts(
           CachedReactData rData, Molecule[] products) throws ReactionException
   {
      // Duplicate references are removed first, so a reaction built below is made from the reduced
      // product list.
      if (rData.isRemoveDuplProdRefs()) {
         products = Reactor.removeDuplicateProductReferences(products);
      }
      // In reaction output each product set collapses to a one-element array holding that
      // reaction.
      if (rData.getOutputType() == OUTPUT_TYPE_REACTION) {
         products = new Molecule[] { rData.getReactor().createReaction(
                 products) };
      }
      return products;
   }

   private static Molecule[] reactDefault(
           CachedReactData rData, Molecule[] reactants) throws Exception
   {
      List products = new ArrayList();
      Reactor reactor = rData.getReactor();
      reactor.setReactants(reactants);
      Molecule[] marr = reactor.react();
      // The combined product set method uses only the first result of react and requests no
      // further sets; that first result goes straight to postProcessProducts even when it is null.
      if (rData.getMethod() == METHOD_COMBINED_PRODUCTSET) {
         return postProcessProducts(rData, marr);
      }
      // Each react call yields the next product set and null ends the loop, so all sets are
      // flattened into one array in the order they were produced.
      while (marr != null) {
         marr = postProcessProducts(rData, marr);
         for (int mix = 0; mix < marr.length; mix++) {
            products.add(marr[mix]);
         }
         marr = reactor.react();
      }
      return (Molecule[]) products.toArray(new Molecule[products.size()]);
   }

   private static Molecule[] reactPermute(
           CachedReactData rData, Molecule[] reactants) throws Exception
   {
      // A HashSet keeps products equal under Molecule's equals and hashCode only once, and its
      // output order does not follow the permutation order.
      List reactantList = Arrays.asList(reactants);
      Set products = new HashSet();
      Molecule[] aMutation = new Molecule[reactantList.size()];
      ArrayList permutations = new ArrayList();
      // For n reactants this builds n! orderings, e.g. 3 reactants give 6 and 4 give 24, and the
      // reactor runs once per ordering.
      permute(reactantList, aMutation, permutations);

      Reactor reactor = rData.getReactor();
      for (int ix = 0; ix < permutations.size(); ix++) {
         Object[] objArr = (Object[]) permutations.get(ix);
         // permute stores Object arrays, which cannot be cast to Molecule[], so each ordering is
         // copied into a new Molecule array.
         aMutation = new Molecule[objArr.length];
         System.arraycopy(objArr, 0, aMutation, 0, objArr.length);
         reactor.setReactants(aMutation);
         Molecule[] marr = reactor.react();
         while (marr != null) {
            marr = postProcessProducts(rData, marr);
            for (int mix = 0; mix < marr.length; mix++) {
               products.add(marr[mix]);
            }
            marr = reactor.react();
         }
      }

      return (Molecule[]) products.toArray(new Molecule[products.size()]);
   }

   private static void debugMolecules(Molecule[] aMutation, String text)
   {
      for (int i = 0; i < aMutation.length; i++) {
         Molecule molecule = aMutation[i];
         String molAsString = "null";
         if (molecule != null) {
            molAsString = molecule.toFormat("smiles");
         }
         JChemServletBase.trace(text + "[" + i + "]: " + molAsString);
      }
   }

   /**
    * position is the number of slots already filled: the full length minus the remaining list
    * size, e.g. 3 - 2 = 1. Each remaining element is placed there in turn and the rest is
    * permuted. Removal uses equals, so all elements equal to the chosen one drop out together, and
    * the elements are expected to be pairwise unequal. An empty list adds nothing.
    */
   public static void permute(
           List currentArray, Object[] aPermutation, ArrayList permutations)
   {
      int origArrayLen = aPermutation.length;
      int currentArrayLen = currentArray.size();
      int position = origArrayLen - currentArrayLen;
      Object currentElement;
      if (currentArrayLen == 1) {
         aPermutation[position] = currentArray.get(0);
         // Every branch overwrites the one aPermutation buffer, so each finished ordering is
         // copied before it is stored.
         Object[] aperm = new Object[origArrayLen];
         System.arraycopy(aPermutation, 0, aperm, 0, origArrayLen);
         permutations.add(aperm);
      } else {
         for (int ix = 0; ix < currentArray.size(); ix++) {
            currentElement = currentArray.get(ix);
            aPermutation[position] = currentElement;
            List newCurrentArray = new ArrayList();
            Iterator iter = currentArray.iterator();
            while (iter.hasNext()) {
               Object element = iter.next();
               if (!element.equals(currentElement)) {
                  newCurrentArray.add(element);
               }
            }
            permute(newCurrentArray, aPermutation, permutations);
         }
      }
   }

   /**
    * Prints the 24 orderings of 0 to 3, one per line, as in [0,1,2,3].
    */
   public static void main(String[] args)
   {
      int arrayLen = 4;
      ArrayList theElements = new ArrayList();
      int ix;
      for (ix = 0; ix < arrayLen; ix++) {
         theElements.add(new Integer(ix));
      }
      Object[] aPermutation = new Object[arrayLen];
      ArrayList permutations = new ArrayList();
      permute(theElements, aPermutation, permutations);
      for (ix = 0; ix < permutations.size(); ix++) {
         aPermutation = (Object[]) permutations.get(ix);
         System.out.print("[");
         for (int i = 0; i < aPermutation.length; i++) {
            System.out.print(aPermutation[i]);
            if (i < aPermutation.length - 1) {
               System.out.print(",");
            } else {
               System.out.println("]");
            }
         }
      }
   }

} //end class InteropReactor

/* end of InteropReactor.java */
