/*
 * Turns logPPlugin results into delimited text for tabular output. setParameters adjusts the
 * requested types before passing them to the base class, getHeader writes one column title per
 * user type, and getResult checks, sets and runs the plugin on a molecule, then writes that
 * molecule's values in the same column order. getSpecResult runs the same sequence but returns
 * only the true logP.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.plugin.CalculatorPluginOutput;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.util.Properties;

/**
 * logP plugin output class
 *
 **/
	
public class logPPluginOutput extends CalculatorPluginOutput {

	public void setParameters(Properties params) throws PluginException {
		// With inch on, the increments type is appended if absent, so per-atom values carry their
		// implicit hydrogen part.
		if ( "true".equalsIgnoreCase(params.getProperty("inch")) ) {
			String type = params.getProperty("type");
			if ( type.indexOf("logPMicro") != -1 && type.indexOf("logPTrue") != -1) 
				throw new PluginException("Atomic values are defined for single type only.", 3);
			if ( type.indexOf("increments") == -1) {
				type += "," + "increments";
				params.put("type", type);
			}
		} 
		super.setParameters(params);
	}
								
	public String getHeader() {
		StringBuffer s = new StringBuffer();
		Object[] types = ((logPPlugin)plugin).getUserTypes();
		for (int i = 0; i < types.length; i++) {
			if (i > 0) s.append(separator);
			s.append(plugin.getTypeString(types[i]));
		}
		return new String(s);
	}
	
	public String getResult(Molecule target) throws PluginException {
		plugin.checkMolecule(target);
		plugin.setMolecule(target);
		ok = plugin.run();
		
		StringBuffer s = new StringBuffer();
		// User types, not result types, keep columns aligned with the header; a NaN logP gives an
		// empty field.
		Object[] types = ((logPPlugin)plugin).getUserTypes();
		for (int i = 0; i < types.length; i++) {
			if (i > 0) s.append(separator);
			Object type = types[i];
			int r = plugin.getResultCount(type);
			for (int j = 0; j < r; j++) {
				// Atomic types give one value per atom, joined by semicolons inside a single
				// column.
				if (j > 0) s.append(";");
				Object result = plugin.getResult( type, j );
				String rtext = plugin.getResultAsString(type, j, result);
				s.append(rtext);
			}
		}
		return new String(s);
	}
	
	/**
	 * Returns the true logP of the molecule
	 * @param target the molecule to be calculated
	 * @param arg not used
	 */
	public double getSpecResult( Molecule target, String arg ) throws PluginException {
		plugin.checkMolecule(target);
		plugin.setMolecule(target);
		ok = plugin.run();
		return ((logPPlugin)plugin).getlogPTrue();
	}
}
