/*
 * Shows a non-modal progress dialog holding a message, an optional note line, a progress bar and
 * an optional remaining-time line, and mirrors the ProgressWriter state into it. The constructor
 * builds and shows the dialog at once; setProgress, setNote and setMaximum pass each update to the
 * superclass and then to the widgets. Pressing Cancel or using the close box sets the pane's
 * value, which hides the dialog and makes isCanceled return true. close disposes the dialog and
 * drops the widget references.
 */
package beldetia.jchem.gui;

import beldetia.jchem.file.ProgressWriter;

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

public class ProgressReporter extends ProgressWriter {

    protected Component parent;
    protected JDialog dialog;
    protected JOptionPane pane;
    protected JProgressBar bar;
    protected JLabel tExpLabel = null; // displays expected time
    protected JLabel noteLabel = null; // displays the note
    protected Object msg;
    protected long lastDisp;
    protected long diff;
    protected boolean tExpNeeded; // whether expected time is displayed

    public ProgressReporter(Component parent,
                            Object msg,
                            String note,
			    boolean tExpNeeded,
                            long min, long max) {
        super(note, min, max);
        this.parent = parent;
        this.tExpNeeded = tExpNeeded;
        // Bar updates are throttled to steps of one thousandth of the range, with a minimum step
        // of 1. For example, min 0 and max 50000 give diff 50, so the bar moves only after
        // progress has grown by 50 since the last value it showed.
        diff = (max - min) / 1000;
        if (diff < 1) {
            diff = 1;
        }
        this.msg = msg;
        createDialog();
    }

    /**
     * Option pane whose only option is "Cancel" and whose dialog is not modal, so the caller's
     * work continues while the dialog is up.
     */
    static class MyOptionPane extends JOptionPane {
        MyOptionPane(Object messageList) {
            super(messageList, JOptionPane.INFORMATION_MESSAGE,
                  JOptionPane.YES_NO_OPTION,
                  null,
                  new Object[]{"Cancel"},
                  null);
        }


        public JDialog createDialog(Component parentComponent, 
				    String title) {
            Frame frame = getFrameForComponent(parentComponent);
            JDialog dialog = new JDialog(frame, title, false);
            Container container = dialog.getContentPane();
            container.setLayout(new BorderLayout());
            container.add(this, BorderLayout.CENTER);
            dialog.pack();
            
            dialog.setLocationRelativeTo(parentComponent);
            
            dialog.addWindowListener(new WindowAdapter() {
 		boolean gotFocus = false;
                public void windowClosing(WindowEvent we) {
                    // A null value marks a close by the close box; the listener below then hides
                    // the dialog, and isCanceled counts it as cancelled.
                    setValue(null);
                }

                public void windowActivated(WindowEvent we) {
		    // Once window gets focus, set initial focus
                    if (!gotFocus) {
                        selectInitialValue();
			gotFocus = true;
		    }
		}
             });
	    
            addPropertyChangeListener(new PropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent event) {
                        // Any value change from this pane while the dialog is visible, such as
                        // pressing Cancel, hides and disposes the dialog.
                        if (dialog.isVisible() && 
                            event.getSource() == MyOptionPane.this && 
                            (event.getPropertyName().equals(VALUE_PROPERTY) ||
                			     event.getPropertyName().equals(INPUT_VALUE_PROPERTY))) {
                            dialog.setVisible(false);
                            dialog.dispose();
                        }
                    }
                });
            return dialog;
        }

        public int getMaxCharactersPerLineCount() {
            // JOptionPane wraps long string messages at this number of characters.
            return 60;
        }
    }

    /**
     * Creates and shows the progress dialog.
     * Disappears after close() is called.
     */
    private void createDialog() {
	bar = new JProgressBar();
	bar.setMinimum((int)min);
	bar.setMaximum((int)max);
	bar.setValue(0);
	
	// The remaining-time label holds a long placeholder while the dialog is packed, so the window
	// is wide enough for later texts; the label is blanked once the dialog exists.
	if(tExpNeeded){
	    tExpLabel = new JLabel(note);
	    // expected time string
	    tExpLabel.setText("Remaining time: XXXXXX minute   XXXXXX seconds");
	}

	if(note != null){
	    noteLabel = new JLabel(note);
	    // A single space keeps the note line's height in the layout before any note is set.
	    noteLabel.setText(" ");
	}
	pane = new MyOptionPane(new Object[]{msg, noteLabel, bar, tExpLabel}); 
	dialog = pane.createDialog(parent, "Progress...");
        if(tExpNeeded){
	    tExpLabel.setText(" ");
	}
        dialog.show();
    }


    /**
     * Sets progress value.
     * @param nv Progress value
     * 
     */
    public void setProgress(long nv) {
        super.setProgress(nv);
        // Values at or beyond max, and steps smaller than diff, are not sent to the bar, but the
        // superclass still receives every value.
        if (nv < max && nv >= lastDisp + diff) {
            lastDisp = nv;
            if(bar != null) {
                bar.setValue((int)nv);
            }
        }
        if (tExpNeeded){ 
	    tExpLabel.setText(getExpTimeString());
	}
    }
    
    public void close() {
	if (dialog != null) {
	    dialog.setVisible(false);
	    dialog.dispose();
	    dialog = null;
	    pane = null;
	    bar = null;
	}
	super.close();
    }
    
    public boolean isCanceled() {
	if (pane == null) {
	    return false;
	}
	Object v = pane.getValue();
	// The pane's value stays UNINITIALIZED_VALUE until the Cancel button sets it or the close box
	// sets it to null, so either action counts as cancel. After close the pane is gone and this
	// returns false.
	return v == null || v != JOptionPane.UNINITIALIZED_VALUE;
    }

    public void setNote(String note) {
	super.setNote(note);
	if(noteLabel != null) {
	    noteLabel.setText(note);
	}
    }

    public void setMaximum(long m) {
	super.setMaximum(m);
        bar.setMaximum((int) m);
    }
}
