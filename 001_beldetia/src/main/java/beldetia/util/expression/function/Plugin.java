/*
 * A chemistry expression function that runs a calculator plugin on a molecule and pushes the
 * plugin's result onto the evaluation stack. run pops its parameters and sorts them by type into a
 * plugin, a molecule, an integer result index and a string, which is either a pH value or a result
 * type name. It then hands these to getPluginResult. A per-plugin table remembers the last
 * molecule each plugin ran on, so a repeat call on the same molecule reads the stored result
 * without rerunning the plugin. init clears this table, and major microspecies plugins always
 * rerun with their pH overridden for that call.
 */
package beldetia.util.expression.function;

import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.nfunk.jep.ParseException;
import beldetia.nfunk.jep.util.OptStack;
import beldetia.struc.Molecule;

import java.util.Hashtable;

/***
*** generic plugin caller function
**/
public class Plugin extends ChemFunction {
    /***
    * caches molecules by plugin to check whether a new molecule is present
    **/
    private Hashtable moltab = new Hashtable();

    /**
     * Passes -1 to the parent constructor; run takes its parameter count from
     * curNumberOfParameters instead.
     */
    public Plugin() {
        super( -1);
    }

    public void init() {
        moltab.clear();
    }

    public void run( OptStack stack )
        	throws ParseException {
        int i;
        CalculatorPlugin plugin = null;
        Molecule imol = getInputMolecule();
        int index = 0;
        String type = null;
        Object param;
        double pH = Double.NaN;

        // Parameters come off the stack in reverse order, and a later pop of the same kind
        // overwrites an earlier one; with two numbers, index ends up as the one pushed first.
        for (i = 0; i < curNumberOfParameters; i++) {
            param = stack.pop();

            if (param instanceof CalculatorPlugin) {
                plugin = (CalculatorPlugin) param;
            } else if (param instanceof Molecule) {
                imol = (Molecule) param;
            } else if (param instanceof Number) {
                index = ((Number) param).intValue();
            } else if (param instanceof String) {
                String text = (String) param;
                try {
                    // A string like "7.4" sets pH, while any unparsable string resets pH to NaN
                    // and becomes the result type.
                    pH = Double.parseDouble( text );
                }
                catch (NumberFormatException e) {
                    pH = Double.NaN;
                    type = text;
                }
            } else {
                throw new ParseException("invalid plugin parameter type: " +
                                             param + " - " + param.getClass());
            }
        }

        if (plugin == null) {
            throw new ParseException("no plugin given");
        }

        try {
            Object result = getPluginResult( plugin, imol, pH, type, index );
            stack.push(result);
        } catch (PluginException e) {
            throw new ParseException(e);
        }
    }

    public Object getPluginResult(CalculatorPlugin plugin, Molecule imol, double pH, String type, int index)
        	throws PluginException {
        // The molecule check uses object identity, not equality, so an equal but distinct molecule
        // object causes a rerun.
        boolean runit =  (moltab.get(plugin) != imol) ||
            (!isConstant(imol) && (getInputMolecule() != imol)) ||
            (plugin instanceof beldetia.marvin.calculations.MajorMicrospeciesPlugin);

        return getPluginResult( plugin, imol, pH, type, index, runit );
    }

    private Object getPluginResult( CalculatorPlugin plugin, Molecule imol, double pH, String type, int index, boolean runit )
        	throws PluginException {
        double origpH = Double.NaN;
        if (runit) {
            try {
                if ( plugin instanceof beldetia.marvin.calculations.MajorMicrospeciesPlugin ) {
                    // The plugin's current pH is saved so the finally block can restore it; the
                    // new pH is applied only when one was given or when none was set.
                    origpH = ((beldetia.marvin.calculations.MajorMicrospeciesPlugin) plugin).getpH();
                    // only set if explicitly declared
                    if ( !Double.isNaN( pH ) || Double.isNaN( origpH ) ) {
                        ((beldetia.marvin.calculations.MajorMicrospeciesPlugin) plugin).setpH( pH );
                    }
                }
                plugin.checkMolecule(imol);
                // The molecule is recorded before run, so it is cached even if the run then fails.
                moltab.put(plugin, imol);
                plugin.setMolecule(imol);
                boolean ok = plugin.run();
                // A false return from run is only reported, and only when verbose; getResult is
                // still called afterwards.
                if (!ok && isVerbose()) {
                    System.err.println("Calculation warning for molecule " +
                                       imol.toFormat("smiles") + ": " +
                                       plugin.getErrorMessage());
                    System.err.println();
                }
            } catch (PluginException e) {
                throw e;
            } catch (Exception e) {
                throw new PluginException(e);
            }
        }
        try {
            // With no type string, the result is chosen by index alone.
            Object result = (type == null) ? plugin.getResult(index) : plugin.getResult(type, index);
            return result;
        } catch (PluginException e) {
            throw e;
        } catch (Exception e) {
            throw new PluginException(e);
        }
        finally {
            if ( plugin instanceof  beldetia.marvin.calculations.MajorMicrospeciesPlugin ) {
                ((beldetia.marvin.calculations.MajorMicrospeciesPlugin) plugin).setpH( origpH );
            }
        }
    }

}
