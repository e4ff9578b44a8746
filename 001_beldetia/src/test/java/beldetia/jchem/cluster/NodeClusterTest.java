/*
 * Starts a master node and a worker node inside the test JVM on loopback, each served by a
 * NodeManager daemon thread on a free port. It checks that the worker shows up in the master's
 * heart-beat monitor with its port and processor count, and that it answers a substructure query
 * through its remote stub. The node's local worker class comes from a node_manager.properties file
 * that is written first and deleted in finally. The test refuses to start if that file already
 * exists. Because registration happens asynchronously, a bounded polling loop runs before the
 * assertions.
 */
package beldetia.jchem.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.jchem.cluster.monitor.HeartBeatGenerator;
import beldetia.jchem.cluster.monitor.HeartBeatMonitorImpl;
import beldetia.jchem.cluster.search.JcSearchNodeWorker;
import beldetia.jchem.cluster.search.server.MolSearchLocalWorker;
import beldetia.util.MolHandler;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

/**
 * J10/J11: a master and a worker node on loopback; the node registers by heart beats and runs
 * a substructure search sent to it.
 */
class NodeClusterTest {

    @Test
    void nodeRegistersAndSearchRoundTrips() throws Exception {
        String host = InetAddress.getLoopbackAddress().getHostAddress();
        // Makes RMI stubs carry the loopback address rather than whatever host name the machine
        // reports.
        System.setProperty("java.rmi.server.hostname", host);
        // the node reads its local worker class from node_manager.properties in the working directory
        File props = new File("node_manager.properties");
        // Keeps the test from overwriting, and then deleting, a file that was already there.
        assertFalse(props.exists(), "a node_manager.properties is in the way");
        try (Writer w = new FileWriter(props)) {
            w.write("beldetia.jchem.cluster.search.local.worker.impl=" + MolSearchLocalWorker.class.getName() + "\n");
        }
        try {
            int masterPort = freePort();
            JChemMasterNodeImpl master = new JChemMasterNodeImpl(500);
            HeartBeatMonitorImpl monitor = (HeartBeatMonitorImpl) master.getHeartBeatMonitor();
            // Daemon threads cannot keep the JVM alive after the test, and nothing else stops
            // them.
            startDaemon(new NodeManager(masterPort, monitor));

            int nodePort = freePort();
            // The generator sends beats to the master's port and announces nodePort, which the
            // registered client must report back.
            JChemNodeImpl node = new JChemNodeImpl(new HeartBeatGenerator(host, masterPort, nodePort));
            startDaemon(new NodeManager(nodePort, node));

            // Polls every 100 ms for at most 10 s; if no beat arrives, the length assertion below
            // fails instead of the test hanging.
            long end = System.currentTimeMillis() + 10000;
            while (monitor.getJChemNodeClients().length == 0 && System.currentTimeMillis() < end)
                Thread.sleep(100);
            JChemNodeClient[] nodes = monitor.getJChemNodeClients();
            assertEquals(1, nodes.length);
            assertEquals(nodePort, nodes[0].getPort());
            // Master and node share this JVM, so the node must report this runtime's processor
            // count.
            assertEquals(Runtime.getRuntime().availableProcessors(), nodes[0].getAvailableProcessors());

            JChemNode stub = (JChemNode) NodeManager.getRemoteStub(host, nodePort);
            JcSearchNodeWorker worker = stub.getJcSearchNode().createWorker();
            worker.setQuery(new MolHandler("c1ccccc1").getMolecule());
            worker.setSearchType(2); // substructure
            // Bromobenzene contains the benzene ring of the query; acetic acid has no ring.
            assertTrue(worker.isMatching("Brc1ccccc1"));
            assertFalse(worker.isMatching("CC(=O)O"));
            worker.dispose();
        }
        finally {
            props.delete();
        }
    }

    /**
     * Binding port 0 lets the operating system pick a free port. The socket is closed again so
     * that NodeManager can bind that number.
     */
    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private static void startDaemon(Thread t) {
        t.setDaemon(true);
        t.start();
    }
}
