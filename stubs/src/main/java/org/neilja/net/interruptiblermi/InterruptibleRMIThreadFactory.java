package org.neilja.net.interruptiblermi;

import java.io.IOException;
import java.net.Socket;

/**
 * Stand-in for the outside library's <code>InterruptibleRMIThreadFactory</code> (interruptible
 * RMI calls). Makes threads whose <code>interrupt()</code> also closes the socket the thread is
 * blocked on, so that a pending RMI call made over an {@link InterruptibleRMISocketFactory}
 * socket fails at once. Plain Java RMI underneath.
 */
public class InterruptibleRMIThreadFactory {

    private static final InterruptibleRMIThreadFactory INSTANCE = new InterruptibleRMIThreadFactory();

    private InterruptibleRMIThreadFactory() {
    }

    public static InterruptibleRMIThreadFactory getInstance() {
        return INSTANCE;
    }

    /**
     * Makes an unstarted thread running r, whose interruption breaks its blocked socket.
     */
    public Thread newThread(Runnable r) {
        return new InterruptibleThread(r);
    }

    /**
     * Tells the current thread, if it is one of ours, which socket it is about to block on
     * (null when done). Fails when the thread has been interrupted already.
     */
    static void using(Socket socket) throws IOException {
        Thread t = Thread.currentThread();
        if (t instanceof InterruptibleThread)
            ((InterruptibleThread) t).setSocket(socket);
    }

    private static class InterruptibleThread extends Thread {

        private Socket socket;

        InterruptibleThread(Runnable r) {
            super(r);
        }

        synchronized void setSocket(Socket s) throws IOException {
            if (s != null && isInterrupted())
                throw new java.io.InterruptedIOException("RMI call interrupted");
            socket = s;
        }

        public void interrupt() {
            super.interrupt();
            Socket s;
            synchronized (this) {
                s = socket;
            }
            if (s != null) {
                try {
                    s.close();
                }
                catch (IOException e) {
                    // already closed
                }
            }
        }
    }
}
