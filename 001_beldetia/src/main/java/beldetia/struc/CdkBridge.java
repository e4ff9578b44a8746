/*
 * Converts a MoleculeGraph into a CDK atom container and copies CDK's results back by index. toCdk
 * builds the container with atoms and bonds added in the graph's own order. clean uses it either
 * for a 2D layout, whose coordinates are rescaled and whose wedge flags are written back, or for
 * 3D model building followed by Clean3D. cip reads R/S labels from the container's tetrahedral
 * stereo elements. Every copy-back step depends on the matching order that toCdk sets up.
 */
package beldetia.struc;

import java.util.ArrayList;
import java.util.IdentityHashMap;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import org.openscience.cdk.geometry.cip.CIPTool;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IChemObjectBuilder;
import org.openscience.cdk.interfaces.IStereoElement;
import org.openscience.cdk.interfaces.ITetrahedralChirality;
import org.openscience.cdk.layout.StructureDiagramGenerator;
import org.openscience.cdk.modeling.builder3d.ModelBuilder3D;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.stereo.StereoElementFactory;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

/**
 * The one place where the model is converted to the served chemistry library (CDK) for
 * the jobs handed on to it: 2D layout, 3D model building and CIP labels. Atom and bond
 * indices are the same on both sides.
 */
final class CdkBridge {
    /** CDK's standard bond length; the model draws 1.54. */
    private static final double CDK_BOND = 1.5;
    /**
     * Bond length the model uses; the factor BOND / CDK_BOND = 1.54 / 1.5, about 1.027, scales
     * CDK's 2D layout to it.
     */
    private static final double BOND = 1.54;

    private CdkBridge() {
    }

    /**
     * Builds one CDK atom per model atom, in order, and links bonds through an identity map.
     * Atomic numbers outside 1..MAX_ELEMENT become pseudo atoms that keep the model's symbol and
     * get no implicit hydrogens. With stereo set, wedges are copied only for 2D graphs, and stereo
     * elements are made from 2D or 3D coordinates; a graph with dim 0 gets neither.
     */
    static IAtomContainer toCdk(MoleculeGraph g, boolean stereo) {
        IChemObjectBuilder b = SilentChemObjectBuilder.getInstance();
        IAtomContainer c = b.newAtomContainer();
        IdentityHashMap<MolAtom, IAtom> map = new IdentityHashMap<MolAtom, IAtom>();
        boolean threeD = g.dim == 3;
        for (int i = 0; i < g.getAtomCount(); i++) {
            MolAtom a = g.getAtom(i);
            IAtom x;
            int atno = a.getAtno();
            if (atno >= 1 && atno <= PeriodicSystem.MAX_ELEMENT) {
                x = b.newAtom();
                x.setAtomicNumber(atno);
                x.setSymbol(PeriodicSystem.getSymbol(atno));
                x.setImplicitHydrogenCount(a.getImplicitHcount());
                if (a.getMassno() > 0) {
                    x.setMassNumber(a.getMassno());
                }
            } else {
                x = b.newInstance(org.openscience.cdk.interfaces.IPseudoAtom.class, a.getSymbol());
                x.setImplicitHydrogenCount(0);
            }
            x.setFormalCharge(a.getCharge());
            x.setPoint2d(new Point2d(a.x, a.y));
            if (threeD) {
                x.setPoint3d(new Point3d(a.x, a.y, a.z));
            }
            c.addAtom(x);
            // Maps the model atom to the object read back from the container, so bonds are made
            // between the container's own atoms.
            map.put(a, c.getAtom(c.getAtomCount() - 1));
        }
        for (int i = 0; i < g.getBondCount(); i++) {
            MolBond mb = g.getBond(i);
            IAtom x1 = map.get(mb.getAtom1()), x2 = map.get(mb.getAtom2());
            // A bond with either end missing from the map is left out of the container.
            if (x1 == null || x2 == null) {
                continue;
            }
            int t = mb.getType();
            // Type 2 gives a double bond and type 3 a triple bond; every other type, aromatic
            // included, is stored as single, and aromatic bonds get their aromatic flags below.
            IBond.Order o = t == 2 ? IBond.Order.DOUBLE : (t == 3 ? IBond.Order.TRIPLE : IBond.Order.SINGLE);
            IBond bond = b.newInstance(IBond.class, x1, x2, o);
            if (t == MolBond.AROMATIC) {
                bond.setIsAromatic(true);
                x1.setIsAromatic(true);
                x2.setIsAromatic(true);
            }
            // The stereo bits map as UP to UP, DOWN to DOWN, and both bits to UP_OR_DOWN; anything
            // else becomes NONE.
            int s1 = mb.getFlags() & MolBond.STEREO1_MASK;
            if (stereo && !threeD && g.dim != 0) {
                bond.setStereo(s1 == MolBond.UP ? IBond.Stereo.UP
                               : s1 == MolBond.DOWN ? IBond.Stereo.DOWN
                               : s1 == (MolBond.UP | MolBond.DOWN) ? IBond.Stereo.UP_OR_DOWN : IBond.Stereo.NONE);
            }
            c.addBond(bond);
        }
        if (stereo && g.dim != 0) {
            try {
                StereoElementFactory f = threeD ? StereoElementFactory.using3DCoordinates(c)
                    : StereoElementFactory.using2DCoordinates(c);
                // If stereo perception throws, the container is returned without stereo elements
                // instead of failing the conversion.
                c.setStereoElements(f.createAll());
            } catch (RuntimeException e) {
                // no stereo elements
            }
        }
        return c;
    }

    /**
     * Computes 2D or 3D coordinates; keeps the tetrahedral stereo (as wedges in 2D).
     */
    static boolean clean(MoleculeGraph g, int dim, String opts) {
        // An empty graph counts as a successful clean.
        if (g.getAtomCount() == 0) {
            return true;
        }
        try {
            if (dim == 3) {
                // Clean3D runs only when CDK's 3D build has succeeded, because of the
                // short-circuit &&.
                return clean3D(g) && beldetia.marvin.modules.Clean3D.clean(g, opts);
            }
            IAtomContainer c = toCdk(g, true);
            StructureDiagramGenerator sdg = new StructureDiagramGenerator();
            sdg.generateCoordinates(c);
            // For example, a CDK bond of length 1.5 becomes 1.5 * 1.54 / 1.5 = 1.54.
            double f = BOND / CDK_BOND;
            for (int i = 0; i < g.getAtomCount(); i++) {
                Point2d p = c.getAtom(i).getPoint2d();
                g.getAtom(i).setXYZ(p.x * f, p.y * f, 0);
            }
            // Bounded by both bond counts, so the loop stops at the shorter list.
            for (int i = 0; i < g.getBondCount() && i < c.getBondCount(); i++) {
                MolBond mb = g.getBond(i);
                IBond bond = c.getBond(i);
                int s = 0;
                IBond.Stereo st = bond.getStereo();
                boolean swap = false;
                if (st == IBond.Stereo.UP || st == IBond.Stereo.UP_INVERTED) {
                    s = MolBond.UP;
                    swap = st == IBond.Stereo.UP_INVERTED;
                } else if (st == IBond.Stereo.DOWN || st == IBond.Stereo.DOWN_INVERTED) {
                    s = MolBond.DOWN;
                    swap = st == IBond.Stereo.DOWN_INVERTED;
                } else if (st == IBond.Stereo.UP_OR_DOWN) {
                    s = MolBond.UP | MolBond.DOWN;
                }
                IAtom begin = bond.getBegin();
                boolean beginIs1 = begin == c.getAtom(g.indexOf(mb.getAtom1()));
                // Swaps the bond's ends when CDK's wedge starts at the model's second atom. That
                // happens when the begin atom is atom 2 with plain UP/DOWN, or atom 1 with an
                // INVERTED wedge; afterwards the wedge starts at atom 1.
                if (s != 0 && (beginIs1 == swap)) {
                    mb.swap();
                }
                // Only the stereo bits are replaced, and the other flags stay; a bond without a
                // wedge in CDK's layout has its stereo bits cleared.
                mb.flags = (mb.flags & ~MolBond.STEREO1_MASK) | s;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Builds 3D coordinates with CDK's ModelBuilder3D, working on a Kekulé copy when any bond is
     * aromatic, and copies back the first getAtomCount() points. It then brings each defined
     * stereocentre back to its recorded parity.
     */
    private static boolean clean3D(MoleculeGraph g) throws Exception {
        if (System.getProperty("cdk.logging.level") == null) {
            // CDK's 3D builder reads its own ring templates, whose old isotope lines it reports
            // as errors on every first use; only its fatal messages are worth showing here.
            System.setProperty("cdk.logging.level", "fatal");
        }
        // Parities are recorded before any coordinate changes, so they can be compared afterwards.
        int[] parity = new int[g.getAtomCount()];
        for (int i = 0; i < parity.length; i++) {
            parity[i] = g.getParity(i);
        }
        MoleculeGraph work = g;
        for (int i = 0; i < g.getBondCount(); i++) {
            if (g.getBond(i).getType() == MolBond.AROMATIC) {
                // the model builder wants a Kekule structure
                work = g.clone();
                work.dearomatize();
                break;
            }
        }
        IAtomContainer c = toCdk(work, false);
        AtomContainerManipulator.percieveAtomTypesAndConfigureAtoms(c);
        // the force field types need the hydrogens; they come after the model's atoms
        AtomContainerManipulator.convertImplicitToExplicitHydrogens(c);
        ModelBuilder3D mb = ModelBuilder3D.getInstance(SilentChemObjectBuilder.getInstance());
        IAtomContainer r = mb.generate3DCoordinates(c, false);
        // The explicit hydrogens are appended after the model's atoms, so indices 0..n-1 still
        // match. A missing 3D point makes the whole call return false, with earlier atoms already
        // moved.
        for (int i = 0; i < g.getAtomCount(); i++) {
            Point3d p = r.getAtom(i).getPoint3d();
            if (p == null) {
                return false;
            }
            g.getAtom(i).setXYZ(p.x, p.y, p.z);
        }
        // keep the configuration of the defined stereocentres: mirror the whole structure
        // if all came out inverted, otherwise invert the wrong ones one by one
        int dim = g.dim;
        g.dim = 3;
        ArrayList<Integer> wrong = new ArrayList<Integer>();
        int defined = 0;
        for (int i = 0; i < parity.length; i++) {
            if (parity[i] == MolAtom.PARITY_ODD || parity[i] == MolAtom.PARITY_EVEN) {
                defined++;
                if (g.getParity(i) != parity[i]) {
                    wrong.add(i);
                }
            }
        }
        // For example, with 3 defined centres all wrong, negating every z inverts all three at
        // once; with 1 of 3 wrong, only that one is reset through Stereo.setParities. With no
        // defined centres, nothing is changed.
        if (defined > 0 && wrong.size() == defined) {
            for (int i = 0; i < g.getAtomCount(); i++) {
                g.getAtom(i).setZ(-g.getAtom(i).getZ());
            }
        } else if (!wrong.isEmpty()) {
            Stereo.setParities(g, parity);
        }
        g.dim = dim;
        return true;
    }

    /**
     * The CIP label of atom i: 'R', 'S' or 0 (none or undefined).
     */
    static char cip(MoleculeGraph g, int i) {
        try {
            IAtomContainer c = toCdk(g, true);
            IAtom focus = c.getAtom(i);
            for (IStereoElement se : c.stereoElements()) {
                if (se instanceof ITetrahedralChirality && ((ITetrahedralChirality) se).getChiralAtom() == focus) {
                    CIPTool.CIP_CHIRALITY ch = CIPTool.getCIPChirality(c, (ITetrahedralChirality) se);
                    return ch == CIPTool.CIP_CHIRALITY.R ? 'R' : (ch == CIPTool.CIP_CHIRALITY.S ? 'S' : 0);
                }
            }
        } catch (RuntimeException e) {
            return 0;
        }
        return 0;
    }
}
