package beldetia.descriptors;

import beldetia.jchem.VersionInfo;

import java.io.File;

import org.dom4j.Element;

/**
 * Parameter class for CustomDescriptor class. An instance of this class can be used to
 * generate and handle custom descriptors.
 *
 */
public class CDParameters extends MDParameters {
    /**
     * These codes are stored in descrType. The default 0 means binary.
     */
    public static final int BINARY_DESCRIPTOR = 0;
    public static final int INTEGER_DESCRIPTOR = 1;
    public static final int FLOAT_DESCRIPTOR = 2;

    protected int descrType = 0;

    private Element parameters = null;

    
    public CDParameters() {
        init();
    }

    
    public CDParameters(int type) {
        // Rejects any code other than the three constants.
        if (type != BINARY_DESCRIPTOR &&
            type != INTEGER_DESCRIPTOR &&
            type != FLOAT_DESCRIPTOR) {
            throw new IllegalArgumentException("Invalid CustomDescriptor type: " + type);
        }
        descrType = type;
        init();
    }

    
    public CDParameters(File configFile) throws MDParametersException {
        init();
        readFromXmlFile(configFile, false, true);
        // Runs again after reading because readValues sizes the data before Type is read. This
        // second call uses the final type.
        initParameters();
        initGenerator();
    }


    public CDParameters(String XMLconfig) throws MDParametersException {
        init();
        readFromXmlString(XMLconfig, false, true);
        initParameters();
        initGenerator();
    }


    /**
     * Initializes the parameters from an XML configuration given by string.
     *
     * @throws  MDParametersException In case the provided string is not a
     * valid XML document or it does not containt valid parameter values.
     *
     */
    public void fromString(String parameterString) throws MDParametersException {
        super.fromString(parameterString);
        initGenerator();
    }


    public void fromFile(File parameterFile) throws MDParametersException {
        super.fromFile(parameterFile);
        initGenerator();
    }


    /**
     * Sets the length of the descriptor.
     * The initParameters method is invoked.
     *
     * @throws MDParametersException if the length is invalid for the current implementation.
     * @see #initParameters
     */
    public void setLength(int length) throws MDParametersException {
        // Binary data is stored as 32-bit ints, so the length must divide by 32. Other types
        // accept any length.
        if (descrType == BINARY_DESCRIPTOR && length % 32 != 0) {
            throw new MDParametersException("Fingerprint length should be multiple of 32.");
        }
        super.setLength(length);
        // Every length change reallocates the data buffer and resets the generator.
        initParameters();
        initGenerator();
    }


    protected void initGenerator() throws MDParametersException {
        generator = null;
    }


    protected void init() {
        md = new CustomDescriptor();
    }


    protected void initParameters() {
        if (descrType == BINARY_DESCRIPTOR) {
            // Example: 512 bits give 16 ints and a 64-byte data buffer. For other types,
            // internalSize is left as it was.
            internalSize = length / 32;
        }
        data = new byte[internalSize * 4];
    }


    public int getDescrType() {
        return descrType;
    }


    /**
     * Returns the number of weights for the current active metric.
     */
    protected int getNumberOfWeights(int parametrizedMetricIndex) throws IllegalArgumentException {
        int dissimilarityMetricIndex = ((Integer)metricIndexes.get(currentMetricIndex)).intValue();
        switch (dissimilarityMetricIndex)  {

        // Metric 0 takes no weights, and metric 1 takes one per position.
        case 0:
            return 0;

        case 1:
            return getLength();

        default:
            throw new IllegalArgumentException("Invalid metric index " + dissimilarityMetricIndex);
       }
    }

    

    public String getDefaultDocumentFrame() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?> \n"+
               "<CustomDescriptorConfiguration Version =\"0.3\" >\n"+
               "<Parameters Length=\"\" Type=\"\"/>\n"+
               "</CustomDescriptorConfiguration>\n";
    }

    
    protected void processDocument(boolean all) throws MDParametersException {
        checkDocumentVersion("CustomDescriptorConfiguration", VersionInfo.JCHEM_VERSION);
        // parameters is only assigned when all is true, and readValues(true) needs it set.
        if (all) parameters = (Element)document.selectSingleNode("//*/Parameters");
        super.processDocument(all);
    }


    /**
     * Sets the parameters accordingly to the elements of the current XML tree.
     */
    protected void readValues(boolean all) throws MDParametersException {
        if (all) {
            String p = parameters.attributeValue("Length");
            if (p == null) {
                throw new MDParametersException("Length parameter is mandatory.");
            }
            // setLength runs before Type is read, so its check uses the type held so far. A
            // non-numeric Length throws NumberFormatException.
            setLength(Integer.parseInt(p));

            p = parameters.attributeValue("Type");
            // A missing Type keeps the current type.
            if (p != null) {
                if (p.equals("FLOAT")) {
                    descrType = FLOAT_DESCRIPTOR;
                } else if (p.equals("INTEGER")) {
                    descrType = INTEGER_DESCRIPTOR;
                } else if (p.equals("BINARY")) {
                    descrType = BINARY_DESCRIPTOR;
                } else {
                    throw new MDParametersException("Type attribute has an invalid value: " + p);
                }
            }
        }

        readMetricParameters();
    }


}
