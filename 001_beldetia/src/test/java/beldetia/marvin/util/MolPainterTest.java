/*
 * Checks MolPainter's geometry and drawing by painting into BufferedImages and reading the pixels
 * back. It covers screen positions from calcGP and their inverse calcMolP, bounds and maxScale,
 * and how many strokes a bond gets. The MolPrinter test paints the chain() molecule, round-trips
 * the image through PngExport and ImageIO, and locates each atom and bond with a painter set up
 * the same way. The pixel helpers share one rule: a pixel is ink when R + G + B is below 600.
 * hasHue compares only the red and blue channels.
 */
package beldetia.marvin.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.marvin.MolPrinter;
import beldetia.marvin.modules.PngExport;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/**
 * The painter's rules the editor and viewer rest on, and the headless MolPrinter job.
 */
class MolPainterTest {

    /**
     * Propenal-like chain C=C-C=O with a nitrogen on the end: N1-C2=C3-C4=O5.
     */
    private static Molecule chain() {
        Molecule m = new Molecule();
        // Each step of (1.33, ±0.77) is about 1.54 units long, sqrt(1.769 + 0.593) ≈ 1.537, a
        // typical C-C length in model units.
        double[][] xy = {{0, 0}, {1.33, 0.77}, {2.67, 0}, {4.0, 0.77}, {5.33, 0}};
        int[] atno = {7, 6, 6, 6, 8};
        MolAtom[] a = new MolAtom[xy.length];
        for (int i = 0; i < xy.length; i++) {
            a[i] = new MolAtom(atno[i], xy[i][0], xy[i][1], 0);
            m.add(a[i]);
        }
        // Bond orders 1, 2, 1, 2: bonds 0 and 2 are single, 1 and 3 double, which
        // doubleBondIsTwoLinesSingleBondOne counts.
        m.add(new MolBond(a[0], a[1], 1));
        m.add(new MolBond(a[1], a[2], 2));
        m.add(new MolBond(a[2], a[3], 1));
        m.add(new MolBond(a[3], a[4], 2));
        m.setDim(2);
        return m;
    }

    /**
     * Paints the printer onto a white w by h RGB image, so any non-white pixel is ink.
     */
    private static BufferedImage draw(MolPrinter mp, int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, w, h);
        mp.paint(g, new Rectangle(0, 0, w, h));
        g.dispose();
        return img;
    }

    /**
     * Points outside the image count as light, so callers can probe near the edges. Of a possible
     * 765, pure blue sums to 255 and counts as ink, while white sums to 765.
     */
    private static boolean dark(BufferedImage img, int x, int y) {
        if (x < 0 || y < 0 || x >= img.getWidth() || y >= img.getHeight()) {
            return false;
        }
        int rgb = img.getRGB(x, y);
        int r = (rgb >> 16) & 0xff, gr = (rgb >> 8) & 0xff, b = rgb & 0xff;
        return r + gr + b < 600;
    }

    /**
     * True if any pixel in the (2r + 1)-square around the rounded point is dark. For example, r =
     * 6 probes a 13 by 13 block.
     */
    private static boolean darkNear(BufferedImage img, double x, double y, int r) {
        for (int dy = -r; dy <= r; dy++) {
            for (int dx = -r; dx <= r; dx++) {
                if (dark(img, (int) Math.round(x) + dx, (int) Math.round(y) + dy)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The same painter setup as MolPrinter (centred, bounds of the document), to find where
     * the atoms land.
     */
    private static MolPainter printerLikePainter(Molecule m, double scale, Dimension d) {
        MolPainter p = new MolPainter(new MolPainterCommon());
        p.setCentralized(true);
        p.setBoundsFor(new MDocument(m));
        p.setScale(scale);
        p.setScreen(d);
        return p;
    }

    @Test
    void molPrinterDrawsEveryLabelAndBondIntoPng() throws Exception {
        Molecule m = chain();
        MolPrinter mp = new MolPrinter(m);
        mp.setScale(40);
        // The chain spans 5.33 by 0.77 model units, drawn at scale 40 on a 320 by 120 image.
        BufferedImage img = draw(mp, 320, 120);

        PngExport png = new PngExport();
        byte[] bytes = png.doExportImage(img, null);
        // The later pixel checks read the decoded PNG, so they also cover the export.
        BufferedImage back = ImageIO.read(new ByteArrayInputStream(bytes));
        assertEquals(320, back.getWidth());
        assertEquals(120, back.getHeight());

        MolPainter p = printerLikePainter(m, 40, new Dimension(320, 120));
        // every atom: a label for N and O, a bond end for the carbons
        for (int i = 0; i < m.getAtomCount(); i++) {
            DPoint3 q = m.getAtom(i).getLocation();
            // calcGP overwrites q with its screen position, which is why q.x and q.y are pixels
            // afterwards.
            p.calcGP(q);
            assertTrue(darkNear(back, q.x, q.y, 6), "atom " + (i + 1) + " not drawn");
        }
        // the label of N is blue-ish, the label of O red-ish (CPK colours)
        DPoint3 n = m.getAtom(0).getLocation();
        p.calcGP(n);
        DPoint3 o = m.getAtom(4).getLocation();
        p.calcGP(o);
        assertTrue(hasHue(back, n, 6, true), "N label not blue");
        assertTrue(hasHue(back, o, 6, false), "O label not red");
        // every bond: its midpoint region is inked
        for (int i = 0; i < m.getBondCount(); i++) {
            MolBond b = m.getBond(i);
            DPoint3 a1 = b.getAtom1().getLocation(), a2 = b.getAtom2().getLocation();
            p.calcGP(a1);
            p.calcGP(a2);
            // The radius of 2 is tighter than for atoms, to look at the bond line near its
            // midpoint.
            assertTrue(darkNear(back, (a1.x + a2.x) / 2, (a1.y + a2.y) / 2, 2),
                       "bond " + (i + 1) + " not drawn");
        }
    }

    /**
     * A pixel counts as blue when its blue channel exceeds red by more than 80, and as red the
     * other way round; green is ignored. For example, (40, 60, 200) is blue and (200, 40, 40) is
     * red.
     */
    private static boolean hasHue(BufferedImage img, DPoint3 c, int r, boolean blue) {
        for (int dy = -r; dy <= r; dy++) {
            for (int dx = -r; dx <= r; dx++) {
                int x = (int) Math.round(c.x) + dx, y = (int) Math.round(c.y) + dy;
                if (x < 0 || y < 0 || x >= img.getWidth() || y >= img.getHeight()) {
                    continue;
                }
                int rgb = img.getRGB(x, y);
                int rr = (rgb >> 16) & 0xff, bb = rgb & 0xff;
                if (blue ? bb > rr + 80 : rr > bb + 80) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    void scaleIsTheScreenLengthOfACarbonCarbonBond() {
        Molecule m = new Molecule();
        MolAtom a = new MolAtom(6, 0, 0, 0), b = new MolAtom(6, 1.54, 0, 0);
        m.add(a);
        m.add(b);
        m.add(new MolBond(a, b, 1));
        MolPainter p = printerLikePainter(m, 30, new Dimension(200, 200));
        // Only the x difference is compared, so the centring offset cancels and what is left is
        // the bond's length in pixels.
        Point p1 = p.calcGP(0, 0, 0), p2 = p.calcGP(1.54, 0, 0);
        assertEquals(30, p2.x - p1.x);
        p.setScale(60);
        p1 = p.calcGP(0, 0, 0);
        p2 = p.calcGP(1.54, 0, 0);
        assertEquals(60, p2.x - p1.x);
        // the model y axis points up on the screen
        assertTrue(p.calcGP(0, 1, 0).y < p.calcGP(0, 0, 0).y);
    }

    @Test
    void calcGPAndCalcMolPRoundTrip() {
        MolPainter p = new MolPainter(new MolPainterCommon());
        // Arbitrary bounds, scale and corner, plus a transform with rotation, scale 1.3 and
        // translation, so the round trip runs through a non-trivial mapping.
        p.setBoundsXYRR(1, 2, 3, 4);
        p.setScale(37);
        p.setCorner(new Point(15, -20));
        CTransform3D t = new CTransform3D();
        t.setRotation(0, 0, 1, 0.7);
        t.setScale(1.3);
        t.setTranslation(0.5, -0.25, 0);
        p.setRTransform(t);
        double[][] pts = {{0, 0}, {2.5, -1.25}, {-3, 4.5}};
        for (int i = 0; i < pts.length; i++) {
            DPoint3 q = new DPoint3(pts[i][0], pts[i][1], 0);
            p.calcGP(q);
            // The screen point is rounded to whole pixels before mapping back, which loses up to
            // half a pixel. One pixel, 1.54 / 37 / 1.3 ≈ 0.032 model units, is allowed.
            DPoint3 back = p.calcMolP((int) Math.round(q.x), (int) Math.round(q.y));
            // one screen pixel is 1 / (37 / 1.54 * 1.3) model units
            double tol = 1.54 / 37 / 1.3;
            assertEquals(pts[i][0], back.x, tol);
            assertEquals(pts[i][1], back.y, tol);
        }
        // the full matrix does what calcGP does
        DPoint3 q = new DPoint3(2, 3, 0), r = new DPoint3(2, 3, 0);
        p.calcGP(q);
        // q and r start equal. The test requires the matrix and calcGP to give the same screen
        // point to 1e-9.
        p.getTransformMatrix().transform(r);
        assertEquals(q.x, r.x, 1e-9);
        assertEquals(q.y, r.y, 1e-9);
    }

    @Test
    void boundsHoldTheDrawnMolecule() {
        Molecule m = chain();
        MolPainter p = new MolPainter(new MolPainterCommon());
        p.setBoundsFor(m, false);
        p.setScale(40);
        Rectangle r = p.getBounds();
        // A 40-pixel margin beyond the bounds, so any ink outside them still lands in the image
        // and is caught below.
        BufferedImage img = new BufferedImage(r.width + 40, r.height + 40,
                                              BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        p.setScreen(new Dimension(img.getWidth(), img.getHeight()));
        p.paintMolecule(g, m);
        g.dispose();
        int inked = 0;
        // Every dark pixel must lie inside the bounds rectangle, and more than 100 dark pixels
        // show that the molecule was drawn at all.
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                if (dark(img, x, y)) {
                    inked++;
                    assertTrue(r.contains(x, y), "ink at " + x + "," + y + " outside " + r);
                }
            }
        }
        assertTrue(inked > 100);
        // the size needed at a scale is the size of the bounds at that scale
        Rectangle s = p.getBoundsFor(new Molecule[] {m}, 40);
        // The widths and heights may differ by one pixel for rounding.
        assertEquals(r.width, s.width, 1);
        assertEquals(r.height, s.height, 1);
        // maxScale fits the bounds into the area
        p.setScale(p.maxScale(new Dimension(300, 100)));
        Rectangle f = p.getBounds();
        // One pixel beyond 300 by 100 is allowed for rounding.
        assertTrue(f.width <= 301 && f.height <= 101, f.toString());
    }

    /**
     * Counts the separate dark runs met on a line across the bond midpoint, perpendicular to
     * the bond.
     */
    private static int linesAcross(BufferedImage img, MolPainter p, MolBond b) {
        DPoint3 a1 = b.getAtom1().getLocation(), a2 = b.getAtom2().getLocation();
        p.calcGP(a1);
        p.calcGP(a2);
        double mx = (a1.x + a2.x) / 2, my = (a1.y + a2.y) / 2;
        double dx = a2.x - a1.x, dy = a2.y - a1.y, l = Math.hypot(dx, dy);
        // (nx, ny) is the bond's unit normal on screen. Samples run from -12 to 12 pixels along it
        // in quarter-pixel steps.
        double nx = -dy / l, ny = dx / l;
        int runs = 0;
        boolean in = false;
        for (double t = -12; t <= 12; t += 0.25) {
            boolean d = dark(img, (int) Math.round(mx + nx * t), (int) Math.round(my + ny * t));
            // Each light-to-dark step starts a new run, so two parallel strokes give 2 and one
            // stroke gives 1. Ink more than 12 pixels from the midpoint is not counted.
            if (d && !in) {
                runs++;
            }
            in = d;
        }
        return runs;
    }

    @Test
    void doubleBondIsTwoLinesSingleBondOne() {
        Molecule m = chain();
        MolPainter p = new MolPainter(new MolPainterCommon());
        p.getCommon().setDispQuality(0);
        p.setBoundsFor(m, false);
        p.setScale(60);
        Rectangle r = p.getBounds();
        // The image is exactly the size of the bounds, which the previous test shows hold all the
        // ink.
        BufferedImage img = new BufferedImage(r.width, r.height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, r.width, r.height);
        p.setScreen(new Dimension(r.width, r.height));
        p.paintMolecule(g, m);
        g.dispose();
        // Bond orders follow chain(): single, double, single, double.
        assertEquals(1, linesAcross(img, p, m.getBond(0)));
        assertEquals(2, linesAcross(img, p, m.getBond(1)));
        assertEquals(1, linesAcross(img, p, m.getBond(2)));
        assertEquals(2, linesAcross(img, p, m.getBond(3)));
    }
}
