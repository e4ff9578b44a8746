package beldetia.marvin.space.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/** 
 * Closes the image export dialog.
 */

class CloseDialogListener implements ActionListener {

    private final JMSpaceMenuBar.ExportImageDialog dialog;

    CloseDialogListener( final JMSpaceMenuBar.ExportImageDialog dialog ) {
        this.dialog = dialog;
    }

    /**
     * Closes the dialog.
     *
     * @param evt action event
     */
    public void actionPerformed(ActionEvent evt) {
        // Hiding first, then disposing, also releases the native window resources of the dialog.
        dialog.setVisible(false);
        dialog.dispose();
    }

}
