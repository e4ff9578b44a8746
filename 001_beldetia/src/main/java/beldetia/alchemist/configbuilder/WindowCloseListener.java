/*
 * Routes the window's close button through the builder's EXIT_ACTION, so closing the window asks
 * for the same confirmation as the exit action.
 */
package beldetia.alchemist.configbuilder;

import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class WindowCloseListener extends WindowAdapter {
	private final ConfigBuilder configBuilder;

	WindowCloseListener(final ConfigBuilder configBuilder) {
		this.configBuilder = configBuilder;
	}

	public void windowClosing(final WindowEvent e) {
		configBuilder.EXIT_ACTION.actionPerformed(new ActionEvent(this, 1, "CLOSE"));
	}
}
