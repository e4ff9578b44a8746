package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;

import java.util.Map;

/**
 * A point attached to one or more atoms: its location is the (weighted) mean of the atom
 * locations, so it follows the atoms. Transforming the point itself does nothing.
 */
public class MAtomSetPoint extends MPoint {
    private static final long serialVersionUID = 1L;

    private MolAtom[] atoms;
    private double[] weights;

    public MAtomSetPoint(MolAtom[] atoms) {
        super(0, 0, 0);
        this.atoms = (MolAtom[]) atoms.clone();
    }

    /**
     * The atoms (the stored array).
     */
    public MolAtom[] getAtoms() {
        return atoms;
    }

    /**
     * Sets the relative weights of the atoms in the location; null gives equal weights. The
     * array is kept by reference.
     */
    public void setWeights(double[] w) {
        weights = w;
    }

    public DPoint3 getLocation() {
        double x = 0, y = 0, z = 0, sw = 0;
        for (int i = 0; i < atoms.length; i++) {
            double w = (weights != null && i < weights.length) ? weights[i] : 1;
            x += w * atoms[i].getX();
            y += w * atoms[i].getY();
            z += w * atoms[i].getZ();
            sw += w;
        }
        if (sw == 0) {
            return new DPoint3();
        }
        return new DPoint3(x / sw, y / sw, z / sw);
    }

    /**
     * The location follows the atoms; the point itself is not moved.
     */
    public void setLocation(DPoint3 p) {
    }

    public void transform(CTransform3D t, int opts, CTransform3D trot) {
    }

    public boolean isTransformable() {
        return false;
    }

    public MAtomSetPoint clone() {
        MAtomSetPoint p = (MAtomSetPoint) super.clone();
        p.atoms = (MolAtom[]) atoms.clone();
        return p;
    }

    public void replaceRefs(Map<Object, Object> map) {
        for (int i = 0; i < atoms.length; i++) {
            Object a = map.get(atoms[i]);
            if (a != null) {
                atoms[i] = (MolAtom) a;
            }
        }
    }
}
