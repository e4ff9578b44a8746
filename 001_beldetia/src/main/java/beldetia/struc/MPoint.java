package beldetia.struc;

import java.awt.Color;
import java.awt.Graphics;

/**
 * A point of a graphics object, or a free point. Points compare equal when their locations are
 * equal.
 */
public class MPoint extends MObject {
    private static final long serialVersionUID = 1L;

    private double x, y, z;

    public MPoint(DPoint3 p) {
        this(p.x, p.y, p.z);
    }

    public MPoint(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * The location in molecule coordinates, as a new point.
     */
    public DPoint3 getLocation() {
        return new DPoint3(x, y, z);
    }

    /**
     * The location transformed by t (null: no transform), as a new point.
     */
    public DPoint3 getLocation(CTransform3D t) {
        DPoint3 p = getLocation();
        if (t != null) {
            t.transform(p);
        }
        return p;
    }

    /**
     * Moves the point to p (molecule coordinates).
     */
    public void setLocation(DPoint3 p) {
        x = p.x;
        y = p.y;
        z = p.z;
    }

    public int getPointCount() {
        return 1;
    }

    public MPoint getPoint(int i) {
        if (i != 0) {
            throw new IndexOutOfBoundsException("point index " + i);
        }
        return this;
    }

    public void transform(CTransform3D t, int opts, CTransform3D trot) {
        DPoint3 p = getLocation();
        t.transform(p);
        setLocation(p);
    }

    public double distanceFrom(double px, double py, CTransform3D t) {
        DPoint3 p = getLocation(t);
        return Math.hypot(p.x - px, p.y - py);
    }

    /**
     * Points are parts of other objects.
     */
    public boolean isInternalSelectable() {
        return true;
    }

    public boolean isTransformable() {
        return true;
    }

    /**
     * Draws a small square at the point.
     */
    public void paint(Graphics g, CTransform3D t, int lineWidth, Color fg, Color selColor,
                      Object extra) {
        DPoint3 p = getLocation(t);
        g.setColor(drawColor(getColor(), fg, selColor));
        int px = (int) Math.round(p.x);
        int py = (int) Math.round(p.y);
        g.fillRect(px - 2, py - 2, 5, 5);
    }

    public MPoint clone() {
        return (MPoint) super.clone();
    }

    /**
     * Equal locations.
     */
    public boolean equals(Object o) {
        if (!(o instanceof MPoint)) {
            return false;
        }
        return getLocation().equals(((MPoint) o).getLocation());
    }

    public int hashCode() {
        return getLocation().hashCode();
    }

    public String toString() {
        return getClass().getName() + getLocation();
    }
}
