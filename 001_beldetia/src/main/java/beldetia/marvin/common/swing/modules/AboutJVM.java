/*
 * Builds and shows a Swing dialog about the running JVM when callback is invoked with "show" and a
 * ParentPanelIface. The panel's nearest enclosing Window decides the dialog's owner. The text area
 * is filled from system properties, the Environment flags and Runtime memory figures from
 * memoryLine, and the dialog is then handed to the panel to display. The instance listens to its
 * own dialog and Close button, and both ways of closing ask the same panel to hide and unregister
 * the same dialog, so "show" must have run first.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.ParentPanelIface;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.text.DecimalFormat;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTextArea;

/**
 * Callback class that shows information about JVM.
 *
 * <h3>Callback methods</h3>
 * The <tt>callback</tt> method can also be called with the following
 * identifiers:
 * <blockquote>
 *  <tt>show</tt> - opens the About JVM window.
 *  <blockquote>
 *   Arguments: (ParentPanelIface).
 *  </blockquote>
 * </blockquote>
 */
public class AboutJVM
implements CallbackIface, WindowListener, ActionListener {
    /**
     * Kept from the "show" call so that the close handlers can reach the panel that displayed the
     * dialog.
     */
    private ParentPanelIface mpan;
    private JDialog dialog;
    private JButton closebtn;

    /**
     * Class objects loaded lazily by loadClass on first use and then shared by all instances.
     */
    static Class jDialogClass;
    static Class dialogClass;
    static Class componentClass;

    /**
     * Invoked when the module is called by Marvin.
     *
     * @param method the method (hook) used to call this module.
     * @param o a callback argument
     * @return always <code>null</code>.
     */
    public Object callback(String method, Object o) {
        if (method.equals("show")) {
            // The argument must implement ParentPanelIface, and the loop below also casts it to
            // Component.
            mpan = (ParentPanelIface) o;

            Component parent;
            // Loop with an empty body that climbs getParent until it reaches a Window, or null if
            // the chain has none.
            for (parent = (Component) mpan;
                 parent != null && !(parent instanceof Window);
                 parent = parent.getParent());
            if (parent instanceof Dialog) {
                // Look up the JDialog(Dialog) constructor reflectively.
                try {
                    Constructor[] C = (jDialogClass == null
                                       ? (jDialogClass = loadClass("javax.swing.JDialog"))
                                       : jDialogClass
                                       ).getConstructors();
                    // Picks the JDialog constructor whose only parameter is exactly Dialog, and
                    // stops once a dialog has been created.
                    for (int i=0; i < C.length && dialog == null; i++) {
                        Class[] P = C[i].getParameterTypes();
                        if (P.length == 1 &&
                            P[0] == (dialogClass == null
                                     ? (dialogClass = loadClass("java.awt.Dialog"))
                                     : dialogClass)) {
                            Object[] args = new Object[1];
                            args[0] = parent;
                            dialog = (JDialog)C[i].newInstance(args);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // If the reflective construction failed, keep climbing to a Frame so the branch
                // below still creates an owned dialog.
                if (dialog == null) {
                    for (; parent != null && !(parent instanceof Frame);
                         parent = parent.getParent());
                }
            }
            // A Dialog owner that succeeded above is not a Frame, so a dialog created there is not
            // replaced.
            if (parent instanceof Frame) {
                dialog = new JDialog((Frame) parent);
            }

            Container contentPane = dialog.getContentPane();

            String progname = mpan.getProgName();
            dialog.setTitle("About JVM");
            GridBagLayout gbl = new GridBagLayout();
            contentPane.setLayout(gbl);
            GridBagConstraints gbc = new GridBagConstraints();
            // The text area goes in row 0 and the button in row 1 after gridy is incremented, and
            // both stretch horizontally.
            gbc.gridx = gbc.gridy = 0;
            gbc.weightx = 1.0;
            gbc.fill = gbc.HORIZONTAL;
            gbc.anchor = gbc.CENTER;

            StringBuffer sbuf = new StringBuffer();
            String jvendor = System.getProperty("java.vendor");
            String jver = System.getProperty("java.version");
            String osarch = System.getProperty("os.arch");
            String osname = System.getProperty("os.name");
            String osver = System.getProperty("os.version");
            String browser = null;
            String browserver = "";
            // A SecurityException leaves browser null, so the Browser line is omitted from the
            // text.
            try {
                browser = System.getProperty("browser");
                browserver = " " + System.getProperty("browser.version");
            } catch (SecurityException sex) {
                // Not a big issue if we cannot get the names
            }

            sbuf.append(progname + " " + mpan.getVersion());
            sbuf.append("\nJVM: " + jvendor + " Java " + jver);
            if (browser != null) {
                sbuf.append("\nBrowser: " + browser + browserver);
            }
            sbuf.append("\nOS: " + osarch + " " + osname + " " + osver + "\n\n");
            // The applet flag is checked before the Java Web Start flag, so an applet is reported
            // as trusted or untrusted and never as Web Start.
            String env = (Environment.APPLET ?
                    (Environment.UNTRUSTED ? "Untrusted Applet" : "Trusted Applet") :
                    (Environment.JAVAWEBSTART ? "Java Web Start" : "Application"));
            sbuf.append("Running environment: " + env + "\n\n");

            sbuf.append(memoryLine());
            sbuf.append('\n');

            JTextArea txt = new JTextArea(sbuf.toString());
            contentPane.add(txt);
            gbl.setConstraints(txt, gbc);
            ++gbc.gridy;

            contentPane.add(closebtn = new JButton("Close"));
            closebtn.setMnemonic('c');
            closebtn.addActionListener(this);
            gbl.setConstraints(closebtn, gbc);

            dialog.pack();
            // Called after pack so the final size is known; setLocationRelativeTo(Component) is
            // found reflectively, and any failure leaves the default position.
            try {
                Method m = (jDialogClass == null
                            ? (jDialogClass = loadClass("javax.swing.JDialog"))
                            : jDialogClass
                            ).getMethod("setLocationRelativeTo",
                                        new Class[] {componentClass
                                                == null
                                                ? (componentClass
                                                    = loadClass("java.awt.Component"))
                                                : componentClass});
                m.invoke(dialog, new Object[] {mpan});
            } catch (Exception ex) { }

            // Registered before showWindow so a close from the window frame reaches windowClosing.
            dialog.addWindowListener(this);
            mpan.showWindow(dialog);
        }
        return null;
    }

    /**
     * Converts bytes to megabytes as doubles with one decimal, for example 67108864 / 1048576
     * gives "64.0", producing text like "Memory: 256.0M maximum, 64.0M total, 12.3M free".
     */
    private String memoryLine() {
        StringBuffer sb = new StringBuffer("Memory: ");
        Runtime rt = Runtime.getRuntime();
        DecimalFormat fmt = new DecimalFormat("0.0");
        // maxMemory is looked up reflectively; skipped if unavailable
        try {
            // If maxMemory cannot be found or invoked, the whole "maximum" part is left out and
            // the line starts with the total.
            Method method = rt.getClass().getMethod("maxMemory");
            long maxmem = (Long)method.invoke(rt);
            sb.append(fmt.format(maxmem/(1024.0*1024.0)));
            sb.append("M maximum, ");
        } catch (Exception ex) {}
        long freemem = rt.freeMemory();
        long totalmem = rt.totalMemory();
        sb.append(fmt.format(totalmem/(1024.0*1024.0)));
        sb.append("M total, ");
        sb.append(fmt.format(freemem/(1024.0*1024.0)));
        sb.append("M free");
        return sb.toString();
    }

    // ActionListener
    public void actionPerformed(ActionEvent ev) {
        // Only the Close button is handled, and it reuses the window-closing path with a null
        // event that windowClosing does not read.
        if (ev.getSource() == closebtn) {
            windowClosing(null);
        }
    }

    // WindowListener
    public void windowOpened(WindowEvent ev) {}

    /**
     * Asks the panel to hide the dialog and then drop its registration of it.
     */
    public void windowClosing(WindowEvent ev) {
        mpan.hideWindow(dialog);
        mpan.unregWindow(dialog);
    }

    public void windowClosed(WindowEvent ev) {}

    public void windowIconified(WindowEvent ev) {}

    public void windowDeiconified(WindowEvent e) {}

    public void windowActivated(WindowEvent ev) {}

    public void windowDeactivated(WindowEvent ev) {}

    /**
     * Turns ClassNotFoundException into NoClassDefFoundError, an Error, which the catch
     * (Exception) blocks in callback do not intercept.
     */
    static Class loadClass(String className){
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
