/*
 * Shows the results of a ConformerPlugin run. store copies the plugin's conformers into
 * resultMolList, or only the first one for any display option other than "conformers", and draws
 * each conformer's hydrogen bonds as colored lines in its document when the plugin found some.
 * getResultComponent then turns that list into a grid view, or into a labelled frame built through
 * callbacks when the parent is a MolPanel. setParameters should run first, because store and
 * getResultComponent read the display option and the row and column counts it sets.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.common.swing.MDialogProgressMonitor;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.plugin.CalculatorPluginDisplay;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.graphics.MAtomSetPoint;
import beldetia.struc.graphics.MPolyline;

import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;
import java.util.Properties;

/**
 * A plugin which uses the ConformerPlugin for calculation and
 * its UI-interface. Displays the conformers of the molecule that was
 * given to ConformerPlugin.
 */
public class ConformerPluginDisplay extends CalculatorPluginDisplay {
    private static final Color HBOND_COLOR = Color.cyan.darker();
    /**
     * Only the exact value "conformers" lists every conformer; any other value, such as
     * "lowenergyconformer", makes store keep just the first structure.
     */
    private String displayoptions = "conformers";
    
    
    /**
     * Rows and columns default to 1 and decide both the grid shape and the cell size in
     * getResultComponent.
     */
    private int rows = 1;
    private int cols = 1;
    
    
    
    @Override
    public boolean isMultipleDisplay() {
        return false;
    }
    
    @Override
    public MProgressMonitor getProgressMonitor(final Component parent) {
        MDialogProgressMonitor pm = new MDialogProgressMonitor(parent, 
                getTitle());
        pm.setMillisToDecideToPopup(5);
        pm.setMillisToPopup(5);
        return pm;
    }
    
    /**
     * Sets plugin specific parameters if any
     *
     * @param params The plugin parameters.
     * <pre>Supported parameter keywords:
     *     <strong>displayoptions</strong> 
     *        "conformers" || "lowenergyconformer"
     *   <strong>rows</strong>
     *   <strong>cols</strong>
     * </pre>
     */
    @Override
    public void setParameters(final Properties params) {
        
        this.displayoptions = params.getProperty("displayoptions", 
                "conformers");
        
        String prop = params.getProperty("rows");
        // A value that is not an integer makes parseInt throw NumberFormatException.
        this.rows = (prop != null) ? Integer.parseInt(prop) : 1;
        
        prop = params.getProperty("cols");
        this.cols = (prop != null) ? Integer.parseInt(prop) : 1;
        
    }
    
    
    
    
    
    /**
     * Stores the result structures in the resultMolList.
     * If H-bond display is enabled, the H-bonds of each conformer are
     * added to its document as lines.
     * 
     * 
     * @throws PluginException
     *
     */
    @Override
    public void store() throws PluginException {
        ConformerPlugin plugin = (ConformerPlugin) getPlugin();
        // The list is created only once and store only appends to it, so calling store again
        // without pop adds the same conformers a second time.
        if (resultMolList == null) {
            resultMolList = new ArrayList<Molecule>();
        }
        if (this.displayoptions.equals("conformers")) {
            int count = plugin.getStructureCount();
            for (int i = 0;  i < count; i++) {
                Molecule structure = plugin.getStructure(i);
                // The conformer descriptor property is dropped before display, just as the
                // plugin's public getters drop it.
                structure.setProperty("Clean3DConformersDescriptor", null);
                // getDisplayHBonds is true only after the plugin's run filled the per-conformer
                // H-bond counts, so the index lookup into those counts is backed by data here.
                if (plugin.getDisplayHBonds() && plugin.hasHBondsConformer(i)) {
                    MDocument doc = structure.getDocument();
                    // A conformer without a document gets a new MDocument so the bond lines have
                    // somewhere to be added.
                    if (doc == null) {
                        doc = new MDocument(structure);
                    }
                    for (int j = 0; j < plugin.getHBondCountOfConformer(i); 
                            j++) {
                        // hb holds two atom indexes of this conformer, copied by the plugin from
                        // the H-bond viewer's couple for that bond.
                        int[] hb = plugin.getHBondOfConformer(i, j); 
                        MolAtom atom1 = structure.getAtom(hb[0]);
                        MolAtom atom2 = structure.getAtom(hb[1]);
                        MPolyline line = new MPolyline(new MAtomSetPoint(
                                new MolAtom[] {atom1}), new MAtomSetPoint(
                                        new MolAtom[] {atom2}));
                        line.setColor(HBOND_COLOR);
                        line.setThickness(.04d);
                        doc.addObject(line);
                    }
                    
                }
                resultMolList.add(structure);
            }
        } else {
            // In lowest-energy mode the plugin stores its single conformer at index 0; when the
            // count is 0, nothing is added.
            if (plugin.getStructureCount() != 0) {
                resultMolList.add(plugin.getStructure(0));
            }
        }
    }
    
    /**
     * Clears the stored results.
     * 
     */
    @Override
    public void pop() {
        this.clear();
    }
    
    /**
     * @throws PluginException
     *
     * @return The result view component. It can be sent to the CDK
     * if it is a JComponent, thus implements the Printable interface
     * or supports export.
     */
    @Override
    public Component getResultComponent() throws PluginException {
        if (resultMolList != null && !resultMolList.isEmpty()) {
            Molecule[] mols = new Molecule[resultMolList.size()];
            resultMolList.toArray(mols);
            // The larger grid dimension sets the cell size, with 100 as the floor: rows 2 and cols
            // 4 give 380/4 = 95, raised to 100, while a 1 by 1 grid gets 380.
            int m = Math.max(rows, cols);
            int size = Math.max(380 / m, 100); // 380: max div size
            
            if (parent instanceof MolPanel) {
                String[] labels = new String[mols.length];
                for (int i = 0; i < labels.length; i++) {
                    // Labels number conformers from 1 and round the energy to two decimals, so
                    // -12.3456 gives rint(-1234.56) = -1235, which prints as -12.35. Every result
                    // molecule needs a numeric Energy property.
                    labels[i] = "Conf: " + String.valueOf(i + 1) + "  " +
                            "Energy: " + (Math.rint(Double.parseDouble(
                                    mols[i].getProperty("Energy")) * 100) / 100)
                            + " kcal/mol";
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
                    return null;
                }
            } else {
                return createViewPanel(mols, rows, cols, size, 0);
            }
        }
        // Nothing stored yet, or an empty list, gives null.
        return null;
    }

    
}
