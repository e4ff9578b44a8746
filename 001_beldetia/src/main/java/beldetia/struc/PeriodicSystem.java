package beldetia.struc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Locale;

/**
 * The periodic table: element symbols and names, standard masses, isotopes with exact
 * masses and natural abundances, covalent radii, electronegativities, oxidation states and
 * periodic-table columns. The data are read from the resource <code>elements.txt</code>
 * beside this class. Atomic numbers above 109 are the query and special atom codes
 * of {@link MolAtom}; they have symbols but no element data.
 */
public class PeriodicSystem {
    /** Highest atomic number of a real element. */
    static final int MAX_ELEMENT = 109;

    private static final String[] SYMBOLS = new String[MAX_ELEMENT + 1];
    private static final String[] NAMES = new String[MAX_ELEMENT + 1];
    private static final double[] MASSES = new double[MAX_ELEMENT + 1];
    private static final int[] COLUMNS = new int[MAX_ELEMENT + 1];
    private static final int[] ROWS = new int[MAX_ELEMENT + 1];
    private static final double[] COVRADII = new double[MAX_ELEMENT + 1];
    private static final double[] ELECTRONEG = new double[MAX_ELEMENT + 1];
    private static final int[][] OXSTATES = new int[MAX_ELEMENT + 1][];
    private static final int[][] ISOMASSNO = new int[MAX_ELEMENT + 1][];
    private static final double[][] ISOMASS = new double[MAX_ELEMENT + 1][];
    private static final double[][] ISOABUND = new double[MAX_ELEMENT + 1][];
    private static final HashMap<String, Integer> BYSYMBOL = new HashMap<String, Integer>();

    /** Symbols of the special atom codes, by atomic number. */
    private static final Object[][] SPECIAL = {
        {110, "L"}, {111, "LP"}, {112, "A"}, {113, "Q"}, {115, "R"}, {116, "SGroup"},
        {117, "*"}, {207, "SMARTS"}, {209, "Prop"}, {210, "*"}, {238, "L"}
    };

    static {
        InputStream in = PeriodicSystem.class.getResourceAsStream("elements.txt");
        if (in == null) {
            throw new IllegalStateException("element table beldetia/struc/elements.txt is missing");
        }
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
            String line;
            while ((line = r.readLine()) != null) {
                if (line.startsWith("#") || line.trim().length() == 0) {
                    continue;
                }
                String[] f = line.trim().split("\\s+");
                int n = Integer.parseInt(f[0]);
                SYMBOLS[n] = f[1];
                NAMES[n] = f[2];
                MASSES[n] = Double.parseDouble(f[3]);
                COLUMNS[n] = Integer.parseInt(f[4]);
                ROWS[n] = Integer.parseInt(f[5]);
                COVRADII[n] = Double.parseDouble(f[6]);
                ELECTRONEG[n] = Double.parseDouble(f[7]);
                if (f[8].equals("-")) {
                    OXSTATES[n] = new int[0];
                } else {
                    String[] o = f[8].split(",");
                    OXSTATES[n] = new int[o.length];
                    for (int i = 0; i < o.length; i++) {
                        OXSTATES[n][i] = Integer.parseInt(o[i]);
                    }
                }
                int k = f.length - 9;
                ISOMASSNO[n] = new int[k];
                ISOMASS[n] = new double[k];
                ISOABUND[n] = new double[k];
                for (int i = 0; i < k; i++) {
                    String[] iso = f[9 + i].split(":");
                    ISOMASSNO[n][i] = Integer.parseInt(iso[0]);
                    ISOMASS[n][i] = Double.parseDouble(iso[1]);
                    ISOABUND[n][i] = Double.parseDouble(iso[2]);
                }
                BYSYMBOL.put(f[1], n);
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read the element table: " + e);
        }
    }

    private PeriodicSystem() {
    }

    private static boolean isElement(int atno) {
        return atno >= 1 && atno <= MAX_ELEMENT && SYMBOLS[atno] != null;
    }

    /**
     * The symbol of an element or special atom code; "" for unknown codes.
     */
    public static String getSymbol(int atno) {
        if (isElement(atno)) {
            return SYMBOLS[atno];
        }
        for (Object[] s : SPECIAL) {
            if (((Integer) s[0]).intValue() == atno) {
                return (String) s[1];
            }
        }
        return "";
    }

    /**
     * The English name of an element; for special codes the symbol.
     */
    public static String getName(int atno) {
        return isElement(atno) ? NAMES[atno] : getSymbol(atno);
    }

    /**
     * The periodic-table column (group 1 to 18; lanthanides and actinides count as 3),
     * 0 for special codes.
     */
    public static int getColumn(int atno) {
        return isElement(atno) ? COLUMNS[atno] : 0;
    }

    /**
     * Covalent radius in angstroms, 0 for special codes.
     */
    public static double getCovalentRadius(int atno) {
        return isElement(atno) ? COVRADII[atno] : 0;
    }

    /**
     * The number of isotopes listed for the element.
     */
    public static int getIsotopeCount(int atno) {
        return isElement(atno) ? ISOMASSNO[atno].length : 0;
    }

    /**
     * The mass number of the element's i-th isotope (ascending mass number).
     */
    public static int getIsotope(int atno, int i) {
        return ISOMASSNO[atno][i];
    }

    /**
     * Natural abundance of an isotope in parts per million (0 for isotopes that do not occur
     * naturally).
     */
    public static int getAbundance(int atno, int massno) {
        int i = isotopeIndex(atno, massno);
        return i < 0 ? 0 : (int) Math.round(ISOABUND[atno][i] * 10000);
    }

    private static int isotopeIndex(int atno, int massno) {
        if (!isElement(atno)) {
            return -1;
        }
        int[] m = ISOMASSNO[atno];
        for (int i = 0; i < m.length; i++) {
            if (m[i] == massno) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The atomic number of an element or special symbol (case-insensitive for elements
     * written in lower case, as in aromatic SMILES), 0 if unknown.
     */
    static int numOf(String sym) {
        if (sym == null) {
            return 0;
        }
        Integer n = BYSYMBOL.get(sym);
        if (n == null && sym.length() > 0) {
            String s = sym.substring(0, 1).toUpperCase(Locale.ROOT) + sym.substring(1).toLowerCase(Locale.ROOT);
            n = BYSYMBOL.get(s);
        }
        if (n != null) {
            return n.intValue();
        }
        for (Object[] s : SPECIAL) {
            if (s[1].equals(sym)) {
                return ((Integer) s[0]).intValue();
            }
        }
        return 0;
    }

    /**
     * Standard atomic mass (natural isotope mixture), 0 for special codes.
     */
    static double mass(int atno) {
        return isElement(atno) ? MASSES[atno] : 0;
    }

    /**
     * The exact mass of an isotope; for an isotope not in the table its mass number.
     */
    static double isotopeMass(int atno, int massno) {
        int i = isotopeIndex(atno, massno);
        return i < 0 ? massno : ISOMASS[atno][i];
    }

    /**
     * The exact mass of the most abundant isotope, or of the mass-standard isotope for
     * elements without a natural one.
     */
    static double mostAbundantMass(int atno) {
        if (!isElement(atno)) {
            return 0;
        }
        int best = -1;
        for (int i = 0; i < ISOABUND[atno].length; i++) {
            if (ISOABUND[atno][i] > 0 && (best < 0 || ISOABUND[atno][i] > ISOABUND[atno][best])) {
                best = i;
            }
        }
        return best < 0 ? MASSES[atno] : ISOMASS[atno][best];
    }

    /**
     * Pauling electronegativity, 0 if unknown.
     */
    static double electronegativity(int atno) {
        return isElement(atno) ? ELECTRONEG[atno] : 0;
    }

    /**
     * Common oxidation states, ascending.
     */
    static int[] oxidationStates(int atno) {
        return isElement(atno) ? OXSTATES[atno] : new int[0];
    }

    /**
     * The period (row) of an element, 0 for special codes.
     */
    static int row(int atno) {
        return isElement(atno) ? ROWS[atno] : 0;
    }
}
