package beldetia.clustering.gui;

import javax.swing.SwingUtilities;

/**
 * Runs construct() in a thread of its own; finished() then runs on the event dispatch thread.
 * get() waits for the value construct() returned; interrupt() interrupts the thread.
 */
public abstract class SwingWorker {
    private Object value;
    private Thread thread;
    private boolean done = false;

    /** The work, run in the worker thread. */
    public abstract Object construct();

    /** Called on the event dispatch thread after construct() has returned. */
    public void finished() {
    }

    public SwingWorker() {
        thread = new Thread(new Runnable() {
            public void run() {
                Object v = null;
                try {
                    v = construct();
                } finally {
                    synchronized (SwingWorker.this) {
                        value = v;
                        done = true;
                        thread = null;
                        SwingWorker.this.notifyAll();
                    }
                }
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        finished();
                    }
                });
            }
        }, "SwingWorker");
    }

    /** Starts the worker thread. */
    public void start() {
        Thread t;
        synchronized (this) {
            t = thread;
        }
        if (t != null) {
            t.start();
        }
    }

    /** Interrupts the worker thread. */
    public void interrupt() {
        Thread t;
        synchronized (this) {
            t = thread;
        }
        if (t != null) {
            t.interrupt();
        }
    }

    /** Waits for construct() to return and gives its value (null if this thread is interrupted). */
    public Object get() {
        synchronized (this) {
            while (!done) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
            return value;
        }
    }
}
