package beldetia.marvin.calculations;

/**
 * Plugin to calculate the resonance structures of molecules, or their canonical resonance
 * structure.
 *
 * <h3>Parameters</h3>
 * <strong>canonical (boolean)</strong><br>
 * if "true" the plugin gives the canonical resonance structure only. Default is false<p>
 * and the parameters of {@link MultiformPlugin}.
 */
public class ResonancePlugin extends MultiformPlugin {

    /**
     * Creates a new Resonance plugin.
     */
    public ResonancePlugin() {
        tautomerization.setResonantCalc(true);
    }

    /**
     * Sets the plugin parameters.
     *
     * @param params the plugin parameters as key - value pairs
     * @throws beldetia.marvin.plugin.PluginException on a wrong parameter
     */
    @Override
    public void setParameters(java.util.Properties params)
            throws beldetia.marvin.plugin.PluginException {
        super.setParameters(params);
        setTakeCanonicalForm("true".equalsIgnoreCase(params.getProperty("canonical")));
    }

    /**
     * Sets if only the canonical resonance structure has to be given back.
     */
    public void setTakeCanonicalForm(boolean canonical) {
        canonicResonantCalculation = canonical;
    }
}
