package beldetia.alchemist.utils;

import javax.swing.SwingUtilities;

/**
 * Runs {@link #construct()} in a thread of its own; {@link #finished()} then runs on the event
 * dispatch thread.
 */
public abstract class SwingWorker {
    private final Thread thread;

    /**
     * Creates a worker whose thread has normal priority.
     */
    public SwingWorker() {
        this(Thread.NORM_PRIORITY);
    }

    /**
     * Creates a worker whose thread has the given priority.
     */
    public SwingWorker(int priority) {
        thread = new Thread(new Runnable() {
            public void run() {
                try {
                    construct();
                } finally {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            finished();
                        }
                    });
                }
            }
        }, "SwingWorker");
        thread.setPriority(priority);
    }

    /** The work, run in the worker thread. */
    public abstract Object construct();

    /** Called on the event dispatch thread after construct() has returned. */
    public void finished() {
    }

    /** Starts the worker thread. */
    public void start() {
        thread.start();
    }
}
