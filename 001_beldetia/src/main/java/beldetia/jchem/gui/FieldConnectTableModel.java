package beldetia.jchem.gui;

import beldetia.jchem.db.FieldInfo;
import beldetia.jchem.db.TableInfo;

import javax.swing.table.AbstractTableModel;

/**
 * Table model pairing the columns of a structure table (first column) with the file fields
 * imported into them (second, editable column, see {@link ConnectTableCellEditor}).
 * The pairing is kept in the other names of the {@link FieldInfo} objects.
 */
public class FieldConnectTableModel extends AbstractTableModel {

    private static final long serialVersionUID = 1L;

    private final TableInfo tableInfo;
    private final String[] connections;

    /**
     * Creates the model. The starting pairing is the field's other name (set by
     * <code>TableInfo.autoConnectFieldsForImport</code>), or "[Not connected]".
     */
    public FieldConnectTableModel(TableInfo tableInfo) {
        this.tableInfo = tableInfo;
        connections = new String[tableInfo.size()];
        for (int i = 0; i < connections.length; i++) {
            FieldInfo f = tableInfo.fieldAt(i);
            String other = f.getOtherName();
            connections[i] = (other != null && other.length() > 0) ? other : defaultLabel(f);
        }
    }

    /** The label the editor offers first for a field. */
    private static String defaultLabel(FieldInfo f) {
        if (f.isId()) return "[Auto incrementing]";
        if (f.isStructure()) return "[Structure]";
        if (f.isSmiles()) return "[Smiles]";
        if (f.isFingerprint()) return "[Fingerprint]";
        if (f.isHash()) return "[Hash code]";
        if (f.isFlags()) return "[Flags]";
        if (f.isDate()) return "[Timestamp]";
        return "[Not connected]";
    }

    /** Returns the table field shown in the given row. */
    public FieldInfo fieldAt(int row) {
        return tableInfo.fieldAt(row);
    }

    /**
     * Gives the pairings chosen with a file field as <code>FILEFIELD=COLUMN;...</code>
     * (the form of <code>Importer.setFieldConnections</code>), or null if there is none.
     */
    public String getConnections() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < connections.length; i++) {
            String c = connections[i];
            if (c == null || c.startsWith("[")) {
                continue;
            }
            if (sb.length() > 0) sb.append(';');
            sb.append(c).append('=').append(fieldAt(i).getName());
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    public int getRowCount() {
        return connections.length;
    }

    public int getColumnCount() {
        return 2;
    }

    public String getColumnName(int column) {
        return column == 0 ? "Table field" : "File field";
    }

    public Object getValueAt(int row, int column) {
        return column == 0 ? fieldAt(row).getName() : connections[row];
    }

    public boolean isCellEditable(int row, int column) {
        return column == 1;
    }

    public void setValueAt(Object value, int row, int column) {
        if (column == 1) {
            connections[row] = value == null ? null : value.toString();
            fireTableCellUpdated(row, column);
        }
    }
}
