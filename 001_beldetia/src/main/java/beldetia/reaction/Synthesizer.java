package beldetia.reaction;

import beldetia.jchem.db.SynthesisHandler;
import beldetia.struc.RxnMolecule;
import beldetia.util.ConnectionHandler;

import java.awt.Color;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.StringTokenizer;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * A synthesis stored in a database: its settings (stored by <CODE>SynthesisHandler.createSynthesis</CODE>)
 * give the reactions, the molecule sets, the synthesis graph and the algorithm:
 * <pre>
 * &lt;Synthesis&gt;
 *   &lt;Reactions&gt;&lt;Reaction ID="R1" Structure="..."/&gt;&lt;/Reactions&gt;
 *   &lt;Sets&gt;&lt;Set ID="A" Color="#ff0000"/&gt;&lt;/Sets&gt;
 *   &lt;Graph&gt;&lt;Edge ID="E1" Reaction="R1" Reactants="A" Products="B"/&gt;&lt;/Graph&gt;
 *   &lt;Algorithm Class="beldetia.reaction.synthesis.LinearAlgorithm"&gt;&lt;Step ID="E1"/&gt;&lt;/Algorithm&gt;
 * &lt;/Synthesis&gt;
 * </pre>
 * Atom origin codes of the stored molecules are resolved to the sets the atoms come from: the
 * steps of the algorithm, in document order, take consecutive codes for the reactant and then
 * the product sets of their edges (code 0: the set the molecule is stored in).
 */
public class Synthesizer {

    private final ReactorConfiguration config;
    private final String[] setIds;
    private final Color[] colors;
    private final HashMap<Integer, String> codeSets = new HashMap<Integer, String>();
    private SynthesisAlgorithm algorithm = null;

    /**
     * Reads the settings of a stored synthesis.
     * @param conh connection to the database holding the synthesis
     * @param synthesisName name of the synthesis
     * @param init true also sets up the synthesis algorithm on the synthesis's tables, which
     * checks the whole configuration (classes, reactions, graph and conditions)
     */
    public Synthesizer(ConnectionHandler conh, String synthesisName, boolean init)
            throws SQLException, ReactionException {
        this(readSettings(conh, synthesisName), conh, synthesisName, init);
    }

    Synthesizer(Element settings, ConnectionHandler conh, String synthesisName, boolean init)
            throws ReactionException {
        config = new ReactorConfiguration(settings);
        LinkedHashMap<String, Color> sets = new LinkedHashMap<String, Color>();
        Element setsElement = settings.element("Sets");
        if (setsElement != null) {
            for (Object o : setsElement.elements("Set")) {
                Element e = (Element) o;
                String color = e.attributeValue("Color");
                try {
                    sets.put(e.attributeValue("ID"), color == null ? null : Color.decode(color));
                } catch (NumberFormatException ex) {
                    throw new ReactionException("Bad color of set " + e.attributeValue("ID") + ": " + color);
                }
            }
        }
        Element graph = settings.element("Graph");
        List edges = (graph == null) ? new ArrayList() : graph.elements("Edge");
        for (Object o : edges) {
            Element e = (Element) o;
            for (String id : split(e.attributeValue("Reactants", "") + " " + e.attributeValue("Products", ""))) {
                if (!sets.containsKey(id)) {
                    sets.put(id, null);
                }
            }
        }
        setIds = sets.keySet().toArray(new String[sets.size()]);
        // index 0: atoms of no set; set i has index i+1; sets without a color get evenly spaced hues
        colors = new Color[setIds.length + 1];
        colors[0] = Color.black;
        for (int i = 0; i < setIds.length; i++) {
            Color c = sets.get(setIds[i]);
            colors[i + 1] = (c != null) ? c : Color.getHSBColor((float) i / setIds.length, 0.9f, 0.8f);
        }

        Element algElement = settings.element("Algorithm");
        if (algElement != null) {
            int base = 0;
            for (Object s : algElement.selectNodes(".//Step")) {
                String stepId = ((Element) s).attributeValue("ID");
                boolean first = true;
                int next = base;
                for (Object o : edges) {
                    Element e = (Element) o;
                    if (stepId == null || !stepId.equals(e.attributeValue("ID"))) {
                        continue;
                    }
                    String[] ids = split(e.attributeValue("Reactants", "") + " " + e.attributeValue("Products", ""));
                    for (int i = 0; i < ids.length; i++) {
                        // codes of edges sharing an ID overlap: the first edge names them
                        if (first) {
                            codeSets.put(Integer.valueOf(base + i + 1), ids[i]);
                        }
                        next++;
                    }
                    first = false;
                }
                base = next;
            }
        }
        if (init) {
            if (algElement == null) {
                throw new ReactionException("No synthesis algorithm specified.");
            }
            algorithm = SynthesisAlgorithm.create(algElement, config, conh, synthesisName);
        }
    }

    private static Element readSettings(ConnectionHandler conh, String synthesisName)
            throws SQLException, ReactionException {
        String settings = new SynthesisHandler(conh).getSynthesisSettings(synthesisName);
        if (settings == null) {
            throw new ReactionException("No synthesis named " + synthesisName);
        }
        try {
            Document doc = DocumentHelper.parseText(settings);
            return doc.getRootElement();
        } catch (DocumentException e) {
            throw new ReactionException("Bad settings of synthesis " + synthesisName, e);
        }
    }

    private static String[] split(String s) {
        StringTokenizer st = new StringTokenizer(s, " ,");
        String[] items = new String[st.countTokens()];
        for (int i = 0; i < items.length; i++) {
            items[i] = st.nextToken();
        }
        return items;
    }

    /**
     * @return the IDs of the molecule sets, in the order of definition
     */
    public String[] getSetIds() {
        return setIds.clone();
    }

    /**
     * @return the atom set colors: index 0 for atoms of no set, index i+1 for set i of
     * <CODE>getSetIds()</CODE>
     */
    public Color[] getAtomSetColors() {
        return colors.clone();
    }

    /**
     * Gives the atom set index (see <CODE>getAtomSetColors</CODE>) of each atom of a stored
     * molecule from its origin codes.
     * @param setID set the molecule is stored in
     * @param originCodes origin codes of the atoms
     */
    public int[] getAtomSetIndexes(String setID, int[] originCodes) {
        int[] indexes = new int[originCodes.length];
        for (int i = 0; i < indexes.length; i++) {
            String id = (originCodes[i] == 0) ? setID : codeSets.get(Integer.valueOf(originCodes[i]));
            for (int j = 0; id != null && j < setIds.length; j++) {
                if (setIds[j].equals(id)) {
                    indexes[i] = j + 1;
                    break;
                }
            }
        }
        return indexes;
    }

    /**
     * @return the generic reaction of a reaction ID
     */
    public RxnMolecule getReactionMolecule(String reactionID) throws ReactionException {
        return config.getReaction(reactionID).rxn;
    }

    /**
     * @return the algorithm set up by the constructor (null unless asked for)
     */
    SynthesisAlgorithm getAlgorithm() {
        return algorithm;
    }
}
