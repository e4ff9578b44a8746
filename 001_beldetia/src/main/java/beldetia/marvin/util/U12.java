package beldetia.marvin.util;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;

/**
 * Window helpers that need the Java 2 AWT, loaded by name by MolPanel and called through
 * CallbackIface:
 * <ul>
 * <li>"createCursor", argument <code>Object[]{URL image, Component c}</code>: returns a custom
 *     cursor made from the image, with its hot spot in the middle; the default cursor if the image
 *     cannot be read or the toolkit is headless.</li>
 * <li>"unminimizeFrame", argument a Frame: restores the frame if it is iconified; returns null.</li>
 * </ul>
 */
public class U12 implements CallbackIface {

    public U12() {
    }

    public Object callback(String method, Object arg) {
        if (method.equals("createCursor")) {
            Object[] args = (Object[]) arg;
            return createCursor((URL) args[0], (Component) args[1]);
        } else if (method.equals("unminimizeFrame")) {
            Frame f = (Frame) arg;
            int state = f.getExtendedState();
            if ((state & Frame.ICONIFIED) != 0) {
                f.setExtendedState(state & ~Frame.ICONIFIED);
            }
            return null;
        }
        throw new IllegalArgumentException("unknown method: " + method);
    }

    private static Cursor createCursor(URL url, Component c) {
        BufferedImage img = null;
        try {
            img = url != null ? ImageIO.read(url) : null;
        } catch (IOException ex) {
        }
        // A headless toolkit makes no custom cursors.
        if (img == null || GraphicsEnvironment.isHeadless()) {
            return Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
        }
        Toolkit tk = c != null ? c.getToolkit() : Toolkit.getDefaultToolkit();
        // The image is placed in the top left corner of a cursor of the platform's best size, so
        // it is not scaled; the hot spot is the middle of the image.
        Dimension d = tk.getBestCursorSize(img.getWidth(), img.getHeight());
        Image cimg = img;
        if (d.width > 0 && d.height > 0
                && (d.width != img.getWidth() || d.height != img.getHeight())) {
            BufferedImage b = new BufferedImage(d.width, d.height, BufferedImage.TYPE_INT_ARGB);
            b.getGraphics().drawImage(img, 0, 0, null);
            cimg = b;
        }
        Point hot = new Point(Math.min(img.getWidth() / 2, Math.max(d.width - 1, 0)),
                Math.min(img.getHeight() / 2, Math.max(d.height - 1, 0)));
        return tk.createCustomCursor(cimg, hot, url.getFile());
    }
}
