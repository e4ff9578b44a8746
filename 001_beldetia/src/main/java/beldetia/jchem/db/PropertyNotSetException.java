package beldetia.jchem.db;

/**
 * Thrown when a property that a structure table needs is missing from the property table.
 */
public class PropertyNotSetException extends Exception {

    /** Creates an exception without a message. */
    public PropertyNotSetException() {
        super();
    }

    /**
     * Creates an exception with a message.
     * @param message the name of the missing property, or the reason
     */
    public PropertyNotSetException(String message) {
        super(message);
    }
}
