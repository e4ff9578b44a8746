package beldetia.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * pKa values and microspecies of a molecule.
 * <p>
 * Each ionizable atom (site) gets the published aqueous pKa of its group, taken from the table
 * of {@link Interaction}: acidic O and S sites (type -1) and basic N sites (type 1, the pKa of
 * the conjugate acid). The table holds values at 298 K; at another temperature T each value is
 * scaled by 298/T (van 't Hoff with the entropy term neglected).
 * <p>
 * The sites are taken as independent. Micro pKa values are the site values. Macro pKa values
 * are the stepwise constants of the binding polynomial prod(1 + K_i [H+]), which adds the
 * statistical factors of equivalent sites (two equal sites give pKa -/+ log 2); the j-th
 * constant goes to the site with the j-th highest micro pKa.
 * <p>
 * Microspecies are all protonation states of the sites (2^n for n sites, none when n exceeds
 * the ion limit). The population of a microspecies at a pH is the product over the sites of the
 * Henderson-Hasselbalch fractions 1 / (1 + 10^(pH - pKa)) (protonated) and their complements.
 */
public class Ionizer {

    /** The error state of the last calculation. */
    public static class State {
        /** Whether the structure could not be handled. */
        public boolean criticalError = false;
    }

    private static final double T0 = 298.0;
    private static final double DEF_MAJPH = 7.0;
    /** Least population of a microspecies listed while the logD flag is set. */
    private static final double LOGD_CUTOFF = 1.0e-6;

    /** The error state of the last calculation. */
    public final State pkalc = new State();
    /** Whether a microspecies distribution was calculated for the current species set. */
    public boolean speciesDistribution = false;
    /** The pH of the major protonation state that logD tracks. */
    public double majpH = DEF_MAJPH;

    private Molecule mol = null;
    private int maxIons = 8;
    private double maxA = Double.MAX_VALUE;
    private double minB = -Double.MAX_VALUE;
    private double temperature = T0;
    private boolean micro = false;
    private boolean mspHCalc = false;
    private int prefixType = 1;
    private double pHL = 0.0;
    private double pHU = 14.0;
    private double pHS = 0.2;
    private boolean logDFlag = false;

    private int[] sites = new int[0];
    private int[] types = new int[0];       // by atom index: -1 acidic, 1 basic, 0 none
    private double[] sitepKa = new double[0]; // micro pKa by atom index
    private double[] pKa = new double[0];     // reported (micro or macro) pKa by atom index
    private int siteCounter = 0;
    private boolean overflow = false;
    private Molecule[] species = new Molecule[0];
    private boolean[][] protonated = new boolean[0][];
    private double[][] mspH = new double[0][];
    private double[] dist = new double[0];
    private Integer[] order = new Integer[0];

    // ---- settings ----

    /** Sets the molecule; earlier results are cleared. */
    public void setMolecule(Molecule mol) {
        this.mol = mol;
        sites = new int[0];
        species = new Molecule[0];
        protonated = new boolean[0][];
        mspH = new double[0][];
        dist = new double[0];
        order = new Integer[0];
        speciesDistribution = false;
        overflow = false;
        siteCounter = 0;
    }

    /** The molecule set. */
    public Molecule getMolecule() {
        return mol;
    }

    /** Sets the largest number of ionizable atoms for which microspecies are made. */
    public void setMaxIons(int n) {
        maxIons = n;
    }

    /** The largest number of ionizable atoms for which microspecies are made. */
    public int getMaxIons() {
        return maxIons;
    }

    /** Acidic sites with a pKa above this limit are not taken as ionizable. */
    public void setAcidicpKaUpperLimit(double maxA) {
        this.maxA = maxA;
    }

    /** Basic sites with a pKa below this limit are not taken as ionizable. */
    public void setBasicpKaLowerLimit(double minB) {
        this.minB = minB;
    }

    /** Sets the temperature in K. */
    public void setTemperature(double t) {
        temperature = t;
    }

    /** Micro (true) or macro (false) pKa values. */
    public void setmicropKaCalc(boolean micro) {
        this.micro = micro;
    }

    /** Whether {@link #calculatepKa()} also makes the microspecies distribution over the pH range. */
    public void setMspHCalc(boolean mscalc) {
        mspHCalc = mscalc;
    }

    /** Sets the lower end of the pH range. */
    public void setpHL(double pH) {
        pHL = pH;
    }

    /** Sets the upper end of the pH range. */
    public void setpHU(double pH) {
        pHU = pH;
    }

    /** Sets the step of the pH range. */
    public void setpHS(double step) {
        pHS = step;
    }

    /** Sets how the values are labelled: 1 static (one acidic and one basic per atom), 2 dynamic. */
    public void setpKaPrefixType(int type) {
        prefixType = type;
    }

    /** The labelling set by {@link #setpKaPrefixType(int)}. */
    public int getpKaPrefixType() {
        return prefixType;
    }

    /** While set, only microspecies above a population of 1e-6 are listed (each costs a logP). */
    public void setlogDFlag(boolean b) {
        logDFlag = b;
    }

    /** Sets the pH of the major protonation state. */
    public void setMajorpH(double pH) {
        majpH = pH;
    }

    /** Resets the pH of the major protonation state to 7. */
    public void setDefaultMajpH() {
        majpH = DEF_MAJPH;
    }

    // ---- calculations ----

    /**
     * Calculates the pKa values and, when the ion limit allows and the distribution is asked
     * for, the microspecies and their distribution over the pH range.
     */
    public void calculatepKa() {
        calcpKa(majpH);
        if (mspHCalc && !overflow && !pkalc.criticalError) {
            makeSpecies();
            double[] pHs = getpH();
            mspH = new double[species.length][pHs.length];
            for (int j = 0; j < pHs.length; j++) {
                double[] d = distribution(pHs[j]);
                for (int k = 0; k < species.length; k++) {
                    mspH[k][j] = d[k];
                }
            }
        }
    }

    /**
     * Finds the ionizable atoms and their pKa values. The sites are independent, so the values
     * do not depend on the pH given.
     */
    public void calcpKa(double pH) {
        pkalc.criticalError = mol == null;
        if (mol == null) {
            return;
        }
        int n = mol.getAtomCount();
        types = new int[n];
        sitepKa = new double[n];
        pKa = new double[n];
        Arrays.fill(sitepKa, Double.NaN);
        Arrays.fill(pKa, Double.NaN);
        List<Integer> s = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            MolAtom a = mol.getAtom(i);
            if (a.isQuery() || a.isPseudo()) {
                pkalc.criticalError = true;
            }
            double p = Interaction.acidpKa(a) * T0 / temperature;
            int t = -1;
            if (Double.isNaN(p)) {
                p = Interaction.basepKa(a) * T0 / temperature;
                t = 1;
            }
            if (Double.isNaN(p) || (t == -1 && p > maxA) || (t == 1 && p < minB)) {
                continue;
            }
            types[i] = t;
            sitepKa[i] = p;
            s.add(i);
        }
        sites = s.stream().mapToInt(Integer::intValue).toArray();
        siteCounter = sites.length;
        overflow = sites.length > maxIons;
        if (micro) {
            pKa = sitepKa.clone();
        } else {
            macropKa();
        }
    }

    /** Stepwise constants of the binding polynomial, given to the sites by decreasing micro pKa. */
    private void macropKa() {
        int n = sites.length;
        if (n == 0) {
            return;
        }
        Integer[] bySite = new Integer[n];
        double mean = 0.0;
        for (int k = 0; k < n; k++) {
            bySite[k] = sites[k];
            mean += sitepKa[sites[k]] / n;
        }
        Arrays.sort(bySite, Comparator.comparingDouble((Integer i) -> -sitepKa[i]));
        double[] c = new double[n + 1];
        c[0] = 1.0;
        for (int k = 0; k < n; k++) {
            double K = Math.pow(10.0, sitepKa[bySite[k]] - mean);
            for (int j = k + 1; j > 0; j--) {
                c[j] += K * c[j - 1];
            }
        }
        for (int j = 1; j <= n; j++) {
            pKa[bySite[j - 1]] = Math.log10(c[j] / c[j - 1]) + mean;
        }
    }

    /** Finds the pKa values and makes the microspecies of the molecule. */
    public void calcMicroSpecies() {
        calcpKa(majpH);
        speciesDistribution = false;
        if (!overflow && !pkalc.criticalError) {
            makeSpecies();
        }
    }

    /** Calculates the population of each microspecies at the pH and orders them by it. */
    public void calcMsDistribution(double pH) {
        dist = distribution(pH);
        sort();
        speciesDistribution = true;
    }

    /** Orders the microspecies by their population at the pH, the largest first. */
    public void recalcSpeciesOrder(double pH) {
        dist = distribution(pH);
        sort();
    }

    private void sort() {
        order = new Integer[species.length];
        for (int k = 0; k < order.length; k++) {
            order[k] = k;
        }
        Arrays.sort(order, Comparator.comparingDouble((Integer k) -> -dist[k]));
    }

    private void makeSpecies() {
        int n = sites.length;
        int count = 1 << n;
        species = new Molecule[count];
        protonated = new boolean[count][n];
        for (int k = 0; k < count; k++) {
            Molecule m = mol.cloneMolecule();
            for (int s = 0; s < n; s++) {
                protonated[k][s] = (k & (1 << s)) == 0;
                setState(m.getAtom(sites[s]), types[sites[s]], protonated[k][s]);
            }
            species[k] = m;
        }
        dist = new double[count];
        sort();
    }

    /** Puts the site into its protonated or deprotonated form. */
    private static void setState(MolAtom a, int type, boolean prot) {
        int q = prot ? (type == 1 ? 1 : 0) : (type == 1 ? 0 : -1);
        int h = a.getImplicitHcount() + q - a.getCharge();
        a.setCharge(q);
        a.setImplicitHcount(h);
    }

    private double[] distribution(double pH) {
        double[] d = new double[species.length];
        for (int k = 0; k < species.length; k++) {
            double p = 1.0;
            for (int s = 0; s < sites.length; s++) {
                double f = 1.0 / (1.0 + Math.pow(10.0, pH - sitepKa[sites[s]]));
                p *= protonated[k][s] ? f : 1.0 - f;
            }
            d[k] = p;
        }
        return d;
    }

    // ---- results ----

    /** Whether the number of ionizable atoms exceeds the ion limit. */
    public boolean getIonOverflowStatus() {
        return overflow;
    }

    /** The number of ionizable atoms found. */
    public int getMaxIonsCounter() {
        return siteCounter;
    }

    /** Whether the structure could not be handled. */
    public boolean getCriticalErrorFlag() {
        return pkalc.criticalError;
    }

    /** The number of ionizable atoms. */
    public int getIonizableAtomCount() {
        return sites.length;
    }

    /** The indices of the ionizable atoms. */
    public int[] getIonizableAtoms() {
        return sites.clone();
    }

    /** The pKa of the atom, or NaN. */
    public double getpKa(int index) {
        return pKa[index];
    }

    /** The pKa of the atom of the given type (-1 acidic, 1 basic), or NaN. */
    public double getpKa(int index, int type) {
        return types[index] == type ? pKa[index] : Double.NaN;
    }

    /** The pKa values of the atom of the given type (a new array), or null. */
    public double[] getpKaSet(int index, int type) {
        return types[index] == type ? new double[] {pKa[index]} : null;
    }

    /** The type of the atom: -1 acidic, 1 basic, 0 not ionizable. */
    public int getpKaType(int index) {
        return types[index];
    }

    /** The pH points of the range. */
    public double[] getpH() {
        int n = pHS > 0.0 ? (int) Math.floor((pHU - pHL) / pHS + 1e-9) + 1 : 1;
        double[] p = new double[n];
        for (int j = 0; j < n; j++) {
            p[j] = pHL + j * pHS;
        }
        return p;
    }

    /**
     * The number of microspecies; while the logD flag is set, only those above a population of
     * 1e-6 at the last distribution pH.
     */
    public int getMicroSpeciesCount() {
        if (!logDFlag) {
            return species.length;
        }
        int n = 0;
        while (n < order.length && dist[order[n]] >= LOGD_CUTOFF) {
            n++;
        }
        return n;
    }

    /** The microspecies (enumeration order). */
    public Molecule getMspHMolecule(int i) {
        return species[i];
    }

    /** The population of the microspecies at each pH point. */
    public double[] getMspH(int i) {
        return mspH[i];
    }

    /** The i-th microspecies by population, the largest first. */
    public Molecule getSortedMicroSpecies(int i) {
        return species[order[i]];
    }

    /** The population of the i-th microspecies by population. */
    public double getSortedMsDistribution(int i) {
        return dist[order[i]];
    }

    /**
     * The number of intramolecular hydrogen bonds that close a six-membered ring (a donor N or O
     * with hydrogen four bonds from an acceptor N or O, as in salicylic acid).
     */
    public int getlogPHBondCount() {
        int count = 0;
        for (int i = 0; mol != null && i < mol.getAtomCount(); i++) {
            MolAtom d = mol.getAtom(i);
            int z = d.getAtno();
            if ((z == 7 || z == 8) && d.getImplicitHcount() + d.getExplicitHcount() > 0
                    && hasAcceptorAt4(d, null, 0)) {
                count++;
            }
        }
        return count;
    }

    private static boolean hasAcceptorAt4(MolAtom a, MolAtom from, int depth) {
        if (depth == 4) {
            return (a.getAtno() == 7 || a.getAtno() == 8) && a.getCharge() <= 0;
        }
        for (int j = 0; j < a.getBondCount(); j++) {
            MolBond b = a.getBond(j);
            MolAtom x = b.getOtherAtom(a);
            if (x != from && x.getAtno() != 1 && hasAcceptorAt4(x, a, depth + 1)) {
                return true;
            }
        }
        return false;
    }

    /** Whether an aromatic ring with nitrogen could not be handled. */
    public boolean getAromaticAzaError() {
        logP l = check();
        l.calclogPMicro();
        return l.getAromaticAzaError();
    }

    /** Whether the molecule is drawn in an unstable tautomeric form (an enol). */
    public boolean getTautomerFlag() {
        return check().getTautomericError();
    }

    /** Whether covalent hydration was taken into account. */
    public boolean getCovalentHydrationFlag() {
        return check().getCovalentHydrationError();
    }

    private logP check() {
        logP l = new logP();
        l.setMolecule(mol);
        return l;
    }
}
