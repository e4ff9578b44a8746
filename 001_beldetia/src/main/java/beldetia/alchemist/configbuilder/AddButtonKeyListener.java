/*
 * Lets the Enter key act like the configuration builder's add button. It calls the first action
 * listener registered on buttAdd directly with a fresh action event.
 */
package beldetia.alchemist.configbuilder;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class AddButtonKeyListener extends KeyAdapter {
	private final ConfigBuilder configBuilder;

	AddButtonKeyListener(final ConfigBuilder configBuilder) {
		this.configBuilder = configBuilder;
	}

	@Override
	public void keyPressed(final KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_ENTER) {
			ActionListener[] myListener = configBuilder.buttAdd.getActionListeners();
			// Only the first registered listener is invoked, so buttAdd must have at least one.
			myListener[0].actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
		}
	}
}
