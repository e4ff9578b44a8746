package beldetia.marvin.modelling.debug;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Array;
import java.util.Locale;

/**
 * Indented debug log of the modelling package. Lines are written to a print writer (standard error
 * by default) with two spaces of indentation per level; the table calls (Tstart, Trow, Tprint...,
 * Tstop) write tab-separated rows.
 */
public class debugPrintout {
    private final PrintWriter out;
    private int level = 0;
    private int checkLevel = 0;
    private boolean willPrint = true;
    private boolean lineStart = true;
    private boolean rowStart = true;
    private int groups = 0;

    /** Log to standard error. */
    public debugPrintout() {
        this(new PrintWriter(new OutputStreamWriter(System.err), true));
    }

    /** Log to the given writer. */
    public debugPrintout(PrintWriter out) {
        this.out = out;
    }

    /** Formats a number with 4 decimals. */
    public static String formatNumber(double d) {
        return String.format(Locale.US, "%.4f", d);
    }

    public boolean getWillPrint() {
        return willPrint;
    }

    public void setWillPrint(boolean b) {
        willPrint = b;
    }

    /** Sets the check level tested by {@link #doCheck(int)}. */
    public void setLevel(int l) {
        checkLevel = l;
    }

    /** True if checks of the given level are to be run. */
    public boolean doCheck(int l) {
        return willPrint && checkLevel >= l;
    }

    public PrintWriter getPrintWriter() {
        return out;
    }

    public void incLevel() {
        level++;
    }

    /** Prints a heading and indents the following lines. */
    public void incLevel(String s) {
        println(s);
        level++;
    }

    public void decLevel() {
        if (level > 0) {
            level--;
        }
    }

    /** Prints a closing remark and undoes one {@link #incLevel()}. */
    public void decLevel(String s) {
        decLevel();
        println(s);
    }

    /** Opens a group; returns its id for {@link #endGroup(int)}. */
    public int beginGroup() {
        incLevel();
        return ++groups;
    }

    public void endGroup(int g) {
        decLevel();
    }

    public void print(String s) {
        if (!willPrint) {
            return;
        }
        if (lineStart) {
            for (int i = 0; i < level; i++) {
                out.print("  ");
            }
        }
        out.print(s);
        lineStart = s.endsWith("\n");
        out.flush();
    }

    public void println(String s) {
        print(s + "\n");
    }

    public void println() {
        print("\n");
    }

    /** Bold line. */
    public void printB(String s) {
        println("** " + s);
    }

    /** Bold centred line. */
    public void printBC(String s) {
        println("** " + s + " **");
    }

    public void printHR() {
        println("----------------------------------------");
    }

    public void reportError(String s) {
        println("ERROR: " + s);
    }

    /** Prints an array of any element type on one line. */
    public void printVector(Object v) {
        if (v == null) {
            println("null");
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < Array.getLength(v); i++) {
            Object e = Array.get(v, i);
            sb.append(i > 0 ? " " : "").append(e instanceof Double ? formatNumber((Double) e) : String.valueOf(e));
        }
        println(sb.toString());
    }

    /** Prints a two-dimensional array row by row. */
    public void printMatrix(Object m) {
        if (m == null) {
            println("null");
            return;
        }
        for (int i = 0; i < Array.getLength(m); i++) {
            printVector(Array.get(m, i));
        }
    }

    /** Starts a table. */
    public void Tstart() {
        rowStart = true;
    }

    /** Ends the current table row. */
    public void Trow() {
        if (!rowStart) {
            println();
        }
        rowStart = true;
    }

    /** Ends a table. */
    public void Tstop() {
        Trow();
    }

    /** Prints a table cell. */
    public void Tprint(String s) {
        print((rowStart ? "" : "\t") + s);
        rowStart = false;
    }

    /** Prints a table cell spanning <code>cols</code> columns. */
    public void Tprint(int cols, String s) {
        Tprint(s);
        for (int i = 1; i < cols; i++) {
            Tprint("");
        }
    }

    /** Prints a centred table cell. */
    public void TprintC(String s) {
        Tprint(s);
    }

    /** Prints a bold centred table cell. */
    public void TprintBC(String s) {
        Tprint("*" + s + "*");
    }

    /** Prints a bold centred table cell spanning <code>cols</code> columns. */
    public void TprintBC(int cols, String s) {
        TprintBC(s);
        for (int i = 1; i < cols; i++) {
            Tprint("");
        }
    }
}
