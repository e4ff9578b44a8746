/*
 * Collects Parameter objects in insertion order in a raw ArrayList. getParameter builds a fresh
 * array on each call, so changing that array leaves the list unchanged.
 */
package beldetia.alchemist.utils.codeassist.marshalling;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Class ParameterSelect: the alternative parameters of one parameter position.
 */
public class ParameterSelect implements Serializable {
	private static final long serialVersionUID = 1L;

	private ArrayList _parameterList = new ArrayList();

	public void addParameter(Parameter vParameter) {
		_parameterList.add(vParameter);
	}

	public Parameter[] getParameter() {
		return (Parameter[]) _parameterList.toArray(new Parameter[_parameterList.size()]);
	}

	public int getParameterCount() {
		return _parameterList.size();
	}
}
