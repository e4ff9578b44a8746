package beldetia.alchemist.configbuilder;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.LinkedList;

import javax.swing.ImageIcon;

/**
 * Abstract class for <code>ConfigItem</code>-s. A <code>ConfigItem</code> is
 * standalone element of configuration. Every type of a configurable element has
 * a different <code>ConfigItem</code> that contains all of the parametres of
 * the given configurable element. For example, Clients command is a
 * <code>ConfigItem</code>, Pools element is a <code>ConfigItem</code> and
 * every configurable part of Argus processing (importer, destination, pool, threads)
 * is a different <code>ConfigItem</code>.<br>
 * <code>ConfigItem</code> is a container class for related GUI elements and
 * XML data members. Every <code>ConfigItem</code> has to have a related XML
 * tag and has to have the ability to generate this tag - to generate XML data
 * with consideration of its data members. Every Alchemist related configuration
 * element must be implemented as a <code>ConfigItem</code>.
 */
public abstract class ConfigItem implements Transferable {
    /**
     * Version ID.
     */
    private static final long serialVersionUID = -7647348933423874397L;

    /**
     * The <code>DataFlavor</code> instance of this class.
     */
    public static final DataFlavor flavor =
        new DataFlavor(ConfigItem.configItemClass == null
                ? (ConfigItem.configItemClass =
                        classForName("beldetia.alchemist.configbuilder.ConfigItem"))
                : ConfigItem.configItemClass, "ConfigItem");
    /**
     * Member variable for the name of the <code>ConfigItem</code>.
     */
    private String itemName = null;
    /**
     * Member variable for the XML tag of the <code>ConfigItem</code>.
     */
    private String xmlTag = null;
    /**
     * Member variable for the help text of the <code>ConfigItem</code>.
     */
    private String help = null;
    /**
     * Member variable for the default icon of the <code>ConfigItem</code>.
     */
    private ImageIcon defaultIcon = null;
    /**
     * Member variable for the icon of the <code>ConfigItem</code>.
     */
    private ImageIcon icon = null;
    /**
     * Member variable for the overloaded name of the <code>ConfigItem</code>.
     */
    private String overloadedName = null;
    /**
     * Member variable for the tool tip text of the <code>ConfigItem</code>.
     */
    private String toolTipText = "";
    /**
     * The list of the groups this <code>ConfigItem</code> belongs to. This is
     * a list of <code>String</code>-s.
     */
    private LinkedList groups = new LinkedList();
    /**
     * Cached class object of this class, used to build the flavor.
     */
    static Class configItemClass;
    
    /**
     * Default constructor for the class. After all of the parametres setted,
     * the <code>validateToolTipText()</code> is called to generate the tool
     * tip. If no icon path is given, the icon member variables stay
     * <code>null</code>.
     *
     * @param itemName The name of the element.
     * @param xmlTag The XML tag of the element.
     * @param help The help text of the element.
     * @param iconPath0 The path of the icon for the element.
     */
    public ConfigItem(String itemName, String xmlTag, String help, String iconPath0) {
        // The overloaded name starts equal to the item name, so toString shows the item name until
        // overloadName is called.
        this.itemName = itemName;
        this.overloadedName = itemName;
        this.xmlTag = xmlTag;
        this.help = help;
        // With a null path, both icons stay null, and getIcon and restoreIcon then yield null.
        if(iconPath0 != null) {
            // Icon and default icon are loaded as separate instances from the same path.
            // setIconPath later replaces only the icon, so restoreIcon can return to this default.
            icon = getIcon(iconPath0);
            defaultIcon = getIcon(iconPath0);
        }
        // The groups list is already built by its field initializer, so it is empty here and the
        // tool tip gets the no-group text.
        validateToolTipText();
    }
    
    /**
     * Sets the overloaded name of the <code>ConfigItem</code>. This name
     * is returned by <code>toString()</code>, so it is used where the
     * <code>ConfigItem</code> is displayed, such as in lists.
     * 
     * @param newName The new overloaded name of the element.
     */
    protected void overloadName(String newName) {
        overloadedName = newName;
    }
    
    /**
     * Gets the currently set overloaded name of the <code>ConfigItem</code>.
     * 
     * @return The currently set overloaded name of the <code>ConfigItem</code>.
     */
    protected String getOverloadedName() {
        return overloadedName;
    }
    
    /**
     * Returns the given <code>String</code> icon locator as
     * <code>ImageIcon</code>.
     * 
     * @param path The icon locator whose related <code>ImageIcon</code> has
     * to be returned.
     * 
     * @return The <code>ImageIcon</code> instance.
     */
    private ImageIcon getIcon(String path) {
        // The path resolves against the runtime class's package unless it starts with "/". A
        // missing resource makes getResource return null.
        return new ImageIcon(getClass().getResource(path));
    }
    
    /**
     * Accessor method for the help text of the <code>ConfigItem</code>.
     *
     * @return The help text of the <code>ConfigItem</code>.
     */
    public String getHelp() {
        return help;
    }
    
    /**
     * Accessor method for the icon of the <code>ConfigItem</code>.
     *
     * @return The icon of the <code>ConfigItem</code>.
     */
    public ImageIcon getIcon() {
        return icon;
    }
    
    /**
     * Modifie the icon of the <code>ConfigItem</code>. The icon
     * will be the icon which is located in the given resource path.
     * 
     * @param path The resource path of the new icon.
     */
    public void setIconPath(String path) {
        // Only the current icon changes; the default icon is kept for restoreIcon.
        icon = new ImageIcon(getClass().getResource(path));
    }

    /**
     * Accessor method for the name of the <code>ConfigItem</code>.
     *
     * @return The name of the <code>ConfigItem</code>.
     */
    public String getItemName() {
        return itemName;
    }
    
    /**
     * Accessor method for the XML tag of the <code>ConfigItem</code>.
     *
     * @return The XML tag of the <code>ConfigItem</code>.
     */
    public String getXmlTag() {
        return xmlTag;
    }
    
    /**
     * Returns the overloaded name of the <code>ConfigItem</code> instance.
     *
     * @return The overloaded name of the <code>ConfigItem</code> instance.
     */
    public String toString() {
        return overloadedName;
    }

    /**
     * Restore the default icon for the <code>ConfigItem</code>.
     */
    public void restoreIcon() {
        icon = defaultIcon;
    }

    //--------------------------------------------------------
    // Transferable related methods
    //--------------------------------------------------------
    
    public DataFlavor[] getTransferDataFlavors() {
        // A new array is built on every call, so callers cannot change a shared one.
        DataFlavor[] dataflavors = { flavor };
        return dataflavors;
    }
    
    /**
     * The parameter hides the static field, which is why ConfigItem.flavor is written out in full.
     */
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        // Only the MIME type is compared, not the representation class.
        return flavor.isMimeTypeEqual(ConfigItem.flavor);
    }
    
    public Object getTransferData(DataFlavor flavor)
            throws UnsupportedFlavorException, IOException {
        // The item itself is handed over, not a copy. Any other flavor yields null instead of an
        // UnsupportedFlavorException.
        if(flavor.isMimeTypeEqual(ConfigItem.flavor)){
            return this;
        }
        return null;
    }

    //--------------------------------------------------------
    // Abstract methods
    //--------------------------------------------------------

    /**
     * Determines if the <code>ConfigItem</code> is well configured. If the
     * build-in parametres of a <code>ConfigItem</code> are not empty, or
     * have some default incorrect values that the <code>ConfigItem</code> cannot
     * work with, it should return <code>false</code>.
     *
     * @return Is this command well configured?
     */
    public abstract boolean isCorrect();

    /**
     * Determines if the <code>ConfigItem</code> is in default stage, where
     * it is not used, or not specified in the XML.
     *
     * @return Is the <code>ConfigItem</code> in default stage?
     */
    public abstract boolean isDefault();
    
    /**
     * Generates and returns a new instance of the <code>ConfigItem</code>.
     *
     * @return The new <code>ConfigItem</code> instance.
     */
    public abstract ConfigItem getNewInstance();

    /**
     * Returns the configuration item as <code>String</code> related to Argus.
     * It generates an XML string that contains all of the data members of the
     * <code>ConfigItem</code> instance. Should consider the
     * <code>isDefault</code> against generating unspecified XML data.
     *
     * @return The configuration item as <code>String</code> related to Argus.
     */
    public String getXMLOutput() {
        // Group names are passed in insertion order. With no groups the array is empty, and
        // generateGroupProperty then emits nothing.
        String[] strdata = new String[groups.size()];
        for(int i = 0; i < strdata.length; ++i) {
            strdata[i] = groups.get(i).toString();
        }
        return getXMLOutput(strdata);
    }
    
    /**
     * Returns the configuration item as <code>String</code> related to Argus.
     * It generates an XML string that contains all of the data members of the
     * <code>ConfigItem</code> instance. Should consider the
     * <code>isDefault</code> against generating unspecified XML data.
     * 
     * @param strdata Data generated from the group membership for XML generation.
     * 
     * @return The configuration item as <code>String</code> related to Argus.
     */
    public abstract String getXMLOutput(String[] strdata);

    /**
     * Every <code>ConfigItem</code> can contain specific properties. This method
     * is responsible to set the properties stored in the <code>ConfigItem</code>.
     *
     * @param key The key of the property to set.
     * @param value The value of the property to set.
     */
    public abstract void setProperty(Object key, Object value);

    /**
     * Every <code>ConfigItem</code> can contain specific properties. This method
     * is responsible to get the properties stored in the <code>ConfigItem</code>.
     *
     * @param key The key of the property to get.
     *
     * @return The value by the given key property.
     */
    public abstract Object getProperty(Object key);

    //--------------------------------------------------------
    // Configuration item related group operations
    //--------------------------------------------------------
    
    /**
     * Determines if the <code>ConfigItem</code> is a member of the given group
     * or not.
     * 
     * @param group The name of the group.
     * 
     * @return Is the <code>ConfigItem</code> a member of the given group?
     */
    public boolean isMemberOfGroup(String group) {
        // Comparison ignores case and trims only the argument; stored names are compared as they
        // were added. A null group fails on trim.
        for(int i = 0; i < groups.size(); ++i) {
            if(groups.get(i).toString().equalsIgnoreCase(group.trim())) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Adds/Removes the configuration item to/from the given group as member.
     * 
     * @param group The name of the group.
     * @param is_member Is the <code>ConfigItem</code> a member of the given group?
     */
    public void setMemberOfGroup(String group, boolean is_member) {
        // Checking membership first means adding a name already present in any case does nothing,
        // so no case-insensitive duplicates are added.
        if(isMemberOfGroup(group)) {
            if(!is_member) {
                // match the same way as isMemberOfGroup does
                for(int i = groups.size() - 1; i >= 0; --i) {
                    if(groups.get(i).toString().equalsIgnoreCase(group.trim())) {
                        groups.remove(i);
                    }
                }
            }
        } else {
            if(is_member) {
                // The name is stored as given, untrimmed and in its original case.
                groups.add(group);
            }
        }
        // The tool tip is rebuilt on every call, even when membership did not change.
        validateToolTipText();
    }
    
    /**
     * Returns the group names in the form of a <code>String</code> array.
     * 
     * @return The group names in the form of a <code>String</code> array.
     */
    public String[] getGroupNames() {
        // The returned array is a snapshot; changing it does not touch the group list.
        Object[] array = groups.toArray();
        String[] items = new String[array.length];
        for(int i = 0; i < array.length; ++i) {
            items[i] = array[i].toString();
        }
        return items;
    }
    
    /**
     * Validates the tool tip text of the <code>ConfigItem</code>.
     */
    private void validateToolTipText() {
        // For groups "A" and "B" the result is "Groups: A, B"; with no groups it is the fixed
        // "execute always" text.
        if(groups.size() > 0) {
            StringBuffer toolTipText = new StringBuffer("Groups: ");
            for(int i = 0; i < groups.size(); ++i) {
                // The separator is skipped after the last entry, so there is no trailing comma.
                toolTipText.append(groups.get(i).toString() + (i + 1 == groups.size() ? "" : ", "));
            }
            this.toolTipText = toolTipText.toString();
        } else {
            toolTipText = "This command will execute always";
        }
    }
    
    /**
     * Gets the tool tip text of the <code>ConfigItem</code>.
     * 
     * @return The tool tip text of the <code>ConfigItem</code>.
     */
    public String getToolTipText() {
        return toolTipText;
    }
    
    /**
     * Generates the groups property of XMl files created with the
     * ConfigBuilder.
     * 
     * @param groups The group names of the <code>ConfigItem</code>.
     * 
     * @return The string containing the groups statement.
     */
    protected static String generateGroupProperty(String[] groups) {
        StringBuffer output = new StringBuffer();
        // For {"A", "B"} this yields ` Groups="A,B"`. The leading space lets it follow a tag name
        // or earlier attribute directly, and an empty array yields "".
        if(groups.length > 0) {
            output.append(" Groups=\"");
            for(int i = 0; i < groups.length; ++i) {
                output.append(groups[i]);
                if(i < groups.length - 1) {
                    output.append(",");
                }
            }
            output.append("\"");
        }
        return output.toString();
    }
    
    /**
     * Loads the class with the given name.
     * 
     * @param className The class name of the requested class definition.
     * 
     * @return The class definition of the given class name.
     */
    static Class classForName(String className) {
        // The checked ClassNotFoundException becomes an Error, so this can be called from the
        // static flavor initializer. The result is cached in configItemClass.
        try {
            return Class.forName(className);
        } catch(ClassNotFoundException ex) {
            throw new java.lang.NoClassDefFoundError(ex.getMessage());
        }
    }
    
}
