/*
 * Table cell editor that edits text in a wrapping text area inside a scroll pane instead of a
 * single-line field. It replaces the editor component and the delegate set up by
 * DefaultCellEditor, so values flow in through setValue and out through getCellEditorValue on the
 * text area.
 */
package beldetia.alchemist.utils;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.DefaultCellEditor;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Cell editor with a scrollable area for displaying longer sentences. The
 * "stopEditing" action sets the new contents of the cell.
 */
public class ScrollableCellEditor extends DefaultCellEditor {
	/**
	 * Default serial version id.
	 */
	private static final long serialVersionUID = -6001312178682303639L;
	
	private static Font VALUE_FONT = new Font("MS Sans Serif", Font.PLAIN, 12);       
	JTextArea textArea = new JTextArea();
	private JScrollPane scrollPane = new JScrollPane(textArea);
	
	public ScrollableCellEditor() {
		// DefaultCellEditor needs a component to build on; this text field is replaced by the
		// scroll pane below.
		super(new JTextField());
		textArea.setFont(VALUE_FONT);
		// Stores an action named "stopEditing" in the text area's action map; it runs only when a
		// key binding refers to that name, and it commits the current text.
		textArea.getActionMap().put("stopEditing", new AbstractAction("stopEditing") {
			/**
			 * Default serial version id.
			 */
			private static final long serialVersionUID = 955799096918931771L;

			public void actionPerformed(ActionEvent e) {
				stopCellEditing();
			}
		});
		
		textArea.setWrapStyleWord(true);
		textArea.setLineWrap(true);		
		
		editorComponent = scrollPane;
		// A null cell value shows as an empty text area, and the edited result is always the
		// area's text as a String.
		delegate = new EditorDelegate() {
			/**
			 * Default serial version id.
			 */
			private static final long serialVersionUID = -5393029065355998792L;

			public void setValue(Object value) {            	
				textArea.setText((value != null) ? value.toString() : "");                
			}
			public Object getCellEditorValue() {
				return textArea.getText();
			}
		};     
		
	}
	
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		// The editor takes the column's current width and a fixed height of 100 pixels.
		scrollPane.setSize(table.getColumn(table.getColumnName(column)).getWidth(), 100);
		// The edited row's height is set to 100 here and is not set back anywhere in this class.
		table.setRowHeight(row, 100);
		return super.getTableCellEditorComponent(table, value, isSelected, row, column);
	}
}
