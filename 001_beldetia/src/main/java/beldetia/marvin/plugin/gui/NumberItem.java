/*
 * Checks a text field's content as a real or integer number within optional bounds. The
 * constructor parses the range string once into a two-element limits array. verify parses the
 * current text and compares it against those limits, returning an error message or null.
 */
package beldetia.marvin.plugin.gui;

import java.util.StringTokenizer;

/**
 * A numeric item (real or integer) appearing in a parameter panel.
 *
 */
public class NumberItem extends TextItem {

   static int REAL = 0;
   static int INTEGER = 1;

   int type = REAL;
   String range = null;
   double[] limits = null;

	NumberItem(String key, int type, String label, String text, String range) {
		super(key, label, text);
		this.type = type;
		this.range = range;
		setLimits();
	}

	private void setLimits() {
		limits = new double[]{ Double.NEGATIVE_INFINITY,
						Double.POSITIVE_INFINITY};

		if (range == null) {
			return; // no limits
		}

		// Brackets, commas, spaces and tabs all act as delimiters, so "[0, 100]" yields the tokens
		// "0" and "100"; a token that fails to parse leaves that bound infinite.
		StringTokenizer st = new StringTokenizer(range, "[, \t]");
		if (st.hasMoreTokens()) {
			String token = st.nextToken();
			try {
				limits[0] = (new Double(token)).doubleValue();
			}
			catch (NumberFormatException e) {
				limits[0] = Double.NEGATIVE_INFINITY;
			}
		}
		if (st.hasMoreTokens()) {
			String token = st.nextToken();
			try {
				limits[1] = (new Double(token)).doubleValue();
			}
			catch (NumberFormatException e) {
				limits[1] = Double.POSITIVE_INFINITY;
			}
		}
	}

	public String verify() {
		String text = textfield.getText();
		double value = 0;
		if (type == REAL) {
			try {
				value = Double.parseDouble(text);
			}
			catch (NumberFormatException e) {
				return label + ": not a real number : " + text;
			}
		}
		else {
			try {
				value = Integer.parseInt(text);
			}
			catch (NumberFormatException e) {
				return label + ": not an integer : " + text;
			}
		}
		// Both bounds are inclusive: with limits 0 and 100, the value 100 passes and 100.5 fails.
		if (value < limits[0] || value > limits[1]) {
			return label + ": value out of range " + range + " : " + text;
		}

		return null;
	}
}
