package beldetia.marvin.common.swing;

import beldetia.marvin.util.MolPainter;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.struc.CTransform3D;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;

import javax.swing.AbstractButton;
import javax.swing.DefaultButtonModel;

/**
 * A toolbar button that shows a text or a molecule. It has two states (normal and selected,
 * told to the item listeners), each with its own text and description, and one of three
 * behaviors:
 * <ul>
 * <li>0: push button, selected only while it is pressed;</li>
 * <li>1: toggle button, each press changes the state;</li>
 * <li>2: radio button, a press selects it (the program releases it).</li>
 * </ul>
 * The compact icon strings given to {@link #setIcons} are kept but not drawn: the button shows
 * its text, else its molecule, else nothing.
 * <p>
 * Dragging the mouse sideways over a button with a molecule turns the molecule in the plane, one
 * rotation step per {@value #ROT_PIXELS} pixels, once the button has been held for the rotation
 * delay. The step is the one set with {@link #setRotDiff}, else the molecule's
 * "rotation.unit" property (degrees); without either the molecule does not turn.
 */
public class MolButton extends AbstractButton implements MouseListener, MouseMotionListener {

    private static final long serialVersionUID = -6309402745373416817L;

    /** Width of the raised or sunk edge, in pixels. */
    protected static final int DEPTH = 2;

    /** Space between the edge and the picture, in pixels. */
    private static final int INSET = DEPTH + 1;

    /** Picture size of a button without text or requested size. */
    private static final int DEFAULT_SIZE = 24;

    /** Mouse movement that turns the molecule by one rotation step. */
    private static final int ROT_PIXELS = 8;

    private final String[] texts = new String[2];
    private final String[] descriptions = new String[2];
    private String[] icons = null;
    private int behavior;
    private int style = 0;
    private Molecule mol = null;
    private MolPainter painter = null;
    private Dimension reqSize = null;
    private double rotDiff = 0;
    private int rotDelay = 0;
    private int dragX;
    private long pressedWhen;

    /**
     * A push button.
     * @param label the text, or null for none
     */
    public MolButton(String label) {
        this(label, 0);
    }

    /**
     * @param label the text, or null for none
     * @param behavior 0 push, 1 toggle, 2 radio button
     */
    public MolButton(String label, int behavior) {
        setModel(new DefaultButtonModel());
        texts[0] = label;
        texts[1] = label;
        super.setText(label);
        this.behavior = behavior;
        setFont(new Font("SansSerif", Font.PLAIN, 12));
        setOpaque(true);
        addMouseListener(this);
        addMouseMotionListener(this);
    }

    /**
     * Returns the size of the picture area inside a button of the given size.
     * @param d the button size
     * @return the picture size
     */
    public static Dimension paintSize(Dimension d) {
        return new Dimension(Math.max(0, d.width - 2 * INSET), Math.max(0, d.height - 2 * INSET));
    }

    /**
     * Returns the image of a compact icon string. Icon strings are not drawn: the image is a
     * blank, transparent 16 x 16 picture.
     * @param icon the icon string
     * @param color the colour (ARGB) the icon would be drawn in
     * @return the image
     */
    protected static Image mkImg(String icon, int color) {
        return new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
    }

    // ------------------------------------------------------------ properties

    /** Sets the text of both states. */
    public void setText(String s) {
        setText(0, s);
        setText(1, s);
    }

    /**
     * Sets the text of a state.
     * @param state 0 normal, 1 selected
     * @param s the text, or null for none
     */
    public void setText(int state, String s) {
        texts[state] = s;
        super.setText(getText());
        revalidate();
        repaint();
    }

    /** The text of the current state, or null. */
    public String getText() {
        return texts[isSelected() ? 1 : 0];
    }

    /**
     * Sets the descriptions of the two states (shown by the program, e.g. in a status line).
     */
    public void setDescriptions(String normal, String sel) {
        descriptions[0] = normal;
        descriptions[1] = sel;
    }

    /** The description of the current state, or null. */
    public String getDescription() {
        return descriptions[isSelected() ? 1 : 0];
    }

    /**
     * Keeps the compact icon strings of the states (normal, ..., selected, ...). They are not
     * drawn.
     */
    public void setIcons(String[] icons) {
        this.icons = icons;
    }

    /** The icon strings given, or null. */
    public String[] getIcons() {
        return icons;
    }

    public int getBehavior() {
        return behavior;
    }

    /**
     * @param b 0 push, 1 toggle, 2 radio button
     */
    public void setBehavior(int b) {
        behavior = b;
    }

    /**
     * Sets the look: 0 a raised (or, when selected, sunk) button, any other value a flat
     * picture without edge.
     */
    public void setStyle(int s) {
        style = s;
        repaint();
    }

    public Molecule getMol() {
        return mol;
    }

    /** Sets the molecule shown when the button has no text. */
    public void setMol(Molecule m) {
        mol = m;
        repaint();
    }

    public MolPainter getPainter() {
        return painter;
    }

    /** Sets the painter of the molecule; without one, a painter fitting the molecule is made. */
    public void setPainter(MolPainter p) {
        painter = p;
        repaint();
    }

    /**
     * Sets display option bits of the molecule's painter.
     * @param opts the bits
     * @param mask the bits to change
     */
    public void setDispopts(int opts, int mask) {
        if (painter != null) {
            painter.getCommon().setDispopts(opts, mask);
            repaint();
        }
    }

    /** Sets the size of the picture area. */
    public void setReqSize(Dimension d) {
        reqSize = d == null ? null : new Dimension(d);
        revalidate();
    }

    /** Sets the rotation step of the molecule (radians per step), 0 for no rotation. */
    public void setRotDiff(double d) {
        rotDiff = d;
    }

    public double getRotDiff() {
        return rotDiff;
    }

    /** Sets how long (ms) the button must be held before dragging turns the molecule. */
    public void setRotDelay(int ms) {
        rotDelay = ms;
    }

    /**
     * Transforms the molecule shown.
     */
    protected void transformMol(CTransform3D t) {
        if (mol != null) {
            mol.transform(t);
            repaint();
        }
    }

    // ------------------------------------------------------------ size and painting

    public Dimension getPreferredSize() {
        if (isPreferredSizeSet()) {
            return super.getPreferredSize();
        }
        Dimension d;
        if (reqSize != null) {
            d = new Dimension(reqSize);
        } else if (hasText()) {
            FontMetrics fm = getFontMetrics(getFont());
            int w = 0;
            for (int i = 0; i < texts.length; i++) {
                if (texts[i] != null) {
                    w = Math.max(w, fm.stringWidth(texts[i]));
                }
            }
            d = new Dimension(w + 4, fm.getHeight() + 2);
        } else {
            d = new Dimension(DEFAULT_SIZE, DEFAULT_SIZE);
        }
        return new Dimension(d.width + 2 * INSET, d.height + 2 * INSET);
    }

    public Dimension getMinimumSize() {
        return getPreferredSize();
    }

    private boolean hasText() {
        return texts[0] != null && texts[0].trim().length() > 0
            || texts[1] != null && texts[1].trim().length() > 0;
    }

    /**
     * Paints the button itself (subclasses that paint through {@link #paint(Graphics, int, int,
     * int)} call this from there).
     */
    protected void paintComponent(Graphics g) {
        paintButton(g, getWidth(), getHeight(), style == 0 ? DEPTH : 0);
    }

    /**
     * Paints the button: background, edge and picture. Subclasses add their marks.
     * @param g the graphics
     * @param width the width
     * @param height the height
     * @param depth the width of the edge
     */
    protected void paint(Graphics g, int width, int height, int depth) {
        paintButton(g, width, height, style == 0 ? depth : 0);
    }

    private void paintButton(Graphics g, int width, int height, int depth) {
        Color bg = getBackground();
        if (bg == null) {
            bg = Color.lightGray;
        }
        boolean sunk = isSelected() && style == 0;
        g.setColor(sunk ? (MolPainterCommon.isLight(bg) ? bg.darker() : bg.brighter()) : bg);
        g.fillRect(0, 0, width, height);
        if (depth > 0) {
            Color light = bg.brighter();
            Color dark = bg.darker();
            for (int i = 0; i < depth; i++) {
                g.setColor(sunk ? dark : light);
                g.drawLine(i, i, width - 1 - i, i);
                g.drawLine(i, i, i, height - 1 - i);
                g.setColor(sunk ? light : dark);
                g.drawLine(i, height - 1 - i, width - 1 - i, height - 1 - i);
                g.drawLine(width - 1 - i, i, width - 1 - i, height - 1 - i);
            }
        }
        String text = getText();
        if (text != null && text.trim().length() > 0) {
            g.setFont(getFont());
            g.setColor(isEnabled() ? getForegroundColor() : Color.gray);
            FontMetrics fm = g.getFontMetrics();
            int x = (width - fm.stringWidth(text)) / 2;
            int y = (height - fm.getHeight()) / 2 + fm.getAscent();
            g.drawString(text, x, y);
        } else if (mol != null) {
            paintMol(g, width, height);
        }
    }

    private Color getForegroundColor() {
        // a colour inherited from the container (a dialog may give it its background) is not used
        Color fg = isForegroundSet() ? getForeground() : null;
        return fg != null ? fg : Color.black;
    }

    private void paintMol(Graphics g, int width, int height) {
        Dimension d = paintSize(new Dimension(width, height));
        if (d.width <= 0 || d.height <= 0) {
            return;
        }
        MolPainter p = painter;
        if (p == null) {
            p = new MolPainter(new MolPainterCommon());
            p.setBoundsFor(mol, true);
            p.setScale(p.maxScale(d));
        }
        p.setScreen(d);
        Graphics g2 = g.create(INSET, INSET, d.width, d.height);
        try {
            MDocument doc = mol.getDocument();
            if (doc != null && doc.getMainMoleculeGraph() == mol) {
                p.paintDocument(g2, doc, null);
            } else {
                p.paintMolecule(g2, mol);
            }
        } finally {
            g2.dispose();
        }
    }

    // ------------------------------------------------------------ mouse

    public void mousePressed(MouseEvent ev) {
        if (!isEnabled() || (ev.getModifiers() & InputEvent.BUTTON1_MASK) == 0) {
            return;
        }
        dragX = ev.getX();
        pressedWhen = ev.getWhen();
        if (behavior == 1) {
            setSelected(!isSelected());
        } else {
            setSelected(true);
        }
    }

    public void mouseReleased(MouseEvent ev) {
        if (isEnabled() && behavior == 0) {
            setSelected(false);
        }
    }

    public void mouseClicked(MouseEvent ev) {
    }

    public void mouseEntered(MouseEvent ev) {
    }

    public void mouseExited(MouseEvent ev) {
    }

    public void mouseDragged(MouseEvent ev) {
        double step = rotDiff;
        if (step == 0 && mol != null && mol.getProperty("rotation.unit") != null) {
            try {
                step = Math.toRadians(Double.parseDouble(mol.getProperty("rotation.unit")));
            } catch (NumberFormatException ex) {
                step = 0;
            }
        }
        if (!isEnabled() || mol == null || step == 0 || ev.getWhen() - pressedWhen < rotDelay) {
            dragX = ev.getX();
            return;
        }
        int steps = (ev.getX() - dragX) / ROT_PIXELS;
        if (steps != 0) {
            dragX += steps * ROT_PIXELS;
            CTransform3D t = new CTransform3D();
            t.setRotation(0, 0, 1, -steps * step);
            t.setRotationCenter(mol.calcCenter());
            transformMol(t);
        }
    }

    public void mouseMoved(MouseEvent ev) {
    }
}
