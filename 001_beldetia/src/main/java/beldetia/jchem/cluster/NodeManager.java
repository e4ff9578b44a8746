/*
 * Runs a small bootstrap server that hands out the RMI stub of one entry-point object, and
 * provides the matching client call. The server thread accepts connections forever and gives each
 * socket to its own RemoteRefDispenser thread, which writes the serialized stub and then closes
 * the stream. A client opens a socket, reads that single object while allowing only stub-related
 * classes, and closes the socket. Configuration values come from command-line arguments first,
 * then node_manager.properties, then a default.
 */
package beldetia.jchem.cluster;

import beldetia.jchem.cluster.monitor.HeartBeatGenerator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RemoteObject;
import java.util.Properties;

public class NodeManager 
extends Thread
{
	
	public static final int DEFAULT_PORT = 1099;  //default port of RMI
	
	
	
	private RemoteObject entryPoint;
	
	private int port;
	
	/**
	 * Set only by run when the accept loop ends with any throwable, and read by start after the
	 * thread has been joined.
	 */
	private Throwable error;
	
	
	
	/**
	 * Constructs at the given port a manager for the given server.
	 * A port of -1 selects the default port.
	 */
	public NodeManager(int port, RemoteObject entryPoint) throws RemoteException
	{
		this.entryPoint = entryPoint;
		if (port == -1)
			this.port = DEFAULT_PORT;
		else
			this.port = port;
	}
	
	
	public void run() 
	{
		try {
			// A binding failure, such as the port already being in use, goes to the catch below
			// and stops the manager.
			ServerSocket serverSocket = new ServerSocket(port);
			while (true) {
				Socket s = serverSocket.accept();
				RemoteRefDispenser refDispenser = new RemoteRefDispenser(this, s);
				refDispenser.start();
			}
		}
		catch (Throwable tbl) {
			error = tbl;
		}
	}
	
	
	private static class RemoteRefDispenser extends Thread {
		
		private Socket s;
		
		private final NodeManager nodeManager;
		
		
		public RemoteRefDispenser(NodeManager nodeManager, Socket s) 
		{
			this.nodeManager = nodeManager;
			this.s = s;
		}
		
		
		/**
		 * See: RemoteObject.toStub(Remote)
		 */
		public void run() 
		{
			ObjectOutputStream oos = null;
			try {
				// Dispatchers lock the shared entry point, so the stub is written to one client at
				// a time.
				synchronized(nodeManager.entryPoint) {
					oos = new ObjectOutputStream(s.getOutputStream());
					oos.writeObject(RemoteObject.toStub(nodeManager.entryPoint));
				}
			}
			catch (Throwable tbl) {
				tbl.printStackTrace();
			}
			finally {
				try {
					if (oos != null) {
						oos.close();
					}
				}
				catch (Throwable tbl) {
					tbl.printStackTrace();
				}
			}
		}
	}
	

	
	public static void start(int port, RemoteObject entryPoint) throws Exception 
	{
		NodeManager nodeManager = new NodeManager(port, entryPoint);
		nodeManager.start();
		// The accept loop never returns normally, so join comes back only after run has stored an
		// error, which then ends the process with status 1.
		nodeManager.join();
		if (nodeManager.error != null) {
			Throwable error = nodeManager.error;
			System.err.println(error.getMessage());
			error.printStackTrace();
			System.exit(1);
		}
	}
	
	
	/**
	 * Client uses.
	 */
	public static Object getRemoteStub(String host, int port) throws Exception 
	{
		Socket s = new Socket(host, port);
		try {
			ObjectInputStream ois = new ObjectInputStream(s.getInputStream()) {
				protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
				{
					Class c = super.resolveClass(desc);
					// Any class that is not Remote, not an RMIClientSocketFactory and not Proxy
					// stops deserialization with an InvalidClassException.
					if (!isStubPartClass(c))
						throw new InvalidClassException(desc.getName(), "Unexpected class in remote stub stream");
					return c;
				}
			};
			return ois.readObject();
		}
		finally {
			s.close();
		}
	}
	
	
	private static boolean isStubPartClass(Class c)
	{
		return Remote.class.isAssignableFrom(c)
			|| RMIClientSocketFactory.class.isAssignableFrom(c)
			|| c == Proxy.class;
	}
	
	
	public static String getProperty(String[] args, String cmdLineOpt, String propKey, String dfltValue) throws Exception
	{
		// A command-line option wins over the properties file, and the file wins over the default.
		String propValue = getPropertyFromArgs(args, cmdLineOpt);
		if (propValue == null)
			propValue = getPropertyFromFile(propKey);
		if (propValue == null)
			propValue = dfltValue;
		return propValue;
	}
	
	/**
	 * Reads the property from the properties file only.
	 */
	public static String getProperty(String propKey, String dfltValue) throws Exception
	{
		String propValue = getPropertyFromFile(propKey);
		if (propValue == null)
			propValue = dfltValue;
		return propValue;
	}
	
	
	private static String getPropertyFromArgs(String[] args, String cmdLineOpt) 
	{
		for (int i = 0; i < args.length; i++) {
			String arg = args[i];
			if (arg.equals(cmdLineOpt)) {
				// Returns the argument after the matching option: args {"local_port", "2000"}
				// yields "2000".
				return args[i + 1];
			}
		}
		return null;
	}
	
	
	private static String getPropertyFromFile(String propKey) throws Exception 
	{
		String propValue = null;
		// The path is resolved against the working directory, and the file is reloaded on every
		// lookup. A missing file yields null.
		File f = new File("node_manager.properties");
		if (f.exists()) {
			Properties props = new Properties();
			InputStream istream = new FileInputStream(f);
			try {
				props.load(istream);
			}
			finally {
				istream.close();
			}		
			return props.getProperty(propKey);	
		}
		return propValue;
	}
	
	
	/**
	 * Run this on each of the node, to set them up.
	 */
	public static void main(String[] args) throws Exception
	{
		String port = getProperty(args, "local_port", "local.port", "-1");
		String masterHost = getProperty(args, "master_host", "master.host", "-1");
		String masterPort = getProperty(args, "master_port", "master.port", "-1");
		try {
			// The default "-1" for the local port becomes DEFAULT_PORT in the constructor. Parse
			// failures reach the catch and are only printed.
			HeartBeatGenerator heartBeatGenerator = new HeartBeatGenerator(masterHost, Integer.parseInt(masterPort), Integer.parseInt(port));
			start(Integer.parseInt(port), new JChemNodeImpl(heartBeatGenerator));
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
