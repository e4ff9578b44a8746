package beldetia.marvin.modules.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.IntVector;

import java.util.ArrayList;

/**
 * A parent hydride part (chain, ring, ring system) named from its skeleton and the modifiers:
 * substituent prefixes, hydro prefixes, hetero prefixes, the skeleton name, multiple bonds and
 * the suffix. The numbering is chosen among the candidates of {@link #recognize} by the
 * modifiers (lowest locants rules).
 */
abstract class SimplePart extends Part {

    Modifiers modifiers = new Modifiers(this);

    /** Index of each atom of this part in the named (global) molecule. */
    int[] atomIndexMap;

    /** Set when the name is a retained one that needs no enclosing marks (eg. "benzyl"). */
    boolean notComplex;

    /** A skeleton whose multiple bonds are described by the modifiers ("ene", "yne"). */
    SimplePart(Molecule m) {
        super(m);
        for (int i = 0; i < m.getBondCount(); i++) {
            MolBond b = m.getBond(i);
            if (b.getType() == 2 || b.getType() == 3) modifiers.addBond(b.getType(), m.indexOf(b.getAtom1()), m.indexOf(b.getAtom2()));
        }
    }

    /** A part with no skeleton of its own yet (an ether link); only the root is set. */
    SimplePart(MolAtom root) {
        super(root);
    }

    SimplePart(Molecule m, int[] atomIndexMap) {
        super(m);
        this.atomIndexMap = atomIndexMap;
    }

    /**
     * The candidate numberings: pairs of a descriptor and a numbering (atom index to locant); a
     * null numbering means any numbering (see addMissingNumbering).
     */
    abstract int[][][] recognize();

    /** The name of the skeleton for the numbering (without hydro prefixes, bonds and suffixes). */
    abstract String nameDescriptor(int[] descriptor, int[] numbering, boolean saturatedBase, boolean omitSuffix);

    /** Numberings from the heteroatoms (or spiro atoms) when recognize gives none. */
    int[][][] addMissingNumbering(int[][][] results, IntVector spiroAtoms, boolean prioritizeSpiro) {
        return results;
    }

    /** Numberings derived from the modifiers when recognize gives none. */
    int[][][] addMissingNumbering(int[][][] results, Modifiers modifiers) {
        return results;
    }

    boolean ignoreHeteroAtoms() {
        return false;
    }

    /** Whether the locants of heteroatoms that the skeleton name implies are cited (a one-atom skeleton has none). */
    boolean printHeteroLocations(HeteroAnalyser.HeteroAtom[] heteroAtoms) {
        return heteroAtoms.length > 1;
    }

    boolean canOmitLocant() {
        return canOmitLocant(-1);
    }

    /**
     * Locants can be left out when at most one position can be substituted differently, ie. at
     * most one substituent or suffix and no multiple bonds (all positions of the skeleton are
     * equivalent).
     */
    boolean canOmitLocant(int numSubstituents) {
        return modifiers.hasNoBonds() && modifiers.getNumberOfSubstituents(numSubstituents) <= 1;
    }

    /** Makes atom a (of this part) the free valence, with the ending of the bond order ("yl", "ylidene"). */
    void setRadical(MolAtom a, int bondType) {
        radical = a;
        modifiers.setEnding(originalMolecule.indexOf(a), Chem.substituentEnding[bondType]);
    }

    /** Adds a substituent on the atom root; its locant is left out when the skeleton allows it (ethoxyethane). */
    void addSubstituent(Part substituent, int root) {
        int count = 1 + (modifiers.substituents == null ? 0 : modifiers.substituents.size());
        modifiers.addSubstituents(canOmitLocant(count), new int[] {root}, new Part[] {substituent});
    }

    boolean complex() {
        if (notComplex) return false;
        return modifiers.substituents != null || modifiers.suffixGroups != null;
    }

    /**
     * As a prefix, a substituted substituent or one with locants is enclosed in parentheses
     * ("(2-hydroxyethyl)", "(propan-2-yl)"); "methyl" and "tert-butyl" are not, nor the inner
     * part of an ether prefix, which the ether encloses itself.
     */
    String computePrefixName() {
        String name = getName();
        if (notComplex || parent instanceof Ether || name.startsWith("tert-")) return name;
        if (name.length() == 0 || name.charAt(0) == '(' || name.charAt(0) == '[') return name;
        boolean locants = false;
        for (int i = name.length(); --i >= 0;) if (Character.isDigit(name.charAt(i))) locants = true;
        return complex() || locants ? Util.parenthesize(name) : name;
    }

    /** The best candidate: a descriptor and a numbering. */
    int[][] bestNumbering() {
        int[][][] candidates = recognize();
        ArrayList present = new ArrayList();
        for (int i = 0; i < candidates.length; i++) if (candidates[i] != null) present.add(candidates[i]);
        candidates = Util.intArrayArrayArray(present);
        candidates = addMissingNumbering(candidates, null, false);
        candidates = addMissingNumbering(candidates, modifiers);
        if (candidates.length > 1 && candidates[0][1] != null) candidates = modifiers.bestNumberings(candidates);
        return candidates[0];
    }

    String getName() {
        int[][] best = bestNumbering();
        int[] descriptor = best[0];
        int[] numbering = best[1];
        StringBuffer res = new StringBuffer();
        if (modifiers.printPrefix(numbering, primes, res)) return res.toString();

        HeteroAnalyser ha = new HeteroAnalyser(this);
        String hetero = numbering == null ? "" : ha.print(descriptor, numbering);
        boolean isHetero = !ignoreHeteroAtoms() && HeteroAnalyser.hasHeteroAtoms(originalMolecule);
        if (ha.completeName) {
            res.append(hetero);
        } else {
            if (hetero.length() > 0) {
                if (res.length() > 0 && Character.isDigit(hetero.charAt(0))) Util.appendDash(res);
                res.append(hetero);
            }
            String base = nameDescriptor(descriptor, numbering, modifiers.hasNoBonds(), false);
            Util.appendRemovingDoubleVowel(base, res);
            if (!modifiers.hasNoBonds()) {
                // the multiple bonds replace the "ane" ending
                if (endsWith(res, "ane")) res.setLength(res.length() - 3);
            } else if (this instanceof Chain && ((Chain)this).chain.length > 1 && !endsWith(res, "ane")) {
                // a chain names only its stem ("but"); one atom is named as a whole ("methane")
                res.append("ane");
            }
        }
        modifiers.printSuffix(numbering, primes, false, isHetero, res);
        return res.toString();
    }

    private static boolean endsWith(StringBuffer res, String s) {
        int n = res.length();
        return n >= s.length() && res.substring(n - s.length()).equals(s);
    }
}
