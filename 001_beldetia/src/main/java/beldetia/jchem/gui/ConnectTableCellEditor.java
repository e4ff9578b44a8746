/*
 * Supplies a combo-box editor for the connection column of a field table, rebuilding its choices
 * for each edited row from that row's field info. Id fields and ordinary fields can be mapped to
 * any file field or left at a placeholder entry, while structure, smiles, fingerprint, hash, flags
 * and timestamp fields get only one fixed label.
 */
package beldetia.jchem.gui;

import beldetia.jchem.db.FieldInfo;

import java.awt.Component;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;

/**
 *Cell editor for {@link FieldConnectTableModel}
 */
public class ConnectTableCellEditor extends DefaultCellEditor {
    
    /**
     * File field entries offered as choices; the same vector is read on every edit, so changes to
     * it show up the next time a cell is opened.
     */
    Vector fileFields;
    FieldConnectTableModel model;
    
    public ConnectTableCellEditor(FieldConnectTableModel model, Vector fileFields) {
        super(new JComboBox());
        this.model = model;
        this.fileFields = fileFields;
    }
    
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        FieldInfo fieldInfo = model.fieldAt(row);
        JComboBox combo = (JComboBox)editorComponent;
        // Clears the previous row's items, since one combo box is shared by every row.
        combo.removeAllItems();
        if (fieldInfo.isId()) {
            combo.addItem("[Auto incrementing]");
            for (int i = 0; i < fileFields.size(); i++) {
                combo.addItem(fileFields.elementAt(i));
            }
        }
        else if (fieldInfo.isStructure()) {
            combo.addItem("[Structure]");
        }
        else if (fieldInfo.isSmiles()) {
            combo.addItem("[Smiles]");
        }
        else if (fieldInfo.isFingerprint()) {
            combo.addItem("[Fingerprint]");
        }
        else if (fieldInfo.isHash()) {
            combo.addItem("[Hash code]");
        }
        else if (fieldInfo.isFlags()) {
            combo.addItem("[Flags]");
        } else if (fieldInfo.isDate()) {
            combo.addItem("[Timestamp]");
        } else { 
            combo.addItem("[Not connected]");
            for (int i = 0; i < fileFields.size(); i++) {
                combo.addItem(fileFields.elementAt(i));
            }
        }
        super.getTableCellEditorComponent(table, value, isSelected, row, column);
        return editorComponent;
    }
    
}
