package beldetia.marvin.modelling.util;

/**
 * Callback notified by a long computation (for example after each optimization step).
 */
public interface Pinger {
    void ping();
}
