/*
 * Opens the license handler dialog on the Swing event thread; closing its window disposes the
 * dialog instead of only hiding it.
 */
package beldetia;

import beldetia.marvin.common.swing.modules.LicenseHandlerDialog;

import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Opens the license handler dialog.
 */
public class LicenseHandlerGUI {

    public static void main(final String[] args) {
        SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    LicenseHandlerDialog w = new LicenseHandlerDialog();
                    w.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
                    w.setVisible(true);
		}
	    });
    }
}
