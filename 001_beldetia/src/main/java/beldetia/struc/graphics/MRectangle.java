package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;

/**
 * A rectangle given by its four corners, in the order top left, top right, bottom right,
 * bottom left. Its handles are the corners and the edge midpoints
 * ({@link MRectanglePoint}); dragging a handle resizes the rectangle.
 */
public class MRectangle extends MPolyline {
    private static final long serialVersionUID = 1L;

    private int tOption;
    private int tCenter;

    /** The eight handles, built on demand. */
    private transient MRectanglePoint[] handles;

    public MRectangle() {
        setPoints(new MPoint[] {new MPoint(0, 0, 0), new MPoint(0, 0, 0),
                                new MPoint(0, 0, 0), new MPoint(0, 0, 0)});
    }

    /**
     * Sets the four corners.
     */
    public void setPoints(MPoint[] p) {
        if (p.length != 4) {
            throw new IllegalArgumentException("a rectangle has 4 corners, not " + p.length);
        }
        setPointList(p);
    }

    /**
     * Transformation option. Bit 1: the rectangle lies in the screen plane and keeps its shape
     * when transformed; only its anchor point ({@link #setTCenter}) is moved.
     */
    public int getTOption() {
        return tOption;
    }

    public void setTOption(int o) {
        tOption = o;
    }

    /**
     * The anchor of shape-keeping transforms: 0 is the centre, 1 to 4 the corners.
     */
    public int getTCenter() {
        return tCenter;
    }

    public void setTCenter(int c) {
        tCenter = c;
    }

    /**
     * Puts the corners into one plane parallel to the x-y plane, at their mean z.
     */
    public void transformTo2D() {
        double z = 0;
        for (int i = 0; i < 4; i++) {
            z += getPoint(i).getLocation().z;
        }
        z /= 4;
        for (int i = 0; i < 4; i++) {
            MPoint p = getPoint(i);
            DPoint3 q = p.getLocation();
            q.z = z;
            p.setLocation(q);
        }
    }

    public void transform(CTransform3D t, int opts, CTransform3D trot) {
        if ((tOption & 1) == 0) {
            super.transform(t, opts, trot);
            return;
        }
        DPoint3 a = getAnchor();
        DPoint3 b = new DPoint3(a);
        t.transform(b);
        for (int i = 0; i < 4; i++) {
            MPoint p = getPoint(i);
            DPoint3 q = p.getLocation();
            q.x += b.x - a.x;
            q.y += b.y - a.y;
            q.z += b.z - a.z;
            p.setLocation(q);
        }
    }

    private DPoint3 getAnchor() {
        if (tCenter >= 1 && tCenter <= 4) {
            return getPoint(tCenter - 1).getLocation();
        }
        DPoint3 c = new DPoint3();
        calcCenter(c, null);
        return c;
    }

    protected boolean isClosed() {
        return true;
    }

    /**
     * The corners and the edge midpoints.
     */
    public int getPointRefCount() {
        return 8;
    }

    public MPoint getPointRef(int i, CTransform3D t) {
        if (handles == null) {
            handles = new MRectanglePoint[8];
            for (int k = 0; k < 8; k++) {
                handles[k] = new MRectanglePoint(this, k);
            }
        }
        return handles[i];
    }

    public MRectangle clone() {
        MRectangle r = (MRectangle) super.clone();
        r.handles = null;
        return r;
    }
}
