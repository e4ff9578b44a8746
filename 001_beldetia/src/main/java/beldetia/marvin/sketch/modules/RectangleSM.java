package beldetia.marvin.sketch.modules;

import beldetia.marvin.sketch.MObjectSM;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.util.MolPainter;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.graphics.MRectangle;

import java.awt.Graphics;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Draws a rectangle either with two clicks or with press, drag and release. A non-null startPoint
 * means the first corner has been placed.
 */
public class RectangleSM extends MObjectSM {

    private static final long serialVersionUID = 7651042804024754357L;
    
    /** First corner of the rectangle being drawn, or null if none is started. */
    protected transient MPoint startPoint = null;
    /** Position where the last pointer press happened. */
    protected transient MPoint clickPoint = null;

    /** Used rectangle object. */
    private transient MRectangle rectangle;
    
    
    public RectangleSM() {
        this(new MRectangle());
    }

    
    public RectangleSM(RectangleSM so) {
        super(so);
        
        // The points are cloned, so the copy and the original never share MPoint instances.
        startPoint = so.startPoint != null ? (MPoint) so.startPoint.clone() : null;
        clickPoint = so.clickPoint != null ? (MPoint) so.clickPoint.clone() : null;
        // Bound to this instance's getMObject(), keeping rectangle and the mode's MObject the same
        // object.
        rectangle = (MRectangle) getMObject();
    }

    
    protected RectangleSM(MRectangle r) {
        super(null, r);
        rectangle = r;
    }

    
    public void initMObject(MObject o) {
        super.initMObject(o);
        // Keeps rectangle bound to the mode's object. A non-MRectangle argument throws
        // ClassCastException.
        rectangle = (MRectangle) o;
    }
    
    
    public void reset() {
        super.reset();

        startPoint = null;
        clickPoint = null;
    }

    
    public MRectangle getRectangle() {
        return rectangle;
    }


    public Object clone() {
        return new RectangleSM(this);
    }
    
    
    public int buttonDown(boolean dblClick, int modifiers) {
        int ret = 0;
        
        MolEditor med = getEditor();
        med.getDocument();
        
        MPoint p = med.getMPointerPos(false);
        clickPoint = p;
        
        // A double click drops a started rectangle and returns 0.
        if (dblClick) {
            // Double click -> drop the started rectangle
            startPoint = null;
            
        } else {
            if (startPoint == null) {
                // First pointer click -> set start point
                startPoint = p;
                
            } else {
                // Second pointer click -> complete operation
                p = getEndPoint();
                // Coinciding corners add nothing, and startPoint stays set, so the rectangle
                // remains pending and 0 is returned.
                if (!p.equals(startPoint)) {
                    setCorners(startPoint, p);
                    addObject(newRectangle());
                    startPoint = null;
                    med.historize();
                    
                    // 2 is returned only when a rectangle was added. Every other path returns 0.
                    ret = 2;
                }
            }
        }
        
        return ret;
    }

    
    public int buttonUp(int modifiers, boolean doHist) {
        MolEditor med = getEditor();
        med.getDocument();

        // pointer click end point
        MPoint p = med.getMPointerPos(false);
        // A release away from the press point completes a drag. A plain click, released where it
        // was pressed, keeps startPoint and waits for a second click.
        if (startPoint != null  && clickPoint != null && !p.equals(clickPoint)) {
            /* The mouse button was released at a different point than pressed,
             * hence the operation is completed. */
            p = getEndPoint();
            if (!p.equals(startPoint)) {
                setCorners(startPoint, p);
                
                MRectangle nr = newRectangle();
                addObject(nr);
                // Only the drag path calls moveObject. The two-click path in buttonDown does not.
                moveObject(nr, 0);
                startPoint = null;
                med.historize();
                
                return 2;
            }
        }
        
        return 0;
    }


    protected void moveObject(MRectangle nr, int i) {
        MolEditor med = getEditor();
        MDocument doc = med.getDocument();

        doc.moveObject(nr, i);
    }

    
    protected void addObject(MObject o) {
        MolEditor med = getEditor();
        MDocument doc = med.getDocument();

        doc.addObject(o);
    }

    
    final protected MRectangle newRectangle() {
        // A clone is added, so the template rectangle can be reshaped by setCorners for the next
        // drawing. Bit 1 of getTOption makes only the clone go through transformTo2D.
        MRectangle r = (MRectangle) rectangle.clone();
        if ((r.getTOption() & 1) != 0) {
            r.transformTo2D();
        }
        return r;
    }
    
    
    /**
     * The corner points of the stored rectangle object will be modified according to
     * the specified two corner points. The corner points may be given in any order.
     * @param p1 first corner point
     * @param p2 second corner point
     */
    protected void setCorners(MPoint p1, MPoint p2) {
        // Corners are mapped through the painter's getRTransform, sorted there, and then mapped
        // back with getInvRTransform. The rectangle's sides therefore follow that transform's
        // axes.
        MolPainter painter = getEditor().getPainter();
        CTransform3D trot = painter.getRTransform();
        
        DPoint3 pp1 = p1.getLocation();
        DPoint3 pp2 = p2.getLocation();
        trot.transform(pp1);
        trot.transform(pp2);
        double x1 = pp1.x;
        double y1 = pp1.y;
        double x2 = pp2.x;
        double y2 = pp2.y;
        // Both corners get the mean depth. For example, z values 0 and 2 give 1.
        double z = (pp1.z + pp2.z) / 2;
        
        // sort coordinates to assign correct corner points
        double xmin, xmax;
        if(x1 < x2){
            xmin = x1;
            xmax = x2;
        } else {
            xmin = x2;
            xmax = x1;
        }
        double ymin, ymax;
        if(y1 < y2){
            ymin = y1;
            ymax = y2;
        } else {
            ymin = y2;
            ymax = y1;
        }
        
        // Corner order is (xmin,ymax), (xmax,ymax), (xmax,ymin), (xmin,ymin). For example, corners
        // (3,1) and (1,4) give (1,4), (3,4), (3,1), (1,1).
        pp1.x = xmin;
        pp1.y = ymax;
        pp1.z = z;
        pp2.x = xmax;
        pp2.y = ymax;
        pp2.z = z;
        // the remaining two corners
        DPoint3 pp3 = new DPoint3(xmax, ymin, z);
        DPoint3 pp4 = new DPoint3(xmin, ymin, z);

        MPoint[] points = new MPoint[4];
        points[0] = new MPoint(pp1);
        points[1] = new MPoint(pp2);
        points[2] = new MPoint(pp3);
        points[3] = new MPoint(pp4);
        
        // Fills trot in place with the inverse transform, reusing the same object.
        painter.getInvRTransform(trot);
        for (int i = 0; i < points.length; i++) {
            points[i].transform(trot, 0, painter.getRTransformRef());
        }
        
        rectangle.setPoints(points);
    }
    
    

    public boolean pointerMove(int modifiers) {
        /* First pointer click already done, then pointer is moved,
         * hence temporary rectangle object to be shown. */
        return startPoint != null;
    }

    
    public boolean pointerDrag(int modifiers) {
        /* Dragging counts only when first pointer click already done. */
        return startPoint != null;
    }
    
    
    public boolean pointerCopyDrag(int modifiers) {
        // Copy-drag is accepted whether or not a rectangle has been started.
        return true;
    }

    
    /**
     * Desired if a temporary rectangle object has to be shown.
     */
    public boolean isTemporaryObjectPaintingNeeded() {
        return startPoint != null;
    }

    
    /**
     * Shows a temporary rectangle object with given graphics.
     * The temporary rectangle object is plotted with simple four line segments in the
     * foreground color given by the {@link MolPainter}
     * of the {@link MolEditor}.
     */
    public void paintTemporaryObject(Graphics g) {
        MolEditor med = getEditor();
        MolPainter painter = med.getPainter();
        
        // Requires a non-null startPoint, as isTemporaryObjectPaintingNeeded reports.
        DPoint3 p1 = startPoint.getLocation();
        DPoint3 p2 = getEndPoint().getLocation();
        // The preview is drawn from the two raw corners, without the sorting and transform that
        // setCorners applies.
        painter.calcGP(p1);
        painter.calcGP(p2);
        
        int x1 = (int) Math.round(p1.x);
        int y1 = (int) Math.round(p1.y);
        int x2 = (int) Math.round(p2.x);
        int y2 = (int) Math.round(p2.y);
        
        g.setColor(painter.getCommon().getForeground());
        g.drawLine(x1, y1, x2, y1);
        g.drawLine(x2, y1, x2, y2);
        g.drawLine(x2, y2, x1, y2);
        g.drawLine(x1, y2, x1, y1);
    }
        
    
    /**
     * Returns the second corner point (final point).
     * If the mouse pointer points to an existing MPoint (e.g. endpoint of a line)
     * then it is returned. Otherwise, the last mouse pointer position
     * is returned.
     */
    private MPoint getEndPoint() {
        MolEditor med = getEditor();

        Object o = med.getObjectAtPointer();
        MObject mo = o != null && o instanceof MObject ? (MObject) o : null;
        if (mo != null && mo instanceof MPoint) {
            return (MPoint) mo;
        } else {
            return med.getMPointerPos(false);
        }        
    }

    
    //------------------
    //      serialization
    //------------------

    private void writeObject(ObjectOutputStream oos) throws IOException {
        int version = 0;
        oos.writeByte(version);

        // Flags
        int f = 0;
        // Bits 1 and 2 (values 2 and 4) flag which points follow, and bit 0 is unused. Each
        // present point is written as x, y, z doubles, in the order readObject reads them.
        if (startPoint != null) f |= (1 << 1);
        if (clickPoint != null) f |= (1 << 2);
        
        oos.writeInt(f);

        // MPoints
        if ((f & (1 << 1)) != 0) {
            DPoint3 p = startPoint.getLocation();
            oos.writeDouble(p.x);
            oos.writeDouble(p.y);
            oos.writeDouble(p.z);
        }
        
        if ((f & (1 << 2)) != 0) {
            DPoint3 p = clickPoint.getLocation();
            oos.writeDouble(p.x);
            oos.writeDouble(p.y);
            oos.writeDouble(p.z);
        }
    }


    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        // Version
        int version = ois.readByte();
        if (version > 0) {
            throw new IOException("Cannot deserialize sketcher object with future version (" + version + ")");
        }
        
        // Flags
        int f = ois.readInt();
        
        // MPoints
        if ((f & (1 << 1)) != 0) {
            double x = ois.readDouble();
            double y = ois.readDouble();
            double z = ois.readDouble();
            // Only coordinates are stored, so a corner that snapped to an existing MPoint comes
            // back as a new, independent MPoint.
            startPoint = new MPoint(x, y, z);
        } else {
            startPoint = null;
        }

        if ((f & (1 << 2)) != 0) {
            double x = ois.readDouble();
            double y = ois.readDouble();
            double z = ois.readDouble();
            clickPoint = new MPoint(x, y, z);
        } else {
            clickPoint = null;
        }
        
        // rectangle is transient and is rebound here. Java serialization restores superclass state
        // before this subclass readObject runs.
        rectangle = (MRectangle) getMObject();
    }
    
}
