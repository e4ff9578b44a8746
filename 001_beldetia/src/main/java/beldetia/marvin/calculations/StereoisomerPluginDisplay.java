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
 * Displays the StereoisomerPlugin results.
 */
public class StereoisomerPluginDisplay extends CalculatorPluginDisplay {
    /**
     * number of rows in view
     */
    private int rows = 1;
    /**
     * number of columns in view
     */
    private int cols = 1;

    /**
     * This method returns true if this display is able to display more than one
     * result.
     *
     * @return false
     */
    public boolean isMultipleDisplay() {
        // Several isomers are still shown at once through a single grid or frame.
        return false;
    }

    /**
     * Gets progress monitor for the calculation procedure.
     *
     * @param parent the parent component
     * @return the progress monitor
     */
    public MProgressMonitor getProgressMonitor(Component parent) {
        MDialogProgressMonitor pm = new MDialogProgressMonitor(parent, getTitle());
        // The 5 ms delays make the dialog appear almost at once.
        pm.setMillisToDecideToPopup(5);
        pm.setMillisToPopup(5);
        return pm;
    }

    /**
     * Sets the display parameters. At this moment the following
     * parameters are available. <UL> <LI> <CODE>rows</CODE> number of rows
     * </LI> <LI> <CODE>cols</CODE> number of columns </LI>
     * </UL>
     *
     * @param params the Properties to get the parameters form
     * @see beldetia.marvin.plugin.PluginDisplay#setParameters
     */
    public void setParameters(Properties params) {
        String value = params.getProperty("rows");
        // A missing value means 1. A non-numeric value makes Integer.parseInt throw
        // NumberFormatException.
        rows = (value != null) ? Integer.parseInt(value) : 1;
        value = params.getProperty("cols");
        cols = (value != null) ? Integer.parseInt(value) : 1;
    }

    /**
     * Stores the result stereoisomers.
     *
     * @throws PluginException
     */
    public void store() throws PluginException {
        StereoisomerPlugin plugin = (StereoisomerPlugin) getPlugin();

        // Results are appended, not replaced, so repeated stores accumulate until pop().
        if (resultMolList == null) {
            resultMolList = new ArrayList();
        }

        int count = plugin.getStructureCount();
        for (int i = 0; i < count; i++) {
            Molecule structure = plugin.getStructure(i);
            resultMolList.add(structure);
        }
    }

    /**
     * Clears the stored results.
     */
    public void pop() {
        clear();
    }

    /**
     * Gets the Component for displaying the results.
     *
     * @return the component
     */
    public Component getResultComponent() throws PluginException {

        if (resultMolList == null || resultMolList.isEmpty()) {
            return null;
        }

        Molecule[] mols = new Molecule[resultMolList.size()];
        resultMolList.toArray(mols);

        int m = Math.max(rows, cols);
        // The cell size shrinks with the larger grid side but never below 100. For example, 3
        // gives 126, and 5 gives 76, raised to 100.
        int size = Math.max(380 / m, 100);

        // Inside a MolPanel the isomers open in a separate frame with 1-based labels. Otherwise a
        // view panel is returned.
        if (parent instanceof MolPanel) { // display in a separate molecules frame
            String[] labels = new String[mols.length];
            for (int i = 0; i < labels.length; i++) {
                labels[i] = Integer.toString(i + 1);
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
        } else {
            return createViewPanel(mols, rows, cols, size, 0);
        }

        return null;
    }
}
