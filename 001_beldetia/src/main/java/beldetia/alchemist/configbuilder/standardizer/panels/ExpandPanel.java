/*
 * Builds a form that chooses between a default expand type labelled Stoichiometry and a custom one
 * whose expression is typed into a text field that starts as COEFF. Edits are reported as property
 * changes on the related ConfigItem. The two radio buttons share a ButtonGroup; both of their
 * listeners derive the type from optDefault and fire it under the ExpandType key. The text field's
 * document listener fires its text under the ExpandCustom key. activateWithItem loads the type and
 * text from an item back into the controls, and every component already exists because initialize
 * creates them all during construction.
 */
package beldetia.alchemist.configbuilder.standardizer.panels;

import beldetia.alchemist.configbuilder.ConfigItem;
import beldetia.alchemist.configbuilder.ConfigItemPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class ExpandPanel extends ConfigItemPanel {

	private static final long serialVersionUID = -3921463899024958864L;
	private JLabel lblTitle = null;
	private JPanel pnlContainer = null;
	private JRadioButton optDefault = null;
	private JPanel pnlCustom = null;
	private JRadioButton optCustom = null;
	private JTextField txtCustom = null;
	private ButtonGroup myGroup = null;

	public ExpandPanel(PropertyChangeListener listener) {
		super(listener);
		initialize();
	}

	/**
	 * This method initializes this
	 * 
	 * @return void
	 */
	private void initialize() {
        lblTitle = new JLabel();
        lblTitle.setBackground(new Color(255, 246, 158));
        lblTitle.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.black, 1),
                BorderFactory.createEmptyBorder(2, 2, 2, 2)));
        lblTitle.setAlignmentX(0.0F);
        lblTitle.setMaximumSize(new Dimension(Integer.MAX_VALUE, 21));
        lblTitle.setOpaque(true);
        lblTitle.setHorizontalAlignment(2);
        lblTitle.setHorizontalTextPosition(2);
        lblTitle.setText("Specify Expand Options");
        lblTitle.setFont(new Font("MS Sans Serif", Font.BOLD, 11));
        this.setLayout(new BorderLayout());
        this.setSize(606, 125);
		this.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		this.add(lblTitle, BorderLayout.NORTH);
		// getPnlContainer creates both radio buttons and the text field as a side effect, which
		// the grouping below depends on.
		this.add(getPnlContainer(), BorderLayout.CENTER);

		// Grouping has to follow the getPnlContainer call, because before it optDefault and
		// optCustom are still null; the group makes the two mutually exclusive.
		myGroup = new ButtonGroup();
		myGroup.add(optDefault);
		myGroup.add(optCustom);
	}

	/**
	 * This method initializes pnlContainer	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getPnlContainer() {
		if (pnlContainer == null) {
			pnlContainer = new JPanel();
			pnlContainer.setLayout(new BoxLayout(getPnlContainer(), BoxLayout.Y_AXIS));
			pnlContainer.add(getOptDefault(), null);
			pnlContainer.add(getPnlCustom(), null);
		}
		return pnlContainer;
	}

	/**
	 * This method initializes optDefault	
	 * 	
	 * @return javax.swing.JRadioButton	
	 */
	public JRadioButton getOptDefault() {
		if (optDefault == null) {
			optDefault = new JRadioButton();
			// Default is the initial choice, which matches txtCustom starting disabled.
			optDefault.setSelected(true);
			optDefault.setAlignmentX(0.0F);
			optDefault.setText("Stoichiometry");
			optDefault.addItemListener(new java.awt.event.ItemListener() { 
				public void itemStateChanged(java.awt.event.ItemEvent e) {    
					if (relatedItem != null) {
						// Both radio listeners compute the new value from optDefault alone, so
						// every event in a switch reports DefaultType while it is selected and
						// CustomType otherwise.
						firePropertyChange("StandardizerConfigBuilder_ExpandType", relatedItem.getProperty("StandardizerConfigBuilder_ExpandType"), optDefault.isSelected() ? "StandardizerConfigBuilder_ExpandDefaultType" : "StandardizerConfigBuilder_ExpandCustomType");
					}
				}
			});
		}
		return optDefault;
	}

	/**
	 * This method initializes pnlCustom	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getPnlCustom() {
		if (pnlCustom == null) {
			pnlCustom = new JPanel();
			pnlCustom.setLayout(new BoxLayout(getPnlCustom(), BoxLayout.X_AXIS));
			pnlCustom.add(getOptCustom(), null);
			pnlCustom.add(getTxtCustom(), null);
			pnlCustom.setAlignmentX(0.0F);
		}
		return pnlCustom;
	}

	/**
	 * This method initializes optCustom	
	 * 	
	 * @return javax.swing.JRadioButton	
	 */
	public JRadioButton getOptCustom() {
		if (optCustom == null) {
			optCustom = new JRadioButton();
			optCustom.setText("Custom");
			optCustom.addItemListener(new java.awt.event.ItemListener() { 
				public void itemStateChanged(java.awt.event.ItemEvent e) {    
					// Runs even with no related item, so the text field is enabled exactly while
					// Custom is selected, including when activateWithItem selects it.
					txtCustom.setEnabled(optCustom.isSelected());
					if (relatedItem != null) {
						firePropertyChange("StandardizerConfigBuilder_ExpandType", relatedItem.getProperty("StandardizerConfigBuilder_ExpandType"), optDefault.isSelected() ? "StandardizerConfigBuilder_ExpandDefaultType" : "StandardizerConfigBuilder_ExpandCustomType");
					}

				}
			});
		}
		return optCustom;
	}

	/**
	 * This method initializes txtCustom	
	 * 	
	 * @return javax.swing.JTextField	
	 */
	public JTextField getTxtCustom() {
		if (txtCustom == null) {
			txtCustom = new JTextField();
			txtCustom.setMaximumSize(new Dimension(Integer.MAX_VALUE, 20));
			// Disabled at start because Custom is not the initial selection.
			txtCustom.setEnabled(false);
			txtCustom.setText("COEFF");
			// Inserts, removals and attribute changes all go to handleChanges, so each edit fires
			// its own event and a setText that replaces content can fire more than one.
			txtCustom.getDocument().addDocumentListener(new DocumentListener() {
				private void handleChanges(DocumentEvent e) {
					if (relatedItem != null) {
						firePropertyChange("StandardizerConfigBuilder_ExpandCustom", relatedItem.getProperty("StandardizerConfigBuilder_ExpandCustom"), txtCustom.getText());
					}
					// Focus is requested after every change, whether it came from typing or from
					// setText in activateWithItem.
					txtCustom.requestFocus();
				}
				public void changedUpdate(DocumentEvent e) {
					handleChanges(e);
				}
				public void insertUpdate(DocumentEvent e) {
					handleChanges(e);
				}
				public void removeUpdate(DocumentEvent e) {
					handleChanges(e);
				}
			});
		}
		return txtCustom;
	}

	/* (non-Javadoc)
	 * @see beldetia.alchemist.configbuilder.ConfigItemPanel#activateWithItem(beldetia.alchemist.configbuilder.ConfigItem)
	 */
	public void activateWithItem(ConfigItem item) {
		super.activateWithItem(item);

		// ExpandType must be non-null; a value matching neither string leaves the current
		// selection in place, since setSelected(false) does not clear a button that belongs to a
		// ButtonGroup.
		optDefault.setSelected(item.getProperty("StandardizerConfigBuilder_ExpandType").equals("StandardizerConfigBuilder_ExpandDefaultType"));
		optCustom.setSelected(item.getProperty("StandardizerConfigBuilder_ExpandType").equals("StandardizerConfigBuilder_ExpandCustomType"));
		// toString is called on the stored value, so ExpandCustom must be non-null; replacing the
		// text triggers the document listener above.
		txtCustom.setText(item.getProperty("StandardizerConfigBuilder_ExpandCustom").toString());
	}

}
