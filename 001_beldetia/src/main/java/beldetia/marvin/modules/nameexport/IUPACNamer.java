package beldetia.marvin.modules.nameexport;

import beldetia.marvin.modules.LicenseManager;
import beldetia.marvin.util.MolExportException;
import beldetia.struc.Molecule;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 *
 * IUPAC name calculator. Takes a molecule as the one and only 
 * input.
 *
 * <p>
 * Example usage:
 * <pre>
 *  String name = IUPACNamer.generateName(molecule);
 * </pre>
 */
public class IUPACNamer {

    /**
     * Generates the name of the molecule.
     * @return molecules preferred IUPAC name.
     */
    public static String generateName(Molecule m) throws Error {
        // Uses an empty license environment.
        return generateName(m, "");
    }

    /**
     * Generates the name of the molecule.
     * @return molecules preferred IUPAC name.
     */
    public static String generateName(Molecule m, String licenseEnvironment) throws Error {
        // A timeout of -1 selects the default limit, and errors are thrown.
        return generateName(m, -1, true, licenseEnvironment);
    }

    /**
     * Generates the name of the molecule.
     * @param timeout Timeout in seconds.
     * @throws TimeoutError
     * @return molecules preferred IUPAC name.
     */
    public static String generateName(Molecule m, int timeout, boolean throwErrors) throws Error {
        return generateName(m, timeout, throwErrors, "");
    }

    /**
     * Generates the name of the molecule.
     * @param timeout Timeout in seconds.
     * @throws TimeoutError
     * @return molecules preferred IUPAC name.
     */
    public static String generateName(Molecule m, int timeout, boolean throwErrors, String licenseEnvironment) throws Error {
        // The license is checked on every call, before any naming work.
        checkLicense(licenseEnvironment);
        // -1 means 60 seconds. 0 runs without a limit on the calling thread.
        if(timeout == -1) timeout = 60;
        return IUPACNamerThread.generateName(m, timeout, throwErrors);
    }

    private static final LicenseManager licenseManager = LicenseManager.get();
    /**
     * Registered once, when the class loads. Every call uses this index.
     */
    private static int lmIndex = licenseManager.register("IUPACNaming", "W9aT77Dk", 0);
    
    private static void checkLicense(String licenseEnvironment) {
        licenseManager.call(lmIndex);
    }

// Exceptions

    /** Exceptions of this type represent an error in the IUPAC name generation. */
    public static class Error extends MolExportException {
        Error(String message, Throwable cause) {
            // The cause text is appended to the message, so the message shows why naming failed.
            super(message + ": " + cause, cause);
        }
        
        Error(String message) { super(message); }
    }


    /** An exception of this type is thrown when the IUPAC name generation 
     * takes too long time (doesn't finish before the given timeout limit).
     */
    public static class TimeoutError extends Error {
        /**
         * The limit in seconds that was exceeded.
         */
        public final int timeout;
        
        TimeoutError(int timeout) {
            super("Timeout after " + timeout + "s while computing name");
            this.timeout = timeout;
        }
    }


    /**
     * Calculate the IUPAC name from a SMILES string. This function
     * is useful for command line usage.
     *
     * @param smiles A SMILES string.
     * @return The IUPAC name corresponding to the input SMILES string.
     */
    public static String generateNameFromSmiles(String smiles) throws Error {
        Molecule m = Util.moleculeFromSmiles(smiles);
        // Input that cannot be parsed is reported as a naming error rather than a null result.
        if(m == null) throw new Error("Invalid SMILES string");
        return generateName(m);
    }
    

    /**
     * Calculate the IUPAC name from multiple SMILES strings read from the standard input.
     *
     * <i>Usage: java IUPACNamer [options]</i>
     * <br> Options: -smiles prints each input SMILES string together with its name.
     *
     */
    public static void main(String[] args) {
        boolean interactive = false;
        boolean printSmiles = false;
        
        int arg = 0;
        // Only leading arguments starting with '-' are options. Unknown ones are reported and
        // skipped.
        while(arg < args.length && args[arg].charAt(0) == '-') {
            String argument = args[arg];
            if(argument.equals("-smiles")) {
                printSmiles = true;
                ++arg;
            } else {
                System.out.println("Unknown option: " + argument);
                ++arg;
            }
        }
        
        if(interactive) System.out.println("IUPAC Preferred Name calculator\n");
        BufferedReader r = new BufferedReader(new InputStreamReader(System.in));
        try {
            String line;
            while((line = r.readLine()) != null) {
                try {
                    Molecule m = Util.moleculeFromSmiles(line);
                    if(m == null) {
                        System.out.println("Invalid SMILES string");
                        continue;
                    }
                    long time = System.currentTimeMillis();
                    // A timeout of 0 runs without a limit. With -smiles, a failed molecule prints
                    // a placeholder instead of throwing.
                    String name = generateName(m, 0, !printSmiles);
                    if(printSmiles) {
                        System.out.println(line + " \"" + name + "\"");
                    } else {
                        System.out.println(name);
                    }
                    time = System.currentTimeMillis() - time;
                    if(interactive) {
                        System.out.println("Generation time: " + time + "ms");
                    }
                } catch(Throwable e) {
                    System.out.println("Could not generate name:");
                    e.printStackTrace(System.out);
                }
            }
        } catch(IOException e) {
            e.printStackTrace();
        }
    }
}
