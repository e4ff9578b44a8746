package beldetia.reaction;

import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;
import beldetia.util.BondClassifier;

import java.io.IOException;

import org.dom4j.Element;

/**
 * This class serves as a pre- and postprocessor to cutting rules, performing user specific operations or revising the common cutting rules.
 * <br><br>
 * Use this class if you have predefined bonds/cuttings to be applied previously to cutting rules or if certain bonds cannot be cut due to the underlying chemical science.
 * 
 */
public class CutBondReviser {
    
    protected Fragmenter fragmenter = null;
    protected BondClassifier classifier = null;
    protected Molecule mol = null;

    /**
     * Creates a reviser from a DOM Element <code>config</code>.
     *          The DOM Element <code>config</code> must contain information about 
     *          the name of the class implementing the reviser:
     *<pre>
     *<code>
     *&lt;CutBondReviser Class="beldetia.reaction.SpecificMolCutBondReviser"&gt;
     *    &lt;Input ... &gt;
     *        ...
     *    &lt;/Input&gt;
     *    &lt;Transformation&gt;
     *        ...
     *    &lt;/Transformation&gt;
     *&lt;/CutBondReviser&gt;
     *</code>
     *</pre>                                            
     * @param config DOM Element with necessary information to create the reviser
     * @param std standardizer used by the calling CutBondReviser
     * @param bpath base path of the configuration file
     * @return an instance of CutBondReviser (or subclasses)
     */
    public static CutBondReviser create(Element config, Standardizer std, String bpath) throws IOException {

        // The class is loaded by name, so it must be on the classpath and have a public
        // no-argument constructor, or the caught exceptions below are raised.
        CutBondReviser reviser = null;
        String clname = config.attributeValue("Class");
        if (clname == null) {
            throw new IOException("No reviser class specified.");
        }

        try {
            Class cl = Class.forName(clname);
            reviser = (CutBondReviser)cl.newInstance();
            // Configuration is read only after construction; subclasses read their own Input and
            // Transformation settings in init.
            reviser.init(config, std, bpath);
            
        } catch (ClassNotFoundException e) {
            // Lookup and instantiation failures are rethrown as IOException, so callers handle a
            // bad reviser like a bad configuration file.
            throw new IOException("Reviser class " + clname + " is not found.\nCheck configuration file.");
        
        } catch (InstantiationException e) {
            throw new IOException("Reviser class " + clname + " could not be instantiated: " + e);
            
        } catch (IllegalAccessException e) {
            throw new IOException("Reviser class " + clname + " could not be accessed: " + e);
        }
     
        return (reviser);
    }

    /**
    * Initialization of reviser after creation.
    */
    protected void init(Element config, Standardizer std, String bpath) throws IOException {
    }
    
    /**
     * Sets the fragmenter to obtain info about the fragmentation rule.
     */
    protected void setFragmenter(Fragmenter fragmenter) {
        this.fragmenter = fragmenter;
        // The classifier is cached here because revise depends on it; call setFragmenter before
        // revise, or revise fails with a NullPointerException.
        classifier = fragmenter.getClassifier();
    }
    
    /**
     * Sets the molecule to be used in revising.
     */
    protected void setMolecule(Molecule mol) throws SearchException {
        this.mol = mol;
    }

    /**
     * Gets the molecule that the reviser works on.
     */
    protected Molecule getMolecule() {
        return mol;
    }


    /**
     * Selects bond from rule list to be cuttable or not:
     * allows to revise cuttings by rule. Calls <code>isRingBond(int,int)</code> to check
     * if the bond is in ring.
     *
     * @param atom1 one end of the bond.
     * @param atom2 the other end of the bond.
     * @return true if the bond may be cut.
     */
    public boolean revise(int atom1, int atom2) {
        // By default, ring bonds are never cut; subclasses override this to allow or forbid other
        // bonds.
        return !classifier.isRingBond(atom1, atom2);
    }

    /**
     * Modifies reference structure.
     */
    public void set(int atom1, int atom2) {
    }

    /**
     * Clears reference structure.
     */
    public void clear(int atom1, int atom2) {
    }

}
