package beldetia.drugdesign.search;

import java.util.Vector;

/**
 * Survivor selector based on clustering of the molecular population.
 */
public class ClusterSelector extends SurvivorSelector {
	/**
	 * Codes for the clustering field, starting at 1; an unset field holds 0.
	 */
	public static final int JARP = 1;
	public static final int WARD = 2;

	private int clustering;
	private String goalFunction = null;

	public void select(Vector allMolecules, Vector selected) {
    }
}
