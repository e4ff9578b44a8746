/*
 * Writes timestamped log lines to standard error through static methods. Each level method builds
 * a prefix of time, padded level name and current thread name, then hands the joined line to
 * println, which writes it while holding the System.err lock.
 */
package beldetia.jchem.cluster.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Trace {

    public static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    public static final int ERROR = 0;
    public static final int WARNING = 1;
    public static final int INFO = 2;
    public static final int DEBUG = 3;

    private Trace() {
    }
    
    /**
     * Builds a prefix of the form time, level and [thread name], each followed by ": ". The level
     * name is padded to seven characters so messages line up. A kind outside the four constants
     * leaves type null, which is appended as the text null.
     */
    private static String getContext(final int kind) {
        final StringBuffer sb = new StringBuffer("");
        String type = null;
        switch (kind) {
            case Trace.DEBUG:   type = "DEBUG  "; break;
            case Trace.ERROR:   type = "ERROR  "; break;
            case Trace.INFO:    type = "INFO   "; break;
            case Trace.WARNING: type = "WARNING"; break;
        }
        sb.append(sdf.format(new Date())).append(": ");
        sb.append(type).append(": ");
        sb.append("[").append(Thread.currentThread().getName()).append("]: ");
        return sb.toString();
    }
    
    public static void err(final String msg){
        println(getContext(Trace.ERROR) + msg);
    }

    /**
     * Renders the full stack trace into a string so it is written as a single ERROR entry under
     * one prefix.
     */
    public static void err(final Throwable error){
        final StringWriter swriter = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(swriter);
        error.printStackTrace(printWriter);
        err(swriter.toString());
    }
    
    public static void warn(final String msg){
        println(getContext(Trace.WARNING) + msg);
    }
    
    public static void info(final String msg){
        println(getContext(Trace.INFO) + msg);
    }
    
    public static void debug(final String msg){
        println(getContext(Trace.DEBUG) + msg);
    }
    
    public static void println(final String msg){
        synchronized (System.err) {
            System.err.println(msg);
        }
    }
}
