/*
 * Reads the type and eigenvalue counts from a BCUT element in an XML configuration, defaulting to
 * one lowest and no highest value, and sets the descriptor length to their sum. Each constructor
 * first sets md to a new BCUT, then reads the XML or keeps the defaults, and last calls
 * initParameters. initParameters fixes the length and creates the BCUTGenerator that generate
 * delegates to.
 */
package beldetia.descriptors;

import beldetia.struc.Molecule;

import java.io.File;

import org.dom4j.Element;

/**
 * Parameter class for BCUT descriptor.
 */
public class BCUTParameters extends MDParameters {
    /**
     * Frame returned by getDefaultDocumentFrame: Burden type with 2 lowest and 2 highest
     * eigenvalues, so length 4, plus one Euclidean metric.
     */
    private static final String DEFAULT_XML_CONFIG =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"+
        "<BCUTConfiguration Version=\"\" schemaLocation=\"\">\n"+
        "    <BCUTDescriptors>\n"+
        "        <BCUT Type=\"Burden\" Lowest=\"2\" Highest=\"2\" />\n"+
        "    </BCUTDescriptors>\n"+
        "    <ScreeningConfiguration>\n"+
        "        <ParametrizedMetrics>\n"+
        "            <ParametrizedMetric Name=\"Euclidean\" ActiveFamily=\"Generic\"\n"+
        "                Metric=\"Euclidean\" Threshold=\"1500\" />\n"+
        "        </ParametrizedMetrics>\n"+
        "    </ScreeningConfiguration>\n"+
        "</BCUTConfiguration>\n";

    private Element bcutNode = null;

    /**
     * Defaults hold until readValues finds a Lowest or Highest attribute; their sum is the
     * descriptor length.
     */
    private int lowestCount = 1;
    private int highestCount = 0;

    private String type = "Burden";


    private BCUTGenerator generator = null;


    public BCUTParameters() {
        md = new BCUT();
        // Length 1 here, from one lowest plus zero highest.
        setLength(lowestCount + highestCount);
        initParameters();
    }

    public BCUTParameters(File configFile) throws MDParametersException {
        md = new BCUT();
        readFromXmlFile(configFile, false, true);
        initParameters();
    }

    public BCUTParameters(String XMLconfig) throws MDParametersException {
        md = new BCUT();
        readFromXmlString(XMLconfig, false, true);
        initParameters();
    }


    public String toString() {
        // super.toString may throw the checked MDParametersException; this override returns null
        // instead.
        try {
            return super.toString();
        } catch (MDParametersException p) {
            return null;
        }
    }
        
    
    /**
     * Returns the number of lowest eigenvalues referenced by BCUT descriptors using
     * these parameters.
     */
    public int getLowestEigenvaluesCount() {
        return lowestCount;
    }
    
    

    /**
     * Returns the number of highest eigenvalues referenced by BCUT descriptors using
     * these parameters.
     */
    public int getHighestEigenvaluesCount() {
        return highestCount;
    }


    public String getType() {
        return type;
    }


    
    public String getDefaultDocumentFrame() {
        return DEFAULT_XML_CONFIG;
    }


    protected void initParameters() {
        super.initParameters();
        // The length must equal lowest + highest, since it sets how many weights the Euclidean
        // metric expects.
        setLength(lowestCount + highestCount);
        generator = new BCUTGenerator();
    }



    /**
     * Generates a BCUT descriptor.
     */
    protected String[] generate(Molecule m, MolecularDescriptor bc) throws MDGeneratorException {
        return generator.generate(m, bc);
    }


    /**
     * Returns the number of weights for the current active metric.
     */
    protected int getNumberOfWeights(int parametrizedMetricIndex) throws IllegalArgumentException {
        // Metric 0, Euclidean, takes one weight per eigenvalue, i.e. getLength() = lowest +
        // highest; any other metric throws IllegalArgumentException.
        int dissimilarityMetricIndex = ((Integer)metricIndexes.get(currentMetricIndex)).intValue();
        switch (dissimilarityMetricIndex) {
        case 0:
            return getLength();

        default:
            throw new IllegalArgumentException("Invalid metric index " + dissimilarityMetricIndex);
        }
    }


    /**
     * Sets the parameters accordingly to the elements of the current XML tree.
     */
	protected void readValues(boolean all) throws MDParametersException {
        // Only the first BCUT element under BCUTDescriptors is read; when none exists, type and
        // counts keep their current values. A non-numeric Lowest or Highest makes Integer.parseInt
        // throw NumberFormatException.
        bcutNode = (Element)document.selectSingleNode("//BCUTConfiguration/BCUTDescriptors/BCUT");

        if (bcutNode != null) {
            type = bcutNode.attributeValue("Type");
            
            String lowest = bcutNode.attributeValue("Lowest");
            if (lowest != null) lowestCount = Integer.parseInt(lowest);
            
            String highest = bcutNode.attributeValue("Highest");
            if (highest != null) highestCount = Integer.parseInt(highest);
        }
        readMetricParameters();
	}

}
