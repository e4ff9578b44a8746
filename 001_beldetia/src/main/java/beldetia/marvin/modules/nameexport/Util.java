package beldetia.marvin.modules.nameexport;

import beldetia.formats.MolImporter;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.util.IntVector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

/**
 * Helpers of the naming: locant encoding and printing, vowel elision, comparisons of locant sets
 * (IUPAC "first point of difference"), ring numberings.
 * <p>
 * A locant is an int: the number in bits 0-15, the primes in bits 16-23 and a letter (1 is 'a')
 * in bits 24-30. Negative values are group locants: -900 is the blank label, values up to -1000000
 * encode a label such as "N" or "O", and the values from -2 are atom locants (see Part.Nlocant).
 */
class Util {

    /** Ties between equivalent choices are broken with a fixed seed, so names are repeatable. */
    private static final Random random = new Random(0);

    static Molecule moleculeFromSmiles(String smiles) {
        try {
            Molecule m = MolImporter.importMol(smiles);
            return m == null || m.getAtomCount() == 0 && smiles.trim().length() > 0 ? null : m;
        } catch (Exception e) {
            return null;
        }
    }

    // Locants

    static int locant(int number, int prime) {
        return (number & 0xffff) | (prime << 16);
    }

    static int getNumber(int locant) {
        return locant & 0xffff;
    }

    static int getPrime(int locant) {
        return (locant >> 16) & 0xff;
    }

    static int getLetter(int locant) {
        return (locant >> 24) & 0x7f;
    }

    /** The printed locant: number, letter, primes (eg. "4a'"). */
    static String locant(int locant) {
        StringBuffer res = new StringBuffer();
        res.append(getNumber(locant));
        if (getLetter(locant) != 0) res.append((char)('a' + getLetter(locant) - 1));
        res.append(primes(getPrime(locant)));
        return res.toString();
    }

    static String primes(int count) {
        StringBuffer res = new StringBuffer();
        for (int i = count; --i >= 0;) res.append(Options.unicode ? '\u2032' : '\'');
        return res.toString();
    }

    /** The sorted locants of the given atoms. */
    static int[] locants(int[] numbering, int[] primes, int[] atoms) {
        int[] res = new int[atoms.length];
        for (int i = atoms.length; --i >= 0;) {
            int a = atoms[i];
            res[i] = a < 0 ? a : locant(numbering[a], primes == null ? 0 : primes[a]);
        }
        Arrays.sort(res);
        return res;
    }

    static int[] locants(int[] numbering, int[] primes, IntVector atoms) {
        return locants(numbering, primes, atoms.toArray());
    }

    /** The sorted values of map at the given atoms (eg. the primes of the saturated atoms). */
    static int[] apply(int[] map, int[] atoms) {
        if (map == null) return new int[0];
        int[] res = new int[atoms.length];
        for (int i = atoms.length; --i >= 0;) res[i] = map[atoms[i]];
        Arrays.sort(res);
        return res;
    }

    static int groupLocant(String label) {
        if (label == " ") return -900;
        int code = 0;
        for (int i = 0; i < 4; i++) code = code * 128 + (i < label.length() ? (label.charAt(i) & 0x7f) : 0);
        return -1000000 - code;
    }

    /** The label of a group locant, or null for an atom locant (printed as N with primes). */
    static String groupLocantString(int locant) {
        if (locant == -900) return " ";
        if (locant > -1000000) return null;
        int code = -1000000 - locant;
        StringBuffer res = new StringBuffer();
        for (int i = 3; i >= 0; i--) {
            int c = (code >> (7 * i)) & 0x7f;
            if (c != 0) res.append((char)c);
        }
        return res.toString().intern();
    }

    // Comparisons; negative when the first is preferred

    /** First point of difference of two sorted locant sets; the shorter set wins a tie. */
    static int setComparison(int[] s1, int[] s2) {
        int n = Math.min(s1.length, s2.length);
        for (int i = 0; i < n; i++) if (s1[i] != s2[i]) return s1[i] < s2[i] ? -1 : 1;
        return s1.length - s2.length;
    }

    static int setComparison(long[] s1, long[] s2) {
        int n = Math.min(s1.length, s2.length);
        for (int i = 0; i < n; i++) if (s1[i] != s2[i]) return s1[i] < s2[i] ? -1 : 1;
        return s1.length - s2.length;
    }

    static int pointToPointComparison(int[] s1, int[] s2) {
        return setComparison(s1, s2);
    }

    /** Locants in citation order, compared term by term. */
    static int orderedComparison(int[] s1, int[] s2) {
        return setComparison(s1, s2);
    }

    static int pointToPointComparison(Object[] s1, Object[] s2, Comparator c) {
        int n = Math.min(s1.length, s2.length);
        for (int i = 0; i < n; i++) {
            int diff = c.compare(s1[i], s2[i]);
            if (diff != 0) return diff;
        }
        return s1.length - s2.length;
    }

    /** Compares lists of names alphabetically, term by term; null entries come last. */
    static int alphabeticalPointToPointComparison(List l1, List l2) {
        int n = Math.min(l1.size(), l2.size());
        for (int i = 0; i < n; i++) {
            Object o1 = l1.get(i), o2 = l2.get(i);
            if (o1 == o2) continue;
            if (o1 == null) return 1;
            if (o2 == null) return -1;
            int diff = o1.toString().compareTo(o2.toString());
            if (diff != 0) return diff;
        }
        return l1.size() - l2.size();
    }

    static int countNonZeroElements(int[] a) {
        int res = 0;
        for (int i = a.length; --i >= 0;) if (a[i] != 0) res++;
        return res;
    }

    // Arrays

    static int indexOf(Object o, Object[] a) {
        for (int i = 0; i < a.length; i++) if (a[i] == o) return i;
        return -1;
    }

    static int indexOf(int v, int[] a) {
        for (int i = 0; i < a.length; i++) if (a[i] == v) return i;
        return -1;
    }

    /** Inserts v into the sorted vector and returns its index. */
    static int insertSorted(int v, IntVector sorted) {
        int i = 0;
        while (i < sorted.size() && sorted.get(i) <= v) i++;
        sorted.add(i, v);
        return i;
    }

    /** All the int[] elements of the list of int[] in one sorted array. */
    static int[] flatten(List arrays) {
        int n = 0;
        for (int i = arrays.size(); --i >= 0;) n += ((int[])arrays.get(i)).length;
        int[] res = new int[n];
        n = 0;
        for (int i = 0; i < arrays.size(); i++) {
            int[] a = (int[])arrays.get(i);
            System.arraycopy(a, 0, res, n, a.length);
            n += a.length;
        }
        Arrays.sort(res);
        return res;
    }

    static int[][][] intArrayArrayArray(List l) {
        return (int[][][])l.toArray(new int[l.size()][][]);
    }

    /** Removes a list element equal (by content) to the one before it. */
    static void removeConsecutiveArrayDuplicates(List l) {
        for (int i = l.size(); --i >= 1;) {
            if (Arrays.equals((Object[])l.get(i), (Object[])l.get(i - 1))) l.remove(i);
        }
    }

    /**
     * Indexes of the first n common values of a and b: [0] the count, then for each common value
     * its index in a and in b.
     */
    static int[] intersectionIndexes(int[] a, int[] b, int n) {
        int[] res = new int[1 + 2 * n];
        for (int i = 0; i < a.length && res[0] < n; i++) {
            int j = indexOf(a[i], b);
            if (j < 0) continue;
            res[1 + 2 * res[0]] = i;
            res[2 + 2 * res[0]] = j;
            res[0]++;
        }
        return res;
    }

    /** Numbering of a ring of len atoms given in ring order, from start going forwards. */
    static int[] leftRingNumbering(int start, int len) {
        int[] res = new int[len];
        for (int i = 0; i < len; i++) res[(start + i) % len] = i + 1;
        return res;
    }

    /** Numbering of a ring of len atoms given in ring order, from start going backwards. */
    static int[] rightRingNumbering(int start, int len) {
        int[] res = new int[len];
        for (int i = 0; i < len; i++) res[(start - i + len) % len] = i + 1;
        return res;
    }

    static String print(int[] a) {
        return Arrays.toString(a);
    }

    /** Writes the numbering, for debugging. */
    static void displayNumbering(Molecule m, int[] numbering) {
        StringBuffer res = new StringBuffer();
        for (int i = 0; i < numbering.length; i++) {
            MolAtom a = m.getAtom(i);
            res.append(a.getSymbol()).append(i).append('=').append(numbering[i]).append(' ');
        }
        System.err.println(res);
    }

    /** Yields to a debugging display thread, if there is one. */
    static void waitForDisplay() {
        Thread.yield();
    }

    static int randomInt(int n) {
        return random.nextInt(n);
    }

    static boolean randomBoolean() {
        return random.nextBoolean();
    }

    // Strings

    static boolean isVowel(char c) {
        return "aeiouy".indexOf(c) != -1;
    }

    static boolean startsWithVowel(StringBuffer res, int from) {
        return from < res.length() && isVowel(res.charAt(from));
    }

    static void removeTrailingVowel(StringBuffer res) {
        int n = res.length();
        if (n > 0 && res.charAt(n - 1) != 'y' && isVowel(res.charAt(n - 1))) res.setLength(n - 1);
    }

    /** Appends s; a final "a" or "e" of res is elided before a vowel ("aza" + "ole" = "azole"). */
    static void appendRemovingVowel(String s, StringBuffer res) {
        int n = res.length();
        if (n > 0 && s.length() > 0 && isVowel(s.charAt(0))) {
            char last = res.charAt(n - 1);
            if (last == 'a' || last == 'e') res.setLength(n - 1);
        }
        res.append(s);
    }

    /** Appends s; only a doubled vowel is elided ("tetra" + "aza" = "tetraza"), "dioxa" keeps its vowels. */
    static void appendRemovingDoubleVowel(String s, StringBuffer res) {
        int n = res.length();
        if (n > 0 && s.length() > 0 && res.charAt(n - 1) == 'a' && (s.charAt(0) == 'a' || s.charAt(0) == 'o')) {
            res.setLength(n - 1);
        }
        res.append(s);
    }

    /** Appends a dash unless res is empty or already ends in one. */
    static void appendDash(StringBuffer res) {
        if (res.length() > 0 && res.charAt(res.length() - 1) != '-') res.append('-');
    }

    /** Encloses in parentheses, or in brackets when it already holds parentheses. */
    static String parenthesize(String s) {
        if (s.indexOf('(') != -1) {
            if (s.indexOf('[') != -1) return "{" + s + "}";
            return "[" + s + "]";
        }
        return "(" + s + ")";
    }

    private static final char[] SUPERSCRIPTS = {'\u2070', '\u00b9', '\u00b2', '\u00b3', '\u2074', '\u2075', '\u2076',
        '\u2077', '\u2078', '\u2079'};

    static String unicodeSuperscriptNumber(int n) {
        String digits = Integer.toString(n);
        StringBuffer res = new StringBuffer();
        for (int i = 0; i < digits.length(); i++) res.append(SUPERSCRIPTS[digits.charAt(i) - '0']);
        return res.toString();
    }
}
