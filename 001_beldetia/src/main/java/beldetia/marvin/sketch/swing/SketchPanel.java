package beldetia.marvin.sketch.swing;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.DnD;
import beldetia.marvin.common.swing.MAction;
import beldetia.marvin.common.swing.MolButton;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.ToggleButtonAction;
import beldetia.marvin.common.swing.ToggleButtonActionGroup;
import beldetia.marvin.sketch.AbbrevGroupCollection;
import beldetia.marvin.sketch.KeyboardInput;
import beldetia.marvin.sketch.MObjectPlugger;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MolPainter;
import beldetia.marvin.util.SwingUtil;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentListener;
import java.awt.event.MouseListener;
import java.awt.event.WindowListener;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollBar;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.event.MenuListener;

public class SketchPanel extends MolPanel implements MouseListener, ActionListener,
	AdjustmentListener, ComponentListener, WindowListener, MenuListener {

    private static final long serialVersionUID = 4141149488082011428L;

    public static final double DEFAULT_SCALE = 26.4;

    public static final int MENUBAR_MAIN = 0;
    public static final int MENUBAR_TEXTBOX = 1;

    public static final ResourceBundle RESOURCES = getResourceBundle(SketchPanel.class.getName());

    private static final int[] MM_MAP = {0, 1, 3, 4};
    private static final String MM_NONE_LABEL = RESOURCES.getString("viewTransformNoneLabel");

    private static final int TRANSFORMSEL_TRANSLATE = 0;
    private static final int TRANSFORMSEL_ROTZ = 1;
    private static final int TRANSFORMSEL_ROT3D = 2;

    private static final int EDITOR_MOL = 0;
    private static final int EDITOR_TEXTBOX = 1;

    private static long total = 0L;
    private static long live = 0L;

    private MAction newAction;
    private MAction openAction;
    private MAction closeAction;
    private MAction saveAction;
    private MAction saveAsAction;
    private MAction printAction;
    private MAction undoAction;
    private MAction redoAction;
    private MAction cutAction;
    private MAction selectAllAction;
    private MAction hflipAction;
    private MAction vflipAction;
    private MAction attributeAbscAction;
    private MAction deleteAbscAction;
    private MAction attributeRlogicAction;
    private MAction groupCreateAction;
    private MAction attachDataAction;
    private MAction editDataAction;
    private MAction deleteDataAction;
    private MAction formatAction;
    private MAction formatMoleculeAction;
    private MAction documentSettingsAction;
    private MAction fitPageWidthAction;
    private MAction fitPageHeightAction;
    private MAction fitPageAction;
    private MAction fitAction;
    private MAction previousPageAction;
    private MAction nextPageAction;
    private MAction firstPageAction;
    private MAction lastPageAction;
    private MAction goToPageFromMenuAction;
    private MAction sgroupExpandAction;
    private MAction sgroupContractAction;
    private MAction sgroupUngroupAction;
    private MAction sgroupRemoveAction;
    private MAction mapAtomsAction;
    private MAction unmapAtomsAction;
    private MAction reactionGroupFragsAction;

    private ToggleButtonAction windowSketcherAction;
    private ToggleButtonAction windowMoreAction;

    private ToggleButtonAction toolbarVisibleAction;

    private MAction[] mObjectActions = null;

    private MAction openMView2dAction;
    private MAction openMView3dAction;

    private ToggleButtonActionGroup selectionMoveActions;

    private SketchCanvas sketchCanvas = null;

    private transient Object abbrevGroupLock = new Object();
    private transient KeyboardInput keyboardInput;

    private boolean hasmenubar = true;
    private boolean hasbuttonmenubar = true;

    private boolean undetachByX = true;

    private JFrame mframe = null;
    private MolButton mbutton = null;
    private MolPainter mpainter = null;

    private boolean shiftKeyPress = false;
    private boolean ctrlKeyPress = false;

    private TemplateSetHandler toolTmplHandler = null;
    private TemplateSetHandler largeTmplHandler = null;

    private String xtmplsFile = null;
    private AbbrevGroupCollection abbrevGroups = null;
    private String abbrevGroupsFile = null;

    private AbbrevGroupCollection[] usrAbbrevGroups =
	    new AbbrevGroupCollection[128];
    private Molecule[][] usrTemplates = new Molecule[128][];

    private AbbrevGroupCollection allAbbrevGroups = null;
    private Molecule[] allUsrTemplates = null;

    private JMenuBar[] menuBars = new JMenuBar[2];
    private JMenuBar currentSketcherMenuBar = null;
    private JMenuBar mainSketcherMenuBar = null;
    private JMenuBar viewButtonMenuBar = null;

    private int editorMode = EDITOR_MOL;
    private MObjectEditor objectEditor = null;
    private MObjectEditor textBoxEditor = null;

    private JMenu editSgroupMenu = null;
    private JMenu groupsMenu = null;
    private JMenu pagesMenu;
    private JMenuItem reactionGroupFragsMenuItem = null;

    JCheckBoxMenuItem[] tmplCheckBoxMenuItems;

    MainToolBar bigbar = new MainToolBar();

    private Vector sketchButtons = new Vector();

    MolButton moreButton;
    BondButton bondButton;
    ReactionButton reactionButton;

    MolButton selectButton;
    MolButton eraseButton = null;
    MolButton copyPasteButton = null;

    private String[] copyIcons = null;
    private String[] pasteIcons = null;

    ZoomButtons zoomButtons = new ZoomButtons();

    MolButton undoButton;
    MolButton redoButton;

    DimButton dimButton = null;

    MolButton aboutButton;

    private CallbackIface moreWindow;

    private JScrollBar hscrollbar;
    private JScrollBar vscrollbar;
    private boolean scrlpos;

    private Font bfont = new Font("SansSerif", Font.BOLD, 12);
    private Font blfont = new Font("SansSerif", Font.BOLD, 18);
    private Font bsfont = new Font("SansSerif", Font.BOLD, 10);
    private Font btfont = new Font("SansSerif", Font.BOLD, 8);
    private Font sfont = new Font("SansSerif", Font.PLAIN, 10);

    private double sketchScale = 0.0;

    private int mvindex;

    private JRootPane rootPane;

    private transient DnD sketchDnD = null;

    private CallbackIface rlogicDialog = null;
    private CallbackIface groupCreationDialogHandler = null;
    private CallbackIface attachDataDialogHandler = null;

    private String molLoaderFinishedJs = null;

    private transient ActionEvent lastAction = null;
    private transient long lastActionTime = 0L;
    private transient long lastExitDialogTime = -1000L;
    private transient int lastExitDialogAnswer = 2;

    public SketchPanel(Component parent, int dim, int mvindex,
	    JRootPane rootPane, UserSettings us) {
        super(parent, dim, us, MM_MAP, MM_NONE_LABEL);

        // total counts every panel ever constructed. live is incremented here too.
        ++total;
        ++live;

        // clear display option bits 0x38
        painterCommon.setDispopts((painterCommon.getDispopts() & ~0x38)
                | 0);
	painterCommon.setErrorVisible(true);

        sketchCanvas = new SketchCanvas(this);
        setMObjectPlugger(new MObjectPlugger());
	initActions();
        initTransient();
        addActionListenerToMyActions(this);
        this.mvindex = mvindex;
        this.rootPane = rootPane;

        keyboardInput = new KeyboardInput(getEditor());
	setLayout(new MultiBorderLayout());
	MolPanel.allowFocus(sketchCanvas, true);
	allowKeyListener(sketchCanvas, this);

	// The scrollbars never take focus but pass key events to this panel, so keyboard editing keeps
	// working after a scrollbar is clicked.
	vscrollbar = new JScrollBar(JScrollBar.VERTICAL);
	vscrollbar.addAdjustmentListener(this);
	MolPanel.allowFocus(vscrollbar, false);
	allowKeyListener(vscrollbar, this);
	hscrollbar = new JScrollBar(JScrollBar.HORIZONTAL);
	hscrollbar.addAdjustmentListener(this);
	MolPanel.allowFocus(hscrollbar, false);
	allowKeyListener(hscrollbar, this);

	// Canvas in cell (0,0) takes all spare space. The vertical scrollbar in (1,0) keeps its width
	// and the horizontal one in (0,1) keeps its height. Cell (1,1) stays empty.
	JPanel canvpan = new JPanel();
	GridBagLayout cgbl = new GridBagLayout();
	canvpan.setLayout(cgbl);
	GridBagConstraints cgbc = SwingUtil.createTopLeftConstraints();
	cgbc.fill = GridBagConstraints.BOTH;
	cgbc.gridwidth = 1;
	cgbc.gridheight = 1;
	cgbc.weightx = 1;
	cgbc.weighty = 1;
	canvpan.add(sketchCanvas);
	cgbl.setConstraints(sketchCanvas, cgbc);
	cgbc.fill = GridBagConstraints.VERTICAL;
	cgbc.gridx = 1;
	cgbc.weightx = 0;
	canvpan.add(vscrollbar);
	cgbl.setConstraints(vscrollbar, cgbc);
	cgbc.fill = GridBagConstraints.HORIZONTAL;
	cgbc.gridheight = GridBagConstraints.REMAINDER;
	cgbc.gridx = 0;
	cgbc.gridy = 1;
	cgbc.weightx = 1;
	cgbc.weighty = 0;
	canvpan.add(hscrollbar);
	cgbl.setConstraints(hscrollbar, cgbc);
	add(canvpan, "Center");

	bigbar.makeToolBar(getDefaultLocales(), getEditor(), sfont, bfont, bsfont, blfont, this, sketchButtons);
	initButtonsWithIcons();
	relayoutBigbar(false);

        final JComponent[] rc = addStatusBarItems(this);
        statusBar = (JToolBar)rc[0];
        allowKeyListener(statusBar, this);
        selectedPageField = (JTextField)rc[1];
        allPagesLabel = (JLabel)rc[2];
        previousPageButton = (JButton)rc[3];
        nextPageButton = (JButton)rc[4];

	addPropertyChangeListener(this);

        sketchDnD = null;
        getDnD();

	sketchCanvas.addMouseListener(this);
	sketchCanvas.addComponentListener(this);
        addMouseListener(this);
    }

    /**
     * Clears the navigation mode, then moves to the next enabled selection transform after the
     * current one (translate, rotate in plane, rotate in 3D). From no selection (-1) the search
     * starts at translate. Past the last enabled one, the mode is deselected and the panel returns
     * to sketching. Nothing happens unless translate is enabled.
     */
    protected void nextSelectionTransformMode() {
	navmodeActions.setSelectedIndex(-1);
	if (selectionMoveActions.isEnabled(TRANSFORMSEL_TRANSLATE)) {
	    int j;
	    for (j = selectionMoveActions.getSelectedIndex() + 1;
		 j < 3 && !selectionMoveActions.isEnabled(j);
		 ++j);
	    if (j < 3) {
		selectionMoveActions.setSelectedIndex(j);
		setSelectionMoveMode();
	    } else {
		selectionMoveActions.setSelectedIndex(-1);
		getEditor().setMoveMode(0, false);
                backToSketching(false);
                sketchCanvas.repaint();
	    }
	}
    }

    /**
     * Cycles the navigation mode -1, 0, 1, then back to -1.
     */
    protected void nextTransformMode() {
	int i = navmodeActions.getSelectedIndex();
	navmodeActions.setSelectedIndex(i < 1 ? i + 1 : -1);
    }

    /**
     * Read access also gates opening files.
     */
    protected void checkReadEnableActions(boolean v) {
        super.checkReadEnableActions(v);
        openAction.setEnabled(v);
    }

    /**
     * Write access also gates Save and Save As.
     */
    protected void checkWriteEnableActions(boolean v) {
        super.checkWriteEnableActions(v);
        saveAction.setEnabled(v);
        saveAsAction.setEnabled(v);
    }

    /**
     * Only slots 0, 2 and 4 get icons; slots 0 and 4 share one string. Slots 1 and 3 stay null.
     */
    private void initButtonsWithIcons() {
	copyIcons = new String[5];
	copyIcons[0] = copyIcons[4] =
		"10220YY02080G0W002040G4H04H00E00y10W300E00360pc12488GWW012248miP0CO0";
	copyIcons[2] =
		"10140H4104080W0010208We808900E00y10W300E00360pc12488GWW012248miP0CO0";
	pasteIcons = new String[5];
	pasteIcons[0] = pasteIcons[4] =
		"10360pc12488GWW012248miP0CO00E00u00m700E00H40H4104080W0010208We80890";
	pasteIcons[2] =
		"10360pc12488GWW012248miP0CO00E00u00m700E00I20YY02080G0W002040G4H04G0";
    }

    public String getAppletInfo() {
        return "MarvinSketch ".concat(mver).concat(", (C) 1998-2007 Example Corp.");
    }

    public String getProgName() {
        return "MarvinSketch/Swing";
    }

    public String getAboutPath() {
        return "beldetia/marvin/help/about-sketch.html";
    }

    protected void molInit() throws Throwable {
        sketchScale = DEFAULT_SCALE;
        super.molInit();

        // Default stick and merge distances, used unless the stickdst or mergedst parameters
        // override them.
        double sr = .3;
        double mr = .1;
        String s;

        // Numeric parameters are parsed directly, so a malformed value throws
        // NumberFormatException out of molInit.
        if ((s = getParameter("scale|mag")) != null)
            sketchScale = Double.valueOf(s).doubleValue();
        if ((s = getParameter("menubar")) != null)
            hasmenubar = isTrue(s);
        if ((s = getParameter("buttonmenubar")) != null)
            hasbuttonmenubar = isTrue(s);
        if ((s = getParameter("undetachByX")) != null)
            undetachByX = isTrue(s);
        if ((s = getParameter("stickdst")) != null)
            sr = Double.valueOf(s).doubleValue();
        if ((s = getParameter("mergedst")) != null)
            mr = Double.valueOf(s).doubleValue();
        // Default undo depth when the undo parameter is absent.
        int undo = 50;
        if ((s = getParameter("undo")) != null) undo = Integer.parseInt(s);

        final MolEditor medit = getEditor();

        medit.initAllowedSyms(getParameter("elements"),
                getParameter("extraBonds"), getParameter("queryAtoms"),
                getParameter("anyatom"), getParameter("atomStrings"));

	if ((s = getParameter("reactionSupport")) != null)
	    medit.setReactionSupported(isTrue(s));

	sketchCanvas.setAtomAndBondSizes(getUserSettings().getAtomSize(), getBondSpacing());
	setStickdst(sr);
        setMergedst(mr);
	setUndo(undo);

	sketchCanvas.setBackground(painterCommon.getBackground());

        // The parsed scale is held in tmp and the field zeroed, so setScale is called while the
        // field is 0 rather than the requested value.
        final double tmp = sketchScale;
        sketchScale = 0;
        setScale(tmp);

	// The action and the button are switched together so menu and toolbar agree.
	if ((s = getParameter("moreEnabled")) != null) {
	    windowMoreAction.setEnabled(isTrue(s));
	    moreButton.setEnabled(isTrue(s));
	}

	// Help pages are resolved against the applet code base only when running as an applet.
	if (applet != null) {
	    URL base = applet.getCodeBase();
	    defaultHelpURL = new URL(base, "beldetia/marvin/help/sketch-index.html");
	    defaultQuickHelpURL = new URL(base, "beldetia/marvin/help/sketch.html");
	}

	boolean buttononly = false;
	boolean showwindow = false;

	// The value is lowercased, so "Show" and "SIZE=" also match. "show" opens the detached window
	// and implies button-only mode; "hide" gives button-only mode without the window.
	if ((s = getParameter("detach")) != null) {
	    s = s.toLowerCase();
	    showwindow = s.indexOf("show") != -1;
	    setDetached(showwindow);
	    buttononly = showwindow ? true : s.indexOf("hide") != -1;

	    int i, j, w, h;
	    // Expects "size=WxH", ended by a comma or the end of the string. For example,
	    // "show,size=400x300" gives w=400 and h=300. Without an 'x' after "size=", j is -1 and
	    // substring throws. Non-digits make parseInt throw. Either exception leaves molInit.
	    if ((i = s.indexOf("size=")) != -1) {
		i += 5;
		j = s.indexOf('x', i);
		w = Integer.parseInt(s.substring(i, j));
		++j;
		if ((i = s.indexOf(',', j)) == -1)
		    i = s.length();
		h = Integer.parseInt(s.substring(j, i));
		sketchCanvas.setPrefsize(new Dimension(w, h));
	    }
	}

	boolean isvert = false;

	if ((s = getParameter("verticalbar")) != null && isTrue(s)) {
	    bigbar.toolbar.setOrientation(JToolBar.VERTICAL);
	    isvert = true;
	}

	if ((s = getParameter("autoscale")) != null)
	    autoScale = isTrue(s);

	if ((s = getParameter("viewonly")) != null)
	    toolbarVisibleAction.setSelected(!isTrue(s));

	// The parameter names a class that is loaded and instantiated reflectively. It needs a public
	// no-argument constructor and must be an MObjectPlugger, or a ClassCastException is thrown. It
	// replaces the plugger set in the constructor.
	if ((s = getParameter("graphicsPlugger")) != null) {
	    Class cl = Class.forName(s);
	    final MObjectPlugger plugger = (MObjectPlugger)cl.newInstance();
	    setMObjectPlugger(plugger);
	}

	// The toolbar is removed first so it is never added twice. Index 0 puts it ahead of the other
	// children, on the west side when vertical and the north side otherwise.
	remove(bigbar.toolbar);
	if (isToolbarVisible()) add(bigbar.toolbar, isvert ? BorderLayout.WEST : BorderLayout.NORTH, 0);
	enableSyms();

	// Card references held by existing handlers and by the toolbar are dropped under the panel
	// lock, which undo and redo also hold, before new handlers replace them.
	synchronized (getMolPanelLock()) {
	    if (toolTmplHandler != null) toolTmplHandler.tmplcards = null;
	    if (largeTmplHandler != null) largeTmplHandler.tmplcards = null;
	    bigbar.tmplcards = null;
	}
	toolTmplHandler = new TemplateSetHandler(true, "ttmpls", this,
		TemplateSetHandler.getDefs(RESOURCES, "ttmpls"));
	largeTmplHandler = new TemplateSetHandler(false, "tmpls", this,
		TemplateSetHandler.getDefs(RESOURCES, "tmpls"));
	abbrevGroupsFile = "beldetia/marvin/templates/default.abbrevgroup";

	if ((s = getParameter("xtmpls")) != null)
	    xtmplsFile = s;
	if ((s = getParameter("abbrevgroups")) != null)
	    abbrevGroupsFile = s;

	// The check-box array is allocated only for at least one template set and stays null
	// otherwise. It is allocated before the main menu bar is built.
	final int ntmpls = largeTmplHandler.getSetCount();
	if (ntmpls > 0)
	    tmplCheckBoxMenuItems = new JCheckBoxMenuItem[ntmpls];
	menuBars[MENUBAR_MAIN] = createSketcherMenuBar();

	// The main menu bar is always built but only installed when menubar is on. The button menu bar
	// needs both flags.
	if (hasmenubar && hasbuttonmenubar) {
            viewButtonMenuBar = createViewButtonMenuBar();
        }
        if (hasmenubar) {
            setMenuBar(rootPane, currentSketcherMenuBar = menuBars[MENUBAR_MAIN]);
        }

	setButtonmode(buttononly);
	if (showwindow) setWinmode(true);

        validate();
        setScrollbars();
    }

    public void setProperties(Properties p) {
	super.setProperties(p);
	p = getProperties();
	// Iterates the merged properties returned by getProperties, not only the argument. Matching is
	// by prefix, so "tmpls0", "tmpls1" and so on each reach the large template handler. "ttmpls"
	// keys do not start with "tmpls", so the two branches never overlap.
	for (Enumeration e = p.propertyNames(); e.hasMoreElements(); ) {
	    final String key = (String)e.nextElement();
	    if (key.startsWith("tmpls")) {
		largeTmplHandler.setTmplsParameter(p, key, changeListeners);
	    } else if (key.startsWith("ttmpls")) {
		toolTmplHandler.setTmplsParameter(p, key, changeListeners);
	    }
	}
        // Template loading starts only when loading is enabled. Otherwise the parameters are just
        // stored.
        if (isLoadingEnabled()) {
            startTmplLoad();
        }
    }

    public void setToolTemplates(int i, String s) {
	toolTmplHandler.setTemplates(i, s, changeListeners);
    }

    public void setTemplates(int i, String s) {
	largeTmplHandler.setTemplates(i, s, changeListeners);
    }

    /**
     * Keeps sketchButtons in step with the panel: the button is added once while it is inside p
     * and removed once it is not.
     */
    public void templateChanged(TemplateButton button, JPanel p) {
	if (p.isAncestorOf(button)) {
	    if (!sketchButtons.contains(button))
		sketchButtons.addElement(button);
	} else {
	    sketchButtons.removeElement(button);
	}

	final Molecule m = button.getMol();

	// Groups are updated only when the template molecule exists and has S-groups. A null molecule
	// gives false.
	templateChanged(p, m != null && m.getSgroupCount() != 0);
    }

    public void templateChanged(JPanel p, boolean updategroups) {
        // The tool template handler is asked first. The large handler is tried only when the tool
        // handler returns false.
        if (!toolTmplHandler.templateChanged(p, updategroups, changeListeners)) {
            largeTmplHandler.templateChanged(p, updategroups, changeListeners);
        }
    }

    /**
     * A null format counts as "DEFAULT", and "DEFAULT" resolves to the document's input format
     * when that is known. Otherwise the stored format is returned unchanged.
     */
    public String getFormat() {
        String fmt = super.getFormat();
        if (fmt == null) {
            fmt = "DEFAULT";
        }
        if (fmt.equals("DEFAULT")) {
            MDocument doc = sketchCanvas.getEditor().getDocument();
            String f = doc.getInputFormat();
            if (f != null) {
                return f;
            }
        }
        return fmt;
    }

    public MAction getCloseAction() {
        return closeAction;
    }

    //--------------------------------------------------------------- Edit comm.

    public MAction getCutAction() {
        return cutAction;
    }

    public MAction getGroupCreateAction() {
        return groupCreateAction;
    }

    public MAction getSgroupExpandAction() {
        return sgroupExpandAction;
    }

    public MAction getSgroupContractAction() {
        return sgroupContractAction;
    }

    public MAction getSgroupUngroupAction() {
        return sgroupUngroupAction;
    }

    public MAction getSgroupRemoveAction() {
        return sgroupRemoveAction;
    }

    //----- attach data ---------

    public MAction getAttachDataAction() {
        return attachDataAction;
    }

    public MAction getEditDataAction() {
        return editDataAction;
    }

    public MAction getDeleteDataAction() {
        return deleteDataAction;
    }

    //------ format dialog ------

    public MAction getFormatAction() {
        return formatAction;
    }

    public MAction getFormatMoleculeAction() {
        return formatMoleculeAction;
    }

    public MAction getUnMapAtomsAction() {
        return unmapAtomsAction;
    }

    //--------- reaction operations ----------

    public MAction getReactionGroupFragsAction() {
	return reactionGroupFragsAction;
    }

    /**
     * Runs under the panel lock so it cannot interleave with other code holding that lock, such as
     * the template reset in molInit.
     */
    public void undo() {
        synchronized (getMolPanelLock()) {
            sketchCanvas.undo();
        }
    }

    /**
     * Same lock as undo, for the same reason.
     */
    public void redo() {
        synchronized (getMolPanelLock()) {
            sketchCanvas.redo();
        }
    }
}
