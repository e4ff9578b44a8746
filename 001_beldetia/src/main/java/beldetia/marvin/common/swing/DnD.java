package beldetia.marvin.common.swing;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;

import java.awt.Component;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.util.StringTokenizer;

/**
 * Drag and drop of a component. The work is done by a handler module loaded by name, which is
 * called back with ("init", this dnd) first, then with the events: ("dragGestureRecognized",
 * DragGestureEvent), ("dragOver", DropTargetDragEvent), ("drop", DropTargetDropEvent) and
 * ("dragDropEnd", DragSourceDropEvent). The hourglass object is told ("hourglass", "begin") and
 * ("hourglass", "end") around a drop.
 */
public class DnD implements DragGestureListener, DragSourceListener, DropTargetListener {

    private final Component component;
    private final MolPanel molPanel;
    private final CallbackIface hourglass;
    private final CallbackIface handler;
    private DragSource dragSource = null;
    private int debug;

    /**
     * Makes the component a drop target and/or a drag source.
     * @param module the handler module name (e.g. "sketch.swing.SketchDnD")
     * @param c the component
     * @param molPanel the panel the component belongs to
     * @param hourglass shows the hourglass during a drop, may be null
     * @param dropActions the actions accepted when dropping onto the component
     *        (<code>DnDConstants</code>), 0 if it is no drop target
     * @param dragActions the actions offered when dragging from the component, as constant
     *        names joined by '|' (e.g. "ACTION_COPY | ACTION_MOVE"), null if it is no drag
     *        source
     * @param debug debug level; above 0 the events are logged on standard error
     */
    public DnD(String module, Component c, MolPanel molPanel, CallbackIface hourglass,
               int dropActions, String dragActions, int debug) {
        this.component = c;
        this.molPanel = molPanel;
        this.hourglass = hourglass;
        this.debug = debug;
        handler = (CallbackIface) MarvinModule.load(module, molPanel);
        if (handler == null) {
            return;
        }
        handler.callback("init", this);
        if (dropActions != 0) {
            new DropTarget(c, dropActions, this, true);
        }
        int actions = parseActions(dragActions);
        if (actions != 0) {
            dragSource = new DragSource();
            dragSource.createDefaultDragGestureRecognizer(c, actions, this);
        }
    }

    private static int parseActions(String s) {
        int a = 0;
        if (s == null) {
            return a;
        }
        StringTokenizer st = new StringTokenizer(s, "| ");
        while (st.hasMoreTokens()) {
            String t = st.nextToken();
            if (t.equals("ACTION_COPY")) {
                a |= DnDConstants.ACTION_COPY;
            } else if (t.equals("ACTION_MOVE")) {
                a |= DnDConstants.ACTION_MOVE;
            } else if (t.equals("ACTION_COPY_OR_MOVE")) {
                a |= DnDConstants.ACTION_COPY_OR_MOVE;
            } else if (t.equals("ACTION_LINK")) {
                a |= DnDConstants.ACTION_LINK;
            }
        }
        return a;
    }

    /** The component dragged from or dropped onto. */
    public Component getComponent() {
        return component;
    }

    /** The panel of the component. */
    public MolPanel getMolPanel() {
        return molPanel;
    }

    /** The object showing the hourglass, may be null. */
    public Object getHourglass() {
        return hourglass;
    }

    /** The drag source, null if the component is no drag source. */
    public DragSource getDragSource() {
        return dragSource;
    }

    public int getDebug() {
        return debug;
    }

    public void setDebug(int d) {
        debug = d;
    }

    /** Prints a message on standard error when debugging. */
    public void log(String s) {
        if (debug > 0) {
            System.err.println("DnD: " + s);
        }
    }

    // ------------------------------------------------------------ drag source

    public void dragGestureRecognized(DragGestureEvent ev) {
        log("dragGestureRecognized");
        handler.callback("dragGestureRecognized", ev);
    }

    public void dragEnter(DragSourceDragEvent ev) {
    }

    public void dragOver(DragSourceDragEvent ev) {
    }

    public void dropActionChanged(DragSourceDragEvent ev) {
    }

    public void dragExit(DragSourceEvent ev) {
    }

    public void dragDropEnd(DragSourceDropEvent ev) {
        log("dragDropEnd " + ev.getDropSuccess());
        handler.callback("dragDropEnd", ev);
    }

    // ------------------------------------------------------------ drop target

    public void dragEnter(DropTargetDragEvent ev) {
        handler.callback("dragOver", ev);
    }

    public void dragOver(DropTargetDragEvent ev) {
        handler.callback("dragOver", ev);
    }

    public void dropActionChanged(DropTargetDragEvent ev) {
        handler.callback("dragOver", ev);
    }

    public void dragExit(DropTargetEvent ev) {
    }

    public void drop(DropTargetDropEvent ev) {
        log("drop");
        if (hourglass != null) {
            hourglass.callback("hourglass", "begin");
        }
        try {
            handler.callback("drop", ev);
        } finally {
            if (hourglass != null) {
                hourglass.callback("hourglass", "end");
            }
        }
    }
}
