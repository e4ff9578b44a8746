package beldetia.jep;

/**
 * Thrown when a molecule condition cannot be evaluated on a molecule.
 */
public class ConditionException extends Exception {

    public ConditionException(String message, Throwable cause) {
        super(message, cause);
    }
}
