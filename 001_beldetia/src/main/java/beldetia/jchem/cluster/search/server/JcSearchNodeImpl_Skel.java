/*
 * RMI skeleton for JcSearchNodeImpl under the stub/skeleton protocol. dispatch first works out
 * which operation the call names: either by a per-method hash or by an operation number together
 * with the interface hash. It then runs the only remote operation, createWorker, and writes the
 * returned worker into the result stream.
 */
package beldetia.jchem.cluster.search.server;

import beldetia.jchem.cluster.search.JcSearchNodeWorker;

import java.io.IOException;
import java.io.ObjectOutput;
import java.rmi.MarshalException;
import java.rmi.Remote;
import java.rmi.UnmarshalException;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.Skeleton;
import java.rmi.server.SkeletonMismatchException;

public final class JcSearchNodeImpl_Skel implements Skeleton {

    /**
     * The array index is the operation number, so index 0 must stay createWorker for callers that
     * use the numbered protocol.
     */
    private static final Operation[] operations =
            new Operation[] {new Operation(
                    "beldetia.jchem.cluster.search.JcSearchNodeWorker " +
                    "createWorker()")};

    /**
     * Callers that send a non-negative operation number must also send this exact hash, otherwise
     * the call is rejected as a skeleton mismatch.
     */
    private static final long interfaceHash = 1008659496401812788L;

    public Operation[] getOperations() {
        return operations.clone();
    }

    public void dispatch(Remote remote, RemoteCall call, int methodNumber,
                         long hash)
    throws Exception {
        // A negative number means the caller named the method by its own hash instead; only one
        // hash is accepted, and it maps to operation 0.
        if (methodNumber < 0) {
            if (hash != -125746704975154193L) {
                throw new UnmarshalException("invalid method hash");
            }
            methodNumber = 0;
        } else if (hash != interfaceHash) {
            throw new SkeletonMismatchException("interface hash mismatch");
        }

        JcSearchNodeImpl impl = (JcSearchNodeImpl) remote;

        switch (methodNumber) {
            case 0:
                // createWorker takes no arguments, so the input stream is released before the call
                // without reading anything.
                call.releaseInputStream();
                JcSearchNodeWorker jcsearchnodeworker = impl.createWorker();
                try {
                    // Passing true marks a normal return; the exported worker written here is sent
                    // to the caller as its remote reference.
                    ObjectOutput objectoutput =
                            call.getResultStream(true);
                    objectoutput.writeObject(jcsearchnodeworker);
                }
                catch (IOException ex) {
                    throw new MarshalException("error marshalling return",
                                               ex);
                }
                break;
            default:
                throw new UnmarshalException("invalid method number");
        }
    }

}
