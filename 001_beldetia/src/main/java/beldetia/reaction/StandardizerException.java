package beldetia.reaction;

/**
 * Error of the standardizer: a configuration that cannot be read or a task that cannot be
 * performed.
 */
public class StandardizerException extends RxnException {

    /**
     * @param message the error message
     */
    public StandardizerException(String message) {
        super(message);
    }

    /**
     * @param cause the error that made the standardization fail
     */
    public StandardizerException(Throwable cause) {
        super(cause);
    }

    /**
     * @param message the error message
     * @param cause the error that made the standardization fail
     */
    public StandardizerException(String message, Throwable cause) {
        super(message, cause);
    }
}
