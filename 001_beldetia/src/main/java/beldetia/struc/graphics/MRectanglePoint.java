package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;

/**
 * A handle of a rectangle: a corner (index 0 to 3) or the midpoint of an edge (4: top, 5:
 * right, 6: bottom, 7: left). Moving it moves the sides it lies on.
 */
public class MRectanglePoint extends MPoint {
    private static final long serialVersionUID = 1L;

    /** For each corner, its side along the width (0 left, 1 right) and the height (0 top). */
    private static final int[][] CORNER_SIDES = {{0, 0}, {1, 0}, {1, 1}, {0, 1}};
    /** For each handle, the width and height sides it moves (-1: none). */
    private static final int[][] HANDLE_SIDES = {
        {0, 0}, {1, 0}, {1, 1}, {0, 1}, {-1, 0}, {1, -1}, {-1, 1}, {0, -1}};

    private MRectangle rect;
    private int index;

    MRectanglePoint(MRectangle rect, int index) {
        super(0, 0, 0);
        this.rect = rect;
        this.index = index;
    }

    public MRectangle getParentRect() {
        return rect;
    }

    int getIndex() {
        return index;
    }

    public DPoint3 getLocation() {
        if (index < 4) {
            return rect.getPoint(index).getLocation();
        }
        DPoint3 a = rect.getPoint(index - 4).getLocation();
        DPoint3 b = rect.getPoint((index - 3) % 4).getLocation();
        return new DPoint3((a.x + b.x) / 2, (a.y + b.y) / 2, (a.z + b.z) / 2);
    }

    /**
     * The location follows the rectangle.
     */
    public void setLocation(DPoint3 p) {
    }

    /**
     * Resizes the rectangle so that this handle follows the transform.
     */
    public void transform(CTransform3D t, int opts, CTransform3D trot) {
        DPoint3 o = getLocation();
        DPoint3 n = new DPoint3(o);
        t.transform(n);
        double[] d = {n.x - o.x, n.y - o.y, n.z - o.z};
        DPoint3 p0 = rect.getPoint(0).getLocation();
        double[] u = unit(rect.getPoint(1).getLocation(), p0, new double[] {1, 0, 0});
        double[] v = unit(rect.getPoint(3).getLocation(), p0, new double[] {0, -1, 0});
        double du = d[0] * u[0] + d[1] * u[1] + d[2] * u[2];
        double dv = d[0] * v[0] + d[1] * v[1] + d[2] * v[2];
        int[] hs = HANDLE_SIDES[index];
        for (int j = 0; j < 4; j++) {
            MPoint c = rect.getPoint(j);
            DPoint3 q = c.getLocation();
            if (hs[0] >= 0 && CORNER_SIDES[j][0] == hs[0]) {
                q.x += du * u[0];
                q.y += du * u[1];
                q.z += du * u[2];
            }
            if (hs[1] >= 0 && CORNER_SIDES[j][1] == hs[1]) {
                q.x += dv * v[0];
                q.y += dv * v[1];
                q.z += dv * v[2];
            }
            c.setLocation(q);
        }
        if (rect instanceof MTextBox) {
            ((MTextBox) rect).setAutoSize(false);
        }
    }

    /**
     * The unit vector from b to a, or the default for coinciding points.
     */
    private static double[] unit(DPoint3 a, DPoint3 b, double[] def) {
        double x = a.x - b.x, y = a.y - b.y, z = a.z - b.z;
        double l = Math.sqrt(x * x + y * y + z * z);
        return l < 1e-9 ? def : new double[] {x / l, y / l, z / l};
    }

    public boolean isChildOf(MObject o) {
        return o == rect;
    }

    /**
     * A copy attached to the same rectangle.
     */
    public MRectanglePoint clone() {
        return (MRectanglePoint) super.clone();
    }
}
