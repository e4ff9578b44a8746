package beldetia.marvin.sketch.modules;

import beldetia.marvin.sketch.MObjectPO;
import beldetia.marvin.sketch.MObjectSM;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.PointedObject;
import beldetia.marvin.util.MolPainter;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.graphics.MAtomSetPoint;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRectanglePoint;

import java.awt.Graphics;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Sketching module for editing lines and their derived classes like arrows
 * and brackets.<br>
 * By default creates and uses an MPolyline object.
 */
public class LineSM extends MObjectSM {

    private static final long serialVersionUID = -3027378722557760362L;

    /**
     * The flags are bits, combined with | and tested with &.
     */
    public static final int POLYLINE = 1;
    public static final int RECT8_START = 2;
    public static final int RECT8_END = 4;

    /**
     * Although transient, flags is saved explicitly by writeObject.
     */
    private transient int flags;

    protected transient MPoint startPoint = null;
    /**
     * Set to true once the first segment is in the document; after that, index 0 of the document
     * holds the polyline being extended.
     */
    private transient boolean polylineAdded = false; //polyline flag

    private transient MPoint clickPoint = null;

    private transient MPolyline polyline = null;

    protected transient boolean cursorMoved = false;

    protected transient MObject draggedObject = null;


    public LineSM() {
        this(new MPolyline(), 0);
    }


    public LineSM(String opt) {
        this(new MPolyline(), 0);
        // Any other string leaves the flags at 0; a null opt throws a NullPointerException.
        if (opt.equals("RECT8_ONLY")) {
            setFlags(RECT8_START | RECT8_END, RECT8_START | RECT8_END);
        }
    }


    public LineSM(int f) {
        this(new MPolyline(), f);
    }


    public LineSM(LineSM so) {
        super(so);
        this.flags = so.flags;
        // Clones the points so that later edits to either module do not affect the other.
        this.startPoint = so.startPoint != null ? (MPoint)so.startPoint.clone() : null;
        this.clickPoint = so.clickPoint != null ? (MPoint)so.clickPoint.clone() : null;
        this.cursorMoved = so.cursorMoved;
        this.polylineAdded = so.polylineAdded;

        polyline = (MPolyline)getMObject();
    }


    protected LineSM(MPolyline line, int f) {
        super(null, line);
        polyline = line;
        flags = f;
    }


    /**
     * Called by the editor to init the MObject (MPolyline) first time.
     */
    public void initMObject(MObject o) {
        super.initMObject(o);
        polyline = (MPolyline)o;
    }


    /**
     * Selects flags to control the capability of this class.
     */
    public void setFlag(int f) {
        flags |= f;
    }


    /**
     * Selects flags to control the capability of this class.
     * Only selects the flags given by the mask, and at the same time deselects
     * flags not in the mask.
     * Eg, setFlags(0,MASK) deselects everything
     */
    public void setFlags(int f, int mask) {
        // Example: flags=5, setFlags(2, 6) gives (5 & ~6) | (2 & 6) = 1 | 2 = 3.
        flags = (flags & ~mask) | (f & mask);
    }


    public void reset() {
        super.reset();
        // Goes through setStartPoint so subclass overrides also clear their own state, as EFlowSM
        // does with its positions.
        setStartPoint(null);
        clickPoint = null;
        polylineAdded = false;
        cursorMoved = false;
        draggedObject = null;
    }


    public MPolyline getPolyline() {
        return polyline;
    }


    public Object clone() {
        return new LineSM(this);
    }


    public boolean canPointToAtom() {
        // Returns false while an object is being dragged, so the pointer does not snap to atoms
        // mid-drag.
        return draggedObject == null;
    }


    public boolean canPointToBond() {
        return draggedObject == null;
    }


    public boolean canPointToMObject() {
        return draggedObject == null;
    }


    public int buttonDown(boolean dblClick, int modifiers) {
        // Returns 2 when a line was committed and historized, and 0 otherwise.
        int ret = 0;
        MolEditor medit = getEditor();
        MDocument doc = medit.getDocument();
        MPoint p = medit.getMPointerPos(false);
        clickPoint = p;
        // A double click ends the current polyline; the next click begins a new one.
        if (dblClick) { //double click finishes the current line
            setStartPoint(null);
            polylineAdded = false;
        } else if (startPoint == null) { //first click, try to set the starting point
            if (isValidStartPoint(p)) {
                setStartPoint(p);
            }
        } else { //now we have to do with an initialized arrow (start point set)
            p = getEndPoint();
            // The equality check rejects zero-length segments.
            if (!p.equals(startPoint) && isValidEndPoint(p)) { //second click: try to set the endpoint
                // and it is not the same position to the startpoint
                if ((flags & POLYLINE) != 0) { //continuous polyline drawing
                    MPolyline l;
                    if (polylineAdded) {
                        // Add one more point to the polyline:
                        int i = 0;
                        // Index 0 is valid because the first segment was moved to the front at
                        // creation; the polyline is replaced by a copy with one more point.
                        MPolyline l0 = (MPolyline)doc.getObject(i);
                        doc.setObject(createPolyline(l0, p), i);
                    } else {
                        //Close the first line.
                        l = createLine(startPoint, p);
                        addObject(l);
                        // Must remain: later clicks look up the polyline at index 0.
                        doc.moveObject(l, 0); //move the created polyline to the front
                        polylineAdded = true;
                    }
                    //the old endpoint becomes the new startpoint, if valid
                    if (isValidStartPoint(p)) {
                        setStartPoint(p);
                    }
                } else { //no continuous line drawing (arrow)
                    MPolyline l = createLine(startPoint, p);
                    addObject(l);
                    doc.moveObject(l, 0); //move the created arrow to the front
                    setStartPoint(null);
                }
                medit.historize();
                ret = 2;
            }
        }
        return ret;
    }


    public int buttonUp(int modifiers, boolean doHist) {
        MolEditor medit = getEditor();
        MDocument doc = medit.getDocument();
        MPoint p = medit.getMPointerPos(false);
        if (startPoint != null && clickPoint != null) {
            // A drag that returns to the click position cancels the line.
            if (cursorMoved && p.equals(clickPoint)) { //illegal click in one position
                reset();
                return 0;
            }
            // In arrow mode, releasing after a drag finishes the arrow; in polyline mode, points
            // are added only by clicks.
            if ((flags & POLYLINE) == 0) { //no continuous line drawing: try to set endpoint on release
                p = getEndPoint();
                if (!p.equals(startPoint) && isValidEndPoint(p)) { //and it is differ from the startpoint
                    MPolyline l = createLine(startPoint, p);
                    if (l != null) {
                        addObject(l);
                        doc.moveObject(l, 0); //move the created arrow to the front
                    }
                    setStartPoint(null);
                    medit.historize();
                    return 2;
                }
            }
        } else if (draggedObject != null) {
            // Ends the object drag and records the move in the history.
            draggedObject = null;
            medit.historize();
            return 2;
        }

        // Polyline is unfinished

        return 0;
    }


    private void addObject(MPolyline l) {
        MolEditor medit = getEditor();
        // Sgroups of every atom an endpoint refers to are ungrouped before the line is added.
        for (int i = 0; i < l.getPointCount(); i++) {
            MPoint p = l.getPoint(i);
            if (p instanceof MAtomSetPoint) {
                MolAtom[] atoms = ((MAtomSetPoint)p).getAtoms();
                for (int j = 0; j < atoms.length; j++) {
                    medit.ungroupSgroupOf(atoms[j]);
                }
            }
        }

        MDocument doc = medit.getDocument();
        doc.addObject(l);
    }


    protected MPoint getStartPoint() {
        return startPoint;
    }


    protected void setStartPoint(MPoint p) {
        // Clears the moved flag so that buttonUp considers only moves made after this start point
        // was set.
        cursorMoved = false;
        startPoint = p;
    }


    /**
     * Called literally at each mouse move event if the button is up.
     */
    public boolean pointerMove(int modifiers) {
        cursorMoved = true;
        return startPoint != null;
    }


    /**
     * Called literally at each mouse drag event (mouse move while a mouse button is down).
     */
    public boolean pointerDrag(int modifiers) {
        cursorMoved = true;
        if (startPoint != null) {
            return true;
        }

        // Otherwise move the pointed object
        MolEditor ed = getEditor();
        // The object is picked once per drag and kept until buttonUp clears it.
        if (draggedObject == null) {
            PointedObject po = ed.getPointedObject();
            if (po != null) {
                if (po instanceof MObjectPO) {
                    draggedObject = ((MObjectPO)po).getMObject();
                }
            }
        }

        if (draggedObject != null) {
            // Translates by the pointer delta since the previous event.
            DPoint3 dpos = ed.getPointerPosDiff();
            CTransform3D T = new CTransform3D();
            T.setTranslation(dpos);
            draggedObject.transform(T, 1, ed.getPainter().getRTransformRef());
            return true;
        }

        return false;
    }


    /**
     * Doesn't require the drag to be inside any molecule.
     */
    public boolean pointerCopyDrag(int modifiers) {
        return true;
    }


    public boolean isTemporaryObjectPaintingNeeded() {
        return startPoint != null;
    }


    public void paintTemporaryObject(Graphics g) {
        MolEditor medit = getEditor();
        MolPainter painter = medit.getPainter();
        // Requires a start point, which isTemporaryObjectPaintingNeeded ensures.
        DPoint3 p1 = startPoint.getLocation();
        DPoint3 p2 = getEndPoint().getLocation();
        CTransform3D t = painter.getTransformMatrix();

        // Builds a fresh line so the preview never changes the prototype.
        MPolyline l = new MPolyline(new MPoint(p1), new MPoint(p2));
        if (polyline != null) { //with polyline extra information will be copied for the temporary object
            polyline.copyProperties(l);
        }
        l.paint(g, t, 0, painter.getCommon().getForeground(), null, null);
    }


    /**
     * Gets the point where the arrow is pointing to, taken from the pointer position.
     */
    protected MPoint getEndPoint() {
        MolEditor medit = getEditor();
        MPoint mp = medit.getMPointerPos(false);
        return mp;
    }


    /**
     * Creates a polyline from the given one, extended with one more point.
     */
    protected MPolyline createPolyline(MPolyline l, MPoint p) {

        return new MPolyline(l, p);
    }


    protected MPolyline createLine(MPoint p1, MPoint p2) {
        MPolyline l = new MPolyline(p1, p2);
        initLine(l);
        return l;
    }


    /**
     * Copies the properties of the current line to the actual line.
     */
    protected void initLine(MPolyline l) {
        // polyline stays null until an MObject is assigned.
        if (polyline != null) {
            polyline.copyProperties(l);
        }
    }


    protected boolean isValidStartPoint(MPoint p) {
        // With the RECT8 flags set, endpoints must be MRectanglePoint.
        if ((flags & RECT8_START) != 0) {
            return p instanceof MRectanglePoint;
        } else {
            return isValidStartOrEndPoint(p);
        }
    }


    protected boolean isValidEndPoint(MPoint p) {
        if ((flags & RECT8_END) != 0) {
            return p instanceof MRectanglePoint;
        } else {
            return isValidStartOrEndPoint(p);
        }
    }


    /**
     * Checks if the given point is a valid starting or ending point (could point to).
     * Called from isValidStartPoint and isValidEndPoint.
     */
    private static boolean isValidStartOrEndPoint(MPoint p) {
        return true;
    }


    private void writeObject(ObjectOutputStream oos) throws IOException {
        // flags is the only state persisted besides the version byte.
        oos.writeByte(0); //version number
        oos.writeInt(flags);
    }


    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        int version = ois.readByte();
        if (version > 0) {
            throw new IOException("Cannot deserialize sketcher object with future " +
                                  "version (" + version + ")");
        }
        flags = ois.readInt();
        // polyline is transient, so it is rebound from the MObject after reading.
        polyline = (MPolyline)getMObject();
    }
}
