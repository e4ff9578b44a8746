package beldetia.drugdesign.search;

import java.util.Random;

/**
 * The random operator selector simply chooses random modifiers
 * from the operator list.
 */
public class RandomOperatorSelector extends OperatorSelector {
	private Random rg = new Random();
	private int noOperations = 0;

	/**
	 * Notifies this algorithm component about the beginning of a
	 * generation.
	 */
	public void startGeneration() {
		noOperations = search.moleculeModifiers.size();
		// nextInt(0) throws, so an empty modifier list gets bound 1 and index 0 is returned.
		if (noOperations == 0) {
			noOperations = 1;
		}
	}

	/**
	 * Selects an operator from the list and returns its index.
	 * @return index of selected operator in the list
	 */
	public int selectOperator() {
		// Uniform index in 0..noOperations-1, so startGeneration must run first.
		return rg.nextInt(noOperations);
	}
}
