/*
 * Server-side RMI dispatcher for a master node with a single remote operation: it checks the
 * call's hash, invokes getHeartBeatMonitor on the target object and serializes the result back to
 * the caller.
 */
package beldetia.jchem.cluster;

public final class JChemMasterNodeImpl_Skel
    implements java.rmi.server.Skeleton
{
    private static final java.rmi.server.Operation[] operations = {
	new java.rmi.server.Operation("beldetia.jchem.cluster.monitor.HeartBeatMonitor getHeartBeatMonitor()")
    };
    
    private static final long interfaceHash = 9177800184697233733L;
    
    public java.rmi.server.Operation[] getOperations() {
	return (java.rmi.server.Operation[]) operations.clone();
    }
    
    public void dispatch(java.rmi.Remote remote, java.rmi.server.RemoteCall call, int opnum, long hash)
	throws Exception
    {
	long _hash_ = 6059615314127052424L;
	
	// A negative operation number means the call names its method by hash. The one accepted hash
	// selects operation 0; otherwise the interface hash must match.
	if (opnum < 0) {
	    if (hash != _hash_) {
		throw new java.rmi.UnmarshalException("invalid method hash");
	    }
            opnum = 0;
	} else {
	    if (hash != interfaceHash)
		throw new java.rmi.server.SkeletonMismatchException("interface hash mismatch");
	    
	}
	
	JChemMasterNodeImpl server = (JChemMasterNodeImpl) remote;
	switch (opnum) {
	case 0: // getHeartBeatMonitor()beldetia.jchem.cluster.monitor.HeartBeatMonitor
	{
	    // The operation takes no arguments, so the input stream is released before the server
	    // method is invoked.
	    call.releaseInputStream();
	    beldetia.jchem.cluster.monitor.HeartBeatMonitor $result = server.getHeartBeatMonitor();
	    try 
	    {
		java.io.ObjectOutput out = call.getResultStream(true);
		out.writeObject($result);
	    }
	    catch (java.io.IOException e) 
	    {
		throw new java.rmi.MarshalException("error marshalling return", e);
	    }
	    break;
	}
	
	    default:
	    throw new java.rmi.UnmarshalException("invalid method number");
	}
    }
}
