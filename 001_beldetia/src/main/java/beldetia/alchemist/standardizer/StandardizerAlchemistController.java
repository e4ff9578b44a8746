/*
 * Runs the standardizer as a four-step wizard: pick input files, build a configuration, choose the
 * output file and format, then run a StandardizerAlchemistTask on the shared state and show its
 * progress. The pages and the task communicate only through keys in that state; for example, the
 * output path key is read both here and by the task. The window size is restored from persistent
 * properties, held at least at 800x600, and saved back on each resize that meets the minimum.
 */
package beldetia.alchemist.standardizer;

import beldetia.alchemist.AlchemistBanner;
import beldetia.alchemist.AlchemistController;
import beldetia.alchemist.AlchemistPage;
import beldetia.alchemist.commonpages.FileListHandlerPanel;
import beldetia.alchemist.commonpages.ProgressPanel;
import beldetia.alchemist.configbuilder.ConfigBuilder;
import beldetia.alchemist.configbuilder.standardizer.StandardizerConfigItemGroup;
import beldetia.util.DotfileUtil;

import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.beans.PropertyChangeEvent;
import java.io.File;

import javax.swing.JOptionPane;

/**
 * Standardizer alchemist controller.
 *
 */
public class StandardizerAlchemistController extends AlchemistController {
	// window dimension related fields
    private static final String PROPERTY_KEY_WINDOW_WIDTH = "ReactorAlchemistController_WindowWidth";
    /**
     * Shared with the width key as the persistent keys from which the initial window size is
     * restored.
     */
    private static final String PROPERTY_KEY_WINDOW_HEIGHT = "ReactorAlchemistController_WindowHeight";
	private final int MINIMUM_WINDOW_WIDTH = 800;
	private final int MINIMUM_WINDOW_HEIGHT = 600;

	/**
	 * Dot-file path handed to DotfileUtil in getPropertiesFile.
	 */
	private static final String PERSISTENT_PROPERTY_PATH = "/alchemist/.standardizer";
	
    private FileListHandlerPanel page1;
    private AlchemistPage page2; 
    private StandardizerOutputConfigPanel page3;
    private ProgressPanel page4;
    /**
     * Zero means no saved size, and setAlchemistFrameInitialSize then falls back to a screen-based
     * size.
     */
    private int preferredWidth = 0;
    private int preferredHeight = 0;
    
    public StandardizerAlchemistController(String name) {
        super(name);
        setBanner(new AlchemistBanner(
                "standardizer/images/header_left.jpg", "standardizer/images/header_expand.jpg",
                "standardizer/images/header_right.jpg", "http://www.vendor.example"));
        setAlchemistFrameInitialSize();
        // A resize below the minimum is pushed back up instead of saved, so only sizes of at least
        // 800x600 are ever stored.
        alchemist.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				int newWidth = alchemist.getSize().width;
				int newHeight = alchemist.getSize().height;
				
				// keep the window at least at its minimum size, otherwise remember its size
				if (newWidth < MINIMUM_WINDOW_WIDTH || newHeight < MINIMUM_WINDOW_HEIGHT) {
					newWidth = (newWidth < MINIMUM_WINDOW_WIDTH) ? MINIMUM_WINDOW_WIDTH : newWidth;
					newHeight = (newHeight < MINIMUM_WINDOW_HEIGHT) ? MINIMUM_WINDOW_HEIGHT : newHeight;					
					alchemist.setSize(newWidth, newHeight);					
				} else {
					state.setPersistentProperty(PROPERTY_KEY_WINDOW_WIDTH, new Integer(alchemist.getWidth()));
					state.setPersistentProperty(PROPERTY_KEY_WINDOW_HEIGHT, new Integer(alchemist.getHeight()));							
				}
			}        	
        });    
    }
    
    /**
     * Uses the saved size if both dimensions are present and fit within the screen minus its
     * insets. Otherwise it uses 60% of the available area, rounded up, and then raises each side
     * to the minimum. For example, a 1280x800 screen with no insets and no saved size gives
     * 768x480, which is raised to 800x600. A saved size larger than the current screen is
     * discarded, so the window never starts partly off screen.
     */
    private void setAlchemistFrameInitialSize() {
    	int availableWidth;
    	int availableHeight;
    	Toolkit toolkit;
    	Insets insets;

		toolkit = alchemist.getToolkit();
		insets = toolkit.getScreenInsets(alchemist.getGraphicsConfiguration());
		availableWidth = toolkit.getScreenSize().width - (insets.left + insets.right);
		availableHeight = toolkit.getScreenSize().height - (insets.top + insets.bottom);
		if (state.getProperty(PROPERTY_KEY_WINDOW_WIDTH) != null) {
			preferredWidth = ((Integer) state.getProperty(PROPERTY_KEY_WINDOW_WIDTH)).intValue();
		}
		if (state.getProperty(PROPERTY_KEY_WINDOW_HEIGHT) != null) {
			preferredHeight = ((Integer) state.getProperty(PROPERTY_KEY_WINDOW_HEIGHT)).intValue();
		}

		if (preferredWidth == 0 || preferredHeight == 0 || 
				preferredHeight > availableHeight || preferredWidth > availableWidth) {
				preferredWidth = (int) Math.ceil(availableWidth * 0.6);
				preferredHeight = (int) Math.ceil(availableHeight * 0.60);
		}
		preferredWidth = (preferredWidth < MINIMUM_WINDOW_WIDTH) ? MINIMUM_WINDOW_WIDTH : preferredWidth;
		preferredHeight = (preferredHeight < MINIMUM_WINDOW_HEIGHT) ? MINIMUM_WINDOW_HEIGHT : preferredHeight;
		alchemist.setSize(preferredWidth, preferredHeight);
		alchemist.setLocationRelativeTo(null);        
    }
    
    /**
     * Pages are added in wizard order, and the step labels are written to match that order.
     */
    public void initializePages() {
        page1 = new FileListHandlerPanel();
        page1.setTopText("Select files", "Choose files you want standardizer to operate with.");
        page1.setTopTextVisible(true);
        page1.setBottomText("Press 'Next' to continue...");
        page1.setBottomTextVisible(true);
        addPage("Step 1\nSelect input files", page1);
        
        //page 2
        ConfigBuilder configBuilder = new ConfigBuilder(new StandardizerConfigItemGroup());
        page2 = configBuilder.getPanelForAlchemist(true);
        page2.setBottomText("Press 'Next' to continue...");
        page2.setBottomTextVisible(true);
        addPage("Step 2\nCreate configuration", page2);
        
        //page 3
        page3 = new StandardizerOutputConfigPanel();
        page3.setTopText("Select output file and format", "Choose a file to save results into. You will be prompted if output file exists."); 
        page3.setTopTextVisible(true);
        page3.setBottomText("Press 'Finish' to start standardizing process...");
        page3.setBottomTextVisible(true);
        addPage("Step 3\nSpecify output file", page3);
        
        //page 4
        page4 = new StandardizerProgressPanel(DONE_ACTION, new StandardizerAlchemistTask(state));
        addPage("Step 4\nStandardize", page4);
        alchemist.setSize(800, 550);
        
    }

	/**
	 * Passes the event to the base class unchanged.
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		super.propertyChange(evt);
	}	
    
	/**
	 * Saves the persistent properties, including the window size, when the wizard is cancelled.
	 */
	protected void cancelPressed() {
		saveProperties();
	}

	/**
	 * Only an explicit No aborts. Closing the dialog any other way continues and overwrites the
	 * existing file.
	 */
	protected void finishPressed() {
		File outFile = new File((String) state.getProperty("StandardizerOutputConfigPanel_SingleFilePath"));
		if (outFile.exists() && 
			(JOptionPane.showConfirmDialog(null, outFile.getAbsolutePath() + " exists.\nDo you want to overwrite?", 
								            "Output file exists",
								            JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION)) {
			// Turns the navigation actions back on so the user can go back and choose another
			// output file.
			FINISH_ACTION.setEnabled(true);
			CANCEL_ACTION.setEnabled(true);
			BACK_ACTION.setEnabled(true);
			return;
		}
		page4.runTask(4);
		page4.setPanelState(1);
	}	
    
    public File getPropertiesFile() {
    	return DotfileUtil.getDotFile(PERSISTENT_PROPERTY_PATH);
    }
    
    public String getHelpURL() {
		return "http://www.vendor.example/jchem/index.html?content=doc/user/Standardizer.html";
    }    
}
