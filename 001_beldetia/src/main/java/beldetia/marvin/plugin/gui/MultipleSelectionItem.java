package beldetia.marvin.plugin.gui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;

/**
 * A multiple selection item appearing in a parameter panel,
 * encapsulating a CheckList component.
 *
 */
public class MultipleSelectionItem extends ParameterItem {

	//------------------------------------------------------------------------
	// Static Members
	//------------------------------------------------------------------------

	public static final char DELIMITER = ',';

	//------------------------------------------------------------------------
	// Members
	//------------------------------------------------------------------------

	String label = null;
	CheckList checklist = null;
	Choice[] choices = null;
	int[] indices = null;

	boolean verifySelection = true; // verify non-empty selection

	//------------------------------------------------------------------------
	// Public Methods
	//------------------------------------------------------------------------

	MultipleSelectionItem(String key, String label) {
		super(key);
		this.label = label;
		components = new Component[] { new JLabel(label), null };
	}

	/**
	 * Verification can be turned off.
	 */
	void setVerifySelection(boolean verifySelection) {
		this.verifySelection = verifySelection;
	}

	void setChoices(Choice[] choices) {
		this.choices = choices;
		String[] items = new String[choices.length];
		int selcount = 0; // count of selected items
		for (int i = 0; i < choices.length; i++) {
			items[i] = choices[i].text;
			if (choices[i].selected) {
				selcount++;
			}
		}
		indices = new int[selcount];
		for (int i = 0, k = 0; i < choices.length; i++) {
			if (choices[i].selected) {
				indices[k++] = i; // selected item index
			}
		}
		checklist = new CheckList(items);
		checklist.setSelectedIndices(indices);
		components[1] = checklist; // replace dummy null component

		checklist.addSelectionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				notifyListeners();
			}
		});
	}

	/**
	 * Returns a string in the following format:
	 * <p><code>
	 * [delimiter] value1 [delimiter] value2 [delimiter] ...
	 * </code></p>
	 */
	public String getValue() {
		int[] inds = checklist.getSelectedIndices();
		String value = "" + DELIMITER;
		for (int i = 0; i < inds.length; i++) {
			value += choices[inds[i]].value  + DELIMITER;
		}
		return value;
	}

	public void save() {
		indices = checklist.getSelectedIndices();
	}

	public void reload() {
		checklist.setSelectedIndices(indices);
	}

	public String verify() {
		if (verifySelection && checklist.getSelectedIndices().length == 0) {
			return label + ": no selection";
		}
		else {
			return null;
		}
	}

	/**
	 * Returns true if any of the selected values are included in the
	 * given comma separated range.
	 *
	 */
	public boolean isValueInRange(String range) {
		char delim = DELIMITER;
		range = delim + range + delim;

		int[] inds = checklist.getSelectedIndices();
		for (int i = 0; i < inds.length; i++) {
			int k = range.indexOf(delim + choices[inds[i]].value + delim);
			if (k != -1) {
				return true;
			}
		}
		return false;
	}
}
