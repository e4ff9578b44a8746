/*
 * Builds the pKa result display. With microspecies calculation off it hands over to the base
 * display; with it on, it shows the single result molecule with a pH distribution chart, a legend
 * and a text table. Setting the plugin switches it to the large model, so macro pKa values are
 * still computed when the ionizable-atom limit is exceeded. Legend entries are charge labels after
 * an overflow (macrospecies) run and microspecies molecules otherwise. The plugin must have run
 * first, because pH points and distributions are read from it.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.common.swing.MDialogProgressMonitor;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.CalculatorPluginDisplay;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.plugin.gui.ResultView;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.util.ArrayList;

/**
 * Result view and panel for pKaPlugin.
 * If microspecies distribution is enabled, then all results are shown on a single panel.
 */
public class pKaPluginDisplay extends CalculatorPluginDisplay {

        /**
         * The cast requires a pKaPlugin; with the large model, run takes the macrospecies path
         * instead of failing when there are too many ions.
         */
        public synchronized void setPlugin(CalculatorPlugin plugin) {
                super.setPlugin(plugin);
                ((pKaPlugin) getPlugin()).setModel(pKaPlugin.MODEL_LARGE); // model: "large"
        }

        public MProgressMonitor getProgressMonitor(Component parent) {
                MProgressMonitor monitor = new MDialogProgressMonitor(parent, "Macro pKa");
                return monitor;
        }   
    
        /**
         * Separate panels are used only when no distribution is calculated; otherwise all results
         * share one panel.
         */
        public boolean isMultipleDisplay() {
                return !((pKaPlugin)getPlugin()).isMsCalc();
        }

        public Component getResultComponent() throws PluginException {
                pKaPlugin plugin = (pKaPlugin) getPlugin();
                if (!plugin.isMsCalc()) {
                        return super.getResultComponent();
                }

                // No results gives no component, and more than one molecule is rejected, since the
                // chart holds the species of one molecule only.
                if (resultMolList == null || resultMolList.isEmpty()) {
                        return null;
                }
                if (resultMolList.size() > 1) {
                        throw new PluginException( 
                        "pKa cannot display microspecies data for more molecules.");
                }

        MolPanel mpan = (parent instanceof MolPanel) ? (MolPanel)parent : null;
            ResultView view = createResultView("pKa", mpan);
                view.setTopMolViewer((Molecule)resultMolList.get(0));
                view.setMenu(new String[] {"pKa Values", "Open Viewer"});

                MarvinModule chart = 
                        (MarvinModule) MarvinModule.load("MChart", null);
                
                // If the chart module cannot be loaded, the view is built without the chart and
                // the bottom table.
                if (chart != null) {
                        String[] labels = getLabels(plugin.getpHs());
                        double[][] distributions = plugin.getMsDistributions();
                        boolean overflowCalc = plugin.isOverflowCalculation();

                        ArrayList dlist = new ArrayList(distributions.length);
                        ArrayList mlist = new ArrayList(distributions.length);
                        String header = "| pH";
                        // Species below 0.1 percent at every pH point are dropped, so the legend,
                        // header and values lists stay aligned with each other.
                        for (int i = 0; i < distributions.length; i++) {
                                if (!plugin.isNegligible(distributions[i])) {
                                        dlist.add(distributions[i]);
                                        // Charge labels need the species' own index i, while
                                        // microspecies are numbered by their position among kept
                                        // species: if species 0 is dropped, species 1 is labelled
                                        // "%-1".
                                        if (overflowCalc) {
                                                String label = getLegendLabel(i);
                                                mlist.add(label);
                                                header += "|" + label;
                                        } else {
                                                mlist.add(getLegendMolecule(i));
                                                header += "| " + getLegendLabel(dlist.size()-1);
                                        }
                                }
                        }
                        double[][] values = new double[dlist.size()][];
                        dlist.toArray(values);

                        chart.modfunc(new Object[] {"setTitle", getChartTitle()});
                        chart.modfunc(new Object[] {"setSampleLabels", labels});
                        chart.modfunc(new Object[] {"setSampleValues", values});
                        // Distributions are percentages, so the value axis is fixed at 0 to 100.
                        chart.modfunc(new Object[] {"setRange", new double[] {0.0, 100.0}});
                        if (overflowCalc) {
                                String[] legendlabels = new String[mlist.size()];
                                mlist.toArray(legendlabels);
                                chart.modfunc(new Object[] {"setLegendLabels", legendlabels});
                        } else {
                                Molecule[] msmols = new Molecule[mlist.size()];
                                mlist.toArray(msmols);
                                chart.modfunc(new Object[] {"setLegendImages", msmols});
                        }
                        chart.modfunc(new Object[] {"setSampleHighlightOn", new Boolean(false)});
                        chart.modfunc(new Object[] {"setRangeDecimalCount", new Integer(0)});

                        view.setChart(chart);
                        view.setBottomTextArea(getTableText(header, labels, values));
                } else {
                        System.err.println("Could not load chart.jar.");
                }
                view.build();
                return view;
        }

        /**
         * Returns null after an overflow run, because no species molecules exist then; otherwise
         * it strips S-groups and extra labels from the plugin's molecule and dearomatizes it when
         * the input was not aromatized.
         */
        private Molecule getLegendMolecule(int index) {
                pKaPlugin plugin = (pKaPlugin) getPlugin();
                if (plugin.isOverflowCalculation()) {
                        return null;
                }

                Molecule msmol = plugin.getMsMolecule(index);
                msmol.ungroupSgroups();
                msmol.clearExtraLabels();
                if (!plugin.isInputMoleculeAromatized()) {
                        msmol.dearomatize();
                }
                return msmol;
        }

        /**
         * A single species gets only "%"; otherwise, for example, index 2 gives "%-3", and a
         * macrospecies with charge -1 gives "%(-1)".
         */
        public String getLegendLabel(int index) {
                pKaPlugin plugin = (pKaPlugin) getPlugin();
                String label = "%";
                if (plugin.getMsCount() > 1) {
                        label += (plugin.isOverflowCalculation()) ?
                                "(" + plugin.getMacroSpeciesCharge(index) + ")" : "-" + (index + 1);
                }
                return label;
        }

        private String getChartTitle() {
                return (((pKaPlugin)getPlugin()).isOverflowCalculation()) ?
                        "Macrospecies distribution (%)" : "Microspecies distribution (%)";
        }
}
