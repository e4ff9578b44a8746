package beldetia.marvin.util;

/**
 * The built-in colour palettes for colouring atoms and surfaces by a property value. A palette
 * is identified by its position in {@link #getBuiltInPalettes()}.
 */
public class ColorPaletteUtil {

    private static final String[] PALETTES = {
        "Rainbow", "Red-White-Blue", "Red-Green", "Blue-Red", "Grayscale"
    };

    private ColorPaletteUtil() {
    }

    /**
     * Returns the names of the built-in palettes.
     */
    public static String[] getBuiltInPalettes() {
        return (String[]) PALETTES.clone();
    }

    /**
     * Returns the identifier (index) of a built-in palette by its name, ignoring case.
     *
     * @return the identifier, or -1 for an unknown name
     */
    public static int getBuiltInPaletteId(String name) {
        for (int i = 0; i < PALETTES.length; i++) {
            if (PALETTES[i].equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }
}
