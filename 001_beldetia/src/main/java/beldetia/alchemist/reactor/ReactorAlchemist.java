/*
 * Starts the Reactor wizard either from main or through the launcher interface; both paths post
 * createAndShowGUI to the Swing event thread, which builds the controller with a versioned title
 * and shows its frame. The remaining methods give the launcher a display name, an icon path and a
 * command-line keyword.
 */
package beldetia.alchemist.reactor;

import beldetia.alchemist.utils.AlchemistLaunchable;
import beldetia.jchem.VersionInfo;

import javax.swing.SwingUtilities;

/**
 * This class is the main entry of Reactor GUI application.
 *
 */
public class ReactorAlchemist implements AlchemistLaunchable {


    // Main
    public static void main(String[] args) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                createAndShowGUI();
            }
        });
    }

    /**
     * Meant to run on the event dispatch thread, as main and launch arrange.
     */
    public static void createAndShowGUI() {
        // Create Controller
        ReactorAlchemistController controller = new ReactorAlchemistController("BeldeTia - Reactor - version " + VersionInfo.JCHEM_VERSION);
        controller.getAlchemist().setVisible(true);
    }

    //---------------- HERE WE DEFINE LAUNCHER METHODS ----------------//
    // implements interface: beldetia.alchemist.utils.AlchemistLaunchable
    public void launch() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                createAndShowGUI();
            }
        });
    }

    public String getLauncherName() {
        return "Reactor";
    }

    public String getLauncherImagePath() {
        return "images/launcher.gif";
    }

    public String getLaucherCommandLineParam() {
        return "reactor";
    }
}
