package beldetia.marvin.modules;

import javax.imageio.ImageWriteParam;

/**
 * PNG export through <code>javax.imageio</code>.
 */
public class PngExport extends ImageExport {
    /**
     * 32 keeps the alpha channel, 24 writes RGB only.
     */
    public int bitsPerPixel = 24;

    /**
     * Deflate level, 0 (none) to 9 (best).
     */
    public int compressionLevel = 9;

    protected boolean hasAlpha() {
        return bitsPerPixel == 32;
    }

    /**
     * The PNG writer takes the level as a quality: 1 - level / 9.
     */
    protected void configure(ImageWriteParam p) {
        if (p.canWriteCompressed()) {
            int l = Math.max(0, Math.min(9, compressionLevel));
            p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            p.setCompressionQuality(1f - l / 9f);
        }
    }

    /**
     * An image made for export keeps its alpha when its options ask for a transparent
     * background.
     */
    protected byte[] export(beldetia.struc.Molecule mol, String opts) throws java.io.IOException {
        String o = opts == null ? "" : opts.toLowerCase();
        if (o.contains("transbg") || o.matches(".*#[0-9a-f]{8}.*")) {
            bitsPerPixel = 32;
        }
        return super.export(mol, opts);
    }
}
