package beldetia.jchem.cluster.search;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Structure search feature of a node: hands out search workers.
 */
public interface JcSearchNode extends Remote {

    /** Creates a new worker on the node; the caller disposes of it. */
    JcSearchNodeWorker createWorker() throws RemoteException;
}
