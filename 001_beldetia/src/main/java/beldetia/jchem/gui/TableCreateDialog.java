/*
 * Collects the settings for a new table in a Swing dialog and hands them back as one
 * TableCreateDialogData object. The table-type radio buttons share one listener that refills the
 * fingerprint-length combo box from the per-type FP_* arrays and resets all three fingerprint
 * combos to the UpdateHandler defaults for that type. The two checkbox handlers open file choosers
 * and keep what they read in instance fields: the standardizer XML, the structural key config and
 * its column count. All close paths go through doClose, which records returnStatus. getData
 * returns null unless that status is RET_OK; otherwise it reads the widgets and those fields.
 */
package beldetia.jchem.gui;

import beldetia.jchem.db.FingerprintHandler;
import beldetia.jchem.db.TableCreateDialogData;
import beldetia.jchem.db.UpdateHandler;
import beldetia.marvin.modules.LicenseManager;
import beldetia.reaction.Standardizer;
import beldetia.sss.screen.StrucFPConfig;
import beldetia.util.ConfigTools;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;

public class TableCreateDialog extends JDialog {
    
    /**
     * Status codes kept in returnStatus; the dialog starts as RET_CANCEL, so any close other than
     * OK reports cancel.
     */
    public final static int RET_CANCEL = 0;
    public final static int RET_OK = 1;
    
    /**
     * The three arrays below are indexed by table type, the same index as the radio buttons. The
     * length combo lists unit counts from min to max, each multiplied by the type's multiplier;
     * for type 1 that gives 2*16=32 up to 16*16=256 ints in steps of 16.
     */
    public static int[] FP_MIN_UNITS = {8,2,8,8};
    public static int[] FP_MAX_UNITS = {64,16,64,64};
    /**
     * Step between neighbouring combo entries; for type 3 the entries run 64, 72, … 512.
     */
    public static int[] FP_UNIT_MULIPLIER = {1,16,1,8};
    
    /**
     * Standardizer XML read from the chosen file; null means no custom standardization, and
     * getData copies the field as it is.
     */
    private String standardizerConfig = null;
    /**
     * Config string from StrucFPConfig; it stays null unless a structure file was read without an
     * IOException.
     */
    private String structuralKeyConfig = null;
    /**
     * Number of extra int columns needed for the structural keys, one bit per structure, so 70
     * structures need ceil(70/32)=3 columns.
     */
    private int structuralKeyColumnCount = 0;
    
    /**
     * Set once when the class loads; initComponents reads it to decide whether the table type 3
     * button is shown at all.
     */
    private static boolean markushLicensePresent = false;
    static {
        if (LicenseManager.get().checkLicense("MarkushSearch")) markushLicensePresent = true;
    }
    
    /** Creates new TableCreateDialog */
    public TableCreateDialog(java.awt.Frame parent, boolean modal) {
        // initComponents must run before pack, because pack sizes the dialog from the preferred
        // sizes of the components it adds.
        super(parent, modal);
        initComponents();
        this.setTitle("Create a Table");
        pack();
        setResizable(false);
    }
    
    /**
     * RET_CANCEL until the OK button is pressed; the window close box and Cancel both leave it at
     * RET_CANCEL.
     */
    public int getReturnStatus() {
        return returnStatus;
    }
    
    /**
     * One instance is shared by every table-type button. It finds the selected index and rebuilds
     * the fingerprint combos for it, so changing the type drops any length the user picked before.
     */
    private ActionListener tableModeListener =new ActionListener(){
        public void actionPerformed(ActionEvent e) {
            for(int x=0; x< tableModeButtons.length; x++){
                if(tableModeButtons[x].isSelected()){
                    setFingerprintsForTableMode(x);
                    break;
                }
            }
        }
    };
    
    private javax.swing.JPanel buttonPanel;
    private javax.swing.JPanel jPanel1;
    private java.awt.Panel panel2;
    private java.awt.Panel panel1;
    private java.awt.Panel panel3;
    private javax.swing.JButton okButton;
    private javax.swing.JButton cancelButton;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JTextField tableNameTextField;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JLabel jLabel7;
    private javax.swing.JComboBox numberOfIntsComboBox;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JComboBox numberOfOnesComboBox;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JComboBox numberOfEdgesComboBox;

    private javax.swing.JLabel jLabel6;
    private javax.swing.JLabel jLabel8;
    private javax.swing.JCheckBox standardizeCheckBox;
    private javax.swing.JCheckBox structuralKeysCheckBox;
    private javax.swing.JCheckBox absoluteStereoCheckBox;
    private JRadioButton[] tableModeButtons;
    
    
    // you dont provide the index you provide the length of fp: eg 27 : get index for 27 int long fp
     public static int intCountToIndex(int mode, int intCount) {
    	 // Inverse of indexToIntCount: mode 3 with 64 ints gives 64/8-8=0, and mode 1 with 48 ints
    	 // gives 48/16-2=1. Integer division truncates, so a count that is not a multiple of the
    	 // step maps to the entry below it.
    	 int minUnits = FP_MIN_UNITS[mode];
    	 int multiplier = FP_UNIT_MULIPLIER[mode];
    	 return (intCount/multiplier)-minUnits;
     }

    // you provide the index for the combo fp : you get the length of the fp
     public static int indexToIntCount(int mode, int index) {
    	 // Turns a combo index back into an int count; mode 1, index 1 gives (1+2)*16=48, the
    	 // second entry that setFingerprintsForTableMode adds for that mode.
    	 int minUnits = FP_MIN_UNITS[mode];
    	 int multiplier = FP_UNIT_MULIPLIER[mode];
    	 return (index+minUnits)*multiplier;
     }
    
    private void setFingerprintsForTableMode(int mode) {
        // The combo is cleared first so entries left over from the previous mode don't remain;
        // this also keeps combo indices lined up with indexToIntCount.
        numberOfIntsComboBox.removeAllItems();
        
    	 int minUnits = FP_MIN_UNITS[mode];
    	 int maxUnits = FP_MAX_UNITS[mode];
    	 int multiplier = FP_UNIT_MULIPLIER[mode];
    	 
        // Entries are added as strings; for mode 0 this gives "8" through "64", 57 items in all.
        for (int i = minUnits; i <= maxUnits; i++) numberOfIntsComboBox.addItem(new Integer(i*multiplier).toString());
        
        // The default length is turned into a combo index; JComboBox.setSelectedIndex throws
        // IllegalArgumentException if the default falls outside this mode's min..max range.
        numberOfIntsComboBox.setSelectedIndex(intCountToIndex(mode, UpdateHandler.FP_DEFAULT_LENGTH_IN_INTS[mode]));
        // The edges and ones combos list 1 to 19, so the index is the default value minus one; a
        // default of 6 selects index 5.
        numberOfEdgesComboBox.setSelectedIndex(UpdateHandler.FP_DEFAULT_PATTERN_LENGTH[mode]-1);
        numberOfOnesComboBox.setSelectedIndex(UpdateHandler.FP_DEFAULT_BITS_PER_PATTERN[mode]-1);
    }
    
    private void initComponents() {
        // Closing the window through the title bar goes through closeDialog, so it is recorded as
        // RET_CANCEL just like the Cancel button.
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                closeDialog();
            }
        });
        
        // The 20-pixel gaps, together with the empty AWT panels added at the end, act as the
        // margin around the form.
        getContentPane().setLayout(new java.awt.BorderLayout(20, 20));
        buttonPanel = new javax.swing.JPanel();
        buttonPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT, 5, 5));
        
        okButton = new javax.swing.JButton();
        okButton.setText("OK");
        okButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                okButtonActionPerformed();
            }
        });
        
        buttonPanel.add(okButton);
        
        cancelButton = new javax.swing.JButton();
        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelButtonActionPerformed();
            }
        });
        
        buttonPanel.add(cancelButton);
        
        getContentPane().add(buttonPanel, java.awt.BorderLayout.SOUTH);
        
        jPanel1 = new javax.swing.JPanel();
        jPanel1.setLayout(new java.awt.GridBagLayout());

        // Each component gets a new GridBagConstraints so settings such as gridx or REMAINDER
        // don't carry over; a REMAINDER gridwidth ends the current row.
        GridBagConstraints gc = new java.awt.GridBagConstraints();
        
        jLabel2 = new javax.swing.JLabel();
        jLabel2.setText("Name of new table: ");
        
        gc.gridwidth = 2;
        gc.fill = java.awt.GridBagConstraints.BOTH;
        gc.anchor = java.awt.GridBagConstraints.EAST;
        jPanel1.add(jLabel2, gc);
        
        tableNameTextField = new javax.swing.JTextField();
        tableNameTextField.setPreferredSize(new java.awt.Dimension(200, 20));
        tableNameTextField.setToolTipText("Name of table to be created");
        tableNameTextField.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                tableNameTextFieldActionPerformed();
            }
        });
        gc = new java.awt.GridBagConstraints();
        gc.gridwidth = GridBagConstraints.REMAINDER;
        gc.fill = GridBagConstraints.BOTH;
        gc.anchor = java.awt.GridBagConstraints.WEST;
        jPanel1.add(tableNameTextField, gc);
        
        JSeparator sep = new JSeparator();
        sep.setMinimumSize(new java.awt.Dimension(1,1));
        gc = new GridBagConstraints();
        gc.gridwidth = GridBagConstraints.REMAINDER;
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.insets = new Insets(10,0,5,0);
        jPanel1.add(sep, gc);
        
        jLabel5 = new javax.swing.JLabel();
        jLabel5.setText("Expert features");
        gc = new java.awt.GridBagConstraints();
        gc.gridwidth = GridBagConstraints.REMAINDER;
        gc.anchor = java.awt.GridBagConstraints.WEST;
        jPanel1.add(jLabel5, gc);
      
        gc = new GridBagConstraints();
        // A 40-pixel blank cell in column 0 indents the expert rows; rows that set gridx = 1
        // further down line up with it.
        jPanel1.add(Box.createRigidArea(new Dimension(40,0)),gc);
        
        jLabel7 = new javax.swing.JLabel();
        jLabel7.setText("Fingerprint length: ");
        gc = new java.awt.GridBagConstraints();
        
        gc.fill = GridBagConstraints.BOTH;
        gc.anchor = java.awt.GridBagConstraints.WEST;
        jPanel1.add(jLabel7, gc);
        
        numberOfIntsComboBox = new javax.swing.JComboBox();
        numberOfIntsComboBox.setPreferredSize(new java.awt.Dimension(60, 20));
        numberOfIntsComboBox.setName("Length of fingerprint in INTEGER units");
        numberOfIntsComboBox.setToolTipText("Length of fingerprints in INTEGER size units");
        gc = new java.awt.GridBagConstraints();
        gc.fill = GridBagConstraints.BOTH;
        gc.anchor = java.awt.GridBagConstraints.WEST;
        jPanel1.add(numberOfIntsComboBox, gc);
        
        jLabel3 = new javax.swing.JLabel();
        // The length combo counts 32-bit ints, so this label shows the size in bytes: 16 ints
        // means 64 bytes.
        jLabel3.setText(" X 4 bytes");
        gc = new java.awt.GridBagConstraints();
        gc.gridwidth = GridBagConstraints.REMAINDER;
        gc.fill = GridBagConstraints.VERTICAL;
        gc.anchor = java.awt.GridBagConstraints.WEST;
        jPanel1.add(jLabel3, gc);
        
        // bits per pattern
        jLabel4 = new javax.swing.JLabel();
        jLabel4.setText("Bits to be set for patterns: ");
        gc = new java.awt.GridBagConstraints();
        // Column 1 puts the label under "Fingerprint length", past the indent cell.
        gc.gridx = 1;
        gc.fill = java.awt.GridBagConstraints.BOTH;
        gc.anchor = java.awt.GridBagConstraints.EAST;
        jPanel1.add(jLabel4, gc);
        
        numberOfOnesComboBox = new javax.swing.JComboBox();
        numberOfOnesComboBox.setPreferredSize(new java.awt.Dimension(60, 20));
        numberOfOnesComboBox.setToolTipText("Number of bits set to 1 in the fingerprint of patterns");
        // Values 1 to 19; setFingerprintsForTableMode and getData both rely on item index i-1
        // holding value i.
        for (int i = 1; i < 20; i++) numberOfOnesComboBox.addItem(new Integer(i).toString());
        gc = new java.awt.GridBagConstraints();
        gc.gridwidth = GridBagConstraints.REMAINDER;
        gc.fill = GridBagConstraints.VERTICAL;
        gc.anchor = java.awt.GridBagConstraints.WEST;
        jPanel1.add(numberOfOnesComboBox, gc);
        
        jLabel1 = new javax.swing.JLabel();
        jLabel1.setText("Maximum pattern length: ");
        gc = new java.awt.GridBagConstraints();
        gc.gridx = 1;
        gc.anchor = java.awt.GridBagConstraints.WEST;
        jPanel1.add(jLabel1, gc);
        
        numberOfEdgesComboBox = new javax.swing.JComboBox();
        numberOfEdgesComboBox.setPreferredSize(new java.awt.Dimension(60, 20));
        numberOfEdgesComboBox.setToolTipText("Size of the longest patterns used for the creation of fingerprints");
        // Same 1 to 19 layout as the bits combo, so the edge default is selected by value minus
        // one as well.
        for (int i = 1; i < 20; i++) numberOfEdgesComboBox.addItem(new Integer(i).toString());
        gc = new java.awt.GridBagConstraints();
        jPanel1.add(numberOfEdgesComboBox, gc);
        
        jLabel6 = new javax.swing.JLabel();
        jLabel6.setText(" bonds");
        gc = new java.awt.GridBagConstraints();
        gc.anchor = java.awt.GridBagConstraints.WEST;
        gc.gridwidth = GridBagConstraints.REMAINDER;
        jPanel1.add(jLabel6, gc);
        
        
        standardizeCheckBox = new JCheckBox("Custom standardization", false);
        standardizeCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                // Errors from the file dialog or config reading that are not handled inside the
                // handler are only printed; the checkbox state is then whatever the handler had
                // set.
                try {
                    standardizeCheckBoxActionPerformed();
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        });
        gc = new java.awt.GridBagConstraints();
        gc.gridx = 1;
        gc.anchor = java.awt.GridBagConstraints.WEST;
        gc.gridwidth = GridBagConstraints.REMAINDER;
        jPanel1.add(standardizeCheckBox, gc);
        
        
        // Checked by default; getData passes its state on as absoluteStereo without any further
        // check.
        absoluteStereoCheckBox = new JCheckBox("Assume absolute stereo flag", true);
        gc = new java.awt.GridBagConstraints();
        gc.gridx = 1;
        gc.anchor = java.awt.GridBagConstraints.WEST;
        gc.gridwidth = GridBagConstraints.REMAINDER;
        jPanel1.add(absoluteStereoCheckBox, gc);
        
        
        structuralKeysCheckBox = new JCheckBox("Structural keys", false);
        structuralKeysCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                try {
                    structuralFingerprintCheckBoxActionPerformed();
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        });
        gc = new java.awt.GridBagConstraints();
        gc.gridx = 1;
        gc.anchor = java.awt.GridBagConstraints.WEST;
        gc.gridwidth = GridBagConstraints.REMAINDER;
        jPanel1.add(structuralKeysCheckBox, gc);

        sep = new JSeparator();
        sep.setMinimumSize(new java.awt.Dimension(1,1));
        gc = new GridBagConstraints();
        gc.gridwidth = GridBagConstraints.REMAINDER;
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.insets = new Insets(10,0,5,0);
        jPanel1.add(sep, gc);
        
        jLabel8 = new javax.swing.JLabel();
        jLabel8.setText("Table type:");
        gc = new java.awt.GridBagConstraints();
        gc.gridwidth = GridBagConstraints.REMAINDER;
        gc.anchor = java.awt.GridBagConstraints.WEST;
        jPanel1.add(jLabel8, gc);
      
        gc = new GridBagConstraints();
        jPanel1.add(Box.createRigidArea(new Dimension(40,0)),gc);
        
        // build mode buttons
        
        int tableTypeCount = UpdateHandler.TABLE_TYPE_NAMES.length;
        // One button per entry in UpdateHandler.TABLE_TYPE_NAMES, with a tooltip from the matching
        // explanation entry; a button's array index is the table type number used everywhere else.
        tableModeButtons = new JRadioButton[tableTypeCount];
        ButtonGroup tableModeButtonGroup = new ButtonGroup();
        for(int x=0;x< tableTypeCount ;x++){
            tableModeButtons[x] = new JRadioButton(UpdateHandler.TABLE_TYPE_NAMES[x]);
            tableModeButtons[x].setToolTipText(UpdateHandler.TABLE_TYPE_EXPLANATIONS[x]);
            tableModeButtons[x].addActionListener(tableModeListener);
            tableModeButtonGroup.add(tableModeButtons[x]);
        }
        
        // the first table type is selected by default
        tableModeButtons[0].setSelected(true);
        
        // setSelected on a radio button fires no ActionEvent, so the combos are filled here by
        // hand. This call must come after the edges and ones combos are filled, since it sets
        // their selected index.
        setFingerprintsForTableMode(0);
        
        // The buttons are added to the panel in a second pass so that type 3 can be skipped while
        // still being part of the group and the array.
        for(int x=0;x< tableTypeCount ;x++){
            // table type 3 is only offered with a Markush license
            if (x == 3 && !markushLicensePresent) continue;
            gc = new java.awt.GridBagConstraints();
            gc.gridwidth = GridBagConstraints.REMAINDER;
            gc.anchor = java.awt.GridBagConstraints.WEST;
            // The first button follows the indent cell added just above; the later ones are placed
            // in column 1 so that they all line up.
            if(x>0) gc.gridx = 1;
            jPanel1.add(tableModeButtons[x], gc);
        }
        getContentPane().add(jPanel1, java.awt.BorderLayout.CENTER);
        
        // These empty panels only take up the east, west and north border areas, which gives the
        // form padding on those sides.
        panel2 = new java.awt.Panel();
        panel2.setLayout(new java.awt.FlowLayout());
        getContentPane().add(panel2, java.awt.BorderLayout.EAST);
        
        panel1 = new java.awt.Panel();
        panel1.setLayout(new java.awt.FlowLayout());
        getContentPane().add(panel1, java.awt.BorderLayout.WEST);
        
        panel3 = new java.awt.Panel();
        panel3.setLayout(new java.awt.FlowLayout());
        getContentPane().add(panel3, java.awt.BorderLayout.NORTH);
        
    }
    
    /**
     * Called when the "Standardize" checkbox is pressed. Asks for the standardization configuration.
     *
     */
    private void standardizeCheckBoxActionPerformed() {
        // Checking the box asks for a file; if the user cancels or the file fails to read or
        // parse, the box is unchecked again so that it always matches standardizerConfig.
        if(standardizeCheckBox.isSelected()) {
            JFileChooser fc = new JFileChooser();
            fc.setFileSelectionMode(JFileChooser.FILES_ONLY);

            // Only .xml files are offered, and the all-files filter is turned off just below.
            StructureFileFilter filter = new StructureFileFilter(new String[]{"xml"},
                    "Standardizer configuration files");
            fc.addChoosableFileFilter(filter);

            // Any exception from turning off the accept-all filter is ignored, and the chooser
            // still opens.
            try {
                fc.setAcceptAllFileFilterUsed(false);
            } catch(Exception e) { }

            // The dialog's return value is ignored; a cancelled dialog shows up as a null selected
            // file from this new chooser.
            fc.showOpenDialog(null);
            File configFile = fc.getSelectedFile();
            // The field is cleared before reading so that every failure path below ends with null,
            // and the box is then unchecked.
            standardizerConfig = null;
            if(configFile != null) {
                String configXML;
                try {
                    // The text is kept even before it is validated; the catch blocks below set it
                    // back to null if parsing or reading fails.
                    configXML = ConfigTools.convertStructures(configFile);
                    standardizerConfig = configXML;
                    try {
                        // construct a standardizer than can throw an exception
                        // for the invalid xml document
                        new Standardizer(configXML);
                    } catch(Exception ex) {
                        MessageDialog.showMessage(this, "Invalid standardizer configuration file.");
                        standardizerConfig = null;
                    }
                } catch(IOException ex) {
                    MessageDialog.showMessage(this, "Error while reading custom standardizer "
                            + "configuration from file: " + ex.getMessage());
                    standardizerConfig = null;
                }
            }
            if(standardizerConfig == null) {
                standardizeCheckBox.setSelected(false);
            }
        } else {
            // Unchecking throws away the loaded configuration, so getData then reports no custom
            // standardization.
            standardizerConfig = null;
        }
    }
    
    /**
     * Called when the "Structural keys" checkbox is pressed. Asks for the structural keys.
     *
     */
    private void structuralFingerprintCheckBoxActionPerformed() {
        // Checking the box lets the user pick a structure file. Its structures become the
        // structural keys, and the number of extra int columns follows from how many there are.
        if(structuralKeysCheckBox.isSelected()) {
            JFileChooser fc = new JFileChooser();
            fc.setFileSelectionMode(JFileChooser.FILES_ONLY);

            File file = null;
            fc.setName("FileChooser");

            StructureFileFilter def, filter;

            // the default is all of these
            filter = new StructureFileFilter(new String[]{"sd","sdf","jtf", "smi", "mol","rd", "rdf", "rxn", "mrv"},
            "All structure files");
            fc.addChoosableFileFilter(filter);
            def = filter;

            filter = new StructureFileFilter(new String[]{"sd", "sdf"}, "MDL SDfiles");
            fc.addChoosableFileFilter(filter);

            filter = new StructureFileFilter(new String[]{"sma", "smarts"}, "Daylight SMARTS files");
            fc.addChoosableFileFilter(filter);
            if(filter.accept(file)) {
                def = filter;
            }

            filter = new StructureFileFilter("smi","Daylight SMILES files");
            fc.addChoosableFileFilter(filter);
            if(filter.accept(file)) {
                def = filter;
            }

            filter = new StructureFileFilter("mol", "MDL Molfiles");
            fc.addChoosableFileFilter(filter);
            if(filter.accept(file)) {
                def = filter;
            }

            filter = new StructureFileFilter(new String[]{"rd","rdf"}, "MDL RDfiles");
            fc.addChoosableFileFilter(filter);
            if(filter.accept(file)) {
                def = filter;
            }

            filter = new StructureFileFilter("rxn", "MDL Rxnfiles");
            fc.addChoosableFileFilter(filter);
            if(filter.accept(file)) {
                def = filter;
            }

            filter = new StructureFileFilter("mrv", "Marvin document");
            fc.addChoosableFileFilter(filter);
            if(filter.accept(file)) {
                def = filter;
            }

            // def is the filter chosen above; since file is still null, which one that is depends
            // only on what StructureFileFilter.accept does with null.
            fc.setFileFilter(def);
            fc.addChoosableFileFilter(filter);

            try {
                fc.setAcceptAllFileFilterUsed(false);
            } catch(Exception e) { }

            fc.showOpenDialog(null);

            File structureFile = fc.getSelectedFile();
            if(structureFile != null) {
                FileInputStream inputReader;
                int count = 0;
                try {
                    String fileName = structureFile.getName();
                    // The text after the last dot; a name with no dot gives lastIndexOf -1, so the
                    // whole name is used.
                    String extension = fileName.substring(fileName.lastIndexOf(".") + 1);
                    StrucFPConfig sc = new StrucFPConfig();
                    // Both .sma and .smarts start with "sma", so either one makes readMolecules
                    // read the structures as SMARTS.
                    boolean smartsMode = extension.startsWith("sma");

                    // get a file input stream:
                    inputReader = new FileInputStream(structureFile);
                    sc.readMolecules(inputReader, smartsMode);

                    count = sc.getMolecules().size();
                    // One int holds 32 key bits: 32 structures need 1 column, 33 need 2, and 0
                    // structures give 0.
                    int integers = (int)Math.ceil(count / 32.0);

                    // The count is shown to the user before the config is saved, so it is reported
                    // even though nothing else checks it here.
                    MessageDialog.showMessage(this, "Structures : " + count
                            + "\nNumber of extra fingerpint " + "columns to be used : " + integers);

                    // save the config string:
                    structuralKeyConfig = sc.getConfig();
                    structuralKeyColumnCount = integers;
                } catch(IOException ex) {
                    ex.printStackTrace();
                    MessageDialog.showMessage(this, "Error while reading custom structural key structures "
                            + "from file.");
                    structuralKeyConfig = null;
                    structuralKeyColumnCount = 0;
                }
            }
            // Reached when the chooser was cancelled or reading failed; the box is unchecked and
            // the column count set to zero, so getData never passes a count without keys.
            if(structuralKeyConfig == null) {
                structuralKeysCheckBox.setSelected(false);
                structuralKeyColumnCount = 0;
            }
        } else {
            // Unchecking drops the keys and their extra columns.
            structuralKeyConfig = null;
            structuralKeyColumnCount = 0;
        }
    }
    
    private void tableNameTextFieldActionPerformed() {
    }
    
    private void okButtonActionPerformed() {
        doClose(RET_OK);
    }
    
    private void cancelButtonActionPerformed() {
        doClose(RET_CANCEL);
    }
    
    /** Closes the dialog */
    final void closeDialog() {
        doClose(RET_CANCEL);
    }
    
    private void doClose(int retStatus) {
        // The status is stored before the dialog is hidden. For a modal dialog, setVisible(true)
        // in the caller returns after this, so the caller can read getReturnStatus or getData
        // straight away.
        returnStatus = retStatus;
        setVisible(false);
        dispose();
    }
    
    private int returnStatus = RET_CANCEL;
    
    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        // Opens the dialog non-modal on a new, empty Frame, so it can be tried out on its own.
        new TableCreateDialog(new java.awt.Frame(), false).show();
    }
    
    /**
     * Returns null unless the dialog was closed with OK. It reads the widgets directly, so it
     * reflects their state when it is called.
     */
    public TableCreateDialogData getData(){
        TableCreateDialogData data = null;
        if(returnStatus== RET_OK){
            data = new TableCreateDialogData();
            data.tableName=tableNameTextField.getText();
            // One button is selected from the start and all of them share a ButtonGroup, so this
            // loop always finds exactly one type.
            for(int x=0; x< tableModeButtons.length; x++){
                if(tableModeButtons[x].isSelected()){
                    data.tableType = x;
                    break;
                }
            }
            // The combo index is turned back into an int count for the chosen type and then into a
            // bit count; with type 0 and index 8 that is (8+8)*1=16 ints.
            data.numberOfBits = FingerprintHandler.translateIntCountToBitCount(indexToIntCount(data.tableType, numberOfIntsComboBox.getSelectedIndex()));
            // The combo items were added as strings, so the selected value is parsed back into a
            // number; index 2 gives 3.
            data.numberOfOnes=Integer.parseInt(((String)numberOfOnesComboBox.getSelectedItem()));
            data.numberOfEdges=Integer.parseInt(((String)numberOfEdgesComboBox.getSelectedItem()));
            data.standardizerConfig=standardizerConfig;
            data.absoluteStereo = absoluteStereoCheckBox.isSelected();
            data.structuralKeyColumnCount=structuralKeyColumnCount;
            data.structuralKeys=structuralKeyConfig;
        }
        return data;
    }
    
}
