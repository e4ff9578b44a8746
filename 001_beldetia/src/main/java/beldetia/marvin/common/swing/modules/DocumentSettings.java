/*
 * Edits the page layout of a molecule document in a modal Swing dialog: title, multipage on/off,
 * page grid, paper size and margins. The host drives it through callback(): setSketchPanel,
 * setSketchCanvas and setMol or setDocument must come before "show", because building the dialog
 * reads pageSettings and the OK step repaints the canvas and updates the panel. Edits are made on
 * a clone of the document's PageSettings as each text field loses focus, and isValueProper records
 * whether the last field left held a valid number. Only OK hands the edited copy back to the
 * document; Cancel just hides the dialog.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.marvin.common.swing.ActionButton;
import beldetia.marvin.common.swing.MAction;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.sketch.swing.SketchCanvas;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.SwingUtil;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PageSettings;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LookAndFeel;
import javax.swing.Timer;
import javax.swing.UIManager;

/**
 * Acts as the callback target for the host and as the listener for its own widgets, so one
 * instance carries both the dialog's state and all of its event handling.
 */
public class DocumentSettings implements CallbackIface, ActionListener, FocusListener, ItemListener {
    /**
     * Scale between the numbers typed in the margin fields and the stored margins: left and right
     * are multiplied by 4.2, top and bottom by -4.2, so a typed 2 becomes 8.4 or -8.4.
     */
    public static final double HORIZONTAL_MARGIN_UNIT = 4.2;
    public static final double VERTICAL_MARGIN_UNIT = -4.2;
    public static final double DEFAULT_LETTER_WIDTH = 612;
    public static final double DEFAULT_LETTER_HEIGHT = 792;
    public static final double DEFAULT_A4_WIDTH = 594;
    public static final double DEFAULT_A4_HEIGHT = 846;
    public static final double DEFAULT_A5_WIDTH = 423;
    public static final double DEFAULT_A5_HEIGHT = 594;
    public static final double DEFAULT_B5_WIDTH = 498;
    public static final double DEFAULT_B5_HEIGHT = 708;
    /**
     * Width and height written into PageSettings for each paper choice on OK; each is a multiple
     * of the 4.2 unit, e.g. 35.7 = 8.5 × 4.2 and -46.2 = 11 × -4.2, with heights negative like the
     * vertical margin unit.
     */
    public static final double DEFAULT_LETTER_MOL_WIDTH = 35.7;
    public static final double DEFAULT_LETTER_MOL_HEIGHT = -46.2;
    public static final double DEFAULT_A4_MOL_WIDTH = 34.65;
    public static final double DEFAULT_A4_MOL_HEIGHT = -49.35;
    public static final double DEFAULT_A5_MOL_WIDTH = 24.675;
    public static final double DEFAULT_A5_MOL_HEIGHT = -34.65;
    public static final double DEFAULT_B5_MOL_WIDTH = 29.05;
    public static final double DEFAULT_B5_MOL_HEIGHT = -41.3;
    /**
     * Created anew by init() on every "show"; it stays null until the first show.
     */
    private JDialog dialog = null;
    private SketchPanel sketchPanel;
    private MAction okAction;
    private MAction cancelAction;
    /**
     * Tells actionPerformed what a Timer event is for; only "show" is handled.
     */
    private String timerTask = null;
    private JTextField rowCountTextField;
    private JTextField columnCountTextField;
    private JTextField leftTextField;
    private JTextField rightTextField;
    private JTextField topTextField;
    private JTextField bottomTextField;
    /**
     * Cleared by focusLost when a numeric field holds unparseable or negative input, checked by
     * the OK command, and set back to true at the start of every focusLost and after every button
     * command.
     */
    private boolean isValueProper = true;
    private MDocument document;
    private Molecule molecule = null;
    /**
     * A clone of the document's settings, so edits stay out of the document until OK passes this
     * object to setPageSettings.
     */
    private PageSettings pageSettings = null;
    private SketchCanvas sketchCanvas = null;
    private JComboBox comboBox;
    private JCheckBox checkBox;
    private JTextField titleTextField;
    /**
     * Assigned once in the static block below; if the bundle cannot be found the JVM exits
     * instead.
     */
    private static final ResourceBundle RESOURCES;

    /**
     * Captures whatever look and feel UIManager reports when this class is initialized.
     */
    public static final LookAndFeel DEFAULT_LOOKANDFEEL = UIManager.getLookAndFeel();

    /**
     * Cached Class object for this type, filled lazily by the static block through loadClass.
     */
    static Class classDocumentSettings;

    /**
     * The names "ok" and "cancel" are the command strings that actionPerformed compares; the
     * labels come from the shared MolPanel bundle.
     */
    public DocumentSettings() {
        this.okAction = new MAction("ok", MolPanel.GRESOURCES.getString("ok"));
        this.okAction.addActionListener(this);
        this.cancelAction = new MAction("cancel", MolPanel.GRESOURCES.getString("cancel"));
        this.cancelAction.addActionListener(this);
    }

    /**
     * Dispatches on the method name; unknown names are ignored, and null is always returned.
     */
    public Object callback(String method, Object arg) {
        if (method.equals("setSketchPanel")) {
            this.sketchPanel = (SketchPanel) arg;
        } else if (method.equals("show")) {
            // Builds a fresh dialog from the current pageSettings, so setMol or setDocument must
            // already have run.
            init();
            this.dialog.pack();
            // Showing is deferred through a one-shot 20 ms timer: a modal setVisible(true) blocks
            // until the dialog closes, and deferring it lets this callback return to its caller
            // first.
            this.timerTask = "show";
            Timer tmr = new Timer(20, this);
            tmr.setRepeats(false);
            tmr.start();
        } else if (method.equals("setMol")) {
            // Takes the document from the molecule and works on a clone of its page settings.
            this.molecule = (Molecule) arg;
            this.document = this.molecule.getDocument();
            this.pageSettings = (PageSettings) this.document.getPageSettings().clone();
        } else if (method.equals("setDocument")) {
            this.document = (MDocument) arg;
            // The cast assumes the main molecule graph is a Molecule; the title field is filled
            // from it.
            this.molecule = (Molecule) this.document.getMainMoleculeGraph();
            this.pageSettings = (PageSettings) this.document.getPageSettings().clone();
        } else if (method.equals("setSketchCanvas")) {
            this.sketchCanvas = (SketchCanvas) arg;
        }
        return null;
    }

    private void init() {
        Component parent;
        // Walks up the component tree from the sketch panel until it reaches the enclosing window,
        // which then owns the modal dialog.
        for (parent = this.sketchPanel; parent != null && !(parent instanceof Window); parent = parent.getParent()) {
        }
        if (parent instanceof Dialog) {
            this.dialog = new JDialog((Dialog) parent, true);
        } else if (parent instanceof Frame) {
            this.dialog = new JDialog((Frame) parent, true);
        }
        ResourceBundle rc = RESOURCES;
        this.dialog.setTitle(rc.getString("documentSettings"));
        Container contentPane = this.dialog.getContentPane();
        GridBagLayout gbl = new GridBagLayout();
        contentPane.setLayout(gbl);
        GridBagConstraints gbc = SwingUtil.createTopLeftConstraints();
        gbc.weightx = 1.0d;
        gbc.weighty = 1.0d;
        gbc.insets.top = 5;
        gbc.insets.left = 5;
        gbc.insets.right = 5;
        gbc.insets.bottom = 0;
        // The settings block goes in the row below the starting one, and the button row below
        // that.
        gbc.gridy++;
        // NORTHWEST anchor with BOTH fill lets the settings block grow in both directions.
        gbc.anchor = 18;
        gbc.fill = 1;
        gbl.setConstraints(addSettingsPanel(), gbc);
        // SOUTH anchor, HORIZONTAL fill and zero weighty keep the button row at its natural height
        // along the bottom.
        gbc.anchor = 15;
        gbc.fill = 2;
        gbc.insets.top = 2;
        gbc.insets.bottom = 1;
        gbc.weighty = 0.0d;
        gbc.gridy++;
        gbl.setConstraints(addOkCancelPanel(), gbc);
    }

    /**
     * Every create method runs before anything is added, so the fields they assign exist; the
     * panels are then stacked in the order title, type, grid, size, margins, one per row.
     */
    private JPanel addSettingsPanel() {
        JPanel panel = new JPanel();
        GridBagLayout gbl = new GridBagLayout();
        panel.setLayout(gbl);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = 2;
        gbc.insets.right = 10;
        gbc.insets.left = 10;
        JPanel sizePanel = createDocumentSizePanel();
        JPanel titlePanel = createTitlePanel();
        // Building this panel can fire itemStateChanged while the grid and margin fields are still
        // null, which is why that handler checks each field for null.
        JPanel pageTypePanel = createDocumentTypePanel();
        JPanel gridPanel = createDocumentGridPanel();
        JPanel marginsPanel = createMarginsPanel();
        gbc.gridy++;
        panel.add(titlePanel);
        gbl.setConstraints(titlePanel, gbc);
        gbc.gridy++;
        panel.add(pageTypePanel);
        gbl.setConstraints(pageTypePanel, gbc);
        gbc.gridy++;
        panel.add(gridPanel);
        gbl.setConstraints(gridPanel, gbc);
        gbc.gridy++;
        panel.add(sizePanel);
        gbl.setConstraints(sizePanel, gbc);
        gbc.gridy++;
        panel.add(marginsPanel);
        gbl.setConstraints(marginsPanel, gbc);
        // The panel adds itself to the content pane; init() only sets its constraints.
        this.dialog.getContentPane().add(panel);
        return panel;
    }


    private JPanel createTitlePanel() {
        ResourceBundle rc = RESOURCES;
        JPanel panel = SwingUtil.createSubPanel(rc.getString("documentTitle"));
        GridBagLayout gbl = new GridBagLayout();
        panel.setLayout(gbl);
        GridBagConstraints gbc = SwingUtil.createTopLeftConstraints();
        gbc.insets.right = 5;
        gbl.setConstraints(panel.add(new JLabel(rc.getString("title") + ":")), gbc);
        panel.add(this.titleTextField = new JTextField(15));
        // With no molecule, as after setDocument on a document whose main graph is not a Molecule,
        // the title starts empty.
        if (this.molecule != null) {
            this.titleTextField.setText(this.molecule.getName());
        }
        this.titleTextField.addFocusListener(this);
        gbc.weightx = 1.0d;
        gbc.weighty = 1.0d;
        gbc.gridx++;
        gbl.setConstraints(this.titleTextField, gbc);
        return panel;
    }

    private JPanel createMarginsPanel() {
        ResourceBundle rc = RESOURCES;
        JPanel panel = SwingUtil.createSubPanel(rc.getString("margins"));
        GridBagLayout gbl = new GridBagLayout();
        panel.setLayout(gbl);
        GridBagConstraints gbc = SwingUtil.createTopLeftConstraints();
        gbc.insets.right = 5;
        gbl.setConstraints(panel.add(new JLabel(rc.getString("left") + ":")), gbc);
        panel.add(this.leftTextField = new JTextField(5));
        // The stored margin is shown in typed units, e.g. a left margin of 8.4 appears as 2.0;
        // editing follows the multipage flag.
        this.leftTextField.setText(String.valueOf(this.pageSettings.getLeftMargin() / 4.2d));
        this.leftTextField.addFocusListener(this);
        this.leftTextField.setEditable(this.pageSettings.isEnabled());
        gbc.weightx = 1.0d;
        gbc.weighty = 1.0d;
        gbc.gridx++;
        gbl.setConstraints(this.leftTextField, gbc);
        gbc.gridx++;
        gbl.setConstraints(panel.add(new JLabel(rc.getString("right") + ":")), gbc);
        panel.add(this.rightTextField = new JTextField(5));
        this.rightTextField.setText(String.valueOf(this.pageSettings.getRightMargin() / 4.2d));
        this.rightTextField.addFocusListener(this);
        this.rightTextField.setEditable(this.pageSettings.isEnabled());
        gbc.weightx = 1.0d;
        gbc.weighty = 1.0d;
        gbc.gridx++;
        gbl.setConstraints(this.rightTextField, gbc);
        gbc.weightx = 0.0d;
        gbc.weighty = 0.0d;
        gbc.gridx = 0;
        gbc.gridy++;
        gbl.setConstraints(panel.add(new JLabel(rc.getString("top") + ":")), gbc);
        panel.add(this.topTextField = new JTextField(5));
        // Top and bottom divide by -4.2, so a stored top margin of -8.4 is shown as 2.0.
        this.topTextField.setText(String.valueOf(this.pageSettings.getTopMargin() / -4.2d));
        this.topTextField.addFocusListener(this);
        this.topTextField.setEditable(this.pageSettings.isEnabled());
        gbc.weightx = 1.0d;
        gbc.weighty = 1.0d;
        gbc.gridx++;
        gbl.setConstraints(this.topTextField, gbc);
        gbc.gridx++;
        gbl.setConstraints(panel.add(new JLabel(rc.getString("bottom") + ":")), gbc);
        panel.add(this.bottomTextField = new JTextField(5));
        this.bottomTextField.setText(String.valueOf(this.pageSettings.getBottomMargin() / -4.2d));
        this.bottomTextField.addFocusListener(this);
        this.bottomTextField.setEditable(this.pageSettings.isEnabled());
        gbc.weightx = 1.0d;
        gbc.weighty = 1.0d;
        gbc.gridx++;
        gbl.setConstraints(this.bottomTextField, gbc);
        return panel;
    }

    /**
     * Adds itself to the content pane like addSettingsPanel; the buttons fire okAction and
     * cancelAction into actionPerformed.
     */
    private Component addOkCancelPanel() {
        JPanel panel = new JPanel();
        this.dialog.getContentPane().add(panel);
        panel.add(new ActionButton(this.okAction));
        panel.add(new ActionButton(this.cancelAction));
        return panel;
    }


    /**
     * The check box mirrors PageSettings.isEnabled and controls, through itemStateChanged, whether
     * the grid and margin fields can be edited.
     */
    private JPanel createDocumentTypePanel() {
        ResourceBundle rc = RESOURCES;
        JPanel panel = SwingUtil.createSubPanel(rc.getString("documentType"));
        GridBagLayout gbl = new GridBagLayout();
        panel.setLayout(gbl);
        GridBagConstraints gbc = SwingUtil.createTopLeftConstraints();
        gbc.insets.right = 5;
        this.checkBox = new JCheckBox();
        this.checkBox.setLabel(rc.getString("multipageDocument"));
        this.checkBox.addItemListener(this);
        this.checkBox.setActionCommand("checkBox");
        // The listener is already attached, so when the settings are enabled this call fires a
        // SELECTED event before the grid and margin fields are built.
        this.checkBox.setSelected(this.pageSettings.isEnabled());
        panel.add(this.checkBox);
        gbl.setConstraints(this.checkBox, gbc);
        return panel;
    }


    /**
     * Rows are entered under the height label and columns under the width label, each as a page
     * count.
     */
    private JPanel createDocumentGridPanel() {
        ResourceBundle rc = RESOURCES;
        JPanel panel = SwingUtil.createSubPanel(rc.getString("documentGrid"));
        GridBagLayout gbl = new GridBagLayout();
        panel.setLayout(gbl);
        GridBagConstraints gbc = SwingUtil.createTopLeftConstraints();
        gbc.insets.right = 5;
        gbl.setConstraints(panel.add(new JLabel(rc.getString("height") + ":")), gbc);
        panel.add(this.rowCountTextField = new JTextField(5));
        this.rowCountTextField.setText(String.valueOf(this.pageSettings.getRowCount()));
        this.rowCountTextField.addFocusListener(this);
        this.rowCountTextField.setEditable(this.pageSettings.isEnabled());
        gbc.weightx = 1.0d;
        gbc.weighty = 1.0d;
        gbc.gridx++;
        gbl.setConstraints(this.rowCountTextField, gbc);
        gbc.gridx++;
        gbl.setConstraints(panel.add(new JLabel(rc.getString("Settings.pages"))), gbc);
        gbc.weightx = 0.0d;
        gbc.weighty = 0.0d;
        gbc.gridx = 0;
        gbc.gridy++;
        gbl.setConstraints(panel.add(new JLabel(rc.getString("width") + ":")), gbc);
        panel.add(this.columnCountTextField = new JTextField(5));
        this.columnCountTextField.setText(String.valueOf(this.pageSettings.getColumnCount()));
        this.columnCountTextField.addFocusListener(this);
        this.columnCountTextField.setEditable(this.pageSettings.isEnabled());
        gbc.weightx = 1.0d;
        gbc.weighty = 1.0d;
        gbc.gridx++;
        gbl.setConstraints(this.columnCountTextField, gbc);
        gbc.gridx++;
        gbl.setConstraints(panel.add(new JLabel(rc.getString("Settings.pages"))), gbc);
        return panel;
    }

    private JPanel createDocumentSizePanel() {
        ResourceBundle rc = RESOURCES;
        JPanel panel = SwingUtil.createSubPanel(rc.getString("documentSize"));
        GridBagLayout gbl = new GridBagLayout();
        panel.setLayout(gbl);
        GridBagConstraints gbc = SwingUtil.createTopLeftConstraints();
        gbc.insets.right = 10;
        gbl.setConstraints(panel.add(new JLabel(rc.getString("pageSize") + ":")), gbc);
        String[] sizeStrings = {rc.getString("LETTER"), rc.getString("A4"), rc.getString("A5"), rc.getString("B5")};
        this.comboBox = new JComboBox<>(sizeStrings);
        // Preselects a paper by exact equality of the stored width with the known widths; when
        // none matches, the combo keeps its first entry, Letter, which OK will then apply.
        if (this.pageSettings.getWidth() == 35.7d) {
            this.comboBox.setSelectedItem(rc.getString("LETTER"));
        } else if (this.pageSettings.getWidth() == 34.65d) {
            this.comboBox.setSelectedItem(rc.getString("A4"));
        } else if (this.pageSettings.getWidth() == 24.675d) {
            this.comboBox.setSelectedItem(rc.getString("A5"));
        } else if (this.pageSettings.getWidth() == 29.05d) {
            this.comboBox.setSelectedItem(rc.getString("B5"));
        }
        // Combo events reach actionPerformed with a JComboBox source and are ignored there; the
        // selection is read only when OK is pressed.
        this.comboBox.addActionListener(this);
        panel.add(this.comboBox);
        gbc.weightx = 1.0d;
        gbc.weighty = 1.0d;
        gbc.gridx++;
        gbl.setConstraints(this.comboBox, gbc);
        return panel;
    }

    @Override // java.awt.event.FocusListener
    public void focusGained(FocusEvent e) {
    }

    /**
     * Parses and applies the field that lost focus at once: counts must parse as an int and
     * margins as a double. The value -1 marks unparseable input, so text such as "abc", "-1" or
     * "2.5" for a count leaves pageSettings unchanged and clears isValueProper.
     */
    @Override // java.awt.event.FocusListener
    public void focusLost(FocusEvent event) {
        Object src = event.getSource();
        // Reset before each check, so validity reflects only the field most recently left; the
        // title field always leaves it true.
        this.isValueProper = true;
        if (src instanceof JTextField) {
            JTextField t = (JTextField) src;
            double x = -1.0d;
            if (t == this.rowCountTextField || t == this.columnCountTextField) {
                try {
                    x = Integer.valueOf(t.getText()).intValue();
                } catch (NumberFormatException ex) {
                }
            } else if (t == this.leftTextField || t == this.rightTextField || t == this.topTextField || t == this.bottomTextField) {
                try {
                    x = Double.valueOf(t.getText()).doubleValue();
                } catch (NumberFormatException ex2) {
                }
            }
            if (t == this.rowCountTextField || t == this.columnCountTextField || t == this.leftTextField || t == this.rightTextField || t == this.topTextField || t == this.bottomTextField) {
                // Zero is accepted here; a valid entry is written back in normalized form, e.g. a
                // typed left margin of "2" is stored as 8.4 and shown as "2.0".
                if (x >= 0.0d) {
                    if (t == this.rowCountTextField) {
                        this.pageSettings.setRowCount((int) x);
                        this.rowCountTextField.setText(String.valueOf((int) x));
                    } else if (t == this.columnCountTextField) {
                        this.pageSettings.setColumnCount((int) x);
                        this.columnCountTextField.setText(String.valueOf((int) x));
                    } else if (t == this.leftTextField) {
                        this.pageSettings.setLeftMargin(4.2d * x);
                        this.leftTextField.setText(String.valueOf(x));
                    } else if (t == this.rightTextField) {
                        this.pageSettings.setRightMargin(4.2d * x);
                        this.rightTextField.setText(String.valueOf(x));
                    } else if (t == this.topTextField) {
                        // Vertical margins use the negative unit, so a typed 3 stores -12.6.
                        this.pageSettings.setTopMargin(-4.2d * x);
                        this.topTextField.setText(String.valueOf(x));
                    } else if (t == this.bottomTextField) {
                        this.pageSettings.setBottomMargin(-4.2d * x);
                        this.bottomTextField.setText(String.valueOf(x));
                    }
                } else {
                    this.isValueProper = false;
                }
            }
        }
    }

    /**
     * Handles three sources: the show timer, the OK and Cancel actions, and the ignored combo
     * events.
     */
    @Override // java.awt.event.ActionListener
    public void actionPerformed(ActionEvent ev) {
        Object t = ev.getSource();
        if (t instanceof Timer) {
            // timerTask is set only by the "show" callback, which also starts the only timer.
            if (this.timerTask.equals("show")) {
                this.dialog.setVisible(true);
            }
        } else if (t instanceof MAction) {
            String cmd = ev.getActionCommand();
            if (cmd.equals("ok")) {
                // The title goes to the document's main molecule even when the page values are
                // rejected below.
                if (this.titleTextField.getText() != null) {
                    MoleculeGraph m = this.document.getMainMoleculeGraph();
                    if (m != null && (m instanceof Molecule)) {
                        ((Molecule) m).setName(this.titleTextField.getText());
                    }
                }
                // When valid, the chosen paper's size is applied, the edited copy replaces the
                // document's settings, the dialog closes and the canvas, scrollbars, status bar
                // and pages menu are refreshed from the new settings.
                if (this.isValueProper) {
                    String selectedPaper = (String) this.comboBox.getSelectedItem();
                    ResourceBundle rc = RESOURCES;
                    // Matching is by the localized label, so the four paper labels in the bundle
                    // must be distinct.
                    if (selectedPaper.equals(rc.getString("LETTER"))) {
                        this.pageSettings.setWidth(DEFAULT_LETTER_MOL_WIDTH);
                        this.pageSettings.setHeight(DEFAULT_LETTER_MOL_HEIGHT);
                    } else if (selectedPaper.equals(rc.getString("A4"))) {
                        this.pageSettings.setWidth(DEFAULT_A4_MOL_WIDTH);
                        this.pageSettings.setHeight(DEFAULT_A4_MOL_HEIGHT);
                    } else if (selectedPaper.equals(rc.getString("A5"))) {
                        this.pageSettings.setWidth(DEFAULT_A5_MOL_WIDTH);
                        this.pageSettings.setHeight(DEFAULT_A5_MOL_HEIGHT);
                    } else if (selectedPaper.equals(rc.getString("B5"))) {
                        this.pageSettings.setWidth(DEFAULT_B5_MOL_WIDTH);
                        this.pageSettings.setHeight(DEFAULT_B5_MOL_HEIGHT);
                    }
                    this.document.setPageSettings(this.pageSettings);
                    this.dialog.setVisible(false);
                    this.sketchCanvas.repaint();
                    this.sketchPanel.setScrollbars();
                    this.sketchPanel.updateStatusBarSettings(this.pageSettings);
                    this.sketchPanel.updatePagesMenu();
                } else {
                    // Message type 0 is JOptionPane.ERROR_MESSAGE; the dialog stays open so the
                    // user can correct the field.
                    JOptionPane.showMessageDialog(this.dialog, RESOURCES.getString("errorMessage"), RESOURCES.getString("errorTitle"), 0);
                }
            } else if (cmd.equals("cancel")) {
                // Edits already applied to pageSettings stay there; a later "show" without a new
                // setMol or setDocument rebuilds the dialog from that edited copy.
                this.dialog.setVisible(false);
            } else if (cmd.equals("pageSetup")) {
            }
            // After any button command the flag is true again, so the next OK is judged only by
            // focus changes made after this point.
            this.isValueProper = true;
        }
    }

    /**
     * Switches multipage mode in pageSettings and the editability of the grid and margin fields;
     * state 2 is DESELECTED and 1 is SELECTED.
     */
    @Override // java.awt.event.ItemListener
    public void itemStateChanged(ItemEvent e) {
        Object source = e.getItemSelectable();
        if (source == this.checkBox) {
            if (e.getStateChange() == 2) {
                this.pageSettings.setEnabled(false);
                // The null checks cover events fired while the dialog is still being built, before
                // these fields exist.
                if (this.rowCountTextField != null) {
                    this.rowCountTextField.setEditable(false);
                }
                if (this.columnCountTextField != null) {
                    this.columnCountTextField.setEditable(false);
                }
                if (this.leftTextField != null) {
                    this.leftTextField.setEditable(false);
                }
                if (this.rightTextField != null) {
                    this.rightTextField.setEditable(false);
                }
                if (this.topTextField != null) {
                    this.topTextField.setEditable(false);
                }
                if (this.bottomTextField != null) {
                    this.bottomTextField.setEditable(false);
                }
            }
            if (e.getStateChange() == 1) {
                this.pageSettings.setEnabled(true);
                // Turning multipage on never leaves a zero-sized grid: a 0 × 0 grid becomes 1 × 1.
                if (this.pageSettings.getColumnCount() == 0) {
                    this.pageSettings.setColumnCount(1);
                }
                if (this.pageSettings.getRowCount() == 0) {
                    this.pageSettings.setRowCount(1);
                }
                setField(this.rowCountTextField, String.valueOf(this.pageSettings.getRowCount()));
                setField(this.columnCountTextField, String.valueOf(this.pageSettings.getColumnCount()));
                // The fields are refreshed from pageSettings in typed units, matching the
                // conversions in createMarginsPanel.
                setField(this.leftTextField, String.valueOf(this.pageSettings.getLeftMargin() / 4.2d));
                setField(this.rightTextField, String.valueOf(this.pageSettings.getRightMargin() / 4.2d));
                setField(this.topTextField, String.valueOf(this.pageSettings.getTopMargin() / -4.2d));
                setField(this.bottomTextField, String.valueOf(this.pageSettings.getBottomMargin() / -4.2d));
            }
        }
    }

    /**
     * Null-safe helper for itemStateChanged: fills a field and makes it editable, skipping fields
     * not yet built.
     */
    private void setField(JTextField textField, String text) {
        if (textField != null) {
            textField.setText(text);
            textField.setEditable(true);
        }
    }

    static {
        // Loads the bundle named after this class through MolPanel; without it the dialog has no
        // labels, so the process prints a message and exits with status 1.
        ResourceBundle rc = null;
        try {
            // The Class is looked up once and cached in classDocumentSettings, and its name
            // selects the bundle.
            rc = MolPanel.getResourceBundle((classDocumentSettings == null ? (classDocumentSettings = loadClass("beldetia.marvin.common.swing.modules.DocumentSettings")) : classDocumentSettings).getName());
        } catch (MissingResourceException ex) {
            System.err.println("DocumentSettings.properties not found");
            System.exit(1);
        }
        RESOURCES = rc;
    }

    /**
     * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError so the
     * static initializer can call it.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
