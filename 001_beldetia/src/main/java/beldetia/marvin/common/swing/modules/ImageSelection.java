/*
 * Wraps one image so it can be placed on the clipboard, offering it only as the standard Java
 * image flavor.
 */
package beldetia.marvin.common.swing.modules;

import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/**
 * A transferable image for the clipboard.
 */
public class ImageSelection implements Transferable {

    /** The flavor of Java images. */
    public static final DataFlavor IMAGEFLAVOR = DataFlavor.imageFlavor;

    private final Image image;

    /**
     * @param image the image to transfer
     */
    public ImageSelection(Image image) {
        this.image = image;
    }

    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[] {IMAGEFLAVOR};
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return IMAGEFLAVOR.equals(flavor);
    }

    /**
     * Asking for any flavor other than the image flavor fails with an exception, as the
     * Transferable contract requires.
     */
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        if (!isDataFlavorSupported(flavor)) {
            throw new UnsupportedFlavorException(flavor);
        }
        return image;
    }
}
