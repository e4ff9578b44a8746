package beldetia.alchemist.utils.codeassist.marshalling;

import java.io.Serializable;

/**
 * Class ParameterMode: names the parameter set of a function.
 */
public class ParameterMode implements Serializable {
	private static final long serialVersionUID = 1L;

	private java.lang.String _name;

	public java.lang.String getName() {
		return this._name;
	}

	public void setName(java.lang.String name) {
		this._name = name;
	}
}
