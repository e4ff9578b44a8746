package beldetia.marvin.paint.internal;

import beldetia.marvin.util.MolPainterCommon;

import java.awt.BasicStroke;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;

/**
 * Draws lines of a given width in screen coordinates. On a Graphics2D the width is exact
 * (fractional); on a plain Graphics a line is drawn as <code>thickInt</code> parallel one-pixel
 * lines.
 */
public class LinePainter {
    private final MolPainterCommon common;
    private final double thick;
    private final int thickInt;

    /**
     * @param common   the display settings (lines are antialiased at high display quality)
     * @param thick    line width in pixels
     * @param thickInt line width in whole pixels, at least 1, for plain Graphics
     */
    public LinePainter(MolPainterCommon common, double thick, int thickInt) {
        this.common = common;
        this.thick = thick > 0 ? thick : 1;
        this.thickInt = thickInt > 0 ? thickInt : 1;
    }

    public double getThickness() {
        return thick;
    }

    /**
     * Draws a solid line.
     */
    public void drawLine(Graphics g, double x1, double y1, double x2, double y2) {
        if (g instanceof Graphics2D) {
            Graphics2D g2 = (Graphics2D) g;
            common.setAntialiasing(g2, common.getDispQuality() != 0);
            Stroke old = g2.getStroke();
            g2.setStroke(new BasicStroke((float) thick, BasicStroke.CAP_ROUND,
                    BasicStroke.JOIN_ROUND));
            g2.draw(new Line2D.Double(x1, y1, x2, y2));
            g2.setStroke(old);
            return;
        }
        double dx = x2 - x1, dy = y2 - y1;
        double l = Math.sqrt(dx * dx + dy * dy);
        double nx = l > 0 ? -dy / l : 0, ny = l > 0 ? dx / l : 1;
        for (int i = 0; i < thickInt; i++) {
            double o = i - (thickInt - 1) / 2.0;
            g.drawLine((int) Math.round(x1 + o * nx), (int) Math.round(y1 + o * ny),
                       (int) Math.round(x2 + o * nx), (int) Math.round(y2 + o * ny));
        }
    }

    /**
     * Draws a line as dashes of length <code>dash</code> separated by gaps of the same length.
     */
    public void drawDashedLine(Graphics g, double x1, double y1, double x2, double y2,
                               double dash) {
        double dx = x2 - x1, dy = y2 - y1;
        double l = Math.sqrt(dx * dx + dy * dy);
        if (l == 0 || dash <= 0) {
            drawLine(g, x1, y1, x2, y2);
            return;
        }
        int n = Math.max(1, (int) Math.round(l / (2 * dash)));
        double step = l / (2 * n - 1);
        for (int i = 0; i < 2 * n - 1; i += 2) {
            double t0 = i * step / l, t1 = (i + 1) * step / l;
            drawLine(g, x1 + t0 * dx, y1 + t0 * dy, x1 + t1 * dx, y1 + t1 * dy);
        }
    }

    /**
     * Fills the polygon of the given corners.
     */
    public void fillPolygon(Graphics g, double[] xs, double[] ys) {
        if (g instanceof Graphics2D) {
            GeneralPath p = new GeneralPath();
            p.moveTo((float) xs[0], (float) ys[0]);
            for (int i = 1; i < xs.length; i++) {
                p.lineTo((float) xs[i], (float) ys[i]);
            }
            p.closePath();
            common.setAntialiasing(g, common.getDispQuality() != 0);
            ((Graphics2D) g).fill(p);
            return;
        }
        int[] ix = new int[xs.length], iy = new int[ys.length];
        for (int i = 0; i < xs.length; i++) {
            ix[i] = (int) Math.round(xs[i]);
            iy[i] = (int) Math.round(ys[i]);
        }
        g.fillPolygon(ix, iy, xs.length);
    }
}
