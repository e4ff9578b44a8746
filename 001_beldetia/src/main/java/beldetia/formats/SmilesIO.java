/*
 * Converts between the program's Molecule and RxnMolecule types and SMILES, CXSMILES and SMARTS
 * text. SMILES goes through CDK in both directions: CdkBridge translates containers, and prepare()
 * sets aromaticity before generation. Reactions are handled as reactant, agent and product
 * components, and arrange() lays out parsed reaction components along the x axis with an arrow.
 * SMARTS is read by letting CDK parse query atoms and then mapping each expression to a plain
 * atom, a generic atom or an atom carrying the query text. SmartsWriter writes it back in two
 * depth-first passes; it holds per-molecule state, so writeSmarts creates one per component.
 */
package beldetia.formats;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.aromaticity.ElectronDonation;
import org.openscience.cdk.aromaticity.Kekulization;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IReaction;
import org.openscience.cdk.isomorphism.matchers.Expr;
import org.openscience.cdk.isomorphism.matchers.QueryAtom;
import org.openscience.cdk.isomorphism.matchers.QueryAtomContainer;
import org.openscience.cdk.isomorphism.matchers.QueryBond;
import org.openscience.cdk.smarts.Smarts;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;
import org.openscience.cdk.smiles.SmilesParser;
import org.openscience.cdk.AtomRef;
import org.openscience.cdk.BondRef;

/**
 * SMILES, CXSMILES and SMARTS reading and writing. SMILES and CXSMILES go through CDK;
 * SMARTS is parsed by CDK into query atoms and written here from the molecule.
 */
class SmilesIO {

    private SmilesIO() {
    }

    // ---- reading ----

    /**
     * Parses a (CX)SMILES string, a reaction SMILES too.
     * @param s the text (without the record name)
     * @return a molecule or a reaction
     * @throws MolFormatException if it cannot be parsed
     */
    static Molecule readSmiles(String s) throws MolFormatException {
        SmilesParser sp = new SmilesParser(CdkBridge.BUILDER);
        // Asks the parser to give aromatic input explicit single and double bond orders.
        sp.kekulise(true);
        try {
            String body = s;
            // Only the text before the CXSMILES extension " |" is searched for '>', so a '>'
            // inside the extension does not turn a molecule into a reaction. The parser still
            // receives the whole string, extension included.
            int bar = s.indexOf(" |");
            String core = bar >= 0 ? s.substring(0, bar) : s;
            if (core.indexOf('>') >= 0) {
                IReaction r = sp.parseReactionSmiles(body);
                RxnMolecule rm = new RxnMolecule();
                for (IAtomContainer c : r.getReactants().atomContainers()) {
                    rm.addComponent(CdkBridge.fromCdk(c, true), RxnMolecule.REACTANT);
                }
                for (IAtomContainer c : r.getAgents().atomContainers()) {
                    rm.addComponent(CdkBridge.fromCdk(c, true), MdlReader.AGENT);
                }
                for (IAtomContainer c : r.getProducts().atomContainers()) {
                    rm.addComponent(CdkBridge.fromCdk(c, true), RxnMolecule.PRODUCT);
                }
                // The components are laid out side by side before the reaction is returned.
                arrange(rm);
                return rm;
            }
            IAtomContainer ac = sp.parseSmiles(body);
            return CdkBridge.fromCdk(ac, true);
        } catch (CDKException ex) {
            throw new MolFormatException("Cannot parse SMILES \"" + s + "\": " + ex.getMessage());
        }
    }

    /**
     * Places the components of a reaction side by side, reactants and agents left of the
     * arrow, products right of it, and sets the arrow.
     */
    static void arrange(RxnMolecule r) {
        double x = 0;
        double gap = MdlReader.CC_INTERNAL;
        double arrowStart = 0;
        double arrowEnd = 0;
        int nr = r.getReactantCount();
        int na = r.getAgentCount();
        int np = r.getProductCount();
        // One cursor x runs across reactants, agents and products in that order. Each non-empty
        // component is shifted so that its left edge sits at x and its vertical centre on y = 0,
        // and then x moves past its width plus one gap. Reaching the first product index opens a
        // three-gap space: with the cursor at X, the arrow runs from X to X + 2 gap and the first
        // product starts at X + 3 gap.
        for (int k = 0; k < nr + na + np; k++) {
            if (k == nr + na) {
                arrowStart = x;
                x += 3 * gap;
                arrowEnd = x - gap;
            }
            Molecule c = k < nr ? r.getReactant(k) : k < nr + na ? r.getAgent(k - nr) : r.getProduct(k - nr - na);
            // Empty components are skipped without moving the cursor, so their unset bounds never
            // reach the shift.
            if (c.getAtomCount() == 0) {
                continue;
            }
            double minx = Double.MAX_VALUE;
            double maxx = -Double.MAX_VALUE;
            double miny = Double.MAX_VALUE;
            double maxy = -Double.MAX_VALUE;
            for (int i = 0; i < c.getAtomCount(); i++) {
                MolAtom a = c.getAtom(i);
                minx = Math.min(minx, a.getX());
                maxx = Math.max(maxx, a.getX());
                miny = Math.min(miny, a.getY());
                maxy = Math.max(maxy, a.getY());
            }
            double dx = x - minx;
            double dy = -(miny + maxy) / 2;
            for (int i = 0; i < c.getAtomCount(); i++) {
                MolAtom a = c.getAtom(i);
                a.setXYZ(a.getX() + dx, a.getY() + dy, a.getZ());
            }
            x += maxx - minx + gap;
        }
        // Without products the loop never reaches index nr + na, both ends stay 0, and no arrow is
        // set.
        if (arrowEnd > arrowStart) {
            r.setReactionArrow(new beldetia.struc.DPoint3[] {new beldetia.struc.DPoint3(arrowStart, 0, 0),
                new beldetia.struc.DPoint3(arrowEnd, 0, 0)});
        }
    }

    /**
     * Parses a SMARTS string, a reaction SMARTS too. Atoms that only name an element (with
     * charge, mass or map) become plain atoms; other atoms become SMARTS query atoms (207)
     * holding their expression.
     * @param s the text
     * @return a query molecule or reaction
     * @throws MolFormatException if it cannot be parsed
     */
    static Molecule readSmarts(String s) throws MolFormatException {
        // The CX extension is cut off and ignored when reading SMARTS.
        int bar = s.indexOf(" |");
        if (bar >= 0) {
            s = s.substring(0, bar);
        }
        List<String> parts = splitReaction(s);
        if (parts.size() == 1) {
            return parseSmartsPart(s);
        }
        // A reaction needs exactly two '>' outside brackets. With only one, the split gives two
        // parts and the text is rejected.
        if (parts.size() != 3) {
            throw new MolFormatException("Cannot parse reaction SMARTS \"" + s + "\"");
        }
        RxnMolecule r = new RxnMolecule();
        int[] kinds = {RxnMolecule.REACTANT, MdlReader.AGENT, RxnMolecule.PRODUCT};
        for (int i = 0; i < 3; i++) {
            // An empty side, such as the agents in C>>O, adds nothing.
            if (parts.get(i).trim().length() == 0) {
                continue;
            }
            Molecule m = parseSmartsPart(parts.get(i));
            // Each side is parsed as one query and then split into fragments, so dot-separated
            // pieces become separate components.
            for (Molecule f : m.convertToFrags()) {
                r.addComponent(f, kinds[i]);
            }
        }
        return r;
    }

    /**
     * Splits on '>' outside square brackets, tracking bracket depth so that a '>' inside a bracket
     * atom does not split. Example: C>>O gives C, an empty string and O, and text without '>'
     * gives a single part.
     */
    private static List<String> splitReaction(String s) {
        List<String> parts = new ArrayList<String>();
        int depth = 0;
        int st = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '[') {
                depth++;
            } else if (c == ']') {
                depth--;
            } else if (c == '>' && depth == 0) {
                parts.add(s.substring(st, i));
                st = i + 1;
            }
        }
        parts.add(s.substring(st));
        return parts;
    }

    private static Molecule parseSmartsPart(String s) throws MolFormatException {
        QueryAtomContainer q = new QueryAtomContainer(CdkBridge.BUILDER);
        boolean parsed;
        try {
            parsed = Smarts.parse(q, s);
        } catch (RuntimeException e) {
            // the served parser runs off the end of some broken input
            throw new MolFormatException("Cannot parse SMARTS \"" + s + "\": " + e.getMessage());
        }
        if (!parsed) {
            throw new MolFormatException("Cannot parse SMARTS \"" + s + "\": " + Smarts.getLastErrorMesg()
                + " " + Smarts.getLastErrorLocation());
        }
        Molecule m = new Molecule();
        Map<IAtom, MolAtom> map = new HashMap<IAtom, MolAtom>();
        for (IAtom ia : q.atoms()) {
            // Atoms of the parsed container can be reference wrappers, and deref reaches the
            // QueryAtom that holds the expression.
            QueryAtom qa = (QueryAtom) AtomRef.deref(ia);
            MolAtom a = smartsAtom(qa.getExpression());
            if (ia.getMapIdx() > 0) {
                a.setAtomMap(ia.getMapIdx());
            }
            m.add(a);
            // Ties each CDK atom to its new atom, so that bonds can be rebuilt from their end
            // atoms.
            map.put(ia, a);
        }
        for (IBond ib : q.bonds()) {
            QueryBond qb = (QueryBond) BondRef.deref(ib);
            m.add(new MolBond(map.get(ib.getBegin()), map.get(ib.getEnd()), smartsBondType(qb.getExpression())));
        }
        m.setDim(0);
        return m;
    }

    /**
     * Classifies the AND terms of an atom expression. Only element, aliphatic or aromatic element,
     * charge, isotope and TRUE primitives keep the atom simple. Any other term, including an OR at
     * the top, makes it a SMARTS query atom 207 that holds CDK's text of the whole expression.
     */
    private static MolAtom smartsAtom(Expr e) {
        List<Expr> terms = new ArrayList<Expr>();
        andTerms(e, terms);
        int atno = -1;
        int arom = 0;
        int charge = 0;
        int mass = 0;
        boolean simple = true;
        for (Expr t : terms) {
            switch (t.type()) {
            case ELEMENT:
                atno = t.value();
                break;
            case ALIPHATIC_ELEMENT:
                atno = t.value();
                // Aliphatic elements get query aromaticity 1 and aromatic ones 2, and the writer's
                // atom() reads 2 back as aromatic.
                arom = 1;
                break;
            case AROMATIC_ELEMENT:
                atno = t.value();
                arom = 2;
                break;
            case FORMAL_CHARGE:
                charge = t.value();
                break;
            case ISOTOPE:
                mass = t.value();
                break;
            case TRUE:
                // A TRUE term, as produced by *, counts as atom number 0 unless an element term
                // came before it; a later element term overwrites it.
                atno = atno < 0 ? 0 : atno;
                break;
            default:
                simple = false;
                break;
            }
        }
        MolAtom a;
        // An element from 1 to 109 with only charge, mass and aromaticity becomes a plain atom.
        // For example, [13C+] gives element 6 with mass 13, charge 1 and query aromaticity 1.
        if (simple && atno > 0 && atno <= 109) {
            a = new MolAtom(atno);
            a.setQueryAromaticity(arom);
        } else if (simple && atno == 0 && charge == 0 && mass == 0) {
            a = new MolAtom(112);
            return a;
        } else {
            a = new MolAtom(207);
            // The outer brackets of the generated text are removed, and atom() adds them back
            // around the text and the map number.
            a.setQuerystr(Smarts.generateAtom(e).replaceAll("^\\[|\\]$", ""));
            return a;
        }
        a.setCharge(charge);
        if (mass > 0) {
            a.setMassno(mass);
        }
        return a;
    }

    /**
     * Flattens nested AND nodes into their leaves, left to right; any other expression yields a
     * single term.
     */
    private static void andTerms(Expr e, List<Expr> out) {
        if (e.type() == Expr.Type.AND) {
            andTerms(e.left(), out);
            andTerms(e.right(), out);
        } else {
            out.add(e);
        }
    }

    /**
     * Bond flag word of a SMARTS bond expression: the bond type, and the ring (0x200) or chain
     * (0x400) topology of ring primitives.
     */
    private static int smartsBondType(Expr e) {
        List<Expr> terms = new ArrayList<Expr>();
        andTerms(e, terms);
        // With several terms, ring and chain primitives set the topology bits and every other term
        // sets the type, the last one winning. Example: =;@ gives 2 | 0x200 = 0x202, and -;!@
        // gives 1 | 0x400 = 0x401.
        if (terms.size() > 1) {
            int type = -1;
            int topo = 0;
            for (Expr t : terms) {
                if (t.type() == Expr.Type.IS_IN_RING) {
                    topo = 0x200;
                } else if (t.type() == Expr.Type.IS_IN_CHAIN
                        || t.type() == Expr.Type.NOT && t.left().type() == Expr.Type.IS_IN_RING) {
                    topo = 0x400;
                } else {
                    type = simpleBondType(t);
                }
            }
            return (type < 0 ? 0 : type) | topo;
        }
        // A lone @ or !@ carries no order, so the type stays 0.
        if (e.type() == Expr.Type.IS_IN_RING) {
            return 0x200;
        }
        if (e.type() == Expr.Type.IS_IN_CHAIN || e.type() == Expr.Type.NOT && e.left().type() == Expr.Type.IS_IN_RING) {
            return 0x400;
        }
        return simpleBondType(e);
    }

    /**
     * These type codes are the ones plainBond reads back: orders 1 to 3, 4 aromatic, 5 single or
     * double, 6 single or aromatic, 7 double or aromatic. Anything else becomes 0, which plainBond
     * writes as ~.
     */
    private static int simpleBondType(Expr e) {
        switch (e.type()) {
        case ORDER:
            return e.value() >= 1 && e.value() <= 3 ? e.value() : 0;
        case ALIPHATIC_ORDER:
            return e.value() >= 1 && e.value() <= 3 ? e.value() : 0;
        case IS_AROMATIC:
            return 4;
        case SINGLE_OR_AROMATIC:
            return 6;
        case SINGLE_OR_DOUBLE:
            return 5;
        case DOUBLE_OR_AROMATIC:
            return 7;
        case TRUE:
            return 0;
        default:
            return 0;
        }
    }

    // ---- writing ----

    /**
     * Writes SMILES or CXSMILES. Options: <code>u</code> unique (canonical and aromatic),
     * <code>a</code> aromatic symbols, <code>0</code> no stereo.
     * @param m molecule or reaction
     * @param cx CXSMILES with coordinates
     * @param opts the options, or null
     * @param order filled with the output position of each atom, or null
     * @return the SMILES
     * @throws MolFormatException if CDK cannot write it
     */
    static String writeSmiles(Molecule m, boolean cx, String opts, int[] order) throws MolFormatException {
        // Each option is one character anywhere in opts, so u0 means unique without stereo.
        boolean unique = opts != null && opts.indexOf('u') >= 0;
        boolean arom = opts != null && opts.indexOf('a') >= 0;
        boolean nostereo = opts != null && opts.indexOf('0') >= 0;
        // Isotope masses and atom map numbers are always written.
        int flavor = SmiFlavor.AtomicMass | SmiFlavor.AtomAtomMap;
        if (!nostereo) {
            flavor |= SmiFlavor.Stereo;
        }
        if (unique) {
            flavor |= SmiFlavor.Unique;
        }
        if (cx) {
            // CX output carries 3D coordinates only for dimension 3 and 2D coordinates otherwise.
            flavor |= SmiFlavor.CxSmiles | (m.getDim() == 3 ? SmiFlavor.Cx3dCoordinates : SmiFlavor.Cx2dCoordinates);
        }
        try {
            // A reaction is assembled here from component SMILES, so the order array is not filled
            // for it.
            if (m instanceof RxnMolecule) {
                RxnMolecule r = (RxnMolecule) m;
                StringBuilder sb = new StringBuilder();
                appendComponents(sb, r, RxnMolecule.REACTANT, r.getReactantCount(), flavor, unique || arom);
                sb.append('>');
                appendComponents(sb, r, MdlReader.AGENT, r.getAgentCount(), flavor, unique || arom);
                sb.append('>');
                appendComponents(sb, r, RxnMolecule.PRODUCT, r.getProductCount(), flavor, unique || arom);
                return sb.toString();
            }
            IAtomContainer ac = CdkBridge.toCdk(m, !nostereo);
            int f = prepare(ac, flavor, unique || arom);
            int[] ord = new int[ac.getAtomCount()];
            String s = SmilesGenerator.create(ac, f, ord);
            if (order != null) {
                // Only as many positions as both arrays hold are copied, so a short order array
                // receives a prefix.
                System.arraycopy(ord, 0, order, 0, Math.min(ord.length, order.length));
            }
            return s;
        } catch (CDKException ex) {
            throw new MolFormatException("Cannot write SMILES: " + ex.getMessage());
        }
    }

    private static void appendComponents(StringBuilder sb, RxnMolecule r, int kind, int n, int flavor,
            boolean arom) throws CDKException {
        for (int i = 0; i < n; i++) {
            Molecule c = kind == RxnMolecule.REACTANT ? r.getReactant(i)
                : kind == RxnMolecule.PRODUCT ? r.getProduct(i) : r.getAgent(i);
            IAtomContainer ac = CdkBridge.toCdk(c, (flavor & SmiFlavor.Stereo) != 0);
            // CX extensions and coordinates are cleared for each component, so reaction output
            // never carries a CX part even when cx is set.
            int f = prepare(ac, flavor & ~SmiFlavor.CxSmiles & ~SmiFlavor.CxCoordinates, arom);
            // Components of one side are joined by dots.
            if (i > 0) {
                sb.append('.');
            }
            sb.append(SmilesGenerator.create(ac, f, new int[ac.getAtomCount()]));
        }
    }

    /**
     * Makes the container writable: with aromatic bonds and no request for aromatic output the
     * bonds get Kekule orders; with a request (unique or aromatic) aromaticity is perceived.
     */
    private static int prepare(IAtomContainer ac, int flavor, boolean aromatic) throws CDKException {
        // The scan decides whether the container already has aromatic bonds.
        boolean hasArom = false;
        for (IBond b : ac.bonds()) {
            if (b.isAromatic()) {
                hasArom = true;
                break;
            }
        }
        // On request, existing aromatic bonds first get Kekule orders and all aromatic flags are
        // cleared. Aromaticity is then perceived afresh with the Daylight model over all or
        // relevant cycles, instead of keeping the input flags.
        if (aromatic) {
            if (hasArom) {
                Kekulization.kekulize(ac);
            }
            for (IAtom a : ac.atoms()) {
                a.setIsAromatic(false);
            }
            for (IBond b : ac.bonds()) {
                b.setIsAromatic(false);
            }
            new Aromaticity(ElectronDonation.daylight(), Cycles.or(Cycles.all(), Cycles.relevant())).apply(ac);
            return flavor | SmiFlavor.UseAromaticSymbols;
        }
        // Without a request, aromatic bonds that are already present are still written with
        // aromatic symbols, and containers without them are returned unchanged.
        if (hasArom) {
            return flavor | SmiFlavor.UseAromaticSymbols;
        }
        return flavor;
    }

    /**
     * Writes SMARTS (or CXSMARTS without extensions) of a molecule, query or reaction.
     * @param m the structure
     * @return the SMARTS
     */
    static String writeSmarts(Molecule m) {
        // Each component gets its own SmartsWriter. Components of one side are joined by dots, and
        // the sides by '>'.
        if (m instanceof RxnMolecule) {
            RxnMolecule r = (RxnMolecule) m;
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < r.getReactantCount(); i++) {
                sb.append(i > 0 ? "." : "").append(new SmartsWriter(r.getReactant(i)).write());
            }
            sb.append('>');
            for (int i = 0; i < r.getAgentCount(); i++) {
                sb.append(i > 0 ? "." : "").append(new SmartsWriter(r.getAgent(i)).write());
            }
            sb.append('>');
            for (int i = 0; i < r.getProductCount(); i++) {
                sb.append(i > 0 ? "." : "").append(new SmartsWriter(r.getProduct(i)).write());
            }
            return sb.toString();
        }
        return new SmartsWriter(m).write();
    }

    /** Depth-first SMARTS writer with ring closure digits. */
    private static final class SmartsWriter {
        private final Molecule m;
        private final boolean[] seen;
        /**
         * Ring-closure bonds that have been opened, each with the digit it holds until its second
         * end is written.
         */
        private final Map<MolBond, Integer> ringBonds = new HashMap<MolBond, Integer>();
        /**
         * Result of the first pass: TRUE marks a ring-closure bond and FALSE a tree bond.
         */
        private final Map<MolBond, Boolean> closure = new HashMap<MolBond, Boolean>();
        /**
         * Index 0 is never taken, so ring digits start at 1.
         */
        private final boolean[] usedDigits = new boolean[100];
        private final StringBuilder sb = new StringBuilder();

        /**
         * In a query molecule, elements without an aromaticity setting are written in #n form, so
         * they match either aromaticity.
         */
        private final boolean query;

        SmartsWriter(Molecule m) {
            this.m = m;
            this.query = m.isQuery();
            this.seen = new boolean[m.getAtomCount()];
        }

        String write() {
            // First pass: a depth-first walk from each unvisited atom classifies every bond before
            // any text is written.
            boolean[] visited = new boolean[m.getAtomCount()];
            for (int i = 0; i < m.getAtomCount(); i++) {
                if (!visited[i]) {
                    findClosures(i, -1, visited, new boolean[m.getAtomCount()]);
                }
            }
            boolean first = true;
            // Second pass: each atom not yet written starts a new dot-separated fragment.
            for (int i = 0; i < m.getAtomCount(); i++) {
                if (!seen[i]) {
                    if (!first) {
                        sb.append('.');
                    }
                    first = false;
                    dfs(i, null);
                }
            }
            return sb.toString();
        }

        private void findClosures(int i, int from, boolean[] visited, boolean[] onPath) {
            visited[i] = true;
            onPath[i] = true;
            MolAtom a = m.getAtom(i);
            for (int k = 0; k < a.getBondCount(); k++) {
                MolBond b = a.getBond(k);
                int j = m.indexOf(b.getOtherAtom(a));
                // The bond back to the parent and bonds already classified are skipped, so each
                // bond is decided once, from the side reached first.
                if (j == from || closure.containsKey(b)) {
                    continue;
                }
                // A bond to an atom already visited closes a cycle and becomes a ring closure.
                if (visited[j]) {
                    closure.put(b, Boolean.TRUE);
                } else {
                    closure.put(b, Boolean.FALSE);
                    findClosures(j, i, visited, onPath);
                }
            }
            onPath[i] = false;
        }

        private void dfs(int i, MolBond in) {
            seen[i] = true;
            MolAtom a = m.getAtom(i);
            sb.append(atom(a));
            List<MolBond> tree = new ArrayList<MolBond>();
            for (int k = 0; k < a.getBondCount(); k++) {
                MolBond b = a.getBond(k);
                if (b == in) {
                    continue;
                }
                // At its first end a closure bond takes the smallest free digit and writes its
                // bond symbol. At the second end the digit is written alone and freed for reuse.
                // Digits from 10 on use the percent form, e.g. %12.
                if (Boolean.TRUE.equals(closure.get(b))) {
                    Integer d = ringBonds.get(b);
                    if (d == null) {
                        int dig = 1;
                        while (usedDigits[dig]) {
                            dig++;
                        }
                        usedDigits[dig] = true;
                        ringBonds.put(b, dig);
                        sb.append(bond(b)).append(dig < 10 ? "" + dig : "%" + dig);
                    } else {
                        usedDigits[d] = false;
                        sb.append(d < 10 ? "" + d : "%" + d);
                    }
                } else if (!seen[m.indexOf(b.getOtherAtom(a))]) {
                    tree.add(b);
                }
            }
            for (int k = 0; k < tree.size(); k++) {
                MolBond b = tree.get(k);
                int j = m.indexOf(b.getOtherAtom(a));
                // A neighbour may already have been written inside an earlier branch, and then its
                // bond is skipped here.
                if (seen[j]) {
                    continue;
                }
                // Every tree bond except the last becomes a parenthesised branch, and the last
                // continues the main chain: three tree bonds from atom A give A(B)(C)D.
                boolean branch = k < tree.size() - 1;
                if (branch) {
                    sb.append('(');
                }
                sb.append(bond(b));
                dfs(j, b);
                if (branch) {
                    sb.append(')');
                }
            }
        }

        private String bond(MolBond b) {
            // Topology bits 0x200 and 0x400 add @ or !@, so a double ring bond becomes =;@.
            String topo = (b.getFlags() & 0x600) == 0x200 ? "@" : (b.getFlags() & 0x600) == 0x400 ? "!@" : "";
            if (topo.length() > 0) {
                String t = plainBond(b);
                // "@" alone is any ring bond; an implicit (single or aromatic) bond keeps its meaning
                return t.equals("~") ? topo : t.length() == 0 ? "-,:;" + topo : t + ";" + topo;
            }
            return plainBond(b);
        }

        private String plainBond(MolBond b) {
            switch (b.getType()) {
            case 1:
                return "-";
            case 2:
                return "=";
            case 3:
                return "#";
            case 4:
                return ":";
            case 5:
                return "-,=";
            // Type 6 is written as nothing, the implicit SMARTS bond, which matches single or
            // aromatic.
            case 6:
                return "";
            case 7:
                return "=,:";
            default:
                return "~";
            }
        }

        /**
         * Special atom numbers map to wildcard and list forms. List 110 joins its entries with
         * commas (any of), and 238 negates each entry and joins with semicolons (none of): entries
         * 7 and 8 give [#7,#8] or [!#7;!#8].
         */
        private String atom(MolAtom a) {
            int z = a.getAtno();
            String map = a.getAtomMap() > 0 ? ":" + a.getAtomMap() : "";
            String body;
            switch (z) {
            case 207:
                return "[" + a.getQuerystr() + map + "]";
            case 112:
            case 115:
            case 117:
                return map.length() > 0 ? "[*" + map + "]" : "*";
            case 113:
                return "[!#6;!#1" + map + "]";
            case 110:
            case 238: {
                StringBuilder s = new StringBuilder("[");
                int[] l = a.getList();
                for (int k = 0; l != null && k < l.length; k++) {
                    if (k > 0) {
                        s.append(z == 110 ? "," : ";");
                    }
                    s.append(z == 238 ? "!" : "").append('#').append(l[k]);
                }
                return s.append(map).append(']').toString();
            }
            default:
                break;
            }
            String sym = MolAtom.symbolOf(z);
            boolean canLower = java.util.Arrays.asList("B", "C", "N", "O", "P", "S", "Se", "As", "Te").contains(sym);
            // In a query, an atom with no aromaticity setting and no aromatic bond is written as
            // [#z] so either form matches, and its charge always carries a number, e.g. [#7+1].
            if (a.getQueryAromaticity() == 0 && query && !a.hasAromaticBond() && canLower) {
                // an element of either aromaticity
                String charge = a.getCharge() == 0 ? "" : a.getCharge() > 0 ? "+" + a.getCharge() : "-" + (-a.getCharge());
                return "[" + (a.getMassno() > 0 ? a.getMassno() : "") + "#" + z + charge + map + "]";
            }
            // An atom counts as aromatic when its query aromaticity is 2, or when the setting is 0
            // and the atom has an aromatic bond. An aromatic element outside the lowercase list is
            // written as #z;a.
            boolean aromatic = a.getQueryAromaticity() == 2 || a.getQueryAromaticity() == 0 && a.hasAromaticBond();
            if (aromatic && canLower) {
                body = sym.toLowerCase();
            } else if (aromatic) {
                body = "#" + z + ";a";
            } else {
                body = sym;
            }
            boolean organic = java.util.Arrays.asList("B", "C", "N", "O", "P", "S", "F", "Cl", "Br", "I",
                "b", "c", "n", "o", "p", "s").contains(body);
            // A charge of one is written as the bare sign and larger charges with the number: +1
            // gives + and -2 gives -2.
            String charge = a.getCharge() == 0 ? "" : a.getCharge() > 0
                ? "+" + (a.getCharge() > 1 ? a.getCharge() : "") : "-" + (a.getCharge() < -1 ? -a.getCharge() : "");
            String mass = a.getMassno() > 0 ? "" + a.getMassno() : "";
            // Organic-subset symbols without charge, mass or map are written bare, and everything
            // else is bracketed: an aromatic N with charge +1 gives [n+].
            if (organic && charge.length() == 0 && mass.length() == 0 && map.length() == 0
                    && !body.startsWith("#")) {
                return body;
            }
            return "[" + mass + body + charge + map + "]";
        }
    }
}
