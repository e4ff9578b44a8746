package beldetia.reaction;

import beldetia.struc.Molecule;
import beldetia.util.ConfigTools;
import beldetia.util.SearchAttributes;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Reaction configuration read from XML. The reactions are the <code>Reaction</code> and
 * <code>Transformation</code> children of the element named by <code>rootElementName</code>
 * ("Reactions" here) under the root element:
 * <pre>
 * &lt;Reactor FragmentTag="..." Unique="true" Cached="false"&gt;
 *   &lt;SearchAttributes Subgraph="true"/&gt;
 *   &lt;Reactions&gt;
 *     &lt;Reaction ID="r1" Structure="reaction SMARTS or file" Type="string|path"/&gt;
 *     &lt;Transformation ID="t1" Structure="..." Type="string" Exact="false"/&gt;
 *   &lt;/Reactions&gt;
 * &lt;/Reactor&gt;
 * </pre>
 * File paths in <code>Structure</code> are relative to <code>dir</code>, the folder of the
 * configuration file.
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
