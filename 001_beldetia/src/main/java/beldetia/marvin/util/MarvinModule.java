package beldetia.marvin.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Base of the modules that are loaded by name when first needed, and the loader of every such
 * module (whether or not it extends this class). Module names are resolved as follows:
 * <ul>
 * <li>a full class name ("beldetia.x.Y") is used as it is;</li>
 * <li>"pkg.Name" (such as "common.swing.Print") names
 *     {@code beldetia.marvin.<pkg>.modules.<Name>};</li>
 * <li>a bare name ("Clean3D") names {@code beldetia.marvin.modules.<Name>}.</li>
 * </ul>
 * While loading, the parent (if not null) is called back with ("hourglass", "begin") and
 * ("hourglass", "end"), and load errors other than a missing class are reported to it with
 * ("error", exception) for a SecurityException or an IncompatibleClassChangeError, and with
 * ("error", {exception, message}) otherwise.
 */
public abstract class MarvinModule {

    private static final String ROOT = "beldetia.";
    private static final String MARVIN = "beldetia.marvin.";

    /**
     * The module's general entry point.
     *
     * @param arg the argument, whose meaning depends on the module
     * @return the result, whose meaning depends on the module
     */
    public abstract Object modfunc(Object arg);

    /**
     * Returns a named value of the module; null if the module has no such value.
     */
    public Object getSomething(Object key) {
        return null;
    }

    /**
     * Returns the class name a module name stands for.
     */
    static String className(String name) {
        if (name.startsWith(ROOT)) {
            return name;
        }
        int i = name.lastIndexOf('.');
        if (i < 0) {
            return MARVIN + "modules." + name;
        }
        return MARVIN + name.substring(0, i) + ".modules." + name.substring(i + 1);
    }

    /**
     * Loads a module by its module name and creates it with its no-argument constructor.
     *
     * @param name the module name
     * @param parent called back while loading (hourglass and errors), may be null
     * @return the module, or null if it cannot be loaded
     */
    public static Object load(String name, CallbackIface parent) {
        return create(className(name), null, null, parent);
    }

    /**
     * Loads a module by its module name and creates it with the constructor of the given
     * parameter types.
     *
     * @param name the module name
     * @param types the constructor's parameter types, null for the no-argument constructor
     * @param args the constructor's arguments, null for none
     * @param parent called back while loading (hourglass and errors), may be null
     * @return the module, or null if it cannot be loaded
     */
    public static Object load(String name, Class[] types, Object[] args, CallbackIface parent) {
        return create(className(name), types, args, parent);
    }

    /**
     * Loads a module by its full class name and creates it with its no-argument constructor.
     *
     * @return the module, or null if it cannot be loaded
     */
    public static Object loadClass(String className, CallbackIface parent) {
        return create(className, null, null, parent);
    }

    private static Object create(String className, Class[] types, Object[] args,
                                 CallbackIface parent) {
        if (parent != null) {
            parent.callback("hourglass", "begin");
        }
        try {
            Class c = Class.forName(className);
            Constructor k = c.getDeclaredConstructor(types == null ? new Class[0] : types);
            k.setAccessible(true);
            return k.newInstance(args == null ? new Object[0] : args);
        } catch (ClassNotFoundException e) {
            return null;
        } catch (InvocationTargetException e) {
            report(parent, e.getTargetException(), className);
            return null;
        } catch (Exception e) {
            report(parent, e, className);
            return null;
        } catch (LinkageError e) {
            report(parent, e, className);
            return null;
        } finally {
            if (parent != null) {
                parent.callback("hourglass", "end");
            }
        }
    }

    private static void report(CallbackIface parent, Throwable t, String className) {
        String msg = "Cannot load module " + className;
        if (parent == null) {
            System.err.println(msg + ": " + t);
        } else if (t instanceof SecurityException || t instanceof IncompatibleClassChangeError) {
            parent.callback("error", t);
        } else {
            parent.callback("error", new Object[] {t, msg});
        }
    }
}
