/*
 * Configuration item keeping a single aromatization method string and writing it as the Type
 * attribute of a self-closing Aromatize element. setProperty and getProperty react only to the
 * matching key; other keys are ignored or yield null.
 */
package beldetia.alchemist.configbuilder.standardizer.configitems;

import beldetia.alchemist.configbuilder.ConfigItem;

public class AromatizeItem extends ConfigItem {
    public final static String PROPERTY_KEY_AROMATIZE_TYPE = "StandardizerConfigBuilder_AromatizeType";
    public final static String PROPERTY_VALUE_BASIC = "basic";
    public final static String PROPERTY_VALUE_GENERAL = "general";

    /**
     * Starts at general, the one value isDefault accepts; setProperty stores any string without
     * checking it against the two constants.
     */
    private String aromatizeType = PROPERTY_VALUE_GENERAL;

    public AromatizeItem() {
        super("Aromatize",
                "Aromatize",
                "Replaces the alternating single/double bonds of aromatic rings with aromatic bond types. " +
                "The aromatic rings of the current compound are determined by the Huckel's rule. " +
                "Two methods are provided, the GENERAL approach operates on the SSSR (smallest set of smallest rings) " +
                "and considers some mesomers as well (for example, pyridone is aromatic). " +
                "The BASIC method detects all aromatic rings (not just the SSSR) and operates on the current structure " +
                "(pyridone is non aromatic).",
                "images/Aromatize.gif");
    }

    public boolean isCorrect() {
        return true;
    }

    public String getXMLOutput(String[] groups) {
        // The ID is fixed as aromatize while Type echoes the stored value verbatim, so the default
        // produces <Aromatize ID="aromatize" Type="general" followed by the group part and />.
        StringBuffer output = new StringBuffer("<Aromatize ID=\"aromatize\"" + " Type=\"" + aromatizeType + "\"");
        output.append(generateGroupProperty(groups));
        output.append("/>");
        return output.toString();
    }

    public void setProperty(Object key, Object value) {
        if (key.toString().equals(PROPERTY_KEY_AROMATIZE_TYPE)) {
            this.aromatizeType = value.toString();
        }
    }

    public Object getProperty(Object key) {
        if (key.toString().equals(PROPERTY_KEY_AROMATIZE_TYPE)) {
            return aromatizeType;
        }

        return null;
    }

    public boolean isDefault() {
        return aromatizeType.equals(PROPERTY_VALUE_GENERAL);
    }

    /**
     * Builds a new item at the general default instead of copying this item's method.
     */
    public ConfigItem getNewInstance() {
        return new AromatizeItem();
    }

}
