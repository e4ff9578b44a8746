package beldetia.marvin.plugin;

/**
 * Thrown by a calculator plugin when a molecule, a parameter or a calculation fails. It may wrap
 * the exception that caused it and carries an error level: 1 is a mere notice, 2 (the default) an
 * error, higher values more serious ones.
 */
public class PluginException extends Exception {

    /** The level used when none is given. */
    private static final int DEFAULT_LEVEL = 2;

    private final Throwable exception;
    private final int errorLevel;

    /**
     * Creates an exception with a message.
     */
    public PluginException(String message) {
        this(message, DEFAULT_LEVEL);
    }

    /**
     * Creates an exception with a message and an error level.
     */
    public PluginException(String message, int errorLevel) {
        super(message);
        this.exception = null;
        this.errorLevel = errorLevel;
    }

    /**
     * Wraps another exception; its message becomes this one's.
     */
    public PluginException(Throwable e) {
        this(e == null ? null : e.getMessage(), e);
    }

    /**
     * Wraps another exception with a message of its own.
     */
    public PluginException(String message, Throwable e) {
        super(message, e);
        this.exception = e;
        this.errorLevel = DEFAULT_LEVEL;
    }

    /**
     * The wrapped exception, or this one when it wraps none.
     */
    public Throwable getException() {
        return exception != null ? exception : this;
    }

    /**
     * The error level.
     */
    public int getErrorLevel() {
        return errorLevel;
    }
}
