package beldetia.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.aromaticity.ElectronDonation;
import org.openscience.cdk.aromaticity.Kekulization;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IChemObjectBuilder;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

/**
 * Converts a molecule to the served chemistry library (CDK) for the descriptor methods handed on
 * to it (logP, polar surface area). Atom indices are the same on both sides; explicit hydrogens
 * of the molecule stay atoms, implicit ones become hydrogen counts.
 */
final class CdkMolecule {

    private static final Aromaticity AROMATICITY = new Aromaticity(ElectronDonation.daylight(),
            Cycles.or(Cycles.all(), Cycles.all(6)));

    private CdkMolecule() {
    }

    /**
     * Builds the CDK form: aromatic bonds are given Kekulé orders, atom types are perceived and
     * aromaticity is set again by the Daylight model.
     *
     * @param m the molecule (no query atoms)
     * @return the CDK molecule
     * @throws CDKException if an atom has no type or an aromatic system has no Kekulé form
     */
    static IAtomContainer toCdk(Molecule m) throws CDKException {
        IChemObjectBuilder b = SilentChemObjectBuilder.getInstance();
        IAtomContainer c = b.newAtomContainer();
        int n = m.getAtomCount();
        for (int i = 0; i < n; i++) {
            MolAtom a = m.getAtom(i);
            if (a.getAtno() < 1 || a.getAtno() > 118) {
                throw new CDKException("Not an element: " + a.getSymbol());
            }
            IAtom x = b.newAtom();
            x.setAtomicNumber(a.getAtno());
            x.setSymbol(MolAtom.symbolOf(a.getAtno()));
            x.setFormalCharge(a.getCharge());
            x.setImplicitHydrogenCount(a.getImplicitHcount());
            if (a.getMassno() > 0) {
                x.setMassNumber(a.getMassno());
            }
            c.addAtom(x);
        }
        boolean aromatic = false;
        for (int i = 0; i < m.getBondCount(); i++) {
            MolBond mb = m.getBond(i);
            int t = mb.getType();
            int i1 = m.indexOf(mb.getAtom1()), i2 = m.indexOf(mb.getAtom2());
            if (t == 4) {
                c.addBond(i1, i2, IBond.Order.UNSET);
                IBond bond = c.getBond(c.getBondCount() - 1);
                bond.setIsAromatic(true);
                c.getAtom(i1).setIsAromatic(true);
                c.getAtom(i2).setIsAromatic(true);
                aromatic = true;
            } else {
                c.addBond(i1, i2, t == 2 ? IBond.Order.DOUBLE
                        : t == 3 ? IBond.Order.TRIPLE : IBond.Order.SINGLE);
            }
        }
        if (aromatic) {
            Kekulization.kekulize(c);
        }
        AtomContainerManipulator.percieveAtomTypesAndConfigureAtoms(c);
        for (IAtom a : c.atoms()) {
            if (a.getAtomTypeName() == null || "X".equals(a.getAtomTypeName())) {
                throw new CDKException("No atom type for " + a.getSymbol());
            }
        }
        AROMATICITY.apply(c);
        return c;
    }

    /**
     * The CDK form of a molecule as written: single, double and triple bonds (an aromatic bond
     * counts as single), charges and hydrogen counts; no atom types or aromaticity.
     */
    static IAtomContainer kekule(Molecule m) {
        IChemObjectBuilder b = SilentChemObjectBuilder.getInstance();
        IAtomContainer c = b.newAtomContainer();
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            IAtom x = b.newAtom();
            x.setAtomicNumber(a.getAtno());
            x.setSymbol(MolAtom.symbolOf(a.getAtno()));
            x.setFormalCharge(a.getCharge());
            x.setImplicitHydrogenCount(a.getImplicitHcount());
            c.addAtom(x);
        }
        for (int i = 0; i < m.getBondCount(); i++) {
            MolBond mb = m.getBond(i);
            int t = mb.getType();
            IBond.Order o = (t == 2) ? IBond.Order.DOUBLE : (t == 3) ? IBond.Order.TRIPLE
                    : IBond.Order.SINGLE;
            c.addBond(m.indexOf(mb.getAtom1()), m.indexOf(mb.getAtom2()), o);
        }
        return c;
    }
}
