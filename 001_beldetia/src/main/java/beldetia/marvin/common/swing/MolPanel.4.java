package beldetia.marvin.common.swing;

import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolPainter;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.marvin.util.ParentPanelIface;
import beldetia.marvin.util.SwingUtil;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.Molecule;
import beldetia.struc.graphics.MTextBox;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.beans.PropertyChangeListener;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.Vector;
import javax.swing.JApplet;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public abstract class MolPanel extends JPanel
                               implements CallbackIface,
                                          ParentPanelIface,
                                          DispOptConsts,
                                          Runnable,
                                          ClipboardOwner,
                                          KeyListener,
                                          ActionListener,
                                          PropertyChangeListener {

    private static final ResourceBundle RESOURCES;
    private transient JMenu toolsMenu = null;
    private int cleanDim = 2;
    public final MolPainterCommon painterCommon = new MolPainterCommon();

    protected JApplet applet = null;
    /**
     * Default URL of the help file.
     * It is used if the help property is not set.
     */
    protected URL defaultHelpURL = null;

    /**
     * Default URL of the quick help file.
     * It is used if the quick help property is not set.
     */
    protected URL defaultQuickHelpURL = null;
    protected String nextTimerAction = null;
    private int debug = 0;
    private Vector runArgs = new Vector();
    private URL imageSaveURL = null;
    private MAction[] saveimgActions;
    private MAction[] postimgActions;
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

    // action groups
    private ToggleButtonActionGroup[] rbPropActions;
    private ToggleButtonActionGroup implicitHActions;
    protected ToggleButtonActionGroup navmodeActions;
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
    private ToggleButtonActionGroup clean2dOptActions;
    private ToggleButtonActionGroup clean3dOptActions;
    private ToggleButtonActionGroup aromatizeLevelActions;

    private Cursor cursor = null;
    private static Clipboard mclipboard;

    private transient CallbackIface pluginManager = null;
    private transient MAction[] pluginActions;
    private transient String[] pluginGroups;
    private transient char[] pluginGroupMnemonics;

    /**
     * Processes the next queued task: cursor change, message dialog,
     * cleaning, conformer display, wedge bond cleaning or plugin run.
     */
    public final void run() {
        String[] msg = null;
        Object o;
        synchronized (runArgs) {
            // Takes the oldest queued task under the queue lock. Each run call consumes exactly
            // one entry, and an empty queue throws here, so a call must follow every enqueue.
            o = runArgs.elementAt(0);
            runArgs.removeElementAt(0);
        }
        if (o instanceof Object[] && ((Object[])o)[0].equals("MRV-setCursor")) {
            final Component c = (Component)((Object[])o)[1];
            try {
                // The cursor change is handed to the event thread and this thread waits for it.
                // Interruption or a failure there is only logged, and the task is still consumed.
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
            msg = (String[])o;
        } else if (o instanceof Object[]) {
            Object[] args = (Object[])o;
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
        // The error dialog is shown only after the queue entry is handled. A String[] request
        // carries the message text at index 0 and the title at index 1.
        if (msg != null) {
            JOptionPane.showMessageDialog(null, msg[0], msg[1], JOptionPane.ERROR_MESSAGE);
        }
    }

//----------------------------------------------------------------------------------------------------------------------------------------------------
//                                                               CLIPBOARD
//----------------------------------------------------------------------------------------------------------------------------------------------------

    public final void lostOwnership(Clipboard clip, Transferable t) {
        // Losing clipboard ownership has no effect beyond a debug message.
        if (debug > 0)
            System.err.println("lostOwnership");
    }

    public void actionPerformed(ActionEvent ev) {
        Object t = ev.getSource();
        String s = nextTimerAction;
        String cmd = ev.getActionCommand();

        // handle events from timer
        if (t instanceof Timer && s != null) {
            if (s.equals("choosebg")) {
                Color c = showBackgroundColorChooserDialog(this, painterCommon.getBackground());
                if (c != null) {
                    setDefaultMolbg(c);
                    setMolbg(c);
                }

            } else if (s.startsWith("regenBonds")) {
                int icell = 0;
                try {
                    // "regenBonds" is 10 characters long, so the rest is the cell index:
                    // "regenBonds3" gives cell 3. A malformed index prints a stack trace and
                    // aborts the action.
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
                    // "clean-" is 6 characters long, so "clean-2" cleans cell 2. A malformed index
                    // is silently ignored.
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
                // The colour chooser is not opened inside the menu event. A timer is started
                // instead, and the dialog comes from the "choosebg" branch above.
                startTimer("choosebg");

            } else if (cmd.equals("preferences")) {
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

    public Clipboard getMClipboard() {
        // The clipboard is resolved once and cached in a static field shared by all panels. If the
        // system clipboard is denied, a private in-process clipboard named "Marvin" is used
        // instead, so copy and paste still work within the program.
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

    public void setMClipboardMol(MDocument doc, MolPainter painter, String fmt) throws SecurityException {
        MObject selobj = doc == null ? null : doc.getObjectContainingSelection();
        // When the selection lies inside a text box, only its selected text is copied, as a plain
        // string with no owner.
        if ( selobj != null && selobj instanceof MTextBox) {
            MTextBox tb = (MTextBox)selobj;
            Transferable t = new StringSelection(tb.getSelectedString());
            Clipboard clip = getMClipboard();
            clip.setContents(t, null);
        } else {            
            // fmt must not be null. "ole" and "smiles" pick their own copy modules, and any other
            // format goes through the generic selection module.
            String module = fmt.equals("ole") ? "common.swing.OleCopy" :
                    fmt.equals("smiles") ? "common.swing.MolSelectionSmi" : "common.swing.MolSelection";
            CallbackIface msel = (CallbackIface)MarvinModule.load(module, this);
            Object[] args = new Object[5];
            // This branch dereferences doc, so callers reach it only with a non-null document.
            Molecule mol = (Molecule)doc.getMainMoleculeGraph();
            // The molecule lock is held for the whole copy callback, so the molecule cannot change
            // while it is being serialized. The callback reads args in this order: molecule, debug
            // level, panel, painter, format.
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
        CallbackIface msel = (CallbackIface)MarvinModule.load("common.swing.MolSelection", this);
        Object[] args = new Object[2];
        args[0] = new Integer(debug);
        args[1] = this;
        // The debug level and this panel are passed to the selection module, and its "paste"
        // result is returned as a Molecule.
        return (Molecule)msel.callback("paste", args);
    }

//----------------------------------------------------------------------------------------------------------------------------------------------------
//                                                                  HELP
//----------------------------------------------------------------------------------------------------------------------------------------------------

    public abstract String getProgName();
    public abstract String getAboutPath();
    public URL getAboutURL() {
        String s = getAboutPath();
        // In an applet the about page resolves against the code base. Otherwise it is an absolute
        // classpath resource. Any failure yields null.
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

    private URL getURLProperty(String propname) {
        String s = getParameter(propname);
        if (s != null) {
            // A leading "/" makes getResource look from the classpath root, not from this class's
            // package: "doc/help.html" becomes "/doc/help.html". An unset parameter or a denied
            // lookup gives null.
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
        // A help parameter that resolves overrides the default URL. The default may itself be
        // null.
        return u != null ? u : defaultHelpURL;
    }

    private URL getQuickHelpURL() {
        URL u = getURLProperty(getQuickHelpPropertyName());
        return u != null ? u : defaultQuickHelpURL;
    }

    /**
     * Finds a menu by its component name and empties it for refilling. If no such menu exists, a
     * new one is inserted just after the menu named after. If neither exists, or there is no menu
     * bar, null is returned and nothing is created.
     */
    protected static JMenu insertMenu(ResourceBundle rc, String key, String name, String after, JRootPane root) {
        JMenuBar menubar = getMarvinMenuBar(root);
        int i = -1;
        JMenu menu = null;
        // The scan stops as soon as the named menu is found, so the position of after only matters
        // when a new menu must be created.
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
                menubar.add(menu, i + 1);
                updateMarvinMenuBar(root, menubar);
            }
        } else {
            // An existing menu keeps its place and only gets its label and mnemonic refreshed from
            // the bundle.
            SwingUtil.initButton(menu, rc, key);
        }
        menu.removeAll();
        return menu;
    }

    protected static void removeMenu(String name, JRootPane root) {
        JMenuBar menubar = getMarvinMenuBar(root);
        if (menubar == null)
            return;
        // Only the first menu with a matching name is removed.
        for (int i = 0; i < menubar.getMenuCount(); i++) {
            String s = menubar.getMenu(i).getName();
            if (s != null && s.equals(name)) {
                menubar.remove(i);
                updateMarvinMenuBar(root, menubar);
                return;
            }
        }
    }

    public JMenu addEditCleanMenu(Container menu, boolean inPopup, Object target) {
        // Popups and the menu bar pass different flags to addTo. The menu bar always uses 0.
        int f = inPopup ? 44 : 0;
        createVecs();

        JMenu submenu, cleanmenu;
        cleanmenu = createMenuG("clean", !inPopup);
        menu.add(cleanmenu);

        cleanmenu.add(submenu = new JMenu("2D"));
        // Mnemonics are given only outside popups, in line with the !inPopup flag passed to the
        // menu factory.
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
        int f = inPopup ? 44 : 0;
        JMenu submenu = createMenuG("data", !inPopup);
        menu.add(submenu);
        return submenu;
    }

    /**
     * adds Tools menu to specified parent menu
     */
    public JMenu addToolsMenu(Container parentMenu, Object target) {
        // Without a plugin manager no Tools menu is built and null is returned. pluginActions,
        // pluginGroups and pluginGroupMnemonics are parallel arrays of equal length.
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
                // One submenu is made per distinct group name, in order of first appearance. It
                // takes its mnemonic from the first plugin of that group. Plugins with a null or
                // empty group go straight into the Tools menu.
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
        // The name "tools" lets removeMenu and insertMenu find this menu later.
        toolsMenu.setName("tools");
        return toolsMenu;
    }

    public void addViewSubmenus(Container menu, boolean inPopup, Object target) {
        int f = inPopup ? 44 : 0;
        createVecs();

        JMenu submenu, subsubmenu;

        // Display submenu
        menu.add(submenu = createMenuG("display", !inPopup));
        // Submenus are named so that they can be located by name in a menu bar.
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
        // This item serves as a heading for the implicit hydrogen choices that follow.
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

    public JMenu addHelpMenu(Container menu, boolean popup, Object target) {
        JMenu submenu = createMenuG("help", !popup);
        menu.add(submenu);
        makeHelpMenu(submenu, popup, target);
        if (menu instanceof JMenuBar) {
            JMenuBar menubar = (JMenuBar)menu;
            // an Error thrown by setHelpMenu is ignored
            try {
                // In Swing, JMenuBar.setHelpMenu is not implemented and throws an Error. The help
                // menu then simply stays where it was added.
                menubar.setHelpMenu(submenu);
            } catch (Error ex) {}
        }
        return submenu;
    }

    public void makeHelpMenu(Container menu, boolean popup, Object target) {
        int f = popup ? 44 : 0;
        // The help items appear only when a help URL resolves. The about items are always added.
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

    public void makeSaveImageMenu(Container menu, Object target) {
        // Post mode is used when the first save action is disabled and an upload URL is set.
        // saveimgActions must have at least one element.
        boolean post = !saveimgActions[0].isEnabled() && imageSaveURL != null;
        MAction[] actions = post ? postimgActions : saveimgActions;
        for (int i = 0; i < actions.length; i++) {
            actions[i].addTo(menu, 0, target);
        }
    }

    public void addMSpaceMenuItem(Container menu, boolean inPopup, Object target) {
        int f = inPopup ? 44 : 0;
        openMSpaceAction.addTo(menu, f, target);
        // The MSpace item stays in the menu but is disabled when the environment does not allow
        // it.
        openMSpaceAction.setEnabled( Environment.isMSpaceEnabled());
    }

    public JMenu createTransformMenu(boolean inPopup) {
        return SwingUtil.createMenu(RESOURCES, "transformMenuLabel", !inPopup);
    }

    public void addTransformViewMenuItems(JMenu menu, boolean inPopup, Object target) {
        int f = inPopup ? 44 : 0;
        navmodeActions.addTo(menu, 0, f, target);
        setDispoptsMenuItems();
        menu.addSeparator();
        resetView.addTo(menu, f, target);
    }

    public static void removeFromActionsRecursively(Container menu) {
        if (menu == null)
            return;
        int elemcount = menu.getComponentCount();
        // A JMenu keeps its items in its popup, so its own item count and getItem are used instead
        // of the container's children.
        if (menu instanceof JMenu)
            elemcount = ((JMenu)menu).getItemCount();
        // Items are walked from the end, so removing one never shifts the index of an item not yet
        // visited.
        for (int i = elemcount - 1; i >= 0; i--) {
            Component c = menu instanceof JMenu ? ((JMenu)menu).getItem(i) :
            menu.getComponent(i);
            // Submenus are emptied first, so their action links are released before the submenu is
            // detached.
            if (c instanceof JMenu)
                removeFromActionsRecursively((Container)c);
            if (c instanceof MActionComponent)
                ((MActionComponent)c).removeFromAction();
            menu.remove(i);
        }
    }

    public void cleanupActionGroups() {
        // Only the radio-button property groups and the clean and aromatization option groups are
        // cleaned up here.
        for (int i = 0; i < rbPropActions.length; i++)
            rbPropActions[i].cleanup();
        clean2dOptActions.cleanup();
        clean3dOptActions.cleanup();
        aromatizeLevelActions.cleanup();
    }

    /**
     * Defaults to 2. The setter stores any value unchecked.
     */
    public int getCleanDim() { return cleanDim; }
    public void setCleanDim(int dim) { cleanDim = dim; }

}
