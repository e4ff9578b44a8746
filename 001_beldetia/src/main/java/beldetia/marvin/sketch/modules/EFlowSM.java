package beldetia.marvin.sketch.modules;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MAtomSetPoint;
import beldetia.struc.graphics.MEFlow;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

/**
 * Sketching module used during electron flow sketching.
 */
public class EFlowSM extends LineSM {

    private static final long serialVersionUID = 7628926124658632381L;

    private transient MEFlow eflow = null;

    private transient Vector positions = null;


    public EFlowSM() {
        this(2);
    }


    /**
     * Deep-copies the sampled positions so the clone can extend its own pointer trail without
     * changing the original's list.
     */
    public EFlowSM(EFlowSM sm) {
        super(sm);
        // Rebinds eflow to the MObject owned by the copy rather than sharing the source module's
        // reference.
        eflow = (MEFlow)getMObject();
        if (sm.positions != null) {
            positions = new Vector();
            for (int i = 0; i < sm.positions.size(); i++) {
                DPoint3 p = (DPoint3)sm.positions.elementAt(i);
                positions.addElement(p.clone());
            }
        }
    }


    protected EFlowSM(int ne) {
        // createLine reads getNumElectrons from this prototype for every arrow it creates; the
        // no-argument constructor passes 2.
        super(new MEFlow(ne), 0);
        eflow = (MEFlow)getMObject();
        // The head size is set on the prototype only; LineSM.initLine copies the prototype's
        // properties into each new arrow.
        eflow.setArrowWidth(MPolyline.HEAD, 0.4);
        eflow.setArrowLength(MPolyline.HEAD, 0.5);
    }


    /**
     * Called by the editor to init the MObject (MEFlow) first time.
     */
    public void initMObject(MObject o) {
        // super runs first so the polyline in LineSM and eflow here refer to the same object.
        super.initMObject(o);
        eflow = (MEFlow)o;
    }


    public MEFlow getEFlow() {
        return eflow;
    }


    public Object clone() {
        return new EFlowSM(this);
    }


    protected void setStartPoint(MPoint p) {
        super.setStartPoint(p);
        if (p != null) {
            // obtain mouse positions to be used for determining the middle point
            // to bend it to
            positions = new Vector();
            // Element 0 is always the start point; updatePosition uses it as the start of the
            // chord.
            positions.addElement(p.getLocation());
            // default bending, keeping the current direction
            double angle = getPolyline().getArcAngle();
            // Keeps the sign of the current bend and resets its size to 120; an angle of exactly 0
            // counts as positive.
            getPolyline().setArcAngle(angle >= 0 ? 120 : -120);
        } else {
            positions = null;
        }
    }


    public boolean pointerMove(int modifiers) {
        // positions is non-null only after a start point is set and until it is cleared.
        if (positions != null) { //building MEFlow - buttonDown was already invoked
            updatePosition();
        }
        return super.pointerMove(modifiers);
    }


    public boolean pointerDrag(int modifiers) {
        if (positions != null) { //building MEFlow - buttonDown was already invoked
            updatePosition();
        }
        return super.pointerDrag(modifiers);
    }


    public boolean pointerCopyDrag(int modifiers) {
        return true;
    }


    /**
     * Called from pointerMove and pointerDrag.
     */
    private void updatePosition() {
        // Every move appends a sample, so the last element is always the current pointer position
        // and the end of the chord.
        positions.addElement(getEditor().getPointerPos());
        int n = positions.size();
        // Needs the start, at least one intermediate sample and the end.
        if (n < 3) {
            return;
        }

        DPoint3 p1 = (DPoint3)positions.elementAt(0);
        DPoint3 p2 = (DPoint3)positions.elementAt(n - 1);

        double x3 = (p1.x + p2.x) / 2;
        double y3 = (p1.y + p2.y) / 2;
        double z3 = (p1.z + p2.z) / 2;
        double r12 = p1.distance(p2);
        // Start and end coincide, so the unit vector is undefined; the current bend is kept.
        if (r12 < 0.000000001) {
            return;
        }
        // unit vector from start to end point
        double e12x = (p2.x - p1.x) / r12;
        double e12y = (p2.y - p1.y) / r12;
        double e12z = (p2.z - p1.z) / r12;

        // Picks the sampled intermediate position closest to the midpoint of
        // the chord, each coordinate weighted by the chord direction.
        DPoint3 p0 = null;
        double bestDist = Double.MAX_VALUE;
        double dist = 0;
        // Only interior samples are candidates, never the two chord ends.
        for (int i = 1; i < n - 1; i++) {
            DPoint3 p = (DPoint3)positions.elementAt(i);
            double dx3 = (p.x - x3) * e12x;
            double dy3 = (p.y - y3) * e12y;
            double dz3 = (p.z - z3) * e12z;
            dist = Math.sqrt(dx3 * dx3 + dy3 * dy3 + dz3 * dz3);

            if (p0 == null || dist < bestDist) {
                p0 = p;
                bestDist = dist;
            }
        }
        double angle = calcCentralAngle(p1, p0, p2);
        // Collinear samples return 0 and leave the bend unchanged; otherwise only the sign is used
        // and the size becomes 150.
        if (angle != 0) {
            getPolyline().setArcAngle(angle > 0 ? 150 : -150);
        }
    }


    /**
     * Calculates and returns the central angle (in radians) of the arc going
     * through the three points, by using the circumcenter of the triangle
     * they form.
     * If the points are aligned the function returns 0 (no valid circle can be created).
     */
    private double calcCentralAngle(DPoint3 p1, DPoint3 p2, DPoint3 p3) {
        // Only x and y are used; z is ignored. The result lies in (-2π, 2π). For example,
        // p1=(1,0), p2=(0,1), p3=(-1,0) give centre (0,0), angle21=3π/2 and angle31=π, so the
        // result is π-2π = -π.
        double r1sq = p1.x * p1.x + p1.y * p1.y;
        double r2sq = p2.x * p2.x + p2.y * p2.y;
        double r3sq = p3.x * p3.x + p3.y * p3.y;
        double a = (r3sq - r1sq) * (p2.y - p1.y) - (r2sq - r1sq) * (p3.y - p1.y);
        double b = 2 * ((p3.x - p1.x) * (p2.y - p1.y) - (p3.y - p1.y) * (p2.x - p1.x));

        if (Math.abs(b) < 0.000000001) { //aligned points->no valid calculation->no circle is fitting
            return 0;
        }
        double x = a / b;

        // the y coordinate of the center is calculated using the point pair
        // with the larger y difference for better precision
        double y12 = p2.y - p1.y;
        double y13 = p3.y - p1.y;

        double y;
        // When b is nonzero, y12 and y13 cannot both be zero, so the chosen divisor is never zero.
        if (Math.abs(y12) > Math.abs(y13)) {
            y = ((r2sq - r1sq - 2 * (p2.x - p1.x) * x) / (2 * y12));
        } else {
            y = ((r3sq - r1sq - 2 * (p3.x - p1.x) * x) / (2 * y13));
        }

        // calculating radius
        double r = Math.sqrt((p1.x - x) * (p1.x - x) + (p1.y - y) * (p1.y - y));
        // calculating polar coordinates
        double phi1 = Math.atan2(p1.y - y, p1.x - x);
        double phi2 = Math.atan2(p2.y - y, p2.x - x);
        double phi3 = Math.atan2(p3.y - y, p3.x - x);

        // Both differences are brought into [0, 2π), measured from p1.
        double angle21 = phi1 - phi2;
        if (angle21 < 0) {
            angle21 += 2 * Math.PI;
        }
        double angle31 = phi1 - phi3;
        if (angle31 < 0) {
            angle31 += 2 * Math.PI;
        }
        // If p2 lies before p3 going from p1, the positive sweep is returned; otherwise the
        // complementary negative sweep is returned.
        return (angle21 < angle31 ? angle31 : angle31 - 2 * Math.PI);
    }


    public MolAtom[] getPointableAtoms(Molecule m) {
        MolAtom[] src = getSourceAtoms();
        // A start on a bond can only point to its own two atoms.
        if (src != null && src.length == 2) {
            return src;
        }

        // Get all atoms
        Vector v = m.getGraphUnion().getNodeVector();

        // With no start point nothing is filtered, and every atom of the graph union is returned.
        MoleculeGraph mg0 = null;
        Sgroup sg0 = null;
        if (src != null) {
            mg0 = (MoleculeGraph)src[0].getParent();
            sg0 = getSgroupContaining(src[0]);
        }

        // Iterates backwards so removeElementAt does not shift atoms that are still unvisited.
        for (int i = v.size() - 1; i >= 0; i--) {
            MolAtom a = (MolAtom)v.elementAt(i);
            if (src != null) {
                if (mg0 != a.getParent()) {
                    v.removeElementAt(i);
                    continue;
                }
                Sgroup sg = getSgroupContaining(a);
                // An atom outside the source's group is kept only if the source is the attach atom
                // of a superatom group, or if the atom itself is the attach atom of its own
                // superatom group.
                if (sg0 != sg) {
                    if (sg == null) {
                        if (sg0 instanceof SuperatomSgroup) {
                            SuperatomSgroup ssg0 = (SuperatomSgroup)sg0;
                            MolAtom a1 = ssg0.findAttachAtom();
                            if (a1 != src[0]) {
                                v.removeElementAt(i);
                            }
                        } else {
                            v.removeElementAt(i);
                        }
                    } else {
                        if (sg instanceof SuperatomSgroup) {
                            SuperatomSgroup ssg = (SuperatomSgroup)sg;
                            MolAtom a1 = ssg.findAttachAtom();
                            if (a != a1) {
                                v.removeElementAt(i);
                            }
                        } else {
                            v.removeElementAt(i);
                        }
                    }
                }
            }
        }

        MolAtom[] atoms = new MolAtom[v.size()];
        v.copyInto(atoms);
        return atoms;
    }


    public boolean canPointToBond() {
        return super.canPointToBond();
    }


    public MolBond[] getPointableBonds(Molecule m) {
        MolAtom[] src = getSourceAtoms();
        if (src != null) {
            MolBond[] bonds;
            // Two source atoms are bonded, because isValidStartPoint requires it. Their shared
            // bond appears once in each atom's list and is skipped twice, hence the -2. For
            // example, atoms with 3 and 4 bonds give 5 entries.
            if (src.length == 1) {
                // Get all bonds of the source atom.
                bonds = new MolBond[src[0].getBondCount()];
                for (int i = 0; i < bonds.length; i++) {
                    bonds[i] = src[0].getBond(i);
                }
            } else {
                // Get all bonds of the source atoms, i.e. get all bonds of the
                // atoms of our selection but filter those out which have both
                // ends in the selection
                bonds = new MolBond[src[0].getBondCount() + src[1].getBondCount() - 2];
                int count = 0;
                for (int i = 0; i < 2; i++) {
                    for (int j = 0; j < src[i].getBondCount(); j++) {
                        MolBond b = src[i].getBond(j);
                        if (b.getAtom1() == src[1 - i] || b.getAtom2() == src[1 - i]) {
                            continue;
                        }
                        bonds[count++] = b;
                    }
                }
            }
            return bonds;
        } else {
            // Get all bonds
            return m.getBondArray();
        }
    }


    public boolean canPointToAtomPair() {
        // Atom pairs become pointable only after a start point exists, so only end points can be
        // pairs.
        return getStartPoint() != null;
    }


    public double getPointedAtomPairMinDstRatio2() {
        return 0.3;
    }


    /**
     * Returns the relative weights used to select the arrow end location
     * when pointing at an atom pair.
     */
    public double[] getAtomPairLocationWeights() {
        return new double[]{0.25, 0.75};
    }


    public MolAtom[][] getPointableAtomPairs(Molecule m) {
        MolAtom[] src = getSourceAtoms();
        if (src != null) {
            // Count the pairs
            int count = countOrFillAtomPairs(m, src, (MolAtom[][])null);

            // Construct the pairs
            MolAtom[][] pairs = new MolAtom[count][];
            // The second pass fills the array sized by the first pass, so both passes must apply
            // identical filters.
            countOrFillAtomPairs(m, src, pairs);

            return pairs;
        }

        return new MolAtom[0][];
    }


    /**
     * Returns the atoms of the start point.
     * @return the current source atoms, or null if there is no start point.
     * Doesn't return a new array.
     */
    private MolAtom[] getSourceAtoms() {
        // The cast relies on isValidStartPoint, which accepts only MAtomSetPoint start points.
        MAtomSetPoint p = (MAtomSetPoint)getStartPoint();
        return p != null ? p.getAtoms() : null;
    }


    private static int countOrFillAtomPairs(MoleculeGraph m, MolAtom[] src, MolAtom[][] pairs) {
        // Iterate atom pairs
        int count = 0;
        // With two source atoms, an atom bonded to neither of them yields two pairs, one for each
        // source atom.
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);

            // Skip Sgroup atoms without exactly one free attachment atom
            if (a.getAtno() == 116) {
                SgroupAtom sga = (SgroupAtom)a;
                SuperatomSgroup supsg = sga.getSgroup();
                MolAtom[] attach = supsg.getFreeLegalAttachAtoms();
                // Only a group with exactly one free attach atom is pointable.
                if (attach.length != 1) {
                    continue;
                }
            }

            // Store if this atom is one of the source atoms
            boolean isSrcAtom = false;

            // Iterate the source atoms
            for (int j = 0; j < src.length; j++) {
                if (src[j] == a) {
                    isSrcAtom = true;
                    break;
                }
            }

            if (!isSrcAtom) {
                for (int j = 0; j < src.length; j++) {
                    // Only non-bonded, acceptable pairs
                    if (!src[j].isBoundTo(a) && isAcceptableAtomPair(src[j], a)) {
                        // Create the pair
                        MolAtom[] pair = new MolAtom[2];
                        pair[0] = src[j];
                        pair[1] = a;

                        // Store or count the new pair
                        if (pairs != null) {
                            pairs[count] = pair;
                        }
                        count++;
                    }
                }
            }
        }
        return count;
    }


    /**
     * Creates an arrow between the given locations. The needed properties
     * are copied from the prototype arrow.
     */
    protected MPolyline createLine(MPoint p1, MPoint p2) {
        MEFlow proto = getEFlow();
        MEFlow l = new MEFlow(p1, p2, proto.getNumElectrons());
        initLine(l);
        return l;
    }


    protected void initLine(MPolyline pl) {
        super.initLine(pl);
        DPoint3 p1 = pl.getPointRef(0, null).getLocation();
        DPoint3 p2 = pl.getPointRef(1, null).getLocation();
        double len = p1.distance(p2);

        CTransform3D trot = getEditor().getPainter().getRTransformRef();
        double angle = pl.getArcAngle();
        // An angle of 0 is treated as negative.
        double sgn = (angle > 0 ? 1 : -1);
        // Arc length is the radius times the angle in radians; for example, radius 1 at 120° gives
        // about 2.09, which needs no widening.
        double l = pl.getArcRadius(trot) * Math.abs(angle * Math.PI / 180);
        // Widen the arc until its length is at least 2.0
        while (l < 2.0) {
            // Closes 10% of the remaining gap to 360° on each pass: 150 → 171 → 189.9, approaching
            // 360 but never reaching it.
            angle = 360 - (360 - Math.abs(angle)) * 0.9;
            pl.setArcAngle(sgn * angle);
            // re-calculate
            l = pl.getArcRadius(trot) * Math.abs(angle * Math.PI / 180);
        }

        // Leave a gap between the arrow ends and the pointed atoms;
        // smaller gap for atom pairs
        double askip = 0.25, bskip = 0.15;
        // Single atoms get the larger gap (0.25) and atom pairs the smaller one (0.15); other
        // point types keep the copied skip.
        for (int i = 0; i < 2; i++) {
            MPoint p = pl.getPointRef(i, null);
            if (p instanceof MAtomSetPoint) {
                MolAtom[] atoms = ((MAtomSetPoint)p).getAtoms();
                pl.setSkip(i, atoms.length == 1 ? askip : bskip);
            }
        }
    }


    protected boolean isValidStartPoint(MPoint p) {
        if (!super.isValidStartPoint(p)) {
            return false;
        }
        if (!(p instanceof MAtomSetPoint)) {
            return false;
        }
        MAtomSetPoint pp = (MAtomSetPoint)p;
        MolAtom[] atoms = pp.getAtoms();
        // A start on a pair must be a bond. isValidEndPoint accepts non-bonded pairs as well.
        if (atoms.length == 2) {
            // Must point to one bond
            if (atoms[0].isBoundTo(atoms[1])) {
                return isAcceptableAtomPair(atoms[0], atoms[1]);
            }
            return false;
        }
        return atoms.length == 1;
    }


    protected boolean isValidEndPoint(MPoint p) {
        if (!super.isValidEndPoint(p)) {
            return false;
        }
        if (!(p instanceof MAtomSetPoint)) {
            return false;
        }
        MAtomSetPoint pp = (MAtomSetPoint)p;
        MolAtom[] atoms = pp.getAtoms();
        if (atoms.length == 2) {
            return isAcceptableAtomPair(atoms[0], atoms[1]);
        }
        return atoms.length == 1;
    }


    private static boolean isAcceptableAtomPair(MolAtom a1, MolAtom a2) {
        // Atoms in different parent graphs are never paired.
        if (a1.getParent() != a2.getParent()) {
            return false;
        }

        // Everything within the same Sgroup/group
        Sgroup sg1 = getSgroupContaining(a1);
        Sgroup sg2 = getSgroupContaining(a2);
        // This also covers both atoms being outside any group.
        if (sg1 == sg2) {
            return true;
        }

        // An Sgroup may only have an endpoint at the attach atom
        if (sg1 != null) {
            if (!(sg1 instanceof SuperatomSgroup)) {
                return false;
            }
            SuperatomSgroup ssg = (SuperatomSgroup)sg1;
            MolAtom aa = ssg.findAttachAtom();
            if (aa != a1) {
                return false;
            }
        }
        if (sg2 != null) {
            if (!(sg2 instanceof SuperatomSgroup)) {
                return false;
            }
            SuperatomSgroup ssg = (SuperatomSgroup)sg2;
            MolAtom aa = ssg.findAttachAtom();
            if (aa != a2) {
                return false;
            }
        }

        return true;
    }


    private static Sgroup getSgroupContaining(MolAtom a) {
        // An atom whose parent is not a Molecule is treated as outside any group.
        MoleculeGraph mg = (MoleculeGraph)a.getParent();
        if (mg instanceof Molecule) {
            Molecule m = (Molecule)mg;
            Sgroup sg = m.findSgroupContaining(a);
            return sg;
        }
        return null;
    }


    private void writeObject(ObjectOutputStream oos) throws IOException {
        // Only the version byte is written; every field of this class is transient.
        oos.writeByte(0); //version number
    }


    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        int version = ois.readByte();
        // Version 0 and lower are accepted; streams from a higher version are rejected.
        if (version > 0) {
            throw new IOException("Cannot deserialize sketcher object with future " +
                                  "version (" + version + ")");
        }
    }

}
