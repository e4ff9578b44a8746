package beldetia.marvin.modules;

import beldetia.marvin.util.MProgressMonitor;
import beldetia.marvin.util.MolPainter;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Rectangle;
import java.io.IOException;

/**
 * SVG export. A molecule ({@link ImageExport#exportImage(Molecule, String)}) is drawn as
 * vector paths and text; a raster image given to {@link #doExportImage} is wrapped into an
 * SVG document as an embedded PNG.
 */
public class SvgExport extends ImageExport {
    public byte[] doExportImage(Object img, MProgressMonitor pm) throws IOException {
        if (img instanceof SvgGraphics) {
            return encode(((SvgGraphics) img).getSvg());
        }
        if (!(img instanceof Image)) {
            throw new IOException("SVG export takes an image, not "
                    + (img == null ? "null" : img.getClass().getName()));
        }
        Image im = (Image) img;
        SvgGraphics g = new SvgGraphics(im.getWidth(null), im.getHeight(null));
        g.drawImage(im, 0, 0, null);
        return encode(g.getSvg());
    }

    /**
     * Returns an empty SVG drawing of the given size; {@link #doExportImage} writes it out.
     */
    public java.awt.Graphics2D createGraphics(int width, int height) {
        return new SvgGraphics(width, height);
    }

    protected byte[] export(Molecule mol, String opts) throws IOException {
        Options o = new Options(opts);
        MDocument doc = o.documentOf(mol);
        MolPainter p = o.painter();
        Rectangle r = o.layout(p, doc);
        SvgGraphics g = new SvgGraphics(r.width, r.height);
        if (!o.transparent) {
            g.setColor(new Color(o.background.getRGB(), true));
            g.fillRect(0, 0, r.width, r.height);
        }
        p.setScreen(new Dimension(r.width, r.height));
        p.paintDocument(g, doc, null);
        return encode(g.getSvg());
    }

    /**
     * The bytes of the SVG text; SvgzExport compresses them.
     */
    protected byte[] encode(String svg) throws IOException {
        return svg.getBytes("UTF-8");
    }
}
