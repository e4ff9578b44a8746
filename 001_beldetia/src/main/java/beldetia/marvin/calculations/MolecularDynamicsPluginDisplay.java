/*
 * Shows molecular dynamics trajectory frames, either as a labelled grid or as an animation. store
 * copies every saved frame from the plugin into the shared result list, creating the list on first
 * use, so repeated calls accumulate frames; pop empties it. getResultComponent builds the view
 * from whatever the list then holds. Inside a MolPanel the view is a frame configured through
 * named callbacks; elsewhere a plain view panel with the requested rows and columns is used.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.common.swing.MDialogProgressMonitor;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.plugin.CalculatorPluginDisplay;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Properties;

/**
 * This is a display plugin which supports animaton display in
 * Marvin framework
 * 
 * The following parameters can be specified:
 * <li><b>rows</b> integer specifying the number of rows in new window
 * <li><b>cols</b> integer specifying the number of columns in new window
 * <li><b>display</b> string specifying how results should be rendered
 * [frames, animation].
 */

public class MolecularDynamicsPluginDisplay extends CalculatorPluginDisplay {

    private String display = "animated";
    private int rows = 1;
    private int cols = 1;

    public boolean isMultipleDisplay() {
        return false;
    }

    public MProgressMonitor getProgressMonitor(Component parent) {
        MDialogProgressMonitor pm = new MDialogProgressMonitor(parent, getTitle());
        // The progress dialog pops up after only 5 ms, so even short runs show it.
        pm.setMillisToDecideToPopup(5);
	pm.setMillisToPopup(5);
        return pm;
    }


    public void setParameters(Properties params)
    {
        // Any display value other than "frames", including the default, gives the animated view.
        display = params.getProperty("display", "animation");

        String prop = params.getProperty("rows");
        // A non-numeric rows or cols value makes parseInt throw NumberFormatException.
        rows = (prop != null) ?
                    Integer.parseInt(prop) : 1;

        prop = params.getProperty("cols");
        cols = (prop != null) ?
                    Integer.parseInt(prop) : 1;

    }

    public void store() throws PluginException {
        MolecularDynamicsPlugin plugin = (MolecularDynamicsPlugin) getPlugin();

        if (resultMolList == null) {
            resultMolList = new ArrayList();
        }            

	int count = plugin.getStructureCount();
	for (int i = 0; i < count; i++) {
	    Molecule structure = plugin.getStructure(i);
	    resultMolList.add(structure);
	}            
    }

    public void pop() {
        clear();
    }

    public Component getResultComponent() throws PluginException {
	if (resultMolList != null && !resultMolList.isEmpty()) {
	    Molecule mols[] = new Molecule[resultMolList.size()];
	    resultMolList.toArray(mols);
	    // Cell size follows the larger grid side with a floor of 100: rows 2 and cols 3 give 380/3
	    // = 126, while a side of 5 gives 76, which is raised to 100.
	    int m = Math.max(rows, cols);
	    int size = Math.max(380/m, 100);

	    // determine (and create) the output component
	    if (parent instanceof MolPanel) {
		try {
		    CallbackIface cf = createMolsFrame();

		    cf.callback("setTitle", getTitle());
		
		    if( display.equals("frames" ) ) {
                        String[] labels = new String[mols.length];
                        for(int i = 0; i < labels.length; i++) {
                            // The Energy property is rounded to two decimals, so 12.3456 becomes
                            // rint(1234.56) / 100 = 12.35.
                            labels[i] = "Frame: " + String.valueOf(i + 1) + 
                               "  Energy: " + ((double) Math.rint(Double.parseDouble(mols[i].getProperty("Energy"))* 100) / 100)+ " kcal/mol " + mols[i].getComment();
                        }

			cf.callback("setSelectButton", "Select");
			cf.callback("setSourceCell", new Integer(icell));
			cf.callback("setVisibleRows", new Integer(rows));
			cf.callback("setCols", new Integer(cols));

			cf.callback("setMols", mols);
                        cf.callback("setLabels", labels);

		    } else {
			// The animated view gets the parent panel and a fixed one-by-one grid, ignoring the
			// rows and cols parameters.
			cf.callback("setMolPanel", parent);
			cf.callback("setVisibleRows", new Integer(1));
			cf.callback("setCols", new Integer(1));
			cf.callback("setM", mols);
		    }

		    // build is called last, after all settings and molecules have been passed to the
		    // frame.
		    cf.callback("build", null);

		    return (Component) cf;

		} catch (SecurityException sex) {
		    ((MolPanel)parent).firewallError(sex, null);
		    // When a SecurityException blocks creating the frame, the error is reported through
		    // the parent panel and no component is returned.
		    return null;
		}
	    }
	    else
		return createViewPanel(mols, rows, cols, size, 0);
        }
        else {
            // With no stored frames there is nothing to show, so null is returned.
            return null;
        }
    }       
}
