/*
 * Swing action that closes the view by calling its windowClosing handler with a null event.
 */
package beldetia.marvin;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class CloseAction extends AbstractAction {
	private final View view;

	CloseAction (View view) {
		this.view = view;
	}
	public void actionPerformed(ActionEvent ev) {
		view.windowClosing(null);
	}
}
