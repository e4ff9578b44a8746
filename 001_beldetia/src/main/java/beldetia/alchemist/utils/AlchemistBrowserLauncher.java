package beldetia.alchemist.utils;

import beldetia.alchemist.AlchemistError;

import java.awt.Desktop;
import java.net.URI;

/**
 * Opens a URL in the system browser.
 */
public class AlchemistBrowserLauncher {

    /**
     * Opens the URL in the system browser; a failure is shown in an error dialog.
     */
    public static void launchBrowser(String url) {
        try {
            if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                throw new UnsupportedOperationException("No system browser is available to open " + url);
            }
            Desktop.getDesktop().browse(new URI(url));
        } catch (Exception e) {
            AlchemistError.showError("Could not open the browser!", e);
        }
    }
}
