/*
 * Keeps the rows of marked nodes in two parallel arrays, images and texts, which an anonymous
 * table model reads. setMolCount sizes both arrays, then callers fill each row with setMolecule
 * and setText, and each of these fires a row update. The structure column shows the image through
 * an icon label and the data column shows the text in a text area.
 */
package beldetia.clustering.gui.component;

import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Image;
import java.awt.Point;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JPanel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

/**
 * The table of the marked nodes beside the dendrogram: one row per node with its structure
 * (background by kind: top level cluster, inner cluster, leaf) and its text (ID and, when
 * "Show properties" is ticked, the properties).
 */
public class MViewTablePanel extends JPanel {
    /**
     * Public statics read on each setMolecule call, so a change affects only rows rendered after
     * it.
     */
    public static Color topLevelColor = new Color(255, 230, 200);
    public static Color innerLevelColor = new Color(220, 235, 255);

    /**
     * Pixel size used for the row height, the width of the structure column and the rendered
     * image.
     */
    private static final int CELL = 140;

    /** The table component (the dendrogram listens to mouse motion over it). */
    public JTable mviewTable;

    /**
     * getRowCount reads images.length, so both arrays must keep the same length; clear and
     * setMolCount replace them together.
     */
    private Image[] images = new Image[0];
    private String[] texts = new String[0];
    private final JCheckBox displayProperties = new JCheckBox("Show properties", true);

    public MViewTablePanel() {
        mviewTable = new JTable(new AbstractTableModel() {
            public int getRowCount() {
                return images.length;
            }

            public int getColumnCount() {
                return 2;
            }

            public String getColumnName(int c) {
                return c == 0 ? "Structure" : "Data";
            }

            public Object getValueAt(int r, int c) {
                return c == 0 ? (Object) images[r] : texts[r];
            }
        });
        mviewTable.setRowHeight(CELL);
        mviewTable.getColumnModel().getColumn(0).setPreferredWidth(CELL);
        mviewTable.getColumnModel().getColumn(0).setMaxWidth(CELL);
        // One label is reused for every cell and gets a new icon on each paint; a null image
        // leaves the cell empty.
        mviewTable.getColumnModel().getColumn(0).setCellRenderer(new TableCellRenderer() {
            private final JLabel label = new JLabel();

            public Component getTableCellRendererComponent(JTable t, Object v, boolean s,
                    boolean f, int r, int c) {
                label.setHorizontalAlignment(JLabel.CENTER);
                label.setIcon(v == null ? null : new ImageIcon((Image) v));
                return label;
            }
        });
        mviewTable.getColumnModel().getColumn(1).setCellRenderer(new TableCellRenderer() {
            private final JTextArea area = new JTextArea();

            public Component getTableCellRendererComponent(JTable t, Object v, boolean s,
                    boolean f, int r, int c) {
                area.setText(v == null ? "" : v.toString());
                return area;
            }
        });
        // Only repaints; the existing texts are not rebuilt here, so what a row shows depends on
        // the text the caller set.
        displayProperties.addActionListener(e -> mviewTable.repaint());
        setLayout(new BorderLayout());
        add(new JScrollPane(mviewTable), BorderLayout.CENTER);
        add(displayProperties, BorderLayout.SOUTH);
    }

    public void clear() {
        images = new Image[0];
        texts = new String[0];
        ((AbstractTableModel) mviewTable.getModel()).fireTableDataChanged();
    }

    public void setMolCount(int n) {
        images = new Image[n];
        texts = new String[n];
        ((AbstractTableModel) mviewTable.getModel()).fireTableDataChanged();
    }

    /**
     * @param flag 0 top level cluster, 1 inner cluster, 2 leaf (sets the background)
     */
    public void setMolecule(int i, Molecule m, int flag) {
        Color bg = flag == 0 ? topLevelColor : (flag == 1 ? innerLevelColor : Color.white);
        // Passes the background as six hex digits without alpha; innerLevelColor 220, 235, 255
        // gives "dcebff", and the loop pads leading zeros, so black's "0" becomes "000000".
        String c = Integer.toHexString(bg.getRGB() & 0xffffff);
        while (c.length() < 6) {
            c = "0" + c;
        }
        // The request reads like "image:w140,h140,#dcebff"; i must be below the count given to
        // setMolCount or the array store throws.
        images[i] = m == null ? null : (Image) m.toObject("image:w" + CELL + ",h" + CELL + ",#" + c);
        ((AbstractTableModel) mviewTable.getModel()).fireTableRowsUpdated(i, i);
    }

    public void setText(int i, String s) {
        texts[i] = s;
        ((AbstractTableModel) mviewTable.getModel()).fireTableRowsUpdated(i, i);
    }

    public boolean isDisplayProperties() {
        return displayProperties.isSelected();
    }

    /** The row under a point of the table, -1 if none. */
    public int getActiveCellIndex(Point p) {
        // rowAtPoint yields -1 for a point below the last row.
        return mviewTable.rowAtPoint(p);
    }
}
