/*
 * Sets the export dialog's width and height from whichever preset button fired the event, or
 * unlocks the width and height fields for a custom size.
 */
package beldetia.marvin.space.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/** 
 * Applies the selected preset image size.
 */

class PresetSizeListener implements ActionListener {

    private final JMSpaceMenuBar.ExportImageDialog dialog;

    PresetSizeListener( final JMSpaceMenuBar.ExportImageDialog dlg ) {
        dialog = dlg;
    }

    /**
     * Applies the selected preset image size, or enables
     * the size fields for a custom size.
     *
     * @param evt action event
     */
    public void actionPerformed(ActionEvent evt) {
        Object s = evt.getSource();
        // Both fields are disabled on every event, so only the custom branch leaves them editable;
        // the size listener ignores changes while the width field is disabled.
        dialog.wField.setEnabled(false);
        dialog.hField.setEnabled(false);
        if ( s == dialog.s0 ) {
            // The current scene size is copied, so a scene of 800 by 600 exports at 800 by 600.
            dialog.width = dialog.menuBar.graphicScene.getWidth();
            dialog.height = dialog.menuBar.graphicScene.getHeight();
        }
        else if ( s == dialog.s1 ) {
            // Every fixed preset keeps a 4 to 3 ratio, for example 1024 by 768.
            dialog.width = 320;
            dialog.height = 240;
        }
        else if ( s == dialog.s2 ) {
            dialog.width = 640;
            dialog.height = 480;
        }
        else if ( s == dialog.s3 ) {
            dialog.width = 1024;
            dialog.height = 768;
        }
        else if ( s == dialog.s4 ) {
            dialog.width = 1280;
            dialog.height = 960;
        }
        else if ( s == dialog.s5 ) {
            dialog.width = 2000;
            dialog.height = 1500;
        }
        else if ( s == dialog.s6 ) {
            dialog.width = 3200;
            dialog.height = 2400;
        }
        else {
            // Width and height keep their previous values until a field changes.
            dialog.wField.setEnabled(true);
            dialog.hField.setEnabled(true);
        }
    }

}
