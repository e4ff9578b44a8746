/*
 * Client-side helper for a remote search node: createJcSearchNodeWorker asks the held JcSearchNode
 * for a new remote worker, and remove takes a worker client out of the local workerList. The main
 * method is a manual load test. It builds two molecules from SMILES and then, for each processor
 * that getAvailableProcessors reports, creates a worker and gives it a query and a search type.
 * Each worker then runs 1000 isMatching calls on its own thread, counts hits under a shared lock,
 * and disposes the worker at the end.
 */
package beldetia.jchem.cluster.search.client;

import beldetia.jchem.cluster.JChemNodeFeatureClient;
import beldetia.jchem.cluster.search.JcSearchNode;
import beldetia.jchem.cluster.search.JcSearchNodeWorker;
import beldetia.struc.Molecule;
import beldetia.util.MolHandler;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.LinkedList;
import java.util.List;

/**
 * JcNode specific client side utility class. Helps to retrieve a worker
 * implementation which can then delegate its methods to remote (JC search node)
 * workers.
 */
public class JcSearchNodeClient extends JChemNodeFeatureClient
{
    private JcSearchNode jcSearchNode;

    /**
     * Removal goes by the element's equals; removing a client that is not in the list leaves the
     * list unchanged.
     */
    private List workerList = new LinkedList();

    public JcSearchNodeClient() throws IOException  {
    }

    /**
     * Simplest implementation: always returns -1.
     */
    public int getAvailableProcessors() throws IOException {
        // A negative count means no processor number is known, so a loop such as for (i = 0; i <
        // -1; i++) runs zero times.
        return -1;
    }

    /**
     * Creates a new worker on the remote search node.
     */
    public JcSearchNodeWorker createJcSearchNodeWorker()
    throws RemoteException
    {
        // On the server, createWorker registers a new worker in the node's list and returns it as
        // a remote reference; any failure there arrives here as a RemoteException.
        return jcSearchNode.createWorker();
    }

    void remove(JcSearchNodeWorkerClient jcSearchNodeWorkerClient) {
        workerList.remove(jcSearchNodeWorkerClient);
    }

    // testing facility
    public static void main(String[] args) throws Exception {
        Molecule m1 = new MolHandler("c1ccccc1").getMolecule();
        Molecule m2 = new MolHandler("Brc1ccccc1").getMolecule();

        // The query and the target are both picked by index modulo 2, so workers and iterations
        // alternate between the two molecules.
        final Molecule[] mols = {m1, m2};

        String host = args[0];
        int port = Integer.parseInt(args[1]);

        JcSearchNodeClient node = null;

        int cpuNr = node.getAvailableProcessors();

        // A one-element array gives the anonymous threads a final reference to a counter they can
        // all change; the array also serves as the lock.
        final int[] hitCount = {0};

        for (int i = 0; i < cpuNr; i++) {
            final JcSearchNodeWorker worker = node.createJcSearchNodeWorker();
            // For example, worker 7 gets mols[1] and search type 7 % 5 = 2, so search types cycle
            // through 0 to 4.
            worker.setQuery(mols[i % 2]);
            worker.setSearchType(i % 5);

            Thread localThread = new Thread() {
                public void run() {
                    try {
                        for (int j = 0; j < 1000; j++) {
                            // Each target is sent as a cxsmiles string, not as a Molecule, so only
                            // text crosses the wire per call.
                            boolean hit = worker.isMatching(mols[j % 2].toFormat("cxsmiles"));
                            synchronized (hitCount) {
                                if (hit) {
                                    hitCount[0]++;
                                }
                            }
                        }
                    } catch (Throwable tbl) {
                        tbl.printStackTrace();
                    } finally {
                        // Disposing in finally removes and unexports the worker on the server even
                        // when a matching call failed.
                        try {
                            worker.dispose();
                        } catch (Throwable tbl2) {
                            tbl2.printStackTrace();
                        } 
                    }
                }
            };

            // The threads are not joined, so main returns as soon as the last one has started.
            localThread.start();
        }
    }
}
