/*
 * Swing action that shows the table options dialog held by the view.
 */
package beldetia.marvin;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class TableOptionsAction extends AbstractAction {
	private final View view;

	TableOptionsAction(View view) {
		this.view = view;
	}
	public void actionPerformed(ActionEvent ev) {
		view.tableOptions.showDialog();
	}
}
