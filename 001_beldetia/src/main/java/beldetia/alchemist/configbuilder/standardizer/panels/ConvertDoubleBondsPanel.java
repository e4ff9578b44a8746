/*
 * Chooses how double bonds with unspecified cis/trans stereo are converted, either to a wiggly or
 * to a crossed representation, shown as two grouped radio buttons under a banner. Both buttons'
 * listeners report the choice as "Wiggly" or "Crossed" under one property key, and
 * activateWithItem selects the button matching the item's stored value.
 */
package beldetia.alchemist.configbuilder.standardizer.panels;

import beldetia.alchemist.configbuilder.ConfigItem;
import beldetia.alchemist.configbuilder.ConfigItemPanel;
import beldetia.alchemist.configbuilder.standardizer.configitems.ConvertDoubleBondsItem;

import java.awt.Color;
import java.awt.Dimension;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;

public class ConvertDoubleBondsPanel extends ConfigItemPanel
{
	private static final long serialVersionUID = -5084568281233181893L;

	private JRadioButton optWiggly = null;
	private JRadioButton optCrossed = null;
	/**
	 * Makes the two representations mutually exclusive. The buttons are added in the constructor,
	 * after initialize has created them through their getters.
	 */
	private ButtonGroup optionGroup = new ButtonGroup();
	private JLabel helpLabel = null;

	public ConvertDoubleBondsPanel(PropertyChangeListener execListener)
	{
		super(execListener);
		initialize();
		this.optionGroup.add(this.optWiggly);
		this.optionGroup.add(this.optCrossed);
	}

	/**
	 * This method initializes this
	 */
	private void initialize()
	{
		this.helpLabel = new JLabel();
		this.helpLabel.setBackground(new Color(255, 246, 158));
		this.helpLabel.setOpaque(true);
		this.helpLabel.setText("Convert double bonds with unspecified CIS/TRANS stereo information");
		this.helpLabel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 21));
		this.helpLabel.setHorizontalTextPosition(SwingConstants.LEFT);
		this.helpLabel.setHorizontalAlignment(SwingConstants.LEFT);
		this.helpLabel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.black, 1), BorderFactory.createEmptyBorder(2, 2, 2, 2)));
		this.helpLabel.setFont(new java.awt.Font("MS Sans Serif", java.awt.Font.BOLD, 11));
		this.helpLabel.setAlignmentX(JRadioButton.LEFT_ALIGNMENT);
		this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		this.setSize(new Dimension(641, 138));
		this.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		this.add(this.helpLabel, null);
		this.add(this.getOptSet(), null);
		this.add(this.getOptClear(), null);
	}

	/**
	 * Lazily builds and returns optWiggly, which starts selected.
	 */
	public JRadioButton getOptSet()
	{
		if (this.optWiggly == null)
		{
			this.optWiggly = new JRadioButton();
			this.optWiggly.setAlignmentX(JRadioButton.LEFT_ALIGNMENT);
			this.optWiggly.setText("Convert to wiggly representation");
			this.optWiggly.setSelected(true);
			this.optWiggly.addItemListener(new java.awt.event.ItemListener()
			{
				public void itemStateChanged(java.awt.event.ItemEvent e)
				{
					// A switch fires both buttons' listeners, one for the deselected button and
					// one for the selected one. Both derive the value from optWiggly, so they
					// agree. The attached item is cast to ConvertDoubleBondsItem, so this panel
					// expects only that item type.
					if (ConvertDoubleBondsPanel.this.relatedItem != null)
						ConvertDoubleBondsPanel.this.firePropertyChange("ConvertDoubleBondsItem_DoubleBondType", ((ConvertDoubleBondsItem)ConvertDoubleBondsPanel.this.relatedItem).getProperty("ConvertDoubleBondsItem_DoubleBondType"), ConvertDoubleBondsPanel.this.optWiggly.isSelected() ? "Wiggly" : "Crossed");
				}
			});
		}
		return this.optWiggly;
	}

	/**
	 * This method initializes optCrossed	
	 * @return javax.swing.JRadioButton	
	 */
	public JRadioButton getOptClear()
	{
		if (this.optCrossed == null)
		{
			this.optCrossed = new JRadioButton();
			this.optCrossed.setAlignmentX(JRadioButton.LEFT_ALIGNMENT);
			this.optCrossed.setText("Convert to crossed representation");
			this.optCrossed.addItemListener(new java.awt.event.ItemListener()
			{
				public void itemStateChanged(java.awt.event.ItemEvent e)
				{
					if (ConvertDoubleBondsPanel.this.relatedItem != null)
						ConvertDoubleBondsPanel.this.firePropertyChange("ConvertDoubleBondsItem_DoubleBondType", ((ConvertDoubleBondsItem)ConvertDoubleBondsPanel.this.relatedItem).getProperty("ConvertDoubleBondsItem_DoubleBondType"), ConvertDoubleBondsPanel.this.optWiggly.isSelected() ? "Wiggly" : "Crossed");
				}
			});
		}
		return this.optCrossed;
	}

	public void activateWithItem(ConfigItem item)
	{
		super.activateWithItem(item);
		// An unknown value calls setSelected(false) on both buttons, which the ButtonGroup
		// ignores, leaving the previous choice in place. For "Crossed", the first line is likewise
		// ignored and the second moves the selection.
		this.optWiggly.setSelected(item.getProperty("ConvertDoubleBondsItem_DoubleBondType").equals("Wiggly"));
		this.optCrossed.setSelected(item.getProperty("ConvertDoubleBondsItem_DoubleBondType").equals("Crossed"));
	}

}
