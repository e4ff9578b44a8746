package beldetia.jchem.cluster;

import beldetia.jchem.cluster.monitor.HeartBeatMonitor;
import beldetia.jchem.cluster.monitor.HeartBeatMonitorImpl;

import java.rmi.RemoteException;

/**
 * The master node: receives the heart beats of the worker nodes and keeps the list of live
 * nodes.
 */
public class JChemMasterNodeImpl {

    private final HeartBeatMonitorImpl heartBeatMonitor;

    /**
     * @param heartBeatInterval in milliseconds, -1 for the default
     */
    public JChemMasterNodeImpl(long heartBeatInterval) throws RemoteException {
        heartBeatMonitor = new HeartBeatMonitorImpl(this, heartBeatInterval);
        Thread watcher = new Thread(heartBeatMonitor, "HeartBeatMonitor - TimeoutWatcher");
        watcher.setDaemon(true);
        watcher.start();
    }

    public HeartBeatMonitor getHeartBeatMonitor() {
        return heartBeatMonitor;
    }

    /**
     * Starts the master: <code>JChemMasterNodeImpl [master_port P]</code>, or the key
     * master.port of node_manager.properties; -1 selects NodeManager.DEFAULT_PORT.
     */
    public static void main(String[] args) throws Exception {
        String port = NodeManager.getProperty(args, "master_port", "master.port", "-1");
        JChemMasterNodeImpl master = new JChemMasterNodeImpl(-1);
        NodeManager.start(Integer.parseInt(port), master.heartBeatMonitor);
    }
}
