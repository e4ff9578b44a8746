/*
 * Tests the molecule model on structures built in code: ring perception, implicit hydrogen counts,
 * aromatize and dearomatize, formula and mass, valence errors, parity and chirality from wedge
 * bonds, cloning, superatom contract and expand, 2D clean, reaction components, R-group molecules
 * and the element table. The helpers build a new molecule on each call, so a test that edits atoms
 * never affects another.
 */
package beldetia.struc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

/**
 * The molecule model on structures built with its own calls: rings, implicit hydrogens,
 * aromaticity, formula and mass, stereo parity, copies and S-group expand/contract.
 */
class MoleculeModelTest {

    /** A regular ring of the given elements with the given bond types, 2D coordinates. */
    private static Molecule ring(int[] atno, int[] bonds) {
        Molecule m = new Molecule();
        int n = atno.length;
        for (int i = 0; i < n; i++) {
            // The atoms are spaced evenly on a circle of radius 1.54; for n = 6, atom 1 sits at
            // angle π/3. The bonds array must have length n.
            double a = 2 * Math.PI * i / n;
            m.add(new MolAtom(atno[i], 1.54 * Math.cos(a), 1.54 * Math.sin(a), 0));
        }
        for (int i = 0; i < n; i++) {
            // The modulo makes bond n-1 join the last atom back to atom 0, closing the ring.
            m.add(new MolBond(m.getAtom(i), m.getAtom((i + 1) % n), bonds[i]));
        }
        return m;
    }

    private static Molecule benzene() {
        return ring(new int[] {6, 6, 6, 6, 6, 6}, new int[] {2, 1, 2, 1, 2, 1});
    }

    /** CH3-C(=O)-OH: atoms C0, C1, O2 (=O), O3 (-OH). */
    private static Molecule aceticAcid() {
        Molecule m = new Molecule();
        MolAtom c0 = new MolAtom(6, 0, 0, 0), c1 = new MolAtom(6, 1.54, 0, 0);
        MolAtom o2 = new MolAtom(8, 2.31, 1.33, 0), o3 = new MolAtom(8, 2.31, -1.33, 0);
        m.add(c0);
        m.add(c1);
        m.add(o2);
        m.add(o3);
        m.add(new MolBond(c0, c1, MolBond.SINGLE));
        m.add(new MolBond(c1, o2, MolBond.DOUBLE));
        m.add(new MolBond(c1, o3, MolBond.SINGLE));
        return m;
    }

    @Test
    void benzeneRingsHydrogensAromaticity() {
        Molecule m = benzene();
        int[][] sssr = m.getSSSR();
        assertEquals(1, sssr.length);
        assertEquals(6, sssr[0].length);
        for (int i = 0; i < 6; i++) {
            // Each ring carbon has one single and one double bond, using 3 of valence 4, which
            // leaves 1 H.
            assertEquals(1, m.getAtom(i).getImplicitHcount());
        }
        assertEquals("C6H6", m.getFormula());
        // 6×12.011 + 6×1.008 = 78.11.
        assertEquals(78.11, m.getMass(), 0.01);

        m.aromatize();
        for (int i = 0; i < 6; i++) {
            // Aromatize turns all six bonds into type 4 and leaves each hydrogen count at 1.
            assertEquals(4, m.getBond(i).getType());
            assertEquals(1, m.getAtom(i).getImplicitHcount());
        }
        m.dearomatize();
        for (int i = 0; i < 6; i++) {
            MolAtom a = m.getAtom(i);
            int doubles = 0;
            for (int k = 0; k < a.getBondCount(); k++) {
                doubles += a.getBond(k).getType() == 2 ? 1 : 0;
            }
            assertEquals(1, doubles, "one double bond at every atom after dearomatize");
            assertEquals(1, a.getImplicitHcount());
        }
    }

    @Test
    void heteroaromaticRings() {
        Molecule pyridine = ring(new int[] {7, 6, 6, 6, 6, 6}, new int[] {2, 1, 2, 1, 2, 1});
        // Pyridine N uses all 3 valences for one double and one single bond, so it has no H. Mass:
        // 5×12.011 + 5×1.008 + 14.007 = 79.10.
        assertEquals(0, pyridine.getAtom(0).getImplicitHcount());
        assertEquals("C5H5N", pyridine.getFormula());
        assertEquals(79.10, pyridine.getMass(), 0.01);
        pyridine.aromatize(1);
        for (int i = 0; i < 6; i++) {
            assertEquals(4, pyridine.getBond(i).getType());
        }

        // pyrrole: the N-H gives its lone pair, and keeps its hydrogen
        Molecule pyrrole = ring(new int[] {7, 6, 6, 6, 6}, new int[] {1, 2, 1, 2, 1});
        // The pyrrole N has two single bonds and keeps one H.
        assertEquals(1, pyrrole.getAtom(0).getImplicitHcount());
        pyrrole.aromatize();
        assertEquals(4, pyrrole.getBond(0).getType());
        // valenceCheck recomputes hydrogens after aromatize, and the N still has one, giving
        // C4H5N.
        pyrrole.valenceCheck();
        assertEquals(1, pyrrole.getAtom(0).getImplicitHcount());
        assertEquals("C4H5N", pyrrole.getFormula());

        // cyclohexadiene is not aromatic
        Molecule diene = ring(new int[] {6, 6, 6, 6, 6, 6}, new int[] {2, 1, 2, 1, 1, 1});
        // With only two double bonds, the diene stays as drawn and bond 0 keeps type 2.
        diene.aromatize();
        assertEquals(2, diene.getBond(0).getType());
    }

    @Test
    void aceticAcidFormulaMassAndHydrogens() {
        Molecule m = aceticAcid();
        // C0 has one bond and gets 3 H, C1 uses all 4 valences and gets 0, and the OH oxygen has
        // one single bond and gets 1.
        assertEquals(3, m.getAtom(0).getImplicitHcount());
        assertEquals(0, m.getAtom(1).getImplicitHcount());
        assertEquals(1, m.getAtom(3).getImplicitHcount());
        assertEquals("C2H4O2", m.getFormula());
        // 2×12.011 + 4×1.008 + 2×15.999 = 60.05.
        assertEquals(60.05, m.getMass(), 0.01);
        assertEquals(0, m.getSSSR().length);

        assertTrue(m.hydrogenize(true));
        // Four implicit H become atoms: 4 + 4 = 8. The formula counts them the same either way.
        assertEquals(8, m.getAtomCount());
        assertEquals(4, m.getExplicitHcount());
        assertEquals(0, m.getAtom(0).getImplicitHcount());
        assertEquals("C2H4O2", m.getFormula());

        m.implicitizeHydrogens(0);
        // implicitizeHydrogens removes the explicit H atoms again and restores the implicit
        // counts.
        assertEquals(4, m.getAtomCount());
        assertEquals(3, m.getAtom(0).getImplicitHcount());
        assertEquals("C2H4O2", m.getFormula());
    }

    @Test
    void chargedAmine() {
        Molecule m = new Molecule();
        MolAtom c = new MolAtom(6), n = new MolAtom(7);
        m.add(c);
        m.add(n);
        m.add(new MolBond(c, n, MolBond.SINGLE));
        assertEquals(2, n.getImplicitHcount());
        n.setCharge(1);
        m.valenceCheck();
        // With +1 charge, valenceCheck gives the N 3 H, so the formula is C with 3 H and N with 3
        // H: CH6N+.
        assertEquals(3, n.getImplicitHcount());
        assertFalse(n.hasValenceError());
        assertEquals("CH6N+", m.getFormula());
        // 12.011 + 6×1.008 + 14.007 ≈ 32.07, inside the 0.01 tolerance.
        assertEquals(32.065, m.getMass(), 0.01);

        // a five-bonded neutral carbon is a valence error
        MolAtom c5 = new MolAtom(6);
        m.add(c5);
        for (int i = 0; i < 5; i++) {
            MolAtom f = new MolAtom(9);
            m.add(f);
            m.add(new MolBond(c5, f, MolBond.SINGLE));
        }
        m.valenceCheck();
        assertTrue(c5.hasValenceError());
    }

    /** C(H)(F)(Cl)Br with the bromine wedged up, coordinates in 2D. */
    private static Molecule stereocentre(int wedge) {
        Molecule m = new Molecule();
        MolAtom c = new MolAtom(6, 0, 0, 0);
        MolAtom f = new MolAtom(9, 1.54, 0, 0);
        MolAtom cl = new MolAtom(17, -0.77, 1.33, 0);
        MolAtom br = new MolAtom(35, -0.77, -1.33, 0);
        m.add(c);
        m.add(f);
        m.add(cl);
        m.add(br);
        m.add(new MolBond(c, f, 1));
        m.add(new MolBond(c, cl, 1));
        // The wedge value is ORed into single bond type 1; 0 leaves a plain single bond.
        m.add(new MolBond(c, br, 1 | wedge));
        return m;
    }

    @Test
    void stereoParityAndChirality() {
        Molecule up = stereocentre(8), down = stereocentre(16), flat = stereocentre(0);
        // The up wedge gives 16 or 32, the down wedge the other value (the two sum to 48), no
        // wedge gives 48, and atom 1 (F) is no centre, so it gives 0.
        int p = up.getParity(0);
        assertTrue(p == 16 || p == 32);
        assertEquals(48 - p, down.getParity(0), "the other wedge gives the other parity");
        assertEquals(48, flat.getParity(0), "no wedge: a stereocentre of unknown configuration");
        assertEquals(0, up.getParity(1));

        // Chirality works the same way with 128 and 256, which sum to 384.
        int c = up.getChirality(0);
        assertTrue(c == 128 || c == 256);
        assertEquals(384 - c, down.getChirality(0));

        // setChirality on the unwedged copy returns true and then reads back the same value.
        assertTrue(flat.setChirality(0, c));
        assertEquals(c, flat.getChirality(0));

        // CH2FCl is no stereocentre
        Molecule achiral = stereocentre(8);
        // With Br turned into F the carbon carries two equal F substituents, so it is no
        // stereocentre.
        achiral.getAtom(3).setAtno(9);
        assertEquals(0, achiral.getParity(0));
    }

    @Test
    void cloneIsIndependent() {
        Molecule m = aceticAcid();
        m.setProperty("name", "acetic acid");
        Molecule c = m.cloneMolecule();
        assertEquals(m.getAtomCount(), c.getAtomCount());
        assertEquals(m.getBondCount(), c.getBondCount());
        assertEquals("C2H4O2", c.getFormula());
        assertEquals("acetic acid", c.getProperty("name"));
        assertEquals(m.getGrinvCC(), c.getGrinvCC());
        // The clone has its own atoms, each with the clone as parent.
        assertNotSame(m.getAtom(0), c.getAtom(0));
        assertTrue(c.getAtom(0).getParent() == c);

        // Editing the clone's atom and property leaves the original's formula, name and graph
        // invariant unchanged.
        c.getAtom(2).setAtno(16);
        c.setProperty("name", "thioacetic acid");
        assertEquals("C2H4O2", m.getFormula());
        assertEquals("acetic acid", m.getProperty("name"));
        assertNotEquals(m.getGrinvCC(), c.getGrinvCC());
    }

    @Test
    void superatomContractAndExpand() {
        Molecule m = aceticAcid();
        SuperatomSgroup sg = new SuperatomSgroup(m);
        sg.setSubscript("COOH");
        for (int i = 1; i < 4; i++) {
            // Atoms 1-3 (the COOH group) join the superatom S-group, and atom 1 becomes its
            // attachment point to C0.
            m.setSgroupParent(m.getAtom(i), sg, true);
        }
        m.getAtom(1).setAttach(1);
        assertEquals(1, m.getSgroupCount());
        assertTrue(sg.isExpanded());

        assertTrue(m.contractSgroups());
        assertFalse(sg.isExpanded());
        // Contracting replaces the three group atoms with one SgroupAtom bonded to C0, leaving 2
        // atoms and 1 bond.
        assertEquals(2, m.getAtomCount());
        assertEquals(1, m.getBondCount());
        MolAtom sa = m.getAtom(1);
        assertTrue(sa instanceof SgroupAtom);
        assertEquals("COOH", sa.getSymbol());
        assertTrue(sa.isBoundTo(m.getAtom(0)));
        // The formula and mass still count the hidden group atoms.
        assertEquals("C2H4O2", m.getFormula());
        assertEquals(60.05, m.getMass(), 0.01);

        Molecule copy = m.cloneMolecule();
        // Expanding restores 4 atoms and 3 bonds, and C0 again has 3 implicit H.
        assertTrue(m.expandSgroups());
        assertEquals(4, m.getAtomCount());
        assertEquals(3, m.getBondCount());
        assertTrue(m.getAtom(0).isBoundTo(m.getAtom(1)));
        assertEquals(3, m.getAtom(0).getImplicitHcount());

        // the copy made while contracted expands on its own
        assertTrue(copy.expandSgroups());
        assertEquals(4, copy.getAtomCount());
        assertEquals("C2H4O2", copy.getFormula());
        assertEquals(0, copy.getSSSR().length);
    }

    @Test
    void cleanGives2DCoordinates() {
        Molecule m = ring(new int[] {6, 6, 6, 6, 6, 6}, new int[] {2, 1, 2, 1, 2, 1});
        MolAtom o = new MolAtom(8);
        m.add(o);
        m.add(new MolBond(m.getAtom(0), o, 1));
        for (int i = 0; i < m.getAtomCount(); i++) {
            m.getAtom(i).setXYZ(0, 0, 0);
        }
        // Starting with all atoms at the origin, clean(2, null) lays out 2D coordinates with every
        // bond 1.54 ± 0.05 long.
        m.clean(2, null);
        assertEquals(2, m.getDim());
        for (int i = 0; i < m.getBondCount(); i++) {
            assertEquals(1.54, m.getBond(i).getLength(), 0.05);
        }
    }

    @Test
    void reactionComponents() {
        RxnMolecule r = new RxnMolecule();
        r.addComponent(aceticAcid(), RxnMolecule.REACTANT);
        r.addComponent(benzene(), RxnMolecule.PRODUCT);
        // 4 reactant atoms + 6 product atoms = 10.
        assertEquals(10, r.getAtomCount());
        assertEquals(1, r.getReactantCount());
        // The component id is a long with the component type in its upper 32 bits, so shifting
        // right by 32 gives PRODUCT.
        assertEquals(RxnMolecule.PRODUCT, (int) (r.getComponentID(r.getProduct(0).getAtom(0)) >> 32));
        RxnMolecule c = r.clone();
        assertEquals(10, c.getAtomCount());
        assertEquals("C6H6", c.getProduct(0).getFormula());
    }

    @Test
    void rgroupMembersAndRlogic() {
        Molecule root = aceticAcid();
        MolAtom r1 = new MolAtom(115);
        r1.setRgroup(1);
        root.add(r1);
        // The root is acetic acid plus R atom 115 with R-group 1 bonded to C0, 5 atoms in all.
        root.add(new MolBond(root.getAtom(0), r1, 1));
        RgMolecule rg = new RgMolecule();
        rg.setRoot(root);
        MolAtom methyl = new MolAtom(6);
        rg.add(methyl);
        SelectionMolecule sel = new SelectionMolecule();
        sel.add(methyl);
        // Moves the selected methyl into a member of R-group 1: the root keeps 5 atoms and the
        // total is 5 + 1 = 6.
        rg.replaceAtomsWithNewRgroup(sel, 1);
        assertEquals(1, rg.getRgroupCount());
        assertEquals(1, rg.getRgroupMemberCount(0));
        assertEquals(5, rg.getRoot().getAtomCount());
        assertEquals(6, rg.getAtomCount());
        assertEquals(1, rg.rgroupIdOf(rg.getRgroupMember(0, 0).getAtom(0)));
        // Root atoms belong to no R-group and report -1.
        assertEquals(-1, rg.rgroupIdOf(root.getAtom(0)));
        // Spaces are stripped from the range, an empty range becomes ">0", and a descending range
        // such as 3-1 throws.
        assertEquals("1-3,5", rg.checkRlogicRange(0, " 1-3, 5"));
        assertEquals(">0", rg.checkRlogicRange(0, ""));
        assertThrows(IllegalArgumentException.class, () -> rg.checkRlogicRange(0, "3-1"));
        RgMolecule copy = (RgMolecule) rg.cloneMolecule();
        assertEquals(1, copy.getRgroupMemberCount(0));
        assertEquals(6, copy.getAtomCount());
    }

    @Test
    void elementTable() {
        assertEquals("Cl", PeriodicSystem.getSymbol(17));
        assertEquals(17, MolAtom.numOf("Cl"));
        assertEquals(12.011, new MolAtom(6).getMass(), 0.001);
        assertEquals(14, PeriodicSystem.getColumn(6));
        assertTrue(PeriodicSystem.getAbundance(6, 12) > 0);
        // C-14 has zero natural abundance, while C-12 has a positive one.
        assertEquals(0, PeriodicSystem.getAbundance(6, 14));
        assertEquals(34, MolAtom.electronegOf(8));
    }
}
