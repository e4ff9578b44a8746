/*
 * Handles Swing drag-and-drop for the molecule view through one callback entry point that takes a
 * method name and an argument. A drag gesture wraps the document's main molecule in a MolSelection
 * and starts a copy drag. Drag-over events are passed on to the canvas, and a drop loads the
 * molecule into the panel at the canvas index. The dragger and dropper fields are shared between
 * these branches and tell a local transfer apart from a foreign one. "init" must come first,
 * because every other branch and helper dereferences theDnD.
 */
package beldetia.marvin.view.swing.modules;

import beldetia.marvin.common.swing.DnD;
import beldetia.marvin.common.swing.modules.MolSelection;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.view.swing.ViewCanvas;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.CTransform3D;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DropTargetContext;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.MouseEvent;

import javax.swing.JOptionPane;

/**
 * Class for extending DnD handling of MView. Containes callback handler functions.
 */
public class ViewDnD implements CallbackIface {    
    private DnD theDnD;
    /**
     * Canvas transform captured when a drag starts; it is restored through "setTransform" after a
     * successful non-local copy drop, or after a rejected drop that this handler received.
     */
    private CTransform3D savedTransform = null;
    /**
     * Main molecule graph at gesture time; a local drop reuses it directly instead of decoding the
     * transferable.
     */
    private Molecule dragMol = null;
    /**
     * Set to theDnD when this handler starts a drag, and with dropper set when it receives a drop;
     * comparing these fields with theDnD detects a local transfer. Both are cleared at gesture
     * start and at drag end.
     */
    private DnD dragger = null;
    private DnD dropper = null;
    
    /**
     * callback function for handling DnD api.
     * The "init" call sets theDnD.
     */
    public Object callback(String method, Object arg) {
        if (method.equals("init")) {
            theDnD = (DnD)arg;
        } else if (method.equals("dragGestureRecognized")){
            DragGestureEvent ev = (DragGestureEvent)arg;
            ViewCanvas viewCanvas = getViewCanvas();
            MDocument doc = viewCanvas.getDocument();
            if (doc == null) {
                return null;
            }
            // Without a document or main molecule, no drag starts.
            dragMol = (Molecule)doc.getMainMoleculeGraph();
            if (dragMol == null) {
                return null;
            }
            MolSelection msel = new MolSelection(dragMol);
            // Init arguments are the molecule, the debug level boxed as Integer, the panel and the
            // painter.
            msel.callback("init", new Object[] {
                dragMol, new Integer(theDnD.getDebug()),
                getViewPanel(), viewCanvas.getPainter()});
            int na = dragMol.getNodeCount();
            dropper = dragger = null;
            // A drag starts only if the molecule has at least one node and the canvas answers
            // "canbeDnDdrag" with a non-null value.
            if (na > 0 && viewCanvas.callback("canbeDnDdrag", null)!=null) {
                savedTransform = (CTransform3D)viewCanvas.callback("getSavedTransform", null);
                theDnD.log("GESTURE RECOGNIZED, "+na+" atoms selected");
                dragger = theDnD;
                // theDnD is passed as the DragSourceListener, so its drag-end events return here
                // as "dragDropEnd".
                theDnD.getDragSource().startDrag(ev,
                    DragSource.DefaultCopyDrop, msel, theDnD);
            }
        } else if (method.equals("dragOver")) {
            DropTargetDragEvent ev = (DropTargetDragEvent)arg;
            ViewCanvas viewCanvas = getViewCanvas();
            // Only while this handler is the drag source, the pointer is fed to the canvas as a
            // synthetic MOUSE_DRAGGED event; a location of (40,25) becomes x=40, y=25 with no
            // modifiers.
            if (theDnD == dragger) {
                Point p = ev.getLocation();
                java.awt.event.MouseEvent mev = new java.awt.event.MouseEvent(viewCanvas, 
                    MouseEvent.MOUSE_DRAGGED, 0, 0, (int)p.x, (int)p.y,
                    0, false);
                viewCanvas.mouseDragged(mev);
                viewCanvas.repaint();
            }
            ev.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
        } else if (method.equals("dragDropEnd")) {
            DragSourceDropEvent ev = (DragSourceDropEvent)arg;
            ViewCanvas viewCanvas = getViewCanvas();
            getIndex();
            // A successful local drop or a move only logs. A successful copy elsewhere restores
            // the transform, and a failure restores it only when this handler received the drop.
            if (ev.getDropSuccess()) {
                if (dropper == theDnD) {
                    theDnD.log("SUCCESS (local transfer)");
                } else {
                    if (ev.getDropAction() == DnDConstants.ACTION_MOVE) {
                        theDnD.log("SUCCESS (move)");
                    } else {
                        viewCanvas.callback("setTransform", savedTransform);
                    }
                }
            } else {
                theDnD.log("REJECTED "+dropper+" "+theDnD);
                if (dropper != null) {
                    viewCanvas.callback("setTransform", savedTransform);
                }
            }
            // Cleared so the next gesture starts without stale source or target state.
            dropper = dragger = null;
        } else if (method.equals("drop")) {
            DropTargetDropEvent ev = (DropTargetDropEvent)arg;
            ViewCanvas viewCanvas = getViewCanvas();
            ViewPanel viewPanel = getViewPanel();
            Molecule m = null;
            int index = getIndex();
            // Set before dragDropEnd reads it, which marks this handler as the receiver.
            dropper = theDnD;
            DropTargetContext targetContext = ev.getDropTargetContext();
            Transferable t = ev.getTransferable();
            ev.acceptDrop(ev.getSourceActions());
            Molecule molAtTarget = null;
            // For a foreign drop, the primary molecule at the target index is inspected; a local
            // drop skips the check.
            if (theDnD != dragger) {
                MDocument d = viewPanel.getDocument(index);
                molAtTarget = (d != null)? (Molecule)d.getPrimaryMolecule(): null;
            }
            if (molAtTarget != null) {
                if (molAtTarget.isEmpty()) {
                    molAtTarget = null;
                } else {
                    // If import is disabled, no dialog is shown and CLOSED_OPTION counts as "no",
                    // so a non-empty target keeps its molecule and the drop is rejected.
                    int confirm = viewPanel.isImportEnabled()
                        ? JOptionPane.showConfirmDialog(viewPanel, "Replace molecule?", "Replace?",
                                JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE
                            )
                        : JOptionPane.CLOSED_OPTION;
                    if (confirm == JOptionPane.YES_OPTION) {
                        molAtTarget = null;
                    }
                }
            }
            if (molAtTarget == null) {
                // A null result means the transferable could not be turned into a molecule.
                m = (theDnD == dragger)? dragMol: 
                    MolSelection.moleculeFromTransferable(t, theDnD.getDebug(),
                        viewPanel);
                if (m != null) {
                    ev.getLocation();
                    // Foreign molecules get a valence check, are loaded at the index, and clear
                    // the panel's file; a local drop only repaints.
                    if (theDnD != dragger) {
                        m.valenceCheck();
                        viewPanel.molLoaded(new Molecule[] {m}, index);
                        viewPanel.setFile(null);
                    }
                    viewCanvas.repaint();
                    targetContext.dropComplete(true);
                    return null;
                } else {
                    JOptionPane.showMessageDialog(viewPanel, 
                        "Cannot import molecule from this object.", "Cannot drop",
                        JOptionPane.ERROR_MESSAGE);
                }
            }
            // Reached when the target kept its molecule or the import failed.
            targetContext.dropComplete(false);
            ev.rejectDrop();
        }
        
        return null;
    }
    
    private ViewCanvas getViewCanvas() {
        return (ViewCanvas)theDnD.getComponent();
    }

    private ViewPanel getViewPanel() {
        return (ViewPanel)theDnD.getMolPanel();
    }
    
    private int getIndex() {
        // The cast and unboxing require the canvas to answer "getIndex" with a non-null Integer.
        return ((Integer)getViewCanvas().callback("getIndex", null)).intValue();
    }    
    
    
}
