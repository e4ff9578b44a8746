package beldetia.alchemist.configbuilder.standardizer.configitems;

import beldetia.alchemist.configbuilder.ConfigItem;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.File;
import java.io.UnsupportedEncodingException;

/**
 * Config item for a user-defined reaction transformation. The transformation comes either from an
 * inline structure string or from a file path; transformType chooses which, using "string" or
 * "path".
 */
public class TransformItem extends ConfigItem {
    public final static String PROPERTY_KEY_TRANSFORM_NAME = "StandardizerConfigBuilder_TransformName";
    public final static String PROPERTY_KEY_TRANSFORM_TYPE = "StandardizerConfigBuilder_TransformType";
    public final static String PROPERTY_KEY_TRANSFORM_EXACT = "StandardizerConfigBuilder_TransformExact";
    public final static String PROPERTY_KEY_TRANSFORM_STRUCTURE = "StandardizerConfigBuilder_TransformStructure";
    public final static String PROPERTY_KEY_TRANSFORM_FILENAME = "StandardizerConfigBuilder_TransformFileName";
    public final static String PROPERTY_KEY_TRANSFORM_SKETCH_VISIBLE = "StandardizerConfigBuilder_TransformSketchVisible";
    /**
     * These two values are stored in transformType and written out as the Type attribute of the
     * XML.
     */
    public final static String PROPERTY_VALUE_FILE = "path";
    public final static String PROPERTY_VALUE_STRUCTURE = "string";

    private String transformName = "Transform";
    /**
     * The defaults (structure type, empty structure, not exact) are exactly what isDefault reports
     * as default.
     */
    private String transformType = PROPERTY_VALUE_STRUCTURE;
    private String transformFileName = "";
    private String transformStructure = "";
    private boolean transformExact = false;
    private boolean transformSketchVisible = false;

    /**
     * Default constuctor.
     */
    public TransformItem() {
        super(
            "Transform",
            "Transformation",
            "Converts functional groups by a user defined reaction scheme.",
            "images/Transform.gif"
            );
    }

    /**
     * Decides if the config item is consistent. The sketch should not be
     * visible and the transform name could not be an empty string. File should
     * be readable, or structure should be a reaction.
     * 
     * @return true if the config item is consistent, false otherwise
     */
    public boolean isCorrect() {
        // An item never counts as correct while the sketch is visible. A whitespace-only name such
        // as "  " is rejected as well.
        if(transformSketchVisible || transformName.trim().equals("")) {
            return false;
        } else {
            // Any type other than "path" is treated as an inline structure.
            if(transformType.equals(PROPERTY_VALUE_FILE)) {
                File myFile = new File(transformFileName);
                // Only readability is checked here; the file content is not parsed.
                return myFile.canRead();
            } else {
                try {
                    // A parse error, or a null result that fails on isReaction, is caught below
                    // and reported as inconsistent.
                    Molecule structure = (Molecule) MolImporter.importMol(transformStructure);
                    // A structure that parses but is not a reaction is rejected.
                    return structure.isReaction();
                } catch(Exception e) {
                    return false;
                }
            }
        }
    }
    
    /**
     * Exports the configuration to XML format.
     * 
     * @param groups groups written into the group property
     * @return exported XML string
     */
    public String getXMLOutput(String[] groups) {
        StringBuffer myBuffer = new StringBuffer();
        
        String name;
        
        try {
            name = new String(transformName.getBytes("UTF-8")); 
        } catch (UnsupportedEncodingException e) {
            name = "Transformation";
        }
        
        myBuffer.append("<Transformation ID=\"" + name + "\" Structure=\"");
        // Structure carries the inline structure for type "string" and the file name otherwise,
        // e.g. Structure="rules.mrv" Type="path".
        myBuffer.append((transformType.equals(PROPERTY_VALUE_STRUCTURE)) ? transformStructure : transformFileName);
        myBuffer.append("\" Type=\"" + transformType + "\"");

        // Exact is written only when true; if it is absent it reads as false.
        if(transformExact) {
            myBuffer.append(" Exact=\"true\"");
        } 
        myBuffer.append(ConfigItem.generateGroupProperty(groups));
        myBuffer.append("/>");
        
        return myBuffer.toString();
    }

    /**
     * Sets one of the properties of the config item to the given value. Nothing
     * happens if the key is not defined for this config item.
     * 
     * @param key defines the name of the property
     * @param value new value for the property
     */
    public void setProperty(Object key, Object value) {
        // Keys are compared by their toString value. Unknown keys are ignored, and a non-Boolean
        // value for a flag leaves the flag unchanged.
        if(key.toString().equals(PROPERTY_KEY_TRANSFORM_EXACT)) {
            if (value instanceof Boolean) {
                transformExact = ((Boolean) value).booleanValue();
            }
        } else if(key.toString().equals(PROPERTY_KEY_TRANSFORM_NAME)) {
            // A null name is stored as empty, which makes isCorrect return false.
            transformName = (value != null) ? value.toString() : "";
            
            overloadName(transformName);
        } else if(key.toString().equals(PROPERTY_KEY_TRANSFORM_STRUCTURE)) {
            transformStructure = value.toString();
        } else if(key.toString().equals(PROPERTY_KEY_TRANSFORM_TYPE)) {
            transformType = value.toString();
        } else if(key.toString().equals(PROPERTY_KEY_TRANSFORM_FILENAME)) {
            transformFileName = value.toString();
        } else if(key.toString().equals(PROPERTY_KEY_TRANSFORM_SKETCH_VISIBLE)) {
            if (value instanceof Boolean) {
                transformSketchVisible = ((Boolean) value).booleanValue();
            }
        }
    }

    /**
     * Gets properties of the config item. Null returned if key is not defined
     * for this config item.
     * 
     * @param key defines the name of the required property
     * @return property value of the required property
     */
    public Object getProperty(Object key) {
        if(key.toString().equals(PROPERTY_KEY_TRANSFORM_EXACT)) {
            return new Boolean(transformExact);
        } else if(key.toString().equals(PROPERTY_KEY_TRANSFORM_NAME)) {
            return transformName;
        } else if(key.toString().equals(PROPERTY_KEY_TRANSFORM_STRUCTURE)) {
            return transformStructure;
        } else if(key.toString().equals(PROPERTY_KEY_TRANSFORM_TYPE)) {
            return transformType;
        } else if(key.toString().equals(PROPERTY_KEY_TRANSFORM_FILENAME)) {
            return transformFileName;
        } else if(key.toString().equals(PROPERTY_KEY_TRANSFORM_SKETCH_VISIBLE)) {
            return new Boolean(transformSketchVisible);
        } else {
            return null;
        }
    }
    
    /* (non-Javadoc)
     * @see beldetia.alchemist.configbuilder.ConfigItem#isDefault()
     */
    public boolean isDefault() {
        // The name, file name and sketch flag play no part in being default.
        return transformType.equals(PROPERTY_VALUE_STRUCTURE) && 
            transformStructure.equals("") && !transformExact;
    }
    
    /* (non-Javadoc)
     * @see beldetia.alchemist.configbuilder.ConfigItem#getNewInstance()
     */
    public ConfigItem getNewInstance() {
        // Returns a fresh item with default settings; the current settings are not copied.
        return new TransformItem();
    }

}
