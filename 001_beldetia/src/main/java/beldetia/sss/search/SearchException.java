package beldetia.sss.search;

/**
 * Error of a structure search, and base of the errors of the reaction and standardizer code.
 */
public class SearchException extends Exception {

    /**
     * @param message the error message
     */
    public SearchException(String message) {
        super(message);
    }

    /**
     * @param cause the error that made the search fail
     */
    public SearchException(Throwable cause) {
        super(cause);
    }

    /**
     * @param message the error message
     * @param cause the error that made the search fail
     */
    public SearchException(String message, Throwable cause) {
        super(message, cause);
    }
}
