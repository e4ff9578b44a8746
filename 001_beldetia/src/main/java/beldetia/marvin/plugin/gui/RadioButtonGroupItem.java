/*
 * Shows a label and a column of mutually exclusive radio buttons, one per choice, and reports the
 * value of the button that is checked. setChoices must run before the other methods, because it
 * creates the buttons and fills the second component slot; each button click notifies listeners.
 * save records the checked index and reload checks that button again.
 */
package beldetia.marvin.plugin.gui;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class RadioButtonGroupItem extends ParameterItem {
	
    public static final char DELIMITER = ',';
    
	JRadioButton[] radioButtons = null;
	ButtonGroup buttonGroup = new ButtonGroup();
	/**
	 * A GridLayout with zero rows and one column stacks the buttons vertically, however many there
	 * are.
	 */
	JPanel radioPanel = new JPanel(new GridLayout(0, 1));
	Choice[] choices = null;
    
	/**
	 * This index is restored by reload. It starts at 0, or at the last choice marked selected in
	 * setChoices, and save replaces it.
	 */
	int index = 0;
    
    RadioButtonGroupItem(String key, String title) {
        super(key);
        components = new Component[] {
            new JLabel(""),
            null
        };
    }
    
    void setChoices(Choice[] choices) {
        this.choices = choices;
		
        radioButtons = new JRadioButton[choices.length];
		for (int i = 0; i < choices.length; i++) {
		
            radioButtons[i] = new JRadioButton(choices[i].text);
            radioButtons[i].addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    notifyListeners();
                }
            });
            if (choices[i].selected) {
				radioButtons[i].setSelected(true);
                index = i; 
            }
            // Putting every button in one ButtonGroup lets Swing keep at most one of them checked.
            buttonGroup.add(radioButtons[i]);
            radioPanel.add(radioButtons[i]);
			
		}
        components[1] = radioPanel;
    }

    /**
     * Scans the buttons in order and returns -1 when none is checked.
     */
    public int getSelectedIndex() {
		for (int i = 0; i < radioButtons.length; i++) {
			if (radioButtons[i].isSelected()) {
				return i;
			}
		}
		return -1;
    }
    
    public String getValue() {
        int i = getSelectedIndex();
		return choices[ i ].value;
    }

    public void save() {
        index = getSelectedIndex();
    }
    
    public void reload() {
        radioButtons[index].setSelected(true);
    }
	
	public boolean isValueInRange(String range) {
		range = range + DELIMITER + range + DELIMITER;
		int k = range.indexOf(DELIMITER + getValue() + DELIMITER);
		return (k != -1);

	}
}
