package beldetia.marvin.common.swing;
import beldetia.marvin.VersionInfo;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.plugin.CommandPlugger;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.marvin.util.ParentPanelIface;
import beldetia.marvin.util.SwingUtil;
import beldetia.struc.Molecule;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public abstract class MolPanel extends JPanel implements CallbackIface, Runnable, ClipboardOwner, KeyListener,
                                                         ActionListener, DispOptConsts, PropertyChangeListener,
                                                         ParentPanelIface {
    public static final String mver = VersionInfo.MARVIN_VERSION;

    public static final boolean NETSCAPE_FOCUS_CRASH_BUG;
    public static final ResourceBundle GRESOURCES;

    private static Font smallFont = new Font("SansSerif", Font.PLAIN, 10);

    private static final Hashtable COLOR_SCHEME_NAMES;

    private transient Object molPanelLock;

    public final MolPainterCommon painterCommon = new MolPainterCommon();

    protected boolean colorSchemeChangedFromGUI = false;

    protected JApplet applet = null;

    private transient Vector loaders;
    private UserSettings userSettings;
    private boolean saveIniEnabled = false;

    private ToggleButtonActionGroup implicitHActions;

    private Hashtable vframes = new Hashtable();
    private transient CallbackIface pluginManager = null;
    private transient MAction[] pluginActions;
    private transient String[] pluginGroups;
    private transient char[] pluginGroupMnemonics;
    protected transient MarvinModule jscripter = null;

    /**
     *  Create auxiliary data being transient. Fields which are created by this method should be marked transient too.
     */
    private void initTransient() {
        loaders = new Vector();
        molPanelLock = new Object();
    }

    /**
     * The plugin manager is loaded by name and kept only when its "init" callback returns
     * non-null. Any failure leaves pluginManager null.
     */
    private void initPluginManager() {
        try {
            Class cl = Class.forName("beldetia.marvin.plugin.PluginManager");
            pluginManager = (CallbackIface) cl.newInstance();

            if (pluginManager.callback("init", this) != null) {
                return;
            }

            pluginManager = null;
        } catch (Exception e) {
            // plugins are optional
        }
    }

    /**
     * Requires a non-null pluginManager. The three arrays are filled in parallel, so index i
     * refers to the same plugin in all of them.
     */
    private void initPluginActions() {
        int n = ((Integer) pluginManager.callback("getCount", null)).intValue();
        pluginActions = new MAction[n];
        pluginGroups = new String[n];
        pluginGroupMnemonics = new char[n];

        for (int i = 0; i < n; i++) {
            Integer index = new Integer(i);

            String menu = (String) pluginManager.callback("getMenu", index);
            String key = (String) pluginManager.callback("getKey", index);
            String okey = (String) pluginManager.callback("getOptionsKey", index);

            Character mnemonic = (Character) pluginManager.callback("getMnemonic", index);

            if (mnemonic != null) {
                // The mnemonic is put in front of the menu text in the form 'x', the same prefix
                // getLabelResource removes.
                menu = "'" + mnemonic + "'" + menu;
            }

            String group = (String) pluginManager.callback("getGroup", index);
            Character groupmnemonic = (Character) pluginManager.callback("getGroupMnemonic", index);

            pluginActions[i] = new MAction("plugin_" + key, menu, null);
            pluginGroups[i] = group;
            // The group mnemonic is unboxed without a null check, so the plugin manager must
            // supply one for every index.
            pluginGroupMnemonics[i] = groupmnemonic.charValue();
        }
    }

    private void readObject(ObjectInputStream in)
                     throws ClassNotFoundException, IOException {
        // Transient fields are not serialized, so they must be rebuilt right after the default
        // read, before anything uses loaders or molPanelLock.
        in.defaultReadObject();
        initTransient();
        setDispoptsMenuItems();

        // vframes maps each window to an Integer. A non-null, non-zero value means the window is
        // shown again after deserialization.
        Enumeration en = vframes.keys();

        while (en.hasMoreElements()) {
            Window f = (Window) en.nextElement();
            Integer v = (Integer) vframes.get(f);
            f.setVisible((v != null) && (v.intValue() != 0));
        }
    }

    /**
     * Returns false without touching any component if the look and feel cannot be set. The
     * "updated" list stops the applet, this panel, the enclosing window and the vframes windows
     * from being refreshed twice.
     */
    public boolean setSkin(String skin) {
        try {
            UIManager.setLookAndFeel(skin);
            userSettings.put("skin", skin);
            changeProperty("skin", skin);
        } catch (Exception e) {
            return false;
        }
        java.util.Vector updated = new java.util.Vector();
        if (applet != null) {
            SwingUtilities.updateComponentTreeUI(applet);
            applet.validate();
            updated.addElement(applet);
        }
        SwingUtilities.updateComponentTreeUI(this);
        validate();
        updated.addElement(this);
        Container parent;
        // Walks up the parents to the first enclosing Window, or stops at null when the panel is
        // not in a window.
        for (parent = this; parent != null && !(parent instanceof Window);
             parent = parent.getParent()) {
            ;
        }
        if (parent != null && !updated.contains(parent)) {
            SwingUtilities.updateComponentTreeUI(parent);
            parent.validate();
        }

        Enumeration enm = vframes.keys();
        Object o = null;
        while (enm.hasMoreElements()) {
            try {
                o = enm.nextElement();
                if (!updated.contains(o)) {
                    Window win = (Window) o;
                    SwingUtilities.updateComponentTreeUI(win);
                    // Frames are packed after the UI update so their sizes fit the new look and
                    // feel.
                    win.pack();
                    updated.addElement(win);
                }
            } catch (ClassCastException cce) {
                ;
            }
        }
        return true;
    }

    public static String getColorSchemeName(String key) {
        return (String) COLOR_SCHEME_NAMES.get(key);
    }

    public boolean isSaveIniEnabled() {
        return saveIniEnabled;
    }

    /**
     * Only a top-level panel may enable ini saving. A panel that has a parent MolPanel throws even
     * when disabling.
     */
    public void setSaveIniEnabled(boolean v) {
        if (getParentMolPanel() != null) {
            throw new IllegalArgumentException("Cannot enable ini file saving for child window");
        }

        saveIniEnabled = v;
    }


    public UserSettings getUserSettings() {
    	return userSettings;
    }

    public void setUserSettings(UserSettings settings) {
        userSettings = settings;
    }

    /**
     * Routes display changes to the painter and the dispopts bit field. Each case clears its own
     * mask, ORs in the new bits and leaves every other bit of getDispopts() as it was.
     */
    public void propertyChange(PropertyChangeEvent ev) {
        if(painterCommon == null) return;
        Object src = ev.getSource();
        String key = ev.getPropertyName();
        Object val = ev.getNewValue();
        if(key.equals("downWedge")) {
            painterCommon.setDownWedge((String) val);
            repaintMols();
        } else if(key.equals("atomFont")) {
            setAtomFont((Font) val);
            repaintMols();
        } else if(key.equals("atomsize")) {
            setAtomsize(((Double) val).doubleValue());
            repaintMols();
        } else if(key.equals("wireThickness")) {
            painterCommon.setWireThickness(((Double) val).doubleValue());
            repaintMols();
        } else if(key.equals("stickThickness")) {
            painterCommon.setStickThickness(((Double) val).doubleValue());
            repaintMols();
        } else if(key.equals("ballRadius")) {
            painterCommon.setBallRadius(((Double) val).doubleValue());
            repaintMols();
        } else if(src instanceof ToggleButtonActionGroup) {
            int k = ((ToggleButtonActionGroup) src).getSelectedIndex();
            int opts0 = getDispopts();
            if(key.equals("implicitH")) {
                // The implicit H mode is the selected index, stored in the two lowest bits (mask
                // 0x3).
                setDispopts((opts0 & ~0x3) | k, true, false);
            } else if(key.equals("navmode")) {
                String s = (String) val;
                int m = getNavmodeFlags(s);
                // A negative value from getNavmodeFlags is stored as 0 in bits 3-5 (mask 0x38).
                if(m < 0) m = 0;
                setDispopts((opts0 & ~0x38) | m, true, false);
                setDefaultNavmode(s);
            } else if(key.equals("colorScheme")) {
                // The colour scheme is held in bits 6-7. For example, index 2 gives 2 << 6 = 0x80.
                // The GUI flag is raised only when the index actually differs from the stored one.
                int prev = (opts0 & 0xc0) >> 6;
                setDispopts((opts0 & ~0xc0) | (k << 6), true, false);
                if( k != prev )
                {
                    colorSchemeChangedFromGUI = true;
                }
            } else if(key.equals("rendering")) {
                // Rendering is held in bits 17-19. For example, index 3 gives 3 << 17 = 0x60000.
                setDispopts((opts0 & ~0xe0000) | (k << 17), true, false);
                setDefaultRendering((String) val);
                // Whether implicit H can be chosen depends on the rendering just set, so its
                // actions are re-enabled after setDispopts.
                implicitHActions.setEnabled(painterCommon.isImplicitHEnabled());
            } else if(key.equals("dispQuality")) {
                // The display quality is a single bit (23), so index 1 sets 0x800000 and index 0
                // clears it.
                setDispopts((opts0 & ~0x800000) | (k << 23), true, false);
            } else if(key.equals("chiralitySupport")) {
                setChiralitySupport(k);
            } else if(key.equals("clean2d")) {
                setClean2dOpts((String) val);
            } else if(key.equals("clean3d")) {
                setClean3dOpts((String) val);
            } else if(key.equals("aromatize")) {
                setAromatizeMethod(((Integer) val).intValue());
            }
        } else if(src instanceof ToggleButtonAction) {
            // Toggle actions are identified by their action command rather than the event's
            // property name. Each one maps to a single dispopts bit.
            ToggleButtonAction t = (ToggleButtonAction) src;
            key = t.getActionCommand();
            boolean s = t.isSelected();
            int opts0 = getDispopts();
            if(key.equals("atomSymbolsVisible")) {
                setDispopts((opts0 & ~0x400) | (s ? 0x400 : 0), true, false);
            } else if(key.equals("setColoringEnabled")) {
                setDispopts((opts0 & ~0x100) | (s ? 0x100 : 0), true, false);
            } else if(key.equals("explicitH")) {
                setDispopts((opts0 & ~0x4) | (s ? 0x4 : 0), true, false);
            } else if(key.equals("atomNumbersVisible")) {
                setDispopts((opts0 & ~0x800) | (s ? 0x800 : 0), true, false);
            } else if(key.equals("atomMappingVisible")) {
                setDispopts((opts0 & ~0x1000) | (s ? 0x1000 : 0), true, false);
            } else if(key.equals("lonePairsVisible")) {
                setDispopts((opts0 & ~0x1000000) | (s ? 0x1000000 : 0), true, false);
            } else if(key.equals("grinv")) {
                setDispopts((opts0 & ~0x200) | (s ? 0x200 : 0), true, false);
            } else if(key.equals("blens")) {
                setDispopts((opts0 & ~0x2000) | (s ? 0x2000 : 0), true, false);
            } else if(key.equals("rgroupsVisible")) {
                setDispopts((opts0 & ~0x4000000) | (s ? 0x4000000 : 0), true, false);
            } else if(key.equals("ezVisible")) {
                setDispopts((opts0 & ~0x10000) | (s ? 0x10000 : 0), true, false);
            } else if(key.equals("absLabel")) {
                setAbsLabelVisibility(s);
            }

        } else if(src == userSettings) {
            if(key.equals("clean2dOpts")) {
                setClean2dOpts(userSettings.getClean2dOpts());
            } else if(key.equals("clean3dOpts")) {
                setClean3dOpts(userSettings.getClean3dOpts());
            } else if(key.equals("aromatizeMethod")) {
                setAromatizeMethod(userSettings.getAromatizeMethod());
            }
        }
    }

    public Font getSmallFont() {
        return smallFont;
    }

    /**
     * Returns the first container, searching upward from root, that holds a non-null menu bar. A
     * JRootPane is checked before a JFrame.
     */
    private static Component getMarvinMenuBarContainer(JRootPane root) {
        for (Component c = root; c != null; c = c.getParent()) {
            JMenuBar mb = null;

            if (c instanceof JRootPane) {
                mb = ((JRootPane) c).getJMenuBar();
            }

            if (c instanceof JFrame) {
                mb = ((JFrame) c).getJMenuBar();
            }

            if (mb != null) {
                return c;
            }
        }

        return null;
    }

    public static JMenuBar getMarvinMenuBar(JRootPane root) {
        Component c = getMarvinMenuBarContainer(root);

        if (c == null) {
            return null;
        }

        if (c instanceof JRootPane) {
            return ((JRootPane) c).getJMenuBar();
        }

        if (c instanceof JFrame) {
            return ((JFrame) c).getJMenuBar();
        }

        return null;
    }

    /**
     * Replaces a menu bar only where one is already present. Returns false when no ancestor has a
     * menu bar.
     */
    protected static boolean updateMarvinMenuBar(JRootPane root, JMenuBar mb) {
        Component c = getMarvinMenuBarContainer(root);

        if (c == null) {
            return false;
        }

        if (c instanceof JRootPane) {
            JRootPane croot = (JRootPane) c;
            croot.setJMenuBar(mb);
            c.validate();

            return true;
        }

        if (c instanceof JFrame) {
            JFrame f = (JFrame) c;
            f.setJMenuBar(mb);

            return true;
        }

        return false;
    }

    public static JMenu createMenuG(String key) {
        return SwingUtil.createMenu(GRESOURCES, key, true);
    }

    public static JMenu createMenuG(String key, boolean mnemo) {
        return SwingUtil.createMenu(GRESOURCES, key, mnemo);
    }

    protected static String getDefaultLocales() {
        String locales = null;
        if(GRESOURCES != null) try {
            locales = GRESOURCES.getString("LOCALES");
        }
        catch(MissingResourceException ex) {
        }
        return locales;
    }
    public static ResourceBundle getResourceBundle(String name) {
        String locales = getDefaultLocales();
        return CommandPlugger.getResourceBundle(name, locales);
    }

    /**
     * Removes a quoted one-character mnemonic prefix. For example, "'F'File" becomes "File". The
     * label must be longer than three characters, so "'F'" alone is returned unchanged.
     */
    public static String getLabelResource(ResourceBundle rc, String key) {
        String label = rc.getString(key);
        if (label.startsWith("'") && (label.length() > 3) &&
                (label.charAt(2) == '\'')) {
            return label.substring(3);
        }

        return label;
    }

    /**
     * Returns false, and leaves the focus unchanged, when the Netscape flag is set.
     */
    public static final boolean changeFocus(Component owner) {
        if (!NETSCAPE_FOCUS_CRASH_BUG) {
            requestFocusInWindow(owner);
            return true;
        }

        return false;
    }

    /**
     * When the Netscape flag is set, only Windows receive the listener. The result is true in
     * every case.
     */
    public static final boolean allowKeyListener(Component target, KeyListener listener) {
        if (!NETSCAPE_FOCUS_CRASH_BUG ||
                (target instanceof Window) && NETSCAPE_FOCUS_CRASH_BUG) {
            target.addKeyListener(listener);

            return true;
        }

        return true;
    }


    /**
     * Tries the formats in the listed order and returns {text, format} for the first one that
     * converts. If all of them fail, the first exception is thrown, not the last.
     */
    public static String[] trySmilingFormats(Molecule mol) throws Throwable {
        String[] fmts = new String[]{"smiles" , "smarts", "cxsmiles", "cxsmarts"};

        Throwable exception = null;

        for (int i = 0; i < fmts.length; i++) {

            try {
                String[] r = new String[2];
                r[0] = mol.toFormat(fmts[i]);
                r[1] = fmts[i];

                return r;
            } catch (Throwable ex) {
                if (exception == null) {
                    exception = ex;
                }
            }
        }

        if (exception != null) {
            throw exception;
        }

        return null;
    }

    public boolean isMyTemplatesEnabled() {
        return false;
    }

    /**
     * Does nothing outside an applet. The scripter is loaded only once and receives the applet
     * before its first script. Security exceptions are reported through firewallError.
     */
    public void js(String script) {
        if(applet == null) return;

        try {
            beginHourglass();
            try {
                if(jscripter == null) {
                    jscripter =
                        (MarvinModule) MarvinModule.load
                            ("view.JavaScripter", this);
                    if(jscripter != null)
                        jscripter.modfunc(applet);
                }
            } finally {
                endHourglass();
            }
            if(jscripter != null) jscripter.modfunc(script);
        } catch(java.lang.SecurityException sex) {
            firewallError(sex, null);
        }
    }

    public final String getVersion() {
        return mver;
    }

    /**
     * Callers rely on the order of the returned array: toolbar, page field, total-pages label,
     * previous button, next button.
     */
    public JComponent [] addStatusBarItems(ActionListener l)
    {
        final JToolBar statusBar = new JToolBar();

        statusBar.setFloatable(false);

        statusBar.setLayout( new BoxLayout(statusBar, BoxLayout.X_AXIS) );

        JButton firstPageButton = makeNavigationButton("firstPage",
                                        GRESOURCES.getString("firstToolTipText"),
                                        GRESOURCES.getString("first"),
                                        "First16",
                                        l);

        allowKeyListener(firstPageButton,this);

        JButton previousPageButton = makeNavigationButton("previousPage",
                                        GRESOURCES.getString("backToolTipText"),
                                        GRESOURCES.getString("back"),
                                        "Back16",
                                        l);

        allowKeyListener(previousPageButton,this);

        JButton nextPageButton = makeNavigationButton("nextPage",
                                        GRESOURCES.getString("forwardToolTipText"),
                                        GRESOURCES.getString("next"),
                                        "Forward16",
                                        l);

        allowKeyListener(nextPageButton,this);

        JButton lastPageButton = makeNavigationButton("lastPage",
                                        GRESOURCES.getString("lastToolTipText"),
                                        GRESOURCES.getString("last"),
                                        "Last16",
                                        l);

        allowKeyListener(lastPageButton,this);

        JTextField selectedPageField = new JTextField("     ", 5);
        selectedPageField.setColumns(5);
        selectedPageField.setMaximumSize(new Dimension(50,25));
        selectedPageField.addActionListener(l);
        selectedPageField.setActionCommand("goToPage");


        JLabel pageLabel = new JLabel(GRESOURCES.getString("page") + ":  ");


        Font f = pageLabel.getFont();
        // A plain copy of the label font is used so the label and the page field match.
        Font font = new Font(f.getName(), Font.PLAIN, f.getSize());

        pageLabel.setFont(font);
        selectedPageField.setFont(font);

        pageLabel.setSize(pageLabel.getWidth(), nextPageButton.getHeight());


        JLabel allPagesLabel = new JLabel();
        allPagesLabel.setSize(allPagesLabel.getWidth(), nextPageButton.getHeight());
        allPagesLabel.setFont(font);

        statusBar.add(pageLabel);
        statusBar.add(firstPageButton);
        statusBar.add(previousPageButton);
        statusBar.add(selectedPageField);
        statusBar.add(nextPageButton);
        statusBar.add(lastPageButton);
        statusBar.add(allPagesLabel);

        JComponent [] res = new JComponent [5];
        res[0] = statusBar;
        res[1] = selectedPageField;
        res[2] = allPagesLabel;
        res[3] = previousPageButton;
        res[4] = nextPageButton;
        return res;
    }

    private JButton makeNavigationButton(String actionCommand,
                                         String toolTipText,
                                         String altText,
                                         String imageName,
                                         ActionListener l) {
        // The icon is looked up relative to the SketchPanel class. If the image is missing, the
        // alt text is used as the button caption.
        String imgLocation =
                "/beldetia/marvin/sketch/swing/" + imageName + ".gif";
        URL imageURL = SketchPanel.class.getResource(imgLocation);
        JButton button;
        if(imageURL != null) {
            // image found
            ImageIcon imageIcon = new ImageIcon(imageURL, altText);
            button = new JButton(imageIcon);
        } else {
            // no image found
            button = new JButton(altText);
        }
        button.setActionCommand(actionCommand);
        button.setToolTipText(toolTipText);
        button.addActionListener(l);
        button.setBorder(BorderFactory.createRaisedBevelBorder());
        button.setMaximumSize(new Dimension(25,20));

        return button;
    }

    /**
     * Called by reflection so the code still runs where setFocusable is absent. Any failure is
     * ignored, and the component keeps its current focusability.
     */
    public static void allowFocus(Component c, boolean b)
    {
        try {
            Class [] paramtypes = new Class [1];
            paramtypes[0] = boolean.class;
            Method setFocusable = c.getClass().getMethod("setFocusable",
                          paramtypes);
            Object [] params = new Object[1];
            params[0] = new Boolean(b);
            setFocusable.invoke(c,params);
        }
        catch(Throwable thw) {
        }
    }

    /**
     * Uses requestFocusInWindow when the runtime provides it, and falls back to requestFocus
     * otherwise.
     */
    public static void requestFocusInWindow(Component c)
    {
        if( c == null ) return;
        try
        {
            Method requestFocusInWindow = c.getClass().getMethod("requestFocusInWindow");
            Object [] args = new Object[0];
            requestFocusInWindow.invoke(c, args);
        }
        catch(Throwable thw)
        {
            c.requestFocus();
        }
    }

    /**
     * MarvinSpace and Jogl are probed by name before the viewer is created reflectively. An applet
     * passes its code base to the three-argument constructor.
     */
    protected CallbackIface loadMSpaceViewer() throws Exception {

        try {
            Class.forName("beldetia.marvin.space.gui.MSpace");
        } catch(ClassNotFoundException cne) {
            error("MarvinSpace is not available", cne);
        }

        try {
            Class.forName("com.sun.opengl.impl.NativeLibLoader");
        } catch(ClassNotFoundException cne) {
            error("Jogl is not available", cne);
        }

        Class MSpaceViewerClass = Class.forName("beldetia.marvin.space.gui.MSpaceViewer");
        CallbackIface msw = null;
        if(applet != null) {
            msw = (CallbackIface)MSpaceViewerClass.getConstructor(boolean.class, URL.class, boolean.class).newInstance(Boolean.TRUE, applet.getCodeBase(), Boolean.FALSE);
        } else {
            msw = (CallbackIface)MSpaceViewerClass.getConstructor(boolean.class, URL.class).newInstance(Boolean.TRUE, null);
        }

        return msw;
    }

    protected JDialog getMSpaceDialog(CallbackIface msw) throws Exception {
        if(msw == null) return null;
        // The callback may return an error object instead of a dialog. This is why the cast is
        // guarded.
        Object msf = msw.callback("getMSpaceDialog", this);
        JDialog mspaceDialog = null;

        try {
            mspaceDialog = (JDialog)msf;
        } catch (ClassCastException e) {

            if (msf instanceof UnsatisfiedLinkError) {
                UnsatisfiedLinkError ule = (UnsatisfiedLinkError)msf;

                // Only an UnsatisfiedLinkError whose message contains this phrase after its first
                // character is reported. Other link errors are rethrown.
                if (ule.getMessage().lastIndexOf("already loaded in another classloader") > 0) {
                    error("MarvinSpace libraries are already loaded in another classloader. Please restart your browser.", ule);
                } else {
                    throw ule;
                }

            } else if (msf instanceof Exception) {
                throw (Exception)msf;
            } else {
                error("Internal error creating MarvinSpace Viewer", e);
            }
        }

        return mspaceDialog;
    }

}
