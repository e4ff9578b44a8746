/*
 * Runs command-line molecule calculations through configurable plugins and exposes the same
 * plugins to other code through static helpers. A static initializer loads plugin descriptions
 * from property resources into a table keyed by lowercase plugin name. main splits the command
 * line into general options and one argument group per plugin name, then a Calculator instance's
 * run method builds one plugin output object per group. run reads molecules from files, inline
 * strings or standard input, applies every plugin to each molecule, and writes either a
 * tab-separated table or SDF/MRV molecules with warnings collected for the end.
 */
package beldetia.marvin;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.CalculatorPluginOutput;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.util.MolExportException;
import beldetia.struc.Molecule;
import beldetia.util.ArgumentException;
import beldetia.util.CLQ;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.ListIterator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Calculator driver program.
 */
public class Calculator {

    /**
     * Passed to each plugin's validate call in getPlugin before the plugin is used.
     */
    private static final String LICENSE_CODE = "&Io-xDq@g>;]YdfbbChH^w#zXS";
        
    /**
     * Platform line separator, used in all help text and table output; table columns use a tab
     * instead.
     */
    private static final String lineSep = System.getProperty("line.separator");
    /**
     * General usage text; main prints it followed by the grouped plugin list and examplestext.
     */
    private static final String helptext = lineSep+
            "Calculator, (C) 1998-2007 Example Software Ltd."+lineSep+
            "version "+VersionInfo.MARVIN_VERSION+lineSep+
            "Runs various molecule calculations: charge, pKa, logP, etc." +
            lineSep + lineSep +
            "Usage:" + lineSep +
            "  cxcalc [general options] [input files/strings]" + lineSep +
            "       <plugin> [plugin options] [input files/strings]" +
            lineSep +
            "  cxcalc [general options] [input files]" + lineSep +
            "       <plugin1> [plugin1 options] [input files/strings]" +
            lineSep +
            "       <plugin2> [plugin2 options] [input files/strings]" +
            lineSep+ 
            "       ..."+lineSep+
            ""+lineSep+
            ""+
            "General options: "+lineSep+
            "  cxcalc -h, --help              this help message,"+lineSep+
            "                                 list of available calculations"+lineSep+
            "  cxcalc <plugin> -h, --help     plugin specific help message"+lineSep+
            "  -o, --output <filepath>        output file path (default: stdout)"+lineSep+
            "  -t, --tag <tag name>           name of the SDFile tag to store the"+lineSep+
            "                                 calculation results, tag name prefix"+lineSep+
            "                                 to default tag names in case of multiple"+lineSep+
            "                                 plugins (default: see plugin help)"+lineSep+
            "  -i, --id <tag name|format>     SDFile tag that stores the molecule ID"+lineSep+
            "                                 if no such tag exists in the input molecule"+lineSep+
            "                                 then molecule ID is the molecule itself"+lineSep+
            "                                 converted to the specified format"+lineSep+
            "                                 (default: ID = molecule index)"+lineSep+
            "  -N, --do-not-display <i|h|ih>  do not display molecule ID and/or"+lineSep+
            "                                 table header (in table output form):"+lineSep+
            "                                 i  - no molecule ID"+lineSep+
            "                                 h  - no table header"+lineSep+
            "                                 ih - neither molecule ID nor table header"+lineSep+
            "  -S, --sdf-output               SDF output with results in SDF tags"+lineSep+
            "  -M, --mrv-output               result molecule output in MRV format"+lineSep+
            "                                 (if neither -S nor -M is specified then"+lineSep+
            "                                 plugin results are written in table form)"+lineSep+
            "  -g, --ignore-error             continue with next molecule on error"+lineSep+
            "  -v, --verbose                  print calculation warnings to the console"+lineSep;
    
    private static final String examplestext = lineSep+
            "Examples:" + lineSep +
            "  cxcalc mols.sdf charge" + lineSep +
            "  cxcalc -i smiles mols.sdf logP pKa" + lineSep +
            "  cxcalc -S -t myLOGP mols.sdf logp -t increments,logP -p 3" +
            lineSep +
            "  cxcalc -t my mols.sdf logd -l 3 -u 7 -s 0.5 logp -t increments,logP -p 3" +
            lineSep;    

    /**
     * Also acts as a marker: getPluginHelpText compares against it with equals to decide whether
     * to build an option table or print it as is.
     */
    private static final String DEFAULT_HELP_TEXT = "-h, --help             this help message"+lineSep;
    
    /**
     * Base config resource, read from under /xjars/; its rcfiles entry names further resources.
     */
    private static final String CONFIG_FILE = "calc.properties";
    private static final String RCFILES_PROPKEY = "rcfiles";

    /**
     * Plugin name (lowercase) to PluginConfig, shared by every static helper and by run.
     */
    private static Hashtable plugins = null;

    static {
        // If loading fails, the table is left empty instead of failing class initialization, so
        // the program still starts and reports that no calculation name is found.
        try {
            plugins = readPluginConfig();
        }
        catch (PluginException e) {
            System.err.println("Could not plugin configuration for " +
                "Calculator: "+e);
            plugins = new Hashtable();
        }
    }

    /**
     * Loads the base config, then each comma-separated resource listed under rcfiles into the same
     * Properties, so a later file overrides earlier entries with the same plugin key.
     */
    private static Hashtable readPluginConfig() throws PluginException {
        Properties props = new Properties();
        readConfig(props, "/xjars/"+CONFIG_FILE);
        
        // The rcfiles key is removed so it is not parsed as a plugin entry below.
        String rcfiles = (String)props.remove(RCFILES_PROPKEY);
        if (rcfiles != null) {
            StringTokenizer stc = new StringTokenizer(rcfiles, ",");
            while (stc.hasMoreTokens()) {
                String filename = stc.nextToken();
                // Resources are looked up with an absolute path, so a leading slash is added when
                // missing.
                if (!filename.startsWith("/"))
                    filename = "/"+filename;
                readConfig(props, filename);
            }
        }
        return readPluginConfig(props);
    }

    /**
     * Parses each property value into a PluginConfig; the first character of the value is its own
     * field delimiter, and the fields are class, jar, group, parameters, tag, description, help
     * text and example.
     */
    private static Hashtable readPluginConfig(Properties props) throws PluginException {
        Hashtable pdtab = new Hashtable();
        PluginConfig data = null;
        for (Enumeration plugins = props.propertyNames(); plugins.hasMoreElements(); ) {
            String plugin = (String)plugins.nextElement();
            String prop = props.getProperty(plugin);
            String cl = null;
            String jar = null;
            String group = null;
            String parameters = null;
            String tag = null;
            String description = null;
            String helptext = null;
            String exampletext = null;
            
            // Because the value starts with the delimiter, StringTokenizer skips it and the first
            // token is the class. For example "|a.B|-|>Main|p=precision:2" gives class a.B, no
            // jar, group >Main and parameters p=precision:2, tag defaults to the upper-cased key
            // and description to key plus " calculation".
            String delim = String.valueOf(prop.charAt(0));

            StringTokenizer st = new StringTokenizer(prop, delim);
            if (st.hasMoreTokens()) {
                cl = st.nextToken();
                // A single dash marks an empty field: null for class and jar, empty string for
                // group and parameters, default help text for help text.
                if (cl.equals("-")) cl = null;
                if (st.hasMoreTokens()) {
                    jar = st.nextToken();
                    if (jar.equals("-")) jar = null;
                    if (st.hasMoreTokens()) {
                        group = st.nextToken();
                        if (group.equals("-")) group = "";
                    }
                    if (st.hasMoreTokens()) {
                        parameters = st.nextToken();
                        if (parameters.equals("-")) parameters = "";
                        if (st.hasMoreTokens()) {
                            tag = st.nextToken();
                            if (st.hasMoreTokens()) {
                                description = st.nextToken();
                                if (st.hasMoreTokens()) {
                                    helptext = st.nextToken();
                                    if (helptext.trim().length() == 0 ||
                                            helptext.equals("-"))
                                        helptext = DEFAULT_HELP_TEXT;
                                    if (st.hasMoreTokens())
                                        exampletext = st.nextToken();
                                }
                                else
                                    helptext = DEFAULT_HELP_TEXT;
                            }
                            else
                                description = plugin+" calculation";
                        }
                        else
                            tag = plugin.toUpperCase();
                    }
                    else
                        parameters = "";
                }

            }
            // A plugin needs at least a class or a jar to be created later by
            // CalculatorPlugin.create.
            if (cl == null && jar == null)
                throw new PluginException("No class for plugin: " + plugin);
            PluginConfig pd = new PluginConfig(plugin, cl, jar, group,
                    parameters, tag, description, helptext, exampletext);
            // Stored under the lowercase key so lookups of user input (lowercased by callers)
            // match regardless of case, while pd.name keeps the spelling from the config for help
            // text.
            pdtab.put(plugin.toLowerCase(), pd);
        }
        return pdtab;
    }

    /**
     * Resolves the resource relative to the PluginManager class, whose Class object is loaded
     * lazily and cached in pluginManagerClass. A missing resource only prints a warning; a read
     * failure becomes a PluginException.
     */
    private static void readConfig(Properties props, String filename) throws PluginException {
        InputStream is = (pluginManagerClass == null ? (pluginManagerClass = classForName("beldetia.marvin.plugin.PluginManager")) : pluginManagerClass).getResourceAsStream(filename);
        if (is != null) {
            try {
                props.load(new BufferedInputStream(is));
            }
            catch (IOException e) {
                throw new PluginException("Could not load config file: " +
                                             filename);
            }
        }
        else
            System.err.println("Config file not found: " + filename);
    }

	
    /**
     * Builds the per-plugin help shown when a plugin group contains -h; the plugin's help text is
     * a semicolon list of "options=description" entries, where a description may hold newline
     * characters for continuation lines.
     */
    private static String getPluginHelpText(PluginConfig pd) {
        StringBuffer s = new StringBuffer();
        s.append(lineSep);
        s.append("Calculator plugin: "+pd.name+"."+lineSep+lineSep);
        s.append(pd.description+lineSep+lineSep);
        s.append("Usage:"+lineSep);
        s.append("  cxcalc [general options] [input files/strings] "+pd.name+
                lineSep + "[" + pd.name+" options] [input files/strings]"+
                lineSep);
        s.append(lineSep);
        s.append(pd.name+" options: "+lineSep);
                
        if (!pd.helptext.equals(DEFAULT_HELP_TEXT)) {
            StringTokenizer st = new StringTokenizer(pd.helptext, ";");
            // One extra row for the built-in -h entry placed first.
            int n = st.countTokens()+1;
            String[] left = new String[n];
            String[] right = new String[n];
            left[0] = "-h, --help";
            right[0] = "this help message";
            int i=1;
            int k;
            int maxlen = 0;
            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                k = token.indexOf('=');
                left[i] = token.substring(0, k);
                right[i] = token.substring(k+1);
                // maxlen tracks the widest option column; it starts at 0, so the -h row is not
                // counted here. For entries "-p, --prec=precision" (k = 10) and "-x=extra" (k =
                // 2), maxlen becomes 10, then 12 after the two-space gap.
                maxlen = Math.max(k, maxlen);
                i++;
            }
            maxlen += 2;

            // Continuation lines of a description are indented by two spaces plus maxlen, so they
            // line up under the first description line.
            StringBuffer spc = new StringBuffer("  ");
            for (int j=0; j<maxlen; j++)
                spc.append(' ');
            String leftfill = new String(spc);
            for (i=0; i<n; i++) {
                s.append("  "+left[i]);
                // Pads the option column to maxlen; an option already that wide or wider gets no
                // padding.
                for (int j= maxlen-left[i].length(); j>0; j--)
                    s.append(" ");
                k=0;
                st = new StringTokenizer(right[i], "\n");
                while (st.hasMoreTokens()) {
                    if (k++>0) s.append(leftfill);
                    s.append(st.nextToken()+lineSep);
                }
            }
            s.append(lineSep+"Multiple values for the same parameter"+lineSep+
                    "should be separated by commas (',' without space)."+lineSep);
        }
        else
            s.append("  " + pd.helptext);
        if (pd.exampletext != null) {
            s.append(lineSep+"Example:"+lineSep);
            s.append("  "+pd.exampletext+lineSep);
        }

        return new String(s);
    }
	
    /**
     * Lists plugin names grouped by their config group, names sorted within each group, with
     * ungrouped names first under an empty heading.
     */
    private static String getAvailablePluginsHelpText(Hashtable plugins) 
            throws PluginException {
        StringBuffer s = new StringBuffer();
        s.append(lineSep+"Available calculations:");
        int size = plugins.size();
        ArrayList names = new ArrayList(size);
        names.addAll(plugins.keySet());
        Collections.sort(names);
        
        ArrayList groupList = new ArrayList();
        HashMap groupMap = new HashMap();
        groupList.add("");
        groupMap.put("", new ArrayList());
        // Names were sorted before grouping, so each group's list stays in alphabetical order.
        for (int i=0; i<size; i++) {
            String name = (String)names.get(i);
            name = name.toLowerCase();
            PluginConfig pd = (PluginConfig)plugins.get(name);
            String group = pd.group;
            if (group.equals(""))
                ((ArrayList)groupMap.get(""))
                    .add(name);
            else if (groupMap.containsKey(group))
                ((ArrayList)groupMap.get(group)).add(name);
            else {
                groupList.add(group);
                groupMap.put(group, new ArrayList());
                ((ArrayList)groupMap.get(group)).add(name);
            }
        }
        // After sorting, the empty group comes first; the loop below then takes the first group
        // whose name starts with ">" and moves it to the end of the list.
        Collections.sort(groupList);
        String lastGroup = null;
        ListIterator it = groupList.listIterator();
        while (lastGroup == null || !lastGroup.startsWith(">")) {
            lastGroup = (String)it.next();
        }
        it.remove();
        groupList.add(lastGroup);
        
        it = groupList.listIterator();
        while (it.hasNext()) {
            String group = (String)it.next();
            // The leading ">" only controls ordering and is stripped from the printed heading.
            if (group.startsWith(">"))
                s.append(lineSep +group.substring(1)+lineSep+"  ");
            else
                s.append(lineSep +group+lineSep+"  ");
            boolean first = true;
            int len = 0;
            ArrayList groupedNames = (ArrayList)groupMap.get(group);
            for (int i=0; i<groupedNames.size(); i++) {
                String name = (String)groupedNames.get(i);
                if (first)
                    first = false;
                else {
                    len += 2;
                    s.append(", ");
                }
                len += name.length();
                // Wraps the comma-separated list once the running width passes 72; len is then
                // reset to the two-space indent plus the name just moved to the new line.
                if (len > 72) {
                    s.append(lineSep+"  ");
                    len = 2 + name.length();
                }
                s.append(name);
            }
            s.append(lineSep);
        }

        return new String(s);
    }
    
    /**
     * Returns the positions in args that start a plugin argument group. The first plugin name must
     * not follow a general option that takes a value, and later ones must not follow any dash
     * option, since plugin option arity is not known here.
     */
    private static int[] getPluginNameIndices(String[] args, Hashtable plugins) {
        int[] indices = new int[args.length];
        int k=0;
        String arg;
        String prevarg = "";
        for (int i=0; i<args.length; i++) {
            arg = (args[i]).toLowerCase();
            // For "-i smiles mols.sdf logP pKa", logp at 3 and pka at 4 are accepted; in "-t
            // charge mols.sdf charge" the first charge is the tag value, so only index 3 counts.
            if (plugins.containsKey(arg) && (k==0&&!isCxcalcParamWithArg(prevarg)||k>0&&!prevarg.startsWith("-")))
                indices[k++] = i;
            prevarg = arg;
        }
        // Trims the working array, sized for the worst case of every argument being a plugin name,
        // down to the k hits found.
        int[] res = new int[k];
        System.arraycopy(indices, 0, res, 0, k);
        return res;
    }

    /**
     * Compares lowercased arguments, which is why the -N option appears here as -n.
     */
    private static boolean isCxcalcParamWithArg(String arg) {
        return arg.equals("-o") || arg.equals("--output") || 
                arg.equals("-t") || arg.equals("--tag") ||
                arg.equals("-i") || arg.equals("--id") ||
                arg.equals("-n") || arg.equals("--do-not-display");
    }
    
    /**
     * For each parameter triple from PluginConfig.getParameterData (short name, long name,
     * default), looks up -short or --long in the plugin's arguments, falls back to the default,
     * and stores the value under the long name; parameters with neither are left out.
     */
    private static Properties getPluginParams(String[][] pdata, CLQ clq) throws PluginException {
        Properties params = new Properties();
        if (pdata != null) {
            for (int j=0; j<pdata.length; j++) {
                String name1 = pdata[j][0];
                String name2 = pdata[j][1];
                String defval = pdata[j][2];
                try {
                    CLQ.Parameter pParam =
                        clq.lookup("-"+name1, "--"+name2, "",
                                   2, false, false);
                    String val = (pParam != null) ? pParam.getString() : defval;
                    if (val != null)
                        params.put(name2, val);
                }
                catch (ArgumentException e) {
                    throw new PluginException(e);
                }
            }
        }
        return params;
    }

    /**
     * Creates the plugin from its class and jar and validates it before returning it.
     */
    private static CalculatorPlugin getPlugin(String cl, String jar)
            throws PluginException {
        CalculatorPlugin plugin = CalculatorPlugin.create(cl, jar);
        plugin.validate(LICENSE_CODE);
        return plugin;
    }

    /**
     *
     * @param name the name of the plugin
     * @param arg the parameter settings for the calculation plugin
     * @param spec true if specific result is needed
     * @return the CalculatorPluginOutput instance
     * @throws PluginException
     */
    public static CalculatorPluginOutput getPluginOutput(String name, String arg,
            boolean spec) throws PluginException {
        // Builds a configured output for one plugin from a whitespace-separated argument string,
        // as if it were the plugin's command-line group; a null arg means no parameters.
        name = name.toLowerCase();
        PluginConfig pd = (PluginConfig)plugins.get(name);
        if (pd == null)
            throw new PluginException("No plugin found with name: " + name);
        if (arg == null)
            arg = "";
        StringTokenizer st = new StringTokenizer(arg, " \t\r\n");
        String[] args = new String[st.countTokens()];
        int i = 0;
        while (st.hasMoreTokens()) {
            args[i++] = st.nextToken();
        }
        CLQ clq = new CLQ(args, null);
        Properties params = getPluginParams(pd.getParameterData(), clq);
        CalculatorPlugin plugin = getPlugin(pd.cl, pd.jar);
        // The plugin must be created before the output, because the plugin's class name and
        // loadClass decide which output class is instantiated.
        CalculatorPluginOutput output = getPluginOutput(plugin, spec);
        output.setPlugin(plugin);
        // Tab separator, as in table mode of run.
        output.setSeparator("\t");
        output.setParameters(params);
        return output;
    }
    
    /**
     * Lazily filled caches for classForName results, used by readConfig and the private
     * getPluginOutput.
     */
    static Class pluginManagerClass;
    
    static Class calculatorPluginOutputClass;
    
    /**
     * With spec set, first tries the class named after the plugin class plus "Output" through the
     * plugin's loadClass; if that gives null, the generic CalculatorPluginOutput class is used.
     * Reflection failures and a wrong class type become PluginException.
     */
    private static CalculatorPluginOutput getPluginOutput(
            CalculatorPlugin plugin, boolean spec) throws PluginException {
        Class outputClass = null;
        if (spec)
            outputClass = plugin.loadClass(plugin.getClass().getName()+"Output");
        if (outputClass == null)
            outputClass = calculatorPluginOutputClass == null ? (calculatorPluginOutputClass = classForName("beldetia.marvin.plugin.CalculatorPluginOutput")) : calculatorPluginOutputClass;
        try {
            return (CalculatorPluginOutput)outputClass
                    .newInstance();
        }
        catch (InstantiationException e) {
            throw new PluginException(e);
        }
        catch (IllegalAccessException e) {
            throw new PluginException(e);
        }
        catch (SecurityException e) {
            throw new PluginException(e);
        }
        catch (ClassCastException e) {
            throw new PluginException(e);
        }
    }
	
    /**
     * This method makes it possible to use specific (not molecular) plugin
     * results from other applications.
     * @param name the name of the plugin
     * @param mol a molecule
     * @param arg the parameter settings for the calculation plugin
     * @return the result of the plugin in String format
     * @throws PluginException
     */
    public static String getPluginResult(String name, Molecule mol, String arg)
            throws PluginException {
        // Result text is the plugin result, followed by " --- " and the error message if the
        // output is not OK, then " --- " and the remark if one exists.
        CalculatorPluginOutput output = getPluginOutput(name, arg, true);
        String result = output.getResult(mol);
        if (!output.isOK())
            result += " --- "+output.getErrorMessage();
        String remark = output.getRemark();
        if (remark != null)
            result += " --- "+remark;
        return result;
    }
    
    /**
     * This method makes it possible to use specific plugin results
     * from other applications.
     * @param name the name of the plugin
     * @param mol a molecule
     * @param arg the parameter settings for the calculation plugin
     * @return the specific result
     * @throws PluginException
     */
    public static double getPluginSpecResult(String name, Molecule mol, String arg)
            throws PluginException {
        // Unlike getPluginOutput(String, String, boolean), arg is not parsed into parameters here;
        // it goes to getSpecResult as given.
        name = name.toLowerCase();
        PluginConfig pd = (PluginConfig)plugins.get(name);
        if (pd == null)
            throw new PluginException("No plugin found with name: " + name);
        CalculatorPlugin plugin = getPlugin(pd.cl, pd.jar);
        CalculatorPluginOutput output = getPluginOutput(plugin, true);
        output.setPlugin(plugin);
        return output.getSpecResult(mol, arg);
    }
    
    /**
     * 1-based index of the last molecule read, including records that failed to read; reset in run
     * and used as the default molecule ID and in error messages.
     */
    private int molCount = 0;
    
    /**
     * Returns null at end of input. With ignoreError, a record that cannot be read is counted,
     * reported with its index, skipped with skipToNext, and reading continues with the next
     * record.
     */
    private Molecule readMol(MolImporter molimp, boolean ignoreError) 
            throws IOException {
        if (ignoreError) {
            while (true) {
                try {
                    Molecule mol = molimp.read();
                    if (mol != null)
                        molCount++;
                    return mol;
                }
                catch (IOException e) {
                    molCount++;
                    System.err.println("Error reading molecule: "+molCount);
                    System.err.println(e);
                    molimp.skipToNext();
                }
            }
        }
        else {
            Molecule mol = molimp.read();
            if (mol != null)
                molCount++;
            return mol;
        }
    }

    /**
     * Writes one molecule; with ignoreError a MolExportException is only reported, otherwise it is
     * rethrown to the caller.
     */
    private void write(Molecule mol, MolExporter exporter, boolean ignoreError)
            throws IOException {
        try {
            exporter.write(mol);
        }
        catch (MolExportException e) {
            if (!ignoreError)
                throw e;
            System.err.println("Error writing molecule: "+molCount);
            System.err.println(e);
        }
    }
    
    /**
     * Executes a full calculation: reads general options, prepares one output per plugin, collects
     * input sources, then processes each molecule from each source in order. Returns early on
     * conflicting output options or, without -g, on the first unexpected error.
     */
    private void run(CLQ calcClq, CLQ[] pluginClqs, String[] pluginNames) 
            throws Exception {
        int n = pluginClqs.length;
        String input = null;
        PrintStream os = null;
        String idTagOrFormat = null;
        
        CLQ.Parameter pNo = calcClq.lookup("-N", "--do-not-display", "", 
                2, false, false);
        boolean displayID = true;
        boolean displayHeader = true;
        if (pNo != null) {
            // Letters are matched anywhere in the value, so "ih", "hi" or "xi" all have an effect.
            String doNotDisplay = pNo.getString().toLowerCase();
            if (doNotDisplay.indexOf("i") != -1)
                displayID = false;
            if (doNotDisplay.indexOf("h") != -1)
                displayHeader = false;
        }
        
        boolean sdfOutput = calcClq.lookup("-S", "--sdf-output", "", 
                1, false, false) != null;
        boolean mrvOutput = calcClq.lookup("-M", "--mrv-output", "", 
                1, false, false) != null;
        if (sdfOutput && mrvOutput) {
            System.err.println("Options --sdf-output and --mrv-output are mutually exclusive.");
            return;
        }
        // Table mode: no molecule output, plugin results written as delimited text rows.
        boolean onlyPLUGIN = !sdfOutput && !mrvOutput;
        boolean verbose = calcClq.lookup("-v", "--verbose", "", 
                1, false, false) != null;
        boolean ignoreError = calcClq.lookup("-g", "--ignore-error", "", 
                1, false, false) != null;
        CLQ.Parameter pTag = calcClq.lookup("-t", "--tag", "", 
                2, false, false);
        String[] tags = new String[n];
        if (pTag != null) {
            String tag = pTag.getString();
            // With one plugin the -t value is the full tag; with several it is a prefix, so "-t
            // my" with plugin tags LOGD and LOGP gives myLOGD and myLOGP.
            if (n == 1)
                tags[0] = tag;
            else for (int i=0; i<n; i++) {
                PluginConfig pd = (PluginConfig)plugins.get(pluginNames[i]);
                tags[i] = tag + pd.tag;
            }
        }
        else for (int i=0; i<n; i++) {
            PluginConfig pd = (PluginConfig)plugins.get(pluginNames[i]);
            tags[i] = pd.tag;
        }
        CLQ.Parameter pIdTag = calcClq.lookup("-i", "--id", "", 
                2, false, false);
        if (pIdTag != null)
            idTagOrFormat = pIdTag.getString();
        
        CalculatorPluginOutput[] outputs = new CalculatorPluginOutput[n];

        // Tab between columns in table mode; in SDF/MRV mode results use the line separator.
        String separator = onlyPLUGIN ? "\t" : lineSep;

        CLQ.Parameter pOut = calcClq.lookup("-o", "--output", "", 
                2, false, false);
        if (pOut != null) {
            os = new PrintStream(new BufferedOutputStream(
                    new FileOutputStream(pOut.getString()))); 
        }
        else {
            os = new PrintStream(
                    new BufferedOutputStream(System.out));
        }
        
        // spec is true only in table mode, so plugin-specific output classes are tried only there.
        for (int i=0; i<n; i++) {
            PluginConfig pd = (PluginConfig)plugins.get(pluginNames[i]);
            Properties params = getPluginParams(pd.getParameterData(), pluginClqs[i]);
            CalculatorPlugin plugin = getPlugin(pd.cl, pd.jar);
            outputs[i] = getPluginOutput(plugin, onlyPLUGIN);
            outputs[i].setPlugin(plugin);
            outputs[i].setSeparator(separator);
            outputs[i].setParameters(params);
            outputs[i].setOutputStream(os);
            // If any plugin produces molecules or writes to the stream itself, ID and header are
            // turned off for the whole table, because rows would not line up.
            if (outputs[i].isMolecular() || outputs[i].isStreamOutput()) {
                displayID = false;
                displayHeader = false;
            }
        }
        
        Vector v = new Vector();
        int k=0;
        // Walks the general arguments first, then each plugin group; every argument that no option
        // consumed is taken as an input, either a file name or URL or an inline structure string
        // read from its bytes.
        for (CLQ clq = calcClq; 
                clq != null; 
                clq = (k < pluginClqs.length ? pluginClqs[k++] : null)) {
            String structure = null;
            while ((structure = clq.notUsed()) != null) {
                MolImporter importer = MFileFormatUtil.isURLOrFileName(structure) ?
                    new MolImporter(structure) : new MolImporter(
                            new ByteArrayInputStream(structure.getBytes()));
                v.addElement(importer);
            }
        }

        MolImporter[] in = null;
        // With no inputs on the command line, molecules are read from standard input.
        if (v.isEmpty())
            in = new MolImporter[] { new MolImporter(System.in) };
        else {
            int size = v.size();
            in = new MolImporter[size];
            for (int i=0; i<size; i++)
                in[i] = (MolImporter)v.elementAt(i);
        }
        
        // Only non-table mode needs an exporter; it writes to the same stream as the table would.
        MolExporter exporter = onlyPLUGIN ? null : 
                               sdfOutput ? new MolExporter(os, "sdf") : 
                               new MolExporter(os, "mrv");

        if (onlyPLUGIN && displayHeader) {
            StringBuffer s = new StringBuffer();
            if (displayID) {
                // The ID column header is the -i value when given, otherwise "id".
                s.append(idTagOrFormat != null ? idTagOrFormat : "id");
                s.append(separator);
            }
            for (int i=0; i<n; i++) {
                if (i>0)
                    s.append(separator);
                s.append(outputs[i].getHeader());
            }
            os.println(new String(s));
        }

        molCount = 0;
        StringBuffer errors = new StringBuffer();
        String result = null;
        Molecule target = null;
        
        for (int j=0; j<in.length; j++) {
            MolImporter molimp = in[j];
            while ((target = readMol(molimp, ignoreError)) != null) {
                String id = null;
                // ID lookup order: molecule property named by -i, then the molecule exported in
                // the format named by -i, then the molecule index.
                if (idTagOrFormat != null) {
                    id = target.getProperty(idTagOrFormat);
                    if (id == null) {
                        try {
                            id = target.exportToFormat(idTagOrFormat);
                        }
                        catch (MolExportException e) {
                            errors.append(lineSep+molCount+":\t"+
                                    "Could not determine molecule ID - "+e);
                            id = null;
                        }
                    }
                }
                if (id == null)
                    id = String.valueOf(molCount);

                if (onlyPLUGIN) {
                    StringBuffer s = new StringBuffer();
                    if (displayID) {
                        s.append(id);
                        s.append(separator);
                    }
                    for (int i=0; i<n; i++) {
                        if (i>0)
                            s.append(separator);
                        try {
                            result = outputs[i].getResult(target);
                        }
                        catch (PluginException e) {
                            System.err.println(lineSep+id+":\t"+e.getException());
                            errors.append(lineSep+id+":\t"+
                                    pluginNames[i]+": "+e.getMessage());
                            // Skips appending a result, so the row keeps the separator but leaves
                            // this column empty.
                            continue;
                        }
                        catch (Exception e) {
                            System.err.println("Error at molecule: "+molCount+ 
                                    " ID = "+id);
                            System.err.println(e);
                            e.printStackTrace();
                            // Without -g an unexpected error ends the run after flushing; the
                            // stream is closed only when it is a file, leaving standard output
                            // open.
                            if (!ignoreError) {
                                os.flush();
                                if (pOut != null)
                                    os.close();
                                return;
                            }
                            result = pluginNames[i] + ":FAILED";
                            errors.append(lineSep+id+"\t"+
                                    pluginNames[i]+": "+e.getMessage());
                        }
                        s.append(result);
                        if (!outputs[i].isOK())
                            errors.append(lineSep+id+":\t"+
                                    pluginNames[i]+": "+
                                    outputs[i].getErrorMessage());
                        String remark = outputs[i].getRemark();
                        if (remark != null)
                            errors.append(lineSep+id+":\t"+
                                    pluginNames[i]+": "+
                                    remark);
                    }
                    if (s.length() > 0)
                        os.println(new String(s));
                    // Standard output is flushed after each row so results appear as they are
                    // computed; file output is flushed at the end.
                    if (pOut == null)
                        os.flush();
                }
                
                else {
                    for (int i=0; i<n; i++) {
                        try {
                            if (sdfOutput) {
                                result = outputs[i].getResult(target);
                            }
                            else {
                                Molecule rmol = outputs[i].getResultMolecule(target);
                                if (rmol != null) {
                                    // Molecules without coordinates (dimension 0) get 2D
                                    // coordinates before export.
                                    if (rmol.getDim() == 0)
                                        rmol.clean(2, null);
                                    exporter.write(rmol);
                                }
                                else {
                                    errors.append(lineSep+id+"\t"+
                                            pluginNames[i]+": "+
                                            "no result molecule available");
                                }
                            }
                        }
                        catch (PluginException e) {
                            System.err.println(lineSep+id+"\t"+
                                    e.getException());
                            errors.append(lineSep+id+"\t"+
                                    pluginNames[i]+": "+e.getMessage());
                            // In SDF mode this also skips setting the tag, so the molecule is
                            // written without this plugin's result.
                            continue;
                        }
                        catch (Exception e) {
                            System.err.println("Error at molecule: "+molCount+ 
                                    " ID = "+id);
                            System.err.println(e);
                            e.printStackTrace();
                            if (!ignoreError) {
                                exporter.close();
                                return;
                            }
                            // The tag still gets a value so the SDF record shows which plugin
                            // failed.
                            result = "FAILED";
                            errors.append(lineSep+id+"\t"+
                                    pluginNames[i]+": "+e.getMessage());
                        }
                        
                        if (sdfOutput)
                            target.setProperty(tags[i], result);
                        if (!outputs[i].isOK())
                            errors.append(lineSep+id+":\t"+
                                    pluginNames[i]+": "+ 
                                    outputs[i].getErrorMessage());
                        String remark = outputs[i].getRemark();
                        if (remark != null)
                            errors.append(lineSep+id+":\t"+
                                    pluginNames[i]+": "+ remark);
                    }
                    
                    if (sdfOutput) {
                        if (target.getDim() == 0)
                            target.clean(2, null);
                        write(target, exporter, ignoreError);
                    }
                }
            }
        }
        
        // Outputs are closed before the exporter or stream, so anything they buffer is written
        // first.
        for (int i=0; i<n; i++)
            outputs[i].close();
        if (exporter != null)
            exporter.close();
        else {
            os.flush();
            if (pOut != null)
                os.close();
        }
        // Warnings and plugin errors collected during the run are printed only with -v.
        if (verbose && errors.length() > 0) {
            System.err.println();
            System.err.println("Calculation warnings:");
            System.err.println(new String(errors));
        }
    }

    /**
     * The application's entry point.
     *
     * @param args the command line arguments
     */
    public static void main(String[] args) throws Exception {
        // No arguments prints the general help with the plugin list and examples.
        if (args.length == 0) {
            System.out.println(helptext+
                    getAvailablePluginsHelpText(plugins)+
                    examplestext);
            return;
        }
        
        CLQ clq = new CLQ(args, null);
        int[] pluginIndices = getPluginNameIndices(args, plugins);
        int n = pluginIndices.length;
        
        if (n == 0) {
            if (clq.lookup("-h", "--help", "", 
                    1, false, false) != null)
                System.out.println(helptext+
                    getAvailablePluginsHelpText(plugins)+
                    examplestext);
            else {
                System.err.println("Calculation name is not found.");
                System.err.println(getAvailablePluginsHelpText(plugins));
            }
            return;
        }
        
        // Arguments before the first plugin name are general options and inputs; each plugin gets
        // the arguments up to the next plugin name. For "-S -t myLOGP mols.sdf logp -t
        // increments,logP -p 3" the general part has 4 entries and logp gets the last 4.
        String[] calcArgs = new String[pluginIndices[0]];
        System.arraycopy(args, 0, calcArgs, 0, pluginIndices[0]);
        String[] pluginNames = new String[n];
        String[][] pluginArgs = new String[n][];
        for (int i=0; i<n; i++) {
            pluginNames[i] = args[pluginIndices[i]].toLowerCase();
            int len = i<n-1 ? pluginIndices[i+1]-pluginIndices[i]-1 :
                    args.length-pluginIndices[i]-1;
            pluginArgs[i] = new String[len];
            System.arraycopy(args, pluginIndices[i]+1, pluginArgs[i], 0, len);
        }
        CLQ calcClq = new CLQ(calcArgs, null);
        CLQ[] pluginClqs = new CLQ[n];
        for (int i=0; i<n; i++) {
            pluginClqs[i] = new CLQ(pluginArgs[i], null);
            // The first plugin group containing -h prints that plugin's help and ends the program
            // without running anything.
            if (pluginClqs[i].lookup("-h", "--help", "", 
                    1, false, false) != null) {
                PluginConfig pd = (PluginConfig)plugins.get(pluginNames[i]);
                System.out.println(getPluginHelpText(pd));
                return;
            }
        }

        Calculator calculator = new Calculator();
        calculator.run(calcClq, pluginClqs, pluginNames);
    }

    /**
     * Turns a missing class into NoClassDefFoundError, an unchecked error, so the lazy caches can
     * be filled inside expressions.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    
    /**
     * One parsed plugin entry from the config; group and parameters are empty strings when marked
     * with a dash in the config, and name keeps the key's original case.
     */
    private static class PluginConfig {

        String name = null;
        String cl = null;
        String jar = null;
        String group = null;
        String parameters = null;
        String tag = null;
        String description = null;
        String helptext = null;
        String exampletext = null;

        public PluginConfig(String name, String cl, String jar, String group,
                String parameters, String tag, String description, String helptext,
                String exampletext) {
            this.name = name;
            this.cl = cl;
            this.jar = jar;
            this.group = group;
            this.parameters = parameters;
            this.tag = tag;
            this.description = description;
            this.helptext = helptext;
            this.exampletext = exampletext;
        }

        /**
         * Splits parameters like "p=precision:2;t=type" into {"p","precision","2"} and
         * {"t","type",null}: short name, long name, optional default. Returns null when no
         * parameters are configured, which getPluginParams treats as none.
         */
        public String[][] getParameterData() {
            if (parameters == null || parameters.trim().length() == 0) {
                return null;
            }
            StringTokenizer st = new StringTokenizer(parameters, ";");
            String[][] p = new String[st.countTokens()][3];
            int t = 0;
            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                int k = token.indexOf('=');
                // The colon is searched from the equals sign on, so a colon inside the short name
                // is not taken as the default separator.
                int l = token.indexOf(':', k);
                p[t][0] = token.substring(0, k);
                if (l != -1) {
                    p[t][1] = token.substring(k + 1, l);
                    p[t][2] = token.substring(l + 1);
                } else {
                    p[t][1] = token.substring(k + 1);
                    p[t][2] = null;
                }
                t++;
            }

            return p;
        }

        public String toString() {
            return name + ", " + cl + "," + description + ", " + tag + ", " +
                   helptext;
        }
    }
}
