package beldetia.marvin.view.swing.modules;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JComponent;

/**
 * Shows an image, centred on the component's background. Its preferred size is the image size.
 */
public class ImageViewCanvas extends JComponent {

    private static final long serialVersionUID = 1L;

    private final Image image;

    public ImageViewCanvas(Image image) {
        this.image = image;
    }

    public Dimension getPreferredSize() {
        int w = image.getWidth(this);
        int h = image.getHeight(this);
        // The size is unknown until the image is loaded.
        return new Dimension(w > 0 ? w : 100, h > 0 ? h : 100);
    }

    protected void paintComponent(Graphics g) {
        Dimension d = getSize();
        g.setColor(getBackground());
        g.fillRect(0, 0, d.width, d.height);
        int w = image.getWidth(this);
        int h = image.getHeight(this);
        if (w > 0 && h > 0)
            g.drawImage(image, (d.width - w) / 2, (d.height - h) / 2, this);
    }
}
