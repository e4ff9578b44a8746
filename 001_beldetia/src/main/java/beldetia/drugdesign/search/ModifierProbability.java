/*
 * Holds the settings for modifier choice probabilities: a target rate of 0.2, factors 2.0 and 0.5,
 * a generated count starting at zero, and a starting-probability array that is null until
 * assigned. Statistics receives the modifier index but leaves every field unchanged.
 */
package beldetia.drugdesign.search;

import beldetia.struc.Molecule;

/**
 * Parameter for the probabilities of choosing the modifier operators.
 */
public class ModifierProbability extends Parameter {
	private double goalImproveRate = 0.2;
	private double increaseFactor = 2.0;
	private double decreaseFactor = 0.5;
	private int allGeneratedCount = 0;
	private double[] startingProbabilities;

	public void statistics(Molecule parent, double parentScore, 
	                       Molecule offspring, double offspringScore, 
	                       int modifierIdx) {
    }
}
