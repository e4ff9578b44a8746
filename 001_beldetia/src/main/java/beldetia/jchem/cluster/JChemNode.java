package beldetia.jchem.cluster;

import beldetia.jchem.cluster.search.JcSearchNode;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * A worker node as seen over RMI.
 */
public interface JChemNode extends Remote {

    /** The number of processors of the node. */
    int getAvailableProcessors() throws RemoteException;

    /** The structure search feature of the node. */
    JcSearchNode getJcSearchNode() throws RemoteException;
}
