/*
 * Shows an MGraph hierarchy as a JTable whose rows come from a TreeRenderer tree, with one column
 * per range property named by the graph's keys. Column 0 is painted by the tree, registered as the
 * renderer for the TreeTableModel class; all other cells go through one shared renderer. Table row
 * r maps to tree row r + 1, so the root row is hidden, and a click in column 0 toggles that tree
 * row and refires the model. onRemove passes the release on to the tree.
 */
package beldetia.clustering.gui.component;

import beldetia.clustering.MGraph;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * The hierarchy as a table: the first column is the tree (clicking it opens and closes
 * clusters), the second the structures, the others the range properties (histograms of the
 * members for clusters, values for leaves).
 */
public class TreeTable extends JTable {
    /** Background of the histogram cells. */
    public static Color shadeColor = new Color(240, 240, 248);

    private final TreeRenderer tree;
    private final TreeTableModel model;

    public TreeTable(MGraph g) {
        TreeRendererModel treeModel = new TreeRendererModel(g);
        tree = new TreeRenderer(treeModel, this);
        String[] names = new String[g.getRangePropertyCount()];
        for (int i = 0; i < names.length; i++) {
            names[i] = g.getRangePropertyKey(i);
        }
        model = new TreeTableModel(tree, names);
        setModel(model);
        setRowHeight(100);
        setDefaultRenderer(TreeTableModel.class, tree);
        // One chart renderer and one label serve every cell: ChartPanel values go to the chart
        // renderer, other Components are returned as they are, and anything else is shown as text.
        final ChartPanel charts = ChartPanel.getMChartPanelCellRenderer();
        final JLabel text = new JLabel();
        setDefaultRenderer(Object.class, new TableCellRenderer() {
            public Component getTableCellRendererComponent(JTable t, Object v, boolean s,
                    boolean f, int r, int c) {
                if (v instanceof ChartPanel) {
                    return charts.getTableCellRendererComponent(t, v, s, f, r, c);
                }
                if (v instanceof Component) {
                    return (Component) v;
                }
                text.setText(v == null ? "" : v.toString());
                return text;
            }
        });
        getColumnModel().getColumn(0).setPreferredWidth(160);
        getColumnModel().getColumn(1).setPreferredWidth(110);
        addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                int r = rowAtPoint(e.getPoint());
                if (r < 0 || columnAtPoint(e.getPoint()) != 0) {
                    return;
                }
                // Shifted by one because the model hides tree row 0, the root, in the same way as
                // TreeTableModel.getNode.
                int treeRow = r + 1;
                if (tree.isExpanded(treeRow)) {
                    tree.collapseRow(treeRow);
                } else {
                    tree.expandRow(treeRow);
                }
                // The whole table is refired because expanding or collapsing changes the number of
                // rows, not just one cell.
                model.fireTableDataChanged();
            }
        });
    }

    /** Releases the tree. */
    public void onRemove() {
        tree.onRemove();
    }
}
