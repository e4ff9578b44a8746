/*
 * Tracks a counter between a minimum and a maximum for a long task and holds a note text and a
 * cancel flag. It passes log messages to registered Logger objects, or to standard error when none
 * is registered. calcExpTime extrapolates the remaining time from the time since construction and
 * the share already counted. getExpTimeString calls it and turns the result into text, so the
 * estimate is only as current as the last setProgress call.
 */
package beldetia.jchem.file;

import java.util.ArrayList;
import java.util.Iterator;

public class ProgressWriter {
    private ArrayList loggerList = new ArrayList();
    public static final int ERROR = 0;
    public static final int WARNING = 1;
    public static final int INFO = 2;


    public void addLogger(Logger logger) {
        loggerList.add(logger);
    }

    /**
     * With no loggers, the message and any stack trace go to System.err; otherwise every
     * registered logger gets the severity, message and throwable unchanged.
     */
    public void log(int severity, String message, Throwable t) {
        if (loggerList.size() == 0) {
            System.err.println(message);
            if (t != null) {
                t.printStackTrace();
            }
        } else {
            Iterator iter = loggerList.iterator();
            while (iter.hasNext()) {
                Logger logger = (Logger) iter.next();
                logger.addMessage(severity, message, t);
            }
        }
    }

    /**
     * Remaining-time estimate in milliseconds; 0 means no estimate and makes getExpTimeString
     * return a single space.
     */
    private long tExp = 0L;
    private long v;
    private long remSeconds;
    private long remMinutes;
    private long remHours;
    private long remDays;

    private static final long SECOND = 1000L;
    private static final long MINUTE = SECOND * 60L;
    private static final long HOUR = MINUTE * 60L;
    private static final long DAY = HOUR * 24L;
    /**
     * Total whole days, hours, minutes and seconds in tExp, each counted separately, while the rem
     * fields hold what is left after the next larger unit.
     */
    long days;
    long hours;
    long minutes;
    long seconds;
    /**
     * Start time taken at construction; the estimate assumes the rate since then stays steady.
     */
    private long T0;
    private String tExpText = " ";

    protected long min;
    protected long max;
    protected String note;
    private boolean canceled = false;

    public ProgressWriter(String note, long min, long max) {
        this.min = min;
        this.max = max;
        this.v = min;
        this.note = note;
        T0 = System.currentTimeMillis();
    }


    public long getProgress() {
      return v;
    }

    /**
     * At or beyond either bound the estimate is reset to 0, and reaching the maximum also calls
     * close, which does nothing here but can be overridden.
     */
    public void setProgress(long nv) {
        v=nv;
        if (v <= min || v >= max) {
            tExp = 0L;
            if (v >= max) {
                close();
            }
        }
    }

    public void close() {
    }

    public long getMinimum() {
        return min;
    }

    public void setMinimum(long m) {
        min = m;
    }

    public long getMaximum() {
        return max;
    }

    public void setMaximum(long m) {
        max = m;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getNote() {
        return this.note;
    }

    public long getRemainingSeconds() {
        return remSeconds;
    }

    public long getRemainingMinutes() {
        return remMinutes;
    }

    public long getRemainingHours() {
        return remHours;
    }

    public long getRemainingDays() {
        return remDays;
    }

    /**
     * Picks units by size: under 2 minutes, total seconds; under 2 hours, total minutes and
     * leftover seconds; under 2 days, total hours and leftover minutes; otherwise days and
     * leftover hours. For tExp of 150000 ms this gives "Remaining time: 2 minutes 30 seconds".
     */
    public String getExpTimeString() {
        calcExpTime();
        if (tExp == 0) {
            tExpText = " ";
        } else {
            if (tExp < MINUTE * 2) {
                tExpText = seconds + " seconds";
            } else if (tExp < HOUR * 2) {
                tExpText = minutes + " minutes "+getRemainingSeconds() + " seconds";
            } else if (tExp < DAY * 2) {
                tExpText = hours + " hours " +getRemainingMinutes() + " minutes";
            } else {
                tExpText = getRemainingDays() + " days " + getRemainingHours() +" hours";
            }
            tExpText = "Remaining time: " + tExpText;
        }
        return tExpText;
    }


    /**
     * Scales the elapsed time by the ratio of remaining to counted steps. For min 0, max 101,
     * progress 25 and 10000 ms elapsed, countAhead is 75, counted is 25 and tExp is 30000 ms, or
     * 30 seconds. With nothing counted yet, every value is set to 0.
     */
    public void calcExpTime() {
        long now = System.currentTimeMillis();
        long tElapsed = (now - T0);
        long countAhead = max - v - 1;
        long counted =  v - min;

        if (counted > 0) {
            tExp = (long) (tElapsed * ( (double) countAhead / counted));
            days = tExp / DAY;
            hours = tExp / HOUR;
            minutes = tExp / MINUTE;
            seconds = tExp / SECOND;

            remSeconds = seconds - minutes * 60;
            remMinutes = minutes - hours * 60;
            remHours = hours - days * 24;
            remDays = days;
        } else {
            tExp = 0;
            remSeconds = 0;
            remMinutes = 0;
            remHours = 0;
            remDays = 0;
        }
    }

    /**
     * The flag is only stored here, so a long-running loop has to poll it to stop.
     */
    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean value) {
        this.canceled = value;
    }



    /**
     * Receives every message passed to log once at least one logger is registered.
     */
    public interface Logger {
        void addMessage(int severity, String message, Throwable t);
    }

}
