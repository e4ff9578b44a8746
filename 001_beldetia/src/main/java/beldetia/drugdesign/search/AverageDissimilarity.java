package beldetia.drugdesign.search;

import beldetia.struc.Molecule;

/**
 * Parameter for the average dissimilarity of the molecular population.
 */
public class AverageDissimilarity extends Parameter {
	
	/**
	 * Called with one parent and offspring pair, both scores and the modifier index.
	 */
	public void statistics(Molecule parent, double parentScore, 
	                       Molecule offspring, double offspringScore, 
	                       int modifierIdx) {
    }
}
