/*
 * Output for molecular dynamics results that produces nothing unless the plugin has a license key
 * set, and otherwise defers to the inherited result formatting. It reports stream output only when
 * the whole type parameter equals "outstream", ignoring case.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.modules.LicenseException;
import beldetia.marvin.modules.LicenseManager;
import beldetia.marvin.plugin.CalculatorPluginOutput;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.util.Properties;

public class MolecularDynamicsPluginOutput extends CalculatorPluginOutput {

    private boolean isStreamOutput = false;
    
    public void setParameters(Properties params) throws PluginException {

        super.setParameters(params);
       isStreamOutput = "outstream".equalsIgnoreCase(params.getProperty("type"));
    }

    public boolean isStreamOutput() {
        return isStreamOutput;
    }
    
    public String getResult(Molecule target) throws PluginException {
        MolecularDynamicsPlugin plugin = (MolecularDynamicsPlugin) getPlugin();
        // The license check comes before any calculation, so an unlicensed plugin fails with a
        // PluginException wrapping a LicenseException.
        if (!plugin.isLicenseKeySet()) {
            throw new PluginException(new LicenseException(
                    "\n" + LicenseManager.getLicenseExceptionMessage(plugin.getClass().getName())
            ));
        }
        return super.getResult(target);
    }
}
