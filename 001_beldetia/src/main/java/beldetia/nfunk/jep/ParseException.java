package beldetia.nfunk.jep;

/**
 * Thrown when an expression or a function argument cannot be parsed or evaluated.
 */
public class ParseException extends org.nfunk.jep.ParseException {

    public ParseException(String message) {
        super(message);
    }

    /** Wraps the failure that stopped the evaluation (e.g. a calculator plugin error). */
    public ParseException(Throwable cause) {
        super(String.valueOf(cause));
        initCause(cause);
    }
}
