package beldetia.marvin;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.util.MolPainter;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * Engine for painting molecules and reactions.
 */
public class MolPrinter {
    private MolPainter painter;
    /**
     * Every constructor replaces this initial document.
     */
    private MDocument document = new MDocument(new RgMolecule());

    /**
     * Creates a MolPrinter instance.
     */
    public MolPrinter() {
        this((MDocument)null);
    }

    /**
     * Creates a MolPrinter instance.
     */
    public MolPrinter(MoleculeGraph m) {
        this(m != null ? new MDocument(m) : (MDocument)null);
    }

    /**
     * Creates a MolPrinter instance.
     */
    public MolPrinter(MDocument d) {
        painter = new MolPainter(new MolPainterCommon());
        // Every constructor path sets up the painter the same way, including centering.
        painter.setCentralized(true);
        if (d == null) {
            document = new MDocument(new RgMolecule());
        } else {
            // Cloned so that initMol and later changes by the caller do not affect each other's
            // copy.
            document = d.cloneDocument();
            initMol();
            // Bounds are computed only for a non-null document. The empty default document gets
            // none.
            painter.setBoundsFor(document);
        }
    }

    /**
     * Returns the display options.
     */
    public int getDispopts() {
        return painter.getCommon().getDispopts();
    }

    /**
     * Sets the display options.
     */
    public void setDispopts(int f) {
        painter.getCommon().setDispopts(f);
    }

    /**
     * Sets a display option.
     */
    public void setDispopts(int f, int mask) {
        painter.getCommon().setDispopts(f, mask);
    }

    /**
    * Returns the scale.
    */
    public double getScale() {
        return painter.getScale();
    }

    /**
     * Sets the scale.
     */
    public void setScale(double m) {
        painter.setScale(m);
    }

    /**
     * Returns the maximum possible scale calculated according
     * the area it occupies and the argument rectangle.
     */
    public double maxScale(Rectangle r) {
        return painter.maxScale(new Dimension(r.width, r.height));
    }

    /**
     * Returns the maximum possible scale calculated according
     * the area it occupies and the argument area.
     */
    public double maxScale(Dimension d) {
        return painter.maxScale(d);
    }

    /**
     * Returns the atom symbol size.
     */
    public double getAtomsize() {
        return painter.getAtomSize();
    }

    /**
     * Sets the atom symbol size.
     */
    public synchronized void setAtomsize(double l) {
        painter.setAtomSize(l);
    }

    /**
     * Returns the bond width.
     */
    public double getBondSpacing() {
        return painter.getCommon().getBondSpacing();
    }

    /**
     * Sets the bond width.
     */
    public void setBondSpacing(double w) {
        painter.getCommon().setBondSpacing(w);
    }

    /**
     * Returns the hydrogen draw mode for unmarked atoms.
     */
    public String getImplicitH() {
        return painter.getCommon().getImplicitH();
    }

    /**
     * Sets the hydrogen draw mode for unmarked atoms.
     */
    public void setImplicitH(String s) {
        painter.getCommon().setImplicitH(s);
    }

    /**
     * Returns the name of the active color setting.
     */
    public String getColorScheme() {
        return painter.getCommon().getColorScheme();
    }

    /**
     * Sets the active color setting.
     */
    public void setColorScheme(String s) {
        painter.getCommon().setColorScheme(s);
    }

    /**
     * Returns true if set coloring is enabled.
     */
    public boolean isSetColoringEnabled() {
        return painter.getCommon().isSetColoringEnabled();
    }

    /**
     * Enables or disables set coloring.
     */
    public void setSetColoringEnabled(boolean v) {
        painter.getCommon().setSetColoringEnabled(v);
    }

    /**
     * Returns the rendering.
     */
    public String getRendering() {
        return painter.getCommon().getRendering();
    }

    /**
     * Sets the rendering.
     */
    public void setRendering(String s) {
        painter.getCommon().setRendering(s);
    }

    /**
     * Sets the background color.
     */
    public void setBackgroundColor(Color color) {
        painter.getCommon().setBackground(color);
    }

    /**
     * Determines if atom symbols are visible.
     *
     */
    public boolean isAtomSymbolsVisible() {
        // Bit 0x400 of the display options controls atom symbol visibility.
        return (getDispopts() & 0x400) != 0;
    }

    /**
     * Sets the visibility of the atom symbols.
     *
     */
    public void setAtomSymbolsVisible(boolean v) {
        int h = v ? 0x400 : 0;
        // Read-modify-write, so all other display option bits are kept.
        setDispopts(getDispopts() & ~0x400 | h);
    }

    /**
     * Returns the explicit H atom setting.
     */
    public boolean getExplicitH() {
        return painter.getCommon().isExplicitHVisible();
    }

    /**
     * Sets the draw mode for hydrogen atoms.
     */
    public void setExplicitH(boolean show) {
        // Bit 4 of the display options controls explicit hydrogen visibility.
        int h = show ? 4 : 0;
        setDispopts(getDispopts() & ~4 | h);
    }

    /**
     * Returns the type of chirality support.
     */
    public int getChiralitySupport() {
        return painter.getCommon().getChiralitySupport();
    }

    /**
     * Sets the type of chirality support.
     */
    public synchronized void setChiralitySupport(int l) {
        // Chirality support occupies bits 14 and 15 (mask 0xc000), so l = 2 gives 0x8000. Only 0
        // to 3 fit. l = 4 would set 0x10000, the E/Z bit.
        setDispopts(getDispopts() & ~0xc000|l << 14);
    }

    /**
     * Returns true if E/Z becomes visible even when non-implicit H atom exists on stereo atom.
     */
    public boolean isEzVisible() {
        // Bit 0x10000 of the display options controls E/Z visibility.
        return (getDispopts() & 0x10000) != 0;
    }

    /**
     * Sets if E/Z becomes visible even when non-implicit H atom exists on stereo atom.
     */
    public void setEzVisible(boolean v) {
        int h = v ? 0x10000 : 0;
        setDispopts(getDispopts() & ~0x10000 | h);
    }

    /**
     * Sets the molecule.
     */
    public void setMol(Molecule m) {
        if (m == null) {
            document = new MDocument(new RgMolecule());
        } else {
            // The copy is what gets contracted and cleaned, so the caller's molecule is left
            // unchanged.
            m = m.cloneMolecule();
            document = new MDocument(m);
            initMol();
            painter.setBoundsFor(document);
        }
    }

    /**
     * Sets the molecule.
     */
    public void setMol(String s) throws MolFormatException {
        // getBytes() uses the platform default charset. Unlike the other setters, the imported
        // document does not go through initMol.
        document = MolImporter.importDoc(s.getBytes());
        if (document == null) {
            document = new MDocument(new RgMolecule());
        }
        painter.setBoundsFor(document);
    }

    /**
     * Sets the document.
     */
    public void setDoc(MDocument d) {
        if (d == null) {
            document = new MDocument(new RgMolecule());
        } else {
            document = d.cloneDocument();
            initMol();
            painter.setBoundsFor(document);
        }
    }

    private void initMol() {
        MoleculeGraph mg = document.getMainMoleculeGraph();
        if (mg instanceof Molecule) {
            Molecule m = (Molecule)mg;
            // Molecules with S-groups are shown contracted.
            if (m.getSgroupCount() != 0) {
                m.setGUIContracted(true);
            }
        }
        // Dimension 0 means there are no coordinates, so 2D coordinates are generated before
        // painting.
        if (mg.getDim() == 0) { //should be a 2D drawing..
            mg.clean(2, null);
        }
    }

    /**
     * Paints the molecule.
     */
    public void paint(Graphics g, Rectangle r) {
        // The document is painted with its origin at the corner of r. The translation is undone
        // afterwards so the caller's Graphics keeps its origin.
        g.translate(r.x, r.y);
        painter.setScreen(new Dimension(r.width, r.height));
        painter.paintDocument(g, document, null);
        g.translate(-r.x, -r.y);
    }

    /**
    * Returns the scale.
    */
    public double getMag() {
        // Same as getScale.
        return getScale();
    }

    /**
     * Sets the scale.
     */
    public void setMag(double m) {
        setScale(m);
    }

    /**
     * Returns the maximum possible scale according
     * the area it occupies and the argument area.
     */
    public double maxMag(Dimension d) {
        return maxScale(d);
    }

    /**
     * Returns the bond width.
     */
    public double getBondWidth() {
        // Same as getBondSpacing.
        return getBondSpacing();
    }

    /**
     * Sets the bond width.
     */
    public void setBondWidth(double w) {
        setBondSpacing(w);
    }
}
