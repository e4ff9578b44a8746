/*
 * Shows plugins whose result for one molecule is an array of molecules. store keeps one array per
 * call. getResultComponent puts the first molecule of every array in a left panel and all the
 * others in a right panel, joined by a split pane.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.plugin.CalculatorPluginDisplay;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.util.ArrayList;

import javax.swing.JPanel;
import javax.swing.JSplitPane;

/**
 * A display for plugins returning multiple result molecules.
 * The first result molecule of each stored array appears in the first
 * panel of the display, the remaining result structures are in the second
 * panel.
 */
public class MultipleDataDisplay extends CalculatorPluginDisplay {
    
    private int cellSize1 = 150;
    private int cellSize2 = 150;
    

    /**
     * A null array from the plugin is skipped, so a run without results adds nothing.
     */
    public void store() throws PluginException {
        Molecule[] mols = getPlugin().getResultMolecules();
        if (mols != null) {
            if (resultMolList == null) {
                resultMolList = new ArrayList();
            }
            resultMolList.add(mols);
        }
    }

    protected void setCellSize(int cellSize1, int cellSize2) {
        this.cellSize1 = cellSize1;
        this.cellSize2 = cellSize2;
    }

    public Component getResultComponent() throws PluginException {
        if (resultMolList != null && !resultMolList.isEmpty()) {
            // The first stored array fixes the expected length t for all arrays; any other length
            // throws.
            Molecule[] m = (Molecule[]) resultMolList.get(0);
            int t = m.length;
            int s = resultMolList.size();
            int rows = 1;
            int cols1 = 1;
            int cols2 = t-1;
            Molecule[] mols1 = new Molecule[s];
            // Example: 3 stored arrays of 4 molecules give 3 cells on the left and 9 on the right,
            // filled array by array and laid out with cols2 = 3.
            Molecule[] mols2 = new Molecule[(t-1)*s];
            for (int k = 0, i = 0; i < s; ++i) {
                m = (Molecule[]) resultMolList.get(i);
                if (m.length != t) {
                    throw new PluginException("Unexpected number of " +
                    			"result molecules: " + m.length);
                }
                mols1[i] = m[0];
                for (int j = 1; j < t; ++j) {
                    mols2[k++] = m[j];
                }
            }
            JPanel panel1 = createViewPanel(mols1, rows, cols1, cellSize1, 2);
            // With one molecule per array the right panel would be empty, so only the left one is
            // returned.
            if (t == 1) {
                return panel1;
            }
            JPanel panel2 = createViewPanel(mols2, rows, cols2, cellSize2, 1);
            JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, 
                                                true, panel1, panel2);
            splitPane.setOneTouchExpandable(true);
            return splitPane;
        }
        return null;
    }
}
