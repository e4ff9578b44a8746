package beldetia.marvin.sketch.swing;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.DnD;
import beldetia.marvin.common.swing.MAction;
import beldetia.marvin.common.swing.MolButton;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.ToggleButtonActionGroup;
import beldetia.marvin.sketch.AtomPO;
import beldetia.marvin.sketch.BondPO;
import beldetia.marvin.sketch.MObjectPO;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.PointedObject;
import beldetia.marvin.sketch.SgroupPO;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolPainter;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.marvin.util.SwingUtil;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseListener;
import java.awt.event.WindowListener;
import java.io.File;
import java.util.ResourceBundle;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JRootPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.event.MenuListener;

/**
 * Sketcher panel that keeps one editable molecule in a SketchCanvas and switches its menu bar and
 * object editor to match what the pointer or focus is on. It listens to its own components and
 * menus, so the canvas, toolbar and menus must exist before events arrive.
 */
public class SketchPanel extends MolPanel implements MouseListener, ActionListener, AdjustmentListener, ComponentListener, WindowListener, MenuListener {

    public static final ResourceBundle RESOURCES;

    private MAction hflipAction;

    private MAction vflipAction;

    private ToggleButtonActionGroup selectionMoveActions;

    private SketchCanvas sketchCanvas = null;
    private boolean hasmenubar = true;
    private JFrame mframe = null;         // detached frame (or null)
    private MolButton mbutton = null;
    private MolPainter mpainter = null;

    private JMenuBar[] menuBars = new JMenuBar[2];
    private JMenuBar currentSketcherMenuBar = null;

    private MObjectEditor objectEditor = null;
    private MObjectEditor textBoxEditor = null;

    MainToolBar bigbar = new MainToolBar();

    ReactionButton reactionButton;
    DimButton dimButton = null;

    private boolean scrlpos; // true=no need to position scrollbars back to start
    private double sketchScale=0;

    private int mvindex;

    private transient DnD sketchDnD = null;

    /*----------------------------------------------*
    |                                               |
    |   ComponentListener implementation            |
    |                                               |
    *----------------------------------------------*/

    /** Adjusts scrollbar sizes when the sketcher canvas' size changes. */
    public void componentResized(ComponentEvent ev) {
        // Only resizes of the canvas itself change the scrollbars, not those of other listened
        // components.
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
        // The panel never displays the caller's object. A molecule inside a document is copied
        // through its document's main molecule, a lone one is cloned, and null becomes a new empty
        // molecule.
        if (m != null) {
            MDocument doc = m.getDocument();
            m = (doc != null ?
                 doc.cloneMainMolecule() :
                 m.cloneMolecule()
                 );
        } else {
            m = new Molecule();
        }
        // A final copy is needed so the anonymous Runnable can capture it.
        final Molecule m1 = m;
        // Canvas and control updates run only on the event dispatch thread. From any other thread,
        // the call is queued and returns before the molecule is shown.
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
        // Resetting this flag makes the next setScrollbars move the scrollbars back to the start
        // for the new molecule.
        scrlpos    = false;

        // The dimension is switched before the molecule reaches the canvas, so the background and
        // rendering for 2D or 3D are already in place when it is first drawn.
        setCleanDim(m1.getDim());

        sketchCanvas.setMol(m1);

        updateControls();
        mbuttonfit();
        if (getAutoScale())
            autoScale();

        MolEditor med = getEditor();
        // In multipage mode, a new molecule always starts on the first page, fitted to the view.
        if (med != null && med.isMultipageEnabled()) {
            med.getDocument().getPageSettings().setSelectedPage(0);
            fitPage(med.getDocument().getPageSettings());
        }
    }

    public void setMol(String s, String opts) {
        // A null or whitespace-only string is treated as no molecule, not passed to the loader.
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
        openMolfile(f, opts);
    }

    /**
     * Returns the molecule displayed by this <CODE>SketchPanel</CODE>.
     */
    public Molecule getMol() {
        return sketchCanvas.getMol();
    }

    public void setCleanDim(int dim) {
        // The current background and rendering are saved as defaults for the old dimension before
        // the new dimension's defaults are applied. For example, switching from 2 to 3 stores the
        // current background as the 2D default, then applies the 3D default. Setting the same
        // dimension again changes nothing.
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

    public MDocument getDocument(int icell) {
        // Only cell 0 exists (see getMolCount). Any other index yields null.
        return icell == 0 ?
            sketchCanvas.getMol().getDocument() : null;
    }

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

    public void setDispopts(int opts, boolean save, boolean setmenus) {
        super.setDispopts(opts, save, setmenus);
        // Display options go to the shared painter settings and to the separate painter's
        // settings, when present, so both draw alike.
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
            // Atom size is taken from the user settings so the canvas gets both sizes together
            // with the new spacing.
            sketchCanvas.setAtomAndBondSizes(getUserSettings().getAtomSize(), w);
            setScrollbars();
        }
    }

    public void setAtomFont(Font f) {
        synchronized (getMolPanelLock()) {
            super.setAtomFont(f);
            // The separate painter is optional. The editor's painter always has its fonts reset.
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

    public void setScale(double m) {
        // The old value is captured before it is overwritten, so listeners receive both old and
        // new values.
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
        // Zoom is turned into scale by a fixed factor. For example, zoom 1 gives scale 26.4 and
        // zoom 2 gives 52.8. Scrollbars are reset only when the scale actually changes.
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
        // The old distance must be read before edit changes it, or the property event would report
        // identical values.
        final Object old = new Double(med.getStickdst());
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
            // The property event fires and the reaction button changes only when the value really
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
            setBackgroundRecursively(this, color);
            // The toolbar may sit outside this panel, for example in a frame of its own. Only then
            // is it coloured separately, since the recursive pass above already reaches it when it
            // is a descendant.
            JToolBar toolbar = (bigbar != null ? bigbar.toolbar : null);
            if (toolbar != null && !isAncestorOf(toolbar)) {
                toolbar.setBackground(color);
                setBackgroundRecursively(toolbar, color);
            }
        }
    }

    protected void setMarvinCursor(Cursor cursor) {
        Component c = sketchCanvas;
        // The canvas may not exist yet, and then the cursor request is dropped.
        if (c != null)
            sketchCanvas.setCursor(cursor);
    }

    public void setAtomSetColor(int i, Color color) {
        MDocument doc = getMol().getDocument();
        // Document colours change only when a document exists. A null colour switches the set to
        // mode 2 instead of storing an RGB value. The superclass is updated either way.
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
            // The canvas keeps its own molecule background, but its children are still recoloured.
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
     * Every dimension except 3, including 0, reads the 2D setting.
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

    /**
     * A dimension of 0 writes both the 2D and 3D setting. Any value other than 0, 2 or 3 writes
     * neither.
     */
    private void setDefaultMolbg(Color c, int d) {
        final UserSettings settings = getUserSettings();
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
        MolEditor med = getEditor();

        // deselect the button of the invalid selection move mode
        if (med.getMoveMode() == 0)
            selectionMoveActions.setSelectedIndex(-1);

        final int npts = med.getSelectedPointCount();

        // Move action 0 needs at least one selected point. Actions 1 and 2 need at least two.
        selectionMoveActions.setEnabled(0, npts > 0);
        selectionMoveActions.setEnabled(1, npts > 1);
        selectionMoveActions.setEnabled(2, npts > 1);

        Molecule m = med.getMol();
        // Flipping is disabled when there is no molecule or it is empty.
        final boolean isempty = m == null || m.isEmpty();
        hflipAction.setEnabled(!isempty);
        vflipAction.setEnabled(!isempty);
    }

    /** Updates the properties of the current text object in the
     * text object editor.
     */
    private void updateTextBoxEditor() {
        final MolEditor med = sketchCanvas.getEditor();
        if (textBoxEditor != null && med.getFocusedMTextBox() != null)
            textBoxEditor.update();
    }

    private void updateSketcherMenus() {
        sketchCanvas.updateEditMenu();
        updatePagesMenu();

        final MolEditor med = sketchCanvas.getEditor();
        final PointedObject po = med.getObjectForMenu();

        final String after = "view";

        // When detached, menus go to the separate frame's root pane, so mframe must be non-null
        // whenever isDetached() is true.
        final JRootPane root =
            (isDetached() ? mframe.getRootPane() : getRootPane());
        final JMenuBar mainmenubar = menuBars[0];
        // A focused text box takes precedence over the pointed object, so the text box menus show
        // even while the pointer is over an atom or bond.
        if (med.getFocusedMTextBox() != null) {
            setEditorMode(1);
        } else if (po != null) {
            if (po instanceof AtomPO) {
                currentSketcherMenuBar = mainmenubar;
                setMenuBar(root, mainmenubar);

                final MolAtom a = ((AtomPO)po).getAtom();
                JMenu menu;
                if (a instanceof SgroupAtom) {
                    // Without a menu bar, the menu is built standalone and never inserted, but it
                    // is still filled, so its popup content stays the same in both cases.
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
            // Nothing is pointed at, so the object-specific menu is removed and any object editor
            // is ended.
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
        // Any mode other than 1 leaves nextobjed null, so the current object editor, if any, is
        // ended and objectEditor becomes null.
        final MObjectEditor prevobjed = objectEditor;
        MObjectEditor nextobjed = null;
        if (mode == 1) {
            final JRootPane root =
                (isDetached() ? mframe.getRootPane() : getRootPane());
            final MolEditor med = getEditor();
            // The text box editor is loaded by name only on first use. Its menu bar fills
            // menuBars[1] at that moment, so menuBars[1] is null until a text box has been focused
            // once.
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
        // Ending the old editor comes before beginning the new one. When the same text box editor
        // stays active, neither call is made, and setMObject above has already pointed it at the
        // newly focused box.
        if (prevobjed != nextobjed) {
            if (prevobjed != null)
                prevobjed.endEditing();
            if (nextobjed != null)
                nextobjed.beginEditing();
        }
        objectEditor = nextobjed;
    }

}
