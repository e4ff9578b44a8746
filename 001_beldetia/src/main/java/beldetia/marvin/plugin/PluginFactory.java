package beldetia.marvin.plugin;

import beldetia.marvin.io.PositionedInputStream;
import beldetia.marvin.modules.LicenseManager;
import beldetia.marvin.plugin.gui.OptionsPane;
import beldetia.marvin.plugin.gui.ParameterPanelCreator;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.util.DotfileUtil;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Properties;

import javax.swing.SwingUtilities;

/**
 * Reads plugin definitions from property files and keeps them as PluginRecords sorted by key. Each
 * record loads its plugin, display, parameter panel and options pane only when first asked for.
 */
public class PluginFactory {

    //------------------------------------------------------------------------------------//
    // Static fields.
    //------------------------------------------------------------------------------------//
    
    public final static String DEFAULT_CONFIG_FILE = "plugins.properties";

    /**
     * Matched case-insensitively against the eighth field of a definition; a match loads the
     * plugin while the definitions are read.
     */
    public final static String PRELOAD = "PRELOAD";
    /**
     * Matched case-insensitively against the seventh field. Any other value, or a missing field,
     * leaves parameter panels enabled.
     */
    public final static String NOPARAMS = "NOPARAMS";

    /**
     * Fetched on the first license field handler and then shared by every record of every factory.
     */
    private static LicenseManager LM = null;

    private static ParameterPanelCreator ppc = new ParameterPanelCreator();
    
    //------------------------------------------------------------------------------------//
    // Fields.
    //------------------------------------------------------------------------------------//
    
    private Component parent = null;
    /**
     * Handed to each OptionsPane when it is built; panes built earlier keep the old listener.
     */
    private ActionListener okActionListener = null;
    private Properties parameters = new Properties();
    /**
     * Null until the first load; every index accessor and saveParameterSettings need load to have
     * run.
     */
    private PluginRecord[] records = null;


    //------------------------------------------------------------------------------------//
    // Public methods.
    //------------------------------------------------------------------------------------//
    
    /**
     * Sets the listener that will receive the "OK" action of the options pane.
     * @param l ActionListener
     */ 
    public void setOKActionListener(ActionListener l) {
        okActionListener = l;
    }

    /**
     * Sets the parent component that will be passed to the parameter panels.
     * @param comp
     */    
    public void setParentComponent(Component comp) {
        // Records read parent when they build a panel, display or options pane. Set it before the
        // first get, since built objects are cached and keep the old value.
        parent = comp;
    }
    
    /**
     * Creates parameter panel using {@link beldetia.marvin.plugin.gui.ParameterPanelCreator}.
     * This method assumes that there is a parameter file for this plugin class.
     * The name of the parameter file is
     *   "/xjars/" + name.substring(name.lastIndexOf(".") + 1)) + "Parameters.xml". 
     * @param name Plugin class name
     * @param parent Parent component of the exported parameters panel
     * @return Handler for the generated parameter panel, or null if there is no parameter file.
     * @throws PluginException If the user settings could not be read
     *         and the panel definition exists.
     */
    public static ParameterPanelHandler createDefaultParameterPanel(String name, Component parent)
        throws PluginException {
        // With no dot in the name the whole name is used. For "a.b.FooPlugin" this reads the
        // resource "/xjars/FooPluginParameters.xml".
        int i = name.lastIndexOf(".");
        String filename = name.substring(i + 1);
        filename = "/xjars/" + filename + "Parameters.xml";
        InputStream is = Environment.getResourceAsStream(
            pluginFactoryClass == null ? (pluginFactoryClass = lookupClass("beldetia.marvin.plugin.PluginFactory")) : pluginFactoryClass,
            filename);
        if (is != null) {
            try {
                // For the example above this reads "FooPluginParameters.properties", the same name
                // saveParameterSettings writes. Settings are null when the environment is
                // untrusted or the file does not exist.
                Properties settings = readUserProperties(
                    filename.substring(filename.lastIndexOf("/") + 1,
                                    filename.lastIndexOf(".xml")) + ".properties");
                return ppc.createPanel(name, parent, new PositionedInputStream(is), settings);
            } catch (IOException ioe) {
                throw new PluginException("Could not read user settings.", ioe);
            }
        } else
            return null;
    }
    
    /**
     * Reads the plugin definitions from the property file
     *   PluginFactory.DEFAULT_CONFIG_FILE in the directory
     *   /xjars.
     * @throws PluginException If the plugin configuration could not be read
     *         or one of the properties has an invalid format.    
     */    
    public void load() throws PluginException {
        load("/xjars/" + DEFAULT_CONFIG_FILE);
    }

    /**
     * Reads the plugin definitions from the specified property file
     * which can be a system resource.
     * @param filename Name of the property file.
     * @throws PluginException If the plugin configuration could not be read
     *         or one of the properties has an invalid format.    
     */    
    public void load(String filename) throws PluginException {
        try {
            // A missing resource gives empty properties, so this adds nothing and does not throw.
            load(readSystemProperties(filename));
        } catch (IOException ioe) {
            throw new PluginException("Could not read plugin properties: " + filename, ioe);
        }
    }

    /**
     * Adds the definitions in props to those already loaded, then sorts them and makes menu names
     * unique. Each key is a plugin key; each value is a field list separated by its own first
     * character.
     */
    public void load(Properties props) throws PluginException {

        ArrayList recordList = new ArrayList();

        // Add current records.
        if (records != null) {
            // Records accumulate across calls, so several config files can feed one menu.
            recordList.addAll(Arrays.asList(records));
        }

        // Read.
        for (Enumeration e = props.propertyNames(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            String prop = props.getProperty(key);
            // The first character is the field delimiter, so a value needs at least that
            // character.
            char delim = prop.charAt(0);
            String[] data = new String[8];
            boolean isPreLoad = false;
            // Splits on the delimiter, and the end of the string closes the last field.
            // "|a.B|x.jar|Menu" gives data[0]="a.B", data[1]="x.jar", data[2]="Menu"; fields not
            // given stay null.
            for (int i = 1, k = 0, s = 1, len = prop.length(); i <= len; ++i) {
                if (i == len || prop.charAt(i) == delim) {
                    // Throwing here aborts the whole call before records is reassigned, so the
                    // earlier records stay as they were. Plugins already preloaded in this call
                    // stay loaded.
                    if (k >= data.length)
                        throw new PluginException("Too many fields in configuration\nline: " + key + "=" + prop);
                    data[k++] = prop.substring(s, i);
                    s = i + 1;
                }
            }
            // key rec_string = "class_name|jar_file|menu|mnemonic|group|groupmnemonic|hasparams|PRELOAD"
            PluginRecord record = new PluginRecord(key, data[0], data[1], data[2], data[3], data[4], data[5], !NOPARAMS.equalsIgnoreCase(data[6]));
            recordList.add(record);

            // A failed preload is only logged; the record is still kept and loading is retried on
            // first use.
            if (PRELOAD.equalsIgnoreCase(data[7])) {
                // Preload calculator.
                try {
                    record.loadPlugin();
                } catch (PluginException pe) {
                    System.err.println("Could not preload plugin: " + record.key + " - " + data[1]);
                    System.err.println(pe);
                    pe.printStackTrace();
                }
            }
        }
        
        // The only place records is replaced, after every line has parsed.
        records = new PluginRecord[recordList.size()];
        recordList.toArray(records);
        // Sorted by the property key, with null keys last. Records from an earlier load already
        // carry their menu name as key.
        Arrays.sort(records);
        
        // Make every menu string unique.
        makeUniqueMenus();
    }
    
    /**
     * Gives each record a menu name not used by any record before it in the array, and makes that
     * name its key. Three records named "Foo" become "Foo", "Foo 1" and "Foo 2". Records without a
     * menu keep their property key.
     */
    private void makeUniqueMenus() {
        
        for (int n = 0; n < records.length; n++) {
            String menu = records[n].menu;
            if (menu != null) {
                for (int i = 0, k = 1; i < n; i++) {
                    if (menu.equals(records[i].menu)) {
                        // The suffix is added to the original name, not to the last candidate, and
                        // the scan restarts because the new name may clash with an earlier record.
                        menu = records[n].menu + " " + k++;
                        // One more round with the new name.
                        i = -1;
                    }
                }
                records[n].menu = menu;
                // From here on, getPluginIndex and getKey see the menu name rather than the
                // property name.
                records[n].key = menu;
            }
        }
    }

    /**
     * Unlike readUserProperties, a missing file gives empty properties rather than null.
     */
    private Properties readSystemProperties(String filename) throws IOException {
        Properties props = new Properties();
        InputStream is = Environment.getResourceAsStream(
            pluginFactoryClass == null ? (pluginFactoryClass = lookupClass("beldetia.marvin.plugin.PluginFactory")) : pluginFactoryClass,
            filename);
        if (is != null)
            props.load(new BufferedInputStream(is));
        else
            System.err.println("Config file not found: " + filename);
        return props;
    }

    private static Properties readUserProperties(String filename) throws IOException {
        // Null means no user settings: no file access when untrusted, or no file yet.
        if (Environment.UNTRUSTED) {
            return null;
        } else {
            File file = DotfileUtil.getDotFile(filename);
            if (!file.exists())
                return null;
            Properties props = new Properties();
            InputStream is = new BufferedInputStream(new FileInputStream(file));
            props.load(is);
            return props;
        }
    }
    
    /**
     * Saves plugin parameters.
     */    
    public synchronized void saveParameterSettings() {
        // Only records whose parameter panel has been loaded write anything.
        for (int i = 0; i < records.length; ++i)
            records[i].saveParameterSettings();
    }

    /**
     * Returns the number of plugins.
     */
    public int getCount() {
        return records.length;
    }
    
    /**
     * Returns the menu name of the i'th plugin.
     */
    public String getMenu(int i) {
        return records[i].menu;
    }
    
    /**
     * Returns the key (unique string ID) of the i'th plugin.
     */
    public String getKey(int i) {
        return records[i].key;
    }
    
    /**
     * Returns the mnemonic character of the i'th plugin.
     */
    public char getMnemonic(int i) {
        return records[i].mnemonic;
    }
    
    /**
     * Returns the group of the i'th plugin.
     */
    public String getGroup(int i) {
        return records[i].group;
    }

    /**
     * Returns the mnemonic character of the i'th group.
     */
    public char getGroupMnemonic(int i) {
        return records[i].groupmnemonic;
    }

    /**
     * Returns the corresponding ParameterPanelHandler for the i'th plugin.
     * @param i Plugin index.
     */
    public ParameterPanelHandler getParameterPanel(int i)
        throws PluginException {
        return records[i].getParameterPanel();
    }
    
    /**
     * Returns the corresponding OptionsPane for the i'th plugin.
     * @param i Plugin index.
     */
    public OptionsPane getOptionsPane(int i)
        throws PluginException {
        return records[i].getOptionsPane();
    }
    
    /**
     * Returns an loaded instance of the i'th plugin.
     * @param i Plugin index.
     */
    public CalculatorPlugin getPlugin(int i)
        throws PluginException {
        return records[i].getPlugin();
    }
    
    /**
     * Returns the loaded display of the i'th plugin.
     * @param i Plugin index.
     */
    public CalculatorPluginDisplay getDisplay(int i)
        throws PluginException {
        return records[i].getDisplay();
    }
    
    /**
     * Returns <code>true</code> if the i'th plugin has parameter panels.
     * @param i Plugin index.
     */
    public boolean hasParameters(int i) {
        return records[i].params;
    }
    
    /**
     * Returns <code>true</code> if the options pane of the i'th plugin is loaded.
     * @param i Plugin index.
     */
    public boolean isOptionsPaneLoaded(int i) {
        return records[i].opane != null;
    }

    /**
     * 
     * @param key Plugin record key
     * @return The index of the plugin with the given key. If not plugin is found with the key -1 will be returned.
     * 
     */
    public int getPluginIndex(String key) {
        // Returns the first match. After load, keys of records with a menu equal their unique menu
        // name.
        for (int i = 0; i < records.length; ++i) {
            if (key.equals(records[i].key)) return i;
        }

        return -1;
    }


    //------------------------------------------------------------------------------------//
    // Class PluginRecord.
    //------------------------------------------------------------------------------------//
    
    public class PluginRecord implements Comparable {
        
        //--------------------------------------------------------------------------------//
        // Fields.
        //--------------------------------------------------------------------------------//
        
        String key = null;
        /**
         * May be null until resolved from the jar's "Plugin-Class" manifest attribute; once
         * resolved it is stored.
         */
        String cl = null;
        String jar = null;
        String menu = null;
        String group = null;
        char mnemonic = ' ';
        char groupmnemonic = ' ';
        boolean params = true;
        
        private CalculatorPlugin plugin = null;
        private CalculatorPluginDisplay display = null;
        private ParameterPanelHandler panel = null;
        private OptionsPane opane = null;
        
    
        //--------------------------------------------------------------------------------//
        // Constructors.
        //--------------------------------------------------------------------------------//

        PluginRecord(String key, String cl, String jar,
            String menu, String menmon, String group, String groupmon, boolean params)
            throws PluginException {
            // Checked before empty strings are turned into null, so an empty class with no jar
            // passes here and fails later in readClassName.
            if (cl == null && jar == null)
                throw new PluginException("Neither class name nor jar is specified for plugin key: " + key);
            this.key = key;
            this.cl = (cl != null && cl.length() > 0) ? cl : null;
            this.jar = (jar != null && jar.length() > 0) ? jar : null;
            this.menu = menu;
            this.mnemonic = menmon != null && menmon.length() != 0 ? menmon.charAt(0) : ' ';
            this.group = group;
            this.params = params;
            this.groupmnemonic = groupmon != null && groupmon.length() != 0 ? groupmon.charAt(0) : ' ';
        }
        
    
        //--------------------------------------------------------------------------------//
        // Public methods.
        //--------------------------------------------------------------------------------//

        public int compareTo(Object obj) {
            // Null keys sort after all others.
            if (key == null)
                return 1;
            PluginRecord r = (PluginRecord) obj;
            if (r.key == null)
                return -1;
            return key.compareTo(r.key);
        }

        public synchronized void saveParameterSettings() {
            if (panel == null)
                return;
            if (Environment.UNTRUSTED) {
                return;
            } else {
                // cl is always set when panel is, because loading a panel or display resolves it.
                // For "a.b.FooPlugin" this writes "FooPluginParameters.properties".
                String filename = cl.substring( cl.lastIndexOf(".") + 1);
                try {
                    OutputStream os = DotfileUtil.create(filename + "Parameters.properties");
                    // parameters is the factory's single Properties, shared by all records, so it
                    // still holds entries gathered from records saved before this one.
                    panel.getStoredParameters(parameters);
                    parameters.store(os, filename + " parameter settings");
                    os.flush();
                    os.close();
                } catch (IOException ioe) {
                    System.err.println("Could not save plugin parameter settings for: " + filename);
                    System.err.println(ioe);
                }
            }
        }
    
        /**
         * The get methods lock the record, so each lazy load runs at most once per record.
         */
        public synchronized ParameterPanelHandler getParameterPanel()
            throws PluginException {
            loadParameterPanel();
            return panel;
        }
        
        public synchronized OptionsPane getOptionsPane()
            throws PluginException {
            loadOptionsPane();
            return opane;
        }
        
        public synchronized CalculatorPlugin getPlugin()
            throws PluginException {
            loadPlugin();
            return plugin;
        }
        
        public synchronized CalculatorPluginDisplay getDisplay()
            throws PluginException {
            loadDisplay();
            return display;
        }
        
    
        //--------------------------------------------------------------------------------//
        // Private methods.
        //--------------------------------------------------------------------------------//

        private void loadParameterPanel() 
            throws PluginException {
            // Without parameters no panel is made and no exception is thrown; getParameterPanel
            // then returns null.
            if (!params)
                return;
            if (panel != null)
                return;
            // A loaded display supplies the panel. Otherwise the XML definition is tried first and
            // the display only as a fallback.
            if (display != null) {
                panel = display.getParameterPanel();
            } else {
                if (cl == null)
                    cl = readClassName();
                panel = createDefaultParameterPanel(cl, parent);
                // If no parameter file exists, the panel is taken
                // from the plugin display.
                if (panel == null) {
                    // loadDisplay passes the still-null panel to the display before the display's
                    // own panel is read back.
                    loadDisplay();
                    panel = display.getParameterPanel();
                }
            }
            if (panel != null) {
                LicenseFieldHandler lfh = panel.getLicenseFieldHandler();
                if (lfh != null) {
                    lfh.setPluginRecord(this);
                    if (LM == null)
                        LM = LicenseManager.get();
                    lfh.setLicense(LM.getUserLicense(cl));
                }
            } else {
                // Reached only when neither the XML definition nor the display gives a panel.
                throw new PluginException("Could not load parameter panel for class: " + cl);
            }
        }
        
        private void loadOptionsPane()
            throws PluginException {
            if (!params)
                return;
            if (opane != null)
                return;
            if (panel == null)
                loadParameterPanel();
            String header = (menu != null) ? menu : "";
            // The owner is the nearest Dialog above parent, else the nearest Frame. With no parent
            // or no such ancestor the pane has no owner.
            Dialog pd = (Dialog)SwingUtilities.getAncestorOfClass(
                dialogClass == null ? (dialogClass = lookupClass("java.awt.Dialog")) : dialogClass, parent);
            if (pd != null) {
                opane = new OptionsPane(pd, key, header, panel, okActionListener);
            } else {
                Frame pw = (Frame)SwingUtilities.getAncestorOfClass(
                    frameClass == null ? (frameClass = lookupClass("java.awt.Frame")) : frameClass, parent);
                if (pw != null) {
                    opane = new OptionsPane(pw, key, header, panel, okActionListener);
                } else {
                    opane = new OptionsPane(key, header, panel, okActionListener);
                }
            }
            
            // Positioning is best effort: any failure of the reflective call is ignored and the
            // pane keeps its default place.
            if (parent != null) {

                // Show the option pane in a relative position to the parent,
                // calling setLocationRelativeTo through reflection.
                try {
                    Method m = (windowClass == null ? (windowClass = lookupClass("java.awt.Window")) : windowClass).getMethod(
                        "setLocationRelativeTo",
                        new Class[] {(componentClass == null ? (componentClass = lookupClass("java.awt.Component")) : componentClass)});
                    m.invoke(opane, new Object[] {parent});
                }
                catch (Exception ex) { // Ignore exception.
                }
            }
        }
        
        private void loadPlugin()
            throws PluginException {
            if (plugin != null)
                return;
            // The resolved name is kept, so the manifest is read once per record.
            if (cl == null)
                cl = readClassName();
            plugin = CalculatorPlugin.create(cl, jar);
        }

        private void loadDisplay()
            throws PluginException {
            if (display != null)
                return;
            loadPlugin();
            // For class "a.b.FooPlugin" this looks for "a.b.FooPluginDisplay" through the plugin's
            // loader; without one the generic display class is used.
            Class dispclass = plugin.loadClass(cl + "Display");
            if (dispclass == null)
                dispclass = calculatorPluginDisplayClass == null ? 
                        (calculatorPluginDisplayClass = lookupClass("beldetia.marvin.plugin.CalculatorPluginDisplay")) 
                        : calculatorPluginDisplayClass;
            try {
                display = (CalculatorPluginDisplay) dispclass.newInstance();
            } catch (InstantiationException e) {
                throw new PluginException(e);
            } catch (IllegalAccessException e) {
                throw new PluginException(e);
            } catch (SecurityException e) {
                throw new PluginException(e);
            } catch (ClassCastException e) {
                throw new PluginException(e);
            }

            // The plugin's progress monitor comes from the display, so it is wired only after the
            // display has its parent.
            display.setPlugin(plugin);
            display.setParent(parent);
            display.setTitle(menu);
            display.setParameterPanel(panel);
            MProgressMonitor pmon = display.getProgressMonitor(parent);
            plugin.setProgressMonitor(pmon);
        }
        
        private String readClassName() throws PluginException {
            if (jar == null) {
                throw new PluginException("No class specified for plugin: " + key);
            }
            // A class name is needed to load anything; without a jar or this attribute the record
            // cannot be used.
            String clattr = CalculatorPlugin.readAttribute("Plugin-Class", jar);
            if (clattr == null) {
                throw new PluginException("No class specified for plugin: " + key);
            }
            return clattr;
        }
    }

    /**
     * Class objects cached on first use through lookupClass.
     */
    static Class pluginFactoryClass;


    static Class dialogClass;


    static Class frameClass;


    static Class componentClass;


    static Class windowClass;


    static Class calculatorPluginDisplayClass;

    /**
     * A missing class surfaces as NoClassDefFoundError, not as a checked exception.
     */
    static Class lookupClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
