package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;

/**
 * The middle of a segment of a line (of the arc for a bent two-point line). Dragging it moves
 * the whole line.
 */
public class MMidPoint extends MPoint {
    private static final long serialVersionUID = 1L;

    private MPolyline line;
    private int index;

    MMidPoint(MPolyline line, int index) {
        super(0, 0, 0);
        this.line = line;
        this.index = index;
    }

    public MPolyline getParentLine() {
        return line;
    }

    /** The index of the segment. */
    int getIndex() {
        return index;
    }

    public DPoint3 getLocation() {
        if (line.getPointCount() == 2 && line.getArcAngle() != 0) {
            double[][] p = line.path(null, 0);
            double[] m = p[p.length / 2];
            if (p.length % 2 == 0) {
                double[] m0 = p[p.length / 2 - 1];
                return new DPoint3((m[0] + m0[0]) / 2, (m[1] + m0[1]) / 2, (m[2] + m0[2]) / 2);
            }
            return new DPoint3(m[0], m[1], m[2]);
        }
        DPoint3 a = line.getPoint(index).getLocation();
        DPoint3 b = line.getPoint(index + 1).getLocation();
        return new DPoint3((a.x + b.x) / 2, (a.y + b.y) / 2, (a.z + b.z) / 2);
    }

    /**
     * The location follows the line.
     */
    public void setLocation(DPoint3 p) {
    }

    /**
     * Moves the whole line.
     */
    public void transform(CTransform3D t, int opts, CTransform3D trot) {
        line.transform(t, opts, trot);
    }

    public boolean isChildOf(MObject o) {
        return o == line;
    }
}
