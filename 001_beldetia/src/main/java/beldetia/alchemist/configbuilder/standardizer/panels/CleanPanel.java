/*
 * Edits the clean options of a standardizer configuration item: a 2D or 3D dimension choice, a
 * Partial, Full or TemplateBased mode choice, and a template file path. initialize builds every
 * component through lazy getters, and the constructor then joins the radio buttons into two
 * ButtonGroups. Each control's listener reports a user change with firePropertyChange, passing the
 * item's current value as the old value, but only while relatedItem is set. activateWithItem
 * pushes an item's stored values back into the controls, and choosing 3D forces Full mode and
 * disables the other two modes.
 */
package beldetia.alchemist.configbuilder.standardizer.panels;

import beldetia.alchemist.configbuilder.ConfigItem;
import beldetia.alchemist.configbuilder.ConfigItemPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class CleanPanel extends ConfigItemPanel
{
	private static final long serialVersionUID = -4844980239909040086L;
	private JRadioButton opt2d = null;
	private JRadioButton opt3d = null;
	/**
	 * Holds the 2D and 3D buttons so only one dimension can be selected at a time.
	 */
	private ButtonGroup myGroup = new ButtonGroup();
	/**
	 * Holds the Partial, Full and Template buttons, even though Template sits in a different
	 * sub-panel, so selecting any one of them deselects the others.
	 */
	private ButtonGroup myGroup2 = new ButtonGroup();
	private JLabel jLabel = null;
	private JPanel pnlContainer = null;
	private JPanel pnlDimension = null;
	private JPanel pnlType = null;
	private JRadioButton optPartial = null;
	private JRadioButton optFull = null;
	private JRadioButton optTemplate = null;
	private JPanel pnlTemplate = null;
	private JTextField txtTemplate = null;
	private JButton buttBrowse = null;
	private JPanel pnlHolder = null;


	public CleanPanel(PropertyChangeListener execListener)
	{
		super(execListener);
		// initialize must run before the group additions below, because the button fields stay
		// null until their getters run inside it.
		initialize();
		this.myGroup.add(opt2d);
		this.myGroup.add(opt3d);
		this.myGroup2.add(optFull);
		this.myGroup2.add(optPartial);
		this.myGroup2.add(optTemplate);
	}

	/**
	 * This method initializes this
	 */
	private void initialize()
	{
		this.jLabel = new JLabel();
		this.jLabel.setBackground(new Color(255, 246, 158));
		this.jLabel.setOpaque(true);
		this.jLabel.setText("Specify Clean Options");
		this.jLabel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 21));
		this.jLabel.setHorizontalTextPosition(SwingConstants.LEFT);
		this.jLabel.setHorizontalAlignment(SwingConstants.LEFT);
		this.jLabel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.black, 1), BorderFactory.createEmptyBorder(2, 2, 2, 2)));
		this.jLabel.setFont(new java.awt.Font("MS Sans Serif", java.awt.Font.BOLD, 11));
		this.jLabel.setAlignmentX(JRadioButton.LEFT_ALIGNMENT);
		this.setLayout(new BorderLayout());
		this.setSize(new Dimension(641, 138));
		this.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		// Calling getPnlHolder here is what builds the whole component tree, since it pulls in
		// every other panel and control through their getters.
		this.add(this.jLabel, BorderLayout.NORTH);
		this.add(this.getPnlHolder(), BorderLayout.CENTER);
	}

	/**
	 * This method initializes opt2d	
	 * @return javax.swing.JRadioButton	
	 */
	public JRadioButton getOpt2d()
	{
		if (this.opt2d == null)
		{
			this.opt2d = new JRadioButton();
			this.opt2d.setAlignmentX(JRadioButton.LEFT_ALIGNMENT);
			this.opt2d.setText("2D Cleaning");
			this.opt2d.setSelected(true);
			// Item events fire on both selection and deselection, so switching to 3D triggers this
			// listener as well as opt3d's. Both derive the value from opt2d, so they report the
			// same "2" or "3". When the item already holds that value,
			// Component.firePropertyChange sends nothing, because old and new are equal.
			this.opt2d.addItemListener(new java.awt.event.ItemListener()
			{ 
				public void itemStateChanged(java.awt.event.ItemEvent e)
				{
					// Without an attached item there is no old value to read, so the change is not
					// reported.
					if (CleanPanel.this.relatedItem != null)
						CleanPanel.this.firePropertyChange("StandardizerConfigBuilder_CleanDimension", CleanPanel.this.relatedItem.getProperty("StandardizerConfigBuilder_CleanDimension"), CleanPanel.this.opt2d.isSelected() ? "2" : "3");
				}
			});
		}
		return this.opt2d;
	}

	/**
	 * This method initializes opt3d	
	 * @return javax.swing.JRadioButton	
	 */
	public JRadioButton getOpt3d()
	{
		if (this.opt3d == null)
		{
			this.opt3d = new JRadioButton();
			this.opt3d.setAlignmentX(JRadioButton.LEFT_ALIGNMENT);
			this.opt3d.setText("3D Optimization");
			this.opt3d.addItemListener(new java.awt.event.ItemListener()
			{ 
				// This listener touches optPartial, optTemplate and optFull, so it relies on
				// initialize having built all of them before the constructor returns.
				public void itemStateChanged(java.awt.event.ItemEvent e)
				{
					//setting up enabled fields
					CleanPanel.this.optPartial.setEnabled(CleanPanel.this.opt3d.isSelected() ? false : true);
					CleanPanel.this.optTemplate.setEnabled(CleanPanel.this.opt3d.isSelected() ? false : true);
					// Selecting 3D forces Full, which fires the mode listeners so the item also
					// receives "Full". Choosing 2D again only re-enables Partial and Template and
					// leaves Full selected.
					if (CleanPanel.this.opt3d.isSelected()) // 3D
						CleanPanel.this.optFull.setSelected(true);
					if (CleanPanel.this.relatedItem != null)
						CleanPanel.this.firePropertyChange("StandardizerConfigBuilder_CleanDimension", CleanPanel.this.relatedItem.getProperty("StandardizerConfigBuilder_CleanDimension"), CleanPanel.this.opt2d.isSelected() ? "2" : "3" );
				}
			});
		}
		return this.opt3d;
	}

	/**
	 * This method initializes pnlContainer	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getPnlContainer()
	{
		if (this.pnlContainer == null)
		{
			this.pnlContainer = new JPanel();
			this.pnlContainer.setLayout(new BorderLayout());
			this.pnlContainer.setAlignmentX(Component.LEFT_ALIGNMENT);
			// Mode buttons take the centre and the dimension buttons the east side, so the mode
			// column absorbs any extra width.
			this.pnlContainer.add(this.getPnlType(), BorderLayout.CENTER);
			this.pnlContainer.add(this.getPnlDimension(), BorderLayout.EAST);
		}
		return this.pnlContainer;
	}

	/**
	 * This method initializes pnlDimension	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getPnlDimension()
	{
		if (this.pnlDimension == null)
		{
			this.pnlDimension = new JPanel();
			// The getPnlDimension call returns the panel just assigned above, since the field is
			// no longer null, so the BoxLayout targets the panel it is installed on. The type,
			// template and holder panels use the same pattern.
			this.pnlDimension.setLayout(new BoxLayout(this.getPnlDimension(), BoxLayout.Y_AXIS));
			this.pnlDimension.add(this.getOpt2d(), null);
			this.pnlDimension.add(this.getOpt3d(), null);
		}
		return this.pnlDimension;
	}

	/**
	 * This method initializes pnlType	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getPnlType()
	{
		if (this.pnlType == null)
		{
			this.pnlType = new JPanel();
			this.pnlType.setLayout(new BoxLayout(this.getPnlType(), BoxLayout.Y_AXIS));
			this.pnlType.add(this.getOptPartial(), null);
			this.pnlType.add(this.getOptFull(), null);
		}
		return this.pnlType;
	}

	/**
	 * This method initializes optPartial	
	 * @return javax.swing.JRadioButton	
	 */
	public JRadioButton getOptPartial()
	{
		if (this.optPartial == null)
		{
			this.optPartial = new JRadioButton();
			this.optPartial.setText("Partial, preserve original atom coordinates wherever possible");
			this.optPartial.setSelected(true);
			this.optPartial.addItemListener(new java.awt.event.ItemListener()
			{ 
				public void itemStateChanged(java.awt.event.ItemEvent e)
				{
					if (CleanPanel.this.relatedItem != null)
					{
						// The mode string is rebuilt from the whole group rather than from this
						// button, so it is correct whichever of the three listeners fires.
						// Template wins, then Full, otherwise Partial. For example, clicking Full
						// while Partial is selected fires this listener for the deselection and
						// Full's for the selection, and both compute "Full".
						String newValue = "Partial";
						if (CleanPanel.this.optTemplate.isSelected())
							newValue = "TemplateBased";
						else if (CleanPanel.this.optFull.isSelected())
							newValue = "Full";
						CleanPanel.this.firePropertyChange("StandardizerConfigBuilder_CleanMode", CleanPanel.this.relatedItem.getProperty("StandardizerConfigBuilder_CleanMode"), newValue);
					}
				}
			});
		}
		return this.optPartial;
	}

	/**
	 * This method initializes optFull	
	 * @return javax.swing.JRadioButton	
	 */
	public JRadioButton getOptFull()
	{
		if (this.optFull == null)
		{
			this.optFull = new JRadioButton();
			this.optFull.setText("Full, calculate all atom coordinates");
			this.optFull.addItemListener(new java.awt.event.ItemListener()
			{ 
				public void itemStateChanged(java.awt.event.ItemEvent e)
				{
					if (CleanPanel.this.relatedItem != null)
					{
						String newValue = "Partial";
						if (CleanPanel.this.optTemplate.isSelected())
							newValue = "TemplateBased";
						else if (CleanPanel.this.optFull.isSelected())
							newValue = "Full";
						CleanPanel.this.firePropertyChange("StandardizerConfigBuilder_CleanMode", CleanPanel.this.relatedItem.getProperty("StandardizerConfigBuilder_CleanMode"), newValue);
					}
				}
			});
		}
		return this.optFull;
	}

	/**
	 * This method initializes optTemplate	
	 * @return javax.swing.JRadioButton	
	 */
	public JRadioButton getOptTemplate()
	{
		if (this.optTemplate == null)
		{
			this.optTemplate = new JRadioButton();
			this.optTemplate.setText("Template based, template file:");
			this.optTemplate.addItemListener(new java.awt.event.ItemListener()
			{ 
				public void itemStateChanged(java.awt.event.ItemEvent e)
				{
					// The path field and Browse button are usable only while Template is selected.
					// The deselect event that occurs when another mode is chosen disables them
					// again.
					CleanPanel.this.txtTemplate.setEnabled(CleanPanel.this.optTemplate.isSelected() ? true : false);
					CleanPanel.this.buttBrowse.setEnabled(CleanPanel.this.optTemplate.isSelected() ? true : false);
					if (CleanPanel.this.relatedItem != null)
					{
						String newValue = "Partial";
						if (CleanPanel.this.optTemplate.isSelected())
							newValue = "TemplateBased";
						else if (CleanPanel.this.optFull.isSelected())
							newValue = "Full";
						CleanPanel.this.firePropertyChange("StandardizerConfigBuilder_CleanMode", CleanPanel.this.relatedItem.getProperty("StandardizerConfigBuilder_CleanMode"), newValue);
					}
				}
			});
		}
		return this.optTemplate;
	}

	/**
	 * This method initializes pnlTemplate	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getPnlTemplate()
	{
		if (this.pnlTemplate == null)
		{
			this.pnlTemplate = new JPanel();
			this.pnlTemplate.setLayout(new BoxLayout(this.getPnlTemplate(), BoxLayout.X_AXIS));
			this.pnlTemplate.add(this.getOptTemplate(), null);
			this.pnlTemplate.setAlignmentX(JPanel.LEFT_ALIGNMENT);
			this.pnlTemplate.setAlignmentY(JPanel.TOP_ALIGNMENT);
			this.pnlTemplate.add(this.getTxtTemplate(), null);
			this.pnlTemplate.add(this.getButtBrowse(), null);
		}
		return this.pnlTemplate;
	}

	/**
	 * This method initializes txtTemplate	
	 * @return javax.swing.JTextField	
	 */
	public JTextField getTxtTemplate()
	{
		if (this.txtTemplate == null)
		{
			this.txtTemplate = new JTextField();
			// Capping the height at 20 keeps the horizontal box from stretching the field
			// vertically, while it still takes the spare width beside the Template button.
			this.txtTemplate.setMaximumSize(new Dimension(Integer.MAX_VALUE, 20));
			this.txtTemplate.setEnabled(false);
			this.txtTemplate.setAlignmentY(JTextField.CENTER_ALIGNMENT);
			// Every insert, remove or attribute change reports the full current text as the new
			// path. A setText from the Browse button or from activateWithItem therefore reaches
			// the item too, as a removal followed by an insertion.
			this.txtTemplate.getDocument().addDocumentListener(new DocumentListener()
			{
				private void handleChanges(DocumentEvent e)
				{
					if (CleanPanel.this.relatedItem != null)
						CleanPanel.this.firePropertyChange("StandardizerConfigBuilder_TemplateFilePath", CleanPanel.this.relatedItem.getProperty("StandardizerConfigBuilder_TemplateFilePath"), CleanPanel.this.txtTemplate.getText());
					// Focus is requested after every change, including programmatic ones, so the
					// path field takes focus whenever its text is set.
					CleanPanel.this.txtTemplate.requestFocus();
				}
				public void changedUpdate(DocumentEvent e) { this.handleChanges(e); }
				public void insertUpdate(DocumentEvent e) { this.handleChanges(e); }
				public void removeUpdate(DocumentEvent e) { this.handleChanges(e); }
			});
		}
		return this.txtTemplate;
	}

	/**
	 * This method initializes buttBrowse	
	 * @return javax.swing.JButton	
	 */
	private JButton getButtBrowse()
	{
		if (this.buttBrowse == null)
		{
			this.buttBrowse = new JButton();
			this.buttBrowse.setText("Browse...");
			this.buttBrowse.setEnabled(false);
			this.buttBrowse.addActionListener(new java.awt.event.ActionListener()
			{
				public void actionPerformed(java.awt.event.ActionEvent e)
				{
					JFileChooser c = null;
					// If the chooser fails to construct, the exception is swallowed and the click
					// does nothing.
					try {
						c = new JFileChooser();
					} catch (Exception ex) {}
					if (c == null)
						return;
					c.setMultiSelectionEnabled(false);
					// The container panel is passed as the dialog's parent, which the chooser uses
					// to place the dialog.
					int rVal = c.showOpenDialog(CleanPanel.this.getPnlContainer());
					if (rVal == JFileChooser.APPROVE_OPTION)
						try {
							// Writing the canonical path into the field lets the document listener
							// report it. If the path cannot be resolved, the IOException leaves
							// the field unchanged.
							CleanPanel.this.txtTemplate.setText(c.getSelectedFile().getCanonicalPath());
						} catch (IOException ex) {}
				}
			});
		}
		return this.buttBrowse;
	}

	/**
	 * This method initializes pnlHolder	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getPnlHolder()
	{
		if (this.pnlHolder == null)
		{
			this.pnlHolder = new JPanel();
			this.pnlHolder.setLayout(new BoxLayout(this.getPnlHolder(), BoxLayout.Y_AXIS));
			this.pnlHolder.add(this.getPnlContainer(), null);
			this.pnlHolder.add(this.getPnlTemplate(), null);
		}
		return this.pnlHolder;
	}

	public void activateWithItem(ConfigItem item)
	{
		super.activateWithItem(item);
		// Expects the item to hold a value for each key. A mode other than the three known strings
		// leaves the current mode selection as it was.
		if (item.getProperty("StandardizerConfigBuilder_CleanMode").equals("Partial"))
			this.optPartial.setSelected(true);
		else if (item.getProperty("StandardizerConfigBuilder_CleanMode").equals("Full"))
			this.optFull.setSelected(true);
		else if (item.getProperty("StandardizerConfigBuilder_CleanMode").equals("TemplateBased"))
			this.optTemplate.setSelected(true);
		this.txtTemplate.setText(item.getProperty("StandardizerConfigBuilder_TemplateFilePath").toString());
		// For any dimension other than "2", opt3d receives the result of equals("3"). For an
		// unknown value that is setSelected(false), which a ButtonGroup ignores, so the current
		// choice stays. Because the mode is loaded first, a stored "3" then forces Full: a stored
		// Partial with dimension 3 ends up showing Full.
		if (item.getProperty("StandardizerConfigBuilder_CleanDimension").equals("2"))
			this.opt2d.setSelected(true);
		else
			this.opt3d.setSelected(item.getProperty("StandardizerConfigBuilder_CleanDimension").equals("3"));
	}
	
	public void propertyChange(PropertyChangeEvent evt)
	{
		super.propertyChange(evt);
		this.forceValidation();
	}
	
}
