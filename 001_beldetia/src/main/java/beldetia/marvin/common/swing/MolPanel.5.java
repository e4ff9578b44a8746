package beldetia.marvin.common.swing;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolPainter;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.marvin.util.ParentPanelIface;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.Vector;
import javax.swing.JApplet;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * A generic panel for displaying one or more molecules.
 */
public abstract class MolPanel extends JPanel implements CallbackIface, Runnable, ClipboardOwner,
        KeyListener, ActionListener, DispOptConsts, PropertyChangeListener, ParentPanelIface {

    private static final ResourceBundle RESOURCES;

    private static final String NEW_THREAD_BUG_DESC;

    private static final String[] CLEAN2D_OPTS;

    private static final String[] CLEAN3D_OPTS;

    private static final Integer[] AROMATIZE_OPTS;

    private boolean popupMenusEnabled = true;

    private transient JMenu toolsMenu = null;

    public final MolPainterCommon painterCommon = new MolPainterCommon();

    public PropertyChangeSupport changeListeners = null;

    protected JApplet applet = null;

    private int autoAromatize = 0;
    private int autoHydrogenize = 0;
    private boolean autoClean = false;

    private UserSettings userSettings;

    private int debug = 0;
    private CallbackIface edsrcwin = null;

    /**
     * 0 means no firewall error has been shown yet.
     */
    private long lastFirewallError = 0;

    /**
     * Holds the argument arrays queued for the threads started on this panel. Vector is
     * synchronized, so adding from the event thread is thread-safe.
     */
    private Vector runArgs = new Vector();

    private File moleculeFile = null;
    private File moleculeDirectory = null;
    /**
     * Created lazily by loadLoadSaveModule and kept for the panel's lifetime.
     */
    private transient CallbackIface loadsave = null;

    private ToggleButtonActionGroup clean2dOptActions;
    private ToggleButtonActionGroup clean3dOptActions;
    private ToggleButtonActionGroup aromatizeLevelActions;
    private ToggleButtonAction animDragToSpinAction;

    /** Hour glass count.
     * @see #beginHourglass
     * @see #endHourglass
     */
    private int waitcount = 0;

    private transient CallbackIface pluginManager = null;


    /**
     * Returns the cleanup option string. The string depends on the
     * specified dimension.
     * @param dim the dimension of the structure to clean up.
     * @return the cleanup option string.
     * @see #setCleanDim(int)
     * @see #getClean2dOpts()
     * @see #getClean3dOpts()
     */
    public String getCleanOpts(int dim) {
        // Only dim == 3 selects the 3D options; any other value, including 0 or 1, gets the 2D
        // options.
        return dim == 3 ? userSettings.getClean3dOpts() : userSettings.getClean2dOpts();
    }

    /**
     * Returns the 2D cleanup option string.
     * @return the cleanup option string.
     * @see #getCleanOpts
     */
    public String getClean2dOpts() {
        return userSettings.getClean2dOpts();
    }

    /**
     * Sets the 2D cleanup option string.
     * @param s the cleanup option string.
     */
    public void setClean2dOpts(String s) {
        // Linear search for the first exact match; the loop stops once optIndex is set. An unknown
        // or null string leaves optIndex at -1, but the string is still stored in the settings and
        // -1 is passed on to the toggle group.
        int optIndex = -1;
        for (int i = 0; i < CLEAN2D_OPTS.length && optIndex < 0; i++) {
            if (CLEAN2D_OPTS[i].equals(s)) {
                optIndex = i;
            }
        }
        userSettings.setClean2dOpts(s);
        clean2dOptActions.setSelectedIndex(optIndex);
    }

    /**
     * Returns the 3D cleanup option string.
     * @return the cleanup option string.
     * @see #getCleanOpts
     */
    public String getClean3dOpts() {
        return userSettings.getClean3dOpts();
    }

    /** Sets the 3D cleanup option string.
     * @param s the cleanup option string.
     */
    public void setClean3dOpts(String s) {
        // Same rule as for 2D: an unlisted string is stored anyway and selects index -1.
        int optIndex = -1;
        for (int i = 0; i < CLEAN3D_OPTS.length && optIndex < 0; i++) {
            if (CLEAN3D_OPTS[i].equals(s)) {
                optIndex = i;
            }
        }
        userSettings.setClean3dOpts(s);
        clean3dOptActions.setSelectedIndex(optIndex);
    }

    /** Sets the aromatization method.
     * @param method the aromatization method.
     */
    public void setAromatizeMethod(int method) {
        // The method is compared by int value against the listed options; an unlisted method is
        // stored and selects index -1.
        int optIndex = -1;
        for (int i = 0; i < AROMATIZE_OPTS.length && optIndex < 0; i++) {
            if (AROMATIZE_OPTS[i].intValue() == method) {
                optIndex = i;
            }
        }
        userSettings.setAromatizeMethod(method);
        aromatizeLevelActions.setSelectedIndex(optIndex);
    }

    /**
     * Unregisters the editor window and forgets it, so the next editSource call creates a fresh
     * frame.
     */
    public void closeEditSource(Window w) {
        unregWindow(w);
        edsrcwin = null;
    }

    public void closePreferences(CallbackIface mm) {
    }

    /** Edits a molecule as molfile text.
     * @param doc the document containing the molecule.
     * @param icell the reference cell index.
     * @param p the molecule painter.
     */
    protected void editSource(MDocument doc, int icell, MolPainter p) {
        // The painter's transform is written into the document before the document is handed to
        // the source editor.
        p.storeRTransformInDocument(doc);
        CallbackIface f = edsrcwin;
        try {
            // The editor frame is loaded once and reused. closeEditSource clears edsrcwin so the
            // next call loads a new one.
            if (f == null) {
                f = (CallbackIface) MarvinModule.load("common.swing.EditMolfileFrame", this);
                f.callback("setMolPanel", this);
                edsrcwin = f;
            }
        } catch (SecurityException sex) {
            firewallError(sex, null);
            return;
        }
        f.callback("setIndex", new Integer(icell));
        f.callback("show", doc);
    }

    /**
     * Executes a cleanup command. The sixth character of the command
     * is taken as the cleanup dimension.
     * @param cmd the command.
     * <ul>
     * <li><b>clean2d</b> and <b>clean3d</b> - 2D and 3D cleanup</li>
     * </ul>
     * @param icell the reference cell index.
     */
    protected void cleanActionPerformed(String cmd, int icell) {
        // The sixth character of the command is the cleanup dimension: "clean2d" gives '2' - '0' =
        // 2. The command must be at least six characters long, and setCleanDim runs before the
        // name is checked, so other commands of that length still change the dimension.
        int dim = cmd.charAt(5) - '0';
        setCleanDim(dim);
        if (cmd.equals("clean2d") || cmd.equals("clean3d")) {
            Object[] args = new Object[2];
            args[0] = "clean";
            args[1] = new Integer(icell);
            // Each queued argument array is matched by exactly one new thread on this panel.
            // Element 0 names the operation and element 1 is the cell index.
            runArgs.addElement(args);
            new Thread(this).start();
        }
    }

    /** Clean molecule in 2D and apply wedge bonds.
     * @param icell molecule cell index.
     */
    protected void clean2dWedgeBonds(int icell, Molecule m) {
        // An empty or null molecule is reported as an error and no thread is started.
        if (m == null || m.isEmpty()) {
            error("No molecule to clean",
                  new Exception("No molecule to clean"));
            return;
        }
        Object[] args = new Object[3];
        args[0] = "clean2dWedgeBonds";
        args[1] = new Integer(icell);
        args[2] = m;
        runArgs.addElement(args);
        new Thread(this).start();
    }

    /**
     * Updates the molecule in the specified cell of the document.
     * @param icell the cell index.
     * @param m the new molecule.
     */
    public abstract void updateMol(int icell, Molecule m);

    /**
     * Updates grinvCC part of conformer molecules.
     * @param m the new molecule.
     */
    public abstract void updateConformerGrinvCC(Molecule m);

    /**
     * Returns null when the module cannot be loaded. Both failure kinds are reported to the user
     * before returning.
     */
    private Molecule[] calcConformers(Molecule m) {
        try {
            CallbackIface module = (CallbackIface) MarvinModule.load("Clean3D", this);
            return (Molecule[]) module.callback("calcConformers", m);
        } catch (SecurityException sex) {
            firewallError(sex, null);
        } catch (Throwable thw) {
            error("Error: Clean3D module could not be loaded.", thw);
        }
        return null;
    }

    /**
     * Starts the 3D cleanup and conformer selection of the molecule
     * in the specified cell in a new thread.
     * @param icell the cell index.
     * @param m the molecule.
     */
    protected void clean3dSelConf(int icell, Molecule m) {
        // The same guard as clean2dWedgeBonds: without a molecule nothing is queued.
        if (m == null || m.isEmpty()) {
            error("No conformer: no molecule",
                  new Exception("No conformer: no molecule"));
            return;
        }
        Object[] args = new Object[3];
        args[0] = "clean3dSelConf";
        args[1] = new Integer(icell);
        args[2] = m;
        runArgs.addElement(args);
        new Thread(this).start();
    }

    private void showConformers(int icell, Molecule m) {
        CallbackIface module = null;
        try {
            module = (CallbackIface) MarvinModule.load("Clean3D", this);
        } catch (SecurityException sex) {
            firewallError(sex, null);
        } catch (Throwable thw) {
            error("Error: Clean3D module could not be loaded.", thw);
        }
        // Either load failure has already been reported; nothing more is done without the module.
        if (module == null) {
            return;
        }
        boolean descriptorPresent = false;
        // Any non-null answer counts as a descriptor being present. This only selects which
        // warning text appears when no conformers come back.
        if (module.callback("checkDescriptorPresence", m) != null) {
            descriptorPresent = true;
        }

        Molecule[] mols = (Molecule[]) module.callback("calcConformers", m);

        // A null result means no conformers; the user gets a warning and nothing is shown.
        if (mols == null) {
            if (descriptorPresent) {
                warning("No valid conformers calculated",
                        "The structure changed since conformers calculated.\n" +
                        "The conformer descriptor removed.\n" +
                        "Use conformer plugin for calculating conformers and storing conformer data.",
                        false);
            } else {
                warning("No conformers calculated.",
                        "Use conformer plugin for calculating conformers and storing conformer data.",
                        false);
            }
            return;
        }

        String[] labels = new String[mols.length];
        for (int i = 0; i < mols.length; i++) {
            String label = RESOURCES.getString("clean3dConf") + ": " + (i + 1);
            String estring = mols[i].getProperty("ENERGY");
            if (estring != null) {
                // A property that does not parse as a number is ignored, so the conformer still
                // gets a label.
                try {
                    label += " " + RESOURCES.getString("clean3dConfEnergy") + ": ";
                    // Rounds the energy to two decimals: 12.3456 * 100 = 1234.56, rint gives 1235,
                    // and the result is 12.35. Math.rint rounds exact halves to the even
                    // neighbour.
                    label += Math.rint(Double.parseDouble(estring) * 100.0) / 100.0;
                    label += " kcal/mol";
                } catch (Exception e) { }
            }
            labels[i] = label;
        }
        try {
            CallbackIface cf = null;
            try {
                // The conformer window is created with the same kind of owner (Dialog or Frame) as
                // this panel's parent window.
                if (isParentWindowDialog()) {
                    cf = (CallbackIface) MarvinModule.load("view.swing.MolsFrame",
                            new Class[] { Dialog.class },
                            new Object[] { getParentDialog() },
                            this);
                } else {
                    cf = (CallbackIface) MarvinModule.load("view.swing.MolsFrame",
                            new Class[] { Frame.class },
                            new Object[] { getParentFrame() },
                            this);
                }
            } catch (Throwable t) { }

            cf.callback("setTitle", RESOURCES.getString("clean3dConfFrameTitle"));
            cf.callback("setSelectButton", RESOURCES.getString("clean3dConfFrameSelButtonLabel"));
            cf.callback("setMolPanel", this);
            cf.callback("setSourceCell", new Integer(icell));
            cf.callback("setMols", mols);
            cf.callback("setLabels", labels);
            cf.callback("build", null);
            cf.callback("show", null);
        } catch (SecurityException sex) {
            firewallError(sex, null);
        }
    }

    /**
     * Does nothing in this class. It can be overridden by
     * subclasses.
     * @param m the molecule.
     */
    protected void calcConformersUpdateGrinvCC(Molecule m) {
    }

    /** Executes a plugin command.
     * @param cmd the command. The name of the plugin.
     * @param icell the cell index.
     */
    protected void pluginActionPerformed(String cmd, int icell) {
        // Only commands with the "plugin_" prefix are handled, and only while a plugin manager is
        // set. The key is the rest of the command: "plugin_x" gives "x".
        if (cmd.startsWith("plugin_") && pluginManager != null) {
            String key = cmd.substring("plugin_".length());
            Integer index = new Integer(icell);
            Molecule mol = (Molecule) callback("getMol", index);
            // No molecule in the cell means nothing runs and the Tools menu keeps its state.
            if (mol == null) {
                return;
            }
            // The Tools menu is disabled before the worker thread is started.
            toolsMenu.setEnabled(false);
            Object args[] = { "runPlugin", key, mol, index };
            runArgs.addElement(args);
            new Thread(this).start();
        }
    } /* pluginActionPerformed() */

    /**
     * Shows a text in the status bar.
     * @param s the text.
     */
    public void showStatus(String s) {
        // Outside an applet, status text is dropped.
        if (applet != null) {
            applet.showStatus(s);
        }
    }

    /**
     * Opens a web page in an HTML browser window.
     * @param urlstr the URL of the document.
     */
    public void showPage(String urlstr) {
        CallbackIface m = null;
        URL u = null;
        // Every return path below must reach endHourglass exactly once, or waitcount stays raised.
        // The applet branch does this through finally; the not-found return does it explicitly
        // because it lies outside a try.
        beginHourglass();
        if (applet != null) {
            try {
                u = new URL(applet.getCodeBase(), urlstr);
                // "_blank" asks the applet context to open the page in a new browser window.
                applet.getAppletContext().showDocument(u, "_blank");
            } catch (MalformedURLException muex) {
                error("Invalid URL:" + urlstr, muex);
                return;
            } catch (SecurityException ex) {
                firewallError(ex, null);
                return;
            } finally {
                endHourglass();
            }
            return;
        }

        /* not applet */
        if (!urlstr.startsWith("/")) {
            urlstr = "/" + urlstr;
        }

        try {
            u = getClass().getResource(urlstr);
        } catch (SecurityException ex) {
            ex.printStackTrace();
            // After a SecurityException u stays null, so control falls into the not-found branch
            // below.
            urlstr = null;
        }

        if (u == null) {
            error(urlstr + " is not found", new IOException());
            endHourglass();
            return;
        }

        try {
            m = (CallbackIface) MarvinModule.load("common.swing.Help", this);
            m.callback("setMolPanel", this);
            m.callback("showURL", u);
        } catch (SecurityException ex) {
            firewallError(ex, null);
            return;
        } finally {
            endHourglass();
        }
    } /* showPage(String) */

    /**
     * Shows various help pages.
     * @param which identifies the help page to show.
     */
    protected void showHelp(int which) {
        beginHourglass();

        CallbackIface m = null;
        try {
            URL u = null;
            // 0, 1 and 2 pick the help, quick help and about URLs; 3 opens the JVM information
            // dialog instead. Any other value sends a null URL on to the help module or the applet
            // context.
            if (which == 0) {
                u = getHelpURL();
            } else if (which == 1) {
                u = getQuickHelpURL();
            } else if (which == 2) {
                u = getAboutURL();
            }
            if (which == 3) {
                m = (CallbackIface) MarvinModule.load("common.swing.AboutJVM", this);
                m.callback("show", this);
            } else {
                if (applet == null) {
                    m = (CallbackIface) MarvinModule.load("common.swing.Help", this);
                    m.callback("setMolPanel", this);
                    m.callback("showURL", u);
                } else {
                    applet.getAppletContext().showDocument(u, "_blank");
                }
            }
        } catch (SecurityException sex) {
            firewallError(sex, null);
        } finally {
            endHourglass();
        }
    } /* showHelp(int) */


    ////// HOURGLASS(es)

    /**
     * Shows a "wait" cursor.
     */
    public final void beginHourglass() {
        // waitcount nests begin/end pairs, and the cursor is re-initialised only on the 0 -> 1 and
        // 1 -> 0 transitions. For example, two begins and one end leave the count at 1 and the
        // wait cursor in place. The lock keeps the counter update and the cursor change together
        // across threads.
        synchronized (getMolPanelLock()) {
            if (++waitcount <= 1) {
                initCursor();
            }
        }
    }

    /**
     * Restores the cursor after a "wait" cursor was shown.
     */
    public final void endHourglass() {
        synchronized (getMolPanelLock()) {
            // The check is <= 0, not == 0, so an extra end call below zero still re-initialises
            // the cursor instead of leaving it stuck.
            if (--waitcount <= 0) {
                initCursor();
            }
        }
    }

    /**
     * Opens the specified error page in the web browser.
     * @param file the web page to open.
     */
    private void displayErrorInBrowser(String file) {
        long time = System.currentTimeMillis();
        long dt = time - lastFirewallError;
        /* Avoid generating too many of these frames. */
        if (dt > 5000 || lastFirewallError == 0) {
            try {
                // applet is dereferenced without a check; the only caller, firewallError, calls
                // this inside its applet != null branch.
                URL u = new URL(applet.getCodeBase(), file);
                applet.getAppletContext().showDocument(u, "_blank");
            } catch (MalformedURLException ex) {
                ex.printStackTrace();
            }
        }
        lastFirewallError = time;
    } /* displayErrorInBrowser(String) */

    /** Prints the security exception and, in an applet, shows
     * an HTML page explaining the error to the user.
     * @param sex the exception.
     * @param protocol the URL protocol.
     */
    public void firewallError(SecurityException sex, String protocol) {
        // The stack trace is printed in every case; the explanation page is shown only in an
        // applet.
        sex.printStackTrace();
        if (applet != null) {
            URL base = applet.getCodeBase();

            /* The "file" protocol gets its own explanation page. */
            String file;
            // The file-security page is used when the protocol is given as "file", or when none is
            // given and the applet's code base itself uses "file".
            if ((protocol == null && base.getProtocol().equals("file")) ||
                (protocol != null && protocol.equals("file"))) {
                file = "beldetia/marvin/filesecurity.html";
            } else {
                file = "beldetia/marvin/firewall.html";
            }
            displayErrorInBrowser(file);
        } // if (applet != null)
    } /* firewallError(SecurityException, String) */

    /**
     * Shows an error message in a dialog by loading the
     * <code>common.swing.ExceptionFrame</code> module.
     * @param msg the message.
     * @param ex the exception.
     */
    public void error(String msg, Throwable ex) {
        error(msg, ex, false);
    }

    /**
     * Shows an error message in a dialog by loading the
     * <code>common.swing.ExceptionFrame</code> module.
     *
     * @param msg the message.
     * @param ex the exception.
     * @param modal whether the dialog is modal.
     */
    public void error(String msg, Throwable ex, boolean modal) {
        try {
            CallbackIface m = (CallbackIface)MarvinModule.load("common.swing.ExceptionFrame", this);
            m.callback("setMessage", msg);
            m.callback("setException", ex);
            m.callback("setModal", new Boolean(modal));
            m.callback("show", this);
        }
        catch (SecurityException sex) {
            firewallError(sex, null);
        }
        catch (IncompatibleClassChangeError iccError) {
            // A module built against incompatible classes cannot show the dialog, so the error is
            // passed to this panel's own callback instead.
            callback("error", iccError);
        }
    }

    /**
     * Shows a warning message in a dialog by loading the
     * <code>common.swing.ExceptionFrame</code> module.
     * @param msg the message.
     * @param details details of the warning.
     * @param modal whether the dialog is modal.
     */
    public void warning(String msg, String details, boolean modal) {
        try {
            CallbackIface m = (CallbackIface)MarvinModule.load("common.swing.ExceptionFrame", this);
            m.callback("setMessage", msg);
            m.callback("setIsWarning", Boolean.TRUE);
            m.callback("setDetails", details);
            m.callback("setModal", new Boolean(modal));
            m.callback("show", this);
        }
        catch (SecurityException sex) {
            firewallError(sex, null);
        }
        catch (IncompatibleClassChangeError iccError) {
            // Same fallback as in error: an incompatible module hands the error to callback.
            callback("error", iccError);
        }
    }

    /* Shows an error dialog if creating a thread throws a
     * SecurityException.
     */
     public static void testNewThreadBug() {
         try {
             // The thread is only created, never started. Creating it is enough to find out
             // whether the JVM throws SecurityException.
             new Thread();
         } catch (SecurityException sex) {
             JOptionPane.showMessageDialog(null, NEW_THREAD_BUG_DESC + "\n\n\n" +
                     sex.getClass().getName() + ":\n" + sex.getMessage(),
                     "JVM bug", JOptionPane.ERROR_MESSAGE);
         }
     }

    ////// COLOR SCHEME

    /**
     * Returns the color scheme.
     * @return the color scheme.
     */
    public String getColorScheme() {
        return painterCommon.getColorScheme();
    }

    /**
     * Sets the color scheme.
     * @param v the color scheme.
     * @see #getColorScheme
     */
    public void setColorScheme(String v) {
        // The display options are captured before the change so fireDispoptsChange can compare old
        // and new. Molecules are repainted only when it returns true.
        int opts0 = painterCommon.getDispopts();
        painterCommon.setColorScheme(v);
        setDispoptsMenuItems();
        if (fireDispoptsChange(opts0)) {
            repaintMols();
        }
    }

    /**
     * Returns <code>true</code> if 'Set coloring' is on for
     * the panel.
     * @return return <code>true</code> if 'Set coloring' is on.
     */
    public boolean isSetColoringEnabled() {
        return painterCommon.isSetColoringEnabled();
    }

    /**
     * Enables or turns off 'Set coloring'.
     * @param v the new 'Set coloring' enabled status.
     */
    public void setSetColoringEnabled(boolean v) {
        // Same before/after pattern as setColorScheme.
        int opts0 = painterCommon.getDispopts();
        painterCommon.setSetColoringEnabled(v);
        setDispoptsMenuItems();
        if (fireDispoptsChange(opts0)) {
            repaintMols();
        }
    }

    /** Sets the sketching color scheme.
     * @param c
     */
    public void setSketchColorScheme(String c) {
        changeProperty("sketchColorScheme", c);
        userSettings.setSketchColorScheme(c);
    }

    /** Sets the viewing color scheme.
     * @param c
     */
    public void setViewColorScheme(String c) {
        changeProperty("viewColorScheme", c);
        userSettings.setViewColorScheme(c);
    }

    /**
     * Returns the name of the user settings property for the default
     * color scheme.
     * @return the name of the user settings property for the default
     * color scheme.
     */
    protected abstract String getDefaultColorSchemePropertyName();

    /**
     * Returns the default color scheme.
     * @return the default color scheme.
     * @see #getDefaultColorSchemePropertyName()
     * @see #setDefaultColorScheme(String)
     */
    public abstract String getDefaultColorScheme();

    /**
     * Sets the default color scheme.
     * @param scheme the new default color scheme.
     * @see #getDefaultColorScheme()
     * @see #getDefaultColorSchemePropertyName()
     */
    public abstract void setDefaultColorScheme(String scheme);


    /////// DISOPTS

    /**
     * Returns the rendering mode for the panel.
     * @return the rendering mode for the panel.
     */
    public String getRendering() {
        return painterCommon.getRendering();
    }

    /**
     * Sets the rendering mode.
     * @param s the new rendering mode as a String.
     */
    public void setRendering(String s) {
        MolPainterCommon.getRenderingFlagsOf(s);
        int opts0 = painterCommon.getDispopts();
        painterCommon.setRendering(s);
        setDispoptsMenuItems();
        if (fireDispoptsChange(opts0)) {
            repaintMols();
        }
    }

    /**
     * Sets the rendering mode used when sketching molecules in 2D.
     * @param s the new rendering mode as a String.
     */
    public void setSketchRendering2d(String s) {
        MolPainterCommon.getRenderingFlagsOf(s);
        changeProperty("sketchRendering2d", s);
        userSettings.setSketchRendering2d(s);
    }

    /**
     * Sets the rendering mode used when sketching molecules in 3D.
     * @param s the new rendering mode as a String.
     */
    public void setSketchRendering3d(String s) {
        MolPainterCommon.getRenderingFlagsOf(s);
        changeProperty("sketchRendering3d", s);
        userSettings.setSketchRendering3d(s);
    }

    /**
     * Sets the rendering mode used when viewing molecules in 2D.
     * @param s the new rendering mode as a String.
     */
    public void setViewRendering2d(String s) {
        MolPainterCommon.getRenderingFlagsOf(s);
        changeProperty("viewRendering2d", s);
        userSettings.setViewRendering2d(s);
    }

    /**
     * Sets the rendering mode used when viewing molecules in 3D.
     * @param s the new rendering mode as a String.
     */
    public void setViewRendering3d(String s) {
        MolPainterCommon.getRenderingFlagsOf(s);
        changeProperty("viewRendering3d", s);
        userSettings.setViewRendering3d(s);
    }


    /**
     * Returns the default rendering mode.
     * @return the default rendering mode.
     * @see #getDefaultRenderingPropertyName()
     * @see #setDefaultRendering(String)
     */
    public abstract String getDefaultRendering();

    /**
     * Sets the default rendering mode.
     * @param rendering the new default rendering mode.
     * @see #getDefaultRendering()
     * @see #getDefaultRenderingPropertyName()
     */
    public abstract void setDefaultRendering(String rendering);

    /**
     * Returns the name of the user settings property for the default
     * rendering mode.
     * @return the name of the user settings property for the default
     * rendering mode.
     */
    public abstract String getDefaultRenderingPropertyName();


    /**
     * Returns the rendering quality.
     * @return the rendering quality.
     */
    public int getDispQuality() {
        return painterCommon.getDispQuality();
    }

    /** Sets rendering quality.
     * @param k
     */
    public void setDispQuality(int k) {
        // The property is recorded before the menu items are synchronised; the repaint happens
        // only if the options really changed.
        int opts0 = painterCommon.getDispopts();
        painterCommon.setDispQuality(k);
        changeProperty("dispQuality", String.valueOf(k));
        setDispoptsMenuItems();
        if (fireDispoptsChange(opts0)) {
            repaintMols();
        }
    }

    public void setDownWedge(String s) {
        int opts0 = painterCommon.getDispopts();
        painterCommon.setDownWedge(s);
        int opts = painterCommon.getDispopts();
        setDispoptsMenuItems();
        changeProperty("downWedge", s);
        userSettings.setDownWedge(s);
        // Only the 0x100000 display-option bit is compared before and after, so a down-wedge
        // change repaints only when that bit flips. Other option changes made by setDownWedge do
        // not trigger a repaint here.
        if (
            (opts0 & 0x100000) != (opts & 0x100000)
           ) {
            repaintMols();
        }
    }

    /** Enables/disables that the bond being dragged drags its atom
     * along with it.
     * @param v
     */
    public void setBondDraggedAlong(boolean v) {
        changeProperty("bondDraggedAlong", String.valueOf(v));
        userSettings.setBondDraggedAlong(v);
    }

    /** Enables/disables that valence errors being visualized or not.
     * @param v
     */
    public void setValenceErrorVisible(boolean v) {
        changeProperty("valenceErrorVisible", String.valueOf(v));
        userSettings.setValenceErrorVisible(v);
    }

    /** Enables/disables that reaction errors being visualized or not.
     * @param v
     */
    public void setReactionErrorVisible(boolean v) {
        changeProperty("reactionErrorVisible", String.valueOf(v));
        userSettings.setReactionErrorVisible(v);
    }

    /**
     * Returns <code>true</code> if atom numbers are to be displayed.
     * @return <code>true</code> if atom numbers are to be displayed.
     */
    public boolean isAtomNumbersVisible() {
        return painterCommon.isAtomNumbersVisible();
    }

    /** Sets that the atom numbers be or not be displayed.
     * @param v
     */
    public void setAtomNumbersVisible(boolean v) {
        int opts0 = painterCommon.getDispopts();
        painterCommon.setAtomNumbersVisible(v);
        changeProperty("atomNumbersVisible", String.valueOf(v));
        setDispoptsMenuItems();
        if (fireDispoptsChange(opts0)) {
            repaintMols();
        }
    }

    /**
     * Returns <code>true</code> if atom-atom mappings are to be displayed.
     * @return <code>true</code> if atom-atom mappings are to be displayed.
     */
    public boolean isAtomMappingVisible() {
        return painterCommon.isAtomMappingVisible();
    }

    /**
     * Sets that the atom-atom mappings be or not be displayed.
     * @param v
     */
    public void setAtomMappingVisible(boolean v) {
        int opts0 = painterCommon.getDispopts();
        painterCommon.setAtomMappingVisible(v);
        changeProperty("atomMappingVisible", String.valueOf(v));
        setDispoptsMenuItems();
        if (fireDispoptsChange(opts0)) {
            repaintMols();
        }
    }

    /** Returns true if lone pairs are to be displayed */
    public boolean areLonePairsVisible() {
        return painterCommon.areLonePairsVisible();
    }

    public void setLonePairsVisible(boolean v) {
        int opts0 = painterCommon.getDispopts();
        painterCommon.setLonePairsVisible(v);
        changeProperty("lonePairsVisible", String.valueOf(v));
        setDispoptsMenuItems();
        if (fireDispoptsChange(opts0)) {
            repaintMols();
        }
    }


    /**
     * Returns <code>true</code> if the 'visible' property of GRIN descriptors
     * is set to true.
     * @return <code>true</code> if the 'visible' property of GRIN descriptors
     * is set to true.
     */
    public boolean isGrinvVisible() {
        return painterCommon.isGrinvVisible();
    }

    /** Sets that 'visible' property of GRIN descriptors
     * be or not be displayed.
     * @param v
     */
    public void setGrinvVisible(boolean v) {
        int opts0 = painterCommon.getDispopts();
        painterCommon.setGrinvVisible(v);
        changeProperty("grinv", String.valueOf(v));
        setDispoptsMenuItems();
        if (fireDispoptsChange(opts0)) {
            repaintMols();
        }
    }


    /**
     * Returns <code>true</code> if the panel has popup menus.
     * @return <code>true</code> if the panel has popup menus.
     */
    public boolean arePopupMenusEnabled() {
        return popupMenusEnabled;
    }

    /**
     * Enables or disable the popup menu.
     * @param b the new status of the popup menu.
     */
    public void setPopupMenusEnabled(boolean b) {
        boolean old = arePopupMenusEnabled();
        popupMenusEnabled = b;
        changeProperty("popupMenusEnabled", String.valueOf(b));
        // changeListeners starts as null, so it must be assigned before this setter is called.
        changeListeners.firePropertyChange("popupMenusEnabled", old, b);
    }

    /**
     * Sets the status of the "Drag to spin" toggle button.
     * @param v
     */
    public void setDragToSpin(boolean v) {
        animDragToSpinAction.setSelected(v);
    }

    /**
     * Returns the status of the "Drag to spin" toggle button.
     * @return the status of the "Drag to spin" toggle button.
     */
    public boolean getDragToSpin() {
        return animDragToSpinAction.isSelected();
    }


    public int getAutoAromatize() {
        return autoAromatize;
    }

    /** Sets the method of aromatization when reading in a
     * molecule.
     * @param v the aromatization method.
     */
    public void setAutoAromatize(int v) {
        autoAromatize = v;
    }

    public int getAutoHydrogenize() {
        return autoHydrogenize;
    }

    /** Sets the automatic hydrogenization mode.
     * @param v the hydrogenization mode.
     */
    public void setAutoHydrogenize(int v) {
        autoHydrogenize = v;
    }

    public boolean getAutoClean() {
        return autoClean;
    }

    /** Sets if the new imported structure automatically
     * should be cleaned up or not.
     * @param b true if on import clean up should be carried out
     */
    public void setAutoClean(boolean b) {
        autoClean = b;
    }


    /**
     * Returns the debug level of <code>MolPanel</code>.
     * @return the debug level.
     */
    public int getDebug() {
        return debug;
    }

    /**
     * Sets the debug level of <code>MolPanel</code>.
     * @param d the debug level.
     * @see #getDebug()
     */
    public void setDebug(int d) {
        // The old value is boxed before the field is overwritten, so the event carries the real
        // previous level. As with setPopupMenusEnabled, changeListeners must already be set.
        Object old = new Integer(debug);
        debug = d;
        changeProperty("debug", String.valueOf(d));
        changeListeners.firePropertyChange("debug", old, new Integer(d));
    }


    ////// LOAD SAVE

    /**
     * Returns an array of command parameters for load/save module.
     *
     * @param f a file.
     * @param opts the loadsave options.
     * @param what the command.
     * @param mol the reference molecule.
     * @return an array of command parameters for load/save module.
     */
    public abstract Object[] getLoadSaveArgs(File f, String opts,
                                             String what, Molecule mol);

    /**
     * Starts molfile save operation in a new thread.
     * @param f the file.
     * @param opts loadsave option.
     * @param what the command.
     * @param mol the molecule.
     * @param p the molecule painter.
     * @param inNewFile
     */
    public final void saveMolfile(File f, String opts, String what, Molecule mol,
                            MolPainter p, boolean inNewFile) {
        // The short form always runs the save in a new thread.
        saveMolfile(f, opts, what, mol, p, inNewFile, true);
    }

    /**
     * Starts a molfile saving operation.
     * Loads the load/save module if needed.
     * @param f the file.
     * @param opts loadsave option.
     * @param what the command.
     * @param mol the molecule.
     * @param p the molecule painter.
     * @param inNewFile
     * @param inNewThread
     * @see #saveMolfile(File, String, String, Molecule, MolPainter, boolean)
     * @see #getLoadSaveArgs
     * @see #openMolfile
     */
    public final void saveMolfile(File f, String opts, String what,
                             Molecule mol, MolPainter p, boolean inNewFile,
                             boolean inNewThread) {
        // The view transform is stored in the molecule's document before saving, but only when
        // both the document and the painter exist.
        if (mol != null) {
            MDocument doc = mol.getDocument();
            if (doc != null && p != null) {
                p.storeRTransformInDocument(doc);
            }
        }
        // The module must be loaded before the command is built and sent, because loadsave is used
        // right after without a check.
        loadLoadSaveModule(inNewFile);
        Object[] v = getLoadSaveArgs(f, opts, what, mol);
        loadsave.callback("setInNewThread", new Boolean(inNewThread));
        loadsave.callback("setCommand", v);
    }

    /**
     * Starts opening of a file.
     * Loads the load/save module if needed.
     * @param f the file.
     * @param opts loadsave option.
     * @see #getLoadSaveArgs
     * @see #saveMolfile(File, String, String, Molecule, MolPainter, boolean)
     */
    public final void openMolfile(File f, String opts) {
        loadLoadSaveModule(false);
        // Opening passes no reference molecule and does not set the thread flag.
        Object[] v = getLoadSaveArgs(f, opts, "open", null);
        loadsave.callback("setCommand", v);
    }

    /**
     * Subclasses can override this to load a different load/save module.
     */
    protected String getLoadSaveModuleName() {
        return "common.swing.LoadSave";
    }

    /**
     * Loads the load/save module.
     * @param inNewFile
     */
    private void loadLoadSaveModule(boolean inNewFile) {
        // The module is created once. The starting file is chosen only on that first load; later
        // calls ignore inNewFile.
        if (loadsave == null) {
            loadsave = (CallbackIface) MarvinModule.load(getLoadSaveModuleName(), this);
            if (loadsave != null) {
                loadsave.callback("setMolPanel", this);
                File ff = null;
                // For a new file the current molecule file is skipped, so the module starts in the
                // molecule directory, if one is set.
                if (!inNewFile) {
                    ff = moleculeFile;
                }
                if (ff == null) {
                    ff = moleculeDirectory;
                }
                if (ff != null) {
                    loadsave.callback("setFile", ff);
                }
            }
        }
    }

}
