package beldetia.marvin.modules;

/**
 * Thrown when a reaction cannot be mapped.
 */
public class AutoMapperException extends Exception {

    /**
     * Creates an exception with a message.
     */
    public AutoMapperException(String message) {
        super(message);
    }
}
