package beldetia.marvin.space.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/** 
 * Saves the content of the scene.
 */

class ExportImageAction implements ActionListener {

    private final JMSpaceMenuBar.ExportImageDialog dialog;
    
    ExportImageAction( final JMSpaceMenuBar.ExportImageDialog dialog ) {
        this.dialog = dialog;
    }

    /**
     * Saves the content of the scene
     * and closes the image export dialog.
     *
     * @param evt action event
     */
    public void actionPerformed(ActionEvent evt) {
        // The dialog is hidden before the export runs and disposed only after the export call
        // returns.
        dialog.setVisible(false);
        dialog.exportImageMenuItemActionPerformed();
        dialog.dispose();
    }

}
