/*
 * Holds the configuration of the logD descriptor and computes it. readValues takes the pH scan
 * range, step and pH from the ScalarDescriptor element named LogD, and initParameters hands range
 * and step to a logD calculator. generate runs that calculator on a molecule and returns one
 * element of its logD array. The LogD descriptor casts its parameter object to this class and
 * calls generate.
 */
package beldetia.descriptors.scalars;

import beldetia.calculations.logD;
import beldetia.descriptors.MDGeneratorException;
import beldetia.descriptors.MDParametersException;
import beldetia.descriptors.SDParameters;
import beldetia.struc.Molecule;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

/**
 * This class is designed to handle the appropriate parameters and functions for the LogD descriptor calculation.
 */

public class LDParameters extends SDParameters
{
	public static final int DEFAULT_LOWER_BOUND = 0;
	public static final int DEFAULT_UPPER_BOUND = 14;
	public static final int DEFAULT_STEP_SIZE = 1;
	public static final int DEFAULT_PH = 7;
    /**
     * The XML tree node of the selected part.
     * The document object is that of the <code>MDParameters</code> superclass.
     */
    private Element logDNode = null;

	private float lowerBound = DEFAULT_LOWER_BOUND;
	private float upperBound = DEFAULT_UPPER_BOUND;
	private float stepSize = DEFAULT_STEP_SIZE;
	private float[] references = null;
	private float pH = DEFAULT_PH;
	private logD logDcalc =  null;
   /**
    * The constructor of the <code>LDParameters</code> class.
    * Calls the superclass constructor of <code>SDParameters</code>.
    */
	public LDParameters()
	{
		initParameters();
	}

	public LDParameters(File config)
		throws MDParametersException
	{
		super(config);
	}

	public LDParameters(String xmlConfig)
		throws MDParametersException
	{
		super(xmlConfig);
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
    	// Range and step are copied into the calculator as values when this runs, so bounds read
    	// by readValues afterwards reach it only if this runs again.
    	logDcalc = new logD();   
    	logDcalc.setpHLowerLimit(lowerBound);
    	logDcalc.setpHUpperLimit(upperBound);
    	logDcalc.setpHStepSize(stepSize);
	}
	
	protected float generate(Molecule m) 
		throws MDGeneratorException
	{
	    try
	    {
            logDcalc.setMolecule(m);
            logDcalc.calclogD();
	        // The value returned is always the element at index 7 of the calculator's array; an
	        // array of fewer than eight elements throws, and that is wrapped like any other
	        // failure.
	        return (float)logDcalc.getlogD()[7];
	    }
	    catch (Exception ne)
	    {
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

        logDNode = null;
		for (Iterator it = sdNodes.iterator(); it.hasNext(); )
		{		
			Element c = (Element)it.next();
			if (c.attributeValue("Name").equals("LogD"))
			{
				logDNode = c;
				break;
			}
		}
		
		// Without a LogD element no error is raised, and the defaults (0 to 14, step 1, pH 7) or
		// earlier values stay.
		if (logDNode != null)
		{
    	    String lower = logDNode.attributeValue("LowerBound");
	        if (lower != null)
		        lowerBound = Float.parseFloat(lower);
	        
    	    String upper = logDNode.attributeValue("UpperBound");
	        if (upper != null)
		        upperBound = Float.parseFloat(upper);
		    
		    // Equal bounds pass; given only LowerBound 15, the default upper bound 14 fails this
		    // check.
		    if(upperBound < lowerBound) 
                throw new MDParametersException("UpperBound should be greater than LowerBound!");
		    
    	    String step = logDNode.attributeValue("StepSize");
	        if (step != null)
		        stepSize = Float.parseFloat(step);
		    
    	    String ph = logDNode.attributeValue("pH");
	        if (ph != null)
		        pH = Float.parseFloat(ph);
		    
		    // pH must lie within the bounds inclusive: with bounds 2 and 10, pH 1 fails here, pH
		    // 11 fails below, and pH 2 or 10 passes.
		    if(pH < lowerBound) 
                throw new MDParametersException("pH should be greater than LowerBound");
		    
		    if (pH > upperBound) 
                throw new MDParametersException("pH should be less than UpperBound");
		}
		// Runs whether or not a LogD element was found.
		readMetricParameters();
	} 	
}
