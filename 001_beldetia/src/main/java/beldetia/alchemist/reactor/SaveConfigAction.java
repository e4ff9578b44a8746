/*
 * Swing action that saves the configuration to the path in the product-standardization field, or
 * through the builder's no-argument save when the field is empty. Only when the builder then
 * reports a non-empty output does it change the card and clear the builder.
 */
package beldetia.alchemist.reactor;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class SaveConfigAction extends AbstractAction {

	private static final long serialVersionUID = 799930863190337941L;
	
	private final ReactorOptionsPanel panel;

	SaveConfigAction(ReactorOptionsPanel panel) {
		this.panel = panel;
	}

	public void actionPerformed(ActionEvent e) {
		if (!panel.productStandardizationPath.getText().equalsIgnoreCase("")) {
			panel.configBuilder.saveConfiguration(panel.productStandardizationPath.getText());
		} else {
			panel.configBuilder.saveConfiguration();
		}
		if (!panel.configBuilder.getOutput().equalsIgnoreCase("")) {
			panel.changeCard();

			panel.configBuilder.clearConfiguration();
			// Puts the builder's output, read after clearing, into the field and enables the
			// panel's clear control.
			panel.productStandardizationPath.setText(panel.configBuilder.getOutput());
			panel.clearProductStandardization.setEnabled(true);
		}
	}
}
