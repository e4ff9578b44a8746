/*
 * Decides whether atoms are tetrahedral stereocentres and finds their parity from atom ranks and
 * geometry, derives R/S labels from that parity, and edits wedges or 3D positions to reach a
 * requested parity or label. isStereocentre is the graph test, and parity adds geometricParity,
 * which reads 3D coordinates or, in 2D, only the wedges that start at the centre atom. chirality
 * passes a centre with a defined parity to the CIP labeller. setChirality and setParities call
 * these readers again after each wedge change to check the result. canBeCT, endOk and stereo2
 * handle double-bond cis/trans, and stereoClean drops or turns round wedges that do not start at a
 * stereocentre.
 */
package beldetia.struc;

import java.util.ArrayList;

/**
 * Tetrahedral parity, CIP labels and cis/trans of the model.
 * <p>
 * Parity follows the molfile rule: the neighbours are numbered by atom index (hydrogens,
 * implicit or explicit, last); seen with the last one pointing away, the other three in
 * increasing order run clockwise for odd (16) and counterclockwise for even (32). In 2D
 * the wedges give the third coordinate: a wedge starting at the centre puts its other atom
 * above (8, up) or below (16, down) the plane.
 */
final class Stereo {
    private Stereo() {
    }

    /**
     * Whether atom i is a tetrahedral stereocentre by its graph: four different neighbours
     * (an implicit hydrogen counts as one) and only single bonds.
     */
    static boolean isStereocentre(MoleculeGraph g, int i, int[] ranks) {
        MolAtom a = g.getAtom(i);
        int atno = a.getAtno();
        if (atno < 5 || atno > PeriodicSystem.MAX_ELEMENT) {
            return false;
        }
        int h = a.getImplicitHcount();
        int n = a.getEdgeCount();
        // At most one implicit hydrogen is allowed, and explicit plus implicit neighbours must
        // total exactly four; e.g. two explicit neighbours with two implicit H fail at h > 1.
        if (h > 1 || n + h != 4) {
            return false;
        }
        ArrayList<Integer> seen = new ArrayList<Integer>();
        int explicitH = 0;
        for (int k = 0; k < n; k++) {
            MolBond b = a.getBond(k);
            if (b.getType() != 1) {
                return false;
            }
            int o = g.indexOf((MolAtom) a.getLigand(k));
            if (o < 0) {
                return false;
            }
            // Only hydrogen with mass number 0 is counted here; an isotope-labelled hydrogen is
            // treated as an ordinary distinct neighbour.
            if (g.getAtom(o).getAtno() == 1 && g.getAtom(o).getMassno() == 0) {
                explicitH++;
            }
            // Two neighbours of equal rank make the centre non-stereogenic; the caller supplies
            // the ranks so that one ranking can serve many atoms, as in stereoClean.
            if (seen.contains(ranks[o])) {
                return false;
            }
            seen.add(ranks[o]);
        }
        return explicitH + h <= 1;
    }

    static int parity(MoleculeGraph g, int i) {
        // Ranks are recomputed on every call, so a loop over atoms pays for a full ranking per
        // atom.
        int[] ranks = Invariants.ranks(g, false);
        if (!isStereocentre(g, i, ranks)) {
            return 0;
        }
        return geometricParity(g, i);
    }

    /**
     * Parity from the coordinates (3D) or the wedges (2D), 48 if not defined.
     */
    static int geometricParity(MoleculeGraph g, int i) {
        MolAtom a = g.getAtom(i);
        boolean threeD = g.dim == 3;
        ArrayList<MolAtom> ligs = new ArrayList<MolAtom>();
        ArrayList<double[]> vec = new ArrayList<double[]>();
        boolean wedge = false;
        for (int k = 0; k < a.getEdgeCount(); k++) {
            ligs.add((MolAtom) a.getLigand(k));
        }
        // order: by index, hydrogens last
        ligs.sort((x, y) -> {
            int hx = x.getAtno() == 1 ? 1 : 0, hy = y.getAtno() == 1 ? 1 : 0;
            if (hx != hy) {
                return hx - hy;
            }
            return Integer.compare(g.indexOf(x), g.indexOf(y));
        });
        for (MolAtom l : ligs) {
            double z = l.z - a.z;
            if (!threeD) {
                z = 0;
                MolBond b = a.getEdgeTo(l);
                int s = b.getFlags() & MolBond.STEREO1_MASK;
                // A bond flagged both up and down (either) at the centre leaves the configuration
                // open.
                if (s == (MolBond.UP | MolBond.DOWN) && b.getAtom1() == a) {
                    return 48;
                }
                if (s != 0 && b.getAtom1() == a) {
                    z = s == MolBond.UP ? 1.0 : -1.0;
                    // Depth is the in-plane bond length, at least 0.5, signed by the wedge
                    // direction.
                    z *= Math.max(0.5, Math.hypot(l.x - a.x, l.y - a.y));
                    wedge = true;
                }
            }
            vec.add(new double[] {l.x - a.x, l.y - a.y, z});
        }
        if (!threeD && !wedge) {
            return 48;
        }
        // With an implicit hydrogen, its direction is taken opposite the sum of the unit bond
        // vectors and appended last, matching the hydrogens-last order; zero-length vectors are
        // skipped.
        if (vec.size() == 3) {
            double[] v = {0, 0, 0};
            for (double[] x : vec) {
                double l = Math.sqrt(x[0] * x[0] + x[1] * x[1] + x[2] * x[2]);
                if (l > 0) {
                    v[0] -= x[0] / l;
                    v[1] -= x[1] / l;
                    v[2] -= x[2] / l;
                }
            }
            vec.add(v);
        }
        // At least three neighbours are needed, or this index fails; isStereocentre guarantees
        // this for callers going through parity.
        double[] v4 = vec.get(3);
        double[][] m = new double[3][];
        for (int k = 0; k < 3; k++) {
            double[] x = vec.get(k);
            m[k] = new double[] {x[0] - v4[0], x[1] - v4[1], x[2] - v4[2]};
        }
        // The determinant of the first three ligands measured from the fourth is their
        // orientation; e.g. ligands (1,0,0), (0,1,0), (0,0,1), (-1,-1,-1) give rows (2,1,1),
        // (1,2,1), (1,1,2), det 4, so PARITY_EVEN.
        double det = m[0][0] * (m[1][1] * m[2][2] - m[1][2] * m[2][1])
            - m[0][1] * (m[1][0] * m[2][2] - m[1][2] * m[2][0])
            + m[0][2] * (m[1][0] * m[2][1] - m[1][1] * m[2][0]);
        // Nearly coplanar ligands give no defined parity.
        if (Math.abs(det) < 1e-6) {
            return 48;
        }
        return det > 0 ? MolAtom.PARITY_EVEN : MolAtom.PARITY_ODD;
    }

    /**
     * 128 R, 256 S, 48 stereocentre without a defined configuration, 0 none.
     */
    static int chirality(MoleculeGraph g, int i) {
        int p = parity(g, i);
        if (p == 0) {
            return 0;
        }
        if (p == 48) {
            return 48;
        }
        MoleculeGraph work = g;
        // The CIP labeller works on a dearomatized clone, so the caller's aromatic bonds stay
        // unchanged.
        if (hasAromatic(g)) {
            work = g.clone();
            work.dearomatize();
        }
        char c = CdkBridge.cip(work, i);
        // Any CIP answer other than R or S is reported as undefined (48).
        return c == 'R' ? 128 : (c == 'S' ? 256 : 48);
    }

    private static boolean hasAromatic(MoleculeGraph g) {
        for (int i = 0; i < g.getBondCount(); i++) {
            if (g.getBond(i).getType() == MolBond.AROMATIC) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes the wedges starting at atom a.
     */
    private static boolean clearWedges(MolAtom a) {
        boolean changed = false;
        for (int k = 0; k < a.getEdgeCount(); k++) {
            MolBond b = a.getBond(k);
            // Only wedges whose first atom is a belong to this centre; wedges pointing into a from
            // a neighbour are left alone.
            if (b.getAtom1() == a && (b.flags & MolBond.STEREO1_MASK) != 0) {
                b.flags &= ~MolBond.STEREO1_MASK;
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Flips the wedges starting at atom a (up to down and back).
     */
    private static boolean flipWedges(MolAtom a) {
        boolean any = false;
        for (int k = 0; k < a.getEdgeCount(); k++) {
            MolBond b = a.getBond(k);
            int s = b.flags & MolBond.STEREO1_MASK;
            // A bond with both bits set (either) is neither flipped nor counted, so a centre
            // carrying only such bonds returns false.
            if (b.getAtom1() == a && (s == MolBond.UP || s == MolBond.DOWN)) {
                b.flags = (b.flags & ~MolBond.STEREO1_MASK) | (s == MolBond.UP ? MolBond.DOWN : MolBond.UP);
                any = true;
            }
        }
        return any;
    }

    /**
     * Puts an up wedge on the bond of atom a best suited for it (to a terminal or
     * acyclic neighbour without its own wedge), pointing from a.
     */
    private static MolBond addWedge(MoleculeGraph g, MolAtom a) {
        MolBond best = null;
        int bestScore = Integer.MIN_VALUE;
        for (int k = 0; k < a.getEdgeCount(); k++) {
            MolBond b = a.getBond(k);
            if (b.getType() != 1) {
                continue;
            }
            MolAtom o = b.getOtherAtom(a);
            // The score prefers neighbours with few edges and hydrogens, and avoids bonds already
            // wedged from the other side; e.g. a terminal H scores -1+10 = 9, a methyl carbon -1,
            // a ring carbon -3. Ties keep the first bond.
            int score = -o.getEdgeCount();
            if (o.getAtno() == 1) {
                score += 10;
            }
            if ((b.flags & MolBond.STEREO1_MASK) != 0) {
                score -= 100;
            }
            if (score > bestScore) {
                bestScore = score;
                best = b;
            }
        }
        if (best == null) {
            return null;
        }
        // geometricParity reads only wedges that start at the centre, so the bond is turned round
        // if needed.
        if (best.getAtom1() != a) {
            best.swap();
        }
        best.flags = (best.flags & ~MolBond.STEREO1_MASK) | MolBond.UP;
        return best;
    }

    static boolean setChirality(MoleculeGraph g, int i, int c) {
        MolAtom a = g.getAtom(i);
        // 48 means undefined: the centre's wedges are removed, and the return value tells whether
        // there were any.
        if (c == 48) {
            return clearWedges(a);
        }
        if (c != 128 && c != 256) {
            return false;
        }
        int cur = chirality(g, i);
        // Non-centres and centres already at the target are left unchanged, returning false.
        if (cur == 0 || cur == c) {
            return false;
        }
        // A defined centre is inverted by flipping its wedges. Otherwise one up wedge is placed
        // and turned down if the recomputed label is wrong. After a flip the label is not read
        // again.
        if (cur == 48 || !flipWedges(a)) {
            clearWedges(a);
            MolBond b = addWedge(g, a);
            if (b == null) {
                return false;
            }
            if (chirality(g, i) != c) {
                b.flags = (b.flags & ~MolBond.STEREO1_MASK) | MolBond.DOWN;
            }
        }
        return true;
    }

    static void setParities(MoleculeGraph g, int[] p) {
        // Entries beyond the atom count are ignored, and values other than odd or even leave their
        // atom alone.
        for (int i = 0; i < p.length && i < g.getAtomCount(); i++) {
            if (p[i] != MolAtom.PARITY_ODD && p[i] != MolAtom.PARITY_EVEN) {
                continue;
            }
            int cur = parity(g, i);
            if (cur == 0 || cur == p[i]) {
                continue;
            }
            MolAtom a = g.getAtom(i);
            if (g.dim == 3) {
                // In 3D there are no wedges to change, so a ligand position is moved instead.
                mirrorLigand(g, a);
                continue;
            }
            if (cur == 48 || !flipWedges(a)) {
                clearWedges(a);
                MolBond b = addWedge(g, a);
                if (b != null && geometricParity(g, i) != p[i]) {
                    b.flags = (b.flags & ~MolBond.STEREO1_MASK) | MolBond.DOWN;
                }
            }
        }
    }

    /**
     * In 3D, inverts a centre by exchanging the positions of two terminal ligands, or
     * by reflecting one ligand through the centre's plane.
     */
    private static void mirrorLigand(MoleculeGraph g, MolAtom a) {
        // Only terminal ligands (one edge) are moved, so no other part of the structure is dragged
        // along.
        ArrayList<MolAtom> term = new ArrayList<MolAtom>();
        for (int k = 0; k < a.getEdgeCount(); k++) {
            MolAtom o = (MolAtom) a.getLigand(k);
            if (o.getEdgeCount() == 1) {
                term.add(o);
            }
        }
        if (term.size() >= 2) {
            // Exchanging the positions of two ligands inverts the tetrahedron; the first two
            // terminal ligands in bond order are used.
            DPoint3 p = term.get(0).getLocation();
            term.get(0).setLocation(term.get(1).getLocation());
            term.get(1).setLocation(p);
        } else if (term.size() == 1) {
            MolAtom o = term.get(0);
            // A single terminal ligand is reflected through the centre atom, o' = 2a - o; with no
            // terminal ligand nothing changes.
            o.setXYZ(2 * a.x - o.x, 2 * a.y - o.y, 2 * a.z - o.z);
        }
    }

    static boolean canBeCT(MoleculeGraph g, MolAtom a1, MolAtom a2) {
        MolBond b = a1.getEdgeTo(a2);
        if (b == null || b.getType() != 2) {
            return false;
        }
        int[] ranks = Invariants.ranks(g, false);
        return endOk(g, a1, a2, ranks) && endOk(g, a2, a1, ranks);
    }

    private static boolean endOk(MoleculeGraph g, MolAtom a, MolAtom other, int[] ranks) {
        int h = a.getImplicitHcount();
        ArrayList<Integer> r = new ArrayList<Integer>();
        for (int k = 0; k < a.getEdgeCount(); k++) {
            MolAtom o = (MolAtom) a.getLigand(k);
            if (o != other) {
                // A triple bond from this end to another neighbour makes the end linear, so it
                // cannot carry cis/trans.
                if (a.getBond(k).getType() == 3) {
                    return false;
                }
                r.add(ranks[g.indexOf(o)]);
            }
        }
        // Substituents besides the partner, explicit plus implicit H, must number one or two; e.g.
        // =CH2 (h = 2) fails, as do two equal-ranked substituents, while =CH(CH3) passes.
        int n = r.size() + h;
        if (n < 1 || n > 2) {
            return false;
        }
        if (n == 2 && h == 2) {
            return false;
        }
        return !(r.size() == 2 && r.get(0).equals(r.get(1)));
    }

    static int stereo2(MoleculeGraph g, MolBond b, MolAtom l1, MolAtom l2, boolean coords) {
        if (b.getType() != 2 || l1 == null || l2 == null) {
            return 0;
        }
        MolAtom a1 = b.getAtom1(), a2 = b.getAtom2();
        MolAtom r1, r2;
        // l1 and l2 are accepted in either order but must sit on opposite ends; r1 is then the
        // ligand at atom1 and r2 the one at atom2.
        if (l1.isBoundTo(a1) && l1 != a2 && l2.isBoundTo(a2) && l2 != a1) {
            r1 = l1;
            r2 = l2;
        } else if (l2.isBoundTo(a1) && l2 != a2 && l1.isBoundTo(a2) && l1 != a1) {
            r1 = l2;
            r2 = l1;
        } else {
            return 0;
        }
        int f = b.getFlags() & MolBond.STEREO2_MASK;
        if (f == MolBond.CIS || f == MolBond.TRANS) {
            // Stored CIS/TRANS refers to the reference ligands CTAtom1 and CTAtom4; if exactly one
            // of r1, r2 differs from its reference, the answer is inverted, e.g. stored CIS with
            // r1 the reference and r2 not gives TRANS.
            boolean same = (r1 == b.getCTAtom1()) == (r2 == b.getCTAtom4());
            return same ? f : (f == MolBond.CIS ? MolBond.TRANS : MolBond.CIS);
        }
        // Other stored flag values, coordinates not requested, or a 0D graph give 0 rather than a
        // reading from geometry.
        if (f != 0 || !coords || g.dim == 0) {
            return 0;
        }
        return b.calcStereo2(r1, r2);
    }

    /**
     * Keeps only the wedges that mark a stereocentre, starting them at the centre.
     */
    static boolean stereoClean(MoleculeGraph g) {
        boolean changed = false;
        // Ranks are computed once before the loop; turning a wedge round does not change the
        // graph, so they stay valid.
        int[] ranks = Invariants.ranks(g, false);
        for (int i = 0; i < g.getBondCount(); i++) {
            MolBond b = g.getBond(i);
            if ((b.flags & MolBond.STEREO1_MASK) == 0) {
                continue;
            }
            int i1 = g.indexOf(b.getAtom1()), i2 = g.indexOf(b.getAtom2());
            if (i1 >= 0 && isStereocentre(g, i1, ranks)) {
                continue;
            }
            if (i2 >= 0 && isStereocentre(g, i2, ranks)) {
                // If only the far end is a centre, the bond is turned round so that the wedge
                // starts there; otherwise the wedge is dropped.
                b.swap();
            } else {
                b.flags &= ~MolBond.STEREO1_MASK;
            }
            changed = true;
        }
        return changed;
    }
}
