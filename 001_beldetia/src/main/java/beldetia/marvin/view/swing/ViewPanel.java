package beldetia.marvin.view.swing;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.MAction;
import beldetia.marvin.common.swing.MDialogProgressMonitor;
import beldetia.marvin.common.swing.MolButton;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.ToggleButtonAction;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolExportModule;
import beldetia.marvin.util.MolLoader;
import beldetia.marvin.util.MolPainter;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.marvin.util.SwingUtil;
import beldetia.marvin.view.MDocStorage;
import beldetia.marvin.view.MDocStorage.CancellationException;
import beldetia.marvin.view.MDocStorage.RecordUnavailableException;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.RgMoleculeGraphIface;
import beldetia.struc.graphics.MMoleculeMovie;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.URL;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.ProgressMonitor;
import javax.swing.Timer;

/**
 * Generic display of a (two dimensional array of) molecule
 * visualisation cells, 
 * along with menu actions and methods to 
 * load, save, clean, rotate, print molecules.
 */

public class ViewPanel extends MolPanel 
    implements MouseListener
{

    private static final long serialVersionUID = 802342314015862847L;

    /**
     * Maps from display mode zero-based sequence to menu index.
     */
    private static int[] MM_MAP = new int[]{0, 1, 3, 2, 4};
    /**
     * Localized resources
     */
    
    static final ResourceBundle RESOURCES =
    getResourceBundle(ViewPanel.class.getName());

    public static final String BADP = "Bad applet parameter \"";
    
    public ViewPanel(Component parent, int dim, UserSettings us) {
    	super(parent, dim, us, MM_MAP, null);
    	// total counts every construction. live is decremented again in finalize.
    	total++;
    	live++;
      
    	allowKeyListener(this, this);
    	// In 3D, bits 0x38 of the display options are cleared and 0x18 is set. For example, a
    	// value of 0x3F becomes 0x1F.
    	if (dim == 3) setDispopts((getDispopts() & ~0x38) | 0x18, false, true);
    	initActions();
    	initTransient();
    	addActionListenerToMyActions(this);
    	navmodeCursors[0] = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
    }

    /**
     * Initializes ViewPanel in detached mode
     */
    public ViewPanel(JFrame f, MolPanel parentp, int dim, Properties guiParams) {
    	this(parentp, dim, null);
    	// The GUI parameters are applied after the full constructor chain, then detaching is
    	// switched off for the detached panel.
    	setProperties(guiParams);
    	setDetachable(false);
    	molFrame0 = f;
    }
    
    /**
     * Returns info on the applet/bean. 
     */
    public String getAppletInfo() {
        return "MarvinView " + mver + ", (C) 1998-2007 Example Labs Ltd.";
    }

    /**
     * Returns the long program name. 
     */
    public String getProgName() {
        return "MarvinView/Swing";
    }

    /**
     * Returns the pathname of the "about" html file for this bean.
     */
    public String getAboutPath() {
        return "beldetia/marvin/help/about-view.html";
    }
    /**
     * Counts instances created since start of run. 
     */
    private static long total = 0;
    /**
     * Counts instances that are not yet garbage-collected. 
     */
    private static long live = 0;

    
    /**
     * Outer frame of a detached molecule cell, if any.
     */
    private JFrame molFrame0 = null;

    /**
     * Edit Structure toolbar button.
     */
    private MAction editStructureAction;

    /**
     * Play toolbar button.
     */
    private MAction animPlayAction;

    /**
     * Rewind toolbar button.
     */
    private MAction animRewindAction;

    /**
     * Quant spin toolbar button.
     */
    private MAction animQuantSpinAction;

    /**
     * Print toolbar button.
     */
    private MAction printAllAction;

    /**
     * Print toolbar button.
     */
    private MAction printVisibleAction;

    /**
     * Print toolbar button.
     */
    private MAction printCellAction;

    /**
     * Save All toolbar button.
     */
    private MAction saveAllAction;

    /**
     * Save Selected toolbar button.
     */
    private MAction saveSelectedAction;

    //
    // Pages menu
    //

    private MAction fitPageWidthAction;
    private MAction fitPageHeightAction;
    private MAction fitPageAction;
    private MAction previousPageAction;
    private MAction nextPageAction;
    private MAction firstPageAction;
    private MAction lastPageAction;
    private MAction goToPageFromMenuAction;

    
    /**
     * Molecule structures.
     */
    String[] molStrings = null;

    private String molString = null;
    
    /**
     * RasMol scripts that go with molecules.
     */
    private Vector[] rasmolScripts = null;

    /**
     * The array of selected atoms. If non-null, then each element is either 
     * null or a vector. A leading Boolean element means that all atoms were 
     * selected, and the following Integer objects (atom index numbers) are the 
     * exceptions; otherwise the Integer objects list the selected atoms.
     */
    private Vector[] moleculeSelections = null;

    private MarvinModule[] rasmolScripters = null;
    private ViewHandler viewHandler = null;
    /**
     * The zoom setting.
     */
    private double winScale = 0.0;
    /**
     * The width of the borders surrounding molecule cells.
     */
    private int borderWidth = 0;
    /**
     * Initialised with non-negative value for constant tabScale.
     */
    private double tabScale = -1.0;
    /**
     * Flag indicating if &quot;tabScale&quot; should be picked automatically.
     */
    private boolean autoTabScale = false;
    /**
     * Instructs &quot;getTabScale&quot; to calculate &quot;tabScale&quot;.
     */
    private boolean tabScaleCalcNeeded = false;
    /**
     * Whether molecule animations are synchronized.
     */
    private boolean animSynchronized;
    /**
     * Start loading the molecule strings at the next start.
     */
    private boolean startLoad;
    /**
     * Layout rows.
     */
    private int rows;
    /**
     * Layout columns.
     */
    private int cols;

    private MarvinModule animator = null;

    /** 
     * Allow to select molecule cells. 
     */
    boolean selectable = true;

    /**
     * Enable molecule editing (by Marvin Sketch).
     *
     * <table><tr><td><em>0</em></td><td>disallow editing</td></tr>
     * <tr><td><em>&gt; 0</em></td><td>enable editing</td></tr>
     * </table>
     *
     */
    private int editable = 0;
    /**
     * Allow/disallow importing.
     *
     * <table><tr><td><em>false</em></td><td>disallow import</td></tr>
     * <tr><td><em>true</em></td><td>enable import</td></tr>
     * </table>
     *
     */
    private boolean importEnabled = true;

    /**
     * MarvinSketch callback interface.
     */
    private CallbackIface skbridge = null;

    /** 
     * Index of the cell that's been selected. 
     */
    private int selected;

    /**
     * Flag that indicates if cell can be detached
     */
    private boolean detachable = true;
    /**
     * Synchronizes access to tab stops.
     */
    transient Object tabScaleLock;
    /**
     * Counts callers who are currently calculating, or soon needing,
     * &quot;tabScale&quot;.
     */
    private int tabScaleCalcInProgress = 0;
    /**
     * Set when the Ctrl key is pressed.
     */
    private boolean ctrlKeyPress = false;
    /**
     * Set when the Shift key is pressed.
     */
    private boolean shiftKeyPress = false;
    /**
     * Flag indicating whether cells can be dragged.
     */
    private boolean draggable = true;

    /* (non-Javadoc)
     * @see beldetia.marvin.common.swing.MolPanel#molInit()
     */
    @Override
    protected void molInit() throws Throwable {
        String s;
        String args = null;

        // molInit can run more than once. It empties the panel and the action groups first, so a
        // rerun does not keep components from the previous run.
        removeAll();
        cleanupActionGroups();
        super.molInit();
        if (animator != null) animator.modfunc("init");
        rows = 0;
        cols = 1;
        selected = -1;
        // Defaults are set before parameters are read, so a missing parameter always restores the
        // default rather than the last value.
        winScale = 26.4;
        if ((s = getParameter("winScale|mag")) != null)
            winScale = Double.valueOf(s).doubleValue();
        if ((s = getParameter("tabScale")) != null)
            tabScale = Double.valueOf(s).doubleValue();
        if ((s = getParameter("autoTabScale")) != null)
            autoTabScale = isTrue(s);
        if ((s = getParameter("rows")) != null)
            rows = Integer.parseInt(s);
        if ((s = getParameter("cols")) != null)
            cols = Integer.parseInt(s);
        if ((s = getParameter("border")) != null)
            setBorderWidth(Integer.parseInt(s));
        if ((s = getParameter("selectable")) != null)
            selectable = Boolean.valueOf(s).booleanValue();
        if ((s = getParameter("editable")) != null)
            setEditable(Integer.parseInt(s));
        if ((s = getParameter("importEnabled")) != null) {
            importEnabled = Boolean.valueOf(s).booleanValue();
            getPasteAction().setEnabled(importEnabled);
        }
        if ((s = getParameter("draggable")) != null)
            setDraggable(Boolean.valueOf(s).booleanValue());
        if ((s = getParameter("selectedIndex")) != null)
            setSelectedCellIndex(Integer.parseInt(s));
        animSynchronized = false;
        if ((s = getParameter("animSync")) != null)
            animSynchronized = Boolean.valueOf(s).booleanValue();
        if (applet != null) {
            URL base = applet.getCodeBase();
            defaultHelpURL = new URL(base, "beldetia/marvin/help/view-index.html");
            defaultQuickHelpURL = new URL(base, "beldetia/marvin/help/view.html");
        }
        if ((s = getParameter("viewHandler")) != null) {
            // The parameter has the form "Name" or "Name:args", split at the first colon.
            // "GridBagView:x" loads view.swing.GridBagView with args "x".
            int i = s.indexOf(':');
            if (i >= 0) {
                args = s.substring(i + 1);
                s = s.substring(0, i);
            }
        } else
            s = "GridBagView";
        // An existing handler is destructed and initialised again, so a new "viewHandler"
        // parameter takes effect only on the first run.
        if (viewHandler != null) 
        	viewHandler.destruct();
        else
        	viewHandler = (ViewHandler)MarvinModule.load("view.swing." + s, new Class[] {String.class}, new Object[] {args}, this);
        viewHandler.init(this, molFrame0);
        // Molecule strings are loaded on the next start, not here.
        startLoad = true;
        if((s = getParameter("detachable")) != null)
        	setDetachable(Boolean.valueOf(s).booleanValue());
        
        int nrec = viewHandler.getNumRecords();

        if ((s = getParameter("spin")) != null) {
            double[] spin = readSpin(s);

            // The plain "spin" parameter applies to the whole panel (-1). The "spin" + i
            // parameters apply to single cells.
            setSpin(-1, spin);
        }
        if (nrec > 0) {
            for (int i = 0; i < nrec; i++) {
                if ((s = getParameter("spin" + i)) != null) {
                    double[] spin = readSpin(s);
    
                    setSpin(i, spin);
                }
                if ((s = getParameter("script" + i)) != null)
                    setScript(i, s);
            }  //  for(i..)
    
            // The plain "script" parameter is used for cell 0 only when no "script0" was given.
            if (rasmolScripts == null || rasmolScripts[0] == null)
                if ((s = getParameter("script")) != null)
                    setScript(0, s);
        }  //  if(nrec..)

        try {
            visibleCells(true);
        } catch (ArrayIndexOutOfBoundsException ex) {
            // GridBagLayout reports its size limit as this exception with the message "512". The
            // rest of the initialisation is skipped in that case.
            if (ex.getMessage().equals("512"))
                error("Cannot display molecule cell(s) due to a limitation in the Java class library.\n" + 
                		"The number of cells or data fields is probably too large for the GridBagLayout class to handle.\n",
                		  ex);
            return;
        }
        fireDispoptsChange(0);
        setEditMenuItems();
        updateSaveAsMenu();
    }  //  method

    public void initMolArrays(int nrec, int nm) {
        // !!! Works only when nm == 1
        molString = getParameter("mol");
        molStrings = new String[nrec];
        moleculeSelections = null;
        rasmolScripts = null;
        rasmolScripters = null;
    }

        public void startstop(boolean stopped) {
            String[] mstrs = molStrings;
            String mstr = molString;
            Vector[] scripts = rasmolScripts;

            // The string arrays are captured into locals and the fields cleared before loading
            // begins, so a later start will not load them again. startLoad is reset only after all
            // loaders have started.
            if (startLoad && !stopped && mstrs != null) {
                molStrings = null;
                molString = null;

                // The record count is raised when there are more strings than records. It is also
                // set to the string count whenever at least one string is non-null. An all-null
                // array of no greater length leaves the count alone.
                if (mstrs.length > viewHandler.getNumRecords() || !isEmpty(mstrs)) viewHandler.setNumRecords(mstrs.length);
                for (int i = 0; i < mstrs.length; i++) {
                    // A record that has a RasMol script entry passes true to startLoader.
                    boolean isScript = scripts != null && scripts[i] != null;
                    if (mstrs[i] != null) startLoader(mstrs[i], null, i, isScript);
                }
                // The single "mol" parameter loads with id -1 after the storage is filled with
                // nulls. The -1 id lets the finished loader spread its molecules over those empty
                // records.
                if (mstr != null) {
                    viewHandler.getStorage().fillWithNulls();
                    startLoader(mstr, null, -1, scripts != null && scripts.length != 0 && scripts[0] != null);
                }
                startLoad = false;
            }   
            super.startstop(stopped);
            if (skbridge != null)
                skbridge.callback("setStopped", new Boolean(stopped));
            if (stopped) jscripter = null;
        }
        private static boolean isEmpty(String[] mstrs) {
            boolean empty = true;
            for (int i = 0; i < mstrs.length; i++) empty &= mstrs[i] == null;
            return empty;
        }   

    public boolean isDetachable() {
        return detachable;
    }

    /**
     * Sets this panel as detachable or not.
     */
    public void setDetachable(boolean b){
        Boolean old = new Boolean(detachable);
    	detachable = b;
    	Boolean val = new Boolean(b);
    	viewHandler.setDetachable(b);
    	changeListeners.firePropertyChange("detachable", old, val);
    }
    
    public void setWinmode(int mode, int icell) {
        viewHandler.setWinmode(mode, icell);
    }

    /**
     * Does nothing, but is in the MouseListener interface.
     */
    public void mouseEntered(MouseEvent ev) {
    }  //  method

    /**
     * Does nothing, but is in the MouseListener interface.
     */
    public void mouseExited(MouseEvent ev) {
    }  //  method

    /**
     * Prepare for Drag.
     */
    public void mousePressed(MouseEvent ev) {
        if (!isEnabled()) return;
        resetKeyPress();
        return;
    }  //  method

    /**
     * Does nothing, but is in the MouseListener interface.
     */
    public void mouseClicked(MouseEvent ev) {
    }  //  method

    /**
     * End Drag.
     */
    public void mouseReleased(MouseEvent ev) {
        if (!isEnabled()) return;
        resetKeyPress();

        if (ev.getSource() instanceof MolButton) {
            MolButton b = (MolButton) ev.getSource();
            viewHandler.mouseReleasedOver(b);
        }
    }  //  method
      
    /**
     * Receives keyboard events from molecule cells when they are (detached 
     * and) in focus.
     *
     * @param  ev  KeyEvent
     */
    public void keyReleased(KeyEvent ev) {
        ev.getKeyCode();
        endKeyPress();	
    }
    /**
     * Receives keyboard events from molecule cells when they are (detached 
     * and) in focus.
     *
     * @param  ev  KeyEvent
     */
    public void keyPressed(KeyEvent ev) {
        int key = ev.getKeyCode();
        // Navigation keys are not forwarded from real key events. They reach the handler only
        // through the "vk..." commands in actionPerformed.
        if(
        		key != KeyEvent.VK_DOWN &&
        		key != KeyEvent.VK_END &&
        		key != KeyEvent.VK_ENTER &&
        		key != KeyEvent.VK_HOME &&
        		key != KeyEvent.VK_LEFT &&
        		key != KeyEvent.VK_PAGE_DOWN &&
        		key != KeyEvent.VK_PAGE_UP &&
        		key != KeyEvent.VK_RIGHT &&
        		key != KeyEvent.VK_UP 
            ) keyPressed(key);
    }
    /**
     * Handles arrow keys: moves molecule.
     *
     * @param  key Key code.
     */
    private void keyPressed(int key) {
        viewHandler.keyPressed(key);
        // Only the last pressed key is remembered. Pressing any other key after Ctrl or Shift
        // clears these flags.
        ctrlKeyPress = key == KeyEvent.VK_CONTROL;
        shiftKeyPress = key == KeyEvent.VK_SHIFT;
        beginKeyPress();
    }  //  method
    public void keyTyped(KeyEvent ev) {
        return;
    }  //  method

    /**
     * Handles: molecule cell selection table events; toolbar and popup menu 
     * actions; secret event codes.
     *
     * @param  ev  ActionEvent
     */
    public void actionPerformed(ActionEvent ev) {
        super.actionPerformed(ev);
        Object t = ev.getSource();
        String s = nextTimerAction;
        String cmd = ev.getActionCommand(), task;
        int icell;

        // Timer events carry their command in nextTimerAction, not in the event. For example,
        // "quantSpin3" targets cell 3. A suffix that is not a number prints the stack trace and
        // stops. A negative cell, e.g. from "quantSpin-1", is ignored by the check below.
        if (t instanceof Timer && s != null) {
            if (s.startsWith("quantSpin")) {
                icell = 0;
        	try {
                    icell = Integer.parseInt(s.substring("quantSpin".length()));
                } catch (NumberFormatException ex) {
                    ex.printStackTrace();
                    return;
                }
                MarvinModule r = animator;

                if (icell >= 0 && isAnimated(icell) && r != null) {
                    Object [] args = new Object[2];

                    args[0] = new Integer(icell);
            	    args[1] = "quantSpin";
                    r.modfunc(args);
                 }
            }
            return;
        }
        if (cmd == null) return;

        icell = getSelectedCellIndex();
        int nm = viewHandler.getNumMoleculesInRecord();
        // The selected cell index splits into record and molecule. With nm = 2, cell 5 is record
        // 2, molecule 1.
        int irec = icell / nm;
        int im = icell - irec * nm;
        MDocument doc = getSelectedDocument();
        
        // With nothing selected and exactly one cell in the panel, commands act on cell 0.
        if (icell < 0 && getMolCount() == 1) {
        	icell = 0;
        	irec = 0;
        	im = 0;
        	doc = getDocument(0);
        }
        Molecule mol = doc != null ? doc.getPrimaryMolecule() : null;
        ViewCanvas canv = icell >= 0 ? getCanvas(icell) : null;
        boolean animated;
        boolean cbstate;
        if (cmd.startsWith("saveimg") ||
            cmd.startsWith("postimg")) {

            task = cmd.startsWith("saveimg") ? "save" : "post";
            if (mol == null || mol.isEmpty()) {
                showNoCellSelectedError();
                return;
            }
            if (cmd.equals("saveimgPOV")) showSaveImageDialog(mol, null, "pov", task, null, 0, null, null);            
            else {
                // Both "saveimg" and "postimg" are seven characters long, so "saveimgPNG" gives
                // the format "png".
                String fmt = cmd.substring(7).toLowerCase();
                canv.saveImage(fmt, task);
            }

        } else if (cmd.startsWith("copy")) {
            if (doc != null)
                try {
                	String fmt = "default";
                	if (cmd.equals("copyOle"))
                		fmt = "ole";
                	else if (cmd.equals("copySMILES"))
                		fmt = "smiles";
                    setMClipboardMol(doc, viewHandler.getMolPainter(icell), 
                            cmd.equals("copy") ? "default" : "smiles");
                } catch (SecurityException sex) {
                    firewallError(sex, null);
                }
        } else if (cmd.equals("paste")) {
            if (icell >= 0)
                try {
                    Molecule m = getMClipboardMol();

                    if (m != null) {
                        Molecule[] mm = new Molecule[1];

                        mm[0] = m;
                        molLoaded(mm, icell);
                    }
                } catch (SecurityException sex) {
                    firewallError(sex, null);
                }
        } else if (cmd.equals("msketch")) {
            if (icell >= 0)
                launchSketcher(icell);
            else showNoCellSelectedError();

        } else if (cmd.equals("openMSpace")) {
               try {
                  openMSpace();
               } catch (Throwable th){
                  error("Error opening MarvinSpace", th);
               }
        } else if (cmd.equals("source")) {
            if (icell >= 0 && mol != null)
                editSource(doc, icell, getPainter(icell));
            else showNoCellSelectedError();
        } else if (cmd.equals("clean2d") ||
                   cmd.equals("clean3d")) {
            cleanActionPerformed(cmd, icell);
        } else if (cmd.startsWith("clean2d-")) {
            cleanActionPerformed("clean2d", icell);
        } else if (cmd.startsWith("clean3d-")) {
            cleanActionPerformed("clean3d", icell);
        } else if (cmd.equals("clean2dWedgeBonds")) {
        	clean2dWedgeBonds(icell);
        } else if (cmd.equals("clean3dSelConf")) {
        	clean3dSelConf(icell);
        } else if (cmd.startsWith("aromatize") ||
        		cmd.equals("dearomatize")) {
            try {
                aromatize(cmd, icell);
            } catch (SecurityException sex) {
                firewallError(sex, null);
            }
        } else if (cmd.equals("regenBonds")) {
            if (icell >= 0)
                startTimer("regenBonds" + Integer.toString(icell));
        	else showNoCellSelectedError();
        } else if (cmd.equals("hydrogenize") ||
                   cmd.equals("dehydrogenize")) {
            try {
                hydrogenize(cmd, icell);
            } catch (SecurityException sex) {
                firewallError(sex, null);
        	}
        } else if (cmd.equals("contractSgroup") ||
                cmd.equals("expandSgroup")) {
            contractOrExpandSgroups(cmd, icell);
        } else if ((cbstate = cmd.equals("startrot")) ||
                   cmd.equals("stoprot")) {
            animated = false;
            if (icell >= 0) animated = isAnimated(icell);
            if (cbstate && !animated) {
                if (icell >= 0) {
                    animate(String.valueOf(icell));

                } else {
                	showNoCellSelectedError();
                }  // if icell<0..
            } else if (!cbstate && animated) {
                if (icell >= 0) {
                    // Stopping encodes cell i as -i-1. Cell 0 becomes "-1" and so stays distinct
                    // from the start command "0".
                    animate(String.valueOf(-icell-1));

                } else {
                	showNoCellSelectedError();
	        }                             // if icell<0..
            } //  if (animated && cbstate)
            // The animation menu is refreshed after every start or stop attempt.
            if (icell >= 0)
                setAnimated(icell, getAnimLength(icell));
        } else if (cmd.equals("rewind")) {
            // Rewind always sends the stop form first, then rewinds the canvas, so playback does
            // not resume from the rewound frame.
            animate(String.valueOf(-icell-1));
            if (canv != null)
                canv.rewind();

        } else if (cmd.equals("quantSpin")) {
            nextTimerAction = "quantSpin" + icell;
            Timer tmr;

            // The quantum spin step is deferred by a 20 ms one-shot timer. That timer event
            // returns to this method, and the branch above handles it.
            tmr = new Timer(20, this);
            tmr.setRepeats(false);
            tmr.start();

        } else if (cmd.equals("dragToSpin")) {
            ToggleButtonAction toggle = (ToggleButtonAction)ev.getSource();
            // Releasing drag-to-spin stops a spinning cell. Turning it on needs no module call
            // here.
            if (!toggle.isSelected()) {
                 MarvinModule r = animator;
                 if (icell >= 0 && isAnimated(icell) && r != null) {
                     Object [] args = new Object[2];

                     args[0] = new Integer(icell);
                     args[1] = "stopSpin";
                     r.modfunc(args);
                 }
            }
        } else if (cmd.startsWith("plugin_")) {
            pluginActionPerformed(cmd, icell);
        } else if (cmd.equals("printCell")) {
            beginHourglass();
            CallbackIface mm = null;
            try {
                mm = (CallbackIface)MarvinModule.load("common.swing.Print", this);
                if(mm != null){
                    UserSettings us = getUserSettings();
                    mm.callback("setAtomSize", new Double(us.getAtomSize()));
                    mm.callback("setBondSpacing", new Double(getBondSpacing()));
                    mm.callback("setDispopts", new Integer(getDispopts()));
                    mm.callback("setMol", mol);
                }
            } catch (SecurityException sex) {
                firewallError(sex, null);
            } finally {
            	endHourglass();
            }
            if(mm != null) mm.callback("print", null);
            return;

        } else if (cmd.equals("printVisible")) {
            beginHourglass();
            CallbackIface mm = null;
            try {
                mm = (CallbackIface)MarvinModule.load("common.swing.Print", this);
                if(mm != null) mm.callback("setMolPanel", this);
            } catch (SecurityException sex) {
                firewallError(sex, null);
            } finally {
            	endHourglass();
            }
            if(mm != null) mm.callback("print", null);
            return;

        } else if (cmd.equals("printAll")) {
            beginHourglass();
            CallbackIface mm = null;
            try {
                mm = (CallbackIface)MarvinModule.load("view.swing.PrintView", this);
                if (mm != null) mm.callback("setViewPanel", this);
            } catch (SecurityException sex) {
                firewallError(sex, null);
            } finally {
            	endHourglass();
            }
            if (mm != null)
                mm.callback("print", null);
            return;
        } else if (cmd.equals("resetView")) {
            int selectedCell = getSelectedCellIndex();
            if (selectedCell < 0) {
                int molCount = getMolCount(); // # of molecule cells in panel.
                ViewCanvas canvas;
                for (int i = 0; i < molCount; i++) {
                    canvas = getCanvas(i);
                    if (canvas != null)
                    	canvas.resetView();
                }
            } else {
            	canv = selectedCell >= 0 ? getCanvas(selectedCell) : null;
            	if (canv != null) canv.resetView();
            }
            return;
        } else if (cmd.equals("fitPage")) {
            int selectedCell = getSelectedCellIndex();
            if (selectedCell >= 0) {
                ViewCanvas canvas;
                canvas = getCanvas(selectedCell);
                if (canvas != null) {
                	canvas.fitPage();
                    canvas.repaint();
                }
            }
            return;
        } else if (cmd.equals("fitPageHeight")) {
            int selectedCell = getSelectedCellIndex();
            if (selectedCell >= 0) {
                ViewCanvas canvas;
                canvas = getCanvas(selectedCell);
                if (canvas != null) {
                	canvas.fitPageHeight();
                    canvas.repaint();
                }
            }
            return;
        } else if (cmd.equals("fitPageWidth")) {
            int selectedCell = getSelectedCellIndex();
            if (selectedCell >= 0) {
                ViewCanvas canvas;
                canvas = getCanvas(selectedCell);
                if (canvas != null) {
                	canvas.fitPageWidth();
                    canvas.repaint();
                }
            }
            return;
        } else if (cmd.equals("previousPage")) {
            int selectedCell = getSelectedCellIndex();
            if (selectedCell >= 0) {
                ViewCanvas canvas;
                canvas = getCanvas(selectedCell);
                if (canvas != null) {
                	canvas.previousPage();
                }
            }
            return;
        } else if (cmd.equals("nextPage")) {
            int selectedCell = getSelectedCellIndex();
            if (selectedCell >= 0) {
                ViewCanvas canvas;
                canvas = getCanvas(selectedCell);
                if (canvas != null) {
                    canvas.nextPage();
                }
            }
            return;
        } else if (cmd.equals("firstPage")) {
            int selectedCell = getSelectedCellIndex();
            if (selectedCell >= 0) {
                ViewCanvas canvas;
                canvas = getCanvas(selectedCell);
                if (canvas != null) {
                	canvas.firstPage();
                }
            }
            return;
        } else if (cmd.equals("lastPage")) {
            int selectedCell = getSelectedCellIndex();
            if (selectedCell >= 0) {
                ViewCanvas canvas;
                canvas = getCanvas(selectedCell);
                if (canvas != null) {
                	canvas.lastPage();
                }
            }
            return;
        } else if (cmd.equals("goToPageFromMenu")) {
            int selectedCell = getSelectedCellIndex();
            if (selectedCell < 0)
                return;
            ViewCanvas canvas;
            canvas = getCanvas(selectedCell);
            CallbackIface mm = (CallbackIface)MarvinModule.load("common.swing.IntegerDialog", this);
            if (mm != null && canvas != null) {
            	mm.callback("setDocument", canvas.getDocument());
            	mm.callback("setViewPanel", this);
            	mm.callback("setViewCanvas", canvas);
            	mm.callback("show", null);
            }
            return;
        } else if (cmd.equals("vkDown")) {
        	keyPressed(KeyEvent.VK_DOWN);
        } else if (cmd.equals("vkEnd")) {
        	keyPressed(KeyEvent.VK_END);
        } else if (cmd.equals("vkEnter")) {
        	keyPressed(KeyEvent.VK_ENTER);
        } else if (cmd.equals("vkHome")) {
        	keyPressed(KeyEvent.VK_HOME);
        } else if (cmd.equals("vkLeft")) {
        	keyPressed(KeyEvent.VK_LEFT);
        } else if (cmd.equals("vkPageDown")) {
        	keyPressed(KeyEvent.VK_PAGE_DOWN);
        } else if (cmd.equals("vkPageUp")) {
        	keyPressed(KeyEvent.VK_PAGE_UP);
        } else if (cmd.equals("vkRight")) {
        	keyPressed(KeyEvent.VK_RIGHT);
        } else if (cmd.equals("vkUp")) {
        	keyPressed(KeyEvent.VK_UP);
        } else if (cmd.startsWith("save")){
            // With no canvas, "saveSelected" falls back to "saveMore".
            if(canv == null && cmd.equals("saveSelected")) cmd = "saveMore";
            // R-group display flag
            boolean enableRgrps = (painterCommon.getDispopts() & 0x4000000) != 0;
            if (!enableRgrps && mol instanceof RgMoleculeGraphIface) {
                mol = (Molecule)((RgMoleculeGraphIface)mol).getRootG();
            }
            if (cmd.equals("saveSelected")) 
                saveMolfile(null, null, "saveAs", mol, canv.getPainter(), true);
            else saveMolfile(null, null, cmd, mol, null, true);
        }
    }  //  method

    /**
     * Considering the current mode works out, what the next mode is.
     * Used by "Next mode" action.
     */
    protected void nextTransformMode() {
        int i = navmodeActions.getSelectedIndex();
        // Cycles through the three navigation modes: 0 → 1 → 2 → 0.
        navmodeActions.setSelectedIndex((i + 1) % 3);
    }
    
    /**
     * Cleans the wedge bonds of a single molecule structure in 2D.
     * 
     * @param icell molecule cell index.
     */
    protected void clean2dWedgeBonds(int icell) {
    	// A negative index reports an error instead of cleaning.
    	if (icell < 0) {
    		error("No selected cell", new Exception("No selected cell"));
    		return;
    	}
    	Molecule m = getDocument(icell).getPrimaryMolecule();
        clean2dWedgeBonds(icell, m);
    }

    /**
     * Cleans a single molecule structure in 3D to the selected conformer.
     * 
     * @param icell molecule cell index.
     */
    protected void clean3dSelConf(int icell) {
    	if (icell < 0) {
    		error("No selected cell", new Exception("No selected cell"));
    		return;
    	}
    	Molecule m = getDocument(icell).getPrimaryMolecule();
        clean3dSelConf(icell, m);
    }
    
    public void updateConformerGrinvCC(Molecule mol) {
    	calcConformersUpdateGrinvCC(mol);
    }
    
    /**
     * Handles a property change.
     *
     * @param  ev  the property change event
     */
    public void propertyChange(PropertyChangeEvent ev) {
        super.propertyChange(ev);
        ev.getPropertyName();
        int icell = getSelectedCellIndex();
        if (icell < 0 && getMolCount() == 1) icell = 0;
    }

    protected void repaintMols() {
        if (viewHandler != null) viewHandler.repaintMols();
    }

    protected void repaintStatusBar() {}

    /**
     * Returns the documents within the panel.
     * @return an array of <code>MDocument</code> objects
     */
    public MDocument[] getDocuments() {
        // The first pass finds the last record with a non-empty document. The returned array ends
        // there but keeps empty records that come before it. Records [A, empty, B, empty] give an
        // array of length 3.
        int last = -1;
        boolean errshown = false;
        try {
            for (int irec = 0; irec < viewHandler.getNumRecords(); irec++) {
                MDocument doc = viewHandler.getMainDocumentInRecord(irec);
                if (doc == null || doc.isEmpty())
                    continue;
                last = irec;
            }
        } catch (RecordUnavailableException ex) {}
        MDocument [] docs = new MDocument[last + 1];
        for (int irec = 0; irec < docs.length; irec++)
            try {
            	docs[irec] = viewHandler.getMainDocumentInRecord(irec);
    
            } catch (RecordUnavailableException ex) {
                // Only the first failing record is reported. Its slot stays null.
                if (!errshown) {
                    error("Cannot get non-existent record", ex);
                    errshown = true;
                }
            }
        return docs;
    }

    /**
     * Returns the viewHandler.
     * @return the viewHandler
     */
    public ViewHandler getViewHandler() {
        return viewHandler;
    }

    /**
     * Returns the number of visible rows of this MolPanel.
     * @return the number of visible rows.
     */
    public int getVisibleRows() {
        return viewHandler.getVisibleRows();
    }

    /**
     * Returns the number of visible columns of this MolPanel.
     * @return the number of visible columns.
     */
    public int getVisibleCols() {
        return viewHandler.getVisibleCols();
    }

    /**
     * Sets the Maximum value of vertical scroller.
     * @param max the new maximum value
     */
    public void setVerticalScrollBarMaximum(int max) {
        viewHandler.setVerticalScrollBarMaximum(max);
    }

    /**
     * Sets the horizontal and vertical scrollbar's value.
     * @param h horizontal value.
     * @param v vertical value.
     */
    public void setScrollBarsValue(int h, int v) {
        viewHandler.setScrollBarsValue(h, v);
    }

    /**
     * Returns the horizontal and vertical scrollbars' maximum.
     * @return [horizontal, vertical]
     */
    public int[] getScrollBarsMax() {
        return viewHandler.getScrollBarsMax();
    }

    /**
     * Returns the horizontal and vertical scrollbars' minimum.
     * @return [horizontal, vertical]
     */
    public int[] getScrollBarsMin() {
        return viewHandler.getScrollBarsMin();
    }

    /**
     * Returns the horizontal and vertical scrollbars' vallue.
     * @return [horizontal, vertical]
     */
    public int[] getScrollBarsValue() {
        return viewHandler.getScrollBarsValue();
    }

    /**
     * Sets the Atomsize attribute of the ViewPanel object
     *
     * @param  l  The new atomizeSize value
     */
    public void setAtomsize(double l) {
        // The panel-wide size is set first, then pushed to every existing painter. Cells without a
        // painter pick it up when one is created.
        super.setAtomsize(l);
        if (viewHandler == null)
            return;
        for (int irec = 0; irec < viewHandler.getNumRecords(); irec++) {
            int nm = viewHandler.getNumMoleculesInRecord();
            for (int im = 0; im < nm; im++) {
                int icell = irec * nm + im;
                // Cell index is irec * nm + im, the same layout used throughout the panel.
                MolPainter p = viewHandler.getMolPainter(icell);
                if (p != null)
                    p.setAtomSize(l);
            }
        }  //  for
    }  //  method

    /**
     * Sets the AtomFont attribute of the ViewPanel object
     *
     * @param  f  The new atomizeFont value
     */
    public void setAtomFont(Font f) {
        super.setAtomFont(f);
        if (viewHandler == null)
            return;
        for (int irec = 0; irec < viewHandler.getNumRecords(); irec++) {
            int nm = viewHandler.getNumMoleculesInRecord();
            for (int im = 0; im < nm; im++) {
                int icell = irec * nm + im;
                MolPainter p = viewHandler.getMolPainter(icell);
                if (p != null)
                    p.resetFonts();
            }
        }  //  for
    }  //  method

    /**
     * Returns the number of molecule cells in this component.
     * @return molecule count.
     */
    public int getMolCount() {
        int nm = viewHandler.getNumMoleculesInRecord();

        return viewHandler.getNumRecords() * nm;
    }

    /**
     * Returns the number of molecules in a multi-molecule cell 
     * or the frame count of an animation.
     * @param icell number of cell.
     * @return molecule - frame count.
     */
    public int getAnimLength(int icell) {
        // A movie's frame count, 1 for a plain document, and 0 for a negative index, a record out
        // of range, or a record that cannot be read.
        if (icell >= 0) {
            int nm = viewHandler.getNumMoleculesInRecord();
            int irec = icell / nm;

            if (irec >= viewHandler.getNumRecords())
                return 0;
            int im = icell - irec * nm;
            MDocument doc = null;
            try {
            	doc = viewHandler.getDocument(irec, im, null);
            } catch (RecordUnavailableException ex) {
            	return 0;
            } catch (CancellationException ex) {
            	return 0;
            }

            if (doc != null) {
                MMoleculeMovie mmm = doc.getMoleculeMovie();
                if (mmm != null)
                    return mmm.getMoleculeCount();
                else
                    return 1;
            }
        }  //  if(icell...
        return 0;
    }  //  method

    public int getSpinAnimLength(int i) {
        MarvinModule r = animator;
        // Returns 0 when no animator is loaded yet.
        return (r != null) ? ((Integer)r.getSomething("spinAnimLength" + i)).intValue() : 0;
    }  // method

    public void setVisibleSize(int vrows, int vcols) {
        viewHandler.setVisibleSize(vrows, vcols);
        // Widening the visible area raises the column count. It is never lowered here.
        if (cols < vcols) cols = vcols;    
    }

    /** 
     * Overridden from MolPanel. 
     */
    protected String getHelpPropertyName() { return "viewHelp"; }

    /** 
     * Overridden from MolPanel. 
     */
    protected String getQuickHelpPropertyName() { return "viewQuickHelp"; }

    /**
     * Returns the default molbg as given by the GUI Params element. 
     */
    public Color getDefaultMolbg() { return getDefaultMolbg(getCleanDim()); }
    /**
     * Returns the default molbg for the 2D or 3D world.
     */
    private Color getDefaultMolbg(int dim) {
        UserSettings settings = getUserSettings();
        return dim == 3 ? settings.getViewMolbg3d() : settings.getViewMolbg2d();
    }
    /**
     * Sets the default molbg according to the cleanDim setting. 
     */
    public void setDefaultMolbg(Color c) {
        UserSettings settings = getUserSettings();
	int d = getCleanDim();
        // Clean dimension 0 updates both the 2D and the 3D default.
        if (d == 3 || d == 0)
            settings.setViewMolbg3d(c);
        if (d == 2 || d == 0)
            settings.setViewMolbg2d(c);
    }
    /**
     * Returns the molecule background color for the 2D or 3D world involved. 
     */
    public Color getMolbg(int dim) {
        // The live background is returned only for the current dimension. The other one comes from
        // the user settings.
        return getCleanDim() == dim ? getMolbg() : getDefaultMolbg(dim); 
    }
    /**
     * Sets the 2D or 3D cleaning mode. Also sets the default molbg, rendering and navmode accordingly.
     * @param dim Clean dimension 2 or 3.
     */
    public void setCleanDim(int dim) {
	super.setCleanDim(dim);
        UserSettings settings = getUserSettings();
        Color c;
	String r;
        String nav;
        // Changing dimension loads that dimension's background, rendering and navigation mode from
        // the user settings.
        if (dim == 3) {
            c = settings.getViewMolbg3d();
            r = settings.getViewRendering3d();
            nav = settings.getViewNavmode3d();
        } else {
            c = settings.getViewMolbg2d();
            r = settings.getViewRendering2d();
            nav = settings.getViewNavmode2d();
        }
        setMolbg(c);
	setRendering(r);
        setNavmode(nav);
    }

    // Color Scheme:
    static private final String COLOR_SCHEME = "viewColorScheme";
    /**
     * Returns the name of the default color scheme property.
     */
    protected String getDefaultColorSchemePropertyName() { return COLOR_SCHEME; }
    public String getDefaultColorScheme() { return getUserSettings().getViewColorScheme(); }
    public void setDefaultColorScheme(String c) {
        setViewColorScheme(c);
    }

    // Implicit Hydrogens visibility:
    public String getDefaultImplicitH() { return getUserSettings().getViewImplicitH(); }

    public void setDefaultImplicitH(String s) {
        setViewImplicitH(s);
    }

    protected String getDefaultImplicitHPropertyName() {
        return "viewImplicitH";
    }

    // Explicit Hydrogens visibility:
    public boolean getDefaultExplicitH(){ 
        return getUserSettings().getViewExplicitH(); 
    }

    public void setDefaultExplicitH(boolean v) {
        setViewExplicitH(v);
    }

    public String getDefaultExplicitHPropertyName(){ return "viewExplicitH";};

   // Display of any bonds (A-A)
    public String getDefaultAnyBond(){ 
        return getUserSettings().getViewAnyBond(); 
    }

    public String getDefaultAnyBondPropertyName(){ return "viewAnyBond";}

    /**
     * Returns the default rendering as given by the GUI Params element. 
     */
    public String getDefaultRendering() { return getDefaultRendering(getCleanDim()); }
    /**
     * Returns the rendering mode involved for the 2D or 3D world.
     */
    public String getRendering(int dim) {
        return getCleanDim() == dim ? getRendering() : getDefaultRendering(dim); 
    }
    /**
     * Returns the default rendering mode for the 2D or 3D world involved.
     */
    private String getDefaultRendering(int dim) {
        UserSettings settings = getUserSettings();
        return dim == 3 ? settings.getViewRendering3d() : settings.getViewRendering2d();
    }
    /**
     * Sets the default rendering according to the cleanDim setting. 
     */
    public void setDefaultRendering(String s) {
        UserSettings settings = getUserSettings();
	int d = getCleanDim();
        if (d == 3 || d == 0)
            settings.setViewRendering3d(s);
        if (d == 2 || d == 0)
            settings.setViewRendering2d(s);
    }
    private String getDefaultNavmode(int dim) {
        UserSettings settings = getUserSettings();
        return dim == 3 ? settings.getViewNavmode3d() : settings.getViewNavmode2d();
    }
    public void setDefaultNavmode(String s) {
        UserSettings settings = getUserSettings();
	int d = getCleanDim();
        if (d == 3 || d == 0)
            settings.setViewNavmode3d(s);
        if (d == 2 || d == 0)
            settings.setViewNavmode2d(s);
    }    
    /**
     * Returns the name of the defaultRendering property chosen w.r.t. the cleanDim settings. 
     */
    public String getDefaultRenderingPropertyName() { 
        return getCleanDim() == 3 ? "viewRendering3d" : "viewRendering2d";
    }
    /**
     * Returns the forecolor for the borders around the cells.
     *
     * @return                   The borderColor value
     */
    public Color getBorderColor() {
        Color bg = getBackground();

        // Borders are drawn darker than a light background and brighter than a dark one.
        return MolPainterCommon.isLight(bg) ? bg.darker() : bg.brighter();
    }  //  method

    /**
     * Returns the width of the borders surrounding the cells.
     *
     * @return   The borderWidth value
     */
    public int getBorderWidth() {
        return borderWidth;
    }  //  method

    /**
     * Sets the borderWidth attribute of the ViewPanel object
     *
     * @param  b  The new borderWidth value
     */
    public void setBorderWidth(int b) {
        int prevb = borderWidth;

        borderWidth = b;
        if (viewHandler != null)
            viewHandler.setBorderWidth(b);
        Integer old = new Integer(prevb);
        Integer val = new Integer(b);
        // PropertyChangeSupport does not notify when the old and new values are equal.
        changeListeners.firePropertyChange("borderWidth", old, val);
    }  //  method

    /**
     * Gets the l attribute of the ViewPanel object
     *
     * @param  n  Button index
     * @return    The l value
     */
    public String getL(int n) {
        return viewHandler.getL(n);
    }  //  method

    /**
     * Sets the l attribute of the ViewPanel object
     *
     * @param  n  Button index
     * @param  s  The new l value
     */

    public void setL(int n, String s) {
        viewHandler.setL(n, s);
    }

    public void setActionB(int i, String s) {
        viewHandler.setActionB(i, s);
    }
    
    public void setActionC(int i, String s) {
        viewHandler.setActionC(i, s);
    }
    
    /**
     * Gets the c attribute of the ViewPanel object
     *
     * @param  n  Button index
     * @return    The c value
     */
    public boolean getC(int n) {
        return viewHandler.getC(n);
    }

    /**
     * Sets the c attribute of the ViewPanel object
     *
     * @param  n  Button index
     * @param  s  The new c value
     */
    public void setC(int n, boolean s) {
        viewHandler.setC(n, s);
    }

    /**
     * Gets the t attribute of the ViewPanel object
     *
     * @param  n  Button index
     * @return    The t value
     */
    public String getT(int n) {
        return viewHandler.getT(n);
    }

    /**
     * Sets the t attribute of the ViewPanel object
     *
     * @param  n  Button index
     * @param  s  The new t value
     */
    public void setT(int n, String s) {
        viewHandler.setT(n, s);
    }

    /**
     * Returns the i'th visible B button.
     * @param  i  Button index. Not visible buttons are skipped.
     */
    public AbstractButton getVisibleButtonB(int i) {
        return viewHandler.getVisibleButtonB(i);
    }
    
    /**
     * Returns the i'th visible C button.
     * @param  i  Button index. Not visible buttons are skipped.
     */
    public AbstractButton getVisibleButtonC(int i) {
        return viewHandler.getVisibleButtonC(i);
    }
    
    /**
     * Returns the index of the given C button.
     * @param cb the button.
     * @return   Index of the button.
     */
    public int indexOfButtonC(AbstractButton cb) {
        return viewHandler.indexOfButtonC(cb);
    }
    
    /**
     * Returns the index of the given B button.
     * @param b the button.
     * @return Index of the button.
     */
    public int indexOfButtonB(AbstractButton b) {
        return viewHandler.indexOfButtonB(b);
    }  //  method

    /**
     * Update record #irec.
     * @param irec record number.
     */
    private void updateRecord(int irec, MDocument old, MDocument doc) {
        int nm = viewHandler.getNumMoleculesInRecord();
        
        synchronized (getMolPanelLock()) {
	
            if(getDebug() > 1) System.err.println("ViewPanel.updateRecord(#" + Long.toHexString(irec) + ", " + irec + "): making it visible");
	    try {
		for (int im = 0; im < nm; im++) {
		    int j = irec * nm + im;
		    // Set new transform and scale:
		    MolPainter p = viewHandler.getMolPainter(j);
    
		    MDocument d = viewHandler.getDocument(irec, im, null);
		    // A cell without a painter gets a new one only if it has a non-empty document. Empty
		    // cells stay without a painter.
		    if (p == null) {
			if (d == null || d.isEmpty())
			    continue;
			p = new MolPainter(painterCommon);
		    }
		    // Each painter starts from the identity transform, then takes the rotation stored in
		    // the document, so transforms from the previous document do not carry over.
		    p.setIdentityTransform();
		    if (d != null)
			    p.setRTransformFromDocument(d);
		    p.setAtomSize(getUserSettings().getAtomSize());
		    p.setCentralized(true);
		    viewHandler.setMolPainter(irec, im, p);
		}
	    } catch (RecordUnavailableException ex) {
	        error("Cannot get non-existent record", ex);
	    } catch (CancellationException ex) {
	        error("Cannot get record because operation was cancelled", ex);
	    }
	    viewHandler.setMainDocumentInRecord(irec, doc);
	    for (int im = 0; im < nm; im++)
	        doSelect(irec, im);
	    try {
		for (int im = 0; im < nm; im++) {
		    int icell = irec * nm + im;
		    DPoint3 p = viewHandler.getMolCenter(icell);
    
		    MDocument d = viewHandler.getDocument(irec, im, null);
		    // A centre is recomputed for every cell that had a centre or now has a non-empty
		    // document. A null document stores a null centre.
		    if (p == null && (d == null || d.isEmpty()))
			continue;
		    viewHandler.getMolPainter(icell);
		    p = d != null ? d.calcCenter(null) : null;
		    viewHandler.setMolCenter(icell, p);
		}
	    } catch (RecordUnavailableException ex) {
	        error("Cannot get non-existent record", ex);
	    } catch (CancellationException ex) {
	        error("Cannot get record because operation was cancelled", ex);
	    }
	    viewHandler.initMainDocumentInRecord(irec, true);
	    if (doc != null) {
		MMoleculeMovie mmm = doc.getMoleculeMovie();
		// A document whose molecule movie has more than one frame starts animating as soon as it
		// is shown.
		if (mmm != null && mmm.getMoleculeCount() > 1)
		    animate(String.valueOf(irec));
	    }
	    // The property name carries the record number, e.g. "doc3" for record 3, with the old and
	    // new main documents.
	    changeListeners.firePropertyChange("doc" + irec, old, doc);
	    viewHandler.updateRecord(irec);
        }  //  synchronized
    }  //  method


    /**
     * Sets a molecular structure into the MViewPanel.
     * @param n record number.
     * @param m structure.
     */
    public void setM(int n, Molecule m) {
        Molecule[] mols;

        if (m == null)
            mols = null;
        else {
            mols = new Molecule[1];

            MDocument doc = m.getDocument();
            MDocument mdoc = null;
            try 
            {
            	mdoc = viewHandler.getMainDocumentInRecord(n);
            }catch (RecordUnavailableException ex) {}

            // Copy the atom and bond set colors of the current document.
            if ((mdoc != null)&&(doc != null)){
                // The 64 atom-set and bond-set colours of the record's current document are copied
                // onto the incoming document, so replacing the structure keeps the cell's set
                // colours.
                for (int i = 0; i < 64; i++) {
                    if (mdoc.getAtomSetColor(i)!=null)
                       doc.setAtomSetRGB(i, mdoc.getAtomSetColor(i).getRGB());
                    if (mdoc.getBondSetColor(i)!=null)
                       doc.setBondSetRGB(i, mdoc.getBondSetColor(i).getRGB());
                }
            }
            // The cell receives the result of cloneMainMolecule or cloneMolecule, never m itself.
            mols[0] = (doc != null) ? doc.cloneMainMolecule() : m.cloneMolecule();
            mols[0].setGUIContracted(true);
        }

        molLoaded(mols, n);
    }  //  method

    /**
     * Sets a molecular structure or structures from a string into the ViewPanel.
     * @param n record number, <code>-1</code> for all records, <code>-2</code> for the empty records.
     * @param s structure.
     * @param opts loading options.
     */
    public void setM(int n, String s, String opts) {
        boolean debug = getDebug() > 1;
        
        String msg0 = debug ? "ViewPanel.setM(" + n + ", ...): " : null;
        // A blank string clears instead of loading. With -1 every record is cleared, with -2
        // nothing happens, and any other n clears that one record.
        if (s == null || s.trim().length() == 0) {
            if (debug) System.err.println(msg0 + "empty molecule");
            if (n == -1)
                for (int i = 0; i < viewHandler.getNumRecords(); i++)
                    molLoaded(null, i);
            else if (n != -2)
                molLoaded(null, n);
            return;
        }
        if (debug) System.err.println(msg0 + "starting loader");
        int nrec = viewHandler.getNumRecords();
        if(nrec != 0) {
        	// Before loading, -1 clears every record's main document. -2 clears only records whose
        	// document exists but is empty. Any other n clears record n if it exists.
        	if (n == -1) {
        		for (int irec = 0; irec < nrec; irec++)
        			viewHandler.setMainDocumentInRecord(irec, null);
        }
                else if (n == -2) {
            		try {
	            		for (int irec = 0; irec < nrec; irec++) {
	            			MDocument doc = viewHandler.getMainDocumentInRecord(irec);
	            			if (doc != null && doc.isEmpty()) {
	            				viewHandler.setMainDocumentInRecord(irec, null);
	            			}
	            		}
            		} catch (RecordUnavailableException ex) {
            			error("Cannot get non-existent record", ex);
            			return;
            		}
                }
        	else {
        		MDocument doc = null;
        		try 
        		{
        			doc = viewHandler.getMainDocumentInRecord(n);
        		}catch (RecordUnavailableException ex) {}
        		// n is compared with nrec because getMainDocumentInRecord can return quietly for
        		// an index it cannot serve.
        		if ((n < nrec)&&(doc != null))
        			viewHandler.setMainDocumentInRecord(n, null);
        	}
        }
        
        startLoader(s, opts, n, false);

    }  //  method

    /**
     * Sets a molecular structure from a file into the MViewPanel.
     * @param n record number.
     * @param f file that contains the molecular structure.
     */
    public void setM(int n, File f, String opts) {

        Molecule[] mols = readMols(f, opts);

        molLoaded(mols, n);
    }  //  method


    /**
     * Returns the painter for the icell'th cell.
     *
     * @param  icell  cell index
     * @return      The painter
     */
    public MolPainter getPainter(int icell) {
        return viewHandler.getMolPainter(icell);
    }  //  method


    /**
     * Returns the document associated with the <em>icell</em>'th cell or <code>null</code>.
     * @param icell cell index
     * @return the document associated with the <em>icell</em>'th cell
     */
    public MDocument getDocument(int icell) {
        int nm = viewHandler.getNumMoleculesInRecord();
        int irec = icell / nm;
        int im = icell - irec * nm;
        
        try {
            return viewHandler.getDocument(irec, im, null);
        } catch (RecordUnavailableException ex) {
            return null;
        } catch (CancellationException ex) {
        	error("Cannot get record because operation was cancelled", ex);
        	return null;
        }
    }

    /**
     * Forces the repaint of the icell'th cell.
     *
     * @param  icell  number of MolPanel in the array
     */
    public void repaintMolComponent(int icell) {
        viewHandler.repaintMolComponent(icell);
    }  //  method


    /**
     *  Returns the icell'th canvas.
     *
     * @param  icell  index of a cell
     * @return        The canvas value
     */
    public ViewCanvas getCanvas(int icell) {
        ViewHandler h = viewHandler;

        return h != null ? h.getCanvas(icell) : null;
    }  //  method


    /**
     * Returns the visible cell index of an absolute cell index.
     *
     * @param  absindex  index of a cell
     * @return        The visible cell index.
     */

    public int getVisibleCellIndex(int absindex) {
        return viewHandler.getVisibleCellIndex(absindex);
    }  //  method

    /**
     * Returns the absolute cell index of a visible cell index.
     *
     * @param  visibleIndex  index of a visible cell
     * @return           index of a cell
     */

    public int getAbsoluteCellIndex(int visibleIndex) {
        return viewHandler.getAbsoluteCellIndex(visibleIndex);
    }  //  method
    /**
     * Returns the index of absolute cell index array for a visible cell.
     *
     * @param  canvas  the canvas
     * @return        The canvas index .
     */

    public int getAbsoluteCellIndex(JComponent canvas) {
        if (canvas instanceof ViewCanvas) {
            Integer index = (Integer)((ViewCanvas)canvas).callback("getIndex", null);
            return index.intValue();
        }
        // Components that are not ViewCanvas have no cell and give -1.
        return -1;
    }  //  method

    public void setVisibleCanvas(int k, int icell) throws RecordUnavailableException, CancellationException {
        if (viewHandler != null)
            viewHandler.setVisibleCanvas(painterCommon, k, icell);
        setAnimatedIfNeeded(icell);
    }  //  method

    /**
     * Parses a spin parameter: an angle in degrees followed by up to three
     * axis coordinates.
     *
     * @param  spinstr  the spin parameter
     * @return          <code>{angle in radians, x, y, z}</code> or <code>null</code>
     */
    private double[]
            readSpin(String spinstr)
            throws NumberFormatException {
        StringTokenizer st = new StringTokenizer(spinstr, ", \t\n");
        double[] spin;
        int i;

        // An empty or blank string gives null.
        if (!st.hasMoreTokens()) return null;
        spin = new double[4];
        // Input angles are degrees and are stored as radians. "90, 1 0 0" gives {π/2, 1, 0, 0}.
        // With only an angle, e.g. "45", the axis defaults to y: {π/4, 0, 1, 0}. Tokens beyond the
        // fourth are ignored, and a bad number throws NumberFormatException.
        spin[0] = Double.valueOf(st.nextToken()).doubleValue() * Math.PI / 180.0;
        for (i = 0; st.hasMoreTokens() && i < 3; i++)
            spin[i + 1] = Double.valueOf(st.nextToken()).doubleValue();
        if (i == 0) spin[2] = 1;
        return spin;
    }


    /*
     *  Returns the animator module, loading it on first use.
     */
    private MarvinModule getAnimator() {
        MarvinModule r = this.animator;

        if (r == null) {
            try {
                r = animator = (MarvinModule)MarvinModule.load("view.swing.MViewAnimator", this);
            } catch (SecurityException sex) {
                firewallError(sex, null);
            	return null;
            }
            r.modfunc(this);
        }
        return r;
    }  //  method


    public void setMolString(int i, String s) {
        molStrings[i] = s;
    }  //  method


    /**
     * Sets the script attribute of the ViewPanel object
     *
     * @param  i  cell index
     * @param  s  the new script
     */
    private void setScript(int i, String s) {
        if (rasmolScripts == null)
            rasmolScripts = new Vector[molStrings.length];
        rasmolScripts[i] = new Vector();
        molStrings[i] = s;
    }  //  method


    /**
     * Runs the RasMol script of the given cell with the RasMol scripter module.
     *
     * @param  i  cell index
     * @param  p  painter object
     */
    private void execScript(int i, MolPainter p) {
        // A script runs only when both the script and the painter exist. Each cell gets its own
        // scripter module, loaded on first use.
        if (rasmolScripts == null)
            return;   // There are no scripts.
        Vector script = rasmolScripts[i];

        if (script == null || p == null)
            return;   // This script is empty.

        if (rasmolScripters == null)
            rasmolScripters = new MarvinModule[rasmolScripts.length];
        MarvinModule r = rasmolScripters[i];

        if (r == null) {
            r = (MarvinModule)MarvinModule.load("view.RasMolScripter", this);
            rasmolScripters[i] = r;
        }
        // The scripter takes its inputs one per call: script, cell index, panel, then painter. The
        // painter call runs the script, and a Throwable returned from it is reported as a script
        // error.
        r.modfunc(script);
        r.modfunc(new Integer(i));
        r.modfunc(this);
        Object ret = r.modfunc(p);
        if (ret != null && ret instanceof Throwable) {
            Throwable ex = (Throwable)ret;
            error("Error in rasmol script:\n" + ex.getMessage(), ex);
        }
    }  //  method


    /**
     * Sets the selected cell and redraws all cells; or enables selection and 
     * redraws all cells.
     *
     * @param  i  index of a cell or <code>-1</code> (= selection enabled)
     */
    public void setSelectedCellIndex(int i) {
        // Nothing changes unless the handler accepts the index. The old cell is unselected before
        // listeners hear of the change.
        if (viewHandler.setSelectedCellIndex(i)) {
            int oldi = selected;

            selected = i;
            if (i != oldi && oldi >= 0)
                viewHandler.unselectMoleculeCell(oldi);
            setEditMenuItems();
            updateSaveAsMenu();
            changeListeners.firePropertyChange("selectedIndex", new Integer(oldi), new Integer(selected));
        }
    }  //  method


    /**
     * Returns the index of a molecule cell that is selected, or -1 if none 
     * is selected.
     *
     * @return    <code>-1</code> or <code>0 .. <em>molCellCount</em></code>
     */
    public int getSelectedCellIndex() {
        return selected;
    }  //  method

    private MDocument getSelectedDocument() {
    	return selected >= 0 ? getDocument(selected) : null;
    }
    
    /**
     * If exactly one molecule cell is visible, its absolute index is returned,
     * otherwise the index of the selected cell.
     * @return  the number of the single visible molecule cell, or the selected cell index.
     */
    public int getVisibleSelectedCellIndex() {
        // When the view shows a single cell, that cell counts as selected even if no selection was
        // made.
        return getVisibleRows() == 1 && getVisibleCols() == 1 ?
            getAbsoluteCellIndex(0) : getSelectedCellIndex();
    }  //  method


    /**
     * Gets the number of molecule cells.
     *
     * @return    number of molecule cells
     */
    public int getCellCount() {
        return viewHandler.getCellCount();
    }  //  method


    /**
     * Gets the number of rows.
     *
     * @return    number of rows
     */
    public int getRowCount0() {
        return rows;
    }  //  method


    /**
     * Gets the number of columns.
     *
     * @return    number of columns
     */
    public int getColumnCount() {
        return cols;
    }  //  method

    /**
     * Sets the Editable attribute of the ViewPanel object
     *
     * @param  e  <code>0</code> = no editing, <code>1</code> = molecule editing, 
     * <code>2</code> = sketch editing
     */
    public void setEditable(int e) {
        Integer old = new Integer(editable);

        editable = e;
        Integer val = new Integer(e);
        setEditMenuItems();
        changeListeners.firePropertyChange("editable", old, val);
    }  //  method

    /**
     * Returns the Editable attribute
     *
     * @return <code>0</code> = no editing, <code>1</code> = molecule editing, 
     * <code>2</code> = sketch editing
     */
    public int getEditable() {
        return editable;
    }  //  method

    public boolean isImportEnabled() {
        return importEnabled;
    }

    /**
     * Sets the Selectable attribute of the ViewPanel object
     *
     * @param  v  The new selectable value
     */
    public void setSelectable(boolean v) {
        Boolean old = new Boolean(selectable);
        // Turning selection off also drops the current selection and repaints the cell that was
        // selected.
        if (!v && selected >= 0) {
            viewHandler.repaintMolComponent(selected);
            selected = -1;
        }  //  if
        selectable = v;
        Boolean val = new Boolean(v);
        changeListeners.firePropertyChange("selectable", old, val);
    }  //  method


    /**
     * Checks if selection is enabled.
     *
     * @return    <em>true</em> or <em>false</em>
     */
    public boolean isSelectable() {
        return selectable;
    }  //  method


    /**
     * Selects or unselects all atoms of a molecule cell.
     *
     * @param           i  molecule cell index
     * @param           v  <code>true</code> to select, <code>false</code> to unselect
     * @exception  IllegalArgumentException  if <em>i</em> is out of range
     */
    public void selectAllAtoms(int i, boolean v) throws IllegalArgumentException {
        selectAtom(i, -2, v);
    }  //  method


    /**
     * Marks as selected the atom, ignoring whether it was previously selected.
     * 
     * @param icell molecule cell index
     * @param atom  index number of atom, or <code>-2</code> for all atoms
     * @param v <code>true</code> to select, <code>false</code> to unselect
     * @throws IllegalArgumentException if <em>icell</em> is out of range.
     */
    public void selectAtom(int icell, int atom, boolean v) throws IllegalArgumentException {
        synchronized (getMolPanelLock()) {
            if (moleculeSelections == null && viewHandler == null)
                throw new IllegalArgumentException("selectAtom called before initialization");
            int nrec = viewHandler.getNumRecords();
            int nm = viewHandler.getNumMoleculesInRecord();
            int ncells = nrec * nm;
            // The selection array is sized on first use to the cell count at that time. doSelect
            // skips cells whose index falls beyond it.
            if (moleculeSelections == null)
                moleculeSelections = new Vector[ncells];
            if (icell < 0 || icell >= ncells)
                throw new IllegalArgumentException("selectAtom(" + icell + ", " + atom + ", " + v +
                        "): first argument is out of range [0, " + moleculeSelections.length + "[");
            if (v && moleculeSelections[icell] == null)
                moleculeSelections[icell] = new Vector();
            Vector sel = moleculeSelections[icell];
            // Atom -2 means every atom. Selecting all replaces the vector with just the Boolean
            // marker. Unselecting all drops the vector, so a null entry means nothing is selected.
            if (atom == -2) { // Select/unselect all
                if (v) {
                    sel.removeAllElements();
                    sel.addElement(new Boolean(true));
                } else
                    moleculeSelections[icell] = null;
            } else if (sel != null && atom >= 0) {
                Integer indexObj = new Integer(atom); // Index of the selected/unselected atom
                int j = sel.indexOf(indexObj); // The index where this atom appears in the selection
                // The selection vector has two forms. With a leading Boolean, the Integers that
                // follow are the atoms excluded from "select all". Without it, they are the atoms
                // selected. For example, selecting all and then unselecting atom 5 leaves [TRUE,
                // 5], and selecting atom 5 again removes the 5.
                boolean all = sel.size() > 0 && sel.elementAt(0) instanceof Boolean; // Has a "select all" already been called?
                if (v) {
                    if (all) {
                        if (j >= 0)
                            sel.removeElementAt(j); // un-unselect
                    } else sel.addElement(indexObj); // mark this atom as selected
                } else if (all) { // One unselected atom against "select all"
                    // Against "select all", unselecting adds the atom as an exception, and only
                    // once. A duplicate index would not be found by a single removal later.
                    if (j < 0)
                        sel.addElement(indexObj); // mark this atom as unselected
                } else if (j >= 0) { // Unselect a selected atom
                    sel.removeElementAt(j);
                    // An empty plain selection is stored as null, the same state as "nothing
                    // selected".
                    if (sel.size() == 0)
                        moleculeSelections[icell] = null;
                }
            }
            // The cell index splits into record and molecule as icell = irec * nm + im. With nm =
            // 3, icell = 7 gives irec = 2 and im = 1.
            int irec = icell / nm;
            int im = icell - irec * nm;
            doSelect(irec, im);
            viewHandler.repaintMolComponent(icell);
        }
    }  //  method
    
    public void setAtomSetColor(int seq, Color color) {
        int nrec = viewHandler.getNumRecords();
        int nm = viewHandler.getNumMoleculesInRecord();
        int rgb = color != null ? color.getRGB() : -1;
        
        // nrec is read again after each record in case the record count changes meanwhile. A
        // missing record is reported only if it still lies within the count. Setting irec = nrec
        // ends the loop after an error.
        for (int irec = 0; irec < nrec; irec++)
            try {
            	for (int im = 0; im < nm; im++) {
            		MDocument doc = viewHandler.getDocument(irec, im, null);
            		if (doc == null)
            			continue;
            		// A null colour sets colour mode 2 on the set instead of an RGB value.
            		if (color == null)
            			doc.setAtomSetColorMode(seq, 2);
            		else
            			doc.setAtomSetRGB(seq, rgb);
            	}
            	nrec = viewHandler.getNumRecords();
            } catch (RecordUnavailableException ex) {
            	if (irec < viewHandler.getNumRecords()) {
            		error("Cannot get non-existent record", ex);
            		irec = nrec;
            	}
            } catch (CancellationException ex) {
            	error("Cannot get record because operation was cancelled", ex);
            	irec = nrec;
            }
        super.setAtomSetColor(seq, color);
	}
    public void setBondSetColor(int seq, Color color) {
        int nrec = viewHandler.getNumRecords();
        int nm = viewHandler.getNumMoleculesInRecord();
        int rgb = color != null ? color.getRGB() : -1;

        // Same pass as setAtomSetColor, applied to bond sets.
        for (int irec = 0; irec < nrec; irec++)
            try {
                for (int im = 0; im < nm; im++) {
                    MDocument doc = viewHandler.getDocument(irec, im, null);
                    if (doc == null)
                        continue;
                    if (color == null)
                        doc.setBondSetColorMode(seq, 2);
                    else
                        doc.setBondSetRGB(seq, rgb);
                }
                nrec = viewHandler.getNumRecords();
            } catch (RecordUnavailableException ex) {
       	    if (irec < viewHandler.getNumRecords()) {
                    error("Cannot get non-existent record", ex);
            		irec = nrec;
            	}
            } catch (CancellationException ex) {
	    	error("Cannot get record because operation was cancelled", ex);
            	irec = nrec;
	    }
        super.setBondSetColor(seq, color);
    }  //  method


    /**
     * Marks as selected all atoms that are selected in the record and displays the 
     * molecule using the selection color.
     *
     * @param  irec 	 Record index
     * @param  im 	 Molecule index within the record
     */
    private void doSelect(int irec, int im) {
        if (moleculeSelections == null) return;
        MDocument doc = null;
        try {
        	doc = viewHandler.getDocument(irec, im, null);
        } catch (RecordUnavailableException ex) {
                error("Cannot get non-existent record", ex);
                return;
        } catch (CancellationException ex) {
        	error("Cannot get record because operation was cancelled", ex);
                return;
        }
        if (doc == null) return;
        
        int nm = viewHandler.getNumMoleculesInRecord();
        int index = irec * nm + im;
        // Cells created after the selection array was sized have no entry and are skipped.
        if (index >= moleculeSelections.length) return;
        Vector sel = moleculeSelections[index];
        Molecule[] mols = doc.getPrimaryMolecules();

        // Each molecule's atoms are first all unselected, then the stored selection is applied,
        // under that molecule's lock.
        for(int j = 0; j < mols.length; j++) {
            Molecule mol = mols[j];

            synchronized (mol.getLock()) {
                int na = mol.getNodeCount();

                for (int k = 0; k < na; k++)
                    mol.getAtom(k).setSelected(false);
                if (sel != null) {
                    boolean f = true;

                    for (int k = 0; k < sel.size(); k++) {
                        Object o = sel.elementAt(k);

                        if (o instanceof Boolean)
                            for (int l = 0; l < na; l++)
                        mol.getAtom(l).setSelected(f);
                        else {
                            int atom = ((Integer)o).intValue();

                            mol.getAtom(atom).setSelected(f);
                        }
                    }  //  for(k..)
                }  //  if sel != null...
            }
        }
    }  //  method

    /**
     * Returns the arguments for the load/save module.
     *
     * @return                   The argument array
     */
    public Object[] getLoadSaveArgs(File f, String opts, String what, Molecule mol) {
        boolean isOpen = what.equals("open");
        // "open" passes three arguments. Saving also passes the molecule and the cell count.
        Object[] v = new Object[isOpen ? 3 : 5];

        v[0] = f;
        v[1] = opts;
        v[2] = what;
        if (!isOpen) {
            v[3] = mol;
            v[4] = new Integer(getMolCount());
        }
        return v;
    }  //  method

    protected String getLoadSaveModuleName() {
        return "view.swing.ViewLoadSave";
    }

    /**
     * Fills the Point structure we give it with a particular molecule's center.
     *
     * @param  icell     The number of the molecule whose center we need
     *
     * @param  q         The point structure we must fill in
     */
    public void getCenter(int icell, DPoint3 q) {
        // A cell without a stored centre reports the origin.
        DPoint3 p = viewHandler.getMolCenter(icell);

        if (p == null)
            p = new DPoint3();
        q.x = p.x;
        q.y = p.y;
        q.z = p.z;
    }  //  method


    /**
     *  Calculates the transformed center of a molecule in cell #icell and returns it into the
     *  given vector.
     *
     * @param  icell  cell index
     * @param  q      the reference point
     */
    public void calcTransformedCenter(int icell, DPoint3 q) {
        MolPainter p = viewHandler.getMolPainter(icell);

        getCenter(icell, q);
        // The centre is mapped through the painter's rotation transform. The cell must have a
        // painter.
        CTransform3D t = p.getRTransform();

        t.transform(q);
    }  //  method
    
    /**
     * Sets the cleaning dimension based on a molCell.
     */
    public void updateCleanDim(ViewCanvas c) {
        if (c != null) {
            int dim = c.getDim();

            if (dim != 0)
                setCleanDim(dim);
        }
    }
    
    @Override
    public Object callback(String method, Object arg) {
        // The flag is read before the superclass sees the loader. The superclass is asked first,
        // and any non-null answer from it wins.
        boolean secondRun = arg instanceof MolLoader && ((MolLoader)arg).isSecondRun();
        Object ret = super.callback(method, arg);
        
        if (ret != null) return ret;
        if (method.equals("setMol")) {
            Object[] args = (Object[])arg;
            int icell = ((Integer)args[1]).intValue();
            int nm = viewHandler.getNumMoleculesInRecord();
            int irec = icell / nm;
            int im = icell - irec * nm;
            // The sketcher bridge hands the cell back: the canvas is put back into the panel and
            // the sketcher is told to drop it.
            viewHandler.addCanvasAgain(irec, im);
	    if (skbridge != null)
                skbridge.callback("remove", new Integer(icell));
            boolean changed = ((Boolean)args[2]).booleanValue();
            MDocument doc = null;
        
            // An unchanged sketch reloads the document already stored in the cell. A missing
            // document gives an empty molecule.
            if (changed)
                doc = (MDocument)args[0];
            else {
        	try {
        		doc = viewHandler.getDocument(irec, im, null);
        	} catch (RecordUnavailableException ex) {
        		error("Cannot get non-existent record", ex);
        	} catch (CancellationException ex) {
        		error("Cannot get record because operation was cancelled", ex);
        	}
            }
        
            Molecule[] m = new Molecule[1];
	    if (doc != null)
                m[0] = (Molecule)doc.getMainMoleculeGraph();
	    else
		m[0] = new Molecule();
            molLoaded(m, irec);	
        } else if (method.equals("getMol")) {
            int i = -1;
    
            if (arg != null) i = ((Integer)arg).intValue();
            if (i < 0) i = getVisibleSelectedCellIndex();
            if (i < 0) {
                showNoCellSelectedError();
                return null;
            }
            if (getDocument(i) == null)
                return null;
            // Callers get the main graph of cloneDocument, with GUI contraction turned off.
            MDocument doc = getDocument(i).cloneDocument();
            Molecule m = (Molecule)doc.getMainMoleculeGraph();
            m.setGUIContracted(false);
            return m;
        } else if (method.startsWith("rasmol_")) {
            Object[] args = (Object[])arg;
            int index = ((Integer)args[0]).intValue();
            // The "rasmol_" prefix is stripped. args[0] is always the cell or record index, and
            // args[1] is the payload.
            method = method.substring(7);
    
            if (method.equals("zap")) {
                MDocument doc = null;
                try 
                {
                	doc = viewHandler.getMainDocumentInRecord(index);
                }catch (RecordUnavailableException ex) {
                		error("Cannot get non-existent record", ex);
                		return null;
                }
                // "zap" passes a null document, which leaves the record empty.
                updateRecord(index, doc, null);
            } else if (method.equals("repaint")) {
                viewHandler.repaintMolComponent(index);
            } else if (method.equals("getM")) {
        	MDocument doc = getDocument(index);
                return doc != null ? doc.getPrimaryMolecule() : null;
            } else if (method.equals("getCenter")) {
                DPoint3 q = (DPoint3)args[1];
    
                getCenter(index, q);
            } else if (method.equals("setCenter")) {
                // The centre is wrapped in a new DPoint3 before storing.
                DPoint3 p = new DPoint3((DPoint3)args[1]);
    
                viewHandler.setMolCenter(index, p);
            } else if(method.equals("load")) {
                Molecule[] mols = (Molecule[])args[1];
    
                molLoaded(mols, index);
            }
        } else if(method.equals("MolLoaderFinished")) {
            // Only the loader's second run is handled here. Earlier notifications fall through to
            // return null untouched.
            if (!secondRun)
                return null;
    
            MolLoader loader = (MolLoader)arg;
            long id = loader.getId();
    
            // Loader ids in the range 196608 (inclusive) to 262144 (exclusive) are not record
            // loads and are ignored here.
            if (id >= 196608L && id < 262144L) return null;
            Vector script = loader.getScript();
            // A loader that produced a RasMol script stores it under the record whose number is
            // the loader id. The script runs right away if that record's first cell already has a
            // painter. Otherwise it waits for the painter.
            if (script != null) {
                int irec = (int)id;
                int nm = viewHandler.getNumMoleculesInRecord();
                synchronized (getMolPanelLock()) {
                    if (rasmolScripts == null)
                        rasmolScripts = new Vector[getMolCount()];
	            rasmolScripts[irec] = script;
				
                    MolPainter p = viewHandler.getMolPainter(irec * nm);

	            if (p != null)
	                execScript(irec, p);
				
	        }
            } else {
    	        Molecule[] m = loader.getMols();

                // A null result clears the target record. Ids -1 and -2 spread the molecules over
                // empty records. Any other id is a record number.
                if (m == null)
                    molLoaded(m, id);
                else if (id == -1L || id == -2L) {
                    int nrec = viewHandler.getNumRecords();
            		
                    // An animated load keeps all frames together. The whole array goes into the
                    // first empty record and later empty records are cleared. If no record is
                    // empty and the storage can grow, one record is appended for it.
                    if (loader.isAnimated()) {
                        boolean loaded = false;
                        // Records are filled in order. With nrec = 4, records 1 and 3 empty and
                        // five molecules, m[0] goes to record 1 and m[1] to record 3. Records 0
                        // and 2 keep their documents. Empty records that get no molecule are
                        // cleared with molLoaded(null, irec).
                        try {
                        for (int irec = 0; irec < nrec; irec++) {
                        	MDocument doc = viewHandler.getMainDocumentInRecord(irec);
                        	if (doc == null)
                        		if (loaded) molLoaded(null, irec); else {
                                        	molLoaded(m, irec);
                                        	loaded = true;
                        	}
                        }
                        } catch (RecordUnavailableException ex) {
	                	error("Cannot get non-existent record", ex);
	                	return null;
                        }
                        if (!loaded && viewHandler.isIncrementable()) {
                        	viewHandler.setNumRecords(nrec + 1);
                        	molLoaded(m, nrec);
                        }
                    } else {
                        int k = 0;
                        try{
                        	for (int irec = 0; irec < nrec; irec++) {
                        		MDocument doc = viewHandler.getMainDocumentInRecord(irec);
                        		if (doc == null)
                        			if (k < m.length) {
                        				Molecule[] mm = new Molecule[1];
                        				mm[0] = m[k++];
                        				molLoaded(mm, irec);
                        			} else molLoaded(null, irec);
                        		}
                        } catch (RecordUnavailableException ex) {
               			error("Cannot get non-existent record", ex);
               			return null;
                        }
                        // Molecules left over after the empty records are filled grow the storage,
                        // but only when the handler is incrementable. In the example above, the
                        // storage grows to 4 + 5 - 2 = 7 records, and m[2], m[3] and m[4] go to
                        // records 4, 5 and 6. Otherwise the leftovers are dropped.
                        if (k < m.length && viewHandler.isIncrementable()) {
                        	viewHandler.setNumRecords(nrec + m.length - k);
                        	for (int irec = nrec; k < m.length;) {
                        		Molecule[] mm = new Molecule[1];
                        		mm[0] = m[k++];
                        		molLoaded(mm, irec);
                        		irec++;
                        	}
                        }
                    }
                } else
                    molLoaded(m, id);
                
            }
            // The loader is cleared on every handled second run, whatever branch ran above.
            loader.clear();
    
        } else if(method.equals("isImportEnabled")){
            return new Boolean(isImportEnabled());
        } else if(method.equals("saveAll") || method.equals("saveMore")){
            saveCallback(method, (Object [])arg);
        }
        return null;
    }

    private void saveCallback(String method, Object[] params) {

        File f = (File)params[0];
        String format = (String)params[1];
        CallbackIface savemod = (CallbackIface)params[2];

        int[] savecells = (int[])params[4];

        beginHourglass();
        CallbackIface LML = null;
        Object clm = null;
	boolean tempNamingLicenseRequired = false;
	try {
            MolExportModule cv = MolExportModule.loadMarvinModule(format);

            if (cv == null)
                throw new Exception("Cannot load export module for `"+format+"'");
            // The export is written in three stages: the header from cv.open, one write per
            // molecule, and the trailer from cv.close. Only the first write passes FALSE in
            // args[2]; every later write passes TRUE.
            Object[] args = new Object[3];
            args[0] = f;
            args[1] = (String) cv.open(format);
            args[2] = Boolean.FALSE;
            savemod.callback("simpleWrite", args);
            boolean enableRgrps = (painterCommon.getDispopts() & 0x4000000) != 0;
            
            // "saveMore" writes only the cells listed in savecells. It stops at the first index at
            // or beyond the current cell count, so an out-of-range entry also ends the save of any
            // entries after it.
            if (method.equals("saveMore")) {
                int mcount = getMolCount();

                for (int i = 0; i < savecells.length && savecells[i] < mcount; i++) {
                    MDocument d = getDocument(savecells[i]);
                    Molecule mol = d != null ? d.getPrimaryMolecule() : null;
                    // While the R-group display flag is off, an R-group molecule is saved as its
                    // root graph only. Empty and null molecules are skipped.
                    if (mol != null && !mol.isEmpty() && !enableRgrps && mol instanceof RgMoleculeGraphIface) mol = (Molecule)((RgMoleculeGraphIface)mol).getRootG();
                    if(mol == null) continue;
                    // The "name" format needs the IUPACNaming licence. When the check fails, a
                    // temporary licence is set on the current licence manager before conversion.
                    if(format.equals("name")){
                      LML = (CallbackIface)MarvinModule.load("LicenseManagerLoader", null, null, this);
                      Boolean b = (Boolean) LML.callback("checkLicense", "IUPACNaming");
                      tempNamingLicenseRequired = !b.booleanValue();
                      if(tempNamingLicenseRequired) {
                        clm = LML.callback("currentLicenseManager", null);
                        Object[] largs = new Object[3];
                        largs[0] = clm;
                        largs[1] = "IUPACNaming";
                        largs[2] = "LICENSE_KEY_PLACEHOLDER";
                        LML.callback("setLicense", largs);
                      }
                    }
                    args[1] = (String) cv.convert(mol);
                    args[2] = Boolean.TRUE;
                    savemod.callback("simpleWrite", args);
                }  //  for
            } else {
                for (int i = 0; i < getMolCount() ; i++) {
                    MDocument d = getDocument(i); 
                    Molecule mol = d != null ? d.getPrimaryMolecule() : null;
                    if (mol != null && !mol.isEmpty() && !enableRgrps && mol instanceof RgMoleculeGraphIface) mol = (Molecule) ((RgMoleculeGraphIface)mol).getRootG();
                    if(mol != null) {
                    if(format.equals("name")){
                      LML = (CallbackIface)MarvinModule.load("LicenseManagerLoader", null, null, this);
                      Boolean b = (Boolean) LML.callback("checkLicense", "IUPACNaming");
                      tempNamingLicenseRequired = !b.booleanValue();
                      if(tempNamingLicenseRequired) {
                        clm = LML.callback("currentLicenseManager", null);
                        Object[] largs = new Object[3];
                        largs[0] = clm;
                        largs[1] = "IUPACNaming";
                        largs[2] = "LICENSE_KEY_PLACEHOLDER";
                        LML.callback("setLicense", largs);
                      }
                    }
                        args[1] = (String) cv.convert(mol);
                        args[2] = Boolean.TRUE;
                        savemod.callback("simpleWrite", args);
                    }
                }
            }

            args[1] = (String)cv.close();
            args[2] = Boolean.TRUE;
            savemod.callback("simpleWrite", args);

	} catch (SecurityException sex) {
		firewallError(sex, null);
		return;
	} catch (Throwable ex) {
            error("Cannot convert molecule(s) to `"+format+"' format", ex);
            // After a conversion error the load/save module is told to reset its file state.
            callback("setFileFromLoadSave", this);
	    return;
        } finally {
        	// The temporary naming licence is removed only if this call set it, so a licence that
        	// was already present stays.
        	if(format.equals("name") && tempNamingLicenseRequired && LML != null && clm != null) {
        	    Object[] args = new Object[2];
        	    args[0] = clm;
        	    args[1] = "IUPACNaming";
        	    LML.callback("removeLicense", args);
        	}
        	endHourglass();
        }
    }  //  saveCallback
    
    public void molLoaded(Molecule[] m, long id) {
        if(getDebug() > 1) System.err.println("ViewPanel.molLoaded(" + m + ", #" + Long.toHexString(id) + ")");
        super.molLoaded(m, id);
        // The id is narrowed to int as the record index. The old document is read first so
        // updateRecord can report both old and new.
        int irec = (int)id;
        MDocument old = null;
        try
        {
        	old = viewHandler.getMainDocumentInRecord(irec);
        }catch (RecordUnavailableException ex) {}
        MDocument doc = null;
        // A null or empty array gives a null document, which clears the record. A single molecule
        // keeps its own document when it has one. Several molecules are wrapped together in a new
        // document.
        if (m != null && m.length != 0) {
            if (m.length == 1) {
            	doc = m[0].getDocument();
        	if (doc == null)
        		doc = new MDocument(m[0]);
            }
        		else
        			doc = new MDocument(m);
        }
        viewHandler.molLoaded(doc, irec);
        updateRecord(irec, old, doc);
        
        setEditMenuItems();
	updateSaveAsMenu();
    }  //  method

    /**
     * Updates the molecule in the given cell.
     *
     * @param index The index of the cell.
     * @param mol The new molecule to be put in.
     */
    public void updateMol(int index, Molecule mol) {
    	molLoaded(new Molecule[]{mol}, index);
    }
    
    /**
     * Constructs the Edit menu.
     */
    public void makeEditMenu(Container menu, boolean inPopup, Object target) {
        // Popup menus pass 44 as the add flags, the menu bar passes 0.
        int f = inPopup ? 44 : 0;

        getCopyAction().addTo(menu, f, target);
        getCopySMILESAction().addTo(menu, f, target);
        getPasteAction().addTo(menu, f, target);
        menu.add(new JSeparator());
    
        addEditCleanMenu(menu, inPopup, target);

        menu.add(new JSeparator());

        addEditAddMenu(menu, inPopup, target);
        addEditRemoveMenu(menu, inPopup, target);

        menu.add(new JSeparator());
    	
        addEditBondsMenu(menu, inPopup, target);
        addEditSgroupMenu(menu, inPopup, target);
    
        editStructureAction.addTo(menu, f, target);
        getEditSourceAction().addTo(menu, f, target);

        menu.add(new JSeparator());

        getEditPreferencesAction().addTo(menu, f, target);
    }  //  method

    public void setAnimMenuItems(boolean animated, int l) {
        animPlayAction.setNameAndMnemonic(RESOURCES.getString(animated ? "animPauseLabel" : "animPlayLabel"));
        animPlayAction.setActionCommand(animated ? "stoprot" : "startrot");
        // Play needs at least one frame and rewind at least two. Quantum spin and drag-to-spin
        // also need a running animation.
        animPlayAction.setEnabled(l > 0);
        animRewindAction.setEnabled(l > 1);
        animQuantSpinAction.setEnabled(animated && l > 0);
        getDragToSpinAction().setEnabled(animated && l > 0);
    }  //  method

    public void addAnimationMenu(Container menu, boolean inPopup, int index, Object target) {
        int f = inPopup ? 44 : 0;
        JMenu submenu = SwingUtil.createMenu(RESOURCES, 
            "animationMenuLabel", 
            !inPopup);

        menu.add(submenu);
        animPlayAction.addTo(submenu, f, target);
        animRewindAction.addTo(submenu, f, target);
        animQuantSpinAction.addTo(submenu, f, target);
        getDragToSpinAction().addTo(submenu, f, target);
        setAnimMenuItems(isAnimated(index), getAnimLength(index));
    }  //  method
    
    public void addPrintMenu(Container menu, boolean inPopup, Object target) {
        int f = inPopup ? 44 : 0;
        JMenu submenu = SwingUtil.createMenu(RESOURCES, 
            "printMenuLabel", 
            !inPopup);

        menu.add(submenu);
        printAllAction.addTo(submenu, f, target);
        printVisibleAction.addTo(submenu, f, target);
        printCellAction.addTo(submenu, f, target);
    }  //  method

    public void makeSaveAsMenu(Container menu, boolean inPopup, Object target) {
        int f = inPopup ? 44 : 0;

        saveAllAction.addTo(menu, f, target);
        saveSelectedAction.addTo(menu, f, target);
        updateSaveAsMenu();
    }  //  method for the Save As submenu

    private void updateSaveAsMenu() {
    	// Saving is offered only outside the untrusted environment. Saving the selection also
    	// needs more than one cell.
    	saveAllAction.setEnabled(!Environment.UNTRUSTED);
	saveSelectedAction.setEnabled(!Environment.UNTRUSTED && getMolCount() > 1);
    }
    
    /**
     * Launches a sketcher, usefull in the event handler for the Edit->Structure menuitem.
     *
     * @param           index the index of the cell to work on.
     *
     */
    void launchSketcher(int index) {
        if (skbridge == null) {
            try {
                skbridge = (CallbackIface)MarvinModule.load("view.swing.MViewSketch", this);
            } catch (SecurityException sex) {
                firewallError(sex, null);
            }
            // A failed load, or a blocked one, leaves skbridge null, so the next launch tries
            // again.
            if (skbridge == null)
                return;
            skbridge.callback("init", this);
        }

        skbridge.callback("show", new Integer(index));

        // The cell is taken out of the panel while the sketcher has it. It comes back through the
        // "setMol" callback.
        viewHandler.removeCellFromPanel(index);
    }

    /**
     * Opens the selected molecule, or the visible molecules, in MarvinSpace.
     */
    private void openMSpace() throws Exception{
    	CallbackIface msw = loadMSpaceViewer();
    	JDialog mspaceDialog = getMSpaceDialog(msw);
        mspaceDialog.setVisible(true);
        int i = getVisibleSelectedCellIndex();
        if (i >= 0) {
	   if (getDocument(i) != null) {
		MDocument doc = getDocument(i).cloneDocument();
                Molecule m = (Molecule)doc.getMainMoleculeGraph();
                // The MarvinSpace viewer receives a contraction-free clone of the cell's main
                // graph. An Exception returned by it is thrown on to the caller.
                m.setGUIContracted(false);
                Object o = msw.callback("addMoleculeToEmptyCell", m);
                if(o!=null && o instanceof Exception) {
                   throw (Exception)o;
                }
            }
        } else {
            // With nothing selected, the visible layout is copied and filled in order. Filling
            // stops at the first cell that has no document.
            int[] s = {getVisibleRows(), getVisibleCols()};
	    msw.callback("setLayout", s);
	    for (i = 0; i < s[0] * s[1]; i++) {
                if (getDocument(i) == null)
                    break;
                MDocument doc = getDocument(i).cloneDocument();
                Molecule m = (Molecule)doc.getMainMoleculeGraph();
                m.setGUIContracted(false);
	        msw.callback("addMoleculeToEmptyCell", m);
	    }
        }
    } 

//************************************  Events  *************************************


    /**
     *
     * Handles double clicks on a cell: launches the sketcher or a viewer.
     *
     * @param  index  cell index
     */
    public void doubleClick(int index) {
        if (!openSketcher(index)) openViewer(index);
    }  //  method


    /**
     * Launches a sketcher for the clicked molecule.
     */
    public boolean openSketcher(int index) {
        boolean allowed = false;

        // Only editable level 2 opens the sketcher on double click. Otherwise a detachable panel
        // opens the cell in its own window.
        if (getEditable() == 2) {
            beginHourglass();
            try {
                launchSketcher(index);
                allowed = true;
            } finally {
                endHourglass();
            }
        }
        return allowed;      
    }
    
    public boolean openViewer(int index) {
    	 boolean allowed = false;

         if (isDetachable()) {
             beginHourglass();
             try {
                 setWinmode(1, index);
                 allowed = true;
             } finally {
                 endHourglass();
             }
          }
          return allowed;       	
    }

    /**
     * Closes the sketcher opened by this panel.
     */
    public void destroySketcher() {
        if(skbridge != null) {
            skbridge.callback("destroy", null);
            skbridge = null;
        }
    }

    /**
     * Return values: true for an empty cell; false when the record is unavailable or the load was
     * cancelled; otherwise false only if the progress monitor was cancelled.
     */
    public boolean clean0(int icell, int dim, boolean usepm, MProgressMonitor pm) {
        int i = 0;
        ViewCanvas canv = getCanvas(icell);

        if (canv != null)
            i = canv.getAnimIndex();
        int nm = viewHandler.getNumMoleculesInRecord();
        int irec = icell / nm;
        int im = icell - irec * nm;
        MDocument doc = null;
        try
        {
        	doc = viewHandler.getDocument(irec, im, null);
        }catch (RecordUnavailableException ex) {
        	return false;
        } catch (CancellationException ex) {
        	return false;
        }
        if (doc == null)
            return true;
        if (pm == null && usepm)
        	pm = new MDialogProgressMonitor(this, "Cleaning...");
        Molecule mol = doc.getPrimaryMolecule();
        mol.clean(dim, getCleanOpts(dim), pm);
        MolPainter p = viewHandler.getMolPainter(icell);

        if (p != null) {
            // The rotation is reset but the zoom is kept. The scale is saved and restored around
            // the new rotation centre, which is the cell's transformed centre.
            CTransform3D t = p.getRTransform();
            double scale = t.getScale();

            t.setIdentity();
            DPoint3 roto = new DPoint3();
            calcTransformedCenter(icell, roto);
            t.setScale(scale);
            t.setRotationCenter(roto);
            p.setRTransform(t);
        }  //  if p..

        DPoint3 o = mol.calcCenter();
        Object[] args = new Object[2];
        args[0] = new Integer(icell);
        args[1] = o;
        // The new molecule centre goes through the rasmol_setCenter callback, so the handler
        // stores it like a RasMol centre update.
        callback("rasmol_setCenter", args);
        if (p != null) p.setBoundsFor(doc);
        if (canv != null) canv.repaint();
        return pm == null || !pm.isCanceled();
   }  //  clean0


    /**
     * Cleans the given cell, or all cells if no cell is given.
     */
    protected void clean(int icell) {
        ProgressMonitor pm = null;
        int n = getMolCount();
    	int cleanDim = getCleanDim();

    	try {
            int nav = -1;

            // With exactly one cell, an unselected (-1) or zero index cleans cell 0. With more
            // cells and nothing selected, all cells are cleaned through the CleanTable module.
            if((icell < 0 || icell == 0 && n == 1) && n == 1) icell = 0;
            
            if (icell >= 0)
                clean0(icell, cleanDim, true, null);
            else {
                CallbackIface ci = (CallbackIface)MarvinModule.load("view.swing.CleanTable", this);
                Object[] args = new Object[2];
    
                args[0] = this;
                args[1] = new Integer(cleanDim);
                ci.callback(null, args);
            }
        } catch (SecurityException sex) {
            firewallError(sex, null);
        } catch (Throwable ex) {
            error("Error in module Clean" + cleanDim + "D", ex);
        }
    }  //  method


    /**
     * Hydrogenizes or dehydrogenizes molecules.
     *
     * @param cmd <code>"hydrogenize"</code> or <code>"dehydrogenize"</code>
     * @param icell molecule cell index.
     */
    private void hydrogenize(String cmd, int icell) {
        String[] msg = new String[1];
        MDocStorage ds = viewHandler.getStorage();
        boolean hydr = cmd.equals("hydrogenize");
        boolean r;

        // Cell -1 changes every record and refreshes the visible cells. A single cell is shown
        // again only if it is currently visible.
        if (icell == -1) {
            r = ds.hydrogenizeAll(hydr, msg);
            if (r) visibleCells(true);
        } else {
            int irec = viewHandler.recordIndexFromMolCellIndex(icell);
            String key = viewHandler.fieldKeyFromMolCellIndex(icell);

            r = ds.hydrogenize(irec, key, hydr, msg);
            if (r && getVisibleCellIndex(icell) != -1)
                try {
                	viewHandler.setVisibleCell(icell);
                } catch (RecordUnavailableException ex) {
                	error("Cannot hydrogenize molecule in non-existent record", ex);
                } catch (CancellationException ex) { return; }
        }
        if (r) viewHandler.repaintMolComponent(icell);
        // The storage reports failures through msg[0]. They are shown as a warning even when some
        // changes succeeded.
        if (msg[0] != null)
            JOptionPane.showMessageDialog(this, msg[0], "Cannot perform operation", JOptionPane.WARNING_MESSAGE);
    }  //  method

    /**
     * Aromatizes / dearomatizes molecules.
     *
     * @param cmd <code>"aromatize"</code> or <code>dearomatize</code>
     * @param icell molecule cell index.
     */
    private void aromatize(String cmd, int icell) {
        String[] msg = new String[1];
        MDocStorage ds = viewHandler.getStorage();
        boolean arom = cmd.equals("aromatize");
        boolean r;

        // Same rule as hydrogenize: -1 means all records, using the aromatization method from the
        // user settings.
        if (icell == -1) {
            r = ds.aromatizeAll(arom, getUserSettings().getAromatizeMethod(), msg);
            if (r) visibleCells(true);
        } else {
            int irec = viewHandler.recordIndexFromMolCellIndex(icell);
            String key = viewHandler.fieldKeyFromMolCellIndex(icell);

            r = ds.aromatize(irec, key, arom, getUserSettings().getAromatizeMethod(), msg);
            if (r && getVisibleCellIndex(icell) != -1)
                try {
                	viewHandler.setVisibleCell(icell);
                } catch (RecordUnavailableException ex) {
                	error("Cannot aromatize molecule in non-existent record", ex);
                } catch (CancellationException ex) { return; }
        }
        if (r) viewHandler.repaintMolComponent(icell);
        if (msg[0] != null)
            JOptionPane.showMessageDialog(this, msg[0], "Cannot perform operation", JOptionPane.WARNING_MESSAGE);
    }  //  method

    /**
     * Contracts or expands Sgroups (along with their Sgroup bonds) in molecules.
     *
     * @param cmd <code>"contractSgroup"</code> or <code>expandSgroup</code>
     * @param icell molecule cell index.
     */
    private void contractOrExpandSgroups(String cmd, int icell) {
        boolean contr = cmd.equals("contractSgroup");
        MDocStorage ds = viewHandler.getStorage();
        boolean r;

        // Same rule as hydrogenize: -1 means all records.
        if (icell == -1) {
            r = ds.contractOrExpandSgroupsAll(contr);
            if (r) visibleCells(true);
        } else {
            int irec = viewHandler.recordIndexFromMolCellIndex(icell);
            String key = viewHandler.fieldKeyFromMolCellIndex(icell);
            r = ds.contractOrExpandSgroups(irec, key, contr);
            if (r && getVisibleCellIndex(icell) != -1)
                try {
                	viewHandler.setVisibleCell(icell);
                } catch (RecordUnavailableException ex) {
                	error("Cannot contract/expand groups in non-existent record", ex);
                } catch (CancellationException ex) { return; }
        }
        if (r) viewHandler.repaintMolComponent(icell);
    }  //  method

    public void setAnimatedIfNeeded(int icell) {
        // The selected cell drives the menu when it matches icell or icell is negative. With no
        // selection and one cell, setAnimated falls back to cell 0.
        if (getSelectedCellIndex() >= 0 && (getSelectedCellIndex() == icell || icell < 0)) {
            int i = getSelectedCellIndex();

            setAnimated(i, getAnimLength(icell));
        } else if (getSelectedCellIndex() < 0 && getMolCount() == 1)
            setAnimated(getSelectedCellIndex(), getAnimLength(icell));
    }  //  method

    /**
     * Updates the enabled state of the "Paste" and "Edit Structure" actions.
     */
    public void setEditMenuItems() {
        getPasteAction().setEnabled(isImportEnabled());
        editStructureAction.setEnabled(getEditable() > 0);
    }  //  method

    /**
     * Returns a string that tells which molecules are animated or spinning.
     */
    public String getAnimated() {
        MarvinModule r = animator;

        return r != null ? (String)r.getSomething("getAnimated") : null;
    }  //  method

    /**
     * Returns whether the given molecule cell is animated or spinning.
     *
     * @param icell molecule cell index
     */
    public boolean isAnimated(int icell) {
        MarvinModule r = animator;

        if (r != null && icell >= 0) {
            // The animator answers an Integer key with the cell's animated state.
            Boolean b = (Boolean)r.getSomething(new Integer(icell));

            return b.booleanValue();
        } else
            return false;
    }  //  method


    /**
     * Updates the animation menu items for the given molecule cell.
     *
     * @param icell molecule cell index
     * @param l animation length
     */
    public void setAnimated(int icell, int l) {
        JMenuItem[] mis = new JMenuItem[4];
        boolean v = false;

        // A negative index uses cell 0 only when the panel has exactly one cell. Otherwise it is
        // treated as not animated.
        if (icell >= 0)
            v = isAnimated(icell);
        else if (getMolCount() == 1)
            v = isAnimated(0);
        setAnimMenuItems(v, l);
    }//  method


    /**
     * Tells whether molecule animations are synchronized.
     */
    public boolean isAnimSync() {
        return animSynchronized;
    }  //  method


    /**
     * Sets whether molecule animations are synchronized.
     *
     * @param s The new animSync value
     */
    public void setAnimSync(boolean s) {
        Boolean old = new Boolean(animSynchronized);

        animSynchronized = s;
        Boolean val = new Boolean(s);
        changeListeners.firePropertyChange("animSync", old, val);
    }  //  method


    /**
     * Starts or stops spinning/animating molecule cells.
     *
     * @param args the arguments of the animate command
     */
    public void animate(String args) {
        MarvinModule r = getAnimator();

        r.modfunc("animate " + args);
    }  //  method


    /**
     * Turns on continuous spinning in molecule cell #<em>i</em> around some 
     * great circle.
     *
     * @param i index in the panel; -1 == whole panel
     * @param spin The new spin value: <code>double[]{<em>angle</em>, <em>x</em>, <em>y</em>, <em>z</em>}</code>,
     * representing the great circle through <em>x</em>, <em>y</em>, <em>z</em> with rotation of 
     * <em>angle</em> in radians.
     */
    public void setSpin(int i, double[] spin) {
        Object[] args = new Object[2];

        args[0] = new Integer(i);
        args[1] = spin;
        MarvinModule r = getAnimator();

        if (r != null)
            r.modfunc(args);
    }  //  method


    /**
     * Gets the winScale attribute of the ViewPanel object
     *
     * @return    The winScale value
     */
    public double getWinScale() {
        return winScale;
    }  //  method


    /**
     * Sets the winScale attribute of the ViewPanel object
     *
     * @param  scale      The new winScale value
     */
    public void setWinScale(double scale) {
        Double old = new Double(winScale);

        winScale = scale;
        viewHandler.setWinScale(scale);
        Double val = new Double(scale);
        changeListeners.firePropertyChange("winScale", old, val);
    }  //  method


        /**
         * Only cells that already have a painter are rezoomed. setTabScale calls this while
         * holding tabScaleLock.
         */
        private void initZoom(){
            int nrec = viewHandler.getNumRecords();
            for (int irec = 0; irec < nrec; irec++) {
                int nm = viewHandler.getNumMoleculesInRecord();
                for (int im = 0; im < nm; im++) {
                    int icell = irec * nm + im;
                    MolPainter p = viewHandler.getMolPainter(icell);
                    if (p != null) p.initZoom();
                }
            }
        }

        /**
         * Returns the tabulator scale value if a constant tabScale is indicated, 
         * or <code>-1.0</code>.
         *
         * @return The tabScale value
         */
        public double getTabScale(boolean simpleIfCalcInProgress) {
            // When a calculation is in progress and the caller accepts a simple value, tabScale is
            // returned without waiting for tabScaleLock.
            if (simpleIfCalcInProgress && tabScaleCalcInProgress != 0) return tabScale;
            synchronized (tabScaleLock) {
                if (tabScaleCalcNeeded) {
                    // The flag is cleared before the scan, so a nested call from inside the
                    // calculation does not start a second one.
                    tabScaleCalcNeeded = false;
                    setTabScale(getBestTabScale(null));
                }  //  if tabScaleCalcNeeded..
                return tabScale;
            }
        }  //  method

        /**
         * Returns the tabulator scale value if a constant tabScale is indicated, 
         * or <code>-1.0</code>.
         *
         * @return  double
         */
        public double getTabScaleSimple() {
            synchronized (tabScaleLock) {
                return tabScale;
            }
        }  //  method

        /**
         * Sets the tabScale attribute which is the value to be used for every 
         * tabular molcell if &quot;autoTabScale&quot; is false. Otherwise 
         * it is the treshold value below which tabScale is recalculated.
         *
         * @param scale double tabScale
         */
        public void setTabScale(double scale) {
            synchronized (tabScaleLock) {
                Double old = new Double(tabScale);

                tabScale = scale;
                Double val = new Double(scale);
                // Painters are rezoomed before listeners hear of the new scale.
                initZoom();
                changeListeners.firePropertyChange("tabScale", old, val);
                repaint();
            }
        }  //  method

        /**
         * Returns tabScale or the best tabular scale value for the given 
         * molecule cell.
         *
         * @return double
         */
        public double getTabScale(int i) {
            synchronized (tabScaleLock) {
                double x = tabScale;

		// A positive constant tabScale applies to every cell. Zero or a negative value means each
		// cell gets its own best scale.
		return x > 0 ? x : getBestTabScale(i);
            }
        }  //  method

        /**
         * Calculates the best tabular scale value for the given molecule cell,
         * without regarding user preference for tabScale.
         *
         * @param icell   molecule cell index
         * @return        The bestTabScale value
         */
        public double getBestTabScale(int icell) {
            synchronized (tabScaleLock) { 
                int nm = viewHandler.getNumMoleculesInRecord();
                int irec = icell / nm;
                int im = icell - irec * nm;
		return viewHandler.getBestTabScale(irec, im);
            }
	}  //  method

        /**
         * Calculates the best tabular scale value using the selected pmon to get 
         * feedback out of the process.
         *
         * @return        The bestTabScale value
         */
        public double getBestTabScale(MProgressMonitor pmon) {
            // The counter is raised before the lock is taken. That lets getTabScale(true) return
            // the current tabScale without blocking while a scan is running. The finally block
            // keeps the count balanced if the scan throws.
            tabScaleCalcInProgress++;
            try {
                synchronized (tabScaleLock) {
                    double
                            min = -1.0;   //  the smallest positive scale
                    int nrec = viewHandler.getNumRecords();

                    if (pmon != null) pmon.initProgressMonitor(null, 0, nrec);
                    for (int irec = 0; irec < nrec; irec++) {
                        int nm = viewHandler.getNumMoleculesInRecord();
			for (int im = 0; im < nm; im++) {
    	                        double x = getBestTabScale(irec * nm + im);
          			// Only positive per-cell scales count. The result is the smallest of them, or
          			// -1.0 when no cell has a positive scale. For example, cells giving 0.8, -1
          			// and 0.5 yield 0.5.
          			if (min < 0 && x > 0 ||
                			min > 0 && x > 0 && x < min) {
                        		min = x;
                    		}
               		}
                        // The record count is read again after each record, so records added
                        // during the scan are included and the progress maximum follows them.
                        int n = viewHandler.getNumRecords();
                        if (n != nrec) {
                            nrec = n;
                            if (pmon != null) pmon.setMaximum(nrec);
                        }
                        if (pmon != null) {
                            pmon.setProgressValue(irec);
                            // A cancelled scan still returns the minimum over the records seen so
                            // far.
                            if (pmon.isCanceled())
                                break;
                        }
                    }  //  for i..
                    if (pmon != null) pmon.setProgressValue(nrec);
                    return min;
                }
            } finally {
                tabScaleCalcInProgress--;
            }
        }  //  method


        /**
         * Gets the autoTabScale attribute of the ViewPanel object
         *
         * @return    The autoTabScale value
         */
        public boolean getAutoTabScale() {
            return autoTabScale;
        }  //  method


        /**
         * Sets the autoTabScale attribute of the ViewPanel object
         *
         * @param  v  The new autoTabScale value
         */
        public void setAutoTabScale(boolean v) {
            synchronized (tabScaleLock) {
                Boolean old = new Boolean(autoTabScale);

                autoTabScale = v;
                Boolean val = new Boolean(v);
                changeListeners.firePropertyChange("autoTabScale", old, val);
            }
        }  //  method

    /**
     * Opens a print job.
     */
    public void print() {
    	CallbackIface mm = null;
    	try {
            mm = (CallbackIface)MarvinModule.load("common.swing.Print", this);
        } catch (SecurityException sex) {
            firewallError(sex, null);
            return;
        }

        mm.callback("setMolPanel", this);
        mm.callback("print", null);
    }  //  method

    private void visibleCells(boolean set) {
        try {
            viewHandler.visibleCells(set);
        } catch (CancellationException ex) {}
    }  //  method
    
    public void setDebug(int debug) {
        super.setDebug(debug);
        if (viewHandler != null) {
            viewHandler.setDebug();
        }
    }
    
    public void destroy() {
        // getAnimator loads the animator if none exists, so destroy always sends it "destroy". The
        // handler and sketcher are released after it and before the superclass.
        MarvinModule animator = getAnimator();
    	if (animator != null)
            animator.modfunc(new String("destroy"));
    
    	if (viewHandler != null) {
    		viewHandler.destruct();
    		viewHandler = null;
    	}
    	
    	if (skbridge != null) {
    		skbridge.callback("destroy", null);
    		skbridge = null;
    	}
    	super.destroy();
    }
    
    public void exit() {
        UserSettings settings = getUserSettings();
        // The background is saved for the current clean dimension only. The colour scheme is saved
        // only if it was changed from the GUI.
        if (getCleanDim() == 3) 
            settings.setViewMolbg3d(getMolbg());
        else
            settings.setViewMolbg2d(getMolbg());
        if (colorSchemeChangedFromGUI) {
            settings.setViewColorScheme(getColorScheme());
        }

        settings.setViewImplicitH(getImplicitH());
        settings.setViewExplicitH(getExplicitH());

        super.exit();
    }
    
    public void addActionListener(ActionListener l) {
    	super.addActionListener(l);
    	addActionListenerToMyActions(l);
    }
    
    private void addActionListenerToMyActions(ActionListener l) {
    	editStructureAction.addActionListener(l);
    	
    	animPlayAction.addActionListener(l);
    	animRewindAction.addActionListener(l);
    	animQuantSpinAction.addActionListener(l);
    	
    	printAllAction.addActionListener(l);
    	printVisibleAction.addActionListener(l);
    	printCellAction.addActionListener(l);
    	saveAllAction.addActionListener(l);
    	saveSelectedAction.addActionListener(l);

        fitPageWidthAction.addActionListener(l);
        fitPageHeightAction.addActionListener(l);
        fitPageAction.addActionListener(l);

        previousPageAction.addActionListener(l);
        nextPageAction.addActionListener(l);
        firstPageAction.addActionListener(l);
        lastPageAction.addActionListener(l);
        goToPageFromMenuAction.addActionListener(l);
    }
    
    public void removeActionListener(ActionListener l) {
    	super.removeActionListener(l);
    	editStructureAction.removeActionListener(l);
    	animPlayAction.removeActionListener(l);
    	animRewindAction.removeActionListener(l);
    	animQuantSpinAction.removeActionListener(l);
    	printAllAction.removeActionListener(l);
    	printVisibleAction.removeActionListener(l);
    	printCellAction.removeActionListener(l);
    	saveAllAction.removeActionListener(l);
    	saveSelectedAction.removeActionListener(l);
    }
    
    public String getFormat() {
        String fmt = super.getFormat();

        // A null format counts as "DEFAULT". The selected document's input format is used first,
        // then the first visible cell that has one, and "DEFAULT" remains otherwise.
        if (fmt == null) fmt = "DEFAULT";
        if (fmt.equals("DEFAULT")) {
                MDocument doc = getSelectedDocument();
                String f = null;
                if (doc != null) {
                        f = doc.getInputFormat();
                        return f != null ? f : fmt;
                } else {
		        int nvcell = getVisibleRows() * getVisibleCols();

			for (int i = 0; i < nvcell; i++) {
                                doc = getCanvas(i).getDocument();
                                if (doc != null) {
                        		f = doc.getInputFormat();
                                        if (f != null) return f;
                                }
                        }
                }
        }
        return fmt;
    }

    MarvinModule getAnimatorForSaving(int i) {
        MarvinModule r = this.animator;

        // The animator clones its state for cell i through the "cloneForSaving" + i command.
        // Without an animator there is nothing to save.
        return r != null ? (MarvinModule)r.modfunc("cloneForSaving" + i) : null;
    }  //  method

	private void showNoCellSelectedError() {
		JOptionPane.showMessageDialog(this, "Select a molecule first.", "No molecule selected", JOptionPane.ERROR_MESSAGE);
	}

    protected void setMarvinCursor(Cursor cursor) {
        if (viewHandler != null) viewHandler.setMarvinCursor();
    }  //  method
    private void initActions() {
    	editStructureAction = new MAction("msketch", RESOURCES.getString("msketchLabel"));
    	
    	animPlayAction = new MAction("startrot", RESOURCES.getString("animPlayLabel"));
    	animRewindAction = new MAction("rewind", RESOURCES.getString("animRewindLabel"));
    	animQuantSpinAction = new MAction("quantSpin", RESOURCES.getString("animQuantSpinLabel"));
    	
        printAllAction = new MAction("printAll", RESOURCES.getString("printAllLabel"));
        printVisibleAction = new MAction("printVisible", RESOURCES.getString("printVisibleLabel"));
        printCellAction = new MAction("printCell", RESOURCES.getString("printCellLabel"));

        saveAllAction = new MAction("saveAll", RESOURCES.getString("saveAllLabel"), KeyStroke.getKeyStroke(KeyEvent.VK_S,  Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | KeyEvent.SHIFT_MASK));
        saveSelectedAction = new MAction("saveSelected", RESOURCES.getString("saveSelectedLabel"));

        fitPageWidthAction = new MAction("fitPageWidth", GRESOURCES.getString("fitPageWidth"), null);
        fitPageHeightAction = new MAction("fitPageHeight", GRESOURCES.getString("fitPageHeight"), null);
        fitPageAction = new MAction("fitPage", GRESOURCES.getString("fitPage"), null);

        previousPageAction = new MAction("previousPage", GRESOURCES.getString("previousPage"), null);
        nextPageAction = new MAction("nextPage", GRESOURCES.getString("nextPage"), null);
        firstPageAction = new MAction("firstPage", GRESOURCES.getString("firstPage"), null);
        lastPageAction = new MAction("lastPage", GRESOURCES.getString("lastPage"), null);
        goToPageFromMenuAction = new MAction("goToPageFromMenu", GRESOURCES.getString("goToPageFromMenu"), null);
    }
    
    private void initTransient() {
        // The lock is transient, so it is created again after deserialization. Every tabScale
        // method synchronizes on it.
        tabScaleLock = new Object();
        if (viewHandler != null) viewHandler.initTransientC();
    }
    private void readObject(ObjectInputStream in)
            throws ClassNotFoundException, IOException
    {
        in.defaultReadObject();
        initTransient();
    }

    
    /**
     * Returns the total number of instances created since the beginning of run.
     */
    public static long getTotalInstanceNumber() { return total; }

    /**
     * Returns the number of not-yet garbage-collected instances.
     */
    public static long getLiveInstanceNumber() { return live; }

    protected void finalize() throws Throwable {
        // Pairs with the live++ in the constructor.
        live--;
        if (getDebug() != 0)
            System.err.println("ViewPanel#" + hashCode() +
                " died");
        super.finalize();
    }  //  method

    public JMenu addPagesMenu(Container menu, boolean inPopup, Object target) {
        int f = inPopup ? 44 : 0;
        JMenu submenu = SwingUtil.createMenu(GRESOURCES, 
            "pages", 
            !inPopup);

        menu.add(submenu);
        fitPageHeightAction.addTo(submenu, f, target);
        fitPageWidthAction.addTo(submenu, f, target);
        fitPageAction.addTo(submenu, f, target);
        submenu.addSeparator();
        previousPageAction.addTo(submenu, f, target);
        nextPageAction.addTo(submenu, f, target);
        firstPageAction.addTo(submenu, f, target);
        lastPageAction.addTo(submenu, f, target);
        goToPageFromMenuAction.addTo(submenu, f, target);
        return submenu;
    }

        /**
         * Sets this ViewPanel and all of its components enabled or disabled.
         * @param enabled True, means that all components will be enabled.
         */
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            Component [] comps = getComponents();
            // Only direct child components are switched. Nested components follow only if their
            // parents pass it on.
            for (int i=0; i<comps.length; i++) {
                   comps[i].setEnabled(enabled);
            }
        }

    /**
     * Returns whether cells can be dragged.
     */
    public boolean isDraggable() {
        return draggable;
    }
    /**
     * Sets whether cells can be dragged.
     * @param b <code>true</code> for draggable, <code>false</code> for no drag.
     */
    public void setDraggable(boolean b) {
        // Listeners are notified only on an actual change.
        if(draggable != b) {
            Boolean old = new Boolean(draggable);
            Boolean val = new Boolean(b);
            draggable = b;
            changeListeners.firePropertyChange("draggable", old, val);
        }
    }
}  //  class
