package beldetia.calculations;

import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Tautomer enumeration by mobile-hydrogen shifts, with the distribution of the dominant
 * tautomers.
 *
 * <p>A shift moves a hydrogen from a donor atom D to an acceptor atom A along a path
 * D-X1=X2-...=A of alternating single and double bonds (a 1,3 shift has 2 bonds, a 1,5 shift 4;
 * the path length criterion is the largest number of bonds). Donor and acceptor are C, N, O or
 * S, at least one of them is N, O or S (no carbon-to-carbon shifts), and the donor has single
 * bonds only (so no cumulated double bonds arise). Starting from the
 * molecule set, shifts are applied until no new tautomer appears or the maximum count is
 * reached; in the canonical-tautomer mode ({@link #setCanTaur}) only the tautomers one shift
 * away are made. The input structure is always the last tautomer. With symmetry filtering, two
 * tautomers are the same when their unique SMILES are; without it, when every atom has the same
 * bonds and hydrogens.
 *
 * <p>Dominant tautomers: each tautomer gets an energy, the negative sum of the mean bond
 * enthalpies of its bonds (hydrogens included) minus 25 kJ/mol per aromatic atom (the
 * stabilization of benzene, 150 kJ/mol, shared by six atoms); the distribution is the Boltzmann
 * distribution of these energies at 298.15 K, in percent. The dominant tautomers are those of at
 * least 1 percent, and the input structure, which stays the last tautomer whatever its share.
 * The species are taken as given: pH changes no protonation here.
 *
 * <p>With the resonance calculation on ({@link #setResonantCalc}), the resonance structures of
 * the molecule are made instead of its tautomers (see {@link CanonicResonant}).
 */
public class Tautomerization {

    /** Gas constant times 298.15 K, in kJ/mol. */
    private static final double RT = 0.0083144626 * 298.15;
    /** Share (percent) from which a tautomer counts as dominant. */
    private static final double DOMINANT_LIMIT = 1.0;
    /** Stabilization per aromatic atom, kJ/mol. */
    private static final double AROMATIC_ATOM = 25.0;

    /**
     * The hydrogen bond donor and acceptor atoms of the input molecule, found with the charge
     * tables of the molecule.
     */
    public static class HBondDA {
        /** The charge object holding the tables of the molecule. */
        public Charge charge = new Charge();
        /** Atoms bearing a hydrogen that can move (C, N, O, S). */
        public int[] donors = new int[0];
        /** Atoms with a double bond that can take a hydrogen (C, N, O, S). */
        public int[] acceptors = new int[0];
    }

    /** The donors and acceptors of the last molecule, with its charge tables. */
    public HBondDA HBDA = new HBondDA();
    /** Atomic number of every atom of the molecule. */
    public int[] protonC;
    /** For each tautomer, the index of its shift path in {@link #tPath}. */
    public int[] tExist;
    /**
     * For each tautomer the path of the last shift that made it, from the acceptor (index 0) to
     * the donor; the input structure (the last tautomer) has an empty path.
     */
    public int[][] tPath;

    private Molecule mol;
    private double pH = Double.NaN;
    private int maxCount = 5000;
    private boolean symmetryFiltering = true;
    private boolean takeDominant = false;
    private int pathLength = 4;
    private boolean resonantCalc = false;
    private boolean resChargeCalc = false;
    private boolean canTaur = false;
    private MProgressMonitor pmon = null;
    private boolean criticalError = false;

    private List<Molecule> tautomers = new ArrayList<Molecule>();
    private List<int[]> paths = new ArrayList<int[]>();
    private double[] distribution = null;

    /**
     * Sets the molecule (copied when the calculation runs).
     */
    public void setMolecule(Molecule m) {
        mol = m;
        tautomers.clear();
        paths.clear();
        distribution = null;
    }

    /**
     * Sets the pH; NaN means none. The species are taken as given (see the class comment).
     */
    public void setpH(double pH) {
        this.pH = pH;
    }

    /**
     * Sets the largest number of tautomers made.
     */
    public void setMaxSpeciesCount(int max) {
        maxCount = max;
    }

    /**
     * Sets whether tautomers equal up to symmetry count once.
     */
    public void setSymmetryFiltering(boolean b) {
        symmetryFiltering = b;
    }

    /**
     * Sets whether only the dominant tautomers are kept.
     */
    public void setTakeDominantTautomers(boolean b) {
        takeDominant = b;
    }

    /**
     * Sets the largest number of bonds of a shift path.
     */
    public void setTautomerPathLengthCriteria(int length) {
        pathLength = length;
    }

    /**
     * Sets whether resonance structures are made instead of tautomers.
     */
    public void setResonantCalc(boolean b) {
        resonantCalc = b;
    }

    /**
     * Sets whether the charges of the input molecule are calculated along with its tables.
     */
    public void setResChargeCalc(boolean b) {
        resChargeCalc = b;
    }

    /**
     * Sets the canonical-tautomer mode: only the tautomers one shift away are made.
     */
    public void setCanTaur(boolean b) {
        canTaur = b;
    }

    /**
     * Sets the progress monitor.
     */
    public void setProgressMonitor(MProgressMonitor pmon) {
        this.pmon = pmon;
    }

    /**
     * Whether the molecule could not be calculated.
     */
    public boolean getCriticalErrorFlag() {
        return criticalError || HBDA.charge.criticalError;
    }

    /**
     * Finds the donor-acceptor couples of the molecule and makes the tautomers (or the resonance
     * structures).
     */
    public void createDACouples() {
        tautomers.clear();
        paths.clear();
        distribution = null;
        criticalError = false;
        if (mol == null || mol.getAtomCount() == 0) {
            criticalError = true;
            return;
        }
        Molecule base = mol.cloneMolecule();
        base.hydrogenize(false);
        base.dearomatize();
        int n = base.getAtomCount();
        protonC = new int[n];
        for (int i = 0; i < n; i++) {
            protonC[i] = base.getAtom(i).getAtno();
        }
        HBDA = new HBondDA();
        HBDA.charge.setCanTaurFlag(!resChargeCalc);
        HBDA.charge.setMolecule(base);
        HBDA.charge.calcCharges();
        if (HBDA.charge.criticalError) {
            return;
        }
        findDonorsAcceptors(base);
        if (resonantCalc) {
            List<Molecule> forms = CanonicResonant.resonanceForms(base, maxCount);
            for (int i = forms.size() - 1; i >= 0; i--) {
                // The input form stands first in the list; it goes last here.
                tautomers.add(forms.get(i));
                paths.add(new int[0]);
            }
        } else {
            enumerate(base);
        }
        if (takeDominant) {
            calcDominantTautomerDistribution();
            List<Molecule> keep = new ArrayList<Molecule>();
            List<int[]> keepPaths = new ArrayList<int[]>();
            List<Double> shares = new ArrayList<Double>();
            for (int i = 0; i < tautomers.size(); i++) {
                if (distribution[i] >= DOMINANT_LIMIT || i == tautomers.size() - 1) {
                    keep.add(tautomers.get(i));
                    keepPaths.add(paths.get(i));
                    shares.add(distribution[i]);
                }
            }
            tautomers = keep;
            paths = keepPaths;
            distribution = new double[shares.size()];
            for (int i = 0; i < distribution.length; i++) {
                distribution[i] = shares.get(i);
            }
        }
        tPath = paths.toArray(new int[0][]);
        tExist = new int[tautomers.size()];
        for (int i = 0; i < tExist.length; i++) {
            tExist[i] = i;
        }
    }

    /**
     * Calculates the distribution of the tautomers made (percent; see the class comment).
     */
    public void calcDominantTautomerDistribution() {
        int n = tautomers.size();
        double[] e = new double[n];
        double min = Double.POSITIVE_INFINITY;
        for (int i = 0; i < n; i++) {
            e[i] = energy(tautomers.get(i));
            min = Math.min(min, e[i]);
        }
        double sum = 0;
        double[] w = new double[n];
        for (int i = 0; i < n; i++) {
            w[i] = Math.exp(-(e[i] - min) / RT);
            sum += w[i];
        }
        distribution = new double[n];
        for (int i = 0; i < n; i++) {
            distribution[i] = 100 * w[i] / sum;
        }
    }

    /**
     * The number of tautomers.
     */
    public int getTCount() {
        return tautomers.size();
    }

    /**
     * A tautomer (Kekule form, implicit hydrogens).
     */
    public Molecule getTMolecule(int i) {
        return tautomers.get(i);
    }

    /**
     * The share (percent) of a tautomer, NaN before the distribution is calculated.
     */
    public double getTauDistribution(int i) {
        return (distribution == null || i < 0 || i >= distribution.length)
                ? Double.NaN : distribution[i];
    }

    // ---- enumeration ----

    private void findDonorsAcceptors(Molecule m) {
        List<Integer> d = new ArrayList<Integer>();
        List<Integer> a = new ArrayList<Integer>();
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom at = m.getAtom(i);
            if (!isMobileElement(at.getAtno())) {
                continue;
            }
            if (at.getImplicitHcount() > 0) {
                d.add(i);
            }
            for (int j = 0; j < at.getBondCount(); j++) {
                if (at.getBond(j).getType() == MolBond.DOUBLE) {
                    a.add(i);
                    break;
                }
            }
        }
        HBDA.donors = toArray(d);
        HBDA.acceptors = toArray(a);
    }

    private static int[] toArray(List<Integer> l) {
        int[] r = new int[l.size()];
        for (int i = 0; i < r.length; i++) {
            r[i] = l.get(i);
        }
        return r;
    }

    private static boolean isMobileElement(int z) {
        return z == 6 || z == 7 || z == 8 || z == 16;
    }

    private static boolean isHetero(int z) {
        return z == 7 || z == 8 || z == 16;
    }

    private void enumerate(Molecule base) {
        Set<String> seen = new HashSet<String>();
        seen.add(key(base));
        List<Molecule> found = new ArrayList<Molecule>();
        List<int[]> foundPaths = new ArrayList<int[]>();
        List<Molecule> queue = new ArrayList<Molecule>();
        queue.add(base);
        int limit = Math.max(1, maxCount);
        if (pmon != null) {
            pmon.initProgressMonitor("Calculating tautomers", 0, limit);
        }
        for (int q = 0; q < queue.size() && found.size() + 1 < limit; q++) {
            Molecule m = queue.get(q);
            for (int[] path : shiftPaths(m)) {
                if (found.size() + 1 >= limit) {
                    break;
                }
                Molecule t = shift(m, path);
                if (t == null || !seen.add(key(t))) {
                    continue;
                }
                found.add(t);
                int[] rev = new int[path.length];
                for (int k = 0; k < path.length; k++) {
                    rev[k] = path[path.length - 1 - k];
                }
                foundPaths.add(rev);
                if (!canTaur) {
                    queue.add(t);
                }
                if (pmon != null && (!pmon.setProgressValue(found.size()) || pmon.isCanceled())) {
                    q = queue.size();
                    break;
                }
            }
        }
        tautomers.addAll(found);
        paths.addAll(foundPaths);
        tautomers.add(base);
        paths.add(new int[0]);
    }

    /**
     * All shift paths D, X1, ..., A of a molecule (atom indices, donor first).
     */
    private List<int[]> shiftPaths(Molecule m) {
        List<int[]> r = new ArrayList<int[]>();
        for (int d = 0; d < m.getAtomCount(); d++) {
            MolAtom da = m.getAtom(d);
            // The donor must have only single bonds: it takes a double bond in the shift.
            if (!isMobileElement(da.getAtno()) || da.getImplicitHcount() == 0
                    || hasMultipleBond(da)) {
                continue;
            }
            int[] path = new int[pathLength + 1];
            path[0] = d;
            extend(m, path, 1, r);
        }
        return r;
    }

    private void extend(Molecule m, int[] path, int len, List<int[]> out) {
        if (len > pathLength) {
            return;
        }
        MolAtom last = m.getAtom(path[len - 1]);
        // Bonds alternate: odd positions are reached by a single bond, even ones by a double.
        int want = (len % 2 == 1) ? MolBond.SINGLE : MolBond.DOUBLE;
        for (int j = 0; j < last.getBondCount(); j++) {
            MolBond b = last.getBond(j);
            if (b.getType() != want) {
                continue;
            }
            MolAtom next = b.getOtherAtom(last);
            int ni = m.indexOf(next);
            if (next.getAtno() == 1 || contains(path, len, ni)) {
                continue;
            }
            path[len] = ni;
            if (want == MolBond.DOUBLE) {
                int dz = m.getAtom(path[0]).getAtno();
                int az = next.getAtno();
                if (isMobileElement(az) && (isHetero(dz) || isHetero(az))) {
                    int[] p = new int[len + 1];
                    System.arraycopy(path, 0, p, 0, len + 1);
                    out.add(p);
                }
            }
            extend(m, path, len + 1, out);
        }
    }

    private static boolean hasMultipleBond(MolAtom a) {
        for (int j = 0; j < a.getBondCount(); j++) {
            if (a.getBond(j).getType() != MolBond.SINGLE) {
                return true;
            }
        }
        return false;
    }

    private static boolean contains(int[] a, int len, int x) {
        for (int i = 0; i < len; i++) {
            if (a[i] == x) {
                return true;
            }
        }
        return false;
    }

    /**
     * Applies a shift on a copy: the path's bond orders swap and the hydrogen moves from the donor
     * (first) to the acceptor (last).
     */
    private static Molecule shift(Molecule m, int[] path) {
        Molecule t = m.cloneMolecule();
        int[][] btab = t.getBtab();
        int hd = t.getAtom(path[0]).getImplicitHcount();
        int ha = t.getAtom(path[path.length - 1]).getImplicitHcount();
        for (int k = 0; k + 1 < path.length; k++) {
            MolBond b = t.getBond(btab[path[k]][path[k + 1]]);
            b.setType(b.getType() == MolBond.SINGLE ? MolBond.DOUBLE : MolBond.SINGLE);
        }
        if (hd < 1) {
            return null;
        }
        t.getAtom(path[0]).setImplicitHcount(hd - 1);
        t.getAtom(path[path.length - 1]).setImplicitHcount(ha + 1);
        return t;
    }

    private String key(Molecule m) {
        if (symmetryFiltering) {
            return m.toFormat("smiles:ua0");
        }
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < m.getAtomCount(); i++) {
            s.append(m.getAtom(i).getImplicitHcount()).append(',');
        }
        for (int i = 0; i < m.getBondCount(); i++) {
            s.append(m.getBond(i).getType());
        }
        return s.toString();
    }

    // ---- scoring ----

    /**
     * The energy of a tautomer, kJ/mol (see the class comment).
     */
    private static double energy(Molecule t) {
        double e = 0;
        for (int i = 0; i < t.getBondCount(); i++) {
            MolBond b = t.getBond(i);
            e -= bondEnthalpy(b.getAtom1().getAtno(), b.getAtom2().getAtno(), b.getType());
        }
        for (int i = 0; i < t.getAtomCount(); i++) {
            MolAtom a = t.getAtom(i);
            e -= a.getImplicitHcount() * bondEnthalpy(a.getAtno(), 1, 1);
        }
        Molecule ar = t.cloneMolecule();
        ar.aromatize(2);
        for (int i = 0; i < ar.getAtomCount(); i++) {
            if (ar.getAtom(i).hasAromaticBond()) {
                e -= AROMATIC_ATOM;
            }
        }
        return e;
    }

    /**
     * Mean bond enthalpies (kJ/mol) of the common bonds; others get the single C-C value
     * scaled by the order.
     */
    private static double bondEnthalpy(int z1, int z2, int order) {
        int a = Math.min(z1, z2), b = Math.max(z1, z2);
        if (a == 1) {
            switch (b) {
            case 1: return 436;
            case 6: return 413;
            case 7: return 391;
            case 8: return 463;
            case 16: return 363;
            default: return 350;
            }
        }
        if (a == 6 && b == 6) {
            return order == 3 ? 839 : order == 2 ? 614 : 347;
        }
        if (a == 6 && b == 7) {
            return order == 3 ? 891 : order == 2 ? 615 : 305;
        }
        if (a == 6 && b == 8) {
            return order == 2 ? 745 : 358;
        }
        if (a == 6 && b == 16) {
            return order == 2 ? 573 : 272;
        }
        if (a == 7 && b == 7) {
            return order == 3 ? 945 : order == 2 ? 418 : 160;
        }
        if (a == 7 && b == 8) {
            return order == 2 ? 607 : 201;
        }
        if (a == 8 && b == 8) {
            return order == 2 ? 498 : 146;
        }
        return 300.0 * order;
    }
}
