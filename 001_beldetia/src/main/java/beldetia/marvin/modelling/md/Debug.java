package beldetia.marvin.modelling.md;

import java.io.PrintStream;

/**
 * Debug switches of the molecular dynamics engine. Bits of {@link #debuglevel}: 4 energies and
 * forces, 8 fatal conditions; messages go to {@link #debugstream}.
 */
public class Debug {
    public static int debuglevel = 0;
    public static PrintStream debugstream = System.err;
}
