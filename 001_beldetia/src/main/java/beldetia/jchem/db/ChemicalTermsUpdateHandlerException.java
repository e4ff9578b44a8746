package beldetia.jchem.db;

/**
 * Thrown when the Chemical Terms expression of a column cannot be evaluated for a structure.
 * The cause is the parse or evaluation error.
 */
public class ChemicalTermsUpdateHandlerException extends UpdateHandlerException {

    /**
     * Creates an exception with a message and its cause.
     * @param message the reason, naming the column, the structure and the expression
     * @param cause the parse or evaluation error
     */
    public ChemicalTermsUpdateHandlerException(String message, Throwable cause) {
        super(message);
        initCause(cause);
    }
}
