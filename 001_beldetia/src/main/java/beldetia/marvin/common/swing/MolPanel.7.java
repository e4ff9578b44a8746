package beldetia.marvin.common.swing;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.ParentPanelIface;
import beldetia.marvin.util.SwingUtil;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.Timer;

public abstract class MolPanel extends JPanel implements CallbackIface, Runnable, ClipboardOwner, KeyListener,
        ActionListener, DispOptConsts, PropertyChangeListener, ParentPanelIface {

    public final static ResourceBundle GRESOURCES;
    private final static ResourceBundle RESOURCES;

    private final static String[] IMPLICITH_LABELS;
    private final static String[] MM_LABELS;
    private final static String[] COLOR_SCHEME_LABELS;
    private final static String[] RENDERING_LABELS;
    private final static String[] QUALITY_LABELS;
    private final static String[] CLEAN2D_LABELS;
    private final static String[] CLEAN2D_OPTS;
    private final static String[] CLEAN3D_LABELS;
    private final static String[] CLEAN3D_OPTS;
    private final static String[] AROMATIZE_LABELS;
    private final static Integer[] AROMATIZE_OPTS;
    private final static String[] CHIRALITYSUPPORT_LABELS;

    private boolean batik_lib_present;

    private static boolean EMF_SUPPORTED;
    private static boolean PDF_SUPPORTED;
    private static boolean isPluginsConfigExists;

    public PropertyChangeSupport changeListeners = null;
    protected JApplet applet = null;
    protected String nextTimerAction = null;
    private Properties properties = new Properties();
    private UserSettings userSettings;

    /**
     * Pending arguments for the cursor-setting thread started by initCursor, taken in order from
     * the front.
     */
    private Vector runArgs = new Vector();

    // screen shots
    private boolean[] saveimgFormatExists;
    private MAction[] saveimgActions;
    private MAction[] postimgActions;
    private MAction[] navigationActions;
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

    private ToggleButtonActionGroup[] rbPropActions;
    private ToggleButtonActionGroup implicitHActions;

    protected ToggleButtonActionGroup navmodeActions;
    private int[] navmodeMap;
    private String navmodeNoneLabel = null;

    private ToggleButtonActionGroup colorSchemeActions;
    private ToggleButtonActionGroup renderingActions;
    private ToggleButtonActionGroup dispQualityActions;
    private ToggleButtonActionGroup chiralitySupportActions;

    private ToggleButtonAction absLabelAction;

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
	private ToggleButtonAction[] flagPropActions;

	private ToggleButtonActionGroup clean2dOptActions;
    private ToggleButtonActionGroup clean3dOptActions;
    private ToggleButtonActionGroup aromatizeLevelActions;

    private ToggleButtonAction animDragToSpinAction;


    private Cursor cursor = null;
    /**
     * Indexed by the navigation-mode bits of the display options.
     */
    protected final Cursor[] navmodeCursors;
    private int waitcount = 0;
    private transient CallbackIface pluginManager = null;

    private Point keyPressWindowLocation = null;

    /**
     * The panel lock is taken before each molecule's lock. A null array does nothing.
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
     * Applies the colors to the whole component tree below the container. Nested containers are
     * recursed into after their own colors are set.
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
     * Descends into submenus. Items of the Action-backed menu item types are left untouched, and
     * only plain items get the listener added or removed.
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
     * Keys are stored in lower case, so names that differ only in case share one entry. A null
     * value removes the key.
     */
    protected final void changeProperty(String name, String val) {
        Properties p = properties;
        if (p != null) {
            if (val != null) p.put(name.toLowerCase(), val);
            else p.remove(name.toLowerCase());
        }
    }

    public Cursor getCurrentCursor() {
        if (waitcount > 0)
            return Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
        // Bits 3-5 of the display options hold the navigation mode. For example, 0x18 gives (0x18
        // & 0x38) >> 3 = 3, so navmodeCursors needs one entry per mode value up to 7. A positive
        // waitcount overrides this with the wait cursor.
        return navmodeCursors[(getDispopts() & 0x38) >> 3];
    }

    protected void initCursor() {
        initCursor(this);
    }

    /**
     * Walks up to the enclosing Window. If there is none, nothing is queued and the cursor field
     * is left unchanged.
     */
    protected final void initCursor(Component c) {
        while (c != null && !(c instanceof Window))
            c = c.getParent();
        if (c != null) {
            cursor = getCurrentCursor();
            // The argument is queued before the thread starts so that it is already there when the
            // thread runs.
            runArgs.addElement(new Object[]{"MRV-setCursor", c});
            try {
                (new Thread(this, "MRV-setCursor")).start();
            } catch (SecurityException sex) {
                // If threads cannot be created, the queued entry is taken back and the cursor is
                // set on the calling thread instead.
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

    protected abstract void setMarvinCursor(Cursor c);

    private void setMarvinCursor(Cursor cursor, Component c) {
        int t = (cursor != null ? cursor.getType() : Cursor.DEFAULT_CURSOR);
        // Only the default and wait cursors are put on the panel and its window. Any other type
        // leaves both at the default cursor, and the subclass receives the real cursor. A null
        // cursor is treated like the default type.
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

    protected abstract void clean(int type);

    /**
     * Case-insensitive. Only "true", "on" and "all" count, and null is false.
     */
    protected static boolean isTrue(String s) {
        if (s != null) {
            s = s.toLowerCase();
            return s.equals("true") || s.equals("on") || s.equals("all");
        }
        return false;
    }

    private Point getAbsoluteLocation() {
        Point p = null;
        // The loop keeps only the last location, so the result is the location of the outermost
        // ancestor within its own parent, not a sum of offsets.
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
     * True only if beginKeyPress was called and the outermost ancestor has not moved since. After
     * resetKeyPress, or with no begin, the result is false.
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
     * Within an applet, the name is resolved against the document base, and a malformed URL yields
     * null. Otherwise it is taken as a file name.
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

    private void disposeFrame(Window f) {
        // The window stops listening for property changes before it is hidden and disposed.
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
     * A one-shot 20 ms timer delivers the action to this panel's actionPerformed. Each call makes
     * a new timer but overwrites the single nextTimerAction field.
     */
    protected void startTimer(String action) {
        nextTimerAction = action;
        Timer tmr = new Timer(20, this);
        tmr.setRepeats(false);
        tmr.start();
    }

    private void initActions() {

        // The token order fixes the indices of saveimgFormatExists, saveimgActions and
        // postimgActions. Resource keys are built from the upper-cased name, for example
        // "saveimgJPEG".
        StringTokenizer st = new StringTokenizer("jpeg msbmp png ppm pov svg emf pdf");
        int n = st.countTokens();
        saveimgFormatExists = new boolean[n];
        saveimgActions = new MAction[n];
        postimgActions = new MAction[n];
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
        // Plain navigation keys, no modifiers. Each stroke is bound to its command through
        // createAction.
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

        // Both strokes are bound in the input maps, but only the first is given to the action as
        // its displayed accelerator.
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
        // The initial selections below are decoded from the dispopts bit fields. Implicit H uses
        // bits 0-1, the color scheme bits 6-7, chirality bits 14-15, rendering bits 17-19 and
        // quality bit 23. For example, opts 0x800000 selects quality index 1.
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
        // Display quality cannot be changed when the Java version string starts with "1.1".
        dispQualityActions.setEnabled(!jver.startsWith("1.1"));

        chiralitySupportActions = new ToggleButtonActionGroup("chiralitySupport", DispOptConsts.RS_OPTIONS, CHIRALITYSUPPORT_LABELS);
        chiralitySupportActions.setSelectedIndex( (opts & 0xc000) >> 14 );

        // Every radio group is registered with this panel, so a selection change reaches
        // propertyChange.
        rbPropActions = new ToggleButtonActionGroup[6];
        rbPropActions[0] = implicitHActions;
        rbPropActions[1] = navmodeActions;
        rbPropActions[2] = colorSchemeActions;
        rbPropActions[3] = renderingActions;
        rbPropActions[4] = dispQualityActions;
        rbPropActions[5] = chiralitySupportActions;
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
        // The stored user settings are applied before the listeners are attached, so loading them
        // does not reach propertyChange. userSettings must be non-null here.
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

        // The plugin manager is created only once, and only if a plugin configuration exists or
        // the "toolfiles" parameter is given.
        if (pluginManager == null && pluginsAvailable()) initPluginManager();
        if (pluginManager != null) initPluginActions();
    }

    protected final MAction createAction(String cmd, String label, KeyStroke accel) {
        MAction action = new MAction(cmd, label, accel);
        initAccelerators(action, (accel != null ? new KeyStroke[]{accel} : null));
        return action;
    }
    /**
     * accel must be non-null and non-empty. Its first stroke becomes the action's displayed
     * accelerator.
     */
    protected final MAction createAction(String cmd, String label, KeyStroke[] accel) {
        MAction action = new MAction(cmd, label, accel[0]);
        initAccelerators(action, accel);
        return action;
    }

    /**
     * Every stroke maps to the action's command key under both focus conditions. The action is
     * registered in the action map even when no strokes are given.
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
     * navmodeMap lists the MM_MODES indices to offer, in menu order. It must be set before this
     * runs.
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
            // If the current mode is not in navmodeMap, navi stays -1 and the group is given that
            // index.
            if (((opts & 0x38) >> 3) == k) {
                navi = i;
            }
        }

        navmodeActions = new ToggleButtonActionGroup("navmode", navmodes, navlabels);
        navmodeActions.setSelectedIndex(navi);
        for (int i = 0; i < navmodeMap.length; ++i) {
            // Shifted back into dispopts bit position, so mode 1 gives 8. Modes 0, 1, 3 and 4 get
            // F5 to F8, and mode 2 gets Shift+F7. Other modes have no shortcut.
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
        navmodeActions.initInputMap(this, WHEN_FOCUSED);
        navmodeActions.initInputMap(this, WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        // Also bound for the whole focused window, so the mode keys work when another component in
        // it has focus.
        navmodeActions.initInputMap(this, WHEN_IN_FOCUSED_WINDOW);
    }

}
