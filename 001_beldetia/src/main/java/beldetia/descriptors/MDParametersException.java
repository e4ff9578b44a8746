package beldetia.descriptors;

/**
 * Thrown when descriptor parameters or their XML configuration are invalid.
 * Unchecked: parameter setters that cannot declare it still pass it on.
 */
public class MDParametersException extends RuntimeException {
    public MDParametersException(String message) {
        super(message);
    }
}
