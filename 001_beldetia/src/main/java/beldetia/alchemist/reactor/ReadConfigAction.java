/*
 * Swing action that reads a configuration from the file named in the panel's
 * product-standardization field, skipping the read when that field is empty, and then changes the
 * panel's card in either case.
 */
package beldetia.alchemist.reactor;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;

class ReadConfigAction extends AbstractAction {

	private static final long serialVersionUID = -1435469133662579719L;

	private final ReactorOptionsPanel panel;

	ReadConfigAction(ReactorOptionsPanel panel) {
		super();
		this.panel = panel;
	}

	public void actionPerformed(ActionEvent e) {
		if (!panel.productStandardizationPath.getText().equalsIgnoreCase("")) {
			panel.configBuilder.readConfiguration(new File(
					panel.productStandardizationPath.getText()));
		}

		panel.changeCard();
	}
}
