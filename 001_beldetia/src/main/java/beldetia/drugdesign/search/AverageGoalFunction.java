package beldetia.drugdesign.search;

import beldetia.struc.Molecule;

/**
 * Parameter for the average goal function value. Old parents and new
 * offspring can each be included or left out.
 */
public class AverageGoalFunction extends Parameter {
	/**
	 * Both groups are included by default, so the average covers old parents and new offspring
	 * alike.
	 */
	private boolean areOffspringIncluded = true;
	private boolean areParentsIncluded = true;

	public void statistics(Molecule parent, double parentScore, 
	                       Molecule offspring, double offspringScore, 
	                       int modifierIdx) {
    }
}
