/*
 * Progress page for reactor runs. enterPage reads the run settings that earlier pages stored in
 * AlchemistState, shows them as a summary, sizes the result grid and creates a fresh sample
 * viewer. Each refreshInformations call posts a caption with counts and times and, at most once
 * per SAMPLE_REFRESH_RATE, shows the task's current reaction. leavePage removes the sample viewer
 * and stores the checkbox setting. The checkbox and holder panel built in initialize must exist
 * before enterPage uses them, and the task must be a ReactorAlchemistTask because several methods
 * cast it.
 */
package beldetia.alchemist.reactor;

import beldetia.alchemist.AlchemistTask;
import beldetia.alchemist.commonpages.ProgressPanel;
import beldetia.alchemist.utils.AlchemistState;
import beldetia.marvin.beans.MViewPane;
import beldetia.struc.RxnMolecule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * ProgressPanel implementation for ReactorAlchemistTask
 * To execute a reaction, samples running reaction on tab panel.
 */
public class ReactorProgressPanel extends ProgressPanel {

    /**
     * Property key
     */
    public static final String PROPERTY_KEY_SHOW_SAMPLES = "ReactorProgressPanel_ShowSamples";

    /**
     * Shown on entry until the first refresh replaces it with live counts.
     */
    private static final String PROGRESS_CAPTION =
    "<html>Operation in progress...<br><br><br></html>";

    private static final long serialVersionUID = 6589131714283199389L;
    /**
     * Minimum gap in milliseconds between two sample reactions shown in the view.
     */
    private static final int SAMPLE_REFRESH_RATE = 3000;

    /**
     * Sample tab panel
     */
    private MViewPane sampleView;

    private JCheckBox sampleCheckBox;

    private JPanel panel;

    /**
     * Time in milliseconds when a sample was last shown; starting at 0 lets the first check pass
     * at once.
     */
    private long lastChecked = 0;


    /**
     * Refreshes the caption and, if enabled, the sample reaction view.
     */
    public void refreshInformations() {
        super.refreshInformations();

        // The update is posted to the Swing event thread so the caption and viewer are changed
        // only there.
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                // Example: with current 40, length 100, 35 exported and products needed, this
                // reads "40 of 100 reactions done, 35 products exported".
                setCaption("<html><center>" +
                            task.getCurrent() + " of " + task.getLengthOfTask() + " reactions done, " +
                            ((ReactorAlchemistTask) task).getExportedReactions() + (((ReactorAlchemistTask) task)
                                    .isProductsNeeded() ? " products exported<br>" : " reactions exported<br>") +
                            "elapsed time: " + task.getElapsedTime() + "<br>" +
                            "estimated time left: " + task.getEstimatedTime() + "</center></html>", 1);

                if (sampleCheckBox.isSelected()) {
                    // Any exception while fetching or showing the sample is dropped, so the
                    // caption update above has already happened and stays.
                    try {
                        // Example: lastChecked 10000 and now 12500 gives 13000 < 12500, false, so
                        // no sample; from 13001 on a new one is shown.
                        if (lastChecked + SAMPLE_REFRESH_RATE < System.currentTimeMillis()) {
                            RxnMolecule reaction = ((ReactorAlchemistTask) task).getCurrentReaction();
                            // lastChecked moves only when a reaction was actually shown, so a null
                            // result retries on the next refresh.
                            if (reaction != null) {
                                sampleView.setM(0, reaction);
                                lastChecked = System.currentTimeMillis();
                            }
                        }
                    } catch (Exception ignore) {
                    }
                }
            }
        });
    }


    /**
     * constructer for ProgressPanel
     */
    public ReactorProgressPanel(Action doneAction, AlchemistTask task) {
        // The task passed here is the one later cast to ReactorAlchemistTask for exported counts
        // and samples.
        super(doneAction, task);
    }


    /**
     * Adds the sample checkbox and the sample view panel to the progress components.
     */
    @SuppressWarnings("serial")
    protected void initialize() {
        super.initialize();

        sampleCheckBox = new JCheckBox("Show samples (may reduce performance)");
        sampleCheckBox.setAlignmentX(CENTER_ALIGNMENT);
        sampleCheckBox.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // Only visibility changes here; refreshInformations checks the checkbox itself, so
                // no samples are fetched while it is off.
                panel.setVisible(sampleCheckBox.isSelected());
            }
        });

        panel = new JPanel();
        panel.setLayout(new BorderLayout());
        panel.setBorder(new EmptyBorder(1, 1, 1, 1));
        panel.setBackground(new Color(100, 100, 100));

        // Transparent 20 by 20 spacer placed around the checkbox.
        JPanel separator = new JPanel();
        separator.setPreferredSize(new Dimension(20, 20));
        separator.setOpaque(false);

        addProgressCustomComponent(separator);
        addProgressCustomComponent(sampleCheckBox);
        addProgressCustomComponent(separator);
        addProgressCustomComponent(panel);
    }


    /**
     * This method called when reach the page. Component initialize also in
     * this method.
     * @param state State of swing component
     */
    public void enterPage(AlchemistState state) {
        super.enterPage(state);

        // A new viewer is made on every entry because leavePage removes and nulls the previous
        // one; it is added to the holder panel further down.
        sampleView = new MViewPane();

        setCaption(PROGRESS_CAPTION, 1);

        String reactionName = (String) state.getProperty("ReactorInputPanel_SelectedReactionName");

        String reactants[] = (String[]) state.getProperty("ReactorReactantSelector_ReactantFilenameArray");

        // This key's prefix differs from the others but equals
        // ReactorReactantSelector.PROPERTY_KEY_REACTANT_VISIBLE_FILENAME_ARRAY, where the display
        // paths are stored.
        String visibilereactants[] = (String[]) state.getProperty("ReactionReactantSelector_ReactantVisibleFilenameArray");

        // Both flags must be present in the state, since unboxing a missing Boolean throws
        // NullPointerException.
        String reverse = ((Boolean) state.getProperty("ReactorOptionsPanel_Reversed")).booleanValue() ? "yes" : "no";
        String unambigous = ((Boolean) state.getProperty("ReactorOptionsPanel_Unambigous")).booleanValue() ? "yes" : "no";
        String mapping = (String) state.getProperty("ReactorOptionsPanel_MappingStyleName");
        String ignore = (String) state.getProperty("ReactorOptionsPanel_IgnoreName");

        String outputType = (String) state.getProperty("ReactorOptionsPanel_OutputType");
        String combination = (String) state.getProperty("ReactorOptionsPanel_MultipleProcMode");
        String outputPath = (String) state.getProperty("ReactorOptionsPanel_OutputPath");
        String outputFormat = (String) state.getProperty("ReactorOptionsPanel_OutputFormat");

        // Puts each pipe-separated ignore rule on its own indented line, e.g. "a|b" becomes "a",
        // newline, three tabs, "b"; an empty value is shown as "none".
        ignore = ignore.replaceAll("\\|", "\n\t\t\t");
        ignore = "".equals(ignore) ? "none" : ignore;

        String message = "Reaction:";
        message += "\t\t" + reactionName + "\n";

        message += "\nReactant files:\t";
        // Loops over the real paths but prints the display names, so both arrays must have the
        // same length, as the selector writes them.
        for (int i = 0; i < reactants.length; ++i) {
            message += "\t" + visibilereactants[i] + "\n\t\t";
        }

        message += "\nReactant combination:\t" + combination + "\n";
        message += "\nMapping style:\t\t" + mapping;
        message += "\nReverse direction:\t" + reverse;
        message += "\nUnambigous only:\t" + unambigous + "\n";
        message += "\nIgnore rules:\t\t" + ignore + "\n";

        message += "\nOutput\ttype:\t\t" + outputType;
        message += "\n\tpath:\t\t" + outputPath;
        message += "\n\tformat:\t\t" + outputFormat + "\n";

        setMessage(message, 0);

        panel.add(sampleView);
        Boolean samplesVisible = (Boolean) state.getProperty(PROPERTY_KEY_SHOW_SAMPLES);
        // With no stored setting, samples are shown by default.
        sampleCheckBox.setSelected(samplesVisible == null ? true : samplesVisible.booleanValue());
        panel.setVisible(sampleCheckBox.isSelected());

        setOutputFilePath(outputPath);


        JPanel customResult = new JPanel();
        customResult.setOpaque(false);
        customResult.setLayout(new BorderLayout());
        customResult.setBorder(new EmptyBorder(5, 5, 5, 5));
        customResult.add(getResultButton(), BorderLayout.EAST);
        setResultCustomPanel(customResult);

        // Reaction output uses a single cell; otherwise there is one column per true entry, e.g.
        // {true, false, true} gives 2 columns and 4 rows.
        if (outputType.equalsIgnoreCase("Reaction")) {
            getResultView().setColNum(1);
            getResultView().setRowNum(1);
        } else {
            boolean included_products[] = (boolean[]) state.getProperty("ReactorOptionsPanel_IncludedProducts");
            int cols = 0;
            for (int i = 0; i < included_products.length; ++i) {
                if (included_products[i]) {
                    ++cols;
                }
            }
            getResultView().setColNum(cols);
            getResultView().setRowNum(4);
        }
    }


    /**
     * Releases the sample view and stores the sample visibility setting.
     */
    public void leavePage(AlchemistState state) {
        super.leavePage(state);

        // The viewer is released on leaving, so enterPage builds a fresh one each time.
        panel.remove(sampleView);
        sampleView = null;

        // Stored persistently under the same key enterPage reads, so the choice carries over to
        // later runs.
        state.setPersistentProperty(PROPERTY_KEY_SHOW_SAMPLES, new Boolean(sampleCheckBox.isSelected()));
    }


    /**
     * Set the state of panels.
     * @param state For control page
     */
    public void setPanelState(int state) {
        super.setPanelState(state);
        // In state 2 the result button is enabled only when at least one reaction was exported.
        if (state == 2) {
            getResultButton().setEnabled(((ReactorAlchemistTask) task).getExportedReactions() > 0);
        }
    }
}
