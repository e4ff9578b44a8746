/*
 * Immutable description of one completable term: name, parameters, return value, description and a
 * type tag that picks the list icon. Its toString builds the signature shown in each list row, and
 * the list is sorted by that signature.
 */
package beldetia.alchemist.utils.codeassist;

public class AlchemistCodeCompleteInformation {
	public static final String TERM_TYPE_BUILT_IN_FUNCTION = "built-in"; 
	public static final String TERM_TYPE_PLUGIN_FUNCTION = "plugin"; 
	/**
	 * No icon is mapped to this type, so keyword rows are drawn without one.
	 */
	public static final String TERM_TYPE_KEYWORD = "keyword"; 
	public static final String TERM_TYPE_USER_DEFINED = "user-defined"; 
	public final String functionName;
	public final AlchemistCodeCompleteParameter[] parameters;	
	public final String description;
	public final String returnValue;
	public final String termType;
	
	/**
	 * Note the argument order: returnValue comes before description.
	 */
	AlchemistCodeCompleteInformation(String functionName, AlchemistCodeCompleteParameter[] parameters, String returnValue, String description, String type) {
		this.functionName = functionName;
		this.parameters = parameters;
		this.returnValue = returnValue;
		this.description = description;
		this.termType = type;
	}
	
	/**
	 * Leaves parameters null, whereas toString and the help text both read parameters.length.
	 */
	AlchemistCodeCompleteInformation(String functionName, String returnValue, String description, String type) {
		this.functionName = functionName;
		this.parameters = null;
		this.returnValue = returnValue;
		this.description = description;
		this.termType = type;
	}
	
	@Override
	public String toString() {
		boolean firstParam = true;
		StringBuffer output = new StringBuffer();
		output.append(functionName + "(");
		for (int i=0; i<parameters.length; i++) {
			AlchemistCodeCompleteParameter p = parameters[i];
			//!optional, !multiple, 1
			if (!p.isOptional() && !p.isMultiple() && p.getCount() == 1) {
				output.append((firstParam? "" : ", ")+p.getParameterName());
				firstParam = false;
			}
			//!optional, !multiple, N
			else if (!p.isOptional() && !p.isMultiple() && p.getCount() != 1) {
				for (int j=0; j<p.getCount(); j++) {
					output.append((firstParam? "" : ", ")+p.getParameterName());
					firstParam = false;
				}
			}
			//!optional, multiple, 1
			else if (!p.isOptional() && p.isMultiple() && p.getCount() == 1) {
				output.append((firstParam? "" : ", ")+p.getParameterName()+", [...,"+p.getParameterName()+"]");
				firstParam = false;
			}
			//optional, !multiple, 1
			else if (p.isOptional() && !p.isMultiple() && p.getCount() == 1) {
				output.append((firstParam? "" : ", ")+"["+p.getParameterName()+"]");
				firstParam = false;
			}
			//optional, !multiple, N
			else if (p.isOptional() && !p.isMultiple() && p.getCount() != 1) {
				// Optional parameters with a count other than 1 put the repeated names inside one
				// bracket with no separator, so name "x" with count 2 gives "[xx]".
				output.append((firstParam? "" : ", ")+"[");
				firstParam = false;
				for (int j=0; j<p.getCount(); j++) {
					output.append(p.getParameterName());
				}
				output.append("]");
			}
			//optional, multiple, 1
			else if (p.isOptional() && p.isMultiple() && p.getCount() == 1) {
				output.append((firstParam? "" : ", ")+"["+p.getParameterName()+"...]");
				firstParam = false;
			}
			// any other combination
			else {
				output.append((firstParam? "" : ", ")+p.getParameterName()+" <?>");
				firstParam = false;
			}
		}
		output.append(")");
		return output.toString();
	}
	
}
