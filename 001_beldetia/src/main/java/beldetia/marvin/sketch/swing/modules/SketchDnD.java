/*
 * Implements drag and drop for the sketch canvas through string-keyed callbacks from a DnD helper.
 * A drag gesture exports the editor's current selection as a MolSelection and starts a copy or
 * move drag, depending on what the canvas allows. dragOver tracks the pointer, drop imports either
 * the dragged molecule itself or one read from the Transferable, and dragDropEnd settles the
 * source side. The dragger and dropper fields record whether this helper started the drag and
 * received the drop, which tells a drop back onto the same canvas apart from a transfer elsewhere.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.common.swing.DnD;
import beldetia.marvin.common.swing.modules.MolSelection;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.swing.SketchCanvas;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DropTargetContext;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;

import javax.swing.JOptionPane;

/**
 * <u>Callbacks</u><DL>
 * <DT>"init"
 * <DD>arg: DnD
 * <DT>"dragGestureRecognized"
 * <DD>arg: DragGestureEvent
 * <DT>"dragOver"
 * <DD>arg: DropTargetDragEvent
 * <DT>"dragDropEnd"
 * <DD>arg: DragSourceDropEvent
 * <DT>"drop"
 * <DD>arg: DropTargetDropEvent
 * </DL>
 */
public class SketchDnD implements CallbackIface {
    private DnD theDnD;
    /**
     * Each holds either null or theDnD; comparing them to theDnD tells whether this instance is
     * the source or the target of the current transfer.
     */
    private DnD dragger = null, dropper = null;
    /**
     * The selection taken when the gesture starts; a local drop reuses it instead of reading the
     * Transferable.
     */
    private Molecule dragMol = null;


    public Object callback(String method, Object arg) {

        if (method.equals("init")) {
            // arg: DnD
            theDnD = (DnD) arg;      
        }
        else if (method.equals("dragGestureRecognized")) {
            // DragGestureEvent

            DragGestureEvent ev = (DragGestureEvent) arg;
            SketchCanvas sketchCanvas = getSketchCanvas();
            SketchPanel sketchPanel = getSketchPanel();
            theDnD.getDragSource();

            MolEditor medit = sketchCanvas.getEditor();
            dragMol = medit.getMolSelection();
            // The selection is wrapped as the Transferable; its init array carries the molecule,
            // debug level, panel and painter, in that order.
            MolSelection msel = new MolSelection(dragMol);
            Object[] obj = new Object[4];
            obj[0] = dragMol;        // Molecule
            obj[1] = new Integer(theDnD.getDebug());    // dbg
            obj[2] = sketchPanel;   // MolPanel
            obj[3] = sketchCanvas.getPainter();
            msel.callback("init", obj);
            int na = dragMol.getNodeCount();

            dropper = dragger = null;

            // The canvas answers non-null to allow an operation; a copy drag needs no selected
            // nodes, while a move drag needs at least one.
            if (sketchCanvas.callback("canbeDnDcopy", null) != null) {
                dragger = theDnD;
                theDnD.getDragSource().startDrag(ev, DragSource.DefaultCopyDrop, msel, theDnD);
                Point p = ev.getDragOrigin();
                sketchCanvas.setScreenPointerPos(p.x, p.y);
                medit.command(4, 0);
            }
            else if (na > 0 && sketchCanvas.callback("canbeDnDdrag", null) != null) {
                theDnD.log("GESTURE RECOGNIZED, " + na + " atoms selected");
                dragger = theDnD;
                theDnD.getDragSource().startDrag(ev, DragSource.DefaultMoveDrop, msel, theDnD);

                Point p = ev.getDragOrigin();
                sketchCanvas.setScreenPointerPos(p.x, p.y);
                medit.command(4, 0);
            }
        }
        else if (method.equals("dragOver")) {
            // DropTargetDragEvent

            DropTargetDragEvent ev = (DropTargetDragEvent) arg;
            SketchCanvas sketchCanvas = getSketchCanvas();
            // Pointer and editor updates happen only when the drag started here; a foreign drag is
            // just accepted and passed to doDragging.
            if (theDnD == dragger) {
                Point p = ev.getLocation();
                sketchCanvas.setScreenPointerPos(p.x, p.y);
                MolEditor medit = sketchCanvas.getEditor();
                medit.command(2, 0);
                sketchCanvas.repaint();
            }
            ev.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
            Point p = ev.getLocation();
            sketchCanvas.doDragging(p.x, p.y);
            theDnD.log("[Target] dragOver " + p);
        }
        else if (method.equals("dragDropEnd")) {
            // DragSourceDropEvent


            DragSourceDropEvent ev = (DragSourceDropEvent) arg;
            SketchCanvas sketchCanvas = getSketchCanvas();
            SketchPanel sketchPanel = getSketchPanel();
            MolEditor medit = sketchCanvas.getEditor();
            
            if (ev.getDropSuccess()) {
                // dropper equals theDnD only when this canvas's drop callback ran during the
                // current drag.
                if (dropper == theDnD) {
                    theDnD.log("SUCCESS (local transfer)");
                        // DnD => MOVE
                    medit.edit(10, true);
                }
                else if (ev.getDropAction() == DnDConstants.ACTION_MOVE) {
                    theDnD.log("SUCCESS (deleting original selection)");
                        // DnD => MOVE
                    medit.edit(18);
                }
                else {
                    theDnD.log("SUCCESS (copy)");

                    // DnD => COPY
                    medit.edit(10, false);
                }
                medit.edit(11);
            }
            else {
                // A rejected drop makes the same editor call as a copy.
                theDnD.log("REJECTED");
                medit.edit(10, false);
            }

            if (!medit.hasSelection()) {
                sketchPanel.releaseAll(null);
            }

            sketchPanel.updateControls();
            sketchPanel.setScrollbars();
            sketchCanvas.repaint();
            
            // Reset so the next gesture starts with no source or target recorded.
            dropper = dragger = null;

        }
        else if (method.equals("drop")) {
            // DropTargetDropEvent

            DropTargetDropEvent ev = (DropTargetDropEvent) arg;
            SketchCanvas sketchCanvas = getSketchCanvas();
            SketchPanel sketchPanel = getSketchPanel();
            int debug = theDnD.getDebug();

            // Marks this canvas as the drop target for dragDropEnd.
            dropper = theDnD;
            DropTargetContext targetContext = ev.getDropTargetContext();
            // Accepts whatever actions the source offers.
            ev.acceptDrop(ev.getSourceActions());
            Transferable t = ev.getTransferable();

            // A local drop uses dragMol directly; other sources are decoded from the Transferable,
            // and a null result leads to the error branch.
            Molecule dropMol = (theDnD == dragger) ? dragMol :
                MolSelection.moleculeFromTransferable(t, debug, sketchPanel);

            if (dropMol != null) {
                MolEditor medit = sketchCanvas.getEditor();
                Point p = ev.getLocation();

                if (theDnD == dragger) {
                    sketchCanvas.setScreenPointerPos(p.x, p.y);
                }
                else {
                    // Only imported molecules get a valence check and are loaded into the panel;
                    // the load code is 0 for an empty sketch and the other constant otherwise.
                    dropMol.valenceCheck();
                    sketchCanvas.setScreenPointerPos(p.x, p.y);
                    Molecule[] m = new Molecule[1];
                    m[0] = dropMol;
                    int id = sketchPanel.getMol().isEmpty() ? 0 
                        : 131073;
                    sketchPanel.molLoaded(m, id);
                }

                if (sketchCanvas.callback("canbeDnDcopy", null) != null) {
                    Molecule m = medit.getPiece();
                    medit.command(5, 0);
                    // The extra command runs only when the piece is a single atom.
                    if (m != null && m.isAtom()) {
                        medit.command(7, 0);
                    }
                }

                medit.command(4, 0);
                medit.command(3, 0);
                sketchPanel.updateControls();
                sketchPanel.repaint();
                targetContext.dropComplete(true);
            }
            else {
                // A failed import shows an error over the helper's hourglass component, then
                // reports the drop as failed and rejects it.
                Component c = (Component)theDnD.getHourglass();
                JOptionPane.showMessageDialog(c,
                    "Cannot import molecule from this object.",
                    "Cannot drop",
                    JOptionPane.ERROR_MESSAGE);
                targetContext.dropComplete(false);
                ev.rejectDrop();
            }
        }

        return null;
    }
    
    /**
     * "init" must have run first, and theDnD must wrap a SketchCanvas and a SketchPanel; otherwise
     * these casts fail.
     */
    private SketchCanvas getSketchCanvas() {
        return (SketchCanvas) theDnD.getComponent();
    }

    private SketchPanel getSketchPanel() {
        return (SketchPanel) theDnD.getMolPanel();
    }

}
