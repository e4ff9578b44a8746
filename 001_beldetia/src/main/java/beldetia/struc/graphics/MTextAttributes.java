package beldetia.struc.graphics;

import java.awt.Color;
import java.io.Serializable;

/**
 * Attributes of a section of text box text. The set mask tells which attributes the section
 * sets itself: 1 script level, 2 colour, 4 font, 8 font family, 16 font size, 32 bold,
 * 64 italic, 128 scale, 256 horizontal shift, 512 vertical shift.
 */
public class MTextAttributes implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Mask bit of the colour. */
    static final int FOREGROUND = 2;
    /** Mask bits of the font attributes. */
    static final int FONT_BITS = 4 | 8 | 16 | 32 | 64;

    private final int set;
    private final int subLevel;
    private final Color foreground;
    private final MFont baseFont;
    private final double scale;
    private final double dx;
    private final double dy;

    /**
     * @param set mask of the attributes set
     * @param subLevel script level: positive for superscripts, negative for subscripts
     * @param foreground colour, or null for the default
     * @param baseFont font, or null for the default font of the document
     * @param scale size relative to the font
     * @param dx horizontal shift in units of the font size
     * @param dy vertical shift (up) in units of the font size
     */
    public MTextAttributes(int set, int subLevel, Color foreground, MFont baseFont,
                           double scale, double dx, double dy) {
        this.set = set;
        this.subLevel = subLevel;
        this.foreground = foreground;
        this.baseFont = baseFont;
        this.scale = scale;
        this.dx = dx;
        this.dy = dy;
    }

    public int getSet() {
        return set;
    }

    public int getSubLevel() {
        return subLevel;
    }

    public Color getForeground() {
        return foreground;
    }

    public MFont getBaseFont() {
        return baseFont;
    }

    public double getScale() {
        return scale;
    }

    public double getDx() {
        return dx;
    }

    public double getDy() {
        return dy;
    }

    public boolean equals(Object o) {
        if (!(o instanceof MTextAttributes)) {
            return false;
        }
        MTextAttributes a = (MTextAttributes) o;
        return set == a.set && subLevel == a.subLevel && scale == a.scale && dx == a.dx
            && dy == a.dy
            && (foreground == null ? a.foreground == null : foreground.equals(a.foreground))
            && (baseFont == null ? a.baseFont == null : baseFont.equals(a.baseFont));
    }

    public int hashCode() {
        return set * 31 + subLevel + (baseFont == null ? 0 : baseFont.hashCode());
    }
}
