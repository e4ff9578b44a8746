/*
 * Edits a table cell's value as plain text in one reused text area that wraps lines at word
 * boundaries. The table calls getTableCellEditorComponent to load the value, and
 * getCellEditorValue later returns the edited text as a String. A mouse event starts editing only
 * on a double click; any other event starts it at once.
 */
package beldetia.marvin.view.swing.modules;

import java.awt.Component;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.TableCellEditor;

/**
 * Edits the text of a table cell in a multi-line text area. A double click starts editing.
 */
public class TextCellEditor extends AbstractCellEditor implements TableCellEditor {

    private static final long serialVersionUID = 1L;

    private final JTextArea textArea = new JTextArea();
    private final JScrollPane scrollPane = new JScrollPane(textArea);

    public TextCellEditor() {
        setLineWrap(true);
    }

    /**
     * Sets whether long lines are wrapped at word boundaries.
     */
    public void setLineWrap(boolean w) {
        textArea.setLineWrap(w);
        textArea.setWrapStyleWord(w);
    }

    public Component getTableCellEditorComponent(JTable table, Object value,
                                                 boolean isSelected, int row, int column) {
        textArea.setFont(table.getFont());
        // A null value shows as empty text, so editing it yields "" rather than null.
        textArea.setText(value != null ? value.toString() : "");
        // Puts the caret at the start so the first line stays in view.
        textArea.setCaretPosition(0);
        // The scroll pane is returned, not the text area, so long text can scroll within the cell.
        return scrollPane;
    }

    public Object getCellEditorValue() {
        return textArea.getText();
    }

    public boolean isCellEditable(EventObject ev) {
        if (ev instanceof java.awt.event.MouseEvent)
            return ((java.awt.event.MouseEvent)ev).getClickCount() >= 2;
        return true;
    }
}
