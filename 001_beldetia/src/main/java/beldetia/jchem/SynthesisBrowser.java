/*
 * Loads the saved settings and opens a connection through a Connector, then saves the settings
 * back, whether or not the connection succeeded. It exits quietly when no connection is made. With
 * no arguments it opens the browser window on that connection. With exactly two arguments it
 * exports one synthesis's reactions to a file in "smiles" form. Any other count prints usage.
 */
package beldetia.jchem;

import beldetia.jchem.db.SettingsHandler;
import beldetia.jchem.gui.Connector;
import beldetia.jchem.gui.SynthesisBrowserFrame;
import beldetia.reaction.SynthesisReactionExporter;
import beldetia.util.ConnectionHandler;

import java.io.IOException;
import java.util.Properties;

import javax.swing.JFrame;

public class SynthesisBrowser {

    public static void main(String[] args) throws Exception {
        SettingsHandler settingsHandler = null;
        ConnectionHandler conh = null;

        try {
            settingsHandler = new SettingsHandler();
        } catch (IOException e) {
        }

        Properties settings = settingsHandler.getSettings();

        Connector connector = new Connector(null, settings);
        conh = connector.go();
        // Settings are saved before the connection check, so values entered in the connection
        // dialog persist even when connecting fails.
        settingsHandler.save(settings);
        if (conh == null || !conh.isConnected()) {
            System.exit(0);
        }

        if (args.length == 0) {
            SynthesisBrowserFrame sbf = new SynthesisBrowserFrame(conh);
            sbf.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            sbf.setSize(600, 500);
            sbf.show();
            sbf.open();
        } else {
            if (args.length != 2) {
                System.err.println("Usage: synthesisbroser <synthesis_name> <export_file>");
            } else {
                SynthesisReactionExporter ex = new SynthesisReactionExporter(conh, args[0], args[1], "smiles");
                int exported = ex.export();
                // The export path closes the connection itself. The GUI path keeps it open for the
                // frame.
                conh.close();
                System.out.println("Successfully exported " + exported + " reactions.");
            }
        }
    }
}
