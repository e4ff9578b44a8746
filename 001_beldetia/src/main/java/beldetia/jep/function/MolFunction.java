package beldetia.jep.function;

import beldetia.jep.ChemFunction;
import beldetia.nfunk.jep.ParseException;
import beldetia.nfunk.jep.function.PostfixMathCommandI;
import beldetia.nfunk.jep.util.OptStack;
import beldetia.sss.search.MolSearch;
import beldetia.sss.search.SearchException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.util.MolHandler;

import java.util.HashMap;

/**
 * The built-in chemical functions, computed from the molecule model. Each takes the molecule
 * from the context, or from a first argument that is a molecule (e.g. <code>reactant(0)</code>);
 * <code>charge</code> also takes an atom (e.g. <code>charge(ratom(1))</code>). Hydrogens count
 * whether explicit or implicit.
 * <ul>
 * <li><code>mass()</code> molecular mass;</li>
 * <li><code>atomCount()</code>, <code>atomCount("N")</code> number of atoms, of one element;</li>
 * <li><code>bondCount()</code> number of bonds;</li>
 * <li><code>formula()</code> molecular formula;</li>
 * <li><code>ringCount()</code> number of rings of the smallest set of smallest rings;</li>
 * <li><code>aromaticAtomCount()</code> number of atoms in aromatic rings (after
 * aromatization);</li>
 * <li><code>charge()</code> total formal charge, or the formal charge of an atom;</li>
 * <li><code>fragmentCount()</code> number of fragments;</li>
 * <li><code>match("SMARTS")</code> 1 if the molecule contains the substructure, else 0.</li>
 * </ul>
 * A function without molecule in its context gives UNDECIDED, one with a null argument (e.g. an
 * atom map not in the reaction) gives NaN.
 */
public class MolFunction extends ChemFunction {

    /**
     * The function names.
     */
    public static final String[] NAMES = {
        "mass", "atomCount", "bondCount", "formula", "ringCount", "aromaticAtomCount", "charge",
        "fragmentCount", "match"
    };

    private final String name;

    /**
     * Parsed SMARTS queries of match, by text.
     */
    private HashMap queries = null;

    /**
     * @param name one of {@link #NAMES}
     */
    public MolFunction(String name) {
        super(-1);
        this.name = name;
    }

    public boolean checkNumberOfParameters(int n) {
        int max = (name.equals("atomCount") || name.equals("match")) ? 2 : 1;
        int min = name.equals("match") ? 1 : 0;
        return n >= min && n <= max;
    }

    public void run(OptStack s) throws ParseException {
        Object[] args = new Object[curNumberOfParameters];
        for (int i = args.length - 1; i >= 0; --i) {
            args[i] = s.pop();
        }
        Object target = null;
        int next = 0;
        if (args.length > 0 && (args[0] == null || args[0] instanceof Molecule || args[0] instanceof MolAtom)) {
            target = args[0];
            next = 1;
            if (target == null) {
                s.push(PostfixMathCommandI.NAN);
                return;
            }
        } else {
            target = callback("mol", null);
            if (target == null) {
                s.push(PostfixMathCommandI.UNDECIDED);
                return;
            }
        }
        String text = null;
        if (next < args.length) {
            if (!(args[next] instanceof String) || next + 1 < args.length) {
                throw new ParseException("Invalid arguments of " + name + "()");
            }
            text = (String) args[next];
        }
        if (target instanceof MolAtom) {
            if (!name.equals("charge")) {
                throw new ParseException(name + "() takes no atom");
            }
            s.push(Double.valueOf(((MolAtom) target).getCharge()));
            return;
        }
        if (text == null && name.equals("match")) {
            throw new ParseException("match() needs a SMARTS string");
        }
        s.push(compute((Molecule) target, text));
    }

    private Object compute(Molecule mol, String text) throws ParseException {
        if (name.equals("mass")) {
            return Double.valueOf(mol.getMass());
        } else if (name.equals("formula")) {
            return mol.getFormula();
        } else if (name.equals("ringCount")) {
            return count(mol.getSSSR().length);
        } else if (name.equals("fragmentCount")) {
            return count(mol.getFragCount());
        } else if (name.equals("match")) {
            return count(match(mol, text) ? 1 : 0);
        } else if (name.equals("aromaticAtomCount")) {
            Molecule m = mol.cloneMolecule();
            m.aromatize();
            int n = 0;
            for (int i = 0; i < m.getAtomCount(); ++i) {
                if (m.getAtom(i).hasAromaticBond()) {
                    ++n;
                }
            }
            return count(n);
        }
        int atno = 0;
        if (text != null) {
            atno = MolAtom.numOf(text);
            if (atno <= 0) {
                throw new ParseException("Unknown element in " + name + "(): " + text);
            }
        }
        int n = 0;
        for (int i = 0; i < mol.getAtomCount(); ++i) {
            MolAtom a = mol.getAtom(i);
            if (name.equals("charge")) {
                n += a.getCharge();
            } else if (name.equals("bondCount")) {
                n += a.getImplicitHcount();
            } else if (atno == 0) {
                n += 1 + a.getImplicitHcount();
            } else if (a.getAtno() == atno) {
                ++n;
            } else if (atno == 1) {
                n += a.getImplicitHcount();
            }
        }
        if (name.equals("bondCount")) {
            n += mol.getBondCount();
        }
        return count(n);
    }

    private static Double count(int n) {
        return Double.valueOf(n);
    }

    private boolean match(Molecule mol, String smarts) throws ParseException {
        if (queries == null) {
            queries = new HashMap();
        }
        Molecule query = (Molecule) queries.get(smarts);
        try {
            if (query == null) {
                query = new MolHandler(smarts, true).getMolecule();
                queries.put(smarts, query);
            }
            MolSearch search = new MolSearch();
            search.setQuery(query);
            search.setTarget(mol);
            return search.isMatching();
        } catch (beldetia.formats.MolFormatException e) {
            throw new ParseException(e);
        } catch (SearchException e) {
            throw new ParseException(e);
        }
    }
}
