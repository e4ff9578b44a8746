package beldetia.marvin.plugin.gui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;

/**
 * A single selection item appearing in a parameter panel: a label and a combo box.
 *
 */
public class SingleSelectionItem extends ParameterItem {

	public static final char DELIMITER = ',';

	JComboBox combo = null;

	Choice[] choices = null;

	int index = 0; // stored selection

	SingleSelectionItem(String key, String label) {
		super(key);
		components = new Component[] { new JLabel(label), null };
	}

	void setChoices(Choice[] choices) {
		this.choices = choices;
		String[] items = new String[choices.length];
		for (int i = 0; i < choices.length; i++) {
			items[i] = choices[i].text;
			if (choices[i].selected) {
				index = i;
			}
		}
		combo = new JComboBox(items);
		combo.setSelectedIndex(index);
		combo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				notifyListeners();
			}
		});
		components[1] = combo;
	}

	public String getValue() {
		return choices[combo.getSelectedIndex()].value;
	}

	public void save() {
		index = combo.getSelectedIndex();
	}

	public void reload() {
		combo.setSelectedIndex(index);
	}

	/**
	 * Returns true if the selected value is in the given comma separated range.
	 */
	public boolean isValueInRange(String range) {
		range = DELIMITER + range + DELIMITER;
		return range.indexOf(DELIMITER + getValue() + DELIMITER) != -1;
	}
}
