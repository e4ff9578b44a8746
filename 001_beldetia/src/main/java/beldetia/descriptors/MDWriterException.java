package beldetia.descriptors;

/**
 * Thrown when a descriptor writer cannot write its output.
 */
public class MDWriterException extends Exception {
    public MDWriterException(String message) {
        super(message);
    }
}
