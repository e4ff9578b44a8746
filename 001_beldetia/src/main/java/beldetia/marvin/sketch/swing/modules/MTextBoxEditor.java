/*
 * Runs the font toolbar and font menu that appear while a sketch text box is being edited, and
 * applies their choices to the current text attributes of that box. init must run first, because
 * it creates the actions and the toolbar. createMenuBar must run before update, because
 * updateSubScript works on the font menu items it builds. setMObject must run before any action
 * event, because actionPerformed reads the box. Every action reports to the single
 * actionPerformed, which branches on the command string, changes the box, repaints the canvas and
 * calls update to bring every control back in line with the box. beginEditing shows the toolbar
 * and starts a background thread that refreshes the default-font label twice a second. endEditing
 * removes the toolbar, remembers where it sat and stops that thread.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.common.swing.ActionButton;
import beldetia.marvin.common.swing.ActionMenuItem;
import beldetia.marvin.common.swing.ActionToggleButton;
import beldetia.marvin.common.swing.MAction;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.ToggleButtonAction;
import beldetia.marvin.common.swing.ToggleButtonActionGroup;
import beldetia.marvin.common.swing.modules.FontFamilySizeComponents;
import beldetia.marvin.sketch.swing.MObjectEditor;
import beldetia.marvin.sketch.swing.MultiBorderLayout;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.marvin.util.SwingUtil;
import beldetia.marvin.util.text.MStringTokenizer;
import beldetia.struc.MObject;
import beldetia.struc.graphics.MFont;
import beldetia.struc.graphics.MTextAttributes;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.graphics.MTextDocument;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLayeredPane;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class MTextBoxEditor extends MObjectEditor implements ActionListener {

    private static final ResourceBundle RESOURCES;
    
    /**
     * Selectable text colors; null is the default color.
     */
    private static final Color[] COLOR_VALUES = {
	null, // default color
	Color.black,
	Color.gray,
	Color.white,
	Color.red,
	Color.green,
	Color.blue,
	Color.yellow
    };
    
    static {
	// A missing bundle is fatal: the message is printed and the JVM exits with status 1, so
	// RESOURCES is never null once the class is loaded.
	ResourceBundle rc = null;
	try {
	    rc = MolPanel.getResourceBundle (MTextBoxEditor.class.getName ());
	}
	catch (MissingResourceException ex) {
            System.err.println(
	        "MTextBoxEditor.properties not found");
            System.exit(1);
        }
	RESOURCES = rc;
    }


    /**
     * The poll loop keeps running only while this field points at its own thread. Setting it to
     * null, or to a newer thread, ends the old loop after at most one 500 ms sleep.
     */
    private Thread updaterThread;
    
    private SketchPanel sketchPanel;
    private MTextBox textBox;

    private MAction defaultFontAction;
    private MAction regularFontAction;
    private ToggleButtonAction boldFontAction;
    private ToggleButtonAction italicFontAction;
    private FontFamilySizeComponents fontFamilySizeComps;
    
    private MAction colorChooseAction;
    private ToggleButtonActionGroup colorActions;
    
    private ToggleButtonAction subscriptAction;
    private ToggleButtonAction superscriptAction;
    private MAction endsubscriptAction;
    private MAction subsubscriptAction;
    private MAction subsuperscriptAction;
    
    private JMenu fontMenu;
    private JMenuItem subscriptMenuItem;
    private JMenuItem superscriptMenuItem;
    private JMenu subscriptSubMenu;
    private JMenu superscriptSubMenu;
    private JMenuItem subsubscriptMenuItem;
    private JMenuItem subsuperscriptMenuItem;
    private JMenuItem supersubscriptMenuItem;
    private JMenuItem supersuperscriptMenuItem;
    
    private AbstractButton subscriptButton;
    private AbstractButton superscriptButton;
    
    /**
     * Caches the default font last written into the menu label, so the label is rebuilt only when
     * the document's default font changes.
     */
    private MFont lastDefaultFont;
    private JMenuItem defaultFontMenuItem;
    
    private JMenuItem[] colorMenuItems;
    
    private JToolBar toolBar;
    /**
     * Starts as SOUTH. endEditing replaces it with the constraint the toolbar held in the layout,
     * so the next beginEditing puts the toolbar back in the same place.
     */
    private Object toolBarPosition = BorderLayout.SOUTH;
    
    private JColorChooser foregroundColorChooser;
    private AbstractButton colorChooserButton;
    
    
    public MTextBoxEditor () {
    }
    
    
    /**
     * Every action registers this editor as its listener, so all of them end up in
     * actionPerformed, told apart by the first constructor argument, which is the action command.
     * Call this before createMenuBar, because createFontMenu adds these same actions to the menu.
     */
    public void init (SketchPanel skpan) {
	sketchPanel = skpan;
	foregroundColorChooser = skpan.getForegroundColorChooser();
	ResourceBundle rc = RESOURCES;
	defaultFontAction = new MAction (
	    "defaultFont", rc.getString ("fontDefaultMenuLabel"), null);
	defaultFontAction.addActionListener (this);
	
	regularFontAction = new MAction (
	    "regularFont", rc.getString ("fontRegularMenuLabel"), null);
	regularFontAction.addActionListener (this);
	
	boldFontAction = new ToggleButtonAction (
	    "boldFont", rc.getString ("fontBoldMenuLabel"), null);
	boldFontAction.addActionListener (this);
	boldFontAction.putValue (
	    Action.SMALL_ICON, createImageIcon ("bold_16x16.png", null));
	
	italicFontAction = new ToggleButtonAction (
	    "italicFont", rc.getString ("fontItalicMenuLabel"), null);
	italicFontAction.putValue (
	    Action.SMALL_ICON, createImageIcon ("italic_16x16.png", null));
	italicFontAction.addActionListener (this);
	
	subscriptAction = new ToggleButtonAction (
	    "subscript", rc.getString ("subscriptMenuLabel"), null);
	subscriptAction.addActionListener (this);
	subscriptAction.putValue (
	    Action.SMALL_ICON, createImageIcon ("subscript_16x16.png", null));

	superscriptAction = new ToggleButtonAction (
	    "superscript", rc.getString ("superscriptMenuLabel"), null);
	superscriptAction.addActionListener (this);
	superscriptAction.putValue (
	    Action.SMALL_ICON, createImageIcon ("superscript_16x16.png", null));
	
	endsubscriptAction = new MAction (
	    "endsubscript", rc.getString ("endsubscriptMenuLabel"), null);
	endsubscriptAction.addActionListener (this);
	
	// The nested sub- and superscript actions reuse the plain labels. updateSubScript later
	// appends the nesting depth to the menu text, for example " (3)".
	subsubscriptAction = new MAction (
	    "subsubscript", rc.getString ("subscriptMenuLabel"), null);
	subsubscriptAction.addActionListener (this);
	
	subsuperscriptAction = new MAction (
	    "subsuperscript", rc.getString ("superscriptMenuLabel"), null);
	subsuperscriptAction.addActionListener (this);
	
	colorChooseAction = new MAction(
	    "chooseColor", rc.getString("colorChooseMenuLabel"), null);
	colorChooseAction.addActionListener(this);
	colorChooseAction.putValue(Action.SMALL_ICON,
	    new ImageIcon(getClass().getResource(
		"/beldetia/marvin/common/images/palette_16x16.png")));
	
	// Each color entry pairs a value from COLOR_VALUES with a label from the colorMenuLabels
	// resource, in the same order, so the first entry carries the null default color.
	colorActions = new ToggleButtonActionGroup(
	    "color", COLOR_VALUES,
	    MStringTokenizer.getStringArrayRC ("colorMenuLabels", rc));
	colorActions.addActionListener (this);
	
	//
	// Build the toolbar
	//
	GridBagLayout gbl = new GridBagLayout ();
	
	toolBar = new JToolBar ();
	toolBar.setOrientation (JToolBar.HORIZONTAL);
	toolBar.setLayout (gbl);

	GridBagConstraints gbc = new GridBagConstraints ();
	gbc.gridx = 0;
	gbc.anchor = GridBagConstraints.WEST;
	gbc.insets.right = 5;
	
	// create these settings for private only, the null values will be changed
	// when MTextBox is set into this editor:
	fontFamilySizeComps = new FontFamilySizeComponents(null, null, null, 0.0);
	fontFamilySizeComps.addActionListener(this);
	
	// The family and size components fill the first columns, one per gridx, and the style buttons
	// follow in the next columns.
	JComponent[] comps = fontFamilySizeComps.getJComponents();
	for (int i = 0; i < comps.length; i++) {
	    gbl.setConstraints (toolBar.add (comps[i]), gbc);
	    gbc.gridx++;
	} 
	
	AbstractButton b;


	toolBar.add (b = createStyleButton (boldFontAction));
	gbl.setConstraints (b, gbc);
	gbc.gridx++;
	
	toolBar.add (b = createStyleButton (italicFontAction));
	gbl.setConstraints (b, gbc);
	gbc.gridx++;
	
	toolBar.add (b = createIconButton (colorChooseAction));
	gbl.setConstraints (b, gbc);
	gbc.gridx++;
	colorChooserButton = b;
        
	toolBar.add (b = createStyleButton (subscriptAction));
	gbl.setConstraints (b, gbc);
	subscriptButton = b;
	gbc.gridx++;
        
	// Only this last column has weight, so it takes all spare width. With the WEST anchor, every
	// button stays packed against the left edge.
	gbc.weightx = 1;
	toolBar.add (b = createStyleButton (superscriptAction));
	gbl.setConstraints (b, gbc);
	superscriptButton = b;
	gbc.gridx++;
    }
    
    private ActionToggleButton createStyleButton (ToggleButtonAction act) {
	ActionToggleButton b = new ActionToggleButton (act);
	initButton (b, act);
	return b;
    }
    
    
    private JButton createIconButton (MAction act) {
	ActionButton b = new ActionButton (act);
	initButton (b, act);
	return b;
    }
    

    /**
     * Shows only the icon and puts the action name in the tooltip. The extra listener hands
     * keyboard focus back to the sketch panel after any click, so typing goes on into the text
     * box.
     */
    private void initButton (AbstractButton b, Action act) {
	b.setIcon ((Icon) act.getValue (Action.SMALL_ICON));
	b.setText ("");
	b.setToolTipText ((String) act.getValue (Action.NAME));
	b.setMnemonic (0);
	b.addActionListener (new ActionListener() {
	    public void actionPerformed (ActionEvent ev) {
		sketchPanel.requestKeyboardFocus();
	    }
	});
    }
    
    
    /**
     * Each call starts a new poller, and assigning the field ends any earlier loop. The sleeping
     * thread does not touch Swing itself; it queues updateDefaultFontMenuItem on the event
     * dispatch thread. An interrupt is ignored and the loop simply continues. The label update
     * reads textBox, so a text box must have been set by then.
     */
    public void beginEditing() {
	sketchPanel.add (toolBar, toolBarPosition);
	updaterThread = new Thread(new Runnable() {
	    public void run() {
		while (updaterThread == Thread.currentThread()) {
		    try {
			Thread.sleep (500);
			SwingUtilities.invokeLater (new Runnable() {
			    public void run() {
				updateDefaultFontMenuItem();
			    }
			});
		    }
		    catch (InterruptedException ex) {
		    }
		}
	    }
	});
	updaterThread.start ();
    }
    
    
    public void endEditing () {
	MultiBorderLayout bl = (MultiBorderLayout) sketchPanel.getLayout();
	// The constraint is read before removal, since after remove the layout no longer holds an
	// entry for the toolbar. A null constraint keeps the previous position.
	Object o = bl.getConstraints (toolBar);
	if (o != null) {
	    toolBarPosition = o;
	}
	sketchPanel.remove (toolBar);
	
	// If the toolbar sits in a dialog (panel - layered pane - root pane),
	// hide that dialog:
	Component p = toolBar.getParent();
	// Climbs panel, layered pane, root pane and finally the window. Only when that chain ends in a
	// JDialog is the dialog hidden, and any other parent is left alone.
	if (p != null && p instanceof JPanel) {
	    p = p.getParent();
	    if (p != null && p instanceof JLayeredPane) {
		p = p.getParent();
		if (p != null) {
		    p = p.getParent();
		    if (p != null && p instanceof JDialog) {
			p.setVisible (false);
		    }
		}
	    }
	}
	// Clearing the field makes the poll loop's identity check fail, so the thread ends after its
	// current sleep.
	updaterThread = null;
    }
    
    /**
     * The font menu built here also fills fontMenu and the sub/superscript items that
     * updateSubScript rewrites, so update only works once this has run.
     */
    public JMenuBar createMenuBar () {
	JMenuBar menubar = new JMenuBar ();
	
	// We use the original menu groups of the sketch panel here:
	sketchPanel.makeFileMenu (menubar);
	sketchPanel.makeEditMenu (menubar, false);
	sketchPanel.makePagesMenu (menubar);
	menubar.add (sketchPanel.createViewMenu ());
	
	menubar.add (createFontMenu ());
	
	menubar.add (sketchPanel.createInsertMenu ());
	sketchPanel.addToolsMenu (menubar, null);
	sketchPanel.addHelpMenu (menubar, false, null).setName ("help");

	updateColorButton ();
	return menubar;
    }
    
    public void setMObject (MObject t) {
	textBox = (MTextBox) t;
	update ();
    }

    /**
     * The mask 24 is 8 | 0x10, the two bits tested below for family and size. When no attributes
     * come back, flags is 0, so the family box shows nothing (null) and the size shows 0.0.
     */
    public void update () {
	MTextBox t = textBox;
	if (t != null) {
	    int setMask = 24;
	    MTextAttributes attr = t.getCurrentTextAttributes (setMask);
	    // total set mask (included the inherited values)
	    int flags = (attr != null) ? attr.getSet() : 0;
	    
	    MTextDocument tdoc = t.getTextDocument ();
	    MFont mft = tdoc.getAttrFont (attr);
	    
	    defaultFontAction.setEnabled (!t.isCurrentFontDefault ());
	    regularFontAction.setEnabled (!t.isCurrentFontRegular ());
	    boldFontAction.setSelected (mft.isBold ());
	    italicFontAction.setSelected (mft.isItalic ());
	    
	    boolean fntfam = (flags & 8) != 0;
	    boolean fntsiz = (flags & 0x10) != 0;
	    fontFamilySizeComps.setSelectedFontFamily(fntfam ? mft.getFamily() : null);
	    fontFamilySizeComps.setSelectedSize(fntsiz ? mft.getSizeDouble() : 0.0);
	    
	    // Colors are synced only when attributes exist. With bit 2 clear, no color entry is
	    // selected (index -1). A color outside COLOR_VALUES falls back to the null default entry.
	    if (attr != null) {
		if ((flags & 2) == 0) {
		    colorActions.setSelectedIndex(-1);
		} else {
		    try {
			colorActions.setValue(attr.getForeground());
		    } catch (IllegalArgumentException ex) {
			// the color is not one of the listed choices
			colorActions.setValue(null);
		    }
		}
	    }
	    
	    updateSubScript();
	    updateDefaultFontMenuItem ();
	    updateColorButton ();
	}
    }

    
    /**
     * Compares with equals and not identity, so a default font that is equal but a different
     * object does not rewrite the text. The label is the action name, the family, the size as
     * formatFontSize gives it, and "pt".
     */
    private void updateDefaultFontMenuItem () {
	MFont mft = textBox.getTextDocument().getDefaultFont ();
	if (lastDefaultFont == null || !lastDefaultFont.equals (mft)) {
	    lastDefaultFont = mft;
	    String name = (String) defaultFontAction.getValue (Action.NAME);
	    defaultFontMenuItem.setText (
		name + " " +
		mft.getFamily () +
		" " +
		FontFamilySizeComponents.formatFontSize(mft.getSizeDouble ()) +
		"pt");
	}
    }

    /**
     * The sub-level is negative inside subscripts, positive inside superscripts and 0 in normal
     * text. The loop swaps a plain item for its submenu, or back, in the same slot; remove
     * followed by insert at index i keeps the item count and the loop index valid. At level 0 both
     * slots hold plain items. Below 0 the subscript slot becomes a submenu, and above 0 the
     * superscript slot does.
     */
    private void updateSubScript () {
	int subl = textBox.getCurrentSubLevel ();
	
	for (int i = 0; i < fontMenu.getItemCount (); i++) {
	    JMenuItem mi = fontMenu.getItem (i);
	    if (mi == subscriptSubMenu && subl >= 0) {
		fontMenu.remove (i);
		fontMenu.insert (subscriptMenuItem, i);
	    }
	    else if (mi == superscriptSubMenu && subl <= 0) {
		fontMenu.remove (i);
		fontMenu.insert (superscriptMenuItem, i);
	    }
	    else if (mi == subscriptMenuItem && subl < 0) {
		fontMenu.remove (i);
		fontMenu.insert (subscriptSubMenu, i);
	    }
	    else if (mi == superscriptMenuItem && subl > 0) {
		fontMenu.remove (i);
		fontMenu.insert (superscriptSubMenu, i);
	    }
	}
         
	String subname = (String) subscriptAction.getValue (Action.NAME);
	String supername = (String) superscriptAction.getValue (Action.NAME);
	// At level 0 neither toggle is selected, both are enabled and the labels carry no number.
	if (subl == 0) {
	    superscriptAction.setSelected (false);
	    superscriptAction.setEnabled (true);
	    subscriptAction.setSelected (false);
	    subscriptAction.setEnabled (true);
	    
	    superscriptMenuItem.setText (supername);
	    subscriptMenuItem.setText (subname);
	}
	else if (subl > 0) {
	    if (subl == 1) {
		superscriptSubMenu.setText (supername);
		subscriptMenuItem.setText (subname);
		superscriptAction.setSelected (true);
		superscriptAction.setEnabled (true);
		subscriptAction.setSelected (false);
		subscriptAction.setEnabled (
		    textBox.getCurrentScriptCount (-1) == 0);
	    }
	    else {
		String l = " (" + subl + ")";
		superscriptSubMenu.setText (supername + l);
		subscriptMenuItem.setText (subname + l);
		superscriptAction.setSelected (true);
		superscriptAction.setEnabled (true);
		subscriptAction.setSelected (false);
		subscriptAction.setEnabled (
		    textBox.getCurrentScriptCount (-subl) == 0);
	    }
	    String l = " (" + (subl + 1) + ")";
	    supersuperscriptMenuItem.setText (supername + l);
	    supersubscriptMenuItem.setText (subname + l);
	}
	else if (subl < 0) {
	    if (subl == -1) {
		superscriptMenuItem.setText (supername);
		subscriptSubMenu.setText (subname);
		superscriptAction.setSelected (false);
		superscriptAction.setEnabled (
		    textBox.getCurrentScriptCount (1) == 0);
		subscriptAction.setSelected (true);
		subscriptAction.setEnabled (true);
	    }
	    else {
		String l = " (" + (-subl) + ")";
		superscriptMenuItem.setText (supername + l);
		subscriptSubMenu.setText (subname + l);
		superscriptAction.setSelected (false);
		superscriptAction.setEnabled (
		    textBox.getCurrentScriptCount (-subl) == 0);
		subscriptAction.setSelected (true);
		subscriptAction.setEnabled (true);
	    }
	    String l = " (" + (-subl + 1) + ")";
	    subsuperscriptMenuItem.setText (supername + l);
	    subsubscriptMenuItem.setText (subname + l);
	}
    }

    
    /**
     * With no text box or no current foreground, the button shows the painter's foreground color
     * instead.
     */
    private void updateColorButton () {
	MolPainterCommon pc = sketchPanel.painterCommon;
	MTextBox t = textBox;
	Color c = null;
	if (t != null) {
	    c = t.getCurrentForeground ();
	}
	colorChooserButton.setBackground ((c != null) ? c : pc.getForeground ());
    }
    
    
    /**
     * Builds both the plain sub/superscript items and their submenus, but only the plain items go
     * into the menu here. updateSubScript swaps the submenus in as the level changes. Both
     * submenus hold items from the same end and nested actions, so they share enabled state.
     */
    private JMenu createFontMenu () {
	ResourceBundle rc = RESOURCES;
	
	JMenu menu = SketchPanel.createMenu ("font");
	
	//
	// Default font
	//
	defaultFontMenuItem = (JMenuItem) defaultFontAction.addTo (menu, 0);
	menu.addSeparator ();

	//
	// Super/Subscripts
	//
	superscriptMenuItem = new ActionMenuItem (superscriptAction);
	menu.add (superscriptMenuItem);
	subscriptMenuItem = new ActionMenuItem (subscriptAction);
	menu.add (subscriptMenuItem);
	
	superscriptSubMenu = SwingUtil.createMenu (rc, "superscriptMenuLabel");
        superscriptSubMenu.setIcon (
	    createImageIcon ("superscript_16x16.png", "Superscript"));
	endsubscriptAction.addTo (superscriptSubMenu, 0);
	
	subscriptSubMenu = SwingUtil.createMenu (rc, "subscriptMenuLabel");
        subscriptSubMenu.setIcon (
	    createImageIcon ("subscript_16x16.png", "Subscript"));
	endsubscriptAction.addTo (subscriptSubMenu, 0);
	
	supersuperscriptMenuItem =
	    (JMenuItem) subsuperscriptAction.addTo (superscriptSubMenu, 0);
	supersubscriptMenuItem =
	    (JMenuItem) subsubscriptAction.addTo (superscriptSubMenu, 0);
	subsuperscriptMenuItem =
	    (JMenuItem) subsuperscriptAction.addTo (subscriptSubMenu, 0);
	subsubscriptMenuItem =
	    (JMenuItem) subsubscriptAction.addTo (subscriptSubMenu, 0);
	menu.addSeparator ();
	
	//
	// Font styles
	//
	regularFontAction.addTo (menu, 0);
	boldFontAction.addTo (menu, 0);
	italicFontAction.addTo (menu, 0);
	menu.addSeparator ();
	
	colorChooseAction.addTo (menu, 0);
	
	fontMenu = menu;
	return menu;
    }
    
    
    /**
     * The attributes are read with mask 0 and may be null. Whatever the command, including an
     * unknown one, the method ends with a repaint and update(), so the toolbar and menu follow the
     * box.
     */
    public void actionPerformed (ActionEvent ev) {
	MTextDocument text = textBox.getTextDocument ();
	MTextAttributes attr = textBox.getCurrentTextAttributes (0);
	MFont defaultFont = text.getDefaultFont ();
	String cmd = ev.getActionCommand ();
	
	if (cmd.equals ("subscript")) {
	    // The toggle has already flipped before this runs, so selected means starting a new level
	    // and deselected means leaving the current one.
	    if (subscriptAction.isSelected()) {
		beginSubscript (cmd);
	    }
	    else {
		endSubscript ();
	    }
	    restoreKeyboardFocus();
	}
	else if (cmd.equals ("superscript")) {
	    if (superscriptAction.isSelected()) {
		beginSubscript (cmd);
	    }
	    else {
		endSubscript ();
	    }
	    restoreKeyboardFocus();
	}
	else if (cmd.equals ("endsubscript")) {
	    // Both toggles are cleared first, so they match the level that endSubscript sets.
	    subscriptAction.setSelected (false);
	    superscriptAction.setSelected (false);
	    endSubscript ();
	}
	else if (cmd.equals ("subsubscript") || cmd.equals ("subsuperscript")) {
	    // Nests one level deeper from the current attributes. For example, at level -2 with scale
	    // 0.49, subsubscript gives level -3, dy -0.5 and scale 0.343. From the same attributes
	    // subsuperscript gives level 3 and dy 1.0, because the absolute value drops the sign.
	    MFont mft = attr.getBaseFont ();
	    double size = 0.7 * mft.getSizeDouble ();
	    int subl = Math.abs (attr.getSubLevel ());
	    double scale = attr.getScale ();
	    double dy;
	    if (cmd.equals ("subsubscript")) {
		subl = -subl - 1;
		dy = -0.5;
	    }
	    else { // "subsuperscript"
		subl += 1;
		dy = 1.0;
	    }
	    attr = new MTextAttributes (
		641, subl, attr.getForeground (), 
		attr.getBaseFont (), 0.7 * scale,
		attr.getDx (), dy);
	    textBox.setCurrentTextAttributes (attr);
	}
	else if (cmd.equals ("chooseColor")) {
	    Color c = SwingUtil.showColorChooserDialog(sketchPanel, "Choose Color",
		(attr!=null) ? attr.getForeground() : null, foregroundColorChooser);
	    // When the dialog returns null, the foreground stays as it was.
	    if (c != null) {
		textBox.setCurrentForeground(c);
	    }
	}
	else if (cmd.equals ("color")) {
	    // The chosen value may be null, which is the default-color entry.
	    textBox.setCurrentForeground ((Color) colorActions.getValue ());
	}
	else if (cmd.equals ("defaultFont")) {
	    // The size field is cleared to 0.0 before the font is reset with flag 4.
	    fontFamilySizeComps.setSelectedSize(0.0);
	    textBox.setCurrentFont (null, 4);
	}
	else if (cmd.equals ("regularFont")) {
	    boldFontAction.setSelected (false);
	    italicFontAction.setSelected (false);
	    // 96 is 32 | 64, the flag bits used for bold and italic below, and the unset mask BOLD |
	    // ITALIC clears both style bits.
	    setFontStyle (
		Font.PLAIN, Font.BOLD | Font.ITALIC,
		96);
	}
	else if (cmd.equals ("boldFont")) {
	    boolean v = boldFontAction.isSelected ();
	    if (v) {
		setFontStyle (
		    Font.BOLD, Font.PLAIN,
		    32);
	    }
	    else {
		setFontStyle (
		    Font.PLAIN, Font.BOLD,
		    32);
	    }
	}
	else if (cmd.equals ("italicFont")) {
	    boolean v = italicFontAction.isSelected ();
	    if (v) {
		setFontStyle (
		    Font.ITALIC, Font.PLAIN,
		    64);
	    }
	    else {
		setFontStyle (
		    Font.PLAIN, Font.ITALIC,
		    64);
	    }
	}
	else if (cmd.equals ("fontFamily")) {
	    MFont mft = (attr != null) ? attr.getBaseFont () : null;
	    if (mft == null) {
		mft = defaultFont;
	    }
	    // Acts only when the event comes from the family/size components. The font is rebuilt with
	    // the new family but keeps its style and size, and flag 8 matches the family bit that
	    // update tests.
	    if (ev.getSource() == fontFamilySizeComps) {
		String family = fontFamilySizeComps.getSelectedFontFamily();
		mft = text.reuseFont(family, mft.getStyle(), mft.getSizeDouble());
		textBox.setCurrentFont(mft, 8);
	    }
	}
	else if (cmd.equals ("fontSize")) {
	    MFont mft = (attr != null) ? attr.getBaseFont () : null;
	    if (mft == null) {
		mft = defaultFont;
	    }
	    if (ev.getSource() == fontFamilySizeComps) {
		double size = fontFamilySizeComps.getSelectedSize();
		mft = text.reuseFont(mft.getFamily(), mft.getStyle(), size);
		// Flag 16 equals 0x10, the size bit tested in update, and the family and style are kept.
		textBox.setCurrentFont(mft, 16);
	    }
	}
	else if(cmd.equals("fontFamilySizePopupClosed")) {
	    restoreKeyboardFocus();	    
	}
	sketchPanel.getCanvas().repaint();
	update();
    }
    
    /**
     * When the box is already inside a sub/superscript, or has no attributes, the new level is
     * built from the nearest earlier normal section: its font, its level and 0.7 times its scale.
     * Otherwise the current attributes supply font and scale, and the scale shrinks by 0.7 only at
     * level 0. Subscript gives level -|p|-1 and dy -0.4; superscript gives |p|+1 and dy 0.6. For
     * example, normal text at scale 1.0 becomes a subscript at level -1, scale 0.7.
     */
    private void beginSubscript (String cmd) {
	MTextDocument text = textBox.getTextDocument ();
	MTextAttributes attr = textBox.getCurrentTextAttributes (0);
	MFont defaultFont = text.getDefaultFont ();

	//
	// Look for previous normal text positions
	//
	MTextAttributes previousNormalAttr = null;
	if (attr == null || attr.getSubLevel () != 0) {
	    int previousSectionIndex = textBox.getPreviousNormalTextSectionIndex ();
	    if (previousSectionIndex >= 0) {
		previousNormalAttr = text.getSection (previousSectionIndex).getAttributes ();
	    }
	}
	
	//
	// Compute subscript/superscript parameters
	//
	MFont mft = null;
	Color fg = null;
	int previousSubLevel = 0;
	double scale = 0.7;
	if (previousNormalAttr != null) {
	    mft = previousNormalAttr.getBaseFont ();
	    fg = previousNormalAttr.getForeground ();
	    previousSubLevel = previousNormalAttr.getSubLevel ();
	    scale = 0.7 * previousNormalAttr.getScale ();
	}
	else if (attr != null) {
	    mft = attr.getBaseFont ();
	    fg = attr.getForeground ();
	    scale = attr.getScale ();
	    if (attr.getSubLevel () == 0) {
		scale *= 0.7;
	    }
	}
	if (mft == null) {
	    mft = defaultFont;
	}

	int subl;
	double dy;
	
	if (cmd.equals ("subscript")) {
	    subl = -Math.abs (previousSubLevel) - 1;
	    dy = -0.4;
	}
	else {
	    subl = Math.abs (previousSubLevel) + 1;
	    dy = 0.6;
	}
	// The dx and foreground come from the current attributes when they exist. Otherwise dx is 0.0
	// and the foreground is null.
	if (attr != null) {
	    attr = new MTextAttributes (
		641, subl, attr.getForeground (), mft, scale,
		attr.getDx (), dy);
	}
	else {
	    attr = new MTextAttributes (
		641, subl, null, mft, scale,
		0.0, dy);
	}
	textBox.setCurrentTextAttributes (attr);
    }
    
    
    /**
     * Returns to the earlier normal section's level, scale, font and color when there is one.
     * Otherwise it steps one level toward zero (2 to 1, -3 to -2, 0 stays 0) with scale 1.0. In
     * both cases dy is 0 and dx is kept from the current attributes.
     */
    private void endSubscript () {
	MTextDocument text = textBox.getTextDocument ();
	MTextAttributes attr = textBox.getCurrentTextAttributes (0);
	
	int previousSectionIndex = textBox.getPreviousNormalTextSectionIndex ();
	MTextAttributes previousNormalAttr =
	    previousSectionIndex >= 0 ?
		text.getSection (previousSectionIndex).getAttributes ()
	      : null;
	
	MFont mft = null;
	Color fg = null;
	int subl = 0;
	double scale = 1.0;
	if (previousNormalAttr != null) {
	    mft = previousNormalAttr.getBaseFont ();
	    fg = previousNormalAttr.getForeground ();
	    subl = previousNormalAttr.getSubLevel ();
	    scale = previousNormalAttr.getScale ();
	}
	else if (attr != null) {
	    mft = attr.getBaseFont ();
	    int asubl = attr.getSubLevel ();
	    subl = 
		(asubl > 0) ?
		    (asubl - 1)
		  : (asubl < 0 ? (asubl + 1)
			       : 0);
	    scale = 1.0;
	    fg = attr.getForeground ();
	}
	if (attr != null) {
	    attr = new MTextAttributes (
		641, subl, fg, mft, scale,
		attr.getDx (), 0);
	}
	else {
	    attr = new MTextAttributes (
		641, subl, null, mft, scale,
		0.0, 0.0);
	}
	textBox.setCurrentTextAttributes (attr);
    }

    
    /**
     * The new style is (old & ~unset) | set. For example, turning bold off on BOLD|ITALIC (3)
     * gives 3 & ~1 = 2, which is ITALIC. A result equal to the document's default font is passed
     * as null.
     */
    private void setFontStyle (int set, int unset, int setflags) {
	MTextDocument text = textBox.getTextDocument ();
	MTextAttributes attr = textBox.getCurrentTextAttributes (0);
	MFont defaultFont = text.getDefaultFont ();
	
	MFont mft = (attr != null) ? attr.getBaseFont () : null;
	if (mft == null) {
	    mft = defaultFont;
	}
	
	int style = (mft.getStyle () & ~unset) | set;
	mft = text.reuseFont (mft.getFamily (), style, mft.getSizeDouble ());
	if (mft.equals (defaultFont)) {
	    mft = null;
	}
	textBox.setCurrentFont (mft, setflags);
    }
    
    /** Creates an icon from a resource path relative to this class. */
    private Icon createImageIcon (String path,
	String description) {
	return new ImageIcon (getClass().getResource (path), description);
    }
    
    /**
     * A one-shot 250 ms timer. Its callback runs on the event dispatch thread, and invokeLater
     * pushes the focus request behind the events already queued, such as a closing popup.
     */
    private void restoreKeyboardFocus () {
	Timer t = new Timer (
	    250,
	    new ActionListener () {
		public void actionPerformed (ActionEvent ev) {
		    SwingUtilities.invokeLater (new Runnable() {
			public void run () {
			    sketchPanel.requestKeyboardFocus ();
			}
		    });
		}
	    }
	);
	t.setRepeats (false);
	t.start ();
    }

}
