package beldetia.marvin.space.gui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/** 
 * Reads the size fields of image export dialog.
 */

class ExportImageSizeListener implements PropertyChangeListener {

    private final JMSpaceMenuBar.ExportImageDialog dialog;

    ExportImageSizeListener( final JMSpaceMenuBar.ExportImageDialog dlg ) {
        dialog = dlg;
    }

    /**
     * Stores the values of the size fields if they are enabled.
     *
     * @param evt property change event
     */
    public void propertyChange(PropertyChangeEvent evt) {
        // Disabled fields mean a preset size is in use, and typed values must not replace it.
        if ( ! dialog.wField.isEnabled() ) return;

        // Both fields are read on every change, so width and height are always stored together.
        dialog.width = ((Number) dialog.wField.getValue()).intValue();
        dialog.height = ((Number) dialog.hField.getValue()).intValue();
    }

}
