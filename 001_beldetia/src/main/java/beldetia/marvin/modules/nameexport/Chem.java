package beldetia.marvin.modules.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.PeriodicSystem;

/**
 * Chemical tables of the IUPAC nomenclature: numerical terms, element stems ("a" prefixes),
 * standard bonding numbers, seniority orders and the Hantzsch-Widman ring stems.
 */
class Chem {

    /** Substituent endings by the number of free valences (or the bond order to the parent). */
    static final String[] substituentEnding = {"", "yl", "ylidene", "ylidyne"};

    /** Stereo descriptor codes, see {@link #stereoDescriptorString}. */
    static final int E = 0, Z = 1, R = 2, S = 3;

    private static final String[] UNITS = {"", "hen", "do", "tri", "tetra", "penta", "hexa", "hepta", "octa", "nona"};
    private static final String[] TENS = {"", "deca", "icosa", "triaconta", "tetraconta", "pentaconta",
        "hexaconta", "heptaconta", "octaconta", "nonaconta"};
    private static final String[] HUNDREDS = {"", "hecta", "dicta", "tricta", "tetracta", "pentacta",
        "hexacta", "heptacta", "octacta", "nonacta"};
    private static final String[] THOUSANDS = {"", "kilia", "dilia", "trilia", "tetralia", "pentalia",
        "hexalia", "heptalia", "octalia", "nonalia"};

    /**
     * The numerical term of n, ending in "a" (1 "mono", 2 "di", 11 "undeca", 21 "henicosa", 22
     * "docosa").
     */
    static String numeral(int n) {
        if (n == 1) return "mono";
        if (n == 2) return "di";
        if (n == 3) return "tri";
        if (n == 11) return "undeca";
        StringBuffer res = new StringBuffer();
        int units = n % 10, tens = n / 10 % 10, hundreds = n / 100 % 10, thousands = n / 1000 % 10;
        if (units == 1 && n > 10) res.append("hen");
        else res.append(UNITS[units]);
        String t = TENS[tens];
        // "icosa" loses its "i" after a vowel: "docosa", "tricosa"
        if (tens == 2 && res.length() > 0 && Util.isVowel(res.charAt(res.length() - 1))) t = t.substring(1);
        res.append(t).append(HUNDREDS[hundreds]).append(THOUSANDS[thousands]);
        return res.toString();
    }

    /** Simple multiplying prefix: "" for 0 and 1, "di", "tri", "tetra", ... */
    static String diMultiplier(int n) {
        return n <= 1 ? "" : numeral(n);
    }

    /** Multiplying prefix of complex entities: "bis", "tris", "tetrakis", ... */
    static String complexMultiplier(int n) {
        if (n <= 1) return "";
        if (n == 2) return "bis";
        if (n == 3) return "tris";
        return numeral(n) + "kis";
    }

    /** The numerical term, used for ring assemblies and hydrocarbon names; 2 is "bi". */
    static String multiplier(int n) {
        return n == 2 ? "bi" : numeral(n);
    }

    /** The numerical term (Greek-derived): "mono", "di", "tri", "tetra", ... */
    static String greek(int n) {
        return numeral(n);
    }

    private static final String[] CHAIN_STEMS = {"", "meth", "eth", "prop", "but"};

    /** The stem of an unbranched carbon chain of len atoms: "meth", "eth", "prop", "but", "pent", ... */
    static String carbonChainName(int len) {
        if (len < CHAIN_STEMS.length) return CHAIN_STEMS[len];
        String n = numeral(len);
        return n.substring(0, n.length() - 1);
    }

    /** The stem with an ending, eg. 6 and "ane" give "hexane". */
    static String carbonChainName(int len, String ending) {
        return carbonChainName(len) + ending;
    }

    /** "a" prefixes of the replacement nomenclature, in seniority order (senior first). */
    private static final int[] SENIORITY_ORDER = {9, 17, 35, 53, 8, 16, 34, 52, 7, 15, 33, 51, 83, 14, 32, 50, 82,
        5, 13, 31, 49, 81};
    private static final String[] A_PREFIXES = {"fluora", "chlora", "broma", "ioda", "oxa", "thia", "selena", "tellura",
        "aza", "phospha", "arsa", "stiba", "bisma", "sila", "germa", "stanna", "plumba",
        "bora", "alumina", "galla", "inda", "thalla"};
    /** Parent hydride seniority for chains: N > P > As > Sb > Bi > Si > Ge > Sn > Pb > B > Al > Ga > In > Tl > O > S > Se > Te > C. */
    private static final int[] PARENT_ORDER = {7, 15, 33, 51, 83, 14, 32, 50, 82, 5, 13, 31, 49, 81, 8, 16, 34, 52};

    private static int indexOf(int atno, int[] order) {
        for (int i = 0; i < order.length; i++) if (order[i] == atno) return i;
        return -1;
    }

    /**
     * Seniority of a heteroatom in replacement and Hantzsch-Widman names (F 22 ... Tl 1); the
     * greater the more senior; -1 for others.
     */
    static int seniority(int atno) {
        int i = indexOf(atno, SENIORITY_ORDER);
        return i < 0 ? -1 : SENIORITY_ORDER.length - i;
    }

    /** Seniority of the element as a chain parent hydride (N 18 ... Te 1); 0 for carbon and others. */
    static int parentSeniority(int atno) {
        int i = indexOf(atno, PARENT_ORDER);
        return i < 0 ? 0 : PARENT_ORDER.length - i;
    }

    /** The "a" prefix of the element ("oxa", "aza", ...), or null. */
    static String aPrefixForAtom(int atno) {
        return aPrefixForAtom(atno, false);
    }

    static String aPrefixForAtom(int atno, boolean hantzschWidman) {
        return aPrefixForAtom(atno, hantzschWidman, true);
    }

    /**
     * The "a" prefix; in Hantzsch-Widman names "phosphinine" like stems are not used, and with
     * other false, elements outside the Hantzsch-Widman table (the halogens, group 13 but boron)
     * give null.
     */
    static String aPrefixForAtom(int atno, boolean hantzschWidman, boolean other) {
        int i = indexOf(atno, SENIORITY_ORDER);
        if (i < 0) {
            if (atno == 80) return "mercura";
            if (atno == 6) return "carba";
            return null;
        }
        if (hantzschWidman && !other && (i < 4 || (i > 17))) return null;
        return A_PREFIXES[i];
    }

    /** The stem of a homogeneous chain parent: "aza" (triazane), "oxida" (trioxidane), "sulfa" (trisulfane). */
    static String aSuffixForAtom(int atno) {
        switch (atno) {
        case 8: return "oxida";
        case 16: return "sulfa";
        case 34: return "sela";
        case 52: return "tella";
        case 83: return "bismutha";
        }
        return aPrefixForAtom(atno);
    }

    /** The substituent prefix of an element name: "sodium" gives "sodio", "iron" "ironio". */
    static String elementNameAsSubstituent(String name) {
        if (name.endsWith("ium")) return name.substring(0, name.length() - 3) + "io";
        if (name.endsWith("um")) return name.substring(0, name.length() - 2) + "io";
        return name + "io";
    }

    /** Standard bonding number of the element, -1 when it has none. */
    static int standardValence(int atno) {
        switch (atno) {
        case 1: case 9: case 17: case 35: case 53: case 85: return 1;
        case 8: case 16: case 34: case 52: case 84: return 2;
        case 5: case 13: case 31: case 49: case 81:
        case 7: case 15: case 33: case 51: case 83: return 3;
        case 6: case 14: case 32: case 50: case 82: return 4;
        }
        return -1;
    }

    /** The bonding number: sum of the bond orders and the hydrogens. */
    static int getRealValence(MolAtom atom) {
        return atom.getValence();
    }

    /** The hydrogen count, implicit and explicit. */
    static int getHCount(MolAtom atom) {
        return atom.getImplicitHcount() + atom.getExplicitHcount();
    }

    /**
     * True if the bonding number differs from the standard one of the element, taking charges
     * and free valences into account (NH4+ and CH3 are standard).
     */
    static boolean hasNonStandardBondingNumber(MolAtom atom) {
        int std = standardValence(atom.getAtno());
        if (std < 0) return false;
        int charge = atom.getCharge();
        int column = PeriodicSystem.getColumn(atom.getAtno());
        int expected;
        if (column >= 15) expected = std + charge;
        else if (column == 14) expected = std - Math.abs(charge);
        else expected = std - charge;
        return getRealValence(atom) + radicalCount(atom, true) != expected;
    }

    /** Free valences of the atom from its radical electrons. */
    static int radicalCount(MolAtom atom, boolean countDivalent) {
        switch (atom.getRadical()) {
        case 1: return 1;
        case 2: case 3: return countDivalent ? 2 : 1;
        }
        return 0;
    }

    /** Free valences of the atom itself when local is set, else of its original atom. */
    static int effectiveRadicalCount(MolAtom atom, boolean local) {
        if (atom == null) return 0;
        MolAtom original = local ? null : SubmoleculeBuilder.originalAtom(atom);
        return radicalCount(original == null ? atom : original, true);
    }

    /** True if the atom carries radical electrons. */
    static boolean isRadical(MolAtom atom) {
        return atom != null && atom.getRadical() != 0;
    }

    /** True if the original atom of a (sub)molecule atom carries radical electrons. */
    static boolean isRealRadical(MolAtom atom) {
        if (atom == null) return false;
        MolAtom original = SubmoleculeBuilder.originalAtom(atom);
        return isRadical(original == null ? atom : original);
    }

    /** O, S, Se or Te with two single bonds and no charge (ether and its chalcogen analogues). */
    static boolean isEtherAnalog(MolAtom atom) {
        int atno = atom.getAtno();
        if (atno != 8 && atno != 16 && atno != 34 && atno != 52) return false;
        if (atom.getCharge() != 0 || atom.getBondCount() != 2) return false;
        for (int i = atom.getBondCount(); --i >= 0;) {
            if (((MolBond)atom.getBond(i)).getType() != 1) return false;
        }
        return true;
    }

    /**
     * The suffix of a mononuclear parent for its free valences and charge ("yl", "ylidene",
     * "ium", "ide", "ylium"), or null when it has neither.
     */
    static String suffix(MolAtom atom, MolAtom original, boolean radical, boolean charge) {
        StringBuffer res = new StringBuffer();
        int r = radical ? radicalCount(original, true) : 0;
        if (r > 0) res.append(substituentEnding[Math.min(r, 3)]);
        int c = charge ? atom.getCharge() : 0;
        if (c > 0) {
            res.append(diMultiplier(c));
            Util.appendRemovingVowel("ium", res);
        } else if (c < 0) {
            res.append(diMultiplier(-c));
            Util.appendRemovingVowel("ide", res);
        }
        return res.length() == 0 ? null : res.toString();
    }

    /** Stereo descriptor code of an atom chirality: 1 is R, 2 is S. */
    static int chiralStereoConstant(int chirality) {
        return chirality == 1 ? R : S;
    }

    static String stereoDescriptorString(int descriptor) {
        switch (descriptor) {
        case E: return "E";
        case Z: return "Z";
        case R: return "R";
        case S: return "S";
        }
        throw new Error("Unknown stereo descriptor " + descriptor);
    }

    /** Last cited (least senior) heteroatom. */
    private static int lastCited(HeteroAnalyser.HeteroAtom[] heteroAtoms) {
        int res = -1, best = Integer.MAX_VALUE;
        for (int i = heteroAtoms.length; --i >= 0;) {
            int s = seniority(heteroAtoms[i].atno);
            if (s < best) {best = s; res = heteroAtoms[i].atno;}
        }
        return res;
    }

    private static boolean hasNitrogen(HeteroAnalyser.HeteroAtom[] heteroAtoms) {
        for (int i = heteroAtoms.length; --i >= 0;) if (heteroAtoms[i].atno == 7) return true;
        return false;
    }

    /** Six-membered ring class of the last cited heteroatom: 0 (6A: O, S, Se, Te, Bi, Hg), 1 (6B: N, Si, Ge, Sn, Pb), 2 (6C: B, F, Cl, Br, I, P, As, Sb). */
    private static int sixClass(int atno) {
        switch (atno) {
        case 8: case 16: case 34: case 52: case 83: case 80: return 0;
        case 7: case 14: case 32: case 50: case 82: return 1;
        }
        return 2;
    }

    /** Hantzsch-Widman stem of a saturated ring of 3 to 10 atoms ("irane", "olane", "inane", ...). */
    static String saturatedHantzschWidman(int len, HeteroAnalyser.HeteroAtom[] heteroAtoms) {
        boolean n = hasNitrogen(heteroAtoms);
        switch (len) {
        case 3: return n ? "iridine" : "irane";
        case 4: return n ? "etidine" : "etane";
        case 5: return n ? "olidine" : "olane";
        case 6: return sixClass(lastCited(heteroAtoms)) == 0 ? "ane" : "inane";
        case 7: return "epane";
        case 8: return "ocane";
        case 9: return "onane";
        case 10: return "ecane";
        }
        throw new Error("No Hantzsch-Widman stem for ring size " + len);
    }

    /** Hantzsch-Widman stem of a mancude ring of 3 to 10 atoms ("irene", "ole", "ine", ...). */
    static String unsaturatedHantzschWidman(int len, HeteroAnalyser.HeteroAtom[] heteroAtoms) {
        switch (len) {
        case 3: return hasNitrogen(heteroAtoms) ? "irine" : "irene";
        case 4: return "ete";
        case 5: return "ole";
        case 6: return sixClass(lastCited(heteroAtoms)) == 2 ? "inine" : "ine";
        case 7: return "epine";
        case 8: return "ocine";
        case 9: return "onine";
        case 10: return "ecine";
        }
        throw new Error("No Hantzsch-Widman stem for ring size " + len);
    }
}
