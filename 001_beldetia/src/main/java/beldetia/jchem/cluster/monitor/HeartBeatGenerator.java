/*
 * Keeps a slave node reporting to the master over RMI, and reconnects when the master goes quiet.
 * The generator thread runs a loop: connect retries until it gets a stub or a non-network error is
 * thrown, beat starts a Beater and watches it, and the node's workers are shut down before the
 * loop connects again. The Beater makes each beat on a separate interruptible RMI thread and waits
 * on its own monitor for the result. That same monitor guards beatCount and beatInterval, which
 * the generator reads to tell whether beats are still getting through.
 */
package beldetia.jchem.cluster.monitor;

import beldetia.jchem.cluster.JChemNodeImpl;
import beldetia.jchem.cluster.NodeManager;
import beldetia.jchem.cluster.util.Trace;

import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.rmi.RemoteException;

import org.neilja.net.interruptiblermi.InterruptibleRMIThreadFactory;

public class HeartBeatGenerator extends Thread {

   /**
    * Node whose workers are shut down each time contact with the master is lost, so setNode must
    * be called before beat first returns.
    */
   private JChemNodeImpl node;
    /**
     * Milliseconds to sleep between failed connection attempts.
     */
    private long connectRetryInterval = 1000;
    private String masterHost;
    private int masterPort;
    /**
     * Milliseconds between beats; it starts at 5000, is replaced by each reply from the master,
     * and twice its value is the generator's timeout.
     */
    long beatInterval = 5000L;
    int slavePort;
    /**
     * Count of successful beats, incremented by the RMI caller thread under the Beater's lock;
     * beat compares it across waits to detect a stall.
     */
    long beatCount;

    // ------------------------------------------------------------------------
    // Constructors
    // ------------------------------------------------------------------------
    public HeartBeatGenerator(String masterHost, int masterPort, int slavePort) {
        super();
        this.masterHost = masterHost;
        this.masterPort = masterPort;
        this.slavePort = slavePort;
    }
    // ------------------------------------------------------------------------
    // Methods
    // ------------------------------------------------------------------------
    public void setNode(JChemNodeImpl node) {
        this.node = node;
    }

    /** Connects to the master node and sends heart beats. */
    public void run() {
        setName("HeartBeatGenerator - TimeoutWatcher");
        try {
            while (true) {
                HeartBeatMonitor hm = connect();
                beat(hm);
                // Reached only after beat returns, which means the beater was judged hung or
                // failed; the loop then connects afresh.
                node.shutdownWorkers();
            }
        }
        catch(Throwable tbl) {
            // Any throwable ends the generator for good after logging, including a non-network
            // connect failure or the RuntimeException from handleBeaterHung.
            Trace.err(tbl);
        }
    }

    /** Connects to the master node. */
    public HeartBeatMonitor connect() throws Exception {
        // Counts consecutive failures and only controls how often they are logged.
        int failCount = 0;
        String masterDescriptor = masterHost + ":" + masterPort;
        Throwable error = null;
        while (true) {
            try  {
                if (failCount == 0) {
                    Trace.info("Trying to connect to " + masterDescriptor + "...");
                }
                HeartBeatMonitor hm = (HeartBeatMonitor) NodeManager.getRemoteStub(masterHost, masterPort);
                Trace.info("Connected to master at " + masterDescriptor);
                return hm;
            }
            catch(ConnectException cne) {
                error = cne;
            }
            catch(NoRouteToHostException nrthe) {
                error = nrthe;
            }
            catch(Exception e) {
                // Failures other than these two network errors are not retried; they propagate to
                // run and stop the generator.
                throw e;
            }
            // Logs the 1st, 101st, 201st and later failures in steps of 100, which with the 1000
            // ms retry interval is about once every 100 seconds.
            if (failCount % 100 == 0) {
                Trace.err("Cannot connect to master at " + masterDescriptor + ": \"" + error.getMessage()  + "\"");
                Trace.err("Retrying to connect each " + connectRetryInterval / 1000 + " second(s)...");
            }
            failCount++;
            Thread.sleep(connectRetryInterval);
        }
    }

    /** Sends heart beats to the master node. */
    public void beat(HeartBeatMonitor hm) throws RemoteException, InterruptedException {
        // A fresh Beater is created for each connection; it holds the stub and reports back
        // through this generator's fields.
        Beater beater = new Beater(this, hm);
        beater.start();
        long prevBeatCount = 0;
        while (true) {
            // The beater's monitor also guards beatCount, so this read is ordered with the
            // increment made under the same lock.
            synchronized(beater) {
                long checkInterval = beatInterval * 2;
                Trace.debug("About to wait " + checkInterval / 1000 + " second(s)");
                // Wakes early when the RMI caller thread notifies after a beat or a failure,
                // otherwise after two intervals, e.g. 10000 ms for the default 5000 ms.
                beater.wait(checkInterval);
                Trace.debug("beatCount=" + beatCount + ", prevBeatCount=" + prevBeatCount);
                // A changed count means at least one beat got through since the last check, so
                // watching continues.
                if (beatCount != prevBeatCount) {
                    prevBeatCount = beatCount;
                    continue;
                }
                // beater did not send beat message
                handleBeaterHung(beater);
                break;
            }
        }
    }

    /**
     * Decides whether a stalled beater warrants a reconnect. A java.net ConnectException, any
     * RemoteException, or no recorded error at all counts as recoverable: the beater is stopped
     * and beat can return. Any other error is rethrown wrapped, which ends run.
     */
    private void handleBeaterHung(Beater beater) {
        boolean recoverable = false;
        Throwable error = beater.getError();
        if (error != null) {
            if (error instanceof ConnectException) {
                recoverable = true;
            }
            else if (error instanceof RemoteException) {
                recoverable = true;
            }
        }
        else {
            // some hung problem
            recoverable = true;
        }
        if (recoverable) {
            Trace.err("Possible problem with the master node.");
            beater.stopWork();
        }
        else {
            throw new RuntimeException(error);
        }
    }

    // ------------------------------------------------------------------------
    // Beater
    // ------------------------------------------------------------------------
    static class Beater extends Thread {

        HeartBeatMonitor hm;
        /**
         * Caller thread for the beat in progress, or null between beats; stopWork interrupts it
         * when it is set.
         */
        private Thread iRmiClientThread;
        /**
         * Failure of the current call, written under this object's lock and rethrown by
         * doInterruptibleRMICall.
         */
        Throwable error;
        /**
         * Cleared by stopWork and checked after each call, so the loop ends once the current beat
         * finishes.
         */
        private volatile boolean goOn;

        final HeartBeatGenerator generator;

        public Beater(HeartBeatGenerator generator, HeartBeatMonitor hm) {
            this.generator = generator;
            goOn = true;
            this.hm = hm;
        }

        /**
         * Holds its own monitor for the whole run and releases it only inside wait, so the RMI
         * caller thread can enter its synchronized blocks only while this thread is waiting.
         */
        public synchronized void run() {
            String threadName = "HeartBeatGenerator - Beater";
            this.setName("HeartBeatGenerator - Beater");
            try {
                while (true) {
                    long start = System.currentTimeMillis();
                    doInterruptibleRMICall(threadName);
                    long end = System.currentTimeMillis();
                    Trace.debug("\"Safe\" heart beat took " + (end - start) + " millisecond(s)");
                    if (!goOn) {
                        break;
                    }
                    Trace.debug("About to wait " + generator.beatInterval / 1000 + " second(s)");
                    // Pauses for the interval last returned by the master; an interrupt from
                    // stopWork cuts the pause short with an InterruptedException.
                    wait(generator.beatInterval);
                }
            }
            catch(Throwable tbl) {
                // A failed call, or an interrupt from stopWork, ends up here and stops the beater
                // with its error recorded.
                error = tbl;
                synchronized(generator) {
                    // inform the generator thread about the failure
                    generator.notify();        
                }
            }
            Trace.debug("Beater finishing...");
        }

        /**
         * Runs one beat on a separate interruptible RMI thread and blocks until that thread
         * notifies, so stopWork can abort a stuck call by interrupting it.
         */
        private void doInterruptibleRMICall(final String parentThreadName) throws Throwable {
            final Object synch = this;
            Runnable iRmiClientRunnable = new Runnable() {
                public void run() {
                    try {
                        // wait until the beater thread has released its lock in wait()
                        synchronized(synch) {
                        }
                        setName(parentThreadName + " - InterruptibleRMICaller");
                        // Blocking remote call that returns the interval the master wants between
                        // beats.
                        long interval = hm.beat(generator.slavePort);
                        synchronized(synch) {
                            // Updated under the beater's lock so the generator sees the count and
                            // the interval change together.
                            generator.beatCount++;
                            generator.beatInterval = interval;
                        }
                    }
                    catch(Throwable tbl) {
                        // interrupted() also clears the flag; an interrupt from stopWork is only
                        // logged and is not recorded as an error.
                        if (Thread.interrupted()) {
                            Trace.info("iRmiClientThread has been interrupted: " + tbl.getMessage());
                        }
                        else {
                            synchronized(synch) {
                                error = tbl;
                            }
                        }
                    }
                    finally {
                        // Runs after success and after failure alike, so the wait below and the
                        // generator's wait on the same object both wake.
                        synchronized(synch) {
                            // notify beater's parent thread
                            synch.notifyAll();        
                        }
                    }
                }
            };
            iRmiClientThread = InterruptibleRMIThreadFactory.getInstance().newThread(iRmiClientRunnable);
            iRmiClientThread.start();
            // Releases this monitor so the caller thread can proceed, and is woken by its
            // notifyAll or by an interrupt from stopWork.
            wait();
            // Cleared so that a later stopWork does not interrupt a caller that has already
            // finished.
            iRmiClientThread = null;
            if (error != null) {
                throw error;
            }
        }

        public synchronized Throwable getError() {
            return error;
        }

        public synchronized void stopWork() {
            goOn = false;
            if (iRmiClientThread != null) {
                iRmiClientThread.interrupt();
            }
            // Interrupting the beater itself breaks it out of whichever wait it is in.
            this.interrupt();
        }
    }

    // ------------------------------------------------------------------------
    // Test program
    // ------------------------------------------------------------------------
    public static void main(String args[]) throws Exception {
	    String masterHost = "localhost";
	    if (args.length > 0) {
	        masterHost = args[0];
	    }
	    // Standalone run against a master on RMI port 1099, also reporting 1099 as the slave port.
	    HeartBeatGenerator nh = new HeartBeatGenerator(masterHost, 1099, 1099);
	    nh.start();
	    nh.join();
    }
}
