package beldetia.descriptors;

import beldetia.pharmacophore.PharmacophoreFingerprint;
import beldetia.stat.Diffable;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.text.ParseException;

/**
 * The abstract base class for Molecular Descriptors.
 * MD-s contains molecular descriptions and the declarations for their comparison
 * by their distances or dissimilarities.
 * It should be possible to serialize each MD into a <code>byte[]</code> data.
 */
public abstract class MolecularDescriptor implements Cloneable, Diffable {
    protected MDParameters params = null;

    /*///////////////
            *  static methods   *
            *//////////////

    /**
     * Creates a MolecularDescriptor object of the given type and parameters.
     *
     * @param descriptorTypeName the name of the MolecularDescriptor type.
     * @param parameters the parameters for the MolecularDescriptor.
     */
    public static final MolecularDescriptor newInstance(String descriptorTypeName, String parameters) {
        // The type comes from the name alone. The parameter string is applied to the fresh
        // instance afterwards.
        MolecularDescriptor md = newInstance(descriptorTypeName); // uses the name only
        md.setParameters(parameters);
        return md;
    }


    /**
     * <p>
     * Creates a MolecularDescriptor object of the given type.
     * </p>
     *
     * <p> Built in descriptor types:
     *  "PF", "PharmacophoreFingerprint", "CF", "ChemicalFingerprint", "RF", "ReactionFingerprint", "BCUT"
     * </p>
     *
     * <p>Other names are looked up first in the <code>beldetia.descriptors.scalars</code> package,
     * then as fully qualified class names.
     * </p>
     *
     * @param descriptorTypeName the name of the MolecularDescriptor type.
     * @return a new MolecularDescriptor without parameters.
     */
    public static final MolecularDescriptor newInstance(String descriptorTypeName) {
        // Built-in names are matched exactly and case-sensitively before any reflection lookup.
        if (descriptorTypeName.equals("PF")
                || descriptorTypeName.equals("PharmacophoreFingerprint"))
            return new PharmacophoreFingerprint();
        else if (descriptorTypeName.equals("CF")
                || descriptorTypeName.equals("ChemicalFingerprint"))
            return new ChemicalFingerprint();
        else if (descriptorTypeName.equals("RF")
                || descriptorTypeName.equals("ReactionFingerprint"))
            return new ReactionFingerprint();
        else if (descriptorTypeName.equals("BCUT"))
            return new BCUT();
        // Throws RuntimeException when no class is found under either name.
        Class descrClass = getClassFromDescriptorName(descriptorTypeName);
        try {
            // The class needs an accessible no-argument constructor. Any exception here, including
            // the not-a-subclass one thrown just below, is caught and rethrown as "Cannot
            // instantiate".
            Object d = descrClass.newInstance();
            if (d instanceof MolecularDescriptor)
                return (MolecularDescriptor) d;
            else
                throw new RuntimeException("Class " + descriptorTypeName + " is not subclass of MolecularDescriptor.");
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("Cannot instantiate class " + descrClass.getName());
        }
    }

    private static final Class getClassFromDescriptorName(String descriptorTypeName) {
        Class descrClass = null;
        try {
            // A bare name is tried in the scalars package first, so it wins over a top-level class
            // of the same name. Any failure here is ignored.
            descrClass = Class.forName("beldetia.descriptors.scalars." + descriptorTypeName);
        } catch (Exception e) {
            // not a scalar descriptor, try the full class name below
        }
        try {
            if (descrClass == null)
                descrClass = Class.forName(descriptorTypeName);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            throw new RuntimeException(e.getMessage() +
                    "\nInvalid or missing Molecular Descriptor type: " + descriptorTypeName);
        }
        return descrClass;
    }

    /**
     * Creates a MolecularDescriptor object from an XML parameter set.
     * The descriptor type is read from the XML data.
     *
     * @param parameters the XML parameter string
     * @return the new MolecularDescriptor, <code>null</code> if no type name is found
     */
    public static final MolecularDescriptor newInstanceFromXML(String parameters) {
        String descriptorTypeName = MDParameters.getDescriptorTypeName(parameters);
        // Scalar descriptors carry their concrete type inside SDParameters. The type name from
        // MDParameters is dereferenced here before the null test below.
        if (descriptorTypeName.equals("ScalarDescriptor")) {
            SDParameters sdp = new SDParameters(parameters);
            descriptorTypeName = sdp.getType();
        }
        MolecularDescriptor md;
        if (descriptorTypeName != null) {
            md = MolecularDescriptor.newInstance(descriptorTypeName, parameters);
        } else {
            md = null;
        }
        return md;
    }

    /*///////////////
            * Constructors *
            *//////////////

    public MolecularDescriptor(MDParameters parameters) {
        this.params = parameters;
    }

    public MolecularDescriptor() {
    }

    /**
     * Shares the same MDParameters object as c; it is not copied.
     */
    public MolecularDescriptor(MolecularDescriptor c) {
        this.params = c.params;
    }

    public abstract Object clone();


    /*///////////////
            * Generator logic  *
            *//////////////

    /**
     * Create a String array of independent descriptors for an input Molecule.
     * Note:The generated data has to be persistent and has to be compatible
     * with the fromString method if this method is implemented.
     * @return the generated strings, <code>null</code> by default
     */
    public String[] generate(Molecule m) throws MDGeneratorException {
        return null;
    }

    /*///////////////
            * Drawer logic     *
            *//////////////

    public Color[] getAtomSetColors() {
        return null;
    }

    /*///////////
            * AtomSet logic *
            *//////////*/

    /**
     * Names of an optional atom highlighting process.
     * @return the names of the highlighting process, null if no highlighting is done
     */
    public String[] getAtomSetNames() {
        return null;
    }

    /**
     * Returns the atom indexes of the highlighted subset of the given molecule.
     * @param m the molecule
     * @return atom indexes
     */
    public int[] getAtomSetIndexes(Molecule m) {
        return null;
    }

    public abstract byte[] toData();

    public abstract void fromData(byte[] data);

    public abstract String toString();

    public abstract String toDecimalString();

    public abstract void fromString(String s) throws ParseException;

    public String toBinaryString() {
        return "";
    }

    public abstract float[] toFloatArray();

    public abstract void fromFloatArray(float[] data);

    /*//////////////////
            * Similarity logic *
            */////////////////*/

    /**
     * Returns type names of SimilarityFunctions.
     * @return array of the names of the available functions.
     */
    public abstract String[] getDissimilarityMetrics();

    /**
     * Returns the default thresholds for each metric in range 0-1
     * @return array of thresholds
     */
    public abstract float[] getDefaultDissimilarityMetricThresholds();

    /**
     * Returns the index of an implemented dissimilarity metric of the MolecularDescriptor.
     * The name matches either exactly or when its characters occur in order in the metric name.
     * @param metricName
     * @return the index
     * @throws IllegalArgumentException when the given metricName is not found
     */
    public int getDissimilarityMetricIndex(String metricName) throws IllegalArgumentException {
        String[] mets = getDissimilarityMetrics();
        for (int i = 0; i < mets.length; i++) {
            // An exact name wins over a pattern match. Otherwise the first metric in array order
            // whose name contains the pattern characters in order is returned. An empty name
            // therefore returns index 0.
            if (metricName.equals(mets[i]) ||
                    capitalEqual(mets[i], metricName))
                return i;
        }
        throw new IllegalArgumentException("Metric " + metricName + " is not defined for " + getClass().getName());
    }

    /**
     * Returns the number of weight arrays for the requested metric.
     * This number depends on the parameters, so MD has to be initialized.
     * @param dissimilarityMetricName the name of the metric
     * @return the number of weight arrays, 0 if no weights are present
     */
    public int getNumberOfWeights(String dissimilarityMetricName) throws IllegalArgumentException {
        // Needs params to be set, like the other parameter accessors here.
        return params.getNumberOfWeights(getDissimilarityMetricIndex(dissimilarityMetricName));
    }

    /**
     * Returns the number of dissimilarity metrics the MD will calculate.
     * @return integer setting of the number of metrics
     */
    public int getNumberOfMetrics() {
        return params.getNumberOfMetrics();
    }

    /**
     * Returns the index of the metric with the given name in the parameters.
     * @return the metric index
     * @throws IllegalArgumentException if the metric name is invalid
     */
    public int getMetricIndex(String metricName) throws IllegalArgumentException {
        int mi = params.getMetricIndex(metricName);
        // -1 from the parameters means the name is unknown.
        if (mi == -1) {
            throw new IllegalArgumentException("Invalid metric name " + metricName);
        }
        return mi;
    }

    /**
     * Reads the current parameter threshold, the same value as getThreshold(int).
     */
    public float getDefaultThreshold(int metricIndex) {
        return params.getThreshold(metricIndex);
    }

    public float getThreshold(int metricIndex) {
        return params.getThreshold(metricIndex);
    }

    public float getThreshold() {
        return params.getThreshold();
    }

    /**
     * Case-sensitive. "Tnm" matches "Tanimoto": T at 0, n at 2, m at 4.
     */
    private boolean capitalEqual(String s, String pattern) {
        int i = 0;
        for (int j = 0; j < pattern.length(); j++) {
            while ((i < s.length()) && (pattern.charAt(j) != s.charAt(i)))
                i++;
            if (i == s.length())
                return false;
        }
        return true;
    }

    public String getMetricName() {
        return params.getMetricName();
    }

    public String getMetricName(int metricIndex) {
        return params.getMetricName(metricIndex);
    }


    /**
     * Returns the index of the dissimilarity metric the MD will calculate
     * if not given a metric index. The parameters should be set!
     * @return the index
     */
    public int getDefaultMetricIndex() {
        return params.getCurrentMetricIndex();
    }

    /**
     * Returns a numerical dissimilarity between this MD and another one, based on the default
     * parameter settings.
     * @param df the other MolecularDescriptor
     * @return the dissimilarity coefficient between the two MD-s
     */
    public abstract float getDissimilarity(Object df);

    public abstract float getDissimilarity(Object df, int metricIndex);

    /**
     * Returns 0 unless a subclass overrides it.
     */
    public float getLowerBound(Object df) {
        return 0;
    }


    /*//////////////////
            * Parameter logic  *
            */////////////////*/

    /**
     * Returns the name of this molecular descriptor as a String
     * @return the name as a String
     */
    public String getName() {
        return "Molecular descriptor";
    }

    public String getShortName() {
        return "MD";
    }

    /**
     * Returns the parameters class name of this molecular descriptor as a String
     * @return the name as a String
     */
    public String getParametersClassName() {
        return "beldetia.descriptors.MDParameters";
    }

    /**
     * Initializes the MD runtime parameter set.
     */
    public void setParameters(MDParameters parameters) {
        this.params = parameters;
    }

    /**
     * Initializes the MD parameters from a configuration string.
     */
    public abstract void setParameters(String configString) throws MDParametersException;

    /**
     * Returns the parameters object.
     */
    public MDParameters getParameters() {
        return params;
    }

    /**
     * @return true if the MD needs a configuration string for screening.
     */
    public boolean needsConfig() {
        return true;
    }

    /**
     * Sets the screening configuration of the MD.
     * @param config the configuration as a String.
     * @throws MDParametersException
     */
    public void setScreeningConfiguration(String config) throws MDParametersException {
        // Needs params to be set before the configuration is applied.
        params.setParameters(config);
    }

    public static void main(String[] args) {
        // args[0] holds the XML parameter string.
        MolecularDescriptor md = MolecularDescriptor.newInstanceFromXML(args[0]);
        System.out.println("md.name =" + md.getName());
    }

}
