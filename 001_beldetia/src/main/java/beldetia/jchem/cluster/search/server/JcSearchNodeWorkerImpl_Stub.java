/*
 * Client-side RMI proxy for a remote JcSearchNodeWorker. The static initializer checks whether
 * RemoteRef offers the four-argument invoke. If it does, each method passes the reflected
 * interface Method, its arguments and its per-method hash. If not, it opens a call by operation
 * index and interface hash, and writes arguments and reads results by hand, in the encodings the
 * skeleton expects. Runtime and remote exceptions are rethrown unchanged, and any other checked
 * exception is wrapped in UnexpectedException.
 */
package beldetia.jchem.cluster.search.server;

import beldetia.jchem.cluster.search.JcSearchNodeWorker;
import beldetia.struc.Molecule;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.Operation;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

public final class JcSearchNodeWorkerImpl_Stub
extends RemoteStub
implements JcSearchNodeWorker, Remote {

    /**
     * Indices into this table are the operation numbers sent on the older path and must match the
     * skeleton's numbering.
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

    private static final long interfaceHash = -5737883255325533983L;

    /**
     * A fixed serialization version keeps serialized stubs readable wherever this class is on the
     * classpath.
     */
    private static final long serialVersionUID = 2L;

    /**
     * Set once in the static initializer and then only read.
     */
    private static boolean useNewInvoke;
    private static java.lang.reflect.Method $method_dispose_0;
    private static java.lang.reflect.Method $method_isMatching_1;
    private static java.lang.reflect.Method $method_setQuery_2;
    private static java.lang.reflect.Method $method_setSearchType_3;

    static {
        // If invoke or any of the four interface methods cannot be found, the catch sets the flag
        // back to false, so the reflected path is used only when all four Method objects exist.
        try {
            java.rmi.server.RemoteRef.class.getMethod("invoke", new Class[] {
                java.rmi.Remote.class,
                java.lang.reflect.Method.class,
                java.lang.Object[].class,
                long.class
            });
            useNewInvoke = true;
            $method_dispose_0 = JcSearchNodeWorker.class.getMethod("dispose", new Class[] {});
            $method_isMatching_1 = JcSearchNodeWorker.class.getMethod("isMatching", new Class[] {
                java.lang.String.class
            });
            $method_setQuery_2 = JcSearchNodeWorker.class.getMethod("setQuery", new Class[] {
                beldetia.struc.Molecule.class
            });
            $method_setSearchType_3 = JcSearchNodeWorker.class.getMethod("setSearchType", new Class[] {
                int.class
            });
        } catch (java.lang.NoSuchMethodException e) {
            useNewInvoke = false;
        }
    }

    /**
     * The no-argument form is for deserialization, which restores the remote reference.
     */
    public JcSearchNodeWorkerImpl_Stub() {
        super();
    }

    public JcSearchNodeWorkerImpl_Stub(RemoteRef ref) {
        super(ref);
    }

    public void dispose()
    throws RemoteException {
        try {
            if (useNewInvoke) {
                // Must equal the hash the skeleton maps to operation 0.
                ref.invoke(this, $method_dispose_0, null, 1608810790517582623L);
            } else {
                java.rmi.server.RemoteCall call = ref.newCall(this, operations, 0, interfaceHash);
                ref.invoke(call);
                // dispose returns nothing, so the call is closed without reading any result.
                ref.done(call);
            }
        } catch (java.lang.RuntimeException e) {
            // RemoteException is caught before the general Exception so it passes through
            // unwrapped.
            throw e;
        } catch (java.rmi.RemoteException e) {
            throw e;
        } catch (java.lang.Exception e) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", e);
        }
    }

    public boolean isMatching(String structure)
    throws RemoteException {
        try {
            if (useNewInvoke) {
                Object $result = ref.invoke(this, $method_isMatching_1, new java.lang.Object[] {structure}, 361228488996571501L);
                // The reflected invoke returns the result boxed as a Boolean, which is unboxed
                // here.
                return ((java.lang.Boolean) $result).booleanValue();
            } else {
                java.rmi.server.RemoteCall call = ref.newCall(this, operations, 1, interfaceHash);
                try {
                    java.io.ObjectOutput objectoutput = call.getOutputStream();
                    // The String is written as an object, so a null argument is sent as null.
                    objectoutput.writeObject(structure);
                }
                catch (java.io.IOException ex) {
                    throw new java.rmi.MarshalException("error marshalling arguments", ex);
                }
                ref.invoke(call);
                try {
                    java.io.ObjectInput objectinput = call.getInputStream();
                    // Matches the skeleton's writeBoolean.
                    boolean $result = objectinput.readBoolean();
                    return $result;
                }
                catch (java.io.IOException ex) {
                    throw new java.rmi.UnmarshalException("error unmarshalling return", ex);
                }
                finally {
                     // The call is closed even when reading the result fails.
                     ref.done(call);
                }
            }
        } catch (java.lang.RuntimeException e) {
            throw e;
        } catch (java.rmi.RemoteException e) {
            throw e;
        } catch (java.lang.Exception e) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", e);
        }
    }

    public void setQuery(Molecule query)
    throws RemoteException {
        try {
            if (useNewInvoke) {
                ref.invoke(this, $method_setQuery_2, new java.lang.Object[] {query}, 3968588457767549024L);
            } else {
                java.rmi.server.RemoteCall call = ref.newCall(this, operations, 2, interfaceHash);
                try {
                    java.io.ObjectOutput objectoutput = call.getOutputStream();
                    objectoutput.writeObject(query);
                }
                catch (java.io.IOException ex) {
                    throw new java.rmi.MarshalException("error marshalling arguments", ex);
                }
                ref.invoke(call);
                ref.done(call);
            }
        } catch (java.lang.RuntimeException e) {
            throw e;
        } catch (java.rmi.RemoteException e) {
            throw e;
        } catch (java.lang.Exception e) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", e);
        }
    }

    public void setSearchType(int searchType)
    throws RemoteException {
        try {
            if (useNewInvoke) {
                // The int is boxed so it fits in the Object array; the Method's int parameter type
                // governs how it is sent.
                ref.invoke(this, $method_setSearchType_3, new java.lang.Object[] {new java.lang.Integer(searchType)}, 5698369451247974188L);
            } else {
                java.rmi.server.RemoteCall call = ref.newCall(this, operations, 3, interfaceHash);
                try {
                    java.io.ObjectOutput objectoutput = call.getOutputStream();
                    // Written as a primitive int, matching the skeleton's readInt.
                    objectoutput.writeInt(searchType);
                }
                catch (java.io.IOException ex) {
                    throw new java.rmi.MarshalException("error marshalling arguments", ex);
                }
                ref.invoke(call);
                ref.done(call);
            }
        } catch (java.lang.RuntimeException e) {
            throw e;
        } catch (java.rmi.RemoteException e) {
            throw e;
        } catch (java.lang.Exception e) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", e);
        }
    }

}
