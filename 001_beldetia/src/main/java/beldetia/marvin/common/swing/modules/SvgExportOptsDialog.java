package beldetia.marvin.common.swing.modules;

import beldetia.marvin.modules.SvgExport;

import java.awt.Dimension;
import java.awt.Graphics2D;

/**
 * SVG export options: the scale and size of the base dialog. The structure is drawn straight
 * into SVG drawings (vector paths and text) filled with the background colour, which the
 * SvgExport module then writes out.
 */
public class SvgExportOptsDialog extends ImageExportOptsDialog {

    private SvgExport exportModule;

    protected boolean isAlphaSupported() {
        return false;
    }

    /**
     * Returns n SVG drawings of size d, filled with the background colour.
     */
    protected Object[] createBackgrounds(Dimension d, int n) {
        exportModule = new SvgExport();
        Object[] imgs = new Object[n];
        for (int i = 0; i < n; i++) {
            Graphics2D g = exportModule.createGraphics(d.width, d.height);
            g.setColor(getBackground());
            g.fillRect(0, 0, d.width, d.height);
            imgs[i] = g;
        }
        return imgs;
    }

    protected Object createExportModule() {
        return exportModule != null ? exportModule : new SvgExport();
    }
}
