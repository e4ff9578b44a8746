package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.marvin.util.MolPainter;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Base of the image export modules <code>&lt;Fmt&gt;Export</code>, loaded by name from the
 * format ("png" gives PngExport). A module turns a drawn image into the bytes of its format
 * ({@link #doExportImage}); as a {@link CallbackIface} it answers "doExportImage" with the
 * image as the first element of an Object[] argument.
 * <p>
 * {@link #exportImage(Molecule, String)} draws a molecule and exports it in one step, for
 * <code>Molecule.toBinFormat("png:w300,h300")</code> and the like. The options, separated by
 * commas, are: <code>wN</code>, <code>hN</code> image width and height in pixels (given both,
 * the drawing is fitted into them; otherwise the image is as large as the drawing),
 * <code>scaleX</code> the scale (pixels per C-C bond), <code>#rrggbb</code> or
 * <code>#aarrggbb</code> the background (an alpha below ff needs an alpha channel, PNG),
 * <code>transbg</code> a transparent background, a rendering style name
 * (<code>wireframe</code>, <code>sticks</code>, ...), a colour scheme name (<code>mono</code>,
 * <code>cpk</code>, ...), <code>H_off</code>, <code>H_hetero</code>, <code>H_heteroterm</code>,
 * <code>H_all</code> the implicit H level, <code>-H</code> explicit H atoms hidden,
 * <code>atomsize</code><i>X</i> the label size, <code>anum</code> atom numbers,
 * <code>amap</code> atom map numbers.
 */
public class ImageExport implements CallbackIface {
    /**
     * The format name written by the module, as used by <code>javax.imageio</code>.
     */
    protected String getImageIOFormat() {
        return "png";
    }

    /**
     * Returns the format the file dialog offers for the asked one.
     */
    public String modifyFormat(String fmt) {
        return fmt;
    }

    /**
     * Whether the format keeps an alpha channel.
     */
    protected boolean hasAlpha() {
        return false;
    }

    /**
     * Exports an image (a <code>java.awt.Image</code>) in the module's format.
     * @param img the image
     * @param pm  progress monitor, may be null; the encoding is a single step
     * @return the bytes of the file
     * @throws IOException if the image cannot be encoded
     */
    public byte[] doExportImage(Object img, MProgressMonitor pm) throws IOException {
        if (!(img instanceof Image)) {
            throw new IOException(getClass().getName() + " exports images, not "
                    + (img == null ? "null" : img.getClass().getName()));
        }
        BufferedImage bi = toBufferedImage((Image) img, hasAlpha());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeImage(bi, out);
        return out.toByteArray();
    }

    /**
     * Writes the image in the module's format; the default uses <code>javax.imageio</code>.
     */
    protected void writeImage(BufferedImage img, OutputStream out) throws IOException {
        Iterator<ImageWriter> it = ImageIO.getImageWritersByFormatName(getImageIOFormat());
        if (!it.hasNext()) {
            throw new IOException("no image writer for " + getImageIOFormat());
        }
        ImageWriter w = it.next();
        ImageOutputStream ios = ImageIO.createImageOutputStream(out);
        try {
            w.setOutput(ios);
            ImageWriteParam p = w.getDefaultWriteParam();
            configure(p);
            w.write(null, new IIOImage(img, null, null), p);
        } finally {
            w.dispose();
            ios.close();
        }
    }

    /**
     * Sets format options (compression) on the writer's parameters.
     */
    protected void configure(ImageWriteParam p) {
    }

    /**
     * Answers "doExportImage" (argument: Object[] whose first element is the image) with the
     * bytes, or null if the export fails.
     */
    public Object callback(String name, Object arg) {
        if ("doExportImage".equals(name)) {
            Object img = arg instanceof Object[] ? ((Object[]) arg)[0] : arg;
            try {
                return doExportImage(img, null);
            } catch (IOException ex) {
                System.err.println(ex.getMessage());
                return null;
            }
        }
        return null;
    }

    /**
     * Copies the image into a BufferedImage with or without alpha, unless it already is one
     * of that kind.
     */
    protected static BufferedImage toBufferedImage(Image img, boolean alpha) {
        int type = alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
        if (img instanceof BufferedImage && ((BufferedImage) img).getType() == type) {
            return (BufferedImage) img;
        }
        int w = Math.max(1, img.getWidth(null)), h = Math.max(1, img.getHeight(null));
        BufferedImage bi = new BufferedImage(w, h, type);
        Graphics2D g = bi.createGraphics();
        if (!alpha) {
            g.setColor(Color.white);
            g.fillRect(0, 0, w, h);
        }
        g.drawImage(img, 0, 0, null);
        g.dispose();
        return bi;
    }

    // ------------------------------------------------------------------ molecule to bytes

    /**
     * Draws the molecule (with its document's graphic objects) and exports it.
     * @param mol the molecule
     * @param fmt format with options, e.g. "png:w300,h300,#ffffff"
     * @return the file's bytes
     * @throws IOException for an unknown image format or a failed export
     */
    public static byte[] exportImage(Molecule mol, String fmt) throws IOException {
        int colon = fmt.indexOf(':');
        String name = (colon < 0 ? fmt : fmt.substring(0, colon)).trim().toLowerCase();
        String opts = colon < 0 ? "" : fmt.substring(colon + 1);
        if (name.equals("jpg")) {
            name = "jpeg";
        } else if (name.equals("bmp")) {
            name = "msbmp";
        }
        ImageExport ex;
        try {
            String cls = "beldetia.marvin.modules." + Character.toUpperCase(name.charAt(0))
                    + name.substring(1) + "Export";
            ex = (ImageExport) Class.forName(cls).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new IOException("unknown image format: " + name);
        }
        return ex.export(mol, opts);
    }

    /**
     * Draws the molecule into an image with the options of {@link #exportImage} and encodes
     * it. Vector formats override this.
     */
    protected byte[] export(Molecule mol, String opts) throws IOException {
        BufferedImage img = createImage(mol, opts, hasAlpha());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeImage(toBufferedImage(img, hasAlpha()), out);
        return out.toByteArray();
    }

    /**
     * Draws the molecule into a new image as the options ask.
     */
    public static BufferedImage createImage(Molecule mol, String opts, boolean alpha) {
        Options o = new Options(opts);
        MDocument doc = o.documentOf(mol);
        MolPainter p = o.painter();
        Rectangle r = o.layout(p, doc);
        Color bg = o.transparent ? new Color(255, 255, 255, 0) : o.background;
        boolean a = alpha && bg.getAlpha() < 255;
        BufferedImage img = new BufferedImage(r.width, r.height,
                a ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setComposite(java.awt.AlphaComposite.Src);
        g.setColor(a ? bg : new Color(bg.getRGB() | 0xff000000));
        g.fillRect(0, 0, r.width, r.height);
        g.setComposite(java.awt.AlphaComposite.SrcOver);
        p.setScreen(new Dimension(r.width, r.height));
        p.paintDocument(g, doc, null);
        g.dispose();
        return img;
    }

    /**
     * The drawing options of {@link #exportImage}.
     */
    static class Options {
        int width = -1, height = -1;
        double scale = -1;
        double atomSize = -1;
        Color background = Color.white;
        boolean transparent = false;
        String rendering = null;
        String colorScheme = null;
        String implicitH = null;
        boolean explicitH = true;
        boolean atomNumbers = false;
        boolean atomMaps = false;

        Options(String opts) {
            String[] parts = opts == null ? new String[0] : opts.split(",");
            for (int i = 0; i < parts.length; i++) {
                String s = parts[i].trim();
                if (s.length() == 0) {
                    continue;
                }
                String l = s.toLowerCase();
                if (l.startsWith("#")) {
                    long v = Long.parseLong(s.substring(1), 16);
                    background = s.length() > 7 ? new Color((int) v, true) : new Color((int) v);
                } else if (l.equals("transbg")) {
                    transparent = true;
                } else if (l.startsWith("scale")) {
                    scale = Double.parseDouble(s.substring(5).replace("=", ""));
                } else if (l.startsWith("atomsize")) {
                    atomSize = Double.parseDouble(s.substring(8).replace("=", ""));
                } else if (l.startsWith("h_")) {
                    implicitH = s.substring(2);
                } else if (l.equals("-h")) {
                    explicitH = false;
                } else if (l.equals("anum")) {
                    atomNumbers = true;
                } else if (l.equals("amap")) {
                    atomMaps = true;
                } else if (l.matches("w\\d+")) {
                    width = Integer.parseInt(l.substring(1));
                } else if (l.matches("h\\d+")) {
                    height = Integer.parseInt(l.substring(1));
                } else if (indexOf(MolPainterCommon.RENDERING_STYLES, l) >= 0) {
                    rendering = l;
                } else if (indexOf(MolPainterCommon.COLOR_SCHEMES, l) >= 0) {
                    colorScheme = l;
                } else {
                    throw new IllegalArgumentException("unknown image option: " + s);
                }
            }
        }

        private static int indexOf(String[] a, String s) {
            for (int i = 0; i < a.length; i++) {
                if (a[i].equals(s)) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * A copy of the molecule's document (or a new document of a copy of the molecule)
         * with 2D coordinates, S-groups contracted, as MolPrinter prepares it.
         */
        MDocument documentOf(Molecule mol) {
            MDocument d = mol.getDocument();
            MDocument doc = d != null && d.getMainMoleculeGraph() == mol
                    ? d.cloneDocument() : new MDocument(mol.cloneMolecule());
            MoleculeGraph mg = doc.getMainMoleculeGraph();
            if (mg instanceof Molecule && ((Molecule) mg).getSgroupCount() != 0) {
                ((Molecule) mg).setGUIContracted(true);
            }
            if (mg.getDim() == 0) {
                mg.clean(2, null);
            }
            return doc;
        }

        MolPainter painter() {
            MolPainterCommon c = new MolPainterCommon();
            c.setBackground(transparent || background.getAlpha() < 255
                    ? Color.white : background);
            if (rendering != null) {
                c.setRendering(rendering);
            }
            if (colorScheme != null) {
                c.setColorScheme(colorScheme);
            }
            if (implicitH != null) {
                c.setImplicitH(implicitH);
            }
            int opts = c.getDispopts();
            opts = explicitH ? opts | 0x4 : opts & ~0x4;
            opts = atomNumbers ? opts | 0x800 : opts & ~0x800;
            opts = atomMaps ? opts | 0x1000 : opts & ~0x1000;
            c.setDispopts(opts);
            MolPainter p = new MolPainter(c);
            if (atomSize > 0) {
                p.setAtomSize(atomSize);
            }
            p.setCentralized(true);
            return p;
        }

        /**
         * Sets the painter's bounds and scale and returns the image area.
         */
        Rectangle layout(MolPainter p, MDocument doc) {
            p.setBoundsFor(doc);
            if (width > 0 && height > 0) {
                p.setScale(scale > 0 ? scale : p.maxScale(new Dimension(width, height)));
                return new Rectangle(0, 0, width, height);
            }
            double s = scale > 0 ? scale : 28;
            p.setScale(s);
            Rectangle need = p.getBoundsFor(doc, s);
            int w = width > 0 ? width : need.width;
            int h = height > 0 ? height : need.height;
            return new Rectangle(0, 0, Math.max(w, 1), Math.max(h, 1));
        }
    }
}
