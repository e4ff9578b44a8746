package beldetia.alchemist.configbuilder;

import beldetia.alchemist.AlchemistBanner;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Vector;

import javax.swing.event.SwingPropertyChangeSupport;
import javax.swing.filechooser.FileFilter;

import org.dom4j.Element;

/**
 * Abstract class for <code>ConfigItemGroup</code>-s. A <code>ConfigItemGroup</code>
 * describes an overall configuration in the frame of BeldeTia Config Builder. 
 * <code>ConfigItemGroup</code> contains methods to access the
 * configuration items belonging to a given configuration.
 */
public abstract class ConfigItemGroup implements PropertyChangeListener {
    /** The comment tag that notifies XML users that this configuration file is created with BeldeTia Config Builder. */
    protected static final String creationNote = "<!-- This configuration file is created with BeldeTia Config Builder -->";
    /** The new line <code>String</code> variable used on the current platform. */
    protected static final String newLine = System.getProperty("line.separator");
    /** Stores the configuration items belonging to this configuration. */
    protected ConfigItem[] configItemArray = null;
    /** Item for change notifications. See <code>PropertyChangeSupport</code> for details. */
    protected final PropertyChangeSupport notifier;
    /** Presentation chooser. */
    protected PresentationChooser presentationChooser = new PresentationChooser();
    /** Empty panel for items that need no further configuration. */
    private static final ConfigItemPanel emptyPanel = new EmptyPanel();
    /** The <code>String</code> path where the icon for wrongly configured configuration items resides. */
    public static final String BADLY_CONFIGURED_ICON = "/beldetia/alchemist/configbuilder/images/exclamation.jpg";
    
    /**
     * Default constructor.
     */
    protected ConfigItemGroup() {
        // The group itself is the event source; propertyChange forwards events it receives to the
        // notifier's listeners.
        notifier = new PropertyChangeSupport(this);
    }
    
    /**
     * Returns the header of the XML document of the configuration.
     * 
     * @return The header of the XML document of the configuration.
     */
    public abstract String getHeader();
    
    /**
     * Returns the footer of the XML document of the configuration.
     * 
     * @return The footer of the XML document of the configuration.
     */
    public abstract String getFooter();
    
    /**
     * Returns the set of configuration items from the specified <code>Element</code> instance.
     * The implementation of this method should contain details of configuration items belonging
     * to a given configuration.
     * 
     * @param e The XML element to read the configuration items from.
     * 
     * @return The set of configuration items.
     */
    public abstract Vector getItemsFromXML(Element e);    
     
    /**
     * Returns the specific banner of the configuration.
     * 
     * @return The specific banner of the configuration.
     */
    public abstract AlchemistBanner getAlchemistBanner();
    
    /**
     * Returns the correspondent empty panel for this configuration.
     * 
     * @return The empty panel.
     */
    public ConfigItemPanel getEmptyPanel() {
        // One static panel is shared by every group, so state set on it, such as read-only, is
        // seen by all of them.
        return emptyPanel;
    }
    
    /**
     * Returns the configuration item with the given index.
     * 
     * @param Index The index of the configuration item.
     * 
     * @return The configuration item with the given index.
     */
    public ConfigItem getItem(int Index) {
        // A missing array or an out-of-range index yields null rather than an exception.
        if(configItemArray != null && Index >= 0 && Index < configItemArray.length) {
            return configItemArray[Index];
        }
        return null;
    }
    
    /**
     * Returns the configuration item with the given name.
     * 
     * @param itemName The name of the configuration item.
     * 
     * @return The configuration item with the given name.
     */
    public ConfigItem getItem(String itemName) {
        if(configItemArray != null) {
            for(int i = 0; i < configItemArray.length; ++i) {
                // Matching ignores case and the first match wins. itemName must not be null, and
                // the array must not hold null entries.
                if(itemName.equalsIgnoreCase(configItemArray[i].getItemName())) {
                    return configItemArray[i];
                }
            }
        }
        return null;
    }
    
    /**
     * Returns the configuration item with the given XML tag.
     * 
     * @param xmlTag The tag of the configuration item.
     * 
     * @return The configuration item with the given XML tag.
     */
    public ConfigItem getItemByTag(String xmlTag) {
        if(configItemArray != null) {
            for(int i = 0; i < configItemArray.length; ++i) {
                // Matching ignores case and the first match wins; items whose tag is null never
                // match.
                if(xmlTag.equalsIgnoreCase(configItemArray[i].getXmlTag())) {
                    return configItemArray[i];
                }
            }
        }
        return null;
    }
    
    /**
     * Returns the complete array of the configuration items for this configuration.
     * 
     * @return The complete array of the configuration items for this configuration.
     */
    public ConfigItem[] getItemArray() {
        // This is the internal array itself, not a copy, and it may be null.
        return configItemArray;
    }
    
    /**
     * Notifies the system that something happend on the Config Builder side.
     * 
     * @param spcargument The turned on and off property's <code>SwingPropertyChangeSupport</code> object.
     * @param userData The user data is a set that describes the turned on and off properties itself.
     * See implementation for further details.
     */
    protected abstract void notifyAlchemist(SwingPropertyChangeSupport spcargument, Object[] userData);
    
    /**
     * Returns the path of the last <code>ConfigBuilding</code> dialog's path, the default directory.
     * 
     * @return The path of the last <code>ConfigBuilding</code> dialog's path.
     */
    protected abstract String getLastConfigPath();
    
    /** 
     * Returns the path where the generic configuration file defined for this 
     * configuration is located.
     * 
     * @return The path where the generic configuration file defined for this 
     * configuration is located.
     */
    protected abstract String getItemGroupConfigurationFilePath();
    
    /**
     * Starts the configuration items's specific editor.
     */
    public abstract void startItemGroupEditor();
    
    /**
     * Forwards the property change event to the listeners of the notifier.
     *
     * @param evt The property change event to be transmitted.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        // PropertyChangeSupport does not fire when the old and new values are equal and non-null.
        notifier.firePropertyChange(evt);
    }
    
    //----------------------------------------------------------
    // File Filter related methods
    //----------------------------------------------------------
    
    public FileFilter[] getOpenFileFilters() {
        // Opening accepts only files with the "xml" extension.
        FileFilter[] openFileFilters = { FileFilterFactory.createFileFilter("Configuration File", new String[] { "xml" }) };
        return openFileFilters;
    }
    
    public FileFilter[] getSaveFileFilters() {
        // Saving uses the same single "xml" filter as opening, built anew on each call.
        FileFilter[] openFileFilters = { FileFilterFactory.createFileFilter("Configuration File", new String[] { "xml" }) };
        return openFileFilters;
    }
    
    public String[] getValidSaveFileExtensions() {
        // This must stay in step with the extension in getSaveFileFilters.
        String[] vsve = { "xml" };
        return vsve;
    }

}
