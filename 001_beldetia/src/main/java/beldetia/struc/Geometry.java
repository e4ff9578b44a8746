package beldetia.struc;

/**
 * Rigid superposition of a molecule's new coordinates onto reference points.
 */
final class Geometry {
    private Geometry() {
    }

    /**
     * Moves and rotates (about z) all atoms so that the listed atoms come as close as
     * possible (least squares) to their reference positions.
     */
    static void superimpose(Molecule m, DPoint3[] ref, int[] idx) {
        int n = idx.length;
        double cx = 0, cy = 0, cz = 0, rx = 0, ry = 0, rz = 0;
        for (int i : idx) {
            MolAtom a = m.getAtom(i);
            cx += a.x;
            cy += a.y;
            cz += a.z;
            rx += ref[i].x;
            ry += ref[i].y;
            rz += ref[i].z;
        }
        cx /= n;
        cy /= n;
        cz /= n;
        rx /= n;
        ry /= n;
        rz /= n;
        double sxx = 0, sxy = 0;
        for (int i : idx) {
            MolAtom a = m.getAtom(i);
            double px = a.x - cx, py = a.y - cy, qx = ref[i].x - rx, qy = ref[i].y - ry;
            sxx += px * qx + py * qy;
            sxy += px * qy - py * qx;
        }
        double phi = n > 1 ? Math.atan2(sxy, sxx) : 0;
        double c = Math.cos(phi), s = Math.sin(phi);
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            double px = a.x - cx, py = a.y - cy;
            a.setXYZ(rx + c * px - s * py, ry + s * px + c * py, a.z - cz + rz);
        }
    }
}
