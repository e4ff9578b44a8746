package beldetia.struc;

import java.awt.Color;
import java.awt.Graphics;
import java.io.Serializable;
import java.util.Map;

/**
 * An object of a document: a chemical structure, a line or arrow, a rectangle, a text box or a
 * point. Points are in molecule coordinates; the <code>CTransform3D</code> arguments map them to
 * another frame (the view rotation for picking, the full molecule-to-screen transform for
 * painting).
 */
public abstract class MObject implements Cloneable, Serializable {
    private static final long serialVersionUID = 1L;

    private Color color;
    private Color lineColor;
    private Color background;
    private boolean selected;

    /** Set by the document while the pointer is over the object. */
    transient boolean highlighted;

    /** Set by the document while the object has the keyboard focus. */
    transient boolean focused;

    /**
     * The number of points that define the object.
     */
    public abstract int getPointCount();

    /**
     * The i-th defining point (the stored point object itself).
     */
    public abstract MPoint getPoint(int i);

    /**
     * The number of points that can be pointed at and dragged (the defining points and any
     * handles such as midpoints).
     */
    public int getPointRefCount() {
        return getPointCount();
    }

    /**
     * The i-th point that can be pointed at.
     * @param t the view transform, or null
     */
    public MPoint getPointRef(int i, CTransform3D t) {
        return getPoint(i);
    }

    /**
     * Transforms the object.
     * @param t the transform in molecule coordinates
     * @param opts bit 1: the object is moved on its own, not as part of a group
     * @param trot the view rotation, or null
     */
    public abstract void transform(CTransform3D t, int opts, CTransform3D trot);

    /**
     * Distance of the object from the point (x, y) in the frame of t, measured in the x-y
     * plane. Double.MAX_VALUE if the object cannot be pointed at.
     */
    public abstract double distanceFrom(double x, double y, CTransform3D t);

    /**
     * Draws the object.
     * @param g the graphics
     * @param t molecule to screen transform
     * @param lineWidth the least line width in pixels (0: the object's own thickness)
     * @param fg colour of objects without a colour of their own (the caller's selection colour
     *        for selected objects)
     * @param selColor colour of selected and highlighted objects, or null to use fg
     * @param extra not used by the objects of this package; callers pass null
     */
    public abstract void paint(Graphics g, CTransform3D t, int lineWidth, Color fg,
                               Color selColor, Object extra);

    /**
     * Puts the centre of the bounding box of the points, in the frame of t, into p.
     * @param t transform, or null for molecule coordinates
     */
    public void calcCenter(DPoint3 p, CTransform3D t) {
        int n = getPointCount();
        double[] b = null;
        for (int i = 0; i < n; i++) {
            DPoint3 q = getPoint(i).getLocation(t);
            b = addToBounds(b, q);
        }
        if (b == null) {
            p.x = p.y = p.z = 0;
        } else {
            p.x = (b[0] + b[3]) / 2;
            p.y = (b[1] + b[4]) / 2;
            p.z = (b[2] + b[5]) / 2;
        }
    }

    /**
     * Extends the bounds {xmin, ymin, zmin, xmax, ymax, zmax} with a point; null starts new
     * bounds.
     */
    protected static double[] addToBounds(double[] b, DPoint3 q) {
        if (b == null) {
            return new double[] {q.x, q.y, q.z, q.x, q.y, q.z};
        }
        b[0] = Math.min(b[0], q.x);
        b[1] = Math.min(b[1], q.y);
        b[2] = Math.min(b[2], q.z);
        b[3] = Math.max(b[3], q.x);
        b[4] = Math.max(b[4], q.y);
        b[5] = Math.max(b[5], q.z);
        return b;
    }

    /**
     * True if this object is a part of o (a point or handle of it).
     */
    public boolean isChildOf(MObject o) {
        if (o == null || o == this) {
            return false;
        }
        for (int i = 0; i < o.getPointRefCount(); i++) {
            if (o.getPointRef(i, null) == this) {
                return true;
            }
        }
        return false;
    }

    /**
     * True if the object has nothing to show.
     */
    public boolean isEmpty() {
        return false;
    }

    /**
     * True for parts of other objects (points), which are selected through their parent.
     */
    public boolean isInternalSelectable() {
        return false;
    }

    /**
     * True if the object can be dragged on its own.
     */
    public boolean isTransformable() {
        return false;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean s) {
        selected = s;
    }

    /**
     * True while the pointer is over the object.
     */
    public boolean isHighlighted() {
        return highlighted;
    }

    /**
     * True while the object has the keyboard focus of its document.
     */
    protected boolean isFocused() {
        return focused;
    }

    /** Colour of the object (lines and text); null for the default. */
    public Color getColor() {
        return color;
    }

    public void setColor(Color c) {
        color = c;
    }

    /** Colour of the outline of closed objects; null for the colour of the object. */
    public Color getLineColor() {
        return lineColor;
    }

    public void setLineColor(Color c) {
        lineColor = c;
    }

    /** Fill colour of closed objects; null for no fill. */
    public Color getBackground() {
        return background;
    }

    public void setBackground(Color c) {
        background = c;
    }

    /**
     * A copy of the object. Points that refer to atoms keep referring to the same atoms.
     */
    public MObject clone() {
        try {
            MObject o = (MObject) super.clone();
            o.highlighted = false;
            o.focused = false;
            return o;
        } catch (CloneNotSupportedException ex) {
            throw new InternalError(ex.toString());
        }
    }

    /**
     * After a document is cloned, replaces references to atoms and objects of the original
     * document by their copies.
     * @param map original atom or object to its copy
     */
    public void replaceRefs(Map<Object, Object> map) {
    }

    /**
     * The colour to draw with: the selection colour for selected and highlighted objects, else
     * the own colour or the default.
     */
    protected Color drawColor(Color own, Color fg, Color selColor) {
        if ((selected || highlighted) && selColor != null) {
            return selColor;
        }
        if (selected || highlighted) {
            return fg != null ? fg : Color.black;
        }
        if (own != null) {
            return own;
        }
        return fg != null ? fg : Color.black;
    }
}
