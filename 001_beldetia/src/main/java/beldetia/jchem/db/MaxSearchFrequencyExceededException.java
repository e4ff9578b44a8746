package beldetia.jchem.db;

/**
 * Thrown when a search is started more often than the registration code of the database
 * allows (in demo mode, once a minute).
 */
public class MaxSearchFrequencyExceededException extends DatabaseSearchException {

    /**
     * Creates an exception with a message.
     * @param message the reason
     */
    public MaxSearchFrequencyExceededException(String message) {
        super(message);
    }
}
