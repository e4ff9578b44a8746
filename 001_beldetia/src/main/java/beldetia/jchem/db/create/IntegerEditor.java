package beldetia.jchem.db.create;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;

/**
 * Table cell editor for a whole number between a minimum and a maximum. Editing cannot end
 * while the text is not such a number; the field is then framed in red.
 */
public class IntegerEditor extends DefaultCellEditor {

    private static final long serialVersionUID = 1L;

    private final int min;
    private final int max;

    /**
     * @param min the smallest value accepted
     * @param max the largest value accepted
     * @param table the edited table
     * @param descriptor the table design the edited rows belong to
     */
    public IntegerEditor(int min, int max, JTable table, TableDescriptor descriptor) {
        super(new JTextField());
        this.min = min;
        this.max = max;
        ((JTextField)getComponent()).setHorizontalAlignment(JTextField.RIGHT);
    }

    public Component getTableCellEditorComponent(JTable table, Object value,
                                                 boolean isSelected, int row, int column) {
        JTextField f = (JTextField)super.getTableCellEditorComponent(table, value, isSelected,
                row, column);
        f.setBorder(BorderFactory.createLineBorder(Color.black));
        return f;
    }

    /** Returns the value as an Integer, or null if the text is not a number in range. */
    public Object getCellEditorValue() {
        String s = ((JTextField)getComponent()).getText().trim();
        try {
            int v = Integer.parseInt(s);
            return (v >= min && v <= max) ? Integer.valueOf(v) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public boolean stopCellEditing() {
        if (getCellEditorValue() == null) {
            ((JTextField)getComponent()).setBorder(BorderFactory.createLineBorder(Color.red));
            return false;
        }
        return super.stopCellEditing();
    }
}
