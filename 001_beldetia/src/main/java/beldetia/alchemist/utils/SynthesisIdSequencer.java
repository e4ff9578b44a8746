package beldetia.alchemist.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Class for handling indexes of partial synthesis products.
 * So far it is used for setting index values for both molecules
 * and the reactions generating them in partial library generation.
 * 
 * It is not thread safe.
 */
public class SynthesisIdSequencer {
	
	/**
	 * List that contains current indexes for reactions
	 */
	private List indexes = new ArrayList();
	
	/**
	 * Singleton instance of the class
	 */
	private static SynthesisIdSequencer instance = new SynthesisIdSequencer();
	
	/**
	 * Returns the singleton instance of the class
	 * 
	 * @return the abovementioned singleton instance
	 */
	public static SynthesisIdSequencer getInstance() {
		return instance;
	}
	
	/**
	 * Returns the index value for a given position in the
	 * index list.
	 * 
	 * @return the index value that is looked for
	 */
	public int getNextIndex(int position) {
		if(position > indexes.size()) {
			indexes.add(position - 1, new Integer(1));
			return 1;
		}
		Integer integer = (Integer) indexes.get(position - 1);
		integer = new Integer(integer.intValue() + 1);
		indexes.set(position - 1, integer);
		return integer;
	}
}
