package beldetia.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import org.openscience.cdk.charges.GasteigerPEPEPartialCharges;
import org.openscience.cdk.charges.PiElectronegativity;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

/**
 * Partial charges and orbital electronegativities of the atoms of a molecule, with the tables
 * of the molecule's pi system that the tautomer scoring reads.
 *
 * <p>Charges are Gasteiger-Marsili sigma charges (computed here, from the formal charges) plus
 * Gasteiger PEPE pi charges; the sigma orbital electronegativities are those of the
 * Gasteiger-Marsili equalization, the pi ones those of the PEPE method (the pi work is handed to
 * CDK's cdk-charges). Polarizability contributions are Miller's atomic hybrid components
 * (K. J. Miller, J. Am. Chem. Soc. 1990, 112, 8533): alpha = 4/N (sum of tau)^2, N the number of
 * electrons.
 *
 * <p>The molecule is copied, dearomatized (Kekule) and its hydrogens are made explicit: atoms
 * 0 .. {@link #MOLATOMS}-1 are the molecule's own atoms (given without explicit hydrogens), the
 * hydrogens follow them.
 *
 * <p>Functional group codes ({@link #carboxy}, on the central carbon; -1 for none):
 * 1 carbonyl carbon of a ketone or aldehyde (C=O), 2 amide or lactam carbonyl carbon (N-C=O),
 * 100 carboxylic acid or ester carbon (O-C=O), 1300 carboxylate carbon (-O-C=O), 200 amidine
 * carbon (N-C=N), 300 imine carbon (C=N), 400 nitrile carbon. {@link #groupProperty} is 0 (no further property) for all of them.
 */
public class Charge {

    private static final int KNOWN = 1;
    private static final int UNKNOWN = -1;

    /** The dearomatized copy with explicit hydrogens at the end. */
    public Molecule mol;
    /** The number of atoms other than the added hydrogens. */
    public int MOLATOMS;
    /** The atoms of {@link #mol}. */
    public MolAtom[] atomArray;
    /** The atoms of the last delocalization island ({@link #getDelocalizationIsland}). */
    public int[] sAtoms;
    /** Neighbour indices of every atom. */
    public int[][] cHtab;
    /** Bond index between two atoms (-1 if not bonded). */
    public int[][] bHtab;
    /** Functional group property of the group's central atom (0: none). */
    public int[] groupProperty;
    /** 1 for the atoms of the pi system, -1 for others. */
    public int[] delocAble;
    /** 1 for sp3 atoms bearing hydrogen next to the pi system (hyperconjugation only). */
    public int[] hconj;
    /** 1 for sp3 atoms next to the pi system (hyperconjugative, hydrogen or not). */
    public int[] hyperC;
    /** 1 for aromatic (or ring, pyridine-like) nitrogens. */
    public int[] aza;
    /** Functional group code of the group's central carbon (-1: none); see the class comment. */
    public int[] carboxy;
    /** Whether the atom is in a ring. */
    public boolean[] isInRing;
    /** The number of atoms of the last island of {@link #calcHMODelocIsland}. */
    public int maxDelocLength;
    /** Set when the structure cannot be calculated. */
    public boolean criticalError;

    private boolean canTaur = false;
    private boolean[] aromatic;
    private int sphereSize;
    private double[] sigmaCharge;
    private double[] piCharge;
    private double[] sigmaOEN;
    private double[] piOEN;

    /**
     * Sets the molecule (copied; the molecule is expected without explicit hydrogens).
     */
    public void setMolecule(Molecule m) {
        criticalError = false;
        mol = m.cloneMolecule();
        mol.dearomatize();
        MOLATOMS = mol.getAtomCount();
        mol.hydrogenize(true);
        atomArray = mol.getAtomArray();
        cHtab = mol.getCtab();
        bHtab = mol.getBtab();
        sigmaCharge = null;
        piCharge = null;
        sigmaOEN = null;
        piOEN = null;
        initTables();
    }

    /**
     * Sets whether the calculation serves the canonical tautomer search (then charges are not
     * needed, only the tables).
     */
    public void setCanTaurFlag(boolean b) {
        canTaur = b;
    }

    /**
     * Whether the last structure could not be calculated.
     */
    public boolean getCriticalErrorFlag() {
        return criticalError;
    }

    /**
     * Calculates the partial charges and orbital electronegativities of the molecule set.
     */
    public void calcCharges() {
        if (mol == null) {
            criticalError = true;
            return;
        }
        initTables();
        if (canTaur || criticalError) {
            return;
        }
        int n = atomArray.length;
        sigmaCharge = new double[n];
        piCharge = new double[n];
        sigmaOEN = new double[n];
        piOEN = new double[n];
        try {
            IAtomContainer ac = CdkMolecule.kekule(mol);
            AtomContainerManipulator.percieveAtomTypesAndConfigureAtoms(ac);
            for (IAtom a : ac.atoms()) {
                if (a.getAtomTypeName() == null) {
                    criticalError = true;
                    return;
                }
            }
            PiElectronegativity pen = new PiElectronegativity();
            for (int i = 0; i < n; i++) {
                piOEN[i] = (delocAble[i] == KNOWN)
                        ? pen.calculatePiElectronegativity(ac, ac.getAtom(i)) : 0;
            }
            if (!gasteigerMarsili()) {
                criticalError = true;
                return;
            }
            IAtomContainer pc = CdkMolecule.kekule(mol);
            AtomContainerManipulator.percieveAtomTypesAndConfigureAtoms(pc);
            new GasteigerPEPEPartialCharges().assignGasteigerPiPartialCharges(pc, true);
            for (int i = 0; i < n; i++) {
                Double q = pc.getAtom(i).getCharge();
                piCharge[i] = (q == null) ? 0 : q;
            }
        } catch (Exception e) {
            criticalError = true;
        }
    }

    /**
     * Gasteiger-Marsili partial equalization of orbital electronegativity (J. Gasteiger,
     * M. Marsili, Tetrahedron 1980, 36, 3219): starting from the formal charges, in six steps
     * with damping 1/2, 1/4, ..., charge flows along every bond towards the more electronegative
     * atom by (chi_j - chi_i) / chi_i(+1), where chi = a + b q + c q^2. Fills the sigma charges
     * and the sigma orbital electronegativities.
     *
     * @return false if an atom has no parameters
     */
    private boolean gasteigerMarsili() {
        int n = atomArray.length;
        double[][] abc = new double[n][];
        for (int i = 0; i < n; i++) {
            abc[i] = gmParameters(i);
            if (abc[i] == null) {
                return false;
            }
            sigmaCharge[i] = atomArray[i].getCharge();
        }
        double damp = 1;
        for (int it = 0; it < 6; it++) {
            damp *= 0.5;
            for (int i = 0; i < n; i++) {
                sigmaOEN[i] = chi(abc[i], sigmaCharge[i]);
            }
            double[] dq = new double[n];
            for (int k = 0; k < mol.getBondCount(); k++) {
                MolBond b = mol.getBond(k);
                int i = mol.indexOf(b.getAtom1()), j = mol.indexOf(b.getAtom2());
                int lo = (sigmaOEN[i] <= sigmaOEN[j]) ? i : j;
                int hi = (lo == i) ? j : i;
                double plus = (atomArray[lo].getAtno() == 1) ? 20.02
                        : abc[lo][0] + abc[lo][1] + abc[lo][2];
                double q = (sigmaOEN[hi] - sigmaOEN[lo]) / plus * damp;
                dq[lo] += q;
                dq[hi] -= q;
            }
            for (int i = 0; i < n; i++) {
                sigmaCharge[i] += dq[i];
            }
        }
        for (int i = 0; i < n; i++) {
            sigmaOEN[i] = chi(abc[i], sigmaCharge[i]);
        }
        return true;
    }

    private static double chi(double[] abc, double q) {
        return abc[0] + abc[1] * q + abc[2] * q * q;
    }

    /**
     * The hybridization of an atom from its bonds: 1 (sp: a triple or two double bonds), 2 (sp2:
     * one double bond) or 3 (sp3).
     */
    private int hybridization(int a) {
        int dbl = 0, tpl = 0;
        for (int j = 0; j < cHtab[a].length; j++) {
            int t = mol.getBond(bHtab[a][cHtab[a][j]]).getType();
            if (t == 2) {
                dbl++;
            } else if (t == 3) {
                tpl++;
            }
        }
        return tpl > 0 || dbl > 1 ? 1 : dbl == 1 ? 2 : 3;
    }

    /**
     * The Gasteiger-Marsili parameters a, b, c of an atom by element and hybridization, or null.
     */
    private double[] gmParameters(int a) {
        int z = atomArray[a].getAtno();
        int hyb = hybridization(a);
        boolean di = hyb == 1;
        boolean tr = hyb == 2;
        switch (z) {
        case 1: return new double[] {7.17, 6.24, -0.56};
        case 6: return di ? new double[] {10.39, 9.45, 0.73}
                : tr ? new double[] {8.79, 9.32, 1.51} : new double[] {7.98, 9.18, 1.88};
        case 7: return di ? new double[] {15.68, 11.70, -0.27}
                : tr ? new double[] {12.87, 11.15, 0.85} : new double[] {11.54, 10.82, 1.36};
        case 8: return (tr || di) ? new double[] {17.07, 13.79, 0.47}
                : new double[] {14.18, 12.92, 1.39};
        case 9: return new double[] {14.66, 13.85, 2.31};
        case 15: return new double[] {8.90, 8.24, 0.96};
        case 16: return new double[] {10.14, 9.13, 1.38};
        case 17: return new double[] {11.00, 9.69, 1.35};
        case 35: return new double[] {10.08, 8.47, 1.16};
        case 53: return new double[] {9.90, 7.96, 0.96};
        default: return null;
        }
    }

    /**
     * Calculates the charges on the canonical resonance structure of the molecule.
     */
    public void calcMajorResonanceCharge() {
        if (mol == null) {
            criticalError = true;
            return;
        }
        Molecule m = mol.cloneMolecule();
        m.hydrogenize(false);
        CanonicResonant cr = new CanonicResonant();
        cr.setMolecule(m);
        cr.setParentOfCanonicalStructureConserved(false);
        cr.calcCanonicalResonant();
        setMolecule(cr.getCanonicResonant());
        calcCharges();
    }

    /**
     * The sigma orbital electronegativity of an atom.
     */
    public double getSigmaOEN(int i) {
        return (sigmaOEN == null) ? Double.NaN : sigmaOEN[i];
    }

    /**
     * The pi orbital electronegativity of an atom (0 outside the pi system).
     */
    public double getPiOEN(int i) {
        return (piOEN == null) ? Double.NaN : piOEN[i];
    }

    /**
     * The total partial charge of an atom (sigma and pi).
     */
    public double getAccumulatedCharge(int i) {
        return (sigmaCharge == null) ? Double.NaN : sigmaCharge[i] + piCharge[i];
    }

    /**
     * Miller's polarizability terms of an atom: {tau, number of electrons, atomic polarizability
     * alpha = 4/N tau^2 with the atom's hydrogens}.
     */
    public double[] getAtomPol(int a) {
        double tau = millerTau(a);
        int z = atomArray[a].getAtno();
        int h = 0;
        for (int j = 0; j < cHtab[a].length; j++) {
            if (cHtab[a][j] >= MOLATOMS) {
                h++;
            }
        }
        double t = tau + 0.314 * h;
        double nel = z + h;
        return new double[] {tau, z, (nel > 0) ? 4 * t * t / nel : 0};
    }

    /**
     * Miller's polarizability terms of an atom for the tautomer scoring: {tau, number of
     * electrons}.
     */
    public double[] getAtomPol_CanTaur(int a) {
        return new double[] {millerTau(a), atomArray[a].getAtno()};
    }

    /**
     * Collects the pi-system atoms connected to an atom through pi-system atoms, up to a number
     * of bonds, into {@link #sAtoms} (the atom itself first).
     */
    public void getDelocalizationIsland(int ai, int maxDist) {
        int n = atomArray.length;
        sAtoms = new int[n];
        int[] dist = new int[n];
        java.util.Arrays.fill(dist, -1);
        sphereSize = 0;
        if (delocAble[ai] != KNOWN) {
            return;
        }
        sAtoms[sphereSize++] = ai;
        dist[ai] = 0;
        for (int k = 0; k < sphereSize; k++) {
            int a = sAtoms[k];
            if (dist[a] >= maxDist) {
                continue;
            }
            for (int j = 0; j < cHtab[a].length; j++) {
                int nb = cHtab[a][j];
                if (nb < MOLATOMS && dist[nb] < 0 && delocAble[nb] == KNOWN) {
                    dist[nb] = dist[a] + 1;
                    sAtoms[sphereSize++] = nb;
                }
            }
        }
    }

    /**
     * Prepares the tables for a Huckel calculation on the molecule set.
     */
    public void initHMOCalc() {
        if (mol == null) {
            criticalError = true;
            return;
        }
        initTables();
    }

    /**
     * Collects the whole pi-system island of an atom into {@link #sAtoms}, its size into
     * {@link #maxDelocLength}; hyperconjugative-only atoms ({@link #hconj}) are left out.
     */
    public void calcHMODelocIsland(int ai) {
        getDelocalizationIsland(ai, atomArray.length);
        int k = 0;
        for (int i = 0; i < sphereSize; i++) {
            if (hconj[sAtoms[i]] != 1) {
                sAtoms[k++] = sAtoms[i];
            }
        }
        maxDelocLength = k;
    }

    /**
     * Whether an atom is aromatic (in a ring aromatic by the Huckel rule).
     */
    public boolean isArA(int a) {
        return a < MOLATOMS && aromatic[a];
    }

    /**
     * The element symbol of an atom.
     */
    public String getSymbol(int a) {
        return MolAtom.symbolOf(atomArray[a].getAtno());
    }

    /**
     * The number of atoms found by the last {@link #getDelocalizationIsland}.
     */
    public int getSphereSize() {
        return sphereSize;
    }

    // ---- tables ----

    private void initTables() {
        int n = atomArray.length;
        delocAble = new int[n];
        hconj = new int[n];
        hyperC = new int[n];
        aza = new int[n];
        carboxy = new int[n];
        groupProperty = new int[n];
        isInRing = new boolean[n];
        java.util.Arrays.fill(delocAble, UNKNOWN);
        java.util.Arrays.fill(carboxy, UNKNOWN);
        int[][] sssr = mol.getSSSR();
        for (int[] r : sssr) {
            for (int a : r) {
                isInRing[a] = true;
            }
        }
        for (int a = 0; a < MOLATOMS; a++) {
            MolAtom at = atomArray[a];
            if (at.isPseudo() || at.isQuery() || at.getAtno() <= 0) {
                criticalError = true;
            }
            if (hasMultipleBond(a) || at.getCharge() != 0 || at.getRadical() != 0) {
                delocAble[a] = KNOWN;
            }
        }
        // Atoms with a lone pair or an sp3 atom next to the pi system join it.
        boolean[] pi = new boolean[n];
        for (int a = 0; a < MOLATOMS; a++) {
            pi[a] = delocAble[a] == KNOWN;
        }
        for (int a = 0; a < MOLATOMS; a++) {
            if (pi[a] || !nextToPi(a, pi)) {
                continue;
            }
            int z = atomArray[a].getAtno();
            if (z == 7 || z == 8 || z == 16 || z == 15 || z == 9 || z == 17 || z == 35 || z == 53) {
                delocAble[a] = KNOWN;
            } else if (z == 6) {
                hyperC[a] = 1;
                if (hCount(a) > 0) {
                    delocAble[a] = KNOWN;
                    hconj[a] = 1;
                }
            }
        }
        for (int a = 0; a < MOLATOMS; a++) {
            if (atomArray[a].getAtno() == 7 && isInRing[a] && hasMultipleBond(a)) {
                aza[a] = 1;
            }
            if (atomArray[a].getAtno() == 6) {
                carboxy[a] = groupCode(a);
            }
        }
        maxDelocLength = 0;
        aromatic = new boolean[n];
        Molecule ar = mol.cloneMolecule();
        ar.aromatize(2);
        for (int a = 0; a < MOLATOMS; a++) {
            aromatic[a] = ar.getAtom(a).hasAromaticBond();
        }
        sphereSize = 0;
    }

    private int groupCode(int a) {
        int dO = 0, dN = 0, sO = 0, sN = 0, tN = 0, anionO = 0;
        for (int j = 0; j < cHtab[a].length; j++) {
            int nb = cHtab[a][j];
            int z = atomArray[nb].getAtno();
            int t = mol.getBond(bHtab[a][nb]).getType();
            if (z == 8) {
                if (t == 2) {
                    dO++;
                } else {
                    sO++;
                    if (atomArray[nb].getCharge() < 0) {
                        anionO++;
                    }
                }
            } else if (z == 7) {
                if (t == 2) {
                    dN++;
                } else if (t == 3) {
                    tN++;
                } else {
                    sN++;
                }
            }
        }
        if (tN > 0) {
            return 400;
        }
        if (dO > 0) {
            return (anionO > 0) ? 1300 : (sO > 0) ? 100 : (sN > 0) ? 2 : 1;
        }
        if (dN > 0) {
            return (sN > 0) ? 200 : 300;
        }
        return UNKNOWN;
    }

    private boolean hasMultipleBond(int a) {
        for (int j = 0; j < cHtab[a].length; j++) {
            int t = mol.getBond(bHtab[a][cHtab[a][j]]).getType();
            if (t == MolBond.DOUBLE || t == MolBond.TRIPLE) {
                return true;
            }
        }
        return false;
    }

    private boolean nextToPi(int a, boolean[] pi) {
        for (int j = 0; j < cHtab[a].length; j++) {
            int nb = cHtab[a][j];
            if (nb < MOLATOMS && pi[nb]) {
                return true;
            }
        }
        return false;
    }

    private int hCount(int a) {
        int h = 0;
        for (int j = 0; j < cHtab[a].length; j++) {
            if (cHtab[a][j] >= MOLATOMS) {
                h++;
            }
        }
        return h;
    }

    /**
     * Miller's atomic hybrid component tau (in A^3/2 units) by element and hybridization
     * (te: sp3, tr: sp2, di: sp).
     */
    private double millerTau(int a) {
        int z = atomArray[a].getAtno();
        int hyb = hybridization(a);
        boolean di = hyb == 1;
        boolean tr = hyb == 2;
        switch (z) {
        case 1: return 0.314;
        case 6: return di ? 1.283 : tr ? 1.352 : 1.294;
        case 7: return di ? 0.956 : tr ? 1.090 : 1.094;
        case 8: return tr ? 1.016 : 0.664;
        case 9: return 0.220;
        case 15: return 1.538;
        case 16: return tr ? 3.729 : 1.656;
        case 17: return 1.804;
        case 35: return 2.624;
        case 53: return 4.179;
        default: return Math.sqrt(Math.max(z, 1)) * 0.5;
        }
    }

}
