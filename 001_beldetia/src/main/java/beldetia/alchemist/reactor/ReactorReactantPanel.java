/*
 * Page for one reactant of a reaction. The user either browses for a file, which is imported into
 * the viewer and kept in reactantPath, or checks the examples box. That box writes this reactant
 * from each example reaction in the reaction's EXAMPLE property into a temporary MRV file, which
 * then becomes the path. The text field shows the chosen path or BUILT_IN, and oldPath keeps its
 * earlier text for restoring. Every change fires the reactant filename property to the listener
 * given by ReactorReactantSelector. The selector calls closeViewer on leaving and initViewer on
 * entering.
 */
package beldetia.alchemist.reactor;

import beldetia.alchemist.AlchemistError;
import beldetia.alchemist.AlchemistPage;
import beldetia.alchemist.utils.AlchemistFileChooser;
import beldetia.alchemist.utils.AlchemistMoleculeView;
import beldetia.alchemist.utils.AlchemistState;
import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * ReactorReactantPanel
 */
public class ReactorReactantPanel extends AlchemistPage {

    private static final long serialVersionUID = -5557537175506748756L;

    private JPanel pnlCommand = null;

    private JButton openReactantButton = null;

    private JPanel pnlOrder = null;

    private JPanel viewerPanel = null;

    private AlchemistMoleculeView viewer = null;

    private AlchemistFileChooser openDialog = null;

    /**
     * Package-visible for LoadExamplesAction; holds the browsed path, BUILT_IN, or an empty
     * string.
     */
    JTextField reactantFilePath = null;

    /**
     * Last directory used in the file chooser; ReactorReactantSelector copies one value across all
     * tabs.
     */
    private String openDialogPath = "";

    JCheckBox builtInReactant = null;

    private RxnMolecule reaction = null;

    /**
     * Index of this reactant within the reaction; picks the reactant from each example and names
     * the temp file.
     */
    private int number = 0;

    /**
     * Text the field held before it was switched to BUILT_IN; restored when examples are turned
     * off.
     */
    String oldPath = "";

    /**
     * Path returned by getReactantPath; for examples it is the temp file path, never the BUILT_IN
     * text.
     */
    String reactantPath = "";

    public final static String BUILT_IN = "BUILT-IN";

    /**
     * Field initializers run before the constructor body, so the action exists before initialize
     * builds the checkbox that uses it.
     */
    @SuppressWarnings("serial")
    private AbstractAction LOAD_EXAMPLES_ACTION = new LoadExamplesAction(this);


    /**
     * This is the default constructor
     */
    public ReactorReactantPanel(PropertyChangeListener listener, RxnMolecule reaction, int number) {
        // The listener is registered before the components are built, so it receives every later
        // change event.
        this.getNotifier().addPropertyChangeListener(listener);
        this.reaction = reaction;
        this.number = number;
        this.initialize();
    }


    /**
     * This method initializes this
     * @return void
     */
    private void initialize() {
        this.setLayout(new BorderLayout());
        this.setSize(new Dimension(318, 252));
        this.add(this.getPnlCommand(), BorderLayout.NORTH);
        this.add(this.getPnlOrder(), BorderLayout.EAST);
        this.add(this.getViewerPanel(), BorderLayout.CENTER);
        // If the chooser cannot be created, openDialog stays null and the Browse button does
        // nothing.
        try {
            this.openDialog = new AlchemistFileChooser(true);
        } catch (Exception e) {
            ;
        }
    }


    /**
     * This method initializes viewerPanel, which is JPanel that contains the AlchemistMoleculeView and the
     * JCheckBox for reactant loading from the examples (builtInReactant)
     * @return JPanel
     */
    private JPanel getViewerPanel() {
        if (this.viewerPanel == null) {
            this.viewerPanel = new JPanel();
            this.viewerPanel.setLayout(new BorderLayout());
            this.viewerPanel.add(this.getViewer(), BorderLayout.CENTER);
            this.viewerPanel.add(this.getBuiltInReactant(), BorderLayout.NORTH);
        }
        return this.viewerPanel;
    }


    /**
     * This method initializes viewer, the AlchemistMoleculeView used in ReactorReactantPanel
     * @return beldetia.alchemist.utils.AlchemistMoleculeView
     */
    final AlchemistMoleculeView getViewer() {
        if (this.viewer == null) {
            this.viewer = new AlchemistMoleculeView(1, 1, 1, 1, false);
        }
        return this.viewer;
    }


    /**
     * This method initializes pnlCommand
     * @return JPanel
     */
    private JPanel getPnlCommand() {
        if (this.pnlCommand == null) {
            this.pnlCommand = new JPanel();
            // This call returns pnlCommand itself, since the field was just assigned, and
            // BoxLayout needs that container as its target.
            this.pnlCommand.setLayout(new BoxLayout(this.getPnlCommand(), BoxLayout.X_AXIS));
            this.pnlCommand.add(this.getReactantFilePath(), null);
            this.pnlCommand.add(this.getOpenReactantButton(), null);
        }
        return this.pnlCommand;
    }


    /**
     * This method initializes openReactantButton
     * @return JButton
     */
    private JButton getOpenReactantButton() {
        if (this.openReactantButton == null) {
            this.openReactantButton = new JButton();
            this.openReactantButton.setText("Browse...");
            this.openReactantButton.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    // Browsing always turns the examples option off before the dialog opens.
                    getBuiltInReactant().setSelected(false);
                    if (openDialog == null) {
                        ;
                    } else {
                        File lastDir = new File(openDialogPath);
                        // The saved directory is applied only if it still exists as a directory,
                        // otherwise the chooser keeps its default.
                        if (lastDir.isDirectory() && lastDir.exists()) {
                            openDialog.setCurrentDirectory(lastDir);
                        }
                        if (openDialog.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
                            resetViewer();
                            String selectedFile = openDialog.getSelectedFile().getAbsolutePath();
                            // Even when the import fails, the path is still stored and announced
                            // below, and isCorrect later decides whether the file is usable.
                            try {
                                getViewer().importMolecules(selectedFile);
                            } catch (Exception exc) {
                                resetViewer();
                                AlchemistError.showError(exc);
                            }
                            // The directory is read before resetOpenDialog replaces the chooser,
                            // which would otherwise lose it.
                            openDialogPath = openDialog.getCurrentDirectory().getAbsolutePath();
                            resetOpenDialog();
                            reactantFilePath.setText(selectedFile);
                            reactantPath = selectedFile;
                            getNotifier().firePropertyChange(ReactorReactantSelector.PROPERTY_KEY_REACTANT_FILENAME_ARRAY, null, null);
                        }
                    }
                }
            });
        }
        return this.openReactantButton;
    }


    /**
     * This method initializes pnlOrder
     * @return JPanel
     */
    private JPanel getPnlOrder() {
        if (this.pnlOrder == null) {
            this.pnlOrder = new JPanel();
            // As in getPnlCommand, the nested call returns the already assigned panel that
            // BoxLayout needs.
            this.pnlOrder.setLayout(new BoxLayout(this.getPnlOrder(), BoxLayout.Y_AXIS));
        }
        return this.pnlOrder;
    }


    /**
     * Check the correctness of given reactant files, if the file can be opened it is accepted. If not, the state
     * of "BUILT-IN" is accepted.
     */
    public boolean isCorrect() {
        File checkFile = new File(this.reactantFilePath.getText());
        // Accepts a readable file or the BUILT_IN text; an empty field gives a File that cannot be
        // read, so the result is false.
        if (checkFile.canRead() || getReactantFilePath().getText().equalsIgnoreCase(BUILT_IN)) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Get the path of selected reactant. The BUILT_IN type cannot be used.
     * @return This method returns the path of selected reactant.
     */
    public String getReactantPath() {
        return this.reactantPath;
    }


    public void enterPage(AlchemistState state) {
    }


    public void leavePage(AlchemistState state) {
    }


    private JTextField getReactantFilePath() {
        if (this.reactantFilePath == null) {
            this.reactantFilePath = new JTextField();
            this.reactantFilePath.setEditable(true);
            // The field is disabled, so its text is set only by browsing and by the examples
            // checkbox.
            this.reactantFilePath.setEnabled(false);
        }
        return this.reactantFilePath;
    }


    public void setOpenDialogPath(String path) {
        // A null value, such as a missing stored directory, leaves the current path unchanged.
        if (path != null) {
            this.openDialogPath = path;
        }
    }


    public String getOpenDialogPath() {
        return this.openDialogPath;
    }


    private JCheckBox getBuiltInReactant() {
        if (this.builtInReactant == null) {
            this.builtInReactant = new JCheckBox(this.LOAD_EXAMPLES_ACTION);
            this.builtInReactant.setText("Load reactants from the reaction examples");
            // Examples can be chosen only when a reaction was given.
            this.builtInReactant.setEnabled((this.reaction != null));
        }
        return this.builtInReactant;
    }


    /**
     * This method returns true if the reaction example reactants want to load into the viewer.
     */
    public boolean isBuiltInReactant() {
        return this.getBuiltInReactant().isSelected();
    }


    final void resetViewer() {
            // The old viewer is closed and nulled so that getViewer creates a new one; the panel
            // is hidden during the swap and shown again afterwards.
            this.viewerPanel.setVisible(false);
            this.viewerPanel.remove(this.getViewer());
            this.viewer.close();
            this.viewer = null;
            this.viewerPanel.add(this.getViewer());
            this.viewerPanel.setVisible(true);
    }


    final void loadReactantFromExample() {
        try {
            // The temp file name includes the reactant index, and the file is removed when the JVM
            // exits.
            File tempfile = File.createTempFile("reactant" + this.number, "tmp");
            tempfile.deleteOnExit();
            this.reactantPath = tempfile.getAbsolutePath();
            // The current text is saved before being overwritten with BUILT_IN, so
            // LoadExamplesAction can restore it.
            this.oldPath = this.getReactantFilePath().getText();
            this.getReactantFilePath().setText(BUILT_IN);
            FileOutputStream outputStream = new FileOutputStream(tempfile);
            MolExporter exporter = new MolExporter(outputStream, "mrv");
            // Each molecule in EXAMPLE that is a reaction adds its reactant at this panel's index;
            // with no EXAMPLE property the file gets only what the exporter writes on its own.
            String examples = this.reaction.getProperty("EXAMPLE");
            if (examples == null) {
                ;
            } else {
                RxnMolecule reaction = null;
                Molecule tempMolecule = null;
                MolImporter importer = new MolImporter(new ByteArrayInputStream(examples.getBytes()));
                while ((tempMolecule = importer.read()) != null) {
                    if ((reaction = RxnMolecule.getReaction(tempMolecule)) != null) {
                        exporter.write(reaction.getReactant(this.number));
                    }
                }
            }
            exporter.close();
            outputStream.close();
            this.getViewer().importMolecules(tempfile.getAbsolutePath());
        } catch (IOException exc) {
            this.getReactantFilePath().setText("");
            AlchemistError.showError("An error has occured while trying to create tempfile for examples. Examples could not loaded.", exc);
        }
    }


    public void closeViewer() {
        // The viewer field is not nulled here, so initViewer adds the same object back through
        // getViewer.
        this.viewerPanel.remove(this.getViewer());
        this.viewer.close();
    }


    public void initViewer() {
        this.viewerPanel.setVisible(false);
        this.viewerPanel.add(this.getViewer());

        //If need, loads the reactant example files
        if (this.builtInReactant.isSelected()) {
            this.loadReactantFromExample();
        } else {
            if (!this.reactantPath.equalsIgnoreCase("")) {
                this.getViewer().importMolecules(this.reactantPath);
            }
        }
        this.viewerPanel.setVisible(true);
    }


    /**
     * Closes the accessory of the current file chooser and replaces it with a new one.
     */
    private void resetOpenDialog() {
        // The old chooser's accessory is closed before a new chooser replaces it; if either step
        // throws, the error is ignored.
        try {
            this.openDialog.closeAccessory();
            this.openDialog = new AlchemistFileChooser(true);
        } catch (Exception e) {
            ;
        }
    }

}
