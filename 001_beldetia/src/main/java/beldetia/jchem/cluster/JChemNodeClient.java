/*
 * Client-side handle for one cluster node, identified by host and port. The constructor stamps the
 * current time and at once fetches a remote stub through NodeManager.getRemoteStub. Remote calls
 * go through that stub, and reapNode drops it so that createStub can run again.
 */
package beldetia.jchem.cluster;

import beldetia.jchem.cluster.search.JcSearchNode;

import java.rmi.RemoteException;

/**
 * Each instance of this class corresponds strictly to a node.
 */
public class JChemNodeClient implements JChemNode {

	private String hostname;
	
	private int port;
	
	private long timeStamp;
	
	private JChemNode stub;
	
	
	
	public JChemNodeClient(String hostname, int port) throws RemoteException 
	{
		this.hostname = hostname;
		this.port = port;
		updateTimeStamp();
		createStub();
	}
	
	
	public void updateTimeStamp() 
	{
		timeStamp = System.currentTimeMillis();
	}
	
	
	/**
	 * Consistent with equals, since both use only hostname and port: host "nodeA" on port 1099
	 * hashes the string "nodeA1099".
	 */
	public int hashCode() 
	{
		return new StringBuffer().append(hostname).append(port).toString().hashCode();
	}
	
	
	public boolean equals(Object obj) 
	{
		if (!(obj instanceof JChemNodeClient))
			return false;
		JChemNodeClient other = (JChemNodeClient) obj;
		return other.hostname.equals(hostname) && other.port == port;
	}
	
	
	public String getHostname() 
	{
		return hostname;
	}
	
	
	public int getPort() 
	{
		return port;
	}
	
	
	public long getTimeStamp() 
	{
		return timeStamp;
	}
	
	
	/**
	 * If can't make connection with the host, then the stub won't
	 * be created, and a RemoteException will be thrown
	 */
	public void createStub() throws RemoteException
	{
		// A second stub is refused; reapNode must clear the old one first.
		if (stub != null)
			throw new IllegalStateException("Stub alread exists");
		try {
			stub = (JChemNode) NodeManager.getRemoteStub(hostname, port);
		}
		catch (RemoteException e) {
			throw e;
		}
		catch (Exception c) {
			// Non-remote failures, such as a class rejected while the stub is read, are wrapped in
			// an unchecked exception.
			throw new RuntimeException(c);
		}
	}
	
	
	public int getAvailableProcessors() throws RemoteException 
	{
		checkStub(true);
		return stub.getAvailableProcessors();
	}
	
	
	public JcSearchNode getJcSearchNode() throws RemoteException 
	{
		throw new RuntimeException("Unimplemented");
	}
	
	
	public void reapNode() throws RemoteException 
	{
		stub = null;
	}
	
	
	private void checkStub(boolean mustHaveStub) 
	{
		// Returns when stub presence matches the expectation; otherwise the message names the
		// wrong state.
		if ((stub != null) == mustHaveStub)
			return;
		if (mustHaveStub)
			throw new IllegalStateException("Stub does not exists");
		else
			throw new IllegalStateException("Stub already exists");
	}
	
}
