package beldetia.clustering.gui.component;

import beldetia.clustering.gui.MWrapNode;

import java.text.DecimalFormat;
import java.util.HashMap;

import javax.swing.JTree;
import javax.swing.table.AbstractTableModel;
import javax.swing.tree.TreePath;

/**
 * The rows of the tree table are the rows of the tree below its root (expanded nodes only).
 * Columns: the tree, the structure, then one column per range property: a histogram
 * (ChartPanel) for clusters, the value for leaves.
 */
public class TreeTableModel extends AbstractTableModel {
    private static final DecimalFormat DF = new DecimalFormat("0.###");

    private final JTree tree;
    private final int propertyCount;
    private final String[] propertyNames;
    private final HashMap charts = new HashMap();

    public TreeTableModel(JTree tree, String[] propertyNames) {
        this.tree = tree;
        this.propertyNames = propertyNames;
        propertyCount = propertyNames.length;
    }

    /** A number with at most three decimals; other values as text, null as an empty string. */
    public static String format(Object o) {
        if (o == null) {
            return "";
        }
        if (o instanceof Float || o instanceof Double) {
            return DF.format(((Number) o).doubleValue());
        }
        return o.toString();
    }

    public MWrapNode getNode(int row) {
        TreePath p = tree.getPathForRow(row + 1);
        return p == null ? null : (MWrapNode) p.getLastPathComponent();
    }

    public int getRowCount() {
        return Math.max(0, tree.getRowCount() - 1);
    }

    public int getColumnCount() {
        return 2 + propertyCount;
    }

    public String getColumnName(int c) {
        return c == 0 ? "Hierarchy" : (c == 1 ? "Structure" : propertyNames[c - 2]);
    }

    public Class getColumnClass(int c) {
        return c == 0 ? TreeTableModel.class : Object.class;
    }

    public Object getValueAt(int r, int c) {
        MWrapNode n = getNode(r);
        if (n == null || c == 0) {
            return n;
        }
        if (c == 1) {
            return n.getViewPane();
        }
        int i = c - 2;
        if (n.getChildCount() > 0) {
            String key = System.identityHashCode(n) + ":" + i;
            ChartPanel cp = (ChartPanel) charts.get(key);
            if (cp == null) {
                cp = new ChartPanel(n, i);
                charts.put(key, cp);
            }
            return cp;
        }
        try {
            return format(n.getProperty(i));
        } catch (IllegalArgumentException e) {
            return "";
        }
    }
}
