package beldetia.jchem.gui;

import beldetia.jchem.db.SynthesisHandler;
import beldetia.marvin.beans.MViewPane;
import beldetia.reaction.Synthesizer;
import beldetia.util.ConnectionHandler;

import java.awt.BorderLayout;
import java.awt.Color;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * Panel showing how a compound of a synthesis was made, as a tree: a compound's children are
 * the reactions that produced it, a reaction's children are its reactants. Children are read
 * from the synthesis tree table when a node is opened; the selected compound is drawn beside
 * the tree.
 */
public class SynthesisTreePanel extends JPanel {

    private static final long serialVersionUID = 1L;

    /** A node of a compound id; it may have producing reactions below it. */
    private static class CompoundNode extends DefaultMutableTreeNode {
        private static final long serialVersionUID = 1L;
        final int id;
        boolean loaded;
        CompoundNode(int id) {
            super("ID: " + id);
            this.id = id;
        }
        /** Unread nodes may have children, so they can be opened. */
        public boolean isLeaf() {
            return loaded && getChildCount() == 0;
        }
    }

    private final ConnectionHandler conh;
    private final SynthesisBrowserFrame frame;
    private final SynthesisHandler synthesisHandler;
    private String synthesisName;
    private Synthesizer synthesizer;
    private String treeTableName;

    private final DefaultTreeModel model = new DefaultTreeModel(new DefaultMutableTreeNode(""));
    private final JTree tree = new JTree(model);
    private final MViewPane mpan = new MViewPane();

    /**
     * @param conh connected handler of the synthesis database
     * @param frame the browser that holds the panel
     */
    public SynthesisTreePanel(ConnectionHandler conh, SynthesisBrowserFrame frame)
            throws SQLException {
        this.conh = conh;
        this.frame = frame;
        synthesisHandler = new SynthesisHandler(conh);
        mpan.setParams("rows=1\ncols=1\nlayout0=:1:1:M:0:0:1:1:c:b:1:1\nparam0=:M:250:250\n");
        tree.addTreeWillExpandListener(new TreeWillExpandListener() {
            public void treeWillExpand(TreeExpansionEvent e) {
                Object n = e.getPath().getLastPathComponent();
                if (n instanceof CompoundNode) {
                    load((CompoundNode)n);
                }
            }
            public void treeWillCollapse(TreeExpansionEvent e) {
            }
        });
        tree.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                Object n = e.getPath().getLastPathComponent();
                if (n instanceof CompoundNode) {
                    draw(((CompoundNode)n).id);
                }
            }
        });
        setLayout(new BorderLayout());
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
                new JScrollPane(tree), mpan);
        split.setDividerLocation(200);
        add(split, BorderLayout.CENTER);
    }

    /** Sets the synthesis whose compounds are shown and clears the tree. */
    public void setSynthesis(String synthesisName, Synthesizer synthesizer) {
        this.synthesisName = synthesisName;
        this.synthesizer = synthesizer;
        treeTableName = SynthesisHandler.getTreeTableName(synthesisName);
        Color[] colors = synthesizer.getAtomSetColors();
        for (int i = 0; i < colors.length; i++) {
            mpan.setAtomSetColor(i, colors[i]);
        }
        model.setRoot(new DefaultMutableTreeNode(synthesisName));
        mpan.setM(0, (beldetia.struc.Molecule)null);
    }

    /** Makes the given compound the root of the tree, opens it and draws it. */
    public void showStructure(int id) throws SQLException {
        CompoundNode root = new CompoundNode(id);
        model.setRoot(root);
        load(root);
        tree.expandPath(new TreePath(root));
        tree.setSelectionPath(new TreePath(root));
    }

    private void draw(int id) {
        try {
            mpan.setM(0, synthesisHandler.getStructure(id, synthesisName, synthesizer));
        } catch (SQLException e) {
            MessageDialog.showSQLMessage(frame, e);
        }
    }

    /** Reads the reactions producing the compound and their reactants, once per node. */
    private void load(CompoundNode node) {
        if (node.loaded) {
            return;
        }
        node.loaded = true;
        try {
            PreparedStatement ps = conh.getConnection().prepareStatement(
                    "SELECT reaction_id FROM " + treeTableName
                    + " WHERE compound_id = ? AND component_type = 'P'");
            PreparedStatement rps = conh.getConnection().prepareStatement(
                    "SELECT compound_id, generic_reaction_id FROM " + treeTableName
                    + " WHERE reaction_id = ? AND component_type = 'R'"
                    + " ORDER BY component_index");
            try {
                ps.setInt(1, node.id);
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    int rid = rs.getInt(1);
                    rps.setInt(1, rid);
                    ResultSet rrs = rps.executeQuery();
                    DefaultMutableTreeNode reaction = null;
                    while (rrs.next()) {
                        if (reaction == null) {
                            reaction = new DefaultMutableTreeNode(
                                    "Reaction " + rrs.getString(2));
                        }
                        reaction.add(new CompoundNode(rrs.getInt(1)));
                    }
                    rrs.close();
                    if (reaction != null) {
                        node.add(reaction);
                    }
                }
                rs.close();
            } finally {
                ps.close();
                rps.close();
            }
            model.nodeStructureChanged(node);
        } catch (SQLException e) {
            MessageDialog.showSQLMessage(frame, e);
        }
    }
}
