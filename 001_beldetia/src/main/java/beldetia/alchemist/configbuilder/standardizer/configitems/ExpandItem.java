/*
 * Configuration item that chooses between a default and a custom expansion mode, carrying a data
 * field name for the custom one, and writes them as a self-closing Expand element. isCorrect and
 * getXMLOutput both branch on the mode, while isDefault ignores the field name.
 */
package beldetia.alchemist.configbuilder.standardizer.configitems;

import beldetia.alchemist.configbuilder.ConfigItem;

public class ExpandItem extends ConfigItem {

    public final static String PROPERTY_KEY_EXPAND_TYPE = "StandardizerConfigBuilder_ExpandType";
    public final static String PROPERTY_KEY_EXPAND_CUSTOM = "StandardizerConfigBuilder_ExpandCustom";
    public final static String PROPERTY_VALUE_EXPAND_DEFAULT_TYPE = "StandardizerConfigBuilder_ExpandDefaultType";
    public final static String PROPERTY_VALUE_EXPAND_CUSTOM_TYPE = "StandardizerConfigBuilder_ExpandCustomType";
    private String expandType = PROPERTY_VALUE_EXPAND_DEFAULT_TYPE;
    /**
     * Kept even in default mode, so switching back to custom restores COEFF or the last value set.
     */
    private String expandCustomData = "COEFF";

    public ExpandItem() {
        super(
                "Expand Stoichiometry",
                "Expand",
                "Expand the stoichiometry of molecules or reactions specified as the value of a given data Sgroup " +
                "field (for example Stoichiometry, COEFF)",
                "images/ExpandStoichiometry.gif");
    }

    public boolean isCorrect() {
        // Only custom mode needs a field name; a value made only of spaces counts as empty after
        // trim.
        return (!expandType.equals(PROPERTY_VALUE_EXPAND_CUSTOM_TYPE) || (expandCustomData.trim().length() != 0));
    }

    public String getXMLOutput(String[] groups) {
        StringBuffer output = new StringBuffer("<Expand ID=\"stoichiometry\"");

        // Any mode string other than the default constant, not just the custom one, adds Data;
        // custom mode with COEFF yields <Expand ID="stoichiometry" Data="COEFF" before the group
        // part.
        if (!expandType.equals(PROPERTY_VALUE_EXPAND_DEFAULT_TYPE)) {
            output.append(" Data=\"" + expandCustomData + "\"");
        }
        output.append(generateGroupProperty(groups));
        output.append("/>");

        return output.toString();
    }

    public void setProperty(Object key, Object value) {
        if (key.toString().equals(PROPERTY_KEY_EXPAND_CUSTOM)) {
            this.expandCustomData = value.toString();
        } else if (key.toString().equals(PROPERTY_KEY_EXPAND_TYPE)) {
            this.expandType = value.toString();
        }
    }

    public Object getProperty(Object key) {

        if (key.toString().equals(PROPERTY_KEY_EXPAND_CUSTOM)) {
            return expandCustomData;
        } else if (key.toString().equals(PROPERTY_KEY_EXPAND_TYPE)) {
            return expandType;
        }

        return null;
    }

    public boolean isDefault() {
        return expandType.equals(PROPERTY_VALUE_EXPAND_DEFAULT_TYPE);
    }

    /**
     * A new item resets to default mode with COEFF as the field name.
     */
    public ConfigItem getNewInstance() {
        return new ExpandItem();
    }

}
