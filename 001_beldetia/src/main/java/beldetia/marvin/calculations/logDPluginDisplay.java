package beldetia.marvin.calculations;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.plugin.CalculatorPluginDisplay;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.plugin.gui.ResultView;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.util.ArrayList;

/**
 * Display for the logD plugin.
 */
public class logDPluginDisplay extends CalculatorPluginDisplay {
	/**
	 * These run parallel to resultMolList. Entry k of each list belongs to the same stored
	 * calculation.
	 */
	private ArrayList reflogDList = null, logDList = null;

	/**
	 * Pop the calculation result from the internal storage:
	 * both result and image molecule.
	 */
	@Override
	public void pop () {
		super.pop ();

		// Each list drops its last entry, matching super.pop, so the lists stay aligned.
		if (reflogDList != null && reflogDList.size() > 0)
			reflogDList.remove (reflogDList.size () - 1);

		if (logDList != null && logDList.size() > 0)
			logDList.remove (logDList.size () - 1);
	}

	/**
	 * Clear internal storage, both molecule and result.
	 * Overloaded from the base class by discarding previous logD results.
	 */
	@Override
	public void clear () {
		super.clear ();

		if (reflogDList != null) {
                    reflogDList.clear ();
                }

		if (logDList != null) {
                    logDList.clear ();
                }
	}

	/**
	 * Save the image molecule, the logD values at the reference pHs
	 * and the logD values of the pH profile.
	 */
	@Override
    public void store () throws PluginException {
		logDPlugin plugin = (logDPlugin) getPlugin ();

		Molecule mol = plugin.getImageMolecule ();

		// With no image molecule nothing is added to any list, which keeps all three the same
		// length.
		if (mol != null)
		{

			if (resultMolList == null) {
                            resultMolList = new ArrayList<>();
                        }
			resultMolList.add (mol);

			if (reflogDList == null) {
                            reflogDList = new ArrayList<double[]>();
                        }
			reflogDList.add (plugin.getReflogDs ());

			if (logDList == null) {
                            logDList = new ArrayList<double[]>();
                        }
			logDList.add (plugin.getlogDs ());
		}
	}

	/**
	 *  Returns the result of the calculation.
	 *  The result of the calculation is the plot of the logD values
	 *  calculated at the specified pH values and the list of specific pHs
	 *  and the associated logD values.
	 */
	@Override
	public Component getResultComponent () throws PluginException {
		if ((resultMolList != null) && (!resultMolList.isEmpty()))
		{
			logDPlugin plugin = (logDPlugin) getPlugin ();

			MolPanel mpan = (parent instanceof MolPanel) ? (MolPanel) parent : null;

			ResultView view = createResultView ("logD", mpan);

			int count = resultMolList.size ();

			String header = "| pH";

			// Two stored runs give the header "| pH|logD1|logD2". A single run gives "| pH|logD".
			if (count == 1)
				header += "|logD";
			else 				// more than one calculations were performed
				for (int i = 1; i <= count; i++)
					header += "|logD" + i;

			double [] [] reflogDs = new double [reflogDList.size ()] [];
			reflogDList.toArray (reflogDs);

			double [] [] logDs = new double [logDList.size ()] [];
			logDList.toArray (logDs);

			// Row labels come from the plugin's current settings, so every stored column is read
			// against one pH grid and one set of reference pHs.
			double [] refpHs = plugin.getRefpHs ();
			double [] pHs = plugin.getpHs ();

			String [] refpHlabels = getLabels (refpHs);
			String [] pHlabels = getLabels (pHs);

			view.setTopTextArea (getTableText (header, refpHlabels, reflogDs));
			view.setBottomTextArea (getTableText (header, pHlabels, logDs));

			view.setMenu (new String [] {"logD at reference pH's", "Open Viewer"});

			// set chart options and create chart

			MarvinModule chart = (MarvinModule) MarvinModule.load ("MChart", null);

			if (chart != null)
			{
				chart.modfunc (new Object [] {"setTitle", "logD"});
				chart.modfunc (new Object [] {"setSampleLabels", pHlabels});
				chart.modfunc (new Object [] {"setSampleValues", logDs});
				chart.modfunc (new Object [] {
					"setRange", new double [] {
						Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY}});

				// Legend images are shown only when several runs are compared.
				if (count > 1)
				{
					Molecule [] legendmols = new Molecule [count];
					resultMolList.toArray (legendmols);

					chart.modfunc (new Object [] {"setLegendImages", legendmols});
					chart.modfunc (new Object [] {"setSampleHighlightOn", Boolean.FALSE});
				}

				view.setChart (chart);
			}
			else
				System.err.println ("Could not load chart.jar.");

			view.build ();

			return view;
		}

		return null;
	}
}
