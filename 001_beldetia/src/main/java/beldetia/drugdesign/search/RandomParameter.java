/*
 * Holds the change magnitude of a parameter with random changes; the statistics method receives
 * parent and offspring scores and keeps no state.
 */
package beldetia.drugdesign.search;

import beldetia.struc.Molecule;

/**
 * Parameter with random changes of its value.
 */
public class RandomParameter extends Parameter {
	private double changeMagnitude;

	public void statistics(Molecule parent, double parentScore, 
	                       Molecule offspring, double offspringScore, 
	                       int modifierIdx) {
    }
}
