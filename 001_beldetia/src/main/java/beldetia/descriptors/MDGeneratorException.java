package beldetia.descriptors;

/**
 * Thrown when the generation of a descriptor fails.
 */
public class MDGeneratorException extends Exception {
    public MDGeneratorException(String message) {
        super(message);
    }
}
