/*
 * Server-side RMI dispatcher for a cluster node with two remote operations. It resolves the
 * operation number, either directly after checking the interface hash or from a per-method hash.
 * It then calls the matching method on the target object and writes the result to the call's
 * result stream, turning write failures into MarshalException.
 */
package beldetia.jchem.cluster;

public final class JChemNodeImpl_Skel
    implements java.rmi.server.Skeleton
{
    private static final java.rmi.server.Operation[] operations = {
	new java.rmi.server.Operation("int getAvailableProcessors()"),
	new java.rmi.server.Operation("beldetia.jchem.cluster.search.JcSearchNode getJcSearchNode()")
    };
    
    private static final long interfaceHash = 3750059389642409303L;
    
    public java.rmi.server.Operation[] getOperations() {
	return (java.rmi.server.Operation[]) operations.clone();
    }
    
    public void dispatch(java.rmi.Remote remote, java.rmi.server.RemoteCall call, int opnum, long hash)
	throws Exception
    {
	long _hash_ = 8453657700029335606L;
	
	// Each of the two known method hashes maps to its index in operations; any other hash is
	// rejected.
	if (opnum < 0) {
	    if (hash == _hash_) {
		opnum = 0;
	    } else if (hash == -3406544767391342794L) {
		opnum = 1;
	    } else {
		throw new java.rmi.UnmarshalException("invalid method hash");
	    }
	} else {
	    if (hash != interfaceHash)
		throw new java.rmi.server.SkeletonMismatchException("interface hash mismatch");
	    
	}
	
	JChemNodeImpl server = (JChemNodeImpl) remote;
	switch (opnum) {
	case 0: // getAvailableProcessors()int
	{
	    // Neither operation reads arguments, so the input stream is released before the server
	    // method is invoked.
	    call.releaseInputStream();
	    int $result = server.getAvailableProcessors();
	    try 
	    {
		java.io.ObjectOutput out = call.getResultStream(true);
		// The int result is written as a primitive, unlike operation 1, which serializes an
		// object.
		out.writeInt($result);
	    }
	    catch (java.io.IOException e) 
	    {
		throw new java.rmi.MarshalException("error marshalling return", e);
	    }
	    break;
	}
	
	case 1: // getJcSearchNode()beldetia.jchem.cluster.search.JcSearchNode
	{
	    call.releaseInputStream();
	    beldetia.jchem.cluster.search.JcSearchNode $result = server.getJcSearchNode();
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
