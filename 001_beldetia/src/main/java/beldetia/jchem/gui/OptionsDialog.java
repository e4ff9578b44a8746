/*
 * Dialog with a tab of three license-key fields and a tab of import settings, used to edit a
 * DatabaseOptions object. The caller builds it, fills the fields with setData, shows it, and once
 * it has closed reads the result with getData. OK runs okButtonActionPerformed, which validates
 * the keys through static DatabaseOptions checks and closes with RET_OK only when all of them
 * pass; Cancel stores RET_CANCEL, and the close box leaves returnStatus as it was, RET_CANCEL for
 * a new dialog. getData then loads a DatabaseOptions through conh and copies the field values into
 * it, or returns null when the dialog was not confirmed.
 */
package beldetia.jchem.gui;

import beldetia.jchem.db.DatabaseOptions;
import beldetia.util.ConnectionHandler;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.sql.SQLException;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class OptionsDialog extends JDialog {
	
    /** Return status - canceled */
    public static final int RET_CANCEL = 0;
    
    /** Return status - OK button pressed */
    public static final int RET_OK = 1;
    
    /**
     * Starts as RET_CANCEL, so a dialog closed by its close box, which goes through closeDialog
     * and not doClose, makes getData return null.
     */
    private int returnStatus = RET_CANCEL;

    /** Creates new form OptionsDialog */
    public OptionsDialog(Frame parent, boolean modal, ConnectionHandler conh) {
		// When modal is true, showing the dialog blocks the caller until it closes, so getData can
		// be called right after show returns.
		super(parent, modal);
		this.conh = conh;
		
		initComponents();
		// The tabs were added in initComponents with placeholder titles; index 0 is the
		// registration panel and index 1 the advanced panel, in the order they were added there.
		tabbedPane.setTitleAt(0, "Registration");
		tabbedPane.setTitleAt(1, "Advanced");
		
		pack();
    }
    
    private void initComponents() {
        southPanel = new JPanel();
        okButton = new JButton();
        cancelButton = new JButton();
        tabbedPane = new JTabbedPane();
        registrationPanel = new JPanel();
        advancedPanel = new JPanel();
        
        jTextArea1 = new JTextArea();
        jLabel1 = new JLabel();
        jchemLicKeyTextField = new JTextField();
        jLabel2 = new JLabel();
        jklustorLicKeyTextField = new JTextField();
        jLabel3 = new JLabel();
        cartridgeLicKeyTextField = new JTextField();
        eastPanel = new JPanel();
        westPanel = new JPanel();
 
        setTitle("Options");//NOI18N
        // The close box routes to closeDialog, which hides and disposes the dialog without
        // touching returnStatus.
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                closeDialog();
            }
        });

        southPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
        okButton.setText("Ok");//NOI18N
        okButton.setSelected(true);
        okButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                okButtonActionPerformed();
            }
        });

        southPanel.add(okButton);

        cancelButton.setText("Cancel");//NOI18N
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelButtonActionPerformed();
            }
        });

        southPanel.add(cancelButton);

        getContentPane().add(southPanel, BorderLayout.SOUTH);

        registrationPanel.setLayout(new GridBagLayout());

        //Registration panel
        jTextArea1.setEditable(false);
        // Word wrapping inside a fixed preferred width of 400 lets the notice break into several
        // lines within the registration tab.
        jTextArea1.setLineWrap(true);
        jTextArea1.setText("If you have not received license keys from Acme Molecular, then you are licensed to use the software pieces for evaluation only. Some operations are restricted in evaluation mode. Contact sales@acmemolecular.example for license keys.");//NOI18N
        jTextArea1.setWrapStyleWord(true);
        jTextArea1.setMinimumSize(new Dimension(160, 90));
        jTextArea1.setPreferredSize(new Dimension(400, 90));

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        // gridwidth 0 equals GridBagConstraints.REMAINDER and ends the row. The labels keep the
        // default width and the fields use REMAINDER, so each label and its field form one row
        // under the full-width notice.
        gridBagConstraints.gridwidth = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        // weighty 1 is set only for the notice, so any extra vertical space in the registration
        // tab goes to it.
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(10, 10, 10, 10);
        registrationPanel.add(jTextArea1, gridBagConstraints);

        jLabel1.setText("JChem license key: ");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 10, 0, 0);
        registrationPanel.add(jLabel1, gridBagConstraints);

        jchemLicKeyTextField.setToolTipText("Registration code for using JChem");//NOI18N
        jchemLicKeyTextField.setMinimumSize(new Dimension(200, 21));
        jchemLicKeyTextField.setPreferredSize(new Dimension(200, 21));
        jchemLicKeyTextField.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jTextField1ActionPerformed();
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        // weightx 1 lets the field stretch horizontally, while the label to its left keeps its own
        // width.
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 0, 0, 10);
        registrationPanel.add(jchemLicKeyTextField, gridBagConstraints);

        jLabel2.setText("JKlustor license key: ");//NOI18N
        jLabel2.setMinimumSize(new Dimension(150, 21));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(0, 10, 0, 0);
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        registrationPanel.add(jLabel2, gridBagConstraints);

        jklustorLicKeyTextField.setToolTipText("Registration code for running clusterization");//NOI18N
        jklustorLicKeyTextField.setMinimumSize(new Dimension(200, 21));
        jklustorLicKeyTextField.setPreferredSize(new Dimension(200, 21));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(0, 0, 0, 10);
        gridBagConstraints.weightx = 1.0;
        registrationPanel.add(jklustorLicKeyTextField, gridBagConstraints);

        jLabel3.setText("Cartridge license key: ");//NOI18N
        jLabel3.setMinimumSize(new Dimension(150, 21));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(0, 10, 10, 0);
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        registrationPanel.add(jLabel3, gridBagConstraints);

        cartridgeLicKeyTextField.setToolTipText("Registration code for running clusterization");//NOI18N
        cartridgeLicKeyTextField.setMinimumSize(new Dimension(200, 21));
        cartridgeLicKeyTextField.setPreferredSize(new Dimension(200, 21));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(0, 0, 10, 10);
        gridBagConstraints.weightx = 1.0;
        registrationPanel.add(cartridgeLicKeyTextField, gridBagConstraints);

		advancedPanel.setLayout(new GridBagLayout());
		// One constraints object is reused and changed for every component on this tab, so each
		// change to gridx, gridwidth or gridy carries over to the later additions.
		GridBagConstraints gc = new GridBagConstraints();
		gc.weightx = 0;
		gc.weighty = 0;
		gc.anchor = GridBagConstraints.WEST;
		gc.insets = new Insets(30, 10, 10, 10);
		compressCheckBox = new JCheckBox();
		JLabel label1 = new JLabel("Compress MOL, RXN and SDF formats during import");
		String compressTooltip = "Some file formats are stored in a compressed form in the cd_strcutre field (default).\n"+
			"Unchecking this box will disable this compression.";
		label1.setToolTipText(compressTooltip);
		compressCheckBox.setToolTipText(compressTooltip);
		advancedPanel.add(compressCheckBox, gc);
		gc.gridx = 1;
		gc.gridwidth = 2;
		advancedPanel.add(label1, gc);
		// Reset to 1 so that the components placed later in explicit columns do not inherit the
		// two-column span.
		gc.gridwidth = 1;

		// gridy starts as GridBagConstraints.RELATIVE, which is -1, so two increments set it to 1.
		// The label then goes to column 1 and the field to column 2, lining up under the
		// description label, which starts in column 1.
		gc.gridy++; gc.gridy++; gc.gridx = 1;
		JLabel label2 = new JLabel("Number of update logs to keep:");
		advancedPanel.add(label2, gc);
		updatesToKeepTextField = new WholeNumberField(100, 6);
		gc.gridx = 2;
		advancedPanel.add(updatesToKeepTextField, gc);

        // An empty box at row and column 99 with weight 1 in both directions takes all spare
        // space, which keeps the checkbox and the number field pressed to the top-left of the tab.
        gc.gridx = 99;
		gc.gridy = 99;
		gc.fill = GridBagConstraints.BOTH;
		gc.weightx = 1;
		gc.weighty = 1;
		advancedPanel.add(Box.createVerticalBox(), gc);

        tabbedPane.addTab("jPanel8", null, registrationPanel, "");//NOI18N
        tabbedPane.addTab("Advanced", null, advancedPanel, "");//NOI18N

        getContentPane().add(tabbedPane, BorderLayout.CENTER);

        getContentPane().add(eastPanel, BorderLayout.WEST);

        getContentPane().add(westPanel, BorderLayout.EAST);
    }

    private void cancelButtonActionPerformed() {
		doClose(RET_CANCEL);
    }

    private void okButtonActionPerformed() {
    	
	// Each non-empty key, after trimming, must pass its DatabaseOptions check, while an empty
	// field is allowed. The first failing check shows a message and returns, so the dialog stays
	// open and returnStatus is unchanged.
	if (!(jchemLicKeyTextField.getText().trim().equals("")) &&
	    !DatabaseOptions.isValidRegistrationCode(jchemLicKeyTextField.getText().trim())) {
	    MessageDialog.showMessage(this,
			              "Invalid JChem registration code.\n"+
				      "If you don't know the code, leave the field empty "+
				      "and you can use JChem in demo mode.\n"+
				      "In demo mode only one search can be performed per minute.");
	    return;
	}
		     
	if (! (jklustorLicKeyTextField.getText().trim().equals("")) &&
	    !DatabaseOptions.isValidClusterRegistrationCode(jklustorLicKeyTextField.getText().trim())) {
	    MessageDialog.showMessage(this,
				      "Invalid JKlustor registration code.\n"+
				      "If you don't know the code, leave the field empty."+
				      " You will be able to cluster upto 1000 structures");
	    return;
	}
	
	if (! (cartridgeLicKeyTextField.getText().trim().equals("")) &&
	    !DatabaseOptions.isValidCartridgeRegistrationCode(cartridgeLicKeyTextField.getText().trim())) {
	    MessageDialog.showMessage(this,
				      "Invalid Cartridge registration code.\n"+
				      "If you don't know the code, leave the field empty."+
				      " You will be able to perform select statements\nbut you get only the first 100 structures of the result");
	    return;
	}

	// Runs only after the three checks above have passed, so the cartridge key here is either
	// empty or valid. For example, a blank first key together with a cartridge key that passes its
	// check shows this message and keeps the dialog open.
	if ((jchemLicKeyTextField.getText().trim().equals("")) &&
	    DatabaseOptions.isValidCartridgeRegistrationCode(cartridgeLicKeyTextField.getText())) {
	    MessageDialog.showMessage(this,
				      "Cartridge cannot be registered without valid JChem registration key.");
	    return;
	}
	doClose(RET_OK);
    }

    private void jTextField1ActionPerformed() {//GEN-FIRST:event_jTextField1ActionPerformed
    }//GEN-LAST:event_jTextField1ActionPerformed
    
    /** Closes the dialog */
    final void closeDialog() {//GEN-FIRST:event_closeDialog
		setVisible(false);
		dispose();
    }//GEN-LAST:event_closeDialog
    
	//test
    public static void main(String args[]) {
	// Standalone launcher that shows the dialog with a new ConnectionHandler; show blocks here
	// because the dialog is modal.
	new OptionsDialog(new javax.swing.JFrame(), true,new ConnectionHandler()).show();
    }
    
    private void doClose(int retStatus) {
        // The status is stored before the dialog is hidden, so getData, called after a modal show
        // returns, sees it.
        returnStatus = retStatus;
        setVisible(false);
        dispose();
    }
    
    public void setData(DatabaseOptions dbOptions) {
		// A numeric code of zero means no key is stored, so the field is left empty. This mirrors
		// getData, which writes 0 for an empty or unparsable field.
		if (dbOptions.registrationCode != 0) {
			jchemLicKeyTextField.setText(Long.toString(dbOptions.registrationCode));
		}

		if (dbOptions.clusterRegistrationCode != 0) {
			jklustorLicKeyTextField.setText(Long.toString(dbOptions.clusterRegistrationCode));
		}
	
		if (!dbOptions.cartridgeRegistrationCode.equals("0")) {
			cartridgeLicKeyTextField.setText(dbOptions.cartridgeRegistrationCode);
		}

		// The checkbox shows the inverse of doNotCompressStructureField, so a checked box means
		// compression is on.
		compressCheckBox.setSelected(!dbOptions.doNotCompressStructureField);
		updatesToKeepTextField.setValue(dbOptions.updatesToKeep);
    }
    
    /** @return DatabaseOptions for editing or null if cancelled */
    public DatabaseOptions getData() {
    	// Stays null unless OK closed the dialog.
    	DatabaseOptions dbOptions = null;

		if (returnStatus == RET_OK) {
			try {
				// Loads the current options through conh. If that throws SQLException, a
				// default-constructed DatabaseOptions is used instead, and the edited fields below
				// are copied over it either way.
				dbOptions = new DatabaseOptions(conh);
			} catch (SQLException e) {
				dbOptions = new DatabaseOptions();
			}
	    
			try {
				// Any parse failure stores 0. For example, " 12345 " trims and parses to 12345,
				// while an empty field throws NumberFormatException and gives 0.
				dbOptions.registrationCode = Long.parseLong(jchemLicKeyTextField.getText().trim());
			} catch (Exception e) {
				dbOptions.registrationCode = 0;
			}
	    
			try {
				dbOptions.clusterRegistrationCode = Long.parseLong(jklustorLicKeyTextField.getText().trim());
			} catch (Exception e) {
				dbOptions.clusterRegistrationCode = 0;
			}
	    
			String cartridgeLicKeyCode = cartridgeLicKeyTextField.getText().trim();
			// An empty cartridge key is stored as the string "0", which setData treats as no key.
			if (cartridgeLicKeyCode.length() == 0) {
				dbOptions.cartridgeRegistrationCode = "0";
			} else {
				dbOptions.cartridgeRegistrationCode = cartridgeLicKeyCode;
			}
			
			dbOptions.doNotCompressStructureField = !compressCheckBox.isSelected();
			dbOptions.updatesToKeep = updatesToKeepTextField.getValue();
		}
		return dbOptions;
    }

    private JPanel westPanel;
    private JLabel jLabel1;
    private JLabel jLabel3;
    private JLabel jLabel2;
    private JPanel southPanel;
    private JButton okButton;
    private JTabbedPane tabbedPane;
    private JTextField jchemLicKeyTextField;
    private JButton cancelButton;
    private JTextField cartridgeLicKeyTextField;
    private JTextArea jTextArea1;
    private JPanel eastPanel;
    private JTextField jklustorLicKeyTextField;
    private JPanel registrationPanel;
    private JPanel advancedPanel;
	private JCheckBox compressCheckBox;
	private WholeNumberField updatesToKeepTextField;

    /**
     * Connection source, used only by getData to load the stored options.
     */
    private ConnectionHandler conh;
}
