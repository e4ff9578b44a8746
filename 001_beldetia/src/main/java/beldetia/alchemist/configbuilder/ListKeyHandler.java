/*
 * Lets the Delete key act like the builder's remove button. It calls the first listener registered
 * on buttRemove directly.
 */
package beldetia.alchemist.configbuilder;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class ListKeyHandler extends KeyAdapter {
	private final ConfigBuilder configBuilder;

	ListKeyHandler(final ConfigBuilder configBuilder) {
		this.configBuilder = configBuilder;
	}

	@Override
	public void keyPressed(final KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_DELETE) {
			ActionListener[] myListener = configBuilder.buttRemove.getActionListeners();
			myListener[0].actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
		}
	}
}
