package beldetia.marvin.sketch.swing;
import beldetia.marvin.common.swing.MAction;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.ToggleButtonAction;
import beldetia.marvin.common.swing.ToggleButtonActionGroup;
import beldetia.marvin.sketch.KeyboardInput;
import beldetia.marvin.sketch.MObjectPlugger;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.TemplateSet;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolPainter;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.marvin.util.SwingUtil;
import beldetia.marvin.util.text.MStringTokenizer;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.graphics.MTextBox;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowListener;
import java.util.ResourceBundle;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.event.MenuListener;

/**
 * Swing sketcher panel that builds the menu bar, the insert, edit and view menus and the actions
 * behind them. It also keeps a separate painter used for automatic scaling.
 */
public class SketchPanel extends MolPanel
        implements MouseListener, ActionListener, AdjustmentListener,
        ComponentListener, WindowListener, MenuListener

{
    public static final ResourceBundle RESOURCES;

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
    private MAction openMView2dAction;
    private MAction openMView3dAction;

    private ToggleButtonActionGroup selectionMoveActions;

    private SketchCanvas sketchCanvas = null;
    /**
     * Transient, so it is lost on deserialization; initTransient() creates it again.
     */
    private transient Object abbrevGroupLock = new Object();
    private transient KeyboardInput keyboardInput;
    private MolPainter mpainter = null;
    private TemplateSetHandler largeTmplHandler = null;

    private JMenu editSgroupMenu = null;
    private JMenu groupsMenu = null;
    
    private JMenu pagesMenu;

    /**
     * Indexed by template set index, not by menu position, so it must hold at least getSetCount()
     * slots.
     */
    JCheckBoxMenuItem[] tmplCheckBoxMenuItems;
    private boolean scrlpos;


    /**
     * Menu order here is the order shown in the menu bar.
     */
    protected JMenuBar createSketcherMenuBar()
    {
	JMenuBar menubar = new JMenuBar();

	makeFileMenu(menubar);
	makeEditMenu(menubar, true);
        makePagesMenu(menubar);
	menubar.add(createViewMenu());
	menubar.add(createInsertMenu());
	addToolsMenu(menubar,null);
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

    /**
     * Needs sketchCanvas and the page actions from initActions() to be set before it is called.
     */
    public void makePagesMenu(JMenuBar menubar){
       	pagesMenu = createMenu("pages");
        
        pagesMenu.addMenuListener(this);

        MolEditor med = sketchCanvas.getEditor();
        MDocument document = med.getDocument();
        // The pages menu is always built and filled, but it only goes into the menu bar when a
        // document exists and has page settings enabled.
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

        // The 2D and 3D viewer items need the viewer class to be loadable and this panel to have
        // no parent MolPanel.
        boolean viewAvailable = true;
        try {
            Class viewPanel =
                Class.forName("beldetia.marvin.view.swing.ViewPanel");
            viewAvailable = getParentMolPanel() == null;
            // The class is only probed for presence; the reference is dropped.
            viewPanel = null;
        } catch (ClassNotFoundException e) {
            viewAvailable = false;
        }
        if (viewAvailable) {
            openMView2dAction.addTo(menu,0);
            openMView3dAction.addTo(menu,0);
        }

        addMSpaceMenuItem(menu, false,null);

        // The detach toggle appears only under the JMSketch applet. When detached, it is enabled
        // only if the applet is at least 400x300.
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

	// The template submenu is created only when at least one set exists.
	if (largeTmplHandler.getSetCount() > 0)
	{
	    submenu = SwingUtil.createMenu(RESOURCES, "insertTemplateMenuLabel");
	    menu.add(submenu);
            // Sets 128..254 are listed before 0..127. The end index is exclusive, so set 255 is
            // never added here.
            int n = addTemplateMenuItems(submenu, 128, 255);
            if (n != 0) // separate the sets of 128..254 from the rest
                submenu.addSeparator();
            addTemplateMenuItems(submenu, 0, 127);
	}
	
	submenu = SwingUtil.createMenu(RESOURCES, "insertGroupMenuLabel");
	menu.add(submenu);
	initAbbrevGroupsMenu(submenu);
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
        int added = 0;
        // Stops at the set count even if last is larger, so callers may pass a wide range.
        for (; first<last && first<largeTmplHandler.getSetCount(); ++first) {
	    TemplateSet tmplsi = largeTmplHandler.getSet(first);
	    // Null sets are skipped and not counted.
	    if (tmplsi != null) {
                String groupname = tmplsi.getName();
                JCheckBoxMenuItem item = new JCheckBoxMenuItem(groupname);
		tmplCheckBoxMenuItems[first] = item;
                if(tmplsi.isSeparator()){
                    submenu.addSeparator();
                }
                submenu.add(item);
		item.addActionListener(this);
		
                CallbackIface fcbi = tmplsi.getFrameCBI();
                Window win = null;
                if(fcbi != null) {
		    win = (Window)fcbi.callback("getWindow", null);
                }
		// The check mark shows whether the set's own window is currently on screen.
		if (win != null && win.isShowing()) {
                    item.setState(true);
                }
                ++added;
	    }
	}
        return added;
    }


    protected void addTransformMenuItems(JMenu menu, boolean inPopup, 
            boolean addview)
    {
        MolEditor med = getEditor();
        // With nothing selected, the whole document is the transform target.
        MDocument seldoc = med.getSelectionDocument();
        if (seldoc.isEmpty()) 
            seldoc = med.getDocument();
        MoleculeGraph selmol = seldoc.getMainMoleculeGraph();
        // The menu bar always gets the move modes; a popup gets them only when more than one point
        // is selected.
        boolean addmove = !inPopup || med.getSelectedPointCount() > 1;
        // Flip is offered for several objects, for a non-empty graph that is not a single atom, or
        // in the menu bar when no view items are added.
        boolean addflip = seldoc.getObjectCount() > 1 || 
            !selmol.isEmpty() && !selmol.isAtom() || !inPopup && !addview;
        if (addmove) {
            // Popup gives 44 | 0x80 = 172; menu bar gives 0 | 0x80 = 128.
            int flags = inPopup ? 44 : 0;
            flags |= 0x80;
            selectionMoveActions.addTo(menu, 0, flags);
        } else if (addview)
            addTransformViewMenuItems(menu, inPopup, null);
        if (addflip) {
            // Separators go only between groups that are both present, so no menu starts or ends
            // with one.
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
            
	    submenu = addEditSgroupMenu(menu, false,null);
            editSgroupMenu = submenu;
	    // The group item is inserted at index 0 and its separator at index 1, above the inherited
	    // S-group items. Ungroup goes last, after its own separator.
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

	// The canvas may not exist yet while the panel is being built.
	if (sketchCanvas != null)
	    sketchCanvas.updateEditMenu();
    }


    void addClipboardMenuItems(Container menu, final boolean inPopup, final boolean mol,
            Object target)
    {
        // Popup items use flag 44, menu bar items 0, matching addTransformMenuItems.
        int f = inPopup? 44 : 0;
        MolEditor med = getEditor();
        MDocument sel = med.getSelectionDocument();
        MoleculeGraph molg = sel.getMainMoleculeGraph();     
        
	getCopyAction().addTo(menu,f, target);
        
        // In a popup, Copy SMILES needs a simple molecule or a full selection, and a non-empty
        // main graph.
        if (mol && (!inPopup || 
                (sel.isSimpleMolecule() || med.isAllSelected()) && !molg.isEmpty())) 
            getCopySMILESAction().addTo(menu,f, target);
        
        cutAction.addTo(menu,f, target);
        
        // In a popup, Paste and Select All appear only when nothing is selected.
        if (!inPopup || sel.isEmpty()) 
            getPasteAction().addTo(menu,f, target);
        
        if (!inPopup || sel.isEmpty()) 
            selectAllAction.addTo(menu,f, target);
    }

    private void createMButtonPainter(Molecule molecule, Dimension screen)
    {
	// The button painter gets a fresh MolPainterCommon carrying a copy of the panel's display
	// option bits. Options set on it later, such as 0x400 in autoScale, are not set on
	// painterCommon.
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
        String text = keyboardInput.getTemporaryTextClipboardContents();
        // Returns false with the clipboard untouched when the text box holds no temporary text.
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
            // The selection module is loaded by name; its pasteString call receives the debug
            // level and this panel.
            CallbackIface msel = (CallbackIface)MarvinModule.load("common.swing.MolSelection", this);

            Object[] args = new Object[2];
            args[0] = new Integer(getDebug());
            args[1] = this;
            String s = (String)msel.callback("pasteString",args);
            if (s != null)
            {
                textBox.addString(s);
                // The edit is historized before repainting so the inserted text becomes a history
                // step.
                getEditor().historize();
                sketchCanvas.repaint();
                return true;
            }
            // When there is nothing to paste, the canvas is reset and false is returned.
            sketchCanvas.reset();
        }
        return false;
    }
    
    public void autoScale()
    {
	// The painter is created once. The 0x400 option and implicit-H setting are applied only on
	// that first creation.
	if (mpainter == null)
	{
	    createMButtonPainter(null,null);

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

	// Scrollbar extent is subtracted only when the area is non-zero, so a component not yet laid
	// out keeps its 0 size.
	if (bsize.width * bsize.height > 0)
	{
	    bsize.width -= getScrollbarExt();
	    bsize.height -= getScrollbarExt();
	}
        
        MolEditor med = getEditor();

        // multipage
	if(mol == null) {
            return;
        } else if (mol.getGraphUnion().getAtomCount() > 0) {
            mpainter.setBoundsFor(mol, false);
            if(med.isMultipageEnabled()){
                setMaxScale(bsize, mpainter.calcMolMultipageBoundingRectangle(med.getDocument()));
            }else{
                setScale(mpainter.maxScale(bsize));
            }
	} else if(med.isMultipageEnabled()){
            setMaxScale(bsize, mpainter.calcMolMultipageRectangle(med.getDocument()));
        }

	// scrlpos must be cleared before setScrollbars() so the scrollbars are placed from the new
	// scale.
	scrlpos = false;
	setScrollbars();
    }
    
    /**
     * The smaller of the two ratios is used so both width and height fit, then multiplied by 1.54.
     * For example, bsize 400x300 and bounds 200x100 give m1 = 2.0 and m2 = 3.0, so the scale is
     * 2.0 * 1.54 = 3.08.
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
    
    private void initActions() {
        newAction = new MAction("new", GRESOURCES.getString("new"), SwingUtil.getCommandKeyStroke(KeyEvent.VK_DELETE));
        openAction = new MAction("open", GRESOURCES.getString("open"), SwingUtil.getCommandKeyStroke(KeyEvent.VK_O));
        closeAction = new MAction("close", GRESOURCES.getString("close"), SwingUtil.getCommandKeyStroke(KeyEvent.VK_W));
        // Close is enabled only when not running inside an applet.
        closeAction.setEnabled(applet == null);
        saveAction = new MAction("save", GRESOURCES.getString("save"), SwingUtil.getCommandKeyStroke(KeyEvent.VK_S));
        // Save As uses the platform menu shortcut key plus Shift on S.
        saveAsAction = new MAction("saveAs", GRESOURCES.getString("saveAs"), 
                KeyStroke.getKeyStroke(KeyEvent.VK_S, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.SHIFT_MASK));
        printAction = new MAction("print", GRESOURCES.getString("print"), SwingUtil.getCommandKeyStroke(KeyEvent.VK_P));
        undoAction = new MAction("undo", GRESOURCES.getString("undo"), SwingUtil.getCommandKeyStroke(KeyEvent.VK_Z));
        redoAction = new MAction("redo", GRESOURCES.getString("redo"), SwingUtil.getCommandKeyStroke(KeyEvent.VK_Y));
        // Cut has two key strokes: command+X and Shift+Delete.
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
        // The toolbar starts out visible, so its toggle starts selected.
        toolbarVisibleAction.setSelected(true);
        // The three command names pair by index with the labels read from "selectionMoveLabels",
        // and with accelerator indexes 0..2 below.
        selectionMoveActions = new ToggleButtonActionGroup("selectionMove", 
                new String[] { "selectionMoveTranslate", "selectionMoveRotZ", "selectionMoveRot3D" },  
                MStringTokenizer.getStringArrayRC("selectionMoveLabels", RESOURCES));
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
        // Recreates the transient lock after deserialization.
        abbrevGroupLock = new Object();
    }

    private MObjectPlugger getMObjectPlugger() {
        return sketchCanvas.getEditor().getMObjectPlugger();
    }
}
