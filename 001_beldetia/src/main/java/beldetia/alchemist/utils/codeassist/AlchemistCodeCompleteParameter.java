/*
 * Describes one parameter by its name, type, description and optional, multiple and count values.
 * The package-private constructor sets them once, and no setter exists, so getters only read them.
 * These values decide how a signature brackets or repeats the name, and optional and multiple add
 * notes to the help text.
 */
package beldetia.alchemist.utils.codeassist;

public class AlchemistCodeCompleteParameter {
	private String parameterName;
	private String type;
	private String description;
	private boolean optional = false;
	private boolean multiple = false;
	private int count = 1;
	
	AlchemistCodeCompleteParameter(final String parameterName, final String type, final String description, final boolean optional, final boolean multiple, final int count) {
		this.parameterName = parameterName;
		this.type = type;
		this.description = description;
		this.optional = optional;
		this.multiple = multiple;
		this.count = count;
	}

	public int getCount() {
		return count;
	}

	public boolean isOptional() {
		return optional;
	}

	public String getParameterName() {
		return parameterName;
	}

	public String getDescription() {
		return description;
	}

	public String getType() {
		return type;
	}

	public boolean isMultiple() {
		return multiple;
	}
}
