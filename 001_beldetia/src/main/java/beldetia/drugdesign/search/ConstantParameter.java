/*
 * Holds an algorithm parameter with a fixed value; its statistics method takes each parent and
 * offspring report and changes no state.
 */
package beldetia.drugdesign.search;

import beldetia.struc.Molecule;

/**
 * Algorithm parameter with a constant value.
 */
public class ConstantParameter extends Parameter {
	
	public void statistics(Molecule parent, double parentScore, 
	                       Molecule offspring, double offspringScore, 
	                       int modifierIdx) {
    }
}
