/*
 * Remote search worker that forwards isMatching, setQuery and setSearchType to a local worker
 * object chosen when it is built. The name of the local class is read from a NodeManager property
 * and defaults to TestLocalWorker. That class is created by reflection through its no-argument
 * constructor. dispose hands the worker back to its owning node, which drops it from the node's
 * list and unexports it.
 */
package beldetia.jchem.cluster.search.server;

import beldetia.jchem.cluster.NodeManager;
import beldetia.jchem.cluster.search.JcSearchNodeWorker;
import beldetia.struc.Molecule;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

public class JcSearchNodeWorkerImpl extends UnicastRemoteObject
                                    implements JcSearchNodeWorker
{
    public static final Class DEFAULT_LOCAL_WORKER_IMPL_CLASS =
            TestLocalWorker.class;

    /**
     * Shared by all workers; ids start at 1 and rise by one for each worker built, and
     * getWorkerName reads them.
     */
    private static int idCounter = 0;

    private int id;

    private JcSearchNodeImpl node;

    private LocalJcSearchWorker local;

    public JcSearchNodeWorkerImpl(JcSearchNodeImpl node)
    throws Exception
    {
        synchronized (getClass()) {
            this.id = ++idCounter;
        }

        this.node = node;
        // Errors from loading, creating or casting the local worker leave this constructor, and
        // the node's createWorker wraps them as a RemoteException.
        this.local = createLocalWorkerImpl();
    }

    public void dispose()
    throws RemoteException
    {
        node.remove(this);
    }

    public boolean isMatching(String structure)
    throws RemoteException
    {
        return local.isMatching(structure);
    }

    public void setQuery(Molecule query)
    throws RemoteException
    {
        local.setQuery(query);
    }

    public void setSearchType(int searchType)
    throws RemoteException
    {
        local.setSearchType(searchType);
    }

    private String getWorkerName() {
        return getClass().getName() + " - " + id;
    }

    private LocalJcSearchWorker createLocalWorkerImpl()
    throws Exception
    {
        Class clazz = getLocalWorkerImplClass();

        // The class needs an accessible no-argument constructor, and the cast throws
        // ClassCastException if it does not implement LocalJcSearchWorker.
        return (LocalJcSearchWorker) clazz.newInstance();
    }

    private Class getLocalWorkerImplClass()
    throws Exception
    {
        String propKey = "beldetia.jchem.cluster.search.local.worker.impl";
        String propValue =
                NodeManager.getProperty(propKey,
                                        DEFAULT_LOCAL_WORKER_IMPL_CLASS.getName());

        // A property value that names no loadable class throws ClassNotFoundException out through
        // the constructor.
        return Class.forName(propValue);
    }
}
