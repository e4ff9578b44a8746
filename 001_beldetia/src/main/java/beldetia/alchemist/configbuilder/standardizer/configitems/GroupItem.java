/*
 * Configuration item holding one group action string and writing it into a self-closing Sgroups
 * element; the property methods react only to the single group key.
 */
package beldetia.alchemist.configbuilder.standardizer.configitems;

import beldetia.alchemist.configbuilder.ConfigItem;

public class GroupItem extends ConfigItem {

    public final static String PROPERTY_KEY_GROUP_TYPE = "StandardizerConfigBuilder_GroupType";
    public final static String PROPERTY_VALUE_CONTRACT = "Contract";
    public final static String PROPERTY_VALUE_EXPAND = "Expand";
    public final static String PROPERTY_VALUE_UNGROUP = "Ungroup";
    /**
     * Contract is the start value and the only one isDefault accepts; other strings are stored as
     * given.
     */
    private String groupType = PROPERTY_VALUE_CONTRACT;

    public GroupItem() {
        super("Group",
                "Sgroups",
                "Contracts, expands or ungroups abbreviated and multiple groups.",
                "images/Group.gif");
    }

    public boolean isCorrect() {
        return true;
    }

    public String getXMLOutput(String[] groups) {
        // ID is the lowercased action and Act is the action itself, so Ungroup gives ID="ungroup"
        // Act="Ungroup".
        StringBuffer output = new StringBuffer("<Sgroups ID=\"" + groupType.toLowerCase() + "\" Act=\"" + groupType + "\"");
        output.append(generateGroupProperty(groups));
        output.append("/>");
        return output.toString();
    }

    public void setProperty(Object key, Object value) {
        if (key.toString().equals(PROPERTY_KEY_GROUP_TYPE)) {
            this.groupType = value.toString();
        }
    }

    public Object getProperty(Object key) {
        if (key.toString().equals(PROPERTY_KEY_GROUP_TYPE)) {
            return groupType;
        }

        return null;
    }

    public boolean isDefault() {
        return groupType.equals(PROPERTY_VALUE_CONTRACT);
    }
    /**
     * Returns a fresh item at Contract, not a copy of this one.
     */
    public ConfigItem getNewInstance() {
        return new GroupItem();
    }
}
