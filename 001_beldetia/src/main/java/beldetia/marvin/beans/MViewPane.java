package beldetia.marvin.beans;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.view.MDocStorage;
import beldetia.marvin.view.swing.modules.GridBagView;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;

/**
 * This component displays chemical structures in a table of molecule cells. It wraps a
 * {@link ViewPanel}; the table layout is set with {@link #setParams} (panel parameters such as
 * "cols", "visibleRows", "layout" and "param" of the default cell layout, GridBagView); the
 * records are set with
 * {@link #setDocument} or read into the record storage ({@link #getDocStorage}).
 */
public class MViewPane extends MarvinPane {

    private static final long serialVersionUID = 1L;

    /**
     * The wrapped panel (the same object as molPanel).
     */
    protected ViewPanel viewPanel;

    /**
     * Creates the component with one empty cell.
     */
    public MViewPane() {
        super((UserSettings)null);
        // A panel without a parent component owns its user settings (read from the settings file).
        // init starts it, which creates the cell layout handler.
        init(molPanel = viewPanel = new ViewPanel(null, 2, null), false);
        viewPanel.addPropertyChangeListener(this);
    }

    /**
     * Returns the wrapped panel.
     */
    public ViewPanel getViewPanel() {
        return viewPanel;
    }

    //
    // Records
    //

    /**
     * Sets the document of record <code>i</code>; null clears the record.
     */
    public void setDocument(int i, MDocument doc) {
        if (doc == null) {
            viewPanel.molLoaded(null, i);
        } else {
            Molecule m = (Molecule)doc.getMainMoleculeGraph();
            viewPanel.molLoaded(new Molecule[] {m}, i);
        }
    }

    /**
     * Returns the record storage of the table.
     */
    public MDocStorage getDocStorage() {
        return viewPanel.getViewHandler().getStorage();
    }

    /**
     * Returns the documents of the table (up to the last non-empty record).
     */
    public MDocument[] getDocuments() {
        return viewPanel.getDocuments();
    }

    /**
     * Sets label <code>n</code> (of the "L" layout components).
     */
    public void setL(int n, String s) {
        viewPanel.setL(n, s);
    }

    /**
     * Sets text <code>n</code> (of the "T" layout components).
     */
    public void setT(int n, String s) {
        viewPanel.setT(n, s);
    }

    /**
     * Returns the index of the record in the top left visible cell.
     */
    public int getTopLeftIndex() {
        return viewPanel.getViewHandler().getTopLeft();
    }

    /**
     * Scrolls the table so that the given record's row is the top visible row.
     */
    public void setTopLeftIndex(int i) {
        viewPanel.getViewHandler().setTopLeft(i);
    }

    //
    // Display settings
    //

    public void setBorderWidth(int w) {
        viewPanel.setBorderWidth(w);
    }

    /**
     * @param e <code>0</code> = no editing, <code>1</code> = molecule editing,
     * <code>2</code> = editing on double click
     */
    public void setEditable(int e) {
        viewPanel.setEditable(e);
    }

    /** Sets the molecule of cell <code>n</code>. */
    public void setM(int n, Molecule m) {
        viewPanel.setM(n, m);
    }

    /** Sets the molecules of cell <code>n</code> (several molecules are shown together). */
    public void setM(int n, Molecule[] m) {
        viewPanel.molLoaded(m, n);
    }

    /** Returns the molecule of cell <code>n</code>, or null if the cell is empty. */
    public Molecule getM(int n) {
        MDocument doc = viewPanel.getDocument(n);
        return doc != null ? doc.getPrimaryMolecule() : null;
    }

    /** Returns check box <code>i</code> of the visible cells (of the "C" layout components). */
    public AbstractButton getVisibleButtonC(int i) {
        return viewPanel.getVisibleButtonC(i);
    }

    /** Returns the index of a check box of the visible cells, or -1. */
    public int indexOfButtonC(AbstractButton cb) {
        return viewPanel.indexOfButtonC(cb);
    }

    /** Returns the index of the selected cell, or -1. */
    public int getSelectedIndex() {
        return viewPanel.getSelectedCellIndex();
    }

    /** Returns the number of visible cells. */
    public int getVisibleCellCount() {
        return viewPanel.getVisibleRows() * viewPanel.getVisibleCols();
    }

    /** Returns the component of visible cell <code>i</code>. */
    public JComponent getVisibleCellComponent(int i) {
        return ((GridBagView)viewPanel.getViewHandler()).getVisibleCanvas(i);
    }

    public void setSelectable(boolean v) {
        viewPanel.setSelectable(v);
    }

    public void setDetachable(boolean b) {
        viewPanel.setDetachable(b);
    }

    public void setTabScale(double scale) {
        viewPanel.setTabScale(scale);
    }

    //
    // Menus
    //

    public void makeSaveAsMenu(JMenu menu) {
        viewPanel.makeSaveAsMenu(menu, false, null);
    }

    public void addSaveImageMenu(JMenu menu) {
        viewPanel.addSaveImageMenu(menu, null);
    }

    public void makeEditMenu(JMenu menu) {
        viewPanel.makeEditMenu(menu, false, null);
    }

    /**
     * Fills the View menu: display submenus, then the transform submenu.
     */
    public void makeViewMenu(JMenu menu) {
        viewPanel.addViewSubmenus(menu, false, null);
        menu.addSeparator();
        JMenu t = viewPanel.createTransformMenu(false);
        menu.add(t);
        viewPanel.addTransformViewMenuItems(t, false, null);
    }

    public void addToolsMenu(JMenuBar menubar) {
        viewPanel.addToolsMenu(menubar, null);
    }

    public void addHelpMenu(JMenuBar menubar) {
        viewPanel.addHelpMenu(menubar, false, null);
    }

    //
    // Actions
    //

    /**
     * Shows the file dialog and loads the chosen file; listeners get the "file" action event and
     * property change.
     */
    public void open() {
        viewPanel.openMolfile(null, null);
    }

    /**
     * Shows the file dialog of the given command: "open", or one of the panel's save commands
     * ("saveAll", "saveSelected").
     *
     * @param what the command
     * @param f the file to open without asking, or null
     */
    public void showFileDialog(String what, File f) {
        if (what.equals("open"))
            viewPanel.openMolfile(f, null);
        else
            viewPanel.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, what));
    }

    public void print() {
        viewPanel.print();
    }
}
