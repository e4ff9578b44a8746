/*
 * Holds three independent ordered lists (parameter definitions, parameter sets and functions) and
 * reads or writes the whole object as XML through Castor's Marshaller, Unmarshaller and Validator.
 * Each list has the same family of accessors: append or insert, indexed get and set, a whole-array
 * get and set, remove, clear, count and enumerate. The lists are created in the constructor and
 * are never replaced, so every accessor works on the same list instance for the object's lifetime.
 * Castor can read and fill the object through these accessors, and validate or isValid can be
 * called at any point to check it.
 */
package beldetia.alchemist.utils.codeassist.marshalling;

import java.io.Serializable;
import java.util.ArrayList;

import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;

/**
 * Class CodeCompletition.
 * 
 */
public class CodeCompletition implements Serializable {
	
	
	//--------------------------/
	//- Class/Member Variables -/
	//--------------------------/
	
	/**
	 * Field _parameterDefList
	 */
	private java.util.ArrayList _parameterDefList;
	
	/**
	 * Field _parameterSetList
	 */
	private java.util.ArrayList _parameterSetList;
	
	/**
	 * Field _functionList
	 */
	private java.util.ArrayList _functionList;
	
	
	//----------------/
	//- Constructors -/
	//----------------/
	
	public CodeCompletition() {
		// Creating the lists here means a fresh object reports a count of 0 and returns empty
		// arrays instead of hitting null lists.
		super();
		this._parameterDefList = new ArrayList();
		this._parameterSetList = new ArrayList();
		this._functionList = new ArrayList();
	} //-- beldetia.alchemist.utils.codeassist.marshalling.CodeCompletition()
	
	
	//-----------/
	//- Methods -/
	//-----------/
	
	/**
	 * Method addFunction
	 * 
	 * 
	 * 
	 * @param vFunction
	 */
	public void addFunction(beldetia.alchemist.utils.codeassist.marshalling.Function vFunction)
	throws java.lang.IndexOutOfBoundsException {
		// Appends at the end. Neither null nor duplicates are rejected, so the same Function can
		// appear twice.
		_functionList.add(vFunction);
	} //-- void addFunction(beldetia.alchemist.utils.codeassist.marshalling.Function) 
	
	/**
	 * Method addFunction
	 * 
	 * 
	 * 
	 * @param index
	 * @param vFunction
	 */
	public void addFunction(int index, beldetia.alchemist.utils.codeassist.marshalling.Function vFunction)
	throws java.lang.IndexOutOfBoundsException {
		// ArrayList.add(index, e) accepts index == size as an append and shifts later elements
		// right. With 2 elements, index 2 appends and index 3 throws IndexOutOfBoundsException.
		_functionList.add(index, vFunction);
	} //-- void addFunction(int, beldetia.alchemist.utils.codeassist.marshalling.Function) 
	
	/**
	 * Method addParameterDef
	 * 
	 * 
	 * 
	 * @param vParameterDef
	 */
	public void addParameterDef(beldetia.alchemist.utils.codeassist.marshalling.ParameterDef vParameterDef)
	throws java.lang.IndexOutOfBoundsException {
		// Appends at the end with no null or duplicate check, the same as addFunction.
		_parameterDefList.add(vParameterDef);
	} //-- void addParameterDef(beldetia.alchemist.utils.codeassist.marshalling.ParameterDef) 
	
	/**
	 * Method addParameterDef
	 * 
	 * 
	 * 
	 * @param index
	 * @param vParameterDef
	 */
	public void addParameterDef(int index, beldetia.alchemist.utils.codeassist.marshalling.ParameterDef vParameterDef)
	throws java.lang.IndexOutOfBoundsException {
		// Inserts at a position and shifts the rest. The insert rules are the same as
		// addFunction(int, ...), so index may equal the size but not exceed it.
		_parameterDefList.add(index, vParameterDef);
	} //-- void addParameterDef(int, beldetia.alchemist.utils.codeassist.marshalling.ParameterDef) 
	
	/**
	 * Method addParameterSet
	 * 
	 * 
	 * 
	 * @param vParameterSet
	 */
	public void addParameterSet(beldetia.alchemist.utils.codeassist.marshalling.ParameterSet vParameterSet)
	throws java.lang.IndexOutOfBoundsException {
		_parameterSetList.add(vParameterSet);
	} //-- void addParameterSet(beldetia.alchemist.utils.codeassist.marshalling.ParameterSet) 
	
	/**
	 * Method addParameterSet
	 * 
	 * 
	 * 
	 * @param index
	 * @param vParameterSet
	 */
	public void addParameterSet(int index, beldetia.alchemist.utils.codeassist.marshalling.ParameterSet vParameterSet)
	throws java.lang.IndexOutOfBoundsException {
		_parameterSetList.add(index, vParameterSet);
	} //-- void addParameterSet(int, beldetia.alchemist.utils.codeassist.marshalling.ParameterSet) 
	
	/**
	 * Method clearFunction
	 */
	public void clearFunction() {
		_functionList.clear();
	} //-- void clearFunction() 
	
	/**
	 * Method clearParameterDef
	 */
	public void clearParameterDef() {
		_parameterDefList.clear();
	} //-- void clearParameterDef() 
	
	/**
	 * Method clearParameterSet
	 */
	public void clearParameterSet() {
		_parameterSetList.clear();
	} //-- void clearParameterSet() 
	
	/**
	 * Method enumerateFunction
	 */
	public java.util.Enumeration enumerateFunction() {
		// The enumeration walks the live list, so changing the list while enumerating can make
		// ArrayList's fail-fast iterator throw ConcurrentModificationException.
		return new org.exolab.castor.util.IteratorEnumeration(_functionList.iterator());
	} //-- java.util.Enumeration enumerateFunction() 
	
	/**
	 * Method enumerateParameterDef
	 */
	public java.util.Enumeration enumerateParameterDef() {
		return new org.exolab.castor.util.IteratorEnumeration(_parameterDefList.iterator());
	} //-- java.util.Enumeration enumerateParameterDef() 
	
	/**
	 * Method enumerateParameterSet
	 */
	public java.util.Enumeration enumerateParameterSet() {
		return new org.exolab.castor.util.IteratorEnumeration(_parameterSetList.iterator());
	} //-- java.util.Enumeration enumerateParameterSet() 
	
	/**
	 * Method getFunction
	 * 
	 * 
	 * 
	 * @param index
	 */
	public beldetia.alchemist.utils.codeassist.marshalling.Function getFunction(int index)
	throws java.lang.IndexOutOfBoundsException {
		//-- check bounds for index
		if (index < 0 || index >= _functionList.size()) {
			// This check rejects index == size, which the insert overload accepts. With 3
			// functions, index 3 throws here even though addFunction(3, f) would succeed.
			throw new IndexOutOfBoundsException();
		}
		
		// The list is untyped, so a cast is needed. The shown adders and setters only store
		// Function values.
		return (beldetia.alchemist.utils.codeassist.marshalling.Function) _functionList.get(index);
	} //-- beldetia.alchemist.utils.codeassist.marshalling.Function getFunction(int) 
	
	/**
	 * Method getFunction
	 */
	public beldetia.alchemist.utils.codeassist.marshalling.Function[] getFunction() {
		int size = _functionList.size();
		// The array is sized exactly to the list, so an empty list yields a zero-length array and
		// never null.
		beldetia.alchemist.utils.codeassist.marshalling.Function[] mArray = new beldetia.alchemist.utils.codeassist.marshalling.Function[size];
		for (int index = 0; index < size; index++) {
			// The returned array is new, but its elements are the same objects held in the list.
			// Resizing the array leaves the list as it was, but changes to an element show through
			// the list too.
			mArray[index] = (beldetia.alchemist.utils.codeassist.marshalling.Function) _functionList.get(index);
		}
		return mArray;
	} //-- beldetia.alchemist.utils.codeassist.marshalling.Function[] getFunction() 
	
	/**
	 * Method getFunctionCount
	 */
	public int getFunctionCount() {
		return _functionList.size();
	} //-- int getFunctionCount() 
	
	/**
	 * Method getParameterDef
	 * 
	 * 
	 * 
	 * @param index
	 */
	public beldetia.alchemist.utils.codeassist.marshalling.ParameterDef getParameterDef(int index)
	throws java.lang.IndexOutOfBoundsException {
		//-- check bounds for index
		if (index < 0 || index >= _parameterDefList.size()) {
			throw new IndexOutOfBoundsException();
		}
		
		// The bounds check above gives the same error for negative indexes and for index >= size.
		return (beldetia.alchemist.utils.codeassist.marshalling.ParameterDef) _parameterDefList.get(index);
	} //-- beldetia.alchemist.utils.codeassist.marshalling.ParameterDef getParameterDef(int) 
	
	/**
	 * Method getParameterDef
	 */
	public beldetia.alchemist.utils.codeassist.marshalling.ParameterDef[] getParameterDef() {
		int size = _parameterDefList.size();
		beldetia.alchemist.utils.codeassist.marshalling.ParameterDef[] mArray = new beldetia.alchemist.utils.codeassist.marshalling.ParameterDef[size];
		for (int index = 0; index < size; index++) {
			// Copies elements into a fresh array, in the same way getFunction() does.
			mArray[index] = (beldetia.alchemist.utils.codeassist.marshalling.ParameterDef) _parameterDefList.get(index);
		}
		return mArray;
	} //-- beldetia.alchemist.utils.codeassist.marshalling.ParameterDef[] getParameterDef() 
	
	/**
	 * Method getParameterDefCount
	 */
	public int getParameterDefCount() {
		return _parameterDefList.size();
	} //-- int getParameterDefCount() 
	
	/**
	 * Method getParameterSet
	 * 
	 * 
	 * 
	 * @param index
	 */
	public beldetia.alchemist.utils.codeassist.marshalling.ParameterSet getParameterSet(int index)
	throws java.lang.IndexOutOfBoundsException {
		//-- check bounds for index
		if (index < 0 || index >= _parameterSetList.size()) {
			throw new IndexOutOfBoundsException();
		}
		
		// Only reached after the bounds check, so the index is within 0..size-1.
		return (beldetia.alchemist.utils.codeassist.marshalling.ParameterSet) _parameterSetList.get(index);
	} //-- beldetia.alchemist.utils.codeassist.marshalling.ParameterSet getParameterSet(int) 
	
	/**
	 * Method getParameterSet
	 */
	public beldetia.alchemist.utils.codeassist.marshalling.ParameterSet[] getParameterSet() {
		int size = _parameterSetList.size();
		beldetia.alchemist.utils.codeassist.marshalling.ParameterSet[] mArray = new beldetia.alchemist.utils.codeassist.marshalling.ParameterSet[size];
		for (int index = 0; index < size; index++) {
			// Copies element references in list order into a fresh array.
			mArray[index] = (beldetia.alchemist.utils.codeassist.marshalling.ParameterSet) _parameterSetList.get(index);
		}
		return mArray;
	} //-- beldetia.alchemist.utils.codeassist.marshalling.ParameterSet[] getParameterSet() 
	
	/**
	 * Method getParameterSetCount
	 */
	public int getParameterSetCount() {
		return _parameterSetList.size();
	} //-- int getParameterSetCount() 
	
	/**
	 * Method isValid
	 */
	public boolean isValid() {
		try {
			// validate throws on the first problem it finds. Here that exception becomes a false
			// result, while other runtime exceptions still propagate.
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
		
		// Castor writes this object and the objects in its lists to the writer as XML. Validation
		// errors surface as ValidationException.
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
		
		// Sends the same XML as SAX events to the handler instead of to a character stream.
		Marshaller.marshal(this, handler);
	} //-- void marshal(org.xml.sax.ContentHandler) 
	
	/**
	 * Method removeFunction
	 * 
	 * 
	 * 
	 * @param vFunction
	 */
	public boolean removeFunction(beldetia.alchemist.utils.codeassist.marshalling.Function vFunction) {
		// ArrayList.remove(Object) uses equals and removes only the first match. Function does not
		// override equals, so only the very same instance is removed; an equal-looking copy leaves
		// the list unchanged and returns false.
		boolean removed = _functionList.remove(vFunction);
		return removed;
	} //-- boolean removeFunction(beldetia.alchemist.utils.codeassist.marshalling.Function) 
	
	/**
	 * Method removeParameterDef
	 * 
	 * 
	 * 
	 * @param vParameterDef
	 */
	public boolean removeParameterDef(beldetia.alchemist.utils.codeassist.marshalling.ParameterDef vParameterDef) {
		// Removes the first element equal to the argument and returns false when none matches.
		boolean removed = _parameterDefList.remove(vParameterDef);
		return removed;
	} //-- boolean removeParameterDef(beldetia.alchemist.utils.codeassist.marshalling.ParameterDef) 
	
	/**
	 * Method removeParameterSet
	 * 
	 * 
	 * 
	 * @param vParameterSet
	 */
	public boolean removeParameterSet(beldetia.alchemist.utils.codeassist.marshalling.ParameterSet vParameterSet) {
		// Only one occurrence is removed, even if the same ParameterSet was added more than once.
		boolean removed = _parameterSetList.remove(vParameterSet);
		return removed;
	} //-- boolean removeParameterSet(beldetia.alchemist.utils.codeassist.marshalling.ParameterSet) 
	
	/**
	 * Method setFunction
	 * 
	 * 
	 * 
	 * @param index
	 * @param vFunction
	 */
	public void setFunction(int index, beldetia.alchemist.utils.codeassist.marshalling.Function vFunction)
	throws java.lang.IndexOutOfBoundsException {
		//-- check bounds for index
		if (index < 0 || index >= _functionList.size()) {
			// Replacing requires an existing slot, so this setter cannot grow the list. Use
			// addFunction to append.
			throw new IndexOutOfBoundsException();
		}
		// The element that was at this index is dropped from the list.
		_functionList.set(index, vFunction);
	} //-- void setFunction(int, beldetia.alchemist.utils.codeassist.marshalling.Function) 
	
	/**
	 * Method setFunction
	 * 
	 * 
	 * 
	 * @param functionArray
	 */
	public void setFunction(beldetia.alchemist.utils.codeassist.marshalling.Function[] functionArray) {
		//-- copy array
		_functionList.clear();
		// The list is cleared before this loop runs, so a null array throws NullPointerException
		// here and leaves the list empty. Null elements inside the array are copied as they are.
		for (int i = 0; i < functionArray.length; i++) {
			_functionList.add(functionArray[i]);
		}
	} //-- void setFunction(beldetia.alchemist.utils.codeassist.marshalling.Function[]) 
	
	/**
	 * Method setParameterDef
	 * 
	 * 
	 * 
	 * @param index
	 * @param vParameterDef
	 */
	public void setParameterDef(int index, beldetia.alchemist.utils.codeassist.marshalling.ParameterDef vParameterDef)
	throws java.lang.IndexOutOfBoundsException {
		//-- check bounds for index
		if (index < 0 || index >= _parameterDefList.size()) {
			// Valid indexes are 0..size-1, so calling this on an empty list always throws.
			throw new IndexOutOfBoundsException();
		}
		_parameterDefList.set(index, vParameterDef);
	} //-- void setParameterDef(int, beldetia.alchemist.utils.codeassist.marshalling.ParameterDef) 
	
	/**
	 * Method setParameterDef
	 * 
	 * 
	 * 
	 * @param parameterDefArray
	 */
	public void setParameterDef(beldetia.alchemist.utils.codeassist.marshalling.ParameterDef[] parameterDefArray) {
		//-- copy array
		_parameterDefList.clear();
		// This replaces the whole contents of the list. Later changes to the passed array do not
		// reach the list, because each reference is copied in.
		for (int i = 0; i < parameterDefArray.length; i++) {
			_parameterDefList.add(parameterDefArray[i]);
		}
	} //-- void setParameterDef(beldetia.alchemist.utils.codeassist.marshalling.ParameterDef[]) 
	
	/**
	 * Method setParameterSet
	 * 
	 * 
	 * 
	 * @param index
	 * @param vParameterSet
	 */
	public void setParameterSet(int index, beldetia.alchemist.utils.codeassist.marshalling.ParameterSet vParameterSet)
	throws java.lang.IndexOutOfBoundsException {
		//-- check bounds for index
		if (index < 0 || index >= _parameterSetList.size()) {
			// The bounds check runs before the set call, so an out-of-range index throws here and
			// leaves the list unchanged.
			throw new IndexOutOfBoundsException();
		}
		_parameterSetList.set(index, vParameterSet);
	} //-- void setParameterSet(int, beldetia.alchemist.utils.codeassist.marshalling.ParameterSet) 
	
	/**
	 * Method setParameterSet
	 * 
	 * 
	 * 
	 * @param parameterSetArray
	 */
	public void setParameterSet(beldetia.alchemist.utils.codeassist.marshalling.ParameterSet[] parameterSetArray) {
		//-- copy array
		_parameterSetList.clear();
		// The old contents are gone once clear runs. An empty array leaves the list empty.
		for (int i = 0; i < parameterSetArray.length; i++) {
			_parameterSetList.add(parameterSetArray[i]);
		}
	} //-- void setParameterSet(beldetia.alchemist.utils.codeassist.marshalling.ParameterSet[]) 
	
	/**
	 * Method unmarshal
	 * 
	 * 
	 * 
	 * @param reader
	 */
	public static beldetia.alchemist.utils.codeassist.marshalling.CodeCompletition unmarshal(java.io.Reader reader)
	throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
		// Builds a new CodeCompletition from XML read from the reader. Malformed input raises
		// MarshalException and constraint failures raise ValidationException.
		return (beldetia.alchemist.utils.codeassist.marshalling.CodeCompletition) Unmarshaller.unmarshal(beldetia.alchemist.utils.codeassist.marshalling.CodeCompletition.class, reader);
	} //-- beldetia.alchemist.utils.codeassist.marshalling.CodeCompletition unmarshal(java.io.Reader) 
	
	/**
	 * Method validate
	 */
	public void validate()
	throws org.exolab.castor.xml.ValidationException {
		// A new Validator is made on each call, so no validation state is kept between calls.
		org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
		validator.validate(this);
	} //-- void validate() 
	
	
	   /**
	    * Looks up a class by its fully qualified name. A ClassNotFoundException is rethrown as an
	    * unchecked NoClassDefFoundError that carries the same message.
	    */
	   static Class class$(String className) {
		   try {
			    return Class.forName(className);
		   }catch (ClassNotFoundException e) {
			    throw new NoClassDefFoundError(e.getMessage());
		   }
		} //-- Class class$(String)
  
   }
