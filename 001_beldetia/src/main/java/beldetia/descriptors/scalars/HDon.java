package beldetia.descriptors.scalars;

import beldetia.descriptors.MDGeneratorException;
import beldetia.descriptors.MDParametersException;
import beldetia.descriptors.ScalarDescriptor;
import beldetia.marvin.modules.LicenseManager;
import beldetia.struc.Molecule;

/**
 * This scalar descriptor calculates the number of H-bond donors for 
 * molecules.
 * 
 */
public class HDon extends ScalarDescriptor 
{
    private static final LicenseManager LM = LicenseManager.get();
    /**
     * hbdaPluginClass has no initializer, so the class stored here during static setup is kept.
     * Writing "= null" on it would reset it after registration, because static initializers run in
     * textual order. The index returned here is shared by every HDon instance.
     */
    private static int lmIndex = LM.register(HDon.hbdaPluginClass == null ? (hbdaPluginClass = loadClass("beldetia.marvin.calculations.HBDAPlugin")) : HDon.hbdaPluginClass, "Am67I5we", 1);
	static Class hbdaPluginClass;

	/** 
	 * Empty constructor
	 */
	public HDon()
	{
	    super();
	}

	/**
	 * Constructs this object from an <code>HBParameters</code> object.
	 * Parameters can be copied (<code>clone</code>d), or the reference 
	 * can be used directly as well.
	 * @see beldetia.descriptors.SDParameters
	 */
	public HDon(HBParameters hbp)
	{
	    super(hbp);
	}

	/**
	 * Constructs this object from a <code>String</code> object.
	 * <code>fromString</code> is called on this new <code>SDParameters</code>.	 
	 * @see beldetia.descriptors.SDParameters#fromString
	 */
	public HDon(String str)
	{
	    super(str);
	}

	/**
	 * Constructs this object by initializing it with another object. 
	 */
	public HDon(ScalarDescriptor sd)
	{
	    super(sd);
	}

	/**
	 * Clone method.
	 */
	public Object clone()
	{
	    return new HDon(this);
	}

	public String getName()
	{
	    return "H-bond donor atom count";
	}
	
	public String getShortName()
	{
	    return "HDon";
	}

	/** Sets parameters to this scalar descriptor. If <code>params</code> is null,
	 * creates a new <code>HBParameters</code> object, otherwise accesses 
	 * the existing one.  
	 * @param parameters The parameter set as a <code>String</code>.
	 * @throws MDParametersException if the parameter could not be set
	 * @see beldetia.descriptors.MDParametersException
	 * @see beldetia.descriptors.SDParameters#fromString
	 */
    public void setParameters(String parameters) 
    	throws MDParametersException
    {
        // If parameters exist, they are re-parsed in place. Otherwise a new HBParameters is built
        // from the string.
        if (params == null)
            super.setParameters(new HBParameters(parameters));
        else
            params.fromString(parameters);
    }

	public String getParametersClassName()
	{
	    return "beldetia.descriptors.scalars.HBParameters";
	}
    
   	public String[] generate(Molecule m) 
		throws MDGeneratorException
	{
	    super.generate(m);
	    try
	    {
	        // Whether donors or acceptors are counted depends on the AtomType of the parameters'
	        // HBond element, not on this class. Only a missing parameter object is turned into
	        // MDGeneratorException here.
	        descrValue = ((HBParameters)params).generate(m);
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
