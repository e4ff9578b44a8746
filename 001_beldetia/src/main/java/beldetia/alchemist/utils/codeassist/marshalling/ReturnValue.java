package beldetia.alchemist.utils.codeassist.marshalling;

import java.io.Serializable;

import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;

/**
 * Class ReturnValue.
 * 
 */
public class ReturnValue implements Serializable {
	
	
	//--------------------------/
	//- Class/Member Variables -/
	//--------------------------/
	
	/**
	 * Field _type
	 */
	private java.lang.String _type;
	
	/**
	 * Field _description
	 */
	private java.lang.String _description;
	
	
	//----------------/
	//- Constructors -/
	//----------------/
	
	public ReturnValue() {
		// Both fields stay null until set. There are no presence flags, so null is the only sign
		// that a field is unset.
		super();
	} //-- beldetia.alchemist.utils.codeassist.marshalling.ReturnValue()
	
	
	//-----------/
	//- Methods -/
	//-----------/
	
	/**
	 * Returns the value of field 'description'.
	 * 
	 * @return the value of field 'description'.
	 */
	public java.lang.String getDescription() {
		// Returns null when no description was set or read.
		return _description;
	} //-- java.lang.String getDescription() 
	
	/**
	 * Returns the value of field 'type'.
	 * 
	 * @return the value of field 'type'.
	 */
	public java.lang.String getType() {
		// Returns null when no type was set or read.
		return _type;
	} //-- java.lang.String getType() 
	
	/**
	 * Method isValid
	 */
	public boolean isValid() {
		try {
			// Only ValidationException becomes false. Any other exception reaches the caller.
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
		
		// Uses Castor's static Marshaller with its defaults.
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
	 * Sets the value of field 'description'.
	 * 
	 * @param description
	 *                the value of field 'description'.
	 */
	public void setDescription(java.lang.String description) {
		this._description = description;
	} //-- void setDescription(java.lang.String) 
	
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
	public static beldetia.alchemist.utils.codeassist.marshalling.ReturnValue unmarshal(java.io.Reader reader)
	throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
		// Castor reads the XML into a new ReturnValue. The cast assumes the result is of this
		// class.
		return (beldetia.alchemist.utils.codeassist.marshalling.ReturnValue) Unmarshaller.unmarshal(beldetia.alchemist.utils.codeassist.marshalling.ReturnValue.class, reader);
	} //-- beldetia.alchemist.utils.codeassist.marshalling.ReturnValue unmarshal(java.io.Reader) 
	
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
			    // Turns the checked exception into NoClassDefFoundError, keeping only its message.
			    throw new NoClassDefFoundError(e.getMessage());
		   }
		} //-- Class class$(String)
   }
