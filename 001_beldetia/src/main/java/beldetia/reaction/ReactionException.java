package beldetia.reaction;

/**
 * Error of a reaction: a reaction or configuration that cannot be read, or a reaction step
 * that cannot be performed.
 */
public class ReactionException extends Exception {

    /**
     * @param message the error message
     */
    public ReactionException(String message) {
        super(message);
    }

    /**
     * @param cause the error that made the reaction fail
     */
    public ReactionException(Throwable cause) {
        super(cause);
    }

    /**
     * @param message the error message
     * @param cause the error that made the reaction fail
     */
    public ReactionException(String message, Throwable cause) {
        super(message, cause);
    }
}
