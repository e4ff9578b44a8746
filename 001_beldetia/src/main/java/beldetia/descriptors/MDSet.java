package beldetia.descriptors;

import beldetia.stat.Diffable;
import beldetia.struc.Molecule;

import java.io.File;

/**
 * The implementation of a molecular descriptor set. This class is a container
 * of different molecule descriptor types.
 *
 */
public class MDSet implements Diffable {
    private int id;
    private String naturalId = null;

    private MolecularDescriptor[] descriptors = null; //the component descriptors
    private MDSetParameters parameters = null;
    private MDSet custom = null; //cached one-component custom descriptor set built by toCustomDescriptor()

    /**
     * Copied by the copy constructor; no other code in this class reads or writes it.
     */
    public float dissim;

    /**
     * Copy constructor of <code>MDSet</code>.
     *
     * @param other the descriptor set to copy the values from
     */
    public MDSet(MDSet other) {
        dissim = other.dissim;
        id = other.id;
        naturalId = other.naturalId;
        // The parameters object is shared with the source, not duplicated, while each component
        // descriptor is cloned. The custom cache is not carried over, so the copy builds its own
        // on its first toCustomDescriptor() call.
        parameters = other.parameters;
        // The source must have its components allocated; a set built with the no-argument
        // constructor has none.
        descriptors = new MolecularDescriptor[other.descriptors.length];
        for (int i = 0; i < descriptors.length; i++) {
            descriptors[i] = (MolecularDescriptor) other.descriptors[i].clone();
        }
    }

    /**
     * Constructs an empty <code>MDSet</code> with the specified size.
     *
     * @param nComponents the number of component descriptors in this set
     */
    public MDSet(int nComponents) {
        descriptors = new MolecularDescriptor[nComponents];
        // Parameters are sized to the same component count, so each component has its own weight
        // slot.
        setParameters(new MDSetParameters(nComponents));
    }

    public MDSet() {}

    /**
     * nUserData is not stored; this behaves like MDSet(int).
     */
    public MDSet(int nComponents, int nUserData) {
        descriptors = new MolecularDescriptor[nComponents];
        setParameters(new MDSetParameters(nComponents));
    }


    public Object clone() {
        return new MDSet(this);
    }

    /**
     * Creates a new instance of MDSet
     *
     * @param componentTypes
     * @return an instance of MDSet where each of the descriptor types
     * (corresponding to the component string) is instantiated.
     */
    public static MDSet newInstance(String[] componentTypes) {
        // One component per type name, in the same order as componentTypes.
        MDSet mdSet = new MDSet(componentTypes.length);
        for (int i = 0; i < mdSet.size(); i++) {
            MolecularDescriptor md = MolecularDescriptor.newInstance(componentTypes[i]);
            mdSet.setDescriptor(i, md);
        }
        return mdSet;
    }

    /**
     * Creates an instance of <code>MDSet</code> with explicitly given
     * component descriptor types and parameters.
     *
     * @param componentTypes
     * @param params the component parameters
     * @return <code>null</code> if formatting parameters fail
     */
    public static MDSet newInstance(String[] componentTypes, String[] params) {
        // params needs at least as many entries as there are component types; params[i] belongs to
        // componentTypes[i].
        MDSet mdSet = newInstance(componentTypes);
        for (int i = 0; i < mdSet.size(); i++) {
            MolecularDescriptor md = mdSet.getDescriptor(i);
            try {
                // The parameters class is found by name and created through its no-argument
                // constructor. Any reflective failure makes the whole call return null, not a
                // partly filled set.
                Class p = Class.forName(md.getParametersClassName());
                MDParameters param = (MDParameters) p.newInstance();
                param.fromString(params[i]);
                md.setParameters(param);
            }
            catch (ClassNotFoundException ce) {
                return null;
            }
            catch (InstantiationException ie) {
                return null;
            }
            catch (IllegalAccessException iae) {
                return null;
            }

        }
        return mdSet;
    }

    /**
     * Creates an instance of <code>MDSet</code> with explicitly given
     * component descriptor types and parameters.
     *
     * @param componentTypes
     * @param params the component parameters
     * @return <code>null</code> if reading parameters fail
     */
    public static MDSet newInstance(String[] componentTypes, File[] params) {
        MDSet mdSet = newInstance(componentTypes);
        for (int i = 0; i < mdSet.size(); i++) {
            MolecularDescriptor md = mdSet.getDescriptor(i);
            try {
                Class p = Class.forName(md.getParametersClassName());
                MDParameters param = (MDParameters) p.newInstance();
                // A null file keeps the freshly created default parameters for that component.
                if(params[i] != null){
                    param.fromFile(params[i]);
                }
                md.setParameters(param);
            }
            catch (ClassNotFoundException ce) {
                ce.printStackTrace();
                return null;
            }
            catch (InstantiationException ie) {
                ie.printStackTrace();
                return null;
            }
            catch (IllegalAccessException iae) {
                iae.printStackTrace();
                return null;
            }

        }
        return mdSet;
    }

    /**
     * @return a custom implementation of <code>MDSet</code> as
     * a one-component descriptor set where a {@link CustomDescriptor} consists
     * of all descriptors of this set including their scaling hypotheses.
     * The scaling hypotheses are copied to the parameters
     * of the custom descriptor.
     */
    public MDSet toCustomDescriptor() {

        // Built only on the first call. The total length is fixed at that point, so later calls
        // assume the component lengths have not changed. Example: components of length 166 and
        // 1024 give one custom descriptor of length 1190.
        if (custom == null) {
            custom = new MDSet(1);
            int length =0;
            for (int i = 0; i < descriptors.length; i++) {
                length += descriptors[i].getParameters().getLength();
            }
            custom.addDescriptor(new CustomDescriptor(2, length));
        }
        CustomDescriptor cd = (CustomDescriptor) custom.descriptors[0];

        // Values are packed back to back; component i starts at the sum of the lengths of the
        // components before it.
        int at = 0;
        for (int i = 0; i < descriptors.length; i++) {
            cd.set(at, descriptors[i].toFloatArray());
            at += descriptors[i].getParameters().getLength();
        }

        // Rebuilt on every call. Each component's scaling hypothesis must be no longer than that
        // component's length, or the copy overruns sh.
        float[] sh = new float[at];
        at = 0;
        for (int i = 0;   i < descriptors.length;   i++) {
            float[] ca = descriptors[i].getParameters().getScalingHypothesis().toFloatArray();
            System.arraycopy(ca, 0, sh, at, ca.length);
            at += ca.length;
        }
        CustomDescriptor scalDescr = new CustomDescriptor(2, sh.length);
        scalDescr.fromFloatArray( sh );
        cd.getParameters().setScalingHypothesis( scalDescr );

        // The same cached object is returned on every call, so all callers share it.
        return custom;

    }

    /**
     * Sets the number of component descriptors; the previous components are discarded.
     *
     * @param nComponents the number of component descriptors (components), it should typically be
     * an integer greater than zero
     * @param nUserData not used
     */
    public void setSize(int nComponents, int nUserData) {
        // Parameters are not resized here, so their weights may no longer match the new component
        // count.
        descriptors = new MolecularDescriptor[nComponents];
    }

    /**
     * Sets the number of component descriptors; the previous components are discarded.
     * @param nComponents should typically be an integer greater than zero
     */
    public void setSize(int nComponents) {
        descriptors = new MolecularDescriptor[nComponents];
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * Stores the natural id of this descriptor set
     */
    public void setNaturalId(String id) {
        naturalId = id;
    }

    public String getNaturalId() {
        return naturalId;
    }

    public void setParameters(MDSetParameters params) {
        parameters = params;
    }

    public MDSetParameters getParameters() {
        return parameters;
    }

    /**
     * Replaces the components with the given single descriptor.
     * Allocates the <code>MDSetParameters</code> and its weights if not allocated yet.
     */
    public void addDescriptor(MolecularDescriptor descriptor) {
        // Existing parameters are kept as they are, even if they were sized for more than one
        // component.
        if (parameters == null) {
            parameters = new MDSetParameters();
            parameters.setSize(1);
            parameters.setWeight(0, 1.0f);
        }
        // Replaces all components; it does not append.
        descriptors = new MolecularDescriptor[1];
        descriptors[0] = descriptor;
    }

    public void setDescriptors(MolecularDescriptor[] descriptors) {
        this.descriptors = descriptors;
    }

    /**
     * @param componentIndex the index of component to set
     * @param md the actual <code>MolecularDescriptor</code> to be set for that component.
     * Ensure that the corresponding parameters and weight are equipped to those
     * in the MDSetParameters.
     */
    public void setDescriptor(int componentIndex, MolecularDescriptor md) {
        descriptors[componentIndex] = md;
    }

    public int size() {
        // Also 0 when no component array has been allocated.
        return descriptors == null ? 0 : descriptors.length;
    }

    /**
     * @return the descriptor if <code>index</code> specified is within range
     */
    public MolecularDescriptor getDescriptor(int index) {
        return descriptors[index];
    }

    /**
     * Generates all the descriptor components this descriptor is composite of.
     */
    public void generate(Molecule mol) throws MDGeneratorException {
        for (int i = 0; i < descriptors.length; i++) {
            descriptors[i].generate(mol);
        }
    }

    /**
     * Weighted sum of squared component dissimilarities, or the plain
     * dissimilarity for a single component.
     */
    public float getDissimilarity(Object o) {
        // o must be an MDSet with at least as many components as this one.
        MDSet other = (MDSet) o;

        //trivial for single descriptors
        if (descriptors.length == 1) {
            // With one component there is no weighting and no squaring. Example of the weighted
            // case: weights 0.5 and 1 with component dissimilarities 0.2 and 0.4 give 0.5*0.04 +
            // 1*0.16 = 0.18.
            return descriptors[0].getDissimilarity(other.descriptors[0]);
        }
        float d = 0.0f;
        for (int i = 0; i < descriptors.length; i++) {

            float di = descriptors[i].getDissimilarity(other.descriptors[i]);
            // Needs parameters holding a weight for every component.
            d += parameters.weights[i] * di * di;
        }
        return d;
    }

    /**
     * @return 0
     */
    public float getLowerBound(Object o) {
        return 0;
    }

    /**
     * User data is not stored; the getters always return 0 and null.
     */
    public void setUserData(float userData[]) {}

    public void setUserData(int dataIndex, float userData) {}

    public float getUserData(int index) {
        return 0f;
    }

    public float[] getUserData() {
        return null;
    }
}
