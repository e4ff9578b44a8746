/*
 * Forwards each search call to a remote node worker, and on disposal also detaches the wrapper
 * from the JcSearchNodeClient that created it.
 */
package beldetia.jchem.cluster.search.client;

import beldetia.jchem.cluster.search.JcSearchNodeWorker;
import beldetia.struc.Molecule;

import java.rmi.RemoteException;

/**
 * Client side worker that delegates to a remote search node worker, and leaves its
 * JcSearchNodeClient when disposed of.
 */
public class JcSearchNodeWorkerClient implements JcSearchNodeWorker
{
    private final JcSearchNodeClient client;

    private final JcSearchNodeWorker remote;

    public JcSearchNodeWorkerClient(JcSearchNodeClient client, JcSearchNodeWorker remote) {
        this.client = client;
        this.remote = remote;
    }

    public void dispose() throws RemoteException {
        // The wrapper leaves the client before the remote worker is released, so it is detached
        // even when the remote dispose throws RemoteException.
        client.remove(this);
        remote.dispose();
    }

    public boolean isMatching(String structure) throws RemoteException {
        return remote.isMatching(structure);
    }

    public void setQuery(Molecule query) throws RemoteException {
        remote.setQuery(query);
    }

    public void setSearchType(int searchType) throws RemoteException {
        remote.setSearchType(searchType);
    }
}
