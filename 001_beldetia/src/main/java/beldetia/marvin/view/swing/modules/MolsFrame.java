/*
 * A dialog that shows a set of molecules in a read-only ViewPanel grid. It can add labels and a
 * select button that sends the chosen molecule back to a MolPanel. It is configured through
 * callback string commands that fill fields (molecules, labels, size, columns, visible rows,
 * source cell, select label). "build" then reads those fields once to construct the panel, menus
 * and content, so later changes to them do not reach the built panel. "show" displays the dialog.
 * "setM" puts every molecule into a single cell and leaves out the save and tools menus.
 */
package beldetia.marvin.view.swing.modules;

import beldetia.marvin.common.swing.ActionMenuItem;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MolPainter;
import beldetia.marvin.util.SwingUtil;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.CTransform3D;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuBar;

public class MolsFrame extends JDialog implements ActionListener,WindowListener,CallbackIface {
    /**
     * Created by build; print and windowClosing use it, so they require build to have run.
     */
    private ViewPanel vpan=null;
    /**
     * Receives the selected molecule when the select button is pressed. When it is null, the
     * button does nothing.
     */
    private MolPanel parent=null;
    private Molecule [] mols=null;
    private String [] labels=null;
    /**
     * build clamps cols to the molecule count. icell is the parent's cell that a selected molecule
     * is written back to.
     */
    private int size=200,cols=2,visibleRows=2,icell=0;
    private String selectLabel=null;
    private boolean animation=false;
    /**
     * Stays 0 when "setM" was used, so the index check in actionPerformed never passes in that
     * mode and nothing is written back.
     */
    private int molCount = 0;

    public MolsFrame() {}

    public MolsFrame(Dialog owner) { super(owner); }
    public MolsFrame(Frame owner) { super(owner); }

    public void build() {
        // With no molecules set, build does nothing, and the dialog stays empty.
        if (mols==null || mols.length==0) return;

        // The first molecule's dimension decides the background colour and rendering style for the
        // whole grid.
        int dim = mols[0].getDim();
        vpan = new ViewPanel(null,dim,null);

        int cells=1,rows=1;
        if (!animation) {
            cells = mols.length;
            molCount = cells;
            // For example, 5 molecules with cols 2 give rows (5+1)/2 = 3. A single molecule clamps
            // cols to 1 and gives 1 row.
            cols = Math.min(cells,cols);
            rows = (cells+cols-1)/cols;
        }
	
        String layout=null;
        String param=null;
        // With labels, a longer layout and a param string with an extra L entry are used. Both
        // variants place size in the param string twice.
        if (labels!=null) {
            layout=":2:1:M:1:0:1:1:c:b:1:1:L:0:0:1:1:c:n:0:1";
            param=(":M:"+size+":"+size+":L:10");
        } else {
            layout=":1:1:M:0:0:1:1:c:b:1:1";
            param=(":M:"+size+":"+size);
        }
	
        Properties props = new Properties();
        props.put("rows",String.valueOf(rows));
        props.put("cols",String.valueOf(cols));
        props.put("visibleCols",String.valueOf(cols));
        // Visible rows are limited only when the grid is taller than the limit. For example, 3
        // rows with visibleRows 2 shows 2 and scrolls.
        if (rows>visibleRows)
            props.put("visibleRows",String.valueOf(visibleRows));
        props.put("layout",layout);
        props.put("param",param);
        props.put("autoTabScale","true");
        props.put("editable", "0");
        props.put("importEnabled","false");
        // 3D molecules get a black background and ballstick rendering, and others get white and
        // wireframe. setMolbg below applies the same colour to the panel directly.
        props.put("molbg",(dim==3? "#000000" : "#ffffff"));
        props.put("rendering",(dim==3? "ballstick" : "wireframe"));
        props.put("viewHelp","beldetia/marvin/help/view-index.html");
        props.put("viewQuickHelp","beldetia/marvin/help/view.html");
        vpan.setProperties(props);
                                             
	vpan.setBorderWidth(1);
        vpan.setMolbg((dim==3? Color.black : Color.white));
        vpan.setDetachable(false);

        // Must run before the menu items below wrap the two actions, so that they carry their
        // resource names and key strokes.
        initActions();

        Object target=null;

        JMenuBar menubar=new JMenuBar();
        setJMenuBar(menubar);
	
        // file
        JMenu menu = MolPanel.createMenuG("file");
        if (!animation) {
            vpan.makeSaveAsMenu(menu, false, target);
            vpan.addSaveImageMenu(menu, target);
        }
        menu.add(new ActionMenuItem(printAction));
        menu.add(new ActionMenuItem(closeAction));
        menubar.add(menu);

        // edit
        menu = MolPanel.createMenuG("edit");
        vpan.makeEditMenu(menu, false, target);
        menubar.add(menu);

        // view
        menu = MolPanel.createMenuG("view");
        JMenu submenu = vpan.createTransformMenu(false);
        menu.add(submenu);
        vpan.addTransformViewMenuItems(submenu, false, target);
        vpan.addAnimationMenu(menu,false,-1,target);
        menu.addSeparator();
        vpan.addViewSubmenus(menu,false, target);
        menubar.add(menu);

        // tools
        if (!animation)
            menu = vpan.addToolsMenu(menubar,target);
        menu = vpan.addHelpMenu(menubar,false,target);

        // ---------- load molecules here
        if (animation) {
            // In the single-cell mode the whole array goes into cell 0. Otherwise molecule i is
            // loaded into cell i.
            vpan.molLoaded(mols,0L);
        } else {
            for (int i=0;i<mols.length;++i) {
                vpan.molLoaded(new Molecule[] {mols[i]},i);
            }
        }

        if (labels!=null) {
            for (int i=0;i<labels.length;++i) {
                // Labels are applied by position, so labels[i] goes with the molecule in cell i.
                vpan.setL(i, labels[i]);
            }
        }

        // ---------- initialize frame contents here
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(this);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(vpan, BorderLayout.CENTER);

        // The select button appears only after "setSelectButton". Pressing it calls
        // actionPerformed on this dialog.
        if (selectLabel!=null) {
            JButton selectb = new JButton(selectLabel);
            getContentPane().add(selectb, BorderLayout.SOUTH);
            selectb.addActionListener(this);
        }

        pack();
    }

    /**
     * Loaded once per class. If the bundle is missing, the JVM ends with status 1 while the class
     * is loading.
     */
    private static final ResourceBundle RESOURCES;
    static {
        ResourceBundle rc = null;
        try {
            rc = MolPanel.getResourceBundle("beldetia/marvin/dict");
        } catch (MissingResourceException ex) {
            System.err.println("generic.properties not found");
            System.exit(1);
        }
        RESOURCES = rc;
    }

    private void initActions() {
        // Binds print and close to the command-key strokes for P and Q.
        SwingUtil.initAction(printAction, RESOURCES, "print", SwingUtil.getCommandKeyStroke(KeyEvent.VK_P));
        SwingUtil.initAction(closeAction, RESOURCES, "close", SwingUtil.getCommandKeyStroke(KeyEvent.VK_Q));
    }

    private final Action printAction = new AbstractAction() {
        public void actionPerformed(ActionEvent ev) { print(); }
    };

    private final Action closeAction = new AbstractAction() {
        // Calls windowClosing with a null event, which works because windowClosing never reads its
        // argument.
        public void actionPerformed(ActionEvent ev) { windowClosing(null); }
    };

    final void print() { vpan.print(); }

    /**
     * Uses the selected cell, falls back to the visible selected cell, and accepts the index only
     * in [0, molCount). It clones that cell's document and applies the cell painter's
     * getRTransform result to the clone. Then it hands the primary molecule to the parent for
     * icell and to updateConformerGrinvCC. unregWindow runs whenever a parent is set, even if no
     * valid cell was selected.
     */
    public void actionPerformed(ActionEvent ae) {
        if (parent!=null) {
            int index = vpan.getSelectedCellIndex();
            if (index == -1) index = vpan.getVisibleSelectedCellIndex();
            if (index>-1 && index<molCount) {
                MDocument doc = (MDocument)vpan.getDocument(index).clone();
                Molecule mol = doc.getPrimaryMolecule();
                MolPainter p = vpan.getPainter(index);
                CTransform3D t = p.getRTransform();
                doc.transform(t);
                parent.updateMol(icell,mol);
                parent.updateConformerGrinvCC(mol);
            }
            parent.unregWindow(this);
        }
    }

    /**
     * Each argument is cast to the type its command expects, so a wrong type throws
     * ClassCastException. "setMols" does not reset the flag that "setM" sets.
     */
    public Object callback(String method, Object arg) {
        // set main title
        if (method.equals("setTitle")) {
            setTitle((String)arg);
        } else if (method.equals("setSelectButton")) {
            selectLabel = (String)arg;
        } else if (method.equals("setMolPanel")) {
            parent=(MolPanel)arg;
        } else if (method.equals("setMols")) {
            mols=(Molecule[])arg;
        } else if (method.equals("setM")) {
            mols=(Molecule[])arg;
            animation=true;
        } else if (method.equals("setLabels")) {
            labels=(String[])arg;
        } else if (method.equals("setSize")) {
            size=((Integer)arg).intValue();
        } else if (method.equals("setCols")) {
            cols=((Integer)arg).intValue();
        } else if (method.equals("setVisibleRows")) {
            visibleRows=((Integer)arg).intValue();
        } else if (method.equals("setSourceCell")) {
            icell=((Integer)arg).intValue();
        } else if (method.equals("build")) {
            build();
	}else if (method.equals("show")) {
            // Lets the parent MolPanel show the dialog when there is one; otherwise the dialog
            // shows itself.
            if (parent!=null) parent.showWindow(this);
            else this.show();
        }
        return null;
    }

    // windowListener implementation
    public void windowOpened(WindowEvent e) {
    }
    /**
     * Exits the view panel before hiding and disposing the dialog. Synchronized so that the menu
     * action and the window event do not run the teardown at the same time.
     */
    public synchronized void windowClosing(WindowEvent e) {
        vpan.exit();
        setVisible(false);
        getContentPane().removeAll();
        dispose();
    }
    public void windowClosed(WindowEvent ev) { }
    public void windowIconified(WindowEvent ev) { }
    public void windowDeiconified(WindowEvent ev) { }
    public void windowActivated(WindowEvent ev) { }
    public void windowDeactivated(WindowEvent ev) { }
}
