package beldetia.jchem.cluster.util;

import org.neilja.net.interruptiblermi.InterruptibleRMISocketFactory;

/**
 * RMI helpers of the node prototype.
 */
public class RmiUtil {

    private static final InterruptibleRMISocketFactory INTERRUPTIBLE_FACTORY =
        new InterruptibleRMISocketFactory();

    private RmiUtil() {
    }

    /**
     * Client and server socket factory whose client sockets are closed when the thread using
     * them (made by InterruptibleRMIThreadFactory) is interrupted.
     */
    public static InterruptibleRMISocketFactory getInterruptibleRMISocketFactory() {
        return INTERRUPTIBLE_FACTORY;
    }
}
