package beldetia.marvin.plugin.gui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * A text item appearing in a parameter panel: a label and a text field.
 *
 */
public class TextItem extends ParameterItem {

	String label = null;

	JTextField textfield = null;

	String text = null; // stored value

	TextItem(String key, String label, String value) {
		super(key);
		this.label = label;
		this.text = value;
		setTextField(value);
		components = new Component[]{ new JLabel(label), textfield };
	}

	/**
	 * Creates the text field showing the given text.
	 */
	protected void setTextField(String text) {
		textfield = new JTextField(text, 8);
		textfield.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				notifyListeners();
			}
		});
	}

	public String getValue() {
		return textfield.getText();
	}

	public void save() {
		text = textfield.getText();
	}

	public void reload() {
		textfield.setText(text);
	}
}
