/*
 * Provides a button-only parameter item that opens a license dialog loaded at run time through
 * MarvinModule, passing the group name and the parent component through string-named callbacks. It
 * carries no value, so getValue is empty and save and reload do nothing.
 */
package beldetia.marvin.plugin.gui;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

/**
 * A license button item appearing in a parameter panel.
 *
 */
public class LicenseToolItem extends ParameterItem {

	public static final String LICENSE_FIELD_KEY = "LICENSE";


	LicenseToolItem(String label, String group, final Component parent) {
		super(LICENSE_FIELD_KEY);
		JButton button = new JButton(label);
		// hourglass dialog callback
		final CallbackIface hourglass = (parent instanceof CallbackIface) ? (CallbackIface)parent : null;
		button.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent evt) {
				// The dialog is loaded anew on every click; a parent that implements CallbackIface
				// is passed in as the hourglass callback, otherwise null.
				CallbackIface dialog = (CallbackIface)MarvinModule.load(
						"common.swing.LicenseHandlerDialog", hourglass);
				dialog.callback("showLicensePanel", group);
				dialog.callback("show", parent);
			}
		});
		components = new Component[] { button };
	}

	public String getValue() {
		return "";
	}

	public void save() {
	}
	
	public void reload() {
	}
}
