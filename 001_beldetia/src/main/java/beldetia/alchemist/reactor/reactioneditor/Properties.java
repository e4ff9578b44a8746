package beldetia.alchemist.reactor.reactioneditor;

/**
 * Defines useful properties for curation work. 
 */
public interface Properties {
	/**
	 * Author information
	 */
	public static final String PROPERTY_AUTHOR = "AUTHOR";

	/**
	 * Example document property (human readable example)
	 */
	public static final String PROPERTY_EXAMPLE = "EXAMPLE";	

	/**
	 * Reaction name property
	 */
	public static final String PROPERTY_NAME = "NAME";

	/**
	 * Standardization document property (possible standardization considerations)
	 */
	public static final String PROPERTY_STANDARDIZATION = "STANDARDIZATION";	
	
	/**
	 * Reagent(s) involved in the reaction 
	 */
	public static final String PROPERTY_REAGENTS = "REAGENTS";

	/**
	 * Reference document property (human readable references)
	 */
	public static final String PROPERTY_REFERENCES = "REFERENCES";

	/**
	 * Exclude this reaction
	 */
	public static final String PROPERTY_EXCLUDE = "EXCLUDE";

	/**
	 * User explains the reason for exclusion (document property)
	 */
	public static final String PROPERTY_EXPLAINEXCLUDE = "EXPLAIN_EXCLUDE";

	/**
	 * Reaction reactivity
	 */
	public static final String PROPERTY_REACTIVITY = "REACTIVITY";

	/**
	 * Reason for reactivity issues (document property)
	 */
	public static final String PROPERTY_EXPLAINREACTIVITY = "EXPLAIN_REACTIVITY";

	/**
	 * Reaction selectivity
	 */
	public static final String PROPERTY_SELECTIVITY = "SELECTIVITY";

	/**
	 * Reason for selectivity issues (document property)
	 */
	public static final String PROPERTY_EXPLAINSELECTIVITY = "EXPLAIN_SELECTIVITY";

	/**
	 * Tolerance to synthesis problems considering this reaction
	 */
	public static final String PROPERTY_TOLERANCE = "TOLERANCE";	
	/**
	 * Reason for tolerance issues (document property)
	 */
	public static final String PROPERTY_EXPLAINTOLERANCE = "EXPLAIN_TOLERANCE";

	/**
	 * Synthesis code read by the metabolizer (document property).
	 */
	public static final String PROPERTY_METABOLIZER_SYNTHESISCODE = "METABOLIZER_SYNTHESISCODE";
	
	/**
	 * Parent synthesis code read by the metabolizer (document).
	 */
	public static final String PROPERTY_METABOLIZER_PARENTSYNTHESISCODE = "METABOLIZER_PARENTSYNTHESISCODE";	
	
	/**
	 * The level the metabolite appeared
	 */
	public static final String PROPERTY_METABOLIZER_SYNTHESISLEVEL = "METABOLIZER_SYNTHESISLEVEL";
	
	
	/**
	 * List of reserved properties used by the reaction editor 
	 */
	public static final String[] BELDETIA_RESERVED_PROPERTIES = { PROPERTY_EXAMPLE, PROPERTY_NAME, PROPERTY_EXCLUDE, 
																  PROPERTY_EXPLAINEXCLUDE, PROPERTY_REACTIVITY, PROPERTY_EXPLAINREACTIVITY, PROPERTY_SELECTIVITY,
																  PROPERTY_EXPLAINSELECTIVITY, PROPERTY_TOLERANCE, PROPERTY_EXPLAINTOLERANCE, PROPERTY_STANDARDIZATION }; 
	
}
