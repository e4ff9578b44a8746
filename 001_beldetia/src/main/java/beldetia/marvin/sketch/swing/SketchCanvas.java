/*
 * Swing drawing surface for an interactive molecule sketcher: it turns mouse events into commands
 * on a MolEditor, paints the molecule with a keyboard-completion overlay, and builds the
 * right-click menus for atoms, bonds, groups, graphic objects and empty space. Plain menu items
 * report back through actionPerformed, and the toggle groups report through propertyChange. Both
 * apply the change to the atom, bond or object held in objectForPopup or returned by the editor's
 * getObjectForMenu. A list of recently drawn pieces is shared statically by all canvases and
 * mirrored, index for index, into one menu per canvas. Most handlers end by asking the owning
 * SketchPanel to refresh its scrollbars, controls, copy state or keyboard focus.
 */
package beldetia.marvin.sketch.swing;

import beldetia.marvin.common.swing.ExportGraphics;
import beldetia.marvin.common.swing.MAction;
import beldetia.marvin.common.swing.MDialogProgressMonitor;
import beldetia.marvin.common.swing.MolCanvas;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.ToggleButtonActionGroup;
import beldetia.marvin.sketch.AtomPO;
import beldetia.marvin.sketch.BondPO;
import beldetia.marvin.sketch.BondSM;
import beldetia.marvin.sketch.MObjectPO;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.PointedObject;
import beldetia.marvin.sketch.SgroupPO;
import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolPainter;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.marvin.util.SwingUtil;
import beldetia.marvin.util.text.MStringTokenizer;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.SgroupAtom;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSeparator;
import javax.swing.Timer;

public final class SketchCanvas extends MolCanvas implements MouseListener,
        MouseMotionListener, PropertyChangeListener, ActionListener,
        StereoConstants, CallbackIface {

    private static final long serialVersionUID = -6133440285863686988L;

    /**
     * Limits the completion rows drawn under the typed keys. When more completions exist, only 15
     * are drawn and a "..." row takes the sixteenth slot. repaintKeyinString also reserves at
     * least this many rows of height whenever any completion exists.
     */
    private static final int MAX_COMPLETIONS = 16;

    private static final ResourceBundle RESOURCES;

    private static final String[] RADICAL_LABELS;

    private static final String[] RS_LABELS;

    private static final String[] RXNSTEREO_LABELS;

    /**
     * The charge toggle group holds 2 * 9 + 1 = 19 entries: 0 at index 0, +1..+9 at indices 1..9,
     * and -1..-9 at indices 10..18.
     */
    private static final int MAXCHARGE_TGLBTNS = 9;

    /**
     * The map toggle group holds 100 entries: index 0 is the "none" entry and indices 1..99 carry
     * the labels M1..M99 with values equal to their index.
     */
    private static final int MAXMAP_TGLBTNS = 99;

    /**
     * The R-group toggle group holds 2 * 16 + 1 = 33 entries: R1..R32 at indices 0..31, then a
     * bare "R" with value 0 at index 32.
     */
    private static final int MAXSTGRP_TGLBTNS = 16;

    /**
     * The enhanced stereo toggle group holds 2 * 16 + 2 = 34 entries: none, sixteen OR groups, one
     * ABS entry and sixteen AND groups.
     */
    private static final int STGRPLINES_TGLBTNS = 16;

    // list of recently created pieces
    private static Vector recentPieces = new Vector();

    // set of recent menus to sync
    private static Vector recentMenus = new Vector();

    // actions

    private final MAction graphicsPropertiesAction;

    /**
     * Offered in an object's popup only when that object is an MPolyline. It opens the properties
     * dialog for the single pointed object.
     */
    private final MAction objectPropertiesAction;

    /**
     * Enabled only while an atom is pointed at and the editor reports it as branchable;
     * updateAtomActions keeps this state current.
     */
    private final MAction atomBranchAction;

    private final MAction atomRemoveAction;

    /**
     * Each toggle group below fires a property change named after the group ("map", "rgp",
     * "charge" and so on). propertyChange dispatches on that name, so a renamed group would stop
     * applying its edits.
     */
    private final ToggleButtonActionGroup mapActions;

    private final ToggleButtonActionGroup rgpActions;

    private final ToggleButtonActionGroup chargeActions;

    private final ToggleButtonActionGroup radicalActions;

    private final ToggleButtonActionGroup rsActions;

    private final ToggleButtonActionGroup rxnStereoActions;

    private final ToggleButtonActionGroup enhancedStereoActions;

    /**
     * Package-visible so the owning SketchPanel can reach the editor directly. It is created once
     * in the constructor; its painter can be replaced later.
     */
    MolEditor medit;

    /**
     * Upper bound on the shared recent-piece list, applied after each insertion; a value of 0 or
     * less stops updateRecent from recording anything.
     */
    int maxRecents = 20;

    private SketchPanel sketchPanel;

    /**
     * This canvas's copy of the recent-piece menu. It is registered in the static recentMenus list
     * from initPopups until stop, and it is transient, so writeObject rebuilds it through
     * initPopups.
     */
    private transient JMenu recentMenu = null;

    /**
     * The popup most recently shown by this canvas. popupVisible tests it so mouse handlers can
     * ignore input while a popup is open.
     */
    private transient JPopupMenu currentPopup = null;

    /**
     * The object that was under the pointer when the current popup opened. Action handlers read it
     * before the editor's menu object and clear it once the chosen action has been applied.
     */
    private PointedObject objectForPopup = null;

    private boolean popupsCreated = false;

    /**
     * Set after a branch or remove action on an atom, so that the next atom menu lists those two
     * items at the top; any other atom edit from a menu sets it back to false.
     */
    private boolean branchAndRemoveAreFirst = false;

    /**
     * Set when a mouse press did nothing except close an open popup, so that mouseReleased skips
     * the release that belongs to the same click.
     */
    private boolean popdown = false;

    /**
     * Becomes true once a copy-drag has switched the sketch mode during the current drag. It keeps
     * later drag events in copy mode, and the "canbeDnDcopy" callback reports it.
     */
    private boolean ctrlKeyPress = false;

    /**
     * Becomes true after the first drag event of a press unless copy mode started there, so a
     * copy-drag can only begin on the first drag event after a press.
     */
    private boolean notCopy = false;

    /**
     * Value returned by getPreferredSize until setPrefsize replaces it.
     */
    private Dimension prefsize = new Dimension(430, 350);

    /**
     * Screen area covered by the keyboard-input overlay in the last paint, with its origin at the
     * top left of the canvas. repaintKeyinString grows its repaint region to at least this size so
     * that old text is erased.
     */
    private Rectangle keyboardInputRect = new Rectangle(0, 0, 0, 0);

    /**
     * Name of the action that the next Swing Timer tick performs. Only "saveImage" is acted on.
     */
    private Object[] nextTimerAction = null;

    /**
     * FIFO of pending save requests, stored as flat pairs (format, task). saveImage appends a pair
     * and each timer tick removes one pair under the list's own lock.
     */
    private Vector saveImageArgs = new Vector();

    /**
     * Cached Class object filled in lazily by the static initializer through classForName.
     */
    static Class sketchCanvasClass;

    static {
        // Loads the bundle named after this class with an empty Locale, which selects the base
        // properties file. If the bundle is missing, the VM exits with status 1, because every
        // label array and menu text below depends on it.
        ResourceBundle rc = null;
        try {
            rc = ResourceBundle.getBundle(sketchCanvasClass == null ? (sketchCanvasClass = classForName("beldetia.marvin.sketch.swing.SketchCanvas"))
                    .getName()
                    : sketchCanvasClass.getName(), new Locale("", ""));
        } catch (MissingResourceException ex) {
            System.err.println("SketchCanvas.properties not found");
            System.exit(1);
        }
        RESOURCES = rc;
        // Each label array comes from one resource key split into tokens. Their lengths must match
        // the value arrays built in the constructor: 8 radical values, 3 RS values and 3
        // reaction-stereo values.
        RADICAL_LABELS = getSeparatedStringArrayRC("radicalLabels");
        RS_LABELS = getSeparatedStringArrayRC("rsLabels");
        RXNSTEREO_LABELS = getSeparatedStringArrayRC("rxnstereoLabels");
    }

    /**
     * Splits the resource string under key into an array using the shared tokenizer, reading from
     * the already loaded RESOURCES bundle.
     */
    private static String[] getSeparatedStringArrayRC(String key) {
        return MStringTokenizer.getStringArrayRC(key, RESOURCES);
    }

    /**
     * Builds the editor around a painter that shares the panel's painterCommon and starts at the
     * panel's current scale. The canvas registers itself as a listener on the panel (for "scale"
     * changes), as its own mouse and motion listener, as the action listener of the four MActions,
     * and as the property listener of every toggle group.
     */
    SketchCanvas(SketchPanel mpan) {
        super();
        sketchPanel = mpan;
        MolPainter painter = new MolPainter(mpan.painterCommon, 0, 0, 0, 0);
        painter.setScale(mpan.getScale());
        medit = new MolEditor(painter, this);
        mpan.addPropertyChangeListener(this);
        addMouseListener(this);
        addMouseMotionListener(this);
        ResourceBundle rc = RESOURCES;
        graphicsPropertiesAction = new MAction("graphicsProperties", rc
                .getString("objectPropertiesLabel"), null);
        graphicsPropertiesAction.addActionListener(this);
        objectPropertiesAction = new MAction("objectProperties", rc
                .getString("objectPropertiesLabel"), null);
        objectPropertiesAction.addActionListener(this);
        atomBranchAction = new MAction("atomBranch", rc
                .getString("atomBranchLabel"), null);
        atomBranchAction.addActionListener(this);
        atomRemoveAction = new MAction("atomRemove", rc
                .getString("atomRemoveLabel"), null);
        atomRemoveAction.addActionListener(this);

        // Map entries: for example, index 7 gets value 7 and label "M7", while index 0 gets value
        // 0 and the resource "none" label.
        Object[] values = new Object[MAXMAP_TGLBTNS + 1];
        String[] labels = new String[MAXMAP_TGLBTNS + 1];
        for (int i = 0; i < labels.length; i++) {
            values[i] = new Integer(i);
            labels[i] = (i == 0 ? rc.getString("atomMapNoneLabel") : "M" + i);
        }
        mapActions = new ToggleButtonActionGroup("map", values, labels);
        mapActions.addPropertyChangeListener(this);

        // Positives fill indices 1..9 and negatives start at labels.length / 2 + 1. With length
        // 19, labels.length / 2 is 9, so i = 1 writes -1 at index 10 and i = 9 writes -9 at index
        // 18.
        values = new Object[2 * MAXCHARGE_TGLBTNS + 1];
        labels = new String[2 * MAXCHARGE_TGLBTNS + 1];
        values[0] = new Integer(0);
        labels[0] = "0";
        for (int i = 1; i <= MAXCHARGE_TGLBTNS; i++) {
            values[i] = new Integer(i);
            labels[i] = "+" + String.valueOf(i);
            values[labels.length / 2 + i] = new Integer(-i);
            labels[labels.length / 2 + i] = String.valueOf(-i);
        }
        chargeActions = new ToggleButtonActionGroup("charge", values, labels);
        chargeActions.addPropertyChangeListener(this);

        // These eight values are paired position by position with the tokens of RADICAL_LABELS, so
        // reordering either side changes which label sets which value.
        values = new Object[8];
        values[0] = new Integer(0);
        values[1] = new Integer(1);
        values[2] = new Integer(2);
        values[3] = new Integer(6);
        values[4] = new Integer(10);
        values[5] = new Integer(3);
        values[6] = new Integer(7);
        values[7] = new Integer(11);
        labels = RADICAL_LABELS;
        radicalActions = new ToggleButtonActionGroup("radical", values, labels);
        radicalActions.addPropertyChangeListener(this);

        // All indices except the last map i to Rn with n = i + 1, so index 0 is R1 and index 31 is
        // R32. The final index 32 holds the generic "R" with value 0.
        values = new Object[MAXSTGRP_TGLBTNS * 2 + 1];
        labels = new String[MAXSTGRP_TGLBTNS * 2 + 1];
        for (int i = 0; i < labels.length; i++) {
            if (i < labels.length - 1) {
                values[i] = new Integer(i + 1);
                labels[i] = "R" + (i + 1);
            } else {
                values[i] = new Integer(0);
                labels[i] = "R";
            }
        }
        rgpActions = new ToggleButtonActionGroup("rgp", values, labels);
        rgpActions.addPropertyChangeListener(this);

        // The three values are paired with RS_LABELS in order. updateAtomActions selects among
        // them by passing the atom's chirality number to setValue.
        rsActions = new ToggleButtonActionGroup("atomStereo", new Object[] {
                new Integer(48), new Integer(128),
                new Integer(256) }, RS_LABELS);
        rsActions.addPropertyChangeListener(this);

        rxnStereoActions = new ToggleButtonActionGroup("rxnstereo", new Object[] {
                new Integer(0), new Integer(1), new Integer(2) }, RXNSTEREO_LABELS);
        rxnStereoActions.addPropertyChangeListener(this);

        // Enhanced stereo values pack the group type in the low bits and the group number shifted
        // left by 16. For example, OR group 3 is 2 | 3 << 16 = 196610. updateAtomActions builds
        // the same encoding, so the atom's current group finds its button.
        values = new Object[2 * STGRPLINES_TGLBTNS + 2];
        labels = new String[2 * STGRPLINES_TGLBTNS + 2];
        values[0] = new Integer(0);
        labels[0] = rc.getString("enhancedStereoNoneLabel");
        String orLabel = rc.getString("enhancedStereoOrLabel");
        String andLabel = rc.getString("enhancedStereoAndLabel");

        // OR's first (group type 2, group number in the upper 16 bits)
        for (int i = 1; i <= STGRPLINES_TGLBTNS; i++) {
            values[i] = new Integer(2 | i << 16);
            labels[i] = orLabel + i;
        }

        // abs
        values[STGRPLINES_TGLBTNS + 1] = new Integer(1);
        // Index 17 holds the ABS entry, with the plain value 1 and no group number, between the OR
        // block (indices 1..16) and the AND block (indices 18..33). addAtomPropertyMenus passes
        // this same index, STGRPLINES_TGLBTNS + 1, to addTo.
        labels[STGRPLINES_TGLBTNS + 1] = rc.getString("enhancedStereoAbsLabel");

        // OR next
        for (int i = STGRPLINES_TGLBTNS + 1; i <= STGRPLINES_TGLBTNS; i++) {
            values[i + 1] = new Integer(2 | i << 16);
            labels[i + 1] = orLabel + i;
        }

        // AND (group type 3)
        for (int i = 1; i <= STGRPLINES_TGLBTNS; i++) {
            // AND entries sit at i + 17, so AND1 is at index 18 and AND16 at index 33. AND group 5
            // has the value 3 | 5 << 16 = 327683.
            values[i + STGRPLINES_TGLBTNS + 1] = new Integer(3 | i << 16);
            labels[i + STGRPLINES_TGLBTNS + 1] = andLabel + i;
        }

        enhancedStereoActions = new ToggleButtonActionGroup("enhancedStereo", values, labels);
        enhancedStereoActions.addPropertyChangeListener(this);
    }

    /**
     * The label is the molecule name when it is non-empty, otherwise the symbol of the single
     * atom, otherwise the formula. updateRecent also uses it as the duplicate key, so two
     * different pieces with the same formula replace each other.
     */
    private static String labelRecent(Molecule m) {
        String name = m.getName();
        if (name != null && !name.equals("")) {
            return name;
        }
        if (m.isAtom()) {
            MolAtom a = m.getAtom(0);
            return a.getAtomSymbol(1, -1, null, null);
        }
        return m.getFormula();
    }

    /**
     * Removes entry i from the shared list and item i from every registered menu, keeping each
     * menu index-aligned with recentPieces. Callers hold the recentPieces lock.
     */
    private static void removeRecent(int i) {
        recentPieces.removeElementAt(i);
        for (int j = 0; j < recentMenus.size(); j++) {
            ((JMenu) recentMenus.elementAt(j)).remove(i);
        }
    }

    /**
     * Creates the recent pieces menu of this canvas and registers it for
     * synchronization.
     */
    void initPopups() {
        // Under the recentPieces lock, unregisters any older menu of this canvas and builds a
        // fresh one with one item per stored piece, in list order. The menu is enabled only when
        // it has items. Listeners and action commands are attached later, in showEditPopup.
        synchronized (recentPieces) {
            if (recentMenu != null) {
                recentMenus.removeElement(recentMenu);
            }
            recentMenu = SwingUtil.createMenu(RESOURCES, "recentMenuLabel");
            recentMenus.addElement(recentMenu);
            for (int i = 0; i < recentPieces.size(); i++) {
                Molecule m = (Molecule) recentPieces.elementAt(i);
                JMenuItem mi = new JMenuItem(labelRecent(m));
                recentMenu.add(mi);
            }
            recentMenu.setEnabled(recentMenu.getItemCount() > 0);
        }
        popupsCreated = true;
    }

    /**
     * Releases the popup menu resources of this canvas.
     */
    void stop() {
        // Unregisters this canvas's recent menu and drops its popup references. The popupsCreated
        // flag goes false, so popupVisible returns false until initPopups runs again. Nothing
        // happens if no menu was created.
        synchronized (recentPieces) {
            if (recentMenu != null) {
                int i = recentMenus.indexOf(recentMenu);
                if (i >= 0) {
                    recentMenus.removeElementAt(i);
                }
                currentPopup = null;
                recentMenu = null;
                popupsCreated = false;
            }
        }
    }

    /**
     * Sets the edited molecule.
     */
    void setMol(Molecule m) {
        // Loads the molecule into the editor. When the molecule belongs to a document, the painter
        // takes its rotation transform from that document. The scrollbars are then resized because
        // the molecule's extent may have changed.
        medit.edit(4, m);
        MDocument doc = m.getDocument();
        if (doc != null) {
            medit.getPainter().setRTransformFromDocument(doc);
        }
        repaint();
        if (sketchPanel != null) {
            sketchPanel.setScrollbars();
        }
    }

    public MolEditor getEditor() {
        return medit;
    }

    double getAtomSize() {
        return medit.getAtomSize();
    }

    /**
     * Holds the panel lock while it changes the bond spacing in the shared painterCommon and swaps
     * in a new painter with the given atom size and the panel's scale. It then pushes both sizes
     * into the editor and repaints.
     */
    void setAtomAndBondSizes(double l, double w) {
        synchronized (sketchPanel.getMolPanelLock()) {
            MolPainterCommon c = sketchPanel.painterCommon;
            c.setBondSpacing(w);
            MolPainter painter = new MolPainter(c, 0, 0, 0, 0);
            painter.setScale(sketchPanel.getScale());
            painter.setAtomSize(l);
            medit.setPainter(painter);
            medit.edit(10, l);
            medit.edit(11, w);
            repaint();
        }
    }

    Molecule getMol() {
        return medit.getMol();
    }

    public MolPainter getPainter() {
        return medit.getPainter();
    }

    /**
     * After selecting, the panel's copy action follows whether the editor now has a selection.
     */
    void selectAll() {
        medit.edit(13);
        sketchPanel.enableCopy(medit.hasSelection());
        repaint();
    }

    /**
     * The panel's unmap action is enabled exactly when the editor still reports a mapped atom
     * after the mapping command; unmapAtoms keeps the same rule.
     */
    void mapAtoms() {
        medit.edit(23);
        sketchPanel.getUnMapAtomsAction().setEnabled(medit.hasMappedAtom());
        repaint();
    }

    void unmapAtoms() {
        medit.edit(24);
        sketchPanel.getUnMapAtomsAction().setEnabled(medit.hasMappedAtom());
        repaint();
    }

    void setCorner(int x, int y) {
        medit.setCorner(new Point(x, y));
        repaint();
    }

    Point getCorner() {
        return medit.getCorner();
    }

    /**
     * Besides the editor command, clears the panel's copy state and any pending typed keys before
     * repainting and resizing the scrollbars.
     */
    void reset() {
        medit.edit(12);
        sketchPanel.enableCopy(false);
        sketchPanel.clearKeyin();
        repaint();
        if (sketchPanel != null) {
            sketchPanel.setScrollbars();
        }
    }

    /**
     * Does nothing without a selection. Otherwise it deletes, then runs reset so that copy state
     * and typed keys are cleared as well.
     */
    void delSel() {
        if (medit.hasSelection()) {
            medit.edit(18);
            reset();
            sketchPanel.updateControls();
        }
    }

    /**
     * updates recent menus at edits
     */
    private void updateRecent() {
        // Takes the panel lock before the recentPieces lock; other code that nests the two must
        // use the same order. Null or empty pieces, and pieces whose isBond is true, are not
        // recorded.
        synchronized (sketchPanel.getMolPanelLock()) {
            Molecule piece = medit.getPiece();
            if (piece == null || piece.isEmpty() || piece.isBond()) {
                return;
            }
            synchronized (recentPieces) {
                if (maxRecents > 0) {
                    String name = labelRecent(piece);
                    int nrecents = recentPieces.size();
                    // The new piece goes to the front, and a matching item is inserted at index 0
                    // of every registered menu, so all menus stay aligned with the list.
                    recentPieces.insertElementAt(piece.clone(), 0);
                    ++nrecents;
                    for (int i = 0; i < recentMenus.size(); i++) {
                        JMenu menu = (JMenu) recentMenus.elementAt(i);
                        menu.insert(new JMenuItem(name), 0);
                        menu.setEnabled(true);
                    }
                    // Removes later entries that share the new label. Starting from labels [A, B,
                    // C] and adding B gives [B, A, B, C]; the loop keeps A (j moves to 2), then
                    // removes the B at index 2, leaving [B, A, C].
                    int j = 1;
                    for (int i = 1; i < nrecents; i++) {
                        Molecule m = (Molecule) recentPieces.elementAt(j);
                        String s = labelRecent(m);
                        if (s.equals(name)) {
                            removeRecent(j);
                            --nrecents;
                        } else {
                            ++j;
                        }
                    }
                    // Trims from the tail until at most maxRecents entries remain, removing the
                    // same positions from every menu.
                    while (nrecents > maxRecents) {
                        --nrecents;
                        removeRecent(nrecents);
                    }
                }
            }
        }
    }

    boolean isUndoEnabled() {
        return medit.isUndoEnabled();
    }

    boolean isRedoEnabled() {
        return medit.isRedoEnabled();
    }

    /**
     * When the editor actually undoes, the scrollbars move to the editor's restored corner before
     * reset clears the selection-dependent state. Controls are refreshed in either case so the
     * undo and redo buttons follow.
     */
    public void undo() {
        if (medit.undo()) {
            Point corner = medit.getCorner();
            sketchPanel.setScrollbars(corner.x, corner.y, false);
            reset();
        }
        sketchPanel.updateControls();
    }

    void redo() {
        if (medit.redo()) {
            Point corner = medit.getCorner();
            sketchPanel.setScrollbars(corner.x, corner.y, false);
            reset();
        }
        sketchPanel.updateControls();
    }

    Molecule getPiece() {
        return medit.getPiece();
    }

    /**
     * changeSel chooses between the two editor mode commands. An extra editor command runs only
     * when the mode object actually changed. When the editor reports a change, the selection event
     * is fired and the recent list is updated, because leaving a mode can complete a piece.
     */
    void setSketchMode(SketchMode so, boolean changeSel) {
        SketchMode prev = medit.getSketchMode();
        boolean changed = medit.edit(changeSel ? 6 : 5, so);
        sketchPanel.backToSketching(false);
        if (medit.getSketchMode() != prev) {
            medit.edit(10);
        }
        repaint();
        if (changed) {
            medit.invokeSelectionChangedEvent();
            sketchPanel.updateControls();
            updateRecent();
        }
        if (sketchPanel != null) {
            sketchPanel.updateControls();
            sketchPanel.setScrollbars();
        }
    }

    public void paint(Graphics g) {
        paintGraphics(g, getSize(), false, 1, null);
    }

    /**
     * Paints directly instead of inheriting AWT's default update, which would clear the background
     * first and cause flicker.
     */
    public void update(Graphics g) {
        paintGraphics(g, getSize(), false, 1, null);
    }

    /**
     * Draws in three layers: the editor's molecule rendering, the keyboard-input overlay, and a
     * translucent veil when the canvas is disabled. When transBg is set, the canvas itself is
     * passed to the editor as a callback. Security exceptions from painting go to the panel's
     * firewall error handler instead of escaping.
     */
    public void paintGraphics(Graphics g, Dimension d, boolean saveImage, double relScale, Color transBg) {
        boolean v = popupVisible();
        MolPainter painter = medit.getPainter();
        try {
            medit.paint(g, d, painter.getCommon().getDispopts(), v, saveImage, relScale, transBg, transBg != null ? this : null);
        } catch (SecurityException sex) {
            sketchPanel.firewallError(sex, null);
        }
        // keyboard input
        String keys = sketchPanel.getKeyinString();
        // The overlay is drawn only while typed keys are pending.
        if (keys != null && keys.length() != 0) {
            Font f = getFont();
            FontMetrics fm = getFontMetrics(f);
            g.setFont(getFont());
            String[] completions = sketchPanel.getKeyinPossibleCompletions();
            int n = completions.length;
            if (n != 0) {
                // The typed text is replaced by the same number of leading characters of the first
                // completion, so the displayed prefix always matches the completion beneath it.
                keys = completions[0].substring(0, keys.length());
            }
            // draw...
            Color fg = painter.getCommon().getForeground();
            keyboardInputRect.width = 0;
            keyboardInputRect.height = 0;
            boolean more = false;
            // With more than 16 completions, n becomes 15 and a "..." row is drawn at row 15.
            if (n > MAX_COMPLETIONS) {
                n = MAX_COMPLETIONS - 1;
                more = true;
            }
            boolean updaterect = true;
            if (n > 0) {
                Color bg = painter.getCommon().getBackground();
                // Completion rows use the average of the background and foreground colours. For
                // example, a white background and black text give (127, 127, 127).
                Color c = new Color((bg.getRed() + fg.getRed()) / 2,
                        (bg.getGreen() + fg.getGreen()) / 2, (bg.getBlue() + fg
                        .getBlue()) / 2);
                g.setColor(c);
                for (int i = 0; i < n; i++) {
                    String s = completions[i];
                    if (i == 0) {
                        // Row 0 shows the first completion with its first characters replaced by
                        // the rewritten keys, so its length matches the completion.
                        s = keys.concat(s.substring(keys.length()));
                    }
                    displayKeyin(s, i, g, fm, updaterect);
                }
                if (more) {
                    displayKeyin("...", n, g, fm, updaterect);
                }
                // The rectangle is already sized by the completion rows, so the foreground redraw
                // of the keys at row 0 does not resize it. With no completions, updaterect stays
                // true and that redraw sets the rectangle.
                updaterect = false;
            }
            g.setColor(fg);
            displayKeyin(keys, 0, g, fm, updaterect);
        }

        // Alpha 180 leaves the drawing faintly visible under the panel's background colour while
        // the canvas is disabled.
        if (!isEnabled()) {
            Color c = painter.getCommon().getBackground();
            c = new Color(c.getRed(), c.getGreen(), c.getBlue(), 180);
            g.setColor(c);
            g.fillRect(0, 0, d.width, d.height);
        }
    }

    /**
     * Renders the molecule into an image at the given scale.
     */
    public Image getImage(double scale) {
        // Under the panel lock, the corner moves to (0, 0), the molecule's bounding rectangle is
        // taken and scaled by the requested scale relative to the painter's scale, and then the
        // original corner is restored. If no image could be created, the method returns null.
        synchronized (sketchPanel.getMolPanelLock()) {
            // For example, a painter scale of 20 and a requested scale of 40 give relscale 2, so a
            // 100 x 50 bounding box becomes a 200 x 100 image.
            double relscale = scale / medit.getPainter().getScale();
            Point oldcorner = medit.getCorner();
            medit.setCorner(new Point(0, 0));
            Rectangle rect = medit.calcMolBoundingRectangle();
            double w = rect.width * relscale, h = rect.height * relscale;
            Dimension imgsize = new Dimension((int) Math.round(w), (int) Math.round(h));

            Color bgcolor = sketchPanel.getMolbg();
            int rgba = bgcolor.getRGB();
            Image[] imgs = sketchPanel.createBackgroundImages(imgsize, rgba, 1);
            Image img = imgs[0];
            if (img != null) {
                Graphics g = img.getGraphics();
                // Shifting by -relscale times the rectangle origin moves the top-left of the
                // bounding box to the image origin.
                g.translate((int) Math.round(-relscale * rect.x), (int) Math.round(-relscale * rect.y));
                paintGraphics(g, imgsize, true, relscale, bgcolor);
            }
            medit.setCorner(oldcorner);
            return img;
        }
    }

    public Image getImage(Dimension imgsize) {
        synchronized (sketchPanel.getMolPanelLock()) {
            Point oldcorner = medit.getCorner();
            medit.setCorner(new Point(0, 0));
            Rectangle rect = medit.calcMolBoundingRectangle();
            // Fits the molecule into a fixed size by taking the smaller of the two axis ratios and
            // centring along the other axis. For a 200 x 200 image and a 100 x 50 box, mx = 2 and
            // my = 4, so relscale = 2, h = 100, and rect.y shrinks by round(100 / 4) = 25. The
            // translation then leaves 50 pixels above the drawing.
            double mx = (double) imgsize.width / rect.width,
            my = (double) imgsize.height / rect.height,
            relscale;
            if (mx < my) { //shift vertically
                relscale = mx;
                int h = (int)Math.round(mx*rect.height);
                rect.y -= (int)Math.round((imgsize.height - h)/(2.0*relscale));
            } else { //shift horizontally
                relscale = my;
                int w = (int)Math.round(my * rect.width);
                rect.x -= (int)Math.round((imgsize.width - w) / (2.0 * relscale));          
            }

            Color bgcolor = sketchPanel.getMolbg();
            int rgba = bgcolor.getRGB();
            Image[] imgs = sketchPanel.createBackgroundImages(imgsize, rgba, 1);
            Image img = imgs[0];
            if (img != null) {
                Graphics g = img.getGraphics();
                g.translate((int) Math.round(-relscale * rect.x), (int) Math.round(-relscale * rect.y));
                paintGraphics(g, imgsize, true, relscale, bgcolor);
            }
            medit.setCorner(oldcorner);
            return img;
        }
    }
    
    /**
     * Passes both corners of the molecule's bounds (elements 0..2 and 3..5) through the painter's
     * calcGP and divides their x and y differences by the painter scale. The result is a width and
     * height in units independent of zoom.
     */
    public double[] getBoundRectSize() {
        double[] borders = medit.calcMolBoundsInMolCoords();
        DPoint3 point1 = new DPoint3(borders[0], borders[1], borders[2]);
        DPoint3 point2 = new DPoint3(borders[3], borders[4], borders[5]);
        MolPainter painter = medit.getPainter();
        painter.calcGP(point1);
        painter.calcGP(point2);        
        double scale = painter.getScale();
        double[] size = new double[2];
        size[0] = (point2.x - point1.x)/scale;
        size[1] = (point2.y - point1.y)/scale;
        return size;
    }
    
    /**
     * Row i has its baseline at ascent + i * line height; for example, an ascent of 12 and a
     * height of 15 put row 2 at y = 42. When updaterect is true, the overlay rectangle only grows,
     * to the widest string and the lowest descent.
     */
    private void displayKeyin(String keys, int i, Graphics g, FontMetrics fm,
            boolean updaterect) {
        final int y = fm.getAscent() + i * fm.getHeight();
        g.drawString(keys, 0, y);
        if (updaterect) {
            int w = fm.stringWidth(keys);
            int h = y + fm.getDescent();
            if (keyboardInputRect.width < w) {
                keyboardInputRect.width = w;
            }
            if (keyboardInputRect.height < h) {
                keyboardInputRect.height = h;
            }
        }
    }

    /**
     * Repaints only the overlay region. It measures the same strings paintGraphics would draw,
     * then takes the larger of that size and the last painted rectangle, so a shrinking completion
     * list still erases its old rows.
     */
    void repaintKeyinString() {
        Font f = getFont();
        FontMetrics fm = getFontMetrics(f);
        String[] completions = sketchPanel.getKeyinPossibleCompletions();
        String keys = sketchPanel.getKeyinString();
        if (completions.length != 0) {
            keys = completions[0].substring(0, keys.length());
        }
        int w = fm.stringWidth(keys);
        for (int i = 0; i < completions.length; i++) {
            String s = completions[i];
            if (i == 0) {
                s = keys.concat(s.substring(keys.length()));
            }
            int ww = fm.stringWidth(s);
            if (ww > w) {
                w = ww;
            }
        }
        int h = fm.getHeight();
        if (completions.length != 0) {
            // Reserves completions.length rows when there are more than 16 completions, and 16
            // rows otherwise. With no completions, the height stays at one line.
            h *= (completions.length > MAX_COMPLETIONS ? completions.length
                    : MAX_COMPLETIONS);
        }
        if (w < keyboardInputRect.width) {
            w = keyboardInputRect.width;
        }
        if (h < keyboardInputRect.height) {
            h = keyboardInputRect.height;
        }
        repaint(0, 0, w, h);
    }

    /**
     * Replays a left-button press and release at the current pointer position through
     * processEvent. A keyboard-driven click therefore goes through the same mouse handlers as a
     * real click.
     */
    void click(long when) {
        DPoint3 ptrPos = getPointerPos();
        Point p = medit.getPainter().calcGP(ptrPos.x, ptrPos.y, ptrPos.z);
        processEvent(new MouseEvent(this, MouseEvent.MOUSE_PRESSED, when,
                InputEvent.BUTTON1_MASK, p.x, p.y, 0, false));
        processEvent(new MouseEvent(this, MouseEvent.MOUSE_RELEASED, when,
                InputEvent.BUTTON1_MASK, p.x, p.y, 0, false));
    }

    /**
     * In navigation mode, a plain left click with no Shift or Ctrl, which is not a popup trigger,
     * returns the panel to sketching.
     */
    public void mouseClicked(MouseEvent ev) {
        if (!isEnabled()) {
            return;
        }
        int mod = ev.getModifiers();
        if (getNavMode() != 0
                && (mod & InputEvent.BUTTON1_MASK) != 0
                && (mod & (InputEvent.SHIFT_MASK | InputEvent.CTRL_MASK)) == 0
                && !ev.isPopupTrigger()) {
            sketchPanel.backToSketching(true);
        }
    }

    /**
     * Before showing the popup, every recent item gets this canvas as its action listener and the
     * command "recent" + i. Removing the listener first prevents duplicate registration on
     * repeated popups. actionPerformed parses the index back out of the command, which relies on
     * the menu staying index-aligned with recentPieces.
     */
    private void showEditPopup(Component c, int x, int y) {
        synchronized (recentPieces) {
            for (int i = 0; i < recentPieces.size(); i++) {
                JMenuItem mi = (JMenuItem) recentMenu.getMenuComponent(i);
                mi.removeActionListener(this);
                mi.addActionListener(this);
                mi.setActionCommand("recent" + i);
            }
            JPopupMenu popup = new JPopupMenu();
            addEditPopupMenuItems(popup, true);
            popup.show(c, x, y);
            currentPopup = popup;
            sketchPanel.clearKeyin();
            repaint();
        }
    }

    /**
     * Resets the per-press copy-drag flags and moves focus and the pointer to this canvas. A press
     * while a popup is open only closes the popup. Popup triggers open a menu when the panel
     * allows popups, and other buttons than the first are ignored.
     */
    public void mousePressed(MouseEvent ev) {
        if (!isEnabled()) {
            return;
        }

        popdown = false;
        ctrlKeyPress = false;
        notCopy = false;
        sketchPanel.resetKeyPress();
        SketchPanel.changeFocus(this);
        setScreenPointerPos(ev.getX(), ev.getY());
        // popdown tells mouseReleased to swallow the release of this same click, so closing a
        // popup never also edits the molecule.
        if (popupVisible()) {
            currentPopup.setVisible(false);
            popdown = true;
            return;
        }
        if (ev.isPopupTrigger() && sketchPanel.arePopupMenusEnabled()) {
            showPopup(ev);
            return;
        }
        if (!MolPanel.isButton1(ev)) {
            return;
        }
        // Per the editor's command codes, 6 is a double press and 5 a single press. A positive
        // result means the extents changed, so the scrollbars are resized. A result above 1 also
        // means a piece was finished and is recorded as recent.
        if (getNavMode() == 0) {
            // 6: double press, 5: single press
            int ret = medit.command(ev.getClickCount() > 1 ? 6 : 5, ev.getModifiers());
            if (ret > 0) {
                sketchPanel.setScrollbars();
                if (ret > 1) {
                    updateRecent();
                }
            }
            sketchPanel.enableCopy(medit.hasSelection());
            repaint();
        }
        // initDrag runs in both sketching and navigation mode, so later drag events in either mode
        // start from this press.
        initDrag(ev);
    }

    /**
     * Chooses the popup from the editor's pointed object and stores that object in objectForPopup
     * for the action handlers. With no object, the empty-space edit menu is shown. An object of a
     * kind not listed here gets no popup.
     */
    private void showPopup(MouseEvent ev) {
        Component c = ev.getComponent();
        int x = ev.getX();
        int y = ev.getY();
        PointedObject po = getEditor().getObjectForPopup();
        objectForPopup = po;
        if (po == null) {
            showEditPopup(c, x, y);
        } else if (po instanceof AtomPO) {
            MolAtom a = ((AtomPO) po).getAtom();
            showAtomPopup(a, c, x, y);
        } else if (po instanceof BondPO) {
            MolBond b = ((BondPO) po).getBond();
            showBondPopup(b, c, x, y);
        } else if (po instanceof SgroupPO) {
            Sgroup sg = ((SgroupPO) po).getSgroup();
            showSgroupPopup(sg, c, x, y);
        } else if (po instanceof MObjectPO) {
            showObjectPopup(((MObjectPO) po).getMObject(), c, x, y);
        }
    }

    PointedObject getObjectForPopup() {
        return objectForPopup;
    }

    /**
     * False until initPopups has run, and false again after stop, even if a popup is still on
     * screen.
     */
    boolean popupVisible() {
        return popupsCreated && (currentPopup != null)
                && currentPopup.isVisible();
    }

    public DPoint3 getPointerPos() {
        return medit.getPointerPos();
    }

    /**
     * Converts screen coordinates to molecule coordinates with the current painter. The editor's
     * return value serves as a repaint flag in mouseMoved and mouseDragged.
     */
    public boolean setScreenPointerPos(int x, int y) {
        DPoint3 p = medit.getPainter().calcMolP(x, y);
        return medit.setPointerPos(p);
    }

    /**
     * A release is ignored while a popup is open or when its press only closed a popup. The popup
     * trigger is checked on release as well as on press, because platforms differ on which event
     * carries it.
     */
    public void mouseReleased(MouseEvent ev) {
        if (!isEnabled()) {
            return;
        }

        sketchPanel.resetKeyPress();
        setScreenPointerPos(ev.getX(), ev.getY());
        if (popdown || popupVisible()) {
            return;
        }

        if (ev.isPopupTrigger() && sketchPanel.arePopupMenusEnabled()) {
            showPopup(ev);
            return;
        }
        if (!MolPanel.isButton1(ev)) {
            return;
        }
        if (getNavMode() == 0) {
            int ret = medit.command(7, ev.getModifiers());

            // The atom for the menu, if any, refreshes the enabled state and values of the atom
            // toggle groups after every left release. A null atom disables them.
            PointedObject po = medit.getObjectForMenu();
            MolAtom a = (po != null && po instanceof AtomPO) ? ((AtomPO) po)
                    .getAtom() : null;
            updateAtomActions(a);
            if (ret > 0) {
                if (ret > 1) {
                    updateRecent();
                }
                sketchPanel.setScrollbars();
            }
            repaint();
            sketchPanel.updateControls();
            sketchPanel.repaint();
        } else {
            sketchPanel.setScrollbars();
        }
    }

    public void mouseEntered(MouseEvent ev) {
        if (!isEnabled()) {
            return;
        }
        sketchPanel.resetKeyPress();
        setScreenPointerPos(ev.getX(), ev.getY());
        medit.command(3, ev.getModifiers());
        repaint();
    }

    public void mouseExited(MouseEvent ev) {
        if (!isEnabled()) {
            return;
        }
        sketchPanel.resetKeyPress();
        setScreenPointerPos(ev.getX(), ev.getY());
        medit.command(4, ev.getModifiers());
        repaint();
    }

    /**
     * Does nothing while a popup is open. Either a pointer change or a positive editor command
     * result triggers a repaint. Pending typed keys are dropped on every move.
     */
    public void mouseMoved(MouseEvent ev) {
        if (!isEnabled()) {
            return;
        }
        sketchPanel.resetKeyPress();
        if (popupVisible()) {
            return;
        }

        // The objects before and after the move are compared by reference. A listener on the
        // panel's "objectAtPointer" property therefore hears only real changes of the hovered
        // object.
        Object pntObjOld = medit.getObjectAtPointer();

        boolean dirty = setScreenPointerPos(ev.getX(), ev.getY());
        dirty |= medit.command(1, ev.getModifiers()) > 0;
        sketchPanel.enableCopy(medit.hasSelection());
        if (dirty) {
            repaint();
        }

        Object pntObjNew = medit.getObjectAtPointer();
        if (pntObjOld != pntObjNew) {
            sketchPanel.changeListeners.firePropertyChange("objectAtPointer",
                    pntObjOld, pntObjNew);
        }

        sketchPanel.clearKeyin();
    }

    /**
     * In navigation mode, a drag transforms the view around the document's transformed centre.
     * Otherwise it auto-scrolls near the edges, may switch to copy mode, and sends the editor drag
     * command, repainting when the pointer or the command reports a change.
     */
    public void mouseDragged(MouseEvent ev) {
        if (!isEnabled()) {
            return;
        }

        sketchPanel.resetKeyPress();
        if (popupVisible()) {
            return;
        }

        int x = ev.getX(), y = ev.getY();
        int nav = getNavMode();
        if (nav != 0) {
            MolPainter p = getPainter();
            DPoint3 roto = calcTransformedCenter();
            CTransform3D u = new CTransform3D();
            u.setIdentity();
            // Navigation modes 32 and 8 go to zoomRotate, with true and false respectively, and
            // pass true to transform. Modes 16 and 24 go to rotZ and rot3D and pass false. Any
            // other non-zero mode leaves the identity transform unapplied.
            if (nav == 32) {
                zoomRotate(ev, u, true);
                u.setRotationCenter(roto);
                p.transform(u, true);
            } else if (nav == 8) {
                zoomRotate(ev, u, false);
                u.setRotationCenter(roto);
                p.transform(u, true);
            } else if (nav == 16) {
                rotZ(ev, u);
                u.setRotationCenter(roto);
                p.transform(u, false);
            } else if (nav == 24) {
                rot3D(ev, u);
                u.setRotationCenter(roto);
                p.transform(u, false);
            }
            // Re-applies the current sketch mode after the view transform.
            medit.setSketchMode(medit.getSketchMode(), false);
            // Storing the position here makes the next drag event measure its delta from this
            // event.
            draggedPointerX = x;
            draggedPointerY = y;
            repaint();

        } else {
            doDragging(x, y);
            boolean dirty1 = setScreenPointerPos(x, y);
            MolEditor med = getEditor();
            // Copy mode is tried when the editor sees the copy-drag modifier or copy mode is
            // already active, but never after notCopy is set. For example, if the first drag lacks
            // the modifier, notCopy becomes true and pressing the modifier later has no effect
            // until the next press.
            if ((med.isCopyDrag(ev.getModifiers()) || ctrlKeyPress)
                    && !notCopy) {
                ctrlOptDrag(x, y);
            }
            if (!ctrlKeyPress) {
                notCopy = true;
            }
            boolean dirty2 = medit.command(2, ev
                    .getModifiers()) > 0;
            sketchPanel.enableCopy(medit.hasSelection());
            sketchPanel.setCleanDim(medit.getMolDim());
            if (dirty2) {
                sketchPanel.setScrollbars();
            }
            if (dirty1 || dirty2) {
                repaint();
            }
        }
    }

    /**
     * Asks the editor for a copy-drag sketch mode. When it returns one, copy mode is marked
     * active, the pointed object is cleared, the mode is applied with selection change, and the
     * matching panel button is shown pressed. Security exceptions are printed and reported to the
     * panel.
     */
    private void ctrlOptDrag(int x, int y) {
        MolEditor med = getEditor();
        try {
            SketchMode sm = med.ctrlOptDrag(this, x, y);
            if (sm == null) {
                return;
            }
            ctrlKeyPress = true;
            med.setPointedObject(null);
            setSketchMode(sm, true);
            sketchPanel.pressButton(sm, false);
        } catch (SecurityException sex) {
            sex.printStackTrace();
            sketchPanel.firewallError(sex, null);
        }
    }

    /**
     * Centre of the document under the painter's current rotation transform, used as the pivot for
     * navigation drags.
     */
    private DPoint3 calcTransformedCenter() {
        CTransform3D t = getPainter().getRTransformRef();
        DPoint3 q = medit.getDocument().calcCenter(t);
        return q;
    }

    /**
     * Scroll zones are 1/32 of the canvas on each side. A 640-pixel width gives xscroll1 = 20 and
     * xscroll2 = 620. The panel scrolls by five times the pointer movement along each axis. The
     * previous position is stored at the end for the next call.
     */
    public void doDragging(int x, int y) {
        Dimension size = getSize();
        final double c = (1.0 / 32.0);
        int xscroll1 = (int) (c * size.width + 0.5);
        int xscroll2 = (int) ((1 - c) * size.width + 0.5);
        int yscroll1 = (int) (c * size.height + 0.5);
        int yscroll2 = (int) ((1 - c) * size.height + 0.5);

        int xp = draggedPointerX;
        int scrolldx = 0;
        // The current or the previous position inside a zone is enough, so a drag that just left
        // the zone still scrolls once.
        boolean left = (x >= 0 && x < xscroll1) || (xp >= 0 && xp < xscroll1);
        boolean right = x >= xscroll2 && x < size.width || xp >= xscroll2
                && xp < size.width;
        if (left || right) {
            scrolldx = 5 * (x - xp);
            // Only movement toward the edge scrolls. In the left zone, moving from x = 15 to x =
            // 10 gives scrolldx = -25, while moving right is zeroed.
            if ((left && scrolldx > 0) || (right && scrolldx < 0)) {
                scrolldx = 0;
            }
        }

        int yp = draggedPointerY;
        int scrolldy = 0;
        boolean top = y >= 0 && y < yscroll1 || yp >= 0 && yp < yscroll1;
        boolean bottom = y >= yscroll2 && y < size.height || yp >= yscroll2
                && yp < size.height;
        if (top || bottom) {
            scrolldy = 5 * (y - yp);
            if ((top && scrolldy > 0) || (bottom && scrolldy < 0)) {
                scrolldy = 0;
            }
        }
        if (scrolldx != 0 || scrolldy != 0) {
            sketchPanel.scroll(scrolldx, scrolldy);
        }

        draggedPointerX = x;
        draggedPointerY = y;
    }

    /**
     * With a selection, the edit items lead the menu; otherwise it starts with the molecule format
     * action. A contract item is added when the atom's Sgroup contains only this one atom, and the
     * atom property menus follow.
     */
    private void showAtomPopup(MolAtom atom, Component invoker, int x, int y) {
        MolEditor med = getEditor();
        MDocument sel = med.getSelectionDocument();
        Molecule mol = med.getMol();
        updateAtomActions(atom);
        JPopupMenu popup = new JPopupMenu();
        if (!sel.isEmpty()) {
            addEditPopupMenuItems(popup, false);
            popup.addSeparator();
        } else {
            sketchPanel.getFormatMoleculeAction().addTo(popup, 0);
            addSeparator(popup);
        }

        Sgroup sg = mol.findSgroupContaining(atom);
        if (sg != null && sg.getAtomCount() == 1) {
            sketchPanel.getSgroupContractAction().addTo(popup, 44,
                    objectForPopup);
            popup.addSeparator();
        }
        addAtomPropertyMenus(popup, atom, true);
        MolPanel.setPopupHeavyWeight(popup);
        popup.show(invoker, x, y);
        currentPopup = popup;
    }

    /**
     * Builds the same header as the atom popup, then the bond property menus.
     */
    private void showBondPopup(MolBond bond, Component invoker, int x, int y) {
        MolEditor med = getEditor();
        MDocument sel = med.getSelectionDocument();
        Molecule mol = med.getMol();

        JPopupMenu popup = new JPopupMenu();
        if (!sel.isEmpty()) {
            addEditPopupMenuItems(popup, false);
            popup.addSeparator();
        } else {
            sketchPanel.getFormatMoleculeAction().addTo(popup, 0);
            addSeparator(popup);
        }

        Sgroup sg = mol.findSgroupContaining(bond.getAtom1());
        // Contract is offered only when the Sgroup of the first atom has exactly two atoms and
        // contains the second, so the group is exactly this bond.
        if (sg != null && sg.getAtomCount() == 2
                && sg.indexOf(bond.getAtom2()) >= 0) {
            sketchPanel.getSgroupContractAction().addTo(popup, 44,
                    objectForPopup);
            popup.addSeparator();
        }
        addBondPropertyMenus(popup, bond);
        MolPanel.setPopupHeavyWeight(popup);
        popup.show(invoker, x, y);
        currentPopup = popup;
    }

    /**
     * Data Sgroups and other Sgroups get different items; see addSgroupPropertyMenus.
     */
    private void showSgroupPopup(Sgroup sg, Component invoker, int x, int y) {
        MolEditor med = getEditor();
        MDocument sel = med.getSelectionDocument();
        JPopupMenu popup = new JPopupMenu();
        if (!sel.isEmpty()) {
            addEditPopupMenuItems(popup, false);
            popup.addSeparator();
        }
        addSgroupPropertyMenus(popup, sg, true);
        MolPanel.setPopupHeavyWeight(popup);
        popup.show(invoker, x, y);
        currentPopup = popup;
    }

    /**
     * No popup is shown for the arrow of a reaction, including one whose R-group root is a
     * reaction. Objects that are internally selectable are replaced by their container, so the
     * menu acts on the whole object.
     */
    private void showObjectPopup(MObject mo, Component invoker, int x, int y) {
        MolEditor med = getEditor();
        boolean isReactionArrow = false;
        MoleculeGraph molg = med.getMol();
        if (molg instanceof RgMolecule) {
            molg = ((RgMolecule) molg).getRoot();
        }
        isReactionArrow = molg instanceof RxnMolecule
                && mo instanceof MPolyline
                && mo == ((RxnMolecule) molg).getItsArrow();
        if (!isReactionArrow) {
            MDocument sel = med.getSelectionDocument();
            JPopupMenu popup = new JPopupMenu();
            if (!sel.isEmpty()) {
                addEditPopupMenuItems(popup, false);
                popup.addSeparator();
            }

            if (mo.isInternalSelectable()) {
                mo = med.getContainerMObject(mo);
            }
            addObjectPropertyMenus(popup, mo, true);
            MolPanel.setPopupHeavyWeight(popup);
            popup.show(invoker, x, y);
            currentPopup = popup;
        }
    }

    /**
     * multiset is true for the empty-space popup and false when the edit items head an atom, bond,
     * group or object popup. The flag value 44 and objectForPopup are passed to every addTo call
     * here, as in the other popup builders.
     */
    private void addEditPopupMenuItems(JPopupMenu popup, boolean multiset) {
        final int f = 44;
        Object t = objectForPopup;
        JMenu menu;
        MolEditor med = getEditor();
        MDocument sel = med.getSelectionDocument();
        MoleculeGraph molg = sel.getMainMoleculeGraph();

        // transform menu
        menu = sketchPanel.createTransformMenu(true);
        popup.add(menu);
        sketchPanel.addTransformMenuItems(menu, true, true);

        // The recent-piece menu appears only when nothing is selected.
        if (sel.isEmpty()) {
            popup.add(recentMenu);
        }
        popup.addSeparator();

        sketchPanel.addClipboardMenuItems(popup, true, true, null);

        popup.addSeparator();
        // group menu
        boolean groupItemAdded = false;
        boolean sg = med.isSgroupCreationPossible();
        boolean cg = med.hasContractableOrExpandableSgroup(true);
        boolean xg = med.hasContractableOrExpandableSgroup(false);
        boolean ug = med.hasUngroupableSgroup();

        // When any contract, expand or ungroup operation applies and this is the empty-space
        // popup, the group actions go into a submenu. Otherwise only the create-group item is
        // added, and only when group creation is possible.
        if ((cg || xg || ug) && multiset) {
            // submenu
            menu = MolPanel.createMenuG("groups", false);
            popup.add(menu);
            if (sg) {
                sketchPanel.getGroupCreateAction().addTo(menu, f, t);
            }
            if (cg) {
                sketchPanel.getSgroupContractAction().addTo(menu, f, t);
            }
            if (xg) {
                sketchPanel.getSgroupExpandAction().addTo(menu, f, t);
            }
            if (ug) {
                sketchPanel.getSgroupUngroupAction().addTo(menu, f, t);
            }
        } else {
            // normal group item
            if (sg) {
                sketchPanel.getGroupCreateAction().addTo(popup, f, t);
            }
        }

        // Link-node ranges are offered when the editor allows a link node, except when the main
        // selected graph has exactly one atom. The submenu targets the editor's middle selection
        // atom.
        if (med.isLinkNodeCreationPossible()
                && molg.getAtomCount() != 1) {
            addLinkNodeMaxRepSubMenu(popup, med.getMiddleSelectionAtom(), true);
        }

        if (sketchPanel.getReactionGroupFragsAction().isEnabled()) {
            sketchPanel.addEditReactionMenuItems(popup, true);
        }

        // Add and remove submenus need a simple molecule or a full selection with at least one
        // atom. The addSeparator helper keeps separators from doubling around them.
        if ((sel.isSimpleMolecule() || med.isAllSelected())
                && molg.getAtomCount() >= 1) {
            addSeparator(popup);
            sketchPanel.addEditAddMenu(popup, true, null);
            sketchPanel.addEditRemoveMenu(popup, true, null);
            addSeparator(popup);
        }

        if (sel.isSimpleMolecule() && molg.isEmpty()) {
            sketchPanel.addEditAttributesMenu(popup, true, null);
        }

        // In the empty-space popup, the last entry depends on what is selected: format for
        // molecule plus graphics, graphics properties for graphics only, molecule format
        // otherwise. In embedded use, molecule format appears only with a molecule selection.
        SelectionMolecule selmol = medit.getSelectionMolecule();
        if (multiset) {
            MObject[] objs = medit.getSelectedMObjects();
            if (objs.length != 0 && !selmol.isEmpty()) {
                addSeparator(popup);
                sketchPanel.getFormatAction().addTo(popup, f, t);
            } else if (objs.length != 0) {
                addSeparator(popup);
                graphicsPropertiesAction.addTo(popup, f, t);
            } else {
                addSeparator(popup);
                sketchPanel.getFormatMoleculeAction().addTo(popup, 0);
            }
        } else if (!selmol.isEmpty()) {
            addSeparator(popup);
            sketchPanel.getFormatMoleculeAction().addTo(popup, 0);
        }
        if (sel.isEmpty()) {
            sketchPanel.addHelp2Popup(popup);
        }
        // A trailing separator left by the optional groups above is removed, so the menu never
        // ends with a separator.
        Component last = popup.getComponent(popup.getComponentCount() - 1);
        if (last instanceof JSeparator) {
            popup.remove(last);
        }
    }

    /**
     * Adds a separator unless the popup already ends with one. The popup must already hold at
     * least one component, because the last component is read without a check.
     */
    private static void addSeparator(JPopupMenu popup) {
        Component last = popup.getComponent(popup.getComponentCount() - 1);
        if (!(last instanceof JSeparator)) {
            popup.addSeparator();
        }
    }

    /**
     * Enables each edit-menu item by its action command: contract and expand follow the editor's
     * contractable or expandable checks, ungroup follows hasUngroupableSgroup, and any other
     * command is disabled. The data Sgroup actions share the single hasDataSgroup test, and when
     * it is true the editor's current data Sgroup becomes the edited object.
     */
    void updateEditMenu() {
        JMenu menu;
        if ((menu = sketchPanel.getEditSgroupMenu()) != null) {
            for (int i = 0; i < menu.getItemCount(); i++) {
                JMenuItem mi = menu.getItem(i);
                if (mi != null) {
                    String s = mi.getActionCommand();
                    boolean contract = s.equals("contractSgroup");
                    boolean enable = false;
                    if (contract || s.equals("expandSgroup")) {
                        enable = medit.hasContractableOrExpandableSgroup(contract);
                    } else if (s.equals("ungroupSgroup")) {
                        enable = medit.hasUngroupableSgroup();
                    }
                    mi.setEnabled(enable);
                }
            }
        }

        sketchPanel.getUnMapAtomsAction().setEnabled(medit.hasMappedAtom());
        sketchPanel.getGroupCreateAction().setEnabled(
                medit.isSgroupCreationPossible());
        sketchPanel.getAttachDataAction().setEnabled(
                medit.isDataSgroupCreationPossible());
        boolean hasDSG = medit.hasDataSgroup();
        sketchPanel.getEditDataAction().setEnabled(hasDSG);
        sketchPanel.getDeleteDataAction().setEnabled(hasDSG);
        if (hasDSG) {
            medit.setDataSgroupObject(medit.getCurrentDataSgroup());
        }

        sketchPanel.getSgroupContractAction().setEnabled(
                medit.hasContractableOrExpandableSgroup(true));
        sketchPanel.getSgroupExpandAction().setEnabled(
                medit.hasContractableOrExpandableSgroup(false));
        sketchPanel.getSgroupUngroupAction().setEnabled(
                medit.hasUngroupableSgroup());
        sketchPanel.updateTransformActions();
    }

    /**
     * Selects the first radio item whose action command, after its first three characters, parses
     * to index. Commands that do not parse count as 0. Every item must be a JRadioButtonMenuItem,
     * or the cast fails.
     */
    void changeAtomMapMenu(JMenu menu, int index) {
        if (menu == null) {
            return;
        }
        int j = 0;
        for (int i = 0; i < menu.getItemCount(); i++) {
            JRadioButtonMenuItem mi = (JRadioButtonMenuItem) menu.getItem(i);
            String cmd = mi.getActionCommand().substring(3);
            try {
                j = Integer.parseInt(cmd);
            } catch (NumberFormatException nfe) {
                j = 0;
            }
            if (index == j) {
                mi.setSelected(true);
                return;
            }
        }
    }

    /**
     * Rebuilds the submenu with a "none" entry (mass number 0) followed by one entry per isotope
     * of the element. Naturally abundant isotopes are marked " *", and the entry equal to the
     * atom's mass number is selected. A null atom, or an element with no isotopes, leaves the
     * submenu disabled.
     */
    void addAtomIsotopeSubMenu(JMenu submenu, MolAtom atom,
            boolean isPopup) {
        if (submenu == null) {
            return;
        }
        submenu.removeAll();
        if (atom == null) {
            submenu.setEnabled(false);
            return;
        }
        submenu.setEnabled(true);
        Vector items = new Vector();
        ButtonGroup group = new ButtonGroup();
        for (int i = -1; i < PeriodicSystem.getIsotopeCount(atom.getAtno()); i++) {
            int atno = atom.getAtno();
            int iso = 0;
            boolean natural = false;
            StringBuffer sbuf = new StringBuffer();
            if (i == -1) {
                sbuf.append(RESOURCES.getString("isotopeNoneLabel"));
            } else {
                iso = PeriodicSystem.getIsotope(atno, i);
                natural = PeriodicSystem.getAbundance(atno, iso) > 0;
                sbuf.append(atom.getSymbol());
                sbuf.append('-');
                sbuf.append(iso);
                if (natural) {
                    sbuf.append(" *");
                }
            }
            JRadioButtonMenuItem mi = new JRadioButtonMenuItem(sbuf.toString());
            group.add(mi);
            mi.setActionCommand("iso" + iso);
            mi.addActionListener(this);
            mi.setSelected(atom.getMassno() == iso);
            items.addElement(mi);
        }

        // Uses at most 20 rows per column. With 25 items, cols = 2 and rows = 13. In a popup,
        // GridLayout fills row by row, so grid slot i takes item 13 * (i % 2) + i / 2: slots 0, 1,
        // 2, 3 show items 0, 13, 1, 14, and the columns read downwards.
        int cols = (items.size() + 19) / 20;
        int rows = (items.size() + cols - 1) / cols;
        if (isPopup) {
            submenu.getPopupMenu().setLayout(new GridLayout(rows, cols));
        }
        for (int i = 0; i < items.size(); i++) {
            int j = i;
            if (isPopup) { // column-first
                j = rows * (i % cols) + i / cols;
            }
            submenu.add((JMenuItem) items.elementAt(j));
        }
        if (submenu.getItemCount() < 2) {
            submenu.setEnabled(false);
        }
    }

    /**
     * Atoms with no bonds, Sgroup atoms and atoms with atomic number 111 get no submenu. The first
     * entry turns the range off with maximum 1; the others offer maxima from the atom's minimum
     * upwards, and the atom's current maximum is selected.
     */
    void addLinkNodeMaxRepSubMenu(Container popup, MolAtom atom,
            boolean inPopup) {
        int nb = atom.getBondCount();
        if (nb == 0 || atom instanceof SgroupAtom || atom.getAtno() == 111) {
            return;
        }
        JMenu submenu;
        popup.add(submenu = SwingUtil.createMenu(RESOURCES, "linkNodeLabel",
                !inPopup));

        Vector items = new Vector();
        ButtonGroup group = new ButtonGroup();
        int j = 0;
        // The loop stops once j reaches 100. With minimum 1, the labels run L1-2 ... L1-100, and
        // with minimum 3 they run L3-3 ... L3-100. The command "linkNodeMaxRep" + j carries the
        // chosen maximum.
        for (int i = 0; j < 100; i++) {
            int min = atom.getMinRepetitions();
            String label;
            if (i == 0) {
                label = MolPanel.GRESOURCES.getString("off");
                j = 1;
            } else {
                j = (min == 1) ? i + 1 : min + i - 1;
                label = "L" + min + "-" + j;
            }
            JRadioButtonMenuItem mi = new JRadioButtonMenuItem(label);
            group.add(mi);
            mi.setActionCommand("linkNodeMaxRep" + j);
            mi.addActionListener(this);
            mi.setSelected(atom.getMaxRepetitions() == j);
            items.addElement(mi);
        }

        // GridBag placement puts item i at row i % rows and column i / rows, so the items also
        // read down each column first. For 100 items that means 5 columns of 20.
        int cols = (items.size() + 19) / 20;
        int rows = (items.size() + cols - 1) / cols;
        GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        submenu.getPopupMenu().setLayout(gbl);

        for (int i = 0; i < items.size(); i++) {
            gbc.gridy = i % rows;
            gbc.gridx = i / rows;
            JMenuItem mi = (JMenuItem) items.elementAt(i);
            gbl.setConstraints(submenu.add(mi), gbc);
        }
    }

    /**
     * In a popup, the flag 44 and objectForPopup are passed to addTo; in the menu bar, 0 and null.
     * The chirality, stereo, charge, radical and isotope menus are built only for plain atoms,
     * which are not R-group atoms (115), Sgroup atoms or atoms with atomic number 111.
     */
    void addAtomPropertyMenus(JPopupMenu popup, MolAtom atom,
            boolean inPopup) {
        Object t = inPopup ? objectForPopup : null;
        final int f = inPopup ? 44 : 0;

        int atno = atom.getAtno();
        boolean isrgp = atno == 115;
        boolean isgroup = isrgp || atom instanceof SgroupAtom;
        boolean isLP = atno == 111;
        if (branchAndRemoveAreFirst) {
            addAtomBranchAndRemove(popup, atom, f);
            if (!isLP && !(atom instanceof SgroupAtom)) {
                popup.addSeparator();
            }
        }

        // For non-R-group atoms, R-group entries are offered only if the editor would accept a
        // one-atom molecule with atomic number 115. Atoms with atomic number 111 and Sgroup atoms
        // are then excluded anyway.
        boolean rgpAllowed = isrgp;
        if (!isrgp && !rgpAllowed) {
            MolAtom a = new MolAtom(115);
            rgpAllowed = medit.isAllowed(new Molecule(null, a));
        }

        if (isLP || atom instanceof SgroupAtom) {
            rgpAllowed = false;
        }
        Molecule mol = medit.getMol();
        if (!isgroup && !isLP) {
            int c;
            // Group contraction is switched off while chirality is computed and switched back on
            // in finally, even if the computation throws. When the graph union is not a Molecule,
            // it is cloned and fused into a new Molecule, and the atom is found again by its index
            // in the clone.
            try {
                mol.setGUIContracted(false);
                MoleculeGraph m = mol.getGraphUnion();
                int i = m.indexOf(atom);
                if (!(m instanceof Molecule) && i >= 0) {
                    MoleculeGraph m1 = (MoleculeGraph) m.clone();
                    MolAtom a1 = m1.getAtom(i);
                    m = (Molecule) mol.newInstance();
                    m.fuse(m1);
                    i = m.indexOf(a1);
                }
                c = i >= 0 ? m.getChirality(i) : 0;
            } finally {
                mol.setGUIContracted(true);
            }
            JMenu submenu;
            popup.add(submenu = SwingUtil.createMenu(RESOURCES,
                    "atomStereoLabel", !inPopup));
            // The RS submenu appears only for atoms with non-zero chirality and only when the
            // editor supports chirality.
            if (c != 0) {
                if (medit.getChiralitySupport() != 0) {
                    JMenu subsubmenu;
                    submenu.add(subsubmenu = SwingUtil.createMenu(RESOURCES,
                            "rsLabel", !inPopup));
                    rsActions.addTo(subsubmenu, 0, f, t);
                }
            }

            JMenu subsubmenu;
            submenu.add(subsubmenu = SwingUtil.createMenu(RESOURCES,
                    "rxnStereoLabel", !inPopup));
            rxnStereoActions.addTo(subsubmenu, 0, f, t);

            submenu.add(subsubmenu = SwingUtil.createMenu(RESOURCES,
                    "enhancedStereoLabel", !inPopup));
            enhancedStereoActions.addTo(subsubmenu, STGRPLINES_TGLBTNS + 1, f, t);

            popup.add(submenu = SwingUtil.createMenu(RESOURCES, "chargeLabel",
                    !inPopup));
            chargeActions.addTo(submenu, 10, 1 | f, t);
            popup.add(submenu = SwingUtil.createMenu(RESOURCES, "radicalLabel",
                    !inPopup));
            radicalActions.addTo(submenu, 0, f, t);
            popup.add(submenu = SwingUtil.createMenu(RESOURCES,
                    "isotopeLabel", !inPopup));
            addAtomIsotopeSubMenu(submenu, atom, true);
        }

        // The atom map menu appears for mappable atoms and also for any atom that already carries
        // a map number, so an existing number can still be removed.
        if (atom.isMappable() || atom.getAtomMap() != 0) {
            JMenu submenu;
            popup.add(submenu = SwingUtil.createMenu(RESOURCES, "atomMapLabel",
                    !inPopup));
            mapActions.addTo(submenu, 20, f, t);
        }

        // Atoms outside any R-group definition and any Sgroup may get the R-group submenu. Other
        // atoms get a "Group" submenu with an attachment-point check box that reflects whether
        // getAttach is non-zero.
        if (medit.rgroupIdOf(atom) < 0 && mol.findSgroupContaining(atom) == null) {
            if (rgpAllowed) {
                JMenu submenu;
                popup.add(submenu = SwingUtil.createMenu(RESOURCES,
                        "rgroupLabel", !inPopup));
                rgpActions.addTo(submenu, 8, f, t);
            }
        } else {
            JMenu submenu;
            popup.add(submenu = new JMenu("Group"));
            submenu.getPopupMenu().setLayout(new GridLayout(1, 1));
            JCheckBoxMenuItem mi = new JCheckBoxMenuItem("* Attachment Point");
            mi.setActionCommand("apo");
            mi.addActionListener(this);
            mi.setState(atom.getAttach() != 0);
            submenu.add(mi);
        }

        addLinkNodeMaxRepSubMenu(popup, atom, inPopup);

        // When branch and remove are not first, they close the menu, after a separator for
        // ordinary atoms.
        if (!branchAndRemoveAreFirst) {
            if (!isLP && !(atom instanceof SgroupAtom)) {
                popup.addSeparator();
            }
            addAtomBranchAndRemove(popup, atom, f);
        }
    }

    /**
     * Keeps the atom toggle groups in step with the atom under the pointer. A null atom disables
     * them all, while a present atom also gets its current values written into each group. RS
     * stays enabled only for atoms with non-zero chirality.
     */
    private void updateAtomActions(MolAtom atom) {
        boolean enable = (atom != null);
        atomBranchAction.setEnabled(enable && medit.isBranchable(atom));
        atomRemoveAction.setEnabled(enable);
        rxnStereoActions.setEnabled(enable);
        enhancedStereoActions.setEnabled(enable);
        rgpActions.setEnabled(enable);
        mapActions.setEnabled(enable);
        chargeActions.setEnabled(enable);
        radicalActions.setEnabled(enable);
        if (atom != null) {
            Molecule mol = medit.getMol();
            int c;
            try {
                mol.setGUIContracted(false);
                MoleculeGraph m = mol.getGraphUnion();
                int i = m.indexOf(atom);
                if (!(m instanceof Molecule) && i >= 0) {
                    MoleculeGraph m1 = (MoleculeGraph) m.clone();
                    MolAtom a1 = m1.getAtom(i);
                    m = (Molecule) mol.newInstance();
                    m.fuse(m1);
                    i = m.indexOf(a1);
                }
                c = i >= 0 ? m.getChirality(i) : 0;
            } finally {
                mol.setGUIContracted(true);
            }
            if (c != 0) {
                rsActions.setEnabled(true);
                rsActions.setValue(new Integer(c));
            } else {
                rsActions.setEnabled(false);
            }
            rxnStereoActions.setValue(new Integer(atom.getReactionStereo()));
            // OR and AND stereo types carry the group number in the upper 16 bits, the same
            // encoding as the constructor's toggle values. For example, AND group 2 becomes 3 | 2
            // << 16 = 131075. Numbers above 32767 clear the selection.
            int enhst = atom.getStereoGroupType();
            if (enhst == 2 || enhst == 3) {
                int n = atom.getStereoGroupNumber();
                if (n <= 32767) { // short
                    enhst |= n << 16;
                } else {
                    enhst = -1;
                }
            }
            enhancedStereoActions.setValue(enhst == -1 ? null : new Integer(
                    enhst));
            // An IllegalArgumentException while setting a value clears that group's selection
            // instead of propagating; the charge group is handled the same way.
            try {
                rgpActions.setValue(atom.getAtno() == 115 ? new Integer(atom
                        .getRgroup()) : null);
            } catch (IllegalArgumentException ex) {
                rgpActions.setValue(null);
            }
            int map = atom.getAtomMap();
            // Map numbers above 99 have no button, so the map selection is cleared.
            mapActions.setValue(map <= MAXMAP_TGLBTNS ? new Integer(map)
                    : null);
            try {
                chargeActions.setValue(new Integer(atom.getCharge()));
            } catch (IllegalArgumentException ex) {
                chargeActions.setValue(null);
            }

            radicalActions.setValue(new Integer(atom.getRadical()));
        } else {
            rsActions.setEnabled(false);
        }
    }

    /**
     * The 0x20 bit of f decides whether objectForPopup is passed as the action target: popup flags
     * (44) include it, menu-bar flags (0) do not. Sgroup atoms get expand and ungroup first.
     * Branch is omitted for atomic numbers 115 and 111 and for Sgroup atoms; remove is always
     * added.
     */
    private void addAtomBranchAndRemove(JPopupMenu popup, MolAtom atom, int f) {
        Object t = (f & 0x20) != 0 ? objectForPopup
                : null;
        // expand/ungroup
        if (atom instanceof SgroupAtom) {
            sketchPanel.getSgroupExpandAction().addTo(popup, f, t);
            sketchPanel.getSgroupUngroupAction().addTo(popup, f, t);
            popup.addSeparator();
        }

        int atno = atom.getAtno();
        if (atno != 115 && atno != 111 && !(atom instanceof SgroupAtom)) {
            atomBranchAction.addTo(popup, f, t);
        }
        atomRemoveAction.addTo(popup, f, t);
    }

    /**
     * Bond types go in the top level and in a "Bond Types" submenu. A stereo search check box,
     * topology and reacting-centre submenus, align items and remove follow. Every radio and check
     * item is collected in bondPopupItems so that initBondPopup can select the entries that match
     * the bond's current flags.
     */
    void addBondPropertyMenus(JPopupMenu popup, MolBond bond) {
        // bond menu
        MolPainter bondPainter = MolPainter.createBondPainter();
        Vector bondPopupItems = new Vector();

        // bond types
        ButtonGroup bondTypeRadioGroup = new ButtonGroup();
        bondRadioBuilder("kot1", bondTypeRadioGroup, popup, bondPainter,
                bondPopupItems);
        bondRadioBuilder("kot2", bondTypeRadioGroup, popup, bondPainter,
                bondPopupItems);
        bondRadioBuilder("kot3", bondTypeRadioGroup, popup, bondPainter,
                bondPopupItems);
        bondRadioBuilder("kot4", bondTypeRadioGroup, popup, bondPainter,
                bondPopupItems);
        // bond types sub
        JMenu furtherTypeMenu = new JMenu("Bond Types");
        ButtonGroup furtherTypeRadioGroup = new ButtonGroup();
        bondRadioBuilder("kotup", furtherTypeRadioGroup, furtherTypeMenu,
                bondPainter, bondPopupItems);
        bondRadioBuilder("kotdn", furtherTypeRadioGroup, furtherTypeMenu,
                bondPainter, bondPopupItems);
        bondRadioBuilder("kotei", furtherTypeRadioGroup, furtherTypeMenu,
                bondPainter, bondPopupItems);
        bondRadioBuilder("kotct", furtherTypeRadioGroup, furtherTypeMenu,
                bondPainter, bondPopupItems);
        bondRadioBuilder("kotctu", furtherTypeRadioGroup, furtherTypeMenu,
                bondPainter, bondPopupItems);
        furtherTypeMenu.addSeparator();
        bondRadioBuilder("kot5", furtherTypeRadioGroup, furtherTypeMenu,
                bondPainter, bondPopupItems);
        bondRadioBuilder("kot6", furtherTypeRadioGroup, furtherTypeMenu,
                bondPainter, bondPopupItems);
        bondRadioBuilder("kot7", furtherTypeRadioGroup, furtherTypeMenu,
                bondPainter, bondPopupItems);
        bondRadioBuilder("kot0", furtherTypeRadioGroup, furtherTypeMenu,
                bondPainter, bondPopupItems);
        popup.add(furtherTypeMenu);
        popup.addSeparator();
        // stereo care box
        bondCheckBoxBuilder("kotsc", "Stereo search", bondTypeRadioGroup,
                popup, bondPainter, bondPopupItems, 258);

        // topology
        JMenu topologyMenu = new JMenu("Topology");
        ButtonGroup topologyRadioGroup = new ButtonGroup();
        // The preview flags combine the field value with bond type 1. For example, 513 is 0x200 |
        // 1 (in ring) and 1025 is 0x400 | 1 (in chain). The stereo search preview above uses 258,
        // which is 0x100 | 2.
        bondRadioBuilder("topo_kotrng", "In Ring", topologyRadioGroup,
                topologyMenu, bondPainter, bondPopupItems, 513);
        bondRadioBuilder("topo_kotchn", "In Chain", topologyRadioGroup,
                topologyMenu, bondPainter, bondPopupItems, 1025);
        bondRadioBuilder("topo_ignore", "None", topologyRadioGroup,
                topologyMenu, bondPainter, bondPopupItems, 1);
        popup.add(topologyMenu);

        // Reacting Center
        JMenu rcMenu = new JMenu("Reacting Center");
        ButtonGroup rcRadioGroup = new ButtonGroup();
        // Reacting-centre previews are the field value plus type 1. For example, 33554433 is
        // 0x02000000 | 1; the following entries use 0x04000000, 0x06000000, 0x08000000 and
        // 0x0A000000, each with 1.
        bondRadioBuilder("rc_center", "Center", rcRadioGroup, rcMenu,
                bondPainter, bondPopupItems, 33554433);
        bondRadioBuilder("rc_make_or_break", "Make or break", rcRadioGroup,
                rcMenu, bondPainter, bondPopupItems, 67108865);
        bondRadioBuilder("rc_change", "Change", rcRadioGroup, rcMenu,
                bondPainter, bondPopupItems, 100663297);
        bondRadioBuilder("rc_make_and_change", "Make and Change", rcRadioGroup,
                rcMenu, bondPainter, bondPopupItems, 134217729);
        bondRadioBuilder("rc_not_center", "Not Center", rcRadioGroup, rcMenu,
                bondPainter, bondPopupItems, 167772161);
        bondRadioBuilder("rc_none", "None", rcRadioGroup, rcMenu, bondPainter,
                bondPopupItems, 1);
        popup.add(rcMenu);

        popup.addSeparator();
        // align
        JMenu alignMenu = new JMenu("Align");
        JMenuItem mi = new JMenuItem("Horizontal");
        mi.addActionListener(this);
        mi.setActionCommand("halignToBond");
        alignMenu.add(mi);

        mi = new JMenuItem("Vertical");
        mi.addActionListener(this);
        mi.setActionCommand("valignToBond");
        alignMenu.add(mi);
        popup.add(alignMenu);

        popup.addSeparator();

        mi = new JMenuItem("Remove");
        mi.addActionListener(this);
        mi.setActionCommand("kotrm");
        popup.add(mi);
        // Runs after all items exist, because it walks the collected list to set their selection
        // and enabled state.
        initBondPopup(bond, bondPopupItems);
    }

    /**
     * Adds the item only if the editor allows the sample bond molecule named by name, so
     * disallowed bond types never appear. The icon is 30 x 10, painted with the menu's background.
     * The item's command is name, which actionPerformed matches against its kot commands.
     */
    void bondRadioBuilder(String name, ButtonGroup bGroup, JComponent menu,
            MolPainter bPainter, Vector pic) {
        String label = MolEditor.getBondLabel(name);
        Molecule mol = MolEditor.getBondMol(name);
        if (medit.isAllowed(mol)) {
            JMenuItem mi = new JRadioButtonMenuItem(label);
            bGroup.add(mi);
            bPainter.getCommon().setBackground(menu.getBackground());
            MolIcon icon = new MolIcon(mol, bPainter, 30, 10);
            mi.setIcon(icon);
            mi.addActionListener(this);
            mi.setActionCommand(name);
            pic.add(mi);
            menu.add(mi);
        }
    }

    /**
     * Same as the named variant, except that the sample molecule comes from the flag value and the
     * label is given explicitly.
     */
    void bondRadioBuilder(String name, String label, ButtonGroup bGroup,
            JComponent menu, MolPainter bPainter, Vector pic, int flagValue) {
        Molecule mol = BondSM.createBondMol(flagValue);
        if (medit.isAllowed(mol)) {
            JMenuItem mi = new JRadioButtonMenuItem(label);
            bGroup.add(mi);
            bPainter.getCommon().setBackground(menu.getBackground());
            MolIcon icon = new MolIcon(mol, bPainter, 30, 10);
            mi.setIcon(icon);
            mi.addActionListener(this);
            mi.setActionCommand(name);
            pic.add(mi);
            menu.add(mi);
        }
    }

    /**
     * Check-box counterpart of bondRadioBuilder. It is not added to bGroup, so it toggles
     * independently of the radio items.
     */
    void bondCheckBoxBuilder(String command, String label, ButtonGroup bGroup,
            JComponent menu, MolPainter bPainter, Vector pic, int flagValue) {
        Molecule mol = BondSM.createBondMol(flagValue);
        if (medit.isAllowed(mol)) {
            JMenuItem mi = new JCheckBoxMenuItem(label);
            bPainter.getCommon().setBackground(menu.getBackground());
            MolIcon icon = new MolIcon(mol, bPainter, 30, 10);
            mi.setIcon(icon);
            mi.addActionListener(this);
            mi.setActionCommand(command);
            pic.add(mi);
            menu.add(mi);
        }
    }

    /**
     * Splits the bond flags into the type (bits 0-2), two stereo fields (0x18 and 0xe0), topology
     * (0x600) and reacting centre (0x1e000000), then marks the items that match. For example,
     * flags 98 give type 2 and stereo2 96, which selects "kotct".
     */
    private static void initBondPopup(MolBond bond, Vector bondPopupItems) {
        int flags = bond.getFlags();
        final int t = flags & 7;
        final int stereo1 = flags & 0x18;
        final int stereo2 = flags & 0xe0;
        final int topology = flags & 0x600;
        final int rCenter = flags & 0x1e000000;
        for (int i = 0; i < bondPopupItems.size(); i++) {
            JMenuItem mi = (JMenuItem) bondPopupItems.elementAt(i);
            String s = mi.getActionCommand();
            if (mi instanceof JRadioButtonMenuItem) {
                // Without stereo bits, the item "kot" + type is selected. Single bonds pick up,
                // down or either from stereo1 (8, 16, 24), and double bonds pick "kotct" for 96 or
                // "kotctu" when bit 0x80 is set.
                if (stereo1 == 0 && stereo2 == 0) {
                    mi
                            .setSelected(s.equals("kot" + t));
                } else if (t == 1) {
                    if (stereo1 == 8) {
                        mi.setSelected(s.equals("kotup"));
                    } else if (stereo1 == 16) {
                        mi.setSelected(s.equals("kotdn"));
                    } else if (stereo1 == 24) {
                        mi.setSelected(s.equals("kotei"));
                    }
                } else if (t == 2) {
                    if (stereo2 == 96) {
                        mi.setSelected(s.equals("kotct"));
                    } else if ((stereo2 & 0x80) != 0) {
                        mi.setSelected(s.equals("kotctu"));
                    }
                }

                if (s.startsWith("rc_")) {
                    if (s.equals("rc_center")) {
                        mi
                                .setSelected(rCenter == 33554432);
                    } else if (s.equals("rc_make_or_break")) {
                        mi
                                .setSelected(rCenter == 67108864);
                    } else if (s.equals("rc_change")) {
                        mi
                                .setSelected(rCenter == 100663296);
                    } else if (s.equals("rc_make_and_change")) {
                        mi
                                .setSelected(rCenter == 134217728);
                    } else if (s.equals("rc_not_center")) {
                        mi
                                .setSelected(rCenter == 167772160);
                    } else if (s.equals("rc_none")) {
                        mi.setSelected(rCenter == 0);
                    }
                } else if (s.startsWith("topo_")) {
                    if (s.equals("topo_kotrng")) {
                        mi.setSelected(topology == 512);
                    } else if (s.equals("topo_kotchn")) {
                        mi.setSelected(topology == 1024);
                    } else if (s.equals("topo_ignore")) {
                        mi.setSelected(topology == 0);
                    }
                }
            } else {
                // The stereo search box shows bit 0x100 and is disabled for bond types 1 and 6.
                if (s.equals("kotsc")) {
                    mi.setSelected((flags & 0x100) != 0);
                    mi.setEnabled(t != 1 && t != 6);
                }
            }
        }
    }

    /**
     * Popup use passes flag 0x2c and objectForPopup; menu-bar use passes 0x10 and no target. Data
     * Sgroups get edit data, plus delete data when the pointed object is an Sgroup. Their editor
     * state is also synced here. Other groups get contract or expand depending on their expanded
     * state, then ungroup and remove.
     */
    void addSgroupPropertyMenus(JPopupMenu popup, Sgroup sg, boolean inPopup) {
        Object t = inPopup ? objectForPopup : null;
        int f = 0;
        if (inPopup) {
            f |= 0x2c;
        } else {
            f |= 0x10;
        }
        if (sg instanceof DataSgroup) {
            sketchPanel.getEditDataAction().addTo(popup, f, t);
            PointedObject po = medit.getPointedObject();
            if (po != null && po instanceof SgroupPO) {
                sketchPanel.getDeleteDataAction().addTo(popup, f, t);
            }
            boolean hasDSG = medit.hasDataSgroup();
            sketchPanel.getEditDataAction().setEnabled(hasDSG);
            sketchPanel.getDeleteDataAction().setEnabled(hasDSG);
            medit.setDataSgroupObject(medit.getCurrentDataSgroup());
        } else {
            if (sg instanceof Expandable) {
                if (((Expandable) sg).isExpanded()) {
                    sketchPanel.getSgroupContractAction().addTo(popup, f, t);
                }
                if (sg instanceof Expandable
                        && !((Expandable) sg).isExpanded()) {
                    sketchPanel.getSgroupExpandAction().addTo(popup, f, t);
                }
            }
            sketchPanel.getSgroupUngroupAction().addTo(popup, f, t);
            popup.addSeparator();
            sketchPanel.getSgroupRemoveAction().addTo(popup, f, t);
        }
    }

    /**
     * The properties item is added only for polylines. A separator follows it only if something
     * precedes it. To-front, to-back and remove are always offered.
     */
    void addObjectPropertyMenus(JPopupMenu popup, MObject mo, boolean inPopup) {
        Object t = inPopup ? objectForPopup : null;
        int f = inPopup ? 44 : 0;
        JMenuItem mi;
        if (mo instanceof MPolyline) {
            objectPropertiesAction.addTo(popup, f, t);
        }
        if (popup.getComponentCount() != 0) {
            popup.addSeparator();
        }
        mi = SwingUtil.createMenuItem(RESOURCES, "objectToFrontLabel",
                !inPopup);
        mi.setActionCommand("objectToFront");
        mi.addActionListener(this);
        popup.add(mi);
        mi = SwingUtil.createMenuItem(RESOURCES, "objectToBackLabel", !inPopup);
        mi.setActionCommand("objectToBack");
        mi.addActionListener(this);
        popup.add(mi);
        popup.addSeparator();
        mi = SwingUtil
                .createMenuItem(RESOURCES, "objectRemoveLabel", !inPopup);
        mi.setActionCommand("removeObject");
        mi.addActionListener(this);
        popup.add(mi);
    }

    /**
     * Handles three sources: the save-image timer, menu items that target a pointed atom, bond or
     * object, and target-independent commands (graphics properties, recent pieces, link-node
     * ranges). Edits that leave the user working in the canvas set reqfocus, so keyboard focus
     * returns to the sketch at the end.
     */
    @Override
    public void actionPerformed(ActionEvent ev) {
        Object target = ev.getSource();
        // A timer tick consumes one (format, task) pair from saveImageArgs under its lock and
        // renders the canvas into the images the panel prepared. The panel fills ret with the
        // magnification, a callback object, the background colour and the image size. Running out
        // of memory is reported as a scale problem instead of propagating.
        if (target instanceof Timer) {
            Object[] cmd = nextTimerAction;
            if (cmd != null && cmd[0].equals("saveImage")) {
                try {
                    Dimension d = getSize();
                    Object[] ret = new Object[4];
                    String fmt, task;
                    synchronized (saveImageArgs) {
                        fmt = (String) saveImageArgs.elementAt(0);
                        saveImageArgs.removeElementAt(0);
                        task = (String) saveImageArgs.elementAt(0);
                        saveImageArgs.removeElementAt(0);
                    }
                    Object[] imgs = sketchPanel.createInitialImages(d, fmt, ret, medit.getPainter().getScale(), 1);
                    if (imgs != null) {
                        double relmag = ((Double) ret[0]).doubleValue();
                        Object mm = ret[1];
                        Color bgcolor = (Color) ret[2];
                        Dimension imgsize = (Dimension) ret[3];
                        Graphics g;
                        Color clearbg;
                        // A plain Graphics is drawn on as is, with no background clearing. An
                        // ExportGraphics supplies a Graphics2D tied to the returned callback, and
                        // an Image its own Graphics; both are cleared with the background colour.
                        if (imgs[0] instanceof Graphics) {
                            g = (Graphics) imgs[0];
                            clearbg = null;
                        } else if (imgs[0] instanceof ExportGraphics) {
                            g = ((ExportGraphics) imgs[0]).getGraphics2D((CallbackIface) mm);
                            clearbg = bgcolor;
                        } else {
                            g = ((Image) imgs[0]).getGraphics();
                            clearbg = bgcolor;
                        }
                        paintGraphics(g, d, true, relmag, clearbg);
                        sketchPanel.showSaveImageDialog(null, imgs, fmt, task, mm, relmag, bgcolor, imgsize);
                    }
                } catch (OutOfMemoryError er) {
                    sketchPanel.error("Image size error.\nReduce the scale parameter's value.", er);
                }
            }
            return;
        }
        MolAtom atom = null;
        MolBond bond = null;
        Sgroup sgroup = null;
        // objectForPopup takes priority over the editor's menu object. propertyChange uses the
        // opposite order.
        PointedObject ppo = objectForPopup;
        if (ppo == null) {
            ppo = medit.getObjectForMenu();
        }
        if (ppo != null) {
            if (ppo instanceof AtomPO) {
                atom = ((AtomPO) ppo).getAtom();
            } else if (ppo instanceof BondPO) {
                bond = ((BondPO) ppo).getBond();
            } else if (ppo instanceof SgroupPO) {
                sgroup = ((SgroupPO) ppo).getSgroup();
            }
        }
        boolean reqfocus = false;
        String cmd = ev.getActionCommand();
        if (cmd == null) {
            return;
        }
        if (atom != null) {
            // ATOM menu
            int atomIndex = medit.indexOf(atom);
            if (target instanceof JRadioButtonMenuItem) {
                // Both radio families carry a number after a fixed prefix: "iso" (3 characters)
                // and "linkNodeMaxRep" (14 characters). "iso13" therefore edits the mass number to
                // 13. Unparsable numbers are ignored, while an IllegalArgumentException from the
                // editor is shown to the user.
                if (cmd.startsWith("iso") || cmd.startsWith("linkNodeMaxRep")) {
                    int i, edcmd;
                    if (cmd.startsWith("iso")) {
                        i = 3;
                        edcmd = 21;
                    } else {
                        i = 14;
                        edcmd = 28;
                    }
                    try {
                        int w = Integer.parseInt(cmd.substring(i));
                        medit.abEdit(edcmd, atomIndex, w);
                        repaint();
                        sketchPanel.mbuttonfit();
                    } catch (NumberFormatException ex) {
                    } catch (IllegalArgumentException e) {
                        sketchPanel.error(e.getMessage(), e);
                    }
                    branchAndRemoveAreFirst = false;
                    reqfocus = true;
                }
            } else if (target instanceof JCheckBoxMenuItem) {
                if (cmd.equals("apo")) {
                    medit.edit(12, atomIndex);
                }
                branchAndRemoveAreFirst = false;
                reqfocus = true;
                repaint();
            } else if (cmd.equals("atomBranch")) {
                int i = medit.indexOf(atom);
                if (i >= 0) {
                    medit.edit(16, i);
                    repaint();
                    sketchPanel.mbuttonfit();
                }
                // Branch and remove set the flag so that the next atom menu lists them first.
                branchAndRemoveAreFirst = true;
                reqfocus = true;
            } else if (cmd.equals("atomRemove")) {
                medit.edit(11);
                int i = medit.indexOf(atom);
                medit.edit(10, i);
                repaint();
                sketchPanel.mbuttonfit();
                branchAndRemoveAreFirst = true;
                reqfocus = true;
            }
            // Every atom command ends by resetting selection-dependent state, refreshing the
            // controls and dropping the popup target, so a later action cannot reach a stale atom.
            reset();
            sketchPanel.updateControls();
            objectForPopup = null;
        } else if (bond != null) {
            // BOND menu
            int bondIndex = medit.indexOf(bond);
            if (target instanceof JRadioButtonMenuItem || target instanceof JCheckBoxMenuItem) {
                JMenuItem mi = (JMenuItem) target;
                int oldflags = bond.getFlags();
                int flags = oldflags;
                int f = -1;
                int topology = -1;
                // The stereo-care bit is kept across type changes, except for types 1 and 6, which
                // clear it. The low 9 bits are then replaced. For example, flags 0x102 with
                // "kotup" give f = 9 | 0x100, so the new flags are 0x109.
                int stereoCare = flags & 0x100;
                if (cmd.equals("kotrng")) {
                    topology = 512;
                } else if (cmd.equals("kotchn")) {
                    topology = 1024;
                } else if (cmd.equals("kot0")) {
                    f = 0;
                } else if (cmd.equals("kot1")) {
                    f = 1;
                    stereoCare = 0;
                } else if (cmd.equals("kot2")) {
                    f = 2;
                } else if (cmd.equals("kot3")) {
                    f = 3;
                } else if (cmd.equals("kot4")) {
                    f = 4;
                } else if (cmd.equals("kot5")) {
                    f = 5;
                } else if (cmd.equals("kot6")) {
                    f = 6;
                    stereoCare = 0;
                } else if (cmd.equals("kot7")) {
                    f = 7;
                } else if (cmd.equals("kotup")) {
                    f = 9;
                } else if (cmd.equals("kotdn")) {
                    f = 17;
                } else if (cmd.equals("kotei")) {
                    f = 25;
                } else if (cmd.equals("kotct")) {
                    f = 98;
                } else if (cmd.equals("kotctu")) {
                    f = 130;
                }
                if (f != -1) {
                    f |= stereoCare;
                    flags = (flags & ~0x1ff) | f;
                    reqfocus = true;
                }
                // The check box state after the click decides whether bit 0x100 is set or cleared.
                if (cmd.equals("kotsc")) {
                    if (((JCheckBoxMenuItem) mi).getState()) {
                        flags |= 0x100;
                    } else {
                        flags &= ~0x100;
                    }
                    reqfocus = true;
                }
                if (cmd.startsWith("topo_")) {
                    flags &= ~0x600;
                    if (cmd.equals("topo_kotchn")) {
                        flags |= 0x400;
                    } else if (cmd.equals("topo_kotrng")) {
                        flags |= 0x200;
                    }
                }
                // Reacting-centre choices replace only the 0x1e000000 field, and "rc_none" clears
                // it. Topology choices above likewise clear 0x600 before setting 0x200 or 0x400.
                if (cmd.startsWith("rc_")) {
                    if (cmd.equals("rc_center")) {
                        flags = calcReactionCenterMenuFlag(flags, 33554432);
                    } else if (cmd.equals("rc_make_or_break")) {
                        flags = calcReactionCenterMenuFlag(flags, 67108864);
                    } else if (cmd.equals("rc_change")) {
                        flags = calcReactionCenterMenuFlag(flags, 100663296);
                    } else if (cmd.equals("rc_make_and_change")) {
                        flags = calcReactionCenterMenuFlag(flags, 134217728);
                    } else if (cmd.equals("rc_not_center")) {
                        flags = calcReactionCenterMenuFlag(flags, 167772160);
                    } else if (cmd.equals("rc_none")) {
                        flags &= 0xe1ffffff;
                    }
                    reqfocus = true;
                }
                // A single editor call writes the combined flags. The canvas repaints only if the
                // editor reports a change.
                boolean changed = medit.abEdit(42, bondIndex,
                        flags);
                if (changed) {
                    repaint();
                }
            } else if (target instanceof JMenuItem && cmd != null) {
                if (cmd.equals("kotrm")) {
                    medit.edit(11);
                    int i = medit.indexOf(bond);
                    if (i >= 0) {
                        medit.edit(11, i);
                        repaint();
                        reqfocus = true;
                    }
                } else if (cmd.equals("halignToBond")
                        || cmd.equals("valignToBond")) {
                    int i = medit.indexOf(bond);
                    if (i >= 0) {
                        int mcmd = cmd.equals("halignToBond") ? 13 : 14;
                        medit.edit(mcmd, i);
                        repaint();
                        sketchPanel.setScrollbars();
                        reqfocus = true;
                    }
                }
            }
            sketchPanel.updateControls();
            objectForPopup = null;
        } else if (ppo != null && ppo instanceof MObjectPO) {
            // OBJECT menu
            MObject mo = ((MObjectPO) ppo).getMObject();
            if (mo.isInternalSelectable()) {
                mo = medit.getContainerMObject(mo);
            }
            // The properties dialog module is loaded on demand and driven through string
            // callbacks. If loading returns null, nothing is shown.
            if (cmd.equals("objectProperties")) {
                CallbackIface c = (CallbackIface) MarvinModule.load(
                        "sketch.swing.MObjectPropertiesDialog", sketchPanel);
                if (c != null) {
                    c.callback("setSketchPanel", sketchPanel);
                    c.callback("setMObjects", mo);
                    c.callback("show", null);
                }
            } else if (cmd.equals("objectToFront")) {
                // To-front moves the object to the last document index and to-back to index 0.
                medit.edit(0, mo,
                        medit.getDocument().getObjectCount() - 1);
            } else if (cmd.equals("objectToBack")) {
                medit.edit(0, mo, 0);
            } else if (cmd.equals("removeObject")) {
                medit.edit(1, mo, 0);
                sketchPanel.updateControls();
            }
            repaint();
            objectForPopup = null;
        } else if (cmd.equals("graphicsProperties")) {
            // GRAPHIC OBJECTS menu
            MObject[] objs = medit.getSelectedMObjects();
            if (objs.length != 0) {
                CallbackIface c = (CallbackIface) MarvinModule.load(
                        "sketch.swing.MObjectPropertiesDialog", sketchPanel);
                if (c != null) {
                    c.callback("setSketchPanel", sketchPanel);
                    c.callback("setMObjects", objs);
                    c.callback("show", null);
                }
            }
            repaint();
            objectForPopup = null;
        } else if (cmd.startsWith("recent")) {
            // RECENT menu
            try {
                // The index comes from the command set in showEditPopup. The stored molecule is
                // moved to the pointer and turned into a sketch mode; when no panel button takes
                // that mode, it is applied to the canvas directly.
                int i = Integer.parseInt(cmd.substring(6));
                Molecule mol = (Molecule) recentPieces.elementAt(i);
                mol.moveTo(medit.getPointerPos());
                SketchMode sm = medit.createSM(mol, false, sketchPanel);
                if (!sketchPanel.pressButton(sm, false)) {
                    setSketchMode(sm, false);
                }
                reqfocus = true;
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
            }
        } else if (cmd.startsWith("linkNodeMaxRep")) {
            // LINKNODERANGE menu
            try {
                // Without a pointed atom, the chosen maximum goes to the editor's link-node
                // creation with index -1. Errors are handled as in the atom branch.
                int w = Integer.parseInt(cmd.substring(14));
                medit.createLinkNode(28, -1, w);
                repaint();
                sketchPanel.mbuttonfit();
            } catch (NumberFormatException ex) {
            } catch (IllegalArgumentException iae) {
                sketchPanel.error(iae.getMessage(), iae);
            }
            branchAndRemoveAreFirst = false;
            reqfocus = true;
        }
        if (reqfocus) {
            sketchPanel.requestKeyboardFocus();
        }
    }

    /**
     * Clears the reacting-centre field (0x1e000000) and sets it to mask. For example, flags
     * 0x06000002 with mask 0x02000000 give 0x02000002.
     */
    static int calcReactionCenterMenuFlag(int flags, int mask) {
        flags &= 0xe1ffffff;
        flags |= mask;
        return flags;
    }

    /**
     * A "scale" change from the panel rescales the painter and returns. Every other name comes
     * from a toggle group and is applied to the atom from the editor's menu object, or else from
     * objectForPopup. Names that match no group change nothing.
     */
    public void propertyChange(PropertyChangeEvent ev) {
        String name = ev.getPropertyName();
        Object val = ev.getNewValue();
        if (name.equals("scale")) {
            double mag = ((Double) val).doubleValue();
            MolPainter painter = medit.getPainter();
            if (painter != null) {
                painter.setScale(mag);
                repaint();
            }
            return;
        }
        MolAtom atom = null;
        PointedObject po = medit.getObjectForMenu();
        if (po == null) {
            po = objectForPopup;
        }
        if (po instanceof AtomPO) {
            atom = ((AtomPO) po).getAtom();
        }

        if (atom != null) {
            int atomIndex = medit.indexOf(atom);
            boolean action = true;
            if (name.equals("charge")) {
                // A null charge means the toggle selection was cleared, so no edit is made. The
                // charge and radical edits are applied only when the value differs from the atom's
                // current one.
                if (val == null) {
                    return;
                }
                int c = ((Integer) val).intValue();
                if (c != atom.getCharge()) {
                    medit.abEdit(22, atomIndex, c);
                    repaint();
                    sketchPanel.mbuttonfit();
                }
            } else if (name.equals("radical")) {
                int r = ((Integer) val).intValue();
                if (r != atom.getRadical()) {
                    medit.abEdit(23, atomIndex, r);
                    repaint();
                    sketchPanel.mbuttonfit();
                }
            } else if (name.equals("map")) {
                // Map and R-group edits skip null values, which updateAtomActions sets for map
                // numbers without a button or for non-R-group atoms.
                if (val != null) {
                    int w = ((Integer) val).intValue();
                    medit.abEdit(26, atomIndex, w);
                    repaint();
                    sketchPanel.mbuttonfit();
                }
            } else if (name.equals("rgp")) {
                if (val != null) {
                    int r = ((Integer) val).intValue();
                    medit.abEdit(24, atomIndex, r);
                    repaint();
                    sketchPanel.mbuttonfit();
                }
            } else if (name.equals("atomStereo")) {
                int c = ((Integer) val).intValue();
                medit.abEdit(25, atomIndex, c);
                repaint();
                sketchPanel.mbuttonfit();
            } else if (name.equals("rxnstereo")) {
                int w = ((Integer) val).intValue();
                medit.abEdit(29, atomIndex, w);
                repaint();
                sketchPanel.mbuttonfit();
            } else if (name.equals("enhancedStereo")) {
                int f = ((Integer) val).intValue();
                medit.abEdit(30, atomIndex, f);
                repaint();
                sketchPanel.mbuttonfit();
            } else {
                action = false;
            }
            // After any atom edit, the branch and remove items return to the end of the next atom
            // menu, and keyboard focus goes back to the sketch.
            if (action) {
                branchAndRemoveAreFirst = false;
                sketchPanel.updateControls();
                sketchPanel.requestKeyboardFocus();
            }
        }
    }

    void setPrefsize(Dimension d) {
        prefsize = d;
    }

    public Dimension getPreferredSize() {
        return prefsize;
    }

    /**
     * Like dearomatize and hydrogenize, it refreshes every molecule view of the panel. Security
     * exceptions are reported through the panel's firewall handler instead of propagating.
     */
    void aromatize(int opt) {
        try {
            medit.edit(21, opt);
            sketchPanel.repaintMols();
            sketchPanel.updateControls();
        } catch (SecurityException sex) {
            sketchPanel.firewallError(sex, null);
        }
    }

    void dearomatize() {
        try {
            medit.edit(22, -1);
            sketchPanel.repaintMols();
            sketchPanel.updateControls();
        } catch (SecurityException sex) {
            sketchPanel.firewallError(sex, null);
        }
    }

    void hydrogenize(int cmd, boolean add) {
        try {
            medit.edit(cmd, add);
            sketchPanel.repaintMols();
            sketchPanel.updateControls();
        } catch (SecurityException sex) {
            sketchPanel.firewallError(sex, null);
        }
    }

    /**
     * Cleans the main molecule of a cloned document behind a progress dialog, then loads the
     * result into the editor. A 2D clean with everything or nothing selected first resets the
     * painter's rotation to identity. Any other failure is reported as an error of the 2D or 3D
     * clean module.
     */
    void clean(int dim) {
        try {
            MDocument doc = medit.getDocument().cloneDocument();
            Molecule m = (Molecule) doc.getMainMoleculeGraph();
            String cleanOpts = sketchPanel.getCleanOpts(dim);
            MProgressMonitor pm = new MDialogProgressMonitor(sketchPanel,
                    "Cleaning...");

            MolEditor ed = getEditor();
            if (dim == 2 && (ed.isAllSelected() || !ed.hasSelection())) {
                CTransform3D t = new CTransform3D();
                t.setIdentity();
                ed.getPainter().setRTransform(t);
            }

            m.clean(dim, cleanOpts, pm);
            medit.edit(4, m);
            sketchPanel.updateControls();
        } catch (SecurityException sex) {
            sketchPanel.firewallError(sex, null);
        } catch (Throwable ex) {
            sketchPanel.error("Error in module Clean" + dim + "D", ex);
        }
    }

    /**
     * Queues the format and task, then defers the rendering to a one-shot 20 ms Swing Timer.
     * actionPerformed handles the tick on the event thread, and each tick consumes exactly one
     * queued pair.
     */
    void saveImage(String fmt, String task) {
        synchronized (saveImageArgs) {
            saveImageArgs.addElement(fmt);
            saveImageArgs.addElement(task);
        }
        Timer t = new Timer(20, this);
        nextTimerAction = new Object[]{"saveImage"};
        t.setRepeats(false);
        t.start();
    }

    /**
     * Answers string-keyed requests from the editor and from drag-and-drop support. Drag is
     * allowed only when the editor may drag and no popup is open. Copy is reported only while copy
     * mode is active. Unknown methods, and requests that are refused, return null.
     */
    public Object callback(String method, Object arg) {
        if (method.equals("canbeDnDdrag")) {
            if (medit.maybeDnDDrag() && !popupVisible()) {
                return new Boolean(true);
            }
        } else if (method.equals("canbeDnDcopy")) {
            return this.ctrlKeyPress ? new Boolean(true) : null;
        } else if (method.equals("fireMolPropertyChange")) {
            // The argument is a two-element array of old and new molecules, forwarded as the
            // panel's "mol" property change.
            Molecule[] mols = (Molecule[]) arg;
            PropertyChangeSupport p = sketchPanel.changeListeners;
            if (p != null) {
                p.firePropertyChange("mol", mols[0], mols[1]);
            }
        } else if (method.equals("fireSelectionPropertyChange")) {
            PropertyChangeSupport p = sketchPanel.changeListeners;
            if (p != null) {
                p.firePropertyChange("selectionChanged", null, arg.toString());
            }
        } else if (method.equals("internalError")) {
            sketchPanel.error("Internal error.", (Throwable) arg);
        } else if (method.equals("createMsm")) {
            Molecule m = (Molecule) arg;
            return sketchPanel.createSM(m);
        }
        return null;
    }

    /**
     * Under the panel lock, or a private lock when no panel exists, the popup reference is dropped
     * and this canvas is detached from the panel's listeners while the default fields are written.
     * Afterwards the listener is re-registered and initPopups rebuilds the transient recent menu,
     * so the live canvas keeps working.
     */
    private void writeObject(ObjectOutputStream out) throws ClassNotFoundException, IOException {
        MolPanel p = sketchPanel;
        Object lock = p != null ? p.getMolPanelLock() : new Object();
        synchronized (lock) {
            if (sketchPanel != null) {
                currentPopup = null;
                sketchPanel.removePropertyChangeListener(this);
            }
            out.defaultWriteObject();
            if (sketchPanel != null) {
                sketchPanel.addPropertyChangeListener(this);
            }
            initPopups();
        }
    }

    /**
     * Turns the checked ClassNotFoundException into a NoClassDefFoundError, so the static
     * initializer can call it without a try block.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
