package beldetia.calculations;

import beldetia.marvin.modelling.linalg.JLinAlg;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Simple Huckel molecular orbital (HMO) calculation of one delocalized island of a molecule.
 *
 * <p>The Huckel matrix is written in units of beta with alpha as zero: the diagonal holds the
 * Coulomb parameter h of each atom (alpha_X = alpha + h beta), the bonded pairs the resonance
 * parameter k (beta_CX = k beta). An orbital energy x stands for alpha + x beta, so positive
 * values are bonding. Heteroatom parameters are Streitwieser's (A. Streitwieser, Molecular
 * Orbital Theory for Organic Chemists, 1961); those of sulphur are Van-Catledge's
 * (J. Org. Chem. 1980, 45, 4801). Parameter type 2 adds Streitwieser's auxiliary inductive
 * parameter (0.1 h of the heteroatom on a bonded carbon) and the inductive model of an alkyl
 * group (h = -0.5 on the carbon bearing it).
 *
 * <p>Each island atom gives the pi system 1 electron if it has a multiple bond in the Kekule
 * structure, otherwise 0 (cation or boron), 1 (radical) or 2 (anion or heteroatom lone pair);
 * the electron correction is added to the sum. Orbitals are filled two electrons each from the
 * most bonding one.
 */
public class HMO {

    /** The molecule the island belongs to. */
    protected Molecule mol;

    private int parameterType = 1;
    private int electronCorrection = 0;
    private int molAtoms;
    private int[] island = new int[0];
    private int[] hyperC;

    private Molecule kekuleSource;
    private Molecule kekule;

    private int[] mapping;
    private double[] eigVal;
    private double[][] eigVec;
    private double[] occupation;
    private int homo;
    private double piEnergy = Double.NaN;
    private double[] piChargeDens;
    private double[] totalCharge;

    /**
     * Sets the parameter type: 1 for the heteroatom parameters, 2 for these with the inductive
     * parameters of the neighbouring carbons.
     */
    public void setRequiredParameterType(int type) {
        parameterType = type;
    }

    /**
     * Sets the number of electrons added to (negative: taken from) the island's pi electrons.
     */
    public void setElectronCorrection(int n) {
        electronCorrection = n;
    }

    /**
     * Sets the island of the next calculation.
     *
     * @param molAtoms the number of atoms of the molecule (hydrogens excluded)
     * @param m the molecule
     * @param sAtoms the island's atom indices; negative entries are skipped
     * @param length the number of island atoms in sAtoms
     * @param hyperC 1 for the sp3 carbons next to the pi system
     * @param carboxy the functional group codes of the carbons (the electron count reads the
     *        groups from the bonds, so they are not needed here)
     * @param aza 1 for the pyridine-like nitrogens (likewise read from the bonds)
     */
    public void setHMOVariables(int molAtoms, Molecule m, int[] sAtoms, int length,
            int[] hyperC, int[] carboxy, int[] aza) {
        this.molAtoms = molAtoms;
        this.mol = m;
        this.hyperC = hyperC;
        island = new int[length];
        for (int i = 0, k = 0; i < sAtoms.length && k < length; i++) {
            if (sAtoms[i] >= 0) {
                island[k++] = sAtoms[i];
            }
        }
    }

    /**
     * Solves the Huckel problem of the island set for the molecule.
     */
    public void calcHMO(Molecule m) {
        if (m != kekuleSource || kekule.getAtomCount() != m.getAtomCount()) {
            kekuleSource = m;
            kekule = m.cloneMolecule();
            kekule.dearomatize();
        }
        int n = island.length;
        int[][] ctab = kekule.getCtab();
        int[][] btab = kekule.getBtab();
        mapping = new int[molAtoms];
        for (int i = 0; i < n; i++) {
            mapping[island[i]] = i + 1;
        }
        double[] h = new double[n * n];
        int electrons = electronCorrection;
        int[] contrib = new int[n];
        for (int i = 0; i < n; i++) {
            int a = island[i];
            contrib[i] = electronCount(a, ctab[a], btab);
            electrons += contrib[i];
            h[i * n + i] = coulomb(a, contrib[i]);
            for (int nb : ctab[a]) {
                if (nb >= molAtoms) {
                    continue;
                }
                int j = mapping[nb] - 1;
                if (j >= 0) {
                    h[i * n + j] = resonance(a, contrib[i]) * resonance(nb,
                            electronCount(nb, ctab[nb], btab));
                } else if (parameterType == 2 && kekule.getAtom(a).getAtno() == 6) {
                    if (hyperC != null && nb < hyperC.length && hyperC[nb] == 1) {
                        h[i * n + i] += -0.5;
                    }
                }
            }
        }
        if (parameterType == 2) {
            double[] aux = new double[n];
            for (int i = 0; i < n; i++) {
                int a = island[i];
                if (kekule.getAtom(a).getAtno() != 6) {
                    for (int nb : ctab[a]) {
                        int j = (nb < molAtoms) ? mapping[nb] - 1 : -1;
                        if (j >= 0 && kekule.getAtom(nb).getAtno() == 6) {
                            aux[j] += 0.1 * h[i * n + i];
                        }
                    }
                }
            }
            for (int i = 0; i < n; i++) {
                h[i * n + i] += aux[i];
            }
        }
        solve(h, n);
        electrons = Math.max(0, Math.min(2 * n, electrons));
        occupation = new double[n];
        piEnergy = 0;
        homo = 0;
        for (int i = 0; i < n && electrons > 0; i++) {
            occupation[i] = Math.min(2, electrons);
            electrons -= (int) occupation[i];
            piEnergy += occupation[i] * eigVal[i];
            homo = i + 1;
        }
        piChargeDens = new double[molAtoms];
        totalCharge = new double[molAtoms];
        java.util.Arrays.fill(piChargeDens, Double.NaN);
        java.util.Arrays.fill(totalCharge, Double.NaN);
        for (int r = 0; r < n; r++) {
            double q = 0;
            for (int i = 0; i < homo; i++) {
                q += occupation[i] * eigVec[r][i] * eigVec[r][i];
            }
            int a = island[r];
            piChargeDens[a] = q;
            totalCharge[a] = kekule.getAtom(a).getCharge() + contrib[r] - q;
        }
    }

    /**
     * Diagonalizes the symmetric matrix; the eigenvalues are sorted from the most bonding.
     */
    private void solve(double[] h, int n) {
        eigVal = new double[n];
        eigVec = new double[n][n];
        if (n == 0) {
            return;
        }
        JLinAlg.Matrix m = new JLinAlg.Matrix(h, n);
        m.aLEV = new JLinAlg.Matrix(new double[n * n], n);
        m.aEVa = new JLinAlg.Matrix(new double[n]);
        JLinAlg.matrixJacobiDiagonalize(m);
        Integer[] order = new Integer[n];
        for (int i = 0; i < n; i++) {
            order[i] = i;
        }
        java.util.Arrays.sort(order, (p, q) -> Double.compare(m.aEVa.getElement(q, q),
                m.aEVa.getElement(p, p)));
        for (int i = 0; i < n; i++) {
            int o = order[i];
            eigVal[i] = m.aEVa.getElement(o, o);
            for (int r = 0; r < n; r++) {
                eigVec[r][i] = m.aLEV.getElement(o, r);
            }
        }
    }

    /**
     * The number of pi electrons an atom gives.
     */
    private int electronCount(int a, int[] nbs, int[][] btab) {
        for (int nb : nbs) {
            int t = kekule.getBond(btab[a][nb]).getType();
            if (t == MolBond.DOUBLE || t == MolBond.TRIPLE) {
                return 1;
            }
        }
        MolAtom at = kekule.getAtom(a);
        int z = at.getAtno();
        if (at.getCharge() > 0) {
            return 0;
        }
        if (at.getRadical() != 0) {
            return 1;
        }
        if (at.getCharge() < 0) {
            return 2;
        }
        return (z == 6 || z == 5) ? 0 : 2;
    }

    /**
     * The Coulomb parameter h of an atom giving the number of electrons.
     */
    private double coulomb(int a, int e) {
        int c = kekule.getAtom(a).getCharge();
        switch (kekule.getAtom(a).getAtno()) {
        case 5: return -1.0;
        case 7: return (e == 1) ? ((c > 0) ? 2.0 : 0.5) : 1.5;
        case 8: return (e == 1) ? ((c > 0) ? 2.5 : 1.0) : 2.0;
        case 9: return 3.0;
        case 16: return (e == 1) ? 0.46 : 1.11;
        case 17: return 2.0;
        case 35: return 1.5;
        default: return 0.0;
        }
    }

    /**
     * The resonance parameter k of an atom's bond to carbon; that of two heteroatoms is the
     * product of theirs.
     */
    private double resonance(int a, int e) {
        switch (kekule.getAtom(a).getAtno()) {
        case 5: return 0.7;
        case 7: return (e == 1) ? 1.0 : 0.8;
        case 8: return (e == 1) ? 1.0 : 0.8;
        case 9: return 0.7;
        case 16: return (e == 1) ? 0.81 : 0.69;
        case 17: return 0.4;
        case 35: return 0.3;
        default: return 1.0;
        }
    }

    /**
     * The eigenvectors: element [r][i] is the coefficient of island atom r (see
     * {@link #getMappingVector}) in orbital i.
     */
    public double[][] getEigenVector() {
        return eigVec;
    }

    /**
     * The orbital energies in units of beta (alpha + x beta), from the most bonding.
     */
    public double[] getRealEigenValue() {
        return eigVal;
    }

    /**
     * The number of occupied orbitals; the last of them is the HOMO.
     */
    public int getHOMOLevel() {
        return homo;
    }

    /**
     * The one-based position of each atom in the island, 0 for the atoms out of it.
     */
    public int[] getMappingVector() {
        return mapping;
    }

    /**
     * The pi electron density of each atom (NaN out of the island).
     */
    public double[] getPiChargeDens() {
        return piChargeDens;
    }

    /**
     * The pi energy in units of beta: the sum of the occupied orbital energies times their
     * electrons (the alpha part, alpha times the electron count, left out).
     */
    public double getPiEnergy() {
        return piEnergy;
    }

    /**
     * The net charge of each atom: formal charge plus the pi electrons it gives less its pi
     * electron density (NaN out of the island).
     */
    public double[] getTotalCharge() {
        return totalCharge;
    }
}
