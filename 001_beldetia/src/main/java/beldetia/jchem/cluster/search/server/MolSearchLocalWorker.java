/*
 * Checks structures against a query in the node's own JVM using a single MolSearch per worker:
 * setQuery and setSearchType configure it, and isMatching parses each structure string into its
 * target and tests it.
 */
package beldetia.jchem.cluster.search.server;

import beldetia.formats.MolFormatException;
import beldetia.sss.search.MolSearch;
import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;
import beldetia.util.MolHandler;

import java.rmi.RemoteException;

/**
 * Local worker that runs a MolSearch of the query on each structure. Selected by
 * beldetia.jchem.cluster.search.local.worker.impl in node_manager.properties.
 */
public class MolSearchLocalWorker implements LocalJcSearchWorker
{
    private final MolSearch search = new MolSearch();

    /**
     * Every method locks this worker, so one call's target change never interleaves with another
     * call's match; parse and search errors become RemoteException with the original cause.
     */
    public synchronized boolean isMatching(String structure) throws RemoteException {
        try {
            search.setTarget(new MolHandler(structure).getMolecule());
            return search.isMatching();
        }
        catch (MolFormatException e) {
            throw new RemoteException("Cannot read structure", e);
        }
        catch (SearchException e) {
            throw new RemoteException("Search failed", e);
        }
    }

    public synchronized void setQuery(Molecule query) {
        search.setQuery(query);
    }

    public synchronized void setSearchType(int searchType) {
        search.setSearchType(searchType);
    }
}
