/*
 * Adds an optional before-and-after molecule preview to the progress page of a standardization
 * task. initialize builds a checkbox and a gray panel. enterPage reads the input files, output
 * path and format from the shared state, writes a summary message, restores the checkbox from a
 * saved property and puts a new MViewPane in the panel. refreshInformations updates the count
 * caption and, at most once every three seconds, the two sample molecules. leavePage removes the
 * view and saves the checkbox choice, so enterPage must run before a refresh that has the box
 * ticked, because that is where view is created.
 */
package beldetia.alchemist.standardizer;

import beldetia.alchemist.AlchemistTask;
import beldetia.alchemist.commonpages.ProgressPanel;
import beldetia.alchemist.utils.AlchemistState;
import beldetia.marvin.beans.MViewPane;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class StandardizerProgressPanel extends ProgressPanel {

    /**
     * Key under which the checkbox choice persists: enterPage reads it and leavePage writes it.
     */
    private static final String PROPERTY_KEY_SHOW_SAMPLES = "StandardizerProgressPanel_ShowSamples";    // JCheckbox
    private static final long serialVersionUID = 2021632105551112742L;
    /**
     * Minimum number of milliseconds between preview updates, measured from lastChecked.
     */
    private static final int SAMPLE_REFRESH_RATE = 3000; 
    private MViewPane view;
    private JCheckBox sampleCheckBox;
    private JPanel panel;
    /**
     * Time of the last preview update; starting at 0 lets the first refresh with the box ticked
     * update at once.
     */
    private long lastChecked = 0;
    
    
    public StandardizerProgressPanel(Action doneAction, AlchemistTask task) {
        super(doneAction, task);
    }
    
    protected void initialize() {
        super.initialize();

        sampleCheckBox = new JCheckBox("Show samples (may reduce performance)");
        sampleCheckBox.setAlignmentX(0.5f);
        sampleCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Only shows or hides the panel; refreshInformations separately checks the box
                // before updating the preview.
                panel.setVisible(sampleCheckBox.isSelected());
            }
        });

        panel = new JPanel();
        panel.setLayout(new BorderLayout());
        panel.setBorder(new EmptyBorder(1, 1, 1, 1));
        panel.setBackground(new Color(100, 100, 100));
        JPanel separator = new JPanel();
        separator.setPreferredSize(new Dimension(20, 20));
        separator.setOpaque(false);

        addProgressCustomComponent(separator);
        addProgressCustomComponent(sampleCheckBox);
        addProgressCustomComponent(separator);
        addProgressCustomComponent(panel);
    }

    public void refreshInformations() {
        super.refreshInformations();

        // Posted to the Swing event thread, so the caption and view change there whichever thread
        // calls refresh.
        SwingUtilities.invokeLater(new Runnable(){
            public void run(){
                final long standardizedMolecules = ((StandardizerAlchemistTask)task).getStandardizedMolecules();
                // Caption slot 1, e.g. "42 molecules standardized".
                setCaption(standardizedMolecules + " molecules standardized", 1);

                if (sampleCheckBox.isSelected()) {
                    // Any exception, such as a null view or an array shorter than two, is
                    // swallowed before lastChecked moves, so the next refresh tries again.
                    try {
                        // Throttle: with lastChecked 10000, a refresh at 12500 is skipped and one
                        // at 13001 updates.
                        if (lastChecked + SAMPLE_REFRESH_RATE < System.currentTimeMillis()) {
                            Molecule[] molecules = ((StandardizerAlchemistTask)task).getMolecules();

                            // Reads both entries while holding the array's monitor, so code that
                            // writes them under the same lock cannot interleave; entry 0 goes
                            // under "Before", entry 1 under "After".
                            synchronized (molecules) {
                                view.setVisible(false);
                                view.setM(0, molecules[0]);
                                view.setM(1, molecules[1]);
                                view.setL(0, "Before (no. "+ ((StandardizerAlchemistTask)task).getCurrentMoleculeNumber() +")");
                                view.setL(1, "After (no. " + ((StandardizerAlchemistTask)task).getCurrentMoleculeNumber()+")");
                                view.setVisible(true);
                            }
                            
                            // Stamped after the update, so the interval counts from when the
                            // update finished.
                            lastChecked = System.currentTimeMillis();
                        }
                    } catch (Exception e) {
                        // no op
                    }
                }
            }
        });
    }

    public void enterPage(AlchemistState state) {
        super.enterPage(state);

        // These keys are filled by other pages; the loop below needs a non-null array whose
        // elements are File objects.
        Object[] inputFiles = (Object[])state.getProperty("FileListHandlerPanel_InputFileList");
        String outputPath = (String)state.getProperty("StandardizerOutputConfigPanel_SingleFilePath");
        String outputFormat = (String)state.getProperty("StandardizerOutputConfigPanel_FileFormat");

        Boolean samplesVisible = (Boolean)state.getProperty(PROPERTY_KEY_SHOW_SAMPLES);
        // A missing stored value defaults to showing samples.
        sampleCheckBox.setSelected((samplesVisible == null) ? true : samplesVisible.booleanValue());
        panel.setVisible(sampleCheckBox.isSelected());
        
        String message = "Input files:";
        // The first path lands on the heading's line, e.g. "Input files:\t/a.mrv\n\t/b.sdf\n".
        for (int i=0; i < inputFiles.length; i++) {
            message += "\t" + ((File)inputFiles[i]).getAbsolutePath() + "\n";
        }
        message += "\nOutput file:\t" + outputPath + "\n";
        message += "\nOutput format:\t" + outputFormat + "\n";

        setMessage(message, 0);
        
        setOutputFilePath(outputPath);

        // Molecule preview panel initialisation
        view = new MViewPane();
        // A new view is created on every entry; leavePage removes it, so the panel holds one at a
        // time.
        panel.add(view);
        // One row of two cells, not selectable, with a border and gray background; the layout
        // string is passed through as is.
        view.setParams("layout=:2:1:M:1:0:1:1:c:b:1:1:L:0:0:1:1:c:n:0:1\n" + 
                       "rows=1\n" +
                       "cols=2\n" +
                       "selectable=false\n" + 
                       "border=1\n" +                        
                       "background=#A0A0A0");
        view.setL(0, "Before");
        view.setL(1, "After");

        // result panel initialisation
        JPanel customResult = new JPanel();
        customResult.setOpaque(false);
        customResult.setLayout(new BorderLayout());
        customResult.setBorder(new EmptyBorder(5, 5, 5, 5));
        customResult.add(getResultButton(), BorderLayout.EAST);
        // Shows the result button right-aligned inside a transparent, padded panel.
        setResultCustomPanel(customResult);
    }

    public void leavePage(AlchemistState state) {
        super.leavePage(state);
        
        // Without this removal, the view created on the next entry would be added alongside the
        // old one.
        panel.remove(view);
        // Property storing
        state.setPersistentProperty(PROPERTY_KEY_SHOW_SAMPLES, new Boolean(sampleCheckBox.isSelected()));
    }

    public void setPanelState(int state) {
        super.setPanelState(state);
        // state 2: task finished
        if (state == 2) {
            // Per the comment, state 2 means finished; the result button stays disabled when the
            // count is 0.
            getResultButton().setEnabled(((StandardizerAlchemistTask)task).getStandardizedMolecules() > 0);
        }
    }
}
