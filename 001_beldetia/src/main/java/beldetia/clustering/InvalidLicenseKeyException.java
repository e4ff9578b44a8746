package beldetia.clustering;

/**
 * Thrown when a run needs a valid licence or registration code that is not present.
 */
public class InvalidLicenseKeyException extends Exception {
    public InvalidLicenseKeyException(String message) {
        super(message);
    }
}
