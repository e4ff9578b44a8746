/*
 * Produces the command-line text for logD: a header of column titles taken from the parameters,
 * then for each molecule a row of logD values across the pH profile followed by the values at the
 * reference pHs, all joined by the shared separator. A query at a single pH is served separately
 * by getSpecResult.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.plugin.CalculatorPluginOutput;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

/**
 * Command line Output driver for logD plugin.
 */

public class logDPluginOutput extends CalculatorPluginOutput {

	/**
	 * Constructs the column headers with the pH-s at which logD is calculated
	 */
	@Override
    public String getHeader() {
		StringBuffer s = new StringBuffer ();
		double step = 0.0, lower = 0.0, upper = 0.0;
		int count = 0;

		String pHstr = params.getProperty ("pH");
		if (pHstr != null && pHstr.length() > 0)
		{
			step = 2.0;
			lower = Double.parseDouble (pHstr);
			upper = lower + 1.0;
			count = 0;

			s.append ("logD[pH=" + pHstr + "]");
		}
		else
		{
			// When there is no pH parameter, step, lower and upper must all be present, because
			// parsing a missing property throws.
			step = Double.parseDouble (params.getProperty ("step"));
			lower = Double.parseDouble (params.getProperty ("lower"));
			upper = Double.parseDouble (params.getProperty ("upper"));

			// There is one column per pH from lower to upper inclusive: lower 0, upper 14 and step
			// 0.5 give count 28 and 29 columns. With step 0 and equal bounds the division gives
			// NaN, which rounds to 0 and leaves a single column.
			count = (int)Math.round ((upper - lower) / step);

			// first pH value
			double pH = lower; 

			for (int i = 0; i <= count; i++) {
				if (i > 0)
					s.append (separator);
				s.append (new StringBuffer ().append ("pH=").append (plugin.format (pH)).toString());
				pH += step;
			}
		}

		// add reference pHs
		for (int i = 1; i <= 4; i++) {
			String r = params.getProperty ("ref" + i);
			if (r != null && r.length() > 0) {
				s.append (separator);
				s.append (new StringBuffer ().append ("logD[pH=").append (r).append("]").toString());
			}
		}

		return new String (s);
	}

	@Override
    public String getResult (Molecule target) throws PluginException {
		plugin.checkMolecule (target);
		plugin.setMolecule (target);

		ok = plugin.run ();

		StringBuffer s = new StringBuffer ();
		double result [] = ((logDPlugin) plugin).getlogDs ();

		for (int i = 0; i < result.length; i++) {
			if (i > 0) {
                            s.append (separator);
                        }
			s.append (plugin.format (result [i]));
		}


		// add reference pHs
		result = ((logDPlugin) plugin).getReflogDs ();

		for (int i = 0; i < result.length; i++) {
			// Testing the buffer rather than the index keeps a leading separator off the row when
			// the profile produced no values.
			if (s.length() > 0) {
                            s.append (separator);
                        }
			s.append (plugin.format (result [i]));
		}

		return new String (s);
	}

	@Override
    public double getSpecResult (Molecule target, String arg) throws PluginException {
		plugin.checkMolecule (target);
		plugin.setMolecule (target);

		ok = plugin.run ();

		Object result = plugin.getResult (arg);
		return ((Double) result).doubleValue ();
	}
}
