package beldetia.calculations;

import beldetia.marvin.modules.GraphInvariants;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Hydrogen bond donor and acceptor sites of a molecule, as drawn or in its major protonation
 * state (macrostate) at a given pH.
 * <p>
 * Donors are nitrogen and oxygen atoms carrying hydrogens; each hydrogen is a donor site.
 * Acceptors are nitrogen and oxygen atoms with a free lone pair; each lone pair is an acceptor
 * site. A lone pair drawn into a conjugated system does not count: pyrrole-type aromatic
 * nitrogens and nitrogens bonded to a C, S or P carrying a double bonded O or S (amides,
 * sulfonamides) are not acceptors; positively charged atoms have no lone pair.
 * <p>
 * The major protonation state at a pH is found site by site (Henderson-Hasselbalch,
 * independent sites) from published aqueous group pKa values: carboxylic acid 4.76, sulfonic
 * acid -1.9, phosphoric/phosphonic acid 2.15, phenol 9.99, alkanethiol 10.6, thiophenol 6.6;
 * conjugate acids of primary 10.64, secondary 10.73, tertiary 9.80 alkylamines, aniline 4.6,
 * pyridine 5.23.
 */
public class Interaction {

    private Molecule mol = null;
    private int[] donorSites = new int[0];
    private int[] acceptorSites = new int[0];

    /**
     * Sets the molecule; earlier results are cleared.
     */
    public void setMolecule(Molecule m) {
        mol = m;
        donorSites = new int[0];
        acceptorSites = new int[0];
    }

    /**
     * Counts the donor and acceptor sites of the molecule as drawn.
     */
    public void calcAcceptorDonorCount() {
        count(mol);
    }

    /**
     * Counts the donor and acceptor sites of the major protonation state at the given pH.
     */
    public void calcAcceptorDonorCount(float pH) {
        Molecule m = mol.cloneMolecule();
        for (int i = 0; i < m.getAtomCount(); i++) {
            setMajorState(m.getAtom(i), pH);
        }
        count(m);
    }

    /** The number of donor atoms. */
    public int getDonorAtomNumberOfMacroState() {
        return atoms(donorSites);
    }

    /** The number of acceptor atoms. */
    public int getAcceptorAtomNumberOfMacroState() {
        return atoms(acceptorSites);
    }

    /** The donor site count of each atom (by atom index). */
    public int[] getDonorSiteCountListOfMacroState() {
        return donorSites.clone();
    }

    /** The acceptor site count of each atom (by atom index). */
    public int[] getAcceptorSiteCountListOfMacroState() {
        return acceptorSites.clone();
    }

    private static int atoms(int[] sites) {
        int n = 0;
        for (int s : sites) {
            if (s > 0) {
                n++;
            }
        }
        return n;
    }

    private void count(Molecule m) {
        int n = m.getAtomCount();
        donorSites = new int[n];
        acceptorSites = new int[n];
        for (int i = 0; i < n; i++) {
            MolAtom a = m.getAtom(i);
            int z = a.getAtno();
            if (z != 7 && z != 8) {
                continue;
            }
            int h = a.getImplicitHcount() + a.getExplicitHcount();
            donorSites[i] = h;
            if (a.getCharge() <= 0 && !delocalised(m, a)) {
                // lone pairs: (valence electrons + extra electrons - bonding electrons) / 2
                int lp = ((z == 7 ? 5 : 6) - a.getCharge() - a.getValence()) / 2;
                acceptorSites[i] = Math.max(lp, 0);
            }
        }
    }

    /**
     * Whether the nitrogen lone pair is part of a conjugated system (pyrrole-type aromatic
     * nitrogen, amide or sulfonamide nitrogen).
     */
    private static boolean delocalised(Molecule m, MolAtom a) {
        if (a.getAtno() != 7) {
            return false;
        }
        if (a.hasAromaticBond()) {
            return a.getCharge() == 0 && a.getBondCount() + a.getImplicitHcount() == 3;
        }
        for (int j = 0; j < a.getBondCount(); j++) {
            MolBond b = a.getBond(j);
            MolAtom x = b.getOtherAtom(a);
            int zx = x.getAtno();
            if (b.getType() == 1 && (zx == 6 || zx == 16 || zx == 15)
                    && (hasDoubleBondTo(x, 8, a) || hasDoubleBondTo(x, 16, a))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Moves one ionizable site into its major protonation state at the pH, by the published
     * group pKa values below (Henderson-Hasselbalch, each site on its own).
     */
    public static void setMajorState(MolAtom a, double pH) {
        int q = a.getCharge();
        int h = a.getImplicitHcount();
        double pKa = acidpKa(a);
        if (!Double.isNaN(pKa)) {
            if (pH > pKa && q == 0 && h > 0) {
                a.setCharge(-1);
                a.setImplicitHcount(h - 1);
            } else if (pH < pKa && q == -1) {
                a.setCharge(0);
                a.setImplicitHcount(h + 1);
            }
            return;
        }
        pKa = basepKa(a);
        if (!Double.isNaN(pKa)) {
            if (pH < pKa && q == 0) {
                a.setCharge(1);
                a.setImplicitHcount(h + 1);
            } else if (pH > pKa && q == 1 && h > 0) {
                a.setCharge(0);
                a.setImplicitHcount(h - 1);
            }
        }
    }

    /** The pKa of an acidic O or S site (acid or anion form), or NaN. */
    static double acidpKa(MolAtom a) {
        int z = a.getAtno();
        int q = a.getCharge();
        if ((z != 8 && z != 16) || a.getBondCount() != 1 || a.getBond(0).getType() != 1
                || (q == 0 && a.getImplicitHcount() == 0) || (q != 0 && q != -1)) {
            return Double.NaN;
        }
        MolAtom x = a.getBond(0).getOtherAtom(a);
        if (z == 16) {
            return x.getAtno() != 6 ? Double.NaN : x.hasAromaticBond() ? 6.6 : 10.6;
        }
        if (x.hasAromaticBond()) {
            return x.getAtno() == 6 ? 9.99 : Double.NaN;
        }
        if (!hasDoubleBondTo(x, 8, a)) {
            return Double.NaN;
        }
        switch (x.getAtno()) {
        case 6: return 4.76;
        case 16: return -1.9;
        case 15: return 2.15;
        default: return Double.NaN;
        }
    }

    /** The pKa of the conjugate acid of a basic N site (base or cation form), or NaN. */
    static double basepKa(MolAtom a) {
        int q = a.getCharge();
        if (a.getAtno() != 7 || (q != 0 && q != 1) || (q == 1 && a.getImplicitHcount() == 0)) {
            return Double.NaN;
        }
        int heavy = a.getBondCount();
        if (a.hasAromaticBond()) {
            if (heavy != 2 || a.getImplicitHcount() != (q == 0 ? 0 : 1)) {
                return Double.NaN;
            }
            Molecule m = (Molecule) a.getParent();
            return GraphInvariants.generateSmallestRingToIdx(m)[m.indexOf(a)] == 6
                    ? 5.23 : Double.NaN;
        }
        int aryl = 0;
        for (int j = 0; j < heavy; j++) {
            MolBond b = a.getBond(j);
            MolAtom x = b.getOtherAtom(a);
            if (b.getType() != 1 || x.getAtno() != 6 || x.getCharge() != 0) {
                return Double.NaN;
            }
            if (x.hasAromaticBond()) {
                aryl++;
            } else if (hasMultipleBondToHetero(x)) {
                return Double.NaN;
            }
        }
        if (aryl > 0) {
            return aryl == 1 && heavy <= 3 ? 4.6 : Double.NaN;
        }
        switch (heavy) {
        case 1: return 10.64;
        case 2: return 10.73;
        case 3: return 9.80;
        default: return Double.NaN;
        }
    }

    private static boolean hasDoubleBondTo(MolAtom x, int atno, MolAtom except) {
        for (int j = 0; j < x.getBondCount(); j++) {
            MolBond b = x.getBond(j);
            MolAtom y = b.getOtherAtom(x);
            if (y != except && b.getType() == 2 && y.getAtno() == atno) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasMultipleBondToHetero(MolAtom x) {
        for (int j = 0; j < x.getBondCount(); j++) {
            MolBond b = x.getBond(j);
            int z = b.getOtherAtom(x).getAtno();
            if ((b.getType() == 2 || b.getType() == 3) && z != 6 && z != 1) {
                return true;
            }
        }
        return false;
    }
}
