/*
 * Shows a molecule document in its own MarvinView window, tied to one cell of a ViewPanel. The
 * owner configures it through callback(), either by handing over an existing panel and canvas or
 * by sending "newPanel" so the frame builds a one-cell ViewPanel of its own on a background
 * thread. init() builds the menu bar and registers this frame on every menu and item, so using any
 * menu selects this window's cell. When the document has several pages, makeLayout adds a status
 * bar, and the page actions, the status bar fields and the Pages menu are kept in step through
 * updateStatusBarSettings and updatePagesMenu. Closing notifies the panel's listeners and destroys
 * the panel only if this frame created it.
 */
package beldetia.marvin.view.swing.modules;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.MAction;
import beldetia.marvin.common.swing.MDialogProgressMonitor;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.SwingUtil;
import beldetia.marvin.view.swing.ViewCanvas;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.PageSettings;
import beldetia.struc.graphics.MMoleculeMovie;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Method;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/** <b>swing:</b> A MarvinView window. This always
 * accompanies a ViewPanel. Linking them is with a
 * <code>callback</code> mechanism.
 */
public final class MViewFrame extends JFrame implements CallbackIface,
  ActionListener, WindowListener, MenuListener,
  PropertyChangeListener, KeyListener {
    /**
     * Page-fitting and page-navigation actions; each command string given here is what
     * actionPerformed matches on.
     */
    private MAction fitPageWidthAction;
    private MAction fitPageHeightAction;
    private MAction fitPageAction;

    private MAction previousPageAction;
    private MAction nextPageAction;
    private MAction firstPageAction;
    private MAction lastPageAction;
    private MAction goToPageFromMenuAction;

    private final MAction printAction;
    private final MAction closeAction;
    
    /**
     * Document shown by a frame built through newPanel, set by "setSketchDoc"; newPanel
     * dereferences it, so it must be set before "newPanel" is sent.
     */
    private MDocument sketchDocument;


    /**
     * Marvin view panel, for which a MarvinView window has been opened
     */
    private ViewPanel viewPanel;

    /** index of this window's cell in the view panel
     */
    private int index;

    /** canvas of this window
     */
    private ViewCanvas canvas = null;
    /**
     * Menu item toggled by propertyChange on "editable" events.
     */
    private JMenuItem msketchmi;
    
    /**
     * Owning panel, set by "setMolPanel"; newPanel reads its properties, hourglass and clean
     * options.
     */
    MolPanel parentPanel = null;
    /**
     * Extra text for the second layout cell; when non-null, newPanel chooses the two-cell layout.
     */
    private String text = null;
    private JMenuBar menubar;

    /**
     * Status bar widgets come from viewPanel.addStatusBarItems and exist only once a multipage
     * document has been laid out.
     */
    private JToolBar statusBar;
    private JTextField selectedPageField;
    private JLabel allPagesLabel;
    private JButton previousPageButton;
    private JButton nextPageButton;
    private JMenu pagesMenu;

    /**
     * Registers this frame as its own window and key listener and as the listener of every action,
     * so all of their events reach actionPerformed or keyPressed.
     */
    public MViewFrame() {
        addWindowListener(this);
        ViewPanel.allowKeyListener(this, this);

        // Print and close get command-key shortcuts (P and W); the page actions have none.
        printAction= new MAction("print", MolPanel.GRESOURCES.getString("print"), SwingUtil
                .getCommandKeyStroke(KeyEvent.VK_P));
        closeAction = new MAction("close", MolPanel.GRESOURCES.getString("close"), SwingUtil
                .getCommandKeyStroke(KeyEvent.VK_W));
        
        fitPageWidthAction = new MAction("fitPageWidth", MolPanel.GRESOURCES.getString("fitPageWidth"), null);
        fitPageHeightAction = new MAction("fitPageHeight", MolPanel.GRESOURCES.getString("fitPageHeight"), null);
        fitPageAction = new MAction("fitPage", MolPanel.GRESOURCES.getString("fitPage"), null);

        previousPageAction = new MAction("previousPage", MolPanel.GRESOURCES.getString("previousPage"), null);
        nextPageAction = new MAction("nextPage", MolPanel.GRESOURCES.getString("nextPage"), null);
        firstPageAction = new MAction("firstPage", MolPanel.GRESOURCES.getString("firstPage"), null);
        lastPageAction = new MAction("lastPage", MolPanel.GRESOURCES.getString("lastPage"), null);
        goToPageFromMenuAction = new MAction("goToPageFromMenu", MolPanel.GRESOURCES.getString("goToPageFromMenu"), null);

        
        printAction.addActionListener(this);
        closeAction.addActionListener(this);
        fitPageWidthAction.addActionListener(this);
        fitPageHeightAction.addActionListener(this);
        fitPageAction.addActionListener(this);
        previousPageAction.addActionListener(this);
        nextPageAction.addActionListener(this);
        firstPageAction.addActionListener(this);
        lastPageAction.addActionListener(this);
        goToPageFromMenuAction.addActionListener(this);
    }
    
    /**
     * Handles the module callbacks.
     */
    public Object callback(String method, Object arg) {
        // Computed once per call and not used by any branch.
        int animLength = (canvas != null) ? canvas.getAnimLength() : 0;;

        if (method.equals("setIndex")) {
            // Cell index used for selection, animation and the property-change event names.
            this.index = ((Integer) arg).intValue();
        }
        else if (method.equals("setViewPanel")) {
            viewPanel = (ViewPanel) arg;
            // The frame listens to the panel so that "editable" changes reach propertyChange.
            viewPanel.addPropertyChangeListener(this);
        }
        else if (method.equals("setViewCanvas")) {
            canvas = (ViewCanvas) arg;
            // Puts the canvas into window mode 1 before it is placed as the content pane's sole
            // main component; windowClosing resets the panel's mode to 0.
            canvas.setWinmode(1);
            makeLayout(canvas, null);
        }
        else if (method.equals("init")) {
            init();
        }
        else if (method.equals("setTitle")) {
            // The title comes from the main molecule's name; if that is empty or there is no main
            // molecule, from the current molecule of the document's movie; if still empty,
            // "MarvinView " is used.
            MDocument d = (MDocument) arg;
            Molecule m = (Molecule) d.getMainMoleculeGraph();
            String name = (m == null) ? ""
    	            : m.getName();
            if (name.length() == 0) {
    	            MMoleculeMovie mmm = d.getMoleculeMovie();
    	            if (mmm != null) {
	    	            m = mmm.getCurrentMolecule();
	    	            name = m.getName();
    	            }
    	        }
            setTitle((name.length() == 0) ? "MarvinView " : name);
            
        }
        else if (method.equals("startrot")) {
            // Both animation branches pass this cell's animation length, so the menu items reflect
            // the true or false flag for the right cell.
            viewPanel.setAnimMenuItems(true, viewPanel.getAnimLength(index));
        }
        else if (method.equals("stoprot")) {
            viewPanel.setAnimMenuItems(false, viewPanel.getAnimLength(index));
        }
        else if (method.equals("setMolPanel")) {
            parentPanel = (MolPanel) arg;
        }
        else if (method.equals("setSketchDoc")) {
        		MDocument doc=(MDocument)arg;
        		// Stores the result of cloneDocument rather than the argument, so the later
        		// dimension cleaning in newPanel works on the stored copy.
        		sketchDocument = doc.cloneDocument();   
        }
        else if (method.equals("setText")) {
            text = (String)arg;
        }
        else if (method.equals("newPanel")) {
        		// Expects an array of a dimension Integer and a title String, which may be null.
        		Object[] args=(Object[])arg;
            final int dim = ((Integer)args[0]).intValue();
            final String title = (String)args[1];
            // The hourglass is started here and ended in the thread's finally block, so it stops
            // even if newPanel throws.
            parentPanel.beginHourglass();
            Thread t = new Thread() {
                    public void run() {
                        try {
                            newPanel(dim, title);
                        } finally {
                            parentPanel.endHourglass();
                        }
                    }
                };
            t.start();
        }
        else if (method.equals("setTransform")) {
            double t = ((Double) arg).doubleValue();
        }
        return null;
    }
	/**
	 * Builds this frame's own single-cell ViewPanel from the parent panel's properties, loads
	 * sketchDocument into it and shows the window; needs parentPanel and sketchDocument set
	 * beforehand.
	 */
	final void newPanel(int dim, String title) {
		Properties props = parentPanel.getProperties();
		props.put("rows", "1");
		props.put("cols", "1");
		//these pages are always visible ...
		props.put("visibleRows", "1");
		props.put("visibleCols", "1");
		// there is only a single page ...
		if (text != null) { // some extra stuff encoded into the layout ...
			// Two-cell layout used when text is present; the text is later placed into cell 0
			// through setT.
			props.put("layout", ":2:1:M:1:0:1:1:c:b:1:1:T:0:0:1:1:w:n:0:1");
			props.put("param", ":M:10:10:T:12b");
			// Background key depends on dimension, e.g. dim 3 reads "viewmolbg3d"; when present it
			// overrides both background properties.
			String bg = props.getProperty("viewmolbg"+dim+"d");
			if (bg != null) {
				props.put("molbg", bg);
				props.put("background", bg);
			}
		} else { // only MolView
			props.put("layout", ":1:1:M:1:0:1:1:c:b:1:1");
			props.put("param", ":M:10:10");
		}
		viewPanel = new ViewPanel(this, parentPanel, dim, props);
		if (text != null) {
			viewPanel.setT(0, text);
		}
		viewPanel.startstop(false);
		int cellcount = viewPanel.getCellCount();
		// Keeps the canvas of the last cell; with one row and one column that is cell 0.
		canvas = viewPanel.getCanvas(cellcount-1);
		// The ViewPanel, not the canvas, becomes the content pane's first component, which is how
		// windowClosing later knows this frame owns it.
		makeLayout(viewPanel, sketchDocument);
		// switch dim ...
		Molecule m = sketchDocument.getPrimaryMolecule();
		// Cleans the molecule into the requested dimension only when it differs, e.g. a 2D sketch
		// opened with dim 3, showing a progress dialog meanwhile.
		if (dim != m.getDim()) {
			MProgressMonitor pm = new MDialogProgressMonitor(viewPanel, "Cleaning...");
			m.clean(dim, parentPanel.getCleanOpts(dim), pm);
		}
		// Arguments for the panel's "setMol": the document, cell 0 and Boolean.TRUE.
		Object[] methodArgs = new Object[3];
		methodArgs[0] = sketchDocument;
		methodArgs[1] = new Integer(0);
		methodArgs[2] = Boolean.TRUE;
		viewPanel.callback("setMol", methodArgs);
		init();
		if (title != null) {
			setTitle(title);
		} else {
			callback("setTitle", sketchDocument);
		}		
		setSize(400,400); 
		try {
			// Looks up setLocationRelativeTo reflectively, caching the Class objects in the static
			// fields after the first lookup; any exception here is swallowed and the window is
			// still shown.
			Method method = (dialogClass != null ? dialogClass : (dialogClass = classForName("javax.swing.JDialog")))
	    		.getMethod("setLocationRelativeTo",
				new java.lang.Class[]{(componentClass != null ? componentClass : (componentClass = classForName("java.awt.Component")))});
			method.invoke(this, new Object[]{ parentPanel }); 
		} catch (Exception e) {
		};
			
		setVisible(true);
	}

    /** Module's <code>init()</code> builds the menu.
     */
    public void init() {

        Object target = null;
        menubar = new JMenuBar();
        setJMenuBar(menubar);

        JMenu menu = MolPanel.createMenuG("file");
        viewPanel.makeSaveAsMenu(menu, false, target);
        viewPanel.addSaveImageMenu(menu, target);
        printAction.addTo(menu,0, target);
        closeAction.addTo(menu,0, target);
        menubar.add(menu);
        menu = MolPanel.createMenuG("edit");
        viewPanel.makeEditMenu(menu, false, target);
        menubar.add(menu);
        menu = MolPanel.createMenuG("view");
        JMenu submenu = viewPanel.createTransformMenu(false);
        menu.add(submenu);
        viewPanel.addTransformViewMenuItems(submenu, false, target);
        viewPanel.addAnimationMenu(menu, false, index, target);
        menu.addSeparator();
        viewPanel.addViewSubmenus(menu, false, target);
        menu.addSeparator();
        viewPanel.addMSpaceMenuItem(menu, false, target);
        menubar.add(menu);
        menu = viewPanel.addToolsMenu(menubar, target);
        pagesMenu = addPagesMenu(menubar, target); 
        menu = viewPanel.addHelpMenu(menubar, false, target);
        
		// Walks every menu and submenu so each menu selection and item click reaches menuSelected
		// or actionPerformed.
		for(int i=0;i<menubar.getMenuCount();i++){
			addActionListenerRecursively(menubar.getMenu(i));			
		}
    }


	public void windowOpened(WindowEvent e) {
		// Tells the panel's listeners which frame opened, using "viewframe" followed by the cell
		// index.
		viewPanel.firePropertyChangeEvent("windowOpened",null,"viewframe"+Integer.toString(index));
	}

    /** Notifies the listeners, resets the window mode of the
     *  <code>viewPanel</code> and, if this window owns it, destroys it
     *  and sets it <code>null</code>.
     */
    public void windowClosing(WindowEvent e) {
		viewPanel.firePropertyChangeEvent("windowClosing",null,"viewframe"+Integer.toString(index));
        // True only when the ViewPanel itself is the first content component, as set up by
        // newPanel; a frame that was handed a canvas leaves the shared panel alive.
        boolean mine = getContentPane().getComponent(0) == viewPanel;
        viewPanel.setWinmode(0, index);
        // Detaches the menu items from their actions before a panel this frame owns is destroyed.
        MolPanel.removeFromActionsRecursively(getJMenuBar());
        if (mine) {
            viewPanel.destroy();
			viewPanel = null;
        }
    }
    /**
     * Adds this frame as menu listener to the menu and each nested submenu, and as action listener
     * to each plain item; null entries, which JMenu returns for separators, are skipped.
     */
    private void addActionListenerRecursively(JMenu m){
        m.addMenuListener(this);
        for(int i=0;i<m.getItemCount();i++){
            JMenuItem mi = m.getItem(i);
            if(mi==null){
                continue;
            } else if (mi instanceof JMenu){
                addActionListenerRecursively((JMenu)mi);
            } else {
                mi.addActionListener(this);
            }
        }
    } 

	public void windowClosed(WindowEvent ev) {
		// viewPanel may already be null here because windowClosing destroyed an owned panel.
		if(viewPanel != null){
			viewPanel.firePropertyChangeEvent("windowClosed",null,"viewFrame"+Integer.toString(index));
		}
	}
    public void windowIconified(WindowEvent ev) {}
    public void windowDeiconified(WindowEvent ev) {}
    public void windowActivated(WindowEvent ev) {}
    public void windowDeactivated(WindowEvent ev) {}

    public void menuSelected(MenuEvent ev) {
    		// Opening any menu makes this window's cell the selected one, so panel commands act on
    		// this cell.
    		viewPanel.setSelectedCellIndex(index);
    }
	public void menuDeselected(MenuEvent ev) {}
	public void menuCanceled(MenuEvent ev) {}


    /**
     * Menu item clicks only select this cell, the menu items' own actions doing the work; other
     * events are dispatched by action command between beginHourglass and endHourglass.
     */
    public void actionPerformed(ActionEvent ev) {
    		if(ev.getSource() instanceof JMenuItem) {
			viewPanel.setSelectedCellIndex(index);
		} else {
	        String cmd = ev.getActionCommand();
	        MDocument d = canvas.getDocument();
			viewPanel.beginHourglass();
	
	        // Close hides the window and then runs the same clean-up as the window's close button.
	        if (cmd.equals("close")) {
	            setVisible(false);
				viewPanel.endHourglass();
	            windowClosing(null);
	            return;
	        }
	        else if (cmd.equals("print")) {
	            CallbackIface mm = null;
	            ViewPanel vpan = viewPanel;
	            
	            try {
	                // A SecurityException during loading is reported through firewallError and
	                // leaves mm null, so no settings or print call are sent.
	                mm = (CallbackIface) MarvinModule.load("common.swing.Print", viewPanel);
	            }
	            catch (SecurityException sex) {
	                vpan.firewallError(sex, null);
	            }
	            if (mm != null) {
	                // Atom size, bond spacing, display options and the main molecule are passed to
	                // the print module before "print", and the hourglass is ended before that
	                // call.
	                UserSettings us = vpan.getUserSettings();
	                mm.callback("setAtomSize", new Double(us.getAtomSize()));
	                mm.callback("setBondSpacing", new Double(vpan.getBondSpacing()));
	                mm.callback("setDispopts", new Integer(vpan.getDispopts()));
	                mm.callback("setMol", d.getMainMoleculeGraph());
	            }
				viewPanel.endHourglass();
	            if (mm != null)
	                mm.callback("print", this);
	
	            return;
	        }
	        else if (cmd.equals("fitPageWidth")) {
		        	canvas.fitPageWidth();
		        	canvas.repaint();
		        	}
	        else if (cmd.equals("fitPageHeight")) {
		        	canvas.fitPageHeight();
		        	canvas.repaint();
		        	}
	        else if (cmd.equals("fitPage")) {
        		canvas.fitPage();
        		canvas.repaint();
        		}
	        else if (cmd.equals("previousPage")) {
        		previousPage(d);
        	}
	        else if (cmd.equals("nextPage")) {
	        		nextPage(d);
        	}
	        else if (cmd.equals("firstPage")) {
	        		firstPage(d);
	    		}
	        else if (cmd.equals("lastPage")) {
	        		lastPage(d);
	        	}
	        else if(cmd.equals("goToPage")){
        			goToPage(d);
	    		}
	        else if(cmd.equals("goToPageFromMenu")){
	    			// Opens an integer dialog module wired to this frame, the document and the
	    			// canvas.
	    			CallbackIface mm = (CallbackIface)MarvinModule.load("common.swing.IntegerDialog", this);
	            if (mm != null) {
	                mm.callback("setDocument", canvas.getDocument());
	                mm.callback("setViewFrame", this);
	                mm.callback("setViewCanvas", canvas);
	                mm.callback("show", null);
	            }
	    		}
	        
			viewPanel.endHourglass();
		}
    }

    /**
     * Reads a one-based page number from the status bar field; unparsable text leaves x at 0 and
     * fails the range check. For 2 rows by 3 columns there are 6 pages, so "4" selects index 3,
     * while "7" or "abc" shows the error dialog and keeps the current page.
     */
    private void goToPage(MDocument d){
    		if(d==null){
    			return;
    		}
    		PageSettings ps =d.getPageSettings();
    		int x =0;
    		try{
    			x = Integer.valueOf(selectedPageField.getText()).intValue();
    		}
    		catch(NumberFormatException ex){};
    		if(x>0 && x <= ps.getColumnCount()*ps.getRowCount()){    			
            ps.setSelectedPage(x-1);
            }
            else {
    		    JOptionPane.showMessageDialog(canvas, MolPanel.GRESOURCES.getString("errorMessage"), MolPanel.GRESOURCES.getString("errorTitle"), JOptionPane.ERROR_MESSAGE);            	
	        }
        // Centering, repaint and status refresh run whether or not the page changed.
        canvas.centralize(ps);
        canvas.repaint();
        updateStatusBarSettings(ps);
    }
    /**
     * Each navigation helper does nothing unless the canvas has multipage enabled, then moves the
     * canvas and refreshes the status bar.
     */
    private void lastPage(MDocument d) {
        if(!canvas.isMultipageEnabled()){
            return;
        }
        canvas.lastPage();
        updateStatusBarSettings(d.getPageSettings());
    }

    private void firstPage(MDocument d) {
        if(!canvas.isMultipageEnabled()){
            return;
        }
        canvas.firstPage();
        updateStatusBarSettings(d.getPageSettings());
    }

    private void nextPage(MDocument d) {
        if(!canvas.isMultipageEnabled()){
            return;
        }
        canvas.nextPage();
        updateStatusBarSettings(d.getPageSettings());
    }

    private void previousPage(MDocument d) {
        if(!canvas.isMultipageEnabled()){
            return;
        }
        canvas.previousPage();
        updateStatusBarSettings(d.getPageSettings());
    }

    /** Switch on/off sketch button when edit mode of <code>ViewCanvas</code>
     *  changes.
     *  @param ev PropertyChangeEvent
     */
    public void propertyChange(PropertyChangeEvent ev) {
        String name = ev.getPropertyName();
        Object value = ev.getNewValue();
        Object o = ev.getSource();

        // Any non-zero Integer value enables the item; zero disables it, and other value types are
        // ignored.
        if (name.equals("editable") && value instanceof Integer) {
            msketchmi.setEnabled(((Integer) value).intValue() != 0);
        }
    }


    public void keyReleased(KeyEvent ev) {}
    public void keyPressed(KeyEvent ev) {
        int key = ev.getKeyCode();

        // Escape runs the window closing clean-up directly.
        if (key == KeyEvent.VK_ESCAPE)
            windowClosing(null);
    }
    public void keyTyped(KeyEvent ev) {}


    /**
     * Rebuilds the content pane as a GridBag column: row 0 holds c and takes all spare space, then
     * an optional property view row and an optional page status bar row below it.
     */
    private void makeLayout(Component c, MDocument doc) {
        Container contentPane = getContentPane();
        contentPane.removeAll();
        GridBagLayout gbl = new GridBagLayout();
        contentPane.setLayout(gbl);
        GridBagConstraints gbc = new GridBagConstraints();

        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbl.setConstraints(contentPane.add(c), gbc);

        // With no document given, falls back to the canvas's document, so canvas must already be
        // set.
        if (doc == null)
            doc = canvas.getDocument();
        Molecule mol = (doc != null) ? (Molecule) doc.getMainMoleculeGraph() : null;
        int n = (mol != null) ? mol.getPropertyCount() : 0;

        if (n != 0) {
            // Later rows get zero weight so only the first component grows; fill stays BOTH from
            // the first row.
            gbc.gridy++;
            gbc.weightx = 0.0;
            gbc.weighty = 0.0;
            gbc.anchor = GridBagConstraints.NORTHWEST;

            // Added only when the main molecule has at least one property.
            FieldView txt = new FieldView(this, mol);
            gbl.setConstraints(contentPane.add(txt), gbc);
        }

        // The status bar row index depends on whether the property row was added: row 1 without
        // it, row 2 with it.
        if(isMultiPageEnabled(doc)){
	        	gbc.gridy++;
	        	gbc.weightx = 0.0;
	        	gbc.weighty = 0.0;
	        	gbc.anchor = GridBagConstraints.SOUTH;
	        	JComponent[] result = viewPanel.addStatusBarItems(this);
				statusBar = (JToolBar) result[0];
				selectedPageField = (JTextField) result[1];
				allPagesLabel = (JLabel) result[2];
				previousPageButton = (JButton) result[3];
				nextPageButton = (JButton) result[4];
				gbl.setConstraints(contentPane.add(statusBar),gbc);
				updateStatusBarSettings(doc.getPageSettings());
				canvas.setViewFrame(this);
				updatePagesMenu();
        }
    }

    private boolean isMultiPageEnabled(MDocument doc){
    		if(doc==null){
    			return false;
    		}
    		return doc.getPageSettings().isMultiPageEnabled();
		}

	/**
	 * Keeps the Pages menu present exactly when the document's page settings are enabled, first
	 * finding its current position in the menu bar.
	 */
	public void updatePagesMenu(){
        MDocument document = canvas.getDocument();
        if(document==null){
            return;
        }

		int added = -1;
		
		for(int i=0;i<menubar.getMenuCount() && added<0;i++){
			JMenu menu = menubar.getMenu(i);
			if(menu==pagesMenu){
				added = i;
			}
		}
		
		if(document.getPageSettings().isEnabled() && added == -1 ){ // add menu if it is not here and has to be
			// Inserts before the last menu, which init adds as Help.
			menubar.add(pagesMenu,menubar.getMenuCount()-1);
		}
		else if(!document.getPageSettings().isEnabled() && added>=0 ){ // remove menu if it is here and should not be
			menubar.remove(added);
		}
		
		menubar.repaint();
    }
    

    /**
     * Shows one-based page numbers. For 2 rows by 3 columns with selected page 5, the field shows
     * "6", the label ends in "6", Previous is enabled and Next is disabled since the last index is
     * 5.
     */
    public void updateStatusBarSettings(PageSettings ps){
    		if(ps.isMultiPageEnabled()){
	    		if(!isAncestorOf(statusBar)){
	    			add(statusBar);
	    		}
	    		selectedPageField.setText(Integer.toString(ps.getSelectedPage()+1));
	    		allPagesLabel.setText("   "+MolPanel.GRESOURCES.getString("of")+" "+(ps.getColumnCount()*ps.getRowCount()));
			previousPageButton.setEnabled(ps.getSelectedPage()!=0);    		
			int lastPage = ps.getRowCount()*ps.getColumnCount()-1;
			nextPageButton.setEnabled(ps.getSelectedPage()!=lastPage);    		
    		} else if (isAncestorOf(statusBar)) {
    			remove(statusBar);
    		}
	}
    


    /**
     * Builds a fresh Pages menu from the page actions; it is not added to the menu bar argument
     * here, so the caller or updatePagesMenu must place it.
     */
    public JMenu addPagesMenu(JMenuBar menubar,Object target) {
        JMenu pagesMenu=MolPanel.createMenuG("pages");
        
        fitPageHeightAction.addTo(pagesMenu,0, target);
        fitPageWidthAction.addTo(pagesMenu,0, target);
        fitPageAction.addTo(pagesMenu,0, target);
        pagesMenu.addSeparator();
        previousPageAction.addTo(pagesMenu,0, target);
        nextPageAction.addTo(pagesMenu,0, target);
        firstPageAction.addTo(pagesMenu,0, target);
        lastPageAction.addTo(pagesMenu,0, target);
        goToPageFromMenuAction.addTo(pagesMenu,0, target);
        
        return pagesMenu;
    }     

    /** Class objects of the module. */
	private static Class componentClass;
	/** Class objects of the module. */
	private static Class dialogClass;
    
    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError so callers need no try
     * block.
     */
    static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}


	/** Text field to display molecule properties */
	public static class FieldView extends JScrollPane {
		JEditorPane txt;
		private final MViewFrame frame;
        public FieldView(MViewFrame frame, Molecule mol) {
        	this.frame = frame;
            StringBuffer sb = new StringBuffer("<html>");
            int n = mol.getPropertyCount();

            for (int i = 0; i < n; i++) {
                if (i != 0)
                    sb.append("\n<br>");
                String key = mol.getPropertyKey(i);
                sb.append("<b>");
                sb.append(key);
                sb.append(":</b> ");
                sb.append(mol.getProperty(key));
            }
            sb.append("</html>");

            setViewportView(txt = new JEditorPane("text/html", sb.toString()));
			
            txt.setEditable(false);
        }
        
        /**
         * Minimum height is the text height capped at half the canvas's preferred height: text 300
         * and canvas 400 give 200; width 0 leaves the width to the layout.
         */
        public Dimension getMinimumSize() { 
        	final Dimension dtxt = txt.getPreferredSize();
        	final Dimension dcanv = frame.canvas.getPreferredSize();
        	final int h;
        	if (dtxt.height < dcanv.height/2) {
        		h = dtxt.height;
        	} else {
        		h = dcanv.height/2;
        	}
        	return new Dimension(0,h);
        }
        /**
         * Preferred height is the text height capped at the full canvas preferred height, e.g.
         * text 300 and canvas 400 give 300; both size methods need frame.canvas to be set.
         */
        public Dimension getPreferredSize() {
        	final Dimension dtxt = txt.getPreferredSize();
        	final Dimension dcanv = frame.canvas.getPreferredSize();
        	final int h;
        	if (dtxt.height < dcanv.height) {
        		h = dtxt.height;
        	} else {
        		h = dcanv.height;
        	}
        	return new Dimension(0,h);
        }
        public boolean getScrollableTracksViewportHeight() { return false; }
    }
    
} // eof MViewFrame
