/*
 * Drives a four-step wizard that picks a reaction, its reactant files and processing options, then
 * runs the reaction task. The constructor sizes and centres the frame from persisted or
 * screen-derived dimensions and installs a resize listener that enforces an 800x600 minimum and
 * stores accepted sizes in the shared state. initializePages builds the pages in order and hands
 * the last one a task bound to the same state, so the task reads what earlier pages stored there.
 * Finish runs that task unless the user refuses to overwrite an existing output file; Cancel only
 * saves properties.
 */
package beldetia.alchemist.reactor;

import beldetia.alchemist.AlchemistBanner;
import beldetia.alchemist.AlchemistController;
import beldetia.util.DotfileUtil;

import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;

import javax.swing.JOptionPane;

/**
 * This class controls the flow of the reaction interface.
 *
 */
public class ReactorAlchemistController extends AlchemistController {

    // Data members
    private static final String PROPERTY_KEY_WINDOW_WIDTH = "ReactorAlchemistController_WindowWidth";
    private static final String PROPERTY_KEY_WINDOW_HEIGHT = "ReactorAlchemistController_WindowHeight";
    private static final String PERSISTENT_PROPERTY_PATH = "/alchemist/.reactor";
    // Pages
    private ReactorInputPanel page1;
    private ReactorReactantSelector page2;
    private ReactorOptionsPanel page3;
    private ReactorProgressPanel page4;
    private final int MINIMUM_WINDOW_WIDTH = 800;
    private final int MINIMUM_WINDOW_HEIGHT = 600;
    // -------------- inner data members of class --------------- //
    private int preferredWidth = 0;
    private int preferredHeight = 0;

    // -------------- Constructor --------------- //
    public ReactorAlchemistController(String appTitle) {
        super(appTitle);
        // banner
        super.setBanner(new AlchemistBanner("reactor/images/header_left.jpg",
                "reactor/images/header_expand.jpg",
                "reactor/images/header_right.jpg",
                "http://www.vendor.example"));

        // Must follow super(appTitle), since it uses the inherited frame and state.
        setAlchemistFrameInitialSize();

        alchemist.addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {

                int newWidth = alchemist.getSize().width;
                int newHeight = alchemist.getSize().height;

                // A resize below the minimum in either direction is pushed back up, for example
                // 700x900 becomes 800x900, and the undersized size is not persisted.
                if (newWidth < MINIMUM_WINDOW_WIDTH || newHeight < MINIMUM_WINDOW_HEIGHT) {
                    newWidth = (newWidth < MINIMUM_WINDOW_WIDTH) ? MINIMUM_WINDOW_WIDTH : newWidth;
                    newHeight = (newHeight < MINIMUM_WINDOW_HEIGHT) ? MINIMUM_WINDOW_HEIGHT : newHeight;
                    alchemist.setSize(newWidth, newHeight);
                } else {
                    // Only sizes at or above the minimum are stored, so a later launch can restore
                    // them.
                    state.setPersistentProperty(PROPERTY_KEY_WINDOW_WIDTH, new Integer(alchemist.getWidth()));
                    state.setPersistentProperty(PROPERTY_KEY_WINDOW_HEIGHT, new Integer(alchemist.getHeight()));
                }
            }
        });
    }

    private void setAlchemistFrameInitialSize() {
        Toolkit toolkit = alchemist.getToolkit();
        Insets insets = toolkit.getScreenInsets(alchemist.getGraphicsConfiguration());
        // Available area is the screen size minus insets such as a taskbar.
        int availableWidth = toolkit.getScreenSize().width - (insets.left + insets.right);
        int availableHeight = toolkit.getScreenSize().height - (insets.top + insets.bottom);

        // dimensions
        if (state.getProperty(PROPERTY_KEY_WINDOW_WIDTH) != null) {
            preferredWidth = (Integer) state.getProperty(PROPERTY_KEY_WINDOW_WIDTH);
        }
        if (state.getProperty(PROPERTY_KEY_WINDOW_HEIGHT) != null) {
            preferredHeight = (Integer) state.getProperty(PROPERTY_KEY_WINDOW_HEIGHT);
        }
        // dimensions are not defined yet or they are too large
        if (preferredWidth == 0 || preferredHeight == 0 || preferredHeight > availableHeight || preferredWidth > availableWidth) {
            preferredWidth = (int) Math.ceil(0.8 * availableWidth);
            preferredHeight = (int) Math.ceil(0.8 * availableHeight);
        }
        // The minimum wins even over the screen-derived default, so a small screen still gets at
        // least an 800x600 frame.
        preferredWidth = (preferredWidth < MINIMUM_WINDOW_WIDTH) ? MINIMUM_WINDOW_WIDTH : preferredWidth;
        preferredHeight = (preferredHeight < MINIMUM_WINDOW_HEIGHT) ? MINIMUM_WINDOW_HEIGHT : preferredHeight;
        alchemist.setSize(preferredWidth, preferredHeight);
        // Null centres the frame on the screen.
        alchemist.setLocationRelativeTo(null);
    }


    // initialize wizard pages
    protected void initializePages() {
        // Page 1
        page1 = new ReactorInputPanel();
        page1.setTopText("Select Reaction", "Select a reaction from the list or open a reaction file.");
        page1.setTopTextVisible(true);
        page1.setBottomText("Press 'Next' to specify reactants");
        page1.setBottomTextVisible(true);
        addPage("Step 1\nSelect Reaction", page1);
        // Page 2
        page2 = new ReactorReactantSelector();
        page2.setTopText("Specify Reactants", "Specify reactants of the selected reaction in the same order as drawn in the scheme.");
        page2.setTopTextVisible(true);
        page2.setBottomText("Press 'Next' to set reactor options.");
        page2.setBottomTextVisible(true);
        addPage("Step 2\nSpecify Reactants", page2);
        // Page 3
        page3 = new ReactorOptionsPanel();
        page3.setTopText("Set Reactor Options", "Set the reaction processing parameters.");
        page3.setTopTextVisible(true);
        addPage("Step 3\nSet Reactor Options", page3);
        // Page 4
        page4 = new ReactorProgressPanel(DONE_ACTION, new ReactorAlchemistTask(state));
        addPage("Step 4\nRun Reactor", page4);
    }

    // user pressed 'Cancel button
    protected void cancelPressed() {
        saveProperties();
    }

    // user pressed 'Finish' button
    protected void finishPressed() {
        File outFile = new File((String) state.getProperty("ReactorOptionsPanel_OutputPath"));
        // Only an explicit No stops here; Yes or closing the dialog both proceed and overwrite.
        if (outFile.exists() && (JOptionPane.showConfirmDialog(null, outFile.getAbsolutePath() + " exists.\nDo you want to overwrite?",
                "Output file exists", JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION)) {
            // Re-enabling the navigation actions lets the user go back and choose another output
            // path.
            FINISH_ACTION.setEnabled(true);
            CANCEL_ACTION.setEnabled(true);
            BACK_ACTION.setEnabled(true);
        } else {
            // Starts the task before switching the progress page into its running state.
            page4.runTask(4);
            // move into step 4
            page4.setPanelState(1);
        }
    }

    // overrides: beldetia.alchemist.AlchemistController
    public File getPropertiesFile() {
        return DotfileUtil.getDotFile(PERSISTENT_PROPERTY_PATH);
    }

    public String getHelpURL() {
        return null;
    }
}
