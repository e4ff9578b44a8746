package beldetia.marvin.modelling;

import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.util.Canceller;

/**
 * Run-wide settings of the 3D cleaning: verbosity and the debug log.
 */
public class CleanArgs {
    /** Verbosity: 0 silent, higher values print more. */
    public static int verboseLevel = 0;
    /** Cancels the running clean when set and signalled; may be null. */
    public static Canceller cleanCanceller = null;
    private static int indent = 0;
    private static debugPrintout debug = null;

    /** Prints a verbose message to standard error, indented by the verbose depth. */
    public static void verbose(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < indent; i++) {
            sb.append("  ");
        }
        System.err.println(sb.append(s));
    }

    /** True if verbose messages are printed. */
    public static boolean doVerbose() {
        return verboseLevel > 0;
    }

    /** Prints a message and indents the following ones. */
    public static void verboseInc(String s) {
        verbose(s);
        indent++;
    }

    /** Undoes one {@link #verboseInc(String)} and prints a message (if not empty). */
    public static void verboseDec(String s) {
        if (indent > 0) {
            indent--;
        }
        if (s.length() > 0) {
            verbose(s);
        }
    }

    /** The debug log, or null if debugging is off. */
    public static debugPrintout getDebug() {
        return debug;
    }

    public static void setDebug(debugPrintout d) {
        debug = d;
    }
}
