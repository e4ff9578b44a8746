package beldetia.marvin.util;

/**
 * Exception helpers.
 */
public class JavaLangUtil {

    private JavaLangUtil() {
    }

    /**
     * Wraps a checked exception into an unchecked one with the same message, for throwing from a
     * method that cannot declare it.
     */
    public static RuntimeException newRuntimeException(Throwable t) {
        if (t instanceof RuntimeException) {
            return (RuntimeException) t;
        }
        return new RuntimeException(t.getMessage(), t);
    }

    /**
     * Sets the cause of an exception unless it already has one.
     */
    public static void setCauseIfPossible(Throwable t, Throwable cause) {
        if (t == null || cause == null || t == cause || t.getCause() != null) {
            return;
        }
        try {
            t.initCause(cause);
        } catch (IllegalStateException e) {
            // the cause was set by the constructor (possibly to null): leave it
        }
    }
}
