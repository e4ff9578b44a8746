package beldetia.clustering;

/**
 * Thrown when clustering cannot be done with the given data or settings.
 */
public class ClusteringException extends Exception {
    public ClusteringException(String message) {
        super(message);
    }
}
