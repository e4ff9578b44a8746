/*
 * RMI skeleton that unpacks incoming calls for JcSearchNodeWorkerImpl. dispatch turns the call's
 * identity into an operation number from 0 to 3 and reads that operation's arguments from the
 * input stream. It releases the input and runs the method on the worker, then opens the result
 * stream and writes any return value. Read failures become UnmarshalException and write failures
 * become MarshalException. The argument and result encodings match the stub's older call path type
 * by type.
 */
package beldetia.jchem.cluster.search.server;

import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.rmi.MarshalException;
import java.rmi.Remote;
import java.rmi.UnmarshalException;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.Skeleton;
import java.rmi.server.SkeletonMismatchException;

public final class JcSearchNodeWorkerImpl_Skel implements Skeleton {

    /**
     * The array order gives the operation numbers 0 to 3, and it must match the stub's operations
     * table because the stub's older path sends these indices.
     */
    private static final Operation[] operations =
            new Operation[] {new Operation(
                    "void dispose()"),
                new Operation(
                    "boolean isMatching(java.lang.String)"),
                new Operation(
                    "void setQuery(beldetia.struc.Molecule)"),
                new Operation(
                    "void setSearchType(int)")};

    /**
     * Must be the same value as the stub's interfaceHash, otherwise each numbered call fails with
     * SkeletonMismatchException.
     */
    private static final long interfaceHash = -5737883255325533983L;

    public Operation[] getOperations() {
        return operations.clone();
    }

    public void dispatch(Remote remote, RemoteCall call, int methodNumber,
                         long hash)
    throws Exception {
        // These per-method hashes are the ones the stub passes to ref.invoke; for example, the
        // stub's isMatching sends 361228488996571501L, which maps to operation 1.
        if (methodNumber < 0) {
            if (hash == 1608810790517582623L) {
                methodNumber = 0;
            } else if (hash == 361228488996571501L) {
                methodNumber = 1;
            } else if (hash == 3968588457767549024L) {
                methodNumber = 2;
            } else if (hash == 5698369451247974188L) {
                methodNumber = 3;
            } else {
                throw new UnmarshalException("invalid method hash");
            }
        } else if (hash != interfaceHash) {
            throw new SkeletonMismatchException("interface hash mismatch");
        }

        JcSearchNodeWorkerImpl impl = (JcSearchNodeWorkerImpl) remote;

        switch (methodNumber) {
            case 0:
                // dispose has no arguments, so the input stream is released straight away.
                call.releaseInputStream();
                impl.dispose();
                try {
                    // No value is written for a void method; opening the result stream with true
                    // is enough to signal a normal return.
                    ObjectOutput objectoutput =
                            call.getResultStream(true);
                }
                catch (IOException ex) {
                    throw new MarshalException("error marshalling return",
                                               ex);
                }
                break;
            case 1:
                String structure;
                try {
                    ObjectInput objectinput =
                            call.getInputStream();
                    // A null sent by the caller arrives as null and is passed on to isMatching
                    // unchanged.
                    structure = (String) objectinput.readObject();
                }
                catch (IOException ex) {
                    throw new UnmarshalException("error unmarshalling " +
                            "arguments", ex);
                }
                catch (ClassNotFoundException ex) {
                    throw new UnmarshalException("error unmarshalling " +
                            "arguments", ex);
                }
                finally {
                    // The input is released whether or not reading worked, and always before the
                    // worker method runs.
                    call.releaseInputStream();
                }
                // Exceptions thrown by the worker are not caught here and leave dispatch as they
                // are.
                boolean b = impl.isMatching(structure);
                try {
                    ObjectOutput objectoutput =
                            call.getResultStream(true);
                    // Written as a primitive boolean, matching the readBoolean in the stub's older
                    // path.
                    objectoutput.writeBoolean(b);
                }
                catch (IOException ex) {
                    throw new MarshalException("error marshalling return",
                                               ex);
                }
                break;
            case 2:
                Molecule query;
                try {
                    ObjectInput objectinput =
                            call.getInputStream();
                    // Reading the Molecule needs its class on this side; if it is missing, the
                    // ClassNotFoundException becomes an UnmarshalException.
                    query = (Molecule) objectinput.readObject();
                }
                catch (IOException ex) {
                    throw new UnmarshalException("error unmarshalling " +
                            "arguments", ex);
                }
                catch (ClassNotFoundException ex) {
                    throw new UnmarshalException("error unmarshalling " +
                            "arguments", ex);
                }
                finally {
                    call.releaseInputStream();
                }
                impl.setQuery(query);
                try {
                    ObjectOutput objectoutput =
                            call.getResultStream(true);
                }
                catch (IOException ex) {
                    throw new MarshalException("error marshalling return",
                                               ex);
                }
                break;
            case 3:
                int searchType;
                try {
                    ObjectInput objectinput =
                            call.getInputStream();
                    // A primitive int is read, matching the stub's writeInt; no class is resolved,
                    // so there is no ClassNotFoundException branch.
                    searchType = objectinput.readInt();
                }
                catch (IOException ex) {
                    throw new UnmarshalException("error unmarshalling " +
                            "arguments", ex);
                }
                finally {
                    call.releaseInputStream();
                }
                impl.setSearchType(searchType);
                try {
                    ObjectOutput objectoutput =
                            call.getResultStream(true);
                }
                catch (IOException ex) {
                    throw new MarshalException("error marshalling return",
                                               ex);
                }
                break;
            default:
                // Reached when the interface hash matched but the operation number is outside 0 to
                // 3.
                throw new UnmarshalException("invalid method number");
        }
    }

}
