package beldetia.marvin.util;

import java.io.InputStream;
import java.net.URL;

/**
 * Facts about the running environment: operating system, Java version, trust level (file and
 * clipboard access), the code base of a downloaded program, and a few switches set by the
 * launchers.
 */
public class Environment {

    private static final String OS_NAME = property("os.name", "");

    /** Always false: the program runs as an application, never as an applet. */
    public static final boolean APPLET = false;

    /** The program may not read local files or the user's home directory. */
    public static final boolean UNTRUSTED = !canReadHome();

    /** The operating system is Microsoft Windows. */
    public static final boolean MSWINDOWS = OS_NAME.startsWith("Windows");

    /** The operating system is Mac OS. */
    public static final boolean MACOS = OS_NAME.startsWith("Mac");

    /** The program was started by Java Web Start. */
    public static final boolean JAVAWEBSTART = property("javawebstart.version", null) != null;

    /** The Java runtime has the 1.4 class library (always true on the supported runtimes). */
    public static final boolean JAVA14_COMPATIBLE = true;

    /** The Java runtime has the 1.5 class library (always true on the supported runtimes). */
    public static final boolean JAVA15_COMPATIBLE = true;

    /** Images can be put on the system clipboard: the program is trusted and has a display. */
    public static final boolean IMAGECOPY_ENABLED = !UNTRUSTED && !java.awt.GraphicsEnvironment.isHeadless();

    private static boolean skinEnabled = false;
    private static boolean desktopApplication = false;
    private static Boolean mspaceEnabled = null;

    private Environment() {
    }

    private static String property(String key, String def) {
        try {
            return System.getProperty(key, def);
        } catch (SecurityException e) {
            return def;
        }
    }

    private static boolean canReadHome() {
        try {
            String home = System.getProperty("user.home");
            return home != null && new java.io.File(home).exists();
        } catch (SecurityException e) {
            return false;
        }
    }

    /**
     * Returns the code base of a program loaded from the network (Java Web Start), null for a
     * program loaded from local files.
     */
    public static URL getCodeBase() {
        try {
            URL u = Environment.class.getProtectionDomain().getCodeSource().getLocation();
            if (u == null || "file".equals(u.getProtocol()) || "jrt".equals(u.getProtocol())) {
                return null;
            }
            String s = u.toString();
            int i = s.lastIndexOf('/');
            return i >= 0 ? new URL(s.substring(0, i + 1)) : u;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Opens a resource relative to the given class (a name starting with "/" is absolute).
     *
     * @return the stream, or null if the resource does not exist or may not be read
     */
    public static InputStream getResourceAsStream(Class c, String name) {
        try {
            return c.getResourceAsStream(name);
        } catch (SecurityException e) {
            return null;
        }
    }

    /**
     * Tells whether the look-and-feel (skin) settings are offered.
     */
    public static boolean isSkinEnabled() {
        return skinEnabled;
    }

    /**
     * Turns the look-and-feel (skin) settings on or off; the stand-alone programs turn them on.
     */
    public static void setSkinEnabled(boolean b) {
        skinEnabled = b;
    }

    /**
     * Records that the program was started by a desktop launcher.
     */
    public static void registerAsDesktopApplication() {
        desktopApplication = true;
    }

    /**
     * Tells whether the program was started by a desktop launcher.
     */
    public static boolean isDesktopApplication() {
        return desktopApplication;
    }

    /**
     * Tells whether the 3D viewer can run: its OpenGL classes and native library are present.
     */
    public static synchronized boolean isMSpaceEnabled() {
        if (mspaceEnabled == null) {
            boolean ok;
            try {
                Class.forName("javax.media.opengl.GLCanvas", false, Environment.class.getClassLoader());
                Class.forName("beldetia.marvin.space.gui.MSpaceEasy", false, Environment.class.getClassLoader());
                System.loadLibrary("jogl");
                ok = !java.awt.GraphicsEnvironment.isHeadless();
            } catch (Throwable t) {
                ok = false;
            }
            mspaceEnabled = Boolean.valueOf(ok);
        }
        return mspaceEnabled.booleanValue();
    }
}
