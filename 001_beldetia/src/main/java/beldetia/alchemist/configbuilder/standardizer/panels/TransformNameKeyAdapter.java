/*
 * Hooks key typing in the transform name editor to deferred name completion.
 */
package beldetia.alchemist.configbuilder.standardizer.panels;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.SwingUtilities;

/**
 * Completion for Name within Transformations
 */
class TransformNameKeyAdapter extends KeyAdapter {

	/**
	 * Read by TransformNameCompletion to reach the combo box.
	 */
	final TransformPanel panel; 
	
	TransformNameKeyAdapter(TransformPanel panel) { 
		this.panel = panel;
	}

	public void keyTyped(KeyEvent e) {
		super.keyTyped(e);
		// Deferred with invokeLater so that completion reads the editor text after the typed key
		// has been processed.
		SwingUtilities.invokeLater(new TransformNameCompletion(this, e));
	}
}
