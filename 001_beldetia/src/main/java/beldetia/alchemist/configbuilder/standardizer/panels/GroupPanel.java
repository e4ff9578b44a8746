/*
 * Builds a vertical form of three mutually exclusive radio buttons, Contract, Expand and Ungroup,
 * under a yellow heading, and keeps them in step with a ConfigItem's GroupType property. The three
 * buttons run the same listener body. It works out the selected mode from the buttons themselves
 * and fires it as a property change once relatedItem is set, using the item's stored value as the
 * old value. activateWithItem loads the stored mode back into the buttons.
 */
package beldetia.alchemist.configbuilder.standardizer.panels;

import beldetia.alchemist.configbuilder.ConfigItem;
import beldetia.alchemist.configbuilder.ConfigItemPanel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

public class GroupPanel extends ConfigItemPanel {

	private static final long serialVersionUID = -4844980239909040086L;
	private JRadioButton optContract = null;
	private JRadioButton optExpand = null;
	/**
	 * Created with the field, but the buttons are only added in the constructor once initialize
	 * has built them.
	 */
	private ButtonGroup myGroup = new ButtonGroup();
	private JLabel jLabel = null;
	private JRadioButton optUngroup = null;

	public GroupPanel(PropertyChangeListener listener) {
		super(listener);
		initialize();

		// Must follow initialize: until then the button fields are null, and ButtonGroup.add
		// ignores a null button.
		myGroup.add(optContract);
		myGroup.add(optExpand);
		myGroup.add(optUngroup);
	}

	/**
	 * This method initializes this
	 * 
	 * @return void
	 */
	private void initialize() {
        jLabel = new JLabel();
        jLabel.setBackground(new Color(255, 246, 158));
        jLabel.setOpaque(true);
        jLabel.setText("Specify group mode");
        jLabel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 21));
        jLabel.setHorizontalTextPosition(2);
        jLabel.setHorizontalAlignment(2);
        jLabel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.black, 1),
                BorderFactory.createEmptyBorder(2, 2, 2, 2)));
        jLabel.setFont(new Font("MS Sans Serif", Font.BOLD, 11));
        jLabel.setAlignmentX(0.0F);
        this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        this.setSize(641, 138);
		this.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		// Heading and buttons stack top to bottom in the Y_AXIS BoxLayout set above, in the order
		// added here.
		this.add(jLabel, null);
		this.add(getOptContract(), null);
		this.add(getOptExpand(), null);
		this.add(getOptUngroup(), null);
	}

	/**
	 * This method initializes optContract	
	 * 	
	 * @return javax.swing.JRadioButton	
	 */
	public JRadioButton getOptContract() {
		if (optContract == null) {
			optContract = new JRadioButton();
			optContract.setAlignmentX(0.0F);
			optContract.setText("Contract");
			// Contract is the initial mode, matching the fallback value in the listeners.
			optContract.setSelected(true);
			optContract.addItemListener(new java.awt.event.ItemListener() { 
				public void itemStateChanged(java.awt.event.ItemEvent e) {    
					if (relatedItem != null) {
						// Starts as Contract and is replaced by Expand, then by Ungroup; e.g. with
						// Ungroup selected the first test fails and the second yields Ungroup,
						// while a moment with no button selected yields Contract.
						String newValue = "Contract";
						if (optExpand.isSelected()) {
							newValue = "Expand";
						} else if (optUngroup.isSelected()) {
							newValue = "Ungroup";
						}
						// If the item already holds newValue, the equal old and new values make
						// firePropertyChange skip the event.
						firePropertyChange("StandardizerConfigBuilder_GroupType", relatedItem.getProperty("StandardizerConfigBuilder_GroupType"), newValue);
					}
				}
			});
		}
		return optContract;
	}

	/**
	 * This method initializes optExpand	
	 * 	
	 * @return javax.swing.JRadioButton	
	 */
	public JRadioButton getOptExpand() {
		if (optExpand == null) {
			optExpand = new JRadioButton();
			optExpand.setAlignmentX(0.0F);
			optExpand.setText("Expand");
			optExpand.addItemListener(new java.awt.event.ItemListener() { 
				public void itemStateChanged(java.awt.event.ItemEvent e) {    
					if (relatedItem != null) {
						// Same derivation as in getOptContract, so whichever button raises the
						// event, the reported mode depends only on the current selection.
						String newValue = "Contract";
						if (optExpand.isSelected()) {
							newValue = "Expand";
						} else if (optUngroup.isSelected()) {
							newValue = "Ungroup";
						}
						firePropertyChange("StandardizerConfigBuilder_GroupType", relatedItem.getProperty("StandardizerConfigBuilder_GroupType"), newValue);
					}
				}
			});
		}
		return optExpand;
	}

	/**
	 * This method initializes optUngroup	
	 * 	
	 * @return javax.swing.JRadioButton	
	 */
	public JRadioButton getOptUngroup() {
		if (optUngroup == null) {
			optUngroup = new JRadioButton();
			optUngroup.setText("Ungroup");
			optUngroup.addItemListener(new java.awt.event.ItemListener() { 
				public void itemStateChanged(java.awt.event.ItemEvent e) {    
					if (relatedItem != null) {
						String newValue = "Contract";
						if (optExpand.isSelected()) {
							newValue = "Expand";
						} else if (optUngroup.isSelected()) {
							newValue = "Ungroup";
						}
						firePropertyChange("StandardizerConfigBuilder_GroupType", relatedItem.getProperty("StandardizerConfigBuilder_GroupType"), newValue);
					}
				}
			});
		}
		return optUngroup;
	}

	/* (non-Javadoc)
	 * @see beldetia.alchemist.configbuilder.ConfigItemPanel#activateWithItem(beldetia.alchemist.configbuilder.ConfigItem)
	 */
	public void activateWithItem(ConfigItem item) {
		super.activateWithItem(item);

		// Only exact, case-sensitive matches are handled; any other string leaves the buttons
		// unchanged, and a null property throws NullPointerException.
		if (item.getProperty("StandardizerConfigBuilder_GroupType").equals("Contract")) {
			// Selecting one button clears the other two through the ButtonGroup, which raises
			// their item events as well.
			optContract.setSelected(true);
		} else if (item.getProperty("StandardizerConfigBuilder_GroupType").equals("Expand")) {
			optExpand.setSelected(true);
		} else if (item.getProperty("StandardizerConfigBuilder_GroupType").equals("Ungroup")) {
			optUngroup.setSelected(true);
		}
	}

}
