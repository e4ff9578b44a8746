package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import java.awt.Color;
import java.awt.Graphics;

/**
 * A chemical structure in a document. Its points are its atoms. It is not picked as an object
 * (atoms and bonds are picked instead) and it is drawn by the molecule painter, not by
 * {@link #paint}.
 */
public class MChemicalStruct extends MObject {
    private static final long serialVersionUID = 1L;

    private MoleculeGraph graph;

    public MChemicalStruct(MoleculeGraph g) {
        graph = g;
    }

    public MoleculeGraph getMoleculeGraph() {
        return graph;
    }

    public void setMoleculeGraph(MoleculeGraph g) {
        graph = g;
    }

    public boolean isEmpty() {
        return graph == null || graph.isEmpty();
    }

    /** The number of atoms (of the graph union). */
    public int getPointCount() {
        return graph == null ? 0 : graph.getGraphUnion().getAtomCount();
    }

    /** A point attached to the i-th atom. */
    public MPoint getPoint(int i) {
        return new MAtomSetPoint(new MolAtom[] {graph.getGraphUnion().getAtom(i)});
    }

    /** No handles: atoms are pointed at as atoms. */
    public int getPointRefCount() {
        return 0;
    }

    public void transform(CTransform3D t, int opts, CTransform3D trot) {
        if (graph != null) {
            graph.transform(t);
        }
    }

    public double distanceFrom(double x, double y, CTransform3D t) {
        return Double.MAX_VALUE;
    }

    /**
     * Selects or unselects all atoms.
     */
    public void setSelected(boolean s) {
        super.setSelected(s);
        if (graph != null) {
            MoleculeGraph u = graph.getGraphUnion();
            for (int i = 0; i < u.getAtomCount(); i++) {
                u.getAtom(i).setSelected(s);
            }
        }
    }

    /**
     * Structures are drawn by the molecule painter.
     */
    public void paint(Graphics g, CTransform3D t, int lineWidth, Color fg, Color selColor,
                      Object extra) {
    }

    public MChemicalStruct clone() {
        return (MChemicalStruct) super.clone();
    }
}
