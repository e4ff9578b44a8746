/*
 * Builds a wizard page that collects the options for a reaction run: output file and format,
 * reactant combination mode, output type and mapping style, plus advanced settings behind a
 * toggle. The advanced settings are direction, unambiguity, ignored rule groups, a product
 * standardization file and which products to keep. enterPage reads the input and reactant file
 * names, the selected reaction and earlier choices from AlchemistState, and it rebuilds the
 * product check boxes. leavePage writes every choice back under the PROPERTY_KEY_* names, and
 * isCorrect decides whether the page is complete. A two-card layout swaps the form for an embedded
 * standardizer config editor, and user edits fire property changes through getNotifier().
 */
package beldetia.alchemist.reactor;

import beldetia.alchemist.AlchemistPage;
import beldetia.alchemist.configbuilder.ConfigBuilder;
import beldetia.alchemist.configbuilder.standardizer.StandardizerConfigItemGroup;
import beldetia.alchemist.utils.AlchemistComponentSet;
import beldetia.alchemist.utils.AlchemistFileChooser;
import beldetia.alchemist.utils.AlchemistState;
import beldetia.alchemist.utils.AlchemistUtilities;
import beldetia.config.struct.XMLFileFilter;
import beldetia.marvin.common.swing.modules.MolFileFilter;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
 * Every widget is created by a lazy getter, but the constructor's call chain reaches all of them
 * through getHolderPanel. After construction, the fields used by enterPage, leavePage and
 * isCorrect are therefore non-null.
 */
public class ReactorOptionsPanel extends AlchemistPage {

    /**
     * Keys under which leavePage stores each option in AlchemistState. PROPERTY_KEY_OUTPUT_TYPE,
     * PROPERTY_KEY_OUTPUT_PATH, PROPERTY_KEY_PRODUCT_STANDARDIZATION_FILE and
     * PROPERTY_KEY_INCLUDED_PRODUCTS are also used as property names for events fired through
     * getNotifier().
     */
    public static final String PROPERTY_KEY_PRODUCT_STANDARDIZATION_FILE = "ReactorOptionsPanel_ProductStandardizationFile";
    public static final String PROPERTY_KEY_LAST_STANDARDIZATION_DIR = "ReactorOptionsPanel_StandardizationPath";
    public static final String PROPERTY_KEY_MAPPING_STYLE = "ReactorOptionsPanel_MappingStyle";
    public static final String PROPERTY_KEY_REVERSED = "ReactorOptionsPanel_Reversed";
    public static final String PROPERTY_KEY_UNAMBIGOUS = "ReactorOptionsPanel_Unambigous";
    public static final String PROPERTY_KEY_MULTIPLE_PROC_MODE = "ReactorOptionsPanel_MultipleProcMode";
    public static final String PROPERTY_KEY_OUTPUT_TYPE = "ReactorOptionsPanel_OutputType";
    public static final String PROPERTY_KEY_IGNORE = "ReactorOptionsPanel_Ignore";
    public static final String PROPERTY_KEY_OUTPUT_PATH = "ReactorOptionsPanel_OutputPath";
    public static final String PROPERTY_KEY_OUTPUT_FORMAT = "ReactorOptionsPanel_OutputFormat";
    public static final String PROPERTY_KEY_LAST_USED_DIR = "ReactorOptionsPanel_LastUsedDir";
    public static final String PROPERTY_KEY_MAPPING_STYLE_NAME = "ReactorOptionsPanel_MappingStyleName";
    public static final String PROPERTY_KEY_IGNORE_NAME = "ReactorOptionsPanel_IgnoreName";
    public static final String PROPERTY_KEY_INCLUDED_PRODUCTS = "ReactorOptionsPanel_IncludedProducts";
    /**
     * These value constants are also the items of the reactant combination and output type combo
     * boxes. The equalsIgnoreCase checks against them therefore match exactly what the user
     * picked, and a mode stored by leavePage can be reselected with setSelectedItem.
     */
    public static final String PROPERTY_VALUE_MULTIPROC_MODE_SEQUENTIAL = "Sequential";
    public static final String PROPERTY_VALUE_MULTIPROC_MODE_COMBINATORICAL = "Combinatorial";
    public static final String PROPERTY_VALUE_OUTPUT_TYPE_PRODUCT = "Product";
    public static final String PROPERTY_VALUE_OUTPUT_TYPE_REACTION = "Reaction";

    private static final long serialVersionUID = 2270633029935265256L;

    private JPanel defaultPanel = null;
    private JLabel lblMappingStyle = null;

    private JLabel lblReversed = null;

    private JLabel lblUnambiguous = null;

    private JLabel lblMultipleProcMode = null;

    private JLabel lblOutputType = null;

    private JLabel lblIgnore = null;

    private JComboBox cmbMappingStyle = null;

    private JCheckBox chkReversed = null;

    private JCheckBox chkUnambiguous = null;

    private JComboBox cmbMultipleProcMode = null;

    private JComboBox cmbOutputType = null;

    private JCheckBox chkRuleReactivityExclude = null;

    private JCheckBox chkRuleSelectivity = null;

    private JCheckBox chkRuleTolerance = null;

    private JLabel lblOutput = null;

    private JTextField txtOutputPath = null;

    private JButton buttBrowse = null;

    /**
     * Each dialog stays null if its construction in initialize throws. Every user of them checks
     * for null first, so a missing dialog just makes its browse button do nothing.
     */
    private AlchemistFileChooser saveDialog = null;
    private AlchemistFileChooser openDialog = null;

    /**
     * Set only when the user approves the save dialog, from the chosen filter's format. It stays
     * null until then and is stored as the output format in leavePage.
     */
    private String fileFormat = null;

    /**
     * Rebuilt from scratch on every getIgonoreRules call, so it is current only after that call.
     * leavePage relies on this by calling getIgonoreRules before storing these names.
     */
    private String ignoreNames = "";

    private JLabel lblProductStandardization = null;
    JTextField productStandardizationPath = null;
    private JButton browseProductStandardization = null;
    /**
     * Filled from AlchemistState by enterPage. isCorrect dereferences both inputFile and
     * reactantFiles, so it must not run before the first enterPage.
     */
    private String inputFile = null;
    private JLabel wrongOutput = null;
    private String[] reactantFiles = null;
    private JPanel productIncludePanel = null;
    /**
     * One check box per reaction product, recreated on each enterPage; index i is labelled as
     * product i+1.
     */
    private JCheckBox[] productInclude = null;
    private JPanel productIncludeEvenPanel = null;
    private JPanel productIncludeOddPanel = null;
    private JLabel includeProductLabel = null;
    /**
     * Product count of the reaction read in enterPage. leavePage sizes its saved selection array
     * by it, matching the length of productInclude.
     */
    private int productCount;
    JButton clearProductStandardization = null;
    private JButton editProductStandardization = null;
    /**
     * Editor for standardizer configurations, shown on the second card while the user edits a
     * product standardization.
     */
    ConfigBuilder configBuilder = new ConfigBuilder(new StandardizerConfigItemGroup());
    private JPanel configBuilderPanel = null;
    private JPanel configBuilderButtonPanel = null;
    private JButton applyButton = null;
    private JButton cancelButton = null;
    private JPanel holderPanel = null;
    private JPanel borderPanel = null;
    /**
     * True while the config editor card is showing. isCorrect returns false for that whole time,
     * so the page cannot be completed mid-edit.
     */
    private boolean editing = false;

    /**
     * Switches to the editor card. editing is set before the event fires and before the card
     * flips, so isCorrect already reports false when the event goes out.
     */
    private AbstractAction EDIT_PRODUCT_STANDARDIZATION_ACTION = new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e) {
            editing = true;
            getNotifier().firePropertyChange("ReactorOptionsPanel_editing", true, false);
            changeCard();
        }
    };
    /**
     * Leaves the editor card and clears editing without touching the standardization path field,
     * so whatever path was there before the edit is kept.
     */
    private AbstractAction APPLY_CONFIG_EDIT_ACTION = new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e) {
            editing = false;
            getNotifier().firePropertyChange("ReactorOptionsPanel_editing", false, true);
            changeCard();
        }
    };
    /**
     * Does the same as apply, but also empties the standardization path and disables the clear
     * button. A cancelled edit therefore leaves no standardization file selected, even one chosen
     * earlier through browse.
     */
    private AbstractAction CANCEL_CONFIG_EDIT_ACTION = new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e) {
            editing = false;
            getNotifier().firePropertyChange("ReactorOptionsPanel_editing", false, true);
            productStandardizationPath.setText("");
            clearProductStandardization.setEnabled(false);
            changeCard();
        }
    };
    /**
     * Zero-height panel in column 0 whose preferred width is set to the widest left-side
     * component. This fixes the width of the label column so the controls to its right line up.
     */
    private JPanel magicPlaceHolder = null;
    /**
     * Components that the advanced toggle shows and hides together. Each getter for an advanced
     * widget registers it here, as do the label setup in getDefaultPanel and every product check
     * box.
     */
    private AlchemistComponentSet advancedItems = new AlchemistComponentSet();
    private JToggleButton advancedFeaturesToggle;

    public ReactorOptionsPanel() {
        super();
        // Builds the whole component tree through the lazy getters, including both cards and the
        // file dialogs.
        initialize();
    }

    /**
     * This method initializes this
     */
    private void initialize() {
        this.setLayout(new BorderLayout());
        // The holder panel carrying the form card and the editor card fills the whole page.
        this.add(getHolderPanel(), BorderLayout.CENTER);
        // The file dialogs are created after the layout. If construction throws, the exception is
        // swallowed, and any dialog not yet assigned stays null.
        try {
            saveDialog = new AlchemistFileChooser();
            saveDialog.addDefaultSaveFileFilters();
            // The browse handler casts the selected filter to MolFileFilter, so removing the
            // accept-all filter keeps the choice among the filters added just above.
            saveDialog.setAcceptAllFileFilterUsed(false);
            openDialog = new AlchemistFileChooser();
            // The open dialog offers only XML files; it is the dialog used to pick the product
            // standardization file.
            openDialog.addChoosableFileFilter(new XMLFileFilter());
            openDialog.setAcceptAllFileFilterUsed(false);
        } catch (Exception exc) {
        }
    }

    /**
     * Returns true if all the options are correct (not just the ones on this
     * panel) Those that the user must set: any output type, correct output file
     * (if any) Those that have defaults and can be left alone: mapping type,
     * multiple reactants combination mode
     */
    public boolean isCorrect() {
        boolean isOutputCorrect = true;
        // File.equals compares abstract path names. An output path /data/a.rdf equal to an input
        // of /data/a.rdf therefore makes isOutputCorrect false.
        File input = new File(inputFile);
        File output = new File(txtOutputPath.getText());
        isOutputCorrect = isOutputCorrect && !output.equals(input);
        // Each reactant file is checked the same way. With two reactant files and an output equal
        // to the second one, the flag ends false even though the first one differed.
        for (int i = 0; i < reactantFiles.length; i++) {
            File reactantFile = new File(reactantFiles[i]);
            isOutputCorrect = isOutputCorrect && !output.equals(reactantFile);
        }
        // The warning label follows the result every time isCorrect runs, so it appears and
        // disappears as the output path changes.
        wrongOutput.setVisible(!isOutputCorrect);
        // At least one product must be included unless the output type is Reaction, in which case
        // the product selection is ignored.
        boolean isProductSelected = false;
        for (int i = 0; i < productInclude.length; i++) {
            isProductSelected = isProductSelected || productInclude[i].isSelected();
        }
        // Worked case: the path is set and distinct, the output type is Product, every product box
        // is cleared and editing is false, which gives false. Switching the output type to
        // Reaction makes it true. An empty path always fails, and so does any open config edit.
        return (txtOutputPath.getText().length() > 0) && isOutputCorrect && (isProductSelected || ((String) cmbOutputType.getSelectedItem()).equalsIgnoreCase(PROPERTY_VALUE_OUTPUT_TYPE_REACTION)) && !editing;
    }

    /**
     * This method initializes defaultPanel
     *
     * @return javax.swing.JPanel
     */
    private JPanel getDefaultPanel() {
        // Builds the main form once. The grid rows in order are: 0 width placeholder, 1 output
        // file, 2 reactant combination, 3 output type, 4 mapping style, 5 advanced toggle, 6
        // standardization file with clear, edit and browse in columns 2 to 4, 10 reverse, 11
        // unambiguous, 15 to 17 ignored rule groups, and 19 included products and the output
        // warning. Unused row numbers take no space in GridBagLayout.
        if (defaultPanel == null) {
            GridBagConstraints magicPlaceHolderConstraints = new GridBagConstraints();
            magicPlaceHolderConstraints.gridx = 0;
            magicPlaceHolderConstraints.anchor = java.awt.GridBagConstraints.WEST;
            magicPlaceHolderConstraints.insets = new java.awt.Insets(0, 5, 0, 5);
            magicPlaceHolderConstraints.gridy = 0;
            GridBagConstraints advancedToggleConstraints = new GridBagConstraints();
            advancedToggleConstraints.gridx = 0;
            advancedToggleConstraints.anchor = java.awt.GridBagConstraints.WEST;
            advancedToggleConstraints.insets = new java.awt.Insets(0, 0, 5, 0);
            advancedToggleConstraints.gridy = 5;
            GridBagConstraints editProductStandardizationConstraints = new GridBagConstraints();
            editProductStandardizationConstraints.gridx = 3;
            editProductStandardizationConstraints.gridy = 6;
            GridBagConstraints clearProductStandardizationConstraints = new GridBagConstraints();
            clearProductStandardizationConstraints.gridx = 2;
            clearProductStandardizationConstraints.gridy = 6;
            GridBagConstraints includeProductLabelConstraints = new GridBagConstraints();
            includeProductLabelConstraints.gridx = 0;
            includeProductLabelConstraints.anchor = java.awt.GridBagConstraints.WEST;
            includeProductLabelConstraints.insets = new java.awt.Insets(0, 5, 0, 5);
            includeProductLabelConstraints.gridy = 19;
            includeProductLabel = new JLabel();
            // Labels registered in advancedItems are hidden together with their controls while the
            // advanced toggle is off.
            advancedItems.addComponent(includeProductLabel);
            includeProductLabel.setText("Included products");
            GridBagConstraints productIncludePanelConstraints = new GridBagConstraints();
            productIncludePanelConstraints.gridx = 1;
            productIncludePanelConstraints.anchor = java.awt.GridBagConstraints.WEST;
            productIncludePanelConstraints.gridy = 19;
            GridBagConstraints wrongOutputConstraints = new GridBagConstraints();
            wrongOutputConstraints.gridx = 0;
            wrongOutputConstraints.anchor = java.awt.GridBagConstraints.SOUTH;
            wrongOutputConstraints.gridwidth = 3;
            wrongOutputConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
            wrongOutputConstraints.insets = new java.awt.Insets(0, 0, 0, 0);
            wrongOutputConstraints.gridy = 19;
            // The warning starts hidden; only isCorrect changes its visibility.
            wrongOutput = new JLabel();
            wrongOutput.setText("Output file must be different from input file(s)");
            wrongOutput.setOpaque(true);
            wrongOutput.setBackground(AlchemistUtilities.ALCHEMIST_YELLOW);
            wrongOutput.setVisible(false);
            wrongOutput.setBorder(new CompoundBorder(new LineBorder(Color.BLACK), new EmptyBorder(2, 2, 2, 2)));
            GridBagConstraints browseProductStandardizationConstraints = new GridBagConstraints();
            browseProductStandardizationConstraints.gridx = 4;
            browseProductStandardizationConstraints.insets = new java.awt.Insets(0, 0, 0, 0);
            browseProductStandardizationConstraints.anchor = java.awt.GridBagConstraints.NORTH;
            browseProductStandardizationConstraints.gridy = 6;
            GridBagConstraints productStandardizationConstraints = new GridBagConstraints();
            productStandardizationConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
            productStandardizationConstraints.gridy = 6;
            // Fields with weightx 1.0 take the extra width when the page grows, so the label
            // column keeps its preferred width.
            productStandardizationConstraints.weightx = 1.0;
            productStandardizationConstraints.anchor = java.awt.GridBagConstraints.CENTER;
            productStandardizationConstraints.insets = new java.awt.Insets(0, 0, 5, 0);
            productStandardizationConstraints.gridx = 1;
            GridBagConstraints lblProductStandardizationConstraints = new GridBagConstraints();
            lblProductStandardizationConstraints.gridx = 0;
            lblProductStandardizationConstraints.anchor = java.awt.GridBagConstraints.WEST;
            lblProductStandardizationConstraints.insets = new java.awt.Insets(0, 5, 0, 5);
            lblProductStandardizationConstraints.gridy = 6;
            lblProductStandardization = new JLabel();
            advancedItems.addComponent(lblProductStandardization);
            lblProductStandardization.setText("Product Standardization");
            GridBagConstraints buttBrowseConstraints = new GridBagConstraints();
            buttBrowseConstraints.gridx = 4;
            buttBrowseConstraints.insets = new java.awt.Insets(0, 0, 0, 0);
            buttBrowseConstraints.gridy = 1;
            GridBagConstraints txtOutputPathConstraints = new GridBagConstraints();
            txtOutputPathConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
            txtOutputPathConstraints.gridy = 1;
            txtOutputPathConstraints.weightx = 1.0;
            // The output path field spans columns 1 to 3, so it ends right next to the browse
            // button in column 4.
            txtOutputPathConstraints.gridwidth = 3;
            txtOutputPathConstraints.insets = new java.awt.Insets(0, 0, 5, 0);
            txtOutputPathConstraints.gridx = 1;
            GridBagConstraints lblOutputConstraints = new GridBagConstraints();
            lblOutputConstraints.gridx = 0;
            lblOutputConstraints.anchor = java.awt.GridBagConstraints.WEST;
            lblOutputConstraints.insets = new java.awt.Insets(0, 5, 0, 5);
            lblOutputConstraints.gridy = 1;
            lblOutput = new JLabel();
            lblOutput.setText("Output File");
            GridBagConstraints chkRuleToleranceConstraints = new GridBagConstraints();
            chkRuleToleranceConstraints.gridx = 1;
            chkRuleToleranceConstraints.anchor = java.awt.GridBagConstraints.WEST;
            chkRuleToleranceConstraints.gridwidth = 3;
            chkRuleToleranceConstraints.gridy = 17;
            GridBagConstraints chkRuleSelectivityConstraints = new GridBagConstraints();
            chkRuleSelectivityConstraints.gridx = 1;
            chkRuleSelectivityConstraints.anchor = java.awt.GridBagConstraints.WEST;
            chkRuleSelectivityConstraints.gridwidth = 4;
            chkRuleSelectivityConstraints.gridy = 16;
            GridBagConstraints cmbRuleReactivityExcludeConstraints = new GridBagConstraints();
            cmbRuleReactivityExcludeConstraints.gridx = 1;
            cmbRuleReactivityExcludeConstraints.anchor = java.awt.GridBagConstraints.WEST;
            cmbRuleReactivityExcludeConstraints.gridwidth = 4;
            cmbRuleReactivityExcludeConstraints.gridy = 15;
            GridBagConstraints cmbOutputTypeConstraints = new GridBagConstraints();
            cmbOutputTypeConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
            cmbOutputTypeConstraints.gridy = 3;
            cmbOutputTypeConstraints.weightx = 1.0;
            cmbOutputTypeConstraints.insets = new java.awt.Insets(0, 0, 5, 0);
            cmbOutputTypeConstraints.gridwidth = 4;
            cmbOutputTypeConstraints.anchor = java.awt.GridBagConstraints.CENTER;
            cmbOutputTypeConstraints.gridx = 1;
            GridBagConstraints cmbMultipleProcModeConstraints = new GridBagConstraints();
            cmbMultipleProcModeConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
            cmbMultipleProcModeConstraints.gridy = 2;
            cmbMultipleProcModeConstraints.weightx = 1.0;
            cmbMultipleProcModeConstraints.insets = new java.awt.Insets(0, 0, 5, 0);
            cmbMultipleProcModeConstraints.gridwidth = 4;
            cmbMultipleProcModeConstraints.gridx = 1;
            GridBagConstraints chkUnambiguousConstraints = new GridBagConstraints();
            chkUnambiguousConstraints.gridx = 1;
            chkUnambiguousConstraints.anchor = java.awt.GridBagConstraints.WEST;
            chkUnambiguousConstraints.gridwidth = 2;
            chkUnambiguousConstraints.gridy = 11;
            GridBagConstraints chkReversedConstraints = new GridBagConstraints();
            chkReversedConstraints.gridx = 1;
            chkReversedConstraints.anchor = java.awt.GridBagConstraints.WEST;
            chkReversedConstraints.gridwidth = 2;
            chkReversedConstraints.gridy = 10;
            GridBagConstraints cmbMappingStyleConstraints = new GridBagConstraints();
            cmbMappingStyleConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
            cmbMappingStyleConstraints.gridy = 4;
            cmbMappingStyleConstraints.weightx = 1.0;
            cmbMappingStyleConstraints.insets = new java.awt.Insets(0, 0, 5, 0);
            cmbMappingStyleConstraints.gridwidth = 4;
            cmbMappingStyleConstraints.gridx = 1;
            GridBagConstraints lblIgnoreConstraints = new GridBagConstraints();
            lblIgnoreConstraints.gridx = 0;
            lblIgnoreConstraints.anchor = java.awt.GridBagConstraints.WEST;
            lblIgnoreConstraints.insets = new java.awt.Insets(0, 5, 0, 5);
            lblIgnoreConstraints.gridy = 15;
            lblIgnore = new JLabel();
            advancedItems.addComponent(lblIgnore);
            lblIgnore.setText("Ignore Reaction rules");
            GridBagConstraints lblOutputTypeConstraints = new GridBagConstraints();
            lblOutputTypeConstraints.gridx = 0;
            lblOutputTypeConstraints.anchor = java.awt.GridBagConstraints.WEST;
            lblOutputTypeConstraints.insets = new java.awt.Insets(0, 5, 0, 5);
            lblOutputTypeConstraints.gridy = 3;
            lblOutputType = new JLabel();
            lblOutputType.setText("Output type");
            GridBagConstraints lblMultipleProcModeConstraints = new GridBagConstraints();
            lblMultipleProcModeConstraints.gridx = 0;
            lblMultipleProcModeConstraints.anchor = java.awt.GridBagConstraints.WEST;
            lblMultipleProcModeConstraints.insets = new java.awt.Insets(0, 5, 0, 5);
            lblMultipleProcModeConstraints.gridy = 2;
            lblMultipleProcMode = new JLabel();
            lblMultipleProcMode.setText("Reactant combination");
            GridBagConstraints lblUnambiguousConstraints = new GridBagConstraints();
            lblUnambiguousConstraints.gridx = 0;
            lblUnambiguousConstraints.anchor = java.awt.GridBagConstraints.WEST;
            lblUnambiguousConstraints.insets = new java.awt.Insets(0, 5, 0, 5);
            lblUnambiguousConstraints.gridy = 11;
            lblUnambiguous = new JLabel();
            advancedItems.addComponent(lblUnambiguous);
            lblUnambiguous.setText("Unambiguous only");
            GridBagConstraints lblReversedConstraints = new GridBagConstraints();
            lblReversedConstraints.gridx = 0;
            lblReversedConstraints.anchor = java.awt.GridBagConstraints.WEST;
            lblReversedConstraints.insets = new java.awt.Insets(0, 5, 0, 5);
            lblReversedConstraints.gridy = 10;
            lblReversed = new JLabel();
            advancedItems.addComponent(lblReversed);
            lblReversed.setText("Reverse direction");
            GridBagConstraints lblMappingStyleConstraints = new GridBagConstraints();
            lblMappingStyleConstraints.gridx = 0;
            lblMappingStyleConstraints.anchor = java.awt.GridBagConstraints.WEST;
            lblMappingStyleConstraints.insets = new java.awt.Insets(0, 5, 0, 5);
            lblMappingStyleConstraints.gridy = 4;
            lblMappingStyle = new JLabel();
            lblMappingStyle.setText("Mapping style");
            defaultPanel = new JPanel();
            defaultPanel.setLayout(new GridBagLayout());
            defaultPanel.setFont(new java.awt.Font("Tahoma", java.awt.Font.BOLD, 11));
            defaultPanel.setName("pnlDefault");
            defaultPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(5, 5, 5, 5));
            defaultPanel.add(lblMappingStyle, lblMappingStyleConstraints);
            defaultPanel.add(lblReversed, lblReversedConstraints);
            defaultPanel.add(lblUnambiguous, lblUnambiguousConstraints);
            defaultPanel.add(lblMultipleProcMode, lblMultipleProcModeConstraints);
            defaultPanel.add(lblOutputType, lblOutputTypeConstraints);
            defaultPanel.add(lblIgnore, lblIgnoreConstraints);
            defaultPanel.add(getCmbMappingStyle(), cmbMappingStyleConstraints);
            defaultPanel.add(getChkReversed(), chkReversedConstraints);
            defaultPanel.add(getChkUnambiguous(), chkUnambiguousConstraints);
            defaultPanel.add(getCmbMultipleProcMode(), cmbMultipleProcModeConstraints);
            defaultPanel.add(getCmbOutputType(), cmbOutputTypeConstraints);
            defaultPanel.add(getCmbRuleReactivityExclude(), cmbRuleReactivityExcludeConstraints);
            defaultPanel.add(getChkRuleSelectivity(), chkRuleSelectivityConstraints);
            defaultPanel.add(getChkRuleTolerance(), chkRuleToleranceConstraints);
            defaultPanel.add(lblOutput, lblOutputConstraints);
            defaultPanel.add(getTxtOutputPath(), txtOutputPathConstraints);
            defaultPanel.add(wrongOutput, wrongOutputConstraints);
            defaultPanel.add(getButtBrowse(), buttBrowseConstraints);
            defaultPanel.add(lblProductStandardization, lblProductStandardizationConstraints);
            defaultPanel.add(getProductStandardization(), productStandardizationConstraints);
            defaultPanel.add(getBrowseProductStandardization(), browseProductStandardizationConstraints);
            defaultPanel.add(getProductIncludePanel(), productIncludePanelConstraints);
            defaultPanel.add(includeProductLabel, includeProductLabelConstraints);
            defaultPanel.add(getClearProductStandardization(), clearProductStandardizationConstraints);
            defaultPanel.add(getEditProductStandardization(), editProductStandardizationConstraints);
            defaultPanel.add(getAdvancedFeaturesToggle(), advancedToggleConstraints);
            defaultPanel.add(getMagicPlaceHolder(), magicPlaceHolderConstraints);
            // The placeholder width is measured while every component is still visible, so the
            // advanced labels count too. Showing them later therefore does not widen column 0.
            // Only after this measurement are the advanced items hidden.
            updateMagicPlaceHolderWidth();
            advancedItems.setVisible(false);
        }
        return defaultPanel;
    }

    /**
     * This method initializes cmbMappingStyle
     *
     * @return javax.swing.JComboBox
     */
    private JComboBox getCmbMappingStyle() {
        // Item order matters. getMappingStyle maps by index, and the output type listener resets
        // the selection to index 0, none, when Product output is chosen.
        if (cmbMappingStyle == null) {
            cmbMappingStyle = new JComboBox<>();
            cmbMappingStyle.addItem("none");
            cmbMappingStyle.addItem("Complete");
            cmbMappingStyle.addItem("Matching");
        }
        return cmbMappingStyle;
    }

    /**
     * This method initializes chkReversed
     *
     * @return javax.swing.JCheckBox
     */
    private JCheckBox getChkReversed() {
        // Registered as an advanced item, so it is visible only while the advanced toggle is
        // selected.
        if (chkReversed == null) {
            chkReversed = new JCheckBox();
            advancedItems.addComponent(chkReversed);
        }
        return chkReversed;
    }

    /**
     * This method initializes chkUnambiguous
     *
     * @return javax.swing.JCheckBox
     */
    private JCheckBox getChkUnambiguous() {
        // Also an advanced item; its selection is stored as PROPERTY_KEY_UNAMBIGOUS in leavePage.
        if (chkUnambiguous == null) {
            chkUnambiguous = new JCheckBox();
            advancedItems.addComponent(chkUnambiguous);
        }
        return chkUnambiguous;
    }

    /**
     * This method initializes cmbMultipleProcMode
     *
     * @return javax.swing.JComboBox
     */
    private JComboBox getCmbMultipleProcMode() {
        // The items are the value constants, so the mode saved by leavePage can be reselected by
        // name in enterPage; index 0 is the default.
        if (cmbMultipleProcMode == null) {
            cmbMultipleProcMode = new JComboBox<>();
            cmbMultipleProcMode.addItem(PROPERTY_VALUE_MULTIPROC_MODE_SEQUENTIAL);
            cmbMultipleProcMode.addItem(PROPERTY_VALUE_MULTIPROC_MODE_COMBINATORICAL);
        }
        return cmbMultipleProcMode;
    }

    /**
     * This method initializes cmbOutputType
     *
     * @return javax.swing.JComboBox
     */
    private JComboBox getCmbOutputType() {
        if (cmbOutputType == null) {
            cmbOutputType = new JComboBox<>();
            cmbOutputType.addItem(PROPERTY_VALUE_OUTPUT_TYPE_PRODUCT);
            cmbOutputType.addItem(PROPERTY_VALUE_OUTPUT_TYPE_REACTION);
            // Each change fires PROPERTY_KEY_OUTPUT_TYPE with the new item and enables the mapping
            // style only for Reaction output. Switching to Product also forces the mapping style
            // back to index 0, so no mapping is stored with product output.
            cmbOutputType.addActionListener(new java.awt.event.ActionListener() {
                @Override
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    getNotifier().firePropertyChange(PROPERTY_KEY_OUTPUT_TYPE, null, cmbOutputType.getSelectedItem());
                    getCmbMappingStyle().setEnabled(((String) cmbOutputType.getSelectedItem()).equalsIgnoreCase(PROPERTY_VALUE_OUTPUT_TYPE_REACTION));
                    if (((String) cmbOutputType.getSelectedItem()).equalsIgnoreCase(PROPERTY_VALUE_OUTPUT_TYPE_PRODUCT)) {
                        cmbMappingStyle.setSelectedIndex(0);
                    }
                }
            });
        }
        return cmbOutputType;
    }

    /**
     * This method initializes chkRuleReactivityExclude
     *
     * @return javax.swing.JCheckBox
     */
    private JCheckBox getCmbRuleReactivityExclude() {
        // An advanced item that contributes bit value 1 to the ignore bitmap built in
        // getIgonoreRules.
        if (chkRuleReactivityExclude == null) {
            chkRuleReactivityExclude = new JCheckBox();
            advancedItems.addComponent(chkRuleReactivityExclude);
            chkRuleReactivityExclude.setText("Reactivity and Exclude");
        }
        return chkRuleReactivityExclude;
    }

    /**
     * This method initializes chkRuleSelectivity
     *
     * @return javax.swing.JCheckBox
     */
    private JCheckBox getChkRuleSelectivity() {
        // An advanced item that contributes bit value 2 to the ignore bitmap.
        if (chkRuleSelectivity == null) {
            chkRuleSelectivity = new JCheckBox();
            advancedItems.addComponent(chkRuleSelectivity);
            chkRuleSelectivity.setText("Selectivity");
        }
        return chkRuleSelectivity;
    }

    /**
     * This method initializes chkRuleTolerance
     *
     * @return javax.swing.JCheckBox
     */
    private JCheckBox getChkRuleTolerance() {
        // An advanced item that contributes bit value 4 to the ignore bitmap.
        if (chkRuleTolerance == null) {
            chkRuleTolerance = new JCheckBox();
            advancedItems.addComponent(chkRuleTolerance);
            chkRuleTolerance.setText("Tolerance");
        }
        return chkRuleTolerance;
    }

    /**
     * This method initializes txtOutputPath
     *
     * @return javax.swing.JTextField
     */
    private JTextField getTxtOutputPath() {
        if (txtOutputPath == null) {
            txtOutputPath = new JTextField();
            // Disabled, so the path can only come from the save dialog in the browse handler,
            // which also adds the extension and sets fileFormat.
            txtOutputPath.setEnabled(false);
        }
        return txtOutputPath;
    }

    /**
     * This method initializes buttBrowse
     *
     * @return javax.swing.JButton
     */
    private JButton getButtBrowse() {
        if (buttBrowse == null) {
            buttBrowse = new JButton();
            buttBrowse.setText("Browse...");
            buttBrowse.addActionListener(new java.awt.event.ActionListener() {
                @Override
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    // The path and format change only when the dialog is approved. The path event
                    // fires either way and carries the current text, so a cancelled dialog still
                    // reports the unchanged path.
                    if (saveDialog != null) {
                        String outputPath = "";
                        String extension = "";
                        if (saveDialog.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
                            outputPath = saveDialog.getSelectedFile().getAbsolutePath();
                            // The cast requires the dialog's selected filter to be a
                            // MolFileFilter; any other filter type would throw ClassCastException
                            // here.
                            extension = ((MolFileFilter) saveDialog.getFileFilter()).getExtension();
                            // The extension is appended only when the name does not already end
                            // with it. If the filter reports sdf, a chosen /data/out becomes
                            // /data/out.sdf, while /data/out.sdf stays as it is.
                            txtOutputPath.setText(outputPath.endsWith(extension) ? outputPath : (outputPath + "." + extension));
                            fileFormat = ((MolFileFilter) saveDialog.getFileFilter()).getFormat();
                        }
                        getNotifier().firePropertyChange(PROPERTY_KEY_OUTPUT_PATH, null, txtOutputPath.getText());
                    }
                }
            });
        }
        return buttBrowse;
    }

    /**
     * Maps the selected mapping style to its numeric style code
     *
     * @return Stylenumber selected
     */
    private Integer getMappingStyle() {
        // Index 0 (none) gives 0, index 1 (Complete) gives 2, and index 2 (Matching) gives 3. Any
        // other index, including -1 for no selection, falls back to 0. The codes are not
        // consecutive, so reordering the combo items would change the stored codes.
        int style = cmbMappingStyle.getSelectedIndex();
        switch (style) {
            case 0:
                return new Integer(0);
            case 1:
                return new Integer(2);
            case 2:
                return new Integer(3);
            default:
                return new Integer(0);
        }
    }

    /**
     * Gets the ignore bitmap
     *
     * @return Bit representation the rules selected to be ignored
     */
    private Integer getIgonoreRules() {
        // Builds a bit set and a '|'-joined name list in the same pass: Reactivity and Exclude is
        // 1, Selectivity is 2, and Tolerance is 4. With Selectivity and Tolerance checked, the
        // result is 6 and ignoreNames becomes Selectivity|Tolerance. With nothing checked, the
        // result is 0 and the names are empty.
        int retVal = 0;
        // Reset first so the names from a previous call are not appended to.
        ignoreNames = "";
        if (chkRuleReactivityExclude.isSelected()) {
            retVal = 1;
            ignoreNames = "Reactivity and Exclude";
        }
        if (chkRuleSelectivity.isSelected()) {
            retVal |= 2;
            // A separator is added only when a name already precedes it, so the list never starts
            // with '|'.
            if (ignoreNames != "") {
                ignoreNames += "|";
            }
            ignoreNames += "Selectivity";
        }
        if (chkRuleTolerance.isSelected()) {
            retVal |= 4;
            if (ignoreNames != "") {
                ignoreNames += "|";
            }
            ignoreNames += "Tolerance";
        }
        return new Integer(retVal);
    }

    public void enterPage(AlchemistState state) {
        // Must run before isCorrect or leavePage. It loads the input and reactant file names and
        // the selected reaction from the state, which earlier pages must have stored:
        // reactantFiles and the reaction are dereferenced without null checks.
        inputFile = (String) state.getProperty("ReactorInputPanel_LastUsedReactionFile");
        reactantFiles = (String[]) state.getProperty("ReactorReactantSelector_ReactantFilenameArray");
        String multiprocMode = (String) state.getProperty(PROPERTY_KEY_MULTIPLE_PROC_MODE);
        // A stored mode reselects the earlier choice; without one, the first item, Sequential, is
        // chosen.
        if (multiprocMode != null) {
            cmbMultipleProcMode.setSelectedItem(multiprocMode);
        } else {
            cmbMultipleProcMode.setSelectedIndex(0);
        }
        // Only exactly one reactant file disables the mode box; zero files, or two or more, leave
        // it enabled.
        cmbMultipleProcMode.setEnabled(reactantFiles.length != 1);
        // Index 1 is Reaction, which matches the enabling rule in the output type listener.
        cmbMappingStyle.setEnabled(cmbOutputType.getSelectedIndex() == 1);
        if (saveDialog != null) {
            String path = (String) state.getProperty(PROPERTY_KEY_LAST_USED_DIR);
            if (path != null) {
                File lastDir = new File(path);
                // A remembered directory is applied only if it still exists as a directory;
                // otherwise the dialog keeps its current directory.
                if (lastDir.isDirectory()) {
                    saveDialog.setCurrentDirectory(lastDir);
                }
            }
        }
        if (openDialog != null) {
            String path = (String) state.getProperty(PROPERTY_KEY_LAST_STANDARDIZATION_DIR);
            if (path != null) {
                File lastDir = new File(path);
                if (lastDir.isDirectory()) {
                    openDialog.setCurrentDirectory(lastDir);
                }
            }
        }
        // The product count comes from the reaction selected on the input page and sizes the check
        // boxes below.
        productCount = RxnMolecule.getReaction((Molecule) state.getProperty("ReactorInputPanel_SelectedReaction")).getProductCount();
        boolean[] includedProducts = (boolean[]) state.getProperty(PROPERTY_KEY_INCLUDED_PRODUCTS);
        // Rebuilding resets every product box to selected before the earlier choices are restored.
        createProductIncludeCheckBoxes(productCount);

        if (includedProducts != null) {
            // Only the overlap is restored. A saved array of [true, false] with three products
            // leaves product 1 on, product 2 off and product 3 at its default of on.
            for (int i = 0; i < Math.min(productCount, includedProducts.length); i++) {
                productInclude[i].setSelected(includedProducts[i]);
            }
        }
    }

    public void leavePage(AlchemistState state) {
        // Copies every option into the state. The two dialog directories are stored with
        // setPersistentProperty, and everything else with setProperty. The standardization file is
        // a File built from the field text, which is blank when no file was chosen or after clear
        // or cancel.
        state.setProperty(PROPERTY_KEY_PRODUCT_STANDARDIZATION_FILE, new File(getProductStandardization().getText()));
        state.setProperty(PROPERTY_KEY_MAPPING_STYLE, getMappingStyle());
        state.setProperty(PROPERTY_KEY_REVERSED, chkReversed.isSelected());
        state.setProperty(PROPERTY_KEY_UNAMBIGOUS, chkUnambiguous.isSelected());
        state.setProperty(PROPERTY_KEY_MULTIPLE_PROC_MODE, cmbMultipleProcMode.getSelectedItem());
        state.setProperty(PROPERTY_KEY_OUTPUT_TYPE, cmbOutputType.getSelectedItem());
        // getIgonoreRules must run before ignoreNames is stored below, because this call is what
        // fills that field.
        state.setProperty(PROPERTY_KEY_IGNORE, getIgonoreRules());
        state.setProperty(PROPERTY_KEY_OUTPUT_PATH, txtOutputPath.getText());
        state.setProperty(PROPERTY_KEY_OUTPUT_FORMAT, fileFormat);
        if (saveDialog != null) {
            // Saved so that enterPage can reopen the dialog in the last used directory next time.
            state.setPersistentProperty(PROPERTY_KEY_LAST_USED_DIR, saveDialog.getCurrentDirectory().getAbsolutePath());
        }
        if (openDialog != null) {
            state.setPersistentProperty(PROPERTY_KEY_LAST_STANDARDIZATION_DIR, openDialog.getCurrentDirectory().getAbsolutePath());
        }
        state.setProperty(PROPERTY_KEY_IGNORE_NAME, ignoreNames);
        // Stores the visible item text, for example Matching, next to the numeric code stored
        // earlier.
        state.setProperty(PROPERTY_KEY_MAPPING_STYLE_NAME, cmbMappingStyle.getSelectedItem().toString());
        // Sized by productCount from enterPage. productInclude was built with the same length, so
        // the indexes line up.
        boolean[] includedProducts = new boolean[productCount];
        for (int i = 0; i < productCount; i++) {
            includedProducts[i] = productInclude[i].isSelected();
        }
        state.setProperty(PROPERTY_KEY_INCLUDED_PRODUCTS, includedProducts);
    }

    /**
     * This method initializes advancedFeaturesToggle
     *
     * @return JToggleButton
     */
    private JToggleButton getAdvancedFeaturesToggle() {
        // The toggle's selected state drives the visibility of every registered advanced item.
        // down.gif shows while the section is collapsed and up.gif while it is expanded. Both
        // images must be on the classpath, since a missing resource passes a null URL to
        // ImageIcon.
        if (advancedFeaturesToggle == null) {
            advancedFeaturesToggle = new JToggleButton("Advanced options...");
            advancedFeaturesToggle.setIcon(new ImageIcon(this.getClass().getResource("/beldetia/alchemist/images/down.gif")));
            advancedFeaturesToggle.setSelectedIcon(new ImageIcon(this.getClass().getResource("/beldetia/alchemist/images/up.gif")));
            advancedFeaturesToggle.addActionListener(new java.awt.event.ActionListener() {
                @Override
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    advancedItems.setVisible(advancedFeaturesToggle.isSelected());
                }
            });
        }
        return advancedFeaturesToggle;
    }

    /**
     * This method initializes productStandardization
     *
     * @return JTextField
     */
    private JTextField getProductStandardization() {
        if (productStandardizationPath == null) {
            productStandardizationPath = new JTextField();
            advancedItems.addComponent(productStandardizationPath);
            // Disabled like the output path, so its text changes only through browse, clear and
            // cancel.
            productStandardizationPath.setEnabled(false);
        }
        return productStandardizationPath;
    }

    /**
     * This method initializes browseProductStandardization
     *
     * @return JButton
     */
    private JButton getBrowseProductStandardization() {
        if (browseProductStandardization == null) {
            browseProductStandardization = new JButton();
            advancedItems.addComponent(browseProductStandardization);
            browseProductStandardization.setText("Browse...");
            browseProductStandardization.addActionListener(new java.awt.event.ActionListener() {
                @Override
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    // Approving the dialog fills the path and enables the clear button. The change
                    // event fires even when the dialog is cancelled, and carries the unchanged
                    // text.
                    if (openDialog != null) {
                        if (openDialog.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
                            productStandardizationPath.setText(openDialog.getSelectedFile().getAbsolutePath());
                            clearProductStandardization.setEnabled(true);
                        }
                        getNotifier().firePropertyChange(PROPERTY_KEY_PRODUCT_STANDARDIZATION_FILE, null, productStandardizationPath.getText());
                    }
                }
            });
        }
        return browseProductStandardization;
    }

    /**
     * This method initializes productIncludePanel
     *
     * @return JPanel
     */
    private JPanel getProductIncludePanel() {
        if (productIncludePanel == null) {
            productIncludePanel = new JPanel();
            // BoxLayout takes its target container at construction. The nested getter call returns
            // the field assigned just above, so it does not recurse.
            productIncludePanel.setLayout(new BoxLayout(getProductIncludePanel(), BoxLayout.X_AXIS));
            // The even and odd columns sit side by side along the X axis.
            productIncludePanel.add(getProductIncludeEvenPanel(), null);
            productIncludePanel.add(getProductIncludeOddPanel(), null);
        }
        return productIncludePanel;
    }

    /**
     * Creates a list of checkboxes for the selection of individual products.
     *
     * @param numberOfProducts
     */
    private void createProductIncludeCheckBoxes(int numberOfProducts) {
        // Both columns are cleared first, so repeated calls from enterPage do not stack old boxes
        // next to new ones.
        productIncludeEvenPanel.removeAll();
        productIncludeOddPanel.removeAll();
        productInclude = new JCheckBox[numberOfProducts];
        for (int i = 0; i < productInclude.length; i++) {
            productInclude[i] = new JCheckBox("Product " + (i + 1));
            productInclude[i].setSelected(true);
            advancedItems.addComponent(productInclude[i]);
            productInclude[i].addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    // Both values are null, so the event only signals that the product selection
                    // changed; the current state has to be read from the boxes.
                    getNotifier().firePropertyChange(PROPERTY_KEY_INCLUDED_PRODUCTS, null, null);
                }
            });
            // Boxes alternate between columns by index. With five products, the left column holds
            // products 1, 3 and 5, and the right one holds 2 and 4.
            if (i % 2 == 0) {
                productIncludeEvenPanel.add(productInclude[i]);
            } else {
                productIncludeOddPanel.add(productInclude[i]);
            }
        }
    }

    /**
     * This method initializes productIncludeEvenPanel
     *
     * @return JPanel
     */
    private JPanel getProductIncludeEvenPanel() {
        if (productIncludeEvenPanel == null) {
            productIncludeEvenPanel = new JPanel();
            productIncludeEvenPanel.setLayout(new BoxLayout(getProductIncludeEvenPanel(), BoxLayout.Y_AXIS));
            // Top alignment keeps a shorter right column level with the left one inside the
            // horizontal box.
            productIncludeEvenPanel.setAlignmentY(JComponent.TOP_ALIGNMENT);
        }
        return productIncludeEvenPanel;
    }

    /**
     * This method initializes productIncludeOddPanel
     *
     * @return JPanel
     */
    private JPanel getProductIncludeOddPanel() {
        if (productIncludeOddPanel == null) {
            productIncludeOddPanel = new JPanel();
            productIncludeOddPanel.setLayout(new BoxLayout(getProductIncludeOddPanel(), BoxLayout.Y_AXIS));
            productIncludeOddPanel.setAlignmentY(JComponent.TOP_ALIGNMENT);
        }
        return productIncludeOddPanel;
    }

    /**
     * This method initializes clearProductStandardization
     *
     * @return JButton
     */
    private JButton getClearProductStandardization() {
        if (clearProductStandardization == null) {
            clearProductStandardization = new JButton();
            advancedItems.addComponent(clearProductStandardization);
            clearProductStandardization.setIcon(new ImageIcon(this.getClass().getResource("/beldetia/alchemist/images/clear.gif")));
            // Starts disabled, and a browse approval enables it. Clicking it empties the path and
            // disables it again, as cancelling an edit also does. The 23 by 23 preferred size
            // keeps the icon button square.
            clearProductStandardization.setEnabled(false);
            clearProductStandardization.setPreferredSize(new Dimension(23, 23));
            clearProductStandardization.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent event) {
                    productStandardizationPath.setText("");
                    clearProductStandardization.setEnabled(false);
                }
            });
        }
        return clearProductStandardization;
    }

    /**
     * This method initializes editProductStandardization.
     *
     * @return javax.swing.JButton
     */
    private JButton getEditProductStandardization() {
        if (editProductStandardization == null) {
            // Built from EDIT_PRODUCT_STANDARDIZATION_ACTION, so clicks run that action; setText
            // then gives the button its label.
            editProductStandardization = new JButton(EDIT_PRODUCT_STANDARDIZATION_ACTION);
            advancedItems.addComponent(editProductStandardization);
            editProductStandardization.setText("Edit");
        }
        return editProductStandardization;
    }

    /**
     * This method initializes configBuilderPanel
     *
     * @return JPanel
     */
    private JPanel getConfigBuilderPanel() {
        if (configBuilderPanel == null) {
            // Second card: the config builder's panel fills the center, with apply and cancel
            // below it. The card is registered under the name pnlConfigBuilder.
            // setParentInitialized is called before the builder's panel is requested.
            configBuilderPanel = new JPanel();
            configBuilderPanel.setLayout(new BorderLayout());
            configBuilderPanel.setName("pnlConfigBuilder");
            configBuilder.setParentInitialized(true);
            configBuilderPanel.add(configBuilder.getPanelForAlchemist(false));
            configBuilderPanel.add(getConfigBuilderButtonPanel(), BorderLayout.SOUTH);
        }
        return configBuilderPanel;
    }

    /**
     * This method initializes configBuilderButtonPanel
     *
     * @return JPanel
     */
    private JPanel getConfigBuilderButtonPanel() {
        if (configBuilderButtonPanel == null) {
            configBuilderButtonPanel = new JPanel();
            configBuilderButtonPanel.setLayout(new BoxLayout(configBuilderButtonPanel, BoxLayout.X_AXIS));
            configBuilderButtonPanel.add(getApplyButton());
            configBuilderButtonPanel.add(getCancelButton());
        }
        return configBuilderButtonPanel;
    }

    /**
     * This method initializes applyButton
     *
     * @return JButton
     */
    private JButton getApplyButton() {
        if (applyButton == null) {
            // Apply and cancel take their behaviour from the actions declared at the top, which
            // clear editing and flip back to the form.
            applyButton = new JButton(APPLY_CONFIG_EDIT_ACTION);
            applyButton.setText("Apply");
        }
        return applyButton;
    }

    /**
     * This method initializes cancelButton
     *
     * @return JButton
     */
    private JButton getCancelButton() {
        if (cancelButton == null) {
            cancelButton = new JButton(CANCEL_CONFIG_EDIT_ACTION);
            cancelButton.setText("Cancel");
        }
        return cancelButton;
    }

    /**
     * CardLayout.next moves to the following card and wraps around. With the two cards here, each
     * call toggles between the form and the editor, so the edit, apply and cancel actions must
     * alternate for the right card to show.
     */
    final void changeCard() {
        ((java.awt.CardLayout) holderPanel.getLayout()).next(holderPanel);
    }

    /**
     * This method initializes holderPanel
     *
     * @return JPanel
     */
    private JPanel getHolderPanel() {
        if (holderPanel == null) {
            holderPanel = new JPanel();
            holderPanel.setLayout(new java.awt.CardLayout());
            holderPanel.setName("holderPanel");
            // The form card is added first, so CardLayout shows it initially. Each card is
            // registered under its component name; the repeated getter calls return the same
            // cached panel.
            holderPanel.add(getBorderPanel(), getBorderPanel().getName());
            holderPanel.add(getConfigBuilderPanel(), getConfigBuilderPanel().getName());
        }
        return holderPanel;
    }

    /**
     * This method initializes borderPanel
     *
     * @return JPanel
     */
    private JPanel getBorderPanel() {
        if (borderPanel == null) {
            borderPanel = new JPanel();
            borderPanel.setLayout(new BorderLayout());
            borderPanel.setName("borderPanel");
            // The form sits in the NORTH slot, so it keeps its preferred height instead of
            // stretching to fill the page.
            borderPanel.add(getDefaultPanel(), BorderLayout.NORTH);
        }
        return borderPanel;
    }

    /**
     * This method initializes magicPlaceHolder
     *
     * @return JPanel
     */
    private JPanel getMagicPlaceHolder() {
        if (magicPlaceHolder == null) {
            magicPlaceHolder = new JPanel();
            magicPlaceHolder.setLayout(new GridBagLayout());
            // The preferred size is 0 by 0 until updateMagicPlaceHolderWidth widens it. Its height
            // stays 0, so row 0 takes no vertical space.
            magicPlaceHolder.setPreferredSize(new Dimension(0, 0));
        }
        return magicPlaceHolder;
    }

    /**
     * Finds the widest visible left-side label and gives the place holder its width,
     * so the comboboxes and edit boxes on the right side line up.
     */
    private void updateMagicPlaceHolderWidth() {
        // Scans every component in column 0 and keeps the largest preferred width among the
        // visible ones. The width only grows, and the placeholder, which is also in column 0,
        // never exceeds its own width. Example: labels 80, 120 and 95 pixels wide leave the
        // placeholder 120 pixels wide.
        for (int i = 0; i < defaultPanel.getComponentCount(); i++) {
            GridBagConstraints constraints = ((GridBagLayout) defaultPanel.getLayout()).getConstraints(defaultPanel.getComponent(i));
            if (constraints.gridx == 0) {
                if (defaultPanel.getComponent(i).isVisible()) {
                    if (defaultPanel.getComponent(i).getPreferredSize().width > magicPlaceHolder.getPreferredSize().width) {
                        magicPlaceHolder.setPreferredSize(new Dimension(defaultPanel.getComponent(i).getPreferredSize().width, 0));
                    }
                }
            }
        }
    }
}
