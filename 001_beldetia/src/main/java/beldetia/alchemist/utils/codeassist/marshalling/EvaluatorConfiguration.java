package beldetia.alchemist.utils.codeassist.marshalling;

import java.io.Serializable;

import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;

/**
 * Class EvaluatorConfiguration.
 * 
 */
public class EvaluatorConfiguration implements Serializable {
	
	
	//--------------------------/
	//- Class/Member Variables -/
	//--------------------------/
	
	/**
	 * Field _codeCompletition
	 */
	
	
	private CodeCompletition _codeCompletition;
	
	/**
	 * Field _version
	 */
	private java.lang.Object _version;
	
	
	//----------------/
	//- Constructors -/
	//----------------/
	
	public EvaluatorConfiguration() {
		// Both fields stay null until set. Nothing is created here, unlike the lists in
		// CodeCompletition.
		super();
	} //-- beldetia.alchemist.utils.codeassist.marshalling.EvaluatorConfiguration()
	
	
	//-----------/
	//- Methods -/
	//-----------/
	
	/**
	 * Returns the value of field 'codeCompletition'.
	 * 
	 * @return the value of field 'codeCompletition'.
	 */
	public CodeCompletition getCodeCompletition() {
		// Returns null when no code completion section was set or read.
		return _codeCompletition;
	} //-- CodeCompletition getCodeCompletition() 
	
	/**
	 * Returns the value of field 'version'.
	 * 
	 * @return the value of field 'version'.
	 */
	public java.lang.Object getVersion() {
		// Typed as Object, so callers must check the runtime type before use. Returns null when
		// unset.
		return _version;
	} //-- java.lang.Object getVersion() 
	
	/**
	 * Method isValid
	 */
	public boolean isValid() {
		try {
			// Only ValidationException maps to false. Other exceptions propagate.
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
	 * Sets the value of field 'codeCompletition'.
	 * 
	 * @param codeCompletition
	 *                the value of field 'codeCompletition'.
	 */
	public void setCodeCompletition(CodeCompletition codeCompletition) {
		// Stores the reference itself, so later changes to the passed object show through this
		// configuration.
		this._codeCompletition = codeCompletition;
	} //-- void setCodeCompletition(CodeCompletition) 
	
	/**
	 * Sets the value of field 'version'.
	 * 
	 * @param version
	 *                the value of field 'version'.
	 */
	public void setVersion(java.lang.Object version) {
		this._version = version;
	} //-- void setVersion(java.lang.Object) 
	
	/**
	 * Method unmarshal
	 * 
	 * 
	 * 
	 * @param reader
	 */
	public static beldetia.alchemist.utils.codeassist.marshalling.EvaluatorConfiguration unmarshal(java.io.Reader reader)
	throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
		// Castor reads the reader's XML into a new instance. The cast assumes the result is of
		// this class.
		return (beldetia.alchemist.utils.codeassist.marshalling.EvaluatorConfiguration) Unmarshaller.unmarshal(beldetia.alchemist.utils.codeassist.marshalling.EvaluatorConfiguration.class, reader);
	} //-- beldetia.alchemist.utils.codeassist.marshalling.EvaluatorConfiguration unmarshal(java.io.Reader) 
	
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
		    // Wraps ClassNotFoundException in NoClassDefFoundError and keeps only its message.
		    throw new NoClassDefFoundError(e.getMessage());
	   }
	} //-- Class class$(String)
}
