package beldetia.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IAtomContainerSet;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.tools.LonePairElectronChecker;
import org.openscience.cdk.tools.StructureResonanceGenerator;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Picks one resonance structure of a molecule. The resonance structures are made by CDK's
 * structure resonance generator (cdk-reaction: charge separation and pi-bond shifts); the
 * canonical one is the one with the fewest formal charges (sum of their absolute values), and of
 * those the one whose unique SMILES comes first.
 */
public class CanonicResonant {

    private Molecule parent;
    private Molecule mol;
    private Molecule canonic;
    private boolean parentConserved = true;

    /**
     * Sets the molecule; it is kept for the result and the work runs on a copy.
     */
    public void setMolecule(Molecule m) {
        parent = m;
        mol = m.cloneMoleculeWithDocument();
        canonic = null;
    }

    /**
     * Sets whether the result is written into the molecule given (true) or given as a new
     * molecule.
     */
    public void setParentOfCanonicalStructureConserved(boolean b) {
        parentConserved = b;
    }

    /**
     * Calculates the canonical resonance structure.
     */
    public void calcCanonicalResonant() {
        Molecule m = mol.cloneMolecule();
        m.hydrogenize(false);
        m.dearomatize();
        List<Molecule> forms = resonanceForms(m, 500);
        Molecule best = null;
        int bestCharge = Integer.MAX_VALUE;
        String bestSmiles = null;
        for (Molecule f : forms) {
            int c = chargeSum(f);
            String s = f.toFormat("smiles:u0");
            if (c < bestCharge || (c == bestCharge && s.compareTo(bestSmiles) < 0)) {
                best = f;
                bestCharge = c;
                bestSmiles = s;
            }
        }
        canonic = best;
    }

    /**
     * The canonical resonance structure (the molecule itself before a calculation). When the
     * parent is conserved, the molecule given is emptied and filled with it.
     */
    public Molecule getCanonicResonant() {
        if (canonic == null) {
            return parent;
        }
        if (parentConserved) {
            parent.removeAll();
            parent.fuse(canonic.cloneMolecule());
            return parent;
        }
        return canonic;
    }

    private static int chargeSum(Molecule m) {
        int c = 0;
        for (int i = 0; i < m.getAtomCount(); i++) {
            c += Math.abs(m.getAtom(i).getCharge());
        }
        return c;
    }

    /**
     * The resonance structures of a molecule given in Kekule form without explicit hydrogens:
     * the molecule itself first, then at most max - 1 others with the same atoms (their bond
     * orders, charges and hydrogen counts set). Structures differing only by symmetry count once.
     */
    static List<Molecule> resonanceForms(Molecule m, int max) {
        List<Molecule> r = new ArrayList<Molecule>();
        r.add(m);
        Set<String> seen = new HashSet<String>();
        seen.add(m.toFormat("smiles:u0"));
        try {
            IAtomContainer ac = CdkMolecule.kekule(m);
            AtomContainerManipulator.percieveAtomTypesAndConfigureAtoms(ac);
            new LonePairElectronChecker().saturate(ac);
            StructureResonanceGenerator gen = new StructureResonanceGenerator();
            gen.setMaximalStructures(Math.max(1, max));
            IAtomContainerSet set = gen.getStructures(ac);
            for (IAtomContainer c : set.atomContainers()) {
                if (r.size() >= max) {
                    break;
                }
                Molecule f = fromCdk(m, c);
                if (f != null && seen.add(f.toFormat("smiles:u0"))) {
                    r.add(f);
                }
            }
        } catch (Exception e) {
            // A structure CDK cannot type has no other resonance structure here.
        }
        return r;
    }

    /**
     * A copy of the model molecule with the bond orders, charges and hydrogen counts of a CDK
     * structure of the same atoms, or null if the structure does not match.
     */
    private static Molecule fromCdk(Molecule model, IAtomContainer c) {
        if (c.getAtomCount() != model.getAtomCount() || c.getBondCount() != model.getBondCount()) {
            return null;
        }
        Molecule f = model.cloneMolecule();
        for (int i = 0; i < f.getAtomCount(); i++) {
            IAtom x = c.getAtom(i);
            MolAtom a = f.getAtom(i);
            if (x.getAtomicNumber() == null || x.getAtomicNumber() != a.getAtno()) {
                return null;
            }
            a.setCharge(x.getFormalCharge() == null ? 0 : x.getFormalCharge());
            if (x.getImplicitHydrogenCount() != null) {
                a.setImplicitHcount(x.getImplicitHydrogenCount());
            }
        }
        int[][] btab = f.getBtab();
        for (IBond bond : c.bonds()) {
            int i = c.indexOf(bond.getBegin()), j = c.indexOf(bond.getEnd());
            if (btab[i][j] < 0) {
                return null;
            }
            IBond.Order o = bond.getOrder();
            f.getBond(btab[i][j]).setType(o == IBond.Order.DOUBLE ? MolBond.DOUBLE
                    : o == IBond.Order.TRIPLE ? MolBond.TRIPLE : MolBond.SINGLE);
        }
        return f;
    }
}
