/*
 * Names a single ring and supplies its candidate numberings. Hetero rings of at most 10 atoms that
 * pass hantzschWidmann and whose saturation value is not 3 get Hantzsch-Widman names, or retained
 * names such as "pyridine". Other rings get "cyclo" plus a chain name, or "[n]annulene" in benzo
 * mode. recognize returns one candidate with a null numbering. The addMissingNumbering overloads
 * replace that candidate with pairs of ring numberings, one pair for each chosen start atom, taken
 * from the left and right Util ring numberings.
 */
package beldetia.marvin.modules.nameexport;

import beldetia.struc.Molecule;
import beldetia.util.IntVector;

import java.util.ArrayList;
import java.util.Iterator;

public class Monocycle extends SimplePart {
    Monocycle(Molecule m, int[] atomIndexMap) {
        super(m, atomIndexMap);
    }

    /**
     * The null second entry is the marker that addMissingNumbering checks as results[0][1] ==
     * null.
     */
    int[][][] recognize() {
        return new int[][][] {{null, null}};
    }

    // Hantzsch-Widman: no need to print locants for a single heteroatom
    boolean printHeteroLocations(HeteroAnalyser.HeteroAtom[] heteroAtoms) {
        // Locants are omitted in three cases: at most one heteroatom, a ring made only of
        // heteroatoms whose first and last entries share an atno, or two heteroatoms in a
        // three-membered ring. For example, two heteroatoms in a six-membered ring return true.
        int heteros = heteroAtoms.length;
        int total = originalMolecule.getAtomCount();
        if (heteros <= 1
            || ((heteros == total && heteroAtoms[0].atno == heteroAtoms[heteros-1].atno)
                || (heteros == 2 && total == 3))) {
            return false;
        }
        return true;
    }

    /**
     * The locant(s) indicating the position of heteroatoms
     * are cited as a prefix of the name.
     */
    void namePrefix(int[] descriptor, int[] numbering, boolean bracket, boolean global, StringBuffer to) {
        HeteroAnalyser ha = new HeteroAnalyser(this);
        HeteroAnalyser.HeteroAtom[] heteroAtoms = HeteroAnalyser.findSortedHeteroAtoms(
            originalMolecule, numbering, primes, global);
        // A lambda on any heteroatom forces the locants to be printed, even where
        // printHeteroLocations would omit them.
        if (ha.hasLambda(heteroAtoms) || printHeteroLocations(heteroAtoms)) {
            ha.printHeteroAtomLocations(heteroAtoms, bracket, to);
        }
    }

    String nameDescriptor(int[] descriptor, int[] numbering, boolean saturatedBase, boolean omitSuffix) {
        // With the suffix omitted, only "cyclo" is returned, and the caller adds the rest.
        if (omitSuffix) return "cyclo";
        final int len = originalMolecule.getAtomCount();
        return getName(originalMolecule, numbering, saturatedBase, false, len);
    }

    static String getName(final Molecule originalMolecule, final int[] numbering, boolean saturatedBase, boolean benzo, final int len) {
        final StringBuffer res = new StringBuffer();
        // findSortedHeteroAtoms may return null, so isHetero checks for null as well as an empty
        // array.
        HeteroAnalyser.HeteroAtom[] heteroAtoms = HeteroAnalyser.findSortedHeteroAtoms(originalMolecule, numbering, null);

        boolean isHetero = heteroAtoms != null && heteroAtoms.length > 0;
        int saturation = SaturationAnalyser.saturation(originalMolecule);
        if (isHetero && len <= 10 && HeteroAnalyser.hantzschWidmann(originalMolecule) && saturation != 3) {
            // The saturated naming branch needs both the caller's saturatedBase flag and a
            // saturation value of 1. Every other value takes the unsaturated branch.
            boolean saturated = saturatedBase && saturation == 1;
            HeteroAnalyser.heteroNamePrefix(heteroAtoms, true, res);

            // Retained names are returned whole, and the heteroatom prefix already written to res
            // is dropped. For example, a saturated five-membered ring with one heteroatom of atno
            // 7 yields "pyrrolidine".
            if (saturated) {
                // exceptional Hantzsch-Widman
                if (heteroAtoms.length == 1) {
                    switch (len) {
                    case 5:
                        switch (heteroAtoms[0].atno) {
                        case 7: return "pyrrolidine";
                        }
                        break;
                    case 6:
                        switch (heteroAtoms[0].atno) {
                        case 7: return "piperidine";
                        }
                    }
                }
                Util.appendRemovingVowel(Chem.saturatedHantzschWidman(len, heteroAtoms), res);
            } else {
                if (heteroAtoms.length == 1) {
                    switch (len) {
                    case 5:
                        switch (heteroAtoms[0].atno) {
                        case 8: return "furan";
                        case 7: return "pyrrole";
                        case 16: return "thiophene";
                        case 34: return "selenophene";
                        case 52: return "tellurophene";
                        }
                        break;
                    case 6:
                        switch (heteroAtoms[0].atno) {
                        case 7: return "pyridine";
                        case 8:
                            return "pyran";
                        // Six-membered rings with one heteroatom of atno 16, 34 or 52 keep the
                        // heteroatom prefix and add "opyran" to it.
                        case 16: case 34: case 52:
                            Util.appendRemovingVowel("opyran", res);
                            return res.toString();
                        }
                        break;
                    }
                }
                Util.appendRemovingVowel(Chem.unsaturatedHantzschWidman(len, heteroAtoms), res);
            }
            return res.toString();
        }

        // In benzo mode the heteroatom prefix is written even when the Hantzsch-Widman branch did
        // not apply.
        if (benzo && heteroAtoms != null) {
            HeteroAnalyser.heteroNamePrefix(heteroAtoms, true, res);
        }

        // A benzo carbocycle of length 6 becomes "[6]annulene". Otherwise the chain ending is
        // "ine" only for benzo rings with saturation value 2, and "ane" in all other cases.
        if (benzo && !isHetero) {
            res.append('[').append(len).append("]annulene");
        } else {
            res.append("cyclo").append(Chem.carbonChainName(len, (benzo && saturation == 2 ? "ine" : "ane")));
        }
        return res.toString();
    }

    boolean hasRetainedName() {
        // True when the Hantzsch-Widman name applies and the ring has heteroatoms, so the
        // heteroatoms appear in the root itself. In that case locants cannot be omitted.
        return ignoreHeteroAtoms() && HeteroAnalyser.hasHeteroAtoms(originalMolecule);
    }

    boolean ignoreHeteroAtoms() {
        // The size of the first SSSR ring is used as the ring size, which here is the whole
        // monocycle.
        return originalMolecule.getSSSR()[0].length <= 10 && HeteroAnalyser.hantzschWidmann(originalMolecule) && SaturationAnalyser.saturation(originalMolecule) != 3;
    }

    boolean canOmitLocant() {
        return !hasRetainedName() && modifiers.canOmitLocants(false);
    }

    boolean canOmitLocant(boolean ignoreEnding) {
        return !hasRetainedName() && modifiers.canOmitLocants(ignoreEnding);
    }

    /**
     * In a hetero ring, locants may be omitted only when there are no substituents. Carbocycles
     * defer to the superclass rule.
     */
    boolean canOmitLocant(int numSubstituents) {
        if (HeteroAnalyser.hasHeteroAtoms(originalMolecule)) {
            return numSubstituents == 0;
        }
        return super.canOmitLocant(numSubstituents);
    }

    int[][][] addMissingNumbering(int[][][] results, IntVector spiroAtoms, boolean prioritizeSpiro) {
        // This acts only on the unnumbered placeholder from recognize. Results that already carry
        // numberings pass through unchanged.
        if (results.length <= 1 && results[0][1] == null) {
            final int[] descriptor = results[0][0];
            final int len = originalMolecule.getAtomCount();

            if (prioritizeSpiro) {
                // With spiro priority, numbering must start at the single spiro atom. Any other
                // count throws an Error, which NamingCentral.getName wraps as a naming failure.
                if (spiroAtoms.size() != 1) {
                    throw new Error("Not handled yet");
                }
                int start = spiroAtoms.get(0);
                int[] numberingLeft = Util.leftRingNumbering(start, len);
                int[] numberingRight = Util.rightRingNumbering(start, len);
                return new int[][][] {{descriptor, numberingLeft},
                                      {descriptor, numberingRight}};
            }

            ArrayList numberings = new ArrayList();
            numberFromHeteroatoms(descriptor, numberings);
            // Spiro atoms are used as start points only when no heteroatom gave one. If neither
            // gives one, the placeholder is returned as it was.
            if (numberings.size() == 0 && spiroAtoms != null) {
                for (int i=0; i < spiroAtoms.size(); i++) {
                    int start = spiroAtoms.get(i);
                    int[] numberingLeft = Util.leftRingNumbering(start, len);
                    int[] numberingRight = Util.rightRingNumbering(start, len);
                    numberings.add(new int[][] {descriptor, numberingLeft});
                    numberings.add(new int[][] {descriptor, numberingRight});
                }
            }
            if (numberings.size() == 0) {
                return results;
            }
            return Util.intArrayArrayArray(numberings);

        }
        return results;
    }

    int[][][] addMissingNumbering(int[][][] results, Modifiers modifiers) {
        // Start points are tried in tiers, and the first tier that yields candidates wins. First
        // comes a set ending locant, used alone. Next come suffix locants together with suffix
        // atoms. Then bonds2 and bonds3. Last come the direct roots of the substituents. If every
        // tier is empty, the placeholder is returned.
        if (results.length <= 1 && results[0][1] == null) {
            final int[] descriptor = results[0][0];
            final ArrayList res = new ArrayList();
            if (modifiers.getEnding() != null && modifiers.endingLocant != -1) {
                addNumberingsFrom(modifiers.endingLocant, descriptor, res);
                return Util.intArrayArrayArray(res);
            }

            if (modifiers.suffixLocants != null) {
                addNumberingsFrom(modifiers.suffixLocants, descriptor, res);
            }
            if (!modifiers.suffixes.isEmpty()) {
                Iterator it = modifiers.suffixes.iterator();
                while (it.hasNext()) {
                    Modifiers.Suffix suffix = (Modifiers.Suffix)it.next();
                    addNumberingsFrom(suffix.atom, descriptor, res);
                }
            }
            if (res.size() != 0) {
                return Util.intArrayArrayArray(res);
            }
            addNumberingsFrom(modifiers.bonds2, descriptor, res);
            addNumberingsFrom(modifiers.bonds3, descriptor, res);
            if (res.size() != 0) {
                return Util.intArrayArrayArray(res);
            }
            addNumberingsFrom(Substituent.getDirectRoots(modifiers.substituents), descriptor, res);
            if (res.size() != 0) {
                return Util.intArrayArrayArray(res);
            }
        }
        return results;
    }

    private void addNumberingsFrom(IntVector starts, int[] descriptor, ArrayList res) {
        addNumberingsFrom(starts.toArray(), descriptor, res);
    }

    private void addNumberingsFrom(int[] starts, int[] descriptor, ArrayList res) {
        // A null list adds nothing. Entries of -1 are skipped. Starts are visited from last to
        // first.
        if (starts == null) return;
        for (int i = starts.length; --i >= 0;) {
            if (starts[i] == -1) continue;
            addNumberingsFrom(starts[i], descriptor, res);
        }
    }

    private void addNumberingsFrom(int start1, int[] descriptor, ArrayList res) {
        final int len = originalMolecule.getAtomCount();
        int[] numberingLeft = Util.leftRingNumbering(start1, len);
        int[] numberingRight = Util.rightRingNumbering(start1, len);
        // Every start adds exactly two candidates with the same descriptor: the left and the right
        // numbering.
        res.add(new int[][] {descriptor, numberingLeft});
        res.add(new int[][] {descriptor, numberingRight});
    }

    // numberings starting from the most senior heteroatoms, in both directions
    private void numberFromHeteroatoms(int[] descriptor, ArrayList numberings) {
        final int len = originalMolecule.getAtomCount();
        int bestseniority = -1;
        for (int start=0; start < len; start++) {
            int atno = originalMolecule.getAtom(start).getAtno();
            if (atno == 6) continue;
            int seniority = Chem.seniority(atno);
            if (seniority < bestseniority) continue;
            if (seniority > bestseniority) {
                bestseniority = seniority;
                numberings.clear();
            }
            int[] numberingLeft = Util.leftRingNumbering(start, len);
            int[] numberingRight = Util.rightRingNumbering(start, len);
            numberings.add(new int[][] {descriptor, numberingLeft});
            numberings.add(new int[][] {descriptor, numberingRight});
        }
    }

    boolean cyclic() {
        return true;
    }
}
