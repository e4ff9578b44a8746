package beldetia.descriptors;

/**
 * Thrown when a descriptor reader cannot read its input.
 */
public class MDReaderException extends Exception {
    public MDReaderException(String message) {
        super(message);
    }
}
