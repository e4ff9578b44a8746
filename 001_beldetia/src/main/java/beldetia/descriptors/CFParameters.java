/*
 * Holds chemical-fingerprint settings (fingerprint length, bond count and bit count) on top of
 * MDParameters, read from an XML file or string or left at defaults. Every constructor first calls
 * init to create a ChemicalFingerprint descriptor. The XML constructors then read the document,
 * call initParameters to size the cell count and byte buffer from length, and call initGenerator
 * to build a CFGenerator for that length. The order matters because internalSize and the generator
 * both depend on length. Once an XML Parameters element has been found, the setters also write
 * their values back into it.
 */
package beldetia.descriptors;

import beldetia.jchem.VersionInfo;
import beldetia.struc.Molecule;

import java.io.File;

import org.dom4j.Element;

/**
 * Parameters of the chemical fingerprint.
 */
public class CFParameters extends MDParameters {
    public static final int DEFAULT_LENGTH = 512;
    public static final int DEFAULT_BOND_COUNT = 5;
    public static final int DEFAULT_BITS_SET = 2;

    private int bondCount = DEFAULT_BOND_COUNT;
    private int bitCount = DEFAULT_BITS_SET;
    /**
     * Set only by processDocument(true), so it stays null for a default-constructed instance;
     * while it is null, the setters change only the fields.
     */
    private Element parameters = null;

    public CFParameters() {
        super();
        init();
        // setLength also runs initParameters and initGenerator, so after this line the buffers and
        // generator match 512 bits.
        setLength(DEFAULT_LENGTH);
    }

    public CFParameters(File configFile) throws MDParametersException {
        super();
        init();
        readFromXmlFile(configFile, false, true);
        initParameters();
        initGenerator();
    }

    public CFParameters(String XMLconfig) throws MDParametersException {
        super();
        init();
        readFromXmlString(XMLconfig, false, true);
        initParameters();
        initGenerator();
    }

    public void fromString(String parameterString) throws MDParametersException {
        super.fromString(parameterString);
        // The superclass reload can change length, so the generator is rebuilt afterwards to match
        // it.
        initGenerator();
    }

    public void fromFile(File parameterFile) throws MDParametersException {
        super.fromFile(parameterFile);
        initGenerator();
    }

    public void setLength(int length) throws MDParametersException {
        // Each fingerprint cell is one 32-bit int; for example, 100 is rejected and 96 gives three
        // cells.
        if (length % 32 != 0)
            throw new MDParametersException("Fingerprint length should be multiple of 32.");
        // Order matters: length is stored before initParameters reads it to compute internalSize.
        super.setLength(length);
        initParameters();
        initGenerator();
        if (parameters != null)
            parameters.addAttribute("Length", Integer.toString(length));
    }

    public void setBondCount(int bondCount) {
        this.bondCount = bondCount;
        if (parameters != null)
            parameters.addAttribute("BondCount", Integer.toString(bondCount));

    }

    public void setBitCount(int bitCount) {
        this.bitCount = bitCount;
        if (parameters != null)
            parameters.addAttribute("BitCount", Integer.toString(bitCount));
    }

    protected void initGenerator() throws MDParametersException {
        generator = new CFGenerator(length);
    }

    protected void init() {
        md = new ChemicalFingerprint();
    }

    protected void initParameters() {
        super.initParameters();
        // With 1024 bits this gives 32 cells and a 129-byte data buffer, four bytes per cell plus
        // one.
        internalSize = length / 32;
        data = new byte[internalSize * 4 + 1];
    }

    protected String[] generate(Molecule m, MolecularDescriptor cd) throws MDGeneratorException {
        return generator.generate(m, cd);
    }

    public int getBondCount() {
        return bondCount;
    }

    public int getBitCount() {
        return bitCount;
    }

    protected int getNumberOfWeights(int parametrizedMetricIndex)
            throws IllegalArgumentException {
        // The parametrizedMetricIndex argument is not read; the metric comes from
        // currentMetricIndex through metricIndexes.
        int dissimilarityMetricIndex = ((Integer)metricIndexes.get(currentMetricIndex)).intValue();
        switch (dissimilarityMetricIndex) {
            case 0 :
                return 0;  // no weights needed
            case 1 :
                // one weight per fingerprint bit
                return getLength();
            default :
                throw new IllegalArgumentException("Invalid metric index " + dissimilarityMetricIndex);
        }
    }

    public String getDefaultDocumentFrame() {
        // The template's Parameters element sets Length 1024, BondCount 7 and BitCount 3, not the
        // DEFAULT_ constants.
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?> \n" +
                "<ChemicalFingerprintConfiguration Version =\"0.3\" " +
                "schemaLocation=\"cfp.xsd\">\n" +
                "<Parameters Length=\"1024\" BondCount=\"7\" BitCount=\"3\"/>\n" +
                "<ScreeningConfiguration>\n" +
                "   <ParametrizedMetrics>\n" +
                "        <ParametrizedMetric Name=\"Tanimoto\" ActiveFamily=\"Generic\"\n" +
                "             Metric=\"Tanimoto\" Threshold=\"0.2\"/>\n" +
                "        <ParametrizedMetric Name=\"Euclidean\" ActiveFamily=\"Generic\"\n" +
                "             Metric=\"Euclidean\" Threshold=\"10\"/>\n" +
                "   </ParametrizedMetrics>\n" +
                "</ScreeningConfiguration>\n" +
                "</ChemicalFingerprintConfiguration>\n");
    }

    protected void processDocument(boolean all) throws MDParametersException {
        checkDocumentVersion("ChemicalFingerprintConfiguration", VersionInfo.JCHEM_VERSION);
        if (all)
            parameters = (Element)document.selectSingleNode("//ChemicalFingerprintConfiguration/Parameters");
        super.processDocument(all);
    }

    protected void readValues(boolean all) throws MDParametersException {
        if (all) {
            String p = parameters.attributeValue("Length");
            // A missing Length falls back to 512; a non-numeric one throws NumberFormatException,
            // and a value that is not a multiple of 32 throws MDParametersException.
            setLength(p != null ? Integer.parseInt(p) : DEFAULT_LENGTH);
            p = parameters.attributeValue("BondCount");
            // The field is written directly instead of through setBondCount, so the element is not
            // rewritten; a missing attribute keeps the current value.
            if (p != null) bondCount = Integer.parseInt(p);
            p = parameters.attributeValue("BitCount");
            if (p != null) bitCount = Integer.parseInt(p);
        }
        readMetricParameters();
    }
}
