/*
 * Runs the stereoisomer plugin on one target after license and molecule checks, then either
 * returns the isomer count as text or exports each generated structure and returns an empty
 * string.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.modules.LicenseException;
import beldetia.marvin.modules.LicenseManager;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

/**
 * Writes the generated stereoisomers, or their count.
 */
public class StereoisomerPluginOutput extends MoleculeOutput {

	public String getResult(Molecule target) throws PluginException {

		StereoisomerPlugin plugin = (StereoisomerPlugin)getPlugin();
		if (!plugin.isLicenseKeySet()) {
			throw new PluginException(new LicenseException("\n"+LicenseManager.getLicenseExceptionMessage(plugin.getClass().getName())));
		}

		plugin.checkMolecule(target);
		plugin.setMolecule(target);
		ok = plugin.run();

		int count = plugin.getStructureCount();		
		// Only the first configured result type is checked, so type "count,structures" yields just
		// the number.
		if ("count".equalsIgnoreCase((String)plugin.getResultTypes()[0])) {
			return "" + count;
		}
		else if (isMolecular()) {
			// Structures are exported only when run reported success; otherwise nothing is
			// written.
			if (ok) {
				for (int i = 0; i < count; i++) {
					Molecule mol = plugin.getStructure(i);
					exportMolecule(mol);
				}
			}
			return "";
		}
		return "";
	}
}
