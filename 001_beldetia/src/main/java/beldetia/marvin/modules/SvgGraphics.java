package beldetia.marvin.modules;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.AttributedCharacterIterator;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;

/**
 * A Graphics2D that writes what is drawn as SVG 1.1 text. Shapes become paths (in device
 * coordinates, the current transform applied), strings become text elements, images are
 * embedded as PNG. Gradient paints are drawn in their middle colour; clipping is not written.
 */
class SvgGraphics extends Graphics2D {
    /**
     * The document body shared by a graphics and the copies made by {@link #create()}.
     */
    private final StringBuilder body;
    private final int width, height;
    private Color color = Color.black;
    private Paint paint = Color.black;
    private Color background = Color.white;
    private Font font = new Font("SansSerif", Font.PLAIN, 12);
    private Stroke stroke = new BasicStroke(1f);
    private Composite composite = AlphaComposite.SrcOver;
    private AffineTransform transform = new AffineTransform();
    private Shape clip = null;
    private final RenderingHints hints = new RenderingHints(null);
    private static final Graphics2D METRICS =
            new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();

    SvgGraphics(int width, int height) {
        this(new StringBuilder(), width, height);
    }

    private SvgGraphics(StringBuilder body, int width, int height) {
        this.body = body;
        this.width = width;
        this.height = height;
    }

    /**
     * Returns the whole SVG document drawn so far.
     */
    String getSvg() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<svg xmlns=\"http://www.w3.org/2000/svg\" "
            + "xmlns:xlink=\"http://www.w3.org/1999/xlink\" version=\"1.1\" width=\"" + width
            + "\" height=\"" + height + "\" viewBox=\"0 0 " + width + " " + height + "\">\n"
            + body + "</svg>\n";
    }

    private static String num(double v) {
        if (Math.abs(v - Math.rint(v)) < 1e-6) {
            return String.valueOf((long) Math.rint(v));
        }
        return String.format(Locale.ROOT, "%.2f", v);
    }

    private static String rgb(Color c) {
        return String.format("#%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue());
    }

    private static String escape(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '&': sb.append("&amp;"); break;
            case '"': sb.append("&quot;"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * The colour the current paint draws with.
     */
    private Color paintColor() {
        if (paint instanceof Color) {
            return (Color) paint;
        }
        if (paint instanceof MultipleGradientPaint) {
            Color[] cs = ((MultipleGradientPaint) paint).getColors();
            return cs[cs.length / 2];
        }
        return color;
    }

    private String opacity(String attr, Color c) {
        float a = c.getAlpha() / 255f;
        if (composite instanceof AlphaComposite) {
            a *= ((AlphaComposite) composite).getAlpha();
        }
        return a < 1 ? " " + attr + "=\"" + num(a) + "\"" : "";
    }

    private String pathData(Shape s) {
        StringBuilder d = new StringBuilder();
        PathIterator it = s.getPathIterator(transform);
        double[] c = new double[6];
        while (!it.isDone()) {
            int t = it.currentSegment(c);
            switch (t) {
            case PathIterator.SEG_MOVETO:
                d.append('M').append(num(c[0])).append(' ').append(num(c[1]));
                break;
            case PathIterator.SEG_LINETO:
                d.append('L').append(num(c[0])).append(' ').append(num(c[1]));
                break;
            case PathIterator.SEG_QUADTO:
                d.append('Q').append(num(c[0])).append(' ').append(num(c[1])).append(' ')
                 .append(num(c[2])).append(' ').append(num(c[3]));
                break;
            case PathIterator.SEG_CUBICTO:
                d.append('C').append(num(c[0])).append(' ').append(num(c[1])).append(' ')
                 .append(num(c[2])).append(' ').append(num(c[3])).append(' ')
                 .append(num(c[4])).append(' ').append(num(c[5]));
                break;
            default:
                d.append('Z');
            }
            it.next();
        }
        return d.toString();
    }

    public void draw(Shape s) {
        Color c = paintColor();
        String d = pathData(s);
        if (d.length() == 0) {
            return;
        }
        body.append("<path d=\"").append(d).append("\" fill=\"none\" stroke=\"").append(rgb(c))
            .append('"').append(opacity("stroke-opacity", c));
        if (stroke instanceof BasicStroke) {
            BasicStroke bs = (BasicStroke) stroke;
            double w = bs.getLineWidth() * Math.sqrt(Math.abs(transform.getDeterminant()));
            body.append(" stroke-width=\"").append(num(Math.max(w, 0.1))).append('"');
            body.append(" stroke-linecap=\"").append(bs.getEndCap() == BasicStroke.CAP_ROUND
                    ? "round" : bs.getEndCap() == BasicStroke.CAP_SQUARE ? "square" : "butt")
                .append('"');
            body.append(" stroke-linejoin=\"").append(bs.getLineJoin() == BasicStroke.JOIN_ROUND
                    ? "round" : bs.getLineJoin() == BasicStroke.JOIN_BEVEL ? "bevel" : "miter")
                .append('"');
            float[] dash = bs.getDashArray();
            if (dash != null) {
                body.append(" stroke-dasharray=\"");
                for (int i = 0; i < dash.length; i++) {
                    body.append(i > 0 ? "," : "").append(num(dash[i]));
                }
                body.append('"');
            }
        }
        body.append("/>\n");
    }

    public void fill(Shape s) {
        Color c = paintColor();
        String d = pathData(s);
        if (d.length() == 0) {
            return;
        }
        body.append("<path d=\"").append(d).append("\" fill=\"").append(rgb(c)).append('"')
            .append(opacity("fill-opacity", c)).append(" stroke=\"none\"/>\n");
    }

    public void drawString(String str, float x, float y) {
        if (str == null || str.length() == 0) {
            return;
        }
        Color c = paintColor();
        body.append("<text");
        if (transform.getType() == AffineTransform.TYPE_IDENTITY
                || transform.getType() == AffineTransform.TYPE_TRANSLATION) {
            body.append(" x=\"").append(num(x + transform.getTranslateX())).append("\" y=\"")
                .append(num(y + transform.getTranslateY())).append('"');
        } else {
            double[] m = new double[6];
            transform.getMatrix(m);
            body.append(" x=\"").append(num(x)).append("\" y=\"").append(num(y))
                .append("\" transform=\"matrix(").append(num(m[0])).append(' ').append(num(m[1]))
                .append(' ').append(num(m[2])).append(' ').append(num(m[3])).append(' ')
                .append(num(m[4])).append(' ').append(num(m[5])).append(")\"");
        }
        body.append(" font-family=\"").append(escape(font.getFamily())).append("\" font-size=\"")
            .append(num(font.getSize2D())).append('"');
        if (font.isBold()) {
            body.append(" font-weight=\"bold\"");
        }
        if (font.isItalic()) {
            body.append(" font-style=\"italic\"");
        }
        body.append(" fill=\"").append(rgb(c)).append('"').append(opacity("fill-opacity", c))
            .append('>').append(escape(str)).append("</text>\n");
    }

    public void drawString(String str, int x, int y) {
        drawString(str, (float) x, (float) y);
    }

    public void drawString(AttributedCharacterIterator it, float x, float y) {
        StringBuilder sb = new StringBuilder();
        for (char c = it.first(); c != AttributedCharacterIterator.DONE; c = it.next()) {
            sb.append(c);
        }
        drawString(sb.toString(), x, y);
    }

    public void drawString(AttributedCharacterIterator it, int x, int y) {
        drawString(it, (float) x, (float) y);
    }

    public void drawGlyphVector(GlyphVector g, float x, float y) {
        fill(g.getOutline(x, y));
    }

    public boolean drawImage(Image img, AffineTransform xform, ImageObserver obs) {
        int w = img.getWidth(obs), h = img.getHeight(obs);
        if (w <= 0 || h <= 0) {
            return false;
        }
        BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = bi.createGraphics();
        g.drawImage(img, 0, 0, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            javax.imageio.ImageIO.write(bi, "png", out);
        } catch (IOException ex) {
            return false;
        }
        AffineTransform t = new AffineTransform(transform);
        if (xform != null) {
            t.concatenate(xform);
        }
        double[] m = new double[6];
        t.getMatrix(m);
        body.append("<image width=\"").append(w).append("\" height=\"").append(h)
            .append("\" transform=\"matrix(").append(num(m[0])).append(' ').append(num(m[1]))
            .append(' ').append(num(m[2])).append(' ').append(num(m[3])).append(' ')
            .append(num(m[4])).append(' ').append(num(m[5]))
            .append(")\" xlink:href=\"data:image/png;base64,")
            .append(Base64.getEncoder().encodeToString(out.toByteArray())).append("\"/>\n");
        return true;
    }

    public boolean drawImage(Image img, int x, int y, ImageObserver obs) {
        return drawImage(img, AffineTransform.getTranslateInstance(x, y), obs);
    }

    public boolean drawImage(Image img, int x, int y, int w, int h, ImageObserver obs) {
        int iw = img.getWidth(obs), ih = img.getHeight(obs);
        if (iw <= 0 || ih <= 0) {
            return false;
        }
        AffineTransform t = AffineTransform.getTranslateInstance(x, y);
        t.scale(w / (double) iw, h / (double) ih);
        return drawImage(img, t, obs);
    }

    public boolean drawImage(Image img, int x, int y, Color bg, ImageObserver obs) {
        return drawImage(img, x, y, obs);
    }

    public boolean drawImage(Image img, int x, int y, int w, int h, Color bg,
                             ImageObserver obs) {
        return drawImage(img, x, y, w, h, obs);
    }

    public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1,
                             int sx2, int sy2, ImageObserver obs) {
        int w = Math.abs(sx2 - sx1), h = Math.abs(sy2 - sy1);
        if (w <= 0 || h <= 0) {
            return false;
        }
        BufferedImage part = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = part.createGraphics();
        g.drawImage(img, 0, 0, w, h, sx1, sy1, sx2, sy2, null);
        g.dispose();
        return drawImage(part, Math.min(dx1, dx2), Math.min(dy1, dy2), Math.abs(dx2 - dx1),
                         Math.abs(dy2 - dy1), obs);
    }

    public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1,
                             int sx2, int sy2, Color bg, ImageObserver obs) {
        return drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, obs);
    }

    public void drawImage(BufferedImage img, BufferedImageOp op, int x, int y) {
        drawImage(op != null ? op.filter(img, null) : img, x, y, null);
    }

    public void drawRenderedImage(RenderedImage img, AffineTransform xform) {
        if (img instanceof BufferedImage) {
            drawImage((BufferedImage) img, xform, null);
        }
    }

    public void drawRenderableImage(RenderableImage img, AffineTransform xform) {
        drawRenderedImage(img.createDefaultRendering(), xform);
    }

    public boolean hit(Rectangle rect, Shape s, boolean onStroke) {
        Shape t = transform.createTransformedShape(onStroke ? stroke.createStrokedShape(s) : s);
        return t.intersects(rect);
    }

    public GraphicsConfiguration getDeviceConfiguration() {
        return METRICS.getDeviceConfiguration();
    }

    public void setComposite(Composite comp) {
        composite = comp;
    }

    public void setPaint(Paint p) {
        if (p != null) {
            paint = p;
            if (p instanceof Color) {
                color = (Color) p;
            }
        }
    }

    public void setStroke(Stroke s) {
        stroke = s;
    }

    public void setRenderingHint(RenderingHints.Key key, Object value) {
        hints.put(key, value);
    }

    public Object getRenderingHint(RenderingHints.Key key) {
        return hints.get(key);
    }

    public void setRenderingHints(Map<?, ?> h) {
        hints.clear();
        hints.putAll(h);
    }

    public void addRenderingHints(Map<?, ?> h) {
        hints.putAll(h);
    }

    public RenderingHints getRenderingHints() {
        return (RenderingHints) hints.clone();
    }

    public void translate(int x, int y) {
        transform.translate(x, y);
    }

    public void translate(double x, double y) {
        transform.translate(x, y);
    }

    public void rotate(double theta) {
        transform.rotate(theta);
    }

    public void rotate(double theta, double x, double y) {
        transform.rotate(theta, x, y);
    }

    public void scale(double sx, double sy) {
        transform.scale(sx, sy);
    }

    public void shear(double shx, double shy) {
        transform.shear(shx, shy);
    }

    public void transform(AffineTransform tx) {
        transform.concatenate(tx);
    }

    public void setTransform(AffineTransform tx) {
        transform = new AffineTransform(tx);
    }

    public AffineTransform getTransform() {
        return new AffineTransform(transform);
    }

    public Paint getPaint() {
        return paint;
    }

    public Composite getComposite() {
        return composite;
    }

    public void setBackground(Color c) {
        background = c;
    }

    public Color getBackground() {
        return background;
    }

    public Stroke getStroke() {
        return stroke;
    }

    public void clip(Shape s) {
        clip = s;
    }

    public FontRenderContext getFontRenderContext() {
        return new FontRenderContext(null, true, true);
    }

    public Graphics create() {
        SvgGraphics g = new SvgGraphics(body, width, height);
        g.color = color;
        g.paint = paint;
        g.background = background;
        g.font = font;
        g.stroke = stroke;
        g.composite = composite;
        g.transform = new AffineTransform(transform);
        g.clip = clip;
        g.hints.putAll(hints);
        return g;
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color c) {
        if (c != null) {
            color = c;
            paint = c;
        }
    }

    public void setPaintMode() {
        composite = AlphaComposite.SrcOver;
    }

    public void setXORMode(Color c) {
    }

    public Font getFont() {
        return font;
    }

    public void setFont(Font f) {
        if (f != null) {
            font = f;
        }
    }

    public FontMetrics getFontMetrics(Font f) {
        return METRICS.getFontMetrics(f);
    }

    public Rectangle getClipBounds() {
        return clip != null ? clip.getBounds() : null;
    }

    public void clipRect(int x, int y, int w, int h) {
        clip = new Rectangle(x, y, w, h);
    }

    public void setClip(int x, int y, int w, int h) {
        clip = new Rectangle(x, y, w, h);
    }

    public Shape getClip() {
        return clip;
    }

    public void setClip(Shape s) {
        clip = s;
    }

    public void copyArea(int x, int y, int w, int h, int dx, int dy) {
        throw new UnsupportedOperationException("copyArea on an SVG document");
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        draw(new Line2D.Double(x1, y1, x2, y2));
    }

    public void fillRect(int x, int y, int w, int h) {
        fill(new Rectangle(x, y, w, h));
    }

    public void clearRect(int x, int y, int w, int h) {
        Paint p = paint;
        setPaint(background);
        fill(new Rectangle(x, y, w, h));
        setPaint(p);
    }

    public void drawRoundRect(int x, int y, int w, int h, int aw, int ah) {
        draw(new RoundRectangle2D.Double(x, y, w, h, aw, ah));
    }

    public void fillRoundRect(int x, int y, int w, int h, int aw, int ah) {
        fill(new RoundRectangle2D.Double(x, y, w, h, aw, ah));
    }

    public void drawOval(int x, int y, int w, int h) {
        draw(new Ellipse2D.Double(x, y, w, h));
    }

    public void fillOval(int x, int y, int w, int h) {
        fill(new Ellipse2D.Double(x, y, w, h));
    }

    public void drawArc(int x, int y, int w, int h, int start, int extent) {
        draw(new Arc2D.Double(x, y, w, h, start, extent, Arc2D.OPEN));
    }

    public void fillArc(int x, int y, int w, int h, int start, int extent) {
        fill(new Arc2D.Double(x, y, w, h, start, extent, Arc2D.PIE));
    }

    public void drawPolyline(int[] xs, int[] ys, int n) {
        if (n < 2) {
            return;
        }
        java.awt.geom.Path2D.Double p = new java.awt.geom.Path2D.Double();
        p.moveTo(xs[0], ys[0]);
        for (int i = 1; i < n; i++) {
            p.lineTo(xs[i], ys[i]);
        }
        draw(p);
    }

    public void drawPolygon(int[] xs, int[] ys, int n) {
        draw(new java.awt.Polygon(xs, ys, n));
    }

    public void fillPolygon(int[] xs, int[] ys, int n) {
        fill(new java.awt.Polygon(xs, ys, n));
    }

    public void dispose() {
    }
}
