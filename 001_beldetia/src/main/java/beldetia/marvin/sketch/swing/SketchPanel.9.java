package beldetia.marvin.sketch.swing;
import beldetia.marvin.common.swing.DnD;
import beldetia.marvin.common.swing.MAction;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.plugin.CommandPlugger;
import beldetia.marvin.sketch.MObjectPlugger;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.SwingUtil;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PageSettings;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentListener;
import java.awt.event.MouseListener;
import java.awt.event.WindowListener;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Hashtable;
import java.util.ResourceBundle;
import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollBar;
import javax.swing.JToolBar;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

public class SketchPanel extends MolPanel 
    implements MouseListener, ActionListener, AdjustmentListener, ComponentListener, WindowListener, MenuListener {
	
    private static long total = 0;
    private static long live = 0;

    private MAction [] mObjectActions = null;
    private SketchCanvas sketchCanvas = null;
    private JFrame mframe = null;
    private JMenuBar currentSketcherMenuBar = null;
    private JMenu pagesMenu;

	/* bigbar: main toolbar with the template panels */
	MainToolBar bigbar = new MainToolBar();
    ZoomButtons zoomButtons = new ZoomButtons();

    private CallbackIface moreWindow;
	private JScrollBar hscrollbar;
	private JScrollBar vscrollbar;

	private transient DnD sketchDnD = null;

    /** Special dialogs for special tools with their callback interfaces.
     */
    private CallbackIface rlogicDialog = null;
    private CallbackIface groupCreationDialogHandler = null;
    private CallbackIface attachDataDialogHandler = null;
	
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
            if (iconobj!=null && iconobj instanceof MObject){
                // The transform is applied to a clone, not to the object returned by the plugger.
                MObject mo = (MObject)((MObject)iconobj).clone();
                CTransform3D t = new CTransform3D();
                t.setIdentity();
                // Scales x, y and z by 14.9 so the plugger's object is large enough to render as a
                // 20x15 icon.
                t.m22 = t.m11 = t.m00 = 14.9;
                mo.transform(t, 0, ed.getPainter().getRTransformRef());
                // Polylines get thickness 1 so their outline stays thin at icon size.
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
            // Each action is inserted at index 0, so within one menu later commands appear above
            // earlier ones. This relies on mObjectActions having been filled by setMObjectPlugger
            // for the same plugger.
            mObjectActions[i].addTo(menu,0);
        }
    }
    /**
     * Folder names start with their own separator character, and each parent path gets a menu
     * before its child. For example, "/a/b" has separator '/' and last index 2, so "/a" is built
     * first and "/a/b" goes under it. "/a" has last index 0, so it goes under rootmenu. The
     * Hashtable keeps one menu per name, so each folder is created only once.
     */
    private static JMenu addFolder(CommandPlugger p, JMenu rootmenu, Hashtable h, String name){
        JMenu menu = (JMenu)h.get(name);
        if (menu==null){
            char sep = name.charAt(0);
            int i = name.lastIndexOf(sep);
            JMenu pmenu = rootmenu;
            if (i>0){
                pmenu = addFolder(p, rootmenu, h, name.substring(0,i));
            }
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
        if (getLayout() instanceof BorderLayout && comp instanceof JToolBar) {
            // The constraints object must not be null for a JToolBar under BorderLayout, because
            // equals is called on it.
            if (comp != bigbar.toolbar && !constraints.equals(BorderLayout.NORTH) && !constraints.equals(BorderLayout.SOUTH)) {
                constraints = BorderLayout.NORTH;
                ((JToolBar)comp).setOrientation(JToolBar.HORIZONTAL);
            }
        }
        super.addImpl(comp, constraints, index);
    }

    private void readObject(ObjectInputStream in)
        throws ClassNotFoundException, IOException {
        // The default fields must be read before initTransient and the other set-up steps, which
        // use them.
        in.defaultReadObject();
        
        initTransient();
        
        //dnd must be initialized also
        sketchDnD = null;
        getDnD();
        
        initAbbrevGroups();
        initUsrTemplates();
        sketchCanvas.initPopups();
        
        //special tool dialogs  must be initialized also
        if (rlogicDialog != null) rlogicDialog.callback("show", sketchCanvas.getMol());
        if (groupCreationDialogHandler != null) groupCreationDialogHandler.callback("show", sketchCanvas.getMol());
        if (attachDataDialogHandler != null) attachDataDialogHandler.callback("show", sketchCanvas.getMol());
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
        // Decremented when the instance is finalized. These counters are only read through the
        // static getters.
        live--;
        if (getDebug()!=0){
            System.err.println("SketchPanel#"+hashCode()+" died");
        }
        super.finalize();
    }

    public boolean isMyTemplatesEnabled(){
        return !Environment.UNTRUSTED;
    }


	/* fits the drawing for width between the margins*/
	private void fitPageWidth(PageSettings ps) {
		MolEditor med = getEditor();
		
		DPoint3 oldUpperLeft = med.getSelectedMultipageCell();
		double m = med.getWidthFitScale(sketchCanvas.getSize());
        setScale(getScale() * m);
		DPoint3 upperLeft = med.getSelectedMultipageCell();
		
		// Horizontally the cell edge is placed 2 pixels from the canvas edge. Vertically the view
		// only moves by the delta caused by rescaling, so the same vertical position stays in
		// view.
		scroll((int)Math.ceil(upperLeft.x-2.0),
			   (int)Math.ceil(upperLeft.y-oldUpperLeft.y));  // scroll with delta
	}
	
	/* fits the drawing for height between the margins*/
	private void fitPageHeight(PageSettings ps) {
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
		MolEditor med = getEditor();
		
		int selectedPage = ps.getSelectedPage();
		
		Dimension canvasSize = sketchCanvas.getSize();
		
		// The selected page is set again to its own value before its cell position is read.
		ps.setSelectedPage(selectedPage);
		DPoint3 upperLeft = med.getSelectedMultipageCell();
		Dimension d = med.getMultipageCellBounds();
		// Subtracting half of the spare canvas space centres the cell. With canvas width 800 and
		// cell width 600, x is upperLeft.x - 100. The operands are ints, so a width of 801 also
		// gives 100.
		scroll( (int)Math.ceil(upperLeft.x - (canvasSize.width - d.width)/2),
				(int)Math.ceil(upperLeft.y - (canvasSize.height- d.height)/2) );
	}
	
	/* fits the page in the canvas*/
	private void fitPage(PageSettings ps) {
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
		// Equality means the height fit was the smaller factor. The page is then centred
		// horizontally and its top is placed 2 pixels from the canvas top. Otherwise it is centred
		// vertically and its left edge is placed 2 pixels in.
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
		int nextPage = ps.getSelectedPage() + 1;
		// Pages are numbered from 0 up to columns * rows - 1. A 2x3 grid has last page 5.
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
	
	private void goToPage(PageSettings ps) {
		int x = 0;
		try {
			// The field shows page numbers starting at 1. Text that does not parse leaves x at 0,
			// which falls into the error branch.
			x = Integer.valueOf(selectedPageField.getText()).intValue();
		}
		catch (NumberFormatException ex) {
			// do nothing
		}
		
		if (x > 0 && x <= ps.getColumnCount() * ps.getRowCount() )
			ps.setSelectedPage(x - 1);
		else {
			javax.swing.JOptionPane.showMessageDialog(
				sketchCanvas,
				GRESOURCES.getString("errorMessage"), 
				GRESOURCES.getString("errorTitle"), 
				javax.swing.JOptionPane.ERROR_MESSAGE);
		}
		// The view is recentred even after an invalid entry, on the page that is still selected.
		centraliseSelectedPage(ps);
		sketchCanvas.repaint();
		updateStatusBarSettings(ps);
    }
    
    /** Implementation of MenuListener interface
     */
    public void menuCanceled(MenuEvent e) {}
    public void menuDeselected(MenuEvent e) {}
    public void menuSelected(MenuEvent e){
    	MolEditor med = getEditor();
		if(!med.isMultipageEnabled()){ // disables the page menu items
			// The loop stops before index 0, so the first item is never disabled or enabled here.
			// getItem returns null for separators.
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
            // Every item except the first is re-enabled, not just the page commands listed above.
            for (int i = pagesMenu.getItemCount()-1; i > 0; i--) {
                JMenuItem item = pagesMenu.getItem(i);
                if(item != null) item.setEnabled(true);
            }
		}
		
    }
	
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
			// The pages menu is inserted just before the last menu of the bar.
			currentSketcherMenuBar.add(pagesMenu, currentSketcherMenuBar.getMenuCount()-1);
		}
		else if ( (!document.getPageSettings().isEnabled()) && added >= 0 ) {
			currentSketcherMenuBar.remove(added);
		}
	
		// A detached panel lives in mframe, so the menu bar update goes to that frame's root pane.
		JRootPane root = isDetached() ? mframe.getRootPane() : getRootPane();
        updateMarvinMenuBar(root, currentSketcherMenuBar);
    }
    
    /** Adds/Removes the StatusBar component from Panel and
     *  updates its properties by the current page setting.
     */
    public void updateStatusBarSettings(PageSettings ps) {
        if(ps.isMultiPageEnabled()) {
			// The status bar is added only once, and key handling is attached to it at that point.
			if (!this.isAncestorOf(statusBar)) {
				this.add(statusBar, BorderLayout.SOUTH);
				allowKeyListener(statusBar, this);
			}
			// The field displays the selected page counting from 1.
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
        CallbackIface mm = (CallbackIface)MarvinModule.load("common.swing.Print", this);
        // If the print module cannot be loaded, nothing is printed and the hourglass is not ended
        // here.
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

    /* Zooms and scrolls so that the selection (or the given molecules) fits the canvas.
     * @param selection fit the current selection instead of the given molecules
     * @param molg molecules to fit when selection is false
     * @param id passed on to the painter's fitFragment
    */
    public void fitFragment(boolean selection, MoleculeGraph[] molg, int id) {
		MolEditor med = getEditor();

        double oldScale = med.getPainter().getScale();
		Dimension canvasSize = sketchCanvas.getSize();
		if(med != null) {
			Rectangle bounds = null;
			if (selection) {
				MoleculeGraph[] mg = new MoleculeGraph[1];
				mg[0] = med.getSelectionMolecule();
				// An empty selection returns without changing the scale or scrolling.
				if (mg[0].isEmpty()) return;
                bounds = med.getPainter().fitFragment(selection, mg, id, canvasSize);

                // The painter's fit changes its own scale, and that ratio is applied to the panel
                // scale. For example, painter 2.0 -> 3.0 with panel scale 1.5 gives 2.25.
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
		SketchMode sm = getEditor().createSM(m, true, this);
		setSketchMode(sm, false, false, false, true);
		return sm;
	}

	private void setCurrentMenubarEnabled(boolean enabled){
		if (currentSketcherMenuBar == null) {
			return;
		}
		currentSketcherMenuBar.setEnabled(enabled);
		int n = currentSketcherMenuBar.getMenuCount();
		for (int i=0; i<n; i++){
			currentSketcherMenuBar.getMenu(i).setEnabled(enabled);
		}
	}
	
	private void setBigToolbarEnabled(boolean enabled){
		// Without a main toolbar, the zoom buttons and template panels are left untouched as well.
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

		// tmplcards may be null, in which case no template cards are changed.
		for (int i=0; bigbar.tmplcards!=null && i<bigbar.tmplcards.length; i++){
			JPanel card = bigbar.tmplcards[i];
			card.setEnabled(enabled);
			comps = card.getComponents();
			for (int j=0; j<comps.length; j++){
				comps[j].setEnabled(enabled);
			}
		}
	}
	
	public void setEnabled(boolean enabled){
		super.setEnabled(enabled);
		sketchCanvas.setEnabled(enabled);
		// Scrollbars may be absent, so each one is checked for null.
		if (hscrollbar!=null) hscrollbar.setEnabled(enabled);
		if (vscrollbar!=null) vscrollbar.setEnabled(enabled);
		
		setCurrentMenubarEnabled(enabled);
		setBigToolbarEnabled(enabled);
	}
}
