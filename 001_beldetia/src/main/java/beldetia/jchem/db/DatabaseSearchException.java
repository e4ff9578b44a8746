package beldetia.jchem.db;

/**
 * Thrown when a structure table cannot be searched, for example when its fingerprint settings
 * are missing from the property table.
 */
public class DatabaseSearchException extends Exception {

    /**
     * Creates an exception with a message.
     * @param message the reason
     */
    public DatabaseSearchException(String message) {
        super(message);
    }
}
