package beldetia.drugdesign.search;

import beldetia.struc.Molecule;

/**
 * Parent selector preferring the elite of the population.
 */
public class ElitistParentSelector extends ParentSelector {
	/**
	 * Codes for elitismMode, starting at 1; an unset field holds 0.
	 */
	public static final int ELITISM_NO1 = 1;
	public static final int ELITISM_GROUP = 2;
	public static final int ELITISM_PROBABILITY = 3;

	private String score;
	/**
	 * Exclusive elitism is off by default.
	 */
	private boolean exclusiveElitism = false;
	private int elitismMode;
	
	/**
	 * Method is called to ask for the parent molecules.
	 * @return parent molecule to be modified
	 */
	public Molecule selectFirst() {
		return null;
	}

	/**
	 * Method is called to ask for more parent molecule.
	 * @return parent molecule to be modified
	 */
	public Molecule selectNext() {
		return null;
	}
}
