package beldetia.marvin.calculations;

import beldetia.marvin.modules.LicenseException;
import beldetia.marvin.modules.LicenseManager;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.Properties;

/**
 * Output plugin to calculate tautomers of molecules.
 *
 * Parameters:
 * <strong>distribution (boolean)</strong><br>
 * if "true" the plugin calculates the distribution of dominant tautomers.
 * Default is false, or true when dominants is true<p>
 * <strong>dominants (boolean)</strong><br>
 * if "true" the plugin calculates the dominant tautomers.
 * Default is false<p>
 * <strong>canonical (boolean)</strong><br>
 * if "true" the plugin calculates the canonical form of the tautomer mixture.
 * Default is false<p>
 * <strong>tag (String)</strong><br>
 * if the distribution of dominant tautomers should be calculated
 * (distribution parameter is true) this parameter will specify a tag
 * name in the output molecule where the distribution will be written.<p>
 * <strong>precision (int)</strong><br>
 * Specify the number of digits after decimal point of output numbers.<p>
 */
public class TautomerizationPluginOutput extends MultiformPluginOutput {

	/**
	 * This default is kept when the "tag" parameter is absent.
	 */
	private String dominantTautomerDistributionTag = "TAUTOMER_DISTRIBUTION";

	 /**
	  *  Sets the plugin parameters.
	  *
	  * @param params the plugin parameters as key - value pairs.
	  * @throws PluginException may be thrown from a plugin.
	  */
	@Override
	public void setParameters (Properties params) throws PluginException {
		super.setParameters (params);

		// tag
		dominantTautomerDistributionTag = params.getProperty ("tag", dominantTautomerDistributionTag);
	}

	 /**
	  *  Returns the result of tautomerization.
	  * @param target the input molecule
	  * @return the tautomer count, the tautomers as SMILES, or an empty
	  * string if the tautomers were written to the exporter
	  */
	@Override
	public String getResult (Molecule target) throws PluginException {

		TautomerizationPlugin tplugin = (TautomerizationPlugin) getPlugin();
		// The licence is checked before the molecule, so an unlicensed call fails even on an
		// invalid molecule.
		if (!tplugin.isLicenseKeySet()) {
                    throw new PluginException(new LicenseException("\n" + LicenseManager.getLicenseExceptionMessage(plugin.getClass().getName())));
                }
		tplugin.checkMolecule (target);
		tplugin.setMolecule (target);
		// ok records success, but the structure count is read and used either way.
		ok = tplugin.run ();

		int count = tplugin.getStructureCount ();

		// When the first result type is "count", only the number is returned and no structure is
		// exported or converted.
		if ("count".equalsIgnoreCase ((String) tplugin.getResultTypes() [0]))
			return count + "";

		if (exporter != null) {

				boolean cleanable = exporter.isCleanable();

				for (int i = 0; i < count; i++) {
					Molecule structure = tplugin.getStructure(i);
					if (tplugin.isDominantTautomerDistributionCalculation())
					{
						structure.setProperty(dominantTautomerDistributionTag,
								tplugin.format(tplugin.getDominantTautomerDistribution(i)));
					}

					// Only structures without coordinates get a 2D clean. Existing coordinates are
					// kept.
					if (cleanable && structure.getDim() == 0) {
						structure.clean(2, null);
					}
					try {
						exporter.write(structure);
					} catch (IOException e) {
						// Structures written before the failure stay written.
						throw new PluginException(e);
					}
				}
				return "";
		}
		else {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < count; i++) {
				Molecule structure = tplugin.getStructure(i);
				// Tautomers are joined with "." into one multi-fragment SMILES, for example "A.B".
				// A count of 0 gives an empty string.
				if (i > 0)
					sb.append(".");
				sb.append(structure.toFormat("smiles"));
			}
				return new String (sb);
		}
	}

}
