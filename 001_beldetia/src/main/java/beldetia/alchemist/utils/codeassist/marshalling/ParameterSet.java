package beldetia.alchemist.utils.codeassist.marshalling;

import java.io.Serializable;
import java.util.ArrayList;

import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;

/**
 * Class ParameterSet.
 * 
 */
public class ParameterSet implements Serializable {
	
	
	//--------------------------/
	//- Class/Member Variables -/
	//--------------------------/
	
	/**
	 * Field _name
	 */
	private java.lang.String _name;
	
	/**
	 * Field _parameterSelectList
	 */
	private java.util.ArrayList _parameterSelectList;
	
	
	//----------------/
	//- Constructors -/
	//----------------/
	
	public ParameterSet() {
		super();
		// Only the list is created here, so name stays null until set. The list is never
		// reassigned, so its accessors never see null.
		this._parameterSelectList = new ArrayList();
	} //-- beldetia.alchemist.utils.codeassist.marshalling.ParameterSet()
	
	
	//-----------/
	//- Methods -/
	//-----------/
	
	/**
	 * Method addParameterSelect
	 * 
	 * 
	 * 
	 * @param vParameterSelect
	 */
	public void addParameterSelect(beldetia.alchemist.utils.codeassist.marshalling.ParameterSelect vParameterSelect)
	throws java.lang.IndexOutOfBoundsException {
		// Appends at the end. A null argument is accepted and later returned as a null element.
		_parameterSelectList.add(vParameterSelect);
	} //-- void addParameterSelect(beldetia.alchemist.utils.codeassist.marshalling.ParameterSelect) 
	
	/**
	 * Method addParameterSelect
	 * 
	 * 
	 * 
	 * @param index
	 * @param vParameterSelect
	 */
	public void addParameterSelect(int index, beldetia.alchemist.utils.codeassist.marshalling.ParameterSelect vParameterSelect)
	throws java.lang.IndexOutOfBoundsException {
		// ArrayList accepts indexes 0 through size inclusive, where size appends. Anything else
		// throws IndexOutOfBoundsException, and later entries shift up by one.
		_parameterSelectList.add(index, vParameterSelect);
	} //-- void addParameterSelect(int, beldetia.alchemist.utils.codeassist.marshalling.ParameterSelect) 
	
	/**
	 * Method clearParameterSelect
	 */
	public void clearParameterSelect() {
		_parameterSelectList.clear();
	} //-- void clearParameterSelect() 
	
	/**
	 * Method enumerateParameterSelect
	 */
	public java.util.Enumeration enumerateParameterSelect() {
		// Wraps the live list's iterator. Changing the list before the enumeration ends makes the
		// next read throw ConcurrentModificationException.
		return new org.exolab.castor.util.IteratorEnumeration(_parameterSelectList.iterator());
	} //-- java.util.Enumeration enumerateParameterSelect() 
	
	/**
	 * Returns the value of field 'name'.
	 * 
	 * @return the value of field 'name'.
	 */
	public java.lang.String getName() {
		// Returns null until a name is set or read.
		return _name;
	} //-- java.lang.String getName() 
	
	/**
	 * Method getParameterSelect
	 * 
	 * 
	 * 
	 * @param index
	 */
	public beldetia.alchemist.utils.codeassist.marshalling.ParameterSelect getParameterSelect(int index)
	throws java.lang.IndexOutOfBoundsException {
		//-- check bounds for index
		if (index < 0 || index >= _parameterSelectList.size()) {
			// Valid indexes are 0 to getParameterSelectCount() minus one. The exception carries no
			// message.
			throw new IndexOutOfBoundsException();
		}
		
		return (beldetia.alchemist.utils.codeassist.marshalling.ParameterSelect) _parameterSelectList.get(index);
	} //-- beldetia.alchemist.utils.codeassist.marshalling.ParameterSelect getParameterSelect(int) 
	
	/**
	 * Method getParameterSelect
	 */
	public beldetia.alchemist.utils.codeassist.marshalling.ParameterSelect[] getParameterSelect() {
		// Builds a new array on each call. An empty list gives a zero-length array, and the
		// elements are shared with the list.
		int size = _parameterSelectList.size();
		beldetia.alchemist.utils.codeassist.marshalling.ParameterSelect[] mArray = new beldetia.alchemist.utils.codeassist.marshalling.ParameterSelect[size];
		for (int index = 0; index < size; index++) {
			mArray[index] = (beldetia.alchemist.utils.codeassist.marshalling.ParameterSelect) _parameterSelectList.get(index);
		}
		return mArray;
	} //-- beldetia.alchemist.utils.codeassist.marshalling.ParameterSelect[] getParameterSelect() 
	
	/**
	 * Method getParameterSelectCount
	 */
	public int getParameterSelectCount() {
		return _parameterSelectList.size();
	} //-- int getParameterSelectCount() 
	
	/**
	 * Method isValid
	 */
	public boolean isValid() {
		try {
			// Only ValidationException becomes false. Other exceptions propagate.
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
	 * Method removeParameterSelect
	 * 
	 * 
	 * 
	 * @param vParameterSelect
	 */
	public boolean removeParameterSelect(beldetia.alchemist.utils.codeassist.marshalling.ParameterSelect vParameterSelect) {
		// Drops the first entry equal to the argument. Returns false when nothing matches.
		boolean removed = _parameterSelectList.remove(vParameterSelect);
		return removed;
	} //-- boolean removeParameterSelect(beldetia.alchemist.utils.codeassist.marshalling.ParameterSelect) 
	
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
	 * Method setParameterSelect
	 * 
	 * 
	 * 
	 * @param index
	 * @param vParameterSelect
	 */
	public void setParameterSelect(int index, beldetia.alchemist.utils.codeassist.marshalling.ParameterSelect vParameterSelect)
	throws java.lang.IndexOutOfBoundsException {
		//-- check bounds for index
		if (index < 0 || index >= _parameterSelectList.size()) {
			throw new IndexOutOfBoundsException();
		}
		// Replaces an existing slot in place. The size never changes, so this cannot append.
		_parameterSelectList.set(index, vParameterSelect);
	} //-- void setParameterSelect(int, beldetia.alchemist.utils.codeassist.marshalling.ParameterSelect) 
	
	/**
	 * Method setParameterSelect
	 * 
	 * 
	 * 
	 * @param parameterSelectArray
	 */
	public void setParameterSelect(beldetia.alchemist.utils.codeassist.marshalling.ParameterSelect[] parameterSelectArray) {
		//-- copy array
		_parameterSelectList.clear();
		// The list is cleared before the array is read, so a null array throws
		// NullPointerException after the old entries are gone. Copying one by one keeps later
		// array changes out of the list.
		for (int i = 0; i < parameterSelectArray.length; i++) {
			_parameterSelectList.add(parameterSelectArray[i]);
		}
	} //-- void setParameterSelect(beldetia.alchemist.utils.codeassist.marshalling.ParameterSelect[]) 
	
	/**
	 * Method unmarshal
	 * 
	 * 
	 * 
	 * @param reader
	 */
	public static beldetia.alchemist.utils.codeassist.marshalling.ParameterSet unmarshal(java.io.Reader reader)
	throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
		// Castor reads the XML into a new ParameterSet. The cast assumes the result is of this
		// class.
		return (beldetia.alchemist.utils.codeassist.marshalling.ParameterSet) Unmarshaller.unmarshal(beldetia.alchemist.utils.codeassist.marshalling.ParameterSet.class, reader);
	} //-- beldetia.alchemist.utils.codeassist.marshalling.ParameterSet unmarshal(java.io.Reader) 
	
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
			    // Keeps only the message of ClassNotFoundException.
			    throw new NoClassDefFoundError(e.getMessage());
		   }
		} //-- Class class$(String)
   }
