/*
 * Abstract Swing panel base that holds shared molecule display state and the menu and loading
 * plumbing for its subclasses. Display options live as one bit field in painterCommon; parameters
 * are merged into a lower-case Properties map together with user settings and, in an applet, the
 * applet's own parameters. Construction builds all actions and groups; init(0) then runs molInit
 * to apply parameters and init(1) runs molStart, with initlevel recording the next stage.
 * Molecules are fetched by MolLoader threads kept in loaders, which report back through
 * callback("MolLoaderFinished") so that the next waiting loader starts and a second run is
 * scheduled on the event thread. Background work such as cleaning, conformer display, plugin runs
 * and cursor changes is queued in runArgs and taken by run(), one queued element per started
 * thread.
 */
package beldetia.marvin.common.swing;
import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolInputStream;
import beldetia.marvin.VersionInfo;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.plugin.CommandPlugger;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolImportIface;
import beldetia.marvin.util.MolLoader;
import beldetia.marvin.util.MolPainter;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.marvin.util.ParentPanelIface;
import beldetia.marvin.util.SwingUtil;
import beldetia.marvin.util.text.ColorParser;
import beldetia.marvin.util.text.EncodingUtil;
import beldetia.marvin.util.text.MStringTokenizer;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.graphics.MTextBox;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.MemoryImageSource;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

/**
 * Base class for applet's functionality.
 */
public abstract class MolPanel extends JPanel
    implements CallbackIface, Runnable, 
        ClipboardOwner, KeyListener, ActionListener, DispOptConsts,
        PropertyChangeListener, ParentPanelIface 
{
    private static final long serialVersionUID = -19578023165217718L;
    /**
     * Version string returned by getVersion, taken from VersionInfo when the class is initialized.
     */
    public static final String mver = VersionInfo.MARVIN_VERSION;

    /**
     * Values passed to showHelp: 0 shows the help contents, 1 the quick help, 2 the about page and
     * 3 the JVM information module; actionPerformed uses the same numbers in the same order for
     * its help commands.
     */
    protected static final int HELP_CONTENTS = 0;
    protected static final int HELP_QUICKHELP = 1;
    protected static final int HELP_ABOUT = 2;
    protected static final int HELP_ABOUTJVM = 3;

    /**
     * Both flags are fixed once in the static initializer from the Java version, the OS version
     * and the browser system property; changeFocus and allowKeyListener read
     * NETSCAPE_FOCUS_CRASH_BUG to decide whether to touch focus and key listeners.
     */
    public static final boolean NETSCAPE_CLOSE_FREEZE_BUG;
    public static final boolean NETSCAPE_FOCUS_CRASH_BUG;

    public static final int LS_FILE = 0;
    public static final int LS_FMT = 1;
    public static final int LS_CMD = 2;
    public static final int LS_MOL = 3;
    public static final int LS_MOLCOUNT = 4;

    /**
     * Helper created by reflection in the static block when the Java version does not start with
     * 1.1; it stays null when the class cannot be loaded or instantiated, and showWindow checks
     * for that before calling it.
     */
    protected static CallbackIface JAVA12_UTIL;
    /**
     * GRESOURCES is the shared dictionary used for menu labels, RESOURCES holds this class's own
     * labels. While GRESOURCES itself is being loaded it is still null, so getDefaultLocales
     * yields null for that first lookup and the bundle is fetched without a locale list.
     */
    public static final ResourceBundle GRESOURCES;
    private static final ResourceBundle RESOURCES; 
    /**
     * Text shown by testNewThreadBug and by startLoader when starting a thread is refused; read
     * from RESOURCES in the static block.
     */
    private static final String NEW_THREAD_BUG_DESC;

    /**
     * normalFont is applied to the panel in init stage 0; smallFont is only handed out through
     * getSmallFont.
     */
    private static Font normalFont = new Font("SansSerif", Font.PLAIN, 12);
    private static Font smallFont = new Font("SansSerif", Font.PLAIN, 10);

    /**
     * Label arrays split from RESOURCES entries by getSeparatedStringArrayRC. Each is paired by
     * index with a value array: COLOR_SCHEME_LABELS[i] names COLOR_SCHEMES[i], CLEAN2D_LABELS[i]
     * names CLEAN2D_OPTS[i], and so on for the radio groups built in initActions.
     */
    private static final String [] IMPLICITH_LABELS; 
    private static final String [] MM_LABELS;
    private static final String [] COLOR_SCHEME_LABELS;
    /**
     * Maps each color scheme key to its label; filled in the static block and read by
     * getColorSchemeName, which returns null for an unknown key.
     */
    private static final Hashtable COLOR_SCHEME_NAMES;
    private static final String [] RENDERING_LABELS;
    private static final String [] QUALITY_LABELS;
    private static final String [] CLEAN2D_LABELS; 
    private static final String [] CLEAN2D_OPTS;
    private static final String [] CLEAN3D_LABELS; 
    private static final String [] CLEAN3D_OPTS; 
    private static final String [] AROMATIZE_LABELS; 
    /**
     * Aromatization method values 1 and 2, offered by aromatizeLevelActions and matched against by
     * setAromatizeMethod to select the radio item.
     */
    private static final Integer [] AROMATIZE_OPTS;
    private static final String [] CHIRALITYSUPPORT_LABELS;

    /**
     * Monitor used for hourglass counting, aromatization and file updates after loading. It is
     * transient, so getMolPanelLock creates it lazily and initTransient recreates it after
     * deserialization.
     */
    private transient Object molPanelLock;

    /**
     * True when the SVG generator class can be found, and set true without a lookup in applet
     * mode; decides whether the SVG export actions start enabled in initActions.
     */
    private boolean batik_lib_present; 
    /**
     * Both copy Environment.IMAGECOPY_ENABLED and decide whether the EMF and PDF export actions
     * start enabled.
     */
    private static boolean EMF_SUPPORTED;
    private static boolean PDF_SUPPORTED;

    /**
     * Set in the static block when /xjars/plugins.properties can be opened as a resource; either
     * this or a toolfiles parameter makes pluginsAvailable return true.
     */
    private static boolean isPluginsConfigExists = false;
    private boolean popupMenusEnabled = true;
    /**
     * Built by addToolsMenu; pluginActionPerformed disables it when a plugin is queued and run()
     * enables it again when the plugin call ends.
     */
    private transient JMenu toolsMenu = null;

    public boolean experimentalEnabled = false;
    /**
     * Dimension, 2 or 3, used to clean loaded molecules and to pick the clean options;
     * cleanActionPerformed sets it from the command text and molInit from the cleanDim parameter.
     */
    private int cleanDim = 2;

    /**
     * Holds the display option bit field (dispopts), colors, sizes and atom set visibility.
     * Display setters here read the word before and after a change so fireDispoptsChange can tell
     * what moved.
     */
    public final MolPainterCommon painterCommon = new MolPainterCommon(); 

    /**
     * Molecule background color, kept in step with the painter background by setMolbg.
     */
    private Color molbg;

    /**
     * Set true in propertyChange when the color scheme radio group picks a scheme different from
     * the current one; this class never clears it.
     */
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
    /**
     * Owning applet, or null for an application. Many methods switch on it: applets resolve pages
     * against the code or document base, applications use class resources.
     */
    protected JApplet applet = null;

    /**
     * Resolved lazily by setParentWindow through isParentWindowDialog; getParentDialog and
     * getParentFrame return null until that has run.
     */
    protected Window parentWindow = null;
    protected boolean parentIsDialog = false;
   
    protected boolean autoScale = false;
    
    /**
     * Bond regeneration settings passed to the RegenBonds module and replaced by the values it
     * returns after its dialog. maxBonds has one slot for each index 0..255, all set to
     * Integer.MAX_VALUE in the constructor.
     */
    protected double bondFudge = 1.12;
    protected boolean guessBonds = false;
    protected int [] maxBonds = new int[256];

    /**
     * Listener lists kept free of duplicates by the add methods; actionListeners also receive the
     * "file" ActionEvent fired after the load/save module changes the file.
     */
    protected Vector menuBarChangeListeners = new Vector();
    protected Vector actionListeners = new Vector();
    /**
     * Fallbacks used when the help parameters name no resource. Both are null unless a subclass
     * sets them, and makeHelpMenu leaves out an item whose URL resolves to null.
     */
    protected URL defaultHelpURL = null;
    protected URL defaultQuickHelpURL = null;

    /**
     * Command for the next Timer event handled in actionPerformed. startTimer overwrites it, so
     * when two timers are pending both run the newer action.
     */
    protected String nextTimerAction = null;

    protected transient boolean isSavedBeforeExit = false;

    /**
     * Non-null for a child panel. A child shares its parent's applet and, when no settings are
     * passed, its user settings; it cannot enable ini saving and does not read mol or cell
     * parameters from the applet.
     */
    private MolPanel parentMolPanel;
    /**
     * Active and waiting MolLoader objects, guarded by synchronizing on the vector itself; created
     * by initTransient.
     */
    private transient Vector loaders;
    /**
     * The sign selects what molLoaded does: 0 leaves molecules alone, a positive value passes true
     * and a negative value passes false to aromatize or hydrogenize.
     */
    private int autoAromatize = 0;
    private int autoHydrogenize = 0;
    private boolean autoClean = false;
    /**
     * Parameters with lower-case keys. User settings are merged in, and changeProperty keeps it in
     * step with the setters, so getParameter always sees the current values.
     */
    private Properties properties = new Properties();
    private UserSettings userSettings;
    private boolean loadingEnabled = true;
    private boolean incompatibleClassErrorDisplayed = false;
    /**
     * A non-zero level enables diagnostic output on standard error for init stages, cache hits and
     * clipboard events.
     */
    private int debug = 0;
    private String molFormat = "DEFAULT";
    /**
     * Source editor module, reused across editSource calls until closeEditSource clears it.
     */
    private CallbackIface edsrcwin = null;
    /**
     * Time of the last call to displayErrorInBrowser, which opens no page when less than 5000 ms
     * have passed since then.
     */
    private long lastFirewallError = 0;
    /**
     * Queue of tasks consumed by run(). Each started thread removes exactly the head element, so
     * every addElement must be matched by starting one thread or by one invokeLater of this panel.
     */
    private Vector runArgs = new Vector();
    private Vector runArgs2 = new Vector();
    /**
     * Color chooser panes created on first use and reused, so a chooser keeps its recent colors
     * between dialogs.
     */
    private transient JColorChooser backgroundColorChooserPane = null;
    private transient JColorChooser foregroundColorChooserPane = null;
    /**
     * Current molecule file and its directory, maintained by setFile and setDirectory, which fire
     * property changes.
     */
    private File moleculeFile = null;
    private File moleculeDirectory = null;
    private File imageFile = null;
    /**
     * When true and this panel is the last owner of the user settings, exit writes them to the
     * preferences file.
     */
    private boolean saveIniEnabled = false;
    private URL imageSaveURL = null;
    private URL imageShowURL = null;
    /**
     * Load/save module created by loadLoadSaveModule on the first open or save and reused
     * afterwards.
     */
    private transient CallbackIface loadsave = null;
    private transient CallbackIface multiMoleculeSave = null;
    /**
     * Export option dialogs cached per format family by createInitialImages so each is loaded
     * once.
     */
    private transient MarvinModule exportImageOptionsDialog = null;
    private transient MarvinModule pngExportOptsDialog = null;
    private transient MarvinModule jpegExportOptsDialog = null;
    private transient MarvinModule svgExportOptsDialog = null;
    private transient MarvinModule vectGraphicsExportOptsDialog = null;

    /**
     * One flag per export format in the order jpeg msbmp png ppm pov svg emf pdf;
     * checkWriteEnableActions enables a save action only when its flag and the write permission
     * are both true.
     */
    private boolean saveimgFormatExists[]; 
    /**
     * Same formats as saveimgActions with command prefix postimg; makeSaveImageMenu offers them
     * instead when saving is disabled but imageSaveURL is set.
     */
    private MAction saveimgActions[];
    private MAction postimgActions[];
    /**
     * Nine keyboard actions for arrow, Home, End, Page and Enter keys, created in initActions with
     * plain keystrokes.
     */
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
    /**
     * Six radio groups whose selections mirror fields of the display option word; their order
     * matches the mask and shift table in setDispoptsMenuItems.
     */
    private ToggleButtonActionGroup rbPropActions[]; 
    private ToggleButtonActionGroup implicitHActions;
    protected ToggleButtonActionGroup navmodeActions;
    /**
     * Maps each navigation menu position to an index into MM_MODES; the entry with value 0 is
     * labeled with navmodeNoneLabel when that is set.
     */
    private int navmodeMap[];
    private String navmodeNoneLabel = null;
    private ToggleButtonActionGroup colorSchemeActions;
    private ToggleButtonActionGroup renderingActions;
    private ToggleButtonActionGroup dispQualityActions;
    private ToggleButtonActionGroup chiralitySupportActions;
    private ToggleButtonAction absLabelAction;
    /**
     * Eleven check actions whose order matches the flag table in setDispoptsMenuItems.
     */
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

    /**
     * Maps each registered Window to an Integer visibility count, 1 for shown and 0 or less for
     * hidden; guarded by synchronizing on the table.
     */
    private Hashtable vframes = new Hashtable();
    /**
     * Molecule arrays keyed by path. MolLoaderFinished fills it for preloaded ids or when
     * cacheMols is on, and loaders read it back through callback("getFromMolCache").
     */
    private Hashtable molCache = new Hashtable();
    private boolean cacheMols = false;
    /**
     * Cursor chosen by initCursor and applied later by the queued MRV-setCursor task in run().
     */
    private Cursor cursor = null;
    
    /**
     * One cursor per navigation mode value 0..7, indexed by bits 3-5 of the option word; entries
     * 1, 3 and 4 come from images and the rest are the default cursor.
     */
    protected final Cursor[] navmodeCursors;
    
    /**
     * Nesting depth of beginHourglass calls; getCurrentCursor returns the wait cursor while it is
     * positive.
     */
    private int waitcount = 0;
    private boolean javaChecked = false;
    private double animFPS;
    private double animDelay;
    /**
     * Shared by all panels and chosen on the first getMClipboard call: the system clipboard, or a
     * local one when access is refused.
     */
    private static Clipboard mclipboard = null;
    /**
     * Plugin manager created by initPluginManager; null when plugins are unavailable, which makes
     * addToolsMenu return null and pluginActionPerformed do nothing.
     */
    private transient CallbackIface pluginManager = null;
    private transient MAction[] pluginActions;
    private transient String[] pluginGroups;
    private transient char[] pluginGroupMnemonics;
    /**
     * Absolute location recorded by beginKeyPress; endKeyPress compares it with the current
     * location.
     */
    private Point keyPressWindowLocation = null;

    protected transient MarvinModule jscripter = null;

    static {
        // Loaded before anything else in the block because NEW_THREAD_BUG_DESC and the label
        // arrays below read RESOURCES.
        GRESOURCES = getResourceBundle("beldetia/marvin/dict");
        RESOURCES = getResourceBundle(MolPanel.class.getName());

        String ver = System.getProperty("java.version");
        System.getProperty("os.name");
        String osver = System.getProperty("os.version");
        String browser = null;

        // Both export flags follow the same environment switch, so EMF and PDF export are enabled
        // or disabled together.
        EMF_SUPPORTED = Environment.IMAGECOPY_ENABLED;
        PDF_SUPPORTED = Environment.IMAGECOPY_ENABLED;
        
        // Reading the browser property may be refused under a security manager; browser then stays
        // null, which makes NETSCAPE_FOCUS_CRASH_BUG false.
        try {
            browser = System.getProperty("browser");
        } catch (SecurityException se) {
        }

        // True only when a browser property exists, on Mac OS, with an OS version beginning 10.2
        // and a Java version beginning 1.3.1.
        NETSCAPE_FOCUS_CRASH_BUG = browser != null &&
            Environment.MACOS && osver.startsWith("10.2") &&
            ver.startsWith("1.3.1");
        NETSCAPE_CLOSE_FREEZE_BUG = ver.equals("1.1.5");

        NEW_THREAD_BUG_DESC = RESOURCES.getString("newThreadBugDesc");

        // The helper class is loaded by name, so initialization still succeeds when it is absent;
        // any exception leaves JAVA12_UTIL null.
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

        // Pairs schemes with labels by index; COLOR_SCHEME_LABELS must have at least as many
        // entries as COLOR_SCHEMES for the loop to finish.
        COLOR_SCHEME_NAMES = new Hashtable();
        for (int i=0;i<COLOR_SCHEMES.length;i++) {
            COLOR_SCHEME_NAMES.put(COLOR_SCHEMES[i],COLOR_SCHEME_LABELS[i]);
        }

        // The stream is opened only to test that the resource exists and is closed at once; the
        // flag is set only when closing succeeds.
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

    /**
     * Splits the resource text under key into separate strings with
     * MStringTokenizer.getStringArrayRC.
     */
    private static String[] getSeparatedStringArrayRC(String key)
    {
        return MStringTokenizer.getStringArrayRC(key,RESOURCES);
    }

    /**
     * Sets up settings ownership, resources, actions and cursors. A null or applet parent makes a
     * top-level panel that owns its settings; a MolPanel parent makes a child that borrows the
     * parent's applet and settings and listens to them. For any other parent type neither branch
     * runs, so the settings passed in must be non-null for the calls that follow.
     */
    public MolPanel(
        Component parent, int dim, UserSettings settings, 
        int navmap[], String navnonelabel) 
    {
        super();

        // molbg starts as the painter background so both agree before molInit runs.
        molbg = painterCommon.getBackground();

        userSettings = settings;
        navmodeMap = navmap;
        navmodeNoneLabel = navnonelabel;

        if (parent == null || parent instanceof JApplet) {
            parentMolPanel = null;
            applet = (JApplet) parent;
            // Stored settings are loaded only for a top-level application; in an applet the fresh
            // UserSettings is used as created.
            if (settings == null) {
                userSettings = new UserSettings();
                if (applet == null) {
                    userSettings.tryToLoad();
                }
            }
            // Counts this panel as an owner; exit saves settings only when the owner count is 1.
            userSettings.addOwner(this);
        } else if (parent instanceof MolPanel) {
            parentMolPanel = (MolPanel) parent;
            applet = parentMolPanel.getApplet();
            if (settings == null) {
                userSettings = parentMolPanel.userSettings;
            }
            // A child listens to the shared settings so clean and aromatize changes made in
            // another panel reach its radio groups through propertyChange.
            userSettings.addPropertyChangeListener(this);
        }

        // isMyTemplatesEnabled is false in this class; a subclass returning true gets tmpls128
        // from the stored settings, or a default template entry when none is stored.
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

        batik_lib_present = false;
        // In an applet the class lookup is skipped and the flag is set true.
        try {
            if (applet == null) {
                Class.forName("org.apache.batik.svggen.SVGGraphics2D");
            }
            batik_lib_present = true;
        } catch (ClassNotFoundException ex) {
        }
        // Copies the settings into properties with lower-case keys, so getParameter finds them
        // during initActions and molInit.
        userSettings.addWithLCKeysTo(properties);

        cursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);

        for (int i = 0; i < maxBonds.length; i++) {
            maxBonds[i] = Integer.MAX_VALUE;
        }

        // initActions must run before addActionListenerToMyActions, which dereferences every
        // action field.
        initActions();
        initTransient();

        setCleanDim(dim);

        // Cursors are indexed by navigation mode value, (dispopts & 0x38) >> 3; modes without an
        // image keep the default cursor.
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

        // The panel listens to its own actions, so choosebg, whitebg, blackbg, preferences and
        // help commands reach actionPerformed.
        addActionListenerToMyActions(this);
    }
    
    /**
     * Walks up the container chain to the first Window. When the panel is not yet inside a window,
     * parentWindow stays null and parentIsDialog false.
     */
    private void setParentWindow()
    {
        Component parent = this;
        while (parent != null && !(parent instanceof Window)) {
            parent = parent.getParent();
        }

        this.parentWindow = (Window) parent;
        this.parentIsDialog = (parent instanceof Dialog);
    }

    /**
     * Resolves the window only when parentWindow is still null, so a panel moved to another window
     * later keeps the first result.
     */
    public boolean isParentWindowDialog() {
        if (parentWindow == null) {
            setParentWindow();
        }
        return parentIsDialog;
    }

    /**
     * Both accessors read parentWindow as resolved by isParentWindowDialog; before that call they
     * return null.
     */
    public Dialog getParentDialog() {
        return (parentIsDialog) ? (Dialog) parentWindow : null;
    }

    public Frame getParentFrame() {
        return (!parentIsDialog) ? (Frame) parentWindow : null;
    }

    /**
     * Asks the JAVA12_UTIL helper to build a cursor from an image under
     * /beldetia/marvin/common/images; the helper must be non-null here.
     */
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

    /**
     * Runs the stage recorded in initlevel: the first call runs molInit, the next one molStart.
     */
    public void init() {
        init(initlevel);
    }

    /**
     * Runs one init stage and records the next. Stage 0 prepares the change support, font and
     * debug level, then runs molInit and the read and write permission checks; stage 1 runs
     * molStart. Any Throwable from a stage removes all child components and is shown through
     * error. initlevel becomes the given level plus one even after a failure.
     */
    public void init(int initlevel) {

        Throwable ex = null;

        if (initlevel == 0) {
            createVecs();
            setFont(normalFont);

            String s;
            // The debug value is parsed before the try block, so a non-numeric debug parameter
            // leaves this method with its NumberFormatException instead of reaching the handler
            // below.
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
                // The permission checks run after molInit, so the save image actions are enabled
                // or disabled after all parameters have been applied.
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
               
        if (ex != null) {
            removeAll();
            error(msg, ex);
        }

        this.initlevel = initlevel + 1;
        // The Java version warning is shown at most once per panel, after the first stage that
        // runs.
        if (!javaChecked) {
            checkJavaVer();
            javaChecked = true;
        }
    }

    /**
     * Warns with a dialog only for Java 1.4.1_01 on Windows; every other environment passes
     * silently.
     */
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

    /**
     * Creates the lock on first use because the field is transient and may be null after
     * deserialization.
     */
    public Object getMolPanelLock() {
        if (molPanelLock == null) {
            molPanelLock = new Object();
        }
        return molPanelLock;
    }

    /**
     * Called with stopped false on start and true on stop. On start it first queues loads for the
     * loadMols parameter; then it adjusts every registered window's visibility count and shows or
     * hides the window.
     */
    public void startstop(boolean stopped) {
        String s;

        if (!stopped && ((s = getParameter("loadMols")) != null)) {
            MStringTokenizer mst = new MStringTokenizer(s, ',');
            // Ids start at 0x30000 (196608) and grow by one per entry, inside the range
            // 196608..262143 that MolLoaderFinished caches as preloaded. Entries already in the
            // cache are skipped but still use up an id, so each name keeps its position's id.
            int id = 0x30000;
            while ((s = mst.trimNextToken()) != null) {
                if (!molCache.containsKey(s)) {
                    startLoader(s, null, id, false);
                }
                id++;
            }
        }

        Window f;
        synchronized (vframes) {
            for (Enumeration e = vframes.keys(); e.hasMoreElements();) {
                f = (Window) e.nextElement();
                Integer iobj = (Integer) vframes.get(f);
                int i = iobj.intValue();

                // Example: a shown window with count 1 drops to 0 on stop and is hidden; on the
                // next start it rises to 1 and is shown. Counts above 1 are capped, so repeated
                // starts never need more than one stop.
                if (stopped) {
                    i--;
                } else {
                    i++;
                }

                if (i > 1) {
                    i = 1;
                }

                if (i == 1) {
                    showWindow(f);
                } else {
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

    /**
     * This class never cancels an exit; subclasses may override.
     */
    public boolean isExitCanceled() {
        return false;
    }

    /**
     * Disposes every registered window and releases this panel's ownership of the user settings.
     */
    public void destroy() {
        closeWindows();
        userSettings.removeOwner(this);
    }

    public void exit() {
        exit(true);
    }

    /**
     * Saves settings only when this panel is the last owner and either ini saving or template-only
     * saving applies. checkBeforeSave fills p and v with keys that changed in the stored file; if
     * any did, the user confirms before overwriting. Any exception during saving is printed and
     * the rest of exit still runs.
     */
    public void exit(boolean destroy) {
        boolean isSaveOnlyTemplates = applet != null && isMyTemplatesEnabled();
        if (userSettings.getOwnerCount() == 1 && (saveIniEnabled || isSaveOnlyTemplates)) {
            try {
                Properties p = new Properties();
                Vector v = new Vector();
                // When ini saving is off, or checkBeforeSave returns false, only the template-only
                // save in the next branch can still run.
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
                    userSettings.save("Marvin parameters", true);
                }                        
            } catch (Exception ex) {
                System.err.println("Marvin cannot save properties file");
                ex.printStackTrace();
            }
        }
        // Plugin parameter settings are saved on every exit, regardless of the owner count.
        if (pluginManager != null) {
            pluginManager.callback("saveParameterSettings", null);
        }
        if (destroy) {
            destroy();
        }
    }

    /**
     * Disposes every registered window and then empties the table, all under the table's lock.
     */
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

    /**
     * Unregisters and disposes one window; disposeFrame also detaches it from property change
     * events when it is a listener.
     */
    public final void unregWindow(Window f) {
        synchronized (vframes) {
            vframes.remove(f);
            disposeFrame(f);
        }
    }

    /**
     * Marks f as shown with count 1 and makes it visible; frames are also restored from the
     * minimized state through the helper when it exists.
     */
    public final void showWindow(Window f) {
        synchronized (vframes) {
            vframes.put(f, new Integer(1));
            if (f instanceof Frame && JAVA12_UTIL != null) {
                JAVA12_UTIL.callback("unminimizeFrame", f);
            }
            f.setVisible(true);
        }
    }

    /**
     * Records count 0, so the next start in startstop shows the window again; null is ignored.
     */
    public final void hideWindow(Window f) {
        if (f != null) {
            synchronized (vframes) {
                vframes.put(f, new Integer(0));
                f.setVisible(false);
                f.dispose();
            }
        }
    }

    public final JApplet getApplet() {
        return applet;
    }

    /**
     * Merges p into properties with lower-case keys, merges the user settings again, and reruns
     * init stage 0, so molInit applies the new values.
     */
    public void setProperties(Properties p) {
        Enumeration e = p.propertyNames();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            properties.put(key.toLowerCase(), p.getProperty(key));
        }
        userSettings.addWithLCKeysTo(properties);
        init(0);
    }

    /**
     * Returns a copy, so changing the returned table does not change this panel's parameters.
     */
    public final Properties getProperties() {
        return (Properties) properties.clone();
    }

    /**
     * Tries each '|'-separated alternative in order and returns the first one found, unescaped by
     * EncodingUtil.unescapeJs. Keys are lower-cased first, matching how properties is filled.
     * Example: for "background|bgcolor" the key background is tried, then bgcolor. A key missing
     * from properties falls back to the applet parameters when there is an applet.
     */
    public final String getParameter(String key) {
        key = key.toLowerCase();
        StringTokenizer st = new StringTokenizer(key, "|");
        while (st.hasMoreTokens()) {
            key = st.nextToken();

            String s = (String) properties.getProperty(key);
            // The early return below ends the whole lookup, so later alternatives are not tried
            // once a mol or cell key is reached in a child panel.
            if (s == null && applet != null) {
                /*
                 * Child panels do not take the molecule and cell
                 * parameters from the applet.
                 */
                if (parentMolPanel != null && 
                    (key.equals("mol") || key.startsWith("cell"))) {
                    return null;
                }
                s = applet.getParameter(key);
            }
            if (s != null) {
                return EncodingUtil.unescapeJs(s);
            }
        }
        return null;
    }

    /**
     * Does nothing while change support has not been created yet.
     */
    public void firePropertyChangeEvent(
        String name, Object oldval, Object newval)
    {
        if (changeListeners != null) {
            changeListeners.firePropertyChange(name, oldval, newval);
        }
    }


    /**
     * Registers new <I>listener</I> to receive property change events.
     * Listeners are notified about change of property as
     * <code>firePropertyChange("propertyName", old value, new value)</code>.
     * @see java.beans.PropertyChangeSupport
     */
    public void addPropertyChangeListener(final PropertyChangeListener l) {
		// Change support is created on demand, since listeners may register before init stage 0
		// runs.
		createVecs();
		super.addPropertyChangeListener(l);
        changeListeners.addPropertyChangeListener(l);
        // Listeners other than the panel itself are also registered with the user settings, so
        // they hear settings changes directly.
        if (l != this && userSettings != null) {
            userSettings.addPropertyChangeListener(l);
        }
    }


    /**
     * Removes <I>listener</I> from receiving property change events.
     * @see java.beans.PropertyChangeSupport
     */
    public void removePropertyChangeListener(final PropertyChangeListener l) {
		// userSettings must be non-null here, unlike in addPropertyChangeListener which checks it.
		super.removePropertyChangeListener(l);
		createVecs();
        changeListeners.removePropertyChangeListener(l);
        userSettings.removePropertyChangeListener(l);
    }


/**
 * Sets popup menu heavy weight. This is needed only if the menu contains a
 * heavy weight component.
 */
public static void setPopupHeavyWeight(final Component c){
    final JPopupMenu p;
    if (c instanceof JPopupMenu){
        p = (JPopupMenu)c;
    }else if (c instanceof JMenu){
        p = ((JMenu)c).getPopupMenu();
    }else{
        return;
    }
    // Recurses into every child so nested submenus also become heavy weight; children that are not
    // menus stop at the first check.
    p.setLightWeightPopupEnabled(false);
    for (int i=0; i<p.getComponentCount(); i++){
        setPopupHeavyWeight(p.getComponent(i));
    }
}

/**
 * Listen for menuBar changes.
 * <UL>
 * <B>Parameters:</B>
 *    <LI><B>l</B> object that implements
 *    {@link beldetia.marvin.common.swing.MenuBarChangeListener MenuBarChangeListener}
 * </UL>
 */
public void addMenuBarChangeListener(final MenuBarChangeListener l){
    if (menuBarChangeListeners.contains(l)){
        return;
    }
    menuBarChangeListeners.addElement(l);
}

/**
 * Interface to catch menu or tool bar events (like Generate 2D coordinates).
 * Listen for menuBar actions (Menu actions and listener
 * relations are created simultaneously).
 * <UL>
 * <B>Parameters:</B>
 *    <LI><B>l</B> object that implements
 *    {@link java.awt.event.ActionListener ActionListener}
 * </UL>
 */
public void addActionListener(final ActionListener l){
    // Also attaches l to every existing action; the duplicate check keeps a listener from
    // receiving each event twice.
    if (actionListeners.contains(l)){
        return;
    }
    actionListeners.addElement(l);
    addActionListenerToMyActions(l);
}

/**
 * Attaches l to every fixed action, action group and, when they exist, plugin actions. Called from
 * the constructor with this panel and from addActionListener; removeActionListener detaches the
 * same set.
 */
private void addActionListenerToMyActions(final ActionListener l){
    for (int i = 0; i < saveimgActions.length; i++){
        saveimgActions[i].addActionListener(l);
    }

    for (int i = 0; i < postimgActions.length; i++){
        postimgActions[i].addActionListener(l);
    }

    for (int i = 0; i < navigationActions.length; i++){
        navigationActions[i].addActionListener(l);
    }

    copyAction.addActionListener(l);
    copySMILESAction.addActionListener(l);
    pasteAction.addActionListener(l);
    editSourceAction.addActionListener(l);
    editPreferencesAction.addActionListener(l);
    helpContentsAction.addActionListener(l);
    helpQuickAction.addActionListener(l);
    aboutJVMAction.addActionListener(l);
    aboutMarvinAction.addActionListener(l);
    choosebgAction.addActionListener(l);
    whitebgAction.addActionListener(l);
    blackbgAction.addActionListener(l);

    aromatizeAction.addActionListener(l);
    dearomatizeAction.addActionListener(l);
    regenBondsAction.addActionListener(l);
    hAtomsAddAction.addActionListener(l);
    hAtomsRemoveAction.addActionListener(l);
    contractSgroupAction.addActionListener(l);
    expandSgroupAction.addActionListener(l);
    clean2dAction.addActionListener(l);
    clean3dAction.addActionListener(l);
    clean2dOptActions.addActionListener(l);
    clean3dOptActions.addActionListener(l);
    clean2dWedgeBondsAction.addActionListener(l);
    clean3dSelectConformerAction.addActionListener(l);
    aromatizeLevelActions.addActionListener(l);
    resetView.addActionListener(l);

    animDragToSpinAction.addActionListener(l);

    // Plugin actions exist only when the plugin manager was created in initActions.
    if (pluginActions !=  null){
        for (int i = 0; i < pluginActions.length; i++){
            pluginActions[i].addActionListener(l);
        }
    }

        navmodeActions.addActionListener(l);
        openMSpaceAction.addActionListener(l);
}

/**
 * Remove listener to menu or tool bar events.
 * @see #addActionListener
 */
public void removeActionListener(final ActionListener l){
    // Detaches l from the same actions that addActionListenerToMyActions attaches it to.
    actionListeners.removeElement(l);
    for (int i = 0; i < saveimgActions.length; i++){
        saveimgActions[i].removeActionListener(l);
    }

    for (int i = 0; i < postimgActions.length; i++){
        postimgActions[i].removeActionListener(l);
    }

    for (int i = 0; i < navigationActions.length; i++){
        navigationActions[i].removeActionListener(l);
    }

    copyAction.removeActionListener(l);
    copySMILESAction.removeActionListener(l);
    pasteAction.removeActionListener(l);
    editSourceAction.removeActionListener(l);
    editPreferencesAction.removeActionListener(l);
    helpContentsAction.removeActionListener(l);
    helpQuickAction.removeActionListener(l);
    aboutJVMAction.removeActionListener(l);
    aboutMarvinAction.removeActionListener(l);
    choosebgAction.removeActionListener(l);
    whitebgAction.removeActionListener(l);
    blackbgAction.removeActionListener(l);

    aromatizeAction.removeActionListener(l);
    dearomatizeAction.removeActionListener(l);
    regenBondsAction.removeActionListener(l);
    hAtomsAddAction.removeActionListener(l);
    hAtomsRemoveAction.removeActionListener(l);
    contractSgroupAction.removeActionListener(l);
    expandSgroupAction.removeActionListener(l);
    clean2dAction.removeActionListener(l);
    clean2dWedgeBondsAction.removeActionListener(l);
    clean3dAction.removeActionListener(l);
    clean2dOptActions.removeActionListener(l);
    clean3dOptActions.removeActionListener(l);
    aromatizeLevelActions.removeActionListener(l);
    clean3dSelectConformerAction.removeActionListener(l);
    resetView.removeActionListener(l);

    animDragToSpinAction.removeActionListener(l);

    if (pluginActions !=  null){
        for (int i = 0; i < pluginActions.length; i++){
            pluginActions[i].removeActionListener(l);
        }
    }

        navmodeActions.removeActionListener(l);
        openMSpaceAction.removeActionListener(l);
}

/**
 * Records the color in properties and repaints only on an actual change. Notification is skipped
 * while change support does not exist yet, as during construction.
 */
public void setBackground(final Color c){
	final Object old = super.getBackground();
    super.setBackground(c);
	changeProperty("background", ColorParser.toString(c));
	if (changeListeners != null){
        changeListeners.firePropertyChange("background", old, c);
    }
	// old is null on the first call, which always repaints.
	if (old == null || !(c.equals(old))){
        repaintMols();
    }
}

/**
 * Get the number of the molecules managed in the MolPanel.
 */
public abstract int getMolCount();

/**
 * Get molecule by index.
 */
public abstract MDocument getDocument(int index);

/**
 * Repaint molecule's screen representation.
 */
public abstract void repaintMolComponent(int index);

/**
 * Subclasses name the parameters that getHelpURL and getQuickHelpURL read.
 */
protected abstract String getHelpPropertyName();

protected abstract String getQuickHelpPropertyName();

public Color getMolbg() {
	return molbg;
}

/**
 * Updates both molbg and the painter background; listeners are notified when change support
 * exists, and molecules repaint only when the color differs from the previous one.
 */
public void setMolbg(final Color c){
    final Object old = molbg;
	painterCommon.setBackground(molbg = c);
    if (changeListeners != null){
        changeListeners.firePropertyChange("molbg", old, c);
    }
    if (old == null || !(c.equals(old))){
        repaintMols();
    }
}

/**
 * This and the three setters below only record a default color in properties and user settings;
 * the current display is not repainted.
 */
public final void setSketchMolbg2d(final Color c){
	changeProperty("sketchMolbg2d", ColorParser.toString(c));
	userSettings.setSketchMolbg2d(c);
}

public final void setSketchMolbg3d(final Color c){
	changeProperty("sketchMolbg3d", ColorParser.toString(c));
	userSettings.setSketchMolbg3d(c);
}

public final void setViewMolbg2d(final Color c){
	changeProperty("viewMolbg2d", ColorParser.toString(c));
	userSettings.setViewMolbg2d(c);
}

public final void setViewMolbg3d(final Color c){
	changeProperty("viewMolbg3d", ColorParser.toString(c));
	userSettings.setViewMolbg3d(c);
}

public abstract Color getDefaultMolbg();

public abstract void setDefaultMolbg(Color c);

public int getDispopts(){
    return painterCommon.getDispopts();
}

/**
 * Central setter for the display option word. setmenus refreshes radio and check items, save
 * writes changed defaults to user settings, and a real change fires per-field events and repaints.
 * A change in bits 3-5, the navigation mode, also refreshes the cursor.
 */
public void setDispopts(final int opts,
                        final boolean save, final boolean setmenus){
    final int opts0 = painterCommon.getDispopts();
    painterCommon.setDispopts(opts);
    if (setmenus) setDispoptsMenuItems();

    if (save) changeUserDispoptsProperties(opts0, opts);

    if (fireDispoptsChange(opts0)) repaintMols();
    // navigation mode bits changed
    if ((opts0 & 0x38) != (opts & 0x38)){
        initCursor();
    }
}

/**
 * Getter for property "implicitH".
 */
public String getImplicitH(){
    return painterCommon.getImplicitH();
}

/**
 * Setter for property "implicitH".
 * @param s one of valid implicit H property names defined in the class
 * MolPainterCommon.
 */
public void setImplicitH(final String s){
    // Replaces the low two bits, the implicit H level, with the flags for s and refreshes menus
    // without saving a default.
    final int i = MolPainterCommon.getImplicitHFlagsOf(s);
    setDispopts((painterCommon.getDispopts() & (~3)) | i,
           false, true);
}

/**
 * Records the sketch default in properties and user settings only; the current display keeps its
 * implicit H level.
 */
public void setSketchImplicitH(final String s){
    MolPainterCommon.getImplicitHFlagsOf(s);
    changeProperty("sketchImplicitH", s);
    userSettings.setSketchImplicitH(s);
}

public void setViewImplicitH(final String s){
    MolPainterCommon.getImplicitHFlagsOf(s);
    changeProperty("viewImplicitH", s);
    userSettings.setViewImplicitH(s);
}

protected abstract String getDefaultImplicitHPropertyName();

public abstract String getDefaultImplicitH();

public abstract void setDefaultImplicitH(String s);

/**
 * Is explicit H atom visibile?
 */
public boolean getExplicitH(){
    return painterCommon.isExplicitHVisible();
}

/**
 * Set visibility of explicit H atoms.
 */
public void setExplicitH(boolean show){
    // Bit 0x4 holds explicit H visibility; menus are refreshed and nothing is saved.
    final int h = (show) ? 4 : 0;
    setDispopts((painterCommon.getDispopts() & (~4)) | h,
           false, true);
}

public void setViewExplicitH(final boolean v){
    changeProperty("viewExplicitH", v ? "on" : "off");
    userSettings.setViewExplicitH(v);
}

/**
 * Base defaults: explicit H shown and no property name, so changeUserDispoptsProperties saves no
 * explicit H change unless a subclass returns a name.
 */
public boolean getDefaultExplicitH(){
	return true;
}

public void setDefaultExplicitH(final boolean v){
}

public String getDefaultExplicitHPropertyName(){
	return null;
}

public String getAnyBond(){
    return painterCommon.getAnyBond();
}

/**
 * Lets the painter set the bits for s, then compares the whole option word to decide on events and
 * repaint; menus are not refreshed and nothing is saved.
 */
public void setAnyBond(final String s){
    final int opts0 = painterCommon.getDispopts();
    painterCommon.setAnyBond(s);
    if (fireDispoptsChange(opts0)){
        repaintMols();
    }
}

public void setSketchAnyBond(final String s){
    MolPainterCommon.getAnyBondFlagsOf(s);
    changeProperty("sketchAnyBond", s);
    userSettings.setSketchAnyBond(s);
}

public void setViewAnyBond(final String s){
    MolPainterCommon.getAnyBondFlagsOf(s);
    changeProperty("viewAnyBond", s);
    userSettings.setViewAnyBond(s);
}

public abstract String getDefaultAnyBond();

public abstract String getDefaultAnyBondPropertyName();

/**
 * Test the visibility of an AtomBasicSet.
 * @param i bit number in the atomSets bit field.
 */
public boolean isAtomSetVisible(final int i){
	// A set is visible when its bit in invisibleSets is clear. Example: invisibleSets 0b100 hides
	// set 2 only.
	return (((painterCommon.invisibleSets >> i) & 1) == 0);
}

/**
 * Example: hiding set 3 ORs in 1L << 3 = 8, showing it clears that bit again.
 */
public void setAtomSetVisible(final int i, final boolean v){
    long sets = painterCommon.invisibleSets;
    final long f = 1L << i;
    sets = (v) ? (sets & ~f) : (sets | f) ;
    setInvisibleSets(sets);
}

/**
 * Get bit string of invisible atom sets.
 */
public long getInvisibleSets(){
    return painterCommon.invisibleSets;
}

/**
 * Fires and repaints only on change; change support must already exist, which init stage 0 or an
 * added listener ensures.
 */
public void setInvisibleSets(final long v){
    final long old = painterCommon.invisibleSets;
    if (old != v){
        painterCommon.invisibleSets = v;
        changeListeners.firePropertyChange("invisibleSets",
            Long.valueOf(old), Long.valueOf(v));
        repaintMols();
    }
}

/**
 * Get default color of an arbitrary AtomBasicSet.
 * @param i bit number of the set in AtomBasicSet.
 */
public Color getAtomSetColor(final int i){
    return painterCommon.getAtomSetColor(i, null);
}

/**
 * Change default color of an arbitrary AtomBasicSet.
 * @param i bit number of the set in AtomBasicSet.
 */
public void setAtomSetColor(final int i, final Color color){
    // color must be non-null; an equal color causes no repaint.
    final Color old = painterCommon.getAtomSetColor(i, null);
    if (!color.equals(old)){
        painterCommon.setAtomSetColor(i, color);
        repaintMols();
    }
}

public Color getBondSetColor(final int i){
	return painterCommon.getBondSetColor(i, null);
}

/**
 * Bond set numbers 1..63 are accepted and 0 or values over 63 throw. molInit sets colors for 0..63
 * directly on painterCommon and does not pass this check.
 */
public void setBondSetColor(final int i, final Color color){
	if (i < 1 || i > 63){
		throw new IllegalArgumentException("invalid bond set sequence number "+
			    i);
    }
    final Color old = painterCommon.getBondSetColor(i, null);
    if (!color.equals(old)){
        painterCommon.setBondSetColor(i, color);
        repaintMols();
    }
}

public void setViewNavmode2d(final String s){
    userSettings.setViewNavmode2d(s);
}

public void setViewNavmode3d(final String s){
    userSettings.setViewNavmode3d(s);
}

public abstract void setDefaultNavmode(String s);

/**
 * Bits 3-5 give the mode index. Example: dispopts 0x18 gives (0x18 >> 3) & 7 = 3, so MM_MODES[3]
 * is returned.
 */
public String getNavmode(){
	return DispOptConsts.MM_MODES[
        (painterCommon.getDispopts() >> 3) & 7];
}

/**
 * Unknown names throw IllegalArgumentException; known ones replace bits 3-5, refresh menus and
 * save nothing.
 */
public void setNavmode(final String s){
	final int m = getNavmodeFlags(s);
	if (m >= 0){
	    setDispopts((painterCommon.getDispopts() & (~0x38)) | m,
               false, true);
	}else{
		throw new IllegalArgumentException("setNavmode(\"" + s +
		    "\"): bad argument");
    }
}

/**
 * Returns the mode index shifted into bits 3-5, for example index 2 gives 16, or -1 when s matches
 * no mode.
 */
private static int getNavmodeFlags(final String s){
	for (int i=0; i < DispOptConsts.MM_MODES.length; i++){
		if (DispOptConsts.MM_MODES[i].equals(s)){
			final int m = i << 3;
			return m;
        }
    }
	return -1;
}

protected abstract void nextTransformMode();

/**
 * Stores the size in user settings and properties only; the painter is not changed here.
 */
public void setAtomsize(final double l){
    userSettings.setAtomSize(l);
	changeProperty("atomsize", String.valueOf(l));
}

public double getBondSpacing(){
    return painterCommon.getBondSpacing();
}

public void setBondSpacing(final double w){
    painterCommon.setBondSpacing(w);
    userSettings.setBondSpacing(w);
	changeProperty("bondSpacing", String.valueOf(w));
}

/**
 * Sets the painter font and records only the family name in properties.
 */
public void setAtomFont(final Font f){
    painterCommon.getBaseFont();
	painterCommon.setBaseFont(f);
    userSettings.setAtomFont(f);
	changeProperty("atomFont", f.getFamily());
}

public boolean getAutoScale(){
	return autoScale;
}

/**
 * Change support must exist; listeners get the old and new flag.
 */
public void setAutoScale(final boolean as){
	final Object old = Boolean.valueOf(autoScale);
	autoScale = as;
	changeProperty("autoscale", String.valueOf(as));
	changeListeners.firePropertyChange("autoscale", old, Boolean.valueOf(as));
}

/**
 * This and the other thickness and radius setters update the painter, the user settings and
 * properties, but do not repaint.
 */
public void setWireThickness(final double d){
	painterCommon.setWireThickness(d);
    userSettings.setWireThickness(d);
	changeProperty("wireThickness", String.valueOf(d));
}

public void setStickThickness(final double d){
	painterCommon.setStickThickness(d);
    userSettings.setStickThickness(d);
	changeProperty("stickThickness", String.valueOf(d));
}

public double getBallRadius(){
    return painterCommon.getBallRadius();
}

public void setBallRadius(final double r){
	painterCommon.setBallRadius(r);
    userSettings.setBallRadius(r);
	changeProperty("ballRadius", String.valueOf(r));
}

public String getFormat(){
	return molFormat;
}

/**
 * Records the format in properties and fires a format change; createVecs first ensures change
 * support exists.
 */
public void setFormat(final String s){
	createVecs();
	final String old = molFormat;
	molFormat = s;
    changeProperty("format", s);
    changeListeners.firePropertyChange("format", old, molFormat = s);
}

public int getChiralitySupport(){
    return painterCommon.getChiralitySupport();
}

/**
 * Setter for property chiralitySupport.
 *
 * @see beldetia.marvin.paint.DispOptConsts
 */
public void setChiralitySupport(final int l){
    // The chirality level occupies bits 14-15 (mask 0xc000); example l = 2 sets 0x8000. Unlike
    // most flag setters this one saves the change to user settings.
    setDispopts((painterCommon.getDispopts() & ~0xc000) |
            (l << 14), true, true);
}

public boolean isAbsLabelVisible(){
    return painterCommon.isAbsLabelVisible();
}

/**
 * Bit 0x2000000 holds the absolute label flag; menus are refreshed and nothing is saved.
 */
public void setAbsLabelVisibility(final boolean l){
    final int h = l ? 0x2000000 : 0;
	setDispopts((painterCommon.getDispopts() & ~0x2000000) | h,
           false, true);
}

public boolean isAtomSymbolsVisible(){
    return (painterCommon.getDispopts() & 0x400) != 0;
}

/**
 * Like the other single-flag setters below, this clears its bit and sets it from v; here the bit
 * is 0x400.
 */
public void setAtomSymbolsVisible(final boolean v){
    final int h = (v) ? 0x400 : 0;
	setDispopts((painterCommon.getDispopts() & (~0x400)) | h,
           false, true);
}

public boolean isEzVisible(){
    return (painterCommon.getDispopts() & 0x10000) != 0;
}

/**
 * Bit 0x10000 holds the E/Z label flag.
 */
public void setEzVisible(final boolean v){
    final int h = (v) ? 0x10000 : 0;
	setDispopts((painterCommon.getDispopts() & (~0x10000)) | h,
           false, true);
}

public boolean isBondLengthVisible(){
    return (painterCommon.getDispopts() & 0x2000) != 0;
}

/**
 * Bit 0x2000 is shared with the blens check action, so toggling either changes both.
 */
public void setBondLengthVisible(final boolean v){
    final int h = (v) ? 0x2000 : 0;
	setDispopts((painterCommon.getDispopts() & (~0x2000)) | h,
           false, true);
}

/**
 * Are the rgroup labels of rgroup atoms visible?
 */
public boolean isRgroupsVisible(){
    return (painterCommon.getDispopts() & 0x4000000) != 0;
}

/**
 * Bit 0x4000000 holds the R-group label flag.
 */
public void setRgroupsVisible(final boolean v){
    final int h = (v) ? 0x4000000 : 0;
	setDispopts((painterCommon.getDispopts() & (~0x4000000)) | h,
           false, true);
}

//================================================================
// Loader stuff

public final void startLoader(String s, String fmtopts, final long id,
                        final boolean script){

    InputStream in = null;
    if (s == null || s.trim().length() == 0){
    	return;
    }

    // Scripts skip the resource lookup, so in stays null and the loader is built from a location
    // instead.
    if (!script){
    	if (fmtopts == null){
    	    final String[] result = MFileFormatUtil.splitFileAndOptions(s);
    	    s = result[0];
    	    fmtopts = result[1] == null ? "" : result[1];
        }
    	in = tryToGetResource(s);
    }

    // Each load holds one hourglass level, released when the loader's second run reports, when
    // creation fails, or when the loader is killed.
    beginHourglass();
    MolLoader l = null;
    try{
        l = createLoader(in, s, id, fmtopts, script);
    }catch (SecurityException sex){
    	error("Cannot load molecule file " + s + "\n\n" + NEW_THREAD_BUG_DESC,
    			sex);
    }catch (MalformedURLException ex){
    	error("Cannot form valid URL for molecule file loading.\n"
    			+ "Filename: " + s + "\nInternal molecule id: " + id, ex);
    }finally{
        // The return inside finally ends the method whenever no loader was created, after the
        // error above has been shown.
        if (l == null){
        	endHourglass();
            return;
        }
    }
    int numKilled = 0;
    synchronized (loaders){
    	// Killing loaders with the same id replaces an earlier load of the same slot; their
    	// hourglass levels are released after the lock is left.
    	numKilled = killLoaders0(id, id);
    	loaders.addElement(l);
    	if (l.contentsSpecified()){
        		l.run(); // do not start thread
    	}else{
            int n = 0;
            // Counts running loader threads; the new one is not started yet, so with two alive it
            // waits in the list until one finishes.
            for (int i=0; i<loaders.size(); i++){
                if (((MolLoader)(loaders.elementAt(i))).
                	isAlive()){
                	n++;
                }
            }
            if (n < 2){
                l.startThread();
            }
    	}

    }
    for (int i=0; i<numKilled; i++){
        endHourglass();
    }
}

public double getAnimFPS(){
	return animFPS;
}

/**
 * Change support must exist; the same holds for setAnimDelay below.
 */
public void setAnimFPS(final double r){
	final Object old = Double.valueOf(animFPS);
	animFPS = r;
	final Object val = Double.valueOf(r);
	changeListeners.firePropertyChange("animFPS", old, val);
}

public double getAnimDelay(){
	return animDelay;
}

public void setAnimDelay(final double d){
	final Object old = Double.valueOf(animDelay);
	animDelay = d;
	final Object val = Double.valueOf(d);
	changeListeners.firePropertyChange("animDelay", old, val);
}


/**
 * Get Edit->Copy action.
 */
public MAction getCopyAction(){
	return copyAction;
}

/**
 * Get Edit->Copy SMILES action.
 */
public MAction getCopySMILESAction(){
	return copySMILESAction;
}

/**
 * Get Edit->Paste action.
 */
public MAction getPasteAction(){
	return pasteAction;
}

/**
 * Get Edit->Source action.
 */
public MAction getEditSourceAction(){
	return editSourceAction;
}

/**
 * Get Edit->Preferences action.
 */
public MAction getEditPreferencesAction(){
	return editPreferencesAction;
}

/**
 * Get Navigation->Drag to Spin action
 */
public ToggleButtonAction getDragToSpinAction(){
	return animDragToSpinAction;
}

/**
 * Called after every visible display change; subclasses redraw all their molecules.
 */
protected abstract void repaintMols();

protected abstract void repaintStatusBar();

        
	/**
	 * Compares old and new option words field by field and writes each changed field to user
	 * settings and properties. Masks: implicit H 0x3, explicit H 0x4, color scheme 0xc0, rendering
	 * 0xe0000, any bond 0x600000, down wedge 0x100000, chirality 0xc000, absolute label 0x2000000.
	 * The first five use keys from subclass hooks, the rest fixed keys.
	 */
	private void changeUserDispoptsProperties(int oldOpts, int newOpts){
		String key, v;
		if((newOpts & 3) != (oldOpts & 3)){
			key = getDefaultImplicitHPropertyName();
			v = IMPLICITH_LEVELS[newOpts & 3];
			userSettings.put(key, v);
			changeProperty(key, v);
		}
		if((newOpts & 4) != (oldOpts & 4)){
			key = getDefaultExplicitHPropertyName();
			// A null key means the subclass does not persist this field.
			if(key != null){
				v = (newOpts & 4) != 0 ? "on" : "off";
				userSettings.put(key, v);
				changeProperty(key, v);
			}
		}
		if((newOpts & 0xc0) != (oldOpts & 0xc0)){
			key = getDefaultColorSchemePropertyName();
			// Example: a word with 0x80 set gives index 0x80 >> 6 = 2 into COLOR_SCHEMES.
			String val = COLOR_SCHEMES[(newOpts & 0xc0) >> 6];
			userSettings.put(key, val);
			changeProperty(key, val);
		}
		if((newOpts & 0xe0000) != (oldOpts & 0xe0000)){
			key = getDefaultRenderingPropertyName();
			String val = RENDERING_STYLES[(newOpts & 0xe0000) >> 17];
			userSettings.put(key, val);
			changeProperty(key, val);
		}
		if((newOpts & 0x600000) != (oldOpts & 0x600000)){
			key = getDefaultAnyBondPropertyName();
			if(key != null){
				v = ANYBOND_STYLES[(newOpts & 0x600000) >> 21];
				userSettings.put(key, v);
				changeProperty(key, v);
			}
		}
		if((newOpts & 0x100000) != (oldOpts & 0x100000)){
			v = DOWNWEDGE_MODES[(newOpts & 0x100000) >> 20];
			userSettings.put("downWedge", v);
			changeProperty("downWedge", v);
		}
		if((newOpts & 0xc000) != (oldOpts & 0xc000)){
			v = RS_OPTIONS[(newOpts & 0xc000) >> 14];
			userSettings.put("chiralitySupport", v);
			changeProperty("chiralitySupport", v);
		}
		if((newOpts & 0x2000000) != (oldOpts & 0x2000000)){
			v = ((newOpts & 0x2000000) != 0) ? "on" : "off";
			userSettings.put("absLabel", v);
			changeProperty("absLabel", v);
		}
	}

	
	/**
	 * Returns false without events when the word is unchanged. Otherwise fires one event per
	 * field; PropertyChangeSupport drops events whose old and new values are equal and non-null,
	 * so listeners hear only the fields that moved. Change support must exist.
	 */
	protected boolean fireDispoptsChange(int opts0){
		int opts = painterCommon.getDispopts();
		if(opts0 == opts) return false;
		changeListeners.firePropertyChange("implicitH", IMPLICITH_LEVELS[opts0&3], IMPLICITH_LEVELS[opts&3]);
		changeListeners.firePropertyChange("explicitH", new Boolean((opts0&4)!=0), new Boolean((opts&4)!=0));
		changeListeners.firePropertyChange("navmode", MM_MODES[(opts0>>3)&7], MM_MODES[(opts>>3)&7]);
		changeListeners.firePropertyChange("colorScheme", COLOR_SCHEMES[(opts0&0xc0)>>6],
		                                                 COLOR_SCHEMES[(opts&0xc0)>>6]);
		changeListeners.firePropertyChange("setColoringEnabled", new Boolean((opts0&0x100) != 0), new Boolean((opts&0x100) != 0));
		changeListeners.firePropertyChange("grinv", new Boolean((opts0&0x200) != 0), new Boolean((opts&0x200) != 0));
		changeListeners.firePropertyChange("atomNumbersVisible", new Boolean((opts0&0x800) != 0), new Boolean((opts&0x800) != 0));
		changeListeners.firePropertyChange("atomMappingVisible", new Boolean((opts0&0x1000) != 0), new Boolean((opts&0x1000) != 0));
		changeListeners.firePropertyChange("lonePairsVisible", new Boolean((opts0&0x1000000) != 0), new Boolean((opts&0x1000000) != 0));
		changeListeners.firePropertyChange("blens", new Boolean((opts0&0x2000) != 0), new Boolean((opts&0x2000) != 0));
		changeListeners.firePropertyChange("rgroupsVisible", new Boolean((opts0&0x4000000) != 0), new Boolean((opts&0x4000000) != 0));
		changeListeners.firePropertyChange("ezVisible", new Boolean((opts0&0x10000) != 0), new Boolean((opts&0x10000) != 0));
		changeListeners.firePropertyChange("atomSymbolsVisible", new Boolean((opts0&0x400) != 0), new Boolean((opts&0x400) != 0));
		changeListeners.firePropertyChange("rendering", RENDERING_STYLES[(opts0&0xe0000)>>17],
		                                                RENDERING_STYLES[(opts&0xe0000)>>17]);
		// Display quality is the single bit 0x800000, reported as 0 or 1.
		changeListeners.firePropertyChange("dispQuality", new Integer((opts0&0x800000)>>23), 
								new Integer((opts&0x800000)>>23));
		changeListeners.firePropertyChange("downWedge", DOWNWEDGE_MODES[(opts0&0x100000)>>20], 
								DOWNWEDGE_MODES[(opts&0x100000)>>20]);
		changeListeners.firePropertyChange("anyBond", ANYBOND_STYLES[(opts0&0x600000)>>21], 
								ANYBOND_STYLES[(opts&0x600000)>>21]);
		// The chirality event is fired only when the level index differs.
		int oldi = (opts0 & 0xc000) >> 14;
		int newi = (opts & 0xc000) >> 14;
		if(oldi != newi){
			changeListeners.firePropertyChange("chiralitySupport", new Integer(oldi), new Integer(newi));
		}
		changeListeners.firePropertyChange("absLabel", new Boolean((opts0&0x2000000) != 0), new Boolean((opts&0x2000000) != 0));
		return true;
	}

	
	/**
	 * Pushes the current option word into the menu actions: radio groups by mask and shift, the
	 * navigation group by looking up its mode in navmodeMap, and the eleven check actions by
	 * single bits. Implicit H choices are enabled only while the painter reports implicit H as
	 * applicable.
	 */
	private void setDispoptsMenuItems(){
		int opts = painterCommon.getDispopts();
		createVecs();
		// mask and shift pairs of the radio button groups
		int[] maskoff = new int[]{
			3, 0, 
			0, 3, 
			192, 6,
			917504, 17,
			8388608, 23,
			49152, 14
		};
		// Entries follow rbPropActions order: implicit H, navigation, color scheme, rendering,
		// quality, chirality. Example: mask 917504 is 0xe0000 with shift 17, so the rendering
		// group gets (opts & 0xe0000) >> 17.
		for(int i = 0; i < rbPropActions.length; i++){
			int mask = maskoff[2*i];
			int off = maskoff[2*i+1];
			int v = (opts & mask) >> off;
			// a zero mask means the group is not set from the display options
			if(mask != 0) rbPropActions[i].setSelectedIndex(v);
		}
		// When the current mode is not in navmodeMap, navi stays -1 and is passed on as is.
		int nav = (opts >> 3) & 7;
		int navi = -1;
		for(int i = 0; i < navmodeMap.length; i++){
			if(navmodeMap[i] == nav){
				navi = i;
			}
		}
		navmodeActions.setSelectedIndex(navi);
		// display option bits in the order of flagPropActions
		int[] flags = new int[]{
			256,
			4,
			1024,
			512,
			2048,
			4096,
			16777216,
			8192,
			67108864,
			65536,
			33554432,
		};
		// In hex the flags are 0x100, 0x4, 0x400, 0x200, 0x800, 0x1000, 0x1000000, 0x2000,
		// 0x4000000, 0x10000, 0x2000000, matching flagPropActions from set coloring through the
		// absolute label.
		for(int i = 0; i < flags.length; i++){
			boolean v = (opts & flags[i]) != 0; 
			flagPropActions[i].setSelected(v);
		}
		implicitHActions.setEnabled(painterCommon.isImplicitHEnabled());
	}

	
	/**
	 * Returns a class resource stream for s when it looks like a URL or file name, otherwise null.
	 * Without an applet the name is made absolute, so "mols/a.mol" becomes "/mols/a.mol"; with an
	 * applet the applet's class resolves it as given. Any lookup error gives null.
	 */
	private InputStream tryToGetResource(String s){
		InputStream in = null;
		if(MFileFormatUtil.isURLOrFileName(s)){
			beginHourglass();
			try{
				Object o = applet;
				String res = s;
				if(applet == null){
					o = this;
					if(!s.startsWith("/")) res = "/" + s;
				}
				in = o.getClass().getResourceAsStream(res);
			}catch(Exception ex){
				return in;
			}finally{
				endHourglass();
			}
		}
		return in;
	}

	
	/**
	 * Reads all molecules of file f using the format and options in opts. Setup errors are shown
	 * in a dialog and give null. With meta option bit 1 every molecule is merged into one;
	 * otherwise each readMol call fills a fresh RgMolecule until it returns false. An empty file
	 * gives null rather than an empty array.
	 */
	protected Molecule[] readMols(File f, String opts){
		MolInputStream mis = null;
		MolImportIface imp = null;
		int metaOpts = 0;
		try{
			String[] fopts = MFileFormatUtil.splitFormatAndOptions(opts);
			metaOpts = MFileFormatUtil.preprocessFormatAndOptions(fopts);
			FileInputStream fis = new FileInputStream(f);
			mis = new MolInputStream(fis, fopts[0]);
			imp = MolLoader.createImporter(mis, fopts[1], debug);
		}catch(SecurityException sex){
			JOptionPane.showMessageDialog(this,
				"Cannot load file "+f.getName()+":\n"+sex.toString(),
				"Security error", JOptionPane.ERROR_MESSAGE);
		}catch(IncompatibleClassChangeError ex){
			callback("error", ex);
		}catch(FileNotFoundException ex){
			JOptionPane.showMessageDialog(this,
				"File "+f.getName()+" not found",
				"File not found", JOptionPane.ERROR_MESSAGE);
		}catch(IOException ex){
			JOptionPane.showMessageDialog(this,
				"Cannot read file "+f.getName()+"\n"+ex.toString(),
				"File not found", JOptionPane.ERROR_MESSAGE);
		}
		if(imp != null){
			Molecule m = new RgMolecule();
			try{
				if((metaOpts & 1) != 0){
					// all molecules of the file read into one
					if((m = MolLoader.readMultiSet(imp, m)) != null){
						Molecule[] mols = new Molecule[1];
						mols[0] = m;
						return mols;
					}
					return null;
				}
				Vector v = new Vector();
				// The RgMolecule created last, for which readMol returned false, is dropped.
				for(; imp.readMol(m); m = new RgMolecule()){
					v.addElement(m);
				}
				if(v.size() <= 0) return null;
				Molecule[] mols = new Molecule[v.size()];
				v.copyInto(mols);
				return mols;
			}catch(IOException ex){
				JOptionPane.showMessageDialog(this,
					"Cannot read file "+f.getName()+"\nError in line "
					+mis.getLineCount()+"\n"+ex.toString(),
					"Read error", JOptionPane.ERROR_MESSAGE);
				return null;
			}
		}
		return null;
	}

	
	/**
	 * Builds a MolLoader for a stream when one was found, otherwise for a location resolved
	 * against the applet's base.
	 */
	private MolLoader createLoader(InputStream in, String location, 
			long id, String fmtopts, boolean script) throws MalformedURLException, SecurityException
	{
		MolLoader l = null;
		
		// For ids 65792 up to 66046 option S is appended; example: fmtopts "mol" becomes "mol,S",
		// an empty string becomes "S" and null becomes "S".
		if(id >= 65792L && id < 66047L){
			if(fmtopts == null) fmtopts = "S";
			else{
				if(fmtopts.length() > 0) fmtopts += ",";
				fmtopts += "S";
			}
		}
		if(in != null){
			String[] parts = MFileFormatUtil.splitFormatAndOptions(fmtopts);
			// When the options name no format, getUnguessableFormat is asked about the location
			// and a found format becomes the prefix "fmt:" followed by any options.
			if(parts[0] == null){
				if((parts[0] = MFileFormatUtil.getUnguessableFormat(location)) != null){
					fmtopts = parts[0]+":";
					if(parts[1] != null) fmtopts += parts[1];
				}
			}
			l = new MolLoader(in, fmtopts, id, this, script);
		}else{
			// Applets resolve template paths against the code base and everything else against the
			// document base; without an applet the base is null.
			URL base;
			if(applet == null) base = null;
			else{
				if(location.startsWith("beldetia/marvin/templates/")){
					base = applet.getCodeBase();
				}else{
					base = applet.getDocumentBase();
				}
			}
			l = new MolLoader(base, location, id, this, fmtopts, script);
		}
		l.setExtra("common.swing.ExceptionFrame");
		return l;
	}

	
	/**
	 * Stops every loader whose id lies in minId..maxId inclusive and releases one hourglass level
	 * for each.
	 */
	protected final void killLoaders(long minId, long maxId){
		int numKilled = killLoaders0(minId, maxId);
		for(int i = 0; i < numKilled; i++) endHourglass();
	}

	
	private final int killLoaders0(long minId, long maxId){
		int numKilled = 0;
		synchronized(loaders){
			// Iterates backwards so removing elements does not skip any.
			for(int i = loaders.size()-1; i >= 0; i--){
				MolLoader l = (MolLoader)loaders.elementAt(i);
				long id = l.getId();
				if(id >= minId && id <= maxId){
					loaders.removeElementAt(i);
					numKilled++;
					l.die();
				}
			}
		}
		return numKilled;
	}

	
	public File getFile(){
		return moleculeFile;
	}

	
	public Color showBackgroundColorChooserDialog(Component component, Color color)
	{
		JColorChooser pane = backgroundColorChooserPane;
		if(pane == null){
			backgroundColorChooserPane = pane = new JColorChooser();
		}
		return SwingUtil.showColorChooserDialog(component, "Choose Background Color", color, pane);
	}

	public JColorChooser getForegroundColorChooser(){
		JColorChooser pane = foregroundColorChooserPane;
		if(pane == null){
			foregroundColorChooserPane = pane = new JColorChooser();
		}
		return pane;
	}

	/**
	 * Passes a one-slot array so chooseColor can hand back the pane it creates, which is then kept
	 * for later calls.
	 */
	public Color chooseForegroundColor(Component parent, Color c){
		JColorChooser[] ccpane = new JColorChooser[1];
		ccpane[0] = foregroundColorChooserPane;
		c = chooseColor(parent, c, ccpane);
		if(foregroundColorChooserPane == null) foregroundColorChooserPane = ccpane[0];
		return c;
	}

	/**
	 * Reuses ccpane[0] when the array has exactly one slot; otherwise a new pane is created and,
	 * if the array is non-empty, stored in slot 0. Returns the result of the chooser dialog.
	 */
	public static Color chooseColor(Component parent, Color c, JColorChooser[] ccpane){
		ResourceBundle rc = RESOURCES;
		String s = rc.getString("colorChooseDialogTitle");
		JColorChooser pane = (ccpane == null || ccpane.length != 1) ? null : ccpane[0];
		if(pane == null){
			pane = new JColorChooser();
			if(ccpane != null && ccpane.length > 0) ccpane[0] = pane;
		}
		return SwingUtil.showColorChooserDialog(parent, s, c, pane);
	}

	
	/**
	 * A directory argument clears the file and sets the directory; a plain file sets both, its
	 * parent becoming the directory. Fires "directory" and then "file".
	 */
	public final void setFile(File f){
		File old = moleculeFile;
		if(f == null){
			moleculeFile = null;
			setDirectory(null);
		}else{
			if(f.isDirectory()){
				moleculeFile = null;
				setDirectory(f);
			}else{
				moleculeFile = f;
				String dir = f.getParent();
				setDirectory(dir != null ? new File(dir) : null);
			}
		}
		changeListeners.firePropertyChange("file", old, f);
	}

	
	public File getDirectory(){
		return moleculeDirectory;
	}

	
	public final void setDirectory(File wd){
		File old = moleculeDirectory;
		moleculeDirectory = wd;
		changeListeners.firePropertyChange("directory", old, wd);
	}

	
	public File getImageFile(){
		return imageFile;
	}

	
	public URL getImageSaveURL(){
		return imageSaveURL;
	}

	
	public void setImageSaveURL(URL url){
		imageSaveURL = url;
	}

	
	public URL getImageShowURL(){
		return imageShowURL;
	}

	
	public void setImageShowURL(URL url){
		imageShowURL = url;
	}

	
	public final void setImageFile(File f){
		File old = imageFile;
		imageFile = f;
		changeListeners.firePropertyChange("imageFile", old, f);
	}

	
	/**
	 * Dispatches requests from loaders and modules by name. hourglass begins or ends a wait level,
	 * error routes security, class-change and message errors, getFromMolCache reads the cache, and
	 * MolLoaderFinished does the loader bookkeeping; unknown names return null.
	 */
	public Object callback(String method, Object arg){
		if(method.equals("hourglass"))
		{
			if(arg.equals("begin")){ beginHourglass(); }
			else if(arg.equals("end")){ endHourglass(); }
			return Boolean.TRUE;
		}
		if(method.equals("setFileFromLoadSave"))
		{
			// loadsave must exist here; the new file is also sent to the action listeners as
			// command "file".
			File f = (File)loadsave.callback("getFile", null);
			setFile(f);
			ActionEvent ev = new ActionEvent(this, 0, "file");
			fireActionEvent(ev);
			return null;
		}
		if(method.equals("error"))
		{
			if(arg instanceof SecurityException){
				firewallError((SecurityException)arg, null);
			}else if(arg instanceof IncompatibleClassChangeError){
				// The class-change message is shown once per panel; it is queued as a String[] and
				// shown by run() on the event thread.
				if(incompatibleClassErrorDisplayed) return null;
				incompatibleClassErrorDisplayed = true;
				System.err.println("Incompatible classes. Check your CLASSPATH.");
				((Throwable)arg).printStackTrace();
				String[] msg = new String[]{
					"I loaded a class file that is incompatible with me.\n"+
					"You might have the Marvin class library in your CLASSPATH,\n"+
					"and it interferes with my classes.\n"+
					"Please do not use global CLASSPATH settings!",
					"Incompatible class loaded"
				};
				runArgs.addElement(msg);
				SwingUtilities.invokeLater((Runnable)this);
			}else{
				// Other errors arrive as {Throwable, message} or {SecurityException, URL}; the
				// URL's protocol picks the explanation page.
				Object[] args = (Object[])arg;
				if(args[0] instanceof Throwable){
					Throwable ex = (Throwable)args[0];
					if(args[1] instanceof String){ //message
						error((String)args[1], ex);
					}else if(args[1] instanceof URL){
						URL u = (URL)args[1];
						firewallError((SecurityException)ex, u.getProtocol());
					}
				}
			}
			return null;
		}
		if(method.equals("getFromMolCache")){
			Object cached = molCache.get(arg);
			if(cached != null && debug > 0){
				System.err.println("CACHE --> "+arg);
			}
			return cached;
		}
		// Each loader reports twice: first from its own thread, then after initSecondRun from the
		// event thread.
		if(method.equals("MolLoaderFinished")){
			MolLoader l = (MolLoader)arg;
			long id = l.getId();
			File f;
			// Only the second run of the loader with id 0 that has a file updates this panel's
			// file and the load/save module.
			if((f = l.getFile()) != null && id == 0 && l.isSecondRun())	{
				synchronized(getMolPanelLock()){
					setFile(f);
					if(loadsave != null) loadsave.callback("setFile", f);
				}
			}
			// First run: cache the result, drop the loader from the list, start the next waiting
			// loader and schedule the second run.
			if(!l.isSecondRun()){
				boolean preloaded = (id >= 196608L && id < 262144L);
				if(!l.isSecondRun()){
					Molecule[] mols = l.getMols();
					String path = l.getPath();
					// Results are cached for preloaded ids 196608..262143 or whenever cacheMols is
					// on; the path and molecules must both be non-null.
					if((preloaded || cacheMols) && path != null && mols != null){
						int size = molCache.size();
						molCache.put(path, mols);
						if(debug > 0 && molCache.size() > size) System.err.println("CACHE <-- "+path);
					}
				}
				synchronized(loaders){
					int n = loaders.size();
					loaders.removeElement(l);
					// A loader no longer in the list was killed meanwhile; a new Object is
					// returned and no second run is scheduled.
					if(loaders.size() != n - 1){ // loader was no longer in the list
						return new Object();
					}
					// start the next waiting loader
					Enumeration e = loaders.elements();
					while(e.hasMoreElements()){
						MolLoader ll = (MolLoader)e.nextElement();
						if(!ll.isAlive()){
							ll.startThread();
							break;
						}
					}
				}
				l.initSecondRun(this);
				SwingUtilities.invokeLater(l); //second run by awt thread
			}else{
				// Second run: releases the hourglass level taken in startLoader.
				endHourglass();
			}
		}else if(method.equals("getParameter")){
			return getParameter((String)arg);
		}else if(method.equals("setAutoScale")){
			setAutoScale(((Boolean)arg).booleanValue());
		}else if(method.equals("getApplet")){
			return getApplet();
		}else if(method.equals("getDebug")){
			return new Integer(debug);
		}
		return null;
	}

	
	private void fireActionEvent(ActionEvent ev){
		for(int i = 0; i < actionListeners.size(); i++){
			ActionListener l = (ActionListener)actionListeners.elementAt(i);
			l.actionPerformed(ev);
		}
	}

	
	/**
	 * Loads the view frame module and passes it the document, text and a new panel of dimension 3
	 * or 2 with the title. A security failure leaves q null and nothing is shown.
	 */
	public void setMarvinViewVisible(boolean in3d, MDocument doc,
                                        String text, String title)
	{
		new JFrame("Title");
		CallbackIface q = null;
		try
		{
			q = (CallbackIface)MarvinModule.load("view.swing.MViewFrame", this);
		}catch(SecurityException sex){
			firewallError(sex, null);
		}
		if(q != null){
			q.callback("setIndex", new Integer(0));
			q.callback("setMolPanel", this);
			q.callback("setSketchDoc", doc);
			q.callback("setText", text);
			q.callback("newPanel", new Object[]{new Integer(in3d ? 3 : 2), title});
		}
	}

    /**
     * Processes the next queued task: cursor change, message dialog,
     * cleaning, conformer display, wedge bond cleaning or plugin run.
     */
    public final void run() {
        String[] msg = null;
        Object o;
        // Takes the head task under the queue lock; every thread started for this panel consumes
        // exactly one entry.
        synchronized (runArgs) {
            o = runArgs.elementAt(0);
            runArgs.removeElementAt(0);
        }
        // Cursor tasks are applied on the event thread with invokeAndWait, so they must come from
        // a worker thread, as initCursor arranges.
        if (o instanceof Object[] && ((Object[])o)[0].equals("MRV-setCursor")) {
            final Component c = (Component)((Object[])o)[1];
            try {
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        MolPanel.this.setMarvinCursor(MolPanel.this.cursor, c);
                    }
                });
            } catch (InterruptedException ex) {
                System.err.println("MolPanel.run: invokeAndWait: " + ex.toString());
            } catch (InvocationTargetException ex) {
                System.err.println("MolPanel.run: invokeAndWait: " + ex.toString());
            }
        } else if (o instanceof String[]) {
            // A String[] holds message and title; the dialog is shown after the branches.
            msg = (String[])o;
        } else if (o instanceof Object[]) {
            Object[] args = (Object[])o;
            // Work tasks hold one wait level for their whole run.
            beginHourglass();
            try {
                if (args[0].equals("clean")) {
                    int icell = (Integer)args[1];
                    clean(icell);
                } else if (args[0].equals("clean3dSelConf")) {
                    int icell = (Integer)args[1];
                    Molecule m = (Molecule)args[2];
                    showConformers(icell, m);
                } else if (args[0].equals("clean2dWedgeBonds")) {
                    int icell = (Integer)args[1];
                    Molecule m = (Molecule)args[2];
                    // stereoClean reports success; only then is the cell updated.
                    if (m.stereoClean()) {
                        updateMol(icell, m);
                    } else {
                        error("Unsuccessful wedge bonds cleaning", null);
                    }
                } else if (args[0].equals("runPlugin")) {
                    String key = (String)args[1];
                    Molecule mol = (Molecule)args[2];
                    Integer index = (Integer)args[3];
                    try {
                        pluginManager.callback("runPlugin", new Object[] {key, mol, index});
                    } finally {
                        toolsMenu.setEnabled(true);
                    }
                }
            } finally {
                endHourglass();
            }
        }
        if (msg != null) {
            // With a null parent the dialog is not placed over the panel.
            JOptionPane.showMessageDialog(null, msg[0], msg[1], JOptionPane.ERROR_MESSAGE);
        }
    }

//----------------------------------------------------------------------------------------------------------------------------------------------------
//                                                               CLIPBOARD
//----------------------------------------------------------------------------------------------------------------------------------------------------

    public final void lostOwnership(Clipboard clip, Transferable t) {
        if (debug > 0)
            System.err.println("lostOwnership");
    }

    /**
     * Handles timer-driven tasks and plain commands. An event from a Timer runs the action stored
     * in nextTimerAction; other events are dispatched on their action command.
     */
    public void actionPerformed(ActionEvent ev) {
        Object t = ev.getSource();
        String s = nextTimerAction;
        String cmd = ev.getActionCommand();

        // handle events from timer
        if (t instanceof Timer && s != null) {
            // Color choosing runs from the 20 ms one-shot timer started by the choosebg command,
            // so the dialog opens after the menu event has returned.
            if (s.equals("choosebg")) {
                Color c = showBackgroundColorChooserDialog(this, painterCommon.getBackground());
                if (c != null) {
                    setDefaultMolbg(c);
                    setMolbg(c);
                }

            } else if (s.startsWith("regenBonds")) {
                // regenBonds<n> carries the cell index after the first ten characters; example
                // "regenBonds2" gives cell 2. A malformed number prints a stack trace and stops.
                int icell = 0;
                try {
                    icell = Integer.parseInt(s.substring(10));
                } catch (NumberFormatException ex) {
                    ex.printStackTrace();
                    return;
                }
                if (!regenBonds(icell))
                    return;

            } else if (s.equals("missingBatikError")) {
                String msg = "Cannot export Scalable Vector Graphics without the Apache Batik\nlibrary (http://xml.apache.org/batik).";
                JOptionPane.showMessageDialog(this, msg, "Cannot export SVG", JOptionPane.ERROR_MESSAGE);
            } else if (s.startsWith("missingFreehepError_")) {
                String format = s.substring("missingFreehepError_".length());
                String msg = "Cannot export EMF without freehep jars.";
                JOptionPane.showMessageDialog(this, msg, "Cannot export EMF", JOptionPane.ERROR_MESSAGE);
            } else if (s.startsWith("clean-")) {
                try {
                    int icell = Integer.parseInt(s.substring(6));
                    clean(icell);
                } catch (NumberFormatException ex) {
                }
            }

            // handle normal events
        } else if (cmd != null) {
            if (cmd.equals("whitebg")) {
                setDefaultMolbg(Color.white);
                setMolbg(java.awt.Color.white);

            } else if (cmd.equals("blackbg")) {
                setDefaultMolbg(Color.black);
                setMolbg(java.awt.Color.black);

            } else if (cmd.equals("choosebg")) {
                startTimer("choosebg");

            } else if (cmd.equals("preferences")) {
                // A security failure while loading the preferences module opens the explanation
                // page instead.
                try {
                    CallbackIface mm = (CallbackIface)MarvinModule.load("common.swing.Preferences", this);
                    mm.callback("setMolPanel", this);
                    mm.callback("show", null);
                } catch (SecurityException sex) {
                    firewallError(sex, null);
                }
            } else if (cmd.equals("help"))
                showHelp(0);
            else if (cmd.equals("quickHelp"))
                showHelp(1);
            else if (cmd.equals("aboutMarvin"))
                showHelp(2);
            else if (cmd.equals("aboutJVM"))
                showHelp(3);
        }
    }

    /**
     * Returns the system clipboard, or a local one when access is refused; the choice is made once
     * and shared by all panels.
     */
    public Clipboard getMClipboard() {
        synchronized (getClass()) {
            Clipboard cb = mclipboard;
            if (cb == null) {
                try {
                    cb = Toolkit.getDefaultToolkit().getSystemClipboard();
                } catch (SecurityException sex) {
                    System.err.println("Warning: Cannot access system clipboard -> using local");
                    cb = new Clipboard("Marvin");
                }
                mclipboard = cb;
            }
            return cb;
        }
    }

    /**
     * Copies the selected text of a text box as plain text when the selection lies inside one.
     * Otherwise loads a copy module chosen by fmt (ole, smiles, or the general selection module
     * for anything else) and hands it the main molecule while holding that molecule's lock.
     */
    public void setMClipboardMol(MDocument doc, MolPainter painter, String fmt) throws SecurityException {
        MObject selobj = doc == null ? null : doc.getObjectContainingSelection();
        if ( selobj != null && selobj instanceof MTextBox) {
            MTextBox tb = (MTextBox)selobj;
            Transferable t = new StringSelection(tb.getSelectedString());
            Clipboard clip = getMClipboard();
            clip.setContents(t, null);
        } else {            
            String module = fmt.equals("ole") ? "common.swing.OleCopy" :
                    fmt.equals("smiles") ? "common.swing.MolSelectionSmi" : "common.swing.MolSelection";
            CallbackIface msel = (CallbackIface)MarvinModule.load(module, this);
            Object[] args = new Object[5];
            // doc must be non-null on this path.
            Molecule mol = (Molecule)doc.getMainMoleculeGraph();
            synchronized(mol.getLock()) {
                args[0] = mol;
                args[1] = new Integer(debug);
                args[2] = this;
                args[3] = painter;
                args[4] = fmt;
                msel.callback("copy", args);
            }
        }
    }

    /**
     * get Molecule from clipboard
     */
    public Molecule getMClipboardMol() throws SecurityException {
        // Loads the general selection module and asks it to paste; its result is returned as a
        // Molecule.
        CallbackIface msel = (CallbackIface)MarvinModule.load("common.swing.MolSelection", this);
        Object[] args = new Object[2];
        args[0] = new Integer(debug);
        args[1] = this;
        return (Molecule)msel.callback("paste", args);
    }

//----------------------------------------------------------------------------------------------------------------------------------------------------
//                                                                  HELP
//----------------------------------------------------------------------------------------------------------------------------------------------------

    public abstract String getProgName();

    public abstract String getAboutPath();

    /**
     * Applets build the URL from the code base; applications use a class resource at "/" plus the
     * path. Any failure gives null.
     */
    public URL getAboutURL() {
        String s = getAboutPath();
        if (applet != null) {
            try {
                return new URL(applet.getCodeBase(), s);
            } catch (MalformedURLException ex) {
                return null;
            }
        } else {
            try {
                return getClass().getResource("/" + s);
            } catch (SecurityException ex) {
                return null;
            }
        }
    }

    /**
     * Turns a parameter value into a class resource URL, adding a leading "/" when missing; a
     * missing parameter or a security error gives null.
     */
    private URL getURLProperty(String propname) {
        String s = getParameter(propname);
        if (s != null) {
            if (!s.startsWith("/")) {
                s = "/".concat(s);
            }
            try {
                return getClass().getResource(s);
            } catch (SecurityException ex) {
                ex.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    private URL getHelpURL() {
        URL u = getURLProperty(getHelpPropertyName());
        return u != null ? u : defaultHelpURL;
    }

    private URL getQuickHelpURL() {
        URL u = getURLProperty(getQuickHelpPropertyName());
        return u != null ? u : defaultQuickHelpURL;
    }

    /**
     * Finds the menu named name in the window's menu bar, or creates it from rc and key just after
     * the menu named after. If after is missing too, null is returned and nothing changes. The
     * found or new menu is emptied before being returned, so callers refill it.
     */
    protected static JMenu insertMenu(ResourceBundle rc, String key, String name, String after, JRootPane root) {
        JMenuBar menubar = getMarvinMenuBar(root);
        int i = -1;
        JMenu menu = null;
        // The scan stops once name is found; the position of after is only needed when name is
        // absent.
        for (int j = 0; menubar != null && j < menubar.getMenuCount() && menu == null; j++) {
            JMenu m = menubar.getMenu(j);
            String s = m.getName();
            if (s != null) {
                if (s.equals(name))
                    menu = m;
                else if (s.equals(after))
                    i = j;
            }
        }
        if (menu == null) {
            if (i < 0)
                return null;
            menu = SwingUtil.createMenu(rc, key);
            menu.setName(name);
            if (menubar != null) {
                // Example: with after at position 2 the new menu goes to position 3, and the bar
                // is set again on its container.
                menubar.add(menu, i + 1);
                updateMarvinMenuBar(root, menubar);
            }
        } else {
            SwingUtil.initButton(menu, rc, key);
        }
        menu.removeAll();
        return menu;
    }

    protected static void removeMenu(String name, JRootPane root) {
        JMenuBar menubar = getMarvinMenuBar(root);
        if (menubar == null)
            return;
        for (int i = 0; i < menubar.getMenuCount(); i++) {
            String s = menubar.getMenu(i).getName();
            if (s != null && s.equals(name)) {
                menubar.remove(i);
                updateMarvinMenuBar(root, menubar);
                return;
            }
        }
    }

    /**
     * Builds Clean with 2D and 3D submenus, each holding its clean action, option radio items, and
     * wedge or conformer action. Mnemonics are set only outside popups, and popup items get flag
     * value 44 instead of 0.
     */
    public JMenu addEditCleanMenu(Container menu, boolean inPopup, Object target) {
        int f = inPopup ? 44 : 0;
        createVecs();

        JMenu submenu, cleanmenu;
        cleanmenu = createMenuG("clean", !inPopup);
        menu.add(cleanmenu);

        cleanmenu.add(submenu = new JMenu("2D"));
        if (!inPopup)
            submenu.setMnemonic('2');
        clean2dAction.addTo(submenu, f, target);
        submenu.addSeparator();
        clean2dOptActions.addTo(submenu, 0, f, target);
        submenu.addSeparator();
        clean2dWedgeBondsAction.addTo(submenu, f, target);

        cleanmenu.add(submenu = new JMenu("3D"));
        if (!inPopup)
            submenu.setMnemonic('3');
        clean3dAction.addTo(submenu, f, target);
        submenu.addSeparator();
        clean3dOptActions.addTo(submenu, 0, f, target);
        submenu.addSeparator();
        clean3dSelectConformerAction.addTo(submenu, f, target);
        return cleanmenu;
    }

    /**
     * Builds the Bonds submenu: aromatize, its method choices, dearomatize and bond regeneration.
     */
    public void addEditBondsMenu(Container menu, boolean inPopup, Object target) {
        int f = inPopup ? 44 : 0;
        JMenu submenu = createMenuG("bonds", !inPopup);
        menu.add(submenu);
        aromatizeAction.addTo(submenu, f, target);
        submenu.addSeparator();
        aromatizeLevelActions.addTo(submenu, 0, f, target);
        submenu.addSeparator();
        dearomatizeAction.addTo(submenu, f, target);
        regenBondsAction.addTo(submenu, f, target);
    }

    public JMenu addEditAddMenu(Container menu, boolean inPopup, Object target) {
        int f = inPopup ? 44 : 0;
        JMenu submenu = SwingUtil.createMenu(RESOURCES, "editAddMenuLabel", !inPopup);
        menu.add(submenu);
        hAtomsAddAction.addTo(submenu, f, target);
        return submenu;
    }

    /**
     * adds Edit/Remove menu to specified menu
     */
    public JMenu addEditRemoveMenu(Container menu, boolean inPopup, Object target) {
        int f = inPopup ? 44 : 0;
        JMenu submenu = SwingUtil.createMenu(RESOURCES, "editRemoveMenuLabel", !inPopup);
        menu.add(submenu);
        hAtomsRemoveAction.addTo(submenu, f, target);
        return submenu;
    }

    /**
     * adds Edit/Groups menu to specified menu
     */
    public JMenu addEditSgroupMenu(Container menu, boolean inPopup, Object target) {
        int f = inPopup ? 44 : 0;
        JMenu submenu = createMenuG("groups", !inPopup);
        menu.add(submenu);
        contractSgroupAction.addTo(submenu, f, target);
        expandSgroupAction.addTo(submenu, f, target);
        return submenu;
    }

    /**
     * adds Edit/Data menu to specified menu
     */
    public JMenu addEditDataMenu(Container menu, boolean inPopup, Object target) {
        // Adds and returns an empty Data menu.
        int f = inPopup ? 44 : 0;
        JMenu submenu = createMenuG("data", !inPopup);
        menu.add(submenu);
        return submenu;
    }

    /**
     * adds Tools menu to specified parent menu
     */
    public JMenu addToolsMenu(Container parentMenu, Object target) {
        // Returns null without plugins. Plugins with a group go into one submenu per group,
        // created on first use with that plugin's group mnemonic; others go directly under Tools.
        // Example: A in group X, B without group, C in group X give Tools holding submenu X with A
        // and C, then B.
        if (pluginManager == null) {
            return null;
        }
        toolsMenu = createMenuG("tools");
        if (parentMenu != null) {
            parentMenu.add(toolsMenu);
        }
        HashMap subMenuMap = new HashMap();
        for (int i = 0; i < pluginActions.length; i++) {
            if (pluginGroups[i] != null && !pluginGroups[i].equals("")) {
                if (!subMenuMap.containsKey(pluginGroups[i])) {
                    JMenu subMenu = new JMenu(pluginGroups[i]);
                    subMenu.setMnemonic(pluginGroupMnemonics[i]);
                    toolsMenu.add(subMenu);
                    subMenuMap.put(pluginGroups[i], subMenu);
                }
                pluginActions[i].addTo((JMenu)subMenuMap.get(pluginGroups[i]), 0, target);
            } else {
                pluginActions[i].addTo(toolsMenu, 0, target);
            }
        }
        toolsMenu.setName("tools");
        return toolsMenu;
    }

    /**
     * Adds Display, Colors, Hydrogens and Misc submenus, names each for lookup, and finally syncs
     * all their selections with the current option word.
     */
    public void addViewSubmenus(Container menu, boolean inPopup, Object target) {
        int f = inPopup ? 44 : 0;
        createVecs();

        JMenu submenu, subsubmenu;

        // Display submenu
        menu.add(submenu = createMenuG("display", !inPopup));
        submenu.setName("display.view");
        atomSymbolsVisibleAction.addTo(submenu, f, target);
        submenu.addSeparator();
        renderingActions.addTo(submenu, 0, f, target);
        submenu.addSeparator();
        submenu.add(subsubmenu = SwingUtil.createMenu(RESOURCES, "viewDisplayQualityMenuLabel", !inPopup));
        dispQualityActions.addTo(subsubmenu, 0, f, target);

        // Colors submenu
        menu.add(submenu = createMenuG("colors", !inPopup));
        submenu.setName("colors.view");
        colorSchemeActions.addTo(submenu, 0, f, target);
        setColoringEnabledAction.addTo(submenu, f, target);
        submenu.addSeparator();
        choosebgAction.addTo(submenu, f, target);
        whitebgAction.addTo(submenu, f, target);
        blackbgAction.addTo(submenu, f, target);

        // Hydrogens submenu
        menu.add(submenu = createMenuG("hydrogens", !inPopup));
        submenu.setName("hydrogens.view");
        // A plain menu item labels the implicit H radio choices that follow.
        submenu.add(new JMenuItem("Implicit:"));
        implicitHActions.addTo(submenu, 0, f, target);
        submenu.addSeparator();
        explicitHAction.addTo(submenu, f, target);

        // Misc submenu
        menu.add(submenu = createMenuG("misc", !inPopup));
        submenu.setName("misc.view");
        makeViewMiscMenu(submenu, inPopup, target);
        setDispoptsMenuItems();
    }

    public void addHelp2Popup(Container menu) {
        if (menu == null) {
            return;
        }
        menu.add(new JSeparator());
        JMenu mu = createMenuG("help", false);
        menu.add(mu);
        makeHelpMenu(mu, true, null);
    }

    /**
     * Adds Help to menu and, when menu is a menu bar, tries to register it as the bar's help menu.
     */
    public JMenu addHelpMenu(Container menu, boolean popup, Object target) {
        JMenu submenu = createMenuG("help", !popup);
        menu.add(submenu);
        makeHelpMenu(submenu, popup, target);
        if (menu instanceof JMenuBar) {
            JMenuBar menubar = (JMenuBar)menu;
            // an Error thrown by setHelpMenu is ignored
            try {
                menubar.setHelpMenu(submenu);
            } catch (Error ex) {}
        }
        return submenu;
    }

    /**
     * Help contents and quick help appear only when their URL resolves; the separator and the JVM
     * and about items always appear.
     */
    public void makeHelpMenu(Container menu, boolean popup, Object target) {
        int f = popup ? 44 : 0;
        if (getHelpURL() != null) {
            helpContentsAction.addTo(menu, f, target);
        }
        if (getQuickHelpURL() != null) {
            helpQuickAction.addTo(menu, f, target);
        }
        menu.add(new JSeparator());
        aboutJVMAction.addTo(menu, f, target);
        aboutMarvinAction.addTo(menu, f, target);
    }

    /**
     * Adds the label toggles, then a chirality submenu with its radio choices, then the absolute
     * label toggle.
     */
    private void makeViewMiscMenu(JMenu submenu, boolean inPopup, Object target) {
        int f = inPopup ? 44 : 0;
        atomNumbersVisibleAction.addTo(submenu, f, target);
        atomMappingVisibleAction.addTo(submenu, f, target);
        lonePairsVisibleAction.addTo(submenu, f, target);
        grinvAction.addTo(submenu, f, target);
        ezVisibleAction.addTo(submenu, f, target);
        blensAction.addTo(submenu, f, target);
        rgroupsAction.addTo(submenu, f, target);
        submenu.add(new JSeparator());
        JMenu chiralmenu = createMenuG("chirality", !inPopup);
        submenu.add(chiralmenu);
        chiralmenu.setName("chirality.misc.view");
        chiralitySupportActions.addTo(chiralmenu, 0, f, target);
        absLabelAction.addTo(submenu, f, target);
    }

    public JMenu addSaveImageMenu(Container menu, Object target) {
        JMenu submenu = createMenuG("saveImage", true);
        menu.add(submenu);
        makeSaveImageMenu(submenu, target);
        return submenu;
    }

    /**
     * When the first save action (JPEG) is disabled and an imageSaveURL exists, the post actions
     * replace the save actions; example: an applet without write access but with imageSaveURL gets
     * postimg items.
     */
    public void makeSaveImageMenu(Container menu, Object target) {
        boolean post = !saveimgActions[0].isEnabled() && imageSaveURL != null;
        MAction[] actions = post ? postimgActions : saveimgActions;
        for (int i = 0; i < actions.length; i++) {
            actions[i].addTo(menu, 0, target);
        }
    }

    /**
     * The action is enabled only when the environment reports the 3D space viewer as enabled.
     */
    public void addMSpaceMenuItem(Container menu, boolean inPopup, Object target) {
        int f = inPopup ? 44 : 0;
        openMSpaceAction.addTo(menu, f, target);
        openMSpaceAction.setEnabled( Environment.isMSpaceEnabled());
    }

    public JMenu createTransformMenu(boolean inPopup) {
        return SwingUtil.createMenu(RESOURCES, "transformMenuLabel", !inPopup);
    }

    /**
     * Adds the navigation radio items, syncs them with the option word, then adds reset view below
     * a separator.
     */
    public void addTransformViewMenuItems(JMenu menu, boolean inPopup, Object target) {
        int f = inPopup ? 44 : 0;
        navmodeActions.addTo(menu, 0, f, target);
        setDispoptsMenuItems();
        menu.addSeparator();
        resetView.addTo(menu, f, target);
    }

    /**
     * Empties a menu tree from the last item to the first, detaching each action-bound item from
     * its action so the action stops referencing it. For a JMenu the item count is used, since its
     * items live in its popup rather than among its own children.
     */
    public static void removeFromActionsRecursively(Container menu) {
        if (menu == null)
            return;
        int elemcount = menu.getComponentCount();
        if (menu instanceof JMenu)
            elemcount = ((JMenu)menu).getItemCount();
        for (int i = elemcount - 1; i >= 0; i--) {
            Component c = menu instanceof JMenu ? ((JMenu)menu).getItem(i) :
            menu.getComponent(i);
            if (c instanceof JMenu)
                removeFromActionsRecursively((Container)c);
            if (c instanceof MActionComponent)
                ((MActionComponent)c).removeFromAction();
            menu.remove(i);
        }
    }

    public void cleanupActionGroups() {
        for (int i = 0; i < rbPropActions.length; i++)
            rbPropActions[i].cleanup();
        clean2dOptActions.cleanup();
        clean3dOptActions.cleanup();
        aromatizeLevelActions.cleanup();
    }

    public int getCleanDim() { return cleanDim; }

    public void setCleanDim(int dim) { cleanDim = dim; }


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
        // Stores s even when it matches no known option; optIndex is then -1 and passed on as is
        // to the radio group.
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
        // Same lookup as setClean2dOpts against the 3D option list.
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
        // Stores the method even when it matches neither option value; the radio index is then -1.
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
     * Clears edsrcwin so the next editSource loads a fresh editor module.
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
        // Stores the painter's rotation in the document first, then reuses the editor module or
        // loads and remembers a new one.
        p.storeRTransformInDocument(doc);
        CallbackIface f = edsrcwin;
        try {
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
        // The sixth character gives the dimension: "clean3d" gives '3' - '0' = 3. The dimension is
        // set for any command, but a task is queued and a thread started only for exactly clean2d
        // or clean3d.
        int dim = cmd.charAt(5) - '0';
        setCleanDim(dim);
        if (cmd.equals("clean2d") || cmd.equals("clean3d")) {
            Object[] args = new Object[2];
            args[0] = "clean";
            args[1] = new Integer(icell);
            runArgs.addElement(args);
            new Thread(this).start();
        }
    }

    /** Clean molecule in 2D and apply wedge bonds.
     * @param icell molecule cell index.
     */
    protected void clean2dWedgeBonds(int icell, Molecule m) {
        if (m == null || m.isEmpty()) {
            error("No molecule to clean",
                  new Exception("No molecule to clean"));
            return;
        }
        // Queues the task for run() and starts one thread to take it.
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
     * Load failures are reported and null is returned.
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

    /**
     * Runs on a worker thread from run(). Loads the Clean3D module, computes conformers, labels
     * each with its number and energy when present, and shows them in a frame parented to the
     * panel's dialog or frame. No conformers gives a warning whose text depends on whether stored
     * conformer data was present.
     */
    private void showConformers(int icell, Molecule m) {
        CallbackIface module = null;
        try {
            module = (CallbackIface) MarvinModule.load("Clean3D", this);
        } catch (SecurityException sex) {
            firewallError(sex, null);
        } catch (Throwable thw) {
            error("Error: Clean3D module could not be loaded.", thw);
        }
        if (module == null) {
            return;
        }
        boolean descriptorPresent = false;
        if (module.callback("checkDescriptorPresence", m) != null) {
            descriptorPresent = true;
        }

        Molecule[] mols = (Molecule[]) module.callback("calcConformers", m);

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
            // Example: ENERGY "-12.3456" gives a label ending "-12.35 kcal/mol" after rounding to
            // two decimals; an unparsable energy keeps the energy caption with no value.
            String label = RESOURCES.getString("clean3dConf") + ": " + (i + 1);
            String estring = mols[i].getProperty("ENERGY");
            if (estring != null) {
                try {
                    label += " " + RESOURCES.getString("clean3dConfEnergy") + ": ";
                    label += Math.rint(Double.parseDouble(estring) * 100.0) / 100.0;
                    label += " kcal/mol";
                } catch (Exception e) { }
            }
            labels[i] = label;
        }
        try {
            CallbackIface cf = null;
            try {
                // Frame creation errors are swallowed, leaving cf null.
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
        // Commands plugin_<key> fetch the cell's molecule through callback("getMol"); this class's
        // callback answers null to that name, so only subclasses that answer it run plugins.
        if (cmd.startsWith("plugin_") && pluginManager != null) {
            String key = cmd.substring("plugin_".length());
            Integer index = new Integer(icell);
            Molecule mol = (Molecule) callback("getMol", index);
            if (mol == null) {
                return;
            }
            // Tools stays disabled until run() finishes the plugin, so a second plugin cannot be
            // started meanwhile.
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
        // Outside an applet the text is dropped.
        if (applet != null) {
            applet.showStatus(s);
        }
    }

    /**
     * Opens a web page in an HTML browser window.
     * @param urlstr the URL of the document.
     */
    public void showPage(String urlstr) {
        // Applets open urlstr relative to the code base in a new browser window. Applications
        // resolve it as a class resource with a leading "/" and show it in the Help module. The
        // hourglass level taken at the start is released on every path.
        CallbackIface m = null;
        URL u = null;
        beginHourglass();
        if (applet != null) {
            try {
                u = new URL(applet.getCodeBase(), urlstr);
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
            // On a security error urlstr becomes null, so the message reads "null is not found".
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
        // Values 0..2 pick a URL and 3 opens the JVM information module. Applets show the URL in a
        // new browser window, applications in the Help module.
        beginHourglass();

        CallbackIface m = null;
        try {
            URL u = null;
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
        // Only the step from 0 to 1 changes the cursor; nested calls just count.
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
        // Only reaching 0 restores the cursor. The count is not clamped, so after an extra end a
        // following begin brings it only back to 0 and getCurrentCursor shows no wait cursor.
        synchronized (getMolPanelLock()) {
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
        // Opens file relative to the applet code base unless a page was requested less than five
        // seconds ago; the time is updated on every call, so repeated errors keep extending the
        // quiet period. An applet must exist.
        long time = System.currentTimeMillis();
        long dt = time - lastFirewallError;
        /* Avoid generating too many of these frames. */
        if (dt > 5000 || lastFirewallError == 0) {
            try {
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
        sex.printStackTrace();
        if (applet != null) {
            URL base = applet.getCodeBase();

            /* The "file" protocol gets its own explanation page. */
            String file;
            // Example: protocol null with a file: code base, or protocol "file", picks the file
            // security page; anything else picks the firewall page.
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
        // Shows msg and ex through the ExceptionFrame module; security errors go to firewallError
        // and class-change errors to the once-only message in callback.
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
        // Same routing as error, but the frame is flagged as a warning and shows details text
        // instead of an exception.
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
            callback("error", iccError);
        }
    }

    /* Shows an error dialog if creating a thread throws a
     * SecurityException.
     */
     public static void testNewThreadBug() {
         try {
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
        // Menu items are refreshed before events fire and molecules repaint.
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
        // Records the sketch default only; the current scheme is not changed.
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
        // Lets the painter set the rendering bits and then compares whole option words; the
        // implicit H group's enabled state is updated only through setDispoptsMenuItems.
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
        // Records k in properties as well as changing the quality bit 0x800000.
        int opts0 = painterCommon.getDispopts();
        painterCommon.setDispQuality(k);
        changeProperty("dispQuality", String.valueOf(k));
        setDispoptsMenuItems();
        if (fireDispoptsChange(opts0)) {
            repaintMols();
        }
    }

    /**
     * Always saves s to properties and user settings, fires no events of its own, and repaints
     * only when bit 0x100000 changed.
     */
    public void setDownWedge(String s) {
        int opts0 = painterCommon.getDispopts();
        painterCommon.setDownWedge(s);
        int opts = painterCommon.getDispopts();
        setDispoptsMenuItems();
        changeProperty("downWedge", s);
        userSettings.setDownWedge(s);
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
        // Records the flag in properties but not in user settings; events and repaint follow only
        // a real change. The other visibility setters below follow the same pattern.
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
        // Change support must exist; listeners get the old and new flag.
        boolean old = arePopupMenusEnabled();
        popupMenusEnabled = b;
        changeProperty("popupMenusEnabled", String.valueOf(b));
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
        // importConv in molInit sets this to 1 or -1; molLoaded calls aromatize(v > 0) on each
        // molecule when it is non-zero.
        autoAromatize = v;
    }

    public int getAutoHydrogenize() {
        return autoHydrogenize;
    }

    /** Sets the automatic hydrogenization mode.
     * @param v the hydrogenization mode.
     */
    public void setAutoHydrogenize(int v) {
        // Used like autoAromatize: non-zero values make molLoaded call hydrogenize(v > 0).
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
        // Change support must exist; init stage 0 creates it before calling this.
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
        // Delegates with inNewThread true.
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
        // Stores the painter's rotation in the molecule's document, loads the module if needed,
        // then passes the thread mode before the command so the command runs in the chosen mode.
        if (mol != null) {
            MDocument doc = mol.getDocument();
            if (doc != null && p != null) {
                p.storeRTransformInDocument(doc);
            }
        }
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
        // Loads the module if needed and sends an open command built by the subclass.
        loadLoadSaveModule(false);
        Object[] v = getLoadSaveArgs(f, opts, "open", null);
        loadsave.callback("setCommand", v);
    }

    protected String getLoadSaveModuleName() {
        return "common.swing.LoadSave";
    }

    /**
     * Loads the load/save module.
     * @param inNewFile
     */
    private void loadLoadSaveModule(boolean inNewFile) {
        // Created once. The module's starting file is the current molecule file, or the directory
        // when inNewFile is set or no file is known; later calls leave its file alone.
        if (loadsave == null) {
            loadsave = (CallbackIface) MarvinModule.load(getLoadSaveModuleName(), this);
            if (loadsave != null) {
                loadsave.callback("setMolPanel", this);
                File ff = null;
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

	/**
	 * The module is created once and starts in the molecule directory; each call sends the
	 * molecules to save.
	 */
	public final void showMultiMoleculeSaveDialog(Molecule[] mols)
	{
		if (multiMoleculeSave == null)
		{
			multiMoleculeSave = (CallbackIface) MarvinModule.load("common.swing.MultiMoleculeSave", this);
			if (multiMoleculeSave != null)
			{
				multiMoleculeSave.callback("setMolPanel", this);
				File f = moleculeDirectory;
				if (f != null)
					multiMoleculeSave.callback("setFile", f);
			}
		}
		multiMoleculeSave.callback("setMols", mols);
	}

	/** Creates n images of the given size, each filled with the given color. */
	public Image[] createBackgroundImages(Dimension d, int rgba, int n)
	{
		String jver = System.getProperty("java.version");
		int[] pixels = new int [d.width*d.height];
		for (int x=0; x < pixels.length; x++)
			pixels[x] = rgba;
		// Copies the first row into every following row, so each row of the buffer holds rgba.
		for (int i=d.width; i < pixels.length; i+=d.width)
			System.arraycopy(pixels,0, pixels,i, d.width);
		MemoryImageSource mis = new MemoryImageSource(d.width, d.height, pixels,0, d.width);

		Image[] imgs = new Image[n];
		CallbackIface creator = null;
		Object[] creatorArgs = {d,  new Integer(rgba)};
		// Outside Java 1.1 the CreateImage module builds each image; without it,
		// createImage(width, height) on this component is used, which gives null while the
		// component is not displayable.
		if (!jver.startsWith("1.1"))
		{
			creator = (CallbackIface) MarvinModule.load("CreateImage", null);
		}
		for (int i=0; i < imgs.length; i++)
		{
			if (creator != null)
				imgs[i] = (Image)creator.callback(null, creatorArgs);
			else
			{
				imgs[i] = createImage(d.width, d.height);
			}
			// Each image is painted with the solid pixel buffer; images that could not be created
			// stay null in the result.
			if (imgs[i] != null)
			{
				Image tmp = createImage(mis);
				Graphics g = imgs[i].getGraphics();
				g.drawImage(tmp, 0,0, null);
				tmp.flush();
			}
		}
		return imgs;
	}

	/**
	 * Picks and caches an export options dialog by format, runs it and returns the images it
	 * creates. ret receives, in order, the magnification, export module, background and image
	 * size, so it needs at least four slots. SVG, EMF and PDF return null and schedule an error
	 * dialog when their support modules fail to load.
	 */
	public final Object[] createInitialImages(Dimension d, String fmt, Object[] ret, double mag, int n)
	{
		MarvinModule mm = null;

		if (fmt.equals("png"))
		{
			if ((mm = pngExportOptsDialog) == null)
			{
				mm = (MarvinModule) MarvinModule.load("common.swing.PngExportOptsDialog", this);
				pngExportOptsDialog = mm;
			}
		}
		else if (fmt.equals("jpeg"))
		{
			if ((mm = jpegExportOptsDialog) == null)
			{
				mm = (MarvinModule) MarvinModule.load("common.swing.JpegExportOptsDialog", this);
				jpegExportOptsDialog = mm;
			}
		}
		else if (fmt.equals("svg"))
		{
			if ((mm = svgExportOptsDialog) == null)
			{
				try
				{
					mm = (MarvinModule) MarvinModule.load("common.swing.SvgExportOptsDialog", this);
				}
				catch (NoClassDefFoundError ex)  { }
				if (mm == null)
				{
					// There was an error loading the SvgExportOptsDialog.
					// This may be the result of a missing batik.jar.
					startTimer("missingBatikError");
					return null;
				}
				svgExportOptsDialog = mm;
			}
		}
		else if (fmt.equals("emf") || fmt.equals("pdf"))
		{
			if ((mm = vectGraphicsExportOptsDialog) == null)
			{
				mm = (MarvinModule) MarvinModule.load("common.swing.VectGraphicsExportOptsDialog", this);

				Object eem = null;
				try
				{
					// The export module name is the format with an initial capital plus Export,
					// for example "emf" gives EmfExport and "pdf" gives PdfExport.
					String modName = new StringBuffer().
						append(fmt.substring(0,1).toUpperCase()).
						append(fmt.substring(1).toLowerCase()).append("Export").toString();
					eem = MarvinModule.load(modName, this);
				}
				catch (NoClassDefFoundError ex) { }
				if (eem == null)
				{
					// This may be the result of a missing freehep library:
					startTimer(new StringBuffer().append("missingFreehepError_").
									append(fmt.toUpperCase()).toString());
					return null;
				}
				// The EMF/PDF dialog is cached only after its export module loads, so a failed
				// attempt is retried next time; the SVG dialog works the same way.
				vectGraphicsExportOptsDialog = mm;
			}
		}
		else
		{
			if ((mm = exportImageOptionsDialog) == null)
			{
				mm = (MarvinModule) MarvinModule.load("common.swing.ImageExportOptsDialog", this);
				exportImageOptionsDialog = mm;
			}
		}

		Object[] imgs = (Object[]) mm.modfunc(new Object[] {d, new Double(mag), getMolbg(),this,fmt, new Integer(n)});
		ret[0] = mm.modfunc("getMag");
		ret[1] = mm.modfunc("createExportModule");
		ret[2] = mm.modfunc("getBackground");
		ret[3] = mm.modfunc("getImageSize");
		return imgs;
	}

	/** Shows the save dialog: Export2dImage if images are given, ExportPovImage otherwise. */
	public final void showSaveImageDialog(Molecule mol, Object[] imgs, String fmt, String task, Object exportmod, double relmag, Color bgcolor, Dimension imageSize)
	{
		MarvinModule mm;
		// Arguments go to the module as a name-to-value table; exportModule is included only when
		// given.
		Hashtable args = new Hashtable();
		args.put("molPanel", this);
		args.put("format", fmt);
		args.put("task", task);
		if (exportmod != null)
			args.put("exportModule", exportmod);
		if (imgs != null)
		{
			mm = (MarvinModule) MarvinModule.load("common.swing.Export2dImage", this);
			args.put("images", imgs);
		}
		else
		{
			mm = (MarvinModule) MarvinModule.load("common.swing.ExportPovImage", this);
			args.put("molecule", mol);
		}
		if (mm != null)
			mm.modfunc(args);
	}

	public static boolean isButton1(InputEvent ev)
	{
		// True when neither the button 2 nor the button 3 mask is set, so an event with no button
		// bits also counts.
		int mask = InputEvent.BUTTON2_MASK | InputEvent.BUTTON3_MASK;
		return (ev.getModifiers() & mask) == 0;
	}

	/**
	 * Unlike getNavmodeFlags, unknown names give 0 and the plain index is returned, not shifted.
	 */
	public static int getNavMode(Object name)
	{
		for (int i=0; i < MM_MODES.length; i++)
		{
			if (MM_MODES[i].equals(name))
				return i;
		}
		return 0;
	}

	/**
	 * Applies import conversions to each loaded molecule: contracted display, optional
	 * aromatization and hydrogenization, cleaning when it has no coordinates (dimension 0) or
	 * autoClean is on, and filling set palettes. Any failure stops the remaining molecules and is
	 * reported as an error of the clean module for cleanDim.
	 */
	public void molLoaded(Molecule[] mols, long id)
	{
		if (mols != null)
		{
			try
			{
				beginHourglass();
				int autoAromatize = getAutoAromatize();
				int autoHydrogenize = getAutoHydrogenize();
				for (int i=0; i < mols.length; i++)
				{
					Molecule m = mols[i];
					if (m != null)
					{
						m.setGUIContracted(true);
						if (autoAromatize != 0)
							m.aromatize(autoAromatize > 0);
						if (autoHydrogenize != 0)
							m.hydrogenize(autoHydrogenize > 0);
						if (m.getDim() == 0 || getAutoClean())
							m.clean(cleanDim, getCleanOpts(cleanDim));
						painterCommon.fillUnsetSetPaletteInDoc(m);
					}
				}
			}
			catch (SecurityException sex)
			{
				firewallError(sex, null);
			}
			catch (Throwable ex)
			{
				error("Error in module Clean"+cleanDim+"D", ex);
			}
			finally
			{
				endHourglass();
			}
		}
	}

	/**
	 * Reads parameters and applies them through the public setters; setters with a default use it
	 * when the parameter is missing. Order matters: cleanDim is read before cleanOpts, and the
	 * panel background before the molecule background parameters.
	 */
	protected void molInit() throws Throwable
	{
		if (applet != null && isMyTemplatesEnabled())
			setLoadingEnabled(true);
		String s;
		if ((s=getParameter("devel")) != null)
		{
			experimentalEnabled = isTrue(s);
		}
		// Colors are parsed only when the value starts with '#', such as "#ffffff"; other values
		// are ignored.
		if ((s=getParameter("background|bgcolor")) != null && s.length()!=0 && s.charAt(0)=='#')
		{
			Color c = Color.decode(s);
			setBackground(c);
		}
		if ((s=getParameter("cleanDim")) != null)
		{
			setCleanDim(Integer.parseInt(s));
		}
		if ((s=getParameter("cleanOpts")) != null)
		{
			// Example: cleanDim 3 with cleanOpts "O0" stores S{fast} as the 3D options.
			if (cleanDim == 3)
			{
				// maps the O0 and OD options to S{fast} and S{fine}
				if (s.equals("O0"))
					s = "S{fast}";
				else if (s.equals("OD"))
					s = "S{fine}";
				setClean3dOpts(s);
			}
			else
				setClean2dOpts(s);
		}
		if ((s=getParameter("clean2dOpts")) != null)
		{
			setClean2dOpts(s);
		}
		if ((s=getParameter("clean3dOpts")) != null)
		{
			// maps the O0 and OD options to S{fast} and S{fine}
			if (s.equals("O0"))
				s = "S{fast}";
			else if (s.equals("OD"))
				s = "S{fine}";
			setClean3dOpts(s);
		}
		Color background = getBackground();
		// When no background was set, the applet's background serves as the default for the sketch
		// and view backgrounds.
		if (background == null && applet != null)
			background = applet.getBackground();
		if ((s=getParameter("sketchMolbg2d|sketchMolbg")) != null && s.length()!=0 && s.charAt(0)=='#')
		{
			Color c = Color.decode(s);
			setSketchMolbg2d(c);
		}
		else
		{
			setSketchMolbg2d(background);
		}
		if ((s=getParameter("sketchMolbg3d")) != null && s.length()!=0 && s.charAt(0)=='#')
		{
			Color c = Color.decode(s);
			setSketchMolbg3d(c);
		}
		else
		{
			setSketchMolbg3d(background);
		}
		if ((s=getParameter("viewMolbg2d")) != null && s.length()!=0 && s.charAt(0)=='#')
		{
			Color c = Color.decode(s);
			setViewMolbg2d(c);
		}
		else
		{
			// With cleanDim 3 and no viewMolbg2d parameter the 2D view background is left
			// unchanged.
			if (cleanDim != 3)
				setViewMolbg2d(background);
		}
		if ((s=getParameter("viewMolbg3d")) != null && s.length()!=0 && s.charAt(0)=='#')
		{
			Color c = Color.decode(s);
			setViewMolbg3d(c);
		}
		else
		{
			setViewMolbg3d(Color.black);
		}
		// molbg overrides all four stored backgrounds and the current one; without it the subclass
		// default becomes the current background.
		if ((s=getParameter("molbg")) != null && s.length()!=0 && s.charAt(0)=='#')
		{
			Color bgcolor = Color.decode(s);
			setSketchMolbg2d(bgcolor);
			setSketchMolbg3d(bgcolor);
			setViewMolbg2d(bgcolor);
			setViewMolbg3d(bgcolor);
			setMolbg(bgcolor);
		}
		else
		{
			setMolbg(getDefaultMolbg());
		}
		if ((s=getParameter("atomFont")) != null)
		{
			setAtomFont(new Font(s, Font.PLAIN, 12));
		}
		if ((s=getParameter("atomsize")) != null)
		{
			setAtomsize(Double.valueOf(s));
		}
		if ((s=getParameter("bondSpacing|bondWidth")) != null)
		{
			setBondSpacing(Double.valueOf(s));
		}
		if ((s=getParameter("wireThickness")) != null)
		{
			setWireThickness(Double.valueOf(s));
		}
		if ((s=getParameter("stickThickness")) != null)
		{
			setStickThickness(Double.valueOf(s));
		}
		if ((s=getParameter("ballRadius")) != null)
		{
			setBallRadius(Double.valueOf(s));
		}
		if ((s=getParameter("sketchArrowHeadLength")) != null)
			userSettings.setSketchArrowHeadLength(Double.valueOf(s));
		if ((s=getParameter("sketchArrowHeadWidth")) != null)
			userSettings.setSketchArrowHeadWidth(Double.valueOf(s));
		if ((s=getParameter("sketchArrowTailLength")) != null)
			userSettings.setSketchArrowTailLength(Double.valueOf(s));
		if ((s=getParameter("sketchArrowTailWidth")) != null)
			userSettings.setSketchArrowTailWidth(Double.valueOf(s));
		if ((s=getParameter("molFormat")) != null)
		{
			molFormat = s;
		}
		if ((s=getParameter("showSets")) != null)
		{
			MStringTokenizer st = new MStringTokenizer(s, ',');
			// Starts from all sets hidden (-1, every bit set) and clears the bit of each listed
			// id; example "0,2" leaves bits 0 and 2 clear, so only sets 0 and 2 are visible.
			long f = -1;
			while ((s=st.trimNextToken()) != null)
			{
				int id = Integer.parseInt(s);
				f &= ~(1L << id);
			}
			painterCommon.invisibleSets = f;
		}
		if ((s=getParameter("preload")) != null)
		{
			MStringTokenizer st = new MStringTokenizer(s, ',');
			while ((s=st.nextToken()) != null)
			{
				try
				{
					// Each listed module is loaded now; a null result is only logged.
					if (MarvinModule.load(s, this) == null)
					{
						System.err.println("Cannot preload module: "+s);
					}
				}
				catch (SecurityException sex)
				{
					firewallError(sex, null);
				}
			}
		}
		if ((s=getParameter("cacheMols")) != null)
		{
			cacheMols = isTrue(s);
		}
		if ((s=getParameter("imageSaveURL")) != null)
		{
			// Applet URLs resolve against the document base; application values must be absolute
			// URLs, and a malformed one throws out of molInit to init's error handling.
			if (applet != null)
				imageSaveURL = new URL(applet.getDocumentBase(), s);
			else
				imageSaveURL = new URL(s);
		}
		if ((s=getParameter("imageShowURL")) != null)
		{
			if (applet != null)
				imageShowURL = new URL(applet.getDocumentBase(), s);
			else
				imageShowURL = new URL(s);
		}
		if ((s=getParameter("sketchColorScheme")) != null)
		{
			setSketchColorScheme(s);
		}
		if ((s=getParameter("viewColorScheme")) != null)
		{
			setViewColorScheme(s);
		}
		if ((s=getParameter("colorScheme")) != null)
		{
			setColorScheme(s);
		}
		else
		{
			setColorScheme(getDefaultColorScheme());
		}
		if ((s=getParameter("setColoringEnabled")) != null)
		{
			setSetColoringEnabled(isTrue(s));
		}
		if ((s=getParameter("sketchRendering2d|sketchRendering")) != null)
		{
			setSketchRendering2d(s);
		}
		if ((s=getParameter("sketchRendering3d")) != null)
		{
			setSketchRendering3d(s);
		}
		if ((s=getParameter("viewRendering2d")) != null)
		{
			setViewRendering2d(s);
		}
		if ((s=getParameter("viewRendering3d")) != null)
		{
			setViewRendering3d(s);
		}
		// rendering sets all four stored defaults and the current mode.
		if ((s=getParameter("rendering")) != null)
		{
			setSketchRendering2d(s);
			setSketchRendering3d(s);
			setViewRendering2d(s);
			setViewRendering3d(s);
			setRendering(s);
		}
		else
		{
			setRendering(getDefaultRendering());
		}
		if ((s=getParameter("dispQuality")) != null)
		{
			int v = Integer.parseInt(s);
			setDispQuality(v);
		}
		if ((s=getParameter("bondDraggedAlong")) != null)
		{
			setBondDraggedAlong(isTrue(s));
		}
		// simpView 0 enables dragging bonds along; any other number disables it.
		if ((s=getParameter("simpView")) != null)
		{
			setBondDraggedAlong(Integer.parseInt(s) == 0);
		}
		if ((s=getParameter("downWedge")) != null)
		{
			setDownWedge(s);
		}
		if ((s=getParameter("valenceErrorVisible")) != null)
		{
			setValenceErrorVisible(isTrue(s));
		}
		if ((s=getParameter("reactionErrorVisible")) != null)
		{
			setReactionErrorVisible(isTrue(s));
		}
		if ((s=getParameter("atomNumbersVisible")) != null)
		{
			setAtomNumbersVisible(isTrue(s));
		}
		if ((s=getParameter("atomMappingVisible")) != null)
		{
			setAtomMappingVisible(isTrue(s));
		}
		else
		{
			setAtomMappingVisible(true);
		}
		if ((s=getParameter("lonePairsVisible")) != null)
		{
			setLonePairsVisible(isTrue(s));
		}
		if ((s=getParameter("grinv")) != null)
		{
			// new Boolean(s) is true only for "true" ignoring case, unlike isTrue which also
			// accepts on and all.
			setGrinvVisible(new Boolean(s));
		}
		if ((s=getParameter("skin")) != null && Environment.isSkinEnabled())
		{
			setSkin(s);
		}
		if ((s=getParameter("autoscale")) != null)
		{
			setAutoScale(isTrue(s));
		}
		if ((s=getParameter("sketchAnyBond")) != null)
		{
			setSketchAnyBond(s);
		}
		if ((s=getParameter("viewAnyBond")) != null)
		{
			setViewAnyBond(s);
		}
		if ((s=getParameter("anyBond")) != null)
		{
			setAnyBond(s);
		}
		else
		{
			setAnyBond(getDefaultAnyBond());
		}

		if ((s=getParameter("importConv")) != null)
		{
			// Tokens set signs and flags letter by letter: '+' or '-' sets the sign for following
			// letters, 'a' aromatize, 'H' hydrogenize, 'c' clean. Example "-a+H" gives
			// autoAromatize -1 and autoHydrogenize 1. The sign carries across letters of one token
			// and resets to + for each token.
			StringTokenizer st = new StringTokenizer(s, ", \t");
			while (st.hasMoreTokens())
			{
				String ss = st.nextToken();
				int sign = 1;
				for (int i=0; i < ss.length(); i++)
				{
					char c = ss.charAt(i);
					if (c == '+' || c == '-')
						sign = c == '+' ? 1 : -1;
					else if (c == 'a')
						setAutoAromatize(sign);
					else if (c == 'H')
						setAutoHydrogenize(sign);
					else if (c == 'c')
						setAutoClean(true);
				}
			}
		}
		if ((s=getParameter("sketchImplicitH")) != null)
		{
			setSketchImplicitH(s);
		}
		if ((s=getParameter("viewImplicitH")) != null)
		{
			setViewImplicitH(s);
		}
		if ((s=getParameter("implicitH")) != null)
		{
			setImplicitH(s);
		}
		else
		{
			setImplicitH(getDefaultImplicitH());
		}

		if ((s=getParameter("viewExplicitH")) != null)
		{
			setViewExplicitH(isTrue(s));
		}
		if ((s=getParameter("explicitH")) != null)
		{
			setExplicitH(isTrue(s));
		}
		else
		{
			setExplicitH(getDefaultExplicitH());
		}
		if ((s=getParameter("viewNavmode2d")) != null)
		{
			setViewNavmode2d(s);
		}
		if ((s=getParameter("viewNavmode3d")) != null)
		{
			setViewNavmode3d(s);
		}
		if ((s=getParameter("navmode")) != null)
		{
			setNavmode(s);
		}

		if ((s=getParameter("chiralitySupport")) != null)
		{
			// Matches the value against RS_OPTIONS and passes its index; unknown values are
			// ignored.
			for (int i=RS_OPTIONS.length-1; i>=0; i--)
			{
				if (RS_OPTIONS[i].equals(s))
				{
					setChiralitySupport(i);
					break;
				}
			}
		}
		if ((s=getParameter("absLabel")) != null)
		{
			setAbsLabelVisibility(isTrue(s));
		}
		if ((s=getParameter("ezVisible")) != null)
		{
			setEzVisible(isTrue(s));
		}
		if ((s=getParameter("bondLengthVisible")) != null)
		{
			setBondLengthVisible(isTrue(s));
		}
		if ((s=getParameter("rgroupsVisible")) != null)
		{
			setRgroupsVisible(isTrue(s));
		}
		else
		{
			setRgroupsVisible(true);
		}
		if ((s=getParameter("label|atomSymbolsVisible")) != null)
		{
			setAtomSymbolsVisible(isTrue(s));
		}
		else
		{
			setAtomSymbolsVisible(true);
		}
		// Colors for indices 0..63 go straight to the painter without repaint; setColor<i> and
		// atomSetColor<i> are alternatives for the same set.
		for (int i=0; i <= 63; i++)
		{
			s = getParameter("setColor"+i+"|atomSetColor"+i);
			if (s!=null && s.length()!=0 && s.charAt(0)=='#')
			{
				painterCommon.setAtomSetColor(i, Color.decode(s));
			}
		}
		for (int i=0; i <= 63; i++)
		{
			s = getParameter("bondSetColor"+i);
			if (s!=null && s.length()!=0 && s.charAt(0)=='#')
			{
				painterCommon.setBondSetColor(i, Color.decode(s));
			}
		}
		// Animation values are reset on every molInit before their parameters are read.
		animFPS = 10.0;
		if ((s=getParameter("animFPS")) != null)
		{
			animFPS = Double.valueOf(s);
		}
		animDelay = 0.0;
		if ((s=getParameter("animDelay")) != null)
		{
			animDelay = Double.valueOf(s);
		}
		if ((s=getParameter("copyOpts")) != null)
		{
			userSettings.setCopyOpts(s);
		}
		if ((s=getParameter("defaultSaveFormat")) != null)
		{
			userSettings.setDefaultSaveFormat(s);
		}
	}

	/**
	 * Hook for init stage 1; empty in this class.
	 */
	protected void molStart()
	{
	}

	/**
	 * Probes write permission for a file in the user home through the security manager; without a
	 * manager writing is assumed allowed. The result enables or disables the image save actions.
	 */
	protected void checkWrite()
	{
		try
		{
			SecurityManager security = System.getSecurityManager();
			if (security != null)
			{
				String home = System.getProperty("user.home");
				File f = new File(home, "test.mol");
				security.checkWrite(f.getPath());
			}
			checkWriteEnableActions(true);
		}
		catch (SecurityException sex)
		{
			checkWriteEnableActions(false);
		}
	}

	/**
	 * Same probe for reading; the result goes to checkReadEnableActions, which does nothing in
	 * this class.
	 */
	protected void checkRead()
	{
		try
		{
			SecurityManager security = System.getSecurityManager();
			if (security != null)
			{
				String home = System.getProperty("user.home");
				File f = new File(home, "test.mol");
				security.checkRead(f.getPath());
			}
			checkReadEnableActions(true);
		}
		catch (SecurityException sex)
		{
			checkReadEnableActions(false);
		}
	}

	protected void checkReadEnableActions(boolean v)
	{
	}

	protected void checkWriteEnableActions(boolean v)
	{
		// A format is enabled only when its support exists and writing is allowed.
		for (int i=0; i < saveimgActions.length; i++)
			saveimgActions[i].setEnabled(saveimgFormatExists[i] && v);
	}

	/**
	 * Shows the bond regeneration dialog with the current settings and keeps the values it returns
	 * for the next time. Returns false when the module is missing or blocked.
	 */
	protected boolean regenBonds(int icell)
	{
		try
		{
			CallbackIface ci = (CallbackIface) MarvinModule.load("common.swing.RegenBonds", this);
			if (ci == null)
				return false;

			ci.callback("show", new Object[] {this, new Integer(icell), new Double(bondFudge), new Boolean(guessBonds), maxBonds});

			bondFudge = ((Double)ci.callback("getBondFudge", null)).doubleValue();
			guessBonds = ((Boolean)ci.callback("getGuessBonds", null)).booleanValue();
			maxBonds = (int[]) ci.callback("getMaxBonds", null);
		}
		catch (SecurityException sex)
		{
			firewallError(sex, null);
			return false;
		}

		return true;
	}

	protected void aromatize(Molecule[] mols, String arom)
	{
		// Holds the panel lock, then each molecule's lock. "dearomatize" dearomatizes, commands
		// starting with "aromatize" use the user's method, and other commands change nothing;
		// array entries must be non-null.
		synchronized (getMolPanelLock())
		{
			if (mols != null)
			{
				for (int i=0;i < mols.length; i++)
				{
					Molecule m = mols[i];
					synchronized (m.getLock())
					{
						if (arom.equals("dearomatize"))
						{
							m.dearomatize();
						}
						else if (arom.startsWith("aromatize"))
						{
							m.aromatize(userSettings.getAromatizeMethod());
						}
					}
				}
			}
		}
	}

    /**
     * Calls aromatize(false) on each molecule, whereas aromatize with "dearomatize" calls
     * dearomatize().
     */
    protected void dearomatize(Molecule[] mols) {
        synchronized (getMolPanelLock()) {
            if (mols != null) {
                for (int i = 0; i < mols.length; ++i) {
                    Molecule m = mols[i];
                    synchronized (m.getLock()) {
                        m.aromatize(false);
                    }
                }
            }
        }
    }

    /**
     * Recurses into every nested container; each child container gets the colors twice, once here
     * and once at the start of the nested call.
     */
    public static void setColors(Container container, Color bg, Color fg) {
        container.setBackground(bg);
        container.setForeground(fg);
        for (int i=0; i<container.getComponentCount(); ++i) {
            Component c = container.getComponent(i);
            c.setBackground(bg);
            c.setForeground(fg);
            if (c instanceof Container) {
                setColors((Container)c, bg, fg);
            }
        }
    }

    /**
     * Walks submenus recursively and adds or removes l on plain menu items only; items of the
     * three action-bound item classes are skipped.
     */
    protected static void addOrRmActionListener(JMenu menu, ActionListener l, boolean rm) {
        Component[] comps = menu.getMenuComponents();
        for (int i=0; i<comps.length; ++i) {
            if (comps[i] instanceof JMenuItem) {
                JMenuItem mi = (JMenuItem)comps[i];
                if (mi instanceof JMenu) {
                    addOrRmActionListener((JMenu)mi, l, rm);
                }
                else if ( !(mi instanceof ActionMenuItem || mi instanceof ActionCheckBoxMenuItem ||
                            mi instanceof ActionRadioButtonMenuItem) ) {
                    if (rm) mi.removeActionListener(l);
                    else mi.addActionListener(l);
                }
            }
        }
    }

    /**
     * Keys are lower-cased like every key in properties; a null value removes the key.
     */
    protected final void changeProperty(String name, String val) {
        Properties p = properties;
        if (p != null) {
            if (val != null) p.put(name.toLowerCase(), val);
            else p.remove(name.toLowerCase());
        }
    }

    /**
     * Wait cursor while any hourglass level is held; otherwise the navigation mode cursor, for
     * example mode bits 0x08 give navmodeCursors[1].
     */
    public Cursor getCurrentCursor() {
        if (waitcount > 0)
            return Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
        return navmodeCursors[(getDispopts() & 0x38) >> 3];
    }

    protected void initCursor() {
        initCursor(this);
    }

    /**
     * Finds the enclosing window; without one nothing happens. The cursor is applied by a new
     * thread through run(), which uses invokeAndWait, so this can be called from the event thread.
     */
    protected final void initCursor(Component c) {
        while (c != null && !(c instanceof Window))
            c = c.getParent();
        if (c != null) {
            cursor = getCurrentCursor();
            runArgs.addElement(new Object[]{"MRV-setCursor", c});
            try {
                (new Thread(this, "MRV-setCursor")).start();
            } catch (SecurityException sex) {
                System.err.print("security -> cannot start cursor setting thread -> DEADLOCK danger...");
                System.err.flush();
                synchronized (runArgs) {
                    c = (Component)runArgs.elementAt(0);
                    runArgs.removeElementAt(0);
                }
                setMarvinCursor(cursor, c);
                System.err.println(" survived!");
            }
        }
    }

    /**
     * Receives the real cursor after the Swing components have been given a cursor they can show.
     */
    protected abstract void setMarvinCursor(Cursor c);

    private void setMarvinCursor(Cursor cursor, Component c) {
        // Only default and wait cursors go on the Swing components directly; for any other type
        // they get the default cursor and the subclass hook receives the real one.
        int t = (cursor != null ? cursor.getType() : Cursor.DEFAULT_CURSOR);
        if (t == Cursor.DEFAULT_CURSOR || t == Cursor.WAIT_CURSOR) {
            setCursor(cursor);
            c.setCursor(cursor);
        }
        else {
            Cursor defcrsr = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
            setCursor(defcrsr);
            c.setCursor(defcrsr);
        }
        setMarvinCursor(cursor);
    }

    /**
     * Called from run() with the cell index of a queued clean task; the dimension comes from
     * cleanDim.
     */
    protected abstract void clean(int type);

    /**
     * Accepts true, on and all in any case; null and anything else are false.
     */
    protected static boolean isTrue(String s) {
        if (s != null) {
            s = s.toLowerCase();
            return s.equals("true") || s.equals("on") || s.equals("all");
        }
        return false;
    }

    /**
     * Returns the location of the topmost ancestor, that is of the window itself, not a sum of
     * offsets.
     */
    private Point getAbsoluteLocation() {
        Point p = null;
        for (Component c = this; c != null; c = c.getParent())
            p = c.getLocation();
        return p;
    }

    public void beginKeyPress() {
        keyPressWindowLocation = getAbsoluteLocation();
    }

    public void resetKeyPress() {
        keyPressWindowLocation = null;
    }

    /**
     * True only when beginKeyPress was called and the window has not moved since.
     */
    public boolean endKeyPress() {
        if (keyPressWindowLocation != null) {
            Point p = getAbsoluteLocation();
            return keyPressWindowLocation.equals(p);
        } else {
            return false;
        }
    }

    /**
     * Applets resolve s against the document base and give null for a malformed URL; applications
     * treat s as a file name.
     */
    public Image getImage(String s) {
        Image img = null;
        if (applet != null) {
            try {
                URL u = new URL(applet.getDocumentBase(), s);
                img = applet.getImage(u);
            } catch (MalformedURLException ex) {}
        } else {
            img = Toolkit.getDefaultToolkit().getImage(s);
        }
        return img;
    }

    /**
     * Detaches the window from property change events when it is a listener, then hides and
     * disposes it.
     */
    private void disposeFrame(Window f) {
        if (f instanceof PropertyChangeListener && changeListeners != null) {
            changeListeners.removePropertyChangeListener((PropertyChangeListener)f);
        }
        f.setVisible(false);
        f.dispose();
    }

    private void createVecs() {
        if (changeListeners == null) {
            changeListeners = new PropertyChangeSupport(this);
        }
    }

    /**
     * One-shot 20 ms Timer whose event reaches actionPerformed, which runs nextTimerAction.
     */
    protected void startTimer(String action) {
        nextTimerAction = action;
        Timer tmr = new Timer(20, this);
        tmr.setRepeats(false);
        tmr.start();
    }

    /**
     * Builds every menu action and group and sets their selections from the current option word.
     * Image formats come from a fixed list whose first entry is jpeg, which makeSaveImageMenu
     * checks. Plugin actions are created last when plugins are available.
     */
    private void initActions() {

        StringTokenizer st = new StringTokenizer("jpeg msbmp png ppm pov svg emf pdf");
        int n = st.countTokens();
        saveimgFormatExists = new boolean[n];
        saveimgActions = new MAction[n];
        postimgActions = new MAction[n];
        // Example: fmt "png" gives commands saveimgPNG and postimgPNG, both labeled by the
        // saveimgPNG resource.
        for (int i = 0; i < n; ++i) {
            String fmt = st.nextToken();
            String fmtU = fmt.toUpperCase();
            String s = "saveimg" + fmtU;
            String label = RESOURCES.getString(s);
            saveimgFormatExists[i] = true;
            saveimgActions[i] = new MAction(s, label, null);
            postimgActions[i] = new MAction("postimg" + fmtU, label, null);
            // disable the formats whose support library is missing
            if ( (fmt.equals("svg") && !batik_lib_present) || (fmt.equals("emf") && !EMF_SUPPORTED) || (fmt.equals("pdf") && !PDF_SUPPORTED)) {
                saveimgFormatExists[i] = false;
                saveimgActions[i].setEnabled(false);
                postimgActions[i].setEnabled(false);
            }
        }
        navigationActions = new MAction[9];
        navigationActions[0] = createAction("vkDown", "vkDown",
                        KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0));
        navigationActions[1] = createAction("vkEnd", "vkEnd",
                        KeyStroke.getKeyStroke(KeyEvent.VK_END, 0));
        navigationActions[2] = createAction("vkEnter", "vkEnter",
                        KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
        navigationActions[3] = createAction("vkHome", "vkHome",
                        KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0));
        navigationActions[4] = createAction("vkLeft", "vkLeft",
                        KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0));
        navigationActions[5] = createAction("vkPageDown", "vkPageDown",
                        KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0));
        navigationActions[6] = createAction("vkPageUp", "vkPageUp",
                        KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0));
        navigationActions[7] = createAction("vkRight", "vkRight",
                        KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0));
        navigationActions[8] = createAction("vkUp", "vkUp",
                        KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0));

        // Copy and paste each get two keystrokes, both put in the input maps; the action itself is
        // built with the first one.
        copyAction = createAction("copy", GRESOURCES.getString("copy"),
                        new KeyStroke[]{
                            SwingUtil.getCommandKeyStroke(KeyEvent.VK_C),
                            KeyStroke.getKeyStroke(KeyEvent.VK_INSERT,
                            Toolkit.getDefaultToolkit().getMenuShortcutKeyMask())});
        copySMILESAction = createAction("copySMILES", GRESOURCES.getString("copySMILES"),
                        SwingUtil.getCommandKeyStroke(KeyEvent.VK_L));
        pasteAction = createAction("paste", GRESOURCES.getString("paste"),
                        new KeyStroke[]{
                            SwingUtil.getCommandKeyStroke(KeyEvent.VK_V),
                            KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, InputEvent.SHIFT_MASK)});

        editSourceAction = new MAction("source", GRESOURCES.getString("source"));
        editPreferencesAction = new MAction("preferences", GRESOURCES.getString("preferences"));
        helpContentsAction = new MAction("help", GRESOURCES.getString("helpContents"));
        helpQuickAction = new MAction("quickHelp", GRESOURCES.getString("helpQuick"));
        aboutJVMAction = new MAction("aboutJVM", GRESOURCES.getString("aboutJVM"));
        aboutMarvinAction = new MAction("aboutMarvin", GRESOURCES.getString("aboutMarvin"));

        choosebgAction = new MAction("choosebg", RESOURCES.getString("colorsBackgroundLabel"));
        choosebgAction.putValue(Action.SMALL_ICON, new ImageIcon(getClass().getResource("/beldetia/marvin/common/images/palette_16x16.png")));
        whitebgAction = new MAction("whitebg", RESOURCES.getString("colorsWhiteLabel"));
        whitebgAction.putValue(Action.SMALL_ICON, new ImageIcon(getClass().getResource("/beldetia/marvin/common/images/white-molbg_16x16.png")));
        blackbgAction = new MAction("blackbg", RESOURCES.getString("colorsBlackLabel"));
        blackbgAction.putValue(Action.SMALL_ICON, new ImageIcon(getClass().getResource("/beldetia/marvin/common/images/black-molbg_16x16.png")));

        aromatizeAction = new MAction("aromatize", GRESOURCES.getString("bondsAromatize"));
        dearomatizeAction = new MAction("dearomatize", GRESOURCES.getString("bondsDearomatize"));
        regenBondsAction = new MAction("regenBonds", GRESOURCES.getString("bondsRegen"));

        hAtomsAddAction = new MAction("hydrogenize", RESOURCES.getString("hAtomsLabel"));
        hAtomsRemoveAction = new MAction("dehydrogenize", RESOURCES.getString("hAtomsLabel"));

        contractSgroupAction = new MAction("contractSgroup", GRESOURCES.getString("sgroupContract"));
        expandSgroupAction = new MAction("expandSgroup", GRESOURCES.getString("sgroupExpand"));

        clean2dAction = createAction("clean2d", RESOURCES.getString("clean2dLabel"), SwingUtil.getCommandKeyStroke(KeyEvent.VK_2));
        clean2dWedgeBondsAction = createAction("clean2dWedgeBonds", RESOURCES.getString("clean2dWedgeBondsLabel"), SwingUtil.getCommandKeyStroke(KeyEvent.VK_B));
        clean3dAction = createAction("clean3d", RESOURCES.getString("clean3dLabel"), SwingUtil.getCommandKeyStroke(KeyEvent.VK_3));
        clean3dSelectConformerAction = createAction("clean3dSelConf", RESOURCES.getString("clean3dSelConfLabel"), SwingUtil.getCommandKeyStroke(KeyEvent.VK_F));

        resetView = new MAction("resetView", RESOURCES.getString("resetView"));
        // opts is the painter's initial word, so the groups start in step with painterCommon.
        int opts = getDispopts();

        String jver = System.getProperty("java.version");

        implicitHActions = new ToggleButtonActionGroup("implicitH", DispOptConsts.IMPLICITH_LEVELS,
                        IMPLICITH_LABELS);
        implicitHActions.setSelectedIndex(opts & 0x03);
        initNavmodeActions(opts);
        colorSchemeActions = new ToggleButtonActionGroup("colorScheme", DispOptConsts.COLOR_SCHEMES,
                        COLOR_SCHEME_LABELS);
        colorSchemeActions.setSelectedIndex((opts & 0xc0) >> 6);
        renderingActions = new ToggleButtonActionGroup("rendering", DispOptConsts.RENDERING_STYLES,
                        RENDERING_LABELS);
        renderingActions.setSelectedIndex((opts & 0xe0000) >> 17);
        Object[] values = new Object[]{new Integer(0),
                                       new Integer(1)};
        dispQualityActions = new ToggleButtonActionGroup("dispQuality", values, QUALITY_LABELS);
        dispQualityActions.setSelectedIndex((opts & 0x800000) >> 23);
        // Quality choices are disabled on Java 1.1.
        dispQualityActions.setEnabled(!jver.startsWith("1.1"));

        chiralitySupportActions = new ToggleButtonActionGroup("chiralitySupport", DispOptConsts.RS_OPTIONS, CHIRALITYSUPPORT_LABELS);
        chiralitySupportActions.setSelectedIndex( (opts & 0xc000) >> 14 );

        // The order here fixes the mask table order in setDispoptsMenuItems.
        rbPropActions = new ToggleButtonActionGroup[6];
        rbPropActions[0] = implicitHActions;
        rbPropActions[1] = navmodeActions;
        rbPropActions[2] = colorSchemeActions;
        rbPropActions[3] = renderingActions;
        rbPropActions[4] = dispQualityActions;
        rbPropActions[5] = chiralitySupportActions;
        // The panel listens to each group so GUI selections reach propertyChange.
        for (int i = 0; i < rbPropActions.length; ++i)
            rbPropActions[i].addPropertyChangeListener(this);
        setColoringEnabledAction = new ToggleButtonAction("setColoringEnabled", RESOURCES.getString("setColoringLabel"));
        explicitHAction = new ToggleButtonAction("explicitH", RESOURCES.getString("explicitHLabel"));
        atomSymbolsVisibleAction = new ToggleButtonAction("atomSymbolsVisible", RESOURCES.getString("atomSymbolsVisibleLabel"));
        grinvAction = new ToggleButtonAction("grinv", RESOURCES.getString("grinvLabel"));
        atomNumbersVisibleAction = new ToggleButtonAction("atomNumbersVisible", RESOURCES.getString("atomNumbersVisibleLabel"));
        atomMappingVisibleAction = new ToggleButtonAction("atomMappingVisible", RESOURCES.getString("atomMappingVisibleLabel"));
        lonePairsVisibleAction = new ToggleButtonAction("lonePairsVisible", RESOURCES.getString("lonePairsVisibleLabel"));
        blensAction = new ToggleButtonAction("blens", RESOURCES.getString("blensLabel"));
        rgroupsAction = new ToggleButtonAction("rgroupsVisible", RESOURCES.getString("rgroupsLabel"));
        ezVisibleAction = new ToggleButtonAction("ezVisible", RESOURCES.getString("ezVisibleLabel"));
        absLabelAction = new ToggleButtonAction("absLabel", RESOURCES.getString("absLabel"));
        flagPropActions = new ToggleButtonAction[11];
        flagPropActions[0] = setColoringEnabledAction;
        flagPropActions[1] = explicitHAction;
        flagPropActions[2] = atomSymbolsVisibleAction;
        flagPropActions[3] = grinvAction;
        flagPropActions[4] = atomNumbersVisibleAction;
        flagPropActions[5] = atomMappingVisibleAction;
        flagPropActions[6] = lonePairsVisibleAction;
        flagPropActions[7] = blensAction;
        flagPropActions[8] = rgroupsAction;
        flagPropActions[9] = ezVisibleAction;
        flagPropActions[10] = absLabelAction;
        for (int i = 0; i < flagPropActions.length; ++i)
            flagPropActions[i].addPropertyChangeListener(this);
        clean2dOptActions = new ToggleButtonActionGroup("clean2d", CLEAN2D_OPTS, CLEAN2D_LABELS);
        clean3dOptActions = new ToggleButtonActionGroup("clean3d", CLEAN3D_OPTS, CLEAN3D_LABELS);
        aromatizeLevelActions = new ToggleButtonActionGroup("aromatize", AROMATIZE_OPTS, AROMATIZE_LABELS);
        // Selections start from the stored user settings; listeners are attached afterwards, so
        // these initial selections do not pass through propertyChange.
        setClean2dOpts(userSettings.getClean2dOpts());
        setClean3dOpts(userSettings.getClean3dOpts());
        setAromatizeMethod(userSettings.getAromatizeMethod());
        clean2dOptActions.addPropertyChangeListener(this);
        clean3dOptActions.addPropertyChangeListener(this);
        aromatizeLevelActions.addPropertyChangeListener(this);


        animDragToSpinAction = new ToggleButtonAction("dragToSpin", RESOURCES.getString("animDragToSpinLabel"));
        animDragToSpinAction.setSelected(true);

        openMSpaceAction = createAction(
        "openMSpace",
            RESOURCES.getString("openMSpaceLabel"),
            KeyStroke.getKeyStroke(KeyEvent.VK_M, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | KeyEvent.SHIFT_MASK)
        );

        // pluginManager is still null during construction, so it is created here when a plugin
        // config or toolfiles parameter exists.
        if (pluginManager == null && pluginsAvailable()) initPluginManager();
        if (pluginManager != null) initPluginActions();
    }

    protected final MAction createAction(String cmd, String label, KeyStroke accel) {
        MAction action = new MAction(cmd, label, accel);
        initAccelerators(action, (accel != null ? new KeyStroke[]{accel} : null));
        return action;
    }

    /**
     * accel must be non-null with at least one element.
     */
    protected final MAction createAction(String cmd, String label, KeyStroke[] accel) {
        MAction action = new MAction(cmd, label, accel[0]);
        initAccelerators(action, accel);
        return action;
    }

    /**
     * Binds each keystroke to the action's command in the focused and ancestor input maps, and
     * registers the action under that command, so the key fires it while focus is in the panel or
     * a child.
     */
    protected final void initAccelerators(Action action, KeyStroke[] strokes) {
        Object key = action.getValue(Action.ACTION_COMMAND_KEY);
        if (strokes != null) {
            for (int i=0; i<strokes.length; ++i) {
                KeyStroke stroke = strokes[i];
                getInputMap(JComponent.WHEN_FOCUSED).put(stroke, key);
                getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(stroke, key);
            }
        }
        getActionMap().put(key, action);
    }

    private boolean pluginsAvailable() {
        return isPluginsConfigExists || getParameter("toolfiles") != null;
    }

    /**
     * Builds the navigation radio group from navmodeMap and binds function keys by mode value: 0
     * F5, 1 F6, 3 F7, 4 F8 and 2 Shift+F7. Example: mode 3 gives 3 << 3 = 24, bound to F7.
     */
    private void initNavmodeActions(int opts) {
        String[] navmodes = new String[navmodeMap.length];
        String[] navlabels = new String[navmodeMap.length];

        int navi = -1;
        for (int i = 0; i < navmodeMap.length; ++i) {
            int k = navmodeMap[i];
            navmodes[i] = DispOptConsts.MM_MODES[k];
            if (k == 0 && navmodeNoneLabel != null) {
                navlabels[i] = navmodeNoneLabel;
            } else {
                navlabels[i] = MM_LABELS[k];
            }
            if (((opts & 0x38) >> 3) == k) {
                navi = i;
            }
        }

        navmodeActions = new ToggleButtonActionGroup("navmode", navmodes, navlabels);
        navmodeActions.setSelectedIndex(navi);
        for (int i = 0; i < navmodeMap.length; ++i) {
            int k = navmodeMap[i] << 3;
            KeyStroke key = null;
            if (k == 0) {
                key = KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0);
            }
            else if (k == 8) {
                key = KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0);
            }
            else if (k == 24) {
                key = KeyStroke.getKeyStroke(KeyEvent.VK_F7, 0);
            }
            else if (k == 32) {
                key = KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0);
            }
            else if (k == 16) {
                key = KeyStroke.getKeyStroke(KeyEvent.VK_F7, InputEvent.SHIFT_MASK);
            }
            if (key != null) navmodeActions.setAccelerator(i, key);
        }
        // Keys work while focus is in the panel, in a child of it, or anywhere in its window.
        navmodeActions.initInputMap(this, WHEN_FOCUSED);
        navmodeActions.initInputMap(this, WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        navmodeActions.initInputMap(this, WHEN_IN_FOCUSED_WINDOW);
    }

    /**
     *  Create auxiliary data being transient. Fields which are created by this method should be marked transient too.
     */
    private void initTransient() {
        loaders = new Vector();
        molPanelLock = new Object();
    }

    /**
     * Keeps the manager only when its init callback returns non-null; any failure, including a
     * missing class, leaves it null.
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
     * Creates one action per plugin with command plugin_<key>. A mnemonic is prefixed in quotes,
     * for example 'T' and "Tools" give "'T'Tools", the same form getLabelResource strips. Each
     * plugin must report a group mnemonic, since charValue is called on it.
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
                menu = "'" + mnemonic + "'" + menu;
            }

            String group = (String) pluginManager.callback("getGroup", index);
            Character groupmnemonic = (Character) pluginManager.callback("getGroupMnemonic", index);

            pluginActions[i] = new MAction("plugin_" + key, menu, null);
            pluginGroups[i] = group;
            pluginGroupMnemonics[i] = groupmnemonic.charValue();
        }
    }

    /**
     * Restores fields, recreates the transient loaders list and lock, syncs menu items, and shows
     * each registered window whose count is non-zero.
     */
    private void readObject(ObjectInputStream in)
                     throws ClassNotFoundException, IOException {
        in.defaultReadObject();
        initTransient();
        setDispoptsMenuItems();

        Enumeration en = vframes.keys();

        while (en.hasMoreElements()) {
            Window f = (Window) en.nextElement();
            Integer v = (Integer) vframes.get(f);
            f.setVisible((v != null) && (v.intValue() != 0));
        }
    }

    /**
     * Switches the look and feel to the class named skin and records it, then refreshes the
     * applet, this panel, its window and the registered windows. Returns false when the look and
     * feel cannot be set, before anything is recorded.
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
                // updated keeps a registered window from being refreshed twice when it is the
                // applet or the panel.
                if (!updated.contains(o)) {
                    Window win = (Window) o;
                    SwingUtilities.updateComponentTreeUI(win);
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
     * Child panels throw here, so only a top-level panel can save the preferences file.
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
     * Applies changes from user settings, radio groups and check actions. Size and font keys go
     * straight to the painter and repaint. Radio and check sources rewrite their bits with save
     * true and menus false, since the menu already shows the choice.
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
            // k is the chosen index in the group; for implicit H it equals the field value, so k =
            // 2 sets the low bits to 2.
            int k = ((ToggleButtonActionGroup) src).getSelectedIndex();
            int opts0 = getDispopts();
            if(key.equals("implicitH")) {
                setDispopts((opts0 & ~0x3) | k, true, false);
            } else if(key.equals("navmode")) {
                String s = (String) val;
                // An unknown mode name falls back to mode 0, and the chosen name also becomes the
                // subclass default.
                int m = getNavmodeFlags(s);
                if(m < 0) m = 0;
                setDispopts((opts0 & ~0x38) | m, true, false);
                setDefaultNavmode(s);
            } else if(key.equals("colorScheme")) {
                int prev = (opts0 & 0xc0) >> 6;
                setDispopts((opts0 & ~0xc0) | (k << 6), true, false);
                if( k != prev )
                {
                    colorSchemeChangedFromGUI = true;
                }
            } else if(key.equals("rendering")) {
                setDispopts((opts0 & ~0xe0000) | (k << 17), true, false);
                // The rendering change also updates the subclass default and whether implicit H
                // choices apply.
                setDefaultRendering((String) val);
                implicitHActions.setEnabled(painterCommon.isImplicitHEnabled());
            } else if(key.equals("dispQuality")) {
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
            // Changes made through other panels sharing userSettings keep these radio groups in
            // step.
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
     * Climbs from root to the first root pane or frame that has a menu bar; null when none has
     * one.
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
     * Sets mb on the container found by getMarvinMenuBarContainer and reports whether one was
     * found.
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

    /**
     * Returns the LOCALES entry of the shared dictionary, or null when the dictionary is not
     * loaded yet or lacks the key.
     */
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
     * Strips a leading mnemonic marker of the form quote, character, quote. Example "'F'File"
     * gives "File"; labels of three characters or fewer are kept as they are.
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
     * Requests focus and returns true unless NETSCAPE_FOCUS_CRASH_BUG is set.
     */
    public static final boolean changeFocus(Component owner) {
        if (!NETSCAPE_FOCUS_CRASH_BUG) {
            requestFocusInWindow(owner);
            return true;
        }

        return false;
    }

    /**
     * Adds listener whenever NETSCAPE_FOCUS_CRASH_BUG is false or target is a Window, and returns
     * true in every case.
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
     * Tries smiles, smarts, cxsmiles and cxsmarts in order and returns {text, format} for the
     * first that converts; if all fail, the first failure is thrown.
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
     * Works only in an applet: loads the script module once, hands it the applet, then passes the
     * script. The hourglass covers only module loading.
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
     * Builds a paging tool bar of label, first, previous, page field, next, last and page count
     * label, and returns {bar, page field, count label, previous, next} for the caller to keep. l
     * receives the four navigation commands and goToPage from the field.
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

    /**
     * Uses an icon from the sketch package resources when found, otherwise altText as the button
     * text.
     */
    private JButton makeNavigationButton(String actionCommand,
                                         String toolTipText,
                                         String altText,
                                         String imageName,
                                         ActionListener l) {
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
     * Calls setFocusable by reflection so the code still runs where the method does not exist; any
     * failure is ignored.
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
     * Calls requestFocusInWindow by reflection and falls back to requestFocus when it is missing
     * or fails.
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
     * Missing classes are reported in a dialog, but loading continues, and Class.forName for the
     * viewer class throws when it is absent. Applets pass the code base to a three-argument
     * constructor; applications pass a null URL to the two-argument one.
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

    /**
     * The viewer returns either a dialog or the problem it met. An UnsatisfiedLinkError mentioning
     * another classloader is shown in a dialog and null is returned; other link errors and
     * exceptions are rethrown; anything else is reported as an internal error.
     */
    protected JDialog getMSpaceDialog(CallbackIface msw) throws Exception {
        if(msw == null) return null;
        Object msf = msw.callback("getMSpaceDialog", this);
        JDialog mspaceDialog = null;

        try {
            mspaceDialog = (JDialog)msf;
        } catch (ClassCastException e) {

            if (msf instanceof UnsatisfiedLinkError) {
                UnsatisfiedLinkError ule = (UnsatisfiedLinkError)msf;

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
