/*
 * Shows property names as a scrollable list of check boxes and lets the user pass the checked
 * names to a ReactorPropertyEditorPanel, each with the value "GENERATED". Names arrive either from
 * callers through setPropertyKeys and addPropertyKeys or from the Import Properties button, which
 * reads every molecule of a chosen file and collects its property keys. Imported keys are sorted
 * ignoring case, reserved keys are dropped, and merging skips names already listed. Set Properties
 * has no effect until setPropEd has supplied the editor panel.
 */
package beldetia.alchemist.reactor.reactioneditor;

import beldetia.alchemist.AlchemistError;
import beldetia.alchemist.utils.AlchemistFileChooser;
import beldetia.alchemist.utils.CheckBoxList;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class ReactorPropertyGeneratorPanel extends JPanel {
	private static final long serialVersionUID = 8064981589949669857L;
	private JScrollPane srlpPropertyList = null;
	private CheckBoxList lstPropertyList = null;
	private JPanel pnlCommand = null;
	private JButton buttAccept = null;
	private JCheckBox chkAll = null;
	/**
	 * Target of Set Properties; stays null until setPropEd is called, and the button then does
	 * nothing.
	 */
	private ReactorPropertyEditorPanel propEd = null;
	private JButton buttImportProperties = null;
	/**
	 * Left null if its constructor throws in initialize, which makes the import button a no-op.
	 */
	private AlchemistFileChooser importProp = null;
	/**
	 * This is the default constructor
	 */
	public ReactorPropertyGeneratorPanel() {
		super();	
		initialize();
	}

	/**
	 * This method initializes this
	 * 
	 * @return void
	 */
	private void initialize() {
		this.setLayout(new BorderLayout());
		this.setSize(new Dimension(413, 270));
		// Building the scroll pane also creates lstPropertyList, so the public key setters can use
		// that field directly after construction.
		this.add(getSrlpPropertyList(), BorderLayout.CENTER);
		this.add(getPnlCommand(), BorderLayout.SOUTH);
		try {
			importProp = new AlchemistFileChooser();
		} catch (Exception exception) {}
	}

	/**
	 * This method initializes srlpPropertyList	
	 * 	
	 * @return javax.swing.JScrollPane	
	 */
	private JScrollPane getSrlpPropertyList() {
		if (srlpPropertyList == null) {
			srlpPropertyList = new JScrollPane();
			srlpPropertyList.setViewportView(getLstPropertyList());
		}
		return srlpPropertyList;
	}

	/**
	 * This method initializes lstPropertyList	
	 * 	
	 * @return beldetia.alchemist.utils.CheckBoxList	
	 */
	private CheckBoxList getLstPropertyList() {
		if (lstPropertyList == null) {
			lstPropertyList = new CheckBoxList();
		}
		return lstPropertyList;
	}
	
	/**
	 * Replaces the whole list with fresh, unchecked boxes, one per element's toString, so any
	 * earlier selections are lost.
	 */
	public void setPropertyKeys(Vector properties) {
		Vector checkbox = new Vector();
		for (int i=0; i < properties.size(); i++) {
			checkbox.add(new JCheckBox(properties.get(i).toString()));
		}
		this.lstPropertyList.setListData(checkbox);
	}

	/**
	 * Merges new names into the list while keeping the existing JCheckBox objects, so their
	 * checked state survives. Each incoming name is compared ignoring case against the names shown
	 * before this call, not against other incoming names. For example, with "LogP" listed, adding
	 * ["logp", "Mass"] appends only "Mass". Incoming elements must be Strings because of the cast.
	 */
	public void addPropertyKeys(Vector properties) {
		Vector checkbox = new Vector();
		for (int i=0; i < this.lstPropertyList.getModel().getSize(); i++) {
			checkbox.add(this.lstPropertyList.getModel().getElementAt(i));
		}
		for (int i=0; i < properties.size(); i++) {
			boolean exists = false;
			for (int j=0; j < this.lstPropertyList.getModel().getSize(); j++) {
				String name = ((JCheckBox)this.lstPropertyList.getModel().getElementAt(j)).getText();
				if (name.equalsIgnoreCase((String)properties.get(i))) {
					exists = true;
				}
			}
			if (!exists) {
				checkbox.add(new JCheckBox(properties.get(i).toString()));
			}
		}
		this.lstPropertyList.setListData(checkbox);
	}
	
	/**
	 * This method initializes pnlCommand	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getPnlCommand() {
		if (pnlCommand == null) {
			GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
			gridBagConstraints3.gridx = 4;
			gridBagConstraints3.gridy = 2;
			GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
			gridBagConstraints2.gridx = 1;
			gridBagConstraints2.anchor = GridBagConstraints.WEST;
			gridBagConstraints2.gridy = 0;
			GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
			gridBagConstraints1.gridx = 1;
			gridBagConstraints1.gridy = 2;
			GridBagConstraints gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 1;
			gridBagConstraints.anchor = GridBagConstraints.WEST;
			gridBagConstraints.gridy = 1;
			pnlCommand = new JPanel();
			pnlCommand.setLayout(new GridBagLayout());
			pnlCommand.add(getJCheckBox1(), gridBagConstraints2);
			pnlCommand.add(getJButton(), gridBagConstraints1);
			pnlCommand.add(getButtImportProperties(), gridBagConstraints3);
		}
		return pnlCommand;
	}

	/**
	 * This method initializes buttAccept	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getJButton() {
		if (buttAccept == null) {
			buttAccept = new JButton();
			buttAccept.setText("Set Properties");
			buttAccept.addActionListener(new ActionListener() { 
				public void actionPerformed(ActionEvent e) {
					// Walks every box in list order and forwards only the checked ones.
					if (propEd != null) {
						for (int i=0; i < lstPropertyList.getModel().getSize(); i++) {
							JCheckBox item = (JCheckBox)lstPropertyList.getModel().getElementAt(i);
							if (item.isSelected()) {
								propEd.addProperty(item.getText(),"GENERATED");
							}
						}
					}
				}
			});
		}
		return buttAccept;
	}

	/**
	 * This method initializes chkAll	
	 * 	
	 * @return javax.swing.JCheckBox	
	 */
	private JCheckBox getJCheckBox1() {
		if (chkAll == null) {
			chkAll = new JCheckBox();
			chkAll.setText("All Properties");
			chkAll.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Copies the All Properties state onto every box, so unticking it clears all
					// selections as well.
					for (int i=0; i < lstPropertyList.getModel().getSize(); i++) {
						((JCheckBox)lstPropertyList.getModel().getElementAt(i)).setSelected(chkAll.isSelected());
					}
					// Repaints so the list shows the box states that changed.
					lstPropertyList.repaint();
				}
			});
		}
		return chkAll;
	}

	public void setPropEd(ReactorPropertyEditorPanel propEd) {
		this.propEd = propEd;
	}

	/**
	 * This method initializes buttImportProperties	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getButtImportProperties() {
		if (buttImportProperties == null) {
			buttImportProperties = new JButton();
			buttImportProperties.setText("Import Properties...");
			buttImportProperties.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (importProp != null) {
						importProp.setDialogTitle("Import Properties from File");
						// A null parent centres the dialog on the screen rather than on this
						// panel.
						int rVal = importProp.showOpenDialog(null);
						if (rVal == AlchemistFileChooser.APPROVE_OPTION) {
							readPropertiesFromFile(importProp.getSelectedFile());
						}
					}
				}
			});
		}
		return buttImportProperties;
	}

	/**
	 * Collects the property keys of all molecules in the file into one list kept in
	 * case-insensitive order, then merges it through addPropertyKeys. Any exception, including one
	 * from reading a later molecule, shows an error and adds nothing, because the merge only runs
	 * after the whole file has been read.
	 */
	private void readPropertiesFromFile(File file) {
		try {
			Vector properties = new Vector();
			MolImporter importer = new MolImporter(file, "");
			Molecule mol = importer.read();
			while (mol != null) {
				for (int i=0; i < mol.getPropertyCount(); i++) {
					boolean exists = false;
					boolean found = false;
					// j ends at the index of the first listed name that sorts after the key. For
					// example, with ["alpha", "Gamma"] and key "beta", j passes "alpha", stops at
					// "Gamma" and "beta" is inserted at index 1. A key "ALPHA" matches at index 0
					// and is skipped.
					int j = 0;
					// find the sorted insertion position, ignoring case
					while (j < properties.size() && !exists && !found) {
						if (((String)properties.get(j)).equalsIgnoreCase(mol.getPropertyKey(i))) {
							exists = true;
						} else {
							if (properties.get(j).toString().compareToIgnoreCase(mol.getPropertyKey(i)) > 0) {
								found = true;
							} else {
								j++;
							}
						}
					}
					if (!exists && !ReactionEditorPanel.isReservedProperty(mol.getPropertyKey(i))) {
						properties.insertElementAt(mol.getPropertyKey(i),j);
					}
				}
				// A null return from read marks the end of the file and ends the loop.
				mol = importer.read();
			}
			addPropertyKeys(properties);
		} catch (Exception exception) {
			AlchemistError.showError("Error when importing properties",exception);
		}		
	}
	
}
