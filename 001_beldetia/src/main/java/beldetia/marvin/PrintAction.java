/*
 * Swing action that passes its event on to the view's print method.
 */
package beldetia.marvin;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class PrintAction extends AbstractAction {
	private final View view;

	PrintAction (View view) {
		this.view = view;
	}
	public void actionPerformed(ActionEvent ev) {
		view.print();
	}
}
