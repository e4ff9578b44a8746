/*
 * Lets the user choose which stereo information a standardizer item clears, using two check boxes
 * for tetrahedral and double-bond stereo stacked under a banner. Each box reports its state as a
 * Boolean property change once an item is attached, with the item's current value as the old
 * value. activateWithItem copies the item's two Boolean settings into the boxes.
 */
package beldetia.alchemist.configbuilder.standardizer.panels;

import beldetia.alchemist.configbuilder.ConfigItem;
import beldetia.alchemist.configbuilder.ConfigItemPanel;

import java.awt.Color;
import java.awt.Dimension;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;

public class ClearStereoPanel extends ConfigItemPanel
{
	private static final long serialVersionUID = -4844980239909040086L;
	private JLabel jLabel = null;
	private JCheckBox chkTetrahedral = null;
	private JCheckBox chkDoubleBond = null;


	public ClearStereoPanel(PropertyChangeListener execListener)
	{
		super(execListener);
		initialize();
	}

	/**
	 * This method initializes this
	 */
	private void initialize()
	{
		this.jLabel = new JLabel();
		this.jLabel.setBackground(new Color(255, 246, 158));
		this.jLabel.setOpaque(true);
		this.jLabel.setText("Specify Stereo Data to be Cleared");
		this.jLabel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 21));
		this.jLabel.setHorizontalTextPosition(SwingConstants.LEFT);
		this.jLabel.setHorizontalAlignment(SwingConstants.LEFT);
		this.jLabel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.black, 1), BorderFactory.createEmptyBorder(2, 2, 2, 2)));
		this.jLabel.setFont(new java.awt.Font("MS Sans Serif", java.awt.Font.BOLD, 11));
		this.jLabel.setAlignmentX(JRadioButton.LEFT_ALIGNMENT);
		// A vertical BoxLayout honours the banner's maximum height of 21, so the banner spans the
		// full width without growing taller.
		this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		this.setSize(new Dimension(641, 138));
		this.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		this.add(this.jLabel, null);
		this.add(this.getChkTetrahedral(), null);
		this.add(this.getChkDoubleBond(), null);
	}

	/**
	 * This method initializes chkTetrahedral	
	 * @return javax.swing.JCheckBox	
	 */
	public JCheckBox getChkTetrahedral()
	{
		if (this.chkTetrahedral == null)
		{
			this.chkTetrahedral = new JCheckBox();
			this.chkTetrahedral.setText("Tetrahedral Stereo");
			// Both boxes start checked, and that is what the panel shows until an item is
			// activated.
			this.chkTetrahedral.setSelected(true);
			this.chkTetrahedral.addItemListener(new java.awt.event.ItemListener()
			{ 
				public void itemStateChanged(java.awt.event.ItemEvent e)
				{
					// Without an attached item there is no old value to read, so nothing is
					// reported. The new value is the box's state boxed as a Boolean, and an equal
					// old value suppresses the event.
					if (ClearStereoPanel.this.relatedItem != null)
						ClearStereoPanel.this.firePropertyChange("StandardizerConfigBuilder_ClearStereoTetrahedral", ClearStereoPanel.this.relatedItem.getProperty("StandardizerConfigBuilder_ClearStereoTetrahedral"), new Boolean(ClearStereoPanel.this.chkTetrahedral.isSelected()));
				}
			});
		}
		return this.chkTetrahedral;
	}

	/**
	 * This method initializes chkDoubleBond	
	 * @return javax.swing.JCheckBox	
	 */
	public JCheckBox getChkDoubleBond()
	{
		if (this.chkDoubleBond == null)
		{
			this.chkDoubleBond = new JCheckBox();
			this.chkDoubleBond.setSelected(true);
			this.chkDoubleBond.setText("Double bond stereo");
			this.chkDoubleBond.addItemListener(new java.awt.event.ItemListener()
			{ 
				public void itemStateChanged(java.awt.event.ItemEvent e)
				{
					if (ClearStereoPanel.this.relatedItem != null)
						ClearStereoPanel.this.firePropertyChange("StandardizerConfigBuilder_ClearStereoDoubleBond", ClearStereoPanel.this.relatedItem.getProperty("StandardizerConfigBuilder_ClearStereoDoubleBond"), new Boolean(ClearStereoPanel.this.chkDoubleBond.isSelected()));
				}
			});
		}
		return this.chkDoubleBond;
	}

	public void activateWithItem(ConfigItem item)
	{
		super.activateWithItem(item);
		// Both properties must hold Boolean values, since they are cast directly. setSelected
		// fires the item listeners only when the state actually changes, so loading values that
		// match the boxes reports nothing.
		this.chkTetrahedral.setSelected(((Boolean)item.getProperty("StandardizerConfigBuilder_ClearStereoTetrahedral")).booleanValue());
		this.chkDoubleBond.setSelected(((Boolean)item.getProperty("StandardizerConfigBuilder_ClearStereoDoubleBond")).booleanValue());
	}
	
}
