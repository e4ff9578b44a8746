package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A line, polyline or arrow. A two-point line can be bent into a circular arc
 * ({@link #setArcAngle}). Each end (TAIL = first point, HEAD = last point) can carry an arrow
 * head and leave a gap (skip) before the point. Lengths are in molecule units.
 */
public class MPolyline extends MObject {
    private static final long serialVersionUID = 1L;

    /** End index of the first point. */
    public static final int TAIL = 0;
    /** End index of the last point. */
    public static final int HEAD = 1;
    /**
     * Arrow flag: the head at this end points backwards, against the direction from the first
     * point to the last. Without it the head at the TAIL end points forwards, into the line.
     */
    public static final int ARROW_BACK_FLAG = 1;

    private static final double DEFAULT_THICKNESS = 0.07;

    private List<MPoint> points = new ArrayList<MPoint>();
    private double thickness = DEFAULT_THICKNESS;
    private double[] arrowLength = new double[2];
    private double[] arrowWidth = new double[2];
    private int[] arrowFlags = new int[2];
    private double[] skip = new double[2];
    private double arcAngle;
    private int flags;

    /** Midpoint handles, built on demand. */
    private transient MMidPoint[] midPoints;

    public MPolyline() {
    }

    public MPolyline(MPoint p1, MPoint p2) {
        points.add(p1);
        points.add(p2);
    }

    /**
     * A copy of l extended with the point p.
     */
    public MPolyline(MPolyline l, MPoint p) {
        l.copyProperties(this);
        points.addAll(l.points);
        points.add(p);
    }

    /**
     * Copies the drawing properties of this line (colour, thickness, arrow heads, skips, arc
     * angle, flags) to l.
     */
    public void copyProperties(MPolyline l) {
        l.setColor(getColor());
        l.setLineColor(getLineColor());
        l.setBackground(getBackground());
        l.thickness = thickness;
        l.arrowLength = (double[]) arrowLength.clone();
        l.arrowWidth = (double[]) arrowWidth.clone();
        l.arrowFlags = (int[]) arrowFlags.clone();
        l.skip = (double[]) skip.clone();
        l.arcAngle = arcAngle;
        l.flags = flags;
    }

    public int getPointCount() {
        return points.size();
    }

    public MPoint getPoint(int i) {
        return points.get(i);
    }

    /**
     * Replaces the points.
     */
    protected void setPointList(MPoint[] p) {
        points.clear();
        for (int i = 0; i < p.length; i++) {
            points.add(p[i]);
        }
        midPoints = null;
    }

    /**
     * The points followed by the midpoints of the segments.
     */
    public int getPointRefCount() {
        int n = points.size();
        return n >= 2 ? 2 * n - 1 : n;
    }

    public MPoint getPointRef(int i, CTransform3D t) {
        int n = points.size();
        if (i < n) {
            return points.get(i);
        }
        if (midPoints == null || midPoints.length != n - 1) {
            midPoints = new MMidPoint[n - 1];
            for (int k = 0; k < n - 1; k++) {
                midPoints[k] = new MMidPoint(this, k);
            }
        }
        return midPoints[i - n];
    }

    public double getThickness() {
        return thickness;
    }

    public void setThickness(double t) {
        thickness = t;
    }

    /** Arc angle of a two-point line in degrees; positive bends counterclockwise, 0 is straight. */
    public double getArcAngle() {
        return arcAngle;
    }

    public void setArcAngle(double a) {
        arcAngle = a;
    }

    /**
     * Radius of the arc of a two-point line, with the chord measured in the frame of t (null:
     * molecule coordinates). Infinite for a straight line.
     */
    public double getArcRadius(CTransform3D t) {
        if (points.size() < 2 || arcAngle == 0) {
            return Double.POSITIVE_INFINITY;
        }
        DPoint3 p1 = points.get(0).getLocation(t);
        DPoint3 p2 = points.get(points.size() - 1).getLocation(t);
        double c = Math.hypot(p2.x - p1.x, p2.y - p1.y);
        double s = Math.abs(Math.sin(Math.toRadians(arcAngle) / 2));
        return s == 0 ? Double.POSITIVE_INFINITY : c / (2 * s);
    }

    public int getArrowFlags(int end) {
        return arrowFlags[end];
    }

    public void setArrowFlags(int end, int f) {
        arrowFlags[end] = f;
    }

    public double getArrowLength(int end) {
        return arrowLength[end];
    }

    public void setArrowLength(int end, double l) {
        arrowLength[end] = l;
    }

    public double getArrowWidth(int end) {
        return arrowWidth[end];
    }

    public void setArrowWidth(int end, double w) {
        arrowWidth[end] = w;
    }

    /** Gap between the end and its point. */
    public double getSkip(int end) {
        return skip[end];
    }

    public void setSkip(int end, double s) {
        skip[end] = s;
    }

    /** Line style flags, kept for the document formats. */
    public int getFlags() {
        return flags;
    }

    public void setFlags(int f) {
        flags = f;
    }

    public boolean isEmpty() {
        return points.isEmpty();
    }

    /**
     * Moves the free points; points attached to atoms or to other objects follow their owners.
     * A scaling transform also scales the thickness, the arrow heads and the skips.
     */
    public void transform(CTransform3D t, int opts, CTransform3D trot) {
        for (int i = 0; i < points.size(); i++) {
            MPoint p = points.get(i);
            if (p.getClass() == MPoint.class) {
                p.transform(t, opts, trot);
            }
        }
        double s = t.getScale();
        if (s > 0 && Math.abs(s - 1) > 1e-9) {
            thickness *= s;
            for (int k = 0; k < 2; k++) {
                arrowLength[k] *= s;
                arrowWidth[k] *= s;
                skip[k] *= s;
            }
        }
    }

    public double distanceFrom(double x, double y, CTransform3D t) {
        double[][] p = path(t, 1);
        if (p.length == 0) {
            return Double.MAX_VALUE;
        }
        if (p.length == 1) {
            return Math.hypot(p[0][0] - x, p[0][1] - y);
        }
        double d = Double.MAX_VALUE;
        for (int i = 0; i + 1 < p.length; i++) {
            d = Math.min(d, segmentDistance(x, y, p[i], p[i + 1]));
        }
        if (isClosed()) {
            d = Math.min(d, segmentDistance(x, y, p[p.length - 1], p[0]));
        }
        return d;
    }

    /**
     * Distance of (x, y) from the segment a-b in the x-y plane.
     */
    protected static double segmentDistance(double x, double y, double[] a, double[] b) {
        double dx = b[0] - a[0], dy = b[1] - a[1];
        double l2 = dx * dx + dy * dy;
        double s = l2 == 0 ? 0 : ((x - a[0]) * dx + (y - a[1]) * dy) / l2;
        s = Math.max(0, Math.min(1, s));
        return Math.hypot(a[0] + s * dx - x, a[1] + s * dy - y);
    }

    /**
     * True for closed outlines (rectangles).
     */
    protected boolean isClosed() {
        return false;
    }

    /**
     * True if the arrow heads are drawn with one barb only.
     */
    protected boolean isHalfHead() {
        return false;
    }

    /**
     * The drawn path in the frame of t: the points, or the sampled arc, shortened at the ends
     * by the skips.
     * @param scale length of one molecule unit in the frame of t
     */
    protected double[][] path(CTransform3D t, double scale) {
        int n = points.size();
        List<DPoint3> q = new ArrayList<DPoint3>();
        if (n == 2 && arcAngle != 0 && !isClosed()) {
            sampleArc(q);
        } else {
            for (int i = 0; i < n; i++) {
                q.add(points.get(i).getLocation());
            }
        }
        double[][] p = new double[q.size()][];
        for (int i = 0; i < p.length; i++) {
            DPoint3 d = q.get(i);
            if (t != null) {
                t.transform(d);
            }
            p[i] = new double[] {d.x, d.y, d.z};
        }
        if (!isClosed() && p.length >= 2) {
            trimStart(p, skip[TAIL] * scale, false);
            trimStart(p, skip[HEAD] * scale, true);
        }
        return p;
    }

    /**
     * Samples the arc of a two-point line in the x-y plane of molecule coordinates.
     */
    private void sampleArc(List<DPoint3> q) {
        DPoint3 a = points.get(0).getLocation();
        DPoint3 b = points.get(1).getLocation();
        double cx = b.x - a.x, cy = b.y - a.y;
        double c = Math.hypot(cx, cy);
        double phi = Math.toRadians(arcAngle);
        double tan = Math.tan(phi / 2);
        if (c == 0 || Math.abs(tan) < 1e-9) {
            q.add(a);
            q.add(b);
            return;
        }
        // centre on the left normal of the chord: rotating a about it by phi gives b
        double h = (c / 2) / tan;
        double ox = (a.x + b.x) / 2 - cy / c * h;
        double oy = (a.y + b.y) / 2 + cx / c * h;
        double r = Math.hypot(a.x - ox, a.y - oy);
        double th0 = Math.atan2(a.y - oy, a.x - ox);
        int ns = Math.max(8, (int) Math.ceil(Math.abs(arcAngle) / 5));
        for (int k = 0; k <= ns; k++) {
            double f = (double) k / ns;
            double th = th0 + phi * f;
            q.add(new DPoint3(ox + r * Math.cos(th), oy + r * Math.sin(th),
                              a.z + (b.z - a.z) * f));
        }
    }

    /**
     * Removes the length d from the start (or the end) of the path p, in place.
     */
    private static void trimStart(double[][] p, double d, boolean fromEnd) {
        int n = p.length;
        int k = 0;
        while (k + 1 < n && d > 0) {
            double[] a = p[fromEnd ? n - 1 - k : k];
            double[] b = p[fromEnd ? n - 2 - k : k + 1];
            double len = Math.sqrt((b[0] - a[0]) * (b[0] - a[0]) + (b[1] - a[1]) * (b[1] - a[1])
                                   + (b[2] - a[2]) * (b[2] - a[2]));
            if (len > d) {
                double f = d / len;
                for (int j = 0; j < 3; j++) {
                    a[j] += (b[j] - a[j]) * f;
                }
                break;
            }
            d -= len;
            k++;
        }
        // the points of wholly skipped segments collapse onto the new end
        double[] e = p[fromEnd ? n - 1 - k : k];
        for (int i = 0; i < k; i++) {
            double[] q = p[fromEnd ? n - 1 - i : i];
            System.arraycopy(e, 0, q, 0, 3);
        }
    }

    public void paint(Graphics g, CTransform3D t, int lineWidth, Color fg, Color selColor,
                      Object extra) {
        double scale = t != null ? t.getScale() : 1;
        double[][] p = path(t, scale);
        if (p.length == 0) {
            return;
        }
        Color c = drawColor(getColor(), fg, selColor);
        float w = (float) Math.max(Math.max(1, lineWidth), thickness * scale);
        Graphics2D g2 = g instanceof Graphics2D ? (Graphics2D) g : null;
        java.awt.Stroke oldStroke = g2 != null ? g2.getStroke() : null;
        if (g2 != null) {
            g2.setStroke(new BasicStroke(w, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        }
        // the line stops inside outward heads, so that it does not show beyond their tips
        double[][] lp = p;
        if (!isClosed() && p.length >= 2) {
            lp = new double[p.length][];
            for (int i = 0; i < p.length; i++) {
                lp[i] = (double[]) p[i].clone();
            }
            for (int end = 0; end < 2; end++) {
                boolean back = (arrowFlags[end] & ARROW_BACK_FLAG) != 0;
                if ((end == HEAD) != back && arrowLength[end] > 0 && arrowWidth[end] > 0) {
                    trimStart(lp, arrowLength[end] * scale / 2, end == HEAD);
                }
            }
        }
        GeneralPath gp = new GeneralPath();
        gp.moveTo((float) lp[0][0], (float) lp[0][1]);
        for (int i = 1; i < lp.length; i++) {
            gp.lineTo((float) lp[i][0], (float) lp[i][1]);
        }
        if (isClosed()) {
            gp.closePath();
            Color bg = getBackground();
            if (bg != null && g2 != null) {
                g2.setColor(bg);
                g2.fill(gp);
            }
            Color lc = getLineColor();
            c = drawColor(lc != null ? lc : getColor(), fg, selColor);
        }
        g.setColor(c);
        if (g2 != null) {
            g2.draw(gp);
        } else {
            for (int i = 0; i + 1 < lp.length; i++) {
                g.drawLine((int) Math.round(lp[i][0]), (int) Math.round(lp[i][1]),
                           (int) Math.round(lp[i + 1][0]), (int) Math.round(lp[i + 1][1]));
            }
        }
        if (!isClosed() && p.length >= 2) {
            paintHead(g, p, TAIL, scale);
            paintHead(g, p, HEAD, scale);
        }
        if (g2 != null) {
            g2.setStroke(oldStroke);
        }
    }

    /**
     * Draws the arrow head of one end, if it has one.
     */
    private void paintHead(Graphics g, double[][] p, int end, double scale) {
        double len = arrowLength[end] * scale;
        double wid = arrowWidth[end] * scale;
        if (len <= 0 || wid <= 0) {
            return;
        }
        int n = p.length;
        double[] e = end == HEAD ? p[n - 1] : p[0];
        // direction along the path at this end, from the first point towards the last
        double[] o = null;
        for (int k = 1; k < n && o == null; k++) {
            double[] q = end == HEAD ? p[n - 1 - k] : p[k];
            if (q[0] != e[0] || q[1] != e[1]) {
                o = q;
            }
        }
        if (o == null) {
            return;
        }
        double dx = end == HEAD ? e[0] - o[0] : o[0] - e[0];
        double dy = end == HEAD ? e[1] - o[1] : o[1] - e[1];
        double dl = Math.hypot(dx, dy);
        dx /= dl;
        dy /= dl;
        boolean back = (arrowFlags[end] & ARROW_BACK_FLAG) != 0;
        double tipx, tipy, basex, basey;
        if (end == HEAD && !back || end == TAIL && back) {
            // the head points outwards: tip at the end
            if (end == TAIL) {
                dx = -dx;
                dy = -dy;
            }
            tipx = e[0];
            tipy = e[1];
            basex = tipx - dx * len;
            basey = tipy - dy * len;
        } else {
            // the head points inwards: base at the end
            if (end == HEAD) {
                dx = -dx;
                dy = -dy;
            }
            basex = e[0];
            basey = e[1];
            tipx = basex + dx * len;
            tipy = basey + dy * len;
        }
        double nx = -dy * wid / 2, ny = dx * wid / 2;
        java.awt.Polygon head = new java.awt.Polygon();
        head.addPoint((int) Math.round(tipx), (int) Math.round(tipy));
        head.addPoint((int) Math.round(basex + nx), (int) Math.round(basey + ny));
        if (isHalfHead()) {
            head.addPoint((int) Math.round(basex), (int) Math.round(basey));
        } else {
            head.addPoint((int) Math.round(basex - nx), (int) Math.round(basey - ny));
        }
        Graphics2D g2 = g instanceof Graphics2D ? (Graphics2D) g : null;
        java.awt.Stroke st = g2 != null ? g2.getStroke() : null;
        if (g2 != null) {
            g2.setStroke(new BasicStroke(1f));
        }
        g.fillPolygon(head);
        g.drawPolygon(head);
        if (g2 != null) {
            g2.setStroke(st);
        }
    }

    public MPolyline clone() {
        MPolyline l = (MPolyline) super.clone();
        l.points = new ArrayList<MPoint>();
        for (int i = 0; i < points.size(); i++) {
            MPoint p = points.get(i);
            // points of other objects stay shared, so the copy stays attached to them
            boolean own = p.getClass() == MPoint.class || p instanceof MAtomSetPoint;
            l.points.add(own ? p.clone() : p);
        }
        l.arrowLength = (double[]) arrowLength.clone();
        l.arrowWidth = (double[]) arrowWidth.clone();
        l.arrowFlags = (int[]) arrowFlags.clone();
        l.skip = (double[]) skip.clone();
        l.midPoints = null;
        return l;
    }

    public void replaceRefs(Map<Object, Object> map) {
        for (int i = 0; i < points.size(); i++) {
            MPoint p = points.get(i);
            if (p instanceof MAtomSetPoint) {
                p.replaceRefs(map);
            } else if (p instanceof MRectanglePoint) {
                MRectanglePoint rp = (MRectanglePoint) p;
                Object r = map.get(rp.getParentRect());
                if (r != null) {
                    points.set(i, ((MRectangle) r).getPointRef(rp.getIndex(), null));
                }
            } else if (p instanceof MMidPoint) {
                MMidPoint mp = (MMidPoint) p;
                Object o = map.get(mp.getParentLine());
                if (o != null) {
                    MPolyline pl = (MPolyline) o;
                    points.set(i, pl.getPointRef(pl.getPointCount() + mp.getIndex(), null));
                }
            }
        }
    }
}
