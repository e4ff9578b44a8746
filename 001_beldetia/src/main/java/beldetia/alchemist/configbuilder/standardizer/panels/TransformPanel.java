/*
 * Builds the Swing editor for one standardizer transform: a name combo box, a choice between a
 * SMARTS string and a file path, an exact-match checkbox, and buttons to save or remove named
 * templates. Each widget edit becomes a firePropertyChange call keyed by a
 * StandardizerConfigBuilder_Transform property name, with relatedItem's current value as the old
 * value, and is sent only while relatedItem is non-null. activateWithItem copies an item's
 * properties into the widgets under the initializing flag, so propertyChange ignores calls made
 * meanwhile. Templates are TransformInformation objects held in the combo box model. They are read
 * from an XML file at construction and the whole file is rewritten after each save or remove. The
 * SMARTS can also be drawn in a sketch pane that temporarily replaces the form.
 */
package beldetia.alchemist.configbuilder.standardizer.panels;

import beldetia.alchemist.configbuilder.ConfigItem;
import beldetia.alchemist.configbuilder.ConfigItemPanel;
import beldetia.alchemist.configbuilder.standardizer.TransformInformation;
import beldetia.alchemist.configbuilder.standardizer.configitems.TransformItem;
import beldetia.alchemist.utils.AlchemistFileChooser;
import beldetia.marvin.beans.MSketchPane;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.beans.ExceptionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.plaf.basic.BasicInternalFrameUI;
import javax.swing.text.BadLocationException;

/**
 * TransformPanel panel for creating transform specifications.
 * 
 */
public class TransformPanel extends ConfigItemPanel {

    /**
     * Action commands that TEMPLATE_ACTION tests to choose between adding or replacing a template
     * and deleting one; the save and delete buttons put them into the events they build.
     */
    public static final String TEMPLATE_ACTION_COMMAND_SAVE = "StandardizerConfigBuilder_TransformTemplateActionCommandSave";
    public static final String TEMPLATE_ACTION_COMMAND_REMOVE = "StandardizerConfigBuilder_TransformTemplateActionCommandRemove";
    private static final long serialVersionUID = -4844980239909040086L;

    /**
     * Groups the two source radio buttons so selecting one deselects the other; the buttons are
     * added in the constructor, after initialize has created them.
     */
    private ButtonGroup myGroup = new ButtonGroup();
    private JRadioButton optSmarts = null;
    private JTextField txtSmarts = null;
    private JButton buttSketcher = null;
    private JCheckBox chkExact = null;
    private JRadioButton optFile = null;
    private JTextField txtFile = null;
    private JButton buttBrowse = null;
    private JLabel lblTitle = null;
    private JPanel pnlTop = null;
    /**
     * Editable combo box whose model holds the saved TransformInformation templates and whose
     * editor text is the transform name; package-visible, unlike the other widgets.
     */
    JComboBox transformName = null;
    private MSketchPane mySketch = null;
    private JInternalFrame myIFrame = null;
    private JPanel pnlHolder = null;
    private JPanel contentPanel = null;
    private JLabel nameLabel = null;
    /**
     * Chooser for the transform file; it stays null if its construction fails in initialize, and
     * the Browse button then does nothing.
     */
    private AlchemistFileChooser openDialog = null;

    private JButton saveButton = null;
    private JButton deleteButton = null;
    /**
     * Location of the XML template file, read once by the constructor and rewritten by
     * saveTransformTemplates.
     */
    private String transformTemplatesPath = null;
    private StateExceptionListener dummyExceptionListener = new StateExceptionListener();
    /**
     * True only while loadTransformTemplates refills the model, so the selection changes this
     * causes don't fire a TransformName property change.
     */
    private boolean transformTemplatesLoading = false;

    private static final String TEMPLATE_SAVE_BUTTON_TOOLTIP = "Save template";
    private static final String TEMPLATE_REMOVE_BUTTON_TOOLTIP = "Remove template";

    /**
     * No-op exception listener given to XMLEncoder and XMLDecoder in place of their default
     * handler, so errors while reading or writing templates are dropped silently.
     */
    private class StateExceptionListener implements ExceptionListener {

        public void exceptionThrown(Exception e) {
        }
    };

    /**
     * Applies a template edit to the combo box model. The event source carries the
     * TransformInformation to save or the item to remove, and the action command picks which; both
     * branches then write the whole model back to the file.
     */
    public final Action TEMPLATE_ACTION = new AbstractAction() {
        //Overridden abstract method of Action

        public void actionPerformed(ActionEvent e) {
            DefaultComboBoxModel transformTemplatesModel = (DefaultComboBoxModel) getTransformName().getModel();
            if (e.getActionCommand().equals(TEMPLATE_ACTION_COMMAND_SAVE)) {
                // A name already present, compared ignoring case, means a replace: the entry equal
                // to the new one is removed and the new one appended, then the selection is set by
                // its name string. New entries always go at the end of the model; the list is
                // sorted only when it is loaded.
                if (isNameExists(e)) {
                    transformTemplatesModel.removeElement(e.getSource());
                    transformTemplatesModel.addElement(e.getSource());
                    transformTemplatesModel.setSelectedItem(((TransformInformation) e.getSource()).getName());
                } else {
                    transformTemplatesModel.addElement(e.getSource());
                }
                saveTransformTemplates();
            } else if (e.getActionCommand().equals(TEMPLATE_ACTION_COMMAND_REMOVE)) {
                transformTemplatesModel.removeElement(e.getSource());
                saveTransformTemplates();
            }
        }
    };

    /**
     * Set by activateWithItem while it copies an item into the widgets; propertyChange ignores
     * calls while it is true.
     */
    private boolean initializing;

    public TransformPanel(PropertyChangeListener listener, String transformTemplatesPath_) {
        super(listener);
        transformTemplatesPath = transformTemplatesPath_;
        // Order matters: initialize builds every widget through the lazy getters, the group needs
        // both radio buttons to exist, and loading templates needs the combo box model.
        initialize();
        myGroup.add(optFile);
        myGroup.add(optSmarts);
        loadTransformTemplates();
    }

    /**
     * Initialize method for JPanel interface.
     */
    private void initialize() {
        // A failure here is swallowed and leaves openDialog null, which the Browse handler checks
        // before use.
        try {
            openDialog = new AlchemistFileChooser(true);
            openDialog.setMultiSelectionEnabled(false);
            openDialog.addReactionOpenFileFilters();
            openDialog.setDialogTitle("Open Transformation File");
        } catch (Exception e) {
        }

        setLayout(new BorderLayout());
        setSize(664, 132);
        setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 5));
        add(getPnlHolder(), BorderLayout.NORTH);
    }

    /**
     * Initialize radio button related to drawing a transform specification.
     * @return JRadioButton drawn transform radio button
     */
    private JRadioButton getOptSmarts() {
        if (optSmarts == null) {
            optSmarts = new JRadioButton();
            optSmarts.setText("SMARTS: ");
            optSmarts.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
            // Preselected before the listener is attached, so this initial selection fires no
            // property change.
            optSmarts.setSelected(true);
            // Fires on both selection and deselection; it enables the SMARTS widgets to match and
            // reports the type as string for SMARTS or path for a file.
            optSmarts.addItemListener(new ItemListener() {

                public void itemStateChanged(ItemEvent e) {
                    txtSmarts.setEnabled(optSmarts.isSelected());
                    buttSketcher.setEnabled(optSmarts.isSelected());
                    if (relatedItem != null) {
                        // firePropertyChange sends nothing when old and new values are equal and
                        // non-null, so reporting an unchanged type is dropped.
                        firePropertyChange(
                                "StandardizerConfigBuilder_TransformType",
                                relatedItem.getProperty("StandardizerConfigBuilder_TransformType"),
                                optSmarts.isSelected() ? "string" : "path"
                        );
                    }
                }
            });
        }
        return optSmarts;
    }

    /**
     * Initialize smarts string.
     * @return JTextField containing drawn transform.
     */
    private JTextField getTxtSmarts() {
        if (txtSmarts == null) {
            txtSmarts = new JTextField();
            txtSmarts.setMaximumSize(new Dimension(Integer.MAX_VALUE, 20));
            txtSmarts.setEnabled(true);
            txtSmarts.setAlignmentY(0.5F);
            // Any insert, remove or attribute change sends the full text as the new
            // TransformStructure value. Programmatic setText from a template, from
            // activateWithItem or from the sketch triggers it too, and each change pulls focus
            // back to this field.
            txtSmarts.getDocument().addDocumentListener(new DocumentListener() {

                private void handleChanges(DocumentEvent e) {
                    txtSmarts.requestFocus();
                    if (relatedItem != null) {
                        firePropertyChange(
                                "StandardizerConfigBuilder_TransformStructure",
                                relatedItem.getProperty("StandardizerConfigBuilder_TransformStructure"),
                                txtSmarts.getText()
                        );
                    }
                }

                public void changedUpdate(DocumentEvent e) {
                    handleChanges(e);
                }

                public void insertUpdate(DocumentEvent e) {
                    handleChanges(e);
                }

                public void removeUpdate(DocumentEvent e) {
                    handleChanges(e);
                }
            });
        }
        return txtSmarts;
    }

    /**
     * Initialize drawing button.
     * @return JButton for launching structure drawing
     */
    private JButton getButtSketcher() {
        if (buttSketcher == null) {
            buttSketcher = new JButton();
            buttSketcher.setText("Marvin Sketch...");
            buttSketcher.setEnabled(true);
            buttSketcher.addActionListener(new ActionListener() {

                // Swaps the form for the sketch pane first and then calls toggleFullscreen(true);
                // the Accept and Cancel buttons undo both, through hideSketch or cancelSketch
                // followed by toggleFullscreen(false).
                public void actionPerformed(ActionEvent e) {
                    showSketch();
                    toggleFullscreen(true);
                }
            });
        }
        return buttSketcher;
    }

    /**
     * Initialize exact matching checkbox.
     * @return JCheckBox for exact matching
     */
    public JCheckBox getChkExact() {
        if (chkExact == null) {
            chkExact = new JCheckBox();
            chkExact.setText("Exact matching");
            chkExact.setAlignmentX(1.0F);
            chkExact.setAlignmentY(0.5F);
            // Reports the checkbox state as a Boolean TransformExact value whenever it flips.
            chkExact.addItemListener(new ItemListener() {

                public void itemStateChanged(ItemEvent e) {
                    if (relatedItem != null) {
                        firePropertyChange(
                                "StandardizerConfigBuilder_TransformExact",
                                relatedItem.getProperty("StandardizerConfigBuilder_TransformExact"),
                                new Boolean(chkExact.isSelected())
                        );
                    }
                }
            });
        }
        return chkExact;
    }

    /** Initialize radio button related to specifying a transform as a file.
     * @return JRadioButton related to specifying a transform file
     */
    public JRadioButton getOptFile() {
        if (optFile == null) {
            optFile = new JRadioButton();
            optFile.setText("File:");
            optFile.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
            optFile.addItemListener(new ItemListener() {

                // Mirrors the SMARTS button: it enables the file widgets when this one is selected
                // and derives the reported type from optSmarts, so both listeners send the same
                // value for one switch.
                public void itemStateChanged(ItemEvent e) {
                    txtFile.setEnabled(optFile.isSelected());
                    buttBrowse.setEnabled(optFile.isSelected());
                    if (relatedItem != null) {
                        firePropertyChange(
                                "StandardizerConfigBuilder_TransformType",
                                relatedItem.getProperty("StandardizerConfigBuilder_TransformType"),
                                optSmarts.isSelected() ? "string" : "path"
                        );
                    }
                }
            });
        }
        return optFile;
    }

    /** Initialize text related to the transform file.
     * @return JTextField related to the transform file
     */
    public JTextField getTxtFile() {
        if (txtFile == null) {
            txtFile = new JTextField();
            // Starts disabled because SMARTS is the initial choice; the optFile listener enables
            // it.
            txtFile.setEnabled(false);
            txtFile.setMaximumSize(new Dimension(Integer.MAX_VALUE, 20));
            txtFile.setAlignmentY(0.5F);
            txtFile.getDocument().addDocumentListener(new DocumentListener() {

                // Unlike the SMARTS field, this fires the TransformFileName change before
                // requesting focus.
                private void handleChanges(DocumentEvent e) {

                    if (relatedItem != null) {

                        firePropertyChange(
                                "StandardizerConfigBuilder_TransformFileName",
                                relatedItem.getProperty("StandardizerConfigBuilder_TransformFileName"),
                                txtFile.getText()
                        );
                    }
                    txtFile.requestFocus();
                }

                public void changedUpdate(DocumentEvent e) {
                    handleChanges(e);
                }

                public void insertUpdate(DocumentEvent e) {
                    handleChanges(e);
                }

                public void removeUpdate(DocumentEvent e) {
                    handleChanges(e);
                }
            });
        }
        return txtFile;
    }

    /**
     * Initialize button for launching a file chooser dialog.
     * @return JButton for launching file chooser
     */
    private JButton getButtBrowse() {
        if (buttBrowse == null) {
            buttBrowse = new JButton();
            buttBrowse.setEnabled(false);
            buttBrowse.setText("Browse...");
            buttBrowse.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {

                    if (openDialog == null) {
                        return;
                    }
                    // Only an approved choice changes the field, whose document listener then
                    // reports the new absolute path.
                    int result = openDialog.showOpenDialog(null);
                    if (result == AlchemistFileChooser.APPROVE_OPTION) {
                        txtFile.setText(openDialog.getSelectedFile().getAbsolutePath());
                    }
                }
            });
        }
        return buttBrowse;
    }

    /**
     * Initialize panel for title bar.
     * @return JPanel for title bar
     */
    private JPanel getPnlTop() {
        if (pnlTop == null) {
            pnlTop = new JPanel();
            // pnlTop is assigned before this call, so the nested getter returns the same panel and
            // BoxLayout gets its own target container.
            pnlTop.setLayout(new BoxLayout(getPnlTop(), BoxLayout.Y_AXIS));
            lblTitle = new JLabel();
            lblTitle.setBackground(new Color(255, 246, 158));
            lblTitle.setOpaque(true);
            lblTitle.setText("Specify Transformation Options");
            lblTitle.setMaximumSize(new Dimension(Integer.MAX_VALUE, 21));
            lblTitle.setHorizontalTextPosition(JLabel.LEFT);
            lblTitle.setHorizontalAlignment(JLabel.LEFT);
            lblTitle.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.black, 1), BorderFactory.createEmptyBorder(2, 2, 2, 2)));
            lblTitle.setFont(new Font("MS Sans Serif", Font.BOLD, 11));
            lblTitle.setAlignmentX(0.0F);
            pnlTop.add(lblTitle);
        }
        return pnlTop;
    }

    /**
     * True when any model entry's toString equals the name ignoring case; used only to enable the
     * delete button.
     */
    private boolean isNameRemovable(String name) {
        ComboBoxModel model = transformName.getModel();
        for (int i = 0; i < model.getSize(); i++) {
            if (model.getElementAt(i).toString().equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Recomputes button states from the combo editor's text: save needs a non-empty name, delete
     * needs a name matching an entry. For example, with an entry whose toString is Neutralize,
     * typing neutralize enables both buttons, while typing Other enables only save.
     */
    private void updateEditor() {
        if (transformName != null) {
            String name = transformName.getEditor().getItem().toString();
            saveButton.setEnabled(name.length() > 0);
            deleteButton.setEnabled(isNameRemovable(name));
        }
        forceValidation();
    }

    /** Transform name editor.
     * @return JComboBox name editor
     */
    public JComboBox getTransformName() {
        if (transformName == null) {
            transformName = new JComboBox();
            // Editable so a new name can be typed; the model starts empty and the initial
            // selection is the plain string Transform, not a template.
            transformName.setEditable(true);
            transformName.setModel(new DefaultComboBoxModel());
            transformName.setSelectedItem("Transform");
            transformName.setMaximumSize(new Dimension(Integer.MAX_VALUE, 20));
            transformName.setAlignmentY(0.5F);
            JTextField field = (JTextField) transformName.getEditor().getEditorComponent();
            field.getDocument().addDocumentListener(new DocumentListener() {

                // Reads the whole editor document rather than the event's change, so each
                // keystroke reports the full name; a BadLocationException leaves the value empty.
                private void handleChanges(DocumentEvent e) {
                    String newValue = "";
                    try {
                        newValue = e.getDocument().getText(0, e.getDocument().getLength());
                    } catch (BadLocationException ble) {
                    }

                    if (relatedItem != null) {

                        firePropertyChange(
                                "StandardizerConfigBuilder_TransformName",
                                relatedItem.getProperty("StandardizerConfigBuilder_TransformName"),
                                newValue
                        );
                    }
                }

                public void changedUpdate(DocumentEvent e) {
                    handleChanges(e);
                }

                public void insertUpdate(DocumentEvent e) {
                    handleChanges(e);
                }

                public void removeUpdate(DocumentEvent e) {
                    handleChanges(e);
                }
            });
            // When the selection matches a model entry, copies that template into the fields:
            // option 0 selects SMARTS and any other value selects file. These setText and
            // setSelected calls fire the other widgets' listeners in turn.
            transformName.addItemListener(new ItemListener() {

                public void itemStateChanged(ItemEvent e) {
                    if (transformName.getSelectedIndex() != -1) {
                        TransformInformation info = (TransformInformation) transformName.getSelectedItem();
                        txtSmarts.setText(info.getSmarts());
                        txtFile.setText(info.getFile());
                        if (info.getOption() == 0) {
                            optSmarts.setSelected(true);
                        } else {
                            optFile.setSelected(true);
                        }
                        chkExact.setSelected(info.isExact());
                    }

                    // Reports the selected item itself, which may be a TransformInformation or a
                    // typed string, as the new name; skipped during template loading and unless
                    // the related item is a TransformItem.
                    if (
                            (relatedItem != null) &&
                            (relatedItem instanceof TransformItem) &&
                            !transformTemplatesLoading
                    ) {
                        firePropertyChange(
                                "StandardizerConfigBuilder_TransformName",
                                relatedItem.getProperty("StandardizerConfigBuilder_TransformName"),
                                transformName.getSelectedItem()
                        );
                    }
                }
            });
            // After every key release the button states are recalculated; Enter with a non-empty
            // name first clicks the save button, so pressing Enter stores the current fields as a
            // template.
            transformName.getEditor().getEditorComponent().addKeyListener(new KeyListener() {
            
                private boolean editorTextIsNotEmpty() {
                    return transformName.getEditor().getItem().toString().length() != 0;
                }
                
                
                public void keyTyped(KeyEvent e) {
                }
            
                public void keyPressed(KeyEvent e) {
                }
            
                public void keyReleased(KeyEvent e) {
                    if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                        if (editorTextIsNotEmpty()) {
                            saveButton.doClick();
                        }
                    }
                    updateEditor();
                }
            });
        }
        return transformName;
    }

    /**
     * Switch to pane for drawing structure.
     */
    private void showSketch() {
        // Removes the whole form holder; cancelSketch puts it back, and hideSketch also calls
        // cancelSketch.
        remove(pnlHolder);
        if (relatedItem != null) {
            firePropertyChange(
                    "StandardizerConfigBuilder_TransformSketchVisible",
                    relatedItem.getProperty("StandardizerConfigBuilder_TransformSketchVisible"),
                    new Boolean(true)
            );
        }
        // The internal frame, sketch pane and both buttons are built on the first call only and
        // reused afterwards.
        if (mySketch == null) {
            myIFrame = new JInternalFrame();
            JPanel myControlPanel = new JPanel();
            JButton buttClose = new JButton("Accept Drawing");
            JButton buttCancel = new JButton("Cancel Drawing");
            buttClose.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    hideSketch();
                    toggleFullscreen(false);
                }
            });
            buttCancel.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    cancelSketch();
                    toggleFullscreen(false);
                }
            });
            myControlPanel.setLayout(new BoxLayout(myControlPanel, BoxLayout.X_AXIS));
            myControlPanel.setBorder(new EmptyBorder(5, 0, 5, 0));
            myControlPanel.add(buttClose);
            myControlPanel.add(buttCancel);

            mySketch = new MSketchPane();
            mySketch.setValenceErrorVisible(false);
            mySketch.setReactionErrorVisible(false);
            mySketch.setParams("implicitH=off");
            mySketch.setDispQuality(1);
            ((BasicInternalFrameUI) myIFrame.getUI()).setNorthPane(null);
            // With the title pane already removed through setNorthPane(null), clearing the border
            // leaves only the sketch and the button row visible.
            myIFrame.setBorder(null);
            myIFrame.getContentPane().setLayout(new BorderLayout());
            myIFrame.getContentPane().add(mySketch, BorderLayout.CENTER);
            myIFrame.getContentPane().add(myControlPanel, BorderLayout.SOUTH);
            // Key events sent to the frame are passed on to the sketch pane.
            myIFrame.addKeyListener(mySketch);
        }
        // Loads the current SMARTS text into the sketch, or an empty Molecule when the field is
        // empty, so each opening starts from the field rather than the last drawing.
        if (!txtSmarts.getText().equalsIgnoreCase("")) {
            mySketch.setMol(txtSmarts.getText(), "smarts:");
        } else {
            mySketch.setMol(new Molecule());
        }
        remove(contentPanel);
        remove(pnlTop);
        // Added without a constraint, so BorderLayout places the frame in the centre; updateUI
        // then refreshes the panel after the swap.
        add(myIFrame);
        myIFrame.show();
        myIFrame.requestFocus();
        updateUI();
    }

    /**
     * Hide structure drawing pane.
     */
    private void hideSketch() {
        // Converts the drawing to SMARTS and writes it into the field, whose listener reports the
        // new structure, before the shared teardown.
        txtSmarts.setText(mySketch.getMol().toFormat("smarts"));
        cancelSketch();
    }

    /**
     * Cancel structure drawing pane.
     */
    private void cancelSketch() {
        // Shared by Accept and Cancel: reports the sketch as hidden and restores the form at the
        // north; only hideSketch changes the SMARTS text first.
        if (relatedItem != null) {
            firePropertyChange(
                    "StandardizerConfigBuilder_TransformSketchVisible",
                    relatedItem.getProperty("StandardizerConfigBuilder_TransformSketchVisible"),
                    new Boolean(false)
            );
        }
        remove(myIFrame);
        add(pnlHolder, BorderLayout.NORTH);
        updateUI();
    }

    /**
     * Keeps the title bar and form together so showSketch and cancelSketch can remove and restore
     * both as one component.
     */
    private JPanel getPnlHolder() {
        if (pnlHolder == null) {
            pnlHolder = new JPanel();
            pnlHolder.setLayout(new BorderLayout());
            pnlHolder.add(getPnlTop(), BorderLayout.NORTH);
            pnlHolder.add(getContentPanel(), BorderLayout.CENTER);
        }
        return pnlHolder;
    }

    /**
     * Lays out four rows: the name with the save and delete buttons, SMARTS with the sketch
     * button, file with Browse, and the exact checkbox spanning two columns. The combo box and
     * text fields sit in column 1 with weightx 1, so they absorb any extra width.
     */
    private JPanel getContentPanel() {
        if (contentPanel == null) {
            GridBagConstraints gridBagConstraints18 = new GridBagConstraints();
            gridBagConstraints18.gridx = 3;
            gridBagConstraints18.anchor = GridBagConstraints.WEST;
            gridBagConstraints18.gridy = 0;
            GridBagConstraints gridBagConstraints17 = new GridBagConstraints();
            gridBagConstraints17.gridx = 2;
            gridBagConstraints17.gridy = 0;
            GridBagConstraints gridBagConstraints41 = new GridBagConstraints();
            gridBagConstraints41.gridx = 0;
            gridBagConstraints41.anchor = GridBagConstraints.WEST;
            gridBagConstraints41.insets = new Insets(0, 0, 0, 0);
            gridBagConstraints41.gridwidth = 2;
            gridBagConstraints41.gridy = 3;
            GridBagConstraints gridBagConstraints32 = new GridBagConstraints();
            gridBagConstraints32.gridx = 2;
            gridBagConstraints32.anchor = GridBagConstraints.EAST;
            gridBagConstraints32.gridwidth = 2;
            gridBagConstraints32.gridy = 2;
            GridBagConstraints gridBagConstraints28 = new GridBagConstraints();
            gridBagConstraints28.gridx = 2;
            gridBagConstraints28.ipadx = 0;
            gridBagConstraints28.insets = new Insets(0, 5, 0, 0);
            gridBagConstraints28.anchor = GridBagConstraints.EAST;
            gridBagConstraints28.gridwidth = 2;
            gridBagConstraints28.gridy = 1;
            GridBagConstraints gridBagConstraints39 = new GridBagConstraints();
            gridBagConstraints39.gridx = 0;
            gridBagConstraints39.anchor = GridBagConstraints.WEST;
            gridBagConstraints39.gridy = 2;
            GridBagConstraints gridBagConstraints31 = new GridBagConstraints();
            gridBagConstraints31.gridx = 0;
            gridBagConstraints31.anchor = GridBagConstraints.WEST;
            gridBagConstraints31.gridy = 1;
            GridBagConstraints gridBagConstraints91 = new GridBagConstraints();
            gridBagConstraints91.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints91.gridy = 2;
            gridBagConstraints91.weightx = 1.0;
            gridBagConstraints91.gridx = 1;
            GridBagConstraints gridBagConstraints14 = new GridBagConstraints();
            gridBagConstraints14.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints14.gridy = 1;
            gridBagConstraints14.weightx = 1.0;
            gridBagConstraints14.gridx = 1;
            GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
            gridBagConstraints5.gridx = 0;
            gridBagConstraints5.anchor = GridBagConstraints.WEST;
            gridBagConstraints5.gridy = 0;
            nameLabel = new JLabel();
            nameLabel.setText("Name:");
            GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
            gridBagConstraints4.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints4.gridx = 1;
            gridBagConstraints4.weightx = 1.0;
            contentPanel = new JPanel();
            contentPanel.setLayout(new GridBagLayout());
            contentPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
            contentPanel.add(getTransformName(), gridBagConstraints4);
            contentPanel.add(nameLabel, gridBagConstraints5);
            contentPanel.add(getTxtSmarts(), gridBagConstraints14);
            contentPanel.add(getTxtFile(), gridBagConstraints91);
            contentPanel.add(getOptSmarts(), gridBagConstraints31);
            contentPanel.add(getOptFile(), gridBagConstraints39);
            contentPanel.add(getButtSketcher(), gridBagConstraints28);
            contentPanel.add(getButtBrowse(), gridBagConstraints32);
            contentPanel.add(getChkExact(), gridBagConstraints41);
            contentPanel.add(getSaveButton(), gridBagConstraints17);
            contentPanel.add(getDeleteButton(), gridBagConstraints18);
        }
        return contentPanel;
    }

    private JButton getSaveButton() {
        if (saveButton == null) {
            saveButton = new JButton();
            saveButton.setPreferredSize(new Dimension(20, 20));
            saveButton.setToolTipText(TEMPLATE_SAVE_BUTTON_TOOLTIP);
            saveButton.setIcon(new ImageIcon(this.getClass().getResource("/beldetia/alchemist/images/save.gif")));
            saveButton.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    // In the editable combo the selected item may be a typed string or a
                    // TransformInformation. Its toString becomes the template name, stored with
                    // the current fields, option 0 for SMARTS and 1 for file, and the new object
                    // travels as the event source. Nothing is stored unless the related item is a
                    // TransformItem.
                    Object item = transformName.getSelectedItem();
                    if (item != null) {
                        TransformInformation info = new TransformInformation(
                                transformName.getSelectedItem().toString(),
                                txtSmarts.getText(),
                                txtFile.getText(),
                                (optSmarts.isSelected()) ? 0 : 1,
                                chkExact.isSelected()
                        );
                        if (relatedItem != null && relatedItem instanceof TransformItem) {
                            TEMPLATE_ACTION.actionPerformed(new ActionEvent(info, 0, TEMPLATE_ACTION_COMMAND_SAVE));
                        }
                    }
                }
            });
        }
        return saveButton;
    }

    private JButton getDeleteButton() {
        if (deleteButton == null) {
            deleteButton = new JButton();
            deleteButton.setPreferredSize(new Dimension(20, 20));
            deleteButton.setToolTipText(TEMPLATE_REMOVE_BUTTON_TOOLTIP);
            deleteButton.setIcon(new ImageIcon(this.getClass().getResource("/beldetia/alchemist/images/clear.gif")));
            deleteButton.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    // Removes whatever is currently selected, and the file is then rewritten; like
                    // save, this is guarded on a TransformItem being related.
                    if (relatedItem != null && relatedItem instanceof TransformItem) {
                        TEMPLATE_ACTION.actionPerformed(new ActionEvent(
                                transformName.getSelectedItem(),
                                0,
                                TEMPLATE_ACTION_COMMAND_REMOVE
                        ));
                    }
                }
            });
        }
        return deleteButton;
    }

    //Overridden method from ConfigItemPanel
    public void activateWithItem(ConfigItem item) {
        // Sets initializing first so propertyChange ignores anything arriving while the widgets
        // are filled. The type must be string or path to select a radio button, and the exact
        // property must be a Boolean for the cast.
        initializing = true;
        super.activateWithItem(item);
        transformName.setSelectedItem(item.getProperty("StandardizerConfigBuilder_TransformName").toString());
        txtSmarts.setText((item.getProperty("StandardizerConfigBuilder_TransformStructure")).toString());
        txtFile.setText(item.getProperty("StandardizerConfigBuilder_TransformFileName").toString());
        optSmarts.setSelected(item.getProperty("StandardizerConfigBuilder_TransformType").equals("string"));
        optFile.setSelected(item.getProperty("StandardizerConfigBuilder_TransformType").equals("path"));
        chkExact.setSelected(((Boolean) item.getProperty("StandardizerConfigBuilder_TransformExact")).booleanValue());
        initializing = false;
    }

    /**
     * Forwards to the superclass and refreshes the save and delete buttons, except while
     * activateWithItem is filling the widgets.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        if (!initializing) {
            super.propertyChange(evt);
            updateEditor();
        }
    }
    
    /**
     * Reads a LinkedList of templates from the XML file, sorts it and replaces the model's
     * contents, then restores the previously selected name, or Transform if none. Any failure,
     * such as a missing file or elements that can't be compared for sorting, leaves the model as
     * it was.
     */
    private void loadTransformTemplates() {
        DefaultComboBoxModel model = (DefaultComboBoxModel) getTransformName().getModel();
        transformTemplatesLoading = true;
        XMLDecoder xmlReader;
        LinkedList list = null;
        File templateFile = new File(transformTemplatesPath);
// Captured before the refill because removeAllElements clears the model's selection.
String oldName = (model.getSelectedItem() == null) ? "Transform" : model.getSelectedItem().toString();
        try {
            // The panel is passed as the decoder's owner.
            xmlReader = new XMLDecoder(new FileInputStream(templateFile), this, dummyExceptionListener);
            list = (LinkedList) xmlReader.readObject();
            xmlReader.close();
            Object[] items = list.toArray();
            Arrays.sort(items);
            // Cleared only after the read and the sort succeed, so a failed load never empties the
            // list.
            model.removeAllElements();
            for (int i = 0; i < items.length; i++) {
                model.addElement(items[i]);
            }
        } catch (Exception e) {
        }
// Restored by name string; the loading flag, still set, keeps this and the refill from firing a
// name change.
model.setSelectedItem(oldName);
        transformTemplatesLoading = false;
    }

    /**
     * Writes every model entry, in model order, to the template file as one XML-encoded
     * LinkedList, first creating any missing parent directories. Errors opening or writing the
     * file are swallowed, so a failed save leaves the in-memory list changed and the file as
     * before.
     */
    final void saveTransformTemplates() {
        DefaultComboBoxModel model = (DefaultComboBoxModel) getTransformName().getModel();
        XMLEncoder xmlWriter;
        File templateFile = new File(transformTemplatesPath);
        if (templateFile.getParentFile() != null) {
            templateFile.getParentFile().mkdirs();
        }
        LinkedList list = new LinkedList();
        try {
            for (int i = 0; i < model.getSize(); i++) {
                list.add(model.getElementAt(i));
            }
            xmlWriter = new XMLEncoder(new FileOutputStream(templateFile));
            xmlWriter.setExceptionListener(dummyExceptionListener);
            xmlWriter.writeObject(list);
            xmlWriter.close();
        } catch (Exception e) {
        }
    }

    /**
     * True when any model entry's name equals the event source's name ignoring case; every element
     * and the source must be TransformInformation for the casts. For example, a source named Acids
     * matches an entry named ACIDS.
     */
    final boolean isNameExists(ActionEvent e) {
        DefaultComboBoxModel transformTemplatesModel = (DefaultComboBoxModel) getTransformName().getModel();
        boolean exists = false;
        for (int i = 0; i < transformTemplatesModel.getSize(); i++) {
            if (((TransformInformation) transformTemplatesModel.getElementAt(i)).getName().equalsIgnoreCase(((TransformInformation) e.getSource()).getName())) {
                exists = true;
            }
        }
        return exists;
    }

}
