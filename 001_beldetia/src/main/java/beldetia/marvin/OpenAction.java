/*
 * Swing action that opens the view pane's file dialog in "open" mode.
 */
package beldetia.marvin;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class OpenAction extends AbstractAction {
	private final View view;

	OpenAction(View view) {
		this.view = view;
	}
	public void actionPerformed(ActionEvent ev) {
		view.viewPane.showFileDialog("open", null);
	}
}
