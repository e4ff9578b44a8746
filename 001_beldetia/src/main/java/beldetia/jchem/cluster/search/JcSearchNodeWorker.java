package beldetia.jchem.cluster.search;

import beldetia.struc.Molecule;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * A search worker on a node: compares one query with the structures sent to it.
 */
public interface JcSearchNodeWorker extends Remote {

    /** Releases the worker on the node. */
    void dispose() throws RemoteException;

    /** Whether the structure (in any molecule format) matches the query. */
    boolean isMatching(String structure) throws RemoteException;

    void setQuery(Molecule query) throws RemoteException;

    /** @param searchType one of the search types of beldetia.sss.SearchConstants */
    void setSearchType(int searchType) throws RemoteException;
}
