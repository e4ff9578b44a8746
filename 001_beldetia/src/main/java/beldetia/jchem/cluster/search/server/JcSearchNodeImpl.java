/*
 * Server-side search node, exported over RMI, that creates and tracks workers. createWorker builds
 * a JcSearchNodeWorkerImpl linked back to this node and adds it to workers. A worker's dispose
 * calls remove, which drops it from the list and unexports it. shutdownWorkers calls dispose on
 * each listed worker. All three methods synchronize on the node, so changes to the list do not
 * interleave.
 */
package beldetia.jchem.cluster.search.server;

import beldetia.jchem.cluster.search.JcSearchNode;
import beldetia.jchem.cluster.search.JcSearchNodeWorker;
import beldetia.jchem.cluster.util.Trace;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class JcSearchNodeImpl extends UnicastRemoteObject
                              implements JcSearchNode
{
    /**
     * Changed only inside this node's synchronized methods; other code that reads it must lock the
     * node.
     */
    public final List workers = new LinkedList();

    public JcSearchNodeImpl() throws RemoteException {
    }

    public synchronized JcSearchNodeWorker createWorker()
    throws RemoteException
    {
        try {
            // Any Throwable from building the worker, including a local worker class that cannot
            // be loaded, is wrapped as a RemoteException with the original as its cause.
            JcSearchNodeWorkerImpl worker = new JcSearchNodeWorkerImpl(this);

            workers.add(worker);

            return worker;
        } catch (Throwable tbl) {
            throw new RemoteException("Error while creating worker", tbl);
        }
    }

    synchronized void remove(JcSearchNodeWorkerImpl worker)
    throws RemoteException
    {
        try {
            workers.remove(worker);
            // With force set to true the worker is unexported even if calls to it are still
            // pending or running.
            UnicastRemoteObject.unexportObject(worker, true);
        } catch (Throwable tbl) {
            throw new RemoteException("Error while creating worker", tbl);
        }
    }

    public synchronized void shutdownWorkers()
    throws RemoteException
    {
        Trace.info("Shutting down workers...");
        int count = 0;
        for (Iterator iterator = workers.iterator(); iterator.hasNext();) {
            JcSearchNodeWorkerImpl workerImpl =
                    (JcSearchNodeWorkerImpl) iterator.next();
            workerImpl.dispose();
            count++;
        }
        Trace.info(count + " worker(s) shut down.");
    }
}
