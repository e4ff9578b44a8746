package beldetia.drugdesign.search;

import beldetia.struc.Molecule;

/**
 * Parameter for the average score improvement. Counting of decreases
 * can be enabled.
 */
public class AverageScoreImprovement extends Parameter {
	/**
	 * Off by default, so score decreases are left out of the average.
	 */
	private boolean isDecreaseCounted = false;

	public void statistics(Molecule parent, double parentScore, 
	                       Molecule offspring, double offspringScore, 
	                       int modifierIdx) {
    }
}
