package beldetia.jchem.cluster.search.server;

import beldetia.struc.Molecule;

import java.rmi.RemoteException;

/**
 * The search done in the node's own JVM on behalf of a remote JcSearchNodeWorker. The class is
 * named by the property beldetia.jchem.cluster.search.local.worker.impl.
 */
public interface LocalJcSearchWorker {

    boolean isMatching(String structure) throws RemoteException;

    void setQuery(Molecule query) throws RemoteException;

    void setSearchType(int searchType) throws RemoteException;
}
