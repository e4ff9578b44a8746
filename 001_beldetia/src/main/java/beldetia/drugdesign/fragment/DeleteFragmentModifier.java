/*
 * A fragment-based molecule modifier whose offspring generation leaves both vectors untouched and
 * returns zero, so it adds no new molecules.
 */
package beldetia.drugdesign.fragment;

import beldetia.drugdesign.search.MoleculeModifier;

import java.util.Vector;

public class DeleteFragmentModifier extends MoleculeModifier implements FragmentBasedStrategyObject {
   private int maxFragmentsToDelete = 2;
   private boolean incompatibleParentReplaceable = false;

   public int generateOffspring(Vector parents, Vector offspring){
       // fragment deletion produces no offspring
       return 0;
   }
}
