/*
 * Swing icon with a fixed reported size that paints either a molecule, placed in its own MDocument
 * and drawn by the given MolPainter, or an MObject drawn in black with an identity transform. The
 * document takes precedence when it is set, and an icon built with the size-only constructor
 * paints nothing.
 */
package beldetia.marvin.sketch.swing;

import beldetia.marvin.util.MolPainter;
import beldetia.struc.CTransform3D;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.io.Serializable;

import javax.swing.Icon;

public class MolIcon implements Icon, Serializable {
	
    private MObject mObject = null;
    private MDocument document = null;
    private int iconWidth = 0;
    private int iconHeight = 0;
    private MolPainter molPainter = null;

    //serial id
    private static final long serialVersionUID = -4256190830063435603L;
    
    public MolIcon(int w, int h) {
        iconWidth = w;
        iconHeight = h;
    }

    public MolIcon(Molecule m, MolPainter p, int w, int h) {
        this(w, h);
        document = new MDocument(m.cloneMolecule());
        molPainter = p;
    }

    public MolIcon(MObject mo, int w, int h) {
        this(w, h);
        mObject = mo;
    }

    /**
     * Moves the origin to (x,y) for drawing and moves it back afterwards, which leaves the
     * caller's Graphics with its original translation; the drawing is not clipped to the reported
     * width and height.
     */
    public void paintIcon(Component c, Graphics g, int x, int y) {
        g.translate(x, y);
        if (document != null) {
            molPainter.paintDocument(g, document, null);
        } else if (mObject != null) {
            CTransform3D t = new CTransform3D();
            t.setIdentity();
            mObject.paint(g, t, 1, Color.black, null, null);
        }
        g.translate(-x, -y);
    }

    public int getIconWidth() {
        return iconWidth;
    }

    public int getIconHeight() {
        return iconHeight;
    }
}
