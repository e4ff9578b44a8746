package gov.nih.ncgc.resolver;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.MolPrinter;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet that draws a structure as an image.
 * The request (GET or form POST) carries the structure in its <code>structure</code> parameter
 * (molfile, SD record or SMILES) and the image size in <code>size</code>, <code>width</code> and
 * <code>height</code> (pixels, default 300). The last path segment names the image format, either
 * as an extension (<code>/render.png</code>) or alone (<code>/jpeg</code>); an empty path gives PNG.
 * The SD fields <code>TOP_TEXT</code> and <code>BOTTOM_TEXT</code> are written above and below the
 * structure, and <code>AMINO_ACID_SEQUENCE</code> is written in its place when the record holds
 * no atoms.
 */
public class Resolver extends HttpServlet {
    private static final long serialVersionUID = 1L;

    /** Default width and height of the image in pixels. */
    private static final int DEFAULT_SIZE = 300;

    /**
     * True when the servlet runs in the embedded server on <code>/*</code>, where the path info
     * holds the whole path; otherwise the servlet path (as with an extension mapping) is read too.
     */
    private boolean localJetty = false;

    /**
     * Sets whether the servlet runs in the embedded server.
     */
    public void setLocalJetty(boolean localJetty) {
        this.localJetty = localJetty;
    }

    public void doPost(final HttpServletRequest request, final HttpServletResponse response)
            throws IOException {
        doGet(request, response);
    }

    public void doGet(final HttpServletRequest request, final HttpServletResponse response)
            throws IOException {
        String path = request.getPathInfo();
        if (!localJetty) {
            path = request.getServletPath() + (path == null ? "" : path);
        }
        String format = formatOf(path == null ? "" : path);
        ImageWriter writer = null;
        Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName(format);
        if (writers.hasNext()) {
            writer = writers.next();
        }
        if (writer == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "unknown image format: " + format);
            return;
        }

        int width;
        int height;
        try {
            int size = intParameter(request, "size", DEFAULT_SIZE);
            width = intParameter(request, "width", size);
            height = intParameter(request, "height", size);
        } catch (NumberFormatException e) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
            return;
        }

        String structure = request.getParameter("structure");
        if (structure == null || structure.trim().length() == 0) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "no structure given");
            return;
        }
        Molecule mol;
        try {
            mol = MolImporter.importMol(structure);
        } catch (MolFormatException e) {
            mol = null;
        }
        if (mol == null) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "structure not recognized");
            return;
        }

        BufferedImage image = draw(mol, width, height);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageOutputStream out = ImageIO.createImageOutputStream(bytes);
        try {
            writer.setOutput(out);
            writer.write(image);
        } finally {
            writer.dispose();
            out.close();
        }
        response.setContentType(writer.getOriginatingProvider().getMIMETypes()[0]);
        response.setContentLength(bytes.size());
        response.getOutputStream().write(bytes.toByteArray());
    }

    /**
     * Returns the image format named by the last segment of the path: its extension, or the whole
     * segment when it has none; "png" for an empty path.
     */
    private static String formatOf(String path) {
        String seg = path.substring(path.lastIndexOf('/') + 1);
        String format = seg.substring(seg.lastIndexOf('.') + 1).toLowerCase();
        return format.length() == 0 ? "png" : format;
    }

    /**
     * Reads a positive integer parameter, or returns the default when it is absent.
     */
    private static int intParameter(HttpServletRequest request, String name, int def) {
        String s = request.getParameter(name);
        if (s == null || s.trim().length() == 0) {
            return def;
        }
        int v = Integer.parseInt(s.trim());
        if (v <= 0) {
            throw new NumberFormatException(name + " must be positive: " + s);
        }
        return v;
    }

    /**
     * Draws the molecule with its text fields on a white image.
     */
    private static BufferedImage draw(Molecule mol, int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        try {
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, width, height);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                    RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setColor(Color.BLACK);
            g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, Math.max(10, Math.min(width, height) / 20)));
            FontMetrics fm = g.getFontMetrics();

            List<String> top = wrap(mol.getProperty("TOP_TEXT"), fm, width);
            List<String> bottom = wrap(mol.getProperty("BOTTOM_TEXT"), fm, width);
            int lh = fm.getHeight();
            int y0 = top.size() * lh;
            int y1 = height - bottom.size() * lh;
            drawLines(g, top, 0, width);
            drawLines(g, bottom, y1, width);

            String seq = mol.getProperty("AMINO_ACID_SEQUENCE");
            if (mol.isEmpty() && seq != null && seq.trim().length() > 0) {
                g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, g.getFont().getSize()));
                g.setClip(0, y0, width, Math.max(0, y1 - y0));
                drawLines(g, wrap(seq, g.getFontMetrics(), width), y0, width);
                g.setClip(null);
            } else if (!mol.isEmpty() && y1 - y0 > 0) {
                // The structure keeps a small margin from the edges and the text.
                int m = Math.min(width, y1 - y0) / 30;
                Rectangle r = new Rectangle(m, y0 + m, width - 2 * m, y1 - y0 - 2 * m);
                MolPrinter printer = new MolPrinter(mol);
                printer.setBackgroundColor(Color.WHITE);
                printer.setScale(printer.maxScale(r));
                printer.paint(g, r);
            }
        } finally {
            g.dispose();
        }
        return image;
    }

    /**
     * Splits the text into its lines and breaks each line to fit the width.
     */
    private static List<String> wrap(String text, FontMetrics fm, int width) {
        List<String> lines = new ArrayList<String>();
        if (text == null) {
            return lines;
        }
        for (String line : text.trim().split("\r?\n")) {
            int start = 0;
            while (start < line.length()) {
                int end = start + 1;
                while (end < line.length()
                        && fm.stringWidth(line.substring(start, end + 1)) <= width) {
                    end++;
                }
                // Breaks after the last space in the piece, when it has one.
                int space = line.lastIndexOf(' ', end - 1);
                if (end < line.length() && space > start) {
                    end = space + 1;
                }
                lines.add(line.substring(start, end).trim());
                start = end;
            }
        }
        return lines;
    }

    /**
     * Draws the lines centred, one below the other, from the top y.
     */
    private static void drawLines(Graphics2D g, List<String> lines, int y, int width) {
        FontMetrics fm = g.getFontMetrics();
        for (String line : lines) {
            g.drawString(line, (width - fm.stringWidth(line)) / 2, y + fm.getAscent());
            y += fm.getHeight();
        }
    }
}
