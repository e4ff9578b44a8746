package beldetia.marvin.plugin;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

/**
 *  CalculatorPluginOutput contains calculate results of a plugin.
 */
public class CalculatorPluginOutput {

    protected CalculatorPlugin plugin = null;

    protected Properties params = null;

    /**
     * Separates result types. Values within one type are separated by semicolons instead.
     */
    protected String separator = "\t";

    /**
     * Holds the status of the last run only. It is true before any run.
     */
    protected boolean ok = true;


    /**
     *  Creates a CalculatorPluginOutput object with no plugin specified.
     */
    public CalculatorPluginOutput() { }


    /**
     *  Creates a CalculatorPluginOutput with the given plugin.
     *
     *@param  plugin  a plugin for the output to be generated
     */
    public CalculatorPluginOutput(CalculatorPlugin plugin) {
        setPlugin(plugin);
    }


    /**
     *  Sets the plugin property.
     *
     *@param  plugin  a plugin for the output to be generated
     */
    public final void setPlugin(CalculatorPlugin plugin) {
        this.plugin = plugin;
    }


    /**
     *  Gets the plugin property.
     *
     *@return    the plugin set
     */
    public final CalculatorPlugin getPlugin() {
        return plugin;
    }


    /**
     *  Sets the separator to be used between data.
     *
     *@param  separator  any string to be used as separator
     */
    public void setSeparator(String separator) {
        this.separator = separator;
    }


    /**
     *  Sets the calculation parameters. The plugin properties should be set to
     *  the specified values.
     *
     *@param  params             calculation parameters
     *@exception  PluginException  if the plugin could not process the parameters
     */
    public void setParameters(Properties params) throws PluginException {
        // params is stored before the plugin processes it, so it is set even if the plugin throws.
        this.params = params;
        plugin.setParameters(params);
    }


    /**
     *  Tells if the molecular output should be based on reading each input molecule
     *  separately. This method may return true, if a molecular format Output
     *  is made from the plugin molecular result.
     *
     *@return    true if molecular input is needed
     */
    public boolean isMolecular() {
        return false;
    }


    /**
     *  Tells if the Output directly writes a stream containing the results of
     *  the plugin.
     *
     *@return    true if the Output contains both molecular input and output
     */
    public boolean isStreamOutput() {
        return false;
    }


    /**
     *  Sets the stream to contain the calculated outputs.
     *
     *@param  os                   any stream to which the results are written
     *@exception  IOException      if there is an IO error
     */
    public void setOutputStream(OutputStream os) throws IOException { }


    /**
     *  Closes the given output stream after the last molecule data have been written
     *  to it.
     *
     *@exception  IOException      if there is an IO error
     */
    public void close() throws IOException { }


    /**
     *  Gets an error message from the plugin.
     *
     *@return    an error message if a plugin error occourred or a warning message from
     *      the plugin, or an empty string if there is neither
     *@see       CalculatorPlugin#getErrorMessage
     *@see       CalculatorPlugin#getWarningMessage
     */
    public final String getErrorMessage() {
        String msg = plugin.getErrorMessage();

        // An empty error message means no error, so the warning is returned instead. If both are
        // empty, the result is empty.
        if (msg.length() == 0) {
            msg = plugin.getWarningMessage();
        }

        return msg;
    }


    /**
     *  Gets the remark from the plugin.
     *
     *@return    the remark from the plugin
     *@see       CalculatorPlugin#getRemark
     */
    public String getRemark() {
        return plugin.getRemark();
    }


    /**
     *  Gets the output status - if an error occurred in the last run.
     *
     *@return    true only if the plugin ran normally and calculate results can
     *      be returned
     */
    public final boolean isOK() {
        return ok;
    }


    /**
     *  Gets a header to be used before molecule data.
     *
     *@return    a string representation of the headers of the data calculated
     *      by the plugin
     */
    public String getHeader() {
        StringBuffer s = new StringBuffer();
        // Header columns follow the same getResultTypes order as getResult, so they line up. Two
        // types give "name1<separator>name2".
        Object[] types = plugin.getResultTypes();

        for (int i = 0; i < types.length; i++) {
            if (i > 0) {
                s.append(separator);
            }
            s.append(plugin.getTypeString(types[i]));
        }

        return new String(s);
    }


    /**
     *  Gets the string output for one molecule. The calculation is done by the
     *  plugin set, and all result types set are included in the output string.
     *  Multiple results of the same result type are separated by a semicolon.
     *
     *@param  target             molecule to run calculations on
     *@return                    resulting data
     *@exception  PluginException  if the calculation fails
     */
    public String getResult(Molecule target) throws PluginException {
        plugin.checkMolecule(target);
        plugin.setMolecule(target);
        // A run that reports failure does not throw. ok records the failure and the results are
        // still read.
        ok = plugin.run();

        StringBuffer s = new StringBuffer();
        Object[] types = plugin.getResultTypes();

        for (int i = 0; i < types.length; i++) {
            if (i > 0) {
                s.append(separator);
            }
            s.append(getResults(types[i]));
        }

        return new String(s);
    }

    /**
     *  Gets the string representation of all results of the given type as
     *  a string. Multiple result values are separated by a semicolon.
     *
     *@param  type    result type
     *@return         the results of the given type
     *@exception  PluginException  if a result cannot be retrieved
     */
    protected String getResults(Object type) throws PluginException {
        StringBuffer s = new StringBuffer();
        // A count of zero gives an empty string. Three values give "v0;v1;v2".
        int r = plugin.getResultCount(type);
        for (int j = 0; j < r; j++) {
            if (j > 0) {
                s.append(";");
            }
            Object result = plugin.getResult(type, j);
            String rtext = plugin.getResultAsString(type, j, result);
            s.append(rtext);
        }
        return new String(s);
    }

    /**
     *  Gets the molecular output for one molecule.
     *
     *@param  target             molecule to run calculations on
     *@return                    resulting molecule
     *@exception  PluginException  if the calculation fails
     */
    public Molecule getResultMolecule(Molecule target) throws PluginException {
        plugin.checkMolecule(target);
        plugin.setMolecule(target);
        ok = plugin.run();
        return plugin.getResultMolecule();
    }


    /**
     *  Calculators that return results vector of numbers.
     */

    /**
     *  Gets the domain of the calculation (everything, atom, bond).
     *
     *@return    what the calculation can be performed on
     */
    public int getSpecDomain() {
        return plugin.getResultDomain();
    }


    /**
     *  Gets a numeric result for one molecule. The calculated value is
     *  specified by the string containing the atom/bond index required.
     *  The string is not used if the plugin cannot calculate with respect to
     *  an atom or bond.
     *
     *@param  target             molecule to run calculations on
     *@param  arg                argument - a string that contains the atom/bond
     *      index required if the
     *      plugin can calculate with respect to a specific atom or bond; else
     *      not used
     *@return                    resulting double data
     *@exception  PluginException  if the argument is malformed, the calculation
     *      fails or the result is not a number
     */
    public double getSpecResult(Molecule target, String arg) throws PluginException {
        // A null argument selects index 0.
        int index = 0;
        if (arg != null) {
            try {
                index = Integer.parseInt(arg);
            } catch (NumberFormatException e) {
                throw new PluginException("Argument string format error: " + arg);
            }
        }

        // atom domain: run on the fragment containing the given atom only
        if ((getSpecDomain() & 1) != 0 && 
                !plugin.handlesMultiFragmentMolecules() && target.getFragCount() > 1) {
            // The clone keeps the caller's molecule unchanged when it is cut down to one fragment.
            target = target.cloneMoleculeWithDocument();
            MolAtom atom = target.getAtom(index);
            Molecule mol = new Molecule();
            target.findFrag(index, mol);
            target = mol;
            // The atom index is remapped to the position of the same atom inside the fragment
            // molecule.
            index = target.indexOf(atom);
        }

        plugin.checkMolecule(target);
        plugin.setMolecule(target);
        ok = plugin.run();

        Object result = plugin.getResult(index);
        try {
            // A result that is not a Number is reported as a PluginException.
            return ((Number) result).doubleValue();
        } catch (ClassCastException e) {
            throw new PluginException("Result is not a number: " + result);
        }
    }

}
