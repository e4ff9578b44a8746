package beldetia.marvin.sketch;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

/**
 * Computes the transformation that lays a bond of a fragment onto a bond of the molecule: the
 * first atom of the fragment bond goes onto the first atom of the target bond and the second
 * onto the second; the fragment is turned and scaled to the target bond's length.
 */
public class BondMerger
{
    private CTransform3D transform;

    /**
     * @param b the target bond (it stays in place)
     * @param fb the bond of the fragment to be moved onto <code>b</code>
     * @param trot the view rotation (unused for the geometry, which is computed in molecule
     *        coordinates, kept for the callers' convention)
     */
    public BondMerger(MolBond b, MolBond fb, CTransform3D trot)
    {
        DPoint3 p1 = b.getAtom1().getLocation();
        DPoint3 p2 = b.getAtom2().getLocation();
        DPoint3 q1 = fb.getAtom1().getLocation();
        DPoint3 q2 = fb.getAtom2().getLocation();
        double[] u = {p2.x - p1.x, p2.y - p1.y, p2.z - p1.z};
        double[] v = {q2.x - q1.x, q2.y - q1.y, q2.z - q1.z};
        double lu = Math.sqrt(u[0] * u[0] + u[1] * u[1] + u[2] * u[2]);
        double lv = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);

        // rotation turning v into u
        double ax = v[1] * u[2] - v[2] * u[1];
        double ay = v[2] * u[0] - v[0] * u[2];
        double az = v[0] * u[1] - v[1] * u[0];
        double sin = Math.sqrt(ax * ax + ay * ay + az * az);
        double cos = v[0] * u[0] + v[1] * u[1] + v[2] * u[2];
        CTransform3D rot = new CTransform3D();
        if (sin < 1e-12 && cos < 0) {
            // antiparallel: half turn about the screen normal (z), or about x for bonds along z
            if (Math.abs(v[0]) < 1e-12 && Math.abs(v[1]) < 1e-12) {
                rot.setRotation(1, 0, 0, Math.PI);
            } else {
                rot.setRotation(0, 0, 1, Math.PI);
            }
        } else {
            rot.setRotation(ax, ay, az, Math.atan2(sin, cos));
        }
        // the fragment is scaled to the length of the target bond
        if (lv > 0 && lu > 0) {
            rot.setScale(lu / lv);
        }
        rot.setRotationCenter(q1);

        CTransform3D t = new CTransform3D();
        t.setTranslation(p1.x - q1.x, p1.y - q1.y, p1.z - q1.z);
        t.mul(rot);
        transform = t;
    }

    /**
     * The transformation that moves the fragment bond onto the target bond.
     */
    public CTransform3D getTransform()
    {
        return transform;
    }

    /**
     * Tells whether the two bonds point in opposite directions on the screen (the directions
     * from atom 1 to atom 2, rotated by <code>trot</code>, make an obtuse angle).
     */
    public static boolean areInOppositeDirection(MolBond b1, MolBond b2, CTransform3D trot)
    {
        double[] d1 = screenDirection(b1, trot);
        double[] d2 = screenDirection(b2, trot);
        return d1[0] * d2[0] + d1[1] * d2[1] < 0;
    }

    private static double[] screenDirection(MolBond b, CTransform3D trot)
    {
        MolAtom a1 = b.getAtom1();
        MolAtom a2 = b.getAtom2();
        DPoint3 p1 = a1.getLocation();
        DPoint3 p2 = a2.getLocation();
        if (trot != null) {
            trot.transform(p1);
            trot.transform(p2);
        }
        return new double[] {p2.x - p1.x, p2.y - p1.y};
    }
}
