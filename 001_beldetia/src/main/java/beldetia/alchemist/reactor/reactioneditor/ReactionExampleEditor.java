/*
 * Keeps a panel that shows a reaction's examples as a one-column table of molecules, and swaps in
 * a sketcher to add or edit one. refreshInformations fills the table from the reaction's EXAMPLE
 * property. addExample and editExample switch the panel to sketch mode; the Apply and Cancel
 * buttons switch it back, and every switch fires PROPERTY_KEY_EDIT_MODE_CHANGED to the
 * ReactionEditorPanel registered as listener. examplesMView is replaced by refresh, clear and
 * remove, and isEditingExmaple tells Apply whether to append or overwrite. After Apply and after
 * removeExample the owning panel is asked to save the current reaction.
 */
package beldetia.alchemist.reactor.reactioneditor;

import beldetia.alchemist.AlchemistError;
import beldetia.alchemist.utils.AlchemistMoleculeView;
import beldetia.formats.MolImporter;
import beldetia.marvin.beans.MSketchPane;
import beldetia.marvin.beans.MViewPane;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.io.ByteArrayInputStream;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.event.SwingPropertyChangeSupport;

public class ReactionExampleEditor {

    /**
     * Property name fired with Boolean old and new values: FALSE to TRUE on entering sketch mode,
     * TRUE to FALSE on leaving it.
     */
    public final static String PROPERTY_KEY_EDIT_MODE_CHANGED = "ReactionExampleEditor_EditModeChanged";
    /**
     * Fired with null old and new values when Apply appends a new example; it is not fired when an
     * existing one is overwritten.
     */
    public final static String PROPERTY_KEY_EXAMPLE_ADDED = "ReactionExampleEditor_ExampleAdded";  

    private static final long serialVersionUID = -9086064109602939575L;

    MSketchPane exampleSketch = null;
    MViewPane examplesMView = null;

    private JPanel exampleSketchButtonPanel = null;
    final ReactionEditorPanel reactionEditorPanel;
    /**
     * Set only by editExample and cleared only by Apply; while true, Apply writes the sketch over
     * the selected row instead of appending a row.
     */
    boolean isEditingExmaple = false;

    SwingPropertyChangeSupport propertyChangeSupport = null;


    private JPanel examplePanel = new JPanel();


    public JPanel getExamplePanel() {
        return examplePanel;
    }

    ReactionExampleEditor(ReactionEditorPanel reactionEditorPanel) {
        this.reactionEditorPanel = reactionEditorPanel;
        this.propertyChangeSupport = new SwingPropertyChangeSupport(this);
        initialize();
    }

    /**
     * Builds a new viewer each time, with popup menus and detaching turned off and editing set to
     * 0, so callers can drop the old viewer and install a fresh one.
     */
    private MViewPane getMViewPane() {
        MViewPane view = new MViewPane();
        view.setPopupMenusEnabled(false);
        view.setDetachable(false);
        view.setEditable(0);
        return view;
    }

    private void initialize() {
        examplesMView = getMViewPane();
        exampleSketch = new MSketchPane();
        examplePanel.setLayout(new BorderLayout());
        examplePanel.add(examplesMView, BorderLayout.CENTER);
        // The owning panel becomes the only listener added here, so it receives every edit-mode
        // and example-added event.
        propertyChangeSupport.addPropertyChangeListener(reactionEditorPanel);
    }

    /**
     * The panel is hidden during the swap and shown again afterwards; a new sketcher is created
     * each time, so an earlier drawing does not carry over.
     */
    private void enterExampleSketchPanel() {
        examplePanel.setVisible(false);
        examplePanel.remove(examplesMView);
        exampleSketch = new MSketchPane();
        examplePanel.add(exampleSketch, BorderLayout.CENTER);
        examplePanel.add(getExampleSketchButtonPanel(), BorderLayout.SOUTH);
        examplePanel.setVisible(true);
    }

    /*
     * Handlers for example panel buttons
     */

    private final AbstractAction APPLY_EXAMPLE_ADD_ACTION = new AbstractAction() {

        private static final long serialVersionUID = 8511826577780552817L;

        @Override
        public void actionPerformed(ActionEvent e) {
            if (!isEditingExmaple) {
                // Appending resizes the table to one more row, puts the sketch in the last row and
                // relabels every row; with 2 examples the table gets 3 rows, the sketch goes to
                // index 2, and the labels read [1], [2], [3].
                int size = examplesMView.getDocuments().length;
                initTable(size + 1, examplesMView);
                for (int i = 0; i < size + 1; ++i) {
                    if (i == size) {
                        examplesMView.setM(size, exampleSketch.getMol());
                    }
                    examplesMView.setL(i, "[" + String.valueOf(i + 1) + "]");
                }
                // notify property listeners
                propertyChangeSupport.firePropertyChange(new PropertyChangeEvent(this, PROPERTY_KEY_EXAMPLE_ADDED, null, null));
            } else {
                // Overwrites whichever row is selected in the viewer at the moment Apply is
                // pressed.
                examplesMView.setM(examplesMView.getSelectedIndex(), exampleSketch.getMol());
                isEditingExmaple = false;
            }

            // The viewer goes back on screen before saving, so the save sees the table with the
            // change.
            leaveExampleSketchPanel();
            reactionEditorPanel.saveCurrentReactionToList();
            // notify property listeners, edit mode changed
            propertyChangeSupport.firePropertyChange(new PropertyChangeEvent(this, PROPERTY_KEY_EDIT_MODE_CHANGED, Boolean.TRUE, Boolean.FALSE));

        }
    };

    private final AbstractAction CANCEL_EXAMPLE_ADD_ACTION = new AbstractAction() {

        private static final long serialVersionUID = -5489237236610082960L;

        @Override
        public void actionPerformed(ActionEvent e) {
            leaveExampleSketchPanel();
            // notify property listeners, edit mode changed

            propertyChangeSupport.firePropertyChange(new PropertyChangeEvent(this, PROPERTY_KEY_EDIT_MODE_CHANGED, Boolean.TRUE, Boolean.FALSE));
        }
    };

    final void leaveExampleSketchPanel() {
        examplePanel.setVisible(false);
        examplePanel.remove(exampleSketch);
        examplePanel.remove(getExampleSketchButtonPanel());
        examplePanel.add(examplesMView, BorderLayout.CENTER);
        examplePanel.setVisible(true);
    }

    /**
     * Built once and cached, so leaveExampleSketchPanel removes the same instance that
     * enterExampleSketchPanel added.
     */
    private JPanel getExampleSketchButtonPanel() {
        if (exampleSketchButtonPanel == null) {
            exampleSketchButtonPanel = new JPanel();
            exampleSketchButtonPanel.setLayout(new BoxLayout(exampleSketchButtonPanel, BoxLayout.X_AXIS));
            JButton apply = new JButton(APPLY_EXAMPLE_ADD_ACTION);
            apply.setText("Apply");
            JButton cancel = new JButton(CANCEL_EXAMPLE_ADD_ACTION);
            cancel.setText("Cancel");

            exampleSketchButtonPanel.add(apply);
            exampleSketchButtonPanel.add(cancel);
        }
        return exampleSketchButtonPanel;

    }

    final void initTable(int size, MViewPane viewPane) {
        int rows = size;
        int cols = 1;
        // Caps visible rows at 3: size 5 gives rows=5 and visibleRows=3, size 2 gives 2 and 2.
        int visRows = rows < 3 ? rows : 3;
        viewPane.setParams("rows=" + rows + "\n" + "cols=" + cols + "\n" + "visibleRows=" + visRows + "\n" + AlchemistMoleculeView.getLayoutData());
        viewPane.setImplicitH("hetero");
        viewPane.setBorderWidth(1);
    }

    /**
     * Delegates to whichever viewer is currently installed, so the result changes after refresh,
     * clear or remove replace it.
     */
    public MDocument[] getDocuments() {
        return examplesMView.getDocuments();
    }

    /**
     * Replaces the viewer with a fresh, empty one in the centre of the panel.
     */
    public void clearInformations() {
        examplesMView.setVisible(false);
        examplePanel.remove(examplesMView);
        examplesMView = getMViewPane();
        examplePanel.add(examplesMView, BorderLayout.CENTER);
        examplesMView.setVisible(true);
    }

    public void refreshInformations(Molecule reaction) {
        examplePanel.remove(examplesMView);
        examplesMView = getMViewPane();
        initTable(1, examplesMView);
        examplePanel.add(examplesMView, BorderLayout.CENTER);

        // The property text is parsed twice: first to count records so the table can be sized,
        // then to read each molecule into its row.
        String mols = getExamples(reaction);
        int i = 0;
        if (mols != null) {
            MolImporter importer;
            try {
                // getBytes uses the platform default charset.
                importer = new MolImporter(new ByteArrayInputStream(mols.getBytes()));
                int molCount = 0;
                while (importer.skipRecord()) {
                    ++molCount;
                }
                initTable(molCount, examplesMView);
                // The viewer is only made visible here when at least one record was counted.
                if (molCount > 0) {
                    examplesMView.setVisible(true);
                }
                ByteArrayInputStream bis = new ByteArrayInputStream(mols.getBytes());

                importer = new MolImporter(bis);

                Molecule xmol;

                while ((xmol = importer.read()) != null) {
                    examplesMView.setM(i, xmol);
                    examplesMView.setL(i, "[" + String.valueOf(i + 1) + "]");
                    ++i;
                }
            } catch (Exception e) {
                // i counts molecules already stored, so the message names the example that failed,
                // counting from 1.
                AlchemistError.showError("Error occured while loading example " + (i + 1), e);
            }
        } else {
            // No EXAMPLE property or no reaction: the panel shows a fresh, empty viewer.
            examplesMView.setVisible(false);
            examplePanel.remove(examplesMView);
            examplesMView = getMViewPane();
            examplePanel.add(examplesMView, BorderLayout.CENTER);
            examplesMView.setVisible(true);
        }
    }

    public void addExample() {
        enterExampleSketchPanel();

        // notify property listeners, edit mode changed
        propertyChangeSupport.firePropertyChange(new PropertyChangeEvent(this, PROPERTY_KEY_EDIT_MODE_CHANGED, Boolean.FALSE, Boolean.TRUE));

    }

    public void editExample() {

        // Nothing happens when no row is selected (index -1), so no edit-mode event fires.
        if (examplesMView.getSelectedIndex() != -1) {
            isEditingExmaple = true;
            enterExampleSketchPanel();
            // The selected molecule is loaded into the new sketcher created by
            // enterExampleSketchPanel.
            exampleSketch.setMol(examplesMView.getM(examplesMView.getSelectedIndex()));

            // notify property listeners, edit mode changed
            propertyChangeSupport.firePropertyChange(new PropertyChangeEvent(this, PROPERTY_KEY_EDIT_MODE_CHANGED, Boolean.FALSE, Boolean.TRUE));
        }
    }

    public void removeExample() {
        int currentMolIndex = examplesMView.getSelectedIndex();
        if (currentMolIndex != -1) {

            examplePanel.setVisible(false);
            examplePanel.remove(examplesMView);
            MDocument[] documents = examplesMView.getDocuments();
            // Copies every document except the selected one; with 3 documents and row 1 selected,
            // the new array holds documents 0 and 2, which are then relabelled [1] and [2].
            MDocument[] newDocuments = new MDocument[documents.length > 0 ? documents.length - 1 : 0];
            int j = 0;
            for (int i = 0; i < documents.length; ++i) {
                if (i != examplesMView.getSelectedIndex()) {
                    newDocuments[j] = documents[i];
                    ++j;
                }
            }
            if (newDocuments.length != 0) {
                initTable(newDocuments.length, examplesMView);
                for (int k = 0; k < newDocuments.length; ++k) {
                    examplesMView.setM(k, newDocuments[k].getPrimaryMolecule());
                    examplesMView.setL(k, "[" + String.valueOf(k + 1) + "]");
                }
            } else {
                // When the last example is removed, a fresh one-row viewer replaces the old one,
                // which was already taken off the panel above.
                examplesMView = getMViewPane();
                initTable(1, examplesMView);
            }
            examplePanel.add(examplesMView, BorderLayout.CENTER);

            examplePanel.setVisible(true);
        }

        // Runs even when no row was selected.
        reactionEditorPanel.saveCurrentReactionToList();
    }

    public int getSelectedIndex() {
        return examplesMView.getSelectedIndex();
    }

    /**
     * Returns the reaction's EXAMPLE property text, or null when the reaction is null or has no
     * such property.
     */
    private String getExamples(Molecule reaction) {

        if (reaction == null) {
            return null;
        }

        if (reaction.getProperty("EXAMPLE") != null) {
            return reaction.getProperty("EXAMPLE");
        }

        return null;

    }
}
