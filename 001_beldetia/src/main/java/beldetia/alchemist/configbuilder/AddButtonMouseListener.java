/*
 * Lets a double click act like the configuration builder's add button, but only while buttAdd is
 * enabled. It calls the first listener registered on that button directly.
 */
package beldetia.alchemist.configbuilder;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class AddButtonMouseListener extends MouseAdapter {
	private final ConfigBuilder configBuilder;

	AddButtonMouseListener(final ConfigBuilder configBuilder) {
		this.configBuilder = configBuilder;
	}

	@Override
	public void mouseClicked(final MouseEvent e) {
		if (e.getClickCount() == 2 && configBuilder.buttAdd.isEnabled()) {
			ActionListener[] myListener = configBuilder.buttAdd.getActionListeners();
			myListener[0].actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
		}
	}
}
