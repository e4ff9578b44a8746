package beldetia.reaction;

import beldetia.jchem.db.SynthesisHandler;
import beldetia.reaction.synthesis.DbSetContent;
import beldetia.reaction.synthesis.FileSetContent;
import beldetia.reaction.synthesis.MemSetContent;
import beldetia.reaction.synthesis.MoleculeSet;
import beldetia.reaction.synthesis.SetHandler;
import beldetia.reaction.synthesis.TrashSet;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.StringTokenizer;

import org.dom4j.Element;

/**
 * The graph of a synthesis: molecule sets are the nodes' members, reactions are the edges. It is
 * read from the synthesis settings:
 * <pre>
 * &lt;Sets&gt;
 *   &lt;Set ID="A" Color="#ff0000"/&gt;  (Trash="true": a set that keeps nothing)
 * &lt;/Sets&gt;
 * &lt;Graph&gt;
 *   &lt;Edge ID="E1" Reaction="R1" Reactants="A B" Products="C"/&gt;
 * &lt;/Graph&gt;
 * </pre>
 * Several edges may share an ID. Sets named only by edges are created as plain sets.
 */
public class SynthesisGraph {

    /**
     * A group of sets: the reactant sets or the product sets of an edge, in slot order.
     */
    public static class Node {
        public MoleculeSet[] sets = null;
        public String[] ids = null;
    }

    /**
     * A reaction step from the reactant sets to the product sets.
     */
    public static class Edge {
        public String id = null;
        public Reactor reactor = null;
        public Node rnode = null;
        public Node pnode = null;
    }

    /**
     * The synthesis tree: which molecules (by storage ID) took part in each stored reaction.
     * In database mode it is the synthesis's tree table, otherwise a list in memory.
     */
    public class Tree {
        private final ArrayList<Object[]> records = new ArrayList<Object[]>();

        /**
         * Stores a reaction: its number, the generic reaction ID and the IDs of its reactants
         * and products.
         */
        public void store(int reactionNumber, String rid, int[] rids, int[] pids) throws ReactionException {
            if (mode != SynthesisAlgorithm.MODE_DATABASE) {
                records.add(new Object[] {Integer.valueOf(reactionNumber), rid, rids.clone(), pids.clone()});
                return;
            }
            String sql = "INSERT INTO " + SynthesisHandler.getTreeTableName(name)
                    + " (compound_id, reaction_id, generic_reaction_id, component_type, component_index)"
                    + " VALUES (?, ?, ?, ?, ?)";
            try {
                PreparedStatement ps = conn.getConnection().prepareStatement(sql);
                try {
                    int[][] ids = {rids, pids};
                    String[] types = {"R", "P"};
                    for (int k = 0; k < 2; k++) {
                        for (int i = 0; i < ids[k].length; i++) {
                            // a product that went to no set (trash) has no row
                            if (ids[k][i] <= 0) {
                                continue;
                            }
                            ps.setInt(1, ids[k][i]);
                            ps.setInt(2, reactionNumber);
                            ps.setString(3, rid);
                            ps.setString(4, types[k]);
                            ps.setInt(5, i + 1);
                            ps.executeUpdate();
                        }
                    }
                } finally {
                    ps.close();
                }
            } catch (SQLException e) {
                throw new ReactionException(e);
            }
        }

        /**
         * @return the highest reaction number stored (0 for none)
         */
        int getReactionCount() throws ReactionException {
            if (mode != SynthesisAlgorithm.MODE_DATABASE) {
                return records.size();
            }
            try {
                Statement st = conn.getConnection().createStatement();
                try {
                    ResultSet rs = st.executeQuery("SELECT MAX(reaction_id) FROM "
                            + SynthesisHandler.getTreeTableName(name));
                    return rs.next() ? rs.getInt(1) : 0;
                } finally {
                    st.close();
                }
            } catch (SQLException e) {
                throw new ReactionException(e);
            }
        }

        /**
         * @return the reactions stored in memory: {number, reaction ID, reactant IDs, product IDs}
         */
        List<Object[]> getRecords() {
            return records;
        }
    }

    private final int mode;
    private final String name;
    private final ConnectionHandler conn;
    private final LinkedHashMap<String, MoleculeSet> sets = new LinkedHashMap<String, MoleculeSet>();
    private final LinkedHashMap<String, SetHandler> handlers = new LinkedHashMap<String, SetHandler>();
    private final ArrayList<Edge> edges = new ArrayList<Edge>();
    private final Tree tree = new Tree();

    /**
     * Builds the graph from the synthesis settings.
     * @param settings element holding the Sets and Graph elements
     * @param rc reactions
     * @param conn database connection (database mode)
     * @param name synthesis name (database mode: names the tables; file mode: base of file names)
     * @param mode storage mode (SynthesisAlgorithm.MODE_*)
     */
    public SynthesisGraph(Element settings, ReactorConfiguration rc, ConnectionHandler conn, String name, int mode)
            throws ReactionException {
        this.mode = mode;
        this.name = name;
        this.conn = conn;
        Element setsElement = settings.element("Sets");
        if (setsElement != null) {
            for (Object o : setsElement.elements("Set")) {
                Element e = (Element) o;
                createSet(e.attributeValue("ID"), "true".equalsIgnoreCase(e.attributeValue("Trash")));
            }
        }
        Element graphElement = settings.element("Graph");
        if (graphElement == null) {
            throw new ReactionException("No synthesis graph specified.");
        }
        Standardizer standardizer = null;
        Standardizer pstandardizer = null;
        try {
            standardizer = rc.getStandardizer();
            pstandardizer = rc.getProductStandardizer();
        } catch (StandardizerException e) {
            throw new ReactionException(e);
        }
        for (Object o : graphElement.elements("Edge")) {
            Element e = (Element) o;
            Edge edge = new Edge();
            edge.id = e.attributeValue("ID");
            String rid = e.attributeValue("Reaction", edge.id);
            Reaction reaction = rc.getReaction(rid);
            edge.reactor = new Reactor();
            edge.reactor.setReaction(reaction);
            edge.reactor.setStandardizer(standardizer);
            edge.reactor.setProductStandardizer(pstandardizer);
            edge.rnode = createNode(e.attributeValue("Reactants", ""));
            edge.pnode = createNode(e.attributeValue("Products", ""));
            if (edge.rnode.sets.length != reaction.getReactantCount()
                    || edge.pnode.sets.length > reaction.getProductCount()) {
                throw new ReactionException("Edge " + edge.id + ": the set counts do not fit reaction " + rid);
            }
            if (isTransformation(rc, rid)) {
                // a transformation changes its reactant in place: read copies
                for (int i = 0; i < edge.rnode.sets.length; i++) {
                    edge.rnode.sets[i].setTransform(true);
                }
            }
            edges.add(edge);
        }
    }

    /**
     * True when the reaction of the ID is defined by a Transformation element.
     */
    private static boolean isTransformation(ReactorConfiguration rc, String rid) {
        Element reactions = (rc.getRoot() == null) ? null : rc.getRoot().element("Reactions");
        if (reactions != null) {
            for (Object o : reactions.elements("Transformation")) {
                if (rid.equals(((Element) o).attributeValue("ID"))) {
                    return true;
                }
            }
        }
        return false;
    }

    private MoleculeSet createSet(String id, boolean trash) throws ReactionException {
        if (id == null) {
            throw new ReactionException("Set without ID.");
        }
        MoleculeSet set = sets.get(id);
        if (set == null) {
            SetHandler handler = null;
            if (mode == SynthesisAlgorithm.MODE_DATABASE) {
                handler = new DbSetContent(conn, name, id);
            } else if (mode == SynthesisAlgorithm.MODE_FILE) {
                handler = new FileSetContent(name + "." + id + ".cxsmiles", null);
            } else {
                handler = new MemSetContent();
            }
            set = trash ? new TrashSet(handler, id) : new MoleculeSet(handler, id);
            sets.put(id, set);
            handlers.put(id, handler);
        }
        return set;
    }

    private Node createNode(String setIds) throws ReactionException {
        StringTokenizer st = new StringTokenizer(setIds, " ,");
        Node node = new Node();
        node.ids = new String[st.countTokens()];
        node.sets = new MoleculeSet[node.ids.length];
        for (int i = 0; i < node.ids.length; i++) {
            node.ids[i] = st.nextToken();
            node.sets[i] = createSet(node.ids[i], false);
        }
        return node;
    }

    /**
     * @return the first edge with the ID, null if none
     */
    public Edge getEdge(String id) {
        for (Edge edge : edges) {
            if (edge.id != null && edge.id.equals(id)) {
                return edge;
            }
        }
        return null;
    }

    /**
     * @return the edges with the ID (an empty array if none)
     */
    public Edge[] getEdges(String id) {
        ArrayList<Edge> list = new ArrayList<Edge>();
        for (Edge edge : edges) {
            if (edge.id != null && edge.id.equals(id)) {
                list.add(edge);
            }
        }
        return list.toArray(new Edge[list.size()]);
    }

    /**
     * @return the set with the ID, null if none
     */
    public MoleculeSet getSet(String id) {
        return sets.get(id);
    }

    /**
     * @return the ID of a set of the graph, null if it is not one
     */
    public String getSetId(MoleculeSet set) {
        for (java.util.Map.Entry<String, MoleculeSet> e : sets.entrySet()) {
            if (e.getValue() == set) {
                return e.getKey();
            }
        }
        return null;
    }

    /**
     * @return the IDs of all sets, in the order of definition
     */
    public String[] getSetIds() {
        return sets.keySet().toArray(new String[sets.size()]);
    }

    /**
     * The storage the random draws of database mode read: every molecule of the synthesis. In
     * the other modes the storage of the first set.
     */
    public SetHandler getInputSet() throws ReactionException {
        if (mode == SynthesisAlgorithm.MODE_DATABASE) {
            return new DbSetContent(conn, name, null);
        }
        return handlers.isEmpty() ? null : handlers.values().iterator().next();
    }

    /**
     * Stores products in the product sets, product i in set i, with the origin codes their atoms
     * carry; duplicates are skipped where the storage can tell.
     * @param scode code before the product slot codes (product i has default code scode+i+1)
     * @param pids receives the storage IDs (negative: not stored)
     * @return true if at least one product was stored
     */
    public boolean store(Molecule[] products, MoleculeSet[] psets, int scode, int[] pids) throws ReactionException {
        boolean stored = false;
        int n = Math.min(products.length, psets.length);
        for (int i = 0; i < n; i++) {
            Molecule mol = products[i];
            int[] codes = new int[mol.getAtomCount()];
            for (int j = 0; j < codes.length; j++) {
                codes[j] = mol.getAtom(j).getSetSeq();
            }
            pids[i] = psets[i].add(mol, codes, scode + i + 1, true);
            if (pids[i] >= 0) {
                stored = true;
            }
        }
        return stored;
    }

    Tree getTree() {
        return tree;
    }

    /**
     * Stores the data still buffered in the sets.
     */
    void close() throws ReactionException {
        for (SetHandler handler : handlers.values()) {
            handler.close();
        }
    }
}
