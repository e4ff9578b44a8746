package beldetia.descriptors;

import beldetia.jchem.VersionInfo;
import beldetia.struc.Molecule;

import java.io.File;

import org.dom4j.Element;

/** Class for specifying parameters of the Reaction Fingerprint.
 *  These parameters define the Reaction Fingerprint as a molecular descriptor.
 */

public class RFParameters extends MDParameters {

    public static final int DEFAULT_LENGTH = 2048;
    public static final int DEFAULT_BOND_COUNT = 6;
    public static final int DEFAULT_BITS_SET = 2;

    private int bondCount = DEFAULT_BOND_COUNT;
    private int bitCount = DEFAULT_BITS_SET;
    /**
     * Null until processDocument(true) reads an XML document; while null, the setters change only
     * the fields and write no XML attributes.
     */
    private Element parameters = null;
    

    /** Create a new <code>RFParameters</code> object with default
     * parameters and metrics.
     */
    public RFParameters() {
        // init() runs first so the descriptor exists before setLength rebuilds data and the
        // generator.
        init();
        setLength(DEFAULT_LENGTH);
    }


    /** Create a new <code>RFParameters</code> object initialized
     * from an XML configuration file.
     */
    public RFParameters(File configFile) throws MDParametersException {
        init();
        // initParameters and initGenerator run after reading so the buffer and generator match the
        // length from the file.
        readFromXmlFile(configFile, false, true);
        initParameters();
        initGenerator();
    }


    /** Create a new <code>RFParameters</code> object initialized
     * from a XML configuration string.
     */
    public RFParameters(String XMLconfig) throws MDParametersException {
        init();
        readFromXmlString(XMLconfig, false, true);
        initParameters();
        initGenerator();
    }


    /** Sets the properties of this object based on the specified string.
     * @param parameterString  parameter string
     * @throws MDParametersException
     */
    public void fromString(String parameterString) throws MDParametersException {
        super.fromString(parameterString);
        // The generator is recreated after every reload of the properties.
        initGenerator();
    }


    /** Initalizes parameters from a properties file. Only properties specified in the file
     * will be set to establish default values, other properties are kept unchanged.
     * @param parameterFile properties file to read properties from
     */
    public void fromFile(File parameterFile) throws MDParametersException {
        super.fromFile(parameterFile);
        initGenerator();
    }


    /** Sets the fingerprint length.
     * @param length fingerprint length in bits
     */
    public void setLength(int length) throws MDParametersException {
        // The generator writes the fingerprint as int words and as quarters, sixteenths and
        // eighths of length/8 bytes. For every section to be filled, length should also be a
        // multiple of 128.
        if (length % 32 != 0) {
            throw new MDParametersException("Fingerprint length should be multiple of 32.");
        }
        super.setLength(length);
        initParameters();
        initGenerator();
        if (parameters != null) {
            // Keeps the XML document in step with the field, so a configuration written back out
            // carries the current length.
            parameters.addAttribute("Length", Integer.toString(length));
        }
    }


    /** Sets the bond count used in the generation of sub-descriptors.
     * @param bondCount bond count
     */
    public void setBondCount(int bondCount) {
        this.bondCount = bondCount;
        if (parameters != null) {
            parameters.addAttribute("BondCount", Integer.toString(bondCount));
        }
    }


    /** Sets the number of bits set for a sub-descriptor that matches to
     * one atom. For sub-descriptors with more than one atoms the number of bits
     * set is multiplied by the number of atoms.
     * @param bitCount number of bits set
     */
    public void setBitCount(int bitCount) {
        this.bitCount = bitCount;
        if (parameters != null) {
            parameters.addAttribute("BitCount", Integer.toString(bitCount));
        }
    }


    protected void initGenerator() throws MDParametersException {
        generator = new RFGenerator();
    }


    protected void init() {
        md = new ReactionFingerprint();
    }


    protected void initParameters() {
        super.initParameters();
        // One int word per 32 bits; with 2048 bits that is 64 words and a data array of 257 bytes.
        internalSize = length / 32;
        data = new byte[internalSize * 4 + 1];
    }


    protected String[] generate(Molecule m, MolecularDescriptor md) throws MDGeneratorException {
        return generator.generate(m, md);
    }


    public int getBondCount() {
        return bondCount;
    }


    public int getBitCount() {
        return bitCount;
    }


    protected int getNumberOfWeights(int parametrizedMetricIndex) throws IllegalArgumentException {
        // Metric 0 takes no weights; metric 1 takes one weight per fingerprint bit, e.g. 2048.
        int dissimilarityMetricIndex = ((Integer) metricIndexes.get(currentMetricIndex)).intValue();
        switch (dissimilarityMetricIndex) {
            case 0:
                return 0;

            case 1:
                return getLength();

            default:
                throw new IllegalArgumentException("Invalid metric index " + dissimilarityMetricIndex);
        }
    }


    public String getDefaultDocumentFrame() {
        return
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?> \n" +
            "<ReactionFingerprintConfiguration Version =\"0.1\" >\n" +
            "schemaLocation=\"rfp.xsd\">\n" +
            "<Parameters Length=\"2048\" BondCount=\"6\" BitCount=\"2\"/>\n" +
            "<ScreeningConfiguration>\n" +
            "   <ParametrizedMetrics>\n" +
            "        <ParametrizedMetric Name=\"ReactantTanimoto\" ActiveFamily=\"Generic\"\n" +
            "             Metric=\"ReactantTanimoto\" Threshold=\"0.2\"/>\n" +
            "        <ParametrizedMetric Name=\"ProductTanimoto\" ActiveFamily=\"Generic\"\n" +
            "             Metric=\"ProductTanimoto\" Threshold=\"0.2\"/>\n" +
            "        <ParametrizedMetric Name=\"CoarseReactionTanimoto\" ActiveFamily=\"Generic\"\n" +
            "             Metric=\"CoarseReactionTanimoto\" Threshold=\"0.2\"/>\n" +
            "        <ParametrizedMetric Name=\"MediumReactionTanimoto\" ActiveFamily=\"Generic\"\n" +
            "             Metric=\"MediumReactionTanimoto\" Threshold=\"0.2\"/>\n" +
            "        <ParametrizedMetric Name=\"StrictReactionTanimoto\" ActiveFamily=\"Generic\"\n" +
            "             Metric=\"StrictReactionTanimoto\" Threshold=\"0.2\"/>\n" +
            "   </ParametrizedMetrics>\n" +
            "</ScreeningConfiguration>\n" +
            "</ReactionFingerprintConfiguration>\n";
    }


    protected void processDocument(boolean all) throws MDParametersException {
        checkDocumentVersion("ReactionFingerprintConfiguration", VersionInfo.JCHEM_VERSION);
        if (all) {
            // Only a full read replaces the Parameters element that the setters and
            // readValues(true) depend on.
            parameters = (Element) document.selectSingleNode(
                    "//ReactionFingerprintConfiguration/Parameters");
        }
        super.processDocument(all);
    }


    /**
     * With all true, this relies on processDocument(true) having set parameters; otherwise
     * parameters.attributeValue fails on null.
     */
    protected void readValues(boolean all) throws MDParametersException {
        if (all) {
            String p;
            p = parameters.attributeValue("Length");
            // A missing Length falls back to 2048 and still goes through setLength, so the
            // multiple-of-32 check and the buffer rebuild apply.
            setLength(p != null ? Integer.parseInt(p) : 2048);
            p = parameters.attributeValue("BondCount");
            // Assigned directly instead of through the setters, so no attribute is written back; a
            // missing attribute keeps the current value.
            if (p != null) bondCount = Integer.parseInt(p);
            p = parameters.attributeValue("BitCount");
            if (p != null) bitCount = Integer.parseInt(p);
        }
        readMetricParameters();
    }
}
