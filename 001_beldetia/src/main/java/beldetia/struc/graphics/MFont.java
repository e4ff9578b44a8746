package beldetia.struc.graphics;

import java.awt.Font;
import java.io.Serializable;

/**
 * A font of text box text: family, style (the <code>java.awt.Font</code> style bits) and size in
 * points. Fonts with the same values are equal.
 */
public class MFont implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String family;
    private final int style;
    private final double size;

    public MFont(String family, int style, double size) {
        this.family = family;
        this.style = style;
        this.size = size;
    }

    public String getFamily() {
        return family;
    }

    public int getStyle() {
        return style;
    }

    public double getSizeDouble() {
        return size;
    }

    public boolean isBold() {
        return (style & Font.BOLD) != 0;
    }

    public boolean isItalic() {
        return (style & Font.ITALIC) != 0;
    }

    /**
     * The AWT font of this family and style at the given size in points.
     */
    Font toFont(double points) {
        return new Font(family, style, 1).deriveFont((float) points);
    }

    public boolean equals(Object o) {
        if (!(o instanceof MFont)) {
            return false;
        }
        MFont f = (MFont) o;
        return style == f.style && size == f.size
            && (family == null ? f.family == null : family.equals(f.family));
    }

    public int hashCode() {
        return (family == null ? 0 : family.hashCode()) * 31 * 31 + style * 31
            + Double.hashCode(size);
    }

    public String toString() {
        return family + "," + style + "," + size;
    }
}
