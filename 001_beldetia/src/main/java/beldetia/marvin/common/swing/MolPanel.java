package beldetia.marvin.common.swing;
import beldetia.marvin.VersionInfo;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.marvin.util.ParentPanelIface;
import beldetia.marvin.util.text.EncodingUtil;
import beldetia.marvin.util.text.MStringTokenizer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToolBar;

/**
 * Base class for applet's functionality.
 */
public abstract class MolPanel extends JPanel
    implements CallbackIface, Runnable, 
        ClipboardOwner, KeyListener, ActionListener, DispOptConsts,
        PropertyChangeListener, ParentPanelIface 
{
    private static final long serialVersionUID = -19578023165217718L;
    public static final String mver = VersionInfo.MARVIN_VERSION;

    protected static final int HELP_CONTENTS = 0;
    protected static final int HELP_QUICKHELP = 1;
    protected static final int HELP_ABOUT = 2;
    protected static final int HELP_ABOUTJVM = 3;

    public static final boolean NETSCAPE_CLOSE_FREEZE_BUG;
    public static final boolean NETSCAPE_FOCUS_CRASH_BUG;

    public static final int LS_FILE = 0;
    public static final int LS_FMT = 1;
    public static final int LS_CMD = 2;
    public static final int LS_MOL = 3;
    public static final int LS_MOLCOUNT = 4;

    protected static CallbackIface JAVA12_UTIL;
    public static final ResourceBundle GRESOURCES;
    private static final ResourceBundle RESOURCES; 
    private static final String NEW_THREAD_BUG_DESC;

    private static Font normalFont = new Font("SansSerif", Font.PLAIN, 12);
    private static Font smallFont = new Font("SansSerif", Font.PLAIN, 10);

    private static final String [] IMPLICITH_LABELS; 
    private static final String [] MM_LABELS;
    private static final String [] COLOR_SCHEME_LABELS;
    private static final Hashtable COLOR_SCHEME_NAMES;
    private static final String [] RENDERING_LABELS;
    private static final String [] QUALITY_LABELS;
    private static final String [] CLEAN2D_LABELS; 
    private static final String [] CLEAN2D_OPTS;
    private static final String [] CLEAN3D_LABELS; 
    private static final String [] CLEAN3D_OPTS; 
    private static final String [] AROMATIZE_LABELS; 
    private static final Integer [] AROMATIZE_OPTS;
    private static final String [] CHIRALITYSUPPORT_LABELS;

    private transient Object molPanelLock;

    private boolean batik_lib_present; 
    private static boolean EMF_SUPPORTED;
    private static boolean PDF_SUPPORTED;

    private static boolean isPluginsConfigExists = false;
    private boolean popupMenusEnabled = true;
    private transient JMenu toolsMenu = null;

    public boolean experimentalEnabled = false;
    private int cleanDim = 2;

    public final MolPainterCommon painterCommon = new MolPainterCommon(); 

    private Color molbg;

    protected boolean colorSchemeChangedFromGUI = false;
 
    /**
     * Properties modified by this object
     * are registered using this object.
     */
    public PropertyChangeSupport changeListeners = null;

    /**
     * Next init stage: 0 runs molInit, 1 runs molStart.
     */
    protected int initlevel = 0;
    protected JApplet applet = null;

    protected Window parentWindow = null;
    protected boolean parentIsDialog = false;
   
    protected boolean autoScale = false;
    
    protected double bondFudge = 1.12;
    protected boolean guessBonds = false;
    protected int [] maxBonds = new int[256];

    protected Vector menuBarChangeListeners = new Vector();
    protected Vector actionListeners = new Vector();
    protected URL defaultHelpURL = null;
    protected URL defaultQuickHelpURL = null;

    protected String nextTimerAction = null;

    protected transient boolean isSavedBeforeExit = false;

    private MolPanel parentMolPanel;
    private transient Vector loaders;
    private int autoAromatize = 0;
    private int autoHydrogenize = 0;
    private boolean autoClean = false;
    private Properties properties = new Properties();
    private UserSettings userSettings;
    private boolean loadingEnabled = true;
    private boolean incompatibleClassErrorDisplayed = false;
    private int debug = 0;
    private String molFormat = "DEFAULT";
    private CallbackIface edsrcwin = null;
    private long lastFirewallError = 0;
    private Vector runArgs = new Vector();
    private Vector runArgs2 = new Vector();
    private transient JColorChooser backgroundColorChooserPane = null;
    private transient JColorChooser foregroundColorChooserPane = null;
    private File moleculeFile = null;
    private File moleculeDirectory = null;
    private File imageFile = null;
    private boolean saveIniEnabled = false;
    private URL imageSaveURL = null;
    private URL imageShowURL = null;
    private transient CallbackIface loadsave = null;
    private transient CallbackIface multiMoleculeSave = null;
    private transient MarvinModule exportImageOptionsDialog = null;
    private transient MarvinModule pngExportOptsDialog = null;
    private transient MarvinModule jpegExportOptsDialog = null;
    private transient MarvinModule svgExportOptsDialog = null;
    private transient MarvinModule vectGraphicsExportOptsDialog = null;

    private boolean saveimgFormatExists[]; 
    private MAction saveimgActions[];
    private MAction postimgActions[];
    private MAction navigationActions[];
    private MAction copyAction;
    private MAction copySMILESAction;
    private MAction pasteAction;
    private MAction editSourceAction;
    private MAction editPreferencesAction;
    private MAction helpContentsAction;
    private MAction helpQuickAction;
    private MAction aboutJVMAction;
    private MAction aboutMarvinAction;
    private MAction choosebgAction;
    private MAction whitebgAction;
    private MAction blackbgAction;
    private MAction aromatizeAction;
    private MAction dearomatizeAction;
    private MAction regenBondsAction;
    private MAction hAtomsAddAction;
    private MAction hAtomsRemoveAction;
    private MAction contractSgroupAction;
    private MAction expandSgroupAction;
    private MAction clean2dAction;
    private MAction clean3dAction;
    private MAction clean2dWedgeBondsAction;
    private MAction clean3dSelectConformerAction;
    private MAction resetView;
    private MAction openMSpaceAction;
    private ToggleButtonActionGroup rbPropActions[]; 
    private ToggleButtonActionGroup implicitHActions;
    protected ToggleButtonActionGroup navmodeActions;
    private int navmodeMap[];
    private String navmodeNoneLabel = null;
    private ToggleButtonActionGroup colorSchemeActions;
    private ToggleButtonActionGroup renderingActions;
    private ToggleButtonActionGroup dispQualityActions;
    private ToggleButtonActionGroup chiralitySupportActions;
    private ToggleButtonAction absLabelAction;
    private ToggleButtonAction flagPropActions[]; 
    private ToggleButtonAction setColoringEnabledAction;
    private ToggleButtonAction atomSymbolsVisibleAction;
    private ToggleButtonAction explicitHAction;
    private ToggleButtonAction grinvAction;
    private ToggleButtonAction atomNumbersVisibleAction;
    private ToggleButtonAction atomMappingVisibleAction;
    private ToggleButtonAction lonePairsVisibleAction;
    private ToggleButtonAction blensAction;
    private ToggleButtonAction rgroupsAction;
    private ToggleButtonAction ezVisibleAction;
    private ToggleButtonActionGroup clean2dOptActions;
    private ToggleButtonActionGroup clean3dOptActions;
    private ToggleButtonActionGroup aromatizeLevelActions;
    private ToggleButtonAction animDragToSpinAction;

    // Status bar and paging controls
    protected JToolBar statusBar;
    protected JTextField selectedPageField;
    protected JLabel allPagesLabel;
    protected JButton previousPageButton;
    protected JButton nextPageButton;

    private Hashtable vframes = new Hashtable();
    private Hashtable molCache = new Hashtable();
    private boolean cacheMols = false;
    private Cursor cursor = null;
    
    protected final Cursor[] navmodeCursors;
    
    private int waitcount = 0;
    private boolean javaChecked = false;
    private double animFPS;
    private double animDelay;
    private static Clipboard mclipboard = null;
    private transient CallbackIface pluginManager = null;
    private transient MAction[] pluginActions;
    private transient String[] pluginGroups;
    private transient char[] pluginGroupMnemonics;
    private Point keyPressWindowLocation = null;

    protected transient MarvinModule jscripter = null;

    static {
        GRESOURCES = getResourceBundle("beldetia/marvin/dict");
        RESOURCES = getResourceBundle(MolPanel.class.getName());

        String ver = System.getProperty("java.version");
        System.getProperty("os.name");
        String osver = System.getProperty("os.version");
        String browser = null;

        EMF_SUPPORTED = Environment.IMAGECOPY_ENABLED;
        PDF_SUPPORTED = Environment.IMAGECOPY_ENABLED;
        
        try {
            browser = System.getProperty("browser");
        } catch (SecurityException se) {
        }

        // The browser system property may be refused by a security manager; the catch above leaves
        // it null, so this flag is then false.
        NETSCAPE_FOCUS_CRASH_BUG = browser != null &&
            Environment.MACOS && osver.startsWith("10.2") &&
            ver.startsWith("1.3.1");
        NETSCAPE_CLOSE_FREEZE_BUG = ver.equals("1.1.5");

        NEW_THREAD_BUG_DESC = RESOURCES.getString("newThreadBugDesc");

        // The helper is loaded by name only outside 1.1 runtimes; if loading or instantiation
        // fails, JAVA12_UTIL stays null and callers must check for that.
        if (!ver.startsWith("1.1")) {
            CallbackIface u = null;
            try {
                Class cl = Class.forName("beldetia.marvin.util.U12");
                u = (CallbackIface) cl.newInstance();
            } catch (Exception ex) {
            }
            JAVA12_UTIL = u;
        } else {
            JAVA12_UTIL = null;
        }

        IMPLICITH_LABELS = getSeparatedStringArrayRC("implicitHLabels");
        MM_LABELS = getSeparatedStringArrayRC("navmodeLabels");
        COLOR_SCHEME_LABELS = getSeparatedStringArrayRC("colorSchemeLabels");
        RENDERING_LABELS = getSeparatedStringArrayRC("renderingLabels");
        QUALITY_LABELS = getSeparatedStringArrayRC("dispQualityLabels");
        CLEAN2D_LABELS = getSeparatedStringArrayRC("clean2dOptLabels");
        CLEAN2D_OPTS = getSeparatedStringArrayRC("clean2dOpts");
        CLEAN3D_LABELS = getSeparatedStringArrayRC("clean3dOptLabels");
        CLEAN3D_OPTS = getSeparatedStringArrayRC("clean3dOpts");
        AROMATIZE_LABELS = getSeparatedStringArrayRC("aromatizeLevelLabels");
        AROMATIZE_OPTS = new Integer[] { new Integer(1), new Integer(2) };
        CHIRALITYSUPPORT_LABELS = getSeparatedStringArrayRC("chiralitySupportOptLabels");

        COLOR_SCHEME_NAMES = new Hashtable();
        // Each color scheme is mapped to the label at the same index, so the label resource must
        // list at least as many entries as COLOR_SCHEMES or class initialization fails.
        for (int i=0;i<COLOR_SCHEMES.length;i++) {
            COLOR_SCHEME_NAMES.put(COLOR_SCHEMES[i],COLOR_SCHEME_LABELS[i]);
        }

        // Only the existence of the plugin configuration is recorded here; the stream is closed
        // unread, and the flag stays false if closing fails.
        InputStream is = Environment.getResourceAsStream(MolPanel.class, "/xjars/plugins.properties");
        if (is != null) {
            try {
                is.close();
                isPluginsConfigExists = true;
            } catch (IOException e) {
                System.err.println("Error reading plugin configuration:\n/xjars/plugins.properties.");        
            }
        }
    }

    private static String[] getSeparatedStringArrayRC(String key)
    {
        return MStringTokenizer.getStringArrayRC(key,RESOURCES);
    }

    public MolPanel(
        Component parent, int dim, UserSettings settings, 
        int navmap[], String navnonelabel) 
    {
        super();

        molbg = painterCommon.getBackground();

        userSettings = settings;
        navmodeMap = navmap;
        navmodeNoneLabel = navnonelabel;

        // A top-level panel, with no parent or with an applet parent, owns a UserSettings. It
        // reads the settings file itself only outside an applet and registers as an owner, which
        // exit() counts.
        if (parent == null || parent instanceof JApplet) {
            parentMolPanel = null;
            applet = (JApplet) parent;
            if (settings == null) {
                userSettings = new UserSettings();
                if (applet == null) {
                    userSettings.tryToLoad();
                }
            }
            userSettings.addOwner(this);
        } else if (parent instanceof MolPanel) {
            // A child panel shares its parent's applet and, unless given its own, its parent's
            // settings. It only listens for changes and does not add itself as an owner. Any other
            // parent type leaves both parentMolPanel and applet null and uses the settings exactly
            // as passed.
            parentMolPanel = (MolPanel) parent;
            applet = parentMolPanel.getApplet();
            if (settings == null) {
                userSettings = parentMolPanel.userSettings;
            }
            userSettings.addPropertyChangeListener(this);
        }

        // In an applet with custom templates, a stored tmpls128 value is kept; otherwise the entry
        // is set to the default custom template file.
        if (applet != null && isMyTemplatesEnabled()) {
            Properties props = new Properties();
            userSettings.tryToLoad(props);
            String mytemplstr = props.getProperty("tmpls128");
            if (mytemplstr != null) {
                userSettings.put("tmpls128", mytemplstr);
            } else {
                userSettings.put("tmpls128",
                    "*My Templates*beldetia/marvin/templates/custom.t");
            }
        }

        // The Batik class is looked up only outside an applet; in an applet the flag is set to
        // true without loading it.
        batik_lib_present = false;
        try {
            if (applet == null) {
                Class.forName("org.apache.batik.svggen.SVGGraphics2D");
            }
            batik_lib_present = true;
        } catch (ClassNotFoundException ex) {
        }
        userSettings.addWithLCKeysTo(properties);

        cursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);

        // Every one of the 256 entries starts at Integer.MAX_VALUE, meaning no bond limit until
        // one is set.
        for (int i = 0; i < maxBonds.length; i++) {
            maxBonds[i] = Integer.MAX_VALUE;
        }

        initActions();
        initTransient();

        setCleanDim(dim);

        // All eight navigation modes get the default cursor, and only modes 1, 3 and 4 get an
        // image cursor. loadCursor depends on JAVA12_UTIL being non-null.
        navmodeCursors = new Cursor[8];
        navmodeCursors[0] = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
        for (int i=1;i<navmodeCursors.length;i++) {
            navmodeCursors[i] = navmodeCursors[0];
        }
        navmodeCursors[1] 
            = loadCursor("zoom_32x32.png");
        navmodeCursors[4] 
            = loadCursor("zoomrot_32x32.png");
        navmodeCursors[3] 
            = loadCursor("rot3d_32x32.png");

        addActionListenerToMyActions(this);
    }
    
    private void setParentWindow()
    {
        Component parent = this;
        // This walks up the hierarchy to the nearest Window. If the panel is not yet inside one,
        // parentWindow stays null and parentIsDialog false.
        while (parent != null && !(parent instanceof Window)) {
            parent = parent.getParent();
        }

        this.parentWindow = (Window) parent;
        this.parentIsDialog = (parent instanceof Dialog);
    }

    public boolean isParentWindowDialog() {
        // The lookup is retried while no window has been found, since the panel may be added to
        // one later.
        if (parentWindow == null) {
            setParentWindow();
        }
        return parentIsDialog;
    }

    public Dialog getParentDialog() {
        // This reads the cached window, which is filled only by isParentWindowDialog; before that
        // both this and getParentFrame return null.
        return (parentIsDialog) ? (Dialog) parentWindow : null;
    }

    public Frame getParentFrame() {
        return (!parentIsDialog) ? (Frame) parentWindow : null;
    }

    private Cursor loadCursor(String name)
    {
        return (Cursor) JAVA12_UTIL.callback("createCursor",
            new Object[] {
                getClass().getResource(
                    "/beldetia/marvin/common/images/" + name),
                this
            });
    }

    protected MolPanel getParentMolPanel() {
        return parentMolPanel;
    }

    public void init() {
        init(initlevel);
    }

    public void init(int initlevel) {

        Throwable ex = null;

        if (initlevel == 0) {
            createVecs();
            setFont(normalFont);

            String s;
            if ((s = getParameter("debug")) != null) {
                int debug = Integer.parseInt(s);
                setDebug(debug);
            }
        }

        String msg = null;
        try {
            switch (initlevel) {
            case 0:
                if (debug != 0) {
                    String classname = getClass().getName();
                    classname = classname.substring
                        (classname.lastIndexOf(".") + 1);
                    System.err.println("INIT " + classname);
                }
                molInit();
                checkRead();
                checkWrite();
                break;

            case 1:
                if (debug != 0) {
                    String classname = getClass().getName();
                    classname = classname.substring
                        (classname.lastIndexOf(".") + 1);
                    System.err.println("START " + classname);
                }
                molStart();
                break;
            }
        } catch (NumberFormatException e) {
            msg = "cannot read an applet parameter: "
                .concat("\"")
                .concat(e.getMessage())
                .concat("\"")
                .concat(" is not a number");
            ex = e;
        } catch (Throwable e) {
            ex = e;
        }
               
        // The panel's children are removed before the error is reported. For anything other than a
        // NumberFormatException, msg is still null here.
        if (ex != null) {
            removeAll();
            error(msg, ex);
        }

        // The stage advances even when the current stage failed, so the no-argument init() never
        // repeats a stage. Levels other than 0 and 1 run no stage but still advance.
        this.initlevel = initlevel + 1;
        // The Java version warning is shown at most once per panel, whichever stage runs first.
        if (!javaChecked) {
            checkJavaVer();
            javaChecked = true;
        }
    }

    private void checkJavaVer() {
        if (System.getProperty("java.version").equals("1.4.1_01")
            && Environment.MSWINDOWS) {
            JOptionPane.showMessageDialog(this,
                "You are using Marvin with a buggy Java environment (1.4.1_01).\n"+
                "This can cause severe errors during running. Please upgrade\n" +
                "your Java environment or select another one to run Marvin.",
                "Warning", JOptionPane.WARNING_MESSAGE);
        }
    }

    public Object getMolPanelLock() {
        // The lock is transient and created lazily, so a deserialized panel gets a new one on
        // first use.
        if (molPanelLock == null) {
            molPanelLock = new Object();
        }
        return molPanelLock;
    }

    public void startstop(boolean stopped) {
        String s;

        if (!stopped && ((s = getParameter("loadMols")) != null)) {
            MStringTokenizer mst = new MStringTokenizer(s, ',');
            // Load ids start at 0x30000 and advance for every token, cached or not, so each id
            // matches the token's position: the third name in "a,b,c" always gets 0x30002.
            int id = 0x30000;
            while ((s = mst.trimNextToken()) != null) {
                if (!molCache.containsKey(s)) {
                    startLoader(s, null, id, false);
                }
                id++;
            }
        }

        Window f;
        // Each window's Integer is a visibility counter: stop lowers it, start raises it, it is
        // capped at 1, and only 1 means shown.
        synchronized (vframes) {
            for (Enumeration e = vframes.keys(); e.hasMoreElements();) {
                f = (Window) e.nextElement();
                Integer iobj = (Integer) vframes.get(f);
                int i = iobj.intValue();

                if (stopped) {
                    i--;
                } else {
                    i++;
                }

                // The cap keeps repeated starts from stacking, so one stop always hides. Stops are
                // not floored: a hidden window at 0 that is stopped again drops to -1 and needs
                // two starts to reappear.
                if (i > 1) {
                    i = 1;
                }

                if (i == 1) {
                    showWindow(f);
                } else {
                    // Only the value of an existing key is replaced, so the key enumeration
                    // continues over the same set of windows.
                    vframes.put(f, new Integer(i));
                    f.setVisible(false);
                    f.dispose();
                }
            }
        }
    }

    public void closeWindows() {
        unregWindows();
    }

    public boolean isLoadingEnabled() {
        return loadingEnabled;
    }

    public void setLoadingEnabled(boolean v) {
        loadingEnabled = v;
    }

    public boolean isExitCanceled() {
        return false;
    }

    public void destroy() {
        closeWindows();
        userSettings.removeOwner(this);
    }

    public void exit() {
        exit(true);
    }

    public void exit(boolean destroy) {
        boolean isSaveOnlyTemplates = applet != null && isMyTemplatesEnabled();
        // Preferences are written only by the last remaining owner, so closing one of several
        // top-level panels saves nothing.
        if (userSettings.getOwnerCount() == 1 && (saveIniEnabled || isSaveOnlyTemplates)) {
            try {
                Properties p = new Properties();
                Vector v = new Vector();
                // checkBeforeSave fills p with the file's current values and v with the keys that
                // changed on disk. The user is asked before overwriting only when v is non-empty.
                if (saveIniEnabled && userSettings.checkBeforeSave(p, v)) {
                    boolean overwrite = true;
                    if (v.size() != 0) {
                        StringBuffer msg = new StringBuffer();
                        msg.append("User preferences file changed, probably by another Marvin process.\nChanges:\n");
                        for (int i=0; i<v.size(); i++) {
                            String key = (String)v.elementAt(i);
                            String val = (String)p.getProperty(key);
                            String s = UserSettings.getDescription(key, val);
                            msg.append("    - ");
                            msg.append(s);
                            msg.append('\n');
                        }
                        msg.append("Overwrite?");
                        int r = JOptionPane.showConfirmDialog
                            (this, msg.toString(), 
                                "User Preferences File Changed",
                                JOptionPane.YES_NO_OPTION,
                                JOptionPane.WARNING_MESSAGE);
                        overwrite = (r == JOptionPane.YES_OPTION);
                    }
                    if (overwrite) {
                        userSettings.save("Marvin parameters");
                    }
                } else if (isSaveOnlyTemplates) {
                    // This branch also runs when saveIniEnabled is set but checkBeforeSave returns
                    // false, as long as the templates-only condition holds.
                    userSettings.save("Marvin parameters", true);
                }                        
            } catch (Exception ex) {
                System.err.println("Marvin cannot save properties file");
                ex.printStackTrace();
            }
        }
        // Plugin parameters are saved on every exit, whether or not this panel is the last owner.
        if (pluginManager != null) {
            pluginManager.callback("saveParameterSettings", null);
        }
        if (destroy) {
            destroy();
        }
    }

    protected final void unregWindows() {
        Window f;
        synchronized (vframes) {
            for (Enumeration e = vframes.keys(); e.hasMoreElements();) {
                f = (Window) e.nextElement();
                disposeFrame(f);
            }
            vframes.clear();
        }
    }

    public final void unregWindow(Window f) {
        synchronized (vframes) {
            vframes.remove(f);
            disposeFrame(f);
        }
    }

    public final void showWindow(Window f) {
        synchronized (vframes) {
            vframes.put(f, new Integer(1));
            // Frames are un-minimized only when the 1.2 helper was loaded; the counter is set to 1
            // in every case so startstop treats the window as shown.
            if (f instanceof Frame && JAVA12_UTIL != null) {
                JAVA12_UTIL.callback("unminimizeFrame", f);
            }
            f.setVisible(true);
        }
    }

    public final void hideWindow(Window f) {
        if (f != null) {
            synchronized (vframes) {
                // A counter of 0 marks the window as hidden, so the next start shows it again.
                vframes.put(f, new Integer(0));
                f.setVisible(false);
                f.dispose();
            }
        }
    }

    public final JApplet getApplet() {
        return applet;
    }

    public void setProperties(Properties p) {
        Enumeration e = p.propertyNames();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            // Keys are stored in lower case to match getParameter. Settings are then merged into
            // the same table and the first init stage runs again.
            properties.put(key.toLowerCase(), p.getProperty(key));
        }
        userSettings.addWithLCKeysTo(properties);
        init(0);
    }

    public final Properties getProperties() {
        // A copy is returned, so changes made by the caller do not reach this panel.
        return (Properties) properties.clone();
    }

    public final String getParameter(String key) {
        // Keys are matched in lower case because setProperties and addWithLCKeysTo store them that
        // way.
        key = key.toLowerCase();
        // A key may list alternatives separated by '|', and the first one with a value wins. For
        // "molFile|mol", "molfile" is tried before "mol".
        StringTokenizer st = new StringTokenizer(key, "|");
        while (st.hasMoreTokens()) {
            key = st.nextToken();

            String s = (String) properties.getProperty(key);
            if (s == null && applet != null) {
                /*
                 * Child panels do not take the molecule and cell
                 * parameters from the applet.
                 */
                if (parentMolPanel != null && 
                    (key.equals("mol") || key.startsWith("cell"))) {
                    return null;
                }
                // The applet is consulted only when the panel's own properties lack the key, so
                // properties set through setProperties take precedence over applet parameters.
                s = applet.getParameter(key);
            }
            if (s != null) {
                // Both sources return values with JavaScript escapes removed.
                return EncodingUtil.unescapeJs(s);
            }
        }
        return null;
    }

    public void firePropertyChangeEvent(
        String name, Object oldval, Object newval)
    {
        if (changeListeners != null) {
            changeListeners.firePropertyChange(name, oldval, newval);
        }
    }

}
