package beldetia.drugdesign.search;

import beldetia.struc.Molecule;

/**
 * Parameter whose value decreases in a geometric or arithmetic way.
 */
public class DecreasingParameter extends Parameter {
	public static final int GEOMETRIC = 0;
	public static final int ARITHMETIC = 1;

	/**
	 * Decreases arithmetically unless set to GEOMETRIC; alpha starts at 0.0.
	 */
	private int type = ARITHMETIC;
	private double alpha;
	
	public void statistics(Molecule parent, double parentScore, 
	                       Molecule offspring, double offspringScore, 
	                       int modifierIdx) {
    }
}
