package beldetia.reaction;

import beldetia.jep.Evaluator;
import beldetia.nfunk.jep.ParseException;
import beldetia.struc.Molecule;
import beldetia.util.ConfigTools;
import beldetia.util.SearchAttributes;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Reaction configuration read from XML. The reactions are the <code>Reaction</code> and
 * <code>Transformation</code> children of the element named by <code>rootElementName</code>
 * ("Reactions" here) under the root element:
 * <pre>
 * &lt;Reactor FragmentTag="..." Unique="true" Cached="false" MappingStyle="changing|matching|partial"&gt;
 *   &lt;SearchAttributes Subgraph="true"/&gt;
 *   &lt;Standardizer Structure="configuration string or file" Type="string|path"/&gt;
 *   &lt;ProductStandardizer Structure="..." Type="string|path"/&gt;
 *   &lt;Reactions&gt;
 *     &lt;Reaction ID="r1" Structure="reaction SMARTS or file" Type="string|path"
 *         Reactivity="rule" Exclude="rule" Selectivity="rule" Tolerance="0.1"/&gt;
 *     &lt;Transformation ID="t1" Structure="..." Type="string" Exact="false"/&gt;
 *     &lt;Sequence ID="s1" Steps="r1 r2"/&gt;
 *   &lt;/Reactions&gt;
 * &lt;/Reactor&gt;
 * </pre>
 * File paths in <code>Structure</code> are relative to <code>dir</code>, the folder of the
 * configuration file. A standardizer element may also hold the standardizer configuration as
 * its child elements.
 */
public class ReactorConfiguration {

    /**
     * Base directory of relative paths in the configuration.
     */
    protected String dir = null;

    /**
     * Name of the element under the root that holds the reactions.
     */
    protected String rootElementName = "Reactions";

    private Element root = null;

    /**
     * Mapping style of the reaction definitions (0 changing, 1 matching, 2 partial); -1 until
     * read or set.
     */
    private int mappingStyle = -1;

    private Evaluator evaluator = null;

    /**
     * Creates an empty configuration.
     */
    public ReactorConfiguration() {
    }

    /**
     * Reads the configuration from a file; relative paths are resolved from its folder.
     * @param file configuration file
     * @exception ReactionException the file cannot be read or parsed
     */
    public ReactorConfiguration(File file) throws ReactionException {
        dir = file.getParent();
        try {
            root = new SAXReader().read(file).getRootElement();
        } catch (DocumentException e) {
            throw new ReactionException(e);
        }
    }

    /**
     * Reads the configuration from a stream.
     * @param is configuration input stream
     * @exception ReactionException the stream cannot be parsed
     */
    public ReactorConfiguration(InputStream is) throws ReactionException {
        this(is, null);
    }

    /**
     * Reads the configuration from a stream.
     * @param is configuration input stream
     * @param dir base directory of relative paths
     * @exception ReactionException the stream cannot be parsed
     */
    public ReactorConfiguration(InputStream is, String dir) throws ReactionException {
        this.dir = dir;
        try {
            Document doc = new SAXReader().read(is);
            root = doc.getRootElement();
        } catch (DocumentException e) {
            throw new ReactionException(e);
        }
    }

    /**
     * Takes the configuration from an XML element.
     * @param root configuration root element
     * @param dir base directory of relative paths
     */
    public ReactorConfiguration(Element root, String dir) throws ReactionException {
        this.root = root;
        this.dir = dir;
    }

    /**
     * Takes the configuration from an XML element.
     * @param root configuration root element
     */
    public ReactorConfiguration(Element root) throws ReactionException {
        this(root, null);
    }

    /**
     * @return the root element, or null if none was read
     */
    public Element getRoot() {
        return root;
    }

    /**
     * Returns the mapping style of the reaction definitions: the one set, else the
     * <code>MappingStyle</code> attribute of the root, else 2 (partial).
     * @return 0 changing, 1 matching, 2 partial
     */
    public int getMappingStyle() {
        if (mappingStyle < 0) {
            String style = root != null ? root.attributeValue("MappingStyle") : null;
            if ("changing".equalsIgnoreCase(style)) {
                return 0;
            } else if ("matching".equalsIgnoreCase(style)) {
                return 1;
            }
            return 2;
        }
        return mappingStyle;
    }

    /**
     * Sets the mapping style of the reaction definitions (0 changing, 1 matching, 2 partial).
     */
    public void setMappingStyle(int style) {
        mappingStyle = style;
    }

    /**
     * @return the evaluator that compiles the reaction rules (one per configuration)
     * @exception ParseException the evaluator cannot be created
     */
    public Evaluator getEvaluator() throws ParseException {
        if (evaluator == null) {
            evaluator = new Evaluator();
        }
        return evaluator;
    }

    /**
     * @return the reactant standardizer (<code>Standardizer</code> element), or null
     * @exception StandardizerException its configuration cannot be read
     */
    public Standardizer getStandardizer() throws StandardizerException {
        return createStandardizer("Standardizer");
    }

    /**
     * @return the product standardizer (<code>ProductStandardizer</code> element), or null
     * @exception StandardizerException its configuration cannot be read
     */
    public Standardizer getProductStandardizer() throws StandardizerException {
        return createStandardizer("ProductStandardizer");
    }

    private Standardizer createStandardizer(String name) throws StandardizerException {
        Element e = root != null ? root.element(name) : null;
        if (e == null) {
            return null;
        }
        String structure = e.attributeValue("Structure");
        if (structure == null) {
            return new Standardizer(e, dir);
        }
        if ("path".equalsIgnoreCase(e.attributeValue("Type"))) {
            File file = new File(structure);
            if (!file.isAbsolute() && dir != null) {
                file = new File(dir, structure);
            }
            return new Standardizer(file);
        }
        return new Standardizer(structure);
    }

    /**
     * Returns the reactions of a sequence: a <code>Sequence</code> element's steps
     * (<code>Steps</code>: reaction IDs separated by spaces or commas), or the one reaction of
     * the ID.
     * @param id sequence or reaction ID
     * @return the reactions in order
     * @exception ReactionException no sequence or reaction of the ID, or a reaction cannot be
     * read
     */
    public Reaction[] getReactionSequence(String id) throws ReactionException {
        Element parent = root != null ? root.element(rootElementName) : null;
        if (parent != null && id != null) {
            List children = parent.elements();
            for (int i = 0; i < children.size(); ++i) {
                Element e = (Element) children.get(i);
                if (e.getName().equalsIgnoreCase("Sequence") && id.equals(e.attributeValue("ID"))) {
                    StringTokenizer st = new StringTokenizer(e.attributeValue("Steps", ""), ", ");
                    Reaction[] reactions = new Reaction[st.countTokens()];
                    if (reactions.length == 0) {
                        throw new ReactionException("Sequence " + id + " has no steps.");
                    }
                    for (int j = 0; j < reactions.length; ++j) {
                        reactions[j] = getReaction(st.nextToken());
                    }
                    return reactions;
                }
            }
        }
        return new Reaction[] {getReaction(id)};
    }

    /**
     * Returns the configuration that compiles the rules of a reaction read from a file:
     * <code>rules</code> is a configuration (XML text, or a file relative to <code>dir</code>)
     * or null for the given configuration (a new empty one if that is null).
     * @param rc the configuration in use, or null
     * @param rules configuration text or file, or null
     * @param dir folder of the reaction file
     * @return the configuration
     * @exception ReactionException the rules configuration cannot be read
     */
    public static ReactorConfiguration createConfig(ReactorConfiguration rc, String rules, String dir)
            throws ReactionException {
        if (rules == null || rules.trim().length() == 0) {
            return rc != null ? rc : new ReactorConfiguration();
        }
        rules = rules.trim();
        if (rules.startsWith("<")) {
            try {
                return new ReactorConfiguration(new ByteArrayInputStream(rules.getBytes("UTF-8")), dir);
            } catch (UnsupportedEncodingException e) {
                throw new ReactionException(e);
            }
        }
        File file = new File(rules);
        if (!file.isAbsolute() && dir != null) {
            file = new File(dir, rules);
        }
        if (!file.exists()) {
            throw new ReactionException("Rules configuration not found: " + rules);
        }
        return new ReactorConfiguration(file);
    }

    /**
     * Sets the rules of a reaction, compiled by this configuration's evaluator: the reactivity
     * rule joined with the exclusion rule, and the selectivity rules with their tolerances.
     * @exception ReactionException a rule or tolerance is invalid
     */
    public void setRules(Reaction reaction, String reactivity, String exclude, String selectivity,
            String tolerance) throws ReactionException {
        String rule = Reaction.getReactivity(reactivity, exclude);
        try {
            if (rule != null) {
                reaction.setReactivityRule(rule, getEvaluator());
            }
            if (selectivity != null) {
                reaction.setSelectivityRule(selectivity, Reaction.getTolerances(tolerance), getEvaluator());
            }
        } catch (ParseException e) {
            throw new ReactionException(e);
        }
    }

    /**
     * @return the reaction elements (Reaction and Transformation) in document order
     */
    private List getReactionElements() {
        ArrayList list = new ArrayList();
        Element parent = root != null ? root.element(rootElementName) : null;
        if (parent != null) {
            List children = parent.elements();
            for (int i = 0; i < children.size(); ++i) {
                Element e = (Element) children.get(i);
                if (e.getName().equalsIgnoreCase("Reaction")
                        || e.getName().equalsIgnoreCase("Transformation")) {
                    list.add(e);
                }
            }
        }
        return list;
    }

    /**
     * @return the IDs of the reactions in document order
     */
    public String[] getReactionIDs() {
        List elements = getReactionElements();
        String[] ids = new String[elements.size()];
        for (int i = 0; i < ids.length; ++i) {
            ids[i] = ((Element) elements.get(i)).attributeValue("ID");
        }
        return ids;
    }

    /**
     * Creates the reaction of an ID. A Transformation element gives a reaction in transform
     * mode.
     * @param id reaction ID
     * @return the reaction
     * @exception ReactionException no reaction of the ID, or it cannot be read
     */
    public Reaction getReaction(String id) throws ReactionException {
        List elements = getReactionElements();
        for (int i = 0; i < elements.size(); ++i) {
            Element e = (Element) elements.get(i);
            if (id != null && id.equals(e.attributeValue("ID"))) {
                return getReaction(e, e.getName().equalsIgnoreCase("Transformation"));
            }
        }
        throw new ReactionException("Reaction with ID " + id + " is not found.");
    }

    /**
     * Creates a reaction from its element
     * (<code>&lt;Reaction|Transformation ID Structure Type="string|path"&gt;</code>).
     * @param element reaction element
     * @param transform transform mode
     * @return the reaction
     * @exception ReactionException the structure is missing, cannot be read or is no reaction
     */
    public Reaction getReaction(Element element, boolean transform) throws ReactionException {
        String structure = element.attributeValue("Structure");
        if (structure == null) {
            throw new ReactionException("Structure attribute is mandatory for "
                    + element.getName() + " elements.");
        }
        String type = element.attributeValue("Type", "string");
        Molecule mol = null;
        try {
            mol = ConfigTools.getQueryMolecule(structure, type, dir);
        } catch (IOException e) {
            throw new ReactionException("Could not read reaction: " + structure, e);
        }
        Reaction reaction = new Reaction(element.attributeValue("ID"));
        String reactivity = element.attributeValue("Reactivity");
        String exclude = element.attributeValue("Exclude");
        String selectivity = element.attributeValue("Selectivity");
        if (reactivity != null || exclude != null || selectivity != null) {
            setRules(reaction, reactivity, exclude, selectivity, element.attributeValue("Tolerance"));
        }
        reaction.setMappingStyle(getMappingStyle());
        reaction.setReaction(mol, transform);
        return reaction;
    }

    /**
     * Returns the structure search settings of the reactions
     * (<code>&lt;SearchAttributes Subgraph="true|false"/&gt;</code> under the root), as a new
     * object on each call, or null if the configuration sets none.
     */
    public SearchAttributes getReactionSearchAttributes() {
        Element e = root != null ? root.element("SearchAttributes") : null;
        if (e == null) {
            return null;
        }
        SearchAttributes attributes = new SearchAttributes();
        attributes.setSubgraphSearch(!"false".equalsIgnoreCase(e.attributeValue("Subgraph")));
        return attributes;
    }

    /**
     * @return the SDF tag holding fragmentation data, or null
     */
    public String getFragmentTag() {
        return root != null ? root.attributeValue("FragmentTag") : null;
    }

    /**
     * @return true unless the configuration allows repeated product lists (Unique="false")
     */
    public boolean isUnique() {
        return root == null || !"false".equalsIgnoreCase(root.attributeValue("Unique"));
    }

    /**
     * @return true if search results are cached on the reactants (Cached="true")
     */
    public boolean isCached() {
        return root != null && "true".equalsIgnoreCase(root.attributeValue("Cached"));
    }
}
