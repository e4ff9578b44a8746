package beldetia.struc;

/**
 * Standard valences of the main-group elements, used for implicit hydrogens and the
 * valence check. A charged atom takes the valences of its isoelectronic neighbour in
 * the row (N+ like C, O- like F, B- like C).
 */
final class Valences {
    private Valences() {
    }

    /**
     * The allowed valences in ascending order, or null when the atom takes no implicit
     * hydrogens (special codes, transition metals, lanthanides and actinides).
     */
    static int[] allowed(MolAtom a) {
        int atno = a.getAtno();
        if (atno < 1 || atno > PeriodicSystem.MAX_ELEMENT) {
            return null;
        }
        int q = a.getCharge();
        if (atno == 1) {
            return new int[] {q == 0 ? 1 : 0};
        }
        int g = PeriodicSystem.getColumn(atno);
        int row = PeriodicSystem.row(atno);
        if (g == 1 || g == 2) {
            return new int[] {Math.max(0, g - Math.abs(q))};
        }
        if (g == 18) {
            return q == 0 ? new int[] {0} : null;
        }
        if (g < 13 || (atno >= 57 && atno <= 71) || (atno >= 89 && atno <= 103)) {
            return null;
        }
        int eg = g - q;
        if (eg < 11 || eg > 18) {
            return null;
        }
        int base = eg <= 14 ? eg - 10 : 18 - eg;
        if (row >= 3 && eg >= 15 && eg <= 17) {
            int n = (7 - base) / 2 + 1;
            int[] v = new int[n];
            for (int i = 0; i < n; i++) {
                v[i] = base + 2 * i;
            }
            return v;
        }
        if ((atno == 50 || atno == 82) && q == 0) {
            return new int[] {2, 4};
        }
        return new int[] {base};
    }
}
