package beldetia.marvin.modules;

import beldetia.marvin.util.MProgressMonitor;
import beldetia.marvin.util.MolPainter;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.StringWriter;

import org.apache.batik.dom.GenericDOMImplementation;
import org.apache.batik.svggen.SVGGraphics2D;

/**
 * SVG export through the Batik SVG generator. A molecule
 * ({@link ImageExport#exportImage(Molecule, String)}) is drawn as vector paths and text; a raster
 * image given to {@link #doExportImage} is wrapped into an SVG document as an embedded image.
 */
public class SvgExport extends ImageExport {
    public byte[] doExportImage(Object img, MProgressMonitor pm) throws IOException {
        if (img instanceof SVGGraphics2D) {
            return encode(svgOf((SVGGraphics2D) img));
        }
        if (!(img instanceof Image)) {
            throw new IOException("SVG export takes an image, not "
                    + (img == null ? "null" : img.getClass().getName()));
        }
        Image im = (Image) img;
        Graphics2D g = createGraphics(im.getWidth(null), im.getHeight(null));
        g.drawImage(im, 0, 0, null);
        return encode(svgOf((SVGGraphics2D) g));
    }

    /**
     * Returns an empty SVG drawing of the given size; {@link #doExportImage} writes it out.
     */
    public Graphics2D createGraphics(int width, int height) {
        SVGGraphics2D g = new SVGGraphics2D(GenericDOMImplementation.getDOMImplementation()
                .createDocument("http://www.w3.org/2000/svg", "svg", null));
        g.setSVGCanvasSize(new Dimension(width, height));
        return g;
    }

    private static String svgOf(SVGGraphics2D g) throws IOException {
        StringWriter w = new StringWriter();
        g.stream(w, true);
        return w.toString();
    }

    protected byte[] export(Molecule mol, String opts) throws IOException {
        Options o = new Options(opts);
        MDocument doc = o.documentOf(mol);
        MolPainter p = o.painter();
        Rectangle r = o.layout(p, doc);
        Graphics2D g = createGraphics(r.width, r.height);
        if (!o.transparent) {
            g.setColor(new Color(o.background.getRGB(), true));
            g.fillRect(0, 0, r.width, r.height);
        }
        p.setScreen(new Dimension(r.width, r.height));
        p.paintDocument(g, doc, null);
        return encode(svgOf((SVGGraphics2D) g));
    }

    /**
     * The bytes of the SVG text; SvgzExport compresses them.
     */
    protected byte[] encode(String svg) throws IOException {
        return svg.getBytes("UTF-8");
    }
}
