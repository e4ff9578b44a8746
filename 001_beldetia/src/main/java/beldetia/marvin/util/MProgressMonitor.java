package beldetia.marvin.util;

/**
 * Progress of a long task, shown to the user and cancellable by the user.
 */
public interface MProgressMonitor {

    /**
     * Starts a new phase with the given note and value range.
     */
    void initProgressMonitor(String note, int min, int max);

    /**
     * Sets the current value.
     *
     * @return false if the task is cancelled
     */
    boolean setProgressValue(int value);

    /**
     * Tells whether the user cancelled the task.
     */
    boolean isCanceled();

    /**
     * Returns the largest value of the range.
     */
    int getMaximum();

    /**
     * Sets the largest value of the range.
     */
    void setMaximum(int max);

    /**
     * Returns a monitor for a subtask, shown within this one.
     */
    MProgressMonitor getChild();
}
