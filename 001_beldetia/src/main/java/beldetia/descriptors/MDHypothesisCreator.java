package beldetia.descriptors;

import beldetia.pharmacophore.PFParameters;
import beldetia.pharmacophore.PharmacophoreFingerprint;

import java.io.File;

/**
 * Utility class to generate MDHypothesisGenerator instances.
 */
public class MDHypothesisCreator {

	/** Hypothesis type names */
	public static final String[] typeNames = {"Minimum", "Average", "Median"};
	/**
	 * One of typeNames.
	 */
	public static final String defaultTypeName = "Minimum";
	

    /**
     * Creates MDHypothesisGenerator instance of the specified hypothesis type.
     * @param hypothesisTypeName hypothesis type name.
     *                           Should be one of the static final strings
     *                           defined or a known synonym (e.g. "Min").
     * @throws IllegalArgumentException if unknown hypothesis type encountered
     */
    public static final MDHypothesisGenerator create(String hypothesisTypeName) {
        
    		// Matching is exact and case-sensitive, and a null name throws NullPointerException.
    		// Each call returns a new generator.
    		if(hypothesisTypeName.equals("Minimum") || 
    				hypothesisTypeName.equals("Min"))
    			return new MDMinHypothesisGenerator();
    		if(hypothesisTypeName.equals("Average") || 
    				hypothesisTypeName.equals("Avg"))
    			return new MDAvgHypothesisGenerator();
    		if(hypothesisTypeName.equals("Median") || 
    				hypothesisTypeName.equals("Med"))
    			return new MDMedHypothesisGenerator();
    		throw new IllegalArgumentException("Unknown hypothesis type name");
    }

    /**
     * Arguments are a pharmacophore parameter file, a molecule file and a hypothesis type name.
     * Any error, including missing arguments, is printed rather than thrown.
     */
    public static void main(String[] args) {
        
        try {
        	    MDSet ms = new MDSet(1);
        	    PFParameters par = new PFParameters(new File(args[0]));
        	    PharmacophoreFingerprint cfp = new PharmacophoreFingerprint(par);
        	    ms.addDescriptor(cfp);
        		MDFileReader r = new MDFileReader(args[1], ms);
        		// With cloning off, next() refills and returns the single set ms on each call.
        		r.setCloneResult(false);
        		MDHypothesisGenerator gen = create(args[2]);
        		for(ms = r.next(); ms != null; ms = r.next()) {
        			System.out.println("read: " + ms.getDescriptor(0));
        			gen.add(ms);
        		}
        		System.out.println(gen.generate().getDescriptor(0));
        		System.out.println(gen.generate().getDescriptor(0).toDecimalString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
}
