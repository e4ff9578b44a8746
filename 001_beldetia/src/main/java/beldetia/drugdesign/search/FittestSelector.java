package beldetia.drugdesign.search;

import java.util.Vector;

/**
 * Survivor selector based on the fittest molecules.
 */
public class FittestSelector extends SurvivorSelector {
	/**
	 * Name of the goal function; null until set.
	 */
	private String goalFunction = null;

	public void select(Vector allMolecules, Vector selected) {
	}
}
