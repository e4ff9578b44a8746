/*
 * Holds the settings of a parameter driven by the rate of improved offspring: a target rate of
 * 0.2, factors 2.0 and 0.5, and counters of generated and improved offspring starting at zero.
 * Statistics leaves all of them unchanged.
 */
package beldetia.drugdesign.search;

import beldetia.struc.Molecule;

/**
 * Parameter driven by the rate of improved offspring.
 */
public class ImproveRateParameter extends Parameter {
	private double goalImproveRate = 0.2;
	private double increaseFactor = 2.0;
	private double decreaseFactor = 0.5;
	private int allGeneratedCount = 0;
	private int improvedCount = 0;

	public void statistics(Molecule parent, double parentScore, 
	                       Molecule offspring, double offspringScore, 
	                       int modifierIdx) {
    }
}
