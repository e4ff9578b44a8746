/*
 * Hosts the molecule sketcher in a Swing panel: a SketchCanvas with two scrollbars, the main
 * toolbar, switchable menu bars and a page status bar. It turns menu commands, toolbar button
 * releases, key releases and scrollbar moves into calls on the MolEditor that the canvas owns. The
 * constructor builds the actions and the layout, molInit reads the host parameters and builds the
 * menus, and molStart and startTmplLoad start background loaders whose results come back through
 * callback, where the loader id range tells template sets, abbreviated groups and molecules apart.
 * Most state changes run while holding getMolPanelLock(). Scrollbar values mirror the canvas
 * corner, and in an applet the content pane can be swapped between this panel and a MolButton
 * preview, or the panel moved into its own JFrame.
 */
package beldetia.marvin.sketch.swing;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.DnD;
import beldetia.marvin.common.swing.MAction;
import beldetia.marvin.common.swing.MenuBarChangeListener;
import beldetia.marvin.common.swing.MolButton;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.ToggleButtonAction;
import beldetia.marvin.common.swing.ToggleButtonActionGroup;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.plugin.CommandPlugger;
import beldetia.marvin.sketch.AbbrevGroupCollection;
import beldetia.marvin.sketch.AtomPO;
import beldetia.marvin.sketch.AtomSM;
import beldetia.marvin.sketch.BondPO;
import beldetia.marvin.sketch.BondSM;
import beldetia.marvin.sketch.KeyboardInput;
import beldetia.marvin.sketch.MObjectPO;
import beldetia.marvin.sketch.MObjectPlugger;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.PointedObject;
import beldetia.marvin.sketch.RubberSM;
import beldetia.marvin.sketch.SelectSM;
import beldetia.marvin.sketch.SgroupPO;
import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.sketch.TemplateSet;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolLoader;
import beldetia.marvin.util.MolPainter;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.marvin.util.SwingUtil;
import beldetia.marvin.util.text.MStringTokenizer;
import beldetia.struc.CEdge;
import beldetia.struc.CGraph;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PageSettings;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;
import javax.swing.Action;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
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
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JRootPane;
import javax.swing.JScrollBar;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.plaf.ToolBarUI;
import javax.swing.plaf.basic.BasicToolBarUI;
import netscape.javascript.JSObject;

public class SketchPanel extends MolPanel implements MouseListener, ActionListener,
	AdjustmentListener, ComponentListener, WindowListener, MenuListener {

    private static final long serialVersionUID = 4141149488082011428L;

    /**
     * Starting scale that molInit applies. The literal 26.4 used in paste, resetView and
     * setMagnification has the same value, so setMagnification(1.0) gives exactly this scale.
     */
    public static final double DEFAULT_SCALE = 26.4;

    /**
     * Indices into menuBars: slot 0 is built in molInit by createSketcherMenuBar, and slot 1 is
     * filled later by setEditorMode when the text box editor module is first loaded.
     */
    public static final int MENUBAR_MAIN = 0;
    public static final int MENUBAR_TEXTBOX = 1;

    /**
     * Static fields initialise in textual order, and MM_NONE_LABEL reads this bundle, so this
     * declaration has to stay above it or class initialisation would hit a null bundle.
     */
    public static final ResourceBundle RESOURCES = getResourceBundle(SketchPanel.class.getName());

    /**
     * Passed to the MolPanel constructor together with MM_NONE_LABEL; their use is defined there.
     */
    private static final int[] MM_MAP = {0, 1, 3, 4};
    private static final String MM_NONE_LABEL = RESOURCES.getString("viewTransformNoneLabel");

    /**
     * Positions in selectionMoveActions, matching the order of the names given in initActions;
     * setSelectionMoveMode turns positions 0, 1 and 2 into editor move modes 1, 2 and 3.
     */
    private static final int TRANSFORMSEL_TRANSLATE = 0;
    private static final int TRANSFORMSEL_ROTZ = 1;
    private static final int TRANSFORMSEL_ROT3D = 2;

    /**
     * Values of the editorMode field; setEditorMode itself is called with the literals 0 and 1,
     * which match these.
     */
    private static final int EDITOR_MOL = 0;
    private static final int EDITOR_TEXTBOX = 1;

    /**
     * total counts every constructed panel, and live is decremented in finalize, so live counts
     * panels not yet finalized.
     */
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

    /**
     * The selected state of this action is the detach flag that isDetached reports;
     * windowMoreAction likewise holds the state that isMoreVisible reports.
     */
    private ToggleButtonAction windowSketcherAction;
    private ToggleButtonAction windowMoreAction;

    /**
     * Starts selected in initActions; the "viewonly" parameter stores its inverse, and molInit
     * only adds the toolbar when it is selected.
     */
    private ToggleButtonAction toolbarVisibleAction;

    /**
     * One action per command of the current MObjectPlugger, rebuilt by setMObjectPlugger; entry i
     * belongs to plugger command i, which addMObjectPlugins relies on when placing them in menus.
     */
    private MAction[] mObjectActions = null;

    private MAction openMView2dAction;
    private MAction openMView3dAction;

    /**
     * Three toggle actions for translate, in-plane rotation and 3D rotation of the selection;
     * updateTransformActions enables them from the number of selected points.
     */
    private ToggleButtonActionGroup selectionMoveActions;

    /**
     * Created first in the constructor; getEditor() and most methods reach the editor through it,
     * so it must exist before any action or plugger setup.
     */
    private SketchCanvas sketchCanvas = null;

    /**
     * Recreated by initTransient after construction and after deserialization; guards the user
     * abbreviation and template tables and the merged collections built from them.
     */
    private transient Object abbrevGroupLock = new Object();
    /**
     * Holds the characters typed on the canvas and turns them into sketch modes, template numbers
     * or text box edits; initAbbrevGroups and initUsrTemplates recreate it when it is null.
     */
    private transient KeyboardInput keyboardInput;

    /**
     * Set from the "menubar" parameter; when false, setMenuBar returns at once and
     * updateSketcherMenus builds object menus that are never installed.
     */
    private boolean hasmenubar = true;
    private boolean hasbuttonmenubar = true;

    /**
     * When true, closing the detached frame with its close box also leaves button mode, provided
     * the detach action is enabled.
     */
    private boolean undetachByX = true;

    /**
     * Created on the first makeMyFrame call and reused afterwards; windowClosing uses identity
     * with this frame to tell its events from those of the periodic table window.
     */
    private JFrame mframe = null;
    /**
     * mbutton is the small preview shown in button mode, and mpainter draws it; autoScale also
     * uses mpainter to measure the structure, creating it when needed.
     */
    private MolButton mbutton = null;
    private MolPainter mpainter = null;

    /**
     * Set on each key press: true only when the key pressed last was Shift (code 16), so a Shift
     * release cycles the selection transform mode only if no other key was pressed in between.
     */
    private boolean shiftKeyPress = false;
    private boolean ctrlKeyPress = false;

    /**
     * toolTmplHandler serves the toolbar template sets, loaded with ids 0x10000 upwards;
     * largeTmplHandler serves the template sets in the Insert menu and their frames, loaded with
     * ids 0x10100 upwards.
     */
    private TemplateSetHandler toolTmplHandler = null;
    private TemplateSetHandler largeTmplHandler = null;

    /**
     * Loaded with id 65791 (0x100FF), which callback routes to the toolbar template handler;
     * abbrevGroupsFile is loaded with id 66048 (0x10200), the abbreviated group id.
     */
    private String xtmplsFile = null;
    private AbbrevGroupCollection abbrevGroups = null;
    private String abbrevGroupsFile = null;

    /**
     * Both tables have 128 slots addressed as i - 128 in setUsrAbbrevGroups, so only i from 128 to
     * 255 is valid there; any other i throws ArrayIndexOutOfBoundsException.
     */
    private AbbrevGroupCollection[] usrAbbrevGroups =
	    new AbbrevGroupCollection[128];
    private Molecule[][] usrTemplates = new Molecule[128][];

    /**
     * Merged views rebuilt by initAbbrevGroups and initUsrTemplates; allAbbrevGroups stays null
     * until the first rebuild, and selectAbbrevGroup reads it without a null check.
     */
    private AbbrevGroupCollection allAbbrevGroups = null;
    private Molecule[] allUsrTemplates = null;

    /**
     * currentSketcherMenuBar is the bar last installed by this panel; updatePagesMenu and
     * setCurrentMenubarEnabled work on it, and viewButtonMenuBar replaces it on the applet while
     * in button mode.
     */
    private JMenuBar[] menuBars = new JMenuBar[2];
    private JMenuBar currentSketcherMenuBar = null;
    private JMenuBar mainSketcherMenuBar = null;
    private JMenuBar viewButtonMenuBar = null;

    private int editorMode = EDITOR_MOL;
    private MObjectEditor objectEditor = null;
    private MObjectEditor textBoxEditor = null;

    private JMenu editSgroupMenu = null;
    /**
     * Set by createInsertMenu; initAbbrevGroups refills it whenever the merged group collection
     * changes.
     */
    private JMenu groupsMenu = null;
    /**
     * Created once per makePagesMenu call; updatePagesMenu adds it to or removes it from the
     * current menu bar as page settings change.
     */
    private JMenu pagesMenu;
    private JMenuItem reactionGroupFragsMenuItem = null;

    /**
     * Allocated in molInit only when there are large template sets, with index i belonging to
     * large set i; closeWindows and templateMenuAction look items up by that index.
     */
    JCheckBoxMenuItem[] tmplCheckBoxMenuItems;

    /**
     * makeToolBar fills sketchButtons with the toolbar's sketch buttons; its tmplcards array is
     * the same array as toolTmplHandler.tmplcards once startTmplLoad runs.
     */
    MainToolBar bigbar = new MainToolBar();

    /**
     * Every button that pressButton and releaseAll consider; templateChanged adds or removes
     * template buttons as they enter or leave a template panel.
     */
    private Vector sketchButtons = new Vector();

    MolButton moreButton;
    BondButton bondButton;
    ReactionButton reactionButton;

    MolButton selectButton;
    MolButton eraseButton = null;
    MolButton copyPasteButton = null;

    /**
     * Arrays of five icon strings filled by initButtonsWithIcons; enableCopy hands one or the
     * other to the copy/paste button depending on whether a selection exists.
     */
    private String[] copyIcons = null;
    private String[] pasteIcons = null;

    ZoomButtons zoomButtons = new ZoomButtons();

    MolButton undoButton;
    MolButton redoButton;

    DimButton dimButton = null;

    MolButton aboutButton;

    /**
     * The periodic table window module, loaded on its first show by setMoreVisible0 and kept
     * afterwards.
     */
    private CallbackIface moreWindow;

    private JScrollBar hscrollbar;
    private JScrollBar vscrollbar;
    /**
     * When false, the next setScrollbars centres the view on the content rectangle and then sets
     * it true; when true, the current scroll position is kept and the scroll range widened to
     * include it.
     */
    private boolean scrlpos;

    private Font bfont = new Font("SansSerif", Font.BOLD, 12);
    private Font blfont = new Font("SansSerif", Font.BOLD, 18);
    private Font bsfont = new Font("SansSerif", Font.BOLD, 10);
    private Font btfont = new Font("SansSerif", Font.BOLD, 8);
    private Font sfont = new Font("SansSerif", Font.PLAIN, 10);

    /**
     * Current scale; zero until molInit, and changed only through setScale, which also fires the
     * "scale" property change.
     */
    private double sketchScale = 0.0;

    /**
     * A value of 0 or more means this sketcher edits one cell of a parent MolPanel:
     * setWinmode(false) then sends the document back to that parent, and setButtonmode does
     * nothing.
     */
    private int mvindex;

    /**
     * Root pane that receives the sketcher menu bar when the panel is not in button mode.
     */
    private JRootPane rootPane;

    /**
     * Transient, so readObject sets it to null and calls getDnD, which creates a new instance.
     */
    private transient DnD sketchDnD = null;

    /**
     * Dialog modules cached after their first load; closeRlogicDialog drops only the R-logic one,
     * so that dialog is loaded again next time.
     */
    private CallbackIface rlogicDialog = null;
    private CallbackIface groupCreationDialogHandler = null;
    private CallbackIface attachDataDialogHandler = null;

    /**
     * Script text from the "molLoaderFinishedEvent" parameter; callback evaluates it in the page
     * after a molecule load finishes in an applet.
     */
    private String molLoaderFinishedJs = null;

    /**
     * Last event that came from a menu item or Action; keyReleased compares its mnemonic with the
     * released key so that a menu shortcut is not handled a second time as typed input.
     */
    private transient ActionEvent lastAction = null;
    private transient long lastActionTime = 0L;
    /**
     * Starts 1000 ms in the past so that the first exit check passes the 100 ms test in
     * isExitCanceled.
     */
    private transient long lastExitDialogTime = -1000L;
    /**
     * 2 is JOptionPane.CANCEL_OPTION; since it is greater than NO_OPTION, the first exit check is
     * allowed to show the dialog.
     */
    private transient int lastExitDialogAnswer = 2;

    /**
     * The order of steps matters: the canvas must exist before the plugger and keyboard input,
     * which reach the editor through it, and the plugger and actions must exist before
     * addActionListenerToMyActions dereferences them.
     */
    public SketchPanel(Component parent, int dim, int mvindex,
	    JRootPane rootPane, UserSettings us) {
        super(parent, dim, us, MM_MAP, MM_NONE_LABEL);

        ++total;
        ++live;

        // clear display option bits 0x38
        painterCommon.setDispopts((painterCommon.getDispopts() & ~0x38)
                | 0);
	painterCommon.setErrorVisible(true);

        // setMObjectPlugger calls getEditor(), which goes through sketchCanvas, and it creates
        // mObjectActions, which addActionListenerToMyActions loops over a few lines below.
        sketchCanvas = new SketchCanvas(this);
        setMObjectPlugger(new MObjectPlugger());
	// Creates every action field; addActionListenerToMyActions would throw a NullPointerException
	// on any field still unset.
	initActions();
        initTransient();
        addActionListenerToMyActions(this);
        this.mvindex = mvindex;
        this.rootPane = rootPane;

        keyboardInput = new KeyboardInput(getEditor());
	setLayout(new MultiBorderLayout());
	MolPanel.allowFocus(sketchCanvas, true);
	// Key events from the canvas are forwarded to this panel's keyPressed and keyReleased.
	allowKeyListener(sketchCanvas, this);

	// The scrollbars may not take focus, so keyboard focus stays on the canvas, but their key
	// events still reach this panel.
	vscrollbar = new JScrollBar(JScrollBar.VERTICAL);
	vscrollbar.addAdjustmentListener(this);
	MolPanel.allowFocus(vscrollbar, false);
	allowKeyListener(vscrollbar, this);
	hscrollbar = new JScrollBar(JScrollBar.HORIZONTAL);
	hscrollbar.addAdjustmentListener(this);
	MolPanel.allowFocus(hscrollbar, false);
	allowKeyListener(hscrollbar, this);

	JPanel canvpan = new JPanel();
	GridBagLayout cgbl = new GridBagLayout();
	canvpan.setLayout(cgbl);
	// Canvas at cell (0,0) takes all extra space; the vertical bar sits in column 1 with no
	// horizontal weight, and the horizontal bar in row 1 with no vertical weight, so only the
	// canvas grows when the panel is resized.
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

	// The toolbar is built here but placed in the layout by molInit, which removes and re-adds it
	// depending on the "verticalbar" and "viewonly" parameters.
	bigbar.makeToolBar(getDefaultLocales(), getEditor(), sfont, bfont, bsfont, blfont, this, sketchButtons);
	initButtonsWithIcons();
	relayoutBigbar(false);

        // addStatusBarItems returns the toolbar, page field, page count label and the previous and
        // next buttons in this fixed order; the bar is only added to the layout by
        // updateStatusBarSettings when multipage mode is on.
        final JComponent[] rc = addStatusBarItems(this);
        statusBar = (JToolBar)rc[0];
        allowKeyListener(statusBar, this);
        selectedPageField = (JTextField)rc[1];
        allPagesLabel = (JLabel)rc[2];
        previousPageButton = (JButton)rc[3];
        nextPageButton = (JButton)rc[4];

	addPropertyChangeListener(this);

        // Cleared first so that getDnD builds a fresh instance instead of returning an existing
        // one.
        sketchDnD = null;
        getDnD();

	// Mouse releases on the canvas reach mouseReleased, where they refit the preview button;
	// resizing or showing the canvas recomputes the scrollbars through componentResized and
	// componentShown.
	sketchCanvas.addMouseListener(this);
	sketchCanvas.addComponentListener(this);
        addMouseListener(this);
    }

    /**
     * Called on a lone Shift release; it steps the selection transform through the enabled modes
     * and then back to sketching, and does nothing when translation is disabled.
     */
    protected void nextSelectionTransformMode() {
	navmodeActions.setSelectedIndex(-1);
	if (selectionMoveActions.isEnabled(TRANSFORMSEL_TRANSLATE)) {
	    int j;
	    // Finds the next enabled mode after the current one. Example: with one selected point only
	    // translate is enabled, so from -1 it selects 0, and the next call skips 1 and 2 and
	    // reaches 3, which switches the modes off.
	    for (j = selectionMoveActions.getSelectedIndex() + 1;
		 j < 3 && !selectionMoveActions.isEnabled(j);
		 ++j);
	    if (j < 3) {
		selectionMoveActions.setSelectedIndex(j);
		setSelectionMoveMode();
	    } else {
		// Past the last mode the group is deselected, the editor move mode is reset to 0 and
		// normal sketching resumes.
		selectionMoveActions.setSelectedIndex(-1);
		getEditor().setMoveMode(0, false);
                backToSketching(false);
                sketchCanvas.repaint();
	    }
	}
    }

    protected void nextTransformMode() {
	int i = navmodeActions.getSelectedIndex();
	// Cycles the navigation mode -1, 0, 1 and back to -1.
	navmodeActions.setSelectedIndex(i < 1 ? i + 1 : -1);
    }

    /**
     * The open action follows the superclass read permission; save and save-as follow the write
     * permission in checkWriteEnableActions.
     */
    protected void checkReadEnableActions(boolean v) {
        super.checkReadEnableActions(v);
        openAction.setEnabled(v);
    }

    protected void checkWriteEnableActions(boolean v) {
        super.checkWriteEnableActions(v);
        saveAction.setEnabled(v);
        saveAsAction.setEnabled(v);
    }

    /**
     * Only slots 0, 2 and 4 of each array are filled; slots 1 and 3 stay null.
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
        // Set before super.molInit so that getScale() already returns the default while the
        // superclass initialises.
        sketchScale = DEFAULT_SCALE;
        super.molInit();

        // Default stick and merge distances, replaced by the "stickdst" and "mergedst" parameters
        // when present.
        double sr = .3;
        double mr = .1;
        String s;

        // A malformed number here throws NumberFormatException, which leaves molInit, as its
        // throws clause allows.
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
        // Undo depth defaults to 50 steps when no "undo" parameter is given.
        int undo = 50;
        if ((s = getParameter("undo")) != null) undo = Integer.parseInt(s);

        final MolEditor medit = getEditor();

        medit.initAllowedSyms(getParameter("elements"),
                getParameter("extraBonds"), getParameter("queryAtoms"),
                getParameter("anyatom"), getParameter("atomStrings"));

	if ((s = getParameter("reactionSupport")) != null)
	    medit.setReactionSupported(isTrue(s));

	// Sizes come from the user settings, not from parameters, so they match what the preferences
	// hold.
	sketchCanvas.setAtomAndBondSizes(getUserSettings().getAtomSize(), getBondSpacing());
	setStickdst(sr);
        setMergedst(mr);
	setUndo(undo);

	sketchCanvas.setBackground(painterCommon.getBackground());

        // Zeroing sketchScale first makes the "scale" change event carry old 0 and new value; a
        // property change whose old and new values are equal would not be delivered.
        final double tmp = sketchScale;
        sketchScale = 0;
        setScale(tmp);

	if ((s = getParameter("moreEnabled")) != null) {
	    windowMoreAction.setEnabled(isTrue(s));
	    moreButton.setEnabled(isTrue(s));
	}

	// Help pages are resolved relative to the applet code base; standalone runs keep the
	// superclass defaults.
	if (applet != null) {
	    URL base = applet.getCodeBase();
	    defaultHelpURL = new URL(base, "beldetia/marvin/help/sketch-index.html");
	    defaultQuickHelpURL = new URL(base, "beldetia/marvin/help/sketch.html");
	}

	boolean buttononly = false;
	boolean showwindow = false;

	// The lower-cased "detach" value is scanned for words. Example: "show,size=400x300" sets
	// showwindow and buttononly, then w=400 and h=300 become the canvas preferred size.
	if ((s = getParameter("detach")) != null) {
	    s = s.toLowerCase();
	    showwindow = s.indexOf("show") != -1;
	    setDetached(showwindow);
	    // "show" implies button mode too; otherwise only "hide" turns button mode on.
	    buttononly = showwindow ? true : s.indexOf("hide") != -1;

	    int i, j, w, h;
	    // Width runs from after "size=" up to the next 'x', height from after it to the next comma
	    // or the end; a value without 'x' makes substring throw.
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

	// "viewonly" true hides the toolbar by deselecting its action.
	if ((s = getParameter("viewonly")) != null)
	    toolbarVisibleAction.setSelected(!isTrue(s));

	// The class named by "graphicsPlugger" is created reflectively; anything that is not an
	// MObjectPlugger makes the cast throw ClassCastException.
	if ((s = getParameter("graphicsPlugger")) != null) {
	    Class cl = Class.forName(s);
	    final MObjectPlugger plugger = (MObjectPlugger)cl.newInstance();
	    setMObjectPlugger(plugger);
	}

	// The toolbar is first removed so that it is re-added at index 0, on the west side when
	// vertical and on the north side otherwise, and only if it is visible.
	remove(bigbar.toolbar);
	if (isToolbarVisible()) add(bigbar.toolbar, isvert ? BorderLayout.WEST : BorderLayout.NORTH, 0);
	enableSyms();

	// Old handlers' card panels are detached under the panel lock before new handlers replace
	// them, so toolbar code holding the lock never sees half-built cards.
	synchronized (getMolPanelLock()) {
	    if (toolTmplHandler != null) toolTmplHandler.tmplcards = null;
	    if (largeTmplHandler != null) largeTmplHandler.tmplcards = null;
	    bigbar.tmplcards = null;
	}
	toolTmplHandler = new TemplateSetHandler(true, "ttmpls", this,
		TemplateSetHandler.getDefs(RESOURCES, "ttmpls"));
	largeTmplHandler = new TemplateSetHandler(false, "tmpls", this,
		TemplateSetHandler.getDefs(RESOURCES, "tmpls"));
	// Built-in default, overridden below by the "abbrevgroups" parameter.
	abbrevGroupsFile = "beldetia/marvin/templates/default.abbrevgroup";

	if ((s = getParameter("xtmpls")) != null)
	    xtmplsFile = s;
	if ((s = getParameter("abbrevgroups")) != null)
	    abbrevGroupsFile = s;

	// The checkbox array must exist before createSketcherMenuBar runs, because createInsertMenu
	// stores one item per large template set in it.
	final int ntmpls = largeTmplHandler.getSetCount();
	if (ntmpls > 0)
	    tmplCheckBoxMenuItems = new JCheckBoxMenuItem[ntmpls];
	// Built after both template handlers and the checkbox array, which the Insert menu reads.
	menuBars[MENUBAR_MAIN] = createSketcherMenuBar();

	// The reduced View/Help bar is only needed when the applet shows a menu bar in button mode.
	if (hasmenubar && hasbuttonmenubar) {
            viewButtonMenuBar = createViewButtonMenuBar();
        }
        if (hasmenubar) {
            setMenuBar(rootPane, currentSketcherMenuBar = menuBars[MENUBAR_MAIN]);
        }

	// Button mode is set before window mode, so that showing the window finds the preview button
	// already in place.
	setButtonmode(buttononly);
	if (showwindow) setWinmode(true);

        // Layout must run first because setScrollbars returns early while the canvas has no size.
        validate();
        setScrollbars();
    }

    public void setProperties(Properties p) {
	super.setProperties(p);
	p = getProperties();
	for (Enumeration e = p.propertyNames(); e.hasMoreElements(); ) {
	    final String key = (String)e.nextElement();
	    // "ttmpls..." keys do not start with "tmpls", so each key reaches exactly one of the two
	    // handlers.
	    if (key.startsWith("tmpls")) {
		largeTmplHandler.setTmplsParameter(p, key, changeListeners);
	    } else if (key.startsWith("ttmpls")) {
		toolTmplHandler.setTmplsParameter(p, key, changeListeners);
	    }
	}
        // Template loading starts again so that the new template properties take effect.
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
     * Keeps sketchButtons in step with what panel p contains: a button inside p is added once, a
     * button outside it is removed.
     */
    public void templateChanged(TemplateButton button, JPanel p) {
	if (p.isAncestorOf(button)) {
	    if (!sketchButtons.contains(button))
		sketchButtons.addElement(button);
	} else {
	    sketchButtons.removeElement(button);
	}

	final Molecule m = button.getMol();

	// Group data is refreshed only when the template molecule has S-groups.
	templateChanged(p, m != null && m.getSgroupCount() != 0);
    }

    /**
     * The large handler is consulted only when the tool handler's templateChanged returns false.
     */
    public void templateChanged(JPanel p, boolean updategroups) {
        if (!toolTmplHandler.templateChanged(p, updategroups, changeListeners)) {
            largeTmplHandler.templateChanged(p, updategroups, changeListeners);
        }
    }

    public String getFormat() {
        String fmt = super.getFormat();
        if (fmt == null) {
            fmt = "DEFAULT";
        }
        // A null or "DEFAULT" format is replaced by the input format of the loaded document when
        // that is known; otherwise the stored value is returned.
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
     * undo and redo hold the panel lock so they cannot overlap other locked edits.
     */
    public void undo() {
        synchronized (getMolPanelLock()) {
            sketchCanvas.undo();
        }
    }

    public void redo() {
        synchronized (getMolPanelLock()) {
            sketchCanvas.redo();
        }
    }

    /**
     * Starts the template loading if enabled and the loading of the molecule
     * given in the "mol" parameter.
     */
    public void molStart() {
        // The script is stored before the loader starts, so it is already set when callback
        // receives the loader's finished event; the "mol" parameter is loaded with id 0, which
        // molLoaded turns into setMol.
        if (isLoadingEnabled()) {
            startTmplLoad();
            String s;
            if ((s = getParameter("molLoaderFinishedEvent")) != null){
                molLoaderFinishedJs = s;                
            }

            if ((s = getParameter("mol")) != null) {
                startLoader(s, null, 0L, false);
            }
        }
    }

    /**
     * The canvas reference is read once before the superclass runs, and stopping stops the canvas
     * while restarting rebuilds its popups.
     */
    public void startstop(boolean stopped) {
        synchronized (getMolPanelLock()) {
            SketchCanvas sketchCanvas = this.sketchCanvas;
            super.startstop(stopped);

            if (sketchCanvas != null) {
                if (stopped) {
                    sketchCanvas.stop();
                } else {
                    sketchCanvas.initPopups();
                }
            }
        }
    }

    /**
     * Hides each open large template frame, forgets its window module and unchecks its menu item,
     * before the superclass closes its own windows.
     */
    public void closeWindows() {
        setMoreVisible(false);

        TemplateSet[] tmpls = largeTmplHandler.tmpls;
        for (int i = 0; i < tmpls.length; i++) {
            if (tmpls[i] != null) {
                CallbackIface c = tmpls[i].getFrameCBI();
                if (c != null) {
                    c.callback("hide", null);
                    tmpls[i].setFrameCBI(null);
                    JCheckBoxMenuItem cbmi = tmplCheckBoxMenuItems[i];
                    if (cbmi != null)
                        cbmi.setState(false);
                }
            }
        }
        super.closeWindows();
    }

    /*
     * exit-dialogue
     */
    private int showIsSaveDialog() {
        // Returns JOptionPane.YES_OPTION, NO_OPTION or CANCEL_OPTION, or CLOSED_OPTION when the
        // dialog is closed without an answer.
        int r = 0;
	r = JOptionPane.showConfirmDialog(this, RESOURCES.getString("exitQuestion"), RESOURCES.getString("exitQuestionTitle"),
					  JOptionPane.YES_NO_CANCEL_OPTION, 
					  JOptionPane.QUESTION_MESSAGE);

	return r;
    }

    
    public boolean isExitCanceled() {
        // The question is only asked for a standalone sketcher whose edited structure is not
        // empty; in any other case exit goes ahead.
        if (applet==null && getParentMolPanel()==null) {
            MolEditor med = sketchCanvas.getEditor();
            // Within 100 ms of a previous dialog, or after an answer that was not cancel, the last
            // answer is reused: exit is cancelled only if that answer was cancel.
            if (med.hasChangedByEditing() && !med.isEmpty()) {
                int r = 0;
                // the dialog is not shown again within 100 ms, only after a cancelled one
                if (System.currentTimeMillis() - lastExitDialogTime >= 100
                        && lastExitDialogAnswer > JOptionPane.NO_OPTION) {
                    r = showIsSaveDialog();
                    lastExitDialogTime = System.currentTimeMillis();
                    lastExitDialogAnswer = r;
                    // No: exit without saving.
                    if (r == JOptionPane.NO_OPTION) {
                        return false;
                    }
                    // Yes: save now; if callback received "savePerformed" the exit goes ahead,
                    // otherwise the answer is stored as cancel so the next quick check also
                    // cancels.
                    if (r == JOptionPane.YES_OPTION) {
                        saveMolfile(getFile(), null, "save", med.getMol(),
                                    med.getPainter(), false, false);
                        if (isSavedBeforeExit) {
                            return false;
                        }
                        lastExitDialogAnswer = JOptionPane.CANCEL_OPTION;
                        return true;
                    }
                    return true;
                }
                // Example: the frame close box and the close command arrive within 100 ms; the
                // second call returns the cancel state of the first without a second dialog.
                return lastExitDialogAnswer == JOptionPane.CANCEL_OPTION;
            }
            return false;
        }
        return false;
    }

    /**
     * The canvas listens to this panel's property changes and is detached before the superclass
     * tears the panel down.
     */
    public void destroy() {
        removePropertyChangeListener(sketchCanvas);
        super.destroy();
    }

    /**
     * Does an exit and destroy.
     */
    public void exit() {
        exit(true);
    }

    /**
     * Stores the display settings in the user settings, then exits.
     */
    public void exit(boolean destroy) {
        UserSettings settings = getUserSettings();
        if (getCleanDim() == 3) {
            settings.setSketchMolbg3d(getMolbg());
        } else {
            settings.setSketchMolbg2d(getMolbg());
        }
        if (colorSchemeChangedFromGUI) {
            settings.setSketchColorScheme(getColorScheme());
        }
        settings.setSketchImplicitH(getImplicitH());

        super.exit(destroy);
    }

    /**
     * Validates before painting so that pending layout changes, such as swapped toolbars or status
     * bar, appear in this paint.
     */
    public void paint(Graphics g) {
        validate();
        super.paint(g);
    }

    /**
     * External listeners also receive every command of this panel's own actions;
     * removeActionListener below detaches from the same list.
     */
    public void addActionListener(ActionListener l) {
        synchronized (getMolPanelLock()) {
            super.addActionListener(l);
            addActionListenerToMyActions(l);
        }
    }

    /**
     * The same list of actions is used by removeActionListener; an action added to one list must
     * be added to the other or listeners stay attached.
     */
    private final void addActionListenerToMyActions(ActionListener l) {
        newAction.addActionListener(l);
        openAction.addActionListener(l);
        closeAction.addActionListener(l);
        saveAction.addActionListener(l);
        saveAsAction.addActionListener(l);
        printAction.addActionListener(l);

        undoAction.addActionListener(l);
        redoAction.addActionListener(l);
        cutAction.addActionListener(l);
        selectAllAction.addActionListener(l);
        hflipAction.addActionListener(l);
        vflipAction.addActionListener(l);
        attributeAbscAction.addActionListener(l);
        deleteAbscAction.addActionListener(l);
        attributeRlogicAction.addActionListener(l);
        groupCreateAction.addActionListener(l);
        sgroupExpandAction.addActionListener(l);
        sgroupContractAction.addActionListener(l);
        sgroupUngroupAction.addActionListener(l);
        sgroupRemoveAction.addActionListener(l);
        attachDataAction.addActionListener(l);
        editDataAction.addActionListener(l);
        deleteDataAction.addActionListener(l);
        formatAction.addActionListener(l);
        formatMoleculeAction.addActionListener(l);
        mapAtomsAction.addActionListener(l);
        unmapAtomsAction.addActionListener(l);
        reactionGroupFragsAction.addActionListener(l);

        windowSketcherAction.addActionListener(l);
        windowMoreAction.addActionListener(l);
        toolbarVisibleAction.addActionListener(l);

        // mObjectActions must already exist, which is why setMObjectPlugger runs before this in
        // the constructor.
        for (int i = 0; i < mObjectActions.length; i++) {
            mObjectActions[i].addActionListener(l);
        }
        openMView2dAction.addActionListener(l);
        openMView3dAction.addActionListener(l);

        selectionMoveActions.addActionListener(l);

        documentSettingsAction.addActionListener(l);
        fitPageWidthAction.addActionListener(l);
        fitPageHeightAction.addActionListener(l);
        fitPageAction.addActionListener(l);
        previousPageAction.addActionListener(l);
        nextPageAction.addActionListener(l);
        firstPageAction.addActionListener(l);
        lastPageAction.addActionListener(l);
        goToPageFromMenuAction.addActionListener(l);
        fitAction.addActionListener(l);
    }

    public void removeActionListener(ActionListener l) {
        synchronized (getMolPanelLock()) {
            super.removeActionListener(l);
            newAction.removeActionListener(l);
            openAction.removeActionListener(l);
            closeAction.removeActionListener(l);
            saveAction.removeActionListener(l);
            saveAsAction.removeActionListener(l);
            printAction.removeActionListener(l);

            undoAction.removeActionListener(l);
            redoAction.removeActionListener(l);
            cutAction.removeActionListener(l);
            selectAllAction.removeActionListener(l);
            hflipAction.removeActionListener(l);
            vflipAction.removeActionListener(l);
            attributeAbscAction.removeActionListener(l);
            deleteAbscAction.removeActionListener(l);
            attributeRlogicAction.removeActionListener(l);
            groupCreateAction.removeActionListener(l);
            sgroupExpandAction.removeActionListener(l);
            sgroupContractAction.removeActionListener(l);
            sgroupUngroupAction.removeActionListener(l);
            sgroupRemoveAction.removeActionListener(l);
                        
            attachDataAction.removeActionListener(l);
            editDataAction.removeActionListener(l);
            deleteDataAction.removeActionListener(l);
            formatAction.removeActionListener(l);
            formatMoleculeAction.removeActionListener(l);
            mapAtomsAction.removeActionListener(l);
            unmapAtomsAction.removeActionListener(l);
            reactionGroupFragsAction.removeActionListener(l);

            windowSketcherAction.removeActionListener(l);
            windowMoreAction.removeActionListener(l);
            toolbarVisibleAction.removeActionListener(l);

            for (int i = 0; i < mObjectActions.length; i++) {
                mObjectActions[i].removeActionListener(l);
            }
            openMView2dAction.removeActionListener(l);
            openMView3dAction.removeActionListener(l);

            selectionMoveActions.removeActionListener(l);

            documentSettingsAction.removeActionListener(l);
            fitPageWidthAction.removeActionListener(l);
            fitPageHeightAction.removeActionListener(l);
            fitPageAction.removeActionListener(l);
            previousPageAction.removeActionListener(l);
            nextPageAction.removeActionListener(l);
            firstPageAction.removeActionListener(l);
            lastPageAction.removeActionListener(l);
            goToPageFromMenuAction.removeActionListener(l);
            fitAction.removeActionListener(l);
        }
    }

    public void windowOpened(WindowEvent ev) {
    }

    /**
     * Handles the close box of the sketcher frame and of the periodic table window.
     */
    public void windowClosing(WindowEvent ev) {
        synchronized (getMolPanelLock()) {
            Object o = ev.getSource();
            // Closing the sketcher frame leaves window mode; with undetachByX and an enabled
            // detach action it leaves button mode too; an applet where my-templates are enabled
            // also stores its settings through exit(false) without destroying the panel.
            if (o == mframe) {
                setWinmode(false);
                if (undetachByX && windowSketcherAction.isEnabled()) {
                    setButtonmode(false);
                }
                if (applet!=null && isMyTemplatesEnabled()) {
                    exit(false);
                }
                return;
            }
            // The periodic table window is hidden and keyboard focus moves back to the canvas.
            if (o == moreWindow.callback("getWindow", null)) {
                setMoreVisible(false);
                changeFocus(sketchCanvas);
            }
        }
    }

    public void windowClosed(WindowEvent ev) {
    }

    public void windowIconified(WindowEvent ev) {
    }

    public void windowDeiconified(WindowEvent ev) {
    }

    public void windowActivated(WindowEvent ev) {
    }

    public void windowDeactivated(WindowEvent ev) {
    }

    /**
     * The R-logic handler is dropped so the dialog module is loaded again next time.
     */
    public void closeRlogicDialog(Window w) {
        unregWindow(w);
        rlogicDialog = null;
    }

    /**
     * After these dialogs edit the structure, controls and canvas are refreshed.
     */
    public void closeGroupCreationDialog(Window w) {
        unregWindow(w);
        updateControls();
        sketchCanvas.repaint();
    }

    public void closeAttachDataDialog(Window w) {
        unregWindow(w);
        updateControls();
        sketchCanvas.repaint();
    }

    /**
     * After pasting into an empty sketcher, the scale is adjusted when the pasted structure does
     * not fit the canvas.
     */
    private void paste() {
        MolEditor med = getEditor();
        boolean adjustScale = false;
        if (med != null) {
            // adjustScale records whether the canvas was empty before the paste, so the size check
            // below only applies to a first structure.
            adjustScale = med.getMol() == null;
            if (!adjustScale) {
                adjustScale = med.getMol().isEmpty();
            }
        }
        clipboardOp(0);
        if (adjustScale) {
            // Bounds are taken at the default scale 26.4. Example: bounds 900x400 on a 600x500
            // canvas are too wide, so autoScale runs.
            Rectangle bounds = med.getPainter().getBoundsFor(med.getDocument(), 26.4);
            Dimension screen = sketchCanvas.getSize();
            if (bounds.width  > screen.width ||
                bounds.height > screen.height) {
                autoScale();
            }
        }
    }

    /**
     * Runs the superclass handler, then matches the command string against this panel's commands;
     * unmatched commands do nothing here.
     */
    public void actionPerformed(ActionEvent ev){
	Object t = ev.getSource();
	// Remembered for keyReleased, which skips a key that matches this menu item's mnemonic.
	if (t instanceof JMenuItem || t instanceof Action){
 	    lastAction = ev;
	}
	MAction mact = (t instanceof MAction)? (MAction)t : null;
	MolEditor medit = sketchCanvas.getEditor();
	int index = 0;
	Molecule mol = medit.getMol();
	// With a selection, mol becomes the selected part, which the pov image export below uses.
	if (medit.hasSelection()) {
	    mol = medit.getMolSelection();
	    index = 131073;
	}
	MolAtom atom = null;
	MolBond bond = null;
	Sgroup sgroup =null;
	// Object under a popup comes from the action's current target; for main menu commands the
	// editor's pointed object is used instead.
	PointedObject ppo = (mact!=null)? (PointedObject)mact.getCurrentTarget() : null;

	if (ppo == null){
	    ppo = medit.getObjectForMenu();
	}
	if (ppo != null){
	    if (ppo instanceof AtomPO){
		atom = ((AtomPO)ppo).getAtom();
		// An S-group atom stands for its S-group, so group commands work when clicking the
		// contracted group.
		if (atom instanceof SgroupAtom){
		    sgroup = ((SgroupAtom)atom).getSgroup();
		}
	    } else if (ppo instanceof BondPO){
		bond = ((BondPO)ppo).getBond();		
	    } else if (ppo instanceof SgroupPO){
		sgroup = ((SgroupPO)ppo).getSgroup();
	    }
	}
	// The busy cursor also covers the superclass handler; finally below ends it even when a branch
	// returns early.
	beginHourglass();
	super.actionPerformed(ev);
	try{
	    String cmd = ev.getActionCommand();
	    cmd = (cmd!=null)? cmd : "";
	    String loadSM = null;
	    if (cmd.equals("rlogic")){
		// The dialog module is loaded once and cached, then shown with the current molecule.
		CallbackIface f = rlogicDialog;
		if (rlogicDialog == null){
		    f = (CallbackIface)MarvinModule.load("sketch.swing.RlogicDialog",this);
		    f.callback("setSketchPanel",this);
		    rlogicDialog = f;
		}
		f.callback("show",medit.getMol());
	    } else if (cmd.equals("undo")) {
		synchronized(getMolPanelLock()){ 
		    sketchCanvas.undo();
		}
	    } else if (cmd.equals("redo")) {
		synchronized(getMolPanelLock()){
		    sketchCanvas.redo();
		}
	    } else if (cmd.equals("new")){
		// Editor commands 19 and 13 run before the document is cleaned up; the name is cleared and
		// multipage settings reset with their status bar.
		medit.edit(19);
		medit.edit(13,false);
		MDocument doc = medit.getDocument();
		if (null != doc ) {
		    PageSettings ps = doc.getPageSettings();
		    Molecule molecule = medit.getMol();
		    if (null!=molecule) {
			molecule.setName("");
		    }
		    if (ps.isMultiPageEnabled()) {
			ps.reset();
			updateStatusBarSettings(ps);
		    }
		}
		sketchCanvas.repaint();
		mbuttonfit();
		updateControls();
	    } else if (cmd.equals("close")){
		// The window is only closed when the save question does not cancel the exit.
		if (!isExitCanceled()){
		    setWinmode(false);
		}
	    } else if (cmd.equals("open")){
		openMolfile(null,null);
	    } else if (cmd.equals("save") || cmd.equals("saveAs")){
		saveMolfile(null,null,cmd, medit.getMol(),medit.getPainter(),false);
	    } else if (cmd.startsWith("saveimg") || cmd.startsWith("postimg")){
		// The text after the first seven characters names the image format. Example: "saveimgPNG"
		// gives format "png" and task "save"; "pov" goes through the image dialog with mol instead
		// of the canvas.
		String fmt = cmd.substring(7).toLowerCase();
		String task = cmd.startsWith("saveimg")? "save" : "post";
		if(fmt.equals("pov")) {
		    showSaveImageDialog(mol, null, "pov", task, null, 0.0, null, null);
		}else{
		    sketchCanvas.saveImage(fmt,task);
		}
	    } else if (cmd.equals("print")){
		try{
		    // printing runs on its own thread
		    Thread thread = new Thread() {
			    // printSetup reports and stops when printing is not permitted; printIt with 1
			    // prints the fitted document.
			    public void run() {
				if (!printSetup()) return;
				int sw = 1;
				printIt(sw,true, false);
			    }
			};
		    thread.start();
		} finally{
		    beginHourglass();
		}
	    } else if (cmd.equals("selectAll")) {
		synchronized(getMolPanelLock()){
		    // Select mode is pressed first so the selection that selectAll makes is kept in select
		    // mode.
		    pressButton(new SelectSM(getEditor()),false);
		    sketchCanvas.selectAll();
		}
		updateSketcherMenus();
	    } else if (cmd.equals("cut") || cmd.startsWith("copy")) {
		int clpop;
		// Clipboard codes used by clipboardOp: 3 cut, 4 OLE copy, 2 SMILES copy, and 1 for "copy"
		// and every other "copy..." command.
		if (cmd.equals("cut")){
		    clpop = 3;
		} else if (cmd.equals("copyOle")){
		    clpop = 4;
		} else if (cmd.equals("copySMILES")){
		    clpop = 2;
		} else{
		    clpop = 1;
		}
		clipboardOp(clpop);
	    } else if (cmd.equals("paste")) {
		paste();
	    } else if (cmd.equals("source")){
		editSource(medit.getDocument(),0,medit.getPainter());
	    } else if (cmd.equals("clean2d") || cmd.equals("clean3d")) {
		// Cleaning commands with a suffix after "clean2d-" or "clean3d-" run as plain clean2d or
		// clean3d.
		cleanActionPerformed(cmd,0);
	    } else if (cmd.startsWith("clean2d-")){
		cleanActionPerformed("clean2d",0);
	    } else if (cmd.startsWith("clean3d-")){
		cleanActionPerformed("clean3d",0);
	    } else if (cmd.equals("clean2dWedgeBonds")){
		clean2dWedgeBonds();
	    } else if (cmd.equals("clean3dSelConf")){
		clean3dSelConf();
	    } else if (cmd.equals("hflip")){
		// After a flip the canvas repaints and the preview button is refitted to the changed
		// structure.
		medit.edit(16);
		sketchCanvas.repaint();
		mbuttonfit();
	    } else if (cmd.equals("vflip")){
		medit.edit(17);
		sketchCanvas.repaint();
		mbuttonfit();
	    } else if (cmd.startsWith("aromatize")) {
		sketchCanvas.aromatize(getUserSettings().getAromatizeMethod());
	    } else if (cmd.equals("dearomatize")) {
		sketchCanvas.dearomatize();
	    } else if (cmd.equals("regenBonds")) {
		startTimer("regenBonds0");
	    } else if (cmd.equals("hydrogenize")) {
		sketchCanvas.hydrogenize(11, true);
	    } else if (cmd.equals("dehydrogenize")) {
		sketchCanvas.hydrogenize(11, false);
	    } else if (cmd.equals("mapAtoms")){
		sketchCanvas.mapAtoms();
	    } else if (cmd.equals("unmapAtoms")){
		sketchCanvas.unmapAtoms();
	    } else if (cmd.equals("reactionGroupFrags")) {
		// The reaction button's index, as set by changeReactionButton, tells the editor which
		// stage the grouped fragments join.
		medit.edit(15,reactionButton.getIndex());
	    } else if (cmd.equals("createGroup")){
		CallbackIface f = groupCreationDialogHandler;
		if (f==null){
		    f = (CallbackIface)MarvinModule.load("sketch.swing.GroupCreationDialog",this);
		    f.callback("setSketchPanel",this);
		    groupCreationDialogHandler = f;
		}
		f.callback("show",medit.getMol());
	    } else if (cmd.startsWith("abbrevgroup.")) {
		// Strips the 12-character "abbrevgroup." prefix that initAbbrevGroupsMenu gives its items.
		// Example: "abbrevgroup.Ph" selects "Ph".
		String s = cmd.substring(12);
		selectAbbrevGroup(s);
		medit.copyDefaultSetColor();
	    } else if (cmd.equals("expandSgroup") || cmd.equals("contractSgroup") || cmd.equals("ungroupSgroup") || cmd.equals("removeSgroup")){
		// A targeted S-group is edited by its index in the molecule; without a target the command
		// applies to the selection.
		if (sgroup != null) {
		    Molecule m = medit.getMol();
		    int i = m.indexOf(sgroup);
		    if (cmd.equals("contractSgroup")) {
			medit.edit(17,i);
		    } else if (cmd.equals("expandSgroup")) {
			medit.edit(18,i);
		    } else if (cmd.equals("ungroupSgroup")) {
			medit.edit(19,i);
		    } else if (cmd.equals("removeSgroup")) {
			medit.edit(20,i);
		    }
		} else {
		    if (cmd.equals("ungroupSgroup")){
			medit.edit(22);
			String inf = mol.getInputFormat();
			// After ungrouping, a molecule read as a peptide gets the "mrv" input format.
			if (inf.startsWith("peptide")){
			    mol.setInputFormat("mrv");
			}
		    } else {
			// Without a target, expand uses editor command 21 and contract and remove both use 20.
			medit.edit(cmd.equals("expandSgroup")? 
				   21 : 20);
		    }
		}
		updateSketcherMenus();
		sketchCanvas.repaint();
		setScrollbars();
		mbuttonfit();
	    } else if (cmd.equals("attachData")){
		CallbackIface f = attachDataDialogHandler;
		if (f==null){
		    f = (CallbackIface)MarvinModule.load("sketch.swing.AttachDataDialog",this);
		    f.callback("setSketchPanel",this);
		    attachDataDialogHandler = f;
		}
		// Attach and edit share one dialog: attach passes no data group and editor action 12, edit
		// passes the pointed data group and action 13.
		f.callback("setDataSgroup",null);
		f.callback("setEditorAction",new Integer(12));
		f.callback("show",medit.getMol());
	    } else if (cmd.equals("editData")){
		CallbackIface f = attachDataDialogHandler;
		if (f==null){
		    f = (CallbackIface)MarvinModule.load("sketch.swing.AttachDataDialog",this);
		    f.callback("setSketchPanel",this);
		    attachDataDialogHandler = f;
		}
		DataSgroup currentDataSgroup = medit.getDataSgroupObject();
		f.callback("setDataSgroup",currentDataSgroup);
		
		f.callback("setEditorAction",new Integer(13));
		f.callback("show",medit.getMol());
	    } else if (cmd.equals("deleteData")){
		DataSgroup dsg = medit.getDataSgroupObject();
		// Deleting only happens when the editor reports a data S-group; it is removed by its
		// index.
		if (dsg != null) {
		    Molecule m = medit.getMol();
		    int i = m.indexOf(dsg);
		    medit.edit(19,i);
		    updateSketcherMenus();
		    sketchCanvas.repaint();
		}
	    } else if (cmd.equals("formatMolecule")){
		Object molForFormat = null;
		SelectionMolecule selmol = medit.getSelectionMolecule();
		// The dialog formats the selection when there is one, otherwise the atom or bond under the
		// popup, otherwise nothing.
		if (selmol.isEmpty()){
		    PointedObject po = getCanvas().getObjectForPopup();
		    if (po != null && po instanceof AtomPO) {
			MolAtom a = ((AtomPO)po).getAtom();
			molForFormat = a;
		    }else if (po instanceof BondPO){
			MolBond b = ((BondPO)po).getBond();
			molForFormat = b;
		    }
		} else{
		    molForFormat = selmol;
		}
		CallbackIface mm = (CallbackIface)MarvinModule.load("sketch.swing.FormatMoleculeDialog", this);
		mm.callback("setSketchPanel", this);
		mm.callback("setMolecule", molForFormat);
		mm.callback("show", null);

		repaint();
	    } else if (cmd.equals("format")){
		Object molForFormat = null;
		SelectionMolecule selmol = medit.getSelectionMolecule();
		if (selmol.isEmpty()){
		    PointedObject po = getCanvas().getObjectForPopup();
		    if (po != null && po instanceof AtomPO) {
			MolAtom a = ((AtomPO)po).getAtom();
			molForFormat = a;
		    }else if (po instanceof BondPO){
			MolBond b = ((BondPO)po).getBond();
			molForFormat = b;
		    }
		} else{
		    molForFormat = selmol;
		}

		// Unlike formatMolecule, this dialog only opens when graphical objects are selected.
		MObject[] objs = medit.getSelectedMObjects();
		if (objs.length != 0) {
		    CallbackIface mm = (CallbackIface)MarvinModule.load("sketch.swing.FormatDialog",this);
		    if (mm != null) {
			mm.callback("setSketchPanel",this);
			mm.callback("setMObjects",objs);
			mm.callback("setMolecule", molForFormat);
			mm.callback("show",null);
		    }
		}
		repaint();
	    } else if (cmd.equals("absc")){
		medit.edit(13,true);
		updateControls();
	    } else if (cmd.equals("delabsc")){
		medit.edit(13,false);
		updateControls();
	    } else if (cmd.startsWith("openMView")){
		// Commands ending in "3D" open the 3D viewer, the others the 2D viewer.
		setMarvinViewVisible(cmd.endsWith("3D"));
	    } else if (cmd.equals("openMSpace")){
                try {
                    openMSpace();
                }
                catch (Throwable th) {
                    error("Error opening MarvinSpace", th);
                }
            } else if (cmd.startsWith("plugin_")){
		pluginActionPerformed(cmd,0);
	    } else if ((loadSM = getMObjectPlugger().getModuleName(cmd)) != null){
		SketchMode so = medit.loadSM(loadSM, this);
		setSketchMode(so,false,false,false,true);
	    } else if (cmd.endsWith("LookAndFeel")){

	    } else if (t instanceof ToggleButtonAction){
		// For toggle actions the selected state after the click is the new value.
		boolean s= ((ToggleButtonAction)t).isSelected();
		if (cmd.equals("moreVisible")){
		    synchronized(getMolPanelLock()) {
			// Returns at once, skipping the selection move check and template menu check below;
			// the finally still ends the busy cursor.
			setMoreVisible0(s);
			return;
		    }
		} else if (cmd.equals("toolbarVisible")){
		    setToolbarVisible0(s);
		} else if (cmd.equals("detachMode")){
		    synchronized(getMolPanelLock()){
			// Detaching switches window mode and button mode together, revalidates the parent,
			// repaints the applet menu bar and announces "detachMode".
			setWinmode(s);
			setButtonmode(s);
			Container p = this.getParent();
			if (p != null) {
			    p.validate();
			}
			if (applet != null) {
			    JMenuBar menuBar = applet.getJMenuBar();
			    if (menuBar != null){
				menuBar.repaint();
			    }
			}
			setDetached0(s);
			sketchCanvas.updateEditMenu();
		    }
		}
	    } else if (t instanceof JRadioButtonMenuItem){
		try{
		    // Radio menu items are handed to the canvas; a ClassCastException from it is ignored.
		    sketchCanvas.actionPerformed(ev);
		} catch (ClassCastException cce){
		}
	    } else if (cmd.equals("documentSettings")){	    
		// The document settings module gets the document, this panel and the canvas before it is
		// shown.
		CallbackIface mm = (CallbackIface)MarvinModule.load("common.swing.DocumentSettings", this);
		if (null != mm) {
		    mm.callback("setDocument", medit.getDocument());
		    mm.callback("setSketchPanel", this);
		    mm.callback("setSketchCanvas", sketchCanvas);
		    mm.callback("show",null);
		}
	    } else if (cmd.equals("fitPageWidth")) {
		fitPageWidth(medit.getDocument().getPageSettings());
	    } else if (cmd.equals("fitPageHeight")) {
		fitPageHeight(medit.getDocument().getPageSettings());
	    } else if (cmd.equals("fitPage")) {
		fitPage(medit.getDocument().getPageSettings());
	    } else if (cmd.equals("previousPage")) {
		previousPage(medit.getDocument().getPageSettings());
	    } else if (cmd.equals("nextPage")) {
		nextPage(medit.getDocument().getPageSettings());
	    } else if (cmd.equals("firstPage")) {
		firstPage(medit.getDocument().getPageSettings());
	    } else if (cmd.equals("lastPage")) {
		lastPage(medit.getDocument().getPageSettings());
	    } else if (cmd.equals("goToPage")) {
		goToPage(medit.getDocument().getPageSettings());
	    } else if (cmd.equals("goToPageFromMenu")) {
		// The page dialog is the integer input module, wired the same way as the document
		// settings.
		CallbackIface mm = (CallbackIface)MarvinModule.load("common.swing.IntegerDialog", this);
		if (null != mm) {
		    mm.callback("setDocument", medit.getDocument());
		    mm.callback("setSketchPanel", this);
		    mm.callback("setSketchCanvas", sketchCanvas);
		    mm.callback("show",null);
		}
	    } else if (cmd.equals("resetView")){
		resetView();
	    } else if (cmd.equals("fit")){
		CallbackIface mm = (CallbackIface)MarvinModule.load("common.swing.Fit", this);
		if (null != mm) {
		    mm.callback("setSketchPanel", this);
		    mm.callback("show",null);
		}
	    } 
	    // Runs after the command chain, so every selectionMove command applies the chosen move
	    // mode.
	    if (cmd.startsWith("selectionMove")){
		setSelectionMoveMode();
	    }
	    
	    // Runs for every event, checking whether it came from one of the template set checkboxes.
	    this.templateMenuAction(t);
	    
	} catch(SecurityException sex){
	    // Security errors from any command are reported through firewallError.
	    firewallError(sex,null);
	} finally {
	    endHourglass();
	}
    }

    private void resetView(){
	MolEditor med = this.sketchCanvas.getEditor();
	MDocument document = med.getDocument();
	int selectedPage = 0;
	// The selected page is remembered because resetting painter and canvas changes it.
	if (med.isMultipageEnabled()) {
	    selectedPage = document.getPageSettings().getSelectedPage();
	}
	MolPainter painter = med.getPainter();
	// Painter, canvas state, keyboard buffer and display options are reset before new bounds are
	// computed.
	painter.resetMolPainter();

	sketchCanvas.reset();
	keyboardInput.clear();
	backToSketching(true);
	painter.setBoundsFor(document);
	// autoScale recomputes bounds and scrollbars, then setScale puts the default 26.4 back, so the
	// reset always ends at the default scale.
	this.autoScale();
	setScale(26.4);
	scrlpos = false;
	setScrollbars();
	// In multipage mode fitPage runs once before and once after the remembered page is selected
	// again.
	if (med.isMultipageEnabled()) {
	    fitPage(document.getPageSettings());
	    document.getPageSettings().setSelectedPage(selectedPage);
	    fitPage(document.getPageSettings());
	}
    }

    
    /**
     * Loads the space viewer, shows its dialog, and adds a copy of the canvas molecule, so the
     * viewer never works on the molecule the canvas edits.
     */
    private void openMSpace() throws Exception {
        CallbackIface msw = loadMSpaceViewer();
        JDialog mspaceDialog = getMSpaceDialog(msw);
        msw.callback("setSketchPanel", this);
        mspaceDialog.setVisible(true);

        Molecule mol = sketchCanvas.getMol().cloneMolecule();
        Object o1 = msw.callback("addMoleculeToEmptyCell", mol);

        // The viewer reports failure by returning an Exception, which is rethrown to
        // actionPerformed and reported there.
        if (o1 != null && o1 instanceof Exception)
            throw (Exception)o1;
    }

    
    /**
     * Maps group position 0, 1, 2 to editor move mode 1, 2, 3; with nothing selected (-1) it
     * leaves the current mode alone.
     */
    private void setSelectionMoveMode(){
	MolEditor med = getEditor();
	int moveMode = 0;
	int i = selectionMoveActions.getSelectedIndex();
	if (i == 0){
	    moveMode = 1;
	} else if (i == 1){
	    moveMode = 2;
	} else if (i == 2){
	    moveMode = 3;	    
	}
	// Display options are reset before the editor enters the move mode, then the canvas repaints.
	if (moveMode != 0){
	    backToSketching(false);
	    med.setMoveMode(moveMode,true);
	    sketchCanvas.repaint();
	}
    }

    private void templateMenuAction(Object t){
	synchronized (getMolPanelLock()) {
	    int n = largeTmplHandler.getSetCount();
	    // Looks for the checkbox that fired; when there are no large sets the loop never runs, so
	    // the null checkbox array is not read.
	    for(int i=0;i<n;i++){
		JCheckBoxMenuItem cbmi = tmplCheckBoxMenuItems[i];
		if (t == cbmi){
		    TemplateSet tmpls = largeTmplHandler.getSet(i);
		    JCheckBoxMenuItem b = (JCheckBoxMenuItem)t;
		    if (b.getState()) {							   
			// An empty card means the set was never loaded: it is loaded with id 65792 + i
			// (0x10100 + i), which callback passes to the large template handler; a loaded set
			// opens its frame directly.
			if (largeTmplHandler.tmplcards[i].getComponentCount() == 0) {
			    startLoader(tmpls.getPath(), null, 65792 + i, false);
			} else {
			    this.changeTmplPanel(i, false);
			}
		    } else {
			// Unchecking hides the set's frame.
			tmpls.getFrameCBI().callback("hide",null);
		    }
		    break;
		}
	    }
	}
    }

    
    public Molecule[] getTemplateMolecules(JPanel card){
	int n=0;
	// Two passes: the first counts template buttons to size the array, the second fills it in
	// component order, skipping other components.
	for(int j=0;j<card.getComponentCount();j++){
	    if (card.getComponent(j) instanceof TemplateButton){
		n++;
	    }
	}
	Molecule[] mols = new Molecule[n];
	int k =0;
	for(int j=0;j<card.getComponentCount();j++){
	    Component c = card.getComponent(j);
	    if (c instanceof TemplateButton){
		mols[k++] = ((TemplateButton)c).getMol();
	    }
	}
	return mols;
    }

    

    //--------------------------------------------------------------------------
    public void keyPressed(KeyEvent ev) {
        // Only the key code of this press is recorded; modifier state is passed to the editor and
        // key-press tracking begins.
        final int key = ev.getKeyCode();
        shiftKeyPress = (key == 16);
        ctrlKeyPress = (key == 17);
        modkeyChange(ev.getModifiers());
        beginKeyPress();
    }

    
    public void keyTyped(KeyEvent ev) {}

    //--------------------------------------------------------------------------

    void clearKeyin() {
        keyboardInput.clear();
    }

    /**
     * The editor is told about a modifier change only when Shift, Ctrl or Alt differ from its
     * current state. Example: old Shift, new Shift+Ctrl differ, so command 8 runs and the panel
     * repaints if it returns nonzero.
     */
    private void modkeyChange(final int mod) {
        final MolEditor med = getEditor();
        final int oldmod = med.getModifiers();
        final int mask = InputEvent.SHIFT_MASK | InputEvent.CTRL_MASK | InputEvent.ALT_MASK;
        // 8: editor command that updates the modifier keys
        if (((oldmod & mask) != (mod & mask)) && med.command(8, mod & mask) != 0) {
            repaint();
        }
    }

    //--------------------------------------------------------------------------

    /** Should be called after creating the original abbreviated groups
     * and editing the user groups and if the abbrevGroups list is
     * changed then it should also be called again */
    private void initAbbrevGroups() {
        // Rebuilds the merged collection from user slots 127 down to 0, then the built-in groups,
        // and passes it to the Insert menu and keyboard input.
        synchronized (abbrevGroupLock) {
            final AbbrevGroupCollection vall = new AbbrevGroupCollection();
            for (int i = usrAbbrevGroups.length - 1; i >= 0; i--) {
                final AbbrevGroupCollection c = usrAbbrevGroups[i];
                if (c != null) {
                    vall.add(c);
                }
            }
            // Built-in groups are added after every user collection.
            if (abbrevGroups != null) {
                vall.add(abbrevGroups);
            }
            this.allAbbrevGroups = vall;
            final JMenu gmenu = groupsMenu;
            if (gmenu != null) {
                initAbbrevGroupsMenu(gmenu);
            }
            // After deserialization the transient keyboard input may be missing and is recreated
            // here.
            if (keyboardInput == null) {
                this.keyboardInput = new KeyboardInput(getEditor());
            }
            keyboardInput.setAbbrevGroups(allAbbrevGroups);
        }
    }

    /** Adds a menu item for each abbreviated group to the given menu. */
    private void initAbbrevGroupsMenu(JMenu menu) {
        // Menu items take the group names in collection order, with the "abbrevgroup." prefix that
        // actionPerformed strips again.
        synchronized (abbrevGroupLock) {
            final AbbrevGroupCollection groups = allAbbrevGroups;
            if (groups != null) {
                final String [] names = new String [groups.getSize()];
                for (int i = 0; i < names.length; i++) {
                    names[i] = groups.getAbbrevName(i);
                }
                StringTreeMenuCreator.addMenuItems(menu, names, 16, "abbrevgroup.", this);
            }
        }
    }

    //--------------------------------------------------------------------------

    /** Should be called after editing the user templates. */
    private void initUsrTemplates() {
        // Flattens user template slots 127 down to 0 into one array, skipping empty slots and
        // keeping duplicates, and gives it to keyboard input.
        synchronized (abbrevGroupLock) {
            final Vector vmols = new Vector();
            for (int i = usrTemplates.length - 1; i >= 0; i--) {
                final Molecule [] m = usrTemplates[i];
                if (m != null) {
                    for (int j = 0; j < m.length; j++) {
                        vmols.addElement(m[j]);
                    }
                }
            }

            allUsrTemplates = new Molecule [vmols.size()];
            vmols.copyInto(allUsrTemplates);

            if (keyboardInput == null) {
                // not yet setup abbrevGroups, but setting templates
                this.keyboardInput = new KeyboardInput(getEditor());
            }
            keyboardInput.setMyTemplates(allUsrTemplates);
        }
    }

    /**
     * Adds m unless it has no abbreviation or name, or another entry already has the same
     * abbreviation ignoring case. Example: "PH" is not added after "Ph".
     */
    private static void addUsrTemplate(Vector v, Molecule m) {
        String s = getMolAbbrev(m);
        if (s.length() == 0) {
            return;
        }
        s = s.toLowerCase();
        for (int i = 0; i < v.size(); i++) {
            Molecule mm = (Molecule)v.elementAt(i);
            String ss = getMolAbbrev(mm);
            ss = ss.toLowerCase();
            if (ss.equals(s)) {
                return;
            }
        }
        v.addElement(m);
    }

    /**
     * Uses the "abbreviation" property, then the molecule name, and returns "" when both are
     * missing, never null.
     */
    private static String getMolAbbrev(Molecule m) {
        String s = m.getProperty("abbreviation");
        if (s == null || s.length() == 0) {
            s = m.getName();
        }
        return (s != null) ? s : "";
    }

    //--------------------------------------------------------------------------

    public void selectAbbrevGroup(String s) {
        // Uses the first group whose name matches exactly, case included; no match does nothing.
        for (int i = 0; i < allAbbrevGroups.getSize(); i++) {
            if (allAbbrevGroups.getAbbrevName(i).equals(s)) {
                Molecule m;
                try {
                    // An unreadable group is reported and nothing is placed.
                    m = allAbbrevGroups.getMolecule(i);
                } catch (IOException ex) {
                    error("Abbreviated group cannot be imported: " + allAbbrevGroups.getString(i), ex);
                    return;
                }
                MolEditor medit = sketchCanvas.getEditor();
                // The group is prepared, moved to the pointer, wrapped in a sketch mode and
                // pressed, and the periodic table window is closed.
                keyboardInput.prepareAbbrevGroup(m);
                m.moveTo(medit.getPointerPos());
                final SketchMode so = medit.createSM(m, false, this);
                pressButton(so, false);
                setMoreVisible(false);
                return;
            }
        }
    }

    String getKeyinString() {
        return keyboardInput.getString();
    }

    
    String [] getKeyinPossibleCompletions() {
        return keyboardInput.getPossibleCompletions();
    }

    //###########################################################


    public void keyReleased(KeyEvent ev) {
        // Most key handling runs on release: it edits the key-in buffer or text box, then presses
        // any button the buffer now names.
        synchronized (getMolPanelLock()) {
            modkeyChange(ev.getModifiers());

            final int key = ev.getKeyCode();

            // A key that matches the mnemonic of the last menu action was already handled by that
            // menu, so it is consumed once here.
            if (lastAction != null && (lastAction.getSource() instanceof JMenuItem || lastAction.getSource() instanceof Action)) {
                // Don't catch JMenuItem shortcut keys twice
                final Object o = lastAction.getSource();
                int mnemo = 0;
                if (o instanceof MAction) {
                    mnemo = ((MAction)o).getMnemonic();
                } else if (o instanceof JMenuItem) {
                    final char c = (char)((JMenuItem)o).getMnemonic();
                    // Menu mnemonics from 1 to 255 are upper-cased to compare with key codes.
                    // Example: 'c' (99) becomes 'C' (67), which is VK_C.
                    mnemo = (c > '\0' && c <= '\u00ff') ? Character.toUpperCase(c) : c;
                } else {
                    // An Action that is not an MAction throws here, since only MAction exposes a
                    // mnemonic in this code.
                    throw new RuntimeException("action source class not handled " + o);
                }
                if (mnemo == key) {
                    lastAction = null;
                    lastActionTime = 0;
                    return;
                }
            }

            // The pointer position is read first, because a sketch mode picked below is placed
            // there.
            final DPoint3 ptrPos = sketchCanvas.getPointerPos();
            char keychar = ev.getKeyChar();
            final boolean shift = (ev.getModifiers() & InputEvent.SHIFT_MASK) != 0;
            final MolEditor med = getEditor();

            // Ctrl combinations never add text: copy and cut act inside a focused text box,
            // Ctrl+Insert outside one is ignored, and other combinations clear the key-in buffer.
            if (ev.isControlDown()) {
                switch (key) {
                    case KeyEvent.VK_C:
                    case KeyEvent.VK_INSERT:
                        // insertChar(true) reports whether a text box selection was copied; only
                        // then is the text put on the clipboard.
                        if (keyboardInput.insertChar(true)) {
                            copyInTextBox();
                            return;
                        }
                        if (key == KeyEvent.VK_INSERT) {
                            return;
                        }
                        break;
                    case KeyEvent.VK_X:
                        // Outside a text box, Ctrl+X adds a DEL character (127) to the buffer just
                        // before the buffer is cleared.
                        if (keyboardInput.deleteChar(true)) { // delete inside the text box
                            copyInTextBox(); // put the remaining text in the clipboard
                            return;
                        }
                        keyboardInput.add((char)127, this);
                        break;
                    default:
                        break;
                }
                keyboardInput.clear();
                return;
            }
            // Meta+Backspace undoes; any Meta combination clears the key-in buffer.
            if (ev.isMetaDown()) {
                if (key == KeyEvent.VK_BACK_SPACE) { // undo
                    sketchCanvas.undo();
                }
                keyboardInput.clear();
                return;
            }

            switch (key) {
                case KeyEvent.VK_SHIFT:
                    // Shift cycles the selection transform mode only when it was the last key
                    // pressed and endKeyPress confirms a completed press.
                    if (shiftKeyPress && endKeyPress()) {
                        nextSelectionTransformMode();
                    }
                    return;
                case KeyEvent.VK_END:
                    // When the cursor is already at the end, End and Tab complete the typed
                    // abbreviation instead.
                    if (!keyboardInput.cursorEnd(shift)) {
                        keyboardInput.complete();
                    }
                    updateTextBoxEditor();
                    break;
                case KeyEvent.VK_HOME:
                    keyboardInput.cursorHome(shift);
                    updateTextBoxEditor();
                    break;
                case KeyEvent.VK_INSERT:
                    // Shift+Insert is left to other handlers; plain Insert toggles insert mode in
                    // the buffer.
                    if (shift) {
                        return;
                    }
                    if (keyboardInput.insertChar(false)) {
                        sketchCanvas.repaint();
                    }
                    break;
                case KeyEvent.VK_DELETE:
                    // Shift+Delete cuts inside a text box; plain Delete deletes there; outside
                    // text boxes a DEL character goes into the buffer.
                    if (shift) {
                        // Shift + Delete
                        if (keyboardInput.deleteChar(true)) {
                            updateTextBoxEditor();
                            copyInTextBox();
                            sketchCanvas.repaint();
                            return;
                        }
                    } else {
                        // A simple delete
                        if (keyboardInput.deleteChar(false)) {
                            updateTextBoxEditor();
                            sketchCanvas.repaint();
                            return;
                        }
                    }

                    keyboardInput.add((char)127, this);
                    updateTextBoxEditor();
                    break;
                case KeyEvent.VK_UP:
                    keyboardInput.cursorUp(shift);
                    updateTextBoxEditor();
                    break;
                case KeyEvent.VK_RIGHT:
                    keyboardInput.cursorRight(shift);
                    updateTextBoxEditor();
                    break;
                case KeyEvent.VK_DOWN:
                    keyboardInput.cursorDown(shift);
                    updateTextBoxEditor();
                    break;
                case KeyEvent.VK_LEFT:
                    keyboardInput.cursorLeft(shift);
                    updateTextBoxEditor();
                    break;
                case KeyEvent.VK_PAGE_UP:
                    pageUp();
                    break;
                case KeyEvent.VK_PAGE_DOWN:
                    pageDown();
                    break;
                // Escape cancels everything typed or in progress and returns to select mode.
                case KeyEvent.VK_ESCAPE:
                    sketchCanvas.reset();
                    keyboardInput.clear();
                    pressButton(new SelectSM(med), false);
                    return;
                case KeyEvent.VK_ENTER:
                    // When Enter is not accepted, an unfinished abbreviation is completed if
                    // possible, otherwise the buffer is cleared.
                    if (!keyboardInput.enter()) {
                        if (keyboardInput.isUnfinishedButCompletionPossible()) {
                            keyboardInput.complete();
                        } else {
                            keyboardInput.clear();
                            sketchCanvas.repaintKeyinString();
                            return;
                        }
                    }
                    break;
                case KeyEvent.VK_TAB:
                    if (!keyboardInput.cursorEnd(shift)) {
                        keyboardInput.complete();
                    }
                    updateTextBoxEditor();
                    break;
                default:
                    // Delete keys that reach the default branch are sent as character 127.
                    if (key == KeyEvent.VK_DELETE) {
                        keychar = (char)127;
                        if (keyboardInput.deleteChar(shift)) {
                            sketchCanvas.repaint();
                            return;
                        }
                    }
                    keyboardInput.add(keychar, this);
                    if (key == KeyEvent.VK_BACK_SPACE) {
                        updateTextBoxEditor();
                    }
                    break;
            }

            // here: press the corresponding button if any
            final SketchMode so = keyboardInput.getSketchMode();
            // The buffer may now name a sketch mode, placed at the pointer if the editor allows
            // its molecule, or a 1-based template number that becomes the 0-based button index.
            final int tmpl = keyboardInput.getTemplateNumber();
            if (so != null) {
                final Molecule m = so.getMol();
                if (m == null || med.isAllowed(m)) {
                    so.moveTo(ptrPos);
                    pressButton(so, false);
                    return;
                }
            } else if (tmpl > 0) {
                // Example: typing a template number 3 presses the third button of the current
                // toolbar template card.
                pressTmplButton(tmpl - 1, ptrPos.x, ptrPos.y);
                return;
            } else {
                // repaint the keyin-string
                // last key was handled by the keyboardInput
                sketchCanvas.repaint();
            }
        }
    }

    //###########################################################

    private void pageDown() {
        // Scrolls down half a canvas height, but no further than half a canvas below the content.
        final Point p = sketchCanvas.getCorner();
        final Dimension d = sketchCanvas.getSize();
        // p.y is advanced by a full height before the check. Example: height 400, corner 100,
        // content y 0 height 600 gives ymax 800; 700 is below 800, so the view scrolls 200.
        p.y += d.getHeight();

        final MolEditor med = getEditor();
        final Rectangle t;
        if (med.isMultipageEnabled()) {
            t = med.calcMultipageBoundingRectangle();
        } else {
            t = med.calcMolBoundingRectangle();
        }
        final int ymax = t.y + d.height/2 + t.height;
        // With corner 300, p.y becomes 700 and 900 passes ymax, so the scroll is 800 - 700 = 100.
        if (p.y + d.getHeight()/2.0 < ymax) {
            scroll(0, (int)(d.getHeight()/2.0));
        } else {
            scroll(0, ymax-p.y);
        }
        sketchCanvas.repaint();
    }

    //###########################################################

    private void pageUp() {
        // Scrolls up half a canvas height, stopping half a canvas above the content.
        final Point p = sketchCanvas.getCorner();
        final Dimension d = sketchCanvas.getSize();

        final MolEditor med = getEditor();
        final Rectangle t;
        if (med.isMultipageEnabled()) {
            t = med.calcMultipageBoundingRectangle();
        } else {
            t = med.calcMolBoundingRectangle();
        }

        // Example: height 400 and content top 0 give ymin -200; from corner 100 it scrolls -200,
        // from corner -50 it scrolls -150.
        final int ymin = t.y - d.height/2;
        if (p.y - d.getHeight()/2.0 > ymin) {
            scroll(0, (int)(-d.getHeight()/2.0));
        } else {
            scroll(0, ymin-p.y);
        }
        sketchCanvas.repaint();
    }

    //###########################################################

    void changeReactionButton() {
        // Enables fragment grouping only when every selected atom belongs to the reaction and
        // every bond of those atoms is selected, so only whole fragments are grouped.
        final MolEditor med = sketchCanvas.getEditor();
        Molecule mol = med.getMol();
        RxnMolecule rxmol = null;
        // A reaction can be the molecule itself or the root of an R-group molecule.
        if (mol instanceof RgMolecule) {
            RgMolecule rgmol = (RgMolecule)mol;
            CGraph m = rgmol.getRoot();
            if (m instanceof RxnMolecule) {
                rxmol = (RxnMolecule)m;
            }
        } else if (mol instanceof RxnMolecule) {
            rxmol = (RxnMolecule)mol;
        }
        final SelectionMolecule sel = med.getSelectionMolecule();
        if (rxmol != null && !sel.isEmpty()) {
            int r = 0;
            int p = 0;
            int a = 0;
            for (int i = sel.getAtomCount() - 1; i >= 0; i--) {
                final MolAtom atom = sel.getAtom(i);
                // One atom outside the reaction, or one unselected bond of a selected atom,
                // disables grouping.
                if (!rxmol.contains(atom)) {
                    disableReactionComponentGrouping();
                    return;
                }
                for (int j = atom.getEdgeCount()-1; j>=0; j--) {
                    final CEdge edge = atom.getEdge(j);
                    if (!sel.contains(edge)) {
                        disableReactionComponentGrouping();
                        return;
                    }
                }
                // Each atom's stage is found from its position: 0 reactant, 1 product, 2 agent.
                final int t = rxmol.determineType(atom.getX(), atom.getY(), atom.getZ());
                switch (t) {
                    case 0: // reactant
                        r++;
                        break;
                    case 1: // product
                        p++;
                        break;
                    case 2: // agent
                        a++;
                        break;
                    default:
                        break;
                }
            }
            // The most common stage wins, ties preferring reactant then product. Example: r=2,
            // p=2, a=1 gives stage 0.
            int m = Math.max(r, p);
            m = Math.max(a, m);
            final int t = ((m == r) ? 0 : ((m == p) ? 1 : 2));
            reactionButton.setComponentStage(t);
            reactionGroupFragsAction.setEnabled(true);
            setReactionGroupFragsMenuItem(reactionGroupFragsMenuItem, true);
            return;
        } else {
            disableReactionComponentGrouping();
        }
    }

    //###########################################################

    private void setReactionGroupFragsMenuItem(JMenuItem mi, boolean mnemo) {
        // Labels the menu item for the reaction button's stage; 0 and 1 have their own labels, any
        // other index uses the agent label.
        final int t = reactionButton.getIndex();
        if (mi != null) {
            String key;
            switch (t) {
                case 0:
                    key = "reactionGroupFragsReactantLabel";
                    break;
                case 1:
                    key = "reactionGroupFragsProductLabel";
                    break;
                default:
                    key = "reactionGroupFragsAgentLabel";
                    break;
            }
            SwingUtil.initButton(mi, RESOURCES, key, mnemo);
        }
    }

    //###########################################################

    private void disableReactionComponentGrouping() {
        // Puts the reaction button back to arrow mode, restores the generic menu label and
        // disables the action.
        reactionButton.setArrowStage();
        final JMenuItem mi = reactionGroupFragsMenuItem;
        if (mi != null) {
            SwingUtil.initButton(mi, RESOURCES, "reactionGroupFragsLabel", true);
        }
        reactionGroupFragsAction.setEnabled(false);
    }

    //###########################################################

    /** Set the enabled status of the copy and cut actions and change
     * the erase and copy/paste buttons accordingly.
     */
    void enableCopy(boolean v) {
        // v is true when a selection exists: copy actions enable, the erase button becomes Cut
        // with behaviour 0, and the copy/paste button shows Copy and the copy icons; without a
        // selection they show Erase and Paste.
        getCopyAction().setEnabled(v);
        getCopySMILESAction().setEnabled(v);

        cutAction.setEnabled(v);

        if (eraseButton != null) {
            final String s = v ? "  Cut  " : " Erase ";
            eraseButton.setBehavior(v ? 0 : 2);
            eraseButton.setText(0, s);
            eraseButton.setText(1, s);
        }

        if (copyPasteButton != null) {
            final String s = v ? " Copy  " : " Paste ";
            copyPasteButton.setText(0, s);
            copyPasteButton.setText(1, s);
            copyPasteButton.setIcons(v ? copyIcons : pasteIcons);
        }

        // The reaction button depends on the same selection, so it is re-evaluated here.
        if (reactionButton != null) {
            changeReactionButton();
        }
        
        // Button texts change width, so the layout is revalidated when either button exists.
        if (copyPasteButton != null || eraseButton != null) {
            validate();
        }
    }

    /**
     * The horizontal bar's height stands for the scrollbar thickness on both axes; autoScale
     * subtracts it from width and height alike.
     */
    public int getScrollbarExt() {
        if (hscrollbar != null) {
            return hscrollbar.getHeight();
        }
        if (vscrollbar != null) {
            return vscrollbar.getWidth();
        }
        return 0;
    }

    //###########################################################

    public void setScrollbars() {
        setScrollbars(false);
    }

    //###########################################################

    public void setScrollbars(boolean magnifying) {
        // Recomputes ranges keeping the current scrollbar values as the requested position.
        synchronized (getMolPanelLock()) {
            if (hscrollbar == null || vscrollbar == null) {
                return;
            }
            setScrollbars(hscrollbar.getValue(), vscrollbar.getValue(), magnifying);
        }
    }

    //###########################################################

    void setScrollbars(int x, int y, boolean magnifying) {
        // Sets both scrollbar ranges from the content rectangle and moves the canvas corner to the
        // resulting position; all scroll changes pass through here.
        synchronized (getMolPanelLock()) {
            final Dimension d = sketchCanvas.getSize();
            // Before the canvas is laid out there is nothing to fit, so nothing changes.
            if (d.width <= 0 || d.height <= 0) {
                return;
            }
            double cx = 1.0;
            double cy = 1.0;
            // When magnifying, the position is first stored as a fraction of the old range.
            // Example: minimum 0, old usable maximum 1000, x 250 gives cx 0.25.
            if (magnifying) {
                final int xmin0 = hscrollbar.getMinimum();
                final int ymin0 = vscrollbar.getMinimum();
                final int xmax0 = hscrollbar.getMaximum() - d.width;
                final int ymax0 = vscrollbar.getMaximum() - d.height;
                final int xdiff = xmax0 - xmin0;
                final int ydiff = ymax0 - ymin0;
                // With an empty old range the raw offset is kept instead of a fraction.
                if (xdiff == 0 || ydiff == 0) {
                    cx = (x - xmin0);
                    cy = (y - ymin0);
                } else {
                    cx = (double)(x - xmin0) / xdiff;
                    cy = (double)(y - ymin0) / ydiff;
                }
            }

            final MolEditor med = getEditor();
            final Rectangle t;
            if (med.isMultipageEnabled()) {
                t = med.calcMultipageBoundingRectangle();
            } else {
                t = med.calcMolBoundingRectangle();
            }
            // The range starts half a canvas before the content, so its edge can be scrolled to
            // the middle. Example: content x 0 width 600 on a 400-wide canvas gives xmin -200 and
            // xmax 400.
            int xmin = t.x - d.width/2;
            int ymin = t.y - d.height/2;
            int xmax = xmin + t.width;
            int ymax = ymin + t.height;
            // Continuing the example, a new range of -100 to 1900 gives x = 0.25 * 2000 - 100 =
            // 400, so zooming keeps the same relative view.
            if (scrlpos) {
                if (magnifying) {
                    x = (int)(cx * (xmax - xmin) + xmin + 0.5);
                    y = (int)(cy * (ymax - ymin) + ymin + 0.5);
                }
                // A kept position outside the content range widens the range instead of being
                // clamped.
                if (x < xmin) {
                    xmin = x;
                } else if (x >= xmax) {
                    xmax = x+1;
                }
                if (y < ymin) {
                    ymin = y;
                } else if (y >= ymax) {
                    ymax = y+1;
                }
            } else {
                // Without a kept position the view centres on the content, and later calls keep
                // that position.
                x = (xmax + xmin) / 2;
                y = (ymax + ymin) / 2;
                scrlpos = true;
            }

            // Listeners are detached around setValues so these programmatic changes do not come
            // back through adjustmentValueChanged.
            hscrollbar.removeAdjustmentListener(this);
            vscrollbar.removeAdjustmentListener(this);
            hscrollbar.setValues(x, d.width, xmin, xmax + d.width);
            vscrollbar.setValues(y, d.height, ymin, ymax + d.height);
            hscrollbar.addAdjustmentListener(this);
            vscrollbar.addAdjustmentListener(this);

            // The canvas corner follows the scrollbar values, then the multipage layout and status
            // bar are updated for the new view.
            sketchCanvas.setCorner(x, y);
            med.updateMultipage(sketchCanvas.getSize());
            if (med.isMultipageEnabled()) {
                updateStatusBarSettings(med.getDocument().getPageSettings());
            }
        }
    }

    //###########################################################

    void scroll(int dx, int dy) {
        // Scrolls relative to the current values; scrlpos is set so the target is kept rather than
        // recentred.
        final int x = hscrollbar.getValue();
        final int y = vscrollbar.getValue();
        scrlpos = true;
        setScrollbars(x + dx, y + dy, false);
    }

    //###########################################################

    public void adjustmentValueChanged(AdjustmentEvent ev) {
        // User scrolling moves only the corner on the scrolled axis; the ranges are not recomputed
        // here.
        synchronized (getMolPanelLock()) {
            Point p = sketchCanvas.getCorner();
            final Object w = ev.getSource();

            switch (ev.getAdjustmentType()) {
                case AdjustmentEvent.BLOCK_DECREMENT:
                case AdjustmentEvent.BLOCK_INCREMENT:
                case AdjustmentEvent.TRACK:
                case AdjustmentEvent.UNIT_DECREMENT:
                case AdjustmentEvent.UNIT_INCREMENT:
                    if (w == hscrollbar) {
                        sketchCanvas.setCorner(ev.getValue(), p.y);
                    } else if (w == vscrollbar) {
                        sketchCanvas.setCorner(p.x, ev.getValue());
                    }
                    final MolEditor med = getEditor();
                    med.updateMultipage(sketchCanvas.getSize());
                    if (med.isMultipageEnabled()) {
                        updateStatusBarSettings(med.getDocument().getPageSettings());
                    }
                    break;
            }
        }
    }

    //###########################################################

    public boolean isDetached() {
        // State lives in the toggle actions, so menu and programmatic changes share one flag.
        return windowSketcherAction.isSelected();
    }

    //###########################################################

    public boolean isMoreVisible() {
        return windowMoreAction.isSelected();
    }

    //###########################################################

    public boolean isMoreEnabled() {
        return windowMoreAction.isEnabled();
    }

    //###########################################################

    // manage show more status
    public void setMoreVisible(boolean v) {
        // Does nothing when the state already matches; otherwise the action is updated first, then
        // the window is shown or hidden.
        synchronized (getMolPanelLock()) {
            if (isMoreVisible() == v) {
                return;
            }
            windowMoreAction.setSelected(v);
            setMoreVisible0(v);
        }
    }

	/**
	 * The window module is loaded on the first show and given this panel and the current piece;
	 * hiding never loads it.
	 */
	private void setMoreVisible0(boolean visible)
	{
		// old is always the opposite of the new value, so the "moreVisible" event always reaches
		// listeners.
		Boolean old = new Boolean(!visible);
		Boolean val = new Boolean(visible);
		if (moreWindow == null && visible)
		{
			beginHourglass();
			try
			{
				Object o = MarvinModule.load("sketch.swing.PeriodicFrame", this);
				moreWindow = (CallbackIface) o;
				if (moreWindow != null)
				{
					moreWindow.callback("setSketchPanel", this);
					moreWindow.callback("setMol", getPiece());
					Window dialog = (Window) moreWindow.callback("getWindow", null);
					dialog.pack();
				}
			}
			catch (SecurityException sex)
			{
				firewallError(sex, null);
			}
			finally
			{
				endHourglass();
			}
		}
		// moreButton mirrors the window's visibility.
		moreWindow.callback(visible ? "show" : "hide", null);
		moreButton.setSelected(visible);
		changeListeners.firePropertyChange("moreVisible", old, val);
	}

	/**
	 * Makes a sketch mode current, optionally centring it at the origin and rescaling it, and
	 * highlights the matching button.
	 */
	public void setSketchMode(SketchMode so, boolean centralize, boolean resize, boolean nomore, boolean release)
	{
		synchronized (getMolPanelLock())
		{
			// The transform applies to the whole document when the molecule has one, otherwise to
			// the molecule.
			Molecule mol = (so != null) ? so.getMol() : null;
			MDocument doc = (mol != null) ? mol.getDocument() : null;
			if (mol != null)
			{
				/*// fit to center*/
				CTransform3D t = new CTransform3D();
				t.setIdentity();
				// Centring moves the molecule's location to its centre and translates by the
				// negated centre, putting that point at the origin.
				if (centralize)
				{
					DPoint3 p =
						(doc != null) ? doc.calcCenter() : mol.calcCenter();
					mol.setLocation(p);
					t.setTranslation(-p.x, -p.y, -p.z);
				}
				// When the bond length is above 0.00005, the transform uses the fixed factor 1.54;
				// shorter or zero bond lengths leave the size unchanged.
				if (resize)
				{
					double l = mol.bondlength();
					if (l > 0.00005)
					{
						t.setScale(1.54);
					}
				}
				if (doc != null)
				{
					doc.transform(t);
				}
				else
				{
					mol.transform(t);
				}
				// A single non-query atom in a simple document becomes an atom sketch mode, like
				// an element button.
				MolAtom a = mol.isAtom() ? mol.getAtom(0) : null;
				if (a != null && !a.isQuery() &&
						(doc == null || doc.isSimpleMolecule()))
				{
					/*// atom button mode*/
					so = new AtomSM(getEditor(), a);
				}
			}
			// Single atoms that are not query or S-group atoms, and single bonds, in a simple
			// document go through pressButton to light their toolbar button.
			if (mol != null && ((mol.isBond() || (mol.isAtom() && !mol.getAtom(0).isQuery() && !mol.isSgroup())) && (doc == null || doc.isSimpleMolecule())))
			{
				/*// simple atom or bond: press the matching button*/
				pressButton(so, nomore);
			}
			else/*// custom*/
			{
				if (so != null)
				{
					// Other modes go straight to the canvas; only the erase and select buttons
					// have a matching button here.
					sketchCanvas.setSketchMode(so, true);
				}
				MolButton b = null;
				if (so instanceof RubberSM)
				{
					b = eraseButton;
				}
				else if (so instanceof SelectSM)
				{
					b = selectButton;
				}
				if (b != null)
				{
					b.setSelected(true);
				}
				// With release set, every other button is released, including the periodic table
				// window's unless nomore is set.
				if (release)
				{
					releaseAll(b);
					if (!nomore && moreWindow != null)
					{
						moreWindow.callback("releaseAll", null);
					}
				}
			}
		}
	}

	/**
	 * Optionally re-applies the editor's current mode, then clears display option bits 0x38, the
	 * same mask the constructor clears.
	 */
	void backToSketching(boolean setsm)
	{
		if (setsm)
		{
			MolEditor ed = getEditor();
			ed.setSketchMode(ed.getSketchMode(), false);
		}
		int opts0 = getDispopts() & (~0x38);
		setDispopts(opts0, false, true);
	}

	public void enableSyms()
	{
		bigbar.enableSyms(getEditor());
	}

	/**
	 * Places toolbar template i at (x, y) as the current sketch mode and lights its button.
	 */
	private void pressTmplButton(int i, double x, double y)
	{
		synchronized (getMolPanelLock())
		{
			// The check uses the tool handler's cards while the body reads bigbar.tmplcards;
			// startTmplLoad stores one array in both.
			if (toolTmplHandler.tmplcards == null)
			{
				return;
			}
			/*// tmplcards[tmplgroup]*/
			JPanel pan = bigbar.tmplcards[bigbar.tmplgroup];
			// An index past the card's buttons does nothing.
			if (i < pan.getComponentCount())
			{
				SketchButton b = (SketchButton) pan.getComponent(i);
				if (moreWindow != null)
				{
					moreWindow.callback("releaseAll", null);
				}
				releaseAll(b);
				b.setSelected(true);
				// A copy of the template is centred on itself and moved to (x, y, 0), so the
				// button's own molecule is not changed.
				Molecule mol = b.getMol().cloneMolecule();
				mol.setLocation(mol.calcCenter());
				mol.moveTo(new DPoint3(x, y, 0));
				SketchMode so = getEditor().createSM(mol, false, this);
				sketchCanvas.setSketchMode(so, true);
			}
		}
	}

	/**
	 * Makes sm current and lights the matching button; returns false when the editor rejects the
	 * molecule, when the mode did not change, or when no button matches.
	 */
	public boolean pressButton(SketchMode sm, boolean nomore)
	{
		synchronized (getMolPanelLock())
		{
			Molecule mol = sm.getMol();
			// The editor's allowed-symbol rules from molInit decide here.
			if (mol != null && !getEditor().isAllowed(mol))
			{
				return false;
			}
			// Selection state is captured before the mode change, for the erase case below.
			boolean select = getEditor().hasSelection();
			if (!nomore && moreWindow != null)
			{
				moreWindow.callback("setMol", mol);
			}
			beginHourglass();
			try
			{
				MolEditor ed = getEditor();
				SketchMode prev = ed.getSketchMode();
				/*// this does not reset current select mode*/
				sketchCanvas.setSketchMode(sm, true);
				// An unchanged mode means the canvas refused it.
				if (ed.getSketchMode() == prev)
				{
					/*// tried pressing unallowed mode button
					// on system without sketch interface*/
					return false;
				}
			}
			finally
			{
				endHourglass();
			}
			// A non-arrow bond mode lights the bond button, which takes over the mode.
			if (sm instanceof BondSM && !mol.getBond(0).isArrow())
			{
				releaseAll(bondButton);
				bondButton.setSketchMode(sm);
				return true;
			}
			for (int i = 0; i < sketchButtons.size(); i++)
			{
				SketchButton b = (SketchButton) sketchButtons.elementAt(i);
				SketchMode bsm = b.getSketchMode();
				Molecule m = b.getMol();
				int atno = -1;
				int charge = 0;
				// A button holding the same object is lit; the erase mode while select is lit with
				// a selection returns to select mode instead.
				if (bsm.containedObjectEquals(sm))
				{
					if (sm.isRubber() && selectButton.isSelected() && select)
					{
						setSketchMode(new SelectSM(getEditor()), false, false, false, false);
					}
					else
					{
						releaseAll(b);
						b.setSelected(true);
					}
					return true;
				}
				else if (m != null && mol != null)
				{
					// Otherwise buttons match by atom number and charge. Non-atom molecules keep
					// -1 on the button side and 0 on the mode side, so they can only match as
					// bonds with equal flags.
					if (m.isAtom())
					{
						MolAtom a = m.getAtom(0);
						atno = a.getAtno();
						charge = a.getCharge();
					}
					int molatno = 0;
					int molcharge = 0;
					if (mol.isAtom())
					{
						MolAtom a = mol.getAtom(0);
						molatno = a.getAtno();
						molcharge = a.getCharge();
					}
					if ((molatno == atno && molcharge == charge) || (mol.isBond() && m.isBond() && mol.getBond(0).getFlags() == m.getBond(0).getFlags()))
					{
						releaseAll(b);
						b.setSelected(true);
						return true;
					}
				}
			}
			// No match: every button, select included, is released.
			releaseAll(null); /*// release general buttons too*/
			return false;
		}
	}

	/**
	 * Releases every sketch button except b, and the select button unless it is b; passing null
	 * releases all.
	 */
	public void releaseAll(MolButton b)
	{
		for (int i = 0; i < sketchButtons.size(); i++)
		{
			MolButton bb = (MolButton) sketchButtons.elementAt(i);
			if (bb != b)
			{
				bb.setSelected(false);
			}
		}
		if (b != selectButton && selectButton != null)
		{
			selectButton.setSelected(false);
		}
	}

	/**
	 * Redraws the preview button from the canvas molecule, scaled to fit the button's parent.
	 */
	void mbuttonfit()
	{
		synchronized (getMolPanelLock())
		{
			if (mbutton != null)
			{
				Molecule m = sketchCanvas.getMol();
				Container p = mbutton.getParent();
				if (p != null)
				{
					mpainter.setBoundsFor(m, false);
					Dimension d = MolButton.paintSize(p.getSize());
					mpainter.setScreen(d);
					mpainter.setScale(mpainter.maxScale(d));
				}
				// The preview button rotates in steps of pi/12, 15 degrees.
				mbutton.setRotDiff(Math.PI / 12);
				mbutton.setMol(m);
				mbutton.setPainter(mpainter);
				mbutton.repaint();
			}
		}
	}

	public void mouseEntered(MouseEvent ev)
	{
	}

	public void mouseExited(MouseEvent ev)
	{
	}

	public void mouseClicked(MouseEvent ev)
	{
	}

	/**
	 * Undo and redo buttons act on press; other buttons act on release.
	 */
	public void mousePressed(MouseEvent ev)
	{
		if (!isEnabled())
		{
			return;
		}
		// Any mouse press ends the key-press tracking that a lone Shift release depends on.
		resetKeyPress();
		synchronized (getMolPanelLock())
		{
			Object target = ev.getSource();
			requestKeyboardFocus();
			if (target == undoButton)
			{
				sketchCanvas.undo();
			}
			else if (target == redoButton)
			{
				sketchCanvas.redo();
			}
		}
	}

	public void requestKeyboardFocus()
	{
		// On Java 1.4 and later the canvas asks for focus directly; older runtimes use the
		// ancestor walk below.
		if (Environment.JAVA14_COMPATIBLE)
		{
			MolPanel.requestFocusInWindow(sketchCanvas);
			return;
		}
		/*** getting focus in applet using changeFocus()*/
		for (Component c = getParent(); c != null; c = c.getParent())
		{
			// The first frame or dialog ancestor gets focus and stops the walk; an applet ancestor
			// gives focus to the horizontal scrollbar and the walk continues upward.
			if (c instanceof JFrame || c instanceof JDialog || c instanceof JApplet)
			{
				if (!(c instanceof JApplet))
				{
					changeFocus(c);
					return;
				}
				changeFocus(hscrollbar);
			}
		}
	}

	/**
	 * Handles releases on the canvas and toolbar buttons; only plain left clicks count.
	 */
	public void mouseReleased(MouseEvent ev)
	{
		if (!isEnabled())
		{
			return;
		}
		resetKeyPress();
		synchronized (getMolPanelLock())
		{
			Object target = ev.getSource();
			if (target == null)
			{
				return;
			}
			// Disabled buttons still deliver events and are ignored here.
			if (target instanceof MolButton && ((MolButton) target).isEnabled() == false)
			{
				return;
			}
			int mod = ev.getModifiers();
			// The modifiers must equal BUTTON1_MASK exactly, so a click with Shift, Ctrl or
			// another button held is ignored.
			if (mod != InputEvent.BUTTON1_MASK)
			{
				return;
			}
			MolEditor med = sketchCanvas.getEditor();
			// With a selection, the reaction button in stage 1 groups the selected fragments, and
			// the erase and copy/paste buttons cut or copy.
			if (med.hasSelection())
			{
				if (target == reactionButton)
				{
					if (reactionButton.getStage() == 1)
					{
						med.edit(15, reactionButton.getIndex());
						sketchCanvas.reset();
						mbuttonfit();
						return;
					}
				}
				else if (target == eraseButton || target == copyPasteButton)
				{
					clipboardOp(target == copyPasteButton ? 1 : 3);
					return;
				}
			}
			else
			{
				// Without a selection the copy/paste button pastes.
				if (target == copyPasteButton)
				{
					paste();
					return;
				}
			}
			if (target == eraseButton && med.hasSelection())
			{
				clipboardOp(3);
				return;
			}
			if (target == dimButton)
			{
				changeDim();
				return;
			}
			if (target == aboutButton)
			{
				showHelp(2);
				return;
			}
			// Releases on undo, redo or the canvas only refresh the preview button.
			if (target == undoButton || target == redoButton || target == sketchCanvas)
			{
				mbuttonfit();
				return;
			}
			if (!(target instanceof MolButton))
			{
				return;
			}
			MolButton b = (MolButton) target;
			if (b == moreButton)
			{
				setMoreVisible(!isMoreVisible());
				return;
			}
			if (b == zoomButtons.zoomInButton || b == zoomButtons.zoomOutButton)
			{
				double q;
				if (b == zoomButtons.zoomInButton)
				{
					// The two zoom factors are reciprocals: one zoom in then one zoom out restores
					// the scale, and five zoom-ins double it, 26.4 becoming 52.8.
					q = 1.148698354997035;
				}
				else
				{
					q = 0.8705505632961241;
				}
				setScale(getScale() * q);
				// Magnifying mode keeps the same relative scroll position after the zoom.
				setScrollbars(true);
			}
			if (b == zoomButtons.autoButton)
			{
				autoScale();
			}
			if (!(b instanceof SketchButton))
			{
				return;
			}
			// The button's selected state at release decides between using its mode and clearing
			// the mode.
			boolean pressed = b.isSelected();
			releaseAll(b);
			// The periodic table window follows: it shows the pressed button's molecule, or
			// releases its own buttons.
			if (moreWindow != null)
			{
				if (pressed)
				{
					moreWindow.callback("setMol", b.getMol());
				}
				else
				{
					moreWindow.callback("releaseAll", null);
				}
			}
			SketchMode sm = null;
			if (b instanceof SketchButton)
			{
				// A template button may offer its current mode, otherwise its base mode is used.
				if (b instanceof TemplateButton)
				{
					sm = ((TemplateButton) b).getCurrentSketchMode();
				}
				if (sm == null)
				{
					sm = ((SketchButton) b).getSketchMode();
				}
			}
			setSketchMode(pressed ? sm : null, false, false, false, false);
			// The editor's colour set is copied for new drawing after each button change.
			getEditor().copyDefaultSetColor();
			mbuttonfit();
		}
	}

	/**
	 * Switches between 2D and 3D editing; leaving 3D needs all z coordinates to be zero.
	 */
	private void changeDim()
	{
		Molecule m = getEditor().getMol();
		// 2D to 3D only changes the dimension flags.
		if (getCleanDim() == 2)
		{
			m.setDim(3);
			setCleanDim(3);
		}
		else
		{
			// Any atom with a nonzero z coordinate in the graph union marks the structure as 3D.
			MoleculeGraph umol = m.getGraphUnion();
			boolean is3d = false;
			for (int i = 0; i < umol.getAtomCount() && !is3d; i++)
			{
				MolAtom a = umol.getAtom(i);
				if (a.getZ() != 0)
				{
					is3d = true;
				}
			}
			if (is3d)
			{
				// Declining the clean leaves the structure and dimension in 3D.
				int r = JOptionPane.showConfirmDialog(this, "Switching to 2D mode is only possible after cleaning the molecule in 2D.\nDo you want to clean it?", "Clean in 2D?", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
				if (r != JOptionPane.YES_OPTION)
				{
					return;
				}
				cleanActionPerformed("clean2d", 0);
			}
			m.setDim(2);
			setCleanDim(2);
		}
	}

	/**
	 * Enters or leaves window mode and fires "winmode" with the old and new state.
	 */
	public void setWinmode(boolean x)
	{
		synchronized (getMolPanelLock())
		{
			Boolean old;
			// The old state is whether this panel is the frame's content pane, or, before any
			// frame exists, whether there is no applet.
			if (mframe != null)
			{
				old = new Boolean(mframe.getContentPane() == this);
			}
			else
			{
				old = new Boolean(applet == null);
			}
			// Only applets and sketchers editing a parent cell change the detach flag here.
			if (applet != null || mvindex >= 0)
			{
				setDetached(x);
			}
			if (x)
			{
				// In an applet, window mode shows the preview button and opens the frame, then
				// recomputes scrollbars for the new size.
				if (applet != null)
				{
					setButtonmode(true);
					makeMyFrame();
					if (mbutton != null)
					{
						mbutton.setSelected(true);
					}
					applet.validate();
					setScrollbars();
				}
				closeAction.setEnabled(true);
			}
			else
			{
				// Leaving window mode hides the periodic table window; in an applet the canvas
				// keeps its current size as its preferred size.
				setMoreVisible(false);
				if (applet != null)
				{
					sketchCanvas.setPrefsize(sketchCanvas.getSize());
					if (mbutton != null)
					{
						mbutton.setSelected(false);
					}
				}
				// A cell sketcher stops and sends the document, its cell index and the edited flag
				// to the parent through "setMol".
				if (mvindex >= 0)
				{
					startstop(true);
					Object[] v = new Object[3];
					v[0] = sketchCanvas.getMol().getDocument();
					v[1] = new Integer(mvindex);
					v[2] = new Boolean(sketchCanvas.getEditor().hasChanged());
					getParentMolPanel().callback("setMol", v);
				}
				else if (mframe != null)
				{
					hideWindow(mframe);
				}
				// Close remains available after leaving window mode only for standalone use.
				closeAction.setEnabled(applet == null);
			}
			changeListeners.firePropertyChange("winmode", old, new Boolean(x));
			if (autoScale)
			{
				autoScale();
			}
		}
	}

	public Object[] getLoadSaveArgs(File f, String opts, String what, Molecule mol)
	{
		Object[] v = new Object[4];
		v[0] = f;
		v[1] = opts;
		v[2] = what;
		// The molecule is passed only for tasks starting with "save".
		v[3] = what.startsWith("save") ? mol : null;
		return v;
	}

	/**
	 * Handles module callbacks after the superclass; a non-null superclass result is returned
	 * unchanged.
	 */
	public Object callback(String method, Object arg)
	{
		// Read before the superclass runs; loader finished events are only acted on in their
		// second run.
		boolean secondRun = arg instanceof MolLoader && ((MolLoader) arg).isSecondRun();
		Object ret = super.callback(method, arg);
		boolean isMolLoaderFinished = false;
		if (ret != null)
		{
			return ret;
		}
		// A molecule chosen in the load dialog is loaded as id 0, replacing the sketch.
		if (method.equals("setFileFromLoadSave"))
		{
			synchronized (getMolPanelLock())
			{
				CallbackIface mod = (CallbackIface) arg;
				Molecule m = (Molecule) mod.callback("getMol", null);
				if (m != null)
				{
					Molecule[] mols = new Molecule[1];
					mols[0] = m;
					molLoaded(mols, 0);
				}
			}
			return null;
		}
		// Marks a finished save for isExitCanceled and tells the editor.
		if (method.equals("savePerformed"))
		{
			isSavedBeforeExit = true;
			getEditor().savePerformed();
			return null;
		}
		else
		{
			if (method.equals("MolLoaderFinished"))
			{
				if (!secondRun)
				{
					return null;
				}
				MolLoader loader = (MolLoader) arg;
				long id = loader.getId();
				// Ids from 0x30000 below 0x40000 are not handled here.
				if (id >= 0x30000L && id < 0x40000L)
				{
					return null;
				}
				Molecule[] mols = loader.getMols();
				// Toolbar template ids run from 0x10000 to 0x100FF, including set loads at 65536 +
				// group and the extra templates at 65791; the handler may replace xtmplPanel
				// through the one-element array.
				if (id >= 0x10000L && id <= 0x100FFL)
				{
					JPanel[] xpan = {bigbar.xtmplPanel};
					toolTmplHandler.templateLoadingFinished(mols, id, xpan, bsfont, sketchButtons, bigbar);
					bigbar.xtmplPanel = xpan[0];
				}
				else if (id >= 0x10100L && id <= 0x101FFL)
				{
					// Large template ids run from 0x10100 to 0x101FF, matching 65792 + i for i up
					// to 255.
					largeTmplHandler.templateLoadingFinished(mols, id, null, bsfont, sketchButtons, bigbar);
				}
				else if (id == 0x10200L)
				{
					// Id 0x10200 carries the abbreviated group text, which replaces the built-in
					// groups.
					String text = loader.getAbbrevGroups();
					abbrevGroups = new AbbrevGroupCollection(text);
					initAbbrevGroups();
				}
				else
				{
					// Every other id is a molecule load; only these set the flag that triggers the
					// script below.
					molLoaded(mols, id);
					isMolLoaderFinished = true;
				}
				// The loader's data is released once handed over.
				loader.clear();
			}
			else
			{
				if (method.equals("getMol"))
				{
					// Callers get a copy with its document and S-groups not contracted, so they
					// cannot change the sketch.
					Molecule m = getMol().cloneMoleculeWithDocument();
					m.setGUIContracted(false);
					return m;
				}
				else if (method.equals("getSketchPanel"))
				{
					return this;
				}
			}
		}
		// After a molecule load in an applet, the configured script runs on its own thread and any
		// failure is ignored.
		if (isMolLoaderFinished && applet != null)
		{
			String action = molLoaderFinishedJs;
			if (molLoaderFinishedJs != null)
			{
				Thread t = new Thread()
				{
					public void run()
					{
						try
						{
							// JDK 17's JSObject has no getWindow; the browser's Java runtime
							// supplies it, so it is looked up at run time.
							JSObject win = (JSObject) JSObject.class
								.getMethod("getWindow", java.applet.Applet.class).invoke(null, applet);
							win.eval(action);
						}
						catch (Throwable ex)
						{
							// ignored
						}
					}
				};
				t.start();
			}
		}
		return null;
	}

	/**
	 * Stores user slot i (128 to 255) both as abbreviations and as templates, then rebuilds both
	 * merged views.
	 */
	void setUsrAbbrevGroups(int i, Molecule[] mols)
	{
		/*// setting usr abbreviations*/
		AbbrevGroupCollection v = new AbbrevGroupCollection(mols);
		usrAbbrevGroups[i - 128] = v;
		initAbbrevGroups();
		usrTemplates[i - 128] = mols;
		initUsrTemplates();
	}

	/**
	 * Applies a finished molecule load; the id chooses between replacing the sketch and attaching
	 * the molecule as a sketch mode.
	 */
	public void molLoaded(Molecule[] mols, long id)
	{
		// A panel without child components ignores loads.
		if (getComponentCount() == 0)
		{
			return;
		}
		Molecule m = (mols != null && mols.length > 0) ? mols[0] : null;
		super.molLoaded(mols, id);
		// Id 0 replaces the sketch; m may be null, which setMol turns into an empty molecule.
		if (id == 0)
		{
			setMol(m, true);
		}
		else if (id == 0x20000L)
		{
			// Id 0x20000 attaches the molecule to the pointer as a sketch mode; 0x20001, used by
			// paste into a non-empty canvas, also centres it.
			SketchMode sm = getEditor().createSM(m, true, this);
			setSketchMode(sm, false, false, false, true);
		}
		else if (id == 0x20001L)
		{
			/*// centralize*/
			SketchMode sm = getEditor().createSM(m, true, this);
			setSketchMode(sm, true, false, false, true);
		}
	}

	/**
	 * The index is ignored because this panel has a single cell.
	 */
	public void updateMol(int index, Molecule mol)
	{
		setMol(mol, false);
	}

	public void makeMyFrame()
	{
		// The frame is created once and reused; it gets its own window listener, key forwarding
		// and the current menu bar.
		if (mframe == null)
		{
			mframe = new JFrame();
			mframe.setTitle("MarvinSketch");
			mframe.getContentPane().setLayout(new GridLayout(1, 1));
			mframe.addWindowListener(this);
			allowKeyListener(mframe, this);
			setMenuBar(mframe.getRootPane(), currentSketcherMenuBar);
		}
		setDetached(true);
		// The panel becomes the frame's content pane, leaving the applet, before the frame is
		// packed and shown.
		mframe.setContentPane(this);
		mframe.pack();
		initCursor();
		showWindow(mframe);
		changeFocus(mframe);
	}

	/**
	 * Reacts to the superclass property handling plus three names: preview resizing, down wedge
	 * style and chirality support.
	 */
	public void propertyChange(PropertyChangeEvent ev)
	{
		super.propertyChange(ev);
		String name = ev.getPropertyName();
		Object value = ev.getNewValue();
		Object src = ev.getSource();
		Component comp = (src instanceof Component) ? (Component) src : null;
		// An "ancestor" change of the preview button resizes it to its parent and refits it.
		if (name.equals("ancestor"))
		{
			/*// !!!  big button mode: ancestor-based resizing !!!*/
			Container p = comp.getParent();
			if (p != null)
			{
				if (comp == mbutton)
				{
					synchronized (getMolPanelLock())
					{
						Dimension d = p.getSize();
						mbutton.setReqSize(d);
						mbuttonfit();
						p.validate();
					}
				}
			}
		}
		else if (name.equals("downWedge"))
		{
			// Both template handlers receive the down wedge option so their buttons draw like the
			// canvas.
			int v = MolPainterCommon.getDownWedgeOption(value);
			toolTmplHandler.setDownWedgeFlag(v);
			largeTmplHandler.setDownWedgeFlag(v);
		}
		else if (name.equals("chiralitySupport"))
		{
			int v = -1;
			// The value is first matched against the RS_OPTIONS names, giving their index;
			// otherwise it is parsed as a number. Example: "2" not among the names gives 2.
			for (int i = DispOptConsts.RS_OPTIONS.length - 1; i >= 0 && v == -1; i--)
			{
				if (DispOptConsts.RS_OPTIONS[i].equals(value))
				{
					v = i;
				}
			}
			if (v == -1)
			{
				try
				{
					v = new Integer(value.toString());
				}
				catch (NumberFormatException e)
				{
					return; // not a valid value
				}
			}
			// Canvas editor and preview painter get the same chirality support.
			sketchCanvas.getEditor().setChiralitySupport(v);
			if (mpainter != null)
			{
				mpainter.getCommon().setChiralitySupport(v);
			}
		}
	}

    /*----------------------------------------------*
    |                                               |
    |   ComponentListener implementation            |
    |                                               |
    *----------------------------------------------*/

    /** Adjusts scrollbar sizes when the sketcher canvas' size changes. */
    public void componentResized(ComponentEvent ev) {
        // Scroll ranges depend on the canvas size, so they are recomputed on resize and show.
        if (ev.getSource() == sketchCanvas)
            setScrollbars();
    }

    /** Adjusts scrollbar sizes when the sketcher canvas becomes visible. */
    public void componentShown(ComponentEvent ev) {
        if (ev.getSource() == sketchCanvas)
            setScrollbars();
    }

    /** Empty implementation of {@link java.awt.event.ComponentListener}.*/
    public void componentMoved(ComponentEvent ev) {}

    /** Empty implementation of {@link java.awt.event.ComponentListener}.*/
    public void componentHidden(ComponentEvent ev) {}


    /**
     * Returns the molecule button of the sketcher.
     */
    public MolButton getMButton() {
        return mbutton;
    }

    public int getMVIndex() {
        return mvindex;
    }

    /*-----------------------------------*
    |                                    |
    |   SketchPanel interface			 |
    |                                    |
    *-----------------------------------*/

    /**
     * Sets the molecule displayed by this <CODE>SketchPanel</CODE>.
     * A copy of the molecule is displayed; null gives an empty molecule.
     */
    public void setMol(Molecule m, boolean init) {
        // Never stores the caller's object: a document's main molecule or the molecule itself is
        // cloned, and null becomes an empty molecule.
        if (m != null) {
            MDocument doc = m.getDocument();
            m = (doc != null ?
                 doc.cloneMainMolecule() :
                 m.cloneMolecule()
                 );
        } else {
            m = new Molecule();
        }
        final Molecule m1 = m;
        // Off the event thread the change is queued, so the canvas may still show the old molecule
        // when this returns.
        if (SwingUtilities.isEventDispatchThread()) {
            setMolInAwtThread(m1);
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    setMolInAwtThread(m1);
                }
            });
        }
    }

    private void setMolInAwtThread(Molecule m1) {
        // A new molecule recentres the scroll position.
        scrlpos    = false;

        // Clean dimension comes from the molecule, which also swaps per-dimension background and
        // rendering.
        setCleanDim(m1.getDim());

        sketchCanvas.setMol(m1);

        updateControls();
        mbuttonfit();
        if (getAutoScale())
            autoScale();

        MolEditor med = getEditor();
        // In multipage mode the view returns to the first page.
        if (med != null && med.isMultipageEnabled()) {
            med.getDocument().getPageSettings().setSelectedPage(0);
            fitPage(med.getDocument().getPageSettings());
        }
    }

    public void setMol(String s, String opts) {
        // Empty or blank text clears the sketch through molLoaded(null, 0); anything else is
        // loaded asynchronously with id 0.
        if (s == null || s.trim().length() == 0)
            molLoaded(null, 0L);
        else
            startLoader(s, opts, 0L, false);
    }

    /**
     * Sets the molecule displayed by this <CODE>SketchPanel</CODE> from
     * the specified molecule file.
     */
    public void setMol(File f, String opts) {
        // Loading goes through the same path as the Open command.
        openMolfile(f, opts);
    }

    /**
     * Returns the molecule displayed by this <CODE>SketchPanel</CODE>.
     */
    public Molecule getMol() {
        return sketchCanvas.getMol();
    }

    /**
     * On a dimension change the current background and rendering are saved as defaults for the old
     * dimension and the new dimension's defaults applied. Example: 2 to 3 stores the 2D background
     * and loads the 3D one.
     */
    public void setCleanDim(int dim) {
        final int prevdim = getCleanDim();
        if (dim != prevdim) {
            super.setCleanDim(dim);
            getUserSettings();

            Color c = getMolbg();
            setDefaultMolbg(c, prevdim);
            c = getDefaultMolbg(dim);
            setMolbg(c);

            String rendering = getRendering();
            setDefaultRendering(rendering, prevdim);
            rendering = getDefaultRendering(dim);
            setRendering(rendering);
            if (dimButton != null) {
                dimButton.setDim(dim);
            }
        }
    }

    /**
     * Only cell 0 exists; other indices return null.
     */
    public MDocument getDocument(int icell) {
        return icell == 0 ?
            sketchCanvas.getMol().getDocument() : null;
    }

    /**
     * Cell 0 repaints the canvas and refits the preview button.
     */
    public void repaintMolComponent(int icell) {
        if (icell == 0) {
            sketchCanvas.repaint();
            mbuttonfit();
        }
    }

    public int getMolCount() { return 1; }

    /**
     * Returns the piece molecule of the sketch canvas.
     */
    public Molecule getPiece() {
        return sketchCanvas.getPiece();
    }

    // ---- ---- ---- ----
    //
    // MolPanel iface overrides
    //

    public Object getObjectAtPointer() {
        return sketchCanvas.getEditor().getObjectAtPointer();
    }

    /**
     * Display options go to the canvas painter and to the preview painter's separate settings.
     */
    public void setDispopts(int opts, boolean save, boolean setmenus) {
        super.setDispopts(opts, save, setmenus);
        painterCommon.setDispopts(opts);
        if (mpainter != null) {
            MolPainterCommon common = mpainter.getCommon();
            if (common != null) {
                common.setDispopts(opts);
            }
        }
        mbuttonfit();
        if (sketchCanvas != null)
            sketchCanvas.repaint();
    }

    public void setAutoScale(boolean as) {
        synchronized (getMolPanelLock()) {
            super.setAutoScale(as);
            if (as)
                autoScale();
        }
    }

    /**
     * Atom size and bond spacing change the drawn size, so the scroll ranges are recomputed.
     */
    public void setAtomsize(double l) {
        synchronized (getMolPanelLock()) {
            super.setAtomsize(l);
            sketchCanvas.setAtomAndBondSizes(l, getBondSpacing());
            setScrollbars();
        }
    }

    public void setBondSpacing(double w) {
        synchronized (getMolPanelLock()) {
            super.setBondSpacing(w);
            sketchCanvas.setAtomAndBondSizes(getUserSettings().getAtomSize(), w);
            setScrollbars();
        }
    }

    public void setAtomFont(Font f) {
        synchronized (getMolPanelLock()) {
            super.setAtomFont(f);
            if (mpainter != null) {
                mpainter.getCommon().setBaseFont(f);
                mpainter.resetFonts();
            }
            getEditor().getPainter().resetFonts();
        }
    }

    public double getScale() {
        return sketchScale;
    }

    /**
     * Only stores the value and notifies; callers such as the zoom buttons recompute scrollbars
     * themselves.
     */
    public void setScale(double m) {
        final Object old = new Double(sketchScale);
        sketchScale = m;
        changeProperty("scale", String.valueOf(m));
        changeListeners.firePropertyChange("scale",
            old, new Double(m));
    }

    /**
     * Sets the magnification of the molecule layout.
     */
    public void setMagnification(double zoom) {
        // Example: zoom 2.0 gives scale 52.8; an unchanged value does nothing, a changed one also
        // recentres the view.
        double scale = zoom*26.4;
        if (scale != getScale()) {
            setScale(scale);
            scrlpos = false;
            setScrollbars();
        }
    }

    public double getStickdst() {
        return sketchCanvas.getEditor().getStickdst();
    }

    public void setStickdst(double l) {
        MolEditor med = sketchCanvas.getEditor();
        final Object old = new Double(med.getStickdst());
        // Stick distance is passed with editor command 13, merge distance with command 12.
        med.edit(13, l);
        changeProperty("stickdst", String.valueOf(l));
        changeListeners.firePropertyChange("stickdst", old, new Double(l));
        sketchCanvas.repaint();
    }

    public double getMergedst() {
        synchronized (getMolPanelLock()) {
            return sketchCanvas.getEditor().getMergedst();
        }
    }

    public void setMergedst(double l) {
        synchronized (getMolPanelLock()) {
            MolEditor med = sketchCanvas.getEditor();
            final Object old = new Double(med.getMergedst());
            med.edit(12, l);
            changeProperty("mergedst", String.valueOf(l));
            changeListeners.firePropertyChange("mergedst", old, new Double(l));
            sketchCanvas.repaint();
        }
    }

    public int getUndo() {
        return sketchCanvas.getEditor().getUndo();
    }

    /**
     * The undo depth is set on the editor, announced, and controls refreshed so undo enablement
     * follows.
     */
    public void setUndo(int d) {
        synchronized (getMolPanelLock()) {
            MolEditor med = sketchCanvas.getEditor();
            final Object old = new Integer(med.getUndo());
            med.setUndo(d);
            sketchCanvas.getEditor().setUndo(d);
            changeProperty("undo", String.valueOf(d));
            changeListeners.firePropertyChange("undo", old, new Integer(d));
            updateControls();
        }
    }

    public void clearHistory() {
        synchronized (getMolPanelLock()) {
            sketchCanvas.getEditor().clearHistory();
        }
    }

    public void setValenceErrorVisible(boolean v) {
        synchronized (getMolPanelLock()) {
            painterCommon.setValenceErrorVisible(v);
            super.setValenceErrorVisible(v);
        }
    }

    public void setReactionErrorVisible(boolean v) {
        synchronized (getMolPanelLock()) {
            painterCommon.setReactionErrorVisible(v);
            super.setReactionErrorVisible(v);
        }
    }

    public void setMarvinViewVisible(final boolean in3d) {
        MolEditor med = getEditor();
        setMarvinViewVisible(in3d, med.getDocument(), null, null);
    }

    // ---- ---- ---- ----

    public void setBondDraggedAlong(boolean v) {
        synchronized (getMolPanelLock()) {
            sketchCanvas.getEditor().setBondDraggedAlong(v);
            super.setBondDraggedAlong(v);
        }
    }

    /*-------------------*
    |                    |
    |   Reaction Mode    |
    |                    |
    *-------------------*/

    public boolean getReactionSupport() {
        return getEditor().isReactionSupported();
    }

    public void setReactionSupport(boolean v) {
        synchronized (getMolPanelLock()) {
            MolEditor med = getEditor();
            boolean reactionSupport = med.isReactionSupported();
            final Boolean old = new Boolean(reactionSupport);
            // The event fires and the reaction button changes only when the value actually
            // changes.
            if (reactionSupport != v) {
                Boolean val = new Boolean(v);

                med.setReactionSupported(v);
                if (reactionButton != null)
                    reactionButton.setEnabled(v);
                changeListeners.firePropertyChange("reactionSupport", old, val);
            }
        }
    }

    public void setDebug(int debug) {
        super.setDebug(debug);
        DnD dnd = sketchDnD;
        if (dnd != null)
            dnd.setDebug(debug);
    }

    // Container iface
    public void setBackground(Color color) {
        synchronized (getMolPanelLock()) {
            super.setBackground(color);
            // Every descendant except the canvas gets the colour, so the canvas keeps the molecule
            // background set in molInit.
            setBackgroundRecursively(this, color);
            JToolBar toolbar = (bigbar != null ? bigbar.toolbar : null);
            // A toolbar that is not inside the panel, for example floating, is coloured
            // separately.
            if (toolbar != null && !isAncestorOf(toolbar)) {
                toolbar.setBackground(color);
                setBackgroundRecursively(toolbar, color);
            }
        }
    }

    protected void setMarvinCursor(Cursor cursor) {
        Component c = sketchCanvas;
        if (c != null)
            sketchCanvas.setCursor(cursor);
    }

    public void setAtomSetColor(int i, Color color) {
        MDocument doc = getMol().getDocument();
        // A null colour sets the set's colour mode to 2 instead of an RGB value.
        if (doc != null)
            if (color == null)
                doc.setAtomSetColorMode(i, 2);
            else
                doc.setAtomSetRGB(i, color.getRGB());
        super.setAtomSetColor(i, color);
    }

    public void setBondSetColor(int i, Color color) {
        MDocument doc = getMol().getDocument();
        if (doc != null)
            if (color == null)
                doc.setBondSetColorMode(i, 2);
            else
                doc.setBondSetRGB(i, color.getRGB());
        super.setBondSetColor(i, color);
    }

    public boolean setSkin(String skin) {
        boolean b = super.setSkin(skin);
        if (bigbar != null)
            bigbar.setSkin(skin);
        return b;
    }

    private static void setBackgroundRecursively(Container container, Color color) {
        for (int i = container.getComponentCount()-1; i >= 0; --i) {
            Component c = container.getComponent(i);
            // The canvas itself is skipped, but the walk still descends into its children.
            if (!(c instanceof SketchCanvas))
                c.setBackground(color);
            if (c instanceof Container)
                setBackgroundRecursively((Container)c, color);
        }
    }

    protected String getHelpPropertyName() {
        return "sketchHelp";
    }

    protected String getQuickHelpPropertyName() {
        return "sketchQuickHelp";
    }

    /**
     * Determines the default background color for sketcher.
     * @return the user setting for the current dimension
     */
    public Color getDefaultMolbg() {
        return getDefaultMolbg(getCleanDim());
    }

    /**
     * Dimension 3 reads the 3D setting; every other dimension reads the 2D one.
     */
    private Color getDefaultMolbg(int dim) {
        final UserSettings settings = getUserSettings();
        return (dim == 3) ?
            settings.getSketchMolbg3d() :
            settings.getSketchMolbg2d();
    }

    /**
     * Sets the default background color for sketcher in the user settings
     * of the current dimension.
     */
    public void setDefaultMolbg(Color c) {
        setDefaultMolbg(c, getCleanDim());
    }

    private void setDefaultMolbg(Color c, int d) {
        final UserSettings settings = getUserSettings();
        // Dimension 0 writes both the 2D and 3D settings; setDefaultRendering below follows the
        // same rule.
        if (d == 3 || d == 0) {
            settings.setSketchMolbg3d(c);
        }
        if (d == 2 || d == 0) {
            settings.setSketchMolbg2d(c);
        }
    }

    protected String getDefaultColorSchemePropertyName() {
        return "sketchColorScheme";
    }

    public String getDefaultColorScheme() {
        return getUserSettings().getSketchColorScheme();
    }

    public void setDefaultColorScheme(String c) {
        setSketchColorScheme(c);
    }

    public String getDefaultImplicitH() {
        return getUserSettings().getSketchImplicitH();
    }

    public void setDefaultImplicitH(String s) {
        setSketchImplicitH(s);
    }

    protected String getDefaultImplicitHPropertyName() {
        return "sketchImplicitH";
    }

    public String getDefaultRendering() {
        return getDefaultRendering(getCleanDim());
    }

    private String getDefaultRendering(int dim) {
        final UserSettings settings = getUserSettings();
        return (dim == 3) ?
            settings.getSketchRendering3d() :
            settings.getSketchRendering2d();
    }

    public void setDefaultRendering(String s) {
        setDefaultRendering(s, getCleanDim());
    }

    private void setDefaultRendering(String s, int d) {
        final UserSettings settings = getUserSettings();
        if (d == 3 || d == 0) {
            settings.setSketchRendering3d(s);
        }
        if (d == 2 || d == 0) {
            settings.setSketchRendering2d(s);
        }
    }

    private String getDefaultNavmode(int dim) {
        return getNavmode();
    }

    public void setDefaultNavmode(String s) {
    }

    public String getDefaultRenderingPropertyName() {
        return getCleanDim() == 3 ?
            "sketchRendering3d" :
            "sketchRendering2d";
    }

    public String getDefaultAnyBond() {
        return getUserSettings().getSketchAnyBond();
    }

    public String getDefaultAnyBondPropertyName() {
        return "sketchAnyBond";
    }


    /**
     * Sets the enabled state of the transform actions in the actual
     * menu set based on the selection.
     */
    void updateTransformActions() {
        // Enables the selection move actions from the number of selected points and the flips from
        // whether there is a structure.
        MolEditor med = getEditor();

        // deselect the button of the invalid selection move mode
        if (med.getMoveMode() == 0)
            selectionMoveActions.setSelectedIndex(-1);

        // Translation needs one point, both rotations need at least two.
        final int npts = med.getSelectedPointCount();

        selectionMoveActions.setEnabled(0, npts > 0);
        selectionMoveActions.setEnabled(1, npts > 1);
        selectionMoveActions.setEnabled(2, npts > 1);

        Molecule m = med.getMol();
        // A null or empty molecule disables both flips.
        final boolean isempty = m == null || m.isEmpty();
        hflipAction.setEnabled(!isempty);
        vflipAction.setEnabled(!isempty);
    }

    /** Updates the properties of the current text object in the
     * text object editor.
     */
    private void updateTextBoxEditor() {
        final MolEditor med = sketchCanvas.getEditor();
        // Only a focused text box is refreshed in the text editor.
        if (textBoxEditor != null && med.getFocusedMTextBox() != null)
            textBoxEditor.update();
    }

    /**
     * Rebuilds the object menu for the focused text box or the pointed atom, bond, S-group or
     * graphical object, and removes it when nothing is pointed.
     */
    private void updateSketcherMenus() {
        sketchCanvas.updateEditMenu();
        updatePagesMenu();

        final MolEditor med = sketchCanvas.getEditor();
        final PointedObject po = med.getObjectForMenu();

        final String after = "view";

        // When detached the menus live in the frame's root pane.
        final JRootPane root =
            (isDetached() ? mframe.getRootPane() : getRootPane());
        final JMenuBar mainmenubar = menuBars[0];
        // A focused text box switches to the text box editor and its own menu bar.
        if (med.getFocusedMTextBox() != null) {
            setEditorMode(1);
        } else if (po != null) {
            if (po instanceof AtomPO) {
                currentSketcherMenuBar = mainmenubar;
                setMenuBar(root, mainmenubar);

                final MolAtom a = ((AtomPO)po).getAtom();
                JMenu menu;
                if (a instanceof SgroupAtom) {
                    if (hasmenubar) {
                        menu = insertMenu(RESOURCES, "sgroupObjectMenuLabel",
                                          "object", after, root);
                    } else {
                        menu = SwingUtil.createMenu(RESOURCES,
                                                    "sgroupObjectMenuLabel");
                    }
                } else {
                    if (hasmenubar) {
                        menu = insertMenu(RESOURCES, "atomObjectMenuLabel",
                                          "object", after, root);
                    } else {
                        menu = SwingUtil.createMenu(RESOURCES,
                                                    "atomObjectMenuLabel");
                    }
                }
                sketchCanvas.addAtomPropertyMenus(menu.getPopupMenu(),
                                                  a, false);
                setEditorMode(0);
            } else if (po instanceof BondPO) {
                currentSketcherMenuBar = mainmenubar;
                setMenuBar(root, mainmenubar);
                final MolBond b = ((BondPO)po).getBond();
                JMenu menu;
                if (hasmenubar) {
                    menu = insertMenu(RESOURCES, "bondObjectMenuLabel",
                                      "object", after, root);
                } else {
                    menu = SwingUtil.createMenu(RESOURCES,
                                                "bondObjectMenuLabel");
                }
                sketchCanvas.addBondPropertyMenus(menu.getPopupMenu(), b);
                setEditorMode(0);
            } else if (po instanceof SgroupPO) {
                currentSketcherMenuBar = mainmenubar;
                setMenuBar(root, mainmenubar);
                final Sgroup sg = ((SgroupPO)po).getSgroup();
                final boolean isDg = sg instanceof DataSgroup;
                JMenu menu;
                if (hasmenubar) {
                    menu = insertMenu(RESOURCES, (isDg ?
                                                  "dataObjectMenuLabel" :
                                                  "sgroupObjectMenuLabel"),
                                      "object", after, root);
                } else {
                    menu = SwingUtil.createMenu(RESOURCES, (isDg ?
                                                            "dataObjectMenuLabel" :
                                                            "sgroupObjectMenuLabel"));
                }
                sketchCanvas.addSgroupPropertyMenus(menu.getPopupMenu(),
                                                    sg, false);
                setEditorMode(0);
            } else if (po instanceof MObjectPO) {
                final MObject mo = ((MObjectPO)po).getMObject();
                currentSketcherMenuBar = mainmenubar;
                setMenuBar(root, mainmenubar);
                JMenu menu;
                if (hasmenubar) {
                    menu = insertMenu(RESOURCES, "objectObjectMenuLabel",
                                      "object", after, root);
                } else {
                    menu = SwingUtil.createMenu(RESOURCES,
                                                "objectObjectMenuLabel");
                }
                sketchCanvas.addObjectPropertyMenus(menu.getPopupMenu(),
                                                    mo, false);
                setEditorMode(0);
            } else if (po instanceof MObjectPO) {
                currentSketcherMenuBar = mainmenubar;
                setMenuBar(root, mainmenubar);
                setEditorMode(0);
            }
        } else {
            // With nothing pointed the main bar is restored, the object menu removed and object
            // editing ended.
            currentSketcherMenuBar = mainmenubar;
            setMenuBar(root, mainmenubar);
            removeMenu("object", root);
            setEditorMode(0);
        }
    }

    /**
     * Sets the object editor mode of the sketcher.
     * @param mode 1 starts text box editing, other values end object editing
     */
    private void setEditorMode(int mode) {
        // Mode 1 starts text box editing; any other value ends object editing. Begin and end calls
        // happen only when the active editor changes.
        final MObjectEditor prevobjed = objectEditor;
        MObjectEditor nextobjed = null;
        if (mode == 1) {
            final JRootPane root =
                (isDetached() ? mframe.getRootPane() : getRootPane());
            final MolEditor med = getEditor();
            // The text box editor module and its menu bar are created on first use and kept.
            if (textBoxEditor == null) {
                MObjectEditor t = (MObjectEditor)
                    MarvinModule.load("sketch.swing.MTextBoxEditor", this);
                t.init(this);
                menuBars[1] = t.createMenuBar();
                textBoxEditor = t;
            }
            nextobjed = textBoxEditor;
            setMenuBar(root, currentSketcherMenuBar = menuBars[1]);
            final MTextBox mo = med.getFocusedMTextBox();
            JMenu menu;
            if (hasmenubar) {
                menu = insertMenu(RESOURCES, "textBoxObjectMenuLabel",
                                  "object", "view", root);
            } else {
                menu = SwingUtil.createMenu(RESOURCES,
                                            "textBoxObjectMenuLabel");
            }
            sketchCanvas.addObjectPropertyMenus(menu.getPopupMenu(),
                                                mo, false);
            textBoxEditor.setMObject(mo);
        }
        // The previous editor ends editing before the next begins.
        if (prevobjed != nextobjed) {
            if (prevobjed != null)
                prevobjed.endEditing();
            if (nextobjed != null)
                nextobjed.beginEditing();
        }
        objectEditor = nextobjed;
    }

	/**
	 * Sets the current state of the panel GUI. 
	 */
	public void updateControls() {
		// Refreshes menus, stereo flags, undo/redo, copy buttons, bond mode and atom mapping from
		// the editor's state.
		MolEditor med = sketchCanvas.getEditor();
		setCleanDim(med.getMolDim());

		updateSketcherMenus();
		setEnabledAbsMenuItem();

		synchronized (getMolPanelLock()) {
			boolean v;
			v = med.isUndoEnabled();
			undoAction.setEnabled(v);
			if (undoButton != null) undoButton.setEnabled(v);
			v = med.isRedoEnabled();
			redoAction.setEnabled(v);
			if (redoButton != null) redoButton.setEnabled(v);

			// Copy and cut follow whether anything is selected.
			enableCopy(med.hasSelection());

			Molecule mol = med.getPiece();
			// A bond piece lights the bond button unless it is a reaction arrow.
			if (mol != null && mol.isBond()) {
			// switch to bond mode
				MolBond b = mol.getBond(0);
				if (!b.isArrow()) {
					releaseAll(bondButton);
					if (moreWindow != null)
						moreWindow.callback("releaseAll", null);
					bondButton.setSelected(true);
				}
			}
			unmapAtomsAction.setEnabled(getEditor().hasMappedAtom());
		}
		mbuttonfit();
	}

	/**
	 * Cleans the structure in the canvas.
	 */
	protected void clean(int index) {
		// Cleaning part of the structure keeps the scroll position; cleaning all or nothing
		// recentres.
		MolEditor med = getEditor();
		sketchCanvas.clean(getCleanDim());
		scrlpos = med.hasSelection() && !med.isAllSelected();
		setScrollbars();
		mbuttonfit();
	}

	/**
	 * Regenerate bonds.
	 *
	 * @param	icell	which cell
	 * @return	TRUE if successfully regenerated, FALSE otherwise
	 */
	protected boolean regenBonds(int icell) {
		// After successful regeneration, editor command 4 is run on the current molecule.
		boolean ok = super.regenBonds(icell);
		if (ok) {
			MolEditor med = getEditor();
			Molecule mol = med.getMol();
			med.edit(4, mol);
		}
		return ok;
	}

	/**
	 * Initialises the cursor.
	 */
	protected void initCursor() {
		synchronized (getMolPanelLock()) {
			super.initCursor(this);
			super.initCursor(applet);
		}
	}

	/**
	 * Repaints the molecule.
	 */
	protected void repaintMols() {
		SketchCanvas b = sketchCanvas;
		if (b != null) b.repaint();
	}

	/**
	 * Updates the page settings shown in the status bar.
	 */
	protected void repaintStatusBar() {
		MolEditor med = getEditor();
		if (med != null && med.getDocument() != null) {
			updateStatusBarSettings(med.getDocument().getPageSettings());
		}
	}

	/**
	 * Adds the menu "Add" to the edit menu.
	 */
	public JMenu addEditAddMenu(Container menu, boolean inPopup, Object target)
	{
		JMenu submenu = super.addEditAddMenu(menu, inPopup, target);
		// Flag 64 is always set; popups add 0x2c, the same 44 used as popup flag elsewhere in this
		// panel.
		int f = 64;
		if (inPopup)
			f |= 0x2c;
                mapAtomsAction.addTo(submenu, f, target);
		attachDataAction.addTo(submenu, f, target);
		attributeAbscAction.addTo(submenu, f, target);
		setEnabledAbsMenuItem();
		return submenu;
	}

	/**
	 * Adds the menu "Remove" to the edit menu.
	 */
	public JMenu addEditRemoveMenu(Container menu, boolean inPopup, Object target)
	{
		JMenu submenu = super.addEditRemoveMenu(menu, inPopup, target);
		int f = 64;
		if (inPopup)
			f |= 0x2c;
                unmapAtomsAction.addTo(submenu, f, target);
		// Remove actions are enabled only when there is something to remove: mapped atoms or data
		// S-groups.
		unmapAtomsAction.setEnabled(getEditor().hasMappedAtom());
		deleteDataAction.addTo(submenu, f, target);
		deleteDataAction.setEnabled(getEditor().hasDataSgroup());
		deleteAbscAction.addTo(submenu, f, target);
		setEnabledAbsMenuItem();
		return submenu;
	}

	void addEditFlipMenu(Container menu, boolean popup, Object target)
	{
		JMenu submenu = createMenuG("flip", !popup);
		menu.add(submenu);
		// Popup menus pass 44 as flags, the main menu 0.
		int f = popup ? 44 : 0;
		hflipAction.addTo(submenu, f, target);
		vflipAction.addTo(submenu, f, target);
	}

	void addEditReactionMenuItems(Container menu, boolean popup)
	{
		int f = popup ? 44 : 0;
		JMenuItem mi = (JMenuItem)
			reactionGroupFragsAction.addTo(menu, f, null);
		// Only the main menu item is remembered, so changeReactionButton relabels that one; popup
		// items get their label once here.
		setReactionGroupFragsMenuItem(mi, !popup);
		if (!popup)
			reactionGroupFragsMenuItem = mi;
	}

	void addEditAttributesMenu(Container menu, boolean popup, Object target)
	{
		JMenu submenu = createMenuG("attributes", !popup);
		int f = popup ? 44 : 0;
		menu.add(submenu);
		// The R-logic item is shown only if the editor allows atom number 115; the atom exists
		// only for this check.
		MolAtom a = new MolAtom(115);
		if (getEditor().isAllowed(new Molecule(null, a))) {
			attributeRlogicAction.addTo(submenu, f, target);
		}
	}

	/**
	 * Enables or disables the actions that add and remove absolute
	 * stereo flags, depending on the selection and the structure.
	 */
	private void setEnabledAbsMenuItem() {
		// Enables adding and removing the absolute stereo flag from the selection, or the whole
		// structure when nothing is selected, looking into R-group roots and members.
		MolEditor moledit= sketchCanvas.getEditor();
		MoleculeGraph molg= sketchCanvas.getMol();
		
		SelectionMolecule selmol= moledit.getSelectionMolecule();
		
		// nothing is selected
		if (selmol.isEmpty()) {
			// Whole structure flagged: removing is allowed; adding is allowed only when the
			// R-group root or a member lacks the flag.
			if (molg.isAbsStereo()) {
				deleteAbscAction.setEnabled( true);
				attributeAbscAction.setEnabled( false);
				if (molg instanceof RgMolecule) {
					RgMolecule rgmol= (RgMolecule)molg;
					if (rgmol.getRgroupCount() > 0) {
												// check root
						Molecule rootmol= rgmol.getRoot();
						if (!rootmol.isAbsStereo()) {
							attributeAbscAction.setEnabled( true);
							return;
						}
						int n = rgmol.getRgroupCount();
						for (int i=0; i<n; i++) {
							int k = rgmol.getRgroupMemberCount(i);
							for (int j=0; j<k; j++) {
								Molecule rgroup= rgmol.getRgroupMember(i,j);
								if (!rgroup.isAbsStereo()) {
									attributeAbscAction.setEnabled( true);
									return;
								}
							}
						}
					}
				}
				
				return;
			}
			// Whole structure not flagged: a flagged root or member enables both actions;
			// otherwise only adding.
			if (molg instanceof RgMolecule) {
				RgMolecule rgmol= (RgMolecule)molg;
				if (rgmol.getRgroupCount() > 0) {
												// check root
					Molecule rootmol= rgmol.getRoot();
					if (rootmol.isAbsStereo()) {
						deleteAbscAction.setEnabled( true);
						attributeAbscAction.setEnabled( true);
						return;
					}
					int n = rgmol.getRgroupCount();
					for (int i=0; i<n; i++) {
						int k = rgmol.getRgroupMemberCount(i);
						for (int j=0; j<k; j++) {
							Molecule rgroup= rgmol.getRgroupMember(i,j);
							if (rgroup.isAbsStereo()) {
								deleteAbscAction.setEnabled( true);
								attributeAbscAction.setEnabled( true);
								return;
							}
						}
					}
				}
			}
			deleteAbscAction.setEnabled( false);
			attributeAbscAction.setEnabled( true);
			
			return;
		}
		
		// A flagged selection can only have the flag removed.
		if (selmol.isAbsStereo()) {
			deleteAbscAction.setEnabled( true);
			attributeAbscAction.setEnabled( false);
			return;
		}

		// For R-group molecules each selected root or member votes: a flagged one enables
		// removing, an unflagged one enables adding.
		if (molg instanceof RgMolecule) {
			RgMolecule rgmol= (RgMolecule)molg;
			boolean isanyMolAbs   = false;
			boolean isanyMolNotAbs= false;
			if (rgmol.getRgroupCount() > 0) {
				
				Molecule rootmol= rgmol.getRoot();
				if (selmol.contains(rootmol)) {
					if (rootmol.isAbsStereo()) {isanyMolAbs= true;}
					else {isanyMolNotAbs= true;}
				}

				int n = rgmol.getRgroupCount();
				for (int i=0; i<n; i++) {
					
					int k = rgmol.getRgroupMemberCount(i);
					for (int j=0; j<k; j++) {
						Molecule rgroup= rgmol.getRgroupMember(i,j);
						if (selmol.contains(rgroup)) {
							if (rgroup.isAbsStereo()) {isanyMolAbs= true;}
							else {isanyMolNotAbs= true;}
						}
					}
				}

				if (isanyMolAbs) { deleteAbscAction.setEnabled( true); }
				else { deleteAbscAction.setEnabled( false); }
				if (isanyMolNotAbs) { attributeAbscAction.setEnabled( true); }
				else { attributeAbscAction.setEnabled( false); }
				
				return;
			}	
		}
			
		// Any other selection can only have the flag added.
		deleteAbscAction.setEnabled( false);
		attributeAbscAction.setEnabled( true);
	}

	/**
	 * Sets the detach mode of the sketch panel.
	 */
	private void setDetached(boolean v) {
		synchronized (getMolPanelLock()) {
			// Only a change updates the action and fires "detachMode".
			if (isDetached() == v)
				return;

			windowSketcherAction.setSelected(v);

			setDetached0(v);
		}
	}

	private void setDetached0(boolean v) {
		synchronized (getMolPanelLock()) {
			// the (old, new) = (!v, v) order is important! giving (!v, !v) does not call 'change'
			Boolean old = new Boolean(!v);
			Boolean val = new Boolean(v);
			changeListeners.firePropertyChange("detachMode", old, val);
		}
	}

	private boolean isToolbarVisible() {
		return toolbarVisibleAction.isSelected();
	}

	/**
	 * Shows or hides the toolbar in its docked or floating state and fires "toolbarVisible" with
	 * old always the inverse.
	 */
	private void setToolbarVisible0(boolean visible) {
		synchronized (getMolPanelLock()) {
			Boolean old = new Boolean(!visible);
			Boolean val = new Boolean(visible);

			boolean isvert = (bigbar.toolbar.getOrientation() == JToolBar.VERTICAL);

			ToolBarUI ui = bigbar.toolbar.getUI();
			// A floating toolbar is docked or floated by setFloating; when hidden it is also
			// removed from the panel.
			if (ui instanceof BasicToolBarUI && ((BasicToolBarUI) ui).isFloating()) {
				((BasicToolBarUI) ui).setFloating(visible, null);
				if (!visible) {
					remove(bigbar.toolbar);
					validate();
				}
			} else {
				// A docked toolbar is removed and, if visible, re-added at index 0 on the side its
				// orientation implies.
				remove(bigbar.toolbar);
				if (visible) {
					add(bigbar.toolbar, isvert ? BorderLayout.WEST : BorderLayout.NORTH, 0);
				}
				validate();
			}
			changeListeners.firePropertyChange("toolbarVisible", old, val);
		}
	}

	private void relayoutBigbar(boolean v) {
		synchronized (getMolPanelLock()) {
			bigbar.relayout(v);
		}
	}

	JMenu getEditSgroupMenu() {
		return editSgroupMenu;
	}

	/**
	 * Creates a menu and sets its component name to the menu id.
	 * @param	name	menu id
	 * @return	menu
	 */
	public static JMenu createMenu(String name) {
		// The component name lets other code find the menu by id.
		JMenu menu = createMenuG(name);
		menu.setName(name);
		return menu;
	}

	private void addtmpls(JComponent c) {
	}

	void changeTmplPanel(final int group, boolean toolbar) {
		beginHourglass();
		try {
			if (toolbar) {
				// Toolbar switches run later on the event thread and re-check the cards then,
				// since they may be cleared meanwhile.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						if (toolTmplHandler.tmplcards != null) {
							toolTmplHandler.changeTmplPanelGUI(group, bsfont);
							SketchPanel.this.repaint();
						}
					}
				});
			} else {
				// Large sets open in their own frame.
				largeTmplHandler.showTemplateFrame(group);
			}
		} catch (SecurityException sex) {
			firewallError(sex, null);
		} finally {
			endHourglass();
		}
		repaint();
	}

	private void setButtonmode(boolean x) {
		synchronized (getMolPanelLock()) {
			// Only applets that are not editing a parent cell have a button mode.
			if (getMVIndex() >= 0 || applet == null)
				return;

			if (x) {
				Molecule m = sketchCanvas.getMol();
				MolButton b = mbutton;

				// The preview button is sized to the applet's content area.
				Dimension d = applet.getContentPane().getSize();
				d = MolButton.paintSize(d);

				// The preview button is created once, with the applet as its mouse listener, so
				// clicks reach the applet.
				if (b == null) {
					mbutton = b = new MolButton(null, 1);
					b.setStyle(2);
					b.addMouseListener((MouseListener) applet);
					b.setToolTipText("Click to show/hide sketcher window");
					b.setBackground(getBackground());
					b.setReqSize(d);
				}
				MolPainter painter = mpainter;
				// The preview painter is created once with the current molecule and size.
				if (painter == null) {
					createMButtonPainter(m, d);
				}
				b.setMol(m);
				b.setPainter(mpainter);
				// The applet shows the preview instead of the panel.
				applet.setContentPane(b);

				// Unless both menu bar flags are set, the applet shows no menu bar in button mode.
				if (!hasmenubar || !hasbuttonmenubar)
					applet.setJMenuBar(null);

				mbuttonfit();
			} else {
				// Back from button mode the panel returns as content pane, and the key listener is
				// removed before being added so it is not registered twice.
				applet.setContentPane(this);
				applet.removeKeyListener(this);
	     		allowKeyListener(applet, this);
				changeFocus(applet);
			}

			// In button mode the applet shows the reduced View/Help bar and an open frame keeps
			// the sketcher bar.
			if (x) {
				if (hasmenubar) {
					setMenuBar(applet.getRootPane(), viewButtonMenuBar);
					if (mframe != null) {
						JRootPane mfroot = mframe.getRootPane();
						setMenuBar(mfroot, currentSketcherMenuBar);
					}
				}
			} else {
				setMenuBar(rootPane, currentSketcherMenuBar);
			}
			applet.validate();
		}
	}

	public TemplateButton createTemplateButton(boolean editable) {
		return largeTmplHandler.createTemplateButton(editable, bsfont);
	}

	/**
	 * Makes the template menu.
	 */
	void makeTemplatePopup(JPopupMenu popup) {
		// With one or no toolbar sets there is nothing to choose, so no items are added.
		int n = toolTmplHandler.getSetCount();
		if (n <= 1)
			return;

		for (int i=0; i < n; i++) {
			final TemplateSet tmpl = toolTmplHandler.getSet(i);
			String name = tmpl.getName();
			final JRadioButtonMenuItem mi = new JRadioButtonMenuItem(name);
			final int group = i;
			mi.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ev) {
					// Choosing a set loads it with id 65536 + group (0x10000 + group), handled by
					// the toolbar template handler.
					startLoader(tmpl.getPath(), null, 65536 + group, false);
				}
			});
			// The current toolbar set is shown selected; sets marked as separators get a separator
			// before them.
			if (i == bigbar.tmplgroup)
				mi.setSelected(true);
			if (tmpl.isSeparator()) {
				popup.addSeparator();
			}
			popup.add(mi);
		}
		popup.addSeparator();
	}

	/**
	 * op 0 pastes; 1 copies, 2 copies as SMILES, 3 cuts, 4 copies in OLE format. A focused text
	 * box takes text operations instead of molecule operations.
	 */
	private void clipboardOp(int op) {
		synchronized (getMolPanelLock()) {
			MolEditor med = getEditor();
			try {
				if (op == 0) {
					MTextBox t = med.getFocusedMTextBox();
					// A focused text box receives the clipboard text.
					if (t != null) {
						pasteInTextBox(t);
					} else {
						Molecule[] mols = new Molecule[1];
						mols[0] = getMClipboardMol();
						if (mols[0] != null) {
							Molecule m = sketchCanvas.getMol();
							boolean empty = true;
							if (m != null) {
								MDocument d = m.getDocument();
								empty = (d != null) ? d.isEmpty() : m.isEmpty();
							}
							// An empty canvas takes the pasted molecule as its structure (id 0);
							// otherwise it becomes a centred sketch mode (id 131073, that is
							// 0x20001).
							int id = empty ? 0 : 131073;
							// Pasting into an empty document first merges and copies the colour
							// sets of the two documents.
							if (mols[0].getDocument() != null && m.getDocument() != null && empty) {
								med.mergeSets(mols[0].getDocument(), m.getDocument());
								mols[0].getDocument().cloneSets(m.getDocument());
							}
							molLoaded(mols, id);
						}
					}
				} else {
					MTextBox t = med.getFocusedMTextBox();
					// With selected text, copy and cut go to the text box; other ops just copy the
					// text box clipboard text.
					if (t != null && t.hasSelection()) {
						if (op == 1) {
							keyboardInput.insertChar(true);
						} else if (op == 3) {
							keyboardInput.deleteChar(true);
						}
						copyInTextBox();
					} else {
						Molecule m = med.getMolSelection();
						MolPainter p = med.getPainter();
						// The selection is transformed by the painter's rotation before export, so
						// the clipboard gets the structure as shown.
						m.transform(p.getRTransformRef());
						String fmt = "default";
						if (op == 4) fmt = "ole";
						else if (op == 2) fmt = "smiles";
						setMClipboardMol(m.getDocument(), p, fmt);
						// Cut deletes the selection and disables the copy actions, which need a
						// selection.
						if (op == 3) {
							sketchCanvas.delSel();
							enableCopy(false);
						}
						sketchCanvas.reset();
						mbuttonfit();
					}
				}
			} catch (SecurityException sex) {
				sex.printStackTrace();
				firewallError(sex, null);
			}
		}
	}

	/**
	 * Returns an instance of the DnD class.
	 * @return sketchDnD DnD instance used by the SketchPanel class
	 */
	private DnD getDnD()
	{
		synchronized (getMolPanelLock()) {
		// Created once, and not on runtimes whose version starts with "1.1".
		if (sketchDnD == null) {
			String jver = System.getProperty("java.version");
			if (!jver.startsWith("1.1")) {
				sketchDnD = new DnD("sketch.swing.SketchDnD", sketchCanvas, this, this, DnDConstants.ACTION_COPY_OR_MOVE, "ACTION_COPY | ACTION_MOVE", getDebug());
			}
		}
		return sketchDnD;
		}
	}

	// if needed outside
	public SketchCanvas getCanvas() {
		return sketchCanvas;
	}

	
	BondButton getBondButton() {
		return bondButton;
	}

	public MolEditor getEditor() {
		return sketchCanvas.getEditor();
	}

	private void startTmplLoad() {
		synchronized (getMolPanelLock()) {
			// Pending loads of both template id ranges are stopped first, so late results of an
			// old set cannot fill the new cards.
			killLoaders(65536L, 65791L);
			killLoaders(65792L, 66047L);
	
			// Each set gets a new empty card, shared by the toolbar and the tool handler.
			int n = toolTmplHandler.getSetCount();
			if (n > 0) {
				JPanel[] cards = new JPanel[n];
				for (int i=0; i<n; i++) {
					cards[i] = new JPanel();
				}
				toolTmplHandler.tmplcards = cards;
				bigbar.tmplcards = cards;
				TemplateSet tmpls0 = toolTmplHandler.getSet(0);
				// Only the first toolbar set is loaded now; others load when chosen from the
				// popup.
				startLoader(tmpls0 != null ? tmpls0.getPath() : null, null, 65536L, false);
			} else {
				toolTmplHandler.tmplcards = null;
				bigbar.tmplcards = null;
			}
			n = largeTmplHandler.getSetCount();
			if (n > 0) {
				JPanel[] cards = new JPanel[n];
				for (int i=0; i<n; i++) {
					cards[i] = new JPanel();
				}
				largeTmplHandler.tmplcards = cards;
				// Large sets 128 to 255 load at once; lower sets load when their menu checkbox is
				// ticked, and slots without a set are skipped.
				for (int i=128; i <= 255; i++) {
					TemplateSet tg = largeTmplHandler.getSet(i);
					String s = (tg != null) ? tg.getPath() : null;
					if (s != null)
						startLoader(s, null, 65792 + i, false);
				}
			} else {
				largeTmplHandler.tmplcards = null;
			}
			if (xtmplsFile != null) {
				startLoader(xtmplsFile, null, 65791L, false);
			}
			if (abbrevGroupsFile != null) {
				startLoader(abbrevGroupsFile, null, 66048L, false);
			}
		}
	}

	private void setMenuBar(JRootPane rootPane, JMenuBar menubar) {
		// Without a root pane or with menu bars disabled this does nothing.
		if (rootPane == null || !hasmenubar)
			return;
		
		boolean changed = false;
		// An existing Marvin menu bar in the root pane is updated in place; otherwise the bar is
		// installed when different.
		if (getMarvinMenuBar(rootPane) != null) {
			changed = updateMarvinMenuBar(rootPane, menubar);
		} else {
			if (rootPane.getJMenuBar() != menubar) {
				rootPane.setJMenuBar(menubar);
				changed = true;
			}
		}
		
		// Listeners, layout and colours are only updated when the bar actually changed.
		if (changed) {
			for (int i=0; i<menuBarChangeListeners.size(); i++) {
				MenuBarChangeListener l = (MenuBarChangeListener) menuBarChangeListeners.elementAt(i);
				l.menuBarChanged(menubar);
			}

			rootPane.validate();
			Color bg = getBackground();
			Color fg = getForeground();
			if (menubar != null) {
				setColors(menubar, bg, fg);
				menubar.repaint();
			}
		}
	}


    protected JMenuBar createSketcherMenuBar()
    {
	JMenuBar menubar = new JMenuBar();

	// The pages menu joins the bar only while page settings are enabled.
	makeFileMenu(menubar);
	makeEditMenu(menubar, true);
        makePagesMenu(menubar);
	menubar.add(createViewMenu());
	menubar.add(createInsertMenu());
	addToolsMenu(menubar,null);
	// Help is named "help"; updatePagesMenu inserts the pages menu before the last menu.
	addHelpMenu(menubar, false,null).setName("help");

	return menubar;
    }


    protected JMenuBar createViewButtonMenuBar()
    {
	JMenuBar menubar = new JMenuBar();

	menubar.add(createViewMenu());
	addHelpMenu(menubar,false,null).setName("help");

	return menubar;
    }

    public void makePagesMenu(JMenuBar menubar){
       	pagesMenu = createMenu("pages");
        
        // menuSelected enables or disables the items each time the menu opens.
        pagesMenu.addMenuListener(this);

        MolEditor med = sketchCanvas.getEditor();
        MDocument document = med.getDocument();
        // The menu is always built but only added when the document's page settings are enabled.
        if ((document != null) && (document.getPageSettings().isEnabled())){
            menubar.add(pagesMenu);
        }
        fitPageWidthAction.addTo(pagesMenu,0);
        fitPageHeightAction.addTo(pagesMenu,0);        
        fitPageAction.addTo(pagesMenu,0);
        pagesMenu.addSeparator();
        previousPageAction.addTo(pagesMenu,0);
        nextPageAction.addTo(pagesMenu,0);
        firstPageAction.addTo(pagesMenu,0);
        lastPageAction.addTo(pagesMenu,0);
        goToPageFromMenuAction.addTo(pagesMenu,0);
    }

    public JMenu createViewMenu()
    {
	JMenu menu = createMenu("view");
	menu.setName("view");

	JMenu submenu;

	submenu = createTransformMenu(false);
	menu.add(submenu);
	addTransformViewMenuItems(submenu, false,null);

	addViewSubmenus(menu, false,null);

	menu.addSeparator();

        // The view panel class is looked up by name: when missing, no viewer items are added; when
        // present, they are added only without a parent panel.
        boolean viewAvailable = true;
        try {
            Class viewPanel =
                Class.forName("beldetia.marvin.view.swing.ViewPanel");
            viewAvailable = getParentMolPanel() == null;
            viewPanel = null;
        } catch (ClassNotFoundException e) {
            viewAvailable = false;
        }
        if (viewAvailable) {
            openMView2dAction.addTo(menu,0);
            openMView3dAction.addTo(menu,0);
        }

        addMSpaceMenuItem(menu, false,null);

        // The detach item is offered only to an applet class with exactly that name; while
        // detached it is enabled only when the applet is at least 400 by 300.
        if (applet != null &&
                applet.getClass().getName().equals("JMSketch")) {
            windowSketcherAction.addTo(menu,0);
            if (isDetached()) {
                Dimension sz = applet.getSize();
                windowSketcherAction.setEnabled(sz.width >= 400 && sz.height >= 300);
            }
        }
        windowMoreAction.addTo(menu,0);
        toolbarVisibleAction.addTo(menu,0);

	return menu;
    }


    public JMenu createInsertMenu()
    {
	JMenu menu = createMenu("insert");
	JMenu submenu;

	// Sets 128 to 254 come first, a separator, then sets 0 to 126.
	if (largeTmplHandler.getSetCount() > 0)
	{
	    submenu = SwingUtil.createMenu(RESOURCES, "insertTemplateMenuLabel");
	    menu.add(submenu);
            int n = addTemplateMenuItems(submenu, 128, 255);
            if (n != 0) // separate the sets of 128..254 from the rest
                submenu.addSeparator();
            addTemplateMenuItems(submenu, 0, 127);
	}
	
	submenu = SwingUtil.createMenu(RESOURCES, "insertGroupMenuLabel");
	menu.add(submenu);
	initAbbrevGroupsMenu(submenu);
        // Remembered so initAbbrevGroups can refill it later.
        groupsMenu = submenu;
        
        addMObjectPlugins(menu);

	return menu;
    }

    /**
     * Adds template set menu items to submenu and returns their number.
     * The first..last-1 range may be larger than the
     * actual number of items.
     */
    private int addTemplateMenuItems(JMenu submenu, int first, int last) {
        // The upper bound is exclusive and capped by the set count; null sets are skipped.
        int added = 0;
        for (; first<last && first<largeTmplHandler.getSetCount(); ++first) {
	    TemplateSet tmplsi = largeTmplHandler.getSet(first);
	    if (tmplsi != null) {
                String groupname = tmplsi.getName();
                JCheckBoxMenuItem item = new JCheckBoxMenuItem(groupname);
		// Each item is stored by set index, which templateMenuAction and closeWindows use.
		tmplCheckBoxMenuItems[first] = item;
                if(tmplsi.isSeparator()){
                    submenu.addSeparator();
                }
                submenu.add(item);
		item.addActionListener(this);
		
                // An item starts checked when its set's frame is already showing.
                CallbackIface fcbi = tmplsi.getFrameCBI();
                Window win = null;
                if(fcbi != null) {
		    win = (Window)fcbi.callback("getWindow", null);
                }
		if (win != null && win.isShowing()) {
                    item.setState(true);
                }
                ++added;
	    }
	}
        return added;
    }


    /**
     * Chooses which transform items appear from the selection and whether this is a popup.
     */
    protected void addTransformMenuItems(JMenu menu, boolean inPopup, 
            boolean addview)
    {
        MolEditor med = getEditor();
        // Without a selection the whole document is considered.
        MDocument seldoc = med.getSelectionDocument();
        if (seldoc.isEmpty()) 
            seldoc = med.getDocument();
        MoleculeGraph selmol = seldoc.getMainMoleculeGraph();
        // Move modes appear in the main menu and in popups with more than one selected point.
        boolean addmove = !inPopup || med.getSelectedPointCount() > 1;
        // Flips appear for several objects, for a non-empty graph that is not one atom, or in the
        // main menu without view items. Example: a popup over one selected atom gets neither moves
        // nor flips.
        boolean addflip = seldoc.getObjectCount() > 1 || 
            !selmol.isEmpty() && !selmol.isAtom() || !inPopup && !addview;
        if (addmove) {
            int flags = inPopup ? 44 : 0;
            // Flag 0x80 is always added to the move actions.
            flags |= 0x80;
            selectionMoveActions.addTo(menu, 0, flags);
        } else if (addview)
            addTransformViewMenuItems(menu, inPopup, null);
        if (addflip) {
            if (!addmove && addview)
                menu.addSeparator();
            addEditFlipMenu(menu, inPopup, null);
        }
        if (addmove && addview) {
            if (addflip)
                menu.addSeparator();
            addTransformViewMenuItems(menu, inPopup, null);
        }
    }

    public void makeFileMenu(JMenuBar menubar)
    {
	JMenu menu = createMenu("file");
	menubar.add(menu);

        newAction.addTo(menu,0);
	openAction.addTo(menu,0);
	closeAction.addTo(menu,0);
	menu.addSeparator();
	saveAction.addTo(menu,0);
	saveAsAction.addTo(menu,0);
	
	addSaveImageMenu(menu,null);
	menu.addSeparator();
        documentSettingsAction.addTo(menu,0);
	
	printAction.addTo(menu,0);
    }

    public void makeEditMenu(JMenuBar menubar, boolean mol)
    {
	JMenu menu = createMenu("edit");
	menubar.add(menu);
	JMenu submenu;

	undoAction.addTo(menu,0);
	redoAction.addTo(menu,0);
	menu.addSeparator();
	// Clipboard items come first after undo and redo.
	addClipboardMenuItems(menu, false, mol, null);

	menu.addSeparator();
        
	submenu = createTransformMenu(false);
	menu.add(submenu);
	addTransformMenuItems(submenu, false, false);

	if (mol)
	    addEditCleanMenu(menu, false,null);
	if (mol)
        {
            menu.add(new JSeparator());
            addEditAddMenu(menu, false,null);
            addEditRemoveMenu(menu, false,null);
	    
            menu.add(new JSeparator());
	    addEditBondsMenu(menu, false,null);
            
	    // The S-group submenu gets Create Group at position 0, a separator at 1, and Ungroup
	    // appended.
	    submenu = addEditSgroupMenu(menu, false,null);
            editSgroupMenu = submenu;
	    groupCreateAction.insertTo(submenu,0,16);
            submenu.insertSeparator(1);
            submenu.addSeparator();
            sgroupUngroupAction.addTo(submenu,0);

            menu.add(submenu = SwingUtil.createMenu(RESOURCES, "reactionMenuLabel", true));
            addEditReactionMenuItems(submenu, false);
            
            addEditAttributesMenu(menu, false,null);
        }
        
	getFormatMoleculeAction().addTo(menu,0);
       
        menu.add(new JSeparator());
        
	getEditSourceAction().addTo(menu,0);
        
        menu.addSeparator();

	getEditPreferencesAction().addTo(menu,0);

	if (sketchCanvas != null)
	    sketchCanvas.updateEditMenu();
    }


    void addClipboardMenuItems(Container menu, final boolean inPopup, final boolean mol,
            Object target)
    {
        // Popup menus get flag 44 and fewer items than the main menu.
        int f = inPopup? 44 : 0;
        MolEditor med = getEditor();
        MDocument sel = med.getSelectionDocument();
        MoleculeGraph molg = sel.getMainMoleculeGraph();     
        
	getCopyAction().addTo(menu,f, target);
        
        // In a popup, SMILES copy needs a simple molecule or everything selected, and a non-empty
        // graph.
        if (mol && (!inPopup || 
                (sel.isSimpleMolecule() || med.isAllSelected()) && !molg.isEmpty())) 
            getCopySMILESAction().addTo(menu,f, target);
        
        cutAction.addTo(menu,f, target);
        
        // In a popup, paste and select all appear only when nothing is selected.
        if (!inPopup || sel.isEmpty()) 
            getPasteAction().addTo(menu,f, target);
        
        if (!inPopup || sel.isEmpty()) 
            selectAllAction.addTo(menu,f, target);
    }

    private void createMButtonPainter(Molecule molecule, Dimension screen)
    {
	// The preview painter has its own settings, starting from a copy of the canvas display
	// options.
	MolPainterCommon common = new MolPainterCommon();
	int opts = painterCommon.getDispopts();
        common.setDispopts(opts);
	MolPainter painter = new MolPainter(common);
	painter.setAtomSize(getUserSettings().getAtomSize());
	if (molecule != null)
	    painter.setBoundsFor(molecule,false);
	if (screen != null)
	{
	    painter.setScreen(screen);
	    painter.setScale(painter.maxScale(screen));
	}

	mpainter = painter;
    }

    
    private boolean copyInTextBox()
    {
        // Returns false when keyboard input has no text to copy.
        String text = keyboardInput.getTemporaryTextClipboardContents();
        if(text != null){
            Transferable transferable = new StringSelection(text);
            getMClipboard().setContents(transferable, null);
            return true;
        }
        return false;
    }

    
    private boolean pasteInTextBox(MTextBox textBox)
    {
        if (textBox != null)
        {
            // The selection module supplies the clipboard text.
            CallbackIface msel = (CallbackIface)MarvinModule.load("common.swing.MolSelection", this);

            Object[] args = new Object[2];
            args[0] = new Integer(getDebug());
            args[1] = this;
            String s = (String)msel.callback("pasteString",args);
            if (s != null)
            {
                textBox.addString(s);
                // The text is added to the box and historized so it can be undone; without text
                // the canvas is reset.
                getEditor().historize();
                sketchCanvas.repaint();
                return true;
            }
            sketchCanvas.reset();
        }
        return false;
    }

    
    public void autoScale()
    {
	// autoScale uses the preview painter to measure, creating one with implicit hydrogens set to
	// "all".
	if (mpainter == null)
	{
	    createMButtonPainter(null,null);

	    // Display option 0x400 is added when atom symbols are hidden in 3D.
	    MolPainterCommon common = mpainter.getCommon();
            // set display option 0x400 if atom symbols are not drawn in 3D
            if (!common.isAtomSymbolsVisible3D()) {
                int opts = common.getDispopts();
                opts |= 0x400;
                common.setDispopts(opts);
            }
            common.setImplicitH("all");
	}
	
	Molecule mol = sketchCanvas.getMol();
	Dimension bsize = sketchCanvas.getSize();

	// Scrollbar thickness is subtracted only when the canvas has a positive area.
	if (bsize.width * bsize.height > 0)
	{
	    bsize.width -= getScrollbarExt();
	    bsize.height -= getScrollbarExt();
	}
        
        MolEditor med = getEditor();

        // multipage
	if(mol == null) {
            // A null molecule leaves scale and scroll position unchanged.
            return;
        } else if (mol.getGraphUnion().getAtomCount() > 0) {
            // With atoms, the scale fits the molecule, or in multipage mode the bounding rectangle
            // of molecule and pages.
            mpainter.setBoundsFor(mol, false);
            if(med.isMultipageEnabled()){
                setMaxScale(bsize, mpainter.calcMolMultipageBoundingRectangle(med.getDocument()));
            }else{
                setScale(mpainter.maxScale(bsize));
            }
	} else if(med.isMultipageEnabled()){
            // With no atoms, only multipage mode rescales, to fit the pages; otherwise the scale
            // stays and the view is only recentred.
            setMaxScale(bsize, mpainter.calcMolMultipageRectangle(med.getDocument()));
        }

	scrlpos = false;
	setScrollbars();
    }

    
    /**
     * Takes the tighter of the width and height ratios and multiplies it by 1.54. Example: canvas
     * 600x400 and bounds 300x400 give ratios 2 and 1, so the scale becomes 1.54.
     */
    private void setMaxScale(Dimension bsize, Dimension bounds){
        double m1 = (double)bsize.width/bounds.width;
        double m2 = (double)bsize.height/bounds.height;
        double m = m1 > m2 ? m2 : m1;
        setScale(m * 1.54);
    }

    
    protected void clean2dWedgeBonds() {
        Molecule m = getMol();
        clean2dWedgeBonds(0, m);
    }

    protected void clean3dSelConf() {
        Molecule m = getMol();
        clean3dSelConf(0, m);
    }

    public void updateConformerGrinvCC(Molecule mol) {
        calcConformersUpdateGrinvCC(mol);
    }

    
    /**
     * Command strings must match the names actionPerformed tests for.
     */
    private void initActions() {
        newAction = new MAction("new", GRESOURCES.getString("new"), SwingUtil.getCommandKeyStroke(KeyEvent.VK_DELETE));
        openAction = new MAction("open", GRESOURCES.getString("open"), SwingUtil.getCommandKeyStroke(KeyEvent.VK_O));
        closeAction = new MAction("close", GRESOURCES.getString("close"), SwingUtil.getCommandKeyStroke(KeyEvent.VK_W));
        // Close starts enabled only outside an applet.
        closeAction.setEnabled(applet == null);
        saveAction = new MAction("save", GRESOURCES.getString("save"), SwingUtil.getCommandKeyStroke(KeyEvent.VK_S));
        // Save As uses the platform menu shortcut key plus Shift with S.
        saveAsAction = new MAction("saveAs", GRESOURCES.getString("saveAs"), 
                KeyStroke.getKeyStroke(KeyEvent.VK_S, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.SHIFT_MASK));
        printAction = new MAction("print", GRESOURCES.getString("print"), SwingUtil.getCommandKeyStroke(KeyEvent.VK_P));
        undoAction = new MAction("undo", GRESOURCES.getString("undo"), SwingUtil.getCommandKeyStroke(KeyEvent.VK_Z));
        redoAction = new MAction("redo", GRESOURCES.getString("redo"), SwingUtil.getCommandKeyStroke(KeyEvent.VK_Y));
        // Cut has two shortcuts, the command key with X and Shift+Delete.
        cutAction = createAction("cut", GRESOURCES.getString("cut"), new KeyStroke[]{
            SwingUtil.getCommandKeyStroke(KeyEvent.VK_X), KeyStroke.getKeyStroke(KeyEvent.VK_DELETE,
            InputEvent.SHIFT_MASK)});
        selectAllAction = new MAction("selectAll", GRESOURCES.getString("selectAll"), SwingUtil.getCommandKeyStroke(KeyEvent.VK_A));
        hflipAction = new MAction("hflip", RESOURCES.getString("flipHorizontalLabel"));
        vflipAction = new MAction("vflip", RESOURCES.getString("flipVerticalLabel"));
        groupCreateAction = new MAction("createGroup", RESOURCES.getString("groupCreateLabel"));
        sgroupExpandAction = new MAction("expandSgroup", RESOURCES.getString("sgroupExpandLabel"));
        sgroupContractAction = new MAction("contractSgroup", RESOURCES.getString("sgroupContractLabel"));
        sgroupUngroupAction = new MAction("ungroupSgroup", RESOURCES.getString("sgroupUngroupLabel"));
        sgroupRemoveAction = new MAction("removeSgroup", RESOURCES.getString("sgroupRemoveLabel"));
        attachDataAction = new MAction("attachData", RESOURCES.getString("attachDataLabel"));
        editDataAction = new MAction("editData", RESOURCES.getString("editDataLabel"));
        deleteDataAction = new MAction("deleteData", RESOURCES.getString("deleteDataLabel"));
        formatAction = new MAction("format", RESOURCES.getString("formatLabel"));
        formatMoleculeAction = new MAction("formatMolecule", RESOURCES.getString("formatMoleculeLabel"));
        mapAtomsAction = new MAction("mapAtoms", RESOURCES.getString("mapAtomsLabel"));
        unmapAtomsAction = new MAction("unmapAtoms", RESOURCES.getString("mapAtomsLabel"));
        reactionGroupFragsAction = new MAction("reactionGroupFrags", RESOURCES.getString("reactionGroupFragsLabel"));
        attributeAbscAction = new MAction("absc", RESOURCES.getString("attributeAbscLabel"));
        deleteAbscAction = new MAction("delabsc", RESOURCES.getString("attributeAbscLabel"));
        attributeRlogicAction = new MAction("rlogic", RESOURCES.getString("attributeRlogicLabel"));
        openMView2dAction = new MAction("openMView2D", RESOURCES.getString("openMView2dLabel"));
        openMView3dAction = new MAction("openMView3D", RESOURCES.getString("openMView3dLabel"));
        windowSketcherAction = new ToggleButtonAction("detachMode", RESOURCES.getString("windowSketcherLabel"));
        windowMoreAction  = new ToggleButtonAction("moreVisible", RESOURCES.getString("windowMoreLabel"), SwingUtil.getCommandKeyStroke(KeyEvent.VK_M));
        toolbarVisibleAction  = new ToggleButtonAction("toolbarVisible", RESOURCES.getString("toolbarVisibleLabel"));
        toolbarVisibleAction.setSelected(true);
        selectionMoveActions = new ToggleButtonActionGroup("selectionMove", 
                new String[] { "selectionMoveTranslate", "selectionMoveRotZ", "selectionMoveRot3D" },  
                MStringTokenizer.getStringArrayRC("selectionMoveLabels", RESOURCES));
        // All three move modes share the bare Shift accelerator; keyReleased cycles them with
        // nextSelectionTransformMode.
        selectionMoveActions.setAccelerator(0, KeyStroke.getKeyStroke(KeyEvent.VK_SHIFT, 0));
        selectionMoveActions.setAccelerator(1, KeyStroke.getKeyStroke(KeyEvent.VK_SHIFT, 0));
        selectionMoveActions.setAccelerator(2, KeyStroke.getKeyStroke(KeyEvent.VK_SHIFT, 0));
        documentSettingsAction = new MAction("documentSettings", GRESOURCES.getString("documentSettings"), null);
        fitPageWidthAction = new MAction("fitPageWidth", GRESOURCES.getString("fitPageWidth"), null);
        fitPageHeightAction = new MAction("fitPageHeight", GRESOURCES.getString("fitPageHeight"), null);
        fitPageAction = new MAction("fitPage", GRESOURCES.getString("fitPage"), null);
        previousPageAction = new MAction("previousPage", GRESOURCES.getString("previousPage"), null);
        nextPageAction = new MAction("nextPage", GRESOURCES.getString("nextPage"), null);
        firstPageAction = new MAction("firstPage", GRESOURCES.getString("firstPage"), null);
        lastPageAction = new MAction("lastPage", GRESOURCES.getString("lastPage"), null);
        goToPageFromMenuAction = new MAction("goToPageFromMenu", GRESOURCES.getString("goToPageFromMenu"), null);
        fitAction = new MAction("fit", GRESOURCES.getString("fit"), null);
    }

    
    private void initTransient() {
        abbrevGroupLock = new Object();
    }

    private MObjectPlugger getMObjectPlugger() {
        return sketchCanvas.getEditor().getMObjectPlugger();
    }

	
    /**
     * Initialises the plugger, gives it to the editor and builds one action per command.
     */
    private void setMObjectPlugger(MObjectPlugger plugger){
        MolEditor ed = getEditor();
        plugger.init(getDefaultLocales());
        ed.setMObjectPlugger(plugger);
        mObjectActions = new MAction [plugger.getCommandCount()];
        for (int i=0; i<plugger.getCommandCount(); i++){
            String s = plugger.getCommand(i);
            ResourceBundle rc = plugger.getCommandPluggerRC(i);
            MAction action = new MAction(s, rc.getString(s));
            Object iconobj = plugger.getCommandIcon(i);
            // Icons that are graphical objects are copied, scaled by 14.9 on each axis, drawn in
            // the painter's rotation, given thin lines and shown as 20x15 icons.
            if (iconobj!=null && iconobj instanceof MObject){
                MObject mo = (MObject)((MObject)iconobj).clone();
                CTransform3D t = new CTransform3D();
                t.setIdentity();
                t.m22 = t.m11 = t.m00 = 14.9;
                mo.transform(t, 0, ed.getPainter().getRTransformRef());
                if (mo instanceof beldetia.struc.graphics.MPolyline) ((beldetia.struc.graphics.MPolyline)mo).setThickness(1);
                action.putValue(Action.SMALL_ICON, new MolIcon(mo,20,15));
            }
            mObjectActions[i] = action;
        }
    }

    private void addMObjectPlugins(JMenu rootmenu){
        CommandPlugger p = getMObjectPlugger();
        Hashtable h = new Hashtable();
        for (int i=0; i<p.getCommandCount(); i++){
            String cmd = p.getCommand(i);
            String folder = p.getCommandFolder(cmd);
            JMenu menu = rootmenu;
            if (!folder.equals("")){
                menu = addFolder(p, rootmenu, h, folder);
            }
            // Actions are placed in the root menu or in their folder's submenu.
            mObjectActions[i].addTo(menu,0);
        }
    }

    /**
     * Builds a folder menu and its parents once, caching them by name.
     */
    private static JMenu addFolder(CommandPlugger p, JMenu rootmenu, Hashtable h, String name){
        JMenu menu = (JMenu)h.get(name);
        if (menu==null){
            // The first character is the path separator. Example: "/a/b" uses '/' and builds "/a"
            // first; for "/a" the separator index is 0, so it sits under the root.
            char sep = name.charAt(0);
            int i = name.lastIndexOf(sep);
            JMenu pmenu = rootmenu;
            if (i>0){
                pmenu = addFolder(p, rootmenu, h, name.substring(0,i));
            }
            // Folder labels come from the plugger's resource bundle for the full folder name.
            ResourceBundle rc = p.getFolderPluggerRC(name);
            pmenu.add( menu = SwingUtil.createMenu(rc, name) );
            h.put(name, menu);
        }
        return menu;
    }

    
    /** JToolBars other than the main toolbar that are added with a constraint other than
     * "North" or "South" are placed "North" with horizontal orientation.
     */
    protected void addImpl(Component comp, Object constraints, int index) {
        // Applies only under a BorderLayout; the main toolbar keeps any constraint it is added
        // with.
        if (getLayout() instanceof BorderLayout && comp instanceof JToolBar) {
            if (comp != bigbar.toolbar && !constraints.equals(BorderLayout.NORTH) && !constraints.equals(BorderLayout.SOUTH)) {
                constraints = BorderLayout.NORTH;
                ((JToolBar)comp).setOrientation(JToolBar.HORIZONTAL);
            }
        }
        super.addImpl(comp, constraints, index);
    }

    private void readObject(ObjectInputStream in)
        throws ClassNotFoundException, IOException {
        // Transient fields are rebuilt after the default fields are read.
        in.defaultReadObject();
        
        initTransient();
        
        //dnd must be initialized also
        sketchDnD = null;
        getDnD();
        
        // Merged groups and templates, popups and open dialogs are rebuilt from the restored
        // state.
        initAbbrevGroups();
        initUsrTemplates();
        sketchCanvas.initPopups();
        
        //special tool dialogs  must be initialized also
        if (rlogicDialog != null) rlogicDialog.callback("show", sketchCanvas.getMol());
        if (groupCreationDialogHandler != null) groupCreationDialogHandler.callback("show", sketchCanvas.getMol());
        if (attachDataDialogHandler != null) attachDataDialogHandler.callback("show", sketchCanvas.getMol());
        // The periodic table window is shown again if it was visible.
        if (moreWindow!=null && isMoreVisible()){
            Window w = (Window)moreWindow.callback("getWindow", null);
            showWindow(w);
        }
    }

    public static long getTotalInstanceNumber(){
        return total;
    }

    public static long getLiveInstanceNumber(){
        return live;
    }

    
    protected void finalize() throws Throwable{
        // live drops when a panel is finalized; debug mode logs it.
        live--;
        if (getDebug()!=0){
            System.err.println("SketchPanel#"+hashCode()+" died");
        }
        super.finalize();
    }

    /**
     * My-templates are enabled whenever the environment is not marked untrusted.
     */
    public boolean isMyTemplatesEnabled(){
        return !Environment.UNTRUSTED;
    }


	/* fits the drawing for width between the margins*/
	private void fitPageWidth(PageSettings ps) {
		// Rescales to fit the page width, then scrolls so the cell's left edge sits 2 units from
		// the left and the vertical offset the rescale caused is undone.
		MolEditor med = getEditor();
		
		DPoint3 oldUpperLeft = med.getSelectedMultipageCell();
		double m = med.getWidthFitScale(sketchCanvas.getSize());
        setScale(getScale() * m);
		DPoint3 upperLeft = med.getSelectedMultipageCell();
		
		scroll((int)Math.ceil(upperLeft.x-2.0),
			   (int)Math.ceil(upperLeft.y-oldUpperLeft.y));  // scroll with delta
	}

	
	/* fits the drawing for height between the margins*/
	private void fitPageHeight(PageSettings ps) {
		// Same as fitPageWidth with the axes swapped: top edge at 2, horizontal drift undone.
		MolEditor med = getEditor();
		
		DPoint3 oldUpperLeft = med.getSelectedMultipageCell();
        double m = med.getHeightFitScale(sketchCanvas.getSize());
        setScale(getScale() * m);
		DPoint3 upperLeft = med.getSelectedMultipageCell();
		
		scroll((int)Math.ceil(upperLeft.x-oldUpperLeft.x),
			   (int)Math.ceil(upperLeft.y-2.0));
	}

	
	/** Centralises the page in the current page setting.		
	 */
	public void centraliseSelectedPage(PageSettings ps) {
		// Scrolls so the selected page cell is centred. Example: canvas 800 wide and cell 600 wide
		// scroll by the cell's x minus 100.
		MolEditor med = getEditor();
		
		int selectedPage = ps.getSelectedPage();
		
		Dimension canvasSize = sketchCanvas.getSize();
		
		// The selected page is set again before reading the cell, so the cell matches it.
		ps.setSelectedPage(selectedPage);
		DPoint3 upperLeft = med.getSelectedMultipageCell();
		Dimension d = med.getMultipageCellBounds();
		scroll( (int)Math.ceil(upperLeft.x - (canvasSize.width - d.width)/2),
				(int)Math.ceil(upperLeft.y - (canvasSize.height- d.height)/2) );
	}

	
	/* fits the page in the canvas*/
	private void fitPage(PageSettings ps) {
		// Fits the whole page using the smaller of the width and height factors.
		MolEditor med = getEditor();
		
		int selectedPage = ps.getSelectedPage();
		
		Dimension canvasSize = sketchCanvas.getSize();
		double m1 = med.getHeightFitScale(canvasSize);
		double m2 = med.getWidthFitScale(canvasSize);
        double m = Math.min(m1,m2);
        setScale(getScale() * m);
        
		ps.setSelectedPage(selectedPage);
		DPoint3 upperLeft = med.getSelectedMultipageCell();
		Dimension d = med.getMultipageCellBounds();
		// Height-limited: centre horizontally and put the top at 2; width-limited: put the left
		// edge at 2 and centre vertically.
		if (m==m1) 
			scroll( (int)Math.ceil(upperLeft.x - (canvasSize.width - d.width)/2),
					(int)Math.ceil(upperLeft.y - 2.0)                            );
		else
			scroll( (int)Math.ceil(upperLeft.x - 2.0),
					(int)Math.ceil(upperLeft.y - (canvasSize.height - d.height)/2) );
	}

	
	/* Changes the current page to the previous page. If the current page is the first one
	   then it stays on the first page.*/
	private void previousPage(PageSettings ps) {
		// Clamps at page 0.
		int previousPage = ps.getSelectedPage() - 1;
		if (previousPage >= 0)
			ps.setSelectedPage(previousPage);
		else
			ps.setSelectedPage(0);
		
		centraliseSelectedPage(ps);
		sketchCanvas.repaint();
		updateStatusBarSettings(ps);
	}

	
	/* Changes the current page to the next page. If the current page is the last one
	   then it stays on the last page.*/
	private void nextPage(PageSettings ps) {
		// The page count is columns times rows, last index count minus 1. Example: 2 columns and 3
		// rows give 6 pages, last index 5.
		int nextPage = ps.getSelectedPage() + 1;
		int lastPage = ps.getColumnCount() * ps.getRowCount() - 1;
		if (nextPage <= lastPage)
			ps.setSelectedPage(nextPage);
		else
			ps.setSelectedPage(lastPage);
		
		centraliseSelectedPage(ps);
		sketchCanvas.repaint();
		updateStatusBarSettings(ps);
	}

	
	/* Changes the current page to the first page.*/
	private void firstPage(PageSettings ps) {
		ps.setSelectedPage(0);
		
		centraliseSelectedPage(ps);
		sketchCanvas.repaint();
		updateStatusBarSettings(ps);
	}

	
	/* Changes the current page to the last page.*/
	private void lastPage(PageSettings ps) {
		ps.setSelectedPage(ps.getColumnCount() * ps.getRowCount() - 1);
		
		centraliseSelectedPage(ps);
		sketchCanvas.repaint();
		updateStatusBarSettings(ps);
	}

	
	/**
	 * Reads the 1-based page number from the status bar field; text that is not a number counts as
	 * 0.
	 */
	private void goToPage(PageSettings ps) {
		int x = 0;
		try {
			x = Integer.valueOf(selectedPageField.getText()).intValue();
		}
		catch (NumberFormatException ex) {
			// do nothing
		}
		
		// Out-of-range numbers show an error, and the current page is still centred.
		if (x > 0 && x <= ps.getColumnCount() * ps.getRowCount() )
			ps.setSelectedPage(x - 1);
		else {
			javax.swing.JOptionPane.showMessageDialog(
				sketchCanvas,
				GRESOURCES.getString("errorMessage"), 
				GRESOURCES.getString("errorTitle"), 
				javax.swing.JOptionPane.ERROR_MESSAGE);
		}
		centraliseSelectedPage(ps);
		sketchCanvas.repaint();
		updateStatusBarSettings(ps);
    }

    
    /** Implementation of MenuListener interface
     */
    public void menuCanceled(MenuEvent e) {}

    public void menuDeselected(MenuEvent e) {}

    /**
     * Refreshes the pages menu items each time the menu opens: disabled when multipage is off, all
     * enabled when it is on. The loops stop before index 0.
     */
    public void menuSelected(MenuEvent e){
    	MolEditor med = getEditor();
		if(!med.isMultipageEnabled()){ // disables the page menu items
			for (int i = pagesMenu.getItemCount()-1; i > 0; i--) {
				JMenuItem item = pagesMenu.getItem(i);
				if(item != null && (item.getActionCommand().equals("documentSettings") ||
						item.getActionCommand().equals("fitPageWidth") ||
						item.getActionCommand().equals("fitPageHeight") ||
						item.getActionCommand().equals("fitPage") ||
						item.getActionCommand().equals("previousPage") ||
						item.getActionCommand().equals("nextPage") ||
						item.getActionCommand().equals("firstPage") ||
						item.getActionCommand().equals("lastPage") ||
						item.getActionCommand().equals("goToPageFromMenu")))
							item.setEnabled(false);
			}
		}
		else {  // enables all menu items
            for (int i = pagesMenu.getItemCount()-1; i > 0; i--) {
                JMenuItem item = pagesMenu.getItem(i);
                if(item != null) item.setEnabled(true);
            }
		}
		
    }

	
    /**
     * Adds or removes the pages menu to follow the document's page settings, then refreshes the
     * installed bar.
     */
    public void updatePagesMenu() {
    	MolEditor med = sketchCanvas.getEditor();
		MDocument document = med.getDocument();
		
		if (document == null || currentSketcherMenuBar == null)
			return;
		int added = -1;	
		for (int i = 0; i < currentSketcherMenuBar.getMenuCount() && added < 0; i++) {
			JMenu menu = (JMenu)currentSketcherMenuBar.getMenu(i);
			if (menu.getName() == "pages") added = i;
		}
		
		if ( document.getPageSettings().isEnabled() && added == -1) {
			// The menu is inserted before the last menu.
			currentSketcherMenuBar.add(pagesMenu, currentSketcherMenuBar.getMenuCount()-1);
		}
		else if ( (!document.getPageSettings().isEnabled()) && added >= 0 ) {
			currentSketcherMenuBar.remove(added);
		}
	
		// Detached sketchers use the frame's root pane.
		JRootPane root = isDetached() ? mframe.getRootPane() : getRootPane();
        updateMarvinMenuBar(root, currentSketcherMenuBar);
    }

    
    /** Adds/Removes the StatusBar component from Panel and
     *  updates its properties by the current page setting.
     */
    public void updateStatusBarSettings(PageSettings ps) {
        // In multipage mode the status bar is added once and shows the 1-based page and total;
        // previous and next disable at the ends. Otherwise it is removed.
        if(ps.isMultiPageEnabled()) {
			if (!this.isAncestorOf(statusBar)) {
				this.add(statusBar, BorderLayout.SOUTH);
				allowKeyListener(statusBar, this);
			}
			selectedPageField.setText(Integer.toString(ps.getSelectedPage()+1 ));
			allPagesLabel.setText(
				"   " + GRESOURCES.getString("of") + " " + ps.getColumnCount() * ps.getRowCount());
			previousPageButton.setEnabled(ps.getSelectedPage() != 0);
			int lastPage = ps.getRowCount() * ps.getColumnCount() - 1;
			nextPageButton.setEnabled(ps.getSelectedPage() != lastPage);
		}
		else if (this.isAncestorOf(statusBar))
			this.remove(statusBar);
    }

	
    /** Shows the Print dialog
     */
    public void startPrint(){
        // The print module gets atom size, bond spacing, display options and the document; the
        // busy cursor ends before its dialogs appear.
        CallbackIface mm = (CallbackIface)MarvinModule.load("common.swing.Print", this);
        if (mm!=null){
            mm.callback("setAtomSize", new Double(getUserSettings().getAtomSize()));
            mm.callback("setBondSpacing", new Double(getBondSpacing()));
            mm.callback("setDispopts", new Integer(painterCommon.getDispopts()));
			MolEditor medit = getEditor();
			mm.callback("setDocument", medit.getDocument());
			endHourglass();
			mm.callback("print", this);
		}
    }

    /**
     * Checks for the "print" action that this environment may print; if not, reports it, ends
     * the hourglass and returns false.
     */
    private boolean printSetup() {
        // Asking for a printer job throws SecurityException when printing is not allowed; that
        // case is reported and false returned.
        try {
            java.awt.print.PrinterJob.getPrinterJob();
            return true;
        } catch (SecurityException ex) {
            endHourglass();
            firewallError(ex, null);
            return false;
        }
    }

    /**
     * Prints through the Print module, which shows its page and print dialogs first.
     * @param sw 1 prints the editor's document fitted on the page, other values the visible
     *        part of the panel
     * @param fit the document is fitted on the page (the Print module always fits it)
     * @param visible print the visible part of the panel instead of the document
     */
    private void printIt(int sw, boolean fit, boolean visible) {
        // Mode 1 without visible printing goes through startPrint with all settings; other cases
        // just print this panel.
        if (sw == 1 && !visible) {
            startPrint();
            return;
        }
        CallbackIface mm = (CallbackIface)MarvinModule.load("common.swing.Print", this);
        endHourglass();
        if (mm != null) {
            mm.callback("print", this);
        }
    }

    /* Zooms and scrolls so that the selection (or the given molecules) fits the canvas.
     * @param selection fit the current selection instead of the given molecules
     * @param molg molecules to fit when selection is false
     * @param id passed on to the painter's fitFragment
    */
    public void fitFragment(boolean selection, MoleculeGraph[] molg, int id) {
		// Lets the painter fit the fragment, then scales the panel by the same ratio and scrolls
		// to the returned bounds.
		MolEditor med = getEditor();

        double oldScale = med.getPainter().getScale();
		Dimension canvasSize = sketchCanvas.getSize();
		if(med != null) {
			Rectangle bounds = null;
			if (selection) {
				MoleculeGraph[] mg = new MoleculeGraph[1];
				mg[0] = med.getSelectionMolecule();
				// An empty selection leaves the view unchanged.
				if (mg[0].isEmpty()) return;
                bounds = med.getPainter().fitFragment(selection, mg, id, canvasSize);

                // Example: painter scale 20 before and 30 after, panel scale 26.4 becomes 39.6.
                setScale(med.getPainter().getScale() / oldScale * getScale());
			}
			else {
				bounds = med.getPainter().fitFragment(selection, molg, id, canvasSize);
                setScale(med.getPainter().getScale() / oldScale * getScale());
			}
			scroll(bounds.x, bounds.y);
		}
	}

	
	/** Creates a SketchMode for the given molecule and sets it as the current sketch mode.
	 */
	public SketchMode createSM(Molecule m){
		// The new mode becomes current and every other button is released.
		SketchMode sm = getEditor().createSM(m, true, this);
		setSketchMode(sm, false, false, false, true);
		return sm;
	}

	private void setCurrentMenubarEnabled(boolean enabled){
		if (currentSketcherMenuBar == null) {
			return;
		}
		// The bar and each of its menus are enabled or disabled.
		currentSketcherMenuBar.setEnabled(enabled);
		int n = currentSketcherMenuBar.getMenuCount();
		for (int i=0; i<n; i++){
			currentSketcherMenuBar.getMenu(i).setEnabled(enabled);
		}
	}

	
	private void setBigToolbarEnabled(boolean enabled){
		// The toolbar, zoom buttons, extra template panel and every template card follow the
		// enabled state.
		if (bigbar.toolbar == null) return;
		bigbar.toolbar.setEnabled(enabled);
		Component[] comps = bigbar.toolbar.getComponents();
		for (int i=0; i<comps.length; i++){
			comps[i].setEnabled(enabled);
		}
		comps = zoomButtons.panel.getComponents();
		for (int i=0; i<comps.length; i++){
			comps[i].setEnabled(enabled);
		}

		bigbar.xtmplPanel.setEnabled(enabled);
		comps = bigbar.xtmplPanel.getComponents();
		for (int i=0; i<comps.length; i++){
			comps[i].setEnabled(enabled);
		}

		for (int i=0; bigbar.tmplcards!=null && i<bigbar.tmplcards.length; i++){
			JPanel card = bigbar.tmplcards[i];
			card.setEnabled(enabled);
			comps = card.getComponents();
			for (int j=0; j<comps.length; j++){
				comps[j].setEnabled(enabled);
			}
		}
	}

	
	/**
	 * Mouse handlers check isEnabled, so a disabled panel ignores presses and releases as well as
	 * its controls.
	 */
	public void setEnabled(boolean enabled){
		super.setEnabled(enabled);
		sketchCanvas.setEnabled(enabled);
		if (hscrollbar!=null) hscrollbar.setEnabled(enabled);
		if (vscrollbar!=null) vscrollbar.setEnabled(enabled);
		
		setCurrentMenubarEnabled(enabled);
		setBigToolbarEnabled(enabled);
	}
}
