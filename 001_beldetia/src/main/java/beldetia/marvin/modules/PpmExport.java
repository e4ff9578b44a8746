/*
 * Writes an image as a binary P6 pixmap: an ASCII header of width, height and 255, then each row
 * top to bottom as red, green, blue bytes.
 */
package beldetia.marvin.modules;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Portable pixmap export: the binary form (P6), 8 bits per channel.
 */
public class PpmExport extends ImageExport {
    protected void writeImage(BufferedImage img, OutputStream out) throws IOException {
        int w = img.getWidth(), h = img.getHeight();
        out.write(("P6\n" + w + " " + h + "\n255\n").getBytes("US-ASCII"));
        byte[] row = new byte[3 * w];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int rgb = img.getRGB(x, y);
                // The cast keeps the low 8 bits of each shift; alpha is dropped.
                row[3 * x] = (byte) (rgb >> 16);
                row[3 * x + 1] = (byte) (rgb >> 8);
                row[3 * x + 2] = (byte) rgb;
            }
            out.write(row);
        }
    }
}
