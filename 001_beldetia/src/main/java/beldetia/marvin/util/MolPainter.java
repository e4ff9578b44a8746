/*
 * Draws molecules, reactions, R-group molecules and document graphics onto Java2D graphics, and
 * converts points between model and screen coordinates. The mapping depends on painter state
 * shared by every method: the view transform rtrans (with its lazily inverted copy), the scale,
 * the bounds, the scroll corner, the screen size and the centring flag, so setBoundsFor or
 * setBoundsXYRR should run before offsets, getBounds or painting are used. Painting goes
 * paintDocument or paintMolecule, then prepare, then paintGraph, which splits the graph with
 * collectParts and hands each plain part to paintPlain. paintPlain builds one AtomView per atom
 * and draws either the 2D labels and bonds or the depth-sorted 3D styles. The highlight and
 * multipage methods draw overlays on their own copies of the Graphics.
 */
package beldetia.marvin.util;

import beldetia.marvin.paint.internal.LinePainter;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.PageSettings;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Draws molecules and documents with Java2D.
 * <p>
 * Coordinates: a model point p is first rotated (and zoomed) by the view transform R
 * ({@link #getRTransformRef()}), then mapped to the screen by x' = k x + ox, y' = -k y + oy,
 * z' = k z, where k = scale / 1.54, so the scale is the length of a C-C bond (1.54) in pixels.
 * The offset (ox, oy) puts the bounds set by <code>setBoundsFor</code> into the middle of the
 * screen when centralized, otherwise their upper left corner at a margin from the origin;
 * the corner ({@link #setCorner}) is subtracted from both (scroll position).
 */
public class MolPainter {
    /**
     * Model length of a C-C bond; the scale is its length in pixels.
     */
    private static final double CC = 1.54;
    /**
     * Default pixels per C-C bond: with CC = 1.54 this gives k = 28 / 1.54, about 18.2 pixels per
     * model unit.
     */
    private static final double DEFAULT_SCALE = 28;
    /**
     * Upper limit of the fitted scales, so that a single atom does not fill a window.
     */
    private static final double MAX_FIT_SCALE = 60;
    /**
     * Property key under which storeRTransformInDocument writes the view transform text and
     * setRTransformFromDocument reads it back.
     */
    private static final String TRANSFORM_KEY = "beldetia.string.ctransform3d";

    /**
     * Colours, fonts, display options and thicknesses are read from this object on each drawing
     * call, so changes to it show at the next paint; the reference itself is never replaced.
     */
    private final MolPainterCommon common;
    /**
     * Kept positive: setScale ignores values of zero or less and transform only multiplies it by a
     * positive factor, so k() never divides calcMolP by zero.
     */
    private double scale = DEFAULT_SCALE;
    private double atomSize = 0.4;
    /**
     * The same object is handed out by getRTransformRef and is only ever overwritten field by
     * field (copy, setIdentity), never replaced, so callers holding the reference keep seeing the
     * live transform.
     */
    private final CTransform3D rtrans = new CTransform3D();
    /**
     * Cached inverse of rtrans; every method that may change rtrans sets it to null, and
     * getInvRTransformRef rebuilds it on demand.
     */
    private CTransform3D rtransInv = null;
    private Point corner = new Point(0, 0);
    private Dimension screen = new Dimension(0, 0);
    private boolean centralized = false;
    /**
     * Bounds of the current drawing in view space, that is, after rtrans; offsetX and offsetY
     * place them on the screen.
     */
    private double bxmin, bymin, bzmin, bxmax, bymax, bzmax;
    /**
     * Label font cache; labelFont compares the size and the base font against the two fields below
     * before reusing it.
     */
    private Font fontCache = null;
    private double fontCacheSize = -1;
    private Font fontCacheBase = null;
    /**
     * Set by updateMultipage and paintMultipage; paintMultipageInfo reads it because it gets no
     * document.
     */
    private PageSettings lastPageSettings = null;

    public MolPainter(MolPainterCommon c) {
        // The bounds keep their default of zero, so until bounds are set the model origin is drawn
        // at the margin from the corner.
        common = c;
    }

    /**
     * Creates a painter whose bounds are the box of centre (x, y) and half sizes (rx, ry).
     */
    public MolPainter(MolPainterCommon c, double x, double y, double rx, double ry) {
        common = c;
        // Bounds are set before any other call so the offsets are defined from the start.
        setBoundsXYRR(x, y, rx, ry);
    }

    /**
     * Creates the painter of the bond-type buttons and menu icons: a fresh setting, a short
     * bond centred in its cell.
     */
    public static MolPainter createBondPainter() {
        // A separate settings object, so the thin wires and narrow bond spacing chosen here do not
        // reach any other painter.
        MolPainterCommon c = new MolPainterCommon();
        c.setBondSpacing(0.2);
        c.setWireThickness(0.08);
        // Half sizes of 0.77 give a box 1.54 wide, exactly one C-C bond, centred on the origin.
        MolPainter p = new MolPainter(c, 0, 0, 0.77, 0.77);
        p.setCentralized(true);
        // 20 pixels per bond; with bond spacing 0.2 the lines of a double bond lie 4 pixels apart
        // and wires are 0.08 * 20 = 1.6 pixels thick.
        p.setScale(20);
        p.setAtomSize(0.8);
        return p;
    }

    public MolPainterCommon getCommon() {
        return common;
    }

    // ================================================================== scale and geometry

    public double getScale() {
        return scale;
    }

    public void setScale(double s) {
        // Zero or negative values are ignored and the old scale stays.
        if (s > 0) {
            scale = s;
        }
    }

    public double getAtomSize() {
        return atomSize;
    }

    /**
     * Sets the height of atom labels, in C-C bond lengths.
     */
    public void setAtomSize(double l) {
        // Label height in pixels is atomSize * scale; for example 0.4 * 28 = 11.2 pixels.
        if (l > 0) {
            atomSize = l;
            resetFonts();
        }
    }

    public Point getCorner() {
        // A copy, so the scroll position only changes through setCorner.
        return new Point(corner);
    }

    public void setCorner(Point p) {
        // Copied so that later changes to the caller's point do not move the drawing.
        corner = new Point(p);
    }

    public void setScreen(Dimension d) {
        screen = new Dimension(d);
    }

    public void setCentralized(boolean c) {
        centralized = c;
    }

    /**
     * Pixels per model unit.
     */
    private double k() {
        // Example: scale 28 gives 28 / 1.54 = 18.18 pixels per model unit.
        return scale / CC;
    }

    /**
     * Margin around the bounds, in pixels: room for the labels of the outermost atoms with
     * their hydrogens and charges (about one and a half label heights).
     */
    private double pad(double s) {
        // Example: atomSize 0.4 in a 2D rendering gives padFactor 0.6, so at scale 28 the margin
        // is 0.6 * 28 + 2 = 18.8 pixels; the extra 2 pixels keep thin outlines off the edge.
        return padFactor() * s + 2;
    }

    /**
     * The margin per unit of scale: one and a half label heights, or the largest ball of the
     * spacefill (2 model units) and ball-and-stick renderings.
     */
    private double padFactor() {
        // Labels are atomSize C-C lengths high, so one and a half of them is atomSize * 1.5 in
        // units of the scale.
        double f = atomSize * 1.5;
        int style = common.getRenderingIndex();
        // Rendering index 4: 2 model units are 2 / 1.54 = 1.30 bond lengths, which becomes the
        // lower limit of the margin factor.
        if (style == 4) {
            f = Math.max(f, 2.0 / CC);
        } else if (style == 3) {
            // Rendering index 3: the ball radius, halved, in bond lengths, if it exceeds the label
            // margin.
            f = Math.max(f, common.getBallRadius() * 0.5);
        }
        return f;
    }

    private double offsetX() {
        double k = k();
        // Centred: the middle of the bounds goes to the middle of the screen, e.g. width 400 and x
        // bounds -2..2 give ox = 200. Otherwise the left bound lands at the margin: bxmin = -2, k
        // = 18.18 and pad 18.8 give ox = 18.8 + 36.4 = 55.2.
        double ox = centralized ? screen.width / 2.0 - k * (bxmin + bxmax) / 2
                                : pad(scale) - k * bxmin;
        // The scroll corner shifts the whole picture; a corner x of 50 moves everything 50 pixels
        // left.
        return ox - corner.x;
    }

    private double offsetY() {
        double k = k();
        // Screen y grows downwards, so the top of the drawing is bymax: with bymax = 1 and pad
        // 18.8, oy = 18.8 + 18.2 = 37 puts the top bound 18.8 pixels below the corner.
        double oy = centralized ? screen.height / 2.0 + k * (bymin + bymax) / 2
                                : pad(scale) + k * bymax;
        return oy - corner.y;
    }

    /**
     * Returns the full model-to-screen transform: the view transform followed by the screen
     * mapping.
     */
    public CTransform3D getTransformMatrix() {
        // The screen mapping as a matrix: diagonal k, -k, k and translation (offsetX, offsetY, 0),
        // matching calcGP term by term.
        double k = k();
        CTransform3D s = new CTransform3D();
        s.m00 = k;
        s.m11 = -k;
        s.m22 = k;
        s.m03 = offsetX();
        s.m13 = offsetY();
        // Multiplying the screen matrix by rtrans on the right makes rtrans act on the point
        // first, as in calcGP.
        s.mul(rtrans);
        return s;
    }

    /**
     * Maps a model point to screen coordinates in place.
     */
    public void calcGP(DPoint3 p) {
        // The point is overwritten in place, so callers pass a point they own or a copy.
        rtrans.transform(p);
        double k = k();
        p.x = k * p.x + offsetX();
        p.y = -k * p.y + offsetY();
        // Depth is scaled but not offset; it is used only to order items in the 3D renderings.
        p.z = k * p.z;
    }

    /**
     * Returns the screen point of a model point.
     */
    public Point calcGP(double x, double y, double z) {
        DPoint3 p = new DPoint3(x, y, z);
        calcGP(p);
        // Rounded to the nearest pixel; the unrounded values stay available through
        // calcGP(DPoint3).
        return new Point((int) Math.round(p.x), (int) Math.round(p.y));
    }

    /**
     * Returns the model point shown at the screen point (x, y), at screen depth 0.
     */
    public DPoint3 calcMolP(int x, int y) {
        double k = k();
        // Undoes the screen mapping of calcGP: x = (x' - ox) / k and y = -(y' - oy) / k, with
        // view-space z set to 0.
        DPoint3 p = new DPoint3((x - offsetX()) / k, -(y - offsetY()) / k, 0);
        // The cached inverse is used; if rtrans could not be inverted it is the identity, so the
        // result is only right in that case for an unrotated, unzoomed view.
        getInvRTransformRef().transform(p);
        return p;
    }

    /**
     * Sets the bounds to the box of centre (x, y) and half sizes (rx, ry) in view space.
     */
    public void setBoundsXYRR(double x, double y, double rx, double ry) {
        // The box is flat: z bounds are zero.
        bxmin = x - rx;
        bxmax = x + rx;
        bymin = y - ry;
        bymax = y + ry;
        bzmin = 0;
        bzmax = 0;
    }

    /**
     * Sets the bounds to those of the document: atoms, graphic objects and reaction arrow.
     */
    public void setBoundsFor(MDocument doc) {
        // The document's main graph, its reaction arrow and its non-structure objects all count.
        double[] b = calcBounds(doc, null, true);
        setBounds(b);
    }

    /**
     * Sets the bounds to those of the molecule, with its document's graphic objects if
     * <code>withObjects</code>.
     */
    public void setBoundsFor(Molecule m, boolean withObjects) {
        MDocument doc = m.getDocument();
        // Graphic objects count only when the molecule is its document's main graph; for any other
        // molecule only its atoms and arrow are measured.
        double[] b = withObjects && doc != null && doc.getMainMoleculeGraph() == m
                ? calcBounds(doc, null, true) : calcBounds(null, m, false);
        setBounds(b);
    }

    /**
     * As {@link #setBoundsFor(Molecule, boolean)}, and centres the drawing on the bounds if
     * <code>centre</code>.
     */
    public void setBoundsFor(Molecule m, boolean withObjects, boolean centre) {
        setBoundsFor(m, withObjects);
        // Bounds are computed first, so centring takes effect on the new bounds at the next offset
        // calculation.
        setCentralized(centre);
    }

    private void setBounds(double[] b) {
        // No atoms or objects: an empty box at the origin, so getBounds returns just the margins.
        if (b == null) {
            setBoundsXYRR(0, 0, 0, 0);
            return;
        }
        bxmin = b[0];
        bymin = b[1];
        bzmin = b[2];
        bxmax = b[3];
        bymax = b[4];
        bzmax = b[5];
    }

    /**
     * Bounds {xmin, ymin, zmin, xmax, ymax, zmax} in view space (after the view transform),
     * or null if there is nothing.
     */
    private double[] calcBounds(MDocument doc, MoleculeGraph mg, boolean objects) {
        // Starts with minima at the largest and maxima at the smallest value, so the first point
        // sets every entry; if no point is added the test at the end returns null.
        double[] b = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE,
                      -Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        if (doc != null) {
            // A document replaces any graph passed in by its own main graph.
            mg = doc.getMainMoleculeGraph();
        }
        List<MoleculeGraph> parts = new ArrayList<MoleculeGraph>();
        if (mg != null) {
            collectParts(mg, parts);
        }
        DPoint3 p = new DPoint3();
        for (MoleculeGraph g : parts) {
            for (int i = 0; i < g.getAtomCount(); i++) {
                // The same point object is refilled for each atom, which is possible because
                // addToBounds only reads it after transforming.
                g.getAtom(i).getLocation(p);
                addToBounds(b, p);
            }
        }
        // For a reaction (also one under an R-group root) the arrow ends are added, whether stored
        // or derived from the gap between reactants and products.
        RxnMolecule rxn = reactionOf(mg);
        if (rxn != null) {
            DPoint3[] arrow = arrowOf(rxn);
            if (arrow != null) {
                addToBounds(b, arrow[0]);
                addToBounds(b, arrow[1]);
            }
        }
        if (doc != null && objects) {
            for (int i = 0; i < doc.getObjectCount(); i++) {
                MObject o = doc.getObject(i);
                if (o instanceof MChemicalStruct) {
                    // Structure objects add no points here; the atoms counted are those of the
                    // main graph above.
                    continue;
                }
                for (int j = 0; j < o.getPointCount(); j++) {
                    // Wrapped in a new DPoint3 because addToBounds transforms its argument in
                    // place.
                    addToBounds(b, new DPoint3(o.getPoint(j).getLocation()));
                }
            }
        }
        // Minimum x still above maximum x means no point was added, so there is nothing to bound.
        return b[0] <= b[3] ? b : null;
    }

    private void addToBounds(double[] b, DPoint3 p) {
        // Transforms the caller's point in place into view space before comparing.
        rtrans.transform(p);
        b[0] = Math.min(b[0], p.x);
        b[1] = Math.min(b[1], p.y);
        b[2] = Math.min(b[2], p.z);
        b[3] = Math.max(b[3], p.x);
        b[4] = Math.max(b[4], p.y);
        b[5] = Math.max(b[5], p.z);
    }

    /**
     * Returns the corners of the molecule's bounds in model coordinates, {x1, y1, z1, x2, y2,
     * z2}, chosen so that {@link #calcGP(DPoint3)} maps the first to the upper left and the
     * second to the lower right screen corner; null for an empty molecule.
     */
    public double[] preCalcBounds(Molecule mol) {
        double[] b = calcBounds(null, mol, false);
        if (b == null) {
            return null;
        }
        // Screen y is flipped, so the upper left screen corner belongs to view-space (xmin, ymax);
        // the first point also takes zmax and the second zmin.
        DPoint3 p1 = new DPoint3(b[0], b[4], b[5]);
        DPoint3 p2 = new DPoint3(b[3], b[1], b[2]);
        // The view-space corners are mapped back to model space, so calcGP applied to them
        // restores the view-space corners.
        CTransform3D inv = getInvRTransformRef();
        inv.transform(p1);
        inv.transform(p2);
        return new double[] {p1.x, p1.y, p1.z, p2.x, p2.y, p2.z};
    }

    /**
     * Returns the area of the bounds with their margin on the screen. Its size is what the
     * drawing needs; its position is where it is drawn.
     */
    public Rectangle getBounds() {
        double k = k();
        double pad = pad(scale);
        // Screen x of the left bound minus the margin; with the offsets above this equals pad -
        // corner.x when not centred, i.e. the rectangle starts at -corner.x.
        double x = k * bxmin + offsetX() - pad;
        // The top uses bymax because of the flipped y axis.
        double y = -k * bymax + offsetY() - pad;
        // Example: bounds 3 model units wide at scale 28 give ceil(18.18 * 3 + 2 * 18.8) =
        // ceil(92.1) = 93 pixels.
        int w = (int) Math.ceil(k * (bxmax - bxmin) + 2 * pad);
        int h = (int) Math.ceil(k * (bymax - bymin) + 2 * pad);
        return new Rectangle((int) Math.floor(x), (int) Math.floor(y), w, h);
    }

    /**
     * Returns the size of the document drawn at scale <code>s</code>, at the origin.
     */
    public Rectangle getBoundsFor(MDocument doc, double s) {
        // Unlike getBounds, neither this painter's bounds nor its scale are changed.
        return sizeOf(calcBounds(doc, null, true), s);
    }

    /**
     * Returns the size of the molecules drawn at scale <code>s</code>, at the origin.
     */
    public Rectangle getBoundsFor(Molecule[] mols, double s) {
        double[] all = null;
        for (int i = 0; i < mols.length; i++) {
            // Null entries are skipped; if every entry is null or empty the result is a rectangle
            // of just the margins.
            if (mols[i] == null) {
                continue;
            }
            MDocument doc = mols[i].getDocument();
            // As in setBoundsFor: graphic objects count only for the main graph of a document.
            double[] b = doc != null && doc.getMainMoleculeGraph() == mols[i]
                    ? calcBounds(doc, null, true) : calcBounds(null, mols[i], false);
            all = union(all, b);
        }
        return sizeOf(all, s);
    }

    private static double[] union(double[] a, double[] b) {
        // A null box is treated as empty, so union(null, b) is b and union(null, null) is null.
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        double[] r = new double[6];
        // Entries 0-2 are minima and 3-5 maxima, merged component by component.
        for (int i = 0; i < 3; i++) {
            r[i] = Math.min(a[i], b[i]);
            r[i + 3] = Math.max(a[i + 3], b[i + 3]);
        }
        return r;
    }

    private Rectangle sizeOf(double[] b, double s) {
        // No bounds gives zero extent, so the size is twice the margin at scale s.
        double w = b == null ? 0 : b[3] - b[0];
        double h = b == null ? 0 : b[4] - b[1];
        double k = s / CC;
        double pad = pad(s);
        // Example: extent 3 at s = 28 gives 93 x 93 for a square box; the margin is computed for
        // s, not for the painter's scale.
        return new Rectangle(0, 0, (int) Math.ceil(k * w + 2 * pad),
                             (int) Math.ceil(k * h + 2 * pad));
    }

    /**
     * Returns the largest scale at which the bounds with their margins fit into
     * <code>d</code>, at most {@value #MAX_FIT_SCALE}.
     */
    public double maxScale(Dimension d) {
        // The bounds are in view space, so the current rotation and zoom of rtrans are included.
        return fitScale(d, bxmax - bxmin, bymax - bymin);
    }

    private double fitScale(Dimension d, double w, double h) {
        // width = s * (w / 1.54 + 2 padFactor) + 4 <= d.width, the same for the height
        double c = 2 * padFactor();
        // Example: d.width 404, w 3.08 and padFactor 0.6 give 400 / (2 + 1.2) = 125, which the cap
        // lowers to 60.
        double sw = (d.width - 4) / (w / CC + c);
        double sh = (d.height - 4) / (h / CC + c);
        double s = Math.min(Math.min(sw, sh), MAX_FIT_SCALE);
        // A window smaller than the 4-pixel border gives a negative scale; 1 is used instead so
        // the scale stays positive.
        return s > 0 ? s : 1;
    }

    /**
     * Fits the given molecule graphs (or the selection) into the canvas: sets the scale and
     * returns the rectangle whose position is the scroll offset that centres them, with
     * <code>margin</code> extra pixels around them.
     */
    public Rectangle fitFragment(boolean selection, MoleculeGraph[] mgs, int margin,
                                 Dimension canvas) {
        // Bounds of all non-null graphs, atoms only, in view space.
        double[] b = null;
        if (mgs != null) {
            for (int i = 0; i < mgs.length; i++) {
                if (mgs[i] != null) {
                    b = union(b, calcBounds(null, mgs[i], false));
                }
            }
        }
        if (b == null) {
            // Nothing to fit: the scale is unchanged and the whole canvas at the origin is
            // returned.
            return new Rectangle(0, 0, canvas.width, canvas.height);
        }
        // The margin is taken off both sides before fitting, and at least one pixel is left so
        // fitScale always gets a positive area.
        Dimension d = new Dimension(Math.max(1, canvas.width - 2 * margin),
                                    Math.max(1, canvas.height - 2 * margin));
        // The scale is set before k and pad are read below, so the rectangle is computed at the
        // new scale.
        setScale(fitScale(d, b[3] - b[0], b[4] - b[1]));
        double k = k();
        double pad = pad(scale);
        // Screen corner of the padded fragment box under the current offsets, which still depend
        // on this painter's own bounds, centring and corner.
        double x1 = k * b[0] + offsetX() - pad;
        double y1 = -k * b[4] + offsetY() - pad;
        int w = (int) Math.ceil(k * (b[3] - b[0]) + 2 * pad);
        int h = (int) Math.ceil(k * (b[4] - b[1]) + 2 * pad);
        // Shifting the current corner by (dx, dy) moves the padded box so that it lies centred in
        // the canvas; the margin is not part of the returned width and height.
        int dx = (int) Math.round(x1 - (canvas.width - w) / 2.0);
        int dy = (int) Math.round(y1 - (canvas.height - h) / 2.0);
        return new Rectangle(dx, dy, w, h);
    }

    /**
     * Returns the start angle and the width of the largest angle between the bonds of the
     * atom in the xy plane, in radians: {0, 2 pi} for an atom without bonds.
     */
    public static double[] getLargestBondAngle2D(MolAtom a) {
        // Angles come from model x and y, not from the view transform.
        int n = a.getBondCount();
        if (n == 0) {
            return new double[] {0, 2 * Math.PI};
        }
        double[] ang = new double[n];
        for (int i = 0; i < n; i++) {
            MolAtom b = a.getBond(i).getOtherAtom(a);
            double t = Math.atan2(b.getY() - a.getY(), b.getX() - a.getX());
            // atan2 gives -pi..pi; negative angles are moved into 0..2 pi so that sorting orders
            // them round the circle.
            ang[i] = t < 0 ? t + 2 * Math.PI : t;
        }
        Arrays.sort(ang);
        if (n == 1) {
            // One bond: the whole circle starting from that bond's direction.
            return new double[] {ang[0], 2 * Math.PI};
        }
        double best = -1, start = 0;
        for (int i = 0; i < n; i++) {
            // The last gap wraps round to the first angle plus 2 pi. Example: angles 0, pi/2, pi
            // give gaps pi/2, pi/2 and pi, so the result is {pi, pi}.
            double next = i + 1 < n ? ang[i + 1] : ang[0] + 2 * Math.PI;
            double gap = next - ang[i];
            // Strictly greater, so among equal gaps the first in sorted order wins.
            if (gap > best) {
                best = gap;
                start = ang[i];
            }
        }
        return new double[] {start, best};
    }

    // ================================================================== view transform

    public CTransform3D getRTransformRef() {
        // The caller may change the returned transform, so the cached inverse is dropped now.
        rtransInv = null;
        return rtrans;
    }

    public CTransform3D getRTransform() {
        // A copy, so changes to it do not affect the painter.
        return new CTransform3D(rtrans);
    }

    /**
     * Copies the view transform into <code>t</code>.
     */
    public void getRTransform(CTransform3D t) {
        copy(rtrans, t);
    }

    public void setRTransform(CTransform3D t) {
        // Copied field by field so the object returned by getRTransformRef stays the live
        // transform.
        copy(t, rtrans);
        rtransInv = null;
    }

    public CTransform3D getInvRTransformRef() {
        if (rtransInv == null) {
            // Inverted on a copy, leaving rtrans unchanged.
            rtransInv = new CTransform3D(rtrans);
            try {
                rtransInv.invert();
            } catch (ArithmeticException ex) {
                // A singular transform cannot be inverted; the identity is used so calcMolP and
                // preCalcBounds still return a point.
                rtransInv.setIdentity();
            }
        }
        return rtransInv;
    }

    public CTransform3D getInvRTransform() {
        // A copy of the cached inverse, safe for the caller to change.
        return new CTransform3D(getInvRTransformRef());
    }

    /**
     * Copies the inverse of the view transform into <code>t</code>.
     */
    public void getInvRTransform(CTransform3D t) {
        copy(getInvRTransformRef(), t);
    }

    public void setIdentityTransform() {
        // Reset in place; the object from getRTransformRef stays valid.
        rtrans.setIdentity();
        rtransInv = null;
    }

    /**
     * Applies <code>u</code> after the view transform. If <code>scaleToPainter</code>, the
     * scale factor of <code>u</code> goes to the painter's scale instead of the view
     * transform, with its translation adjusted so that the picture is the same.
     */
    public void transform(CTransform3D u, boolean scaleToPainter) {
        // Works on a copy, so the caller's transform is not changed.
        CTransform3D v = new CTransform3D(u);
        if (scaleToPainter) {
            // Example: u with scale 2 and translation (1, 0, 0) becomes a transform of scale 1
            // with translation (0.5, 0, 0), and the painter's scale doubles; the screen mapping
            // multiplies by the doubled k, so points land where k * u * rtrans would put them.
            double s = u.getScale();
            if (s > 0 && s != 1) {
                v.m00 /= s; v.m01 /= s; v.m02 /= s; v.m03 /= s;
                v.m10 /= s; v.m11 /= s; v.m12 /= s; v.m13 /= s;
                v.m20 /= s; v.m21 /= s; v.m22 /= s; v.m23 /= s;
                scale *= s;
                // The scale changed, so the label font must be derived again.
                resetFonts();
            }
        }
        // v times rtrans: rtrans acts first and u after it, then the result is copied into the
        // live object.
        v.mul(rtrans);
        copy(v, rtrans);
        rtransInv = null;
    }

    /**
     * Drops the zoom of the view transform, keeping its rotation.
     */
    public void initZoom() {
        // Only when the transform reports a positive scale; otherwise it is left as it is.
        if (rtrans.getScale() > 0) {
            rtrans.setScale(1);
            rtransInv = null;
        }
    }

    /**
     * Takes the view transform stored in the document by {@link #storeRTransformInDocument},
     * or the identity if there is none.
     */
    public void setRTransformFromDocument(MDocument doc) {
        MPropertyContainer pc = doc.properties();
        // A document without properties, or without the key, or with text that does not parse,
        // falls back to the identity.
        String s = pc != null ? pc.getString(TRANSFORM_KEY) : null;
        double[] a = s != null ? parseMatrix(s) : null;
        if (a == null) {
            setIdentityTransform();
            return;
        }
        // The 16 numbers are taken row by row: a[0..3] is the first row, a[12..15] the last.
        rtrans.m00 = a[0]; rtrans.m01 = a[1]; rtrans.m02 = a[2]; rtrans.m03 = a[3];
        rtrans.m10 = a[4]; rtrans.m11 = a[5]; rtrans.m12 = a[6]; rtrans.m13 = a[7];
        rtrans.m20 = a[8]; rtrans.m21 = a[9]; rtrans.m22 = a[10]; rtrans.m23 = a[11];
        rtrans.m30 = a[12]; rtrans.m31 = a[13]; rtrans.m32 = a[14]; rtrans.m33 = a[15];
        // The transform was changed field by field, so the inverse cache must go.
        rtransInv = null;
    }

    /**
     * Stores the view transform in the document's properties, as its four-row text.
     */
    public void storeRTransformInDocument(MDocument doc) {
        MPropertyContainer pc = doc.properties();
        if (pc != null) {
            // Stored as rtrans.toString(), whose text parseMatrix must read back in
            // setRTransformFromDocument; without properties nothing is stored.
            pc.setString(TRANSFORM_KEY, rtrans.toString());
        }
    }

    private static double[] parseMatrix(String s) {
        // Opening brackets become spaces and closing ones commas, then the text is split on runs
        // of commas and white space, leaving just the numbers.
        String[] parts = s.replace('[', ' ').replace(']', ',').split("[,\\s]+");
        double[] a = new double[16];
        int n = 0;
        // Reading stops after 16 numbers, so extra numbers are ignored.
        for (int i = 0; i < parts.length && n < 16; i++) {
            // A leading separator leaves an empty first token, which is skipped.
            if (parts[i].length() == 0) {
                continue;
            }
            try {
                a[n++] = Double.parseDouble(parts[i]);
            } catch (NumberFormatException ex) {
                // Any token that is not a number rejects the whole text.
                return null;
            }
        }
        // Fewer than 16 numbers is rejected too, so a partial matrix is never applied.
        return n == 16 ? a : null;
    }

    private static void copy(CTransform3D s, CTransform3D t) {
        // All 16 fields, the bottom row included, so the target becomes an exact copy without
        // replacing the object.
        t.m00 = s.m00; t.m01 = s.m01; t.m02 = s.m02; t.m03 = s.m03;
        t.m10 = s.m10; t.m11 = s.m11; t.m12 = s.m12; t.m13 = s.m13;
        t.m20 = s.m20; t.m21 = s.m21; t.m22 = s.m22; t.m23 = s.m23;
        t.m30 = s.m30; t.m31 = s.m31; t.m32 = s.m32; t.m33 = s.m33;
    }

    /**
     * Forgets the view transform, scroll position and cached fonts.
     */
    public void resetMolPainter() {
        // Scale, atom size and bounds are kept; only the view transform, scroll corner and font
        // cache are reset.
        setIdentityTransform();
        corner = new Point(0, 0);
        resetFonts();
    }

    /**
     * Drops the cached label font, so the next drawing takes the base font again.
     */
    public void resetFonts() {
        // labelFont rebuilds the font at the next call from the current base font and size.
        fontCache = null;
    }

    // ================================================================== line widths and fonts

    /**
     * Line width of the wireframe rendering, in pixels.
     */
    public double getLineThickness() {
        // Wire thickness is in C-C lengths: 0.08 at scale 20 gives 1.6 pixels; below half a pixel
        // the value is raised to 0.5.
        return Math.max(common.getWireThickness() * scale, 0.5);
    }

    public int getLineThicknessAsInt() {
        // Example: 1.6 pixels rounds to 2; any value below 1.5 gives 1.
        return Math.max(1, (int) Math.round(getLineThickness()));
    }

    private Font labelFont() {
        // At least 1 pixel so deriveFont never gets a zero size.
        double size = Math.max(atomSize * scale, 1);
        Font base = common.getBaseFont();
        // Reused only while both the pixel size and the very same base font object are unchanged.
        if (fontCache == null || fontCacheSize != size || fontCacheBase != base) {
            fontCache = base.deriveFont((float) size);
            fontCacheSize = size;
            fontCacheBase = base;
        }
        return fontCache;
    }

    private Font smallFont() {
        Font f = labelFont();
        // Secondary text (counts, charges, numbers) is 70% of the label size; it is derived anew
        // on every call.
        return f.deriveFont(f.getSize2D() * 0.7f);
    }

    /**
     * Returns the area of the data S-group's label relative to its anchor point, in pixels:
     * x from 0, y from minus the ascent.
     */
    public Rectangle getDataLabelBounds(DataSgroup dsg) {
        String[] lines = dataLabelLines(dsg);
        Font f = labelFont();
        // An identity render context with antialiasing and fractional metrics, so the size does
        // not depend on any screen.
        FontRenderContext frc = new FontRenderContext(null, true, true);
        double w = 0;
        for (int i = 0; i < lines.length; i++) {
            // The widest line sets the width.
            w = Math.max(w, f.getStringBounds(lines[i], frc).getWidth());
        }
        java.awt.font.LineMetrics lm = f.getLineMetrics("Xg", frc);
        // Line height is ascent plus descent of sample text, without leading.
        double lh = lm.getAscent() + lm.getDescent();
        // At least one line high even when there are no lines.
        return new Rectangle(0, -(int) Math.ceil(lm.getAscent()), (int) Math.ceil(w),
                             (int) Math.ceil(lh * Math.max(1, lines.length)));
    }

    private static String[] dataLabelLines(DataSgroup dsg) {
        String s = dsg.getData();
        if (s == null) {
            s = "";
        }
        if (dsg.isUnitDisplayed() && dsg.getUnits() != null) {
            // Units follow the data after a space, only when they are to be shown.
            s = s + " " + dsg.getUnits();
        }
        int chars = dsg.getDisplayedChars();
        int lines = dsg.getDisplayedLines();
        // A limit of zero or less, or text that fits, gives a single line.
        if (chars <= 0 || s.length() <= chars) {
            return new String[] {s};
        }
        List<String> r = new ArrayList<String>();
        // Cut into chunks of chars characters; lines limits the number of chunks, the rest is
        // dropped. Example: "ABCDEFGH" with 3 chars and 2 lines gives "ABC" and "DEF".
        for (int i = 0; i < s.length() && (lines <= 0 || r.size() < lines); i += chars) {
            r.add(s.substring(i, Math.min(s.length(), i + chars)));
        }
        return r.toArray(new String[r.size()]);
    }

    // ================================================================== painting

    /**
     * Draws the document: its molecule (with reaction arrow and R-group definitions) and its
     * graphic objects. Atoms and objects of <code>sel</code> are drawn in the selection
     * colour.
     */
    public void paintDocument(Graphics g, MDocument doc, MSelectionDocument sel) {
        Graphics2D g2 = prepare(g);
        try {
            // Atoms and objects of the selection document, collected into sets for quick lookup
            // during drawing.
            Set<MolAtom> selected = new HashSet<MolAtom>();
            Set<MObject> selObjects = new HashSet<MObject>();
            if (sel != null) {
                MoleculeGraph sg = sel.getMainMoleculeGraph();
                if (sg != null) {
                    for (int i = 0; i < sg.getAtomCount(); i++) {
                        selected.add(sg.getAtom(i));
                    }
                }
                for (int i = 0; i < sel.getObjectCount(); i++) {
                    selObjects.add(sel.getObject(i));
                }
            }
            MoleculeGraph mg = doc.getMainMoleculeGraph();
            RxnMolecule rxn = reactionOf(mg);
            // The reaction's own arrow object is drawn by paintGraph with the reaction, so the
            // loop below skips it.
            MObject rxnArrow = rxn != null ? rxn.getItsArrow() : null;
            CTransform3D t = getTransformMatrix();
            // Objects are drawn first and the main graph last, so the molecule lies on top of the
            // graphics.
            for (int i = 0; i < doc.getObjectCount(); i++) {
                MObject o = doc.getObject(i);
                if (o == rxnArrow) {
                    continue;
                }
                if (o instanceof MChemicalStruct) {
                    MoleculeGraph og = ((MChemicalStruct) o).getMoleculeGraph();
                    // Structures other than the main graph are drawn here, in object order; the
                    // main graph is drawn once at the end.
                    if (og != null && og != mg) {
                        paintGraph(g2, og, doc, selected);
                    }
                    continue;
                }
                // On buttons the selection colour is null, so no object appears selected.
                Color selColor = common.isOnButton() ? null : common.getSelectionColor();
                boolean s = selColor != null && selObjects.contains(o);
                // Selected objects get the selection colour as their main colour; the selection
                // colour is also passed as the second colour.
                o.paint(g2, t, getLineThicknessAsInt(), s ? selColor : common.getForeground(),
                        selColor, null);
            }
            if (mg != null) {
                paintGraph(g2, mg, doc, selected);
            }
        } finally {
            // The copy made by prepare is disposed even when drawing fails.
            g2.dispose();
        }
    }

    /**
     * Draws a molecule without its document's graphic objects.
     */
    public void paintMolecule(Graphics g, MoleculeGraph m) {
        Graphics2D g2 = prepare(g);
        try {
            // An empty selection set: only atoms flagged as selected themselves get the selection
            // colour.
            paintGraph(g2, m, null, new HashSet<MolAtom>());
        } finally {
            g2.dispose();
        }
    }

    /**
     * A copy of the graphics for drawing, with antialiasing by the display quality; in
     * transparent mode the screen area is cleared to its colour first.
     */
    private Graphics2D prepare(Graphics g) {
        // Drawing goes to a copy, so the caller's colour, font, stroke and hints are untouched.
        Graphics2D g2 = (Graphics2D) g.create();
        common.setAntialiasing(g2, common.getDispQuality() != 0);
        g2.setRenderingHint(java.awt.RenderingHints.KEY_STROKE_CONTROL,
                java.awt.RenderingHints.VALUE_STROKE_PURE);
        Color tb = common.getTransparentBackground();
        // Only when the screen size is known; before setScreen the area is not cleared.
        if (tb != null && screen.width > 0 && screen.height > 0) {
            Composite old = g2.getComposite();
            // Src replaces the pixels, alpha included, instead of blending onto them, so the area
            // becomes exactly the transparent colour.
            g2.setComposite(AlphaComposite.Src);
            g2.setColor(tb);
            g2.fillRect(0, 0, screen.width, screen.height);
            // The composite is restored so the later drawing blends normally.
            g2.setComposite(old);
        }
        return g2;
    }

    private static RxnMolecule reactionOf(MoleculeGraph mg) {
        if (mg instanceof RgMolecule) {
            // An R-group molecule counts as a reaction when its root is one.
            mg = ((RgMolecule) mg).getRoot();
        }
        return mg instanceof RxnMolecule ? (RxnMolecule) mg : null;
    }

    /**
     * The plain molecules that make up the graph: the root of an R-group molecule and its
     * R-group members, the components of a reaction, or the graph itself.
     */
    private void collectParts(MoleculeGraph mg, List<MoleculeGraph> parts) {
        if (mg instanceof RgMolecule) {
            RgMolecule rg = (RgMolecule) mg;
            Molecule root = rg.getRoot();
            if (root != null) {
                // The root is expanded again, so a reaction root adds its components instead of
                // itself.
                collectParts(root, parts);
            }
            // Members are only measured and drawn when R-groups are shown.
            if (common.isRgroupsVisible()) {
                for (int i = 0; i < rg.getRgroupCount(); i++) {
                    for (int j = 0; j < rg.getRgroupMemberCount(i); j++) {
                        parts.add(rg.getRgroupMember(i, j));
                    }
                }
            }
        } else if (mg instanceof RxnMolecule) {
            RxnMolecule r = (RxnMolecule) mg;
            // Reactants, then agents, then products.
            for (int i = 0; i < r.getReactantCount(); i++) {
                parts.add(r.getReactant(i));
            }
            for (int i = 0; i < r.getAgentCount(); i++) {
                parts.add(r.getAgent(i));
            }
            for (int i = 0; i < r.getProductCount(); i++) {
                parts.add(r.getProduct(i));
            }
        } else {
            parts.add(mg);
        }
    }

    private void paintGraph(Graphics2D g, MoleculeGraph mg, MDocument doc,
                            Set<MolAtom> selected) {
        List<MoleculeGraph> parts = new ArrayList<MoleculeGraph>();
        collectParts(mg, parts);
        for (MoleculeGraph part : parts) {
            // Each part uses the given document, or without one its own document, for set colours.
            paintPlain(g, part, doc != null ? doc : part.getDocument(), selected);
        }
        RxnMolecule rxn = reactionOf(mg);
        if (rxn != null) {
            paintPlusSigns(g, rxn);
            DPoint3[] arrow = arrowOf(rxn);
            if (arrow != null) {
                LinePainter lp = new LinePainter(common, getLineThickness(),
                                                 getLineThicknessAsInt());
                MObject a = rxn.getItsArrow();
                // The arrow is drawn in the selection colour when its object is selected, except
                // on buttons.
                Color c = a != null && a.isSelected() && !common.isOnButton()
                        ? common.getSelectionColor() : common.getForeground();
                paintArrow(g, lp, common.getRenderingStyle(), arrow[0], arrow[1],
                           rxn.getReactionArrowType(), c, null);
            }
        }
        // R-group labels only when the members were drawn.
        if (mg instanceof RgMolecule && common.isRgroupsVisible()) {
            paintRgroupLabels(g, (RgMolecule) mg);
        }
        if (mg instanceof Molecule && common.isAbsLabelVisible()
                && ((Molecule) mg).isAbsStereo()) {
            // The screen box of all parts without margin; the word is right-aligned with its right
            // edge and written 2 pixels above its top.
            Rectangle r = screenBoundsOf(parts);
            if (r != null) {
                g.setFont(smallFont());
                g.setColor(common.getForeground());
                String s = "Absolute";
                int w = g.getFontMetrics().stringWidth(s);
                g.drawString(s, r.x + r.width - w, r.y - 2);
            }
        }
    }

    /**
     * The reaction arrow in model coordinates: the reaction's own, or, if it has none, an
     * arrow across the gap between the reactants and the products (null if they overlap).
     */
    private static DPoint3[] arrowOf(RxnMolecule r) {
        DPoint3[] a = r.getReactionArrow();
        // The reaction's own arrow: its first and last points, copied so that later transforms
        // leave the reaction's points unchanged.
        if (a != null && a.length >= 2 && a[0] != null && a[a.length - 1] != null) {
            return new DPoint3[] {new DPoint3(a[0]), new DPoint3(a[a.length - 1])};
        }
        double[] re = null, pr = null;
        for (int i = 0; i < r.getReactantCount(); i++) {
            re = union(re, rawBounds(r.getReactant(i)));
        }
        for (int i = 0; i < r.getProductCount(); i++) {
            pr = union(pr, rawBounds(r.getProduct(i)));
        }
        // Without reactants or products, or if their x ranges overlap, no arrow is drawn.
        if (re == null || pr == null || re[3] >= pr[0]) {
            return null;
        }
        double gap = pr[0] - re[3];
        // Vertically midway in the combined y range of both sides.
        double y = (Math.min(re[1], pr[1]) + Math.max(re[4], pr[4])) / 2;
        // The arrow covers the middle half of the gap: reactants ending at x = 2 and products
        // starting at x = 5 give a gap of 3 and an arrow from 2.75 to 4.25.
        return new DPoint3[] {new DPoint3(re[3] + gap * 0.25, y, 0),
                              new DPoint3(pr[0] - gap * 0.25, y, 0)};
    }

    /**
     * Bounds of the atoms in model coordinates (without the view transform), or null.
     */
    private static double[] rawBounds(MoleculeGraph g) {
        if (g == null || g.getAtomCount() == 0) {
            return null;
        }
        // Model x and y only; the z entries stay 0.
        double[] b = {Double.MAX_VALUE, Double.MAX_VALUE, 0, -Double.MAX_VALUE, -Double.MAX_VALUE, 0};
        for (int i = 0; i < g.getAtomCount(); i++) {
            MolAtom a = g.getAtom(i);
            b[0] = Math.min(b[0], a.getX());
            b[1] = Math.min(b[1], a.getY());
            b[3] = Math.max(b[3], a.getX());
            b[4] = Math.max(b[4], a.getY());
        }
        return b;
    }

    /**
     * Writes "+" between neighbouring reactants and between neighbouring products.
     */
    private void paintPlusSigns(Graphics2D g, RxnMolecule r) {
        // Plus signs are 1.3 times the label size.
        g.setFont(labelFont().deriveFont(labelFont().getSize2D() * 1.3f));
        g.setColor(common.getForeground());
        FontMetrics fm = g.getFontMetrics();
        // Side 0 is the reactants, side 1 the products; no sign is written between the two sides.
        for (int side = 0; side < 2; side++) {
            int n = side == 0 ? r.getReactantCount() : r.getProductCount();
            List<double[]> bs = new ArrayList<double[]>();
            for (int i = 0; i < n; i++) {
                double[] b = rawBounds(side == 0 ? r.getReactant(i) : r.getProduct(i));
                if (b != null) {
                    bs.add(b);
                }
            }
            // Sorted by left edge, so neighbours in x follow each other.
            bs.sort(new Comparator<double[]>() {
                public int compare(double[] a, double[] b) {
                    return Double.compare(a[0], b[0]);
                }
            });
            for (int i = 0; i + 1 < bs.size(); i++) {
                double[] a = bs.get(i), b = bs.get(i + 1);
                // Overlapping or touching neighbours get no sign.
                if (a[3] >= b[0]) {
                    continue;
                }
                // Example: neighbours ending at x = 2 and starting at x = 4 give a sign at x = 3,
                // midway in height over both.
                DPoint3 p = new DPoint3((a[3] + b[0]) / 2,
                        (Math.min(a[1], b[1]) + Math.max(a[4], b[4])) / 2, 0);
                // The point is mapped through the view transform and the screen mapping.
                calcGP(p);
                // Centred horizontally on the point; 0.35 of the ascent moves the baseline down so
                // the glyph sits about on the point.
                g.drawString("+", (float) (p.x - fm.stringWidth("+") / 2.0),
                             (float) (p.y + fm.getAscent() * 0.35));
            }
        }
    }

    /**
     * Writes "Rn=" in front of the members of each R-group definition.
     */
    private void paintRgroupLabels(Graphics2D g, RgMolecule rg) {
        g.setFont(labelFont());
        g.setColor(common.getForeground());
        FontMetrics fm = g.getFontMetrics();
        for (int i = 0; i < rg.getRgroupCount(); i++) {
            List<MoleculeGraph> members = new ArrayList<MoleculeGraph>();
            for (int j = 0; j < rg.getRgroupMemberCount(i); j++) {
                members.add(rg.getRgroupMember(i, j));
            }
            // The members' box on screen; an R-group with no atoms gets no label.
            Rectangle r = screenBoundsOf(members);
            if (r == null) {
                continue;
            }
            String s = "R" + rg.getRgroupId(i) + "=";
            // The label ends one margin left of the members.
            int x = r.x - fm.stringWidth(s) - (int) pad(scale);
            // The baseline is half an ascent below the middle, so the text is vertically centred
            // on the members.
            int y = r.y + r.height / 2 + fm.getAscent() / 2;
            g.drawString(s, x, y);
        }
    }

    private Rectangle screenBoundsOf(List<MoleculeGraph> parts) {
        double[] b = null;
        for (MoleculeGraph p : parts) {
            // Atoms only, in view space.
            b = union(b, calcBounds(null, p, false));
        }
        if (b == null) {
            return null;
        }
        double k = k();
        // View-space bounds mapped to the screen; the top uses ymax because screen y is flipped.
        double x1 = k * b[0] + offsetX(), y1 = -k * b[4] + offsetY();
        return new Rectangle((int) Math.floor(x1), (int) Math.floor(y1),
                             (int) Math.ceil(k * (b[3] - b[0])), (int) Math.ceil(k * (b[4] - b[1])));
    }

    // ------------------------------------------------------------------ one molecule

    /**
     * Screen data of one atom while a molecule is drawn.
     */
    private static final class AtomView {
        /**
         * Plain data records created in paintPlain and discarded after drawing.
         */
        MolAtom atom;
        int index;
        /**
         * Screen coordinates from calcGP; z is used only for depth order.
         */
        double x, y, z;
        boolean visible = true;
        boolean selected;
        /**
         * Explicit hydrogens hidden on this atom, added to its label's H count.
         */
        int hiddenH;
        /**
         * Null when no label is drawn; clip then leaves the bond ends at the atom centre.
         */
        Label label;
        Color color;
    }

    /**
     * A laid-out atom label: the main text centred on the atom, and its extent.
     */
    private static final class Label {
        String symbol;
        /**
         * Half extents in pixels, each with a 1-pixel margin, used to clip bonds and clear the
         * background.
         */
        double halfWidth, halfHeight;
    }

    private void paintPlain(Graphics2D g, MoleculeGraph mg, MDocument doc,
                            Set<MolAtom> selected) {
        int n = mg.getAtomCount();
        if (n == 0) {
            return;
        }
        // Maps atoms to their views so bonds and neighbours can find them; atoms not in this part
        // are absent.
        Map<MolAtom, AtomView> views = new HashMap<MolAtom, AtomView>();
        AtomView[] av = new AtomView[n];
        boolean explicitH = common.isExplicitHVisible();
        boolean setColors = common.isSetColoringEnabled();
        for (int i = 0; i < n; i++) {
            MolAtom a = mg.getAtom(i);
            AtomView v = new AtomView();
            v.atom = a;
            v.index = i;
            DPoint3 p = a.getLocation();
            // Screen coordinates are computed once per atom here and used by every later step.
            calcGP(p);
            v.x = p.x;
            v.y = p.y;
            v.z = p.z;
            // Selected when the atom is flagged selected or in the selection set; nothing is
            // selected on buttons.
            v.selected = !common.isOnButton() && (a.isSelected() || selected.contains(a));
            int set = a.getSetSeq();
            // Sets 0 to 63 are tested against bits of common.invisibleSets; set 3, for example, is
            // hidden when bit 3 (value 8) is set.
            if (set >= 0 && set < 64 && ((common.invisibleSets >> set) & 1) != 0) {
                v.visible = false;
            }
            // Atoms of atomic number 111 are shown only when lone pairs are visible.
            if (a.getAtno() == 111 && !common.areLonePairsVisible()) {
                v.visible = false;
            }
            av[i] = v;
            views.put(a, v);
        }
        // explicit H atoms bound to one heavy atom are hidden and counted on that atom
        if (!explicitH) {
            // Example: methane with four explicit hydrogens hides them all and gives the carbon
            // hiddenH = 4; in H2 both atoms stay, since each neighbour is a hydrogen.
            for (int i = 0; i < n; i++) {
                MolAtom a = av[i].atom;
                // Only plain hydrogens with one bond, no mass number and no charge are hidden;
                // isotopes and charged ones stay visible.
                if (a.getAtno() == 1 && a.getBondCount() == 1 && a.getMassno() == 0
                        && a.getCharge() == 0) {
                    MolAtom o = a.getBond(0).getOtherAtom(a);
                    AtomView ov = views.get(o);
                    // The neighbour must be in this part and not a hydrogen.
                    if (ov != null && o.getAtno() != 1) {
                        av[i].visible = false;
                        ov.hiddenH++;
                    }
                }
            }
        }
        for (int i = 0; i < n; i++) {
            AtomView v = av[i];
            // Colours are chosen after the hiding so each atom has one, visible or not.
            v.color = atomColor(v.atom, v.selected, setColors, doc);
        }
        int style = common.getRenderingIndex();
        List<MolBond> bonds = new ArrayList<MolBond>();
        for (int i = 0; i < mg.getBondCount(); i++) {
            MolBond b = mg.getBond(i);
            AtomView v1 = views.get(b.getAtom1()), v2 = views.get(b.getAtom2());
            // A bond is drawn only when both ends are visible, so hidden hydrogens take their
            // bonds with them.
            if (v1 != null && v2 != null && v1.visible && v2.visible) {
                bonds.add(b);
            }
        }
        // Rendering indices 0 and 1 are the 2D styles; the rest go to paint3DStyle.
        if (style <= 1) {
            for (int i = 0; i < n; i++) {
                if (av[i].visible) {
                    // Labels are made before any bond is drawn because the bond ends are clipped
                    // to them.
                    av[i].label = makeLabel(g, av[i], mg);
                }
            }
            // Bonds are drawn before atoms, so labels, which clear their own background, lie over
            // the bond ends.
            for (MolBond b : bonds) {
                paintBond2D(g, b, views, doc, setColors);
            }
            for (int i = 0; i < n; i++) {
                AtomView v = av[i];
                if (!v.visible) {
                    continue;
                }
                if (v.label != null) {
                    paintLabel(g, v, mg);
                } else if (style == 1 || v.atom.getBondCount() == 0) {
                    // The dot radius is 1.5 line widths, at least 1.5 pixels.
                    double r = Math.max(getLineThickness() * 1.5, 1.5);
                    g.setColor(v.color);
                    g.fill(new Ellipse2D.Double(v.x - r, v.y - r, 2 * r, 2 * r));
                }
                paintAtomExtras(g, v);
            }
        } else {
            paint3DStyle(g, av, bonds, views, style, doc, setColors);
        }
        // Chirality and S-groups are drawn last, over atoms and bonds, in both 2D and 3D styles.
        if (common.getChiralitySupport() != 0) {
            paintChirality(g, mg, av);
        }
        if (mg instanceof Molecule) {
            paintSgroups(g, (Molecule) mg, views);
        }
    }

    /**
     * Writes (R) or (S) under the stereocentres: of the selected atoms for chirality support
     * 1, of all atoms for 2.
     */
    private void paintChirality(Graphics2D g, MoleculeGraph mg, AtomView[] av) {
        // Level 1 marks selected atoms only, level 2 and above every atom.
        boolean all = common.getChiralitySupport() >= 2;
        g.setFont(smallFont());
        FontMetrics fm = g.getFontMetrics();
        // Purple text on light backgrounds, a light pink on dark ones.
        g.setColor(MolPainterCommon.isLight(common.getBackground()) ? new Color(0x800080)
                                                                    : new Color(0xff80ff));
        // Half a label height plus 1 pixel from the atom centre.
        double off = atomSize * scale * 0.5 + 1;
        for (int i = 0; i < av.length; i++) {
            AtomView v = av[i];
            if (!v.visible || (!all && !v.selected)) {
                continue;
            }
            int c = mg.getChirality(i);
            // Chirality values other than 128 and 256 write nothing.
            String s = c == 128 ? "(R)" : c == 256 ? "(S)" : null;
            if (s != null) {
                // in the middle of the widest gap between the bonds
                double[] gap = getLargestBondAngle2D(v.atom);
                // Example: a gap starting at pi and pi wide gives t = 3 pi / 2; the sine is -1, so
                // the text goes below the atom on screen. The angles come from model coordinates.
                double t = gap[0] + gap[1] / 2;
                double r = off + fm.stringWidth(s) / 2.0;
                double cx = v.x + Math.cos(t) * r, cy = v.y - Math.sin(t) * r;
                g.drawString(s, (float) (cx - fm.stringWidth(s) / 2.0),
                             (float) (cy + fm.getAscent() * 0.35));
            }
        }
    }

    // ------------------------------------------------------------------ colours

    private static final int[][] CPK = {
        {1, 0xffffff}, {2, 0xd9ffff}, {3, 0xcc80ff}, {4, 0xc2ff00}, {5, 0xffb5b5},
        {6, 0x909090}, {7, 0x3050f8}, {8, 0xff0d0d}, {9, 0x90e050}, {10, 0xb3e3f5},
        {11, 0xab5cf2}, {12, 0x8aff00}, {13, 0xbfa6a6}, {14, 0xf0c8a0}, {15, 0xff8000},
        {16, 0xffff30}, {17, 0x1ff01f}, {18, 0x80d1e3}, {19, 0x8f40d4}, {20, 0x3dff00},
        {26, 0xe06633}, {29, 0xc88033}, {30, 0x7d80b0}, {35, 0xa62929}, {53, 0x940094}
    };

    /**
     * The element colour of the CPK scheme; pink for elements without one.
     */
    private static Color cpkColor(int atno) {
        // Linear search; elements without a table entry get the fallback colour.
        for (int i = 0; i < CPK.length; i++) {
            if (CPK[i][0] == atno) {
                return new Color(CPK[i][1]);
            }
        }
        return new Color(0xff1493);
    }

    private Color atomColor(MolAtom a, boolean sel, boolean setColors, MDocument doc) {
        // Selection wins over any other colour.
        if (sel) {
            return common.getSelectionColor();
        }
        // Set colours apply only to sets above 0 and only when common gives a colour for the set;
        // otherwise the element colour is used.
        if (setColors && a.getSetSeq() > 0) {
            Color c = common.getAtomSetColor(a.getSetSeq(), doc);
            if (c != null) {
                return c;
            }
        }
        return elementColor(a.getAtno());
    }

    /**
     * The colour of an element on this background in the current scheme.
     */
    private Color elementColor(int atno) {
        Color fg = common.getForeground();
        // Element colours are used only when a bit of dispopts mask 0xc0 is set, and only for
        // atomic numbers 1 to 109; all others take the foreground.
        if ((common.getDispopts() & 0xc0) == 0 || atno <= 0 || atno > 109) {
            return fg;
        }
        if (atno == 6 || atno == 1) {
            // Carbon and hydrogen take the foreground in the 2D styles and their table colour in
            // the 3D styles.
            return common.getRenderingIndex() >= 2 ? cpkColor(atno) : fg;
        }
        Color c = cpkColor(atno);
        boolean lightBg = MolPainterCommon.isLight(common.getBackground());
        // In the 2D styles a light element colour on a light background is darkened once so it
        // stays readable.
        if (lightBg && MolPainterCommon.isLight(c) && common.getRenderingIndex() < 2) {
            c = c.darker();
        }
        return c;
    }

    private Color bondColor(MolBond b, Map<MolAtom, AtomView> views, MDocument doc,
                            boolean setColors) {
        AtomView v1 = views.get(b.getAtom1()), v2 = views.get(b.getAtom2());
        // A bond counts as selected only when both its atoms are.
        if (v1.selected && v2.selected) {
            return common.getSelectionColor();
        }
        // Bond set colours work like atom set colours: set above 0 and a colour returned by
        // common.
        if (setColors && b.getSetSeq() > 0) {
            Color c = common.getBondSetColor(b.getSetSeq(), doc);
            if (c != null) {
                return c;
            }
        }
        return common.getForeground();
    }

    // ------------------------------------------------------------------ labels

    private static boolean isElement(int atno) {
        return atno >= 1 && atno <= 109;
    }

    /**
     * Decides the text of the atom's label (null if the atom is drawn as a bare bond end).
     */
    private Label makeLabel(Graphics2D g, AtomView v, MoleculeGraph mg) {
        MolAtom a = v.atom;
        int atno = a.getAtno();
        String sym = labelText(a);
        if (sym == null) {
            return null;
        }
        // Carbon with an alias is treated like any labelled atom.
        boolean carbon = atno == 6 && (a.getAliasstr() == null || a.getAliasstr().length() == 0);
        if (carbon) {
            // The two low bits of dispopts choose which carbons get a label: 3 all, 2 terminal
            // ones.
            int level = common.getDispopts() & 3;
            boolean terminal = a.getBondCount() <= 1;
            // Isolated, charged, isotopic or radical carbons always get a label. Example: a chain
            // end carbon (one bond) is labelled at level 2 but not at levels 0 or 1.
            boolean show = a.getBondCount() == 0 || a.getCharge() != 0 || a.getMassno() != 0
                    || a.getRadical() != 0 || level == 3 || (level == 2 && terminal);
            if (!show) {
                return null;
            }
        }
        Label l = new Label();
        l.symbol = sym;
        FontMetrics fm = g.getFontMetrics(labelFont());
        // Half widths are measured with the label font, not with the font currently set on g.
        l.halfWidth = fm.stringWidth(sym) / 2.0 + 1;
        l.halfHeight = fm.getAscent() * 0.5 + 1;
        return l;
    }

    /**
     * The main text of an atom: alias, element symbol, R-group, list, query or S-group name.
     */
    private static String labelText(MolAtom a) {
        String alias = a.getAliasstr();
        // An alias replaces every other text.
        if (alias != null && alias.length() > 0) {
            return alias;
        }
        int atno = a.getAtno();
        if (isElement(atno)) {
            return MolAtom.symbolOf(atno);
        }
        switch (atno) {
        case 110:
        case 238: {
            // Atom lists show their element symbols: {7, 8} gives "[N,O]", and for atomic number
            // 238 "![N,O]".
            int[] list = a.getList();
            StringBuilder sb = new StringBuilder(atno == 238 ? "![" : "[");
            // A null list gives empty brackets.
            for (int i = 0; list != null && i < list.length; i++) {
                if (i > 0) {
                    sb.append(',');
                }
                sb.append(MolAtom.symbolOf(list[i]));
            }
            return sb.append(']').toString();
        }
        case 111:
            // No text, so makeLabel returns null and the atom gets no label.
            return null;
        case 112:
            return "A";
        case 113:
            return "Q";
        case 115:
            // "R" with the R-group number when it is positive, else just "R".
            return "R" + (a.getRgroup() > 0 ? String.valueOf(a.getRgroup()) : "");
        case 116:
            if (a instanceof SgroupAtom) {
                SuperatomSgroup sg = ((SgroupAtom) a).getSgroup();
                // A superatom S-group atom shows its S-group's subscript when there is one.
                if (sg != null && sg.getSubscript() != null) {
                    return sg.getSubscript();
                }
            }
            return a.getSymbol();
        case 207: {
            String q = a.getQuerystr();
            // The query string, else the atom's symbol.
            return q != null ? q : a.getSymbol();
        }
        default:
            String s = a.getSymbol();
            // An empty or null symbol becomes "*".
            return s != null && s.length() > 0 ? s : "*";
        }
    }

    private int hydrogensShown(AtomView v) {
        MolAtom a = v.atom;
        int atno = a.getAtno();
        // Non-elements and aliased atoms show no hydrogens; their hidden explicit hydrogens are
        // not shown either.
        if (!isElement(atno) || (a.getAliasstr() != null && a.getAliasstr().length() > 0)) {
            return 0;
        }
        int level = common.getDispopts() & 3;
        // Implicit hydrogens plus the hidden explicit ones.
        int h = (int) Math.round((double) a.getImplicitHcount()) + v.hiddenH;
        // Level 0 or implicit H disabled: only the hidden explicit hydrogens are counted back.
        if (level == 0 || !common.isImplicitHEnabled()) {
            return v.hiddenH;
        }
        if (atno == 6) {
            // Carbon shows implicit hydrogens only at levels 2 and 3; at level 1 only hidden
            // explicit ones. Example: a nitrogen with 2 implicit H at level 1 shows H2.
            return level >= 2 ? h : v.hiddenH;
        }
        return h;
    }

    /**
     * Draws the label: symbol, hydrogens (on the side away from the bonds), isotope, charge
     * and radical electrons.
     */
    private void paintLabel(Graphics2D g, AtomView v, MoleculeGraph mg) {
        MolAtom a = v.atom;
        Label l = v.label;
        Font f = labelFont();
        Font sf = smallFont();
        g.setFont(f);
        FontMetrics fm = g.getFontMetrics();
        FontMetrics sfm = g.getFontMetrics(sf);
        // 72% of the ascent approximates the height of capital letters, used to centre the symbol
        // vertically.
        double asc = fm.getAscent() * 0.72;
        // The symbol starts 1 pixel inside the left edge of the label box.
        double x0 = v.x - l.halfWidth + 1;
        // The baseline is half that height below the atom, so capitals are centred on it.
        double base = v.y + asc / 2;
        // clear the background behind the label in the 2D renderings
        g.setColor(common.getBackground());
        // The background box is cleared only on an opaque background; on a transparent one the
        // bond ends are left to the clipping alone.
        if (common.getTransparentBackground() == null) {
            g.fill(new Rectangle2D.Double(v.x - l.halfWidth, v.y - l.halfHeight,
                                          2 * l.halfWidth, 2 * l.halfHeight));
        }
        g.setColor(v.color);
        g.drawString(l.symbol, (float) x0, (float) base);
        // right and left track the label's current edges so the charge and mass number go outside
        // the hydrogens.
        double right = x0 + fm.stringWidth(l.symbol);
        double left = x0;
        int h = hydrogensShown(v);
        if (h > 0) {
            String hs = "H";
            // Example: 3 hydrogens give "H" followed by a small "3"; a single hydrogen has no
            // count.
            String hn = h > 1 ? String.valueOf(h) : "";
            double hw = fm.stringWidth(hs) + (hn.length() > 0 ? sfm.stringWidth(hn) : 0);
            boolean leftSide = hOnLeft(a);
            // On the left side the H block ends at the symbol's left edge; on the right it starts
            // at its right edge.
            double hx = leftSide ? left - hw : right;
            g.setFont(f);
            g.drawString(hs, (float) hx, (float) base);
            if (hn.length() > 0) {
                g.setFont(sf);
                // The count is a subscript, lowered by 35% of the cap height.
                g.drawString(hn, (float) (hx + fm.stringWidth(hs)), (float) (base + asc * 0.35));
            }
            if (leftSide) {
                left -= hw;
            } else {
                right += hw;
            }
        }
        g.setFont(sf);
        int massno = a.getMassno();
        if (massno > 0 && isElement(a.getAtno())) {
            String ms = String.valueOf(massno);
            // Mass number as a left superscript, outside any left-side hydrogens; it is written
            // only for elements.
            g.drawString(ms, (float) (left - sfm.stringWidth(ms)), (float) (base - asc * 0.6));
        }
        int charge = a.getCharge();
        if (charge != 0) {
            String cs = chargeText(charge);
            // Charge as a right superscript, outside any right-side hydrogens.
            g.drawString(cs, (float) right, (float) (base - asc * 0.6));
        }
        // Radical dots go 2 pixels above the label box.
        paintRadical(g, a.getRadical(), v.x, v.y - l.halfHeight - 2, v.color);
    }

    /**
     * Hydrogens go to the left when the bonds point mostly to the right.
     */
    private static boolean hOnLeft(MolAtom a) {
        double dx = 0;
        for (int i = 0; i < a.getBondCount(); i++) {
            MolAtom o = a.getBond(i).getOtherAtom(a);
            // Sum of neighbour x offsets in model coordinates; the view transform is not applied.
            dx += o.getX() - a.getX();
        }
        // More than 0.1 model units net to the right puts the hydrogens on the left; atoms without
        // bonds keep them on the right.
        return a.getBondCount() > 0 && dx > 0.1;
    }

    private static String chargeText(int charge) {
        // The minus is U+2212, the typographic minus sign.
        String sign = charge > 0 ? "+" : "\u2212";
        int c = Math.abs(charge);
        // Example: -2 gives "2" followed by the minus; +1 gives just "+".
        return c > 1 ? c + sign : sign;
    }

    /**
     * Radical electrons as dots: one for a doublet (1), two for a singlet or triplet (2, 3).
     */
    private void paintRadical(Graphics2D g, int radical, double x, double y, Color c) {
        if (radical <= 0) {
            return;
        }
        // Dot radius is 9% of the label height, at least 1.2 pixels.
        double r = Math.max(atomSize * scale * 0.09, 1.2);
        g.setColor(c);
        if (radical == 1) {
            g.fill(new Ellipse2D.Double(x - r, y - r, 2 * r, 2 * r));
        } else {
            g.fill(new Ellipse2D.Double(x - 3.5 * r, y - r, 2 * r, 2 * r));
            g.fill(new Ellipse2D.Double(x + 1.5 * r, y - r, 2 * r, 2 * r));
        }
    }

    /**
     * Atom numbers, atom map numbers, extra labels and lone pairs.
     */
    private void paintAtomExtras(Graphics2D g, AtomView v) {
        MolAtom a = v.atom;
        Font sf = smallFont();
        g.setFont(sf);
        FontMetrics sfm = g.getFontMetrics();
        // Extras are placed at the four diagonals, half a label height plus 1 pixel out: numbers
        // lower left, map numbers lower right, attachment points upper left, extra labels upper
        // right.
        double off = atomSize * scale * 0.5 + 1;
        if (a.getAtno() == 111 && common.areLonePairsVisible()) {
            // Reuses the two-dot drawing of paintRadical, centred on the atom.
            paintRadical(g, 2, v.x, v.y, v.color);
        }
        if (common.isAtomNumbersVisible()) {
            g.setColor(common.getForeground());
            // Numbers are 1-based positions in this part.
            String s = String.valueOf(v.index + 1);
            g.drawString(s, (float) (v.x - off - sfm.stringWidth(s)), (float) (v.y + off + sfm.getAscent() * 0.5));
        }
        if (common.isAtomMappingVisible() && a.getAtomMap() > 0) {
            // Dark green on light backgrounds, light green on dark ones.
            g.setColor(common.isLight(common.getBackground()) ? new Color(0x008000)
                                                            : new Color(0x80ff80));
            String s = ":" + a.getAtomMap();
            g.drawString(s, (float) (v.x + off), (float) (v.y + off + sfm.getAscent() * 0.5));
        }
        int attach = a.getAttach();
        if (attach > 0 && common.isAttachmentPointsVisible()) {
            g.setColor(common.getForeground());
            // Attachment value 3 is written as "*1,2"; other values as their number.
            String s = "*" + (attach == 3 ? "1,2" : String.valueOf(attach));
            g.drawString(s, (float) (v.x - off - sfm.stringWidth(s)), (float) (v.y - off));
        }
        String extra = a.getExtraLabel();
        if (extra != null && extra.length() > 0) {
            g.setColor(common.getForeground());
            g.drawString(extra, (float) (v.x + off), (float) (v.y - off));
        }
    }

    // ------------------------------------------------------------------ 2D bonds

    /**
     * Distance from the atom centre to the edge of its label in direction (dx, dy)
     * (a unit vector); 0 for an atom without label.
     */
    private static double clip(AtomView v, double dx, double dy) {
        if (v.label == null) {
            return 0;
        }
        // A ray from the centre leaves the label box at the smaller of these two distances;
        // almost-zero components are treated as never reaching that side.
        double tx = Math.abs(dx) > 1e-9 ? v.label.halfWidth / Math.abs(dx) : Double.MAX_VALUE;
        double ty = Math.abs(dy) > 1e-9 ? v.label.halfHeight / Math.abs(dy) : Double.MAX_VALUE;
        // Example: half width 6 and a horizontal bond give 6 / 1 + 1 = 7 pixels.
        return Math.min(tx, ty) + 1;
    }

    private void paintBond2D(Graphics2D g, MolBond b, Map<MolAtom, AtomView> views,
                             MDocument doc, boolean setColors) {
        AtomView v1 = views.get(b.getAtom1()), v2 = views.get(b.getAtom2());
        double dx = v2.x - v1.x, dy = v2.y - v1.y;
        double len = Math.sqrt(dx * dx + dy * dy);
        // Atoms on top of each other on screen get no bond, which also avoids dividing by zero.
        if (len < 1e-6) {
            return;
        }
        double ux = dx / len, uy = dy / len;
        double c1 = clip(v1, ux, uy), c2 = clip(v2, -ux, -uy);
        // When the labels cover the whole distance there is nothing left to draw.
        if (c1 + c2 >= len) {
            return;
        }
        double x1 = v1.x + ux * c1, y1 = v1.y + uy * c1;
        double x2 = v2.x - ux * c2, y2 = v2.y - uy * c2;
        // Unit normal of the bond on screen; the offset lines of multiple bonds lie along it.
        double nx = -uy, ny = ux;
        // Bond spacing is in C-C lengths; 0.2 at scale 20 is 4 pixels.
        double sp = common.getBondSpacing() * scale;
        double lw = getLineThickness();
        LinePainter lp = new LinePainter(common, lw, getLineThicknessAsInt());
        Color bc = bondColor(b, views, doc, setColors);
        // Halves in the atom colours only with the colour scheme on, and not for selected or
        // set-coloured bonds.
        boolean split = (common.getDispopts() & 0xc0) != 0 && !bc.equals(common.getSelectionColor())
                && (b.getSetSeq() == 0 || !setColors);
        g.setColor(bc);
        int flags = b.getFlags();
        int type = b.getType();
        // Bits 0x18 of the flags hold the wedge type; only single bonds are drawn as wedges.
        int stereo = flags & 0x18;
        if (type == 1 && stereo != 0) {
            paintWedge(g, lp, stereo, x1, y1, x2, y2, nx, ny, sp, bc);
            return;
        }
        switch (type) {
        case 1:
            line(g, lp, x1, y1, x2, y2, v1, v2, split, bc);
            break;
        case 2:
        case 4: {
            // Side 0 centres the pair on the bond axis; +1 or -1 puts the second line on that side
            // of the normal.
            int side = doubleBondSide(b, views, nx, ny);
            boolean dashed = type == 4;
            if (side == 0) {
                // Centred pair: the two lines lie half a spacing either side of the axis.
                double h = sp / 2;
                line(g, lp, x1 + nx * h, y1 + ny * h, x2 + nx * h, y2 + ny * h, v1, v2, split, bc);
                if (dashed) {
                    g.setColor(bc);
                    // The dashed line of type 4 is drawn in one colour and not split.
                    lp.drawDashedLine(g, x1 - nx * h, y1 - ny * h, x2 - nx * h, y2 - ny * h, sp / 2);
                } else {
                    line(g, lp, x1 - nx * h, y1 - ny * h, x2 - nx * h, y2 - ny * h, v1, v2, split, bc);
                }
            } else {
                line(g, lp, x1, y1, x2, y2, v1, v2, split, bc);
                double ox = nx * sp * side, oy = ny * sp * side;
                // The inner line is shortened by 0.8 spacing at unlabelled ends so that it stays
                // inside ring corners; labelled ends are already clipped.
                double s1 = v1.label == null ? sp * 0.8 : 0;
                double s2 = v2.label == null ? sp * 0.8 : 0;
                double ix1 = x1 + ox + ux * s1, iy1 = y1 + oy + uy * s1;
                double ix2 = x2 + ox - ux * s2, iy2 = y2 + oy - uy * s2;
                if (dashed) {
                    g.setColor(bc);
                    lp.drawDashedLine(g, ix1, iy1, ix2, iy2, sp / 2);
                } else {
                    line(g, lp, ix1, iy1, ix2, iy2, v1, v2, split, bc);
                }
            }
            break;
        }
        case 3:
            line(g, lp, x1, y1, x2, y2, v1, v2, split, bc);
            // Triple: the axis plus one line a full spacing to each side.
            line(g, lp, x1 + nx * sp, y1 + ny * sp, x2 + nx * sp, y2 + ny * sp, v1, v2, split, bc);
            line(g, lp, x1 - nx * sp, y1 - ny * sp, x2 - nx * sp, y2 - ny * sp, v1, v2, split, bc);
            break;
        default: {
            // any bond and the query bond types
            boolean solid = (common.getDispopts() & 0x600000) == (2 << 21);
            g.setColor(bc);
            if (solid) {
                // The bit test above compares bits 21 and 22 of dispopts with the value 2;
                // otherwise the line is dashed with dashes at least 2 pixels long.
                lp.drawLine(g, x1, y1, x2, y2);
            } else {
                lp.drawDashedLine(g, x1, y1, x2, y2, Math.max(sp / 2, 2));
            }
            if (type == 5 || type == 6 || type == 7) {
                // single-or-double, single-or-aromatic, double-or-aromatic: a second dashed line
                int side = doubleBondSide(b, views, nx, ny);
                // A centred case still puts the second line a full spacing on the + side of the
                // normal.
                double o = side == 0 ? sp : sp * side;
                lp.drawDashedLine(g, x1 + nx * o, y1 + ny * o, x2 + nx * o, y2 + ny * o,
                                  Math.max(sp / 2, 2));
            }
            break;
        }
        }
    }

    /**
     * A bond line, in two halves of the atoms' colours if <code>split</code>.
     */
    private void line(Graphics2D g, LinePainter lp, double x1, double y1, double x2, double y2,
                      AtomView v1, AtomView v2, boolean split, Color bc) {
        // Split only when the atom colours differ; a half is drawn in its atom's colour only when
        // that atom has a label, otherwise in the bond colour.
        if (split && !v1.color.equals(v2.color)) {
            double mx = (x1 + x2) / 2, my = (y1 + y2) / 2;
            // Example: a C-O bond with an unlabelled carbon and a labelled oxygen draws the carbon
            // half in the bond colour and the oxygen half in the oxygen's colour.
            g.setColor(v1.label != null ? v1.color : bc);
            lp.drawLine(g, x1, y1, mx, my);
            g.setColor(v2.label != null ? v2.color : bc);
            lp.drawLine(g, mx, my, x2, y2);
            return;
        }
        g.setColor(bc);
        lp.drawLine(g, x1, y1, x2, y2);
    }

    /**
     * Up wedge (filled), down wedge (hashed) and either (wavy) bonds. The narrow end is at
     * atom 1, except for down wedges in Daylight mode.
     */
    private void paintWedge(Graphics2D g, LinePainter lp, int stereo, double x1, double y1,
                            double x2, double y2, double nx, double ny, double sp, Color c) {
        // Half width of the wide end: 70% of the spacing, at least 2 pixels.
        double w = Math.max(sp * 0.7, 2);
        g.setColor(c);
        if (stereo == 8) {
            // Stereo value 8: a filled triangle with its point at atom 1 and its base at atom 2.
            lp.fillPolygon(g, new double[] {x1, x2 + nx * w, x2 - nx * w},
                              new double[] {y1, y2 + ny * w, y2 - ny * w});
        } else if (stereo == 16) {
            // Stereo value 16: bit 0x100000 of dispopts moves the narrow end to atom 2.
            boolean daylight = (common.getDispopts() & 0x100000) != 0;
            double ax = daylight ? x2 : x1, ay = daylight ? y2 : y1;
            double bx = daylight ? x1 : x2, by = daylight ? y1 : y2;
            double len = Math.hypot(bx - ax, by - ay);
            // Example: a 30-pixel bond with 1-pixel lines gives 30 / 2.5 = 12, so 13 hash lines
            // from t = 0 to t = 1.
            int n = Math.max(3, (int) (len / Math.max(2.5, getLineThickness() * 2.5)));
            LinePainter thin = new LinePainter(common, getLineThickness() * 0.8, 1);
            for (int i = 0; i <= n; i++) {
                double t = (double) i / n;
                double px = ax + (bx - ax) * t, py = ay + (by - ay) * t;
                // Hash half width grows linearly from 0 at the narrow end to w at the wide end.
                double hw = w * t;
                thin.drawLine(g, px + nx * hw, py + ny * hw, px - nx * hw, py - ny * hw);
            }
        } else {
            double len = Math.hypot(x2 - x1, y2 - y1);
            // About 3 pixels per segment, at least 4 segments; other stereo values reach this
            // branch.
            int n = Math.max(4, (int) (len / 3));
            double ux = (x2 - x1) / len, uy = (y2 - y1) / len;
            double px = x1, py = y1;
            for (int i = 1; i <= n; i++) {
                double t = len * i / n;
                // The offsets follow sin(i pi / 2): 1, 0, -1, 0, giving a zigzag about the bond
                // axis.
                double a = Math.sin(i * Math.PI / 2) * w * 0.6;
                double qx = x1 + ux * t + nx * a, qy = y1 + uy * t + ny * a;
                lp.drawLine(g, px, py, qx, qy);
                px = qx;
                py = qy;
            }
        }
    }

    /**
     * The side of the second line of a double bond: towards the centre of the smallest ring
     * of the bond, else towards the side with more neighbours; 0 for a centred bond.
     */
    private int doubleBondSide(MolBond b, Map<MolAtom, AtomView> views, double nx, double ny) {
        MolAtom a1 = b.getAtom1(), a2 = b.getAtom2();
        AtomView v1 = views.get(a1);
        // Rings of up to 8 atoms are searched.
        List<MolAtom> ring = smallestRing(b, 8);
        if (ring != null) {
            double cx = 0, cy = 0;
            int n = 0;
            for (MolAtom a : ring) {
                AtomView v = views.get(a);
                if (v != null) {
                    cx += v.x;
                    cy += v.y;
                    n++;
                }
            }
            if (n > 0) {
                // The ring centre's distance along the normal decides the side; a centre on the
                // axis falls through to the neighbour count.
                double d = (cx / n - v1.x) * nx + (cy / n - v1.y) * ny;
                if (Math.abs(d) > 1e-6) {
                    return d > 0 ? 1 : -1;
                }
            }
        }
        int plus = 0, minus = 0;
        MolAtom[] ends = {a1, a2};
        for (int e = 0; e < 2; e++) {
            MolAtom a = ends[e];
            for (int i = 0; i < a.getBondCount(); i++) {
                MolAtom o = a.getBond(i).getOtherAtom(a);
                // The bond's own atoms are not counted as neighbours.
                if (o == a1 || o == a2) {
                    continue;
                }
                AtomView v = views.get(o);
                // Hidden neighbours and neighbours outside this part are not counted.
                if (v == null || !v.visible) {
                    continue;
                }
                // Neighbours are counted on each side of the bond axis, measured from atom 1.
                double d = (v.x - v1.x) * nx + (v.y - v1.y) * ny;
                if (d > 1e-6) {
                    plus++;
                } else if (d < -1e-6) {
                    minus++;
                }
            }
        }
        // a terminal end or a label on either end keeps the bond centred
        if (views.get(a1).label != null && views.get(a2).label != null) {
            // Both ends labelled: the pair stays centred.
            return 0;
        }
        // A terminal end keeps the pair centred too; these checks apply only when no ring decided
        // the side.
        if (a1.getBondCount() == 1 || a2.getBondCount() == 1) {
            return 0;
        }
        // A tie keeps the pair centred.
        return plus > minus ? 1 : (minus > plus ? -1 : 0);
    }

    /**
     * The atoms of a smallest ring through the bond with at most <code>max</code> atoms
     * (breadth-first search from atom 1 to atom 2 without the bond), or null.
     */
    private static List<MolAtom> smallestRing(MolBond b, int max) {
        MolAtom start = b.getAtom1(), goal = b.getAtom2();
        Map<MolAtom, MolAtom> prev = new HashMap<MolAtom, MolAtom>();
        Map<MolAtom, Integer> depth = new HashMap<MolAtom, Integer>();
        List<MolAtom> queue = new ArrayList<MolAtom>();
        queue.add(start);
        prev.put(start, null);
        // Depth counts the atoms on the path, starting with 1 for atom 1.
        depth.put(start, 1);
        for (int qi = 0; qi < queue.size(); qi++) {
            MolAtom a = queue.get(qi);
            int d = depth.get(a);
            // Atoms at the limit are not expanded, so no path longer than max atoms is built.
            if (d >= max) {
                continue;
            }
            for (int i = 0; i < a.getBondCount(); i++) {
                MolBond e = a.getBond(i);
                // The bond itself is left out, so reaching atom 2 means a second path, i.e. a
                // ring.
                if (e == b) {
                    continue;
                }
                MolAtom o = e.getOtherAtom(a);
                // Each atom is entered once; breadth-first order makes its first path a shortest
                // one.
                if (prev.containsKey(o)) {
                    continue;
                }
                prev.put(o, a);
                depth.put(o, d + 1);
                // Example: in benzene atom 2 is reached at depth 6, and the ring list holds 6
                // atoms, from atom 2 back to atom 1.
                if (o == goal) {
                    List<MolAtom> ring = new ArrayList<MolAtom>();
                    for (MolAtom x = o; x != null; x = prev.get(x)) {
                        ring.add(x);
                    }
                    return ring;
                }
                queue.add(o);
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ 3D-like renderings

    /**
     * Sticks, ball-and-stick and spacefill: atoms and bonds drawn from back to front.
     */
    private void paint3DStyle(Graphics2D g, AtomView[] av, List<MolBond> bonds,
                              Map<MolAtom, AtomView> views, int style, MDocument doc,
                              boolean setColors) {
        final List<Object[]> items = new ArrayList<Object[]>();
        if (style != 4) {
            for (MolBond b : bonds) {
                AtomView v1 = views.get(b.getAtom1()), v2 = views.get(b.getAtom2());
                // A bond's depth is its midpoint less 0.001, so it sorts just before atoms at the
                // same depth and is overdrawn by them. Rendering index 4 draws no bonds.
                items.add(new Object[] {Double.valueOf((v1.z + v2.z) / 2 - 1e-3), b});
            }
        }
        for (int i = 0; i < av.length; i++) {
            if (av[i].visible) {
                items.add(new Object[] {Double.valueOf(av[i].z), av[i]});
            }
        }
        // Ascending depth: items with smaller z are drawn first and covered by those drawn later.
        items.sort(new Comparator<Object[]>() {
            public int compare(Object[] a, Object[] b) {
                return Double.compare((Double) a[0], (Double) b[0]);
            }
        });
        double k = k();
        // The view transform's zoom enlarges sticks and balls; without a positive zoom, 1 is used.
        double zoom = rtrans.getScale() > 0 ? rtrans.getScale() : 1;
        // Stick thickness is in C-C lengths; in rendering index 3 sticks are 70% as thick.
        double stick = common.getStickThickness() * scale * zoom * (style == 3 ? 0.7 : 1);
        for (Object[] it : items) {
            if (it[1] instanceof MolBond) {
                MolBond b = (MolBond) it[1];
                AtomView v1 = views.get(b.getAtom1()), v2 = views.get(b.getAtom2());
                Color bc = bondColor(b, views, doc, setColors);
                // Bonds in the plain foreground colour are drawn in two halves of their atoms'
                // colours; other bond colours are used whole.
                boolean own = !bc.equals(common.getForeground());
                Stroke old = g.getStroke();
                // Round caps and joins so that halves meet without a gap; at least 1 pixel wide.
                g.setStroke(new BasicStroke((float) Math.max(stick, 1), BasicStroke.CAP_ROUND,
                                            BasicStroke.JOIN_ROUND));
                double mx = (v1.x + v2.x) / 2, my = (v1.y + v2.y) / 2;
                g.setColor(own ? bc : v1.color);
                g.draw(new Line2D.Double(v1.x, v1.y, mx, my));
                g.setColor(own ? bc : v2.color);
                g.draw(new Line2D.Double(mx, my, v2.x, v2.y));
                // The stroke is restored so balls and text are drawn with the old stroke.
                g.setStroke(old);
            } else {
                AtomView v = (AtomView) it[1];
                double r;
                if (style == 4) {
                    // van der Waals radius, about the covalent radius plus 0.8
                    double cov = PeriodicSystem.getCovalentRadius(v.atom.getAtno());
                    // Example: the fallback radius 0.77 gives 0.77 + 0.8 = 1.57 model units, about
                    // 28.5 pixels at k = 18.18 and zoom 1.
                    r = k * zoom * ((cov > 0 ? cov : 0.77) + 0.8);
                } else if (style == 3) {
                    r = common.getBallRadius() * scale * zoom * 0.5;
                } else {
                    // Other 3D styles: a ball as wide as the stick, drawn only for isolated atoms.
                    r = stick / 2;
                }
                if (style >= 3 || v.atom.getBondCount() == 0) {
                    // At least 1.5 pixels so small atoms stay visible.
                    ball(g, v.x, v.y, Math.max(r, 1.5), v.color);
                }
                // Symbols are written on balls for every atom but carbon and hydrogen when
                // enabled.
                if (common.isAtomSymbolsVisible3D() && v.atom.getAtno() != 6
                        && v.atom.getAtno() != 1) {
                    String s = labelText(v.atom);
                    if (s != null) {
                        g.setFont(labelFont());
                        FontMetrics fm = g.getFontMetrics();
                        // Black text on light balls, white on dark ones.
                        g.setColor(MolPainterCommon.isLight(v.color) ? Color.black : Color.white);
                        g.drawString(s, (float) (v.x - fm.stringWidth(s) / 2.0),
                                     (float) (v.y + fm.getAscent() * 0.36));
                    }
                }
                paintAtomExtras(g, v);
            }
        }
    }

    /**
     * A shaded ball (flat at low display quality).
     */
    private void ball(Graphics2D g, double x, double y, double r, Color c) {
        Ellipse2D e = new Ellipse2D.Double(x - r, y - r, 2 * r, 2 * r);
        if (common.getDispQuality() != 0) {
            // Highlight colour: each channel raised by 120, capped at 255.
            Color hi = new Color(Math.min(255, c.getRed() + 120), Math.min(255, c.getGreen() + 120),
                                 Math.min(255, c.getBlue() + 120));
            // The gradient centre is moved up and left of the ball centre, so the light appears to
            // come from the upper left.
            RadialGradientPaint p = new RadialGradientPaint(
                    new java.awt.geom.Point2D.Double(x - r * 0.35, y - r * 0.35), (float) (r * 1.3),
                    new float[] {0f, 0.6f, 1f}, new Color[] {hi, c, c.darker().darker()});
            java.awt.Paint old = g.getPaint();
            g.setPaint(p);
            g.fill(e);
            g.setPaint(old);
        } else {
            g.setColor(c);
            g.fill(e);
        }
    }

    // ------------------------------------------------------------------ S-groups

    private void paintSgroups(Graphics2D g, Molecule m, Map<MolAtom, AtomView> views) {
        int n = m.getSgroupCount();
        for (int i = 0; i < n; i++) {
            Sgroup sg = m.getSgroup(i);
            if (sg instanceof DataSgroup) {
                // Data S-groups are drawn whether or not they are flagged visible; superatom
                // S-groups get no brackets.
                paintDataSgroup(g, (DataSgroup) sg, views);
            } else if (!(sg instanceof SuperatomSgroup) && sg.isVisible()) {
                paintBrackets(g, sg, views, common.getForeground());
            }
        }
    }

    private void paintDataSgroup(Graphics2D g, DataSgroup dsg, Map<MolAtom, AtomView> views) {
        String[] lines = dataLabelLines(dsg);
        // No text, or one empty line, draws nothing.
        if (lines.length == 0 || (lines.length == 1 && lines[0].length() == 0)) {
            return;
        }
        g.setFont(labelFont());
        FontMetrics fm = g.getFontMetrics();
        g.setColor(common.getForeground());
        List<DPoint3> anchors = new ArrayList<DPoint3>();
        if (dsg.isDataDetached()) {
            // Detached data: one copy at its absolute position, mapped to the screen.
            DPoint3 p = new DPoint3(dsg.getAbsoluteXY());
            calcGP(p);
            anchors.add(p);
        } else {
            for (int i = 0; i < dsg.getAtomCount(); i++) {
                AtomView v = views.get(dsg.getAtom(i));
                if (v != null) {
                    // Attached data: one copy per atom in this part, just right of its label, or 3
                    // pixels right of a bare atom.
                    double off = v.label != null ? v.label.halfWidth + 2 : 3;
                    anchors.add(new DPoint3(v.x + off, v.y - 3, 0));
                }
            }
        }
        for (DPoint3 p : anchors) {
            for (int j = 0; j < lines.length; j++) {
                // Lines are spaced by the font's full height.
                g.drawString(lines[j], (float) p.x, (float) (p.y + j * fm.getHeight()));
            }
        }
    }

    /**
     * Square brackets left and right of the S-group's atoms, with its subscript.
     */
    private void paintBrackets(Graphics2D g, Sgroup sg, Map<MolAtom, AtomView> views, Color c) {
        Rectangle2D r = sgroupRect(sg, views);
        if (r == null) {
            return;
        }
        LinePainter lp = new LinePainter(common, getLineThickness(), getLineThicknessAsInt());
        g.setColor(c);
        // Bracket ticks are 10% of the bracket height, at least 4 pixels.
        double t = Math.max(4, r.getHeight() * 0.1);
        double x1 = r.getMinX(), x2 = r.getMaxX(), y1 = r.getMinY(), y2 = r.getMaxY();
        lp.drawLine(g, x1, y1, x1, y2);
        lp.drawLine(g, x1, y1, x1 + t, y1);
        lp.drawLine(g, x1, y2, x1 + t, y2);
        lp.drawLine(g, x2, y1, x2, y2);
        lp.drawLine(g, x2, y1, x2 - t, y1);
        lp.drawLine(g, x2, y2, x2 - t, y2);
        String sub = sg.getSubscript();
        if (sub != null && sub.length() > 0) {
            g.setFont(smallFont());
            // The subscript goes right of the lower right corner.
            g.drawString(sub, (float) (x2 + 2), (float) (y2 + g.getFontMetrics().getAscent() * 0.5));
        }
    }

    private Rectangle2D sgroupRect(Sgroup sg, Map<MolAtom, AtomView> views) {
        double x1 = Double.MAX_VALUE, y1 = Double.MAX_VALUE;
        double x2 = -Double.MAX_VALUE, y2 = -Double.MAX_VALUE;
        for (int i = 0; i < sg.getAtomCount(); i++) {
            MolAtom a = sg.getAtom(i);
            double x, y;
            // Without views (as in hilitSgroup) the positions are computed from the atom
            // locations.
            AtomView v = views != null ? views.get(a) : null;
            if (v != null) {
                x = v.x;
                y = v.y;
            } else {
                DPoint3 p = a.getLocation();
                calcGP(p);
                x = p.x;
                y = p.y;
            }
            x1 = Math.min(x1, x);
            y1 = Math.min(y1, y);
            x2 = Math.max(x2, x);
            y2 = Math.max(y2, y);
        }
        // An S-group without atoms has no box.
        if (x1 > x2) {
            return null;
        }
        // Margin of 0.8 label heights plus 2 pixels so the brackets clear the labels.
        double m = atomSize * scale * 0.8 + 2;
        return new Rectangle2D.Double(x1 - m, y1 - m, x2 - x1 + 2 * m, y2 - y1 + 2 * m);
    }

    // ------------------------------------------------------------------ arrows

    /**
     * Draws a reaction arrow from p1 to p2 (model points) with the line painter.
     * Types: 0 plain, 1 two-headed (resonance), 2 retrosynthetic (open, double shafted),
     * 3 equilibrium (two half-headed arrows). <code>style</code> is the rendering field of the
     * display options; the 3D renderings draw the arrow with stick thickness.
     */
    public void paintArrow(Graphics g, LinePainter lp, int style, DPoint3 p1, DPoint3 p2,
                           int type, Color color, Object extra) {
        // Copies, so the caller's points are not changed by calcGP.
        DPoint3 a = new DPoint3(p1), b = new DPoint3(p2);
        calcGP(a);
        calcGP(b);
        double dx = b.x - a.x, dy = b.y - a.y;
        double len = Math.sqrt(dx * dx + dy * dy);
        // Arrows shorter than a pixel are not drawn.
        if (len < 1) {
            return;
        }
        // Values from 2 << 17 upward, the 3D renderings, draw with at least half the stick
        // thickness.
        if (style >= (2 << 17)) {
            double t = Math.max(common.getStickThickness() * scale * 0.5, lp.getThickness());
            lp = new LinePainter(common, t, Math.max(1, (int) Math.round(t)));
        }
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            common.setAntialiasing(g2, common.getDispQuality() != 0);
            g2.setColor(color != null ? color : common.getForeground());
            double ux = dx / len, uy = dy / len, nx = -uy, ny = ux;
            // Head length: at most a third of the arrow, otherwise 0.4 bond lengths but at least 8
            // pixels. Example: scale 28 and a 100-pixel arrow give 11.2, and a head half width of
            // 4.48.
            double hl = Math.min(len / 3, Math.max(8, scale * 0.4));
            double hw = hl * 0.4;
            switch (type) {
            case 1:
                // Two-headed: the shaft stops 80% of a head length from each end, inside both
                // heads.
                lp.drawLine(g2, a.x + ux * hl * 0.8, a.y + uy * hl * 0.8,
                            b.x - ux * hl * 0.8, b.y - uy * hl * 0.8);
                head(g2, lp, b.x, b.y, ux, uy, nx, ny, hl, hw, 0);
                head(g2, lp, a.x, a.y, -ux, -uy, -nx, -ny, hl, hw, 0);
                break;
            case 2: {
                // Retrosynthetic: two shafts offset by half a head half width either side, ending
                // just short of the tip.
                double o = hw * 0.5;
                lp.drawLine(g2, a.x + nx * o, a.y + ny * o, b.x - ux * o * 1.2 + nx * o, b.y - uy * o * 1.2 + ny * o);
                lp.drawLine(g2, a.x - nx * o, a.y - ny * o, b.x - ux * o * 1.2 - nx * o, b.y - uy * o * 1.2 - ny * o);
                // The open head is two lines from the tip, 1.5 head half widths to each side.
                lp.drawLine(g2, b.x, b.y, b.x - ux * hl + nx * hw * 1.5, b.y - uy * hl + ny * hw * 1.5);
                lp.drawLine(g2, b.x, b.y, b.x - ux * hl - nx * hw * 1.5, b.y - uy * hl - ny * hw * 1.5);
                break;
            }
            case 3: {
                // Equilibrium: two shafts offset in opposite directions, each with a half head;
                // the second head has its normal negated, so both barbs point away from the
                // arrow's middle.
                double o = hw * 0.6;
                lp.drawLine(g2, a.x - nx * o, a.y - ny * o, b.x - nx * o, b.y - ny * o);
                head(g2, lp, b.x - nx * o, b.y - ny * o, ux, uy, nx, ny, hl, hw, 1);
                lp.drawLine(g2, b.x + nx * o, b.y + ny * o, a.x + nx * o, a.y + ny * o);
                head(g2, lp, a.x + nx * o, a.y + ny * o, -ux, -uy, -nx, -ny, hl, hw, 1);
                break;
            }
            default:
                // The shaft ends 80% of a head length before the tip so the filled head covers the
                // join.
                lp.drawLine(g2, a.x, a.y, b.x - ux * hl * 0.8, b.y - uy * hl * 0.8);
                head(g2, lp, b.x, b.y, ux, uy, nx, ny, hl, hw, 0);
                break;
            }
        } finally {
            g2.dispose();
        }
    }

    /**
     * A filled arrow head with its tip at (x, y); <code>half</code> 1 draws only the half on
     * the side of -n (the equilibrium harpoon).
     */
    private static void head(Graphics2D g, LinePainter lp, double x, double y, double ux,
                             double uy, double nx, double ny, double hl, double hw, int half) {
        // Back centre of the head, one head length behind the tip.
        double bx = x - ux * hl, by = y - uy * hl;
        if (half == 1) {
            // Half head: tip, back corner on the -n side and the back centre.
            lp.fillPolygon(g, new double[] {x, bx - nx * hw, bx},
                              new double[] {y, by - ny * hw, by});
        } else {
            // Full head: tip, both back corners and a notch at 75% of the head length, which gives
            // a concave back.
            lp.fillPolygon(g, new double[] {x, bx + nx * hw, x - ux * hl * 0.75, bx - nx * hw},
                              new double[] {y, by + ny * hw, y - uy * hl * 0.75, by - ny * hw});
        }
    }

    // ================================================================== highlights

    private Graphics2D hg(Graphics g) {
        // A copy with antialiasing by display quality and the highlight colour; each caller
        // disposes it.
        Graphics2D g2 = (Graphics2D) g.create();
        common.setAntialiasing(g2, common.getDispQuality() != 0);
        g2.setColor(common.getHighlightColor());
        return g2;
    }

    private DPoint3 screenOf(MolAtom a) {
        // Screen point of the atom's location.
        DPoint3 p = a.getLocation();
        calcGP(p);
        return p;
    }

    /**
     * Circles the atom with radius <code>sr</code> (model units).
     */
    public void hilitAtom(MolAtom a, double sr, Graphics g) {
        Graphics2D g2 = hg(g);
        try {
            DPoint3 p = screenOf(a);
            // The radius is in model units, scaled by k and by the view transform's zoom.
            double r = sr * k() * rtrans.getScale();
            g2.setStroke(new BasicStroke((float) Math.max(getLineThickness(), 1.5f)));
            g2.draw(new Ellipse2D.Double(p.x - r, p.y - r, 2 * r, 2 * r));
        } finally {
            g2.dispose();
        }
    }

    /**
     * Circles both atoms and joins them.
     */
    public void hilitAtomPair(MolAtom a1, MolAtom a2, double sr, Graphics g) {
        hilitAtom(a1, sr, g);
        hilitAtom(a2, sr, g);
        Graphics2D g2 = hg(g);
        try {
            DPoint3 p1 = screenOf(a1), p2 = screenOf(a2);
            g2.setStroke(new BasicStroke((float) Math.max(getLineThickness(), 1.5f)));
            g2.draw(new Line2D.Double(p1.x, p1.y, p2.x, p2.y));
        } finally {
            g2.dispose();
        }
    }

    /**
     * Draws a band of half width <code>sr</code> (model units) along the bond.
     */
    public void hilitBond(Molecule mol, MolBond b, double sr, Graphics g) {
        Graphics2D g2 = hg(g);
        try {
            DPoint3 p1 = screenOf(b.getAtom1()), p2 = screenOf(b.getAtom2());
            // At least 3 pixels wide, and drawn half transparent so the bond stays visible under
            // it.
            double w = Math.max(sr * k() * rtrans.getScale(), 3);
            Composite old = g2.getComposite();
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
            g2.setStroke(new BasicStroke((float) w, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g2.draw(new Line2D.Double(p1.x, p1.y, p2.x, p2.y));
            g2.setComposite(old);
        } finally {
            g2.dispose();
        }
    }

    /**
     * Draws the object again in the highlight colour.
     */
    public void hilitObject(MDocument doc, MObject o, Graphics g) {
        Graphics2D g2 = hg(g);
        try {
            // One pixel thicker than the normal drawing so the highlight covers the object.
            o.paint(g2, getTransformMatrix(), getLineThicknessAsInt() + 1,
                    common.getHighlightColor(), common.getHighlightColor(), null);
        } finally {
            g2.dispose();
        }
    }

    /**
     * Frames the S-group's atoms.
     */
    public void hilitSgroup(Molecule mol, Sgroup sg, Graphics g) {
        Graphics2D g2 = hg(g);
        try {
            Rectangle2D r = sgroupRect(sg, null);
            if (r != null) {
                g2.setStroke(new BasicStroke((float) Math.max(getLineThickness(), 1.5f)));
                g2.draw(r);
            }
        } finally {
            g2.dispose();
        }
    }

    /**
     * Draws the bond about to be made between the two atoms as a dashed line.
     */
    public void paintIncipientBond(Graphics g, MolAtom[] atoms, MDocument doc) {
        if (atoms == null || atoms.length < 2 || atoms[0] == null || atoms[1] == null) {
            return;
        }
        Graphics2D g2 = hg(g);
        try {
            DPoint3 p1 = screenOf(atoms[0]), p2 = screenOf(atoms[1]);
            LinePainter lp = new LinePainter(common, getLineThickness(), getLineThicknessAsInt());
            // Dashes are 12% of a bond length, at least 3 pixels.
            lp.drawDashedLine(g2, p1.x, p1.y, p2.x, p2.y, Math.max(3, scale * 0.12));
        } finally {
            g2.dispose();
        }
    }

    /**
     * The move sign: a circle of radius r (model units) around o with four arrow heads.
     */
    public void movPic(DPoint3 o, double r, Graphics g) {
        Graphics2D g2 = hg(g);
        try {
            DPoint3 c = new DPoint3(o);
            calcGP(c);
            // Radius scaled like hilitAtom, at least 8 pixels.
            double R = Math.max(r * k() * rtrans.getScale(), 8);
            LinePainter lp = new LinePainter(common, 1.2, 1);
            g2.draw(new Ellipse2D.Double(c.x - R, c.y - R, 2 * R, 2 * R));
            double h = Math.max(4, R * 0.15);
            for (int i = 0; i < 4; i++) {
                double ux = Math.cos(i * Math.PI / 2), uy = Math.sin(i * Math.PI / 2);
                double tx = c.x + ux * (R + h), ty = c.y + uy * (R + h);
                // Four heads just outside the circle, pointing right, down, left and up on screen.
                head(g2, lp, tx, ty, ux, uy, -uy, ux, h, h * 0.6, 0);
            }
        } finally {
            g2.dispose();
        }
    }

    /**
     * The rotation sign: a circle around o and the radius turned by phi.
     */
    public void rot2dPic(DPoint3 o, double r, double phi, Graphics g) {
        Graphics2D g2 = hg(g);
        try {
            DPoint3 c = new DPoint3(o);
            calcGP(c);
            double R = Math.max(r * k() * rtrans.getScale(), 8);
            g2.draw(new Ellipse2D.Double(c.x - R, c.y - R, 2 * R, 2 * R));
            // A fixed reference radius to the right, then the radius turned by phi; the sine is
            // negated because screen y points down.
            g2.draw(new Line2D.Double(c.x, c.y, c.x + R, c.y));
            g2.draw(new Line2D.Double(c.x, c.y, c.x + R * Math.cos(phi), c.y - R * Math.sin(phi)));
            double deg = Math.toDegrees(phi);
            // Arc2D angles are counterclockwise on screen, matching the turned radius.
            g2.draw(new java.awt.geom.Arc2D.Double(c.x - R * 0.5, c.y - R * 0.5, R, R, 0, deg,
                                                   java.awt.geom.Arc2D.OPEN));
        } finally {
            g2.dispose();
        }
    }

    /**
     * The 3D rotation sign: a sphere outline with its equator and meridian turned by the
     * angles about the x and y axes.
     */
    public void rot3dPic(DPoint3 o, double r, double phiX, double phiY, double phi,
                         Graphics g) {
        Graphics2D g2 = hg(g);
        try {
            DPoint3 c = new DPoint3(o);
            calcGP(c);
            double R = Math.max(r * k() * rtrans.getScale(), 8);
            g2.draw(new Ellipse2D.Double(c.x - R, c.y - R, 2 * R, 2 * R));
            // The ellipse heights follow |sin(angle + pi/6)|, so at zero angles they are half the
            // radius.
            double ey = R * Math.abs(Math.sin(phiX + Math.PI / 6));
            double ex = R * Math.abs(Math.sin(phiY + Math.PI / 6));
            g2.draw(new Ellipse2D.Double(c.x - R, c.y - ey, 2 * R, 2 * ey));
            g2.draw(new Ellipse2D.Double(c.x - ex, c.y - R, 2 * ex, 2 * R));
        } finally {
            g2.dispose();
        }
    }

    // ================================================================== multipage

    private static int cols(PageSettings ps) {
        // Column and row counts below 1 are treated as 1.
        return Math.max(1, (int) ps.getColumnCount());
    }

    private static int rows(PageSettings ps) {
        return Math.max(1, (int) ps.getRowCount());
    }

    /**
     * Screen position of the upper left corner of page (col, row).
     */
    private DPoint3 pageCorner(PageSettings ps, int col, int row) {
        // Columns step right by the page width and rows step down, i.e. to smaller model y.
        // Example: col 1, row 2 with pages 10 by 15 starts at (x0 + 10, y0 - 30).
        DPoint3 p = new DPoint3(ps.getUpperLeftPoint().x + col * ps.getWidth(),
                                ps.getUpperLeftPoint().y - row * ps.getHeight(), 0);
        calcGP(p);
        return p;
    }

    /**
     * Returns the size of one page on the screen.
     */
    public Dimension getMultipageCellBounds(PageSettings ps) {
        DPoint3 a = pageCorner(ps, 0, 0), b = pageCorner(ps, 1, 1);
        // Absolute differences, so the size is positive whatever the view transform does with the
        // axes.
        return new Dimension((int) Math.round(Math.abs(b.x - a.x)),
                             (int) Math.round(Math.abs(b.y - a.y)));
    }

    /**
     * Returns the screen position of the upper left corner of the selected page.
     */
    public DPoint3 getSelectedMultipageCell(PageSettings ps) {
        // Pages are numbered row by row; a negative selection is taken as 0. Example: 3 columns
        // and page 4 give column 1, row 1.
        int p = Math.max(0, ps.getSelectedPage());
        int c = cols(ps);
        return pageCorner(ps, p % c, p / c);
    }

    /**
     * Returns the zoom factor at which a page is as wide as the area (less 4 pixels).
     */
    public double getWidthFitScale(Dimension size, MDocument doc) {
        Dimension d = getMultipageCellBounds(doc.getPageSettings());
        // Example: a 500-pixel page in a 1004-pixel area gives 1000 / 500 = 2; a zero-width page
        // gives 1.
        return d.width > 0 ? (size.width - 4) / (double) d.width : 1;
    }

    /**
     * Returns the zoom factor at which a page is as high as the area (less 4 pixels).
     */
    public double getHeightFitScale(Dimension size, MDocument doc) {
        Dimension d = getMultipageCellBounds(doc.getPageSettings());
        return d.height > 0 ? (size.height - 4) / (double) d.height : 1;
    }

    /**
     * Remembers the page layout shown in an area of the given size, for the page information
     * line.
     */
    public void updateMultipage(PageSettings ps, Dimension size) {
        lastPageSettings = ps;
    }

    /**
     * The page grid's bounds in view space {xmin, ymin, 0, xmax, ymax, 0}.
     */
    private double[] pageGridBounds(PageSettings ps) {
        double[] b = {Double.MAX_VALUE, Double.MAX_VALUE, 0, -Double.MAX_VALUE, -Double.MAX_VALUE, 0};
        double x0 = ps.getUpperLeftPoint().x, y0 = ps.getUpperLeftPoint().y;
        double w = cols(ps) * ps.getWidth(), h = rows(ps) * ps.getHeight();
        double[][] corners = {{x0, y0}, {x0 + w, y0}, {x0, y0 - h}, {x0 + w, y0 - h}};
        for (int i = 0; i < corners.length; i++) {
            // The four grid corners go through the view transform, so a rotated grid is bounded by
            // its turned corners.
            addToBounds(b, new DPoint3(corners[i][0], corners[i][1], 0));
        }
        // Depth is zeroed, as only the flat extent is wanted.
        b[2] = 0;
        b[5] = 0;
        return b;
    }

    private static Dimension modelSize(double[] b) {
        // Rounded up to whole units.
        return new Dimension((int) Math.ceil(b[3] - b[0]), (int) Math.ceil(b[4] - b[1]));
    }

    /**
     * Returns the size of the page grid in model units (with the view transform's zoom): the
     * area shown at scale 1.54 in pixels.
     */
    public Dimension calcMolMultipageRectangle(MDocument doc) {
        return modelSize(pageGridBounds(doc.getPageSettings()));
    }

    /**
     * Returns the size of the union of the page grid and the document's drawing in model
     * units (with the view transform's zoom).
     */
    public Dimension calcMolMultipageBoundingRectangle(MDocument doc) {
        // When the document is empty its bounds are null and the grid alone is measured.
        return modelSize(union(pageGridBounds(doc.getPageSettings()), calcBounds(doc, null, true)));
    }

    /**
     * Draws the page grid with dashed margins; the selected page is framed thicker.
     */
    public void paintMultipage(Graphics g, MDocument doc) {
        PageSettings ps = doc.getPageSettings();
        if (ps == null || !ps.isMultiPageEnabled()) {
            return;
        }
        lastPageSettings = ps;
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            int cols = cols(ps), rows = rows(ps);
            int sel = ps.getSelectedPage();
            Color fg = common.getForeground();
            // The grid is drawn in the foreground colour at alpha 110 of 255.
            Color grid = new Color(fg.getRed(), fg.getGreen(), fg.getBlue(), 110);
            // Margins are in model units, scaled by k and by the view transform's zoom.
            double k = k() * rtrans.getScale();
            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < cols; c++) {
                    DPoint3 a = pageCorner(ps, c, r), b = pageCorner(ps, c + 1, r + 1);
                    Rectangle2D page = new Rectangle2D.Double(a.x, a.y, b.x - a.x, b.y - a.y);
                    // Same row-by-row numbering as getSelectedMultipageCell.
                    boolean s = r * cols + c == sel;
                    g2.setColor(s ? fg : grid);
                    g2.setStroke(new BasicStroke(s ? 2f : 1f));
                    g2.draw(page);
                    // Margins are taken as absolute values.
                    double l = Math.abs(ps.getLeftMargin()) * k;
                    double rt = Math.abs(ps.getRightMargin()) * k;
                    double t = Math.abs(ps.getTopMargin()) * k;
                    double bt = Math.abs(ps.getBottomMargin()) * k;
                    g2.setColor(grid);
                    g2.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER,
                                                 1f, new float[] {3f, 3f}, 0f));
                    // The dashed inner rectangle marks the area within the page margins.
                    g2.draw(new Rectangle2D.Double(a.x + l, a.y + t, b.x - a.x - l - rt,
                                                   b.y - a.y - t - bt));
                }
            }
        } finally {
            g2.dispose();
        }
    }

    /**
     * Writes the page number at the top of each page.
     */
    public void paintMultipageHeader(Graphics g, MDocument doc) {
        PageSettings ps = doc.getPageSettings();
        if (ps == null || !ps.isMultiPageEnabled()) {
            return;
        }
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            common.setAntialiasing(g2, common.getDispQuality() != 0);
            g2.setFont(smallFont());
            g2.setColor(common.getForeground());
            FontMetrics fm = g2.getFontMetrics();
            int cols = cols(ps), rows = rows(ps);
            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < cols; c++) {
                    DPoint3 a = pageCorner(ps, c, r), b = pageCorner(ps, c + 1, r + 1);
                    // Page numbers are 1-based, row by row, centred near the top of each page.
                    String s = String.valueOf(r * cols + c + 1);
                    g2.drawString(s, (float) ((a.x + b.x) / 2 - fm.stringWidth(s) / 2.0),
                                  (float) (a.y + fm.getAscent() + 2));
                }
            }
        } finally {
            g2.dispose();
        }
    }

    /**
     * Writes the page information line at the bottom of the area: <code>info</code> is a
     * message pattern whose {0} is the selected page number and {1} the page count.
     */
    public void paintMultipageInfo(Graphics g, Dimension d, String info) {
        PageSettings ps = lastPageSettings;
        if (ps == null || info == null) {
            return;
        }
        // Shown 1-based; the count is columns times rows.
        int page = ps.getSelectedPage() + 1;
        int count = cols(ps) * rows(ps);
        // Example: the pattern "Page {0} of {1}" gives "Page 2 of 6"; a text without braces such
        // as "Page" gives "Page 2/6".
        String s = info.indexOf('{') >= 0
                ? MessageFormat.format(info, Integer.valueOf(page), Integer.valueOf(count))
                : info + " " + page + "/" + count;
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            common.setAntialiasing(g2, common.getDispQuality() != 0);
            g2.setFont(common.getBaseFont());
            FontMetrics fm = g2.getFontMetrics();
            // A band 1.5 line heights high is cleared at the bottom of the area.
            int h = (int) Math.round(fm.getHeight() * 1.5);
            g2.setColor(common.getBackground());
            g2.fillRect(0, d.height - h, d.width, h);
            g2.setColor(common.getForeground());
            // The text starts 4 pixels from the left and is roughly centred vertically in the
            // band.
            g2.drawString(s, 4, d.height - (h - fm.getAscent()) / 2 - fm.getDescent() / 2);
        } finally {
            g2.dispose();
        }
    }
}
