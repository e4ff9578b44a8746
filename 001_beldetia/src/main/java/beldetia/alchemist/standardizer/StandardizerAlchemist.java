package beldetia.alchemist.standardizer;

import beldetia.alchemist.utils.AlchemistLaunchable;
import beldetia.jchem.VersionInfo;

import javax.swing.SwingUtilities;

/**
 * Launcher entry for the Standardizer wizard. Both main and launch build the window on the event
 * dispatch thread, as Swing requires.
 */
public class StandardizerAlchemist implements AlchemistLaunchable {
    /**
     * Create the GUI and show it.  For thread safety,
     * this method should be invoked from the
     * event dispatch thread.
     */
    public static void createAndShowGUI() {
        
    	// The window title carries the JChem version.
    	StandardizerAlchemistController alchemistController = new StandardizerAlchemistController("ExampleVendor - Standardizer - version " + VersionInfo.JCHEM_VERSION); 
    	//Display the window.
    	alchemistController.getAlchemist().setVisible(true);
        
    }

    public static void main(String[] args) {
        //Schedule a job for the event dispatch thread:
        //creating and showing this application's GUI.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                createAndShowGUI();
            }
        });
    }

	public void launch() {
        //Schedule a job for the event dispatch thread:
        //creating and showing this application's GUI.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                createAndShowGUI();
            }
        });
	}

	public String getLauncherName() {
		return "Standardizer";
	}

	public String getLauncherImagePath() {
		return "images/launcher.gif";
	}

	public String getLaucherCommandLineParam() {
		return "standardizer";
	}	
}
