/*
 * Builds the Swing component that shows the stored tautomers: a callback-driven molecule frame
 * when the parent is a MolPanel, otherwise a grid view panel, and null when nothing is stored.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.Molecule;

import java.awt.Component;

public class TautomerizationPluginDisplay extends MultiformPluginDisplay {

	/**
	 * Returns the tautomers either in a molecule frame or in a view panel.
	 */
	@Override
	public Component getResultComponent () throws PluginException {
		TautomerizationPlugin tplugin = (TautomerizationPlugin) getPlugin();

		if ((resultMolList != null) && (!resultMolList.isEmpty())) {


			Molecule [] mols = new Molecule [resultMolList.size ()];
			resultMolList.toArray (mols);

			int m = Math.max (rows, cols);
			// Cell size shrinks with the larger grid dimension but never goes below 100: rows 2
			// and cols 3 give 380/3 = 126, while a 5-wide grid gives 76, which is raised to 100.
			int size = Math.max (380 / m, 100);

			if (parent instanceof MolPanel) {
				String [] labels = new String [mols.length];
				// Label i is paired with tautomer i and with its distribution at the same index,
				// and the plain numbering starts at 1.
				for (int i = 0; i < labels.length; i++)
					if (!tplugin.isDominantTautomerDistributionCalculation ())
						labels [i] = String.valueOf (i + 1);
					else
						labels [i] = "Tautomer: " + (i + 1) + "  Distribution: " + tplugin.format (tplugin.getDominantTautomerDistribution (i)) + " %";

				try {
					CallbackIface cf = createMolsFrame ();
					cf.callback ("setTitle", getTitle ());
					cf.callback ("setSelectButton", "Select");
					cf.callback ("setMolPanel", parent);
					cf.callback ("setSourceCell", Integer.valueOf (icell));
					cf.callback ("setVisibleRows", Integer.valueOf (rows));
					cf.callback ("setCols", Integer.valueOf (cols));
					cf.callback ("setMols", mols);
					cf.callback ("setLabels", labels);
					cf.callback ("build", null);

					return (Component) cf;
				} catch (SecurityException sex) {
					((MolPanel) parent).firewallError (sex, null);
					// A SecurityException from building the frame is reported through the panel,
					// and no component is returned.
					return null;
				}
			}

			return createViewPanel (mols, rows, cols, size, 0);
		}

		return null;
	}
}
