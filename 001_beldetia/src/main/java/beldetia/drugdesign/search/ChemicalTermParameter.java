package beldetia.drugdesign.search;

import beldetia.struc.Molecule;

/**
 * Parameter based on a chemical term given in the formula attribute.
 */
public class ChemicalTermParameter extends Parameter {
	/**
	 * Chemical term this parameter is based on; null until set.
	 */
	private String formula;

	public void statistics(Molecule parent, double parentScore, 
	                       Molecule offspring, double offspringScore, 
	                       int modifierIdx) {

    }
}
