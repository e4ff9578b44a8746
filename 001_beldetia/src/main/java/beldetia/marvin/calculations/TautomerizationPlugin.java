package beldetia.marvin.calculations;

import beldetia.marvin.plugin.PluginException;

import java.util.Properties;

/**
 * Plugin to calculate tautomers of molecules.
 *
 * <h3>Parameters</h3>
 * <strong>distribution (boolean)</strong><br>
 * if "true" the plugin calculates the distribution of dominant tautomers.
 * Default is false, or true when dominants is true<p>
 * <strong>dominants (boolean)</strong><br>
 * if "true" the plugin calculates the dominant tautomers.
 * Default is false<p>
 * <strong>canonical (boolean)</strong><br>
 * if "true" the plugin calculates the canonical form of the tautomer mixture.
 * Default is false<p>
 * <strong>precision (int)</strong><br>
 * Specify the number of digits after decimal point of output numbers.<p>
 * <strong>pathlength (int)</strong><br>
 * Maximum tautomerization path length. Default is 4<p>
 */
public class TautomerizationPlugin extends MultiformPlugin {
	/**
	 * Create a new Tautomerization plugin.
	 */
	public TautomerizationPlugin () {
		// Resonance calculation is switched off once here. Nothing in this class switches it back
		// on.
		tautomerization.setResonantCalc (false);
	}

	/**
	 * Sets the plugin parameters.
	 *
	 * @param params the plugin parameters as key - value pairs.
	 * @throws PluginException may be thrown from a plugin.
	 */
	@Override
	public void setParameters (Properties params) throws PluginException {
		// The base parameters are applied first. A non-numeric pathlength throws
		// NumberFormatException rather than PluginException, and by then the other settings are
		// already applied. A missing pathlength means 4.
		super.setParameters (params);

		// canonical
		boolean canonical = "true".equalsIgnoreCase (params.getProperty ("canonical"));
		setTakeCanonicalForm (canonical);

		// dominants
		boolean dominants = "true".equalsIgnoreCase (params.getProperty ("dominants"));
		setTakeDominantTautomers (dominants);

		// distribution
		boolean distrib = "true".equalsIgnoreCase (params.getProperty ("distribution", (dominants ? "true" : "false")));
		setDominantTautomerDistributionCalculation (distrib);

		// precision
		setDoublePrecision (params.getProperty ("precision"));

		// pathlength
		setMaximumTautomerizationPathLength (Integer.parseInt (params.getProperty ("pathlength", "4")));
	}

	/**
	 * Sets if only the canonical form has to be given back.
	 */
	public void setTakeCanonicalForm (boolean canonical) {
		canonicTautomerCalculation = canonical;
	}

	/**
	 * Sets if the result should include only the dominant tautomers.
	 */
	public void setTakeDominantTautomers (boolean dominants) {
		tautomerization.setTakeDominantTautomers (dominants);
	}

	/**
	 * Sets if the distribution of dominant tautomers should be calculated.
	 */
	public void setDominantTautomerDistributionCalculation (boolean distrib) {
		dominantTautomerDistributionCalculation = distrib;
	}

	/**
	 * The display and output classes use this to decide whether distribution labels or tags are
	 * written.
	 */
	boolean isDominantTautomerDistributionCalculation () {
		return dominantTautomerDistributionCalculation;
	}

	/**
	 * Returns the distribution of the dominant tautomer calculated for
	 * the last input molecule.
	 * @param index Dominant tautomers are indexed starting from 0.
	 */
	public double getDominantTautomerDistribution (int index) {
		// The index starts at 0 and matches the structure index used by the output class.
		return tautomerization.getTauDistribution (index);
	}

	/**
	 * Sets maximum path length for tautomer-search.
	 */
	public void setMaximumTautomerizationPathLength (int length) {
		tautomerization.setTautomerPathLengthCriteria (length);
	}

}
