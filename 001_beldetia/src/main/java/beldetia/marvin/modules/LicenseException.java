package beldetia.marvin.modules;

/**
 * Thrown when a licensed feature is used without a valid license.
 * Unchecked, so a license check can stop any work without a throws clause.
 */
public class LicenseException extends RuntimeException {

    /**
     * @param message text for the user, usually built by
     * {@link LicenseManager#getLicenseExceptionMessage(String)}
     */
    public LicenseException(String message) {
        super(message);
    }
}
