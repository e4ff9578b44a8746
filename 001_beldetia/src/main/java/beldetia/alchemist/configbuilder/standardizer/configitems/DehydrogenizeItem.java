/*
 * Configuration item with six boolean switches, each adding one attribute to a self-closing
 * RemoveExplicitH element. setProperty updates a switch only when its key matches and the value is
 * a Boolean, getProperty returns the switch wrapped as a Boolean, and isDefault requires all six
 * to be on. Every switch starts on, so a new item writes all six attributes.
 */
package beldetia.alchemist.configbuilder.standardizer.configitems;

import beldetia.alchemist.configbuilder.ConfigItem;

public class DehydrogenizeItem extends ConfigItem {

    public static final String PROPERTY_KEY_LONELY = "StandardizerConfigBuilder_DehydrogenizeLonely";
    public static final String PROPERTY_KEY_ISOTOPE = "StandardizerConfigBuilder_DehydrogenizeIsotope";
    public static final String PROPERTY_KEY_CHARGED = "StandardizerConfigBuilder_DehydrogenizeCharged";
    public static final String PROPERTY_KEY_RADICAL = "StandardizerConfigBuilder_DehydrogenizeRadical";
    public static final String PROPERTY_KEY_MAPPED = "StandardizerConfigBuilder_DehydrogenizeMapped";
    public static final String PROPERTY_KEY_WEDGED = "StandardizerConfigBuilder_DehydrogenizeWedged";
    /**
     * Each flag maps to one key constant and one XML attribute of matching name; keep the three in
     * step when adding or removing a flag.
     */
    private boolean lonely = true;
    private boolean isotope = true;
    private boolean charged = true;
    private boolean radical = true;
    private boolean mapped = true;
    private boolean wedged = true;

    public DehydrogenizeItem() {
        super(
                "Remove Explicit Hydrogens",
                "RemoveExplicitH",
                "Converts exliplicit hydrogen atoms to implicit. Lonely, isotopic, charged, radical, mapped or wedged explicit hydrogens can be excluded.",
                "images/Dehydrogenize.gif");
    }

    public boolean isCorrect() {
        return true;
    }

    public String getXMLOutput(String[] groups) {
        StringBuffer output = new StringBuffer("<RemoveExplicitH ID=\"removeexplicith\"");

        // A switched-off flag is omitted rather than written as false, so the presence of an
        // attribute alone carries the setting; with only lonely and charged on, the output is
        // <RemoveExplicitH ID="removeexplicith" Lonely="true" Charged="true" then the group part
        // and />.
        if (lonely) {
            output.append(" Lonely=\"true\"");
        }
        if (isotope) {
            output.append(" Isotope=\"true\"");
        }
        if (charged) {
            output.append(" Charged=\"true\"");
        }
        if (radical) {
            output.append(" Radical=\"true\"");
        }
        if (mapped) {
            output.append(" Mapped=\"true\"");
        }
        if (wedged) {
            output.append(" Wedged=\"true\"");
        }

        // The group part follows every flag attribute and precedes the closing />.
        output.append(generateGroupProperty(groups));
        output.append("/>");
        return output.toString();
    }

    public void setProperty(Object key, Object value) {
       if (key.toString().equals(PROPERTY_KEY_LONELY)) {
            // For this key and each key below, non-Boolean values are dropped and the flag keeps
            // its earlier value; a null key throws NullPointerException from toString.
            if (value instanceof Boolean) {
                this.lonely = ((Boolean)value).booleanValue();
            }
        } else if (key.toString().equals(PROPERTY_KEY_ISOTOPE)) {
            if (value instanceof Boolean) {
                this.isotope = ((Boolean)value).booleanValue();
            }
        } else if (key.toString().equals(PROPERTY_KEY_CHARGED)) {
            if (value instanceof Boolean) {
                this.charged = ((Boolean)value).booleanValue();
            }
        } else if (key.toString().equals(PROPERTY_KEY_RADICAL)) {
            if (value instanceof Boolean) {
                this.radical = ((Boolean)value).booleanValue();
            }
        } else if (key.toString().equals(PROPERTY_KEY_MAPPED)) {
            if (value instanceof Boolean) {
                this.mapped = ((Boolean)value).booleanValue();
            }
        } else if (key.toString().equals(PROPERTY_KEY_WEDGED)) {
            if (value instanceof Boolean) {
                this.wedged = ((Boolean)value).booleanValue();
            }
        }
    }

    public Object getProperty(Object key) {
        if (key.toString().equals(PROPERTY_KEY_LONELY)) {
            // Each call returns a new Boolean wrapper, so compare results with equals or
            // booleanValue rather than ==.
            return new Boolean(lonely);
        } else if (key.toString().equals(PROPERTY_KEY_ISOTOPE)) {
            return new Boolean(isotope);
        } else if (key.toString().equals(PROPERTY_KEY_CHARGED)) {
            return new Boolean(charged);
        } else if (key.toString().equals(PROPERTY_KEY_RADICAL)) {
            return new Boolean(radical);
        } else if (key.toString().equals(PROPERTY_KEY_MAPPED)) {
            return new Boolean(mapped);
        } else if (key.toString().equals(PROPERTY_KEY_WEDGED)) {
            return new Boolean(wedged);
        }

        return null;
    }

    public boolean isDefault() {
        return charged && isotope && lonely && mapped && radical && wedged;
    }
    /**
     * Returns a fresh item with all six flags on, regardless of this item's state.
     */
    public ConfigItem getNewInstance() {
        return new DehydrogenizeItem();
    }
}
