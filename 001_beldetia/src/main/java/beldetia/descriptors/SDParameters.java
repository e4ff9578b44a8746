/*
 * Configures a scalar descriptor whose length is always 1. Each constructor first creates a
 * ScalarDescriptor through init, then reads XML from a file or string and sizes the data buffer in
 * initParameters. processDocument checks the version of the root element and keeps the descriptor
 * list only when reading from a string; getType reads its Name from that list.
 */
package beldetia.descriptors;

import beldetia.jchem.VersionInfo;

import java.io.File;

import org.dom4j.Element;

public class SDParameters extends MDParameters {
    /**
     * Set only in processDocument when reading from a string, and null otherwise on a new object.
     */
    private Element parameters = null;

    public SDParameters() {
        init();
        // Goes through the length check, which also runs initParameters.
        setLength(1);
    }

    public SDParameters(File configFile) throws MDParametersException {
        init();
        readFromXmlFile(configFile, false, true);
        initParameters();
    }

    public SDParameters(String XMLconfig) throws MDParametersException {
        init();
        readFromXmlString(XMLconfig, false, true);
        initParameters();
    }

    public void fromString(String parameterString) throws
            MDParametersException {
        super.fromString(parameterString);
    }

    public void fromFile(File parameterFile) throws MDParametersException {
        super.fromFile(parameterFile);
    }

    public void setLength(int length) throws MDParametersException {
        // Any length other than 1 is rejected before the base class sees it.
        if (length != 1) {
            throw new MDParametersException(
                    "ScalarDescriptor length should  always be 1.");
        }
        super.setLength(length);
        initParameters();
    }

    public int getNumberOfMetrics() {
        return 1;
    }

    protected void init() {
        md = new ScalarDescriptor();
    }

    protected void initParameters() {
        super.initParameters();
        internalSize = 1;
        // Four bytes for the single float word plus one more byte.
        data = new byte[internalSize * 4 + 1];
    }

    /**
     * Nothing extra is read here; processDocument handles the document.
     */
    protected void readValues(boolean fromString) throws MDParametersException {
    }

    protected void processDocument(boolean fromString) throws
            MDParametersException {
        checkDocumentVersion("ScalarDescriptorConfiguration", VersionInfo.JCHEM_VERSION);
        if (fromString) {
            parameters =
                    (Element) document.selectSingleNode(
                            "//ScalarDescriptorConfiguration/ScalarDescriptors");
        }
        super.processDocument(fromString);
    }

    public String getType() {
        // Needs parameters to have been set through the string path.
        return ((Element) parameters.selectSingleNode("ScalarDescriptor")).
                attributeValue("Name");
    }
}
