/*
 * Server-side dispatcher that lets RMI callers invoke beat(int) on a HeartBeatMonitorImpl. It
 * works out which operation is meant, reads the int argument from the call, runs beat, and writes
 * the long result back.
 */
package beldetia.jchem.cluster.monitor;

public final class HeartBeatMonitorImpl_Skel
    implements java.rmi.server.Skeleton
{
    /**
     * There is only one operation, so index 0 is beat.
     */
    private static final java.rmi.server.Operation[] operations = {
	    new java.rmi.server.Operation("long beat(int)")
    };
    
    /**
     * Compared with the hash the caller sends when it names the operation by index.
     */
    private static final long interfaceHash = 5820765644910576364L;

    public java.rmi.server.Operation[] getOperations() {
	    // Returns a copy so that callers cannot alter the shared array.
	    return (java.rmi.server.Operation[]) operations.clone();
    }

    public void dispatch(java.rmi.Remote obj, java.rmi.server.RemoteCall call, int op, long hash)
	    throws java.lang.Exception
    {
	    // A negative op means the caller names the method by its own hash instead; the one
	    // recognised hash maps to operation 0 and any other hash is rejected.
	    if (op < 0) {
	        if (hash == -4931409089050349440L) {
		        op = 0;
	        } else {
		        throw new java.rmi.UnmarshalException("invalid method hash");
	        }
	    } else {
	        if (hash != interfaceHash)
		        throw new java.rmi.server.SkeletonMismatchException("interface hash mismatch");
	    }

	    HeartBeatMonitorImpl server = (HeartBeatMonitorImpl) obj;

	    switch (op)	{
	    case 0:
	        {
		        int $param_int_1;
		        try {
		            java.io.ObjectInput in = call.getInputStream();
		            $param_int_1 = in.readInt();
		        } catch (java.io.IOException e) {
		            throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
		        } finally {
		            // The input stream is released before beat runs, whether or not reading the
		            // argument succeeded.
		            call.releaseInputStream();
		        }
		        long $result = server.beat($param_int_1);
		        try {
		            // Passing true marks the result as a normal return rather than an exception.
		            java.io.ObjectOutput out = call.getResultStream(true);
		            out.writeLong($result);
		        } catch (java.io.IOException e) {
		            throw new java.rmi.MarshalException("error marshalling return", e);
		        }
	        }
	        break;
	    default:
	        throw new java.rmi.UnmarshalException("invalid method number");
	    }
    }
}
