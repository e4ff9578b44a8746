package beldetia.marvin.util;

import beldetia.marvin.paint.DispOptConsts;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

/**
 * Display settings shared by the painters of one panel: the display-option word (its layout is
 * described in {@link DispOptConsts}), colours, fonts, line and ball sizes and a few visibility
 * switches that are not part of the word.
 */
public class MolPainterCommon implements DispOptConsts {
    /**
     * The font of atom labels unless the user chooses another family.
     */
    public static final Font DEFAULT_BASE_FONT = new Font("SansSerif", Font.PLAIN, 12);

    /**
     * Default display options: heteroterm implicit H, explicit H shown, CPK colours, atom
     * symbols in 3D, wireframe, high display quality, R-group definitions shown.
     */
    private static final int DEFAULT_DISPOPTS = 2 | 0x4 | (1 << 6) | 0x400 | 0x800000 | 0x4000000;

    /**
     * Bit field of the atom sets that are not drawn: bit i set means set i is invisible.
     */
    public long invisibleSets = 0;

    private int dispopts = DEFAULT_DISPOPTS;
    private Color background = Color.white;
    private Color transparentBg = null;
    private Component transparentImgCreator = null;
    private Color selectionColor = new Color(0x00, 0x80, 0xff);
    private Color highlightColor = new Color(0x00, 0xc0, 0x40);
    private Color atomHighlightColor = new Color(0xff, 0x80, 0x00);
    private Font baseFont = DEFAULT_BASE_FONT;
    private double bondSpacing = 0.18;
    private double wireThickness = 0.064;
    private double stickThickness = 0.1;
    private double ballRadius = 0.5;
    private Color[] atomSetColors = new Color[64];
    private Color[] bondSetColors = new Color[64];
    private boolean errorVisible = true;
    private boolean valenceErrorVisible = true;
    private boolean reactionErrorVisible = true;
    private boolean attachmentPointsVisible = true;
    private boolean onButton = false;

    public MolPainterCommon() {
        initSetPalette();
    }

    /**
     * Copies every setting of <code>c</code>.
     */
    public MolPainterCommon(MolPainterCommon c) {
        invisibleSets = c.invisibleSets;
        dispopts = c.dispopts;
        background = c.background;
        transparentBg = c.transparentBg;
        transparentImgCreator = c.transparentImgCreator;
        selectionColor = c.selectionColor;
        highlightColor = c.highlightColor;
        atomHighlightColor = c.atomHighlightColor;
        baseFont = c.baseFont;
        bondSpacing = c.bondSpacing;
        wireThickness = c.wireThickness;
        stickThickness = c.stickThickness;
        ballRadius = c.ballRadius;
        atomSetColors = (Color[]) c.atomSetColors.clone();
        bondSetColors = (Color[]) c.bondSetColors.clone();
        errorVisible = c.errorVisible;
        valenceErrorVisible = c.valenceErrorVisible;
        reactionErrorVisible = c.reactionErrorVisible;
        attachmentPointsVisible = c.attachmentPointsVisible;
        onButton = c.onButton;
    }

    /**
     * Set 0 is the default set and gets no colour of its own; the others get hues spread
     * around the colour circle by the golden angle, so neighbouring set numbers differ.
     */
    private void initSetPalette() {
        for (int i = 1; i < 64; i++) {
            float hue = (float) ((i * 0.618033988749895) % 1.0);
            Color c = Color.getHSBColor(hue, 0.85f, 0.8f);
            atomSetColors[i] = c;
            bondSetColors[i] = c;
        }
    }

    // ---------------------------------------------------------------- display options

    public int getDispopts() {
        return dispopts;
    }

    public void setDispopts(int opts) {
        dispopts = opts;
    }

    /**
     * Sets the bits of <code>mask</code> to those of <code>opts</code>, keeping the others.
     */
    public void setDispopts(int opts, int mask) {
        dispopts = (dispopts & ~mask) | (opts & mask);
    }

    private void setFlag(int bit, boolean v) {
        dispopts = v ? (dispopts | bit) : (dispopts & ~bit);
    }

    private static int indexOf(String[] names, String s, String what) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equalsIgnoreCase(s)) {
                return i;
            }
        }
        throw new IllegalArgumentException("unknown " + what + ": " + s);
    }

    /**
     * Returns the display-option bits (0 to 3) of an implicit H level name.
     * @throws IllegalArgumentException for an unknown name
     */
    public static int getImplicitHFlagsOf(String s) {
        return indexOf(IMPLICITH_LEVELS, s, "implicit H level");
    }

    public String getImplicitH() {
        return IMPLICITH_LEVELS[dispopts & 3];
    }

    public void setImplicitH(String s) {
        setDispopts(getImplicitHFlagsOf(s), 3);
    }

    /**
     * Implicit H atoms are drawn only by the renderings that show labels on the bonds' ends
     * (wireframe and wireknobs).
     */
    public boolean isImplicitHEnabled() {
        return getRenderingStyle() <= (1 << 17);
    }

    public boolean isExplicitHVisible() {
        return (dispopts & 0x4) != 0;
    }

    /**
     * Returns the display-option bits (0x600000 field) of an any-bond style name.
     * @throws IllegalArgumentException for an unknown name
     */
    public static int getAnyBondFlagsOf(String s) {
        return indexOf(ANYBOND_STYLES, s, "any bond style") << 21;
    }

    public String getAnyBond() {
        return ANYBOND_STYLES[(dispopts & 0x600000) >> 21];
    }

    public void setAnyBond(String s) {
        setDispopts(getAnyBondFlagsOf(s), 0x600000);
    }

    /**
     * Returns the down-wedge bit (0 or 0x100000) of a mode name ("mdl" or "daylight").
     * @throws IllegalArgumentException for an unknown name
     */
    public static int getDownWedgeOption(Object s) {
        return indexOf(DOWNWEDGE_MODES, String.valueOf(s), "down wedge mode") << 20;
    }

    public void setDownWedge(String s) {
        setDispopts(getDownWedgeOption(s), 0x100000);
    }

    /**
     * Returns the display-option bits (0xe0000 field) of a rendering style name.
     * @throws IllegalArgumentException for an unknown name
     */
    public static int getRenderingFlagsOf(String s) {
        return indexOf(RENDERING_STYLES, s, "rendering style") << 17;
    }

    public String getRendering() {
        return RENDERING_STYLES[getRenderingIndex()];
    }

    public void setRendering(String s) {
        setDispopts(getRenderingFlagsOf(s), 0xe0000);
    }

    /**
     * Returns the rendering field of the display options, unshifted (index times 0x20000).
     */
    public int getRenderingStyle() {
        return dispopts & 0xe0000;
    }

    int getRenderingIndex() {
        int i = (dispopts & 0xe0000) >> 17;
        return i < RENDERING_STYLES.length ? i : 0;
    }

    public String getColorScheme() {
        return COLOR_SCHEMES[(dispopts & 0xc0) >> 6];
    }

    public void setColorScheme(String s) {
        setDispopts(indexOf(COLOR_SCHEMES, s, "colour scheme") << 6, 0xc0);
    }

    public int getChiralitySupport() {
        return (dispopts & 0xc000) >> 14;
    }

    public void setChiralitySupport(int l) {
        setDispopts(l << 14, 0xc000);
    }

    /**
     * Returns 1 for high quality (antialiased) drawing, 0 for fast drawing.
     */
    public int getDispQuality() {
        return (dispopts & 0x800000) >> 23;
    }

    public void setDispQuality(int k) {
        setDispopts(k != 0 ? 0x800000 : 0, 0x800000);
    }

    public boolean isSetColoringEnabled() {
        return (dispopts & 0x100) != 0;
    }

    public void setSetColoringEnabled(boolean v) {
        setFlag(0x100, v);
    }

    public boolean isGrinvVisible() {
        return (dispopts & 0x200) != 0;
    }

    public void setGrinvVisible(boolean v) {
        setFlag(0x200, v);
    }

    /**
     * Atom symbols in the renderings that draw atoms as balls or stick ends.
     */
    public boolean isAtomSymbolsVisible3D() {
        return (dispopts & 0x400) != 0;
    }

    public boolean isAtomNumbersVisible() {
        return (dispopts & 0x800) != 0;
    }

    public void setAtomNumbersVisible(boolean v) {
        setFlag(0x800, v);
    }

    public boolean isAtomMappingVisible() {
        return (dispopts & 0x1000) != 0;
    }

    public void setAtomMappingVisible(boolean v) {
        setFlag(0x1000, v);
    }

    public boolean areLonePairsVisible() {
        return (dispopts & 0x1000000) != 0;
    }

    public void setLonePairsVisible(boolean v) {
        setFlag(0x1000000, v);
    }

    public boolean isAbsLabelVisible() {
        return (dispopts & 0x2000000) != 0;
    }

    boolean isRgroupsVisible() {
        return (dispopts & 0x4000000) != 0;
    }

    // ---------------------------------------------------------------- switches outside the word

    /**
     * Switches all error marks (the editor turns them off while something is dragged). The
     * painter draws no valence or reaction error marks yet: the model does not tell its
     * valence errors (MolAtom keeps them to itself).
     */
    public void setErrorVisible(boolean v) {
        errorVisible = v;
    }

    /**
     * Switches the marks of valence errors; see {@link #setErrorVisible}.
     */
    public void setValenceErrorVisible(boolean v) {
        valenceErrorVisible = v;
    }

    /**
     * Switches the marks of reaction errors; see {@link #setErrorVisible}.
     */
    public void setReactionErrorVisible(boolean v) {
        reactionErrorVisible = v;
    }

    public void setAttachmentPointsVisible(boolean v) {
        attachmentPointsVisible = v;
    }

    boolean isAttachmentPointsVisible() {
        return attachmentPointsVisible;
    }

    /**
     * Marks the painters of this setting as drawing on a button: no selection or error colours.
     */
    public void setOnButton(boolean v) {
        onButton = v;
    }

    boolean isOnButton() {
        return onButton;
    }

    // ---------------------------------------------------------------- colours

    public Color getBackground() {
        return background;
    }

    public void setBackground(Color c) {
        if (c != null) {
            background = c;
        }
    }

    /**
     * Black on a light background, white on a dark one.
     */
    public Color getForeground() {
        return isLight(background) ? Color.black : Color.white;
    }

    /**
     * True if the colour's luminance is at least half of white's.
     */
    public static boolean isLight(Color c) {
        double y = 0.299 * c.getRed() + 0.587 * c.getGreen() + 0.114 * c.getBlue();
        return y >= 127.5;
    }

    public Color getSelectionColor() {
        return selectionColor;
    }

    public Color getHighlightColor() {
        return highlightColor;
    }

    public Color getAtomHighlightColor() {
        return atomHighlightColor;
    }

    /**
     * Makes the painters clear the whole screen area to <code>bg</code> before drawing (for
     * images saved with a transparent or chosen background); <code>null</code> turns it off.
     * <code>imgCreator</code> is the component the image is made for.
     */
    public void setTransparentMode(Color bg, Component imgCreator) {
        transparentBg = bg;
        transparentImgCreator = imgCreator;
    }

    Color getTransparentBackground() {
        return transparentBg;
    }

    /**
     * Returns the colour of atom set <code>i</code>: the document's own if it has one, else
     * this setting's; <code>null</code> for set 0 without a document colour.
     */
    public Color getAtomSetColor(int i, MDocument doc) {
        if (doc != null && i >= 0 && i < 64) {
            Color c = doc.getAtomSetColor(i);
            if (c != null) {
                return c;
            }
        }
        return i >= 0 && i < 64 ? atomSetColors[i] : null;
    }

    public void setAtomSetColor(int i, Color c) {
        atomSetColors[i] = c;
    }

    /**
     * Returns the colour of bond set <code>i</code>, as {@link #getAtomSetColor}.
     */
    public Color getBondSetColor(int i, MDocument doc) {
        if (doc != null && i >= 0 && i < 64) {
            Color c = doc.getBondSetColor(i);
            if (c != null) {
                return c;
            }
        }
        return i >= 0 && i < 64 ? bondSetColors[i] : null;
    }

    public void setBondSetColor(int i, Color c) {
        bondSetColors[i] = c;
    }

    /**
     * Gives the molecule's document this setting's colours for the atom and bond sets that the
     * molecule uses and the document has no colour for (colour mode 0).
     */
    public void fillUnsetSetPaletteInDoc(Molecule m) {
        MDocument doc = m.getDocument();
        if (doc == null) {
            return;
        }
        boolean[] atomSets = new boolean[64];
        boolean[] bondSets = new boolean[64];
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            int s = a.getSetSeq();
            if (s > 0 && s < 64) {
                atomSets[s] = true;
            }
        }
        for (int i = 0; i < m.getBondCount(); i++) {
            MolBond b = m.getBond(i);
            int s = b.getSetSeq();
            if (s > 0 && s < 64) {
                bondSets[s] = true;
            }
        }
        for (int i = 1; i < 64; i++) {
            if (atomSets[i] && doc.getAtomSetColorMode(i) == 0 && atomSetColors[i] != null) {
                doc.setAtomSetRGB(i, atomSetColors[i].getRGB());
            }
            if (bondSets[i] && doc.getBondSetColorMode(i) == 0 && bondSetColors[i] != null) {
                doc.setBondSetRGB(i, bondSetColors[i].getRGB());
            }
        }
    }

    // ---------------------------------------------------------------- fonts and sizes

    public Font getBaseFont() {
        return baseFont;
    }

    public void setBaseFont(Font f) {
        if (f != null) {
            baseFont = f;
        }
    }

    /**
     * Distance of the lines of a double bond, in C-C bond lengths.
     */
    public double getBondSpacing() {
        return bondSpacing;
    }

    public void setBondSpacing(double w) {
        bondSpacing = w;
    }

    /**
     * Line width of the wireframe rendering, in C-C bond lengths.
     */
    double getWireThickness() {
        return wireThickness;
    }

    public void setWireThickness(double d) {
        wireThickness = d;
    }

    /**
     * Stick diameter of the sticks and ball-and-stick renderings, in C-C bond lengths.
     */
    double getStickThickness() {
        return stickThickness;
    }

    public void setStickThickness(double d) {
        stickThickness = d;
    }

    /**
     * Ball radius of the ball-and-stick rendering, in C-C bond lengths.
     */
    public double getBallRadius() {
        return ballRadius;
    }

    public void setBallRadius(double r) {
        ballRadius = r;
    }

    /**
     * Turns antialiasing of lines and text on or off on a Graphics2D; other graphics are left
     * alone.
     */
    public void setAntialiasing(Graphics g, boolean on) {
        if (g instanceof Graphics2D) {
            Graphics2D g2 = (Graphics2D) g;
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    on ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                    on ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON
                       : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        }
    }
}
