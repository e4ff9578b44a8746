/*
 * Completes the text typed into the transform name combo box against its items, running later on
 * the event thread with the key event that triggered it. It finds the first item whose
 * shared-length prefix matches the text, ignoring case, and then acts on the key. Enter selects
 * that item, Delete and Backspace leave the text alone, and any other key fills in the item and
 * selects the added tail.
 */
package beldetia.alchemist.configbuilder.standardizer.panels;

import java.awt.event.KeyEvent;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JTextField;

class TransformNameCompletion implements Runnable { 

	/**
	 * Only its key character is read, to choose between selecting, skipping and completing.
	 */
	private final KeyEvent keyEvent;
	
	/** Reference to the adapter class for completion. */
	private final TransformNameKeyAdapter adapter; 
	
	TransformNameCompletion(TransformNameKeyAdapter adapter, KeyEvent keyEvent) {
		this.adapter = adapter;
		this.keyEvent = keyEvent;
	}
	
	public void run() {
		String current = adapter.panel.transformName.getEditor().getItem().toString();
		DefaultComboBoxModel model = (DefaultComboBoxModel) adapter.panel.transformName.getModel();
		for (int i = 0; i < model.getSize(); i++) {

			// Only as many characters as the shorter string has are compared. For example, typing
			// ne against Neutralize compares ne with Ne and matches, and an empty editor text
			// gives len 0 and matches the first item.
			int len;
			len = (current.length() < model.getElementAt(i).toString().length()) ? 
					current.length() : model.getElementAt(i).toString().length();
			if (current.substring(0, len).equalsIgnoreCase(
					(model.getElementAt(i).toString()).substring(0, len))) {
				// Enter commits the match. For other keys, the filled-in tail from the typed
				// length to the item's end is left selected, so the next typed character replaces
				// it.
				if (keyEvent.getKeyChar() == '\n') {
					adapter.panel.transformName.setSelectedIndex(i);
				} else if (keyEvent.getKeyChar() == KeyEvent.VK_DELETE
						|| keyEvent.getKeyChar() == KeyEvent.VK_BACK_SPACE) {
					// no completion while deleting
				} else {
					((JTextField) adapter.panel.transformName.getEditor().getEditorComponent()).
						setText(model.getElementAt(i).toString());
					((JTextField) adapter.panel.transformName.getEditor().getEditorComponent()).
						setSelectionStart(current.length());
					((JTextField) adapter.panel.transformName.getEditor().getEditorComponent()).
						setSelectionEnd(model.getElementAt(i).toString().length());
				}
				// Stops at the first match, so item order decides which completion wins.
				break;
			}
		}
	} 
}
