/*
 * Supplies the JPEG format name and, when the given writer settings support compression, an
 * explicit compression quality taken from the quality field.
 */
package beldetia.marvin.modules;

import javax.imageio.ImageWriteParam;

/**
 * JPEG export through <code>javax.imageio</code>; no alpha channel.
 */
public class JpegExport extends ImageExport {
    /**
     * Compression quality, 0 to 1.
     */
    public float quality = 0.9f;

    protected String getImageIOFormat() {
        return "jpeg";
    }

    protected void configure(ImageWriteParam p) {
        if (p.canWriteCompressed()) {
            // Explicit mode must be set first, because setCompressionQuality throws
            // IllegalStateException in any other mode.
            p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            p.setCompressionQuality(quality);
        }
    }
}
