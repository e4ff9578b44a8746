package beldetia.jchem.cartridge.jcservcli;

import java.util.HashMap;
import java.util.Map;

/**
 *  Repository of HTTP client instances as the basis of a cache.
 */
public class JcsClientImplRepos {

    /**
     * Map of HTTP client instances.
     */
    public static Map clientImplList = new HashMap();

    /**
     * Set blocking client class at first usage.
     */
    static Class blockingClientClass;

    /**
     * Gets an HTTP client instance.
     * 
     * @param clazz The class of HTPP client.
     * @return The HTTP client.
     */
    public static JChemServerClient getClient(Class clazz)
            throws Exception
    {
        // One client instance is cached per class key and reused on later calls.
        Object o = clientImplList.get(clazz);
        if (o == null) {
            // Only the BlockingClient class is accepted. It is resolved by name on the first cache
            // miss and remembered.
            if (!clazz.equals(blockingClientClass == null ?
                            (blockingClientClass = loadClass("beldetia.jchem.cartridge.jcservcli.BlockingClient")) :
                            blockingClientClass)) {
                throw new IllegalArgumentException("Unsupported client implementation: " + clazz.getName());
            }
            o = new BlockingClient();
            clientImplList.put(clazz, o);
        }

        return (JChemServerClient)o;
    }

    /**
     * Loads a class with the specified class name.
     * 
     * @param className The class name. It includes the package name.
     * @return The class.
     * @throws NoClassDefFoundError
     */
    static Class loadClass(String className) {
        Class c = null;
        try {
            c = Class.forName(className);
        } catch (ClassNotFoundException e) {
            // A missing class surfaces as an Error, so callers that catch only Exception will not
            // intercept it.
            throw new NoClassDefFoundError(e.getMessage());
        }
        return c;
    }
}
