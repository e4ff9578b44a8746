package beldetia.jchem.cluster.monitor;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The master's receiver of node heart beats.
 */
public interface HeartBeatMonitor extends Remote {

    /**
     * Registers a heart beat of the calling node.
     * @param slavePort the port where the node hands out its stub
     * @return the heart beat interval in milliseconds
     */
    long beat(int slavePort) throws RemoteException;
}
