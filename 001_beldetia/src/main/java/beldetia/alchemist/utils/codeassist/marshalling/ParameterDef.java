/*
 * Serializable bean of four string properties: ID, name, type and description. Each is null until
 * its setter is called. It only stores them; nothing here checks that an ID is set or unique.
 */
package beldetia.alchemist.utils.codeassist.marshalling;

import java.io.Serializable;

/**
 * Class ParameterDef: a parameter that parameter selects refer to by ID.
 */
public class ParameterDef implements Serializable {
	private static final long serialVersionUID = 1L;

	private java.lang.String _ID;
	private java.lang.String _name;
	private java.lang.String _type;
	private java.lang.String _description;

	public java.lang.String getID() {
		return this._ID;
	}

	public void setID(java.lang.String ID) {
		this._ID = ID;
	}

	public java.lang.String getName() {
		return this._name;
	}

	public void setName(java.lang.String name) {
		this._name = name;
	}

	public java.lang.String getType() {
		return this._type;
	}

	public void setType(java.lang.String type) {
		this._type = type;
	}

	public java.lang.String getDescription() {
		return this._description;
	}

	public void setDescription(java.lang.String description) {
		this._description = description;
	}
}
