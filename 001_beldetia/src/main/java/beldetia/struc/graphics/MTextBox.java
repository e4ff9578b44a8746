package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.LineMetrics;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * A rectangle holding styled text, with a cursor and a selection. Text is laid out from the top
 * left corner, one line per line break. Font sizes are in points; 612 points make 35.7
 * molecule units (a Letter page width).
 */
public class MTextBox extends MRectangle {
    private static final long serialVersionUID = 1L;

    /** Points per molecule unit. */
    private static final double PT_PER_UNIT = 612 / 35.7;
    /** Gap between the frame and the text, in molecule units. */
    private static final double PAD = 0.1;
    private static final FontRenderContext FRC = new FontRenderContext(null, true, true);

    private MTextDocument text = new MTextDocument();
    private int cursor;
    private int anchor;
    /** Attributes for the next typed text, or null for those at the cursor. */
    private MTextAttributes pending;
    private boolean autoSize;
    /** Mask of the font attributes set for the whole box (family 8, bold 32, italic 64). */
    private int baseSet;
    private double fontScale = 1;

    public MTextBox() {
    }

    public MTextDocument getTextDocument() {
        return text;
    }

    public String getText() {
        return text.getText();
    }

    public boolean isEmpty() {
        return text.length() == 0;
    }

    /**
     * Inserts s at the cursor, replacing the selection, with the current attributes.
     */
    public void addString(String s) {
        MTextAttributes a = currentAttributes();
        deleteSelection();
        String t = text.getText();
        MTextAttributes[] ca = text.charAttributes();
        MTextAttributes[] na = new MTextAttributes[ca.length + s.length()];
        System.arraycopy(ca, 0, na, 0, cursor);
        for (int i = 0; i < s.length(); i++) {
            na[cursor + i] = a;
        }
        System.arraycopy(ca, cursor, na, cursor + s.length(), ca.length - cursor);
        text.setContent(t.substring(0, cursor) + s + t.substring(cursor), na);
        cursor += s.length();
        anchor = cursor;
        pending = null;
        fit();
    }

    private void deleteSelection() {
        if (cursor == anchor) {
            return;
        }
        int a = Math.min(cursor, anchor), b = Math.max(cursor, anchor);
        String t = text.getText();
        MTextAttributes[] ca = text.charAttributes();
        MTextAttributes[] na = new MTextAttributes[ca.length - (b - a)];
        System.arraycopy(ca, 0, na, 0, a);
        System.arraycopy(ca, b, na, a, ca.length - b);
        text.setContent(t.substring(0, a) + t.substring(b), na);
        cursor = anchor = a;
    }

    /** The cursor position (a character index). */
    public int getCursorPos() {
        return cursor;
    }

    public boolean hasSelection() {
        return cursor != anchor;
    }

    public String getSelectedString() {
        return text.getText().substring(Math.min(cursor, anchor), Math.max(cursor, anchor));
    }

    /**
     * Moves the cursor.
     * @param extend true to extend the selection to the new position, false to drop it
     */
    public void setCursorPos(int pos, boolean extend) {
        cursor = Math.max(0, Math.min(text.length(), pos));
        if (!extend) {
            anchor = cursor;
        }
        pending = null;
    }

    /**
     * The attributes at the cursor: those set for the next typed text, else those of the text
     * before the cursor. Null if nothing is set.
     */
    private MTextAttributes currentAttributes() {
        if (pending != null) {
            return pending;
        }
        int i = text.sectionIndexAt(cursor);
        return i < 0 ? null : text.getSection(i).getAttributes();
    }

    /**
     * The attributes at the cursor. Font attributes in the mask that are set for the whole box
     * are included as set.
     */
    public MTextAttributes getCurrentTextAttributes(int mask) {
        MTextAttributes a = currentAttributes();
        int own = a != null ? a.getSet() : 0;
        int inherited = mask & baseSet & ~own;
        if (inherited == 0) {
            return a;
        }
        return new MTextAttributes(own | inherited, a != null ? a.getSubLevel() : 0,
                                   a != null ? a.getForeground() : null, text.getAttrFont(a),
                                   a != null ? a.getScale() : 1, a != null ? a.getDx() : 0,
                                   a != null ? a.getDy() : 0);
    }

    public Color getCurrentForeground() {
        MTextAttributes a = currentAttributes();
        return a != null ? a.getForeground() : null;
    }

    public int getCurrentSubLevel() {
        MTextAttributes a = currentAttributes();
        return a != null ? a.getSubLevel() : 0;
    }

    /**
     * The number of sections at the given script level in the script run (the neighbouring
     * sections off the base line) around the cursor.
     */
    public int getCurrentScriptCount(int level) {
        int i = text.sectionIndexAt(cursor);
        if (i < 0 || subLevel(i) == 0) {
            return 0;
        }
        int a = i, b = i;
        while (a > 0 && subLevel(a - 1) != 0) {
            a--;
        }
        while (b + 1 < text.getSectionCount() && subLevel(b + 1) != 0) {
            b++;
        }
        int n = 0;
        for (int k = a; k <= b; k++) {
            if (subLevel(k) == level) {
                n++;
            }
        }
        return n;
    }

    private int subLevel(int section) {
        MTextAttributes a = text.getSection(section).getAttributes();
        return a != null ? a.getSubLevel() : 0;
    }

    /**
     * The index of the last base line section before the cursor's section, or -1.
     */
    public int getPreviousNormalTextSectionIndex() {
        int i = text.sectionIndexAt(cursor);
        for (int k = i - 1; k >= 0; k--) {
            if (subLevel(k) == 0) {
                return k;
            }
        }
        return -1;
    }

    public boolean isCurrentFontDefault() {
        MTextAttributes a = currentAttributes();
        MFont f = a != null ? a.getBaseFont() : null;
        return f == null || f.equals(text.getDefaultFont());
    }

    public boolean isCurrentFontRegular() {
        return text.getAttrFont(currentAttributes()).getStyle() == Font.PLAIN;
    }

    /**
     * Sets the font of the selection, or of the text typed next.
     * @param f the font; null for the default font
     * @param flags what to take from f: 4 the whole font, 8 family, 16 size, 32 bold,
     *        64 italic
     */
    public void setCurrentFont(final MFont f, final int flags) {
        apply(new Change() {
            MTextAttributes change(MTextAttributes a) {
                MFont eff = text.getAttrFont(a);
                MFont nf;
                int set = a != null ? a.getSet() : 0;
                if (f == null) {
                    nf = null;
                    set &= ~MTextAttributes.FONT_BITS;
                } else if ((flags & 4) != 0) {
                    nf = f;
                    set |= flags;
                } else {
                    String fam = (flags & 8) != 0 ? f.getFamily() : eff.getFamily();
                    double size = (flags & 16) != 0 ? f.getSizeDouble() : eff.getSizeDouble();
                    int style = eff.getStyle();
                    if ((flags & 32) != 0) {
                        style = (style & ~Font.BOLD) | (f.getStyle() & Font.BOLD);
                    }
                    if ((flags & 64) != 0) {
                        style = (style & ~Font.ITALIC) | (f.getStyle() & Font.ITALIC);
                    }
                    nf = text.reuseFont(fam, style, size);
                    set |= flags;
                }
                return with(a, set, a != null ? a.getForeground() : null, nf);
            }
        });
    }

    /**
     * Sets the colour of the selection, or of the text typed next; null for the default.
     */
    public void setCurrentForeground(final Color c) {
        apply(new Change() {
            MTextAttributes change(MTextAttributes a) {
                int set = a != null ? a.getSet() : 0;
                set = c != null ? set | MTextAttributes.FOREGROUND
                    : set & ~MTextAttributes.FOREGROUND;
                return with(a, set, c, a != null ? a.getBaseFont() : null);
            }
        });
    }

    /**
     * Sets the attributes of the selection, or of the text typed next.
     */
    public void setCurrentTextAttributes(final MTextAttributes attr) {
        apply(new Change() {
            MTextAttributes change(MTextAttributes a) {
                return attr;
            }
        });
    }

    private static MTextAttributes with(MTextAttributes a, int set, Color fg, MFont font) {
        return new MTextAttributes(set, a != null ? a.getSubLevel() : 0, fg, font,
                                   a != null ? a.getScale() : 1, a != null ? a.getDx() : 0,
                                   a != null ? a.getDy() : 0);
    }

    /** A change of text attributes. */
    private abstract static class Change {
        abstract MTextAttributes change(MTextAttributes a);
    }

    private void apply(Change c) {
        if (cursor == anchor) {
            pending = c.change(currentAttributes());
            return;
        }
        MTextAttributes[] ca = text.charAttributes();
        for (int i = Math.min(cursor, anchor); i < Math.max(cursor, anchor); i++) {
            ca[i] = c.change(ca[i]);
        }
        text.setContent(text.getText(), ca);
        fit();
    }

    /**
     * Sets the font family of the whole box.
     */
    public void setBaseFontFamily(String family) {
        MFont d = text.getDefaultFont();
        text.setDefaultFont(text.reuseFont(family, d.getStyle(), d.getSizeDouble()));
        baseSet |= 8;
        fit();
    }

    /**
     * Sets the font style (<code>java.awt.Font</code> style bits) of the whole box.
     */
    public void setBaseFontStyle(int style) {
        MFont d = text.getDefaultFont();
        text.setDefaultFont(text.reuseFont(d.getFamily(), style, d.getSizeDouble()));
        baseSet |= 32 | 64;
        fit();
    }

    /**
     * Scales all text of the box.
     */
    public void setFontScale(double s) {
        fontScale = s;
        fit();
    }

    /**
     * With auto size on, the box is fitted to its text after each change.
     */
    public void setAutoSize(boolean b) {
        autoSize = b;
        fit();
    }

    /** The box axes and size: {origin, unit right, unit down} and {width, height}. */
    private DPoint3[] frame(double[] size) {
        DPoint3 p0 = getPoint(0).getLocation();
        DPoint3 p1 = getPoint(1).getLocation();
        DPoint3 p3 = getPoint(3).getLocation();
        double w = p0.distance(p1), h = p0.distance(p3);
        DPoint3 u = w < 1e-9 ? new DPoint3(1, 0, 0)
            : new DPoint3((p1.x - p0.x) / w, (p1.y - p0.y) / w, (p1.z - p0.z) / w);
        DPoint3 v = h < 1e-9 ? new DPoint3(0, -1, 0)
            : new DPoint3((p3.x - p0.x) / h, (p3.y - p0.y) / h, (p3.z - p0.z) / h);
        if (size != null) {
            size[0] = w;
            size[1] = h;
        }
        return new DPoint3[] {p0, u, v};
    }

    private void fit() {
        if (!autoSize) {
            return;
        }
        Layout l = layout();
        double[] size = new double[2];
        DPoint3[] f = frame(size);
        DPoint3 p0 = f[0], u = f[1], v = f[2];
        double w = l.width + 2 * PAD, h = l.height + 2 * PAD;
        getPoint(1).setLocation(new DPoint3(p0.x + u.x * w, p0.y + u.y * w, p0.z + u.z * w));
        getPoint(2).setLocation(new DPoint3(p0.x + u.x * w + v.x * h, p0.y + u.y * w + v.y * h,
                                            p0.z + u.z * w + v.z * h));
        getPoint(3).setLocation(new DPoint3(p0.x + v.x * h, p0.y + v.y * h, p0.z + v.z * h));
    }

    /**
     * The text position at p (molecule coordinates).
     * @param drag true to take the nearest position when p is outside the box
     * @return the position, or -1 if p is outside the box and drag is false
     */
    public int determinePosition(DPoint3 p, boolean drag) {
        double[] size = new double[2];
        DPoint3[] f = frame(size);
        DPoint3 d = new DPoint3(p.x - f[0].x, p.y - f[0].y, p.z - f[0].z);
        double s = d.x * f[1].x + d.y * f[1].y + d.z * f[1].z - PAD;
        double t = d.x * f[2].x + d.y * f[2].y + d.z * f[2].z - PAD;
        boolean inside = s >= -PAD && s <= size[0] - PAD && t >= -PAD && t <= size[1] - PAD;
        if (!inside && !drag) {
            return -1;
        }
        Layout l = layout();
        int line = 0;
        while (line + 1 < l.lineTop.length && t >= l.lineTop[line + 1]) {
            line++;
        }
        int best = -1;
        double bestDist = Double.MAX_VALUE;
        for (int i = 0; i < l.charX.length; i++) {
            if (l.lineOf[i] == line) {
                double dist = Math.abs(l.charX[i] - s);
                if (dist < bestDist) {
                    bestDist = dist;
                    best = i;
                }
            }
        }
        return best < 0 ? 0 : best;
    }

    /** Text layout in molecule units, relative to the top left of the text area. */
    private static class Layout {
        /** Caret x before each position (length + 1 entries). */
        double[] charX;
        /** Line of each position. */
        int[] lineOf;
        double[] lineTop;
        double[] lineBase;
        double[] lineHeight;
        /** Font (points) and vertical shift (units) of each character. */
        Font[] fonts;
        double[] rise;
        double width, height;
    }

    private Font fontOf(MTextAttributes a) {
        MFont f = text.getAttrFont(a);
        double scale = a != null && a.getScale() > 0 ? a.getScale() : 1;
        return f.toFont(f.getSizeDouble() * fontScale * scale);
    }

    private Layout layout() {
        String s = text.getText();
        MTextAttributes[] ca = text.charAttributes();
        int n = s.length();
        Layout l = new Layout();
        l.charX = new double[n + 1];
        l.lineOf = new int[n + 1];
        l.fonts = new Font[n];
        l.rise = new double[n];
        int lines = 1;
        for (int i = 0; i < n; i++) {
            if (s.charAt(i) == '\n') {
                lines++;
            }
        }
        l.lineTop = new double[lines];
        l.lineBase = new double[lines];
        l.lineHeight = new double[lines];
        Font def = text.getDefaultFont().toFont(text.getDefaultFont().getSizeDouble() * fontScale);
        LineMetrics dm = def.getLineMetrics("X", FRC);
        int line = 0;
        double x = 0, asc = dm.getAscent() / PT_PER_UNIT, desc = dm.getDescent() / PT_PER_UNIT;
        double top = 0;
        int i = 0;
        while (i <= n) {
            if (i == n || s.charAt(i) == '\n') {
                l.charX[i] = x;
                l.lineOf[i] = line;
                l.lineTop[line] = top;
                l.lineBase[line] = top + asc;
                l.lineHeight[line] = asc + desc;
                l.width = Math.max(l.width, x);
                top += asc + desc;
                line++;
                x = 0;
                asc = dm.getAscent() / PT_PER_UNIT;
                desc = dm.getDescent() / PT_PER_UNIT;
                i++;
                continue;
            }
            // a run of characters with the same attributes
            int j = i;
            while (j < n && s.charAt(j) != '\n' && ca[j] == ca[i]) {
                j++;
            }
            Font f = fontOf(ca[i]);
            String run = s.substring(i, j);
            GlyphVector gv = f.createGlyphVector(FRC, run);
            LineMetrics lm = f.getLineMetrics(run, FRC);
            MFont base = text.getAttrFont(ca[i]);
            double rise = (ca[i] != null ? ca[i].getDy() : 0)
                * base.getSizeDouble() * fontScale / PT_PER_UNIT;
            for (int k = i; k < j; k++) {
                l.charX[k] = x + gv.getGlyphPosition(k - i).getX() / PT_PER_UNIT;
                l.lineOf[k] = line;
                l.fonts[k] = f;
                l.rise[k] = rise;
            }
            x += gv.getGlyphPosition(j - i).getX() / PT_PER_UNIT;
            asc = Math.max(asc, lm.getAscent() / PT_PER_UNIT + rise);
            desc = Math.max(desc, lm.getDescent() / PT_PER_UNIT - rise);
            i = j;
        }
        l.height = top;
        return l;
    }

    /**
     * Inside the box the distance is 0; outside, the distance from the frame.
     */
    public double distanceFrom(double x, double y, CTransform3D t) {
        double[][] c = new double[4][];
        for (int i = 0; i < 4; i++) {
            DPoint3 p = getPoint(i).getLocation(t);
            c[i] = new double[] {p.x, p.y};
        }
        boolean inside = true;
        double sign = 0;
        for (int i = 0; i < 4 && inside; i++) {
            double[] a = c[i], b = c[(i + 1) % 4];
            double cross = (b[0] - a[0]) * (y - a[1]) - (b[1] - a[1]) * (x - a[0]);
            if (cross != 0) {
                if (sign != 0 && Math.signum(cross) != sign) {
                    inside = false;
                }
                sign = Math.signum(cross);
            }
        }
        return inside ? 0 : super.distanceFrom(x, y, t);
    }

    public void paint(Graphics g, CTransform3D t, int lineWidth, Color fg, Color selColor,
                      Object extra) {
        java.awt.Polygon frame = new java.awt.Polygon();
        for (int k = 0; k < 4; k++) {
            DPoint3 q = getPoint(k).getLocation(t);
            frame.addPoint((int) Math.round(q.x), (int) Math.round(q.y));
        }
        if (getBackground() != null) {
            g.setColor(getBackground());
            g.fillPolygon(frame);
        }
        if (getLineColor() != null || isSelected() || isHighlighted() || isFocused()
            || isEmpty()) {
            Color lc = getLineColor() != null ? getLineColor() : new Color(0xc0, 0xc0, 0xc0);
            g.setColor(drawColor(lc, fg, selColor));
            g.drawPolygon(frame);
        }
        if (!(g instanceof Graphics2D)) {
            return;
        }
        Graphics2D g2 = (Graphics2D) g;
        double[] size = new double[2];
        DPoint3[] f = frame(size);
        DPoint3 p0 = new DPoint3(f[0]);
        DPoint3 p1 = new DPoint3(f[0].x + f[1].x, f[0].y + f[1].y, f[0].z + f[1].z);
        DPoint3 p3 = new DPoint3(f[0].x + f[2].x, f[0].y + f[2].y, f[0].z + f[2].z);
        if (t != null) {
            t.transform(p0);
            t.transform(p1);
            t.transform(p3);
        }
        // screen vectors of one unit to the right and down
        double ux = p1.x - p0.x, uy = p1.y - p0.y, vx = p3.x - p0.x, vy = p3.y - p0.y;
        AffineTransform old = g2.getTransform();
        g2.transform(new AffineTransform(ux, uy, vx, vy, p0.x, p0.y));
        g2.translate(PAD, PAD);
        g2.scale(1 / PT_PER_UNIT, 1 / PT_PER_UNIT);
        Layout l = layout();
        String s = text.getText();
        MTextAttributes[] ca = text.charAttributes();
        int a = Math.min(cursor, anchor), b = Math.max(cursor, anchor);
        if (isFocused() && a < b) {
            g2.setColor(new Color(0xb0, 0xc4, 0xde));
            for (int i = a; i < b; i++) {
                int ln = l.lineOf[i];
                double x0 = l.charX[i], x1 = l.lineOf[i + 1] == ln ? l.charX[i + 1] : x0;
                g2.fill(new Rectangle2D.Double(x0 * PT_PER_UNIT, l.lineTop[ln] * PT_PER_UNIT,
                                               (x1 - x0) * PT_PER_UNIT,
                                               l.lineHeight[ln] * PT_PER_UNIT));
            }
        }
        int i = 0;
        while (i < s.length()) {
            if (s.charAt(i) == '\n') {
                i++;
                continue;
            }
            int j = i;
            while (j < s.length() && s.charAt(j) != '\n' && ca[j] == ca[i]) {
                j++;
            }
            Color c = ca[i] != null && ca[i].getForeground() != null ? ca[i].getForeground()
                : drawColor(getColor(), fg, null);
            g2.setColor(c);
            g2.setFont(l.fonts[i]);
            int ln = l.lineOf[i];
            g2.drawString(s.substring(i, j), (float) (l.charX[i] * PT_PER_UNIT),
                          (float) ((l.lineBase[ln] - l.rise[i]) * PT_PER_UNIT));
            i = j;
        }
        if (isFocused()) {
            int ln = l.lineOf[cursor];
            g2.setColor(drawColor(getColor(), fg, null));
            double x = l.charX[cursor] * PT_PER_UNIT;
            g2.draw(new java.awt.geom.Line2D.Double(
                x, l.lineTop[ln] * PT_PER_UNIT, x, (l.lineTop[ln] + l.lineHeight[ln]) * PT_PER_UNIT));
        }
        g2.setTransform(old);
    }

    public MTextBox clone() {
        MTextBox b = (MTextBox) super.clone();
        b.text = text.copy();
        return b;
    }
}
