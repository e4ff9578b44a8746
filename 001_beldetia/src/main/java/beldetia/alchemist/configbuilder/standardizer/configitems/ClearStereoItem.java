/*
 * Configuration item with two boolean switches choosing which stereo kinds a ClearStereo element
 * clears, written as an optional Type attribute. setProperty accepts only Boolean values for the
 * two keys, and isCorrect rejects the state where both switches are off.
 */
package beldetia.alchemist.configbuilder.standardizer.configitems;

import beldetia.alchemist.configbuilder.ConfigItem;

public class ClearStereoItem extends ConfigItem {

    public static final String PROPERTY_KEY_DOUBLEBOND = "StandardizerConfigBuilder_ClearStereoDoubleBond";
    public static final String PROPERTY_KEY_TETRAHEDRAL = "StandardizerConfigBuilder_ClearStereoTetrahedral";
    private boolean clearStereoDoubleBond = true;
    private boolean clearStereoTetrahedral = true;

    public ClearStereoItem() {
        super(
                "Clear Stereo",
                "ClearStereo",
                "Removes absolute stereo configuration from tetrahedral and double bond stereocenters.",
                "images/ClearStereo.gif");
    }

    public boolean isCorrect() {
        // With both switches off there is nothing to clear, so the item reports itself as
        // incorrect.
        return clearStereoDoubleBond || clearStereoTetrahedral;
    }

    public String getXMLOutput(String[] groups) {
        StringBuffer output = new StringBuffer("<ClearStereo ID=\"clearstereo\"");

        // Type is written only when exactly one switch is on: tetrahedral alone gives Chirality
        // and double bond alone gives DoubleBond; with both on, the default, Type is omitted, and
        // with both off it is omitted too.
        if (clearStereoTetrahedral && !clearStereoDoubleBond) {
            output.append(" Type=\"Chirality\"");
        }
        if (!clearStereoTetrahedral && clearStereoDoubleBond) {
            output.append(" Type=\"DoubleBond\"");
        }

        output.append(generateGroupProperty(groups));
        output.append("/>");
        return output.toString();
    }

    public void setProperty(Object key, Object value) {
       if (key.toString().equals(PROPERTY_KEY_DOUBLEBOND)) {
            // Values that are not Boolean are silently ignored and the flag keeps its previous
            // state.
            if (value instanceof Boolean) {
                this.clearStereoDoubleBond = ((Boolean)value).booleanValue();
            }
        } else if (key.toString().equals(PROPERTY_KEY_TETRAHEDRAL)) {
            if (value instanceof Boolean) {
                this.clearStereoTetrahedral = ((Boolean)value).booleanValue();
            }
        }
    }

    public Object getProperty(Object key) {
        if (key.toString().equals(PROPERTY_KEY_DOUBLEBOND)) {
            return new Boolean(clearStereoDoubleBond);
        } else if (key.toString().equals(PROPERTY_KEY_TETRAHEDRAL)) {
            return new Boolean(clearStereoTetrahedral);
        }

        return null;
    }

    public boolean isDefault() {
        return clearStereoDoubleBond && clearStereoTetrahedral;
    }

    public ConfigItem getNewInstance() {
        return new ClearStereoItem();
    }

}
