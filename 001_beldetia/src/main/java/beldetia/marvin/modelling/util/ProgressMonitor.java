package beldetia.marvin.modelling.util;

/**
 * Progress of a computation: {@link #init(int)} with the maximum, {@link #set(int)} with the
 * current value, {@link #close()} when done.
 */
public interface ProgressMonitor {
    void init(int maxValue);

    void set(int value);

    void close();
}
