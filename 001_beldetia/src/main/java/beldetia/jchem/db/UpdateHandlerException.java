package beldetia.jchem.db;

/**
 * Thrown when a structure cannot be stored in a structure table, for example an empty structure
 * where none is allowed, or a structure whose type does not suit the table.
 */
public class UpdateHandlerException extends Exception {

    /**
     * Creates an exception with a message.
     * @param message the reason
     */
    public UpdateHandlerException(String message) {
        super(message);
    }
}
