package beldetia.marvin.plugin.gui;

import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.LicenseFieldHandler;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.plugin.PluginFactory;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPasswordField;

/**
 * A license item appearing in a parameter panel, encapsulating
 * a license key textfield and an enabled/disabled state.
 *
 */
public class LicenseItem 
		extends TextItem 
		implements LicenseFieldHandler {

	public static final String LICENSE_FIELD_KEY = "LICENSE";
	// corresponding plugin record passed via setPluginRecord()
	private PluginFactory.PluginRecord record = null;

	LicenseItem(String label) {
		super(LICENSE_FIELD_KEY, label, null);
	}

	protected void setTextField(String text) {
		textfield = new JPasswordField(text, 8);

		textfield.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				save();
				notifyListeners();
			}
		});
	}

	/**
	 * Sets the PluginRecord associated with this item.
	 */
	public void setPluginRecord(PluginFactory.PluginRecord record) {
		this.record = record;
	}
	
	/**
	 * Method required by the LicenseFieldHandler interface, returns
	 * the entered license key.
	 */
	public String getLicense() {
		return getValue();
	}

	/**
	 * Method required by the LicenseFieldHandler interface, sets and stores
	 * the license key.
	 */
	public void setLicense(String license) {
		textfield.setText(license);
		save();
	}
	
	/**
	 * Method required by the LicenseFieldHandler interface, sets the
	 * license key text field to enabled/disabled.
	 */
	public void setLicenseEnabled(boolean enabled) {
		setEnabled(enabled);
	}

	public String verify() {
		String license = textfield.getText();
		if (isEnabled() && license != null && license.length() > 0 && record != null) {
			try {
				CalculatorPlugin plugin = record.getPlugin();
				if (plugin.isLicenseKeySet()) {
					// restore the stored value and disable the textfield
					reload();
					setLicenseEnabled(false);

					// a license key has already been set
					return null;
				}
				else {
					if (!plugin.setLicense(license)) {
						return "Invalid license key.";
					}

					// disable textfield after successful validation
					setLicenseEnabled(false);
					save();
					return null;
				}
			}
			catch (PluginException e) {
				return "Could not load plugin for license key setting: " + e.getMessage();
			}
		}
		else {
			return null;
		}
	}
}
