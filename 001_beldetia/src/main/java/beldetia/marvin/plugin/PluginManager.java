/*
 * Loads plugin menu definitions into a PluginFactory and answers string-named callbacks from a
 * MolPanel about them. init must run first: it reads the comma-separated resource names from the
 * panel's "toolfiles" parameter, or the default config when that parameter is absent, and merges
 * them all into one factory. The menu queries (count, menu, key, mnemonic, group, group mnemonic)
 * and "saveParameterSettings" go straight to the factory. Any other callback name is forwarded to
 * a CalculatorPluginManager that shares the same factory and panel.
 */
package beldetia.marvin.plugin;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.Environment;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.StringTokenizer;

public class PluginManager implements CallbackIface {
    
    
    //------------------------------------------------------------------------------------//
    // Static fields.
    //------------------------------------------------------------------------------------//
    
    private static final String CONFIG_PARAM = "toolfiles";
    
    
    //------------------------------------------------------------------------------------//
    // Fields.
    //------------------------------------------------------------------------------------//

    private PluginFactory factory = null;
    private CalculatorPluginManager cpm = null;
    private MolPanel mpan = null;

    
    //------------------------------------------------------------------------------------//
    // Public methods.
    //------------------------------------------------------------------------------------//

    public Object callback(String callback, Object arg) {
        if (callback.equals("init")) {
            boolean res = init((MolPanel) arg);
            // Returning this tells the caller that plugins are available; null means the factory
            // ended up empty.
            return res ? this : null;
        } else if (callback.equals("saveParameterSettings")) {
            factory.saveParameterSettings(); 
            return null;
        } else if (callback.equals("getCount")) {
            return new Integer(factory.getCount());
        } else if (callback.equals("getMenu")) {
            return factory.getMenu(((Integer) arg).intValue());
        } else if (callback.equals("getKey")) {
            return factory.getKey(((Integer) arg).intValue());
        } else if (callback.equals("getMnemonic")) {
            return new Character(factory.getMnemonic(((Integer) arg).intValue()));
        } else if (callback.equals("getGroup")) {
            return factory.getGroup(((Integer) arg).intValue());
        } else if (callback.equals("getGroupMnemonic")) {
            return new Character(factory.getGroupMnemonic(((Integer) arg).intValue()));
        } else {
            // Built on the first unrecognised callback and reused afterwards, so it sees the
            // factory and panel that init set.
            if (cpm == null)
                cpm = new CalculatorPluginManager(factory, mpan);
            return cpm.callback(callback, arg);
        }
    }
    
    public boolean init(MolPanel mpan) {
        
        this.mpan = mpan;
        factory = new PluginFactory();
        
        Properties props;
        
        String config = (String) mpan.callback("getParameter", CONFIG_PARAM);
        if (config != null) {
            // Every file is loaded into the same factory, whose load adds to the records already
            // there. A file that fails to parse is reported through the panel and skipped, and the
            // remaining files still load.
            for (StringTokenizer stc = new StringTokenizer(config, ","); stc.hasMoreTokens();) {
                String filename = stc.nextToken();
                // Names become absolute resource paths, e.g. "tools.properties" becomes
                // "/tools.properties".
                if (!filename.startsWith("/")) filename = "/" + filename;
                props = readConfig(filename);
                if (props != null) {
                    try {
                        factory.load(props);
                    } catch (PluginException pe) {
                        mpan.callback("error",
                            new Object[] {pe, "Could not load Tools menu from: " + filename});
                    }
                }
            }
        } else {
            try {
                factory.load();
            } catch (PluginException pe) {
                mpan.callback("error",
                    new Object[] {pe, "Could not load default Tools menu from:\n/xjars/" + PluginFactory.DEFAULT_CONFIG_FILE});
            }
        }
        
        // An empty factory is discarded, so init returns false when no file yielded any plugin
        // record.
        if (factory.getCount() == 0)
            factory = null;
        
        return (factory != null);
    }
    
    /**
     * Returns null both when the resource is missing and when it cannot be read. Only a read error
     * is reported through the panel; a missing file is just logged to stderr.
     */
    private Properties readConfig(String filename) {

        Properties props = new Properties();
        InputStream is = Environment.getResourceAsStream(
            pluginManagerClass == null ? (pluginManagerClass = lookupClass("beldetia.marvin.plugin.PluginManager")) : pluginManagerClass,
            filename);
        if (is != null) {
            try {
                props.load(new BufferedInputStream(is));
            } catch (IOException ioe) {
                mpan.callback("error",
                    new Object[] {ioe, "Could not load config file: " + filename});
                return null;
            }
        } else {
            System.err.println("Config file not found: " + filename);
            return null;
        }
        
        return props;
    }

    /**
     * Filled in by lookupClass on first use in readConfig, then reused.
     */
    static Class pluginManagerClass;

    /**
     * Turns a checked ClassNotFoundException into an unchecked NoClassDefFoundError so callers
     * need no try block.
     */
    static Class lookupClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
