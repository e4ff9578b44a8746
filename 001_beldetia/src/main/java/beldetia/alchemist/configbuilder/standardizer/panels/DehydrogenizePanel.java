/*
 * Builds a Swing form of six checkboxes that edits hydrogen-removal flags on a ConfigItem, laid
 * out as three two-box columns under a yellow heading. Each checkbox's item listener reports the
 * box's new state as a Boolean property change under a fixed key. It uses the related item's
 * stored value as the old value, and does this only while relatedItem is set. activateWithItem
 * goes the other way, copying the six Boolean properties from an item into the boxes. The lazy
 * getters build components on first call, and the constructor's initialize call creates all of
 * them, so activateWithItem can read the fields directly.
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
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class DehydrogenizePanel extends ConfigItemPanel {

	private static final long serialVersionUID = 6903240215379520409L;
	/**
	 * Row panel that holds the three checkbox columns side by side; getJPanel builds it once.
	 */
	private JPanel pnlHolder = null;
	private JPanel pnlLeft = null;
	private JPanel pnlRight = null;
	private JCheckBox chkLonely = null;
	private JCheckBox chkIsotope = null;
	private JCheckBox chkCharged = null;
	private JCheckBox chkRadical = null;
	private JCheckBox chkMapped = null;
	private JCheckBox chkWedged = null;
	private JLabel jLabel = null;
	private JPanel pnlCenter = null;

	/**
	 * The listener goes to the ConfigItemPanel constructor; initialize must run afterwards so
	 * every component field is non-null before activateWithItem reads them.
	 */
	public DehydrogenizePanel(PropertyChangeListener listener) {
		super(listener);
		initialize();
	}

	/**
	 * This method initializes this
	 * 
	 * @return void
	 */
	private void initialize() {
        // Heading strip: a maximum height of 21 lets it stretch only in width, and setOpaque(true)
        // is needed for a JLabel to paint its pale yellow background at all.
        jLabel = new JLabel();
        jLabel.setBackground(new Color(255, 246, 158));
        jLabel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 21));
        jLabel.setOpaque(true);
        jLabel.setText("Specify which hydrogen atoms should be removed.");
        jLabel.setFont(new Font("MS Sans Serif", Font.BOLD, 11));
        jLabel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.black, 1),
                BorderFactory.createEmptyBorder(2, 2, 2, 2)));
        // BorderLayout puts the heading in NORTH and gives the checkbox row in CENTER all
        // remaining space.
        this.setLayout(new BorderLayout());
        this.setSize(300, 200);
		this.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 5));
		// This first getJPanel call builds the whole checkbox tree, creating every checkbox
		// through its getter.
		this.add(getJPanel(), BorderLayout.CENTER);
		this.add(jLabel, BorderLayout.NORTH);
	}

	/**
	 * This method initializes jPanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getJPanel() {
		// Lazy creation: the first call builds and fills the panel, and later calls return the
		// same instance.
		if (pnlHolder == null) {
			pnlHolder = new JPanel();
			// The nested getJPanel call returns the field assigned just above, because it is no
			// longer null, so BoxLayout is given the panel it will manage.
			pnlHolder.setLayout(new BoxLayout(getJPanel(), BoxLayout.X_AXIS));
			// Columns run left to right as lonely/isotopic, charged/radical, mapped/wedged.
			pnlHolder.add(getPnlLeft(), null);
			pnlHolder.add(getPnlCenter(), null);
			pnlHolder.add(getPnlRight(), null);
		}
		return pnlHolder;
	}

	/**
	 * This method initializes pnlLeft	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getPnlLeft() {
		if (pnlLeft == null) {
			pnlLeft = new JPanel();
			// As in getJPanel, the inner getter call returns the new field; Y_AXIS stacks the
			// column's two checkboxes vertically.
			pnlLeft.setLayout(new BoxLayout(getPnlLeft(), BoxLayout.Y_AXIS));
			pnlLeft.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
			pnlLeft.add(getChkLonely(), null);
			pnlLeft.add(getChkIsotope(), null);
			// A Y alignment of 0.0 top-aligns this column inside the X_AXIS row, so columns start
			// level even if their heights differ.
			pnlLeft.setAlignmentY(0.0F);
			pnlLeft.setAlignmentX(0.5F);
		}
		return pnlLeft;
	}

	/**
	 * This method initializes pnlRight	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getPnlRight() {
		if (pnlRight == null) {
			pnlRight = new JPanel();
			pnlRight.setLayout(new BoxLayout(getPnlRight(), BoxLayout.Y_AXIS));
			pnlRight.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
			pnlRight.add(getChkMapped(), null);
			pnlRight.add(getChkWedged(), null);
			pnlRight.setAlignmentY(0.0F);
			pnlRight.setAlignmentX(0.5F);
		}
		return pnlRight;
	}

	/**
	 * This method initializes chkLonely	
	 * 	
	 * @return javax.swing.JCheckBox	
	 */
	public JCheckBox getChkLonely() {
		// The listener is attached only when the box is created, so repeated calls to this public
		// getter never add duplicate listeners.
		if (chkLonely == null) {
			chkLonely = new JCheckBox();
			chkLonely.setText("Lonely");
			chkLonely.addItemListener(new java.awt.event.ItemListener() { 
				public void itemStateChanged(java.awt.event.ItemEvent e) {    
					// Toggles made while no item is related are not reported.
					if (relatedItem != null) {
						// The old value is read from the item, not from the box's previous state;
						// firePropertyChange drops the event when both are non-null and equal,
						// e.g. the item holds TRUE and the box becomes selected.
						firePropertyChange("StandardizerConfigBuilder_DehydrogenizeLonely", relatedItem.getProperty("StandardizerConfigBuilder_DehydrogenizeLonely"), new Boolean(
								chkLonely.isSelected()));
					}
				}
			});
		}
		return chkLonely;
	}

	/**
	 * This method initializes chkIsotope	
	 * 	
	 * @return javax.swing.JCheckBox	
	 */
	public JCheckBox getChkIsotope() {
		if (chkIsotope == null) {
			chkIsotope = new JCheckBox();
			chkIsotope.setText("Isotopic");
			chkIsotope.addItemListener(new java.awt.event.ItemListener() { 
				public void itemStateChanged(java.awt.event.ItemEvent e) {    
					if (relatedItem != null) {
						// Same pattern as the Lonely box, reported under the Isotope key; the
						// other four boxes follow it with their own keys.
						firePropertyChange("StandardizerConfigBuilder_DehydrogenizeIsotope", relatedItem.getProperty("StandardizerConfigBuilder_DehydrogenizeIsotope"), new Boolean(chkIsotope.isSelected()));
					}
				}
			});
		}
		return chkIsotope;
	}

	/**
	 * This method initializes chkCharged	
	 * 	
	 * @return javax.swing.JCheckBox	
	 */
	public JCheckBox getChkCharged() {
		if (chkCharged == null) {
			chkCharged = new JCheckBox();
			chkCharged.setText("Charged");
			chkCharged.addItemListener(new java.awt.event.ItemListener() { 
				public void itemStateChanged(java.awt.event.ItemEvent e) {    
					if (relatedItem != null) {
						firePropertyChange("StandardizerConfigBuilder_DehydrogenizeCharged", relatedItem.getProperty("StandardizerConfigBuilder_DehydrogenizeCharged"), new Boolean(
								chkCharged.isSelected()));
					}
				}
			});
		}
		return chkCharged;
	}

	/**
	 * This method initializes chkRadical	
	 * 	
	 * @return javax.swing.JCheckBox	
	 */
	public JCheckBox getChkRadical() {
		if (chkRadical == null) {
			chkRadical = new JCheckBox();
			chkRadical.setText("Radical");
			chkRadical.addItemListener(new java.awt.event.ItemListener() { 
				public void itemStateChanged(java.awt.event.ItemEvent e) {    
					if (relatedItem != null) {
						firePropertyChange("StandardizerConfigBuilder_DehydrogenizeRadical", relatedItem.getProperty("StandardizerConfigBuilder_DehydrogenizeRadical"), new Boolean(
								chkRadical.isSelected()));
					}
				}
			});
		}
		return chkRadical;
	}

	/**
	 * This method initializes chkMapped	
	 * 	
	 * @return javax.swing.JCheckBox	
	 */
	public JCheckBox getChkMapped() {
		if (chkMapped == null) {
			chkMapped = new JCheckBox();
			chkMapped.setText("Mapped");
			chkMapped.addItemListener(new java.awt.event.ItemListener() { 
				public void itemStateChanged(java.awt.event.ItemEvent e) {    
					if (relatedItem != null) {
						firePropertyChange("StandardizerConfigBuilder_DehydrogenizeMapped", relatedItem.getProperty("StandardizerConfigBuilder_DehydrogenizeMapped"), new Boolean(
								chkMapped.isSelected()));
					}
				}
			});
		}
		return chkMapped;
	}

	/**
	 * This method initializes chkWedged	
	 * 	
	 * @return javax.swing.JCheckBox	
	 */
	public JCheckBox getChkWedged() {
		if (chkWedged == null) {
			chkWedged = new JCheckBox();
			chkWedged.setText("Wedged");
			chkWedged.addItemListener(new java.awt.event.ItemListener() { 
				public void itemStateChanged(java.awt.event.ItemEvent e) {    
					if (relatedItem != null) {
						firePropertyChange("StandardizerConfigBuilder_DehydrogenizeWedged", relatedItem.getProperty("StandardizerConfigBuilder_DehydrogenizeWedged"), new Boolean(
								chkWedged.isSelected()));
					}
				}
			});
		}
		return chkWedged;
	}

	/**
	 * This method initializes pnlCenter	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getPnlCenter() {
		if (pnlCenter == null) {
			pnlCenter = new JPanel();
			pnlCenter.setLayout(new BoxLayout(getPnlCenter(), BoxLayout.Y_AXIS));
			pnlCenter.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
			pnlCenter.add(getChkCharged(), null);
			pnlCenter.add(getChkRadical(), null);
			pnlCenter.setAlignmentY(0.0F);
			pnlCenter.setAlignmentX(0.5F);
		}
		return pnlCenter;
	}

	/* (non-Javadoc)
	 * @see beldetia.alchemist.configbuilder.ConfigItemPanel#activateWithItem(beldetia.alchemist.configbuilder.ConfigItem)
	 */
	public void activateWithItem(ConfigItem item) {
		// Each setSelected below that changes a box fires that box's item listener, so with
		// relatedItem set the loaded value goes out with the item's own value as old, an equal
		// pair that firePropertyChange drops.
		super.activateWithItem(item);

		// Each property must be a non-null Boolean: another type throws ClassCastException at the
		// cast, and null throws NullPointerException when unboxed for setSelected.
		chkCharged.setSelected((Boolean)item.getProperty("StandardizerConfigBuilder_DehydrogenizeCharged"));
		chkIsotope.setSelected((Boolean)item.getProperty("StandardizerConfigBuilder_DehydrogenizeIsotope"));
		chkLonely.setSelected((Boolean)item.getProperty("StandardizerConfigBuilder_DehydrogenizeLonely"));
		chkMapped.setSelected((Boolean)item.getProperty("StandardizerConfigBuilder_DehydrogenizeMapped"));
		chkRadical.setSelected((Boolean)item.getProperty("StandardizerConfigBuilder_DehydrogenizeRadical"));
		chkWedged.setSelected((Boolean)item.getProperty("StandardizerConfigBuilder_DehydrogenizeWedged"));
	}
	
}
