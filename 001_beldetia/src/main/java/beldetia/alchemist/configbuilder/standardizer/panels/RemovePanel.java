/*
 * Builds a Swing form for choosing how the standardizer removes fragments. A combo box offers five
 * methods, and two radio buttons choose whether fragment size is measured by atom count or by
 * molecule mass. The constructor lays out the title and the controls through lazy getters, and
 * lblFragment must be created before the combo box because the combo box listener writes to it.
 * User choices go out as property changes on the StandardizerConfigBuilder_RemoveMethod and
 * StandardizerConfigBuilder_RemoveMeasure keys, while activateWithItem pushes a ConfigItem's
 * stored values back into the controls.
 */
package beldetia.alchemist.configbuilder.standardizer.panels;

import beldetia.alchemist.configbuilder.ConfigItem;
import beldetia.alchemist.configbuilder.ConfigItemPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ItemEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;

/** 
 * Defines a panel for the standardizer step: fragment removal.
 */
public class RemovePanel extends ConfigItemPanel {

	/** Constant serial version UID.*/
	private static final long serialVersionUID = -4269627926753685058L;
	
	/** Combo box control to select fragment handling. */
	private JComboBox cmbFragment = null;
	
	/**
	 * Row holding the combo box and the label that describes the chosen method; built once in
	 * getPnlFragment.
	 */
	private JPanel pnlFragment = null;
	
	/** Radio button for the specification of number of atoms. */
	private JRadioButton optAtomCount = null;
	
	/** Radio button for the specification of molecule mass. */
	private JRadioButton optMolMass = null;
	
	/** Label of combo box to select fragment handling. */
	private JLabel lblFragment = null;
	
	/**
	 * Makes the two measure radio buttons mutually exclusive.
	 */
	private ButtonGroup myGroup = null;
	
	/**
	 * Vertical container with the fragment row above the two radio buttons.
	 */
	private JPanel pnlConfig = null;
	
	/** Title of the panel. */
	private JLabel lblTitle = null;
	
	/**
	 * Standard constructor.
	 * @param listener Event adapter.
	 */
	public RemovePanel(final PropertyChangeListener listener) {
		super(listener);
		
		// Must run in the constructor so the controls exist before activateWithItem, which reads
		// cmbFragment, optAtomCount and optMolMass directly instead of through the getters.
		initialize();
	}
	
	/**
     * This method initializes the panel.
     */
    private void initialize() {
    	setLayout(new BorderLayout());
    	
		this.setSize(407, 200);
		this.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		
		// Building pnlConfig here creates optAtomCount and optMolMass, so both fields are non-null
		// when they are added to the group below.
		add(getPnlConfig(), BorderLayout.CENTER);
		add(getLblTitle(), BorderLayout.NORTH);
				
		myGroup = new ButtonGroup();
		myGroup.add(optAtomCount);
		myGroup.add(optMolMass);
    }

    /**
     * This method initializes cmbFragment.
     * 
     * @return Reference to the cmbFragment.
     */
    public JComboBox getCmbFragment() {
    	if (cmbFragment == null) {
    		cmbFragment = new JComboBox();
    		cmbFragment.setMaximumSize(new Dimension(200, 19));
    		// Runs for both the deselect event and the select event of each change. The label
    		// follows the index each time, but a property change is sent only for the SELECTED
    		// event and only while relatedItem is set. The old value comes from the related item
    		// and the new value from the index; for example, index 2 gives keepSmallest.
    		cmbFragment.addItemListener(new java.awt.event.ItemListener() { 
    			public void itemStateChanged(java.awt.event.ItemEvent e) { 
    				String newValue;
    				switch (cmbFragment.getSelectedIndex()) {
					case 0:
						lblFragment.setText("Keep the largest fragment, remove all other.");
						newValue = "keepLargest";
						break;
					case 1:
						lblFragment.setText("Remove the smallest fragment if there are more than one fragments.");						
						newValue = "removeSmallest";
						break;
					case 2:
						lblFragment.setText("Keep the smallest fragment, remove all other.");
						newValue = "keepSmallest";
						break;
					case 3:
						lblFragment.setText("Remove the largest fragment if there are more than one fragments.");
						newValue = "removeLargest";
						break;
					case 4:
						lblFragment.setText("Keep the root structure (remove R-group definitions)");
						newValue = "rgroups";
						break;
					// With no selection (index -1), the new value is empty and the label keeps its
					// text.
					default:
						newValue = "";
					}					
					if (e.getStateChange() == ItemEvent.SELECTED && relatedItem != null) {						
						firePropertyChange("StandardizerConfigBuilder_RemoveMethod",
								relatedItem.getProperty("StandardizerConfigBuilder_RemoveMethod"), newValue);
					}
    			} 
			});
    	   	// Adding the first item to the empty combo box selects it, which triggers the listener
    	   	// above, so lblFragment must already exist at this point. The item order must match
    	   	// the switch cases and the index mapping in activateWithItem.
    	   	cmbFragment.addItem(new String("Keep Largest"));
    	   	cmbFragment.addItem(new String("Remove Smallest"));
    	   	cmbFragment.addItem(new String("Keep Smallest"));
    	   	cmbFragment.addItem(new String("Remove Largest"));
    	   	cmbFragment.addItem(new String("Remove R-group"));
    	}
    	
    	return this.cmbFragment;
    }
    
    /**
     * This method initializes lblTitle.
     * @return Reference to the lblTitle.
     */
    private JLabel getLblTitle() {
    	if (lblTitle == null) {
			lblTitle = new JLabel();
			
			lblTitle.setBackground(new Color(255, 246, 158));
			lblTitle.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.black, 1), 
					BorderFactory.createEmptyBorder(2, 2, 2, 2)));
			lblTitle.setAlignmentX((float) 0);
			lblTitle.setMaximumSize(new Dimension(Integer.MAX_VALUE, 21));
			lblTitle.setOpaque(true);
			lblTitle.setHorizontalAlignment(SwingConstants.LEFT);
			lblTitle.setHorizontalTextPosition(SwingConstants.LEFT);
			lblTitle.setFont(new Font("MS Sans Serif", Font.BOLD, 11));
			lblTitle.setText("Specify Fragment Removal Options");			
		}
		return lblTitle;
	}
    
    /**
     * This method initializes pnlFragment.
     * 
     * @return Reference to the pnlFragment.
     */
    private JPanel getPnlFragment() {
    	if (pnlFragment == null) {
    		// Created before getCmbFragment is called below, because the combo box listener writes
    		// to this label. The initial text matches index 0, keepLargest.
    		lblFragment = new JLabel();
    		
    		lblFragment.setText("Keep the largest fragment, remove all other.");
    		lblFragment.setOpaque(true);
    		lblFragment.setBorder(BorderFactory.createEmptyBorder(2, 10, 2, 2));
    		lblFragment.setMaximumSize(new Dimension(Integer.MAX_VALUE, 21));
    	
    		pnlFragment = new JPanel();
    		// pnlFragment is already assigned, so this nested getPnlFragment call returns it
    		// instead of recursing; BoxLayout needs the container it lays out.
    		pnlFragment.setLayout(new BoxLayout(getPnlFragment(), BoxLayout.X_AXIS));
    		pnlFragment.add(getCmbFragment(), null);
    		pnlFragment.add(lblFragment, null);
    		pnlFragment.setAlignmentX((float) 0);
    	}
    	
    	return pnlFragment;
    }
    
    /**
     * This method initializes optAtomCount.
     * 
     * @return Reference to the optAtomCount.
     */
    public JRadioButton getOptAtomCount() {
    	if (optAtomCount == null) {
    		optAtomCount = new JRadioButton();
    		
    		// Selected by default, matching the atomCount value.
    		optAtomCount.setSelected(true);
    		optAtomCount.setText("Depends on the number of atoms");
    		optAtomCount.setAlignmentX((float) 0);
    		// Fires on every select and deselect. The new value is derived from optAtomCount's
    		// state rather than from the event, so either button's listener reports the current
    		// choice, atomCount or molMass. Nothing is sent while relatedItem is null.
    		optAtomCount.addItemListener(new java.awt.event.ItemListener() { 
    			public void itemStateChanged(java.awt.event.ItemEvent e) { 
    				if (relatedItem != null) {
						firePropertyChange("StandardizerConfigBuilder_RemoveMeasure", relatedItem.getProperty(
								"StandardizerConfigBuilder_RemoveMeasure"), optAtomCount.isSelected() ? "atomCount" : "molMass");
					}
    			} 
			});
		}
    	
    	return optAtomCount;
    }
    
    /**
     * This method initializes optMolMass.
     * 
     * @return Reference to the optMolMass.
     */
    public JRadioButton getOptMolMass() {
    	if (optMolMass == null) {
    		optMolMass = new JRadioButton();
    		optMolMass.setText("Depends on the molecule mass");
    		optMolMass.setAlignmentX((float) 0);
    		optMolMass.addItemListener(new java.awt.event.ItemListener() { 
    			public void itemStateChanged(java.awt.event.ItemEvent e) { 
    				if (relatedItem != null) {
						firePropertyChange("StandardizerConfigBuilder_RemoveMeasure", relatedItem.getProperty(
								"StandardizerConfigBuilder_RemoveMeasure"), optAtomCount.isSelected() ? "atomCount" : "molMass");
					}
    			} 
			});
    	}
    	
    	return optMolMass;
    }
    
    /**
	 * This method initializes pnlConfig.
	 * @return Reference to the pnlConfig.
	 */
	private JPanel getPnlConfig() {
		if (pnlConfig == null) {
			pnlConfig = new JPanel();
			
			// The field is set just above, so the nested getter returns it.
			pnlConfig.setLayout(new BoxLayout(getPnlConfig(), BoxLayout.Y_AXIS));
			pnlConfig.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
			pnlConfig.add(getPnlFragment(), null);
			pnlConfig.add(getOptAtomCount(), null);
			pnlConfig.add(getOptMolMass(), null);
		}
		
		return pnlConfig;
	}
	
	/**
	 * Activate panel with setting related item.
	 * @param item Item 
	 */
	public void activateWithItem(final ConfigItem item) {
		// Runs the superclass step before any control changes; each change below triggers the item
		// listeners defined in the getters.
		super.activateWithItem(item);
				
		// Maps each stored method name to its combo index, in the same order as the items. An
		// unknown value leaves the current selection unchanged.
		if (item.getProperty("StandardizerConfigBuilder_RemoveMethod").equals("keepLargest")) {
			cmbFragment.setSelectedIndex(0);
		} else if (item.getProperty("StandardizerConfigBuilder_RemoveMethod").equals("removeSmallest")) {
			cmbFragment.setSelectedIndex(1);
		} else if (item.getProperty("StandardizerConfigBuilder_RemoveMethod").equals("keepSmallest")) {
			cmbFragment.setSelectedIndex(2);
		} else if (item.getProperty("StandardizerConfigBuilder_RemoveMethod").equals("removeLargest")) {
			cmbFragment.setSelectedIndex(3);
		} else if (item.getProperty("StandardizerConfigBuilder_RemoveMethod").equals("rgroups")) {
			cmbFragment.setSelectedIndex(4);
		}
		
		// A ButtonGroup ignores setSelected(false), so only the button whose value matches takes
		// effect. If the stored measure is neither atomCount nor molMass, the previous choice
		// stays.
		optAtomCount.setSelected(item.getProperty("StandardizerConfigBuilder_RemoveMeasure").
				equals("atomCount"));
		optMolMass.setSelected(item.getProperty("StandardizerConfigBuilder_RemoveMeasure").equals("molMass"));
	}
}
