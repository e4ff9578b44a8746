/*
 * Holds the configuration of the hydrogen-bond count descriptors and computes the count.
 * readValues takes the pH and atom type from the ScalarDescriptor element named HBond, and
 * generate passes the molecule and that pH to an Interaction calculator. It returns the macrostate
 * donor count when the type is 'D' and the acceptor count otherwise. HAcc and HDon both cast their
 * parameter object to this class and call generate, so which count they get follows the AtomType
 * attribute, not the descriptor class.
 */
package beldetia.descriptors.scalars;

import beldetia.calculations.Interaction;
import beldetia.descriptors.MDGeneratorException;
import beldetia.descriptors.MDParametersException;
import beldetia.descriptors.SDParameters;
import beldetia.struc.Molecule;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

/**
 * This class is designed to handle the appropriate parameters and functions for the H-bond acceptor and donor calculations.
 */

public class HBParameters extends SDParameters
{
	public static final int DEFAULT_PH = 7;
    /**
     * The XML tree node of the selected part.
     * The document object is that of the <code>MDParameters</code> superclass.
     */
    private Element hBondNode = null;

	private float pH = DEFAULT_PH;
	/**
	 * readValues only ever sets 'D' or 'A'; generate treats every value other than 'D' as
	 * acceptor.
	 */
	private char hbType = 'D'; //D: Donor, A: Acceptor
	private Interaction intaCalc =  null;
   /**
    * The constructor of the <code>HBParameters</code> class.
    * Calls the superclass constructor of <code>SDParameters</code>.
    */
	public HBParameters()
	{
		initParameters();
	}

	public HBParameters(File config)
		throws MDParametersException
	{
		super(config);
		initParameters();
	}

	public HBParameters(String xmlConfig)
		throws MDParametersException
	{
		super(xmlConfig);
		initParameters();
	}

    public String toString()
    {
        try
        {
            return super.toString();
        }
        catch (MDParametersException p)
        {
            return null;
        }
    }

	protected void initParameters()
	{
		super.initParameters();
    	// Each initialization replaces the calculator, and generate then reuses this one instance
    	// for every molecule.
    	intaCalc = new Interaction();   
	}
	
	protected float generate(Molecule m) 
		throws MDGeneratorException
	{
	    try
	    {
            intaCalc.setMolecule(m);
            intaCalc.calcAcceptorDonorCount(pH);
            if(hbType == 'D')
    	        return (float)intaCalc.getDonorAtomNumberOfMacroState();
            else 
        	    return (float)intaCalc.getAcceptorAtomNumberOfMacroState();
	    }
	    catch (Exception ne)
	    {
	        // Every exception from the calculator gets the same generic message, so its real cause
	        // shows only in the printed stack trace.
	        ne.printStackTrace();
	        throw new MDGeneratorException("Parameters are not set properly.");
	    }
	}

	protected void readValues(boolean addMissing) 
		throws MDParametersException
	{
		super.readValues(addMissing);
		
		List sdNodes = document.selectNodes(
			"//ScalarDescriptorConfiguration/ScalarDescriptors/ScalarDescriptor");

        hBondNode = null;
		for (Iterator it = sdNodes.iterator(); it.hasNext(); )
		{		
			Element c = (Element)it.next();
			if (c.attributeValue("Name").equals("HBond"))
			{
				hBondNode = c;
				break;
			}
		}
		// The first element named HBond wins; without one the configuration is rejected, whereas
		// LDParameters keeps its defaults.
		if (hBondNode == null)
			throw new MDParametersException("Missing HBond parameters");
			
    	// pH is optional and keeps its earlier value when absent; a non-numeric value throws
    	// NumberFormatException out of this method.
    	String ph = hBondNode.attributeValue("pH");
	    if (ph != null)
            pH = Float.parseFloat(ph);

	    
    	String atomType = hBondNode.attributeValue("AtomType");
	    if (atomType == null)
            throw new MDParametersException("Missing AtomType attribute in HBond element.");
        else
        {
            if (atomType.equals("Donor"))
                hbType = 'D';
            else if (atomType.equals("Acceptor"))
                hbType = 'A';
            else
                throw new MDParametersException("Invalid AtomType attribute in HBond element.");
        }
	} 	
}
