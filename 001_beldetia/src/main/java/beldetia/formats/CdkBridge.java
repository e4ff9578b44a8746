/*
 * Converts molecules to and from CDK atom containers so that CDK can read and write the formats
 * handed to it. toCdk turns each atom into a CDK atom or labelled pseudo atom and each bond into
 * an order with wedge or either-geometry stereo, and can perceive stereo elements from the
 * coordinates. fromCdk and fill go the other way: when the container has no coordinates they
 * compute a 2D layout and scale it to the program's bond length, and they add wedges for stereo
 * elements on coordinates taken from the container. Pseudo-atom labels carry R-group numbers and
 * aliases in both directions, so R2 becomes an R atom of group 2 and back.
 */
package beldetia.formats;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.HashMap;
import java.util.Map;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IChemObjectBuilder;
import org.openscience.cdk.interfaces.IPseudoAtom;
import org.openscience.cdk.interfaces.IStereoElement;
import org.openscience.cdk.layout.StructureDiagramGenerator;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.stereo.StereoElementFactory;

/**
 * Converts between the program's {@link Molecule} and CDK's {@link IAtomContainer}, for the
 * formats that are handed on to CDK (SMILES, CXSMILES, InChI, canonical forms).
 */
class CdkBridge {

    /** CDK lays out 2D structures with bonds of this length. */
    static final double CDK_BOND = 1.5;

    /**
     * One builder shared by every container and atom made here; InchiIO and CoordReader use it
     * too.
     */
    static final IChemObjectBuilder BUILDER = SilentChemObjectBuilder.getInstance();

    private CdkBridge() {
    }

    /**
     * The CDK form of a molecule. Aromatic bonds keep no order and carry the aromatic flag;
     * wedges and coordinates give the stereo elements when <code>stereo</code> is set.
     * @param m the molecule
     * @param stereo whether to perceive stereo elements from the coordinates
     * @return the container
     */
    static IAtomContainer toCdk(Molecule m, boolean stereo) {
        IAtomContainer ac = BUILDER.newAtomContainer();
        int n = m.getAtomCount();
        // Lets the bond loop find the CDK atom for each MolAtom; a bond whose end has no entry is
        // skipped below.
        Map<MolAtom, IAtom> map = new HashMap<MolAtom, IAtom>();
        boolean threeD = m.getDim() == 3;
        // Stereo is perceived only when some atom has a non-zero coordinate, so a molecule with
        // every atom at the origin gets no stereo elements.
        boolean hasCoords = false;
        for (int i = 0; i < n; i++) {
            MolAtom a = m.getAtom(i);
            int z = a.getAtno();
            IAtom ca;
            // Atomic numbers 1 to 109 become element atoms with the molecule's implicit hydrogen
            // count; any other number becomes a pseudo atom with no hydrogens.
            if (z >= 1 && z <= 109) {
                ca = BUILDER.newInstance(IAtom.class, MolAtom.symbolOf(z));
                ca.setAtomicNumber(z);
                ca.setImplicitHydrogenCount(a.getImplicitHcount());
            } else {
                String label;
                // An R atom is labelled with its R-group number, for example R2, or plain R
                // without one; number 117 uses its alias string when it has one, and everything
                // else gets a star.
                if (z == 115) {
                    label = a.getRgroup() > 0 ? "R" + a.getRgroup() : "R";
                } else if (z == 117 && a.getAliasstr() != null) {
                    label = a.getAliasstr();
                } else {
                    label = "*";
                }
                IPseudoAtom pa = BUILDER.newInstance(IPseudoAtom.class, label);
                pa.setImplicitHydrogenCount(0);
                ca = pa;
            }
            ca.setFormalCharge(a.getCharge());
            if (a.getMassno() > 0) {
                ca.setMassNumber(a.getMassno());
            }
            if (a.getAtomMap() > 0) {
                ca.setMapIdx(a.getAtomMap());
            }
            if (a.getX() != 0 || a.getY() != 0 || a.getZ() != 0) {
                hasCoords = true;
            }
            // A 3D molecule fills only the 3D points; any other fills only the 2D points and its z
            // is dropped.
            if (threeD) {
                ca.setPoint3d(new Point3d(a.getX(), a.getY(), a.getZ()));
            } else {
                ca.setPoint2d(new Point2d(a.getX(), a.getY()));
            }
            ac.addAtom(ca);
            // Bonds are built on the atom the container hands back after adding, not on ca, so
            // they refer to the instance the container holds.
            IAtom added = ac.getAtom(ac.getAtomCount() - 1);
            map.put(a, added);
            int rad = a.getRadical();
            // Radical value 1 adds one single electron, 2 or 3 add two, anything else none; a
            // value of 3 calls addSingleElectron twice on this atom's index.
            int ne = rad == 1 ? 1 : rad == 2 || rad == 3 ? 2 : 0;
            for (int k = 0; k < ne; k++) {
                ac.addSingleElectron(ac.getAtomCount() - 1);
            }
        }
        for (int i = 0; i < m.getBondCount(); i++) {
            MolBond b = m.getBond(i);
            IAtom a1 = map.get(b.getAtom1());
            IAtom a2 = map.get(b.getAtom2());
            if (a1 == null || a2 == null) {
                continue;
            }
            IBond cb = BUILDER.newInstance(IBond.class, a1, a2);
            int t = b.getType();
            // Type 4 is aromatic with an unset order and marks both end atoms aromatic; every type
            // other than 2, 3 and 4, 0 and 1 included, becomes single.
            switch (t) {
            case 2:
                cb.setOrder(IBond.Order.DOUBLE);
                break;
            case 3:
                cb.setOrder(IBond.Order.TRIPLE);
                break;
            case 4:
                cb.setOrder(IBond.Order.UNSET);
                cb.setIsAromatic(true);
                a1.setIsAromatic(true);
                a2.setIsAromatic(true);
                break;
            default:
                cb.setOrder(IBond.Order.SINGLE);
                break;
            }
            int f = b.getFlags();
            // Only type 0 and 1 bonds take wedges from the flag bits 0x18: 8 gives up, 16 down, 24
            // either; a double bond gets unknown geometry when its flags hold both 0x20 and 0x40,
            // or 0x80.
            if (t == 1 || t == 0) {
                switch (f & 0x18) {
                case 8:
                    cb.setStereo(IBond.Stereo.UP);
                    break;
                case 16:
                    cb.setStereo(IBond.Stereo.DOWN);
                    break;
                case 24:
                    cb.setStereo(IBond.Stereo.UP_OR_DOWN);
                    break;
                default:
                    break;
                }
            } else if (t == 2 && ((f & 0x60) == 0x60 || (f & 0x80) != 0)) {
                cb.setStereo(IBond.Stereo.E_OR_Z);
            }
            ac.addBond(cb);
        }
        // Runs after the bond loop because the stereo elements are derived from the wedges and
        // coordinates of the bonds just added.
        if (stereo && hasCoords) {
            StereoElementFactory sef = threeD ? StereoElementFactory.using3DCoordinates(ac)
                : StereoElementFactory.using2DCoordinates(ac);
            for (IStereoElement<?, ?> se : sef.createAll()) {
                ac.addStereoElement(se);
            }
        }
        return ac;
    }

    /**
     * Puts wedges on the bonds of given 2D coordinates for the container's stereo elements,
     * with the method CDK's layout uses after computing coordinates.
     */
    private static void assignWedges(IAtomContainer ac) {
        // Any wedge already present ends the method, so wedges read with the structure are kept as
        // they are.
        for (IBond b : ac.bonds()) {
            IBond.Stereo st = b.getStereo();
            if (st == IBond.Stereo.UP || st == IBond.Stereo.DOWN || st == IBond.Stereo.UP_INVERTED
                    || st == IBond.Stereo.DOWN_INVERTED || st == IBond.Stereo.UP_OR_DOWN) {
                return;
            }
        }
        // The CDK class is reached by reflection and made accessible; if it cannot be found or the
        // call fails, the bonds stay without wedges.
        try {
            java.lang.reflect.Method m = Class.forName("org.openscience.cdk.layout.NonplanarBonds")
                .getDeclaredMethod("assign", IAtomContainer.class);
            m.setAccessible(true);
            m.invoke(null, ac);
        } catch (ReflectiveOperationException | RuntimeException ex) {
            // the coordinates stay without wedges
        }
    }

    /**
     * Builds a molecule from a CDK container. Without coordinates, 2D coordinates (with wedges
     * for the stereo elements) are computed.
     * @param ac the container
     * @param layout whether to compute 2D coordinates when there are none
     * @return the molecule
     * @throws MolFormatException if the layout fails
     */
    static Molecule fromCdk(IAtomContainer ac, boolean layout) throws MolFormatException {
        return fill(new Molecule(), ac, layout);
    }

    /**
     * Fills a molecule from a CDK container.
     * @param m the molecule (empty)
     * @param ac the container
     * @param layout whether to compute 2D coordinates when there are none
     * @return the molecule
     * @throws MolFormatException if the layout fails
     */
    static Molecule fill(Molecule m, IAtomContainer ac, boolean layout) throws MolFormatException {
        // Each flag starts true only for a non-empty container and stays true only if every atom
        // has that kind of point; one atom without a 2D point turns has2d off.
        boolean has2d = ac.getAtomCount() > 0;
        boolean has3d = ac.getAtomCount() > 0;
        for (IAtom a : ac.atoms()) {
            has2d &= a.getPoint2d() != null;
            has3d &= a.getPoint3d() != null;
        }
        double scale = 1.0;
        // Layout runs only when no full set of coordinates exists; the CDK coordinates are then
        // scaled by CC_INTERNAL / CDK_BOND, so one CDK bond length becomes one internal bond
        // length.
        if (!has2d && !has3d && layout && ac.getAtomCount() > 0) {
            try {
                StructureDiagramGenerator sdg = new StructureDiagramGenerator();
                sdg.generateCoordinates(ac);
                has2d = true;
                scale = MdlReader.CC_INTERNAL / CDK_BOND;
            } catch (CDKException ex) {
                throw new MolFormatException("Cannot compute coordinates: " + ex.getMessage());
            }
        }
        // The scale check keeps this step to coordinates that came with the container rather than
        // from the layout.
        if (has2d && scale == 1.0 && ac.stereoElements().iterator().hasNext()) {
            assignWedges(ac);
        }
        Map<IAtom, MolAtom> map = new HashMap<IAtom, MolAtom>();
        for (int i = 0; i < ac.getAtomCount(); i++) {
            IAtom ca = ac.getAtom(i);
            MolAtom a;
            // An atom is read as a pseudo atom when CDK marks it so or its atomic number is null
            // or 0; a non-pseudo atom of that kind is treated as the label *.
            if (ca instanceof IPseudoAtom || ca.getAtomicNumber() == null || ca.getAtomicNumber() == 0) {
                String label = ca instanceof IPseudoAtom ? ((IPseudoAtom) ca).getLabel() : "*";
                // Null, empty, * and A labels give number 112, Q gives 113, R with optional digits
                // gives an R atom (R12 gets R-group 12), and any other text gives number 117 with
                // the label as its alias.
                if (label == null || label.equals("*") || label.equals("A") || label.length() == 0) {
                    a = new MolAtom(112);
                } else if (label.equals("Q")) {
                    a = new MolAtom(113);
                } else if (label.matches("R[0-9]*")) {
                    a = new MolAtom(115);
                    if (label.length() > 1) {
                        a.setRgroup(Integer.parseInt(label.substring(1)));
                    }
                } else {
                    a = new MolAtom(117);
                    a.setAliasstr(label);
                }
            } else {
                a = new MolAtom(ca.getAtomicNumber());
            }
            if (ca.getFormalCharge() != null) {
                a.setCharge(ca.getFormalCharge());
            }
            if (ca.getMassNumber() != null) {
                a.setMassno(ca.getMassNumber());
            }
            if (ca.getMapIdx() > 0) {
                a.setAtomMap(ca.getMapIdx());
            }
            // One single electron gives radical 1, two or more give 3.
            int ne = ac.getConnectedSingleElectronsCount(ca);
            if (ne == 1) {
                a.setRadical(1);
            } else if (ne >= 2) {
                a.setRadical(3);
            }
            // 3D points win over 2D ones; 2D points are multiplied by the layout scale and get z =
            // 0.
            if (has3d) {
                Point3d p = ca.getPoint3d();
                a.setXYZ(p.x, p.y, p.z);
            } else if (has2d) {
                Point2d p = ca.getPoint2d();
                a.setXYZ(p.x * scale, p.y * scale, 0);
            }
            m.add(a);
            map.put(ca, a);
        }
        for (IBond cb : ac.bonds()) {
            MolAtom a1 = map.get(cb.getBegin());
            MolAtom a2 = map.get(cb.getEnd());
            int t;
            // The aromatic flag wins over the order; any order but double or triple, UNSET
            // included, becomes type 1.
            if (cb.isAromatic()) {
                t = 4;
            } else if (cb.getOrder() == IBond.Order.DOUBLE) {
                t = 2;
            } else if (cb.getOrder() == IBond.Order.TRIPLE) {
                t = 3;
            } else {
                t = 1;
            }
            IBond.Stereo s = cb.getStereo();
            // Inverted wedges point from the second atom, so the ends are swapped and the wedge is
            // stored as plain up or down from the new first atom.
            if (s == IBond.Stereo.UP_INVERTED || s == IBond.Stereo.DOWN_INVERTED) {
                MolAtom x = a1;
                a1 = a2;
                a2 = x;
                s = s == IBond.Stereo.UP_INVERTED ? IBond.Stereo.UP : IBond.Stereo.DOWN;
            }
            // Stereo is kept as bits in the same value as the type, the reverse of toCdk: 8 up, 16
            // down, 24 either, 0x60 unknown double-bond geometry.
            if (s == IBond.Stereo.UP) {
                t |= 8;
            } else if (s == IBond.Stereo.DOWN) {
                t |= 16;
            } else if (s == IBond.Stereo.UP_OR_DOWN || s == IBond.Stereo.UP_OR_DOWN_INVERTED) {
                t |= 24;
            } else if (s == IBond.Stereo.E_OR_Z) {
                t |= 0x60;
            }
            m.add(new MolBond(a1, a2, t));
        }
        // hydrogen counts that differ from the standard valences (radicals written as [CH3])
        for (int i = 0; i < ac.getAtomCount(); i++) {
            IAtom ca = ac.getAtom(i);
            // A null count leaves the molecule's own value, and pseudo atoms are never changed.
            Integer h = ca.getImplicitHydrogenCount();
            MolAtom a = map.get(ca);
            if (h != null && a.getAtno() >= 1 && a.getAtno() <= 109 && a.getImplicitHcount() != h.intValue()) {
                a.setImplicitHcount(h.intValue());
            }
        }
        // The dimension reports what was filled: 3 for 3D points, 2 for 2D or layout points, 0 for
        // none.
        m.setDim(has3d ? 3 : has2d ? 2 : 0);
        return m;
    }
}
