/*
 * Configuration item with no settings, described only by its four constructor strings; it writes a
 * bare self-closing element and always reports itself correct and default.
 */
package beldetia.alchemist.configbuilder.standardizer.configitems;

import beldetia.alchemist.configbuilder.ConfigItem;

public class SimpleItem extends ConfigItem {
    private String itemName = null;
    private String xmlTag = null;
    private String help = null;
    /**
     * The constructor arguments are kept here so getNewInstance can rebuild an equal item.
     */
    private String iconPath = null;

    public SimpleItem(String itemName, String xmlTag, String help, String iconPath) {
        super(itemName, xmlTag, help, iconPath);
        this.itemName = itemName;
        this.xmlTag = xmlTag;
        this.help = help;
        this.iconPath = iconPath;
    }

    public boolean isCorrect() {
        return true;
    }

    public String getXMLOutput(String[] groups) {
        // Tag and lowercased ID both come from getXmlTag(), so a tag of Aromatize would give
        // <Aromatize ID="aromatize" then the group part.
        return "<" + getXmlTag() + " ID=\"" + getXmlTag().toLowerCase() + "\"" + generateGroupProperty(groups) + "/>";
    }

    public void setProperty(Object key, Object value) {}

    public Object getProperty(Object key) {
        return null;
    }

    public boolean isDefault() {
        return true;
    }
    public ConfigItem getNewInstance() {
        return new SimpleItem(itemName, xmlTag, help, iconPath);
    }
}
