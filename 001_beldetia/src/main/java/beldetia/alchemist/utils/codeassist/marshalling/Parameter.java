package beldetia.alchemist.utils.codeassist.marshalling;

import java.io.Serializable;

import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;

/**
 * Class Parameter.
 * 
 */
public class Parameter implements Serializable {
	
	
	//--------------------------/
	//- Class/Member Variables -/
	//--------------------------/
	
	/**
	 * Field _ID
	 */
	private java.lang.String _ID;
	
	/**
	 * Field _optional
	 */
	private boolean _optional = false;
	
	/**
	 * keeps track of state for field: _optional
	 */
	private boolean _has_optional;
	
	/**
	 * Field _multiple
	 */
	private boolean _multiple = false;
	
	/**
	 * keeps track of state for field: _multiple
	 */
	private boolean _has_multiple;
	
	/**
	 * Field _count
	 */
	private int _count = 1;
	
	/**
	 * keeps track of state for field: _count
	 */
	private boolean _has_count;
	
	
	//----------------/
	//- Constructors -/
	//----------------/
	
	public Parameter() {
		// Until a setter runs, optional and multiple read false, count reads 1, and every has flag
		// is false.
		super();
	} //-- beldetia.alchemist.utils.codeassist.marshalling.Parameter()
	
	
	//-----------/
	//- Methods -/
	//-----------/
	
	public void deleteCount()
	{
		// Clears only the flag, and _count keeps its value. For example, setCount(3) then
		// deleteCount() leaves getCount() at 3 and hasCount() false.
		this._has_count= false;
	} //-- void deleteCount() 
	
	/**
	 * Like deleteCount, this keeps the stored boolean. Only hasMultiple() changes.
	 */
	public void deleteMultiple()
	{
		this._has_multiple= false;
	} //-- void deleteMultiple() 
	
	public void deleteOptional()
	{
		this._has_optional= false;
	} //-- void deleteOptional() 
	
	/**
	 * Returns the value of field 'count'.
	 * 
	 * @return the value of field 'count'.
	 */
	public int getCount() {
		// Returns 1 when never set, so check hasCount() to tell the default from an explicit 1.
		return this._count;
	} //-- int getCount() 
	
	/**
	 * Returns the value of field 'ID'.
	 * 
	 * @return the value of field 'ID'.
	 */
	public java.lang.String getID() {
		return this._ID;
	} //-- java.lang.String getID() 
	
	/**
	 * Returns the value of field 'multiple'.
	 * 
	 * @return the value of field 'multiple'.
	 */
	public boolean getMultiple() {
		return this._multiple;
	} //-- boolean getMultiple() 
	
	/**
	 * Returns the value of field 'optional'.
	 * 
	 * @return the value of field 'optional'.
	 */
	public boolean getOptional() {
		return this._optional;
	} //-- boolean getOptional() 
	
	/**
	 * Method hasCount
	 */
	public boolean hasCount()
	{
		// True only after setCount and until deleteCount.
		return this._has_count;
	} //-- boolean hasCount() 
	
	/**
	 * Method hasMultiple
	 */
	public boolean hasMultiple()
	{
		return this._has_multiple;
	} //-- boolean hasMultiple() 
	
	/**
	 * Method hasOptional
	 */
	public boolean hasOptional()
	{
		return this._has_optional;
	} //-- boolean hasOptional() 
	
	/**
	 * Method isValid
	 */
	public boolean isValid() {
		try {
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
	 * Sets the value of field 'count'.
	 * 
	 * @param count
	 *                the value of field 'count'.
	 */
	public void setCount(int count) {
		this._count = count;
		// Setting the flag together with the value lets hasCount() separate an explicit value from
		// the default, even when the two are equal.
		this._has_count = true;
	} //-- void setCount(int) 
	
	/**
	 * Sets the value of field 'ID'.
	 * 
	 * @param ID
	 *                the value of field 'ID'.
	 */
	public void setID(java.lang.String ID) {
		// ID has no presence flag, so null is the only sign that it is unset.
		this._ID = ID;
	} //-- void setID(java.lang.String) 
	
	/**
	 * Sets the value of field 'multiple'.
	 * 
	 * @param multiple
	 *                the value of field 'multiple'.
	 */
	public void setMultiple(boolean multiple) {
		this._multiple = multiple;
		// Marks multiple as present even when false, the same as its default, is passed.
		this._has_multiple = true;
	} //-- void setMultiple(boolean) 
	
	/**
	 * Sets the value of field 'optional'.
	 * 
	 * @param optional
	 *                the value of field 'optional'.
	 */
	public void setOptional(boolean optional) {
		this._optional = optional;
		// Marks optional as present even when false, the same as its default, is passed.
		this._has_optional = true;
	} //-- void setOptional(boolean) 
	
	/**
	 * Method unmarshal
	 * 
	 * 
	 * 
	 * @param reader
	 */
	public static beldetia.alchemist.utils.codeassist.marshalling.Parameter unmarshal(java.io.Reader reader)
	throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
		return (beldetia.alchemist.utils.codeassist.marshalling.Parameter) Unmarshaller.unmarshal(beldetia.alchemist.utils.codeassist.marshalling.Parameter.class, reader);
	} //-- beldetia.alchemist.utils.codeassist.marshalling.Parameter unmarshal(java.io.Reader) 
	
	/**
	 * Method validate
	 */
	public void validate()
	throws org.exolab.castor.xml.ValidationException {
		org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
		validator.validate(this);
	} //-- void validate() 

	   static Class class$(String className) {
		   try {
			    return Class.forName(className);
		   }catch (ClassNotFoundException e) {
			    throw new NoClassDefFoundError(e.getMessage());
		   }
		} //-- Class class$(String)
   }
