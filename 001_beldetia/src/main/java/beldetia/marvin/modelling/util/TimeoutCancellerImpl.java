/*
 * Cancellation flag that becomes set by an explicit set call, by an external BooleanBuffer, or
 * once a wall-clock deadline passes; isCancelled also calls an optional ping callback at most
 * about every 100 ms.
 */
package beldetia.marvin.modelling.util;

import beldetia.marvin.util.CallbackIface;

public class TimeoutCancellerImpl implements Canceller {
    private boolean cancelled = false;

    CallbackIface ping100ms=null;
    public void setPing100ms(CallbackIface cb) {ping100ms = cb;}
    
    private long stoptime = 0L;
    long lastInvoked = 0L;
    Throwable ttprev = null;
    long nextpingtime = -1L;


    public TimeoutCancellerImpl(long timeoutMillis) 
    {
        // A timeout of 0 leaves stoptime at 0, meaning no deadline.
        if (timeoutMillis!=0) {
            stoptime=System.currentTimeMillis() + timeoutMillis;
        }
    }

    BooleanBuffer otherCancelSource = null;
    public TimeoutCancellerImpl(long timeoutMillis, BooleanBuffer othercancelsource) {
        if (timeoutMillis!=0) {
            stoptime=System.currentTimeMillis() + timeoutMillis;
        }
        otherCancelSource = othercancelsource;
    }

    Throwable getFilledTT() {
        Throwable ret = null;
        return ret;
    }

    String tt2s(Throwable tt) {
        if (tt == null) return null;
        return null;
    }

    public boolean isCancelled() {
        // Cancellation latches: once set, every later call returns true without pinging.
        if ((otherCancelSource != null) && otherCancelSource.b) set();
        if (cancelled) return true;
        long time = System.currentTimeMillis();
        long dtime= time - lastInvoked;
        // The first call pings at once because nextpingtime starts at -1.
        if ((ping100ms != null) && ((nextpingtime<=0) || (time>nextpingtime))) {
            ping100ms.callback(null, this);
            nextpingtime = time + 100;
        }
        if (stoptime==0) return false;
        lastInvoked = time;
        // The deadline is checked only when isCancelled is called, so it is noticed at the next
        // poll.
        if (time > stoptime) {
            System.err.println("Timelimit exceeded. Try to increase timelimit with option [timelimit]");
            cancelled = true;
            return true;
        }
        return false;
    }
    public void set() {
        cancelled =true;
    }
    public void reset() {}
}
