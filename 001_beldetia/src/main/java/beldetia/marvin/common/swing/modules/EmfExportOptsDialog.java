/*
 * Image export options dialog that reports no alpha support and fills the array from
 * createBackgrounds with n new ExportGraphics of size d in the dialog's background color.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.marvin.common.swing.ExportGraphics;

import java.awt.Dimension;

public class EmfExportOptsDialog extends ImageExportOptsDialog {

    protected boolean isAlphaSupported() {
        return false;
    }

    protected Object[] createBackgrounds(Dimension d, int n) {
        Object[] imgs = new Object[n];
        for (int i = 0; i < imgs.length; i++)
            imgs[i] = new ExportGraphics(d, getBackground());
        return imgs;
    }

}
