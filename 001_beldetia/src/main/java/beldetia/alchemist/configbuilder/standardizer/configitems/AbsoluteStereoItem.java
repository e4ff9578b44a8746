/*
 * Configuration item that holds one string choice and renders it as a self-closing AbsoluteStereo
 * XML element. setProperty and getProperty act only on the one matching key; any other key is
 * ignored or yields null.
 */
package beldetia.alchemist.configbuilder.standardizer.configitems;

import beldetia.alchemist.configbuilder.ConfigItem;

public class AbsoluteStereoItem extends ConfigItem {

    public static final String PROPERTY_KEY_ABSOLUTESTEREO_TYPE = "StandardizerConfigBuilder_AbsoluteStereoType";
    public static final String PROPERTY_VALUE_SET = "Set";
    public static final String PROPERTY_VALUE_CLEAR = "Clear";
    /**
     * Any string set through setProperty is stored here unchecked, and only the Set value counts
     * as default.
     */
    private String stereoType = PROPERTY_VALUE_SET;

    public AbsoluteStereoItem() {
        super(
                "Absolute Stereo",
                "AbsoluteStereo",
                "Sets or removes the absolute stereo flag (chiral flag).",
                "images/AbsoluteStereo.gif");
    }

    public boolean isCorrect() {
        return true;
    }

    public String getXMLOutput(String[] groups) {
        // Both attributes come from the same value: "Set" gives ID="setstereo" Act="Set", and
        // "Clear" gives ID="clearstereo" Act="Clear".
        StringBuffer output = new StringBuffer("<AbsoluteStereo ID=\"" + stereoType.toLowerCase() + "stereo\" Act=\"" + stereoType + "\"");
        output.append(generateGroupProperty(groups));
        output.append("/>");
        return output.toString();
    }

    public void setProperty(Object key, Object value) {
       if (key.toString().equals(PROPERTY_KEY_ABSOLUTESTEREO_TYPE)) {
            this.stereoType = value.toString();
        }
    }

    public Object getProperty(Object key) {
       if (key.toString().equals(PROPERTY_KEY_ABSOLUTESTEREO_TYPE)) {
            return stereoType;
        }

        return null;
    }

    public boolean isDefault() {
        return stereoType.equals(PROPERTY_VALUE_SET);
    }
    /**
     * Returns a fresh item at the Set default; the current choice is not carried over.
     */
    public ConfigItem getNewInstance() {
        return new AbsoluteStereoItem();
    }

}
