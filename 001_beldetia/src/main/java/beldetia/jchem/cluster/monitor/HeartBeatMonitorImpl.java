/*
 * Master-side end of the heart beat protocol. Each remote beat identifies the sender by its RMI
 * client host and the port it passes, adds it to the live list or refreshes it there with a fresh
 * timestamp, and returns the interval the slave should wait. run is driven by its own thread: it
 * wakes every interval and reaps a live node that has been silent for more than two intervals.
 * Both lists are shared between RMI threads and that thread. They are touched only inside methods
 * synchronized on this object, or in helpers called from such methods.
 */
package beldetia.jchem.cluster.monitor;

import beldetia.jchem.cluster.JChemMasterNodeImpl;
import beldetia.jchem.cluster.JChemNodeClient;
import beldetia.jchem.cluster.NodeManager;
import beldetia.jchem.cluster.util.RmiUtil;
import beldetia.jchem.cluster.util.Trace;

import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/** HeartBeatMonitor implementation. Stores the alive nodes in a list. Watches
 * for the timed out nodes in a TimeoutWatcher thread. */
public class HeartBeatMonitorImpl extends java.rmi.server.UnicastRemoteObject
    implements HeartBeatMonitor, Runnable
{

    /** Default heart beat interval (in milliseconds) */
    public static long DEFAULT_HEARTBEAT_INTERVAL = 5000;
    /**
     * Milliseconds; sent to every slave as its beat spacing and used for the expiry check.
     */
    private long heartBeatInterval;

    private JChemMasterNodeImpl masterNode;
    /**
     * Nodes heard from recently; entries in deadNodeList are searched on each beat and moved back
     * here when their sender beats again.
     */
    private List liveNodeList = new LinkedList();
    private List deadNodeList = new LinkedList();

    public HeartBeatMonitorImpl(JChemMasterNodeImpl masterNode, long heartBeatInterval) throws java.rmi.RemoteException {

        // Exported on an anonymous port (0), using the interruptible socket factory for both
        // client and server sockets.
        super(0, RmiUtil.getInterruptibleRMISocketFactory(), RmiUtil.getInterruptibleRMISocketFactory());
        this.masterNode = masterNode;
        setHeartBeatInterval(heartBeatInterval);
    }

    /**
     * Sets the heartBeatInterval.
     * @param heartBeatInterval The heartBeatInterval to set
     */
    public void setHeartBeatInterval(long heartBeatInterval) {
        // A value of -1 selects the 5000 ms default; zero or any other negative value is rejected.
        if (heartBeatInterval == -1) {
            this.heartBeatInterval = DEFAULT_HEARTBEAT_INTERVAL;
        }
        else if (heartBeatInterval <= 0) {
            throw new IllegalArgumentException("heartBeatInterval must be greater than zero");
        }
        else {
            this.heartBeatInterval = heartBeatInterval;
        }
    }

    public synchronized void run() {
        try {
            try {
                while (true) {
                    // The lock is released during the wait, so beats can be recorded in the
                    // meantime.
                    this.wait(heartBeatInterval);
                    checkExpired(heartBeatInterval);
                }
            }
            catch(RemoteException rme) {
                Trace.err(rme);
            }
        }
        catch(Throwable tbl) {}
    }

    public synchronized JChemNodeClient[] getJChemNodeClients() {
        // The array is a snapshot of the live list, so callers can iterate it without holding the
        // lock.
        JChemNodeClient[] nodeClients = new JChemNodeClient[liveNodeList.size()];
        liveNodeList.toArray(nodeClients);
        return nodeClients;
    }

    private synchronized void checkExpired(long heartBeatInterval) throws RemoteException {
        long now = System.currentTimeMillis();
        Iterator iterator = liveNodeList.iterator();
        while (iterator.hasNext()) {
            JChemNodeClient nodeClient = (JChemNodeClient) iterator.next();
            // A node has expired when it has been silent for more than twice the interval, e.g.
            // over 10000 ms with the 5000 ms default.
            if (now - nodeClient.getTimeStamp() > heartBeatInterval * 2) {
                nodeClient.reapNode();
                // At most one node is reaped per pass; any others are found on later passes.
                break;
            }
        }
    }

    // ------------------------------------------------------------------------
    // HeartBeatMonitor RMI interface implementation
    // ------------------------------------------------------------------------
    /** Registers the heart beat sender in the live node list of the master node.
     * @param slavePort the port of the node which sends the heart beat.
     * @return the heart beat interval in milliseconds
     */
    public long beat(int slavePort) throws RemoteException {
        String slaveHost = null;
        try {
            // The RMI runtime supplies the caller's host; the slave supplies only the port.
            slaveHost = getClientHost();
        }
        catch(java.rmi.server.ServerNotActiveException snae) {
            Trace.err(snae);
            throw new RemoteException("Problem with identifying slave host", snae);
        }
        if (masterNode != null) {
            beat(slaveHost, slavePort);
            return heartBeatInterval;
        }
        else {
            // skeleton testing
            Trace.info("Heart beat from: " + slaveHost + ":" + slavePort);
            // With no master node nothing is recorded, and a fixed 5000 ms is returned.
            return 5000L;
        }
    }

    /**
     * Handles three cases: a live node gets its timestamp refreshed, a dead one is moved back to
     * the live list with a fresh timestamp, and an unknown host and port pair is added as a new
     * client.
     */
    private synchronized void beat(String host, int port) throws RemoteException {
        JChemNodeClient nodeClient = getClientNode(liveNodeList, host, port);
        if (nodeClient == null) {
            nodeClient = getClientNode(deadNodeList, host, port);
            if (nodeClient == null) {
                nodeClient = new JChemNodeClient(host, port);
                liveNodeList.add(nodeClient);
            }
            else {
                deadNodeList.remove(nodeClient);
                nodeClient.updateTimeStamp();
                liveNodeList.add(nodeClient);
            }
        }
        else {
            nodeClient.updateTimeStamp();
        }
    }

    /**
     * Linear search by host string and port that returns the first match, or null if there is
     * none.
     */
    private JChemNodeClient getClientNode(List list, String host, int port) {
        Iterator iterator = list.iterator();
        while (iterator.hasNext()) {
            JChemNodeClient current = (JChemNodeClient) iterator.next();
            if (current.getHostname().equals(host) && current.getPort() == port) {
                return current;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------------
    // Test program
    // ------------------------------------------------------------------------
    public static void main(String args[]) throws Exception {
        try {
            // Test run with no master node, so beats are only logged; -1 selects the default
            // interval.
            NodeManager.start(1099, new HeartBeatMonitorImpl(null, -1));
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
}
