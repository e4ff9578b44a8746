package beldetia.jchem.db;

/**
 * Thrown when an import or export between a file and a structure table stops on an error.
 */
public class TransferException extends Exception {

    /**
     * Creates an exception with a message.
     * @param message the reason
     */
    public TransferException(String message) {
        super(message);
    }
}
