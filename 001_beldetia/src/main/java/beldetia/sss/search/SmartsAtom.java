/*
 * Compiles the query string of a SMARTS query atom into a tree of nodes and evaluates that tree
 * against one node of a SearchGraph. Each node holds an operator code, an integer value, up to two
 * operands and, for recursive SMARTS, a parsed query molecule. A recursive-descent Parser builds
 * the tree with ';' binding loosest, then ',', then '&' or plain adjacency, then '!'. Counts and
 * ring data come from the graph's arrays and its ringSize and ringBondCount methods. Recursive
 * nodes run a nested MolSearch over the graph's molecule and cache the matching root atoms for the
 * graph they last saw.
 */
package beldetia.sss.search;

import beldetia.formats.MolImporter;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * The atom expression of a SMARTS query atom (atomic number 207, the expression in its query
 * string), parsed once and evaluated on target atoms. Primitives: <code>*</code>, <code>a</code>,
 * <code>A</code>, element symbols (upper case aliphatic for B, C, N, O, P, S; lower case
 * aromatic), <code>#n</code>, a leading mass number, <code>D</code>, <code>X</code>,
 * <code>H</code>, <code>h</code>, <code>R</code>, <code>r</code>, <code>x</code>, <code>v</code>,
 * charges, <code>$(...)</code>; chirality (<code>@</code>) is not compared here. Operators:
 * <code>!</code>, <code>&amp;</code> (or none), <code>,</code>, <code>;</code>.
 */
final class SmartsAtom {

    /**
     * Operator codes stored in op. TRUE, AND, OR and NOT combine operands or answer directly; each
     * of the rest tests one property of the target node against value, where -1 (bare h, R or r)
     * means any non-zero amount.
     */
    private static final int TRUE = 0, AND = 1, OR = 2, NOT = 3, ATNO = 4, AROM = 5, ALIPH = 6,
        MASS = 7, DEGREE = 8, CONN = 9, HTOTAL = 10, HIMPL = 11, RINGS = 12, RINGSIZE = 13,
        RINGCONN = 14, VALENCE = 15, CHARGE = 16, RECURSIVE = 17;

    private final int op;
    private final int value;
    /**
     * left and right are the operands of AND and OR, NOT uses only left, and primitives leave both
     * null.
     */
    private final SmartsAtom left, right;
    /**
     * Parsed query of a $(...) primitive, null for every other operator.
     */
    private final Molecule recursive;
    /** Target atoms where the recursive SMARTS matches, for the graph last asked about. */
    private SearchGraph cachedGraph;
    /**
     * Indexed by atom index of the molecule, not by node, so lookups go through g.orig.
     */
    private boolean[] cachedRoots;

    private SmartsAtom(int op, int value, SmartsAtom left, SmartsAtom right, Molecule recursive) {
        this.op = op;
        this.value = value;
        this.left = left;
        this.right = right;
        this.recursive = recursive;
    }

    private static SmartsAtom prim(int op, int value) {
        return new SmartsAtom(op, value, null, null, null);
    }

    /**
     * Parses an atom expression (without the brackets).
     *
     * @throws SearchException if the expression cannot be read
     */
    static SmartsAtom parse(String s) throws SearchException {
        // A query atom with no expression matches any atom.
        if (s == null || s.length() == 0) {
            return prim(TRUE, 0);
        }
        Parser p = new Parser(s);
        SmartsAtom e = p.lowAnd();
        // Parsing stops at the first character no rule accepts, such as an unbalanced ')', so any
        // leftover text is reported with its position.
        if (p.pos != s.length()) {
            throw new SearchException("Cannot read SMARTS atom \"" + s + "\" at " + p.pos);
        }
        return e;
    }

    /**
     * Whether node v of the graph satisfies the expression.
     */
    boolean matches(SearchGraph g, int v) {
        // Walks the tree recursively; AND and OR short-circuit, so a right-hand recursive operand
        // is searched only when the left side does not already decide.
        switch (op) {
        case TRUE:
            return true;
        case AND:
            return left.matches(g, v) && right.matches(g, v);
        case OR:
            return left.matches(g, v) || right.matches(g, v);
        case NOT:
            return !left.matches(g, v);
        case ATNO:
            return g.atno[v] == value;
        case AROM:
            return g.aromatic[v];
        case ALIPH:
            return !g.aromatic[v];
        case MASS:
            return g.massno[v] == value;
        case DEGREE:
            // D counts bonded nodes plus folded explicit hydrogens only; implicit hydrogens are
            // left out here, unlike in X.
            return g.nbr[v].length + g.hAtoms[v].length == value;
        case CONN:
            // X counts every neighbour including all hydrogens; e.g. a CH3 carbon with one heavy
            // neighbour and three implicit H gives 1 + 3 = 4.
            return g.nbr[v].length + g.hTotal[v] == value;
        case HTOTAL:
            return g.hTotal[v] == value;
        case HIMPL:
            // A bare h (value -1) asks for at least one implicit hydrogen; folded explicit
            // hydrogens are not counted.
            return value < 0 ? g.atoms[v].getImplicitHcount() > 0
                : (int) g.atoms[v].getImplicitHcount() == value;
        case RINGS:
            int rb = g.ringBondCount(v);
            // The ring count is estimated from ring bonds: 2 ring bonds give 1 and 3 give 2 (a
            // fusion atom), while none gives 0.
            int rings = rb == 0 ? 0 : rb - 1;
            return value < 0 ? rings > 0 : rings == value;
        case RINGSIZE:
            // min stays 0 when no bond of v lies on a ring, else it becomes the smallest ring
            // through any bond; e.g. a carbon on both a five- and a six-membered ring gives 5, so
            // r5 matches and r6 does not.
            int min = 0;
            for (int k = 0; k < g.nbr[v].length; k++) {
                int r = g.ringSize(v, k);
                if (r > 0 && (min == 0 || r < min)) {
                    min = r;
                }
            }
            return value < 0 ? min > 0 : min == value;
        case RINGCONN:
            return g.ringBondCount(v) == value;
        case VALENCE:
            return (int) g.atoms[v].getValence() == value;
        case CHARGE:
            return g.charge[v] == value;
        case RECURSIVE:
            return recursiveMatch(g, v);
        default:
            return false;
        }
    }

    /**
     * A recursive SMARTS matches where its first atom can sit on the target atom. The roots are
     * found once for each target.
     */
    private boolean recursiveMatch(SearchGraph g, int v) {
        // The roots are computed again whenever a different graph object comes in, so alternating
        // between two graphs repeats the nested search each time.
        if (cachedGraph != g) {
            boolean[] roots = new boolean[g.mol.getAtomCount()];
            MolSearch ms = new MolSearch();
            ms.setQuery(recursive);
            ms.setTarget(g.mol);
            // Order-sensitive search ties each hit's positions to the query atom order, so h[0] is
            // the target atom of the first query atom.
            ms.setOrderSensitiveSearch(true);
            try {
                for (int[] h = ms.findFirst(); h != null; h = ms.findNext()) {
                    // A hit whose first query atom is unmapped (negative) marks no root.
                    if (h.length > 0 && h[0] >= 0) {
                        roots[h[0]] = true;
                    }
                }
            } catch (SearchException e) {
                // An unreadable inner expression matches nowhere.
            }
            cachedRoots = roots;
            cachedGraph = g;
        }
        return cachedRoots[g.orig[v]];
    }

    private static final class Parser {
        final String s;
        int pos;

        Parser(String s) {
            this.s = s;
        }

        private boolean at(char c) {
            return pos < s.length() && s.charAt(pos) == c;
        }

        /**
         * Lowest precedence: ';' joins the ','-level terms, so 'C,N;R' reads as (C or N) and R.
         */
        SmartsAtom lowAnd() throws SearchException {
            SmartsAtom e = or();
            while (at(';')) {
                pos++;
                e = new SmartsAtom(AND, 0, e, or(), null);
            }
            return e;
        }

        SmartsAtom or() throws SearchException {
            SmartsAtom e = highAnd();
            while (at(',')) {
                pos++;
                e = new SmartsAtom(OR, 0, e, highAnd(), null);
            }
            return e;
        }

        /**
         * Any character other than ';', ',' or ')' continues the conjunction, with or without an
         * explicit '&', so 'CH3' reads as C and H3; a ')' ends it and is left for parse to reject.
         */
        SmartsAtom highAnd() throws SearchException {
            SmartsAtom e = not();
            while (pos < s.length() && ";,)".indexOf(s.charAt(pos)) < 0) {
                if (at('&')) {
                    pos++;
                }
                e = new SmartsAtom(AND, 0, e, not(), null);
            }
            return e;
        }

        /**
         * Negation binds to the following primitive only and may repeat, so '!!C' is a double NOT.
         */
        SmartsAtom not() throws SearchException {
            if (at('!')) {
                pos++;
                return new SmartsAtom(NOT, 0, not(), null, null);
            }
            return primitive();
        }

        /**
         * Reads a run of digits, or returns dflt without moving pos when there are none; e.g. 'D'
         * alone gives degree 1 and 'D3' gives 3.
         */
        private int number(int dflt) {
            int st = pos;
            while (pos < s.length() && Character.isDigit(s.charAt(pos))) {
                pos++;
            }
            return st == pos ? dflt : Integer.parseInt(s.substring(st, pos));
        }

        SmartsAtom primitive() throws SearchException {
            if (pos >= s.length()) {
                throw new SearchException("Unexpected end of SMARTS atom \"" + s + "\"");
            }
            char c = s.charAt(pos);
            // A leading number is an isotope, so '13C' yields MASS 13 and then, through the
            // implicit AND, carbon.
            if (Character.isDigit(c)) {
                return prim(MASS, number(0));
            }
            // pos moves first so the one-letter cases consume their letter; the fall-through below
            // steps back before element().
            pos++;
            switch (c) {
            case '*':
                return prim(TRUE, 0);
            case '#':
                return prim(ATNO, number(0));
            case 'D':
                return prim(DEGREE, number(1));
            case 'X':
                return prim(CONN, number(1));
            case 'H':
                return prim(HTOTAL, number(1));
            case 'h':
                return prim(HIMPL, number(-1));
            case 'R':
                return prim(RINGS, number(-1));
            case 'r':
                return prim(RINGSIZE, number(-1));
            case 'x':
                return prim(RINGCONN, number(1));
            case 'v':
                return prim(VALENCE, number(1));
            case '+':
            case '-':
                // '+2' and '++' both give +2, and a lone '-' gives -1, since n starts at 1 and
                // each repeated sign adds one.
                int sign = c == '+' ? 1 : -1;
                int n = 1;
                if (pos < s.length() && Character.isDigit(s.charAt(pos))) {
                    n = number(1);
                } else {
                    while (at(c)) {
                        pos++;
                        n++;
                    }
                }
                return prim(CHARGE, sign * n);
            case '@':
                // Chirality marks '@', '@@' and an optional '?' are consumed and match anything.
                while (at('@')) {
                    pos++;
                }
                if (at('?')) {
                    pos++;
                }
                return prim(TRUE, 0);
            case '$':
                return recursive();
            default:
                break;
            }
            pos--;
            return element();
        }

        private SmartsAtom recursive() throws SearchException {
            if (!at('(')) {
                throw new SearchException("Bad recursive SMARTS in \"" + s + "\"");
            }
            // The scan starts on the '(' itself, so depth is 1 there and the loop stops on the
            // matching ')' past any nested pairs; sub is the text between them.
            int depth = 0;
            int st = pos + 1;
            for (; pos < s.length(); pos++) {
                char c = s.charAt(pos);
                if (c == '(') {
                    depth++;
                } else if (c == ')' && --depth == 0) {
                    break;
                }
            }
            if (pos >= s.length()) {
                throw new SearchException("Unclosed recursive SMARTS in \"" + s + "\"");
            }
            String sub = s.substring(st, pos);
            pos++;
            Molecule m;
            try {
                // The inner text is read as a whole SMARTS molecule, and its first atom becomes
                // the root tested in recursiveMatch.
                MolImporter mi = new MolImporter(
                    new java.io.ByteArrayInputStream(sub.getBytes("UTF-8")), "smarts");
                m = mi.read();
                mi.close();
            } catch (java.io.IOException e) {
                throw new SearchException("Cannot read recursive SMARTS " + sub + ": " + e.getMessage());
            }
            if (m == null) {
                throw new SearchException("Empty recursive SMARTS in \"" + s + "\"");
            }
            return new SmartsAtom(RECURSIVE, 0, null, null, m);
        }

        private SmartsAtom element() throws SearchException {
            char c = s.charAt(pos);
            // Two-letter symbols first (Cl, Br, se, as ...).
            if (pos + 1 < s.length() && Character.isLowerCase(s.charAt(pos + 1))) {
                String two = s.substring(pos, pos + 2);
                // Only 'se' and 'as' are taken as lower-case two-letter symbols; their first
                // letter is raised to look up the element, and the node must also be aromatic.
                boolean aromaticTwo = two.equals("se") || two.equals("as");
                int z = MolAtom.numOf(aromaticTwo ? Character.toUpperCase(two.charAt(0)) + two.substring(1) : two);
                // A two-letter reading wins whenever it names an element, so 'Co' is cobalt, not
                // carbon followed by aromatic oxygen; otherwise the first letter is read alone.
                if (z > 0 && (Character.isUpperCase(c) || aromaticTwo)) {
                    pos += 2;
                    SmartsAtom e = prim(ATNO, z);
                    return aromaticTwo ? new SmartsAtom(AND, 0, e, prim(AROM, 0), null) : e;
                }
            }
            pos++;
            if (c == 'a') {
                return prim(AROM, 0);
            }
            if (c == 'A') {
                return prim(ALIPH, 0);
            }
            // Lower-case c, n, o, s, p and b mean that element and an aromatic node.
            if ("cnospb".indexOf(c) >= 0) {
                return new SmartsAtom(AND, 0, prim(ATNO, MolAtom.numOf(String.valueOf(c).toUpperCase())),
                    prim(AROM, 0), null);
            }
            if (Character.isUpperCase(c)) {
                int z = MolAtom.numOf(String.valueOf(c));
                if (z > 0) {
                    SmartsAtom e = prim(ATNO, z);
                    // Upper-case B, C, N, O, P and S also require an aliphatic node; other
                    // one-letter elements such as F match either way.
                    return "BCNOPS".indexOf(c) >= 0 ? new SmartsAtom(AND, 0, e, prim(ALIPH, 0), null) : e;
                }
            }
            throw new SearchException("Unknown SMARTS primitive '" + c + "' in \"" + s + "\"");
        }
    }

    /**
     * Parses the SMARTS atoms of a graph, indexed by node (null for other atoms).
     */
    static SmartsAtom[] parseAll(SearchGraph g) throws SearchException {
        SmartsAtom[] a = new SmartsAtom[g.n];
        for (int v = 0; v < g.n; v++) {
            // Only query atoms with atomic number 207 carry an expression; entries for other nodes
            // stay null.
            if (g.atno[v] == 207) {
                a[v] = parse(g.atoms[v].getQuerystr());
            }
        }
        return a;
    }
}
