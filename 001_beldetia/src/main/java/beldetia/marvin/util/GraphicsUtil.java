package beldetia.marvin.util;

import java.awt.Font;

/**
 * Font and graphics helpers.
 */
public class GraphicsUtil {
    /**
     * Logical font names of the Java platform.
     */
    private static final String[] LOGICAL_NAMES = {
        "Dialog", "DialogInput", "Serif", "SansSerif", "Monospaced"
    };

    private GraphicsUtil() {
    }

    /**
     * Returns the family name under which the font can be created again. For a logical font
     * that is its logical name (a physical family name would tie the stored setting to one
     * platform); otherwise the family name.
     */
    public static String getFontFamily(Font f) {
        String name = f.getName();
        for (int i = 0; i < LOGICAL_NAMES.length; i++) {
            if (LOGICAL_NAMES[i].equalsIgnoreCase(name)) {
                return LOGICAL_NAMES[i];
            }
        }
        return f.getFamily();
    }
}
