package beldetia.drugdesign.search;

import beldetia.struc.Molecule;

import java.util.Random;

/**
 * The random parent selector simply returns random molecules from
 * the parent pool.
 */
public class RandomParentSelector extends ParentSelector {
	private Random rg = new Random();
	private int noParents = 0;

	/**
	 * Notifies this algorithm component about the beginning of a
	 * new generation.
	 */
	public void startGeneration() {
		// The pool size is read once per generation, so later pool changes are not seen until the
		// next call.
		noParents = search.parentPool.size();
	}

	/**
	 * Selects a parent and returns its reference. 
	 * @return reference to parent molecule
	 */
	public Molecule selectFirst() {
		// Guards nextInt, which throws on 0, so an empty pool yields null.
		if (noParents == 0) {
			return null;
		}
		return (Molecule)search.parentPool.elementAt(rg.nextInt(noParents));
	}

	/**
	 * Selects another parent and returns its reference. 
	 * @return reference to parent molecule
	 */
	public Molecule selectNext() {
		// Each call is an independent draw, so the same parent can come back.
		return selectFirst(); // no difference
	}
}
