package beldetia.marvin.sketch;

import beldetia.marvin.sketch.modules.ArrowSM;
import beldetia.marvin.util.MolPainter;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MPolyline;
import java.io.Serializable;

/**
 * Editing state behind the sketch: the object under the pointer, the piece waiting to be placed,
 * the flying fragment (curfrag) shown while placing or drawing, and the move or rotate mode used
 * after a join.
 */
public class MolEditor implements Serializable, StereoConstants {


    private transient PointedObject pntObject;
    public transient Sgroup[] pntSgroups;

    private int moveMode = 0;
    private int rotMethod = 0;

    private MDocument document;
    private double stickdst;
    private double mergedst;

    boolean dragged;

    private double ptrX, ptrY, prevPtrX, prevPtrY;

    private MolPainter painter;

    private MDocument curfrag;
    public MoleculeGraph flyingBondMol;

    boolean canRotCurfrag;
    boolean canMovCurfrag;
    private double curfragR;
    private DPoint3 rotO = new DPoint3();
    private double rotateZPhi;

    Molecule atomBranchPiece;

    private Molecule piece;
    private Molecule pieceOriginalObject;
    private SketchMode sketchMode;

    public boolean bondrawMode;
    private double thisBondlen;

    MolAtom jointAtom = null;
    private MolJoin curfragJoin = null;


    /**
     * Returns whether the object has been processed or not.
     * (true, false) means we processed the object and the non overwriter's
     * <code>overwriteX()</code> function returned <code>false</code>, a.k.a.
     * sorry, I don't want to change the object.
     *
     * @param m molecule which describes the object that is pointed.
     * @return {handled, boolean result of overwriteX()}
     */
    private boolean[] pointToObjectAndChangeItsType(Molecule m) {
        MDocument mdoc = m.getDocument();
        boolean handled = false;
        boolean changed = false;
        PointedObject pnto = pntObject;
        // Only a bare molecule or a simple-molecule document is handled, and only an atom piece
        // over an AtomPO or a bond piece over a BondPO; anything else returns {false, false}.
        if (pnto != null && (mdoc == null || mdoc.isSimpleMolecule())) {
            Object ret = null;

            if (m.isAtom() && pnto instanceof AtomPO) {
                ret = getObjectOverwriter().callback("overwriteAtom", new Object[]{pnto, m.getAtom(0)});
                handled = true;
            } else if (m.isBond() && pnto instanceof BondPO) {
                ret = getObjectOverwriter().callback("overwriteBond", new Object[]{pnto, m.getBond(0)});
                handled = true;
            }

            if (ret != null) {
                // The overwriter must return a Boolean or null here; null keeps changed false, and
                // any other type fails at the cast.
                changed = ((Boolean) ret).booleanValue();
            }
        }
        return new boolean[]{handled, changed};
    }



    public void copyDefaultSetColor() {
        if (piece == null) return;
        MDocument to = piece.getDocument();
        // A piece with no document gets a new MDocument built on it, so the set settings have
        // somewhere to go.
        if (to == null) to = new MDocument(piece);

        if (getDocument() != null) {
            to.setAtomSetColorMode(0,getDocument().getAtomSetColorMode(0));
            // The set 0 RGB is copied only when the source colour mode is 1; for any other mode
            // the target keeps its own RGB.
            if (getDocument().getAtomSetColorMode(0) == 1) {
                to.setAtomSetRGB(0,getDocument().getAtomSetRGB(0));
            }
            to.setAtomSetFont(0,getDocument().getAtomSetFont(0));
            to.setBondSetColorMode(0,getDocument().getBondSetColorMode(0));
            if (getDocument().getBondSetColorMode(0) == 1) {
                to.setBondSetRGB(0,getDocument().getBondSetRGB(0));
            }
            to.setBondSetThickness(0,getDocument().getBondSetThickness(0));
        }
    }

    void setPiece0(Molecule p, Molecule orig) {
        if (p != null) {
            // The piece is mapped through the painter's inverse rotation, in place, so its
            // coordinates match the unrotated molecule.
            p.transform(painter.getInvRTransformRef());
        }
            piece = p;
            pieceOriginalObject= orig;
    }


    public void setPntbond(MolBond b) {
        PointedObject po = pntObject;
        BondPO bpo = (po instanceof BondPO) ? (BondPO) po : null;
        // A null bond clears the pointed object only when it is a BondPO. Pointing at the bond
        // already held keeps the existing BondPO instead of replacing it.
        if (b == null && bpo != null) {
            setPointedObject(null);
        } else if (b != null && (bpo == null ||
                bpo.getBond() != b)) {
            setPointedObject(new BondPO(b));
        }
    }

    /**
     * Returns the object under the pointer.
     *
     * @return the pointed object
     */
    public PointedObject getPointedObject() {
        return pntObject;
    }


    /**
     * Sets the pointed object.
     *
     * @param po object to point
     */
    public void setPointedObject(PointedObject po) {
        pntObject = po;
    }


    private void reset0() {
        setPointedObject(null);
        setPntbond(null);
        pntSgroups = new Sgroup[0];
        if (sketchMode != null)
            sketchMode.reset();
        canMovCurfrag = false;
        canRotCurfrag = false;
        setMoveMode(0, false);
        jointAtom = null;
        dragged = false;
    }


    public void clearCurfrag() {
        curfrag.clear();
        flyingBondMol = null;
    }


    /**
     * Places the current piece into the molecule under its lock: clone it, join it to the
     * molecule, fix bond lengths and set up the move or rotate mode for the joined fragment. Does
     * nothing when there is no piece.
     */
    void putPiece() {
        Molecule mol = getMol();
        synchronized (mol.getLock()) {
            if (piece == null) {
                return;
            }
            if(!(piece.isEmpty())) {
                document.moveMainMoleculeGraphToFront();
            }
            // When the original has Sgroup ligands, the piece is cloned again from the original
            // and moved to the pointer, replacing the current piece.
            if (pieceOriginalObject != null && pieceOriginalObject.getSgroupLigands() != null) {
                piece = beldetia.marvin.sketch.MoleculeSM.cloneMol(pieceOriginalObject);
                beldetia.marvin.sketch.MoleculeSM.moveTo(getPointerPos(), piece);
                copyDefaultSetColor();
            }
            MoleculeGraph mcf = beldetia.marvin.sketch.MoleculeSM.cloneMol(piece);

            //contract or expand sgroups
            String sgrs = ((Molecule) mcf).getProperty("sgroupState");
            // Sgroup pieces are contracted unless their "sgroupState" property is exactly
            // "expand".
            if (piece.isSgroup() && ((sgrs == null) || !sgrs.equals("expand"))) {
                ((Molecule) mcf).contractSgroups();
            } else if (piece.isSgroup()) {
                ((Molecule) mcf).expandSgroups();
            }


            MDocument mcfdoc = mcf.getDocument();
            if (mcfdoc == null) {
                mcfdoc = new MDocument(mcf);
            }

            setCurfrag(mcfdoc);

            removeSuperfluousAttachmentPoints(mcf);
            
            
            if(mol.getDocument()!=null&&(mcf.getDocument()!=null))
                 mergeSets(mcf.getDocument(),mol.getDocument());
                                  
            // Both join distances are scaled by 1.54, e.g. a stick distance of 0.5 gives a join
            // radius of 0.77.
            MolJoin j = new MolJoin(mol, mcf, stickdst * 1.54, mergedst * 1.54, jointAtom, painter.getRTransformRef());
                        
            curfragJoin = j;
            
            MolAtom[] pri = j != null ? j.getPrimary() : null;
            boolean isAtom = piece.isAtom();
            boolean isProperty = false;
    
    
            if (isAtom) {
                MolAtom a = piece.getAtom(0);
                int atno = a.getAtno();
    
                // Atomic numbers 0, 209 and 210 make the piece a property atom. It is only placed
                // when it joins an existing atom; otherwise the flying fragment is dropped and
                // nothing is added.
                if (atno == 0 || atno == 209 || atno == 210) {
                    isProperty = true;
                    if (pri == null) {
                        bondrawMode = false;
                        clearCurfrag();
                        curfragJoin = null;
                        mcf = null;
                        return;
                    }
                }
    
            }
    
    
            MolAtom atom = null;
            MolAtom patom = null;
    
            if (mcf != null && isAtom) {
                // Primary atoms come in pairs; pri[0] is taken as the piece atom and pri[1] as its
                // partner.
                atom = (pri != null) ? pri[0] : mcf.getAtom(0);
                patom = (pri != null) ? pri[1] : mcf.getAtom(0);
            }
    
    
            //join fragment
            MDocument scf = join(j, curfrag, true, false);
            if (scf != null) {
                mcf = scf.getMainMoleculeGraph();
                setCurfrag(scf);
                restoreNonReactionIfPossible();
                if ((patom != null) && (patom.getAtno() == 115) && rgroupIdOf(atom) == patom.getRgroup())
                    changeAttach((mol.getGraphUnion()).indexOf(atom));
            } else {
                if (atom != null) {
                    atom.valenceCheck();
                }
            }
    
            if (isAtom) {
                // After a merge the piece atom may no longer be in the main graph, so the partner
                // atom is used instead.
                MolAtom a = (document.getMainMoleculeGraph().contains(atom)) ? atom : patom;
                if (a != null && !isProperty) {
                    int nb = a.getEdgeCount();
                    if (nb == 1)
                        correctBondlen1(a); //correcting bond length (the bond whose one end is fixed)
                    else if (nb == 2)
                        correctBondlen2(a); //(the bond whose both ends are fixed)
                }
    
                PointedObject po = getPointedObject();
                if (po != null && po instanceof AtomPO) {
                    MolAtom pa = ((AtomPO) po).getAtom();
                    // If the merge left the pointer on a removed atom at the same spot, point at
                    // the surviving atom.
                    if (pa != a && pa.getLocation().equals(a.getLocation())) {
                        setPointedObject(new AtomPO(a));
                    }
                }
            }
    
            setMoveMode(0, false); //curfrag move or rotate (when joining)
    
            if (pri != null) {
                Object[] g = calcRotGeom(this.curfrag);
                // Only when calcRotGeom returns a centre and a radius does the fragment become
                // movable; otherwise the mode stays 0.
                if (g.length > 1) { //centre and radius of a circle
                    // One join pair gives mode 2, rotating about the joined atom pri[1]; more
                    // pairs give mode 1, about the centre from calcRotGeom.
                    setMoveMode(pri.length == 2 ? 2 : 1, false);
                    if (this.moveMode == 2) {
                        this.rotMethod = 0;
                        MolAtom center = pri[1];
                        rotO.x = center.getX();
                        rotO.y = center.getY();
                        rotO.z = center.getZ();
                        rotateZPhi = 0;
                        jointAtom = center;
                    } else { //moveMode == 1
                        if (g[0] instanceof DPoint3) {
                            DPoint3 p = (DPoint3) g[0];
                            rotO.x = p.x;
                            rotO.y = p.y;
                            rotO.z = p.z;
                        } else if (g[0] instanceof MolAtom) {
                            MolAtom a = (MolAtom) g[0];
                            rotO.x = a.getX();
                            rotO.y = a.getY();
                            rotO.z = a.getZ();
                        }
                    }
                    // The radius entry is expected to be a Double.
                    curfragR = ((Double) g[1]).doubleValue();
                }
            }


        }



    }

    /**
     * Clears attachment points on atoms that are in no R-group and no Sgroup, then rechecks their
     * valence.
     */
    private void removeSuperfluousAttachmentPoints(MoleculeGraph g) {

        MoleculeGraph umol = g.getGraphUnion();

        Molecule mol = g instanceof Molecule ? (Molecule) g : null;
        RgMolecule rgmol = g instanceof RgMolecule ? (RgMolecule) g : null;

        for (int i = 0; i < umol.getAtomCount(); i++) {
            MolAtom a = umol.getAtom(i);

            if (a.getAttach() != 0) {
                boolean inRg = rgmol != null && rgmol.rgroupIndexOf(a) >= 0;
                boolean inSg = mol != null && mol.findSgroupContaining(a) != null;
                if (!(inRg || inSg)) {
                    a.setAttach(0);
                    a.valenceCheck();
                }
            }
        }
    }


    /**
     * Scales the only bond so it has the desired length, keeping the neighbour fixed. Example:
     * neighbour at (0,0,0), atom at (2,0,0), desired 1.5 gives q = 0.75 and moves the atom to
     * (1.5,0,0).
     */
    private void correctBondlen1(MolAtom atom) {
        MolBond bond = atom.getBond(0);
        MolAtom a = bond.getOtherAtom(atom);
        if (a != null) {
            Molecule mol = getMol();
            double desired = mol.getDesiredLength(bond);
            double actual = bond.getLength();
            double q = desired / actual;
            atom.setXYZ(a.getX() + (atom.getX() - a.getX()) * q, a.getY() + (atom.getY() - a.getY()) * q, a.getZ() + (atom.getZ() - a.getZ()) * q);
        }
    }

    private void correctBondlen2(MolAtom atom) {
    }

    void begB(MolAtom a1, MolAtom a2) {
        begB(a1, a2, null);
    }

    void begB(Molecule bondMol) {
        begB(bondMol.getAtom(0), bondMol.getAtom(1), bondMol);
    }

    /**
     * Starts drawing the piece's bond 0. An unset end element counts as carbon (6) for the length
     * lookup. When the pointer is on an atom, a1 snaps to it and the length uses its element.
     * Arrows get twice the length.
     */
    private void begB(MolAtom a1, MolAtom a2, Molecule bondMol) {
        Molecule mol = getMol();
        MolBond pb = piece.getBond(0);
        int atno2 = a2.getAtno();
        if (atno2 == 0) {
            atno2 = 6;
        }
        PointedObject po = pntObject;
        if (po != null && po instanceof AtomPO) {
            MolAtom a = ((AtomPO) po).getAtom();
            a1.setLocation(a.getLocation());
            thisBondlen = mol.getDesiredLength(a.getAtno(), atno2, pb.getType());
        } else {
            thisBondlen = mol.getDesiredLength(6, atno2, pb.getType());
        }
        if (pb.isArrow()) {
            thisBondlen *= 2;
        }
        if (bondMol == null) {
            bondMol = BondSM.createBondMol(pb.getFlags(), a1, a2);
        }

        setCurfrag(new MDocument(bondMol));
        // The clone keeps the start atom's placement for doB and can be swapped in by endB to
        // reverse the drawing order.
        flyingBondMol = bondMol.cloneMolecule();
        bondrawMode = true; //drawing bond from atom 1 to atom 2
        doB();
    }

    /**
     * Moves the free end to the pointer and snaps the bond direction to 15 degree steps in screen
     * coordinates, e.g. 50 degrees rounds to 3 steps, giving 45. Returns whether the pointer moved
     * since the previous sample.
     */
    boolean doB() {
        MolAtom a = curfrag.getMainMoleculeGraph().getAtom(1);
        a.setLocation(getPointerPos());
        MolAtom a1 = flyingBondMol.getAtom(0);
        DPoint3 pa = a.getLocation();
        DPoint3 pa1 = a1.getLocation();
        if (a1.isPseudo()) {
            a.setAliasstr(a1.getAliasstr());
        }
        CTransform3D trot = painter.getRTransformRef();
        trot.transform(pa);
        trot.transform(pa1);
        double dx = pa.x - pa1.x, dy = pa.y - pa1.y;
        // A zero offset gives angle 0.
        double f = (dx != 0 || dy != 0) ? Math.atan2(dy, dx) : 0;
        double df = Math.PI / 12; //15 deg
        boolean isArrow = curfrag.getMainMoleculeGraph().getBond(0).isArrow();
        double l = thisBondlen; //bond calculated length
        if (isArrow) {
            l = Math.sqrt(dx * dx + dy * dy); //bond original drawn length
            double d = 0.77;
            // Arrow length is rounded to whole steps of 0.77, with at least one step, e.g. drawn
            // 2.0 gives n = 3 and length 2.31.
            int n = (int) (l / d + 0.5);
            if (n == 0) {
                n = 1;
            }
            l = n * d;
        }
        regularize(a1, flyingBondMol.getAtom(1), l, (Math.round(f / df)) * df);
        return this.ptrX != this.prevPtrX || this.ptrY != this.prevPtrY;
    }

    /**
     * Bond drawing end
     * @return something has happened or not
     */
    public boolean endB() {
        boolean changed = false;
        double sr = stickdst * 1.54, mr = mergedst * 1.54;
        Molecule mol = getMol();
        synchronized (mol.getLock()) {
                    MoleculeGraph mcf = curfrag.getMainMoleculeGraph();
                    CTransform3D trot = painter.getRTransformRef();
                    MolJoin j = new MolJoin(mol, mcf, sr, mr, jointAtom, trot);
                    MolJoin j2 = new MolJoin(mol, flyingBondMol, sr, mr, jointAtom, trot);
            
                    MolAtom[] pri = j.getPrimary();
                    MolAtom[] pri2 = j2.getPrimary();
            
                    MolAtom a1 = mcf.getAtom(0), a2 = mcf.getAtom(1);
                    boolean a2isnew = !mol.contains(a2);
            
                    // With no join, or with a1 as the joined atom, the reversed clone is used so
                    // the bond is drawn from the joined end.
                    if (pri == null || (pri.length == 2 && pri[1] == a1)) {
                        //a1 is pointed (both a1 and a2 are pointed)
                        //setting drawing order (a2 - a1) instead of (a1 - a2)
                        setCurfrag(new MDocument(flyingBondMol));
                        mcf = flyingBondMol;
                        j = j2;
                        pri = pri2;
                    }
            
                    // Returning here skips the cleanup below, so curfrag, bondrawMode and the
                    // pointed bond stay as they are.
                    if (pri != null && pri.length > 2 && !MolJoin.canBeBound(pri[2])) {
                        //multiple-merge but not trivial merge, doing nothing
                        return false;
                    }
            
                    MolBond b = mcf.getBond(0);
                    a1 = b.getAtom1();
                    a2 = b.getAtom2();
                    DPoint3 pa1 = a1.getLocation();
                    DPoint3 pa2 = a2.getLocation();
                    trot.transform(pa1);
                    trot.transform(pa2);
                    double lscr = pa1.distance(pa2);
                    double dx = ptrX - pa2.x, dy = ptrY - pa2.y;
                    double dx1 = ptrX - pa1.x, dy1 = ptrY - pa1.y;
                    double drsq1 = dx1 * dx1 + dy1 * dy1;
                    int connections = pri != null ? pri.length / 2 : 0;
                    boolean a2isjoin = connections != 0 && (pri[1] == a2 || (connections == 2 && pri[3] == a2));
                    boolean isArrow = b.isArrow();
                    if (isArrow) {
                        changed = endArrowDrawing(mol, b, connections, pri);
                    } else if (drsq1 > .25 * lscr || !dragged) {
                        if (connections == 0) {
                             //adding a bond drawn far from the document
                            if (a1.getAtno() == 0) {
                                a1.setAtno(6);
                            }
                            if (a2.getAtno() == 0) {
                                a2.setAtno(6);
                                PointedObject po = pntObject;
                                // A click near the start that points at no atom gives a default
                                // bond at 30 degrees. For lscr = 1 the end moves by -0.134 in x
                                // and +0.5 in y on screen, then is mapped back.
                                if (drsq1 < sr * sr && !isArrow
                                        && (po == null || !(po instanceof AtomPO))) {
                                    pa2.x -= lscr - Math.cos(Math.PI / 6) * lscr;
                                    pa2.y += Math.sin(Math.PI / 6) * lscr;
                                    painter.getInvRTransformRef().transform(pa2);
                                    a2.setLocation(pa2);
                                }
                            }
                        } else {
                            if (pri[1] != a1 && (connections == 1 || pri[3] != a1)) {
                                if (a1.getAtno() == 0) {
                                    a1.setAtno(6);
                                }
                            }
                            if (!a2isjoin && a2.getAtno() == 0) {
                                a2.setAtno(6);
                            }
            
                             //resetting the attachment of all joined atoms
                            for (int i = 0; i < pri.length; i++) {
                                MolAtom a = pri[i];
                                if (a != a1 && a != a2) {
                                    int atc = a.getAttach();
                                    if (atc == 1 || atc == 2) {
                                        a.setAttach(0);
                                    } else if (atc == 3) {
                                        a.setAttach(1);
                                    }
                                }
                            }
            
                        }
            
                        // The bond is not appended if the join marks it corrupt.
                        MolBond C[] = j.getCorrupt();
                        boolean okay = true;
                        if (C != null) {
                            for (int i = 0; i < C.length; i++) {
                                if (C[i] == b) {
                                    okay = false;
                                    break;
                                }
                            }
                        }
                        // Bonds no longer on screen than the stick radius are dropped.
                        if (okay && lscr > sr) { //append bond
                             //joining the new curfrag (might be different if a2 is pointed)
                            MDocument scf = join(j, curfrag, true, true);
                            if (scf != null) {
                                setCurfrag(scf);
                            }
                            restoreNonReactionIfPossible();
                            a1.valenceCheck();
                            a2.valenceCheck();
                            // A new, flat a1 bound to a joined a2 takes a2's z so the bond stays
                            // level.
                            if (!j.isJoin(a1) && a1.getZ() == 0 && j.isJoin(a2)) {
                                //corrections to z-coord of new atoms:
                                a1.setZ(a2.getZ());
                            }
            
                            if (pri != null) {
                                for (int i = 0; i < pri.length; i++) {
                                    MolAtom a = pri[i];
                                    // Document atoms taking part in the join lose their implicit
                                    // hydrogens and are rechecked.
                                    if (a != a1 && a != a2 && a.getParent() != mcf) {
                                        a.setImplicitHcount(0);
                                        a.valenceCheck();
                                    }
                                }
                            }
            
                            ungroupSgroupOf(b);
                            changed = true;
            
                        }
                    }
        
                    // A 3D view transform lifts a 2D molecule to 3D.
                    if (mol.getDim() < 3 && isTransform3D()) {
                        mol.setDim(3);
                    }
        }
        if (changed) {
            historize();
        }
        pntAB(false);
        clearCurfrag();
        curfragJoin = null;
        setPntbond(null);
        bondrawMode = false;
        // A branch piece waiting during bond drawing becomes the piece again, placed at the
        // pointer.
        if (atomBranchPiece != null) {
            atomBranchPiece.moveTo(getPointerPos());
            setPiece0(atomBranchPiece, null);
            atomBranchPiece = null;
        }
        return changed;
    }


    /**
     * Turns the main graph into a reaction split by the arrow, rebuilding an existing one. It
     * always returns 2.
     */
    public int endArrowDrawing(MPolyline polyline, DPoint3 startPoint, DPoint3 endPoint) {
        MoleculeGraph mol = getDocument().getMainMoleculeGraph();
        RxnMolecule rxmol = null;
        DPoint3 pos[] = {startPoint, endPoint};

        if (mol instanceof RgMolecule) {
            RgMolecule rgmol = (RgMolecule) mol;
            Molecule m = rgmol.getRoot();
            if (m instanceof RxnMolecule) {
                rxmol = (RxnMolecule) m;
                rxmol.rebuildStructures(pos, rxmol.getReactionArrowType());
            } else {
                rxmol = RxnMolecule.createReaction(mol, pos);
                rxmol.setReactionArrow(polyline);
                rgmol.setRoot(rxmol);
            }
        } else if (mol instanceof RxnMolecule) {
            rxmol = (RxnMolecule) mol;
            // In this branch and the plain-molecule branch, sketchMode must be an ArrowSM.
            int type = ((ArrowSM)sketchMode).getType(); //type of arrow drawn
            rxmol.setReactionArrowType(type); //update if needed;

            rxmol.rebuildStructures(pos, type);
        } else {
            rxmol = RxnMolecule.createReaction(mol, pos);
            rxmol.setReactionArrow(polyline);
            rxmol.setReactionArrowType(((ArrowSM)sketchMode).getType());
            document.setMainMoleculeGraph(rxmol);
        }
        return 2;
    }

    /**
     * Called when an arrow drawn as a bond is finished
     * @param mol the edited molecule
     * @param b the drawn arrow bond
     * @param connections number of joins of the arrow
     * @param pri primary join atoms, or null
     * @return whether something changed
     */
    private boolean endArrowDrawing(Molecule mol, MolBond b, int connections, MolAtom[] pri) {
        boolean changed =false;

        // An arrow joining two atoms maps them to each other: the first atom's map number is kept,
        // or a free one is found when it is 0. pri[2] gets that number over any it had. One
        // connection changes nothing and returns false.
        if (connections == 2) {

            int aamap;
            aamap = pri[0].getAtomMap();
            if (aamap == 0) {
                aamap = findFreeAtomMap();
            }

            pri[0].setAtomMap(aamap);

            //now maps the atom in piece
            pri[2].setAtomMap(aamap);
            changed = true;

        } else if (connections == 0) {

            RxnMolecule rxmol = null;
            DPoint3 arw[] = new DPoint3[2];
            arw[0] = b.getAtom1().getLocation();
            arw[1] = b.getAtom2().getLocation();
            int btype = b.getType();
            if (mol instanceof RgMolecule) {
                RgMolecule rgmol = (RgMolecule) mol;
                Molecule m = rgmol.getRoot();
                if (m instanceof RxnMolecule) {
                    rxmol = (RxnMolecule) m;
                    rxmol.rebuildStructures(arw,btype);                    
                } else {
                    rxmol = RxnMolecule.createReaction(m, arw, btype);
                    rgmol.setRoot(rxmol);
                }
                changed =true;
            } else  if (mol instanceof RxnMolecule) {
                rxmol = (RxnMolecule) mol;
                rxmol.rebuildStructures(arw,btype);                    
            } else {
                rxmol = RxnMolecule.createReaction(mol, arw, btype);
                document.setMainMoleculeGraph( rxmol );
            }
            changed =true;
        }

        return changed;
    }

    

    
}
