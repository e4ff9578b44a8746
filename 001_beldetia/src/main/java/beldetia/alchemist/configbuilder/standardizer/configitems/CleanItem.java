/*
 * Configuration item holding three settings (a clean mode, a dimension and a template file path)
 * and combining them into the attributes of a self-closing Clean element. isCorrect reads the file
 * system only in template mode, checking that the path is readable. setProperty and getProperty
 * dispatch on the three keys, and isDefault looks at mode and dimension but not at the path.
 */
package beldetia.alchemist.configbuilder.standardizer.configitems;

import beldetia.alchemist.configbuilder.ConfigItem;

import java.io.File;

public class CleanItem extends ConfigItem {
    public final static String PROPERTY_KEY_CLEAN_MODE = "StandardizerConfigBuilder_CleanMode";
    public final static String PROPERTY_KEY_CLEAN_DIMENSION = "StandardizerConfigBuilder_CleanDimension";
    public final static String PROPERTY_KEY_TEMPLATE_FILE_PATH = "StandardizerConfigBuilder_TemplateFilePath";

    public final static String PROPERTY_VALUE_PARTIAL_CLEAN = "Partial";
    public final static String PROPERTY_VALUE_FULL_CLEAN = "Full";
    public final static String PROPERTY_VALUE_TEMPLATE_BASED_CLEAN = "TemplateBased";

    public final static String PROPERTY_VALUE_CLEAN2D = "2";
    public final static String PROPERTY_VALUE_CLEAN3D = "3";

    /**
     * Used only when cleanMode is the template value; otherwise neither isCorrect nor the XML
     * depends on it.
     */
    private String templatePath = "";
    private String cleanMode = PROPERTY_VALUE_PARTIAL_CLEAN;
    private String cleanDimension = PROPERTY_VALUE_CLEAN2D;

    public CleanItem() {
        super("Clean",
                "Clean",
                "Calculates atom coordines by two dimensional cleanig or three dimensional geometry optimization.",
                "images/Clean.gif");
    }

    public boolean isCorrect() {
        File template = new File(templatePath);
        // Any mode other than template-based passes without looking at the file; in template mode
        // the path must name a readable file.
        return !cleanMode.equals(PROPERTY_VALUE_TEMPLATE_BASED_CLEAN) || template.canRead();
    }

    public String getXMLOutput(String[] groups) {
        StringBuffer output = new StringBuffer("<Clean ID=\"clean\"");

        // Dim is written only when it differs from what the mode implies: partial 2D emits no Dim
        // at all, 3D always emits Dim="3", and full 2D adds Dim="2" below.
        if (cleanDimension.equals(PROPERTY_VALUE_CLEAN3D)) {
            output.append(" Dim=\"3\"");
        }

        // Example: Full with 2 gives Dim="2" Type="Full"; Full with 3 gives Dim="3" Type="Full";
        // Partial adds no Type at all.
        if (cleanMode.equals(PROPERTY_VALUE_FULL_CLEAN)) {
            if (cleanDimension.equals(PROPERTY_VALUE_CLEAN2D)) {
                output.append(" Dim=\"2\"");
            }
            output.append(" Type=\"Full\"");
        } else if (cleanMode.equals(PROPERTY_VALUE_TEMPLATE_BASED_CLEAN)) {
            output.append(" Type=\"TemplateBased\" TemplateFile=\"" + templatePath + "\"");
        }
        output.append(generateGroupProperty(groups));
        output.append("/>");
        return output.toString();
    }

    public void setProperty(Object key, Object value) {
        if (key.toString().equals(PROPERTY_KEY_CLEAN_DIMENSION)) {
            this.cleanDimension = value.toString();
        } else if (key.toString().equals(PROPERTY_KEY_CLEAN_MODE)) {
            this.cleanMode = value.toString();
        } else if (key.toString().equals(PROPERTY_KEY_TEMPLATE_FILE_PATH)) {
            this.templatePath = value.toString();
        }
    }

    public Object getProperty(Object key) {
        if (key.toString().equals(PROPERTY_KEY_CLEAN_DIMENSION)) {
            return cleanDimension;
        } else if (key.toString().equals(PROPERTY_KEY_CLEAN_MODE)) {
            return cleanMode;
        } else if (key.toString().equals(PROPERTY_KEY_TEMPLATE_FILE_PATH)) {
            return templatePath;
        }

        return null;
    }

    public boolean isDefault() {
        return cleanMode.equals(PROPERTY_VALUE_PARTIAL_CLEAN) && cleanDimension.equals(PROPERTY_VALUE_CLEAN2D);
    }

    public ConfigItem getNewInstance() {
        return new CleanItem();
    }
}
