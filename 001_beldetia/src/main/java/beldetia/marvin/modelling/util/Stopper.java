/*
 * Accumulating stopwatch: start resumes timing only when stopped, stop adds the running interval
 * to T_d, and laptime returns the total including any running interval, so 300 ms, a stop, then
 * 200 more ms after start gives 500.
 */
package beldetia.marvin.modelling.util;

public class Stopper {
    long T_0 = 0;
    long T_d = 0;
    boolean stopped = true;
    boolean startInvoked=false;

    public void start() {
        startInvoked=true;
        if (stopped) {
            T_0 = System.currentTimeMillis();
            stopped = false;
        }
    }

    public Stopper() {
        start();
    }

    public Stopper(boolean start) {
        if (start) start();
    }

    public boolean isStartInvoked() {
        return startInvoked;
    }

    public long laptime() {
        if (stopped) return T_d;
        return T_d + System.currentTimeMillis() - T_0;
    }

    public long stop() {
        if (!stopped) {
            stopped = true;
            T_d += System.currentTimeMillis() - T_0;
        }
        return T_d;
    }
}
