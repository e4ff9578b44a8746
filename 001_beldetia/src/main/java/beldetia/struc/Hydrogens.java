/*
 * Turns implicit hydrogen counts into bonded hydrogen atoms and back, and adds lone pair
 * pseudo-atoms, all by changing a MoleculeGraph in place. addExplicit and addLonePairs both ask
 * placeAround for positions that point away from an atom's current neighbours: on a cone in 3D,
 * and into angle gaps in 2D. Each position then gets a new atom and a single bond. removeExplicit
 * first collects the removable hydrogens and then deletes them, adding each one back to its
 * neighbour's implicit count.
 */
package beldetia.struc;

import java.util.ArrayList;

/**
 * Conversion between implicit and explicit hydrogens, and explicit lone pairs.
 */
final class Hydrogens {
    private Hydrogens() {
    }

    /**
     * Adds each atom's implicit hydrogens as atoms, placed around it.
     */
    static boolean addExplicit(MoleculeGraph g) {
        boolean changed = false;
        // The atoms are copied first because g.add grows the graph, so the hydrogens added below
        // are not visited by this loop.
        ArrayList<MolAtom> atoms = new ArrayList<MolAtom>();
        for (int i = 0; i < g.getAtomCount(); i++) {
            atoms.add(g.getAtom(i));
        }
        for (MolAtom a : atoms) {
            int nh = a.getImplicitHcount();
            if (nh <= 0) {
                continue;
            }
            // Bond length is 1.09 for 3D graphs and 1.0 otherwise.
            double len = g.dim == 3 ? 1.09 : 1.0;
            DPoint3[] pos = placeAround(g, a, nh, len);
            for (int k = 0; k < nh; k++) {
                MolAtom h = new MolAtom(1, pos[k].x, pos[k].y, pos[k].z);
                g.add(h);
                g.add(new MolBond(a, h, 1));
            }
            // Zeroes the implicit count and clears hDirty, so the hydrogens just made explicit are
            // not also counted as implicit.
            a.implicitH = 0;
            a.hDirty = false;
            changed = true;
        }
        return changed;
    }

    /**
     * Positions for <code>n</code> new neighbours of <code>a</code>, away from the
     * existing ones.
     */
    static DPoint3[] placeAround(MoleculeGraph g, MolAtom a, int n, double len) {
        DPoint3[] res = new DPoint3[n];
        ArrayList<MolAtom> nb = new ArrayList<MolAtom>();
        for (int k = 0; k < a.getEdgeCount(); k++) {
            nb.add((MolAtom) a.getLigand(k));
        }
        // In 3D the new atoms go on a cone whose axis d is opposite the sum of the unit vectors to
        // the neighbours.
        if (g.dim == 3) {
            double sx = 0, sy = 0, sz = 0;
            for (MolAtom o : nb) {
                double dx = o.x - a.x, dy = o.y - a.y, dz = o.z - a.z;
                double l = Math.sqrt(dx * dx + dy * dy + dz * dz);
                if (l > 0) {
                    sx += dx / l;
                    sy += dy / l;
                    sz += dz / l;
                }
            }
            double l = Math.sqrt(sx * sx + sy * sy + sz * sz);
            // If there are no neighbours, or their directions cancel out, +x is used as the axis.
            // For example, a single neighbour on +x gives d = -x.
            double[] d = l > 1e-6 ? new double[] {-sx / l, -sy / l, -sz / l} : new double[] {1, 0, 0};
            // p1 must be perpendicular to d. The code crosses d with the x axis unless d is nearly
            // parallel to it, and then uses the y axis, so the cross product never nearly
            // vanishes.
            double[] p1 = Math.abs(d[0]) < 0.9 ? cross(d, new double[] {1, 0, 0}) : cross(d, new double[] {0, 1, 0});
            normalize(p1);
            double[] p2 = cross(d, p1);
            // One atom goes straight along d. Two atoms around a bare atom get 90 degrees, which
            // puts them opposite each other. Otherwise atoms sit 70.5 degrees off d, about 109.5
            // degrees from a single neighbour's bond.
            double theta = n == 1 ? 0 : (nb.isEmpty() && n == 2 ? Math.PI / 2 : Math.toRadians(70.5));
            for (int k = 0; k < n; k++) {
                // Spreads the atoms evenly around the axis: for n = 3, phi is 0, 120 and 240
                // degrees.
                double phi = 2 * Math.PI * k / n;
                double c = Math.cos(theta), s = Math.sin(theta);
                double x = d[0] * c + (p1[0] * Math.cos(phi) + p2[0] * Math.sin(phi)) * s;
                double y = d[1] * c + (p1[1] * Math.cos(phi) + p2[1] * Math.sin(phi)) * s;
                double z = d[2] * c + (p1[2] * Math.cos(phi) + p2[2] * Math.sin(phi)) * s;
                res[k] = new DPoint3(a.x + len * x, a.y + len * y, a.z + len * z);
            }
            return res;
        }
        // 2D: spread evenly around a lone or terminal atom, else fill the largest gaps
        ArrayList<Double> angles = new ArrayList<Double>();
        for (MolAtom o : nb) {
            angles.add(Math.atan2(o.y - a.y, o.x - a.x));
        }
        for (int k = 0; k < n; k++) {
            double ang;
            // With no neighbours the atoms go evenly around the circle; for n = 2 that is 0 and
            // 180 degrees.
            if (angles.isEmpty()) {
                ang = 2 * Math.PI * k / n;
            } else if (nb.size() == 1) {
                ang = angles.get(0) + 2 * Math.PI * (k + 1) / (n + 1);
            } else {
                // Sorting is repeated on each pass because the angle chosen last is appended. The
                // wrap-around gap runs from the last angle to the first plus 2 pi. The new atom
                // bisects the largest gap.
                java.util.Collections.sort(angles);
                double bestGap = -1, bestStart = 0;
                for (int i = 0; i < angles.size(); i++) {
                    double st = angles.get(i);
                    double e = i + 1 < angles.size() ? angles.get(i + 1) : angles.get(0) + 2 * Math.PI;
                    if (e - st > bestGap) {
                        bestGap = e - st;
                        bestStart = st;
                    }
                }
                ang = bestStart + bestGap / 2;
                // Adding the chosen angle makes the next atom fill the next largest gap.
                angles.add(ang);
            }
            // In 2D the new atoms keep the central atom's z.
            res[k] = new DPoint3(a.x + len * Math.cos(ang), a.y + len * Math.sin(ang), a.z);
        }
        return res;
    }

    private static double[] cross(double[] a, double[] b) {
        return new double[] {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }

    private static void normalize(double[] v) {
        double l = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        v[0] /= l;
        v[1] /= l;
        v[2] /= l;
    }

    /**
     * Removes explicit hydrogens bound by a plain single bond to one heavy atom. Flag bits
     * also remove lone hydrogens (1), isotopes (2), charged (4), radical (8), mapped (0x10)
     * and wedged (0x20) ones.
     */
    static boolean removeExplicit(MoleculeGraph g, int flags) {
        ArrayList<MolAtom> remove = new ArrayList<MolAtom>();
        for (int i = 0; i < g.getAtomCount(); i++) {
            MolAtom h = g.getAtom(i);
            if (h.getAtno() != 1) {
                continue;
            }
            // A hydrogen counts as lone when it has no bonds, several bonds, or its only neighbour
            // is another hydrogen.
            boolean lone = h.getBondCount() != 1 || ((MolAtom) h.getLigand(0)).getAtno() == 1;
            if (lone && (flags & 1) == 0) {
                continue;
            }
            if (h.getBondCount() > 1) {
                continue;
            }
            if (h.getMassno() > 0 && (flags & 2) == 0) {
                continue;
            }
            if (h.getCharge() != 0 && (flags & 4) == 0) {
                continue;
            }
            if (h.getRadical() != 0 && (flags & 8) == 0) {
                continue;
            }
            if (h.getAtomMap() != 0 && (flags & 0x10) == 0) {
                continue;
            }
            // Only a single bond (type 1) qualifies, and a bond with a STEREO1_MASK flag only when
            // bit 0x20 is set.
            if (h.getBondCount() == 1) {
                MolBond b = h.getBond(0);
                if (b.getType() != 1) {
                    continue;
                }
                if ((b.getFlags() & MolBond.STEREO1_MASK) != 0 && (flags & 0x20) == 0) {
                    continue;
                }
            }
            remove.add(h);
        }
        // Removal is done after the scan, so the index loop above never runs over a shrinking
        // graph.
        for (MolAtom h : remove) {
            MolAtom heavy = h.getBondCount() == 1 ? (MolAtom) h.getLigand(0) : null;
            // The neighbour's count is read before h is removed and stored one higher, so the
            // removed hydrogen moves into the implicit count.
            int before = heavy == null ? 0 : heavy.getImplicitHcount();
            g.removeNode(h);
            if (heavy != null) {
                heavy.implicitH = before + 1;
                heavy.hDirty = false;
            }
        }
        return !remove.isEmpty();
    }

    /**
     * Adds lone pair atoms (code 111) for the free electron pairs of main-group atoms.
     */
    static void addLonePairs(MoleculeGraph g) {
        ArrayList<MolAtom> atoms = new ArrayList<MolAtom>();
        for (int i = 0; i < g.getAtomCount(); i++) {
            atoms.add(g.getAtom(i));
        }
        for (MolAtom a : atoms) {
            int atno = a.getAtno();
            int col = PeriodicSystem.getColumn(atno);
            // Skips hydrogen, numbers out of range and elements in periodic columns below 13.
            if (atno < 1 || atno > PeriodicSystem.MAX_ELEMENT || col < 13 || atno == 1) {
                continue;
            }
            int existing = 0;
            for (int k = 0; k < a.getEdgeCount(); k++) {
                if (((MolAtom) a.getLigand(k)).getAtno() == MolAtom.LONE_PAIR) {
                    existing++;
                }
            }
            int used = a.bondOrderSum() + a.getImplicitHcount() + a.radicalElectrons();
            // Valence electrons (column minus 10), less the charge and the electrons used by
            // bonds, hydrogens and radicals, gives the free electrons. Half of that, less the lone
            // pairs already present, is the number to add. Example: water oxygen is (6 - 0 - 2) /
            // 2 = 2.
            int lp = (col - 10 - a.getCharge() - used) / 2 - existing;
            if (lp <= 0) {
                continue;
            }
            // Lone pairs are placed at distance 0.5, closer than a bonded atom.
            DPoint3[] pos = placeAround(g, a, lp, 0.5);
            for (int k = 0; k < lp; k++) {
                MolAtom l = new MolAtom(MolAtom.LONE_PAIR, pos[k].x, pos[k].y, pos[k].z);
                g.add(l);
                g.add(new MolBond(a, l, 1));
            }
        }
    }
}
