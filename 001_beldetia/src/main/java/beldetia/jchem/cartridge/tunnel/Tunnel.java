package beldetia.jchem.cartridge.tunnel;

import beldetia.jchem.cartridge.Debug;
import beldetia.jchem.cartridge.jcservcli.JChemServerClient;
import beldetia.jchem.cartridge.jcservcli.JcsClientImplRepos;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;

/**
 * <p><code>Tunnel</code> sends serialized {@link java.io.Serializable} objects to a
 * resource server, which performs the appropriate function according to the
 * type of object describing the operation.
 */
public class Tunnel implements Debug {
    /**
     * Shared by all instances. It holds the last UserInfo passed to sendMessage so that
     * sendUserInfoIfAvailable can send it again.
     */
    private static UserInfo userInfo;
    static Class blockingClientClass;

    /**
     * Sends {@code message} to a resource server.
     * @param message the message to be sent
     * @return the response returned by the resource server
     * @throws Exception exception thrown by the resource server
     */
    public byte[] sendMessage(Object message) throws Exception {

        String operatorClass = "tunnel";
        if (message instanceof UserInfo) {
            // Recorded before serialization and sending, so it is kept even if the call then
            // fails.
            userInfo = (UserInfo) message;
        }
        ByteArrayOutputStream objOut = new ByteArrayOutputStream();
        ObjectOutputStream objOutStream = new ObjectOutputStream(objOut);
        objOutStream.writeObject(message);
        objOutStream.close();
        // The client class is looked up by name once and cached. If the class is missing,
        // NoClassDefFoundError is thrown.
        JChemServerClient client = JcsClientImplRepos.
        getClient(blockingClientClass==null?(blockingClientClass=classForName("beldetia.jchem.cartridge.jcservcli.BlockingClient")):blockingClientClass);
        // Every message uses the operator "tunnel"; the server picks the action from the type of
        // the deserialized object.
        return client.call(operatorClass, objOut.toByteArray(), null);
    }
    
    public static void sendUserInfoIfAvailable() throws Exception {
        System.err.println("Tunnel.userInfo="+userInfo);
        // Nothing is sent until some UserInfo has gone through sendMessage.
        if (userInfo!=null) {
            new Tunnel().sendMessage(userInfo);
        }
        
    }
    
    static Class classForName(String className) {
    	try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			// Rethrown as an Error so callers need not declare a checked exception.
			throw new NoClassDefFoundError(e.getMessage());
		}
    }

}
