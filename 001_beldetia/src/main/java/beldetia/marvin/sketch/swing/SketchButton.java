package beldetia.marvin.sketch.swing;

import beldetia.marvin.common.swing.MolButton;
import beldetia.marvin.sketch.SketchMode;
import beldetia.struc.CTransform3D;
import beldetia.struc.Molecule;

import java.awt.Dialog;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * A button of the sketcher that stands for a sketch mode: pressing it makes its mode the
 * editor's mode (the sketch panel listens to it). Its molecule is the molecule of the mode.
 */
public class SketchButton extends MolButton
{
    private static final long serialVersionUID = -2417305542961376581L;

    private SketchMode sketchMode;

    /**
     * @param label the text shown on the button (an empty label shows the molecule)
     * @param behavior 0 push button, 1 toggle button, 2 radio button
     * @param sm the sketch mode
     */
    public SketchButton(String label, int behavior, SketchMode sm)
    {
        super(label, behavior);
        sketchMode = sm;
        Molecule m = (sm != null) ? sm.getMol() : null;
        if (m != null) {
            super.setMol(m);
        }
    }

    public SketchMode getSketchMode()
    {
        return sketchMode;
    }

    /**
     * Sets the sketch mode and shows its molecule.
     */
    public void setSketchMode(SketchMode sm)
    {
        sketchMode = sm;
        Molecule m = (sm != null) ? sm.getMol() : null;
        if (m != null) {
            super.setMol(m);
        }
        repaint();
    }

    /**
     * The molecule of the sketch mode.
     */
    public Molecule getMol()
    {
        Molecule m = (sketchMode != null) ? sketchMode.getMol() : null;
        return (m != null) ? m : super.getMol();
    }

    /**
     * Sets the molecule of the sketch mode and of the button.
     */
    public void setMol(Molecule m)
    {
        if (sketchMode != null) {
            sketchMode.setMol(m);
        }
        super.setMol(m);
        repaint();
    }

    /**
     * Transforms the molecule of the button (for example to turn a template).
     */
    protected void transformMol(CTransform3D t)
    {
        Molecule m = getMol();
        if (m != null && m != super.getMol()) {
            m.transform(t);
        }
        super.transformMol(t);
    }

    /**
     * Lays out the panel again after its buttons changed, and packs the template window (a
     * dialog) holding it; a panel in the main window is only laid out.
     */
    protected void packParentWindow(JPanel p)
    {
        if (p == null) {
            return;
        }
        p.revalidate();
        Window w = SwingUtilities.getWindowAncestor(p);
        if (w instanceof Dialog) {
            w.pack();
        }
    }

    public void mousePressed(MouseEvent ev)
    {
        super.mousePressed(ev);
    }

    public void mouseReleased(MouseEvent ev)
    {
        super.mouseReleased(ev);
    }

    /**
     * Paints through {@link #paint(Graphics, int, int, int)}, so that subclasses can add their
     * marks.
     */
    protected void paintComponent(Graphics g)
    {
        paint(g, getWidth(), getHeight(), DEPTH);
    }

    /**
     * Paints the button: its frame, text or molecule. Subclasses add their marks.
     * @param width the width
     * @param height the height
     * @param depth the depth of the frame
     */
    protected void paint(Graphics g, int width, int height, int depth)
    {
        super.paint(g, width, height, depth);
    }
}
