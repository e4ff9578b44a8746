/*
 * Adapts a CalculatorPlugin into a JEP function. run pops the call's parameters and sorts them by
 * type into molecule, atom, index or indices, argument string and result type, then configures the
 * plugin and runs it once or once per atom. It pushes either a single result or a double array.
 * When caching is on, each result is stored on the molecule as a Data property under a key from
 * getPID, and is reused only while the molecule's grinvCC is unchanged. A missing atom index or
 * molecule is fetched through callback("atom") and callback("mol").
 */
package beldetia.jep.function;

import beldetia.jep.ChemFunction;
import beldetia.marvin.calculations.ConformerPlugin;
import beldetia.marvin.calculations.MajorMicrospeciesAccessorPlugin;
import beldetia.marvin.calculations.MultiformPlugin;
import beldetia.marvin.calculations.StereoisomerPlugin;
import beldetia.marvin.calculations.logPPlugin;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.nfunk.jep.ParseException;
import beldetia.nfunk.jep.function.PostfixMathCommandI;
import beldetia.nfunk.jep.util.OptStack;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;

/**
 * A <code>CalculatorPlugin</code> adapter for JEP.
 * 
 */
public class Plugin extends ChemFunction {

    /**
     * Plugin result cached in the molecule.
     */
    static class Data extends MoleculeData {
        /**
         * Read back only when the stored grinvCC equals the molecule's current one, so a changed
         * molecule forces a recomputation.
         */
        private Object result = null;

        /**
         * Creates a <code>Data</code> instance with the argument Molecule status.
         */
        public Data(long grinvCC) {
        	super(grinvCC);
        }

        /**
         * Sets the plugin result.
         */
        public void setResult(Object result) {
            this.result = result;
        }

        /**
         * Returns the plugin result.
         */
        public Object getResult() {
            return result;
        }
    }

    /**
     * Separates the error header from the exception text in the stderr message.
     */
    private static final String lineSep = System.getProperty("line.separator");

    /**
     * Prefix of every cache property key built by getPID.
     */
    private String id = null;
    private CalculatorPlugin plugin = null;

    /**
     * Creates a Plugin instance. 
     */
    public Plugin(String id, CalculatorPlugin plugin) {
        super(-1);
        this.id = id;
        this.plugin = plugin;
    }

    public void run(OptStack s) throws ParseException {
        Molecule mol = null;
        double pH = Double.NaN;
        String arg = null;
        String arg0 = null;
        String type = null;
        int index = -1;
        int[] indices = null;
        MolAtom atom = null;

        int n = 0;
        // Popping yields the parameters last-first, so the second loop walks the list from its end
        // to see them in call order; numeric parameters are counted so that exactly one becomes
        // index and more than one fill indices.
        ArrayList list = new ArrayList(curNumberOfParameters);
        for (int i = curNumberOfParameters - 1; i >= 0; --i) {
            Object param = s.pop();
            list.add(param);

            if (param instanceof Number) {
                ++n;
            }
        }

        if (n > 1) {
            indices = new int[n];
        }
        
        int t = 0;
        for (int i = curNumberOfParameters - 1; i >= 0; --i) {
            Object param = list.get(i);
            
            // Any null parameter makes the whole call evaluate to NAN.
            if (param == null) {
                s.push(PostfixMathCommandI.NAN);
                return;
            }

            if (param instanceof String) {
                String value = (String)param;

                // A numeric string is both the pH and the argument; a non-numeric string
                // containing "-" is the argument; any other string is the result type, e.g. "7.4"
                // gives pH 7.4 and "logP" gives type "logP".
                try {
                    pH = Double.parseDouble(value);
                    arg = value;
                } catch (NumberFormatException ex) {
                    pH = Double.NaN;
                    if (value.indexOf("-") != -1) {
                        arg = value;
                    } else {
                        type = value;
                    }
                }
            } else if (param instanceof Number) {
                if (n == 1) {
                    index = getInt(param);
                } else {
                    indices[t++] = getInt(param);
                }
            } else if (param instanceof int[]) {
                indices = (int[])param;
            } else if (param instanceof Molecule) {
                mol = (Molecule)param;
            } else if (param instanceof MolAtom) {
                atom = (MolAtom)param;
            } else {
                throw new ParseException("Illegal argument: " + param);
            }
        }

        // Without an argument the conformer limit is 100; otherwise all but the last character of
        // the argument are parsed as the limit, and a parse failure becomes a ParseException.
        if (plugin instanceof ConformerPlugin) {
           if (arg == null) {
               ((ConformerPlugin)plugin).setMaxNumberOfConformers(100);
           } else {
               try {
                    ((ConformerPlugin)plugin).setMaxNumberOfConformers(
                            Integer.parseInt(arg.substring(0, arg.length() - 1)));
               } catch (NumberFormatException ex) {
                    throw new ParseException("Max number of conformers is not set properly: " + arg);
               }
           }
           // Cleared so the limit string is not later passed to getResult as an argument.
           arg = null;
        }

        if (plugin instanceof StereoisomerPlugin) {
            if (arg != null) {
                try {
                     ((StereoisomerPlugin)plugin).setMaxNumberOfStereoisomers(
                             Integer.parseInt(arg.substring(0, arg.length() - 1)));
                } catch (NumberFormatException ex) {
                     throw new ParseException("Max number of stereoisomers is not set properly: " + arg);
                }
            }
            arg = null;
        }

        // Keeps the argument for the cache key before the pH-based plugins clear it.
        arg0 = arg;

        // For these plugins the numeric string was a pH, which stays NaN when none was given, and
        // results are then fetched by index.
        if (plugin instanceof MajorMicrospeciesAccessorPlugin) {
            ((MajorMicrospeciesAccessorPlugin)plugin).setpH(pH);
            arg = null;
        } else if (plugin instanceof MultiformPlugin) {
            ((MultiformPlugin)plugin).setpH(pH);
            arg = null;
        }

        // With an atom, the molecule defaults to the atom's parent and index becomes the atom's
        // position; without one, a missing molecule makes the call UNDECIDED.
        if (atom == null) {
            if (indices == null && index == -1) {
                Object param = callback("atom", null);
                if (param != null) {
                    index = getInt(param);
                }
            }

            if (mol == null) {
                mol = (Molecule)callback("mol", null);
            }

            if (mol == null) {
                s.push(PostfixMathCommandI.UNDECIDED);
                return;
            }
            
        } else {
            if (mol == null) {
                mol = (Molecule)atom.getParent();
            }
            
            index = mol.indexOf(atom);
        }

        // bit 1 of the result domain marks atomic results
        boolean atomic = (
            (type == null && (plugin.getResultDomain() & 1) != 0) ||
            (type != null && (plugin.getResultDomain(type) & 1) != 0));
            
        // The loop below runs over [t, n): for index 3 that is t=3, n=4, one pass with no array;
        // with no index, t=-1, n=0, still one pass.
        t = index; n = index + 1;
        double[] r = null;
        // With neither argument nor index, a result array is built over the given indices or, for
        // atomic results, over every atom; an empty indices array yields an empty array.
        if (arg == null && index == -1) {
            if (indices != null) {
                if (indices.length <= 0) {
                    s.push(new double[0]);
                    return;
                }
                n = indices.length;
                r = new double[n];
                t = 0;
            } else if (atomic) {
                n = mol.getAtomCount();
                r = new double[n];
                t = 0;
            }
        }

        // True when per-atom results are wanted but the plugin cannot handle several fragments and
        // the molecule has more than one.
        boolean multi =
            atomic &&
            !plugin.handlesMultiFragmentMolecules() &&
            mol.getFragCount() > 1;
                
        Molecule[] frags = null;
        MolAtom[] atoms = null;
        Molecule frag = null;
        // Atoms are taken from a clone before it is split so each atom can later be located in its
        // fragment, where index becomes its position within that fragment.
        if (multi) {
            atoms = new MolAtom[n];
            Molecule cmol = (Molecule)mol.clone();
            for (int i = 0; i < n; ++i) {
                index = (indices != null) ? indices[i] : i;
                atoms[i] = cmol.getAtom(index);
            }
            frags = cmol.convertToFrags();
        }

        Object result = null;
        for (; t < n; ++t) {
            index = (indices != null) ? indices[t] : t;

            Data data = null;
            // A hit with matching grinvCC either returns the value at once or fills r[t]; a miss
            // stores a new Data on the molecule now and fills it after the run.
            if (isCached()) {
                String pid = getPID(index, arg0, type);

                data = (Data)mol.getPropertyObject(pid);

                long grinvCC = mol.getGrinvCC();

                if (data != null && data.getGrinvCC() == grinvCC) {
                    if (r == null) {
                        s.push(data.getResult());
                        return;
                    }

                    r[t] = getDoubleResult(data.getResult());
                    continue;
                }

                data = new Data(grinvCC);
                mol.setPropertyObject(pid, data);
            }

            if (frags != null && t != -1) {
                MolAtom molAtom = atoms[t];

                for (int i = 0; i < frags.length; ++i) {
                    if ((index = frags[i].indexOf(molAtom)) != -1) {
                        frag = frags[i];
                        break;
                    }
                }
            } else {
                frag = mol;
            }

            try {
                if (type != null && plugin instanceof logPPlugin) {
                    ((logPPlugin)plugin).setUserTypes(type);
                }

                plugin.checkMolecule(frag);
                plugin.setMolecule(frag);
                plugin.run();

                // Defaults to the plugin's first result type, which then stays in use for the
                // remaining iterations.
                if (type == null) {
                    type = (String)plugin.getResultTypes()[0];
                }

                // An argument selects the result by string; otherwise by atom index, where -1 is
                // read as 0.
                if (arg == null) {
                    if (index == -1) {
                        index = 0;
                    }

                    result = plugin.getResult(type, index);

                    if (r != null) {
                        r[t] = getDoubleResult(result);
                    }
                } else {
                    result = plugin.getResult(type, arg);
                }

                if (data != null) {
                    data.setResult(result);
                }
            } catch (PluginException ex) {
                // Only errors above level 1 are printed, but every PluginException is rethrown as
                // a ParseException.
                if (ex.getErrorLevel() > 1) {
                    System.err.println("Error during expression evaluation:" + lineSep + ex.getException());
                }
                throw new ParseException(ex);
            }
        }

        // The array takes precedence; otherwise the last computed result is pushed.
        s.push(r != null ? r : result);
    }

    /**
     * Accepts Double and Integer results; any other type raises a ParseException.
     */
    private static double getDoubleResult(Object result)
        throws ParseException {

        if (result instanceof Double) {
            return ((Double)result).doubleValue();
        } else if (result instanceof Integer) {
            return ((Integer)result).intValue();
        }
        throw new ParseException("Invalid plugin result type: " + result.getClass());
    }

    /**
     * For id "logp", index 2, no argument and type "logP" the key is "logp(2,null,logP)".
     */
    private String getPID(int index, String arg, String type) {
        return id + "(" + index + "," + arg + "," + type + ")";
    }
}
