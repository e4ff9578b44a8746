package beldetia.marvin.modules.nameexport;

import beldetia.util.IntVector;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A substituent entry of {@link Modifiers}: the part, its root (an atom index of the parent, or a
 * negative group locant), whether it is located, and an extra locant (eg. "N", or " " for a
 * detached word as in esters).
 */
class Substituent {
    Part part;
    int root;
    boolean hasRoot;
    String extraLocant;
    /** Set when the substituent is named elsewhere and is to be dropped. */
    boolean toRemove;

    Substituent(Part part, int root, boolean hasRoot, String extraLocant) {
        this.part = part;
        this.root = root;
        this.hasRoot = hasRoot;
        this.extraLocant = extraLocant;
    }

    String getName() {
        return part.getPrefixName();
    }

    /** Detached substituents are separate words, cited first (eg. "methyl" in "methyl acetate"). */
    boolean isDetached() {
        return extraLocant == " ";
    }

    /**
     * The name as it is alphabetised: italic prefixes such as "tert-" and enclosing marks do not
     * count.
     */
    static String orderingKey(String name) {
        String res = name;
        if (Options.italicsSpecialForOrdering) {
            if (res.startsWith("tert-") || res.startsWith("sec-")) res = res.substring(res.indexOf('-') + 1);
        }
        StringBuffer key = new StringBuffer();
        for (int i = 0; i < res.length(); i++) {
            char c = res.charAt(i);
            if (Character.isLetter(c)) key.append(Character.toLowerCase(c));
        }
        return key.toString();
    }

    private static final Comparator ORDER = new Comparator() {
        public int compare(Object o1, Object o2) {
            Substituent s1 = (Substituent)o1, s2 = (Substituent)o2;
            if (s1.isDetached() != s2.isDetached()) return s1.isDetached() ? -1 : 1;
            String n1 = s1.getName(), n2 = s2.getName();
            int diff = orderingKey(n1).compareTo(orderingKey(n2));
            if (diff == 0) diff = n1.compareTo(n2);
            if (diff == 0) diff = s1.root - s2.root;
            return diff;
        }
    };

    /** Sorts the substituents in citation (alphanumerical) order. */
    static void sort(List substituents) {
        Collections.sort(substituents, ORDER);
    }

    /** The sorted roots of the located substituents. */
    static int[] getSortedRoots(List substituents) {
        IntVector res = getDirectRoots(substituents);
        res.sort();
        return res.toArray();
    }

    /** The roots of the substituents on atoms of the parent (non-negative roots). */
    static IntVector getDirectRoots(List substituents) {
        IntVector res = new IntVector();
        if (substituents == null) return res;
        for (int i = 0; i < substituents.size(); i++) {
            Substituent s = (Substituent)substituents.get(i);
            if (s.root >= 0 && s.root != Integer.MAX_VALUE) res.add(s.root);
        }
        return res;
    }
}
