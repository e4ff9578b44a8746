package beldetia.descriptors.scalars;

import beldetia.descriptors.MDGeneratorException;
import beldetia.descriptors.MDParametersException;
import beldetia.descriptors.ScalarDescriptor;
import beldetia.marvin.modules.LicenseManager;
import beldetia.struc.Molecule;

/**
 * This scalar descriptor calculates the LogD for molecules.
 * 
 */
public class LogD extends ScalarDescriptor 
{

    private static final LicenseManager LM = LicenseManager.get();
    /**
     * logDPluginClass has no initializer, so the class stored here during static setup is kept.
     * Writing "= null" on it would reset it after registration. The index is shared by every LogD
     * instance.
     */
    private static int lmIndex = LM.register(LogD.logDPluginClass == null ? (logDPluginClass = loadClass("beldetia.marvin.calculations.logDPlugin")) : LogD.logDPluginClass, "wwA7Vy15", 1);
	static Class logDPluginClass;

	/** 
	 * Empty constructor
	 */
	public LogD()
	{
	    super();
	}

	/**
	 * Constructs this object from an <code>LDParameters</code> object.
	 * Parameters can be copied (<code>clone</code>d), or the reference 
	 * can be used directly as well.
	 * @see beldetia.descriptors.SDParameters
	 */
	public LogD(LDParameters ldp)
	{
	    super(ldp);
	}

	/**
	 * Constructs this object from a <code>String</code> object.
	 * <code>fromString</code> is called on this new <code>SDParameters</code>.	 
	 * @see beldetia.descriptors.SDParameters#fromString
	 */
	public LogD(String str)
	{
	    super(str);
	}

	/**
	 * Constructs this object by initializing it with another object. 
	 */
	public LogD(ScalarDescriptor sd)
	{
	    super(sd);
	}

	/**
	 * Clone method.
	 */
	public Object clone()
	{
	    return new LogD(this);
	}

	public String getName()
	{
	    return "logD descriptor";
	}
	
	public String getShortName()
	{
	    return "logD";
	}

	/** Sets parameters to this scalar descriptor. If <code>params</code> is null,
	 * creates a new <code>LDParameters</code> object, otherwise accesses 
	 * the existing one.  
	 * @param parameters The parameter set as a <code>String</code>.
	 * @throws MDParametersException if the parameter could not be set
	 * @see beldetia.descriptors.MDParametersException
	 * @see beldetia.descriptors.SDParameters#fromString
	 */
    public void setParameters(String parameters) 
    	throws MDParametersException
    {
        // If parameters exist, they are re-parsed in place. Otherwise a new LDParameters is built,
        // so the bound and pH checks apply.
        if (params == null)
            super.setParameters(new LDParameters(parameters));
        else
            params.fromString(parameters);
    }

	public String getParametersClassName()
	{
	    return "beldetia.descriptors.scalars.LDParameters";
	}
    
   	public String[] generate(Molecule m) 
		throws MDGeneratorException
	{
	    super.generate(m);
	    try
	    {
		    // The pH range and step come from LDParameters. Only a missing parameter object is
		    // mapped to MDGeneratorException.
		    descrValue = ((LDParameters)params).generate(m);
	    }
	    catch (NullPointerException ne)
	    {
	        ne.printStackTrace();
	        throw new MDGeneratorException("Parameters are not set properly.");
	    }
	    // Null means no warnings; the value itself is left in descrValue.
	    return null;
	}
    
    protected int getLMIndex() {
    	return lmIndex;
    }

	
/**
 * A static field initializer cannot throw a checked exception, so a missing class is rethrown as
 * an unchecked error and loading of this class fails.
 */
static Class loadClass(String s) {
try {
    return Class.forName(s);
} catch (ClassNotFoundException classnotfoundexception) {
    throw new NoClassDefFoundError(classnotfoundexception.getMessage());
}
}


}
