package beldetia.marvin.sketch;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.MolPainter;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MMidPoint;
import beldetia.struc.graphics.MRectanglePoint;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

public class MolEditor implements Serializable, StereoConstants {

    // 0: default, 1: force translate, 2: force rotate, 3: force 2D->3D rotate
    private int moveMode = 0;

    // 0: plain, 1: around ring or bond
    private int rotMethod = 0;

    private MDocument document;
    private MSelectionDocument selectionDoc;

    private double stickdst;
    private double mergedst;

    boolean mouseInside;
    boolean dragged;
    private int modifiers;

    private double ptrX;
    private double ptrY;
    private double ptrZ;
    private double prevPtrX;
    private double prevPtrY;
    private double prevPtrZ;
    private transient int ptrHistLen;
    private transient double[] ptrHist;
    private transient double ptrPhi; // ptr direction angle based on ptrHist

    public transient Sgroup[] pntSgroups;

    private MolPainter painter;
    private CallbackIface sketchCanvas;

    private transient CTransform3D transformMatrix;

    private MDocument curfrag;
    public MoleculeGraph flyingBondMol;
    boolean curfragMoved;
    boolean canRotCurfrag;
    boolean canMovCurfrag;
    private double curfragR;          // ring r or bond L of curfrag
    private DPoint3 rotO = new DPoint3();  // rot center of rotation
    private double rotateZPhi;

    private double rotate3dPhiX;
    private double rotate3dPhiY;
    private double rotate3dPhi;  // total rotation phi, for 2D->3D rotation

    Molecule atomBranchPiece;
    private Molecule piece;
    private SketchMode sketchMode;

    public boolean bondrawMode; // special rule used in bond drawing only.

    MolAtom jointAtom = null;
    private MolJoin curfragJoin = null;
    private transient DataOutputStream outputStream;

    private DPoint3 getPrevScreenPointerPos() {
        return new DPoint3(prevPtrX, prevPtrY, prevPtrZ);
    }

    /** Gets the difference of mouse position (in model coordinates) */
    public DPoint3 getPointerPosDiff() {
        DPoint3 p = getPointerPos();
        DPoint3 q = getPrevPointerPos();
        return new DPoint3(p.x - q.x, p.y - q.y, p.z - q.z);
    }

    public double getPointerAngleDiff() {
        DPoint3 o = new DPoint3(rotO);
        painter.getRTransformRef().transform(o);
        return Math.atan2(ptrY - o.y, ptrX - o.x)
                - Math.atan2(prevPtrY - o.y, prevPtrX - o.x);
    }

    // Sets the pointer position (in model coordinates)
    public boolean setPointerPos(DPoint3 p) {
        DPoint3 q = getScreenFromMolPos(p);
        return setScreenPointerPos((float) q.x, (float) q.y, (float) q.z);
    }

    /**
     * Records the position before applying it: a 0 tag byte and three floats. Commands 1 to 8 use
     * their own number as the tag, so 0 marks a pointer position in the stream. A write failure is
     * only printed; the position is still applied.
     */
    public synchronized boolean setScreenPointerPos(
            float x, float y, float z) {
        if (outputStream != null) {
            try {
                outputStream.writeByte(0);
                outputStream.writeFloat(x);
                outputStream.writeFloat(y);
                outputStream.writeFloat(z);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return setScreenPointerPos0(x, y, z);
    }

    /**
     * Applies a position without recording it. ptrHist must be non-null with an even length of at
     * least 2; it holds x,y pairs, newest first.
     */
    public boolean setScreenPointerPos0(float x, float y, float z) {
        boolean sketchModePointerMove;
        // save the previous position of the pointer
        // hist[0] contains the last position
        System.arraycopy(ptrHist, 0, ptrHist, 2, ptrHist.length - 2);
        if (ptrHistLen < ptrHist.length / 2) {
            ptrHistLen++;
        }
        ptrHist[0] = x;
        ptrHist[1] = y;

        prevPtrX = ptrX;
        prevPtrY = ptrY;
        prevPtrZ = ptrZ;
        ptrX = x;
        ptrY = y;
        ptrZ = z;
        int i;
        // Takes the direction from the newest history point lying more than 1 screen unit (squared
        // distance > 1) from the current position. Jitter smaller than that does not change
        // ptrPhi.
        for (i = 1; i < ptrHistLen; i++) {
            // find first sufficiently far point that isn't
            // close to the last point
            double dx = (ptrX - ptrHist[2 * i]);
            double dy = (ptrY - ptrHist[2 * i + 1]);
            double r = dx * dx + dy * dy;
            if (r > 1) {
                ptrPhi = Math.atan2(dy, dx);
                break;
            }
        }
        // Every stored point was within 1 unit, so the oldest one is used. If either component is
        // zero, ptrPhi keeps its previous value.
        if (i == ptrHistLen && ptrHistLen > 1) {
            double px = (ptrHist[2 * ptrHistLen - 2] - ptrX);
            double py = (ptrHist[2 * ptrHistLen - 1] - ptrY);
            if (px != 0 && py != 0) {
                // all were close, use the oldest
                ptrPhi = Math.atan2(py, px);
            }
        }
        MoleculeGraph mg = document.getMainMoleculeGraph();
        // Sketch-mode state is updated under the main molecule's lock, as in the other pointer
        // handlers.
        synchronized (mg.getLock()) {
            sketchModePointerMove = initAtNewPos();
        }
        return sketchModePointerMove;
    }

    public boolean setPointerPos0(DPoint3 p) {
        DPoint3 q = getScreenFromMolPos(p);
        return setScreenPointerPos0((float) q.x, (float) q.y, (float) q.z);
    }

    private boolean initAtNewPos() {
        boolean sketchModePointerMove;
        Molecule mol = getMol();
        // If the current fragment is empty, then there is no join.
        MoleculeGraph mcf = curfrag.getMainMoleculeGraph();
        CTransform3D trot = painter.getRTransformRef();
        // Distances are scaled by 1.54, the same unit prepareToRotateCurfrag divides by. An empty
        // fragment gets no join.
        curfragJoin = curfrag.isEmpty() ? null :
                new MolJoin(mol, mcf, stickdst * 1.54, mergedst * 1.54,
                        jointAtom, trot);

        // Without a piece, only the pointed atom or bond is updated.
        if (piece == null) {
            return pntAB(true);
        }
        MoleculeSM.moveTo(getPointerPos(), piece);
        canMovCurfrag = false;
        canRotCurfrag = false;

        if (bondrawMode) {
            if (piece != null &&
                    (piece.isBond() ||
                            atomBranchPiece != null &&
                                    atomBranchPiece.isAtom())) {

                int t = piece.getBond(0).getType();
                MolBond b = curfrag.getMainMoleculeGraph().getBond(0);
                // Keeps the flying bond and the fragment's first bond at the piece's bond type. A
                // changed type requests a repaint.
                if (b.getType() != t) {
                    flyingBondMol.getBond(0).setType(t);
                    b.setType(t);
                    sketchModePointerMove = true;
                } else {
                    sketchModePointerMove = false;
                }
            } else {
                clearCurfrag();
                bondrawMode = false;
                sketchModePointerMove = false;
            }
        } else {
            sketchModePointerMove = false;
        }
        return sketchModePointerMove;
    }

    /**
     * Records the command byte and only the low 8 bits of mod. A replayed stream sees just those
     * bits.
     */
    public synchronized int command(int cmd, int mod) {
        if (outputStream != null) {
            try {
                outputStream.writeByte(cmd);
                outputStream.writeByte((byte) (mod & 0xff));
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return command0(cmd, mod);
    }

    /**
     * Returns -1 for unknown commands. Pointer and enter/exit handlers return 1 to request a
     * repaint and 0 otherwise.
     */
    private int command0(int cmd, int mod) {
        int ret = -1;
        switch (cmd) {
            case 1: // pointer move
                return pointerMove0(mod);

            case 2: // pointer drag
                return pointerDrag0(mod);

            case 3: // pointer enter
                return pointerEnterExit0(true);

            case 4: // pointer exit
                return pointerEnterExit0(false);

            case 5: // button down
                return buttonDown0(false, mod);

            case 6: // double click
                return buttonDown0(true, mod);

            case 7: // button up
                return sketchMode.buttonUp(mod, true);

            case 8: // modifier key change
                ret = sketchMode.modkeyChange(mod);
                // The mode handles the key change before the stored modifiers are updated.
                modifiers = mod;
                break;
            default:
        }
        return ret;
    }

    private int pointerMove0(int mod) {
        MoleculeGraph mg = document.getMainMoleculeGraph();
        synchronized (mg.getLock()) {
            // A sketch mode returning true indicates its wish to
            // REPAINT the screen.
            return sketchMode.pointerMove(mod) ? 1 : 0;
        }
    }

    /**
     * Returns false, doing nothing, for an empty fragment or when the pointer moved only along z.
     * transformMatrix is reused and reset here, so it must be non-null.
     */
    boolean moveOrRotateCurfrag(boolean force_rot) {
        if (curfrag.isEmpty()) {
            return false;
        }
        DPoint3 dptr = getPointerPosDiff();
        // all transformations are relative to current position
        if (dptr.x == 0 && dptr.y == 0) {
            return false;
        }

        CTransform3D t = transformMatrix;
        t.setIdentity();
        if (moveMode == 2 && rotMethod == 0) {
            // rotate curfrag in the screen plane
            double df = getPointerAngleDiff();
            // The z rotation is wrapped between the inverse and forward view transforms. This
            // makes it turn in the screen plane, whatever the current view rotation is.
            t.setRotation(0, 0, 1, df);
            CTransform3D t2 = painter.getInvRTransform();
            t2.mul(t);
            t2.mul(painter.getRTransformRef());
            t2.setRotationCenter(rotO);
            t = t2;
            rotateZPhi += df;
        } else if (moveMode == 3) {
            // 2D -> 3D rotation
            getPainter().getScale();
            // Two screen units of pointer travel give one unit of angle. Moving 4 right gives axis
            // (0,-2,0) and phi 2.
            double xphi = (ptrY - prevPtrY) / 2;
            double yphi = (ptrX - prevPtrX) / 2;

            double phi = Math.sqrt(xphi * xphi + yphi * yphi);
            t.setRotation(xphi, -yphi, 0, phi);
            CTransform3D t2 = painter.getInvRTransform();
            t2.mul(t);
            t2.mul(painter.getRTransformRef());
            t2.setRotationCenter(rotO);
            t = t2;
            // Exponential averages weighted 0.95 old, 0.05 new, giving a smoothed rotation
            // direction.
            rotate3dPhiX = rotate3dPhiX * 0.95 + xphi * 0.05;
            rotate3dPhiY = rotate3dPhiY * 0.95 + yphi * 0.05;
            rotate3dPhi += phi;
            Molecule m = getMol();
            // Rotating out of the plane needs 3D coordinates, so the molecule is promoted.
            if (m.getDim() < 3) {
                m.setDim(3);
            }
        } else if (moveMode != 1 && force_rot) {
            prepareToRotateCurfrag(t, dptr);
        } else {
            prepareToMoveCurfrag(t, dptr);
        }

        // move curfrag
        int opts = 0;
        // Option bit 1 is set when the fragment is an empty molecule plus one other object.
        if (curfrag.getObjectCount() == 2 &&
                curfrag.getMainMoleculeGraph().isEmpty()) {
            // the dragged fragment is an empty molecule and a single
            // other object
            opts |= 1;
        }
        curfrag.transform(t, opts, getPainter().getRTransformRef());
        curfragMoved = true;
        return true;
    }

    /**
     * Moves the rotation center with the fragment, so a later rotation still turns around it.
     */
    private void prepareToMoveCurfrag(CTransform3D t, DPoint3 dptr) {
        t.setTranslation(dptr);
        DPoint3 o = rotO;
        o.x += dptr.x;
        o.y += dptr.y;
        o.z += dptr.z;
    }

    private void prepareToRotateCurfrag(CTransform3D t, DPoint3 dptr) {
        // Geometry is computed once. After rotMethod becomes 1, the same center and radius are
        // reused.
        if (rotMethod != 1) {  // init rotation
            Object[] geom = calcRotGeom(curfrag);
            // An atom as the result means there is no rotation center, so the fragment is
            // translated instead.
            if (geom[0] instanceof MolAtom) {
                prepareToMoveCurfrag(t, dptr);
                return;
            }
            rotMethod = 1;
            rotO = (DPoint3) geom[0];
            if (geom.length == 2) {
                curfragR = 1.5 * ((Double) geom[1]);
            }
        }

        moveMode = 2;
        // Damping: distances from the center in 1.54 units, with the product capped at 1. If both
        // distances are 0.77, the angle is scaled by 0.25.
        double r1 = rotO.distance(getPointerPos()) / 1.54;
        double r2 = rotO.distance(getPrevPointerPos()) / 1.54;
        double df;
        // The raw angle difference is not normalized. Crossing the negative x axis around the
        // center gives a step near 2π, which the limit below drops.
        df = (getPointerAngleDiff() * Math.min(r1 * r2, 1.0));
        final double maxPhi = Math.PI / 9; //+-20deg
        // Steps of 20° or more are ignored and leave t as identity, so the pointer jumping near
        // the center cannot spin the fragment.
        if (Math.abs(df) < maxPhi) {
            t.setRotation(0, 0, 1, df);
            t.setRotationCenter(rotO);
            rotateZPhi += df;
        }
    }

    private int pointerDrag0(int mod) {
        boolean dirty = false;
        MoleculeGraph mg = document.getMainMoleculeGraph();
        synchronized (mg.getLock()) {
            dirty = sketchMode.pointerDrag(mod);
            dragged = true;
            return dirty ? 1 : 0;
        }
    }

    /**
     * The copy-drag modifier is bit 8 on macOS and bit 2 elsewhere.
     */
    public boolean isCopyDrag(int mod) {
        return (!Environment.MACOS && ((mod & 2) != 0))
                || (Environment.MACOS &&
                ((mod & 8) != 0));
    }

    /**
     * Builds a sketch mode for dragging a copy of the selection or the pointed object. Returns
     * null if neither applies or if a point has no parent.
     */
    public SketchMode ctrlOptDrag(CallbackIface hourglass, int x, int y) {
        PointedObject po = getPointedObject();
        Molecule mol = null;
        SketchMode sm = null;
        if ((hasSelection() && maybeDnDDrag()) || po instanceof AtomPO ||
                po instanceof BondPO || po instanceof MObjectPO) {
            if (hasSelection() && maybeDnDDrag()) {
                mol = getMolSelection();
                sm = createSM(mol, true, hourglass);
            } else if (po instanceof AtomPO) {
                MolAtom a = ((AtomPO) po).getAtom();
                // The atom is cloned so that its valence check affects only the dragged copy.
                MolAtom ma = (MolAtom) a.clone();
                ma.valenceCheck();
                mol = new Molecule(null, ma);
                sm = new MoleculeSM(this, mol);
            } else if (po instanceof BondPO) {
                MolBond pb = ((BondPO) po).getBond();
                MolAtom a1 = pb.getAtom1();
                MolAtom a2 = pb.getAtom2();
                mol = new Molecule(null, pb);
                mol.add(a1);
                mol.add(a2);
                sm = new MoleculeSM(this, mol);
            } else if (po instanceof MObjectPO) {
                MObject object = ((MObjectPO) po).getMObject();

                // Grabbing a rectangle corner or a line midpoint drags the whole parent shape.
                if (object instanceof MRectanglePoint) {
                    object = ((MRectanglePoint) object).getParentRect();
                } else if (object instanceof MMidPoint) {
                    object = ((MMidPoint) object).getParentLine();
                } else if (object instanceof MPoint) {
                    // A plain point is resolved to the first document object it is a child of.
                    MObject parentObject = null;
                    for (int n = getDocument().getObjectCount(), i = 0;
                         i < n && parentObject == null;
                         ++i) {
                        parentObject = object.isChildOf(
                                getDocument().getObject(i)) ?
                                getDocument().getObject(i) : null;
                    }
                    if (parentObject == null) {
                        return null;
                    }
                    object = parentObject;
                }
                // Clears highlight, drag and focus before cloning, so the original is not left in
                // that state.
                getDocument().unhighlightAll();
                getDocument().setDraggedObject(null);
                getDocument().setFocus(null);

                MObject mo = (MObject) (object.clone());
                mol = new Molecule();
                MDocument mdoc = new MDocument(mol);
                mdoc.addObject(mo);
                sm = (SketchMode) sketchCanvas.callback("createMsm", mol);
            }

            MDocument doc = (mol != null) ? mol.getDocument() : null;
            if (mol != null) {
                CTransform3D t = new CTransform3D();
                t.setIdentity();
                DPoint3 p;
                if (po instanceof MObjectPO) {
                    // Graphical objects are placed at the pointer; molecules are placed at their
                    // center.
                    p = painter.calcMolP(x, y);
                } else {
                    p = (doc != null) ? doc.calcCenter() : mol.calcCenter();
                }

                mol.setLocation(p);
            }
            return sm;
        }
        return null;
    }

    private int pointerEnterExit0(boolean enter) {
        MoleculeGraph mg = document.getMainMoleculeGraph();
        synchronized (mg.getLock()) {
            mouseInside = enter;
            // clear the pointed objects
            setPointedObject(null);
            setPntbond(null);
            pntSgroups = new Sgroup[0];

            if (piece != null && piece.isBond()) {
                pntAB(false);
            }
        }
        // Always requests a repaint, since the pointed objects were cleared.
        return 1;
    }

    private int buttonDown0(boolean dblClick, int mod) {
        // Reset so the mode can tell a click from a drag that moved the fragment.
        curfragMoved = false;
        return sketchMode.buttonDown(dblClick, mod);
    }

    public void rebuildReaction() {
        Molecule mol = getMol();
        RxnMolecule rxmol = RxnMolecule.getReaction(mol);
        if (rxmol != null) {
            rxmol.rebuildStructures();
        }
    }

    /**
     * Only superatom S-group atoms are limited, by their free legal attachment atoms. Other atoms
     * always return true.
     */
    public boolean canHaveMoreBonds(MolAtom a) {
        if (a instanceof SgroupAtom) {
            SgroupAtom sa = (SgroupAtom) a;
            SuperatomSgroup ss = sa.getSgroup();
            MolAtom[] free = ss.getFreeLegalAttachAtoms();
            // return false if there aren't free attachment points
            return free.length != 0;
        }
        return true;
    }

    /**
     * Returns 0 if the module is missing or gives no result.
     */
    int branch(MolAtom atom) {
        CallbackIface module = loadModule("AtomActions", null);
        if (module != null) {
            Integer i = (Integer) module.callback("branch", atom);
            if (i != null) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Not branchable when the piece is an arrow or the atom has no implicit hydrogens. S-group
     * atoms use the attachment-point rule regardless.
     */
    public boolean isBranchable(MolAtom atom) {
        boolean arrow = piece != null && piece.isBond() &&
                piece.getBond(0).isArrow();
        if (atom instanceof SgroupAtom) {
            return canHaveMoreBonds(atom);
        } else if (!arrow && atom.getImplicitHcount() != 0) {
            double x0 = atom.getX();
            double y0 = atom.getY();
            double z0 = atom.getZ();
            // Squared distances are compared, so no square root is needed. An overlapping
            // neighbour or second neighbour makes the atom not branchable.
            final double epsilon = 0.0154;
            final double epsilon2 = epsilon * epsilon;
            for (int i = 0; i < atom.getBondCount(); i++) {
                // case 1: a ligand overlaps the atom
                MolAtom ligand = (MolAtom) atom.getLigand(i);
                double x1 = ligand.getX();
                double y1 = ligand.getY();
                double z1 = ligand.getZ();
                double dx10 = (x1 - x0);
                double dy10 = (y1 - y0);
                double dz10 = (z1 - z0);
                if (dx10 * dx10 + dy10 * dy10 + dz10 * dz10 < epsilon2) {
                    return false;
                }
                for (int j = 0; j < ligand.getBondCount(); j++) {
                    // case 2: a second neighbour overlaps the atom
                    MolAtom second = (MolAtom) ligand.getLigand(j);
                    if (second != atom) {
                        double x2 = second.getX();
                        double y2 = second.getY();
                        double z2 = second.getZ();
                        double dx20 = (x2 - x0);
                        double dy20 = (y2 - y0);
                        double dz20 = (z2 - z0);
                        if (dx20 * dx20 + dy20 * dy20 + dz20 * dz20 < epsilon2) {
                            return false;
                        }
                    }
                }
            }
            return true;
        }
        return false;
    }

    public Molecule getPiece() {
        return piece;
    }

    /**
     * Empty selection: the focused text box or null. For a single-atom selection, an AtomPO is
     * returned; for at most 2 atoms and 1 bond, a BondPO.
     */
    public PointedObject getObjectForMenu() {
        MDocument seldoc = selectionDoc;
        if (seldoc.isEmpty()) { // check for focused MTextBox
            MTextBox tbox = getFocusedMTextBox();
            return (tbox != null) ? new MObjectPO(tbox) : null;
        }
        if (seldoc.isSimpleMolecule()) { // AtomPO, BondPO, Sgroup
            MoleculeGraph mol = seldoc.getMainMoleculeGraph();
            if (mol.isAtom()) {
                return new AtomPO(mol.getAtom(0));
            } else if (mol.getAtomCount() <= 2 && mol.getBondCount() == 1) {
                // single bond or 2 atoms and a bond
                return new BondPO(mol.getBond(0));
            } else { // check Sgroups
                Sgroup sg = null;
                Molecule mol1 = getMol();
                // An S-group is returned only if every selected atom has the same one. If all
                // atoms have none, null is returned.
                for (int i = 0; i < mol.getAtomCount(); i++) {
                    Sgroup g = mol1.findSgroupOf(mol.getAtom(i));
                    if (i == 0) {
                        sg = g;
                    } else if (sg != g) {
                        return null;
                    }
                }
                if (sg != null) {
                    return new SgroupPO(sg);
                }
            }
        } else if (seldoc.getObjectCount() == 2 && // one MolGraph and another
                // MObject
                seldoc.getMainMoleculeGraph().isEmpty()) {
            // An empty molecule plus one object: the object that is not a chemical structure.
            for (int i = 0; i < 2; i++) {
                MObject mo = seldoc.getObject(i);
                if (!(mo instanceof MChemicalStruct)) {
                    return createMObjectPO(mo);
                }
            }
        }
        return null;
    }

    public PointedObject getObjectForPopup() {
        PointedObject po = getObjectForMenu();
        if (po != null) {
            return po;
        }
        // The pointed object is used only when nothing is selected.
        return selectionDoc.isEmpty() ? getPointedObject() : null;
    }

}
