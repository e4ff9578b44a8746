package beldetia.alchemist.utils.codeassist;

/**
 * Thrown when the code assist data cannot be read.
 */
public class DataReadException extends Exception {
    private static final long serialVersionUID = 1L;

    public DataReadException(String message, Throwable cause) {
        super(message, cause);
    }
}
