package beldetia.marvin.space.gui;

import beldetia.marvin.space.ProgressBarInterface;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * This class shows progress of a process.
 */

public class JMSpaceProgressBar implements ProgressBarInterface {

    /**
     * The parent component.
     */
    Component component;
    
    /**
     * The descriptive text of the progress bar.
     */
    String note = " ";

    /**
     * The message text of the progress bar.
     */
    String message = " ";

    /** 
     * The minimum value of the progress bar.
     */
    int min;

    /**
     * The maximum value of the progress bar.
     */
    int max;

    /**
     * The shown value of the progress bar.
     */
    int progress;

    /**
     * The progress bar itself.
     */
    JProgressBar progressBar;

    /**
     * The descriptive text of the progress bar.
     */
    JLabel noteLabel;

    /**
     * The message text of the progress bar.
     */
    JLabel messageLabel;

    /**
     * The parent panel of the progress bar and the labels.
     */
    JPanel progressPanel;

    /**
     * Canceled progress.
     */
    boolean canceled;

    /**
     * Started progress.
     */
    boolean started;

    /**
     * Progress value is indeterminate.
     */
    boolean indeterminate;

    /**
     * Set true if the text of a label has changed.
     */
    boolean labelChanged;



    /**
     * Creates progress bar.
     *
     * @param component parent component
     * @param message initial message
     * @param note initial note
     * @param min minimum value
     * @param max maximum value
     */
    public JMSpaceProgressBar( Component component, String message, String note, int min, int max ) {
        this.component = component;
        this.message = message;
        this.note = note;
        this.min = min;
        this.max = max;
        // createDialog reads min, max, message and note, so these must be set before it.
        createDialog();
    }


    /**
     * Creates progress bar with indeterminate value.
     *
     * @param component parent component
     * @param message initial message
     * @param note initial note
     */
    public JMSpaceProgressBar( Component component, String message, String note ) {
        this.component = component;
        this.message = message;
        this.note = note;
        // Matches the 0..100 default range of the bar created for indeterminate mode.
        min = 0;
        max = 100;
        // Must be set before createDialog, which chooses the bar constructor from it.
        indeterminate = true;
        createDialog();
    }


    /**
     * Starts the progress bar.
     */
    public void start() {
        if ( indeterminate ) {
            progressBar.setIndeterminate( true );
        }
        else {
            // A determinate bar restarts from min and shows its percentage text.
            progressBar.setValue( min );
            progressBar.setStringPainted( true );
        }
        started = true;
    }


    /**
     * Stops the progress bar.
     */
    public void stop() {
        // stop leaves indeterminate set to true, so the next start shows an animated bar until
        // setProgress is called.
        if ( progressBar.isIndeterminate() ) {
            progressBar.setIndeterminate( false );
        }
        if ( !indeterminate ) {
            progressBar.setValue( min );
            progressBar.setStringPainted( false );
        }
        setMessage( " " );
        started = false;
        indeterminate = true;
    }


    /**
     * Sets the actual progress bar value.
     *
     * @param progress actual progress bar value
     */
    public void setProgress( int progress ) {
        // Values set before start are ignored.
        if ( !started ) {
            return;
        }

        this.progress = progress;

        // The first value turns an indeterminate bar into a determinate one with percentage text.
        if ( indeterminate ) {
            progressBar.setIndeterminate( false );
            progressBar.setStringPainted( true );
            indeterminate = false;
        }
        progressBar.setValue( progress );
        refresh();
    }


    /**
     * Returns the minimum value of the progress bar.
     *
     * @return minimum value of the progress bar
     */
    public int getMinimum() {
        return min;
    }

    /**
     * Sets the minimum value of the progress bar.
     *
     * @param min minimum value of the progress bar
     */
    public void setMinimum( int min ) {
        // Only the stored value changes; the bar's own range is kept, and start and stop reset the
        // bar to this value.
        this.min = min;
    }


    /**
     * Returns the maximum value of the progress bar.
     *
     * @return maximum value of the progress bar
     */
    public int getMaximum() {
        return max;
    }

    /**
     * Sets the maximum value of the progress bar.
     *
     * @param max maximum value of the progress bar
     */
    public void setMaximum( int max ) {
        // Only the stored value changes; the bar's own range is kept.
        this.max = max;
    }


    /**
     * Returns the canceled state.
     *
     * @return true if progress is canceled by the user
     */
    public boolean isCanceled() {
        return canceled;
    }


    /**
     * Returns the displayed note.
     *
     * @return displayed note
     */
    public String getNote() {
        return note;
    }


    /**
     * Sets the note.
     *
     * @param note e.g. message about time remain
     */
    public void setNote( String note ) {
        // Once the labels exist only the label text changes; the note field, and so getNote, keep
        // the earlier value.
        if ( noteLabel != null ) {
            noteLabel.setText( note );
            labelChanged = true;
        }
        else {
            this.note = note;
        }
    }


    /**
     * Sets the displayed message.
     *
     * @param message e.g. message about the actual step
     */
    public void setMessage( String message ) {
        if ( messageLabel != null ) {
            messageLabel.setText( message );
            labelChanged = true;
        }
        else {
            // A null message is stored as the text "null".
            this.message = "" + message;
        }
    }


    /**
     * Returns the panel containing the progress bar.
     *
     * @return progress panel of progress bar
     */
    public JPanel getProgressPanel() {
        return progressPanel;
    }


    /**
     * Repaints the panel of the progress bar.
     */
    public void refresh() {
        // Layout is recomputed only after a label text changed, since new text can need a
        // different size.
        if ( labelChanged ) {
            progressPanel.validate();
        }
        // Painted at once instead of queued, so the bar updates even while the caller keeps the
        // event thread busy.
        progressPanel.paintImmediately( progressPanel.getVisibleRect() );
    }


    private void createDialog() {

        if ( indeterminate ) {
            progressBar = new JProgressBar();
        }
        else {
            progressBar = new JProgressBar( min, max );
            progressBar.setStringPainted( true );
        }

        messageLabel = new JLabel( message );
        noteLabel = new JLabel( note );

        progressPanel = new JPanel();
        progressPanel.setLayout( new BoxLayout( progressPanel, BoxLayout.Y_AXIS ) );
        // A 3-pixel empty border on every side.
        progressPanel.setBorder( BorderFactory.createEmptyBorder( 3,3,3,3 ) );

        progressPanel.add( messageLabel );
        progressPanel.add( progressBar );

    }

}
