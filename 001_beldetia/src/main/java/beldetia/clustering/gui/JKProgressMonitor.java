/*
 * Wraps a ProgressMonitor so worker threads can report progress. Progress, note and close calls go
 * through onEdt to the event dispatch thread, while the popup timings and the cancel check call
 * the monitor directly.
 */
package beldetia.clustering.gui;

import java.awt.Component;

import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;

/**
 * The progress dialog of the clustering run: a ProgressMonitor whose updates may come from any
 * thread (they are handed to the event dispatch thread).
 */
public class JKProgressMonitor {
    private final ProgressMonitor monitor;

    public JKProgressMonitor(Component parent, Object message, String note, int min, int max) {
        monitor = new ProgressMonitor(parent, message, note, min, max);
    }

    public void setMillisToDecideToPopup(int ms) {
        monitor.setMillisToDecideToPopup(ms);
    }

    public void setMillisToPopup(int ms) {
        monitor.setMillisToPopup(ms);
    }

    public void setProgress(final int p) {
        onEdt(new Runnable() {
            public void run() {
                monitor.setProgress(p);
            }
        });
    }

    public void setNote(final String note) {
        onEdt(new Runnable() {
            public void run() {
                monitor.setNote(note);
            }
        });
    }

    public boolean isCanceled() {
        return monitor.isCanceled();
    }

    public void close() {
        onEdt(new Runnable() {
            public void run() {
                monitor.close();
            }
        });
    }

    private static void onEdt(Runnable r) {
        // On the dispatch thread the update runs at once. From any other thread it is queued, so
        // updates keep their call order but may happen after the call returns.
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }
}
