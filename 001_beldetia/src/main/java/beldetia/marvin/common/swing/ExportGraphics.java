package beldetia.marvin.common.swing;

import beldetia.marvin.util.CallbackIface;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * The canvas of an image export: a picture of the given size filled with the background,
 * handed to the export module ("doExportImage") after it is drawn. The module may give a
 * drawing surface of its own (a vector canvas): when it answers ("getGraphics2D", size) with a
 * Graphics2D, the drawing goes there and the module keeps it; otherwise it goes into this image.
 */
public class ExportGraphics extends BufferedImage {

    private final Color background;

    /**
     * @param d the size
     * @param bg the background colour, null for a transparent background
     */
    public ExportGraphics(Dimension d, Color bg) {
        super(Math.max(1, d.width), Math.max(1, d.height), BufferedImage.TYPE_INT_ARGB);
        background = bg;
        if (bg != null) {
            Graphics2D g = createGraphics();
            g.setColor(bg);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.dispose();
        }
    }

    /** The background colour, or null. */
    public Color getBackground() {
        return background;
    }

    /**
     * Returns the surface to draw the exported picture on.
     * @param creator the export module, may be null
     * @return the module's own surface if it gives one, else a graphics of this image
     */
    public Graphics2D getGraphics2D(CallbackIface creator) {
        if (creator != null) {
            Object g = creator.callback("getGraphics2D", new Dimension(getWidth(), getHeight()));
            if (g instanceof Graphics2D) {
                return (Graphics2D) g;
            }
        }
        Graphics2D g = createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                           RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        return g;
    }
}
