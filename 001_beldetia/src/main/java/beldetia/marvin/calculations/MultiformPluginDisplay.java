/*
 * Shows the structures of a MultiformPlugin as a grid of molecules. setParameters reads the grid
 * size. Each store call appends all structures from the plugin's latest run to resultMolList, so
 * results of several runs pile up. getResultComponent shows the list in a callback-driven molecule
 * frame when the parent is a MolPanel, and in a plain view panel otherwise.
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
 * A base class to display results of MultiformPlugin.
 *
 * @see beldetia.marvin.calculations.MultiformPlugin
 */
public class MultiformPluginDisplay extends CalculatorPluginDisplay {

    /**
     * Grid size from the rows and cols parameters, both 1 by default; the larger one also sets the
     * cell size.
     */
    protected int rows = 1;
    protected int cols = 1;
    
    public boolean isMultipleDisplay() {
        return false;
    }

    /**
     * Both popup delays are set to 5 ms, so the dialog is shown after a very short wait.
     */
    public MProgressMonitor getProgressMonitor(Component parent) {
        MDialogProgressMonitor pm = 
            new MDialogProgressMonitor(parent, getTitle());
        pm.setMillisToDecideToPopup(5);
        pm.setMillisToPopup(5);
        return pm;
    }
    
    public void setParameters(Properties params) {
        String prop = params.getProperty("rows");
        // A missing value gives 1; a non-numeric one makes Integer.parseInt throw
        // NumberFormatException.
        this.rows = (prop != null) ? Integer.parseInt(prop) : 1;
        
        prop = params.getProperty("cols");
        this.cols = (prop != null) ? Integer.parseInt(prop) : 1;
    }

    public void store() throws PluginException {
        MultiformPlugin plugin = (MultiformPlugin) getPlugin();
        // The list is created lazily and not reset here, so each call adds to the structures of
        // earlier calls.
        if (resultMolList == null) {
            resultMolList = new ArrayList<>();
        }
        for (int count = plugin.getStructureCount(), i = 0; i < count; ++i) {
            Molecule structure = (Molecule) plugin.getStructure(i);
            resultMolList.add(structure);
        }
    }
    
    public void pop() {
        clear();
    }

    public Component getResultComponent() throws PluginException {
        if (resultMolList != null && !resultMolList.isEmpty()) {
            Molecule[] mols = new Molecule[resultMolList.size()];
            mols = (Molecule[]) resultMolList.toArray(mols);
            int m = Math.max(rows, cols);
            // Cell size shrinks with the larger grid dimension but stays at least 100: 1 by 1
            // gives 380, while 2 rows by 5 cols gives 380/5 = 76, raised to 100.
            int size = Math.max(380 / m, 100);
            // In a MolPanel the molecules go to a separate frame set up through named callbacks,
            // labelled 1 to n, with build called last.
            if (parent instanceof MolPanel) {
                String[] labels = new String[mols.length];
                for (int i = 0; i < labels.length; i++) {
                    labels[i] = String.valueOf(i+1);
                }
                try {
                    CallbackIface cf = createMolsFrame(); 
                    cf.callback("setTitle", getTitle());
                    cf.callback("setSelectButton", "Select");
                    cf.callback("setMolPanel", parent);
                    cf.callback("setSourceCell", new Integer(icell));
                    cf.callback("setVisibleRows", new Integer(rows));
                    cf.callback("setCols", new Integer(cols));
                    cf.callback("setMols", mols);
                    cf.callback("setLabels", labels);
                    cf.callback("build", null);
                    return (Component) cf;
                } catch (SecurityException sex) {
                    ((MolPanel) parent).firewallError(sex, null);
                }
                // Reached only when creating the frame threw a SecurityException, which is handed
                // to the MolPanel.
                return null;
            }
            return createViewPanel(mols, rows, cols, size, 0);
        }

        return null;
    }
}
