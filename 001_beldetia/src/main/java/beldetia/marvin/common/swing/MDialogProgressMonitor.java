package beldetia.marvin.common.swing;

import beldetia.marvin.util.MProgressMonitor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * MDialogProgressMonitor displays a dialog with one or more progress bars
 * to the user.
 */
public class MDialogProgressMonitor implements MProgressMonitor {
    
    // Parent component of any dialogs we display.
    private Component parentComponent = null;

    private boolean progressCanceled = false;
    
    /**
     * All per-level arrays are sized by numLevels. Level 0 is this monitor, and levels 1 to
     * numLevels-1 are the chained Child monitors.
     */
    private int numLevels = 1;
    private Child childProgressMonitor = null;
    
    /**
     * A child MDialogProgressMonitor.
     */
    public class Child implements MProgressMonitor {
    
        private int myLevel;
        private Child child;

        /**
         * Builds the chain recursively down to level numLevels-1. For example, 3 levels give
         * Child(1), which holds Child(2).
         */
        private Child(int level){
            myLevel = level;
            if (numLevels - 1 > level){
                child = new Child(level+1);
            }
        }
        
        public MProgressMonitor getChild(){
            return child;
        }
        
        public int getLevel(){
            return myLevel;
        }
        
        /**
         * The new Child shares the outer monitor's arrays and dialog and gets a fresh sub-chain of
         * its own.
         */
        public MProgressMonitor newInstance(){
            return new Child(myLevel);
        }
        
        public void initProgressMonitor(String note, int min, int max){            
            initProgressMonitorAt(note, min, max, myLevel);
        }
    
        public boolean setProgressValue(int x){
            return setProgressValueAt(x, myLevel);
        }

        /**
         * Valid only after initProgressMonitor has allocated the arrays.
         */
        public int getMaximum(){
            return maximumValues[myLevel];
        }
        
        public void setMaximum(int v){
            setMaximumValueAt(v, myLevel);
        }
        
        public boolean isCanceled(){return MDialogProgressMonitor.this.isCanceled();}
        public boolean isDialogVisible(){return MDialogProgressMonitor.this.isDialogVisible();}
        
    }

    // The dialog and its JOptionPane.
    private JDialog dialog;
    private JOptionPane optionPane;
    private boolean visible; // is dialog visible
    private JProgressBar[] progressBars;
    private int[] progressValues; 
    private JLabel[] noteLabels;
    private String[] notes;


    // The text of the message.
    private Object theMessage;

    // The option pane's options: a single Cancel option.
    Object[] cancelOption = null;

    // The time the monitor was started.
    private long startTime;
    
    /**
     * No popup decision is made until millisToDecideToPopup has passed since level 0 was
     * initialized. After that, the dialog appears once the estimated total time reaches
     * millisToPopup.
     */
    private int millisToDecideToPopup = 500;
    private int millisToPopup = 2000;
    
    private int[] minimumValues;

    private int[] maximumValues;

    private int[] lastDisplayedValues;
    private int[] reportDeltas;
    
    private boolean modal = false;
    
    /**
     * Create a new single level MDialogProgressMonitor with a cancel button.
     *
     * @param parentComponent     The parent component for the dialog.
     *
     * @param theMessage          The description message to be displayed to the user.
     *
     * @see javax.swing.JDialog
     */
    public MDialogProgressMonitor(Component parentComponent, Object theMessage){
        this(parentComponent, theMessage, 1);
    }
    /**
     * Create a new MDialogProgressMonitor with cancel button.
     *
     * @param parentComponent     The parent component for the dialog.
     *
     * @param theMessage          The description message to be displayed to the user.
     *
     * @param levels              The number of levels in the chain.
     *
     * @see javax.swing.JDialog
     */
    public MDialogProgressMonitor(Component parentComponent, Object theMessage, int levels){
        this.parentComponent = parentComponent;
        this.theMessage = theMessage;
        
        // isCanceled compares the option pane value against this single entry, and windowClosing
        // sets it, so closing the window counts as a cancel.
        cancelOption = new Object[1];
        cancelOption[0] = "Cancel";
        
        numLevels = levels;
        childProgressMonitor = levels > 1 ? new Child(1) : null;
    }
    
    /** Sets whether the dialog should be modal. Should be set before the
     * dialog is shown. */
    public void setModal(boolean v){
        modal = v;
    }
    
    /**
     * Copies the timing settings but not modality or progress state.
     */
    public MProgressMonitor newInstance(){
        MDialogProgressMonitor pmon = new MDialogProgressMonitor(
            this.parentComponent, this.theMessage, numLevels);
        pmon.setMillisToDecideToPopup(millisToDecideToPopup);
        pmon.setMillisToPopup(millisToPopup);
        return pmon;
    }
    
    public MProgressMonitor getChild(){
        return childProgressMonitor;
    }
    
    public int getLevel(){ return 0;}
    
    static class ProgressOptionPane extends JOptionPane {
        final MDialogProgressMonitor monitor;
        ProgressOptionPane(MDialogProgressMonitor monitor, Object msglist){
            super(msglist, JOptionPane.INFORMATION_MESSAGE, JOptionPane.DEFAULT_OPTION,
                null, monitor.cancelOption, null);
            this.monitor = monitor;
        }

        public int getMaxCharactersPerLineCount(){return 60;}
        /**
         * Creates and returns a JDialog for the option pane.
         * The JDialog's title is provided by title.
         *
         * @param parentComponent The parent component for the dialog.
         * @param title           The title for the dialog
         *
         * @return       A new JDialog containing this JOptionPane.
         */
        public JDialog createDialog(Component parentComponent,
            String title)
        {
            Frame frame = JOptionPane.getFrameForComponent(parentComponent);
            JDialog dialog = new JDialog(frame,
                title, false);

            Container contentPane = dialog.getContentPane();
            // Modality comes from setModal, so setModal must be called before show.
            dialog.setModal(monitor.modal);
            contentPane.setLayout(new BorderLayout());
            contentPane.add(this, BorderLayout.CENTER);
            dialog.pack();
            dialog.setLocationRelativeTo(parentComponent);
            dialog.addWindowListener(new WindowAdapter() {
                boolean gotFocus = false;
                public void windowClosing(WindowEvent we) {
                    // Closing the window stores the Cancel option as the value, so isCanceled
                    // returns true from then on.
                    setValue(monitor.cancelOption[0]);
                }
                public void windowActivated(WindowEvent we) {
                    // Once window gets focus, set initial focus
                    if (!gotFocus) {
                        selectInitialValue();
                        gotFocus = true;
                    }
                }
            });
            this.addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent ev) {
                Object src = ev.getSource();
                String name = ev.getPropertyName();
                    // Any value change hides and disposes the dialog, including a press of the
                    // Cancel button.
                    if(dialog.isVisible() && src == ProgressOptionPane.this &&
                        (name.equals(VALUE_PROPERTY) || name.equals(INPUT_VALUE_PROPERTY))) {
                        dialog.setVisible(false);
                        dialog.dispose();
                    }
                }
            });
            return dialog;
        }
    }
    
    /**
     * Close the dialog.
     */
    public void close() {
        // Runs on the event dispatch thread, so visible and progressBars stay set until the
        // runnable has run.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (dialog != null)  {
                    dialog.setVisible(false);
                    dialog.dispose();
                    dialog = null;
                    optionPane = null;
                    progressBars = null;
                    visible = false;
                }
            }
        });
    }

    /**
     * Find out if the user has hit the cancel button
     * on the progress dialog.
     */
    public boolean isCanceled() {
        // Sticky until the next level-0 initProgressMonitor, so a cancel still reports after close
        // has nulled optionPane.
        if (progressCanceled) return true;
        if (optionPane == null) return false;
        Object v = optionPane.getValue();
        return ((v != null) && (cancelOption.length == 1) &&
           (v.equals(cancelOption[0])));
    }
    
    public void setMillisToDecideToPopup(int millisToDecideToPopup) {
        this.millisToDecideToPopup = millisToDecideToPopup;
    }

    public int getMillisToDecideToPopup() {
        return millisToDecideToPopup;
    }

    public void setMillisToPopup(int millisToPopup) {
        this.millisToPopup = millisToPopup;
    }

    public int getMillisToPopup() {
        return millisToPopup;
    }
    
    /**
     * Initialize the progress monitor with data.
     *
     * @param min    Minimum value for progress bar.
     * @param max    Maximum value for progress bar.
     * @param note   Message to be displayed to the user.
     */
    public void initProgressMonitor(String note, int min, int max){
        initProgressMonitorAt(note, min, max, 0);
    }
    
    private void initProgressMonitorAt(String note, int min, int max, int l){
        // Allocated once, on the first init at any level. numLevels does not change afterwards.
        if (progressValues == null){
            progressValues = new int[numLevels];
            minimumValues = new int[numLevels];
            maximumValues = new int[numLevels];
            lastDisplayedValues = new int[numLevels];
            reportDeltas = new int[numLevels];
            noteLabels = new JLabel[numLevels];
            notes = new String[numLevels];
        }
        progressValues[l] = 0;
        minimumValues[l] = min;
        maximumValues[l] = max;
        // The display updates only on steps of at least 1% of the range. Example: range 0..1000
        // gives a delta of 10, and any range under 100 gives 1.
        reportDeltas[l] = (max - min)/100;
        if (reportDeltas[l] < 1) reportDeltas[l] = 1;
        notes[l] = note;
        if (l == 0){
            startTime = System.currentTimeMillis();
            progressCanceled = false;
        }
    }
     
    /**
     * Update the progress monitor value.
     *
     * @param x    The new progress value.
     * @return     false if the monitor was canceled, true otherwise.
     */
    public boolean setProgressValue(int x){
        return setProgressValueAt(x, 0);
    }
    
    private boolean setProgressValueAt(int x, int l){
        progressValues[l] = x;    
        // Only level 0 reaching its maximum closes the dialog. Lower levels just stop advancing.
        if(l == 0 && x >= maximumValues[0]) {
            close();
        }else if ((x >= lastDisplayedValues[l] + reportDeltas[l]) || x < lastDisplayedValues[l]) {
            lastDisplayedValues[l] = x;
            if(visible){
                setNote(l); 
                JProgressBar pbar = progressBars[l];
                // The bar stays null until the runnable queued by show has run on the event
                // dispatch thread.
                if (pbar != null) 
                    pbar.setValue(x);                
            }else{
                // The estimated total time is dt * range / progress. Example: 600 ms elapsed at 20
                // of 0..100 gives 3000 ms, which is at least 2000, so the dialog shows. At or
                // below the minimum it shows as soon as the decide time has passed.
                long t = System.currentTimeMillis(), dt =(int)(t - startTime);
                if(dt >= millisToDecideToPopup) {
                    // pop up if the estimated total time reaches millisToPopup
                    int dv = maximumValues[l] - minimumValues[l];
                    if (x > minimumValues[l]){                    
                        if((int)(dt * dv/(x - minimumValues[l])) >= millisToPopup) {
                            show();
                        }
                    }else{
                        show();
                    }
                }
            }
        }
        // Cancellation is checked on every call, even when nothing was redrawn.
        boolean canceled = isCanceled();
        if (canceled){
            progressCanceled = true;
            return false;
        }else
            return true;
    }
    
    public int getMaximum(){
        return maximumValues[0];
    }
    
    public void setMaximum(int v){
        setMaximumValueAt(v, 0);
    }
    
    /**
     * Unchanged values are ignored. The early close only happens once the bars exist.
     */
    private void setMaximumValueAt(int v, int l){
        if (maximumValues[l] != v){
            maximumValues[l] = v;
            setNote(l);
            JProgressBar[] pbars = progressBars;
            if (pbars != null && pbars[l] != null){
                pbars[l].setMaximum(v);
                if (l == 0 && progressValues[0] >= v){
                    close();
                }
            }
        }
    }
    
        public void show() {

        // The layout is the message, then a label and a bar per level. Deeper levels come first:
        // level numLevels-1 goes at index 1, and level 0 goes last.
        final Object components[] = new Object[1+2*numLevels+1];
        components[0] = theMessage;        
        progressBars = new JProgressBar[numLevels];
        // Set before the runnable runs so that further progress calls do not call show again.
        visible = true;
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                for (int l=0; l<numLevels; l++){
                    progressBars[l] = new JProgressBar();
                    progressBars[l].setMinimum(minimumValues[l]);
                    progressBars[l].setMaximum(maximumValues[l]);
                    progressBars[l].setValue(progressValues[l]);
                    
                    // Requires initProgressMonitor to have allocated noteLabels.
                    noteLabels[l] = new JLabel();
                    setNote(l);
                    components[1+2*(numLevels-1-l)] = noteLabels[l];
                    components[2+2*(numLevels-1-l)] = progressBars[l];
                }
                optionPane = new ProgressOptionPane(MDialogProgressMonitor.this, components);
                (dialog = optionPane.createDialog(parentComponent, "Progress...")).show();
            }
        });
    }
    
    /** Updates the note label of level l; %k is the value, %M the maximum. */
    private void setNote(int l){
        // Works on a local copy because close on the event dispatch thread may null the fields.
        JLabel[] labels = noteLabels;
        if (labels == null) return;
        JLabel nl = labels[l];
        if (nl == null) return;
        String fmt = notes[l];
        StringBuffer sb = new StringBuffer();
        for (int i=0; i<fmt.length(); i++){
            char c = fmt.charAt(i);
            // Only %k and %M are replaced; any other %x pair, and a trailing %, is copied
            // literally. Example: "Step %k of %M" at 3 of 10 gives "Step 3 of 10".
            if (c == '%' && i<fmt.length()-1){
                c = fmt.charAt(i+1);
                if (c == 'k'){
                    sb.append(progressValues[l]);
                    i++;
                }else if (c == 'M'){
                    sb.append(maximumValues[l]);
                    i++;
                }else{
                    sb.append('%');
                    sb.append(c);
                }
            }else sb.append(c);
        }
        nl.setText(sb.toString());
    }
    
    public boolean isDialogVisible(){
        return dialog != null && dialog.isVisible();
    }    
}
