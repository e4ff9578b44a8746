package beldetia.descriptors;

import beldetia.reaction.Standardizer;
import beldetia.struc.Molecule;

import java.io.File;
import java.io.StringReader;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Base class of the descriptor parameters, read from an XML configuration.
 * <p>
 * The configuration root is named <code>&lt;type&gt;Configuration</code> (for example
 * <code>ChemicalFingerprintConfiguration</code>) and may carry a <code>Version</code> attribute.
 * Subclasses read their own elements in readValues; this class reads the screening metrics:
 * <pre>
 * &lt;ScreeningConfiguration&gt;
 *   &lt;ParametrizedMetrics&gt;
 *     &lt;ParametrizedMetric Name="Tanimoto" ActiveFamily="Generic" Metric="Tanimoto" Threshold="0.2"
 *         [AsymmetryFactor="0.9"] [Normalized="true"] [ScaleFactor="1"] [Weights="w1 w2 ..."]/&gt;
 * </pre>
 * <code>Metric</code> names a metric of the descriptor (default: <code>Name</code>), the
 * threshold defaults to the descriptor's default for that metric. An optional
 * <code>StandardizerConfiguration</code> element under the root holds the standardizer
 * configuration applied by standardize.
 * When no metric is configured, each metric of the descriptor is used with its default threshold.
 */
public abstract class MDParameters {
    /** The descriptor these parameters belong to; subclasses create it in init(). */
    protected MolecularDescriptor md = null;

    /** The XML configuration last read, null if none was read. */
    protected Document document = null;

    /** Index of the current parametrized metric. */
    protected int currentMetricIndex = 0;

    /** Descriptor metric index (Integer) of each parametrized metric. */
    protected List metricIndexes = new ArrayList();

    /** Buffer the descriptors serialize into. */
    protected byte[] data = null;

    protected MDGenerator generator = null;

    /** Number of 4-byte words of a descriptor. */
    protected int internalSize = 0;

    /** Descriptor length, for example the number of bits of a fingerprint. */
    protected int length = 0;

    private final List metrics = new ArrayList();
    private CustomDescriptor scalingHypothesis = null;
    private Standardizer standardizer = null;
    private final DecimalFormat decForm =
            new DecimalFormat("0.######", new DecimalFormatSymbols(Locale.US));

    /** One ParametrizedMetric element. */
    private static final class ParametrizedMetric {
        String name;
        float threshold;
        float[] weights;
        float asymmetryFactor = Float.NaN;
        boolean normalized;
        float scaleFactor = Float.NaN;
    }

    protected MDParameters() {
    }

    /*//////////////////////
     * Initialization hooks *
     *//////////////////////

    /** Creates the descriptor of these parameters. */
    protected void init() {
    }

    /** Sizes the descriptor: one word per length unit by default. */
    protected void initParameters() {
        internalSize = length;
        data = new byte[internalSize * 4 + 1];
    }

    /** Creates the generator; none by default. */
    protected void initGenerator() throws MDParametersException {
    }

    /**
     * Generates the descriptor d of the molecule m with the generator.
     */
    protected String[] generate(Molecule m, MolecularDescriptor d) throws MDGeneratorException {
        if (generator == null)
            throw new MDGeneratorException("No generator for " + getClass().getName());
        return generator.generate(m, d);
    }

    /**
     * Returns the number of weights the given parametrized metric needs; none by default.
     */
    protected int getNumberOfWeights(int parametrizedMetricIndex) throws IllegalArgumentException {
        return 0;
    }

    /**
     * Returns the default XML configuration of the descriptor, the frame completed by
     * readFromXml* when their addMissing flag is set.
     */
    public String getDefaultDocumentFrame() {
        return null;
    }

    /*//////////////////
     * XML reading      *
     *//////////////////

    /**
     * Reads the configuration from an XML file.
     * @param addMissing add the top level elements of the default frame that the file lacks
     * @param all read all parameters; when false only the screening configuration is read
     */
    protected void readFromXmlFile(File file, boolean addMissing, boolean all)
            throws MDParametersException {
        Document doc;
        try {
            doc = new SAXReader().read(file);
        } catch (DocumentException e) {
            throw new MDParametersException("Cannot read configuration file " + file + ": "
                    + e.getMessage());
        }
        readDocument(doc, addMissing, all);
    }

    /**
     * Reads the configuration from an XML string.
     * @see #readFromXmlFile
     */
    protected void readFromXmlString(String xml, boolean addMissing, boolean all)
            throws MDParametersException {
        readDocument(parse(xml), addMissing, all);
    }

    private static Document parse(String xml) throws MDParametersException {
        if (xml == null)
            throw new MDParametersException("Missing XML configuration.");
        try {
            return new SAXReader().read(new StringReader(xml.trim()));
        } catch (DocumentException e) {
            throw new MDParametersException("Invalid XML configuration: " + e.getMessage());
        }
    }

    private void readDocument(Document doc, boolean addMissing, boolean all)
            throws MDParametersException {
        if (addMissing && getDefaultDocumentFrame() != null) {
            Element root = doc.getRootElement();
            Element frame = parse(getDefaultDocumentFrame()).getRootElement();
            for (Iterator it = frame.elementIterator(); it.hasNext();) {
                Element e = (Element) it.next();
                if (root.element(e.getName()) == null)
                    root.add(e.createCopy());
            }
        }
        if (!all && document != null) {
            // only the screening configuration changes; the rest of the document stays
            Element root = document.getRootElement();
            if (!root.getName().equals(doc.getRootElement().getName()))
                throw new MDParametersException("Expected " + root.getName()
                        + ", found " + doc.getRootElement().getName());
            Element old = root.element("ScreeningConfiguration");
            if (old != null)
                root.remove(old);
            Element sc = doc.getRootElement().element("ScreeningConfiguration");
            if (sc != null)
                root.add(sc.createCopy());
        } else {
            document = doc;
        }
        standardizer = null;
        processDocument(all);
    }

    /**
     * Processes the current document; subclasses first pick their elements.
     */
    protected void processDocument(boolean all) throws MDParametersException {
        readValues(all);
    }

    /**
     * Sets the parameters from the current document; the screening metrics by default.
     */
    protected void readValues(boolean all) throws MDParametersException {
        readMetricParameters();
    }

    /**
     * Checks that the document root is <code>root</code> and that its Version, if given, is not
     * newer than <code>version</code>.
     */
    protected void checkDocumentVersion(String root, String version) throws MDParametersException {
        Element r = document.getRootElement();
        if (!r.getName().equals(root))
            throw new MDParametersException("Expected " + root + " configuration, found " + r.getName());
        String v = r.attributeValue("Version");
        if (v != null && v.trim().length() > 0 && compareVersions(v.trim(), version) > 0)
            throw new MDParametersException("Configuration version " + v.trim()
                    + " is newer than the program version " + version);
    }

    private static int compareVersions(String a, String b) throws MDParametersException {
        StringTokenizer ta = new StringTokenizer(a, ".");
        StringTokenizer tb = new StringTokenizer(b, ".");
        try {
            while (ta.hasMoreTokens() || tb.hasMoreTokens()) {
                int x = ta.hasMoreTokens() ? Integer.parseInt(ta.nextToken().trim()) : 0;
                int y = tb.hasMoreTokens() ? Integer.parseInt(tb.nextToken().trim()) : 0;
                if (x != y)
                    return x < y ? -1 : 1;
            }
        } catch (NumberFormatException e) {
            throw new MDParametersException("Invalid version: " + a);
        }
        return 0;
    }

    /**
     * Reads the ParametrizedMetric elements of the document into the metric list.
     */
    protected void readMetricParameters() throws MDParametersException {
        metrics.clear();
        metricIndexes.clear();
        currentMetricIndex = 0;
        if (document == null)
            return;
        List nodes = document.selectNodes("//ScreeningConfiguration/ParametrizedMetrics/ParametrizedMetric");
        for (Iterator it = nodes.iterator(); it.hasNext();) {
            Element e = (Element) it.next();
            ParametrizedMetric pm = new ParametrizedMetric();
            pm.name = e.attributeValue("Name");
            String metric = e.attributeValue("Metric");
            if (metric == null)
                metric = pm.name;
            if (metric == null)
                throw new MDParametersException("ParametrizedMetric without Name or Metric.");
            if (pm.name == null)
                pm.name = metric;
            int mi;
            try {
                mi = md.getDissimilarityMetricIndex(metric);
            } catch (IllegalArgumentException ex) {
                throw new MDParametersException(ex.getMessage());
            }
            try {
                String t = e.attributeValue("Threshold");
                pm.threshold = (t != null) ? Float.parseFloat(t)
                        : md.getDefaultDissimilarityMetricThresholds()[mi];
                String a = e.attributeValue("AsymmetryFactor");
                if (a != null)
                    pm.asymmetryFactor = Float.parseFloat(a);
                String s = e.attributeValue("ScaleFactor");
                if (s != null)
                    pm.scaleFactor = Float.parseFloat(s);
                String w = e.attributeValue("Weights");
                if (w != null) {
                    StringTokenizer st = new StringTokenizer(w, " \t\n\r,;");
                    pm.weights = new float[st.countTokens()];
                    for (int i = 0; i < pm.weights.length; i++)
                        pm.weights[i] = Float.parseFloat(st.nextToken());
                }
            } catch (NumberFormatException ex) {
                throw new MDParametersException("Invalid number in ParametrizedMetric "
                        + pm.name + ": " + ex.getMessage());
            }
            pm.normalized = "true".equalsIgnoreCase(e.attributeValue("Normalized"));
            metrics.add(pm);
            metricIndexes.add(Integer.valueOf(mi));
        }
    }

    /** Without configured metrics, each descriptor metric is used with its default threshold. */
    private void ensureMetrics() {
        if (!metrics.isEmpty() || md == null)
            return;
        String[] names = md.getDissimilarityMetrics();
        float[] thresholds = md.getDefaultDissimilarityMetricThresholds();
        for (int i = 0; i < names.length; i++) {
            ParametrizedMetric pm = new ParametrizedMetric();
            pm.name = names[i];
            pm.threshold = thresholds[i];
            metrics.add(pm);
            metricIndexes.add(Integer.valueOf(i));
        }
    }

    private ParametrizedMetric metric(int i) {
        ensureMetrics();
        if (i < 0 || i >= metrics.size())
            throw new IllegalArgumentException("Invalid metric index " + i);
        return (ParametrizedMetric) metrics.get(i);
    }

    /*//////////////////
     * Public API       *
     *//////////////////

    /** Reads all parameters from an XML configuration string. */
    public void fromString(String parameterString) throws MDParametersException {
        readFromXmlString(parameterString, false, true);
    }

    /** Reads all parameters from an XML configuration file. */
    public void fromFile(File parameterFile) throws MDParametersException {
        readFromXmlFile(parameterFile, false, true);
    }

    /** Reads the screening configuration (the metrics) from an XML string. */
    public void setParameters(String config) throws MDParametersException {
        readFromXmlString(config, false, false);
    }

    /**
     * Sets the length. The sizes are not recomputed here: the subclasses call initParameters.
     */
    public void setLength(int length) throws MDParametersException {
        this.length = length;
    }

    public int getLength() {
        return length;
    }

    public int getInternalSize() {
        return internalSize;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * Returns the descriptor type named by the root of an XML configuration: the root name
     * without its "Configuration" ending, e.g. "ChemicalFingerprint".
     * @return the type name, null if the string is no such configuration
     */
    public static String getDescriptorTypeName(String xml) {
        String root;
        try {
            root = parse(xml).getRootElement().getName();
        } catch (MDParametersException e) {
            return null;
        }
        String end = "Configuration";
        if (!root.endsWith(end) || root.length() == end.length())
            return null;
        return root.substring(0, root.length() - end.length());
    }

    public int getNumberOfMetrics() {
        ensureMetrics();
        return metrics.size();
    }

    /**
     * Returns the index of the parametrized metric with the given name, -1 if there is none.
     */
    public int getMetricIndex(String metricName) {
        ensureMetrics();
        for (int i = 0; i < metrics.size(); i++) {
            if (((ParametrizedMetric) metrics.get(i)).name.equals(metricName))
                return i;
        }
        return -1;
    }

    public String getMetricName() {
        return metric(currentMetricIndex).name;
    }

    public String getMetricName(int metricIndex) {
        return metric(metricIndex).name;
    }

    public float getThreshold() {
        return metric(currentMetricIndex).threshold;
    }

    public float getThreshold(int metricIndex) {
        return metric(metricIndex).threshold;
    }

    public int getCurrentMetricIndex() {
        return currentMetricIndex;
    }

    /**
     * Selects the parametrized metric that the metric getters below describe.
     */
    public void setCurrentParametrizedMetric(int metricIndex) {
        metric(metricIndex);
        currentMetricIndex = metricIndex;
    }

    /** Returns the descriptor metric index of the current parametrized metric. */
    public int getInternalMetricIndex() {
        metric(currentMetricIndex);
        return ((Integer) metricIndexes.get(currentMetricIndex)).intValue();
    }

    public boolean isWeighted() {
        return metric(currentMetricIndex).weights != null;
    }

    public float[] getWeights() {
        return metric(currentMetricIndex).weights;
    }

    public boolean isAsymmetric() {
        return !Float.isNaN(metric(currentMetricIndex).asymmetryFactor);
    }

    public float getAsymmetryFactor() {
        return metric(currentMetricIndex).asymmetryFactor;
    }

    public boolean isNormalized() {
        return metric(currentMetricIndex).normalized;
    }

    public boolean isScaled() {
        return !Float.isNaN(metric(currentMetricIndex).scaleFactor);
    }

    public float getScaleFactor() {
        return metric(currentMetricIndex).scaleFactor;
    }

    /** Returns the format of decimal descriptor values. */
    public DecimalFormat getDecForm() {
        return decForm;
    }

    /**
     * Returns the scaling hypothesis of the scaled metrics; without one set, a float descriptor
     * of zeros, which scales nothing.
     */
    public CustomDescriptor getScalingHypothesis() {
        if (scalingHypothesis == null)
            return new CustomDescriptor(CDParameters.FLOAT_DESCRIPTOR, length);
        return scalingHypothesis;
    }

    public void setScalingHypothesis(CustomDescriptor hypothesis) {
        scalingHypothesis = hypothesis;
    }

    /**
     * Applies the standardizer of the configuration (the StandardizerConfiguration element) to
     * a copy of the molecule; without one the molecule is returned as it is.
     */
    public Molecule standardize(Molecule m) throws MDGeneratorException {
        Element sc = (document == null) ? null
                : document.getRootElement().element("StandardizerConfiguration");
        if (sc == null)
            return m;
        try {
            if (standardizer == null) {
                Element child = (Element) (sc.elements().isEmpty() ? null : sc.elements().get(0));
                standardizer = new Standardizer(child != null ? child.asXML() : sc.getTextTrim());
            }
            return standardizer.standardize((Molecule) m.clone());
        } catch (Exception e) {
            throw new MDGeneratorException("Standardization failed: " + e.getMessage());
        }
    }

    /**
     * Returns the XML configuration.
     * @throws MDParametersException when no configuration was read
     */
    public String toString() throws MDParametersException {
        if (document == null)
            throw new MDParametersException("No XML configuration was read.");
        return document.asXML();
    }
}
