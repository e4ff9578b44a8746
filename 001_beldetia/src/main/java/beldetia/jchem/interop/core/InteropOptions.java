/*
 * Lists the keys that the option parser accepts in InteropJChemSearch.setOptions. Each key here
 * has a matching branch in setOptions, so adding an option means changing both.
 */
package beldetia.jchem.interop.core;

public class InteropOptions {

	/**
	 * Allowed options for search
	 */
	public static final String[] allowedSearchOptions = {
												"t",
												"queryType",
												"absoluteStereo",
												"exactQueryAtomMatching",
												"exactRadicalMatching",
												"exactIsotopeMatching",
												"exactChargeMatching",
												"doubleBondStereo",
												"HCountMatching",
												"ctFilter",
												"filterQuery",
												"simThreshold",
												"exactStereoMatching",
												"stereoSearch",
												"maxHitCount",
												"maxTime",
												"ignoreMixtureBrackets",
												"exactRadicalMatchingOption",
												"exactIsotopeMatchingOption",
												"exactChargeMatchingOption",
												"dissimilarityMetric",
												"tautomerSearch",
												"vagueBond",
											};
}
