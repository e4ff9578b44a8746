package beldetia.marvin.modules;

/**
 * Windows bitmap (BMP) export through <code>javax.imageio</code>.
 */
public class MsbmpExport extends ImageExport {
    protected String getImageIOFormat() {
        return "bmp";
    }
}
