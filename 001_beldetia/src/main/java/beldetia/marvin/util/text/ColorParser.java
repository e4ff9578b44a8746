/*
 * Converts colour text to java.awt.Color and back. parseColor reads hex digits after a "#" or "0x"
 * prefix, and otherwise matches the name against the public static Color fields of Color. toString
 * writes hex, adding the alpha digits only when the colour is not opaque.
 */
package beldetia.marvin.util.text;

import java.awt.Color;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Colour values in text: "#rrggbb", "#aarrggbb", "0xrrggbb" or a colour name of
 * {@link java.awt.Color} ("red", "lightGray", ...).
 */
public class ColorParser {

    private ColorParser() {
    }

    /**
     * Parses a colour.
     *
     * @throws IllegalArgumentException if the string is not a colour
     */
    public static Color parseColor(String s) {
        if (s == null) {
            throw new IllegalArgumentException("No colour given");
        }
        String t = s.trim();
        String hex = null;
        // A hex prefix settles the form, so "#red" fails below and is never looked up as a name.
        if (t.startsWith("#")) {
            hex = t.substring(1);
        } else if (t.startsWith("0x") || t.startsWith("0X")) {
            hex = t.substring(2);
        }
        if (hex != null) {
            try {
                if (hex.length() == 6) {
                    return new Color(Integer.parseInt(hex, 16));
                }
                if (hex.length() == 8) {
                    // Eight digits can exceed int range ("ff000000"), so they are parsed as a long
                    // and cast to keep the low 32 bits; "#80ff0000" gives red with alpha 0x80.
                    return new Color((int) Long.parseLong(hex, 16), true);
                }
            } catch (NumberFormatException e) {
                // reported below
            }
            // Any other digit count, such as "#fff", is rejected.
            throw new IllegalArgumentException("Invalid colour: " + s);
        }
        // With separators removed here and underscores removed from field names, "light gray",
        // "LIGHT_GRAY" and "lightGray" all match.
        String name = t.replace("_", "").replace("-", "").replace(" ", "");
        Field[] fields = Color.class.getFields();
        for (int i = 0; i < fields.length; i++) {
            Field f = fields[i];
            if (f.getType() == Color.class && Modifier.isStatic(f.getModifiers())
                && f.getName().replace("_", "").equalsIgnoreCase(name)) {
                try {
                    return (Color) f.get(null);
                } catch (IllegalAccessException e) {
                    break;
                }
            }
        }
        throw new IllegalArgumentException("Invalid colour: " + s);
    }

    /**
     * Returns "#rrggbb" for an opaque colour and "#aarrggbb" otherwise.
     */
    public static String toString(Color c) {
        if (c.getAlpha() == 255) {
            return String.format("#%06x", c.getRGB() & 0xffffff);
        }
        // A format %x of a negative int prints its unsigned bits, so the alpha byte always fills
        // the first two digits.
        return String.format("#%08x", c.getRGB());
    }
}
