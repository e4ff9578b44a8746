/*
 * A worker thread drives this panel through reset, setMessage, setNote, setProgressValue and
 * setInformationString; each hands its Swing change to later, which runs it at once on the event
 * dispatch thread and otherwise queues it there. The Cancel button only sets a flag that the
 * worker polls with isCanceled, and reset clears it. addInformationPanel appends rows that are
 * addressed by index in the order they were added.
 */
package beldetia.clustering.gui.component;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * Progress shown inside the window: a message, a progress bar, a note, rows of named
 * information values and a Cancel button. Updates may come from any thread.
 */
public class ProgressMonitorPanel extends JPanel {
    private final JLabel message = new JLabel(" ");
    private final JLabel note = new JLabel(" ");
    private final JProgressBar bar = new JProgressBar();
    /**
     * Two columns: a name label, then its value label, for each row.
     */
    private final JPanel info = new JPanel(new GridLayout(0, 2, 8, 2));
    private JLabel[] values = new JLabel[0];
    /**
     * volatile so the worker thread sees the write made by the button on the event thread.
     */
    private volatile boolean canceled = false;

    public ProgressMonitorPanel() {
        setLayout(new BorderLayout(4, 4));
        setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        JPanel top = new JPanel(new GridLayout(0, 1, 2, 2));
        top.add(message);
        top.add(bar);
        top.add(note);
        add(top, BorderLayout.NORTH);
        add(info, BorderLayout.CENTER);
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(e -> canceled = true);
        JPanel south = new JPanel();
        south.add(cancel);
        add(south, BorderLayout.SOUTH);
        bar.setStringPainted(true);
    }

    /** Adds one information row per name. */
    public void addInformationPanel(String[] names) {
        // Grows by copying, so earlier rows keep their indexes: adding names a and b, then c,
        // gives c index 2. This method changes the panel directly rather than through later.
        JLabel[] v = new JLabel[values.length + names.length];
        System.arraycopy(values, 0, v, 0, values.length);
        for (int i = 0; i < names.length; i++) {
            info.add(new JLabel(names[i] + ":"));
            v[values.length + i] = new JLabel("-");
            info.add(v[values.length + i]);
        }
        values = v;
    }

    /** Starts again with a new range; clears the cancel request. */
    public void reset(final int min, final int max) {
        // Cleared at once rather than queued, so a worker that polls right after reset does not
        // see an earlier cancel.
        canceled = false;
        later(() -> {
            bar.setMinimum(min);
            bar.setMaximum(max);
            bar.setValue(min);
        });
    }

    public void setMessage(final String s) {
        later(() -> message.setText(s));
    }

    public void setNote(final String s) {
        later(() -> note.setText(s));
    }

    public void setProgressValue(final int v) {
        later(() -> bar.setValue(v));
    }

    public void setInformationString(final int i, final String s) {
        later(() -> {
            // The bounds are checked inside the queued task against the array at run time; an
            // out-of-range index is ignored.
            if (i >= 0 && i < values.length) {
                values[i].setText(s);
            }
        });
    }

    public boolean isCanceled() {
        return canceled;
    }

    private static void later(Runnable r) {
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }
}
