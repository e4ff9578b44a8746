/*
 * Runs one modal Swing dialog that gathers the options for one of four table operations, picked by
 * the type code given to the constructor: import from a file, export to a file, delete rows or
 * drop a table, or regenerate tables. The constructor stores the type and the optional connection
 * handler, then initialize builds the content pane through lazy getters that add only the widgets
 * for that type, registers listeners, and packs. A caller fills the widgets with setData, shows
 * the dialog, and afterwards reads getData, which returns null unless Ok was pressed.
 * textsFilledCheck keeps Ok disabled until the table and, for file operations, a file name are
 * filled in. In regenerate mode a per-table absolute stereo setting is read through TableInfo and
 * saved through DatabaseProperties on the connection handler.
 */
package beldetia.jchem.gui;

import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.TableInfo;
import beldetia.jchem.db.TransferDialogData;
import beldetia.jchem.file.FileInfo;
import beldetia.reaction.Standardizer;
import beldetia.util.ConfigTools;
import beldetia.util.ConnectionHandler;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;
import java.util.Enumeration;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.BevelBorder;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A TransferDialog is a dialog asking for file specific details during import and export,
 * for affected rows during deleting and for table options during regeneration.
 */
public class TransferDialog extends javax.swing.JDialog
 implements CaretListener, ChangeListener, ActionListener, ItemListener {

    /**
     * Type codes matching the constructor's documented numbers; getTableComboBox tests the
     * literals 0, 1 and 3 directly, so these values must not be changed on their own.
     */
    private static final int IMPORT = 0;
    private static final int EXPORT = 1;
    private static final int DELETE = 2;
    private static final int REGENERATE = 3;

    /**
     * Fixed at construction; widgets are built only for this type, so fields belonging to the
     * other types stay null and must not be touched in this mode.
     */
    private int type;

    private javax.swing.JPanel ivjJDialogContentPane = null;
    private javax.swing.JButton ivjCancelButton = null;
    private javax.swing.JButton ivjNextButton = null;
    private javax.swing.JComboBox ivjTableComboBox = null;
    private JButton ivjBrowseButton = null;
    private javax.swing.JTextField ivjFileNameTextField = null;
    private javax.swing.JFileChooser ivjFileChooser = null;

    /**
     * Set true only by connNextPressed and reset by initialize and setData; getData returns null
     * while it is false, which covers Cancel and closing the window.
     */
    boolean isNextPressed;
    private WholeNumberField ivjNumberOfLinesField = null;
    private javax.swing.JCheckBox ivjWholeFileCheckBox = null;
    private javax.swing.JCheckBox ivjIsHaltAtErrorCheckBox = null;
    private javax.swing.JCheckBox ivjAreDuplicateStructuresAllowedCheckBox = null;
    private javax.swing.JCheckBox ivjChiralFlagCheckBox = null;
    private javax.swing.JCheckBox ivjAllowEmptyStructuresCheckBox = null;
    private javax.swing.JRadioButton ivjDropTableRadioButton = null;
    private javax.swing.JRadioButton ivjDeleteRowsRadioButton = null;
    private javax.swing.ButtonGroup ivjDeleteButtonGroup = null;
    private javax.swing.JTextField ivjDeleteWhereTextField = null;
    private JCheckBox ivjRegenerateAllCheckBox = null;
    private JCheckBox standardizeCheckBox = null;
    /**
     * Holds the configuration text converted from a custom XML file, and is non-null only after
     * that text has been read and accepted by a Standardizer; passed to getData in regenerate
     * mode.
     */
    private String standardizerConfig = null;
    private JRadioButton customStandRadioButton = null;
    private JRadioButton defaultStandRadioButton = null;
    private javax.swing.JCheckBox absoluteStereoCheckBox = null;
    private javax.swing.JButton saveAbsoluteStereoButton = null;
    
    /**
     * Null when the two-argument constructor is used; only saveAbsoluteStereo and
     * tableSelectionChanged use it, both in regenerate mode.
     */
    private ConnectionHandler conh = null;

    /**
     * Constructs a TransferDialog with the given owner frame and type. Type can be
     * import (0), export (1), delete (2) or regenerate (3).
     * @param _owner the owner frame of the TransferDialog
     * @param _type the type of transfer the dialog is used for
     */
    public TransferDialog( Frame _owner, int _type ) {
		// Delegates with a null connection handler.
		this(_owner, _type, null);
    }

    public TransferDialog( Frame _owner, int _type, ConnectionHandler conh ) {
        super( _owner );
        type = _type;
        this.conh = conh;
        // initialize must run after type is stored, because every widget getter and layout branch
        // reads it.
        initialize();
    }

     /**
      * Serves only the Browse, Cancel and Ok buttons, the three sources registered in
      * initConnections; the Ok check runs first on every event, then the source decides which
      * handler runs.
      */
     public void actionPerformed(ActionEvent e) {
        textsFilledCheck();
        if ( e.getSource() == getBrowseButton() ) {
            connBrowsePressed();
        }
        if ( e.getSource() == getCancelButton() ) {
            connCancelPressed();
        }
        if ( e.getSource() == getNextButton() ) {
            connNextPressed();
        }
    }

    public void cancelButton_ActionEvents() {
    }

    /**
     * Typing in the file name field moves the caret, so each edit re-evaluates whether Ok may be
     * enabled.
     */
    public void caretUpdate(CaretEvent e) {
        if ( e.getSource() == getFileNameTextField() ) {
            connFileTextFieldAction();
        }
    }

    /**
     * Import uses an open dialog, any other type a save dialog; Browse exists only for import and
     * export. On approval the absolute path is written to the file field, which in turn triggers
     * the caret listener and the Ok check. Returns the chooser's option code.
     */
    private int connBrowsePressed() {
        int connBrowsePressedResult = 0;

        try {
            connBrowsePressedResult = 
                 type == IMPORT ? getFileChooser().showOpenDialog( this ) : getFileChooser().showSaveDialog( this );
            if ( connBrowsePressedResult == JFileChooser.APPROVE_OPTION ) {
                getFileNameTextField().setText( getFileChooser().getSelectedFile().getAbsolutePath() );
            }
        } catch ( java.lang.Throwable exc ) {
            handleException( exc );
        }
        return connBrowsePressedResult;
    }

    /**
     * Hides without setting isNextPressed, so getData afterwards returns null.
     */
    private void connCancelPressed() {
        try {
            setVisible( false );
        } catch ( Throwable exc ) {
            handleException( exc );
        }
    }

    /**
     * Passes a null event; wholeFileCheckBox_StateChanged does not read its argument.
     */
    private void connEtoC1() {
        try {
            wholeFileCheckBox_StateChanged( null );
        } catch ( java.lang.Throwable exc ) {
            handleException( exc );
        }
    }

    private void connFileTextFieldAction() {
        try {
            textsFilledCheck();
        } catch ( java.lang.Throwable exc ) {
            handleException( exc );
        }
    }
    
    
    /**
     * For export, a name whose format FileInfo.getFormat cannot determine (result -1) shows a
     * message and keeps the dialog open with the flag unset; import names are not checked here.
     * The flag is set before hiding so the caller, which regains control when the modal dialog
     * hides, sees it.
     */
    private void connNextPressed() {
        if ( type == EXPORT ) {
            String filename = ivjFileNameTextField.getText();
            if (FileInfo.getFormat(filename) == -1) {
				MessageDialog.showMessage(this, "Unknown file format.");
				return;
            }
        }
        isNextPressed = true;
        try {
            setVisible( false );
        } catch ( Throwable exc ) {
            handleException( exc );
        }
    }

    /**
     * Reached from itemStateChanged when the table selection changes.
     */
    private void connTableComboBoxAction() {
        try {
            textsFilledCheck();
        } catch ( java.lang.Throwable exc ) {
            handleException( exc );
        }
    }

    /**
     * Like the other ivj getters, creates the widget on the first call and returns the same
     * instance afterwards; because handleException discards errors, a failed creation leaves the
     * field null.
     */
    private javax.swing.JButton getBrowseButton() {
        if ( ivjBrowseButton == null ) {
            try {
                ivjBrowseButton = new JButton();
                ivjBrowseButton.setName( "BrowseButton" );
                ivjBrowseButton.setText( "Browse" );
            } catch ( java.lang.Throwable exc ) {
                handleException( exc );
            }
        }
        return ivjBrowseButton;
    }

    private javax.swing.JButton getCancelButton() {
        if ( ivjCancelButton == null ) {
            try {
                ivjCancelButton = new javax.swing.JButton();
                ivjCancelButton.setName( "CancelButton" );
                ivjCancelButton.setText( "Cancel" );
            } catch ( java.lang.Throwable exc ) {
                handleException( exc );
            }
        }
        return ivjCancelButton;
    }

    /**
     * Joined with the rows button into ivjDeleteButtonGroup in getJDialogContentPane.
     */
    private javax.swing.JRadioButton getDropTableRadioButton() {
        if ( ivjDropTableRadioButton == null ) {
            try {
                ivjDropTableRadioButton = new javax.swing.JRadioButton();
                ivjDropTableRadioButton.setName( "DropTableRadioButton" );
                ivjDropTableRadioButton.setText( "Drop table" );
            } catch ( java.lang.Throwable exc ) {
                handleException( exc );
            }
        }
        return ivjDropTableRadioButton;
    }

    private javax.swing.JRadioButton getDeleteRowsRadioButton() {
        if ( ivjDeleteRowsRadioButton == null ) {
            try {
                ivjDeleteRowsRadioButton = new javax.swing.JRadioButton();
                ivjDeleteRowsRadioButton.setName( "DeleteRowsRadioButton" );
                ivjDeleteRowsRadioButton.setText( "Delete rows WHERE" );
            } catch ( java.lang.Throwable exc ) {
                handleException( exc );
            }
        }
        return ivjDeleteRowsRadioButton;
    }

    private javax.swing.ButtonGroup getDeleteButtonGroup() {
        if ( ivjDeleteButtonGroup == null ) {
            try {
                ivjDeleteButtonGroup = new javax.swing.ButtonGroup();
            } catch ( java.lang.Throwable exc ) {
                handleException( exc );
            }
        }
        return ivjDeleteButtonGroup;
    }

    /**
     * The text is passed unchanged into deleteWhereString by getData; nothing here checks it.
     */
    private javax.swing.JTextField getDeleteWhereTextField() {
        if ( ivjDeleteWhereTextField == null ) {
            try {
                ivjDeleteWhereTextField = new javax.swing.JTextField();
                ivjDeleteWhereTextField.setName( "DeleteWhereTextField" );
                ivjDeleteWhereTextField.setToolTipText( "SQL WHERE statement (e.g: \"CD_ID<1000 OR CD_MOLWEIGHT<200\")" );
                ivjDeleteWhereTextField.setText( "" );
                ivjDeleteWhereTextField.setPreferredSize( new java.awt.Dimension( 300, 20 ) );
            } catch ( java.lang.Throwable exc ) {
                handleException( exc );
            }
        }
        return ivjDeleteWhereTextField;
    }

    private JCheckBox getRegenerateAllCheckBox() {
        if ( ivjRegenerateAllCheckBox == null ) {
            try {
                ivjRegenerateAllCheckBox = new JCheckBox();
                ivjRegenerateAllCheckBox.setName( "RegenerateAllCheckBox" );
                ivjRegenerateAllCheckBox.setText( "Regenerate all tables" );
            } catch ( java.lang.Throwable exc ) {
                handleException( exc );
            }
        }
        return ivjRegenerateAllCheckBox;
    }

    /**
     * Builds a new TransferDialogData from the current widgets for this type only: all table names
     * are copied, plus the selected one, the file name for import and export, and the
     * mode-specific options.
     */
    public TransferDialogData getData() {
        if (isNextPressed) {
            TransferDialogData tdd = new TransferDialogData( type );
            for ( int i = 0; i < ivjTableComboBox.getItemCount(); i++ ) {
                tdd.tables.addElement( ivjTableComboBox.getItemAt( i ) );
            }
            tdd.selectedTable = ( String ) ivjTableComboBox.getSelectedItem();
            if ( ( type == IMPORT ) || ( type == EXPORT ) ) {
                tdd.fileName = ivjFileNameTextField.getText();
            }
            if ( type == IMPORT ) {
                // A line count is used only when the whole-file box is unchecked and a file name
                // exists; 0 is raised to 1 because 0 is the value meaning whole file, the same
                // mapping setData reads back. Example: unchecked with the field left at 0 gives
                // numberOfLines 1.
                if ( ( !ivjWholeFileCheckBox.isSelected() ) && ( !ivjFileNameTextField.getText().equals( "" ) ) ) {
                    tdd.numberOfLines = ivjNumberOfLinesField.getValue();
					if (tdd.numberOfLines == 0) {
						tdd.numberOfLines = 1;
					}
                } else         {
                    tdd.numberOfLines = 0;
                }
                tdd.isHaltAtError = ivjIsHaltAtErrorCheckBox.isSelected();
                tdd.areDuplicateStructuresAllowed = ivjAreDuplicateStructuresAllowedCheckBox.isSelected();
                tdd.setChiralFlag = ivjChiralFlagCheckBox.isSelected();
                tdd.allowEmptyStructures = ivjAllowEmptyStructuresCheckBox.isSelected();
            }
            if ( type == DELETE ) {
                tdd.isDrop = ivjDropTableRadioButton.isSelected();
                tdd.deleteWhereString = ivjDeleteWhereTextField.getText();
            }
            // standardizerConfig is null unless a custom file was loaded and validated.
            if ( type == REGENERATE ) {
                tdd.regenerateAll = ivjRegenerateAllCheckBox.isSelected();
                tdd.standardizerConfig = standardizerConfig;
                tdd.changeStandardization = standardizeCheckBox.isSelected();
                tdd.absoluteStereo = absoluteStereoCheckBox.isSelected();
            }
            return tdd;
        } else return null;
    }
    
 
    /**
     * Passing null leaves the selection empty and the all-structures filter as the default.
     */
    private javax.swing.JFileChooser getFileChooser() {
		return getFileChooser(null);
    }

    /**
     * Builds the chooser once: filters are added in order, the all-structures filter starts as
     * default, and each later single-format filter whose accept test passes for the given file
     * replaces it, so the last match wins; the SDfile filter is never made the default.
     * Preselecting a filter happens only on the first call, while the selected file is updated on
     * every call with a non-empty name.
     */
    private javax.swing.JFileChooser getFileChooser(String fileName) {
        if ( ivjFileChooser == null ) {
            try {
				ivjFileChooser = new javax.swing.JFileChooser();
				File file = null;    	
				if (fileName != null) {
	  	       		file = new File(fileName);
				}
                ivjFileChooser.setFileSelectionMode( JFileChooser.FILES_ONLY );
                ivjFileChooser.setName( "FileChooser" );
				StructureFileFilter filter = new StructureFileFilter(
										new String[] { "sd", "sdf", "jtf", "smi", "mol", "rd", "rdf", "rxn", "mrv" },
										"All structure files");
                ivjFileChooser.addChoosableFileFilter(filter);
                StructureFileFilter def = filter;
				filter = new StructureFileFilter(
										new String[] { "sd", "sdf" },
										"MDL SDfiles");
                ivjFileChooser.addChoosableFileFilter(filter);
				filter = new StructureFileFilter("jtf", "JChem Table Format");
                ivjFileChooser.addChoosableFileFilter(filter);
				if (filter.accept(file)) def = filter;
				filter = new StructureFileFilter("smi", "Daylight SMILES files");
                ivjFileChooser.addChoosableFileFilter(filter);
				if (filter.accept(file)) def = filter;
				filter = new StructureFileFilter("mol", "MDL Molfiles");
                ivjFileChooser.addChoosableFileFilter(filter);
				if (filter.accept(file)) def = filter;
				filter = new StructureFileFilter(
										new String[] { "rd", "rdf" },
										"MDL RDfiles");
                ivjFileChooser.addChoosableFileFilter(filter);
                if (filter.accept(file)) def = filter;
				filter = new StructureFileFilter("rxn", "MDL Rxnfiles");
                ivjFileChooser.addChoosableFileFilter(filter);
                if (filter.accept(file)) def = filter;
				filter = new StructureFileFilter("mrv", "Marvin document");
                ivjFileChooser.addChoosableFileFilter(filter);
                if (filter.accept(file)) def = filter;
				ivjFileChooser.setFileFilter(def);
                // The title is fixed when the chooser is first built.
                if ( type == IMPORT ) {
                    ivjFileChooser.setDialogTitle( "Choose File to Import" );
                } else         {
                    ivjFileChooser.setDialogTitle( "Choose File to Export" );
                }
            } catch ( java.lang.Throwable exc ) {
                handleException( exc );
            }
        }

		// Runs even when the chooser already existed, so a later setData still moves the selection
		// to the new name.
		if ((fileName != null) && !fileName.equals("")) {
			File file = new File(fileName);
			ivjFileChooser.setSelectedFile(file);
		}

        return ivjFileChooser;
    }

    private javax.swing.JTextField getFileNameTextField() {
        if ( ivjFileNameTextField == null ) {
            try {
                ivjFileNameTextField = new javax.swing.JTextField();
                ivjFileNameTextField.setName( "FileNameTextField" );
                // Import reads "input"; export, the only other type with this field, reads
                // "output".
                ivjFileNameTextField.setToolTipText( "Path of " +
                 ( type == IMPORT ? "input" : "output" ) +
                 " file" );
                ivjFileNameTextField.setText( "" );
                ivjFileNameTextField.setPreferredSize( new java.awt.Dimension( 300, 20 ) );
            } catch ( java.lang.Throwable exc ) {
                handleException( exc );
            }
        }
        return ivjFileNameTextField;
    }

    /**
     * GridBagLayout.setConstraints stores a copy of the constraints, so callers may keep changing
     * one GridBagConstraints object between additions.
     */
    private void addToGrid(
     JPanel pane, Component comp, GridBagLayout g, GridBagConstraints c) {

       g.setConstraints(comp, c);
       pane.add(comp);

    }

    /**
     * Enables the two radio buttons only while "Change standardization" is checked; unchecking
     * does not clear standardizerConfig, so getData still hands over any loaded configuration
     * along with changeStandardization false.
     */
    private void standardizeCheckBoxActionPerformed() {
        if (standardizeCheckBox.isSelected()) {
            defaultStandRadioButton.setEnabled(true);
            customStandRadioButton.setEnabled(true);
        } else {
            defaultStandRadioButton.setEnabled(false);
            customStandRadioButton.setEnabled(false);
        }
    }

    /**
     * Not lazy: each call creates a new box, so the caller must store the result;
     * getStandardizationPanel assigns it to the field.
     */
    private JCheckBox getStandardizeCheckBox() {
        JCheckBox chb = new JCheckBox( "Change standardization", false);
        chb.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                try {
                    standardizeCheckBoxActionPerformed();
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        });

        return chb;
    }

    /**
     * Also not lazy; clicking the button fires an action event even when it is already selected,
     * so each click on it runs the custom file selection again.
     */
    private JRadioButton getCustomStandRadioButton() {
        JRadioButton button = new JRadioButton("Custom standardization");
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                try {
                    customStandRadioButtonActionPerformed();
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        });
        return button;
    }

    /**
     * Lets the user pick only XML files, then converts and validates the file; a cancelled
     * chooser, unreadable file or configuration rejected by Standardizer shows a message where
     * applicable and reselects the default button, leaving standardizerConfig null. When the
     * button is not selected the configuration is cleared.
     */
    private void customStandRadioButtonActionPerformed() {
        if (customStandRadioButton.isSelected()) {
            JFileChooser fc = new JFileChooser();
            fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
            StructureFileFilter filter = new StructureFileFilter (
                new String[] { "xml" }, "Standardizer configuration files" );
            fc.addChoosableFileFilter( filter );
            try {
                fc.setAcceptAllFileFilterUsed(false);
            } catch (Exception e) {
                // ignored
            }

            // The result code is not read; a cancel is detected by getSelectedFile returning null
            // on this freshly created chooser.
            fc.showOpenDialog(null);

            File configFile = fc.getSelectedFile();
            if (configFile == null) {
                defaultStandRadioButton.setSelected(true);
                return;
            }

            // Cleared first so any failure below leaves null, which the check after the try turns
            // into a switch back to default.
            standardizerConfig = null;
            try {
                standardizerConfig = ConfigTools.convertStructures(configFile);
                try {
                    // Constructed only as a check; the instance is discarded and any exception
                    // counts as an invalid configuration.
                    new Standardizer(standardizerConfig);
                } catch (Exception e) {
                    MessageDialog.showMessage(this, "Invalid standardizer configuration file.");
                    standardizerConfig = null;
                }
            } catch (IOException e) {
                MessageDialog.showMessage(
                    this, "Error while reading custom standardizer configuration from file.");
                standardizerConfig = null;
            }

            if (standardizerConfig == null) {
                defaultStandRadioButton.setSelected(true);
            }
        } else {
            standardizerConfig = null;
        }
    }

    /**
     * Places the checkbox across two columns in row 0 and a 30x10 spacer spanning rows 1 and 2 in
     * column 0, which indents the two radio buttons stacked in column 1. Default is preselected
     * and both buttons start disabled until the checkbox is ticked. Each call creates new widgets
     * and overwrites the fields, so it is called once, from getJDialogContentPane.
     */
    private JPanel getStandardizationPanel() {
          JPanel panel = new JPanel();
          panel.setBorder(new BevelBorder(BevelBorder.RAISED));
          panel.setLayout(new GridBagLayout());
          GridBagConstraints gc = new GridBagConstraints();
          gc.fill = GridBagConstraints.BOTH;
          gc.weightx = 1;
          gc.weighty = 1;

          gc.gridx = 0;
          gc.gridy = 0;
          gc.anchor = GridBagConstraints.WEST;
          standardizeCheckBox = getStandardizeCheckBox();
          customStandRadioButton = getCustomStandRadioButton();
          defaultStandRadioButton = new JRadioButton("Default standardization");
          ButtonGroup bg = new ButtonGroup();
          bg.add(customStandRadioButton);
          bg.add(defaultStandRadioButton);
          defaultStandRadioButton.setSelected(true);
          defaultStandRadioButton.setEnabled(false);
          customStandRadioButton.setEnabled(false);

          gc.gridwidth = 2;
          panel.add(standardizeCheckBox, gc);
          gc.gridy = 1;
          gc.gridwidth = 1;
          gc.gridheight = 2;
          panel.add(Box.createRigidArea(new Dimension(30, 10)), gc);
          gc.gridy=1;
          gc.gridx=1;
          gc.gridheight = 1;
          panel.add(defaultStandRadioButton, gc);
          gc.gridy=2;
          panel.add(customStandRadioButton, gc);

          return panel;
      }

      /**
       * Puts the checkbox at cell (0,0) and the Save button diagonally below at (1,1), anchored to
       * the south-east corner with a 5-pixel bottom and right inset.
       */
      private JPanel getAbsoluteStereoPanel() {
          JPanel panel = new JPanel();
          panel.setBorder(new BevelBorder(BevelBorder.RAISED));
          panel.setLayout(new GridBagLayout());
          GridBagConstraints gc = new GridBagConstraints();
          gc.fill = GridBagConstraints.BOTH;
          gc.weightx = 1;
          gc.weighty = 1;
          
          gc.gridx = 0;
          gc.gridy = 0;
          gc.anchor = GridBagConstraints.WEST;
          
          panel.add(getAbsoluteStereoCheckBox(), gc); 
          gc.gridx = 1;
          gc.gridy = 1;
          gc.anchor = GridBagConstraints.SOUTHEAST;
          gc.insets = new Insets(0, 0, 5, 5);
          panel.add(getSaveAbsoluteStereoButton(), gc);
          
          return panel;
      }
      
      private JCheckBox getAbsoluteStereoCheckBox() {
          if (absoluteStereoCheckBox == null) {
              absoluteStereoCheckBox = new JCheckBox("Assume absolute stereo flag");
          }
          return absoluteStereoCheckBox;
      }
      
      /**
       * Attaches a new listener on every call even when the button already exists, so it must be
       * called only once to keep Save from running more than once per click.
       */
      private javax.swing.JButton getSaveAbsoluteStereoButton() {
          if (saveAbsoluteStereoButton == null) {
              saveAbsoluteStereoButton = new javax.swing.JButton("Save");
          }
          saveAbsoluteStereoButton.addActionListener(new ActionListener() {
              public void actionPerformed(ActionEvent e) {
                  saveAbsoluteStereo();
              }
          });
          return saveAbsoluteStereoButton;
      }
      
      /**
       * Writes the property "table.<name>.absoluteStereo" with "true" or "false" for the selected
       * table; example: table MOLS with the box checked stores table.MOLS.absoluteStereo=true. On
       * any exception the stack trace is printed and no confirmation appears.
       */
      private void saveAbsoluteStereo() {
    	  String tableName = (String)ivjTableComboBox.getSelectedItem();
    	  try {
			DatabaseProperties dbprop = new DatabaseProperties(conh);
			dbprop.setProperty(
					"table." + tableName + ".absoluteStereo",
					"" + absoluteStereoCheckBox.isSelected());
    	  } catch (Exception e) {
    		  e.printStackTrace();
    		  return;
    	  }
    	  MessageDialog.showMessage(this, "Absolute stereo setting saved.");
      }
      

      /**
       * Uses a BorderLayout with 10-pixel gaps: spacers pad north, east and west, the form grid
       * sits in the center and the Ok/Cancel row at the south. In the grid, a component added with
       * gridwidth REMAINDER ends its row, so the table row is the label, the three-column combo
       * box and a spacer, and each type section then starts on a new row.
       */
      private javax.swing.JPanel getJDialogContentPane() {
        if ( ivjJDialogContentPane == null ) {
            try {
                ivjJDialogContentPane = new javax.swing.JPanel();
                ivjJDialogContentPane.setName( "JDialogContentPane" );
                ivjJDialogContentPane.setLayout( new java.awt.BorderLayout( 10, 10 ) );

                javax.swing.JPanel textPane = new javax.swing.JPanel();
                GridBagLayout g = new GridBagLayout();
                textPane.setLayout( g );
                GridBagConstraints c = new GridBagConstraints();
                c.fill = GridBagConstraints.BOTH ;
                c.insets = new java.awt.Insets( 5, 5, 5, 5 );

                c.gridwidth = 1;
                addToGrid(textPane, new javax.swing.JLabel( "Database table: " ), g, c);
                c.gridwidth = 3;
                addToGrid(textPane, getTableComboBox(), g, c);
                c.gridwidth = GridBagConstraints.REMAINDER;
                addToGrid(textPane, Box.createRigidArea( new Dimension( 10, 10 ) ), g, c);
                // The regenerate-all listener disables the table choice and the Save button, since
                // no single table applies, and rechecks Ok; saveAbsoluteStereoButton already
                // exists by the time a click can reach it, because getAbsoluteStereoPanel runs
                // while the pane is built.
                if ( type == REGENERATE ) {
                    getRegenerateAllCheckBox();
                    addToGrid(textPane, ivjRegenerateAllCheckBox, g, c);
                    ActionListener listener = new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            ivjTableComboBox.setEnabled(!ivjRegenerateAllCheckBox.isSelected());
                            textsFilledCheck();
                            saveAbsoluteStereoButton.setEnabled(!ivjRegenerateAllCheckBox.isSelected());
                        }
                    };
                    ivjRegenerateAllCheckBox.addActionListener( listener );
                    addToGrid(textPane, getStandardizationPanel(), g, c);
                    addToGrid(textPane, getAbsoluteStereoPanel(), g, c);
                }
                // The where field is enabled with a white background only while "Delete rows" is
                // selected; it starts that way because the rows button is preselected, and the
                // listener updates it only on clicks.
                if ( type == DELETE ) {
                    getDropTableRadioButton();
                    getDeleteRowsRadioButton();
                    getDeleteButtonGroup();
                    getDeleteWhereTextField();
                    ivjDeleteButtonGroup.add( ivjDeleteRowsRadioButton );
                    ivjDeleteButtonGroup.add( ivjDropTableRadioButton );
                    ivjDeleteRowsRadioButton.setSelected( true );
                    ActionListener listener = new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            ivjDeleteWhereTextField.setEnabled( ivjDeleteRowsRadioButton.isSelected() );
                            if ( ivjDeleteRowsRadioButton.isSelected() )         {
                                ivjDeleteWhereTextField.setBackground( Color.white );
                            } else         {
                                ivjDeleteWhereTextField.setBackground( Color.lightGray );
                            }
                        }
                    };
                    ivjDeleteRowsRadioButton.addActionListener( listener );
                    ivjDropTableRadioButton.addActionListener( listener );
                    c.gridwidth = 1;
                    addToGrid(textPane, ivjDeleteRowsRadioButton, g, c);
                    c.gridwidth = GridBagConstraints.REMAINDER;
                    addToGrid(textPane, ivjDeleteWhereTextField, g, c);
                    addToGrid(textPane, ivjDropTableRadioButton, g, c);
                }
                if ( ( type == IMPORT ) || ( type == EXPORT ) ) {
                    c.gridwidth = 1;
                    addToGrid(textPane, new javax.swing.JLabel( ( type == IMPORT ? "Input" : "Output" ) + " file: " ), g, c);
                    c.gridwidth = 3;
                    addToGrid(textPane, getFileNameTextField(), g, c);
                    c.gridwidth = GridBagConstraints.REMAINDER;
                    addToGrid(textPane, getBrowseButton(), g, c);
                }
                if ( type == IMPORT ) {
                    c.gridwidth = GridBagConstraints.REMAINDER;
                    addToGrid(textPane, getWholeFileCheckBox(), g, c);
                    c.gridwidth = 2;
                    addToGrid(textPane, new javax.swing.JLabel( "        Number of lines to check: " ), g, c);
                    c.gridwidth = 1;
                    addToGrid(textPane, getNumberOfLinesField(), g, c);

                    c.gridwidth = GridBagConstraints.REMAINDER;
                    addToGrid(textPane, Box.createRigidArea( new Dimension( 10, 10 ) ), g, c);
                    c.gridwidth = 2;
                    addToGrid(textPane, getIsHaltAtErrorCheckBox(), g, c);
                    c.gridwidth = GridBagConstraints.REMAINDER;
                    addToGrid(textPane, getAreDuplicateStructuresAllowedCheckBox(), g, c);
                    c.gridwidth = 2;
					// Absolute coordinates put the chiral flag and empty-structure boxes on one
					// row, at columns 0 and 2, each two columns wide.
					c.gridx = 0;
					c.gridy = 10;
                    addToGrid(textPane, getChiralFlagCheckBox(), g, c);

					c.gridx = 2;
                    addToGrid(textPane, getAllowEmptyStructuresCheckBox(), g, c);
                }

                javax.swing.JPanel buttonPane = new javax.swing.JPanel();
                buttonPane.setLayout( new javax.swing.BoxLayout( buttonPane, javax.swing.BoxLayout.X_AXIS ) );
                buttonPane.setBorder( javax.swing.BorderFactory.createEmptyBorder( 0, 10, 10, 10 ) );
                buttonPane.add( javax.swing.Box.createHorizontalGlue() );
                buttonPane.add( getNextButton() );
                buttonPane.add( Box.createRigidArea( new Dimension( 10, 0 ) ) );
                buttonPane.add( getCancelButton() );
                ivjJDialogContentPane.add( Box.createRigidArea( new Dimension( 10, 10 ) ), java.awt.BorderLayout.NORTH );
                ivjJDialogContentPane.add( Box.createRigidArea( new Dimension( 10, 10 ) ), java.awt.BorderLayout.EAST );
                ivjJDialogContentPane.add( Box.createRigidArea( new Dimension( 10, 10 ) ), java.awt.BorderLayout.WEST );
                ivjJDialogContentPane.add( textPane, java.awt.BorderLayout.CENTER );
                ivjJDialogContentPane.add( buttonPane, java.awt.BorderLayout.SOUTH );
            } catch ( java.lang.Throwable exc ) {
                handleException( exc );
            }
        }
        return ivjJDialogContentPane;
    }

    /**
     * Starts disabled; only textsFilledCheck enables it.
     */
    private javax.swing.JButton getNextButton() {
        if ( ivjNextButton == null ) {
            try {
                ivjNextButton = new javax.swing.JButton();
                ivjNextButton.setName( "NextButton" );
                ivjNextButton.setText( "Ok" );
                ivjNextButton.setEnabled( false );
            } catch ( java.lang.Throwable exc ) {
                handleException( exc );
            }
        }
        return ivjNextButton;
    }

    private WholeNumberField getNumberOfLinesField() {
        if ( ivjNumberOfLinesField == null ) {
            try {
                ivjNumberOfLinesField = new WholeNumberField();
                ivjNumberOfLinesField.setName( "NumberOfLinesField" );
                ivjNumberOfLinesField.setToolTipText( "Number of lines to check for type and field names in file" );
                ivjNumberOfLinesField.setPreferredSize( new java.awt.Dimension( 50, 20 ) );
                // Starts disabled because the whole-file box starts checked;
                // wholeFileCheckBox_StateChanged keeps the two in step.
                ivjNumberOfLinesField.setEnabled( false );
            } catch ( java.lang.Throwable exc ) {
                handleException( exc );
            }
        }
        return ivjNumberOfLinesField;
    }

    private javax.swing.JComboBox getTableComboBox() {
        if ( ivjTableComboBox == null ) {
            try {
                ivjTableComboBox = new javax.swing.JComboBox();
                ivjTableComboBox.setName( "TableComboBox" );
                String toolTip = "Table name";
                // Delete mode keeps the generic "Table name" tooltip.
                if ( type == 0 ) { // importing
                    toolTip = "Name of table where the file will be imported into";
                } else if ( type == 1 ) { // exporting
                    toolTip = "Name of table to export from";
                } else if ( type == 3 ) { // regenerating
                    toolTip = "Name of table to regenerate";
                }
                ivjTableComboBox.setToolTipText( toolTip );
                ivjTableComboBox.setPreferredSize( new java.awt.Dimension( 200, 25 ) );
                ivjTableComboBox.setEditable( false );
                // Fires on selection changes, including those from addItem and setSelectedItem in
                // setData, so regenerate mode loads the stereo flag for the preselected table; the
                // Ok check is wired separately as an item listener in initConnections.
                ivjTableComboBox.addActionListener( new ActionListener() {
                    public void actionPerformed( ActionEvent e ) {
                        tableSelectionChanged();
                    }
                } );
            } catch ( java.lang.Throwable exc ) {
                handleException( exc );
            }
        }
        return ivjTableComboBox;
    }

    private javax.swing.JCheckBox getWholeFileCheckBox() {
        if ( ivjWholeFileCheckBox == null ) {
            try {
                ivjWholeFileCheckBox = new javax.swing.JCheckBox();
                ivjWholeFileCheckBox.setName( "WholeFileCheckBox" );
                ivjWholeFileCheckBox.setSelected( true );
                ivjWholeFileCheckBox.setText( "Check whole file for field names in selected file" );
            } catch ( java.lang.Throwable exc ) {
                handleException( exc );
            }
        }
        return ivjWholeFileCheckBox;
    }

    private javax.swing.JCheckBox getIsHaltAtErrorCheckBox() {
        if ( ivjIsHaltAtErrorCheckBox == null ) {
            try {
                ivjIsHaltAtErrorCheckBox = new javax.swing.JCheckBox();
                ivjIsHaltAtErrorCheckBox.setName( "IsHaltAtErrorCheckBox" );
                ivjIsHaltAtErrorCheckBox.setSelected( true );
                ivjIsHaltAtErrorCheckBox.setText( "Halt if an error occurs" );
            } catch ( java.lang.Throwable exc ) {
                handleException( exc );
            }
        }
        return ivjIsHaltAtErrorCheckBox;
    }

    private javax.swing.JCheckBox getAreDuplicateStructuresAllowedCheckBox() {
        if ( ivjAreDuplicateStructuresAllowedCheckBox == null ) {
            try {
                ivjAreDuplicateStructuresAllowedCheckBox = new javax.swing.JCheckBox();
                ivjAreDuplicateStructuresAllowedCheckBox.setName( "AreDuplicateStructuresAllowedCheckBox" );
                ivjAreDuplicateStructuresAllowedCheckBox.setSelected( true );
                ivjAreDuplicateStructuresAllowedCheckBox.setText( "Allow duplicate structures" );
            } catch ( java.lang.Throwable exc ) {
                handleException( exc );
            }
        }
        return ivjAreDuplicateStructuresAllowedCheckBox;
    }

    private javax.swing.JCheckBox getChiralFlagCheckBox() {
        if ( ivjChiralFlagCheckBox == null ) {
            try {
                ivjChiralFlagCheckBox = new javax.swing.JCheckBox();
                ivjChiralFlagCheckBox.setName( "ChiralFlagCheckBox" );
                ivjChiralFlagCheckBox.setSelected( false );
                ivjChiralFlagCheckBox.setText( "Set chiral flag for MDL formats" );
            } catch ( java.lang.Throwable exc ) {
                handleException( exc );
            }
        }
        return ivjChiralFlagCheckBox;
    }

    private javax.swing.JCheckBox getAllowEmptyStructuresCheckBox() {
        if ( ivjAllowEmptyStructuresCheckBox == null ) {
            try {
                ivjAllowEmptyStructuresCheckBox = new javax.swing.JCheckBox();
                ivjAllowEmptyStructuresCheckBox.setName( "AllowEmptyStructuresCheckBox" );
                ivjAllowEmptyStructuresCheckBox.setSelected( true );
                ivjAllowEmptyStructuresCheckBox.setText( "Allow empty structures" );
            } catch ( java.lang.Throwable exc ) {
                handleException( exc );
            }
        }
        return ivjAllowEmptyStructuresCheckBox;
    }

    /**
     * Has an empty body, so every exception routed here is discarded and execution continues with
     * whatever state was reached.
     */
    private void handleException( Throwable exception ) {
    }

    /**
     * Registers this object for the three buttons and the table combo box; the caret listener is
     * added only where the file field exists, and the change listener only in import mode.
     */
    private void initConnections() {
        getBrowseButton().addActionListener( this );
        getCancelButton().addActionListener( this );
        getNextButton().addActionListener( this );
        getTableComboBox().addItemListener( this );
        if ( ( type == IMPORT ) || ( type == EXPORT ) ) {
            getFileNameTextField().addCaretListener( this );
        }
        if ( type == IMPORT ) {
            getWholeFileCheckBox().addChangeListener( this );
        }
    }

    /**
     * Sets the title by type, leaving it unset for any other code, then builds the pane and
     * listeners, packs to the preferred size and locks it. Being modal, showing the dialog blocks
     * the caller until it is hidden.
     */
    private void initialize() {
        switch ( type ) {
            case IMPORT:
                setTitle( "Import" );
                break;
            case EXPORT:
                setTitle( "Export" );
                break;
            case DELETE:
                setTitle( "Delete" );
                break;
            case REGENERATE:
                setTitle( "Regenerate" );
                break;
        }
        setName( "TransferDialog" );
        setDefaultCloseOperation( javax.swing.JDialog.DISPOSE_ON_CLOSE );
        setModal( true );
        setResizable( true );
        setContentPane( getJDialogContentPane() );
        initConnections();
        pack();
        setResizable( false );
        isNextPressed = false;
    }

    public void itemStateChanged(ItemEvent e) {
        if (e.getSource() == getTableComboBox()) {
            connTableComboBoxAction();
        }
    }
    
    /**
     * Only in regenerate mode, checks the absolute stereo box according to TableInfo for the
     * selected table; errors are printed and the box keeps its state.
     */
    private void tableSelectionChanged() {
        try {
            if (type == REGENERATE ) {
                String tableName = (String)ivjTableComboBox.getSelectedItem();
                absoluteStereoCheckBox.setSelected(TableInfo.isAbsoluteStereo(conh, tableName));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends the given tables to the combo box without removing existing items, so a second call
     * duplicates them. Resetting isNextPressed at the end keeps an Ok from an earlier showing from
     * leaking into the next getData.
     */
    public void setData(TransferDialogData tdd) {
        Enumeration e = tdd.tables.elements();
        while (e.hasMoreElements()) {
            getTableComboBox().addItem(e.nextElement());
        }
        getTableComboBox().setSelectedItem(tdd.selectedTable);
        if ( (type == IMPORT) || (type == EXPORT) ) {
            getFileNameTextField().setText(tdd.fileName);
            // Primes the chooser with the file name so Browse opens at it and, on its first
            // creation, preselects a matching filter.
            getFileChooser(tdd.fileName);
        }
        if (type == IMPORT) {
            // Mirrors getData's mapping: 0 checks the whole-file box, anything else unchecks it;
            // example: 50 unchecks it, the change listener enables the field, and the field shows
            // 50.
            getWholeFileCheckBox().setSelected(tdd.numberOfLines == 0);
            getNumberOfLinesField().setValue(tdd.numberOfLines);
            getIsHaltAtErrorCheckBox().setSelected(tdd.isHaltAtError);
            getAreDuplicateStructuresAllowedCheckBox().setSelected(tdd.areDuplicateStructuresAllowed);
            getChiralFlagCheckBox().setSelected(tdd.setChiralFlag);
            getAllowEmptyStructuresCheckBox().setSelected(tdd.allowEmptyStructures);
        }
        textsFilledCheck();
        isNextPressed = false;
    }

    /**
     * Change events also fire for rollover and press, which only recompute the same enabled state.
     */
    public void stateChanged( ChangeEvent e ) {
        if ( e.getSource() == getWholeFileCheckBox() ) {
            connEtoC1();
        }
    }

    /**
     * Delete and regenerate need a non-empty selected table, or regenerate-all checked; import and
     * export need both a table and a non-empty file name. Example: regenerate with no table
     * selected but regenerate-all checked enables Ok.
     */
    public void textsFilledCheck() {
        boolean b = false;
        if ( ( type == DELETE ) || ( type == REGENERATE ) ) {
            String s1 = (String)getTableComboBox().getSelectedItem();
            b = ( s1 != null ) && !s1.equals( "" );
            if ( ( ivjRegenerateAllCheckBox != null ) && ivjRegenerateAllCheckBox.isSelected() )         {
                b = true;
            }
        } else {
            String s1 = (String)getTableComboBox().getSelectedItem();
            String s2 = getFileNameTextField().getText();
            b = ( s1 != null ) && !s1.equals( "" ) && ( s2 != null ) && !s2.equals( "" );
        }
        getNextButton().setEnabled( b );
    }

    /**
     * The line-count field is editable only when the whole file is not being scanned.
     */
    public void wholeFileCheckBox_StateChanged(ChangeEvent stateChangeEvent) {
        getNumberOfLinesField().setEnabled(!getWholeFileCheckBox().isSelected());
    }
}
