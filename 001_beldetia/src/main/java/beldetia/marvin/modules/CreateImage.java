package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * Makes the blank image a structure is drawn into: the argument is Object[] {Dimension size,
 * Integer background ARGB}; the result is an image of that size filled with the background
 * (with an alpha channel, so a background alpha below 255 stays transparent).
 */
public class CreateImage implements CallbackIface {
    public Object callback(String name, Object arg) {
        Object[] args = (Object[]) arg;
        Dimension d = (Dimension) args[0];
        int rgb = ((Integer) args[1]).intValue();
        BufferedImage img = new BufferedImage(Math.max(1, d.width), Math.max(1, d.height),
                                              BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setComposite(java.awt.AlphaComposite.Src);
        g.setColor(new Color(rgb, true));
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.dispose();
        return img;
    }
}
