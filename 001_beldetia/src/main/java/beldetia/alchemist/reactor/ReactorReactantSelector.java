/*
 * Page with one tab per reactant of the chosen reaction. enterPage rebuilds the tabs only when the
 * reaction object changes, then gives every tab the stored last directory and reinitializes its
 * viewer. leavePage gathers each tab's real path and display path into two state arrays, closes
 * the viewers and stores the first tab's directory. isCorrect first shares one browse directory
 * across all tabs, then requires every tab to pass. enterPage must run first, since it sets the
 * reaction the other methods use.
 */
package beldetia.alchemist.reactor;

import beldetia.alchemist.AlchemistPage;
import beldetia.alchemist.utils.AlchemistState;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JTabbedPane;

/**
 * ReactorReactantSelector
 */
public class ReactorReactantSelector extends AlchemistPage {


    /**
     * Property key for access element from parameters from AlchemistState.
     */
    public static final String PROPERTY_KEY_REACTANT_FILENAME_ARRAY = "ReactorReactantSelector_ReactantFilenameArray";
    /**
     * Holds BUILT_IN for tabs using examples instead of their temp file paths;
     * ReactorProgressPanel reads this same key string.
     */
    public static final String PROPERTY_KEY_REACTANT_VISIBLE_FILENAME_ARRAY = "ReactionReactantSelector_ReactantVisibleFilenameArray";

    /**
     * Property key for saving the last used file chooser directory
     */
     public static final String PROPERTY_KEY_LAST_USED_DIR = "ReactorReactantSelector_LastUsedDir";

    private static final long serialVersionUID = -6786187131297334424L;

    private JTabbedPane tbdPane = null;

    private RxnMolecule reaction = null;

    /**
     * Browse directory currently shared by all tabs.
     */
    private String path = "";


    /**
     * This is the default constructor
     */
    public ReactorReactantSelector() {
        super();
        this.initialize();
    }


    /**
     * This method initializes this
     * @return void
     */
    private void initialize() {
        this.setLayout(new BorderLayout());
        this.setSize(new Dimension(259, 238));
        this.add(this.getTbdPane(), BorderLayout.CENTER);
    }


    public boolean isCorrect() {
        this.setDialogPaths();
        boolean retVal = true;
        // Every tab is checked without stopping at the first failure, so each one runs its own
        // check.
        for (int i = 0; i < tbdPane.getComponentCount(); ++i) {
            if (tbdPane.getComponent(i) instanceof AlchemistPage) {
                AlchemistPage tabPanel = (AlchemistPage) tbdPane.getComponent(i);
                if (!tabPanel.isCorrect())
                    retVal = false;
            }
        }
        return retVal;
    }


    /**
     * The first pass takes the first tab with a non-empty directory that differs from the shared
     * one; the second copies it to every other tab. Example: shared A, tabs A and B gives shared
     * B, and the first tab is set to B.
     */
    private void setDialogPaths() {
        for (int i = 0; i < this.tbdPane.getComponentCount(); i++) {
            if (this.tbdPane.getComponent(i) instanceof AlchemistPage) {
                if ((!((ReactorReactantPanel) this.tbdPane.getComponent(i)).getOpenDialogPath().equalsIgnoreCase("")) && (!this.path.equalsIgnoreCase(((ReactorReactantPanel) this.tbdPane.getComponent(i)).getOpenDialogPath()))) {
                    this.path = ((ReactorReactantPanel) this.tbdPane.getComponent(i)).getOpenDialogPath();
                    break;
                }
            }
        }
        for (int i = 0; i < this.tbdPane.getComponentCount(); i++) {
            if (this.tbdPane.getComponent(i) instanceof AlchemistPage) {
                if ((!((ReactorReactantPanel) this.tbdPane.getComponent(i)).getOpenDialogPath().equalsIgnoreCase(this.path)) && (!this.path.equalsIgnoreCase(""))) {
                    ((ReactorReactantPanel) this.tbdPane.getComponent(i)).setOpenDialogPath(this.path);
                }
            }
        }
    }


    /**
     * Rebuilds the tabs, one per reactant of the reaction.
     */
    private void setTabs() {
        // Removing all tabs drops the previous panels, so their selections do not carry over to a
        // new reaction.
        while (this.tbdPane.getTabCount() > 0) {
            this.tbdPane.removeTabAt(0);
        }
        int count = 0;
        if (this.reaction != null) {
            if (this.reaction.isReaction()) {
                count = this.reaction.getReactantCount();
            }
        }
        for (int i = 0; i < count; ++i) {
            // Each panel gets the first listener of this page's notifier, so at least one must be
            // registered or the index throws.
            this.tbdPane.addTab("Reactant " + (i + 1), new ReactorReactantPanel(this.getNotifier().getPropertyChangeListeners()[0], this.reaction, i));
        }
        this.tbdPane.validate();
    }


    /**
     * Creates the tabbed pane on first use.
     * @return JTabbedPane
     */
    private JTabbedPane getTbdPane() {
        if (this.tbdPane == null) {
            this.tbdPane = new JTabbedPane();
        }
        return this.tbdPane;
    }


    /**
     * This method called when reach the page. Component initialize also in
     * this method.
     * @param state State of swing component
     */
    public void enterPage(AlchemistState state) {
        RxnMolecule tmpReaction = RxnMolecule.getReaction(((Molecule) state.getProperty("ReactorInputPanel_SelectedReaction")));
        // Compared by reference, so the same reaction object keeps its tabs and the choices made
        // in them.
        if (this.reaction != tmpReaction) {
            this.reaction = tmpReaction;
            this.setTabs();
            // Relies on tab i holding reactant i, as setTabs adds them in order.
            for (int i = 0; i < this.reaction.getReactantCount(); i++) {
                ((ReactorReactantPanel) this.tbdPane.getComponent(i)).setOpenDialogPath((String) state.getProperty(PROPERTY_KEY_LAST_USED_DIR));
            }
        }
        // Viewers are reinitialized on every entry because leavePage closed them.
        for (int i = 0; i < this.reaction.getReactantCount(); i++) {
            ((ReactorReactantPanel) this.tbdPane.getComponent(i)).initViewer();
        }
    }


    /**
     * Leaving page
     * @param state State of swing component
     */
    public void leavePage(AlchemistState state) {
        // Both arrays are indexed by reactant number and have the same length, which
        // ReactorProgressPanel relies on when printing them.
        String[] reactantPaths = new String[this.reaction.getReactantCount()];
        String[] visibleReactantPaths = new String[this.reaction.getReactantCount()];
        for (int i = 0; i < reactantPaths.length; ++i) {
            reactantPaths[i] = ((ReactorReactantPanel) this.tbdPane.getComponent(i)).getReactantPath();
            if (!((ReactorReactantPanel) this.tbdPane.getComponent(i)).isBuiltInReactant()) {
                visibleReactantPaths[i] = reactantPaths[i];
            } else {
                visibleReactantPaths[i] = ReactorReactantPanel.BUILT_IN;
            }
            ((ReactorReactantPanel) this.tbdPane.getComponent(i)).closeViewer();
        }
        state.setProperty(PROPERTY_KEY_REACTANT_FILENAME_ARRAY, reactantPaths);
        state.setProperty(PROPERTY_KEY_REACTANT_VISIBLE_FILENAME_ARRAY, visibleReactantPaths);
        // Stores the first tab's directory, which setDialogPaths may already have copied to all
        // tabs; this needs at least one tab.
        state.setPersistentProperty(PROPERTY_KEY_LAST_USED_DIR, ((ReactorReactantPanel) this.tbdPane.getComponent(0)).getOpenDialogPath());
    }

}
