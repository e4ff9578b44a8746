/*
 * Version constants for the application; main prints the version and build date.
 */
package beldetia.marvin;

public class VersionInfo{
    public static String MARVIN_VERSION = "4.1.14";
    public static final String BUILD_DATE = "2007-12-11";
    public static final boolean IS_DEV_VERSION = true;

    /**
     * True only for a Java version string that sorts at or after "1.4.2" from Sun, or from Apple
     * on Mac OS X; the string comparison is lexicographic.
     */
    public static final boolean IS_SUPPORTED_JAVA = System.getProperty("java.version").compareTo("1.4.2") >= 0 && (
        System.getProperty("java.vendor").equals("Sun Microsystems Inc.") ||
        System.getProperty("os.name").equals("Mac OS X") && System.getProperty("java.vendor").equals("Apple Computer, Inc.")
    );

    public static void main(String args[]) {
        System.out.println("\nMarvin version: "+MARVIN_VERSION+" (build: "+BUILD_DATE+")");
    }
}
