package beldetia.jchem.cluster;

import beldetia.jchem.cluster.monitor.HeartBeatGenerator;
import beldetia.jchem.cluster.search.JcSearchNode;
import beldetia.jchem.cluster.search.server.JcSearchNodeImpl;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

/**
 * The worker node's entry point. Exports itself, and starts the heart beats to the master.
 */
public class JChemNodeImpl extends UnicastRemoteObject implements JChemNode {

    private final JcSearchNodeImpl jcSearchNode;

    public JChemNodeImpl(HeartBeatGenerator generator) throws RemoteException {
        super();
        jcSearchNode = new JcSearchNodeImpl();
        generator.setNode(this);
        generator.start();
    }

    public int getAvailableProcessors() {
        return Runtime.getRuntime().availableProcessors();
    }

    public JcSearchNode getJcSearchNode() {
        return jcSearchNode;
    }

    /**
     * Disposes of every search worker, as when the master is lost.
     */
    public void shutdownWorkers() throws RemoteException {
        jcSearchNode.shutdownWorkers();
    }
}
