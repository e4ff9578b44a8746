/*
 * Configuration item pairing a method string with a measure string, both written verbatim as
 * attributes of a self-closing Removal element. The two values are set independently, so any of
 * the four method constants may combine with any of the three measure constants. isDefault needs
 * both at their start values.
 */
package beldetia.alchemist.configbuilder.standardizer.configitems;

import beldetia.alchemist.configbuilder.ConfigItem;

public class RemoveItem extends ConfigItem {
    public final static String PROPERTY_KEY_REMOVE_METHOD = "StandardizerConfigBuilder_RemoveMethod";
    public final static String PROPERTY_KEY_REMOVE_MEASURE = "StandardizerConfigBuilder_RemoveMeasure";

    public final static String PROPERTY_VALUE_KEEPLARGEST = "keepLargest";
    public final static String PROPERTY_VALUE_KEEPSMALLEST = "keepSmallest";
    public final static String PROPERTY_VALUE_REMOVELARGEST = "removeLargest";
    public final static String PROPERTY_VALUE_REMOVESMALLEST = "removeSmallest";

    public final static String PROPERTY_VALUE_RGROUPS = "rgroups";
    public final static String PROPERTY_VALUE_ATOMCOUNT = "atomCount";
    public final static String PROPERTY_VALUE_MOLMASS = "molMass";

    /**
     * Defaults are keepLargest and atomCount; setProperty stores any string without checking it
     * against the constants.
     */
    private String removeMethod = PROPERTY_VALUE_KEEPLARGEST;
    private String removeMeasure = PROPERTY_VALUE_ATOMCOUNT;

    public RemoveItem() {
        super("Remove Fragment",
                "Removal",
                "Removes small fragments like counterions or solvents. " +
                "You can remove specific counterions or solvents with the Transform action.",
                "images/RemoveFragments.gif");
    }

    public boolean isCorrect() {
        return true;
    }

    public String getXMLOutput(String[] groups) {
        // ID is fixed as removal; for example removeSmallest with molMass gives <Removal
        // ID="removal" Method="removeSmallest" Measure="molMass" before the group part.
        StringBuffer output = new StringBuffer("<Removal ID=\"removal\" Method=\"" + removeMethod + "\" Measure=\"" + removeMeasure + "\"");
        output.append(generateGroupProperty(groups));
        output.append("/>");
        return output.toString();
    }

    /**
     * Keys are compared by their toString text, so any key object whose string equals a constant
     * matches; a null key throws NullPointerException.
     */
    public void setProperty(Object key, Object value) {
        if (key.toString().equals(PROPERTY_KEY_REMOVE_METHOD)) {
            this.removeMethod = value.toString();
        } else if (key.toString().equals(PROPERTY_KEY_REMOVE_MEASURE)) {
            this.removeMeasure = value.toString();
        }
    }

    public Object getProperty(Object key) {
        if (key.toString().equals(PROPERTY_KEY_REMOVE_METHOD)) {
            return removeMethod;
        } else if (key.toString().equals(PROPERTY_KEY_REMOVE_MEASURE)) {
            return removeMeasure;
        }

        return null;
    }

    public boolean isDefault() {
        return removeMethod.equals(PROPERTY_VALUE_KEEPLARGEST) && removeMeasure.equals(PROPERTY_VALUE_ATOMCOUNT);
    }

    /**
     * Returns a fresh item at both defaults.
     */
    public ConfigItem getNewInstance() {
        return new RemoveItem();
    }
}
