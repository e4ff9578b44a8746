package beldetia.marvin.modelling.util;

/**
 * Cancellation flag polled by long computations.
 */
public interface Canceller {
    /** True once the computation is to stop. */
    boolean isCancelled();

    /** Requests cancellation. */
    void set();

    /** Clears the request where the implementation allows it. */
    void reset();
}
