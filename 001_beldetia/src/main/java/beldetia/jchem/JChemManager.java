package beldetia.jchem;

import beldetia.jchem.db.SettingsHandler;
import beldetia.jchem.gui.JChemFrame;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.Properties;

import javax.swing.JApplet;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Class <code>JChemManager</code> is the lauching point
 * of the JChem graphical user interface. Since the GUI is a JApplet
 * inheriting class it could be started both as an applet and an application.
 * JChem database manager could be usefull alone program:
 * <BR>java beldetia.jchem.JChemManager
 *
 * @see    beldetia.jchem.gui.JChemFrame
 */
public class JChemManager extends JApplet {
    JChemFrame mainWindow;

    static {
        // Runs once when the class loads, before any frame is built, so the look and feel applies
        // to the whole GUI.
        String lf=null;
        Properties p=null;
        SettingsHandler sh=null;
        try {
            sh=new SettingsHandler();
            p=sh.getSettings();
            lf=p.getProperty("gui.lookAndFeel.className");
            // If the setting is missing, the system look and feel is used and recorded in the
            // loaded settings.
            if (lf==null) {
                lf=UIManager.getSystemLookAndFeelClassName();
                p.put("gui.lookAndFeel.className", lf);
            }
            UIManager.setLookAndFeel(lf);

        } catch (Exception e) {
            System.err.println("Warning: "+
                "Couldn't set Look and Feel: " + lf);
            System.err.println("Restoring system look and feel.");
            // If the stored class fails, the system look and feel replaces it in the settings; a
            // second failure is ignored.
            lf=UIManager.getSystemLookAndFeelClassName();
            if (p!=null) {
                p.put("gui.lookAndFeel.className", lf);
            }
            try {
                UIManager.setLookAndFeel(lf);
            } catch (Exception exc) {
            }
        } catch (InternalError e) {
        }
        // The handler is closed whether or not the look and feel was set.
        try {
            if (sh!=null) {
                sh.close();
            }
        } catch (IOException e) {}
    }

    /**
     * Applet init() method.
     */
    public void init() {
        mainWindow=new JChemFrame();
        mainWindow.addWindowListener( new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                // Closing the window ends the whole JVM, not just the frame.
                System.exit(0);
            }
        } );
        // Reapplies the look and feel chosen in the static block to every component of the frame.
        SwingUtilities.updateComponentTreeUI( mainWindow );
        mainWindow.setVisible(true);
        mainWindow.connect(mainWindow);
    }

    public static void main(String[] args) {
        JApplet manager;

        // Any argument hands control to Command.main instead of opening the GUI.
        if (args.length>0)
            Command.main(args);
        else {
            manager=new JChemManager();
            manager.init();
        }
    }
}
