/*
 * Reactor applies a reaction, or a sequence of reactions run one after another, to reactant
 * molecules and hands back product lists one at a time. A reaction is set from a configuration ID,
 * a reaction molecule, a reaction string or a reaction file, and each Reaction is wrapped in a
 * ReactionPerformer. Settings stored on the Reactor are pushed to any existing performers when
 * changed, and they are copied into new performers by setReactions. Callers must set a reaction,
 * then call setReactants, then call react repeatedly until it returns null. Internally, reactMain
 * walks the performers step by step, with the products of one step becoming the leading reactants
 * of the next, and it backtracks through the per-step tables rtable and ptable to list every
 * combination. main turns command-line options into Reactor settings, and run reads the reactant
 * files, loops over reactant combinations and writes products, whole reactions or per-step
 * reactions through a MolExporter.
 */
package beldetia.reaction;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.jchem.VersionInfo;
import beldetia.jep.ChemJEP;
import beldetia.jep.Evaluator;
import beldetia.jep.context.ReactionContext;
import beldetia.marvin.modules.AutoMapper;
import beldetia.marvin.modules.AutoMapperException;
import beldetia.marvin.modules.LicenseException;
import beldetia.marvin.modules.LicenseManager;
import beldetia.nfunk.jep.ParseException;
import beldetia.reaction.synthesis.FileSetContent;
import beldetia.reaction.synthesis.MemSetContent;
import beldetia.reaction.synthesis.MoleculeSet;
import beldetia.reaction.synthesis.MultiMolSetCounter;
import beldetia.sss.search.SearchException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.util.CLQ;
import beldetia.util.ConfigTools;
import beldetia.util.MolHandler;
import beldetia.util.SearchAttributes;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.StringTokenizer;

public class Reactor {

    /**
     * One license manager is shared by every Reactor instance; react calls it through lmIndex
     * before each run.
     */
    private static LicenseManager LM = LicenseManager.get();
    /**
     * Runs once at class load and registers the class with the manager. The Class object is cached
     * in reactorClass, and classForName turns a lookup failure into an Error.
     */
    private static int lmIndex = Reactor.LM.register((Reactor.reactorClass == null) ? (Reactor.reactorClass = classForName("beldetia.reaction.Reactor")) : Reactor.reactorClass, "U7e5gDFQ", 200);
    /**
     * Both separators are filled in the static block at the end of the class, and helptext is
     * built there from lineSep.
     */
    private static final String fileSep;
    private static final String lineSep;
    /**
     * Output type codes used as the type argument of processReaction and run: 0 writes product
     * arrays, 1 writes one reaction per product list, 2 writes one reaction per sequence step.
     */
    public static final int PRODUCT_OUTPUT = 0;
    public static final int REACTION_OUTPUT = 1;
    public static final int SEQUENCE_OUTPUT = 2;
    /**
     * Values for setOutputReactionMappingStyle. 0 turns mapResult off and any other value turns it
     * on; createReaction calls the AutoMapper only for 2 and 3.
     */
    public static final int MAPPING_STYLE_NONE = 0;
    public static final int MAPPING_STYLE_CHANGING = 1;
    public static final int MAPPING_STYLE_COMPLETE = 2;
    public static final int MAPPING_STYLE_MATCHING = 3;
    /**
     * Bit flags that are ORed into norules; main builds them from the letters r, s and t, so "rt"
     * gives 1 | 4 = 5.
     */
    public static final int IGNORE_REACTIVITY = 1;
    public static final int IGNORE_SELECTIVITY = 2;
    public static final int IGNORE_TOLERANCE = 4;
    public static final double DEF_TOLERANCE = 1.0E-4;
    public static final int DEF_MAX_TRANSFORM_COUNT = 100;
    private static final String helptext;
    /**
     * Set by setReactions and null until a reaction has been set; getReactantCount,
     * getProductCount and getReactionID all dereference it.
     */
    private ReactionSequence sequence;
    /**
     * Holds one performer per reaction, in sequence order; code that walks the sequence goes
     * through getPerformer so that reverse mode is honoured.
     */
    private ReactionPerformer[] performers;
    /**
     * The explicit reactant standardizer; when it is non-null it takes priority over
     * reactionDefinedStandardizer.
     */
    private Standardizer standardizer;
    /**
     * Built from the STANDARDIZATION property of the last reaction molecule set; it is used only
     * when standardizer is null and ignoreReactionDefinedStandardizer is false.
     */
    private Standardizer reactionDefinedStandardizer;
    private boolean ignoreReactionDefinedStandardizer;
    private Standardizer productStandardizer;
    private boolean transform;
    /**
     * Kept equal to (outputReactionMappingStyle != 0) by setOutputReactionMappingStyle.
     */
    private boolean mapResult;
    private int outputReactionMappingStyle;
    /**
     * Shared with every performer. run creates it only in transform mode with a non-Daylight
     * output format, and processReaction reads it to decide how to clean coordinates and clears it
     * after each reactant set.
     */
    private HashSet changedAtomSet;
    /**
     * The input reactants in reaction order. Outside transform mode these are standardized clones,
     * so the caller's molecules stay unchanged.
     */
    private Molecule[] reactants;
    /**
     * Per-step reactant arrays (rtable) and product arrays (ptable), indexed by logical step. When
     * first is false, a null rtable means the enumeration is exhausted.
     */
    private Molecule[][] rtable;
    private Molecule[][] ptable;
    private ReactorConfiguration rc;
    /**
     * Defaults to 2 and is passed to Reaction.setMappingStyle; a change affects only reactions
     * created afterwards.
     */
    private int automap;
    private int norules;
    private boolean unique;
    /**
     * Zero-based product indexes. They are applied only to the last logical performer, and null
     * keeps every product.
     */
    private int[] pinds;
    private boolean reverse;
    private boolean cached;
    private boolean single;
    private String ftag;
    private SearchAttributes attributes;
    private ChemJEP jep;
    private ReactionContext context;
    /**
     * Context shared by the first and last logical performers for expression evaluation. It is
     * created lazily in reactMain and dropped by setReactions.
     */
    private ReactionContext extcontext;
    /**
     * When true, the next reactMain builds the tables from scratch instead of backtracking.
     */
    private boolean first;
    private String reactionIDProp;
    private String[] reactantIDProps;
    private String[] productIDProps;
    static Class reactorClass;

    /**
     * Creates a Reactor with no configuration, so setReaction(String) fails and evaluators are
     * created fresh for each reaction.
     */
    public Reactor() {
        this.sequence = null;
        this.performers = null;
        this.standardizer = null;
        this.reactionDefinedStandardizer = null;
        this.ignoreReactionDefinedStandardizer = false;
        this.productStandardizer = null;
        this.transform = false;
        this.mapResult = false;
        this.outputReactionMappingStyle = 0;
        this.changedAtomSet = null;
        this.reactants = null;
        this.rtable = null;
        this.ptable = null;
        this.rc = null;
        this.automap = 2;
        this.norules = 0;
        this.unique = true;
        this.pinds = null;
        this.reverse = false;
        this.cached = false;
        this.single = false;
        this.ftag = null;
        this.attributes = null;
        this.jep = null;
        this.context = null;
        this.extcontext = null;
        this.first = true;
        this.reactionIDProp = null;
        this.reactantIDProps = null;
        this.productIDProps = null;
    }

    /**
     * Reads the configuration from the file, then lets init copy its search attributes,
     * standardizers and flags into this Reactor.
     */
    public Reactor(final File file) throws ReactionException {
        this.sequence = null;
        this.performers = null;
        this.standardizer = null;
        this.reactionDefinedStandardizer = null;
        this.ignoreReactionDefinedStandardizer = false;
        this.productStandardizer = null;
        this.transform = false;
        this.mapResult = false;
        this.outputReactionMappingStyle = 0;
        this.changedAtomSet = null;
        this.reactants = null;
        this.rtable = null;
        this.ptable = null;
        this.rc = null;
        this.automap = 2;
        this.norules = 0;
        this.unique = true;
        this.pinds = null;
        this.reverse = false;
        this.cached = false;
        this.single = false;
        this.ftag = null;
        this.attributes = null;
        this.jep = null;
        this.context = null;
        this.extcontext = null;
        this.first = true;
        this.reactionIDProp = null;
        this.reactantIDProps = null;
        this.productIDProps = null;
        this.rc = new ReactorConfiguration(file);
        this.init();
    }

    /**
     * Same as the file constructor, except that the configuration is read from the stream.
     */
    public Reactor(final InputStream inputStream) throws ReactionException {
        this.sequence = null;
        this.performers = null;
        this.standardizer = null;
        this.reactionDefinedStandardizer = null;
        this.ignoreReactionDefinedStandardizer = false;
        this.productStandardizer = null;
        this.transform = false;
        this.mapResult = false;
        this.outputReactionMappingStyle = 0;
        this.changedAtomSet = null;
        this.reactants = null;
        this.rtable = null;
        this.ptable = null;
        this.rc = null;
        this.automap = 2;
        this.norules = 0;
        this.unique = true;
        this.pinds = null;
        this.reverse = false;
        this.cached = false;
        this.single = false;
        this.ftag = null;
        this.attributes = null;
        this.jep = null;
        this.context = null;
        this.extcontext = null;
        this.first = true;
        this.reactionIDProp = null;
        this.reactantIDProps = null;
        this.productIDProps = null;
        this.rc = new ReactorConfiguration(inputStream);
        this.init();
    }

    /**
     * Used by main when a configuration file was given on the command line.
     */
    protected Reactor(final ReactorConfiguration rc) throws ReactionException {
        this.sequence = null;
        this.performers = null;
        this.standardizer = null;
        this.reactionDefinedStandardizer = null;
        this.ignoreReactionDefinedStandardizer = false;
        this.productStandardizer = null;
        this.transform = false;
        this.mapResult = false;
        this.outputReactionMappingStyle = 0;
        this.changedAtomSet = null;
        this.reactants = null;
        this.rtable = null;
        this.ptable = null;
        this.rc = null;
        this.automap = 2;
        this.norules = 0;
        this.unique = true;
        this.pinds = null;
        this.reverse = false;
        this.cached = false;
        this.single = false;
        this.ftag = null;
        this.attributes = null;
        this.jep = null;
        this.context = null;
        this.extcontext = null;
        this.first = true;
        this.reactionIDProp = null;
        this.reactantIDProps = null;
        this.productIDProps = null;
        this.rc = rc;
        this.init();
    }

    /**
     * Called while performers is still null, so each setter here only stores its field;
     * setReactions later copies the fields into the performers.
     */
    private void init() throws ReactionException {
        this.setSearchAttributes(this.rc.getReactionSearchAttributes());
        try {
            this.setStandardizer(this.rc.getStandardizer());
            this.setProductStandardizer(this.rc.getProductStandardizer());
        }
        catch (StandardizerException cause) {
            // A malformed standardizer configuration surfaces as a ReactionException from the
            // constructor.
            throw new ReactionException(cause);
        }
        this.setUnique(this.rc.isUnique());
        this.setCached(this.rc.isCached());
        this.setFragmentTag(this.rc.getFragmentTag());
    }

    /**
     * Also changes how reactions created later are built, since createReactionObject and run pass
     * transform to Reaction.setReaction; reactions already set are not rebuilt.
     */
    public void setTransform(final boolean transform) {
        this.transform = transform;
        if (this.performers != null) {
            for (int i = 0; i < this.performers.length; ++i) {
                this.performers[i].setTransform(transform);
            }
        }
    }

    /**
     * Every performer receives the same set object, so atoms recorded by any step end up in one
     * collection.
     */
    protected void setChangedAtomSet(final HashSet changedAtomSet) {
        this.changedAtomSet = changedAtomSet;
        if (this.performers != null) {
            for (int i = 0; i < this.performers.length; ++i) {
                this.performers[i].setChangedAtomSet(changedAtomSet);
            }
        }
    }

    /**
     * Fails with a NullPointerException when no reaction has been set.
     */
    public String getReactionID() {
        return this.sequence.getID();
    }

    protected void setJEP(final ChemJEP jep) {
        this.jep = jep;
    }

    /**
     * Pushes the value to the performers only when it differs from the current mask.
     */
    public void setIgnoreRules(final int norules) {
        if (this.norules != norules) {
            this.norules = norules;
            if (this.performers != null) {
                for (int i = 0; i < this.performers.length; ++i) {
                    this.performers[i].setIgnoreRules(norules);
                }
            }
        }
    }

    /**
     * Only reactions built after this call use the new style.
     */
    public void setMappingStyle(final int automap) {
        this.automap = automap;
    }

    public int getMappingStyle() {
        return this.automap;
    }

    /**
     * Single mode makes react reject a result when a second product list also exists; see react.
     */
    public void setSingle(final boolean single) {
        if (this.single != single) {
            this.single = single;
            if (this.performers != null) {
                for (int i = 0; i < this.performers.length; ++i) {
                    this.performers[i].setSingle(single);
                }
            }
        }
    }

    public boolean isSingle() {
        return this.single;
    }

    public void setUnique(final boolean unique) {
        if (this.unique != unique) {
            this.unique = unique;
            if (this.performers != null) {
                for (int i = 0; i < this.performers.length; ++i) {
                    this.performers[i].setUnique(unique);
                }
            }
        }
    }

    public boolean isUnique() {
        return this.unique;
    }

    /**
     * Converts the 1-based indexes from the caller to 0-based ones, so {1, 3} becomes {0, 2}; null
     * keeps every product.
     */
    public void setProductIndexes(final int[] inds) {
        if (inds != null) {
            this.pinds = new int[inds.length];
            for (int i = 0; i < inds.length; ++i) {
                this.pinds[i] = inds[i] - 1;
            }
        }
        else {
            this.pinds = null;
        }
        // The filter goes to the last logical step and is removed from the first. With a single
        // performer both calls reach the same object, and because the second call runs last the
        // filter stays.
        if (this.performers != null) {
            this.getPerformer(0).setProductIndexes(null);
            this.getPerformer(this.performers.length - 1).setProductIndexes(this.pinds);
        }
    }

    /**
     * true maps to output style 1 and false maps to 0.
     */
    public void setMapResult(final boolean mapResult) {
        if (mapResult) {
            this.setOutputReactionMappingStyle(1);
        }
        else {
            this.setOutputReactionMappingStyle(0);
        }
    }

    public void setOutputReactionMappingStyle(final int outputReactionMappingStyle) {
        this.outputReactionMappingStyle = outputReactionMappingStyle;
        // mapResult flips only when the style crosses between zero and non-zero. For example,
        // changing the style from 2 to 3 leaves mapResult true and does not touch the performers.
        if ((outputReactionMappingStyle == 0 && this.mapResult) || (outputReactionMappingStyle != 0 && !this.mapResult)) {
            this.mapResult = !this.mapResult;
            if (this.performers != null) {
                for (int i = 0; i < this.performers.length; ++i) {
                    this.performers[i].setMapResult(this.mapResult);
                }
            }
        }
    }

    public void setStandardizer(final Standardizer standardizer) {
        this.standardizer = standardizer;
    }

    public Standardizer getStandardizer() {
        return this.standardizer;
    }

    /**
     * Throws when the molecule is null or is not a reaction. A reaction with no STANDARDIZATION
     * property clears the standardizer stored for an earlier reaction.
     */
    private void setReactionDefinedStandardizer(final Molecule rxmol) throws ReactionException {
        if (rxmol == null || !rxmol.isReaction()) {
            throw new ReactionException("reaction is not in rxn format");
        }
        try {
            final String standardization = rxmol.getProperty("STANDARDIZATION");
            this.reactionDefinedStandardizer = ((standardization != null) ? new Standardizer(standardization) : null);
        }
        catch (StandardizerException cause) {
            throw new ReactionException(cause);
        }
    }

    public void setIgnoreReactionDefinedStandardizer(final boolean ignoreReactionDefinedStandardizer) {
        this.ignoreReactionDefinedStandardizer = ignoreReactionDefinedStandardizer;
    }

    /**
     * The explicit standardizer wins. Otherwise the reaction-defined one is used unless it is
     * being ignored, and with neither, the reactant is left as it is.
     */
    private void standardizeReactant(final Molecule reactant, final int index) throws ReactionException {
        final Standardizer reactantStandardizer = (this.standardizer != null) ? this.standardizer : (this.ignoreReactionDefinedStandardizer ? null : this.reactionDefinedStandardizer);
        if (reactantStandardizer != null && reactant != null) {
            // Selects the group named by the 1-based position, so index 0 gives "reactant1".
            // Standardization changes the molecule in place.
            reactantStandardizer.setActiveGroup("reactant" + Integer.toString(index + 1));
            try {
                reactantStandardizer.standardize(reactant);
            }
            catch (SearchException cause) {
                throw new ReactionException(cause);
            }
        }
    }

    public void setProductStandardizer(final Standardizer productStandardizer) {
        this.productStandardizer = productStandardizer;
    }

    public Standardizer getProductStandardizer() {
        return this.productStandardizer;
    }

    private void standardizeProduct(final Molecule product, final int index) throws ReactionException {
        if (this.productStandardizer != null && product != null) {
            // Uses the same 1-based naming as reactants, so the second product uses the group
            // "product2".
            this.productStandardizer.setActiveGroup("product" + Integer.toString(index + 1));
            try {
                this.productStandardizer.standardize(product);
            }
            catch (SearchException cause) {
                throw new ReactionException(cause);
            }
        }
    }

    /**
     * Standardizes each product in place with the group matching its position in the array.
     */
    private void standardizeProducts(final Molecule[] products) throws ReactionException {
        for (int i = 0; i < products.length; ++i) {
            this.standardizeProduct(products[i], i);
        }
    }

    /**
     * The performers are notified only when the flag actually changes.
     */
    public void setReverse(final boolean reverse) {
        if (reverse != this.reverse) {
            this.reverse = reverse;
            if (this.performers != null) {
                for (int i = 0; i < this.performers.length; ++i) {
                    this.performers[i].setReverse(reverse);
                }
                // Reversing swaps which performer getPerformer treats as first and last, so the
                // product-index filter is moved to the new last step.
                this.getPerformer(0).setProductIndexes(null);
                this.getPerformer(this.performers.length - 1).setProductIndexes(this.pinds);
            }
        }
    }

    public boolean isReverse() {
        return this.reverse;
    }

    public void setSearchAttributes(final SearchAttributes attributes) {
        this.attributes = attributes;
        if (this.performers != null) {
            for (int i = 0; i < this.performers.length; ++i) {
                this.performers[i].setSearchAttributes(attributes);
            }
        }
    }

    public SearchAttributes getSearchAttributes() {
        return this.attributes;
    }

    public void setCached(final boolean cached) {
        this.cached = cached;
        if (this.performers != null) {
            for (int i = 0; i < this.performers.length; ++i) {
                this.performers[i].setCached(cached);
            }
        }
    }

    public boolean isCached() {
        return this.cached;
    }

    public void setFragmentTag(final String ftag) {
        this.ftag = ftag;
        if (this.performers != null) {
            for (int i = 0; i < this.performers.length; ++i) {
                this.performers[i].setFragmentTag(ftag);
            }
        }
    }

    public void setReactionIDPropertyName(final String reactionIDProp) {
        this.reactionIDProp = reactionIDProp;
        if (this.performers != null) {
            for (int i = 0; i < this.performers.length; ++i) {
                this.performers[i].setReactionIDPropertyName(reactionIDProp);
            }
        }
    }

    public void setComponentIDPropertyNames(final String reactantIDProp, final String productIDProp) {
        this.setComponentIDPropertyNames(new String[] { reactantIDProp }, new String[] { productIDProp });
    }

    public void setComponentIDPropertyNames(final String[] reactantIDProps, final String[] productIDProps) {
        this.reactantIDProps = reactantIDProps;
        this.productIDProps = productIDProps;
        if (this.performers != null) {
            for (int i = 0; i < this.performers.length; ++i) {
                this.performers[i].setComponentIDPropertyNames(reactantIDProps, productIDProps);
            }
        }
    }

    /**
     * Builds each reaction from its molecule's properties. Unlike setReaction(Molecule), it leaves
     * reactionDefinedStandardizer as it was.
     */
    public void setReactions(final Molecule[] rxmols) throws ReactionException {
        final Reaction[] reactions = new Reaction[rxmols.length];
        for (int i = 0; i < reactions.length; ++i) {
            reactions[i] = this.createReactionObject(rxmols[i]);
        }
        this.setReactions(reactions);
    }

    /**
     * The sequence takes its ID from the first reaction, so an empty array fails with an index
     * error.
     */
    public void setReactions(final Reaction[] reactions) {
        this.setReactions(reactions, reactions[0].getID());
    }

    /**
     * Replaces any earlier sequence and copies every stored setting into new performers, so
     * setters called before a reaction is set still take effect.
     */
    public void setReactions(final Reaction[] reactions, final String id) {
        this.sequence = new ReactionSequence(reactions, id);
        this.performers = new ReactionPerformer[reactions.length];
        for (int i = 0; i < this.performers.length; ++i) {
            this.performers[i] = new ReactionPerformer(reactions[i]);
            this.performers[i].setTransform(this.transform);
            this.performers[i].setChangedAtomSet(this.changedAtomSet);
            this.performers[i].setSearchAttributes(this.attributes);
            this.performers[i].setFragmentTag(this.ftag);
            this.performers[i].setReactionIDPropertyName(this.reactionIDProp);
            this.performers[i].setComponentIDPropertyNames(this.reactantIDProps, this.productIDProps);
            this.performers[i].setReverse(this.reverse);
            this.performers[i].setCached(this.cached);
            this.performers[i].setSingle(this.single);
            this.performers[i].setUnique(this.unique);
            this.performers[i].setIgnoreRules(this.norules);
            this.performers[i].setMapResult(this.mapResult);
        }
        // The product-index filter belongs only on the last logical step, as in setProductIndexes.
        this.getPerformer(0).setProductIndexes(null);
        this.getPerformer(this.performers.length - 1).setProductIndexes(this.pinds);
        // Resetting first makes the next reactMain start a fresh enumeration, and the external
        // context is rebuilt for the new performer count.
        this.extcontext = null;
        this.first = true;
    }

    public void setReaction(final Reaction reaction) {
        this.setReactions(new Reaction[] { reaction });
    }

    /**
     * Looks the reaction sequence up by ID in the configuration, which must have come from a
     * constructor.
     */
    public void setReaction(final String rid) throws ReactionException {
        if (this.rc == null) {
            throw new ReactionException("Configuration is not set.");
        }
        this.setReactions(this.rc.getReactionSequence(rid), rid);
    }

    /**
     * Reads the molecule's standardization before building the reaction, so a molecule that is not
     * a reaction is rejected here.
     */
    public void setReaction(final Molecule rxmol) throws ReactionException {
        this.setReactionDefinedStandardizer(rxmol);
        this.setReaction(this.createReactionObject(rxmol));
    }

    /**
     * Takes the selectivity and tolerance that are not given from the SELECTIVITY and TOLERANCE
     * properties of the molecule.
     */
    public void setReaction(final Molecule rxmol, final String reactivity) throws ReactionException {
        this.setReaction(rxmol, reactivity, rxmol.getProperty("SELECTIVITY"), rxmol.getProperty("TOLERANCE"));
    }

    public void setReaction(final Molecule rxmol, final String reactivity, final String selectivity) throws ReactionException {
        this.setReaction(rxmol, reactivity, selectivity, rxmol.getProperty("TOLERANCE"));
    }

    /**
     * Reaction.getTolerances turns the tolerance string into the double array that the rule
     * setters expect.
     */
    public void setReaction(final Molecule rxmol, final String reactivity, final String selectivity, final String tolerances) throws ReactionException {
        this.setReaction(rxmol, reactivity, selectivity, Reaction.getTolerances(tolerances));
    }

    public void setReaction(final Molecule rxmol, final String rid, final String reactivity, final String selectivity, final String tolerances) throws ReactionException {
        this.setReaction(rxmol, rid, reactivity, selectivity, Reaction.getTolerances(tolerances));
    }

    public void setReaction(final Molecule rxmol, final String reactivity, final String selectivity, final double[] tolerances) throws ReactionException {
        this.setReactionDefinedStandardizer(rxmol);
        this.setReaction(this.createReactionObject(rxmol, reactivity, selectivity, tolerances));
    }

    public void setReaction(final Molecule rxmol, final String rid, final String reactivity, final String selectivity, final double[] tolerances) throws ReactionException {
        this.setReactionDefinedStandardizer(rxmol);
        this.setReaction(this.createReactionObject(rxmol, rid, reactivity, selectivity, tolerances));
    }

    /**
     * Properties set to empty strings are treated as absent. REACTIVITY and EXCLUDE are combined
     * into one reactivity string by Reaction.getReactivity.
     */
    public Reaction createReactionObject(final Molecule rxmol) throws ReactionException {
        String reactivity = rxmol.getProperty("REACTIVITY");
        if (reactivity != null && reactivity.equals("")) {
            reactivity = null;
        }
        String exclude = rxmol.getProperty("EXCLUDE");
        if (exclude != null && exclude.equals("")) {
            exclude = null;
        }
        String selectivity = rxmol.getProperty("SELECTIVITY");
        if (selectivity != null && selectivity.equals("")) {
            selectivity = null;
        }
        String tolerance = rxmol.getProperty("TOLERANCE");
        if (tolerance != null && tolerance.equals("")) {
            tolerance = null;
        }
        return this.createReactionObject(rxmol, Reaction.getReactivity(reactivity, exclude), selectivity, tolerance);
    }

    public Reaction createReactionObject(final Molecule rxmol, final String reactivity, final String selectivity, final String tolerances) throws ReactionException {
        return this.createReactionObject(rxmol, reactivity, selectivity, Reaction.getTolerances(tolerances));
    }

    public Reaction createReactionObject(final Molecule rxmol, final String rid, final String reactivity, final String selectivity, final String tolerances) throws ReactionException {
        return this.createReactionObject(rxmol, rid, reactivity, selectivity, Reaction.getTolerances(tolerances));
    }

    public Reaction createReactionObject(final Molecule rxmol, final String reactivity, final String selectivity, final double[] tolerances) throws ReactionException {
        return this.createReactionObject(rxmol, null, reactivity, selectivity, tolerances);
    }

    /**
     * Runs with a null reaction ID when reached from the overloads without one.
     */
    public Reaction createReactionObject(final Molecule rxmol, final String rid, final String reactivity, final String selectivity, final double[] tolerances) throws ReactionException {
        Evaluator evaluator = null;
        final Reaction reaction = new Reaction(rid);
        // The mapping style is set before the reaction molecule is handed over.
        reaction.setMappingStyle(this.automap);
        reaction.setReaction(rxmol, this.transform);
        if (reactivity != null) {
            try {
                // Only one evaluator is created per reaction, and it is shared by the reactivity
                // and selectivity rules. It comes from the configuration when there is one.
                evaluator = ((this.rc != null) ? this.rc.getEvaluator() : new Evaluator());
            }
            catch (ParseException cause) {
                throw new ReactionException(cause);
            }
            reaction.setReactivityRule(reactivity, evaluator);
        }
        if (selectivity != null) {
            // Reuses the evaluator created for the reactivity rule, if there is one.
            if (evaluator == null) {
                try {
                    evaluator = ((this.rc != null) ? this.rc.getEvaluator() : new Evaluator());
                }
                catch (ParseException cause) {
                    throw new ReactionException(cause);
                }
            }
            reaction.setSelectivityRule(selectivity, tolerances, evaluator);
        }
        return reaction;
    }

    public void setReactionString(final String str) throws ReactionException {
        this.setReactionString(str, null);
    }

    /**
     * The first item of the string is the reaction structure; the rest are rules.
     */
    public void setReactionString(final String str, final String rid) throws ReactionException {
        final String[] items = ConfigTools.getItems(str);
        final String structure = items[0];
        Molecule mol = null;
        String reactivity = null;
        String selectivity = null;
        String tolerances = null;
        try {
            mol = ConfigTools.getQueryMolecule(structure, "string", null);
            // remaining items are rules in "<code>:<expression>" form
            for (int i = 1; i < items.length; ++i) {
                String item = items[i];
                // An item needs a code character, a colon and at least one more character. For
                // example, "s:-charge(ratom(1))" gives code 's' and the selectivity
                // "-charge(ratom(1))", while "s:" is rejected.
                if (item.length() < 3 || item.charAt(1) != ':') {
                    throw new ReactionException("Invalid rule string: " + item);
                }
                final char code = item.charAt(0);
                item = item.substring(2);
                // When a code appears twice, the later item replaces the earlier one.
                switch (code) {
                    case 'r': {
                        reactivity = item;
                        continue;
                    }
                    case 's': {
                        selectivity = item;
                        continue;
                    }
                    case 't': {
                        tolerances = item;
                        continue;
                    }
                    default: {
                        throw new ReactionException("Invalid rule code: " + code);
                    }
                }
            }
        }
        catch (IOException cause) {
            throw new ReactionException(cause);
        }
        // The parsed molecule has to be a reaction, because this call sets its defined
        // standardizer first.
        this.setReaction(mol, rid, reactivity, selectivity, Reaction.getTolerances(tolerances));
    }

    /**
     * In reverse mode the sequence's products become the inputs, so the reactant and product
     * counts swap.
     */
    public int getReactantCount() {
        return this.reverse ? this.sequence.getProductCount() : this.sequence.getReactantCount();
    }

    public int getProductCount() {
        return this.reverse ? this.sequence.getReactantCount() : this.sequence.getProductCount();
    }

    /**
     * Takes reverse mode into account in the same way as getReactantCount.
     */
    public Molecule getReactionReactant(final int i) {
        return this.reverse ? this.sequence.getProducts()[i] : this.sequence.getReactants()[i];
    }

    public Molecule getReactionProduct(final int i) {
        return this.reverse ? this.sequence.getReactants()[i] : this.sequence.getProducts()[i];
    }

    /**
     * Keeps the current reactants but makes the next react start the enumeration over from the
     * first product list.
     */
    public void restart() {
        if (this.performers != null) {
            for (int i = 0; i < this.performers.length; ++i) {
                this.performers[i].restart();
            }
        }
        this.rtable = null;
        this.ptable = null;
        this.first = true;
    }

    /**
     * Maps a logical step to an array slot. With three performers in reverse mode, step 0 is
     * performers[2].
     */
    private ReactionPerformer getPerformer(final int i) {
        return this.performers[this.reverse ? (this.performers.length - 1 - i) : i];
    }

    public void setReactant(final Molecule mol) throws ReactionException {
        this.setReactants(new Molecule[] { mol });
    }

    /**
     * Splits on '.' and imports each piece as a separate molecule, so "CCO.CC(=O)O" gives two
     * reactants. setReactants then checks that the number of pieces matches the reaction.
     */
    public void setReactants(final String molstr) throws ReactionException {
        final StringTokenizer tokenizer = new StringTokenizer(molstr, ".");
        final Molecule[] mols = new Molecule[tokenizer.countTokens()];
        try {
            for (int i = 0; tokenizer.hasMoreTokens(); ++i) {
                final MolImporter importer = new MolImporter(new ByteArrayInputStream(tokenizer.nextToken().getBytes()));
                mols[i] = importer.read();
                importer.close();
            }
        }
        catch (IOException cause) {
            throw new ReactionException(cause);
        }
        this.setReactants(mols);
    }

    /**
     * Requires a reaction to be set and exactly getReactantCount molecules.
     */
    public void setReactants(final Molecule[] mols) throws ReactionException {
        if (this.sequence == null) {
            throw new ReactionException("Reaction is not set.");
        }
        if (mols.length != this.getReactantCount()) {
            throw new ReactionException("Number of reactants should be " + this.getReactantCount() + " instead of " + mols.length + ".");
        }
        this.reactants = new Molecule[mols.length];
        for (int i = 0; i < mols.length; ++i) {
            // Outside transform mode each reactant is cloned, flattened to dimension 0 when it has
            // coordinates, and standardized. In transform mode the caller's molecules are used as
            // given and are not standardized.
            if (!this.transform) {
                if (mols[i].getDim() != 0) {
                    (this.reactants[i] = (Molecule)mols[i].clone()).setDim(0);
                }
                if (this.reactants[i] == null) {
                    this.reactants[i] = (Molecule)mols[i].clone();
                }
                this.standardizeReactant(this.reactants[i], i);
            }
            if (this.reactants[i] == null) {
                this.reactants[i] = mols[i];
            }
        }
        // New reactants invalidate any enumeration in progress, so the next react starts from the
        // beginning.
        this.rtable = null;
        this.ptable = null;
        this.first = true;
    }

    /**
     * Each call notifies the license manager before any reaction work is done.
     */
    public Molecule[] react() throws ReactionException {
        Reactor.LM.call(Reactor.lmIndex);
        final Molecule[] products = this.reactMain();
        // In single mode a second reactMain is tried; if it also yields products, the match is
        // ambiguous and null is returned. That second call advances the enumeration.
        if (this.single && products != null && this.reactMain() != null) {
            return null;
        }
        return products;
    }

    // Runs the reaction sequence: the products of each step become the leading reactants of the next step.
    private Molecule[] reactMain() throws ReactionException {
        // Once the enumeration is exhausted, clear has nulled rtable, and every later call returns
        // null until setReactants, setReactions or restart sets first again.
        if (!this.first && this.rtable == null) {
            return null;
        }
        // The expression parser is attached only to the last logical step, while the first step
        // shares the same context without a parser. The context is told whether there are several
        // steps.
        if (this.jep != null) {
            if (this.extcontext == null) {
                this.extcontext = new ReactionContext(this.performers.length > 1);
            }
            this.getPerformer(0).setExternalJEP(null, this.extcontext);
            this.getPerformer(this.performers.length - 1).setExternalJEP(this.jep, this.extcontext);
        }
        // np is the number of products the previous step produced; it is 0 for the first step.
        int np = 0;
        if (this.first) {
            this.first = false;
            this.rtable = new Molecule[this.sequence.getReactionCount()][];
            this.ptable = new Molecule[this.sequence.getReactionCount()][];
            int t = 0;
            for (int i = 0; i < this.performers.length; ++i) {
                final ReactionPerformer performer = this.getPerformer(i);
                final int reactantCount = performer.getReactantCount();
                // Leading reactant slots take the previous step's products and the rest take the
                // next unused caller reactants. For example, if step 0 yields 2 products and step
                // 1 needs 3 reactants, slots 0 and 1 are products and slot 2 is reactants[t];
                // products beyond the step's reactant count are not passed on.
                final int min = Math.min(np, reactantCount);
                this.rtable[i] = new Molecule[reactantCount];
                for (int j = 0; j < min; ++j) {
                    this.rtable[i][j] = this.ptable[i - 1][j];
                    // Intermediate products are standardized again as reactants, with the group
                    // chosen by their slot.
                    this.standardizeReactant(this.rtable[i][j], j);
                }
                for (int j = np; j < reactantCount; ++j) {
                    // t runs through this.reactants across all steps, so the caller's reactants
                    // must be ordered step by step.
                    this.rtable[i][j] = this.reactants[t++];
                }
                performer.setReactants(this.rtable[i]);
                this.ptable[i] = performer.react();
                // If any step produces nothing on the first pass, there is no product list at all.
                if (this.ptable[i] == null) {
                    this.clear();
                    return null;
                }
                np = this.ptable[i].length;
            }
            final Molecule[] products = this.ptable[this.ptable.length - 1];
            // The last slot is emptied so that the backtracking loop can tell whether later steps
            // produced a new final result.
            this.ptable[this.ptable.length - 1] = null;
            this.clearExtContextProducts();
            this.standardizeProducts(products);
            return products;
        }
        // Backtracking works like an odometer. The last step is asked for its next product list;
        // when it has none, the previous step advances and all later steps are re-run on its new
        // products.
        int i = this.performers.length - 1;
        while (i >= 0) {
            this.getPerformer(i);
            if (i == 0) {
                this.clearExtContextReactants();
            }
            while ((this.ptable[i] = this.getPerformer(i).react()) != null) {
                for (int t = i + 1; t < this.performers.length; ++t) {
                    // Only the leading slots are replaced, and the trailing slots keep the caller
                    // reactants placed there on the first pass.
                    final int n = Math.min(this.rtable[t].length, this.ptable[t - 1].length);
                    for (int j = 0; j < n; ++j) {
                        this.rtable[t][j] = this.ptable[t - 1][j];
                        this.standardizeReactant(this.rtable[t][j], j);
                    }
                    this.getPerformer(t).setReactants(this.rtable[t]);
                    this.ptable[t] = this.getPerformer(t).react();
                    // When a downstream step has no products, the for loop stops, the last slot
                    // stays null, and the while loop asks step i for its next product list.
                    if (this.ptable[t] == null) {
                        break;
                    }
                }
                // The last slot is non-null only when every step from i onward produced products
                // for this attempt.
                if (this.ptable[this.ptable.length - 1] != null) {
                    final Molecule[] products = this.ptable[this.ptable.length - 1];
                    this.ptable[this.ptable.length - 1] = null;
                    this.clearExtContextProducts();
                    this.standardizeProducts(products);
                    return products;
                }
                if (i == 0) {
                    this.clearExtContextReactants();
                }
            }
            --i;
        }
        // Every step is exhausted, so the tables are dropped and later calls return null at once.
        this.clear();
        return null;
    }

    /**
     * In reverse mode the context's products are the input side, so clearing "reactants" clears
     * the product data instead.
     */
    private void clearExtContextReactants() {
        if (this.extcontext != null) {
            if (this.reverse) {
                this.extcontext.setProducts(null);
                this.extcontext.setProductAtomsByMap(null);
            }
            else {
                this.extcontext.setReactants(null);
                this.extcontext.setReactantAtomsByMap(null);
            }
        }
    }

    /**
     * This is the mirror of clearExtContextReactants: the output side is the context's reactants
     * in reverse mode.
     */
    private void clearExtContextProducts() {
        if (this.extcontext != null) {
            if (this.reverse) {
                this.extcontext.setReactants(null);
                this.extcontext.setReactantAtomsByMap(null);
            }
            else {
                this.extcontext.setProducts(null);
                this.extcontext.setProductAtomsByMap(null);
            }
        }
    }

    /**
     * A null rtable marks the enumeration as finished for reactMain.
     */
    private void clear() {
        if (this.extcontext != null) {
            this.extcontext.clear();
        }
        this.rtable = null;
        this.ptable = null;
    }

    /**
     * Compares references, not structures, and keeps the first occurrence, so [A, B, A] becomes
     * [A, B]. When nothing is removed, the input array itself is returned.
     */
    public static Molecule[] removeDuplicateProductReferences(Molecule[] products) {
        final ArrayList<Molecule> list = new ArrayList<Molecule>(products.length);
        int j = 0;
        for (int i = 0; i < products.length; ++i) {
            for (j = 0; j < i && products[j] != products[i]; ++j) {}
            if (j == i) {
                list.add(products[i]);
            }
        }
        if (list.size() < products.length) {
            products = new Molecule[list.size()];
            list.toArray(products);
        }
        return products;
    }

    /**
     * Builds one reaction for the whole sequence. Its reactants are clones of the first logical
     * step's current reactants, its products are the given molecules themselves (not copies), and
     * its agents come from every step's reaction. The second argument of addComponent picks the
     * role: 0 for reactants, 1 for products, 2 for agents.
     */
    public RxnMolecule createReaction(final Molecule[] products) throws ReactionException {
        if (this.transform) {
            throw new ReactionException("Cannot create reaction output in transform mode.");
        }
        final RxnMolecule rxn = new RxnMolecule();
        rxn.setDim(0);
        final Molecule[] currentReactants = this.getPerformer(0).getCurrentReactants();
        for (int i = 0; i < currentReactants.length; ++i) {
            rxn.addComponent((Molecule)currentReactants[i].clone(), 0);
        }
        for (int i = 0; i < products.length; ++i) {
            rxn.addComponent(products[i], 1);
        }
        for (int i = 0; i < this.performers.length; ++i) {
            final ReactionPerformer performer = this.getPerformer(i);
            final Reaction reaction = performer.getReaction();
            for (int agentCount = reaction.rxn.getAgentCount(), j = 0; j < agentCount; ++j) {
                rxn.addComponent((Molecule)reaction.rxn.getAgent(j).clone(), 2);
            }
        }
        // Style 1 only switches on mapResult in the performers; this method calls the AutoMapper
        // just for styles 2 and 3.
        if (this.outputReactionMappingStyle != 0) {
            try {
                final AutoMapper mapper = new AutoMapper();
                switch (this.outputReactionMappingStyle) {
                    case 2: {
                        mapper.setMappingMode(2);
                        mapper.map(rxn);
                        break;
                    }
                    case 3: {
                        mapper.setMappingMode(3);
                        mapper.map(rxn);
                        break;
                    }
                }
            }
            catch (AutoMapperException cause) {
                throw new ReactionException(cause);
            }
        }
        return rxn;
    }

    /**
     * Must be called right after react has returned products, while ptable still holds each step's
     * results. The products are placed in the last slot so that every step is read the same way,
     * and that slot is emptied again for reactMain.
     */
    public RxnMolecule[] createReactions(final Molecule[] products) {
        final RxnMolecule[] rxns = new RxnMolecule[this.performers.length];
        this.ptable[this.performers.length - 1] = products;
        for (int i = 0; i < this.performers.length; ++i) {
            final RxnMolecule rxn = new RxnMolecule();
            rxn.setDim(0);
            final Molecule[] currentReactants = this.getPerformer(i).getCurrentReactants();
            for (int j = 0; j < currentReactants.length; ++j) {
                rxn.addComponent((Molecule)currentReactants[j].clone(), 0);
            }
            // Unlike createReaction, the products are cloned here, so changing the returned
            // reactions leaves the product lists untouched.
            for (int j = 0; j < this.ptable[i].length; ++j) {
                rxn.addComponent((Molecule)this.ptable[i][j].clone(), 1);
            }
            final Reaction reaction = this.getPerformer(i).getReaction();
            for (int agentCount = reaction.rxn.getAgentCount(), j = 0; j < agentCount; ++j) {
                rxn.addComponent((Molecule)reaction.rxn.getAgent(j).clone(), 2);
            }
            rxns[i] = rxn;
        }
        this.ptable[this.performers.length - 1] = null;
        return rxns;
    }

    /**
     * With file storage, each reactant set is kept under its own path in one work directory, named
     * 1, 2 and so on in reactant order, and it reuses the format of the matching importer.
     * Otherwise the sets are kept in memory.
     */
    private static MoleculeSet[] createMoleculeSets(final MolImporter[] importers, final boolean filestorage, final boolean transform) throws ReactionException {
        final int count = importers.length;
        final MoleculeSet[] molsets = new MoleculeSet[count];
        final String dirname = filestorage ? ReactionUtil.createWorkDir("tmp", true) : null;
        for (int i = 0; i < count; ++i) {
            if (filestorage) {
                molsets[i] = new MoleculeSet(new FileSetContent(dirname + Reactor.fileSep + (i + 1), importers[i].getFormat(), true));
            }
            else {
                molsets[i] = new MoleculeSet(new MemSetContent());
            }
            molsets[i].setTransform(transform);
        }
        return molsets;
    }

    /**
     * Fills creactants with the first combination and returns null when that is the only
     * combination. Otherwise it returns one molecule set per reactant position for the counter to
     * walk through.
     */
    private MoleculeSet[] importReactants(final Molecule[] creactants, final MolImporter[] importers, final boolean filestorage, final boolean ignoreError) throws ReactionException, IOException {
        MoleculeSet[] molsets = null;
        try {
            Molecule mol = null;
            if (importers.length < creactants.length) {
                // fewer files than reactants: the reactants are read one after another from the files
                int k = 0;
                for (int i = 0; i < importers.length; ++i) {
                    while ((mol = ConfigTools.readMol(importers[i], ignoreError)) != null) {
                        // The files together must hold exactly as many molecules as the reaction
                        // has reactants. For example, one file with two molecules works for a
                        // two-reactant reaction, but three molecules are rejected.
                        if (k >= creactants.length) {
                            throw new ReactionException("The number of reactant files (" + importers.length + ") does not match the requirement of the reaction (" + creactants.length + ").");
                        }
                        creactants[k++] = mol;
                    }
                }
                if (k < creactants.length) {
                    throw new ReactionException("The number of reactant files (" + importers.length + ") does not match the requirement of the reaction (" + creactants.length + ").");
                }
            }
            else {
                // In this branch there is exactly one file per reactant, and the first molecule of
                // each file becomes that position's reactant.
                if (importers.length > creactants.length) {
                    throw new ReactionException("The number of reactant files (" + importers.length + ") does not match the requirement of the reaction (" + creactants.length + ").");
                }
                for (int i = 0; i < creactants.length; ++i) {
                    creactants[i] = ConfigTools.readMol(importers[i], ignoreError);
                    if (creactants[i] == null) {
                        throw new ReactionException("Reactant " + (i + 1) + " is null.");
                    }
                }
                for (int i = 0; i < creactants.length; ++i) {
                    while ((mol = ConfigTools.readMol(importers[i], ignoreError)) != null) {
                        // The sets are created only once some file has a second molecule, and the
                        // first molecules collected earlier are added before it.
                        if (molsets == null) {
                            molsets = createMoleculeSets(importers, filestorage, this.transform);
                            for (int j = 0; j < creactants.length; ++j) {
                                if (!this.transform) {
                                    mol = (Molecule)mol.clone();
                                    if (mol.getDim() != 0) {
                                        mol.setDim(0);
                                    }
                                }
                                this.standardizeReactant(creactants[j], j);
                                molsets[j].add(creactants[j]);
                            }
                        }
                        // Additional molecules are cloned and flattened to dimension 0, as
                        // setReactants does, unless transform mode is on.
                        if (!this.transform) {
                            mol = (Molecule)mol.clone();
                            if (mol.getDim() != 0) {
                                mol.setDim(0);
                            }
                        }
                        this.standardizeReactant(creactants[i], i);
                        molsets[i].add(mol);
                    }
                }
            }
        }
        finally {
            // Importers are closed even when a count mismatch or a read error is thrown.
            for (int i = 0; i < importers.length; ++i) {
                importers[i].close();
            }
        }
        return molsets;
    }

    // Returns the indexes of the unchanged atoms, limited to the largest component if they span several.
    private int[] getFixedComponent(final Molecule mol) {
        final ArrayList<MolAtom> fixedAtomList = new ArrayList<MolAtom>();
        // Collects the atoms that are not in changedAtomSet, going from the highest atom index
        // down.
        for (int i = mol.getAtomCount() - 1; i >= 0; --i) {
            final MolAtom atom = mol.getAtom(i);
            if (!this.changedAtomSet.contains(atom)) {
                fixedAtomList.add(atom);
            }
        }
        int[] fixed = new int[fixedAtomList.size()];
        for (int i = 0; i < fixed.length; ++i) {
            fixed[i] = mol.indexOf(fixedAtomList.get(i));
        }
        // Gives one component ID for each fixed atom index; if all IDs are equal, or there are no
        // fixed atoms, every fixed atom is returned.
        final int[] ids = mol.findComponentIds(fixed);
        boolean onecomp = true;
        for (int i = 1; i < ids.length; ++i) {
            if (ids[i - 1] != ids[i]) {
                onecomp = false;
                break;
            }
        }
        if (onecomp) {
            return fixed;
        }
        // Counts fixed atoms per component, so component IDs must be less than the atom count. For
        // IDs [0, 0, 1, 1, 1], component 1 has 3 atoms and its three indexes are returned.
        final int[] counts = new int[mol.getAtomCount()];
        for (int i = 0; i < ids.length; ++i) {
            counts[ids[i]]++;
        }
        int maxCount = -1;
        int maxId = -1;
        for (int i = 0; i < ids.length; ++i) {
            // The comparison is strict, so when two components tie, the one seen first is kept.
            if (counts[ids[i]] > maxCount) {
                maxCount = counts[ids[i]];
                maxId = ids[i];
            }
        }
        int j = 0;
        final int[] compfixed = new int[maxCount];
        for (int i = 0; i < fixed.length; ++i) {
            if (ids[i] == maxId) {
                compfixed[j++] = fixed[i];
            }
        }
        fixed = compfixed;
        return fixed;
    }

    /**
     * Writes at most pieces product lists for the current reactants; pieces is a local copy, so
     * the limit applies to each reactant set. With pieces = 2, two lists are written, and react is
     * called once more before the loop stops.
     */
    private void processReaction(final MolExporter exporter, int pieces, final int type, final boolean rmduprefs, final boolean smi, final boolean ignoreError) throws ReactionException, IOException {
        Molecule[] products = this.react();
        while (products != null && --pieces >= 0) {
            if (rmduprefs) {
                products = removeDuplicateProductReferences(products);
            }
            if (type == 0) {
                for (int i = 0; i < products.length; ++i) {
                    if (!smi) {
                        // Cleaning is skipped for Daylight-type output. In transform mode a
                        // molecule with coordinates is cleaned only if some atoms changed: in 2D
                        // the largest unchanged component is kept fixed, and other dimensions get
                        // a full clean. All other products get a 2D clean.
                        if (this.transform && products[i].getDim() != 0) {
                            if (!this.changedAtomSet.isEmpty()) {
                                final int dim = products[i].getDim();
                                if (dim == 2) {
                                    final int[] fixed = this.getFixedComponent(products[i]);
                                    products[i].partialClean(dim, fixed, null);
                                }
                                else {
                                    products[i].clean(dim, null);
                                }
                            }
                        }
                        else {
                            products[i].clean(2, null);
                        }
                    }
                    ConfigTools.writeMol(products[i], exporter, ignoreError);
                }
            }
            else if (type == 1) {
                // Type 1 uses createReaction, which throws in transform mode.
                final RxnMolecule rxn = this.createReaction(products);
                if (!smi) {
                    rxn.clean(2, null);
                }
                ConfigTools.writeMol(rxn, exporter, ignoreError);
            }
            else if (type == 2) {
                final RxnMolecule[] rxns = this.createReactions(products);
                for (int i = 0; i < rxns.length; ++i) {
                    if (!smi) {
                        rxns[i].clean(2, null);
                    }
                    ConfigTools.writeMol(rxns[i], exporter, ignoreError);
                }
            }
            // In transform mode only the first product list is processed for each reactant set.
            products = (this.transform ? null : this.react());
        }
        // Emptying the shared set keeps changes from one reactant set out of the next.
        if (this.changedAtomSet != null) {
            this.changedAtomSet.clear();
        }
    }

    /**
     * Sets the reaction, imports the reactants, runs each reactant combination through
     * processReaction and, when verbose, prints the time spent on each phase.
     */
    private void run(final String re, final String rid, final String fid, final MolImporter[] in, final PrintStream out, final int pieces, final int mode, final boolean filestorage, final String format, final int type, final boolean rmduprefs, final boolean ignoreError, final boolean verbose) throws IOException, SearchException, ReactionException {
        final long t0 = System.currentTimeMillis();
        if (re != null) {
            // A file or URL is read as a sequence of reaction records, and each record becomes one
            // step; any other text is parsed as a reaction string.
            if (MFileFormatUtil.isURLOrFileName(re)) {
                final MolImporter importer = new MolImporter(re);
                importer.setQueryMode(true);
                final ArrayList<Reaction> vreactions = new ArrayList<Reaction>();
                Molecule rxmol;
                while ((rxmol = importer.read()) != null) {
                    if (!rxmol.isReaction()) {
                        throw new ReactionException("reaction is not in rxn format");
                    }
                    final String standardization = rxmol.getProperty("STANDARDIZATION");
                    // Each record overwrites the reaction-defined standardizer, so the last
                    // record's setting is the one used.
                    this.reactionDefinedStandardizer = ((standardization != null) ? new Standardizer(standardization) : null);
                    final Reaction reaction = new Reaction(rid);
                    final String rules = rxmol.getProperty("RULES");
                    String reactivity = rxmol.getProperty("REACTIVITY");
                    if (reactivity != null && reactivity.equals("")) {
                        reactivity = null;
                    }
                    String exclude = rxmol.getProperty("EXCLUDE");
                    if (exclude != null && exclude.equals("")) {
                        exclude = null;
                    }
                    String selectivity = rxmol.getProperty("SELECTIVITY");
                    if (selectivity != null && selectivity.equals("")) {
                        selectivity = null;
                    }
                    String tolerance = rxmol.getProperty("TOLERANCE");
                    if (tolerance != null && tolerance.equals("")) {
                        tolerance = null;
                    }
                    // Rules are attached only when RULES, REACTIVITY, EXCLUDE or SELECTIVITY is
                    // present, and relative rule files are resolved against the directory of the
                    // reaction file. A TOLERANCE alone does not lead to rules being set.
                    if (rules != null || reactivity != null || exclude != null || selectivity != null) {
                        ReactorConfiguration.createConfig(this.rc, rules, new File(re).getParent()).setRules(reaction, reactivity, exclude, selectivity, tolerance);
                    }
                    reaction.setMappingStyle(this.automap);
                    reaction.setReaction(rxmol, this.transform);
                    vreactions.add(reaction);
                }
                importer.close();
                final Reaction[] reactions = new Reaction[vreactions.size()];
                vreactions.toArray(reactions);
                this.setReactions(reactions);
            }
            else {
                this.setReactionString(re, rid);
            }
        }
        else {
            // Without a reaction file or string, the reaction must be looked up by ID in the
            // configuration.
            if (rid == null) {
                throw new ReactionException("no reaction is given");
            }
            this.setReaction(rid);
        }
        if (fid != null) {
            this.sequence.setFID(fid);
        }
        final long t1 = System.currentTimeMillis();
        boolean more = true;
        // The reactant count reflects reverse mode, so it is taken only after the reaction has
        // been set.
        final Molecule[] creactants = new Molecule[this.getReactantCount()];
        final MoleculeSet[] molsets = this.importReactants(creactants, in, filestorage, ignoreError);
        MultiMolSetCounter counter = null;
        // When there are no molecule sets, more stays true and counter stays null, so the loop
        // below runs exactly once with the first combination.
        if (molsets != null) {
            counter = new MultiMolSetCounter(mode);
            counter.init(molsets);
            more = counter.next(creactants);
        }
        final long t2 = System.currentTimeMillis();
        final MolExporter exporter = new MolExporter(out, format);
        final boolean smi = MolHandler.isDaylightFormat(format);
        // The changed-atom set is needed only when transform-mode coordinates will be cleaned,
        // which never happens for Daylight-type formats.
        if (this.transform && !smi) {
            this.setChangedAtomSet(new HashSet());
        }
        try {
            for (; more; more = (counter != null && counter.next(creactants))) {
                this.setReactants(creactants);
                try {
                    this.processReaction(exporter, pieces, type, rmduprefs, smi, ignoreError);
                }
                catch (LicenseException e) {
                    System.err.println(e);
                    break;
                }
            }
        }
        finally {
            exporter.close();
        }
        // main always passes a new PrintStream, so this closes it even when it wraps standard
        // output.
        if (out != System.out) {
            out.close();
        }
        final long t3 = System.currentTimeMillis();
        if (verbose) {
            System.err.println("Total running time (ms) : " + (t3 - t0));
            System.err.println("Reaction setting (ms)   : " + (t1 - t0));
            System.err.println("Reactant setting (ms)   : " + (t2 - t1));
            System.err.println("Reaction processing (ms): " + (t3 - t2));
        }
    }

    /**
     * Splits on commas and spaces, so "1, 3" gives {1, 3}; a token that is not a number throws
     * NumberFormatException.
     */
    private static int[] getIntArray(final String list) throws NumberFormatException {
        if (list == null) {
            return null;
        }
        final StringTokenizer tokenizer = new StringTokenizer(list, ", ");
        final int[] inds = new int[tokenizer.countTokens()];
        int i = 0;
        while (tokenizer.hasMoreTokens()) {
            inds[i++] = Integer.parseInt(tokenizer.nextToken());
        }
        return inds;
    }

    /**
     * Splits like getIntArray but keeps each token as a string; the NumberFormatException in the
     * signature is never thrown by this body.
     */
    private static String[] getStringArray(final String list) throws NumberFormatException {
        if (list == null) {
            return null;
        }
        final StringTokenizer tokenizer = new StringTokenizer(list, ", ");
        final String[] strs = new String[tokenizer.countTokens()];
        int i = 0;
        while (tokenizer.hasMoreTokens()) {
            strs[i++] = tokenizer.nextToken();
        }
        return strs;
    }

    /**
     * Parses the options, builds a Reactor (from the configuration file when -c is given), applies
     * the settings and calls run. Reaction, search and license errors are printed instead of
     * thrown.
     */
    public static void main(final String[] args) throws Exception {
        final CLQ clq = new CLQ(args, null);
        if (args.length == 0 || clq.lookup("-h", "--help", "", 1, false, false) != null) {
            System.out.println(Reactor.helptext);
            return;
        }
        final CLQ.Parameter pConfig = clq.lookup("-c", "--config", "", 2, false, false);
        final ReactorConfiguration config = (pConfig != null) ? new ReactorConfiguration(new File(pConfig.getString())) : null;
        // Duplicates are removed by default; -w, or a configuration that turns uniqueness off,
        // allows them.
        final boolean unique = clq.lookup("-w", "--allow-duplicates", "", 1, false, false) == null && (config == null || config.isUnique());
        final boolean cached = clq.lookup("-u", "--use-cache", "", 1, false, false) != null || (config != null && config.isCached());
        final CLQ.Parameter pFragmentData = clq.lookup("-d", "--fragment-data-tag", "", 2, false, false);
        // A -d value overrides the fragment tag from the configuration.
        final String ftag = (pFragmentData != null) ? pFragmentData.getString() : (config != null) ? config.getFragmentTag() : null;
        final boolean filestorage = clq.lookup("-e", "--file-storage", "", 1, false, false) != null;
        final boolean reverse = clq.lookup("-s", "--reverse", "", 1, false, false) != null;
        final boolean transform = clq.lookup("-z", "--transform", "", 1, false, false) != null;
        final boolean single = clq.lookup("-l", "--single", "", 1, false, false) != null;
        int norules = 0;
        final CLQ.Parameter pNoRules = clq.lookup("-n", "--no-rules", "", 2, false, false);
        if (pNoRules != null) {
            // Letters are matched anywhere and without regard to case, so "RS" sets both the
            // reactivity and selectivity flags.
            final String str = pNoRules.getString().toLowerCase();
            if (str.indexOf("r") != -1) {
                norules |= 0x1;
            }
            if (str.indexOf("s") != -1) {
                norules |= 0x2;
            }
            if (str.indexOf("t") != -1) {
                norules |= 0x4;
            }
        }
        final boolean ignoreError = clq.lookup("-g", "--ignore-error", "", 1, false, false) != null;
        final boolean verbose = clq.lookup("-v", "--verbose", "", 1, false, false) != null;
        final CLQ.Parameter pReactionID = clq.lookup("-i", "--reaction-id", "", 2, false, false);
        final String rid = (pReactionID == null) ? null : pReactionID.getString();
        final CLQ.Parameter pReactionIDTag = clq.lookup("-I", "--reaction-id-tag", "", 2, false, false);
        final String ridtag = (pReactionIDTag == null) ? null : pReactionIDTag.getString();
        final CLQ.Parameter pReactantIDTag = clq.lookup("-R", "--reactant-id-tag", "", 2, false, false);
        final String[] rtags = getStringArray((pReactantIDTag == null) ? null : pReactantIDTag.getString());
        final CLQ.Parameter pProductIDTag = clq.lookup("-P", "--product-id-tag", "", 2, false, false);
        final String[] ptags = getStringArray((pProductIDTag == null) ? null : pProductIDTag.getString());
        // ID tags for both reactants and products need a reaction ID or a reaction ID tag as well.
        if (rtags != null && ptags != null && rid == null && ridtag == null) {
            System.out.println("Reaction ID (--reaction-id or --reaction-id-tag) not specified.");
            return;
        }
        final CLQ.Parameter pFragmentationID = clq.lookup("-j", "--fragmentation-id", "", 2, false, false);
        final String fid = (pFragmentationID == null) ? null : pFragmentationID.getString();
        final CLQ.Parameter pReaction = clq.lookup("-r", "--reaction", "", 2, false, false);
        final String re = (pReaction == null) ? null : pReaction.getString();
        final CLQ.Parameter pMappingStyle = clq.lookup("-a", "--mapping-style", "", 2, false, false);
        final String sMappingStyle = (pMappingStyle != null) ? pMappingStyle.getString() : null;
        // The names map to changing = 0, matching = 1 and partial = 2. The default comes from the
        // configuration, or 2, and a value given on the command line is also stored back in the
        // configuration.
        int automapStyle = (config != null) ? config.getMappingStyle() : 2;
        if (sMappingStyle != null) {
            if (sMappingStyle.equalsIgnoreCase("changing")) {
                automapStyle = 0;
            }
            else if (sMappingStyle.equalsIgnoreCase("matching")) {
                automapStyle = 1;
            }
            else {
                if (!sMappingStyle.equalsIgnoreCase("partial")) {
                    System.out.println("Invalid mapping style: " + sMappingStyle + " - should be 'changing', 'matching' or 'partial'.");
                    return;
                }
                automapStyle = 2;
            }
            if (config != null) {
                config.setMappingStyle(automapStyle);
            }
        }
        final CLQ.Parameter pPieces = clq.lookup("-p", "--pieces", "", 2, false, false);
        // Without -p every product list is written.
        final int pieces = (pPieces != null) ? pPieces.getInt() : Integer.MAX_VALUE;
        final CLQ.Parameter pFormat = clq.lookup("-f", "--format", "", 2, false, false);
        final String format = (pFormat == null) ? "smiles" : pFormat.getString();
        final CLQ.Parameter pType = clq.lookup("-t", "--type", "", 2, false, false);
        // The type is matched by prefix after lowercasing, so "Reaction" gives 1; "seq" matches
        // none of the three and is rejected.
        final String sType = ((pType == null) ? "product" : pType.getString()).toLowerCase();
        int type;
        if (sType.startsWith("reaction")) {
            type = 1;
        }
        else if (sType.startsWith("sequence")) {
            type = 2;
        }
        else {
            if (!sType.startsWith("product")) {
                System.out.println("Invalid output type: " + sType + " - should be 'reaction' or 'product'.");
                return;
            }
            type = 0;
        }
        final CLQ.Parameter pMode = clq.lookup("-m", "--mode", "", 2, false, false);
        final String sMode = (pMode == null) ? "seq" : pMode.getString();
        int mode = -1;
        // seq and comb select how MultiMolSetCounter combines the reactant sets.
        if (sMode.equalsIgnoreCase("seq")) {
            mode = MultiMolSetCounter.MODE_SEQUENTIAL;
        }
        else {
            if (!sMode.equalsIgnoreCase("comb")) {
                System.out.println("Invalid processing mode: " + sMode + " - should be 'seq' or 'comb'.");
                return;
            }
            mode = MultiMolSetCounter.MODE_COMBINATORIAL;
        }
        final CLQ.Parameter pStandardize = clq.lookup("-S", "--standardize", "", 2, false, false);
        final String stconfig = (pStandardize == null) ? null : pStandardize.getString();
        Standardizer standardizer = null;
        // An argument that names an existing file is read as a configuration file; anything else
        // is parsed as configuration text.
        if (stconfig != null) {
            final File file = new File(stconfig);
            if (file.exists()) {
                standardizer = new Standardizer(file);
            }
            else {
                standardizer = new Standardizer(stconfig);
            }
        }
        final CLQ.Parameter pStandardizeProducts = clq.lookup("-T", "--standardize-products", "", 2, false, false);
        final String prodstconfig = (pStandardizeProducts == null) ? null : pStandardizeProducts.getString();
        Standardizer productStandardizer = null;
        if (prodstconfig != null) {
            final File file = new File(prodstconfig);
            if (file.exists()) {
                productStandardizer = new Standardizer(file);
            }
            else {
                productStandardizer = new Standardizer(prodstconfig);
            }
        }
        final CLQ.Parameter pExtract = clq.lookup("-x", "--extract", "", 2, false, false);
        final int[] inds = getIntArray((pExtract != null) ? pExtract.getString() : null);
        final boolean rmduprefs = clq.lookup("-k", "--remove-duplicate-refs", "", 1, false, false) != null;
        final CLQ.Parameter pOutputReactionMappingStyle = clq.lookup("-M", "--map-result", "", 2, false, false);
        final String sOutputReactionMappingStyle = (pOutputReactionMappingStyle != null) ? pOutputReactionMappingStyle.getString() : null;
        // The output mapping names map to changing = 1, complete = 2 and matching = 3; 0 means no
        // mapping.
        int outputReactionMappingStyle = 0;
        if (sOutputReactionMappingStyle != null) {
            if (sOutputReactionMappingStyle.equalsIgnoreCase("changing")) {
                outputReactionMappingStyle = 1;
            }
            else if (sOutputReactionMappingStyle.equalsIgnoreCase("complete")) {
                outputReactionMappingStyle = 2;
            }
            else {
                if (!sOutputReactionMappingStyle.equalsIgnoreCase("matching")) {
                    System.out.println("Invalid mapping style: " + sOutputReactionMappingStyle + " - should be 'complete' or 'matching'.");
                    return;
                }
                outputReactionMappingStyle = 3;
            }
        }
        final CLQ.Parameter pOutput = clq.lookup("-o", "--output", "", 2, false, false);
        // Output is buffered and goes to standard output unless -o names a file.
        final PrintStream out = (pOutput == null) ? new PrintStream(new BufferedOutputStream(System.out)) : new PrintStream(new BufferedOutputStream(new FileOutputStream(pOutput.getString())));
        final MolImporter[] in = ConfigTools.getTargetMolImporters(clq);
        final Reactor reactor = (config != null) ? new Reactor(config) : new Reactor();
        reactor.setMappingStyle(automapStyle);
        reactor.setIgnoreRules(norules);
        reactor.setSingle(single);
        // Uniqueness is enabled only when more than one product list may be written, so -p 1 turns
        // it off.
        reactor.setUnique(unique && pieces > 1);
        reactor.setCached(cached);
        reactor.setReverse(reverse);
        reactor.setTransform(transform);
        reactor.setFragmentTag(ftag);
        reactor.setReactionIDPropertyName(ridtag);
        reactor.setComponentIDPropertyNames(rtags, ptags);
        // Called before any reaction is set, so the indexes are only stored here and applied by
        // setReactions.
        reactor.setProductIndexes(inds);
        reactor.setOutputReactionMappingStyle(outputReactionMappingStyle);
        // Standardizers given on the command line replace those that init took from the
        // configuration.
        if (standardizer != null) {
            reactor.setStandardizer(standardizer);
        }
        if (productStandardizer != null) {
            reactor.setProductStandardizer(productStandardizer);
        }
        try {
            reactor.run(re, rid, fid, in, out, pieces, mode, filestorage, format, type, rmduprefs, ignoreError, verbose);
        }
        catch (LicenseException e) {
            System.err.println(e);
        }
        catch (SearchException e) {
            System.err.println(e);
            e.printStackTrace();
        }
        catch (ReactionException e) {
            System.err.println(e);
            e.printStackTrace();
        }
    }

    /**
     * Turns a missing class into a NoClassDefFoundError, so the failure surfaces while the class
     * is being initialized.
     */
    static Class classForName(final String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    static {
        // lineSep must be assigned before helptext, which is built from it.
        fileSep = System.getProperty("file.separator");
        lineSep = System.getProperty("line.separator");
        helptext = "Reactor " + VersionInfo.JCHEM_VERSION + ", (C) 1999-2007 Acme Molecular." + Reactor.lineSep + "Reaction product generator." + Reactor.lineSep + "Usage:" + Reactor.lineSep + "  react [input file(s)/string(s)] -r <reaction file/string> [options]" + Reactor.lineSep + Reactor.lineSep + "General options: " + Reactor.lineSep + "  -h, --help                          this help message" + Reactor.lineSep + "  -s, --reverse                       reverse reaction" + Reactor.lineSep + "  -z, --transform                     transform mode:" + Reactor.lineSep + "                                      creates 1-reactant 1-product" + Reactor.lineSep + "                                      reaction to process all reaction" + Reactor.lineSep + "                                      centers at the same time, preserves" + Reactor.lineSep + "                                      atom coordinates where possible" + Reactor.lineSep + "  -u, --use-cache                     cache search/plugin results" + Reactor.lineSep + "  -e, --file-storage                  do not preload input molecules" + Reactor.lineSep + "  -l, --single                        process unambiguous reactions only" + Reactor.lineSep + "                                      (with each reactant having a single" + Reactor.lineSep + "                                      active reaction site)" + Reactor.lineSep + "  -n, --no-rules <type>               ignore reaction rules," + Reactor.lineSep + "                                      depending on type:" + Reactor.lineSep + "                                      r  - ignore reactivity rule" + Reactor.lineSep + "                                      s  - ignore selectivity rule" + Reactor.lineSep + "                                      t  - ignore selectivity tolerance" + Reactor.lineSep + "                                      rs - ignore both reactivity and" + Reactor.lineSep + "                                           selectivity rules" + Reactor.lineSep + "                                      rt - ignore reactivity rule and" + Reactor.lineSep + "                                           selectivity tolerance" + Reactor.lineSep + "  -S, --standardize < file/string>     standardize reactants according to" + Reactor.lineSep + "                                      configuration" + Reactor.lineSep + "  -T, --standardize-products < file/string>" + Reactor.lineSep + "                                      standardize products according to" + Reactor.lineSep + "                                      configuration" + Reactor.lineSep + "  -m, --mode <mode>                   processing mode," + Reactor.lineSep + "                                      valid modes are:" + Reactor.lineSep + "                                      comb for combinatorial," + Reactor.lineSep + "                                      seq for sequential" + Reactor.lineSep + "                                      (default: seq)" + Reactor.lineSep + Reactor.lineSep + "Input options:" + Reactor.lineSep + "  -i, --reaction-id <id>              reaction ID" + Reactor.lineSep + "  -I, --reaction-id-tag <id-tag>      RDF/MRV tag storing the reaction ID" + Reactor.lineSep + "  -R, --reactant-id-tag <id-tag(s)>   SDF/MRV tag storing the reactant IDs" + Reactor.lineSep + "                                      a comma-separated list of tags" + Reactor.lineSep + "                                      if it differs for each reactant" + Reactor.lineSep + "  -P, --product-id-tag <id-tag(s)>    SDF/MRV tag storing the product IDs" + Reactor.lineSep + "                                      a comma-separated list of tags" + Reactor.lineSep + "                                      if it differs for each product" + Reactor.lineSep + "  -j, --fragmentation-id <id>         fragmentation reaction ID" + Reactor.lineSep + "  -r, --reaction <filepath/string>    reaction file or SMARTS string" + Reactor.lineSep + "                                      optionally with reaction rules" + Reactor.lineSep + "  -a, --mapping-style <style>         reaction mapping style:" + Reactor.lineSep + "                                      changing for Acme Molecular style" + Reactor.lineSep + "                                         (map all changing atoms)" + Reactor.lineSep + "                                      matching for Daylight style" + Reactor.lineSep + "                                         (map all matching atoms)" + Reactor.lineSep + "                                      partial for partial mapping" + Reactor.lineSep + "                                         (map at least stereo and query atoms)" + Reactor.lineSep + "                                      (default: partial)" + Reactor.lineSep + "                                      This option will be removed in the near" + Reactor.lineSep + "                                      future, and mapping style will be" + Reactor.lineSep + "                                      recognized automatically!" + Reactor.lineSep + "  -d, --fragment-data-tag <SDF tag>   SDF tag name storing the" + Reactor.lineSep + "                                      fragmentation data (default: none)" + Reactor.lineSep + "  -g, --ignore-error                  continue with next molecule on error" + Reactor.lineSep + Reactor.lineSep + "Output options:" + Reactor.lineSep + "  -f, --format <format>               output file format (default: smiles)" + Reactor.lineSep + "  -o, --output <filepath>             output file (default: standard output)" + Reactor.lineSep + "  -p, --pieces <pieces>               number of product lists to be returned" + Reactor.lineSep + "                                      (default: all)" + Reactor.lineSep + "  -w, --allow-duplicates              allow product list duplicates for" + Reactor.lineSep + "                                      efficiency (default: no duplicates)" + Reactor.lineSep + "  -t, --type <output-type>            output type" + Reactor.lineSep + "                                      (not available in transform mode):" + Reactor.lineSep + "                                      reaction for reaction molecule output," + Reactor.lineSep + "                                      product for product array output" + Reactor.lineSep + "                                      (default: product)" + Reactor.lineSep + "  -M, --map-result <mapping-style>    output reaction mapping style:" + Reactor.lineSep + "                                      matching for Daylight style" + Reactor.lineSep + "                                         (map all matching atoms)" + Reactor.lineSep + "                                      complete for complete mapping" + Reactor.lineSep + "                                         (map all atoms)" + Reactor.lineSep + "                                      (default: none)" + Reactor.lineSep + "  -x, --extract <i1,i2,...>           return only the specified products:" + Reactor.lineSep + "                                      i1,i2,... is the comma-separated" + Reactor.lineSep + "                                      list of 1-based product indexes" + Reactor.lineSep + "                                      according to reaction equation" + Reactor.lineSep + "  -k, --remove-duplicate-refs         remove duplicate product references" + Reactor.lineSep + "                                      within product lists" + Reactor.lineSep + "  -v, --verbose                       verbose output with time results" + Reactor.lineSep + Reactor.lineSep + "Examples:" + Reactor.lineSep + "  react a.mol b.mol -r r.rxn" + Reactor.lineSep + "  react a.smiles -r \"[H:2][c:1]>>[Br:3][c:1]..s:-charge(ratom(1))\"" + Reactor.lineSep;
    }
}
