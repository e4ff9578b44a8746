package beldetia.alchemist.utils.codeassist.marshalling;

import java.io.Serializable;
import java.util.ArrayList;

import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;

/**
 * Class Function.
 * 
 */
public class Function implements Serializable {
	
	
	//--------------------------/
	//- Class/Member Variables -/
	//--------------------------/
	
	/**
	 * Field _name
	 */
	private java.lang.String _name;
	
	/**
	 * Field _type
	 */
	private java.lang.String _type;
	
	/**
	 * Field _aliasList
	 */
	private java.util.ArrayList _aliasList;
	
	/**
	 * Field _description
	 */
	private java.lang.String _description;
	
	/**
	 * Field _parameterMode
	 */
	private ParameterMode _parameterMode;
	
	/**
	 * Field _returnValue
	 */
	private ReturnValue _returnValue;
	
	
	//----------------/
	//- Constructors -/
	//----------------/
	
	public Function() {
		super();
		// Only the alias list is created here. Name, type, description, parameterMode and
		// returnValue stay null until set.
		this._aliasList = new ArrayList();
	} //-- beldetia.alchemist.utils.codeassist.marshalling.Function()
	
	
	//-----------/
	//- Methods -/
	//-----------/
	
	/**
	 * Method addAlias
	 * 
	 * 
	 * 
	 * @param vAlias
	 */
	public void addAlias(beldetia.alchemist.utils.codeassist.marshalling.Alias vAlias)
	throws java.lang.IndexOutOfBoundsException {
		// Appends at the end. A null argument is accepted and comes back as is from getAlias.
		_aliasList.add(vAlias);
	} //-- void addAlias(beldetia.alchemist.utils.codeassist.marshalling.Alias) 
	
	/**
	 * Method addAlias
	 * 
	 * 
	 * 
	 * @param index
	 * @param vAlias
	 */
	public void addAlias(int index, beldetia.alchemist.utils.codeassist.marshalling.Alias vAlias)
	throws java.lang.IndexOutOfBoundsException {
		// ArrayList accepts indexes 0 through size inclusive here. A negative or larger index
		// throws IndexOutOfBoundsException.
		_aliasList.add(index, vAlias);
	} //-- void addAlias(int, beldetia.alchemist.utils.codeassist.marshalling.Alias) 
	
	/**
	 * Method clearAlias
	 */
	public void clearAlias() {
		_aliasList.clear();
	} //-- void clearAlias() 
	
	/**
	 * Method enumerateAlias
	 */
	public java.util.Enumeration enumerateAlias() {
		// Backed by the live list. Changing the aliases mid-enumeration makes the next read throw
		// ConcurrentModificationException.
		return new org.exolab.castor.util.IteratorEnumeration(_aliasList.iterator());
	} //-- java.util.Enumeration enumerateAlias() 
	
	/**
	 * Method getAlias
	 * 
	 * 
	 * 
	 * @param index
	 */
	public beldetia.alchemist.utils.codeassist.marshalling.Alias getAlias(int index)
	throws java.lang.IndexOutOfBoundsException {
		//-- check bounds for index
		if (index < 0 || index >= _aliasList.size()) {
			// Valid indexes are 0 to getAliasCount() minus one. With no aliases, every index
			// throws.
			throw new IndexOutOfBoundsException();
		}
		
		return (beldetia.alchemist.utils.codeassist.marshalling.Alias) _aliasList.get(index);
	} //-- beldetia.alchemist.utils.codeassist.marshalling.Alias getAlias(int) 
	
	/**
	 * Method getAlias
	 */
	public beldetia.alchemist.utils.codeassist.marshalling.Alias[] getAlias() {
		// Builds a new array per call. An empty list gives a zero-length array, never null; the
		// elements are shared with the list.
		int size = _aliasList.size();
		beldetia.alchemist.utils.codeassist.marshalling.Alias[] mArray = new beldetia.alchemist.utils.codeassist.marshalling.Alias[size];
		for (int index = 0; index < size; index++) {
			mArray[index] = (beldetia.alchemist.utils.codeassist.marshalling.Alias) _aliasList.get(index);
		}
		return mArray;
	} //-- beldetia.alchemist.utils.codeassist.marshalling.Alias[] getAlias() 
	
	/**
	 * Method getAliasCount
	 */
	public int getAliasCount() {
		return _aliasList.size();
	} //-- int getAliasCount() 
	
	/**
	 * Returns the value of field 'description'.
	 * 
	 * @return the value of field 'description'.
	 */
	public java.lang.String getDescription() {
		return _description;
	} //-- java.lang.String getDescription() 
	
	/**
	 * Returns the value of field 'name'.
	 * 
	 * @return the value of field 'name'.
	 */
	public java.lang.String getName() {
		return _name;
	} //-- java.lang.String getName() 
	
	/**
	 * Returns the value of field 'parameterMode'.
	 * 
	 * @return the value of field 'parameterMode'.
	 */
	public ParameterMode getParameterMode() {
		// Returns null until a parameter mode is set.
		return _parameterMode;
	} //-- ParameterMode getParameterMode() 
	
	/**
	 * Returns the value of field 'returnValue'.
	 * 
	 * @return the value of field 'returnValue'.
	 */
	public ReturnValue getReturnValue() {
		return _returnValue;
	} //-- ReturnValue getReturnValue() 
	
	/**
	 * Returns the value of field 'type'.
	 * 
	 * @return the value of field 'type'.
	 */
	public java.lang.String getType() {
		return _type;
	} //-- java.lang.String getType() 
	
	/**
	 * Method isValid
	 */
	public boolean isValid() {
		try {
			// Only ValidationException becomes false.
			validate();
		} catch (org.exolab.castor.xml.ValidationException vex) {
			return false;
		}
		return true;
	} //-- boolean isValid() 
	
	/**
	 * Method marshal
	 * 
	 * 
	 * 
	 * @param out
	 */
	public void marshal(java.io.Writer out)
	throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
		
		Marshaller.marshal(this, out);
	} //-- void marshal(java.io.Writer) 
	
	/**
	 * Method marshal
	 * 
	 * 
	 * 
	 * @param handler
	 */
	public void marshal(org.xml.sax.ContentHandler handler)
	throws java.io.IOException, org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
		
		Marshaller.marshal(this, handler);
	} //-- void marshal(org.xml.sax.ContentHandler) 
	
	/**
	 * Method removeAlias
	 * 
	 * 
	 * 
	 * @param vAlias
	 */
	public boolean removeAlias(beldetia.alchemist.utils.codeassist.marshalling.Alias vAlias) {
		// Removes only the first entry equal to the argument. Returns false when none matches.
		boolean removed = _aliasList.remove(vAlias);
		return removed;
	} //-- boolean removeAlias(beldetia.alchemist.utils.codeassist.marshalling.Alias) 
	
	/**
	 * Method setAlias
	 * 
	 * 
	 * 
	 * @param index
	 * @param vAlias
	 */
	public void setAlias(int index, beldetia.alchemist.utils.codeassist.marshalling.Alias vAlias)
	throws java.lang.IndexOutOfBoundsException {
		//-- check bounds for index
		if (index < 0 || index >= _aliasList.size()) {
			throw new IndexOutOfBoundsException();
		}
		// Replaces an existing slot only, so the list size stays the same.
		_aliasList.set(index, vAlias);
	} //-- void setAlias(int, beldetia.alchemist.utils.codeassist.marshalling.Alias) 
	
	/**
	 * Method setAlias
	 * 
	 * 
	 * 
	 * @param aliasArray
	 */
	public void setAlias(beldetia.alchemist.utils.codeassist.marshalling.Alias[] aliasArray) {
		//-- copy array
		_aliasList.clear();
		// The old aliases are cleared before the array is read, so a null array throws
		// NullPointerException after they are gone. For example, two aliases followed by a
		// one-element array leaves getAliasCount() at 1.
		for (int i = 0; i < aliasArray.length; i++) {
			_aliasList.add(aliasArray[i]);
		}
	} //-- void setAlias(beldetia.alchemist.utils.codeassist.marshalling.Alias[]) 
	
	/**
	 * Sets the value of field 'description'.
	 * 
	 * @param description
	 *                the value of field 'description'.
	 */
	public void setDescription(java.lang.String description) {
		this._description = description;
	} //-- void setDescription(java.lang.String) 
	
	/**
	 * Sets the value of field 'name'.
	 * 
	 * @param name
	 *                the value of field 'name'.
	 */
	public void setName(java.lang.String name) {
		this._name = name;
	} //-- void setName(java.lang.String) 
	
	/**
	 * Sets the value of field 'parameterMode'.
	 * 
	 * @param parameterMode
	 *                the value of field 'parameterMode'.
	 */
	public void setParameterMode(ParameterMode parameterMode) {
		this._parameterMode = parameterMode;
	} //-- void setParameterMode(ParameterMode) 
	
	/**
	 * Sets the value of field 'returnValue'.
	 * 
	 * @param returnValue
	 *                the value of field 'returnValue'.
	 */
	public void setReturnValue(ReturnValue returnValue) {
		this._returnValue = returnValue;
	} //-- void setReturnValue(ReturnValue) 
	
	/**
	 * Sets the value of field 'type'.
	 * 
	 * @param type
	 *                the value of field 'type'.
	 */
	public void setType(java.lang.String type) {
		this._type = type;
	} //-- void setType(java.lang.String) 
	
	/**
	 * Method unmarshal
	 * 
	 * 
	 * 
	 * @param reader
	 */
	public static beldetia.alchemist.utils.codeassist.marshalling.Function unmarshal(java.io.Reader reader)
	throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
		// Castor reads the XML into a new Function. The cast assumes the result is of this class.
		return (beldetia.alchemist.utils.codeassist.marshalling.Function) Unmarshaller.unmarshal(beldetia.alchemist.utils.codeassist.marshalling.Function.class, reader);
	} //-- beldetia.alchemist.utils.codeassist.marshalling.Function unmarshal(java.io.Reader) 
	
	/**
	 * Method validate
	 */
	public void validate()
	throws org.exolab.castor.xml.ValidationException {
		// A fresh Validator is made per call.
		org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
		validator.validate(this);
	} //-- void validate() 

	   static Class class$(String className) {
		   try {
			    return Class.forName(className);
		   }catch (ClassNotFoundException e) {
			    // Keeps only the message of ClassNotFoundException, not the exception itself.
			    throw new NoClassDefFoundError(e.getMessage());
		   }
		} //-- Class class$(String)
   }
