package beldetia.drugdesign.search;

import beldetia.struc.Molecule;

/**
 * Parameter for the number of generations without improvement of the
 * best score.
 */
public class GenerationWithoutImprovementCount extends Parameter {
	
	/**
	 * Receives each parent and offspring pair together with both of their scores.
	 */
	public void statistics(Molecule parent, double parentScore, 
	                       Molecule offspring, double offspringScore, 
	                       int modifierIdx) {
    }
}
