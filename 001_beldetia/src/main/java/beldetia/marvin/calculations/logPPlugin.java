package beldetia.marvin.calculations;

import beldetia.calculations.logP;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * logP plugin class
 *
 *
 * results of logP calculation:<br>
 * <table border=1 cellspacing=0 style='color:#555555'>
 * <tr><td><b>Name<b></td><td><b>Type<b></td><td><b>Range<b></td><td><b>Description<b></td></tr>
 * <tr><td><b>logP<b></td><td><b>Global<b></td><td>1</td><td>main logP value (logPMicro, logPNonionic or logDpI)</td></tr>
 * <tr><td><b>logPNonionic<b></td><td><b>Global<b></td><td>1</td><td>Neutral logP</td></tr>
 * <tr><td><b>logPMicro<b></td><td><b>Global<b></td><td>1</td><td>Ionic logP</td></tr>
 * <tr><td><b>logDpI<b></td><td><b>Global<b></td><td>1</td><td>logD at pI</td></tr>
 * <tr><td><b>logPTrue<b></td><td><b>Global<b></td><td>1</td><td>True logP, which contains the intramolecular interaction</td></tr>
 * <tr><td><b>increments<b></td><td><b>Local<b></td><td>Atom number</td><td>logP increment (inch format = "implh")</td></tr>
 * <tr><td><b>inch<b></td><td><b>Local<b></td><td>Atom number</td><td>increment for implicit hydrogen</td></tr>
 * <tr><td><b>implh<b></td><td><b>Local<b></td><td>Atom number</td><td>increment for implicit hydrogen</td></tr>
 * </table><br><br>
 *
 **/
	
public class logPPlugin extends CalculatorPlugin {
	/**
	 * Defaults for the anion and kation concentrations, used when the parameter is absent or
	 * empty.
	 */
	private static final double DEF_ANION = 0.1, DEF_KATION = 0.1;
	
    /**
     * Allowed type names that setUserTypes checks each token against; "implh" is not among them.
     */
    private static String[] TYPE_RANGE = new String [] {"logP","logPTrue","logPMicro","logPNonionic","logDpI","increments","inch"};
	/**
	 * Types actually reported after run(), where "logP" may be expanded into its parts; until
	 * run() is called it matches utypes.
	 */
	private Object[] types = {"logPTrue"};
	private Object[] utypes = {"logPTrue"};
	
	private logP logp = null;
	private boolean inch = false;
	private double logPMicro = Double.NaN;
	private double logPNonionic = Double.NaN;
	private double logDpI = Double.NaN;
	private double logPTrue = Double.NaN;
	private double logPSingle = Double.NaN;
	
	public logPPlugin() {
		logp = new logP();
	}
	
	/**
	 * Accepts one of the known license keys.
	 */
	public boolean validate(String license) {
		return "<LICENSE_KEY_1>".equals(license) || "<LICENSE_KEY_2>".equals(license);
	}
	
    /**
     * Sets the logP calculation parameters. The following names are used:
	 * beldetia.marvin.calculations.logPPlugin: anion, kation
	 * 	   eg. anion=0.1 
	 * beldetia.marvin.plugin.CalculatorPlugin: type, inch, precision.
	 * 		eg. type=logP, inch=true, precision=2 
	 * 		type is a comma separated list of these: logP, logPTrue, logPMicro, logPNonionic, logDpI, increments, inch	 
     *
     * @param params  The calculation parameters
     */
	public void setParameters(Properties params) throws PluginException {
		// An empty string counts as absent and keeps the default; non-numeric text makes
		// Double.valueOf throw NumberFormatException.
		double anion = DEF_ANION;
		String astr = params.getProperty("anion");
		if (astr != null && astr.length()>0 ) anion = Double.valueOf(astr).doubleValue();
		double kation = DEF_KATION;
		String kstr = params.getProperty("kation");
		if (kstr != null && kstr.length()>0 ) kation = Double.valueOf(kstr).doubleValue();
		
		String chtypes = params.getProperty("type");
		// A missing "type" leaves the previous user types in place, since setUserTypes ignores
		// null.
		setUserTypes(chtypes);
		// Either the "inch" or the "implh" key switches on the implicit hydrogen display.
		inch = "true".equalsIgnoreCase(params.getProperty("inch")) 
			|| "true".equalsIgnoreCase(params.getProperty("implh")); 
		String pr = params.getProperty("precision");
		setDoublePrecision(pr);
		logp.setCloridIonConcentration(anion);
		logp.setNaKIonConcentration(kation);
	}

	/**
	 * Sets the Cl- ion concentration
	 * @param c Cl- ion concentration
	 */
	public void setCloridIonConcentration(double c) { logp.setCloridIonConcentration(c); }
	
	/**
	 * Sets the Na+ and K+ ion concentration
	 * @param c ion concentration
	 */
	public void setNaKIonConcentration(double c) { logp.setNaKIonConcentration(c); }
	
	/**
	 * Sets the calculation types. Types are comma separated. <br><br>
	 * The following types exist: <br>
	 * <ul>
	 * <li>"logPMicro" : logP of ionic species
	 * <li>"logPNonionic" : logP of nonionic species
	 * <li>"logDpI" : logD at pI
	 * <li>"logPTrue" : true logP, which contains the intramolecular interaction
	 * <li>"logP" : the main logP value (logPMicro, logPNonionic or logDpI)
	 * <li>"increments" : atomic logP contribution (inch format = implh)
	 * <li>"inch" : implicit hydrogen contribution to logP
	 * </ul>
	 */
	public void setUserTypes(String chtypes) throws PluginException {
		// An empty string yields a zero-length type array, so run() computes and reports nothing.
		if (chtypes != null) {
			StringTokenizer st = new StringTokenizer( chtypes, ",");
			utypes = new Object[st.countTokens()];
			int i = 0;
			while (st.hasMoreTokens()) { 
				String token = st.nextToken();
				checkType(token, TYPE_RANGE);
				utypes[i++]=token;
			}
		}
	}

    public void checkMolecule(Molecule mol) throws PluginException {
		// The generic checks run first, then reactions and R-group molecules are rejected.
		super.checkMolecule(mol);
		if (mol.isReaction()) throw new PluginException("Calculation is not defined for reactions.");
		if (isRgrouped(mol)) throw new PluginException("Calculation is not defined for molecules with R-groups.");
	}
	
    protected void setInputMolecule(Molecule mol) throws PluginException {
		logp.setMolecule(mol);
    }
	
	public boolean run() throws PluginException {
		checkLicense();
		// Reset every result so values from a previous molecule never survive; unrequested types
		// stay NaN and print as empty strings.
		logPMicro = Double.NaN;
		logPNonionic = Double.NaN; 
		logDpI = Double.NaN;
		logPTrue = Double.NaN;
		logPSingle = Double.NaN;
		for (int i=0; i<utypes.length; i++) {
			String typestr = utypes[i].toString();
			if (typestr.equalsIgnoreCase("logP")) {
				logPNonionic = logp.calclogPNeutral();
				logDpI = logp.calclogDpI();
				logPMicro = logp.calclogPMicro();
				// Only one value is produced when all computed variants agree at the current
				// precision; otherwise this is NaN.
				logPSingle = getSingleValue( logPMicro, logPNonionic, logDpI);
			} else if (typestr.equalsIgnoreCase("logPNonionic")) {
				logPNonionic = logp.calclogPNeutral();
			} else if (typestr.equalsIgnoreCase("logDpI")) {
				logDpI = logp.calclogDpI();
			} else if (typestr.equalsIgnoreCase("logPTrue")) {
				logPTrue = logp.calclogPTrue();
			} else { // logPMicro
				logPMicro = logp.calclogPMicro();
			}
		}
		// Build the reported type list: a "logP" whose variants disagree is replaced by the
		// variants that have a value.
		Vector v = new Vector();
		for (int i=0; i<utypes.length; i++) {
			String typestr = utypes[i].toString();
			if (typestr.equalsIgnoreCase("logP") ) {
				if ( !Double.isNaN(logPSingle) ) v.addElement("logP");
				else {
					// logPMicro is listed only when its formatted value differs from logPNonionic,
					// to avoid showing the same number twice.
					if ( !Double.isNaN(logPMicro) && !format(logPMicro).equals(format(logPNonionic))) v.addElement("logPMicro");
					if ( !Double.isNaN(logPNonionic) ) v.addElement("logPNonionic");
					if ( !Double.isNaN(logDpI) ) v.addElement("logDpI");
				}
			} else v.addElement(utypes[i]);
		}
		types = new Object[v.size()];
		for (int i=0; i<types.length; i++) types[i] = v.elementAt(i);
		// Returns false when the calculator flagged the structure as inconsistent; the message
		// comes from getErrorMessage.
		return !logp.getCriticalErrorFlag();
	}
	
	public String getErrorMessage() {
		if (logp.getCriticalErrorFlag()) return "Inconsistent molecular structure.";
		return "";
	}
	
    /**
     * Joins every raised warning with newlines; returns null when none is raised.
     */
    public String getRemark() {
		String remark = null;
		if ( logp.getAromaticAzaError() ) remark="Aromatic nitrogen is not specified correctly.";
		if ( logp.getTautomericError() ) {
			if (remark == null) remark = "Instable tautomeric form.";
			else remark += "\nInstable tautomeric form.";
		}
		if ( logp.getCovalentHydrationError() ) {
			if (remark == null) remark = "Covalent hydration occurred.";
			else remark += "\nCovalent hydration occurred.";
		}
		return remark;
	}
	
	/**
	 * Compares the values as formatted strings, so they count as equal at the output precision.
	 * With precision 2, 1.231 and 1.234 both give "1.23" and x1 is returned; 1.23 and 1.25 give
	 * NaN. NaN inputs are ignored, and if all three are NaN the result is NaN.
	 */
	private double getSingleValue(double x1, double x2, double x3) {
		String str1 = Double.isNaN(x1) ? null : format(x1);
		String str2 = Double.isNaN(x2) ? null : format(x2);
		String str3 = Double.isNaN(x3) ? null : format(x3);
		double retval;
		if (str1 != null) {
			if (str2 != null) {
				if (str3 != null) retval = str1.equals(str2)&&str1.equals(str3) ? x1 : Double.NaN;
				else retval = str1.equals(str2) ? x1 : Double.NaN;
			} else {
				if (str3 != null) retval = str1.equals(str3) ? x1 : Double.NaN;
				else retval = x1;
			}
		} else {
			if (str2 != null) {
				if (str3 != null) retval = str2.equals(str3) ? x2 : Double.NaN;
				else retval = x2;
			} else retval = x3;
		}
		return retval;
	}
	
	/**
	 * Returns logP of ionic species
	 * @return logP of ionic species
	 */
	public double getlogPMicro() { return logPMicro; }
	
	/**
	 * Returns logP of nonionic species
	 * @return logP of nonionic species
	 */
	public double getlogPNonionic() { return logPNonionic; }
	
	/**
	 * Returns logD at pI
	 * @return logD at pI
	 */
	public double getlogDpI() { return logDpI; }
	
	/**
	 * Returns the true logP
	 * @return true logP
	 */
	public double getlogPTrue() { return logPTrue; }

	
	/**
	 * Returns the atomic logP increment
	 * @param index atom index
	 */
	public double getAtomlogPIncrement(int index) {
		// getAtomIndex returns -1 for an atom with no counterpart in the calculated molecule,
		// giving NaN.
		index = getAtomIndex(index);
		if (index == -1) return Double.NaN;
		double[] x = logp.getAtomlogPIncrement(index);
		return x[1];
	}
	
	/**
	 * Returns the logP increment of the implicit hydrogen
	 * @param index atom index
	 */
	public double getAtomlogPHIncrement(int index) {
		index = getAtomIndex(index);
		if (index == -1) return Double.NaN;
		double[] x = logp.getAtomlogPIncrement(index);
		return x[2];
	}
	

/*
 * ====================================================================
 * Plugin output overrides
 * ====================================================================
 */

	public Object[] getResultTypes() { return types; };

	public Object[] getUserTypes() { return utypes; };

    public String getTypeString(Object type) {
		String typestr = type.toString();
		if (typestr.equalsIgnoreCase("logPMicro")) return "logP of ionic species";
		if (typestr.equalsIgnoreCase("logPNonionic")) return "logP of nonionic species";
		if (typestr.equalsIgnoreCase("logDpI")) return "logD at pI";
		// logPTrue is shown to the user under the plain label "logP".
		if (typestr.equalsIgnoreCase("logPTrue")) return "logP";
		return typestr;
	}

    /**
     * Every global type name starts with "log"; the rest are per-atom results.
     */
    public int getResultDomain(Object type) {
		String typestr = type.toString().toLowerCase();
		// 2: global (molecular) result, 1: local (atomic) result
		return typestr.startsWith("log") ? 2 : 1;
	}
 
    public int getResultCount(Object type) {
		String typestr = type.toString().toLowerCase();
		return typestr.startsWith("log") ? 1 : getAtomCount();
	}
 
    public Object getResult(Object type, int index) throws PluginException
	{
		String typestr = type.toString();
		if (typestr.equalsIgnoreCase("increments")) return new Double( getAtomlogPIncrement(index));
		if (typestr.equalsIgnoreCase("inch") || typestr.equalsIgnoreCase("implh") ) return new Double( getAtomlogPHIncrement(index));
		if (typestr.equalsIgnoreCase("logPNonionic")) return new Double( logPNonionic );
		if (typestr.equalsIgnoreCase("logDpI")) return new Double( logDpI );
		if (typestr.equalsIgnoreCase("logPTrue")) return new Double( logPTrue );
		if (typestr.equalsIgnoreCase("logP")) return new Double( logPSingle );
		return new Double( logPMicro );
	}   

	public String getResultAsString(Object type, int index, Object result) throws PluginException
	{
		String typestr = type.toString();
		if (typestr.equalsIgnoreCase("increments")) {
			index = getAtomIndex(index);
			if (index == -1) return "";
			double[] x = logp.getAtomlogPIncrement(index);
			// With inch on, a nonzero implicit hydrogen increment follows in brackets, for example
			// 0.52 and 0.23 at precision 2 give "0.52 (0.23)".
			if (inch && x[2] != 0 && !Double.isNaN(x[2]) ) return format(x[1])+" ("+format(x[2])+")";
			else return format(x[1]);
		} else {
			if (!(result instanceof Double)) throw new PluginException("Result is not a Double object: "+result);
			double x = ((Double)result).doubleValue();
			// A zero or missing implicit hydrogen increment prints as an empty label rather than
			// "0".
			if ( (x == 0 || Double.isNaN(x)) && (typestr.equalsIgnoreCase("inch") || typestr.equalsIgnoreCase("implh"))) return "";
			else return Double.isNaN(x) ? "" : format(x);
		}
	}
	
    public Molecule getResultMolecule() throws PluginException {
		Molecule mol = getDisplayMolecule();
		for (int t=0; t < types.length; t++) {
			Object type = types[t];
			// Local results become atom labels and global ones molecule properties keyed by type
			// name. Each local type overwrites the labels, so the last one in types wins.
			if (getResultDomain(type)== 1)
			{
				for (int i = mol.getAtomCount() - 1;i>=0; i--){
					Object result = getResult(type, i);
					String label = getResultAsString(type, i, result);
					mol.getAtom(i).setExtraLabel(label);
				}
			} else {
				Object result = getResult(type, 0);
				mol.setProperty(type.toString(), getResultAsString(type, 0, result));
			}
		}
		return mol;
	}

	/**
	 * Implicit hydrogens and ionic groups are normalized before aromaticity is perceived again.
	 */
	public void standardize(Molecule mol) {
		dehydrogenize( mol );
		standardizeIonicGroups( mol );
		mol.dearomatize();
		mol.aromatize(1);
	}

}
