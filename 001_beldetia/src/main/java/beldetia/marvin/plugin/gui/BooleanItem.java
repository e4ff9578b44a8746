/*
 * Wraps one checkbox as a parameter item. The checkbox holds the live value and selected holds the
 * last saved one, and save and reload copy between them. Each click notifies listeners so that
 * dependent items re-check their range.
 */
package beldetia.marvin.plugin.gui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

/**
 * A boolean item appearing in a parameter panel.
 *
 */
public class BooleanItem extends ParameterItem {
	JCheckBox checkbox = null;
    boolean selected = false; // stored state

    BooleanItem(String key, String label, boolean selected) {
		super(key);
        this.selected = selected;
		checkbox = new JCheckBox(label, selected);
		components = new Component[]{ checkbox };

		checkbox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				notifyListeners();
			}
		});
	}
	
	public String getValue() {
		return checkbox.isSelected() ? "true" : "false";
	}

	public void save() {
		selected = checkbox.isSelected();
	}

	public void reload() {
		checkbox.setSelected(selected);
	}

	/**
	 * Returns true if the checkbox is enabled.
	 *
	 */
	public boolean isEnabled() {
		// Reports the checkbox's own enabled state, not the base class's disabledBy link.
		return checkbox.isEnabled();
	}
}
