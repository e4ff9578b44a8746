package beldetia.reaction;

import beldetia.sss.search.SearchException;

/**
 * Error of the reaction tools that is also a structure search error: the base of the
 * standardizer errors, so that callers may catch either.
 */
public class RxnException extends SearchException {

    /**
     * @param message the error message
     */
    public RxnException(String message) {
        super(message);
    }

    /**
     * @param cause the error that made the task fail
     */
    public RxnException(Throwable cause) {
        super(cause);
    }

    /**
     * @param message the error message
     * @param cause the error that made the task fail
     */
    public RxnException(String message, Throwable cause) {
        super(message, cause);
    }
}
