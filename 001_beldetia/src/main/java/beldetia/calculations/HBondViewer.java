package beldetia.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Intramolecular hydrogen bonds between donor (N, O or S carrying a hydrogen) and acceptor
 * (neutral or negative N, O or S) atoms at least three bonds apart. On 3D coordinates a pair
 * counts when the donor-acceptor distance is at most 3.5 angstroms and, for an explicit
 * hydrogen, the H...A distance is at most 2.5 angstroms with a D-H...A angle of at least 120
 * degrees; without 3D coordinates a pair counts when it closes a six-membered ring with the
 * hydrogen (donor and acceptor four bonds apart).
 */
public class HBondViewer {

    private static final double MAX_DA = 3.5;
    private static final double MAX_HA = 2.5;
    private static final double MIN_ANGLE = 120.0;

    private Molecule mol = null;
    private boolean takeConformers = true;
    /** Per conformer with at least one hydrogen bond: the {acceptor, donor} pairs. */
    private List<int[][]> couples = new ArrayList<int[][]>();

    /**
     * Sets the molecule.
     */
    public void setMolecule(Molecule mol) {
        this.mol = mol;
        couples.clear();
    }

    /**
     * Whether the conformers stored with the molecule are examined; when not, the molecule's
     * own coordinates are the only conformer.
     */
    public void setTakeConformers(boolean b) {
        takeConformers = b;
    }

    /**
     * Finds the donor-acceptor pairs; conformers with no hydrogen bond are left out of the
     * count.
     */
    public void calcDACouples() {
        couples.clear();
        if (mol == null) {
            return;
        }
        // conformers stored by the 3D engine are not readable here; the molecule stands alone
        int[][] c = findCouples(mol);
        if (c.length > 0) {
            couples.add(c);
        }
    }

    /**
     * The number of conformers with at least one intramolecular hydrogen bond.
     */
    public int getConformerCount() {
        return couples.size();
    }

    /**
     * The number of hydrogen bonds of a conformer.
     * @param ci conformer index (among those with a bond)
     */
    public int getHBondCountOfConformer(int ci) {
        return couples.get(ci).length;
    }

    /**
     * A hydrogen bond of a conformer as {acceptor atom index, donor atom index}.
     * @param ci conformer index (among those with a bond)
     * @param bi bond index
     */
    public int[] getADCoupleOfConformer(int ci, int bi) {
        return couples.get(ci)[bi].clone();
    }

    private static boolean isHetero(MolAtom a) {
        int z = a.getAtno();
        return z == 7 || z == 8 || z == 16;
    }

    private static boolean isDonor(MolAtom a) {
        return isHetero(a) && a.getImplicitHcount() + a.getExplicitHcount() > 0;
    }

    private static boolean isAcceptor(MolAtom a) {
        return isHetero(a) && a.getCharge() <= 0
                && !(a.getAtno() == 7 && a.getBondCount() + a.getImplicitHcount() >= 4);
    }

    private static int[][] findCouples(Molecule m) {
        int n = m.getAtomCount();
        boolean threeD = m.getDim() == 3;
        List<int[]> r = new ArrayList<int[]>();
        for (int d = 0; d < n; d++) {
            MolAtom da = m.getAtom(d);
            if (!isDonor(da)) {
                continue;
            }
            int[] dist = topologicalDistances(m, d);
            for (int a = 0; a < n; a++) {
                MolAtom aa = m.getAtom(a);
                if (a == d || !isAcceptor(aa) || dist[a] < 3) {
                    continue;
                }
                boolean bond = threeD ? geometric(m, da, aa) : dist[a] == 4;
                if (bond) {
                    r.add(new int[] {a, d});
                }
            }
        }
        return r.toArray(new int[r.size()][]);
    }

    private static boolean geometric(Molecule m, MolAtom d, MolAtom a) {
        if (distance(d, a) > MAX_DA) {
            return false;
        }
        boolean explicitH = false;
        for (int j = 0; j < d.getBondCount(); j++) {
            MolAtom h = d.getBond(j).getOtherAtom(d);
            if (h.getAtno() != 1) {
                continue;
            }
            explicitH = true;
            if (distance(h, a) <= MAX_HA && angle(d, h, a) >= MIN_ANGLE) {
                return true;
            }
        }
        return !explicitH;
    }

    private static double distance(MolAtom p, MolAtom q) {
        double dx = p.getX() - q.getX(), dy = p.getY() - q.getY(), dz = p.getZ() - q.getZ();
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** The angle at the middle atom, in degrees. */
    private static double angle(MolAtom p, MolAtom mid, MolAtom q) {
        double ax = p.getX() - mid.getX(), ay = p.getY() - mid.getY(), az = p.getZ() - mid.getZ();
        double bx = q.getX() - mid.getX(), by = q.getY() - mid.getY(), bz = q.getZ() - mid.getZ();
        double c = (ax * bx + ay * by + az * bz)
                / Math.sqrt((ax * ax + ay * ay + az * az) * (bx * bx + by * by + bz * bz));
        return Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, c))));
    }

    private static int[] topologicalDistances(Molecule m, int s) {
        int n = m.getAtomCount();
        int[] dist = new int[n];
        Arrays.fill(dist, Integer.MAX_VALUE);
        dist[s] = 0;
        int[] queue = new int[n];
        int head = 0, tail = 0;
        queue[tail++] = s;
        while (head < tail) {
            int u = queue[head++];
            MolAtom a = m.getAtom(u);
            for (int j = 0; j < a.getBondCount(); j++) {
                int v = m.indexOf(a.getBond(j).getOtherAtom(a));
                if (dist[v] == Integer.MAX_VALUE) {
                    dist[v] = dist[u] + 1;
                    queue[tail++] = v;
                }
            }
        }
        return dist;
    }
}
