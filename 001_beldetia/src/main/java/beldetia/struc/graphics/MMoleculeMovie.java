package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Graphics;

/**
 * A sequence of molecules shown one at a time (an animation). The current frame is shown as the
 * structure of the document's main structure object.
 */
public class MMoleculeMovie extends MObject {
    private static final long serialVersionUID = 1L;

    private Molecule[] frames;
    private int current;
    private MChemicalStruct display;

    /**
     * @param frames the molecules
     * @param display the structure object that shows the current frame
     */
    public MMoleculeMovie(Molecule[] frames, MChemicalStruct display) {
        this.frames = (Molecule[]) frames.clone();
        this.display = display;
        if (display != null && frames.length > 0) {
            display.setMoleculeGraph(frames[0]);
        }
    }

    public int getMoleculeCount() {
        return frames.length;
    }

    public Molecule getMolecule(int i) {
        return frames[i];
    }

    public int getCurrentFrameIndex() {
        return current;
    }

    /**
     * Shows frame i; indexes outside the movie are brought into it.
     */
    public void setCurrentFrameIndex(int i) {
        if (frames.length == 0) {
            return;
        }
        current = Math.max(0, Math.min(frames.length - 1, i));
        if (display != null) {
            display.setMoleculeGraph(frames[current]);
        }
    }

    public Molecule getCurrentMolecule() {
        return frames.length == 0 ? null : frames[current];
    }

    public boolean isEmpty() {
        return frames.length == 0;
    }

    public int getPointCount() {
        return 0;
    }

    public MPoint getPoint(int i) {
        throw new IndexOutOfBoundsException("point index " + i);
    }

    /**
     * Transforms every frame except the shown one, which the structure object transforms.
     */
    public void transform(CTransform3D t, int opts, CTransform3D trot) {
        for (int i = 0; i < frames.length; i++) {
            if (display == null || frames[i] != display.getMoleculeGraph()) {
                frames[i].transform(t);
            }
        }
    }

    public double distanceFrom(double x, double y, CTransform3D t) {
        return Double.MAX_VALUE;
    }

    /**
     * The current frame is drawn through the structure object.
     */
    public void paint(Graphics g, CTransform3D t, int lineWidth, Color fg, Color selColor,
                      Object extra) {
    }
}
