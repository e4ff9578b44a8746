/*
 * Configuration item storing one representation choice and emitting it as a self-closing
 * ConvertDoubleBonds element. The property methods read or write only the single matching key;
 * other keys are ignored or return null.
 */
package beldetia.alchemist.configbuilder.standardizer.configitems;

import beldetia.alchemist.configbuilder.ConfigItem;

public class ConvertDoubleBondsItem extends ConfigItem {
    public static final String PROPERTY_KEY_DOUBLE_BOND_TYPE = "ConvertDoubleBondsItem_DoubleBondType";
    public static final String PROPERTY_VALUE_WIGGLY = "Wiggly";
    public static final String PROPERTY_VALUE_CROSSED = "Crossed";

    /**
     * Any string may be stored here; isDefault treats only Wiggly as the default.
     */
    private String doubleBondType = PROPERTY_VALUE_WIGGLY;

    public ConvertDoubleBondsItem() {
        super("Convert Double Bonds",
                "ConvertDoubleBonds",
                "Converts double bonds with unspecified CIS/TRANS stereo information to wiggly or crossed representation.",
                "images/ConvertDoubleBonds.gif");
    }

    /**
     * Returns a new item at the Wiggly default, not a copy of the current choice.
     */
    public ConfigItem getNewInstance() {
        return new ConvertDoubleBondsItem();
    }

    public Object getProperty(Object key) {
        if (key.toString().equals(PROPERTY_KEY_DOUBLE_BOND_TYPE)) {
            return doubleBondType;
        }

        return null;
    }

    public String getXMLOutput(String[] groups) {
        // The ID prefixes the lowercased choice, so Wiggly gives ID="wigglyConvertDoubleBonds"
        // Type="Wiggly" and Crossed gives ID="crossedConvertDoubleBonds".
        StringBuffer output = new StringBuffer("<ConvertDoubleBonds ID=\"" + doubleBondType.toLowerCase() + "ConvertDoubleBonds\" Type=\"" + doubleBondType + "\"");
        output.append(generateGroupProperty(groups));
        output.append("/>");
        return output.toString();
    }

    public boolean isCorrect() {
        return true;
    }

    public boolean isDefault() {
        return doubleBondType.equals(PROPERTY_VALUE_WIGGLY);
    }

    public void setProperty(Object key, Object value) {
        if (key.toString().equals(PROPERTY_KEY_DOUBLE_BOND_TYPE)) {
            doubleBondType = value.toString();
        }
    }
}
