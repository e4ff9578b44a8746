package beldetia.marvin.modules;

/**
 * GIF export through <code>javax.imageio</code> (the writer reduces the colours to a palette).
 */
public class GifExport extends ImageExport {
    protected String getImageIOFormat() {
        return "gif";
    }
}
