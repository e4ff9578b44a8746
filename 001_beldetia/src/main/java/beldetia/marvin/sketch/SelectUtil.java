/*
 * Tracks a rubber-band selection in the sketcher while the pointer moves: either a freehand
 * polygon (lasso) or a rectangle. All positions are scaled by 1000 and rounded to ints so they fit
 * java.awt.Polygon and Rectangle. begPS or begRS starts a gesture, and each doS call rebuilds the
 * pending selection tmpSel from atoms and objects whose rotated positions fall inside the shape.
 * endS merges tmpSel into the editor's selection document and ends the gesture, while paintTemps1
 * draws the outline by mapping the scaled points back through the inverse rotation.
 */
package beldetia.marvin.sketch;

import beldetia.marvin.util.MolPainter;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMoleculeGraphIface;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.graphics.MChemicalStruct;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SelectUtil implements Cloneable, Serializable {

	private static final long serialVersionUID = 4143211204478415057L;
    /**
     * Transient, so readObject restores it by hand from the stream.
     */
    private transient MolEditor medit;
    /**
     * Pending selection built from the current shape and not yet committed; it is created for the
     * editor's document and emptied at the start of every rebuild.
     */
    transient MDocument tmpSel;
    /**
     * Lasso vertices in scaled pointer coordinates; begPS clears selRect, so a lasso and a
     * rectangle are not started together.
     */
    public transient Polygon selPoly = null;
    public transient Rectangle selRect = null;
    /**
     * Fixed corner of the rectangle, set by begRS; doS measures the opposite corner from it.
     */
    transient Point selFirst = null;


    public SelectUtil(MolEditor e)
    {
        medit = e;
        tmpSel = medit.createSelectionDoc(medit.getDocument());
    }


    /**
     * The shape objects are rebuilt for the clone, but tmpSel is shared: the fresh document made
     * by the constructor is replaced by this instance's own.
     */
    public Object clone()
    {
        SelectUtil su = new SelectUtil(medit);
        su.tmpSel = tmpSel;
        if (selPoly != null)
            su.selPoly = new Polygon(selPoly.xpoints, selPoly.ypoints,
                                     selPoly.npoints);
        if (selRect != null)
            su.selRect = new Rectangle(selRect.x, selRect.y,
                                       selRect.width, selRect.height);
        if (selFirst != null)
            su.selFirst = new Point(selFirst.x, selFirst.y);
        return su;
    }


    /**
     * Without Shift and with a non-empty selection, this calls medit.edit0(14) instead of starting
     * a lasso. With Shift held, or with nothing selected, it starts a polygon at the pointer.
     */
    public void begPS(int modifiers)
    {
        selRect = null;
        if ((modifiers & InputEvent.SHIFT_MASK) == 0 &&
            medit.getSelectionDocument().isEmpty() == false) {
            medit.edit0(14);
        } else {
            DPoint3 ptr = medit.getScreenPointerPos();
            // Scale by 1000 and round, so 2.5 becomes 2500; every shape and hit test uses this
            // same integer space.
            int x = (int)Math.round(1000*ptr.x);
            int y = (int)Math.round(1000*ptr.y);
            selPoly = new Polygon();
            selPoly.addPoint(x, y);
        }
    }


    public void begRS()
    {
        // A rectangle is started only when no lasso is in progress; it begins with zero size at
        // the anchor point.
        if(selPoly == null) {
            DPoint3 ptr = medit.getScreenPointerPos();
            int x = (int)Math.round(1000*ptr.x);
            int y = (int)Math.round(1000*ptr.y);
            Point p = new Point(x, y);
            selFirst = p;
            selRect = new Rectangle(p.x, p.y, 0, 0);
        }
    }


    /**
     * Returns true when the pending selection was rebuilt or an object-containing selection was
     * cleared, so the caller knows whether to repaint.
     */
    public boolean doS()
    {
        DPoint3 ptr = medit.getScreenPointerPos();
        boolean dirty = false;
        int x = (int)Math.round(1000*ptr.x);
        int y = (int)Math.round(1000*ptr.y);
        MDocument doc = medit.getDocument();
        MoleculeGraph tmpg = tmpSel.getMainMoleculeGraph();
        if(selPoly != null){
            int rx = selPoly.xpoints[selPoly.npoints-1]-x;
            int ry = selPoly.ypoints[selPoly.npoints-1]-y;
            // A vertex is added only when the pointer is more than 10 scaled units from the last
            // vertex. For example, last (0,0) and pointer (6,8) give 36+64=100, which is skipped,
            // while (6,9) gives 117 and is added.
            if(rx*rx+ry*ry > 100){
                // The pending selection is rebuilt from scratch for the whole new shape, never
                // updated incrementally.
                tmpSel.clear();
                selPoly.addPoint(x, y);
                selPoly = new Polygon(selPoly.xpoints, selPoly.ypoints,
                                      selPoly.npoints);
                // At least three vertices are needed before the polygon can enclose anything.
                if(selPoly.npoints > 2) {
                    CTransform3D trot =
                    		medit.getPainter().getRTransformRef();
                    DPoint3 p = new DPoint3();
                    for (int i = 0; i < doc.getObjectCount(); i++) {
                        MObject o = doc.getObject(i);
                        if (o instanceof MChemicalStruct) {
                            MChemicalStruct mm = (MChemicalStruct)o;
                            MoleculeGraph m = mm.getMoleculeGraph();
                            MoleculeGraph u;
                            // With R-groups disabled, only atoms of an R-group graph's root are
                            // tested; otherwise every atom of the graph union is tested.
                            if ( (! medit.enableRgroups()) &&
                                 (m instanceof RgMoleculeGraphIface)) {
                                u = (Molecule) ((RgMoleculeGraphIface) m).getRootG();
                            }
                            else {
                                u = m.getGraphUnion();
                            }
                            int j;
                            for (j = 0; j < u.getAtomCount(); j++) {
                                MolAtom a = u.getAtom(j);
                                a.getLocation(p);
                                // Atoms are rotated by the painter's view transform and scaled
                                // like the pointer, so the hit test matches what is on screen.
                                trot.transform(p);
                                int ax = (int)Math.round(1000*p.x);
                                int ay = (int)Math.round(1000*p.y);
                                // Caught atoms go into the pending main graph, not into tmpSel as
                                // objects.
                                if(selPoly.inside(ax, ay))
                                    tmpg.add(a);
                            }
                        } else if(insidePolygon(o, selPoly)){
                            tmpSel.addObject(o);
                        }
                    }
                }
                // Set whenever a vertex is added, even while the polygon still has fewer than
                // three points.
                dirty = true;
            }
        } else if(selRect != null) {
            int sx = selFirst.x;
            int sy = selFirst.y;
            int sw = x-sx;
            int sh = y-sy;
            // Normalises the rectangle to non-negative size. For example, anchor (500,500) and
            // pointer (300,700) give sw=-200, which becomes sx=300 and sw=200, so the result is
            // Rectangle(300,500,200,200).
            if(sw < 0){
                sx += sw;
                sw = -sw;
            }
            if(sh < 0){
                sy += sh;
                sh = -sh;
            }
            Rectangle r = new Rectangle(sx, sy, sw, sh);
            // Hit testing is redone only when the rectangle actually changed since the last call.
            if(!r.equals(selRect)){
                tmpSel.clear();
                selRect = r;
                CTransform3D trot =
                	medit.getPainter().getRTransformRef();
                DPoint3 p = new DPoint3();
                for (int i = 0; i < doc.getObjectCount(); i++) {
                    MObject o = doc.getObject(i);
                    if (o instanceof MChemicalStruct) {
                        MChemicalStruct mm = (MChemicalStruct)o;
                        MoleculeGraph m = mm.getMoleculeGraph();
                        MoleculeGraph u;
                        if ( (! medit.enableRgroups()) &&
                             (m instanceof RgMoleculeGraphIface)) {
                            u = (Molecule) ((RgMoleculeGraphIface) m).getRootG();
                        } else {
                            u = m.getGraphUnion();
                        }
                        int j;
                        for (j = 0; j < u.getAtomCount(); j++) {
                            MolAtom a = u.getAtom(j);
                            a.getLocation(p);
                            trot.transform(p);
                            int ax = (int)Math.round(1000*p.x);
                            int ay = (int)Math.round(1000*p.y);
                            if(selRect.inside(ax, ay))
                                tmpg.add(a);
                        }
                    } else if(insideRectangle(o, r)){
                        tmpSel.addObject(o);
                    }
                }
                dirty = true;
            }
        }
        // Runs on every call, whether or not a shape was changed.
        tmpg.regenEdges();
        // Any object-containing selection is cleared in both the document and the selection
        // document, and this counts as a change.
        if (doc.getObjectContainingSelection() != null) {
            doc.setObjectContainingSelection(null);
            medit.getSelectionDocument().setObjectContainingSelection(null);
            dirty = true;
        }
        return dirty;
    }


    public void endS()
    {
        // A last doS call makes sure the final pointer position is included before committing.
        doS();
        MDocument seldoc = medit.getSelectionDocument();
        MoleculeGraph selmol = seldoc.getMainMoleculeGraph();
        for (int i = 0; i < tmpSel.getObjectCount(); i++) {
            MObject o = tmpSel.getObject(i);
            // Chemical-structure objects contribute their atoms one by one through
            // MolEditor.selectNode. Other objects are added only if not already present, so no
            // duplicates appear.
            if (o instanceof MChemicalStruct) {
                MoleculeGraph g = ((MChemicalStruct)o).getMoleculeGraph();
                int na = g.getAtomCount();
                for (int j = 0; j < na; j++)
                    MolEditor.selectNode(g.getAtom(j), selmol);
            } else if(!(seldoc.contains(o))){
                seldoc.addObject(o);
            }
        }
        // Once the selection is rationalized, the gesture state is cleared so isSelecting returns
        // false.
        medit.rationalizeSelection();
        tmpSel.clear();
        selPoly = null;
        selRect = null;
    }


    /**
     * Drops the gesture without committing anything to the editor's selection.
     */
    public void reset()
    {
        tmpSel.clear();
        selPoly = null;
        selRect = null;
    }


    public void paintTemps1(Graphics g)
    {
        if(selPoly != null || selRect != null){
            MolPainter painter = medit.getPainter();
            MolPainterCommon common = painter.getCommon();
            // Antialiasing is switched on only while the outline is drawn and is switched off
            // again afterwards.
            common.setAntialiasing(g,true);
            g.setColor(common.getAtomHighlightColor());
            if(selPoly != null)
               drawSel(g, selPoly, painter);
            if(selRect != null)
               drawSel(g, selRect, painter);
            common.setAntialiasing(g,false);
        }
    }


    public void prepareMolPaint()
    {
        // Every document object is deselected first, then only those in the committed and pending
        // selections are reselected.
        medit.getDocument().selectAllObjects(false);
        MDocument seldoc = medit.getSelectionDocument();
        MoleculeGraph selmol = seldoc.getMainMoleculeGraph();
        MoleculeGraph tmpg = tmpSel.getMainMoleculeGraph();
        if(!seldoc.isEmpty() || !tmpSel.isEmpty()) {
            SelectionMolecule s = new SelectionMolecule();
            selmol.clonelesscopy(s);
            // The pending atoms are fused into the copy only while the mouse is inside or a drag
            // is in progress.
            if (medit.mouseInside || medit.isDragged()) s.fuse(tmpg);
            seldoc.selectAllObjects(true);
            tmpSel.selectAllObjects(true);
        }
    }


    /**
     * Returns true only if every point, rotated and scaled like an atom, is inside; an object with
     * no points counts as inside.
     */
    private boolean insidePolygon(MObject o,Polygon pg)
    {
        int n = o.getPointCount();
        CTransform3D trot = medit.getPainter().getRTransformRef();
        for (int i = 0; i < n; i++) {
            MPoint p = o.getPoint(i);
            DPoint3 pp = p.getLocation();
            trot.transform(pp);
            int x = (int)Math.round(1000*pp.x);
            int y = (int)Math.round(1000*pp.y);
            if (!pg.inside(x, y)) return false;
        }
        return true;
    }


    /**
     * Same all-points test as insidePolygon, applied to the rectangle.
     */
    private boolean insideRectangle(MObject o, Rectangle r)
    {
        int n = o.getPointCount();
        CTransform3D trot = medit.getPainter().getRTransformRef();
        for (int i = 0; i < n; i++) {
            MPoint p = o.getPoint(i);
            DPoint3 pp = p.getLocation();
            trot.transform(pp);
            int x = (int)Math.round(1000*pp.x);
            int y = (int)Math.round(1000*pp.y);
            if (!r.inside(x, y)) return false;
        }
        return true;
    }


    /**
     * True from begPS or begRS until endS or reset clears both shapes.
     */
    public boolean isSelecting()
    {
        return (selRect != null) || (selPoly != null);
    }


    private static void drawSel(Graphics g, Rectangle r, MolPainter painter)
    {
        // Undoes the scaling by 1000, then the rotation, then calcGP converts to graphics
        // coordinates before the four edges are drawn.
        DPoint3 p1 = new DPoint3(0.001*r.x, 0.001*r.y, 0.0);
        DPoint3 p2 = new DPoint3(0.001*(r.x+r.width), 0.001*(r.y+r.height), 0.0);

        CTransform3D t = painter.getInvRTransformRef();
        t.transform(p1);
        t.transform(p2);
        painter.calcGP(p1);
        painter.calcGP(p2);
        drawLine(g, p1.x, p1.y, p2.x, p1.y);
        drawLine(g, p2.x, p1.y, p2.x, p2.y);
        drawLine(g, p2.x, p2.y, p1.x, p2.y);
        drawLine(g, p1.x, p2.y, p1.x, p1.y);
    }


    private static void drawSel(Graphics g, Polygon pg, MolPainter painter){
        int[] xpoints = new int[pg.npoints];
        int[] ypoints = new int[pg.npoints];
        double prevx = 0;
        double prevy = 0;
        DPoint3 p = new DPoint3();
        CTransform3D t = painter.getInvRTransformRef();
        MolPainterCommon common = painter.getCommon();
        // Runs npoints+1 steps, and i%npoints wraps the last step back to the first vertex to
        // close the outline; this needs at least one vertex.
        for (int i = 0; i <= pg.npoints; i++) {
            int j = i%pg.npoints;
            p.x = 0.001*pg.xpoints[j];
            p.y = 0.001*pg.ypoints[j];
            p.z = 0.0;
            t.transform(p);
            painter.calcGP(p);
            if(i != 0){
                // The closing edge is drawn in the highlight colour, distinct from the atom
                // highlight colour of the other edges.
                if(i == pg.npoints) g.setColor(common.getHighlightColor());
                drawLine(g, prevx, prevy, p.x, p.y);
            }
            prevx = p.x;
            prevy = p.y;
        }
    }


    private static void drawLine(Graphics g,
                                 double x1, double y1,
                                 double x2, double y2)
    {
        int u1 = (int)Math.round(x1);
        int v1 = (int)Math.round(y1);
        int u2 = (int)Math.round(x2);
        int v2 = (int)Math.round(y2);
        // Any Throwable from drawing is printed to stderr rather than thrown, so one bad line does
        // not stop the painting.
        try {
            g.drawLine(u1, v1, u2, v2);
        }
        catch (Throwable ex) {
        	System.err.println("Graphics.drawLine bug "
        		+x1+" "+y1+" "+x2+" "+y2+" "+ex.getMessage());
        }
    }


    /**
     * Stream layout: version byte 0, the editor, the lasso vertex count (0 for none) and its x,y
     * pairs, a flag int (bit 1 for the rectangle, bit 2 for the anchor), then their ints. tmpSel
     * is not written.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.writeByte(0);
        oos.writeObject(medit);
        if (selPoly != null) {
            oos.writeInt(selPoly.npoints);
            for (int i = 0; i < selPoly.npoints; i++) {
                oos.writeInt(selPoly.xpoints[i]);
                oos.writeInt(selPoly.ypoints[i]);
            }
        } else {
            oos.writeInt(0);
        }
        int f = 0;
        if (selRect != null)
            f |= 1;
        if (selFirst != null)
            f |= 2;
        oos.writeInt(f);
        if ((f & 1) != 0) {
            oos.writeInt(selRect.x);
            oos.writeInt(selRect.y);
            oos.writeInt(selRect.width);
            oos.writeInt(selRect.height);
        }
        if ((f & 2) != 0) {
            oos.writeInt(selFirst.x);
            oos.writeInt(selFirst.y);
        }
    }

    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        int version = ois.readByte();
        // Only version 0 is accepted; a larger version byte fails rather than misreading later
        // fields.
        if (version > 0)
            throw new IOException("Cannot deserialize sketcher object with future version (" + version + ")");
        medit = (MolEditor) ois.readObject();
        // The pending selection is not stored, so a new, empty one is made for the restored
        // editor's document.
        tmpSel = medit.createSelectionDoc(medit.getDocument());
        int n = ois.readInt();
        // A count of 0 restores no lasso, so a written polygon with no vertices comes back as
        // null.
        if (n == 0) {
            selPoly = null;
        } else {
            int[] x = new int[n];
            int[] y = new int[n];
            for (int i = 0; i < n; i++) {
                x[i] = ois.readInt();
                y[i] = ois.readInt();
            }
            selPoly = new Polygon(x, y, n);
        }
        int f = ois.readInt();
        if ((f & 1) != 0) {
            int x = ois.readInt();
            int y = ois.readInt();
            int w = ois.readInt();
            int h = ois.readInt();
            selRect = new Rectangle(x, y, w, h);
        }
        if ((f & 2) != 0) {
            int x = ois.readInt();
            int y = ois.readInt();
            selFirst = new Point(x, y);
        }
    }

}
