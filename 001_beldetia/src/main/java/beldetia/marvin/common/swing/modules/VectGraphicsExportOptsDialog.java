package beldetia.marvin.common.swing.modules;

import beldetia.marvin.common.swing.ExportGraphics;

import java.awt.Dimension;

/**
 * Options of the vector graphics exports (EMF, PDF): the scale and size of the base dialog, no
 * alpha channel. The backgrounds are ExportGraphics, whose drawing surface the export module
 * of the format ("EmfExport", "PdfExport") provides.
 */
public class VectGraphicsExportOptsDialog extends ImageExportOptsDialog {

    protected boolean isAlphaSupported() {
        return false;
    }

    /**
     * Returns n backgrounds of size d in the current background colour.
     */
    protected Object[] createBackgrounds(Dimension d, int n) {
        Object[] imgs = new Object[n];
        for (int i = 0; i < n; i++) {
            imgs[i] = new ExportGraphics(d, getBackground());
        }
        return imgs;
    }
}
