package beldetia.util;

/**
 * A command-line argument is missing, unknown or malformed.
 */
public class ArgumentException extends Exception {

    public ArgumentException(String message) {
        super(message);
    }
}
