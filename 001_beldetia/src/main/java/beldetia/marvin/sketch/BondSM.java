package beldetia.marvin.sketch;

import beldetia.marvin.util.MolPainter;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoConstants;

import java.awt.Graphics;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * <p>Creates a new Bond Sketcher Object. The Bond Sketcher Object has
 * only type information. The bond can be given to editing
 * session where it can draw single, double, triple and the
 * repeatable wedge types of bonds.
 */

public
class BondSM extends SketchMode implements StereoConstants {
    private static final long serialVersionUID = 6282033706405196916L;

    /**
     * Both fields are transient and written by hand in writeObject. The two flags below are never
     * written, so after deserialization they are false.
     */
    private transient MolBond bond;
    private transient DPoint3 origin=new DPoint3(0,0,0);
    /**
     * Set by a single-bond click on an existing bond and cleared by pointerMove. While set, the
     * next click on a bond increments its type even if that type differs from this tool's type.
     */
    private boolean incType=false;
    /**
     * Records that this tool turned a double bond into a single one, so the next click on that
     * bond jumps straight to triple instead of double.
     */
    private boolean wasDoubleBeforeClick=false;

    /**
     * Initializes new BondSM with given bond flags.
     * @param flags bond flags (type, stereo, ...)
     */

    public BondSM(MolEditor e,int flags) { 
        super(e);
        bond = new MolBond(null,null,flags);
    }

    public BondSM(MolEditor e, MolBond b) { 
        super(e);
        bond = b;
    }

    /**
     * Clone constructor. All the contained information is cloned.
     * @param sm the sketcher to be cloned
     */

    protected BondSM(BondSM sm) {
        super(sm);
        // This is a deep copy. containedObjectEquals compares bonds by identity, so a clone never
        // matches its source.
        bond = (MolBond)sm.bond.clone();
        origin = (DPoint3)sm.origin.clone();
        incType = sm.incType;
        wasDoubleBeforeClick = sm.wasDoubleBeforeClick;
    }

    public int getType() {
        return bond.getType();
    }

    public void setType(int type) {
        bond.setType(type);
    }

    public boolean containedObjectEquals(SketchMode o) {
        // Compares by reference: only sketch modes sharing the same MolBond instance match.
        return o != null && o instanceof BondSM && ((BondSM)o).bond == bond;
    }

    public Object clone() { return new BondSM(this); }

    /**
     * Returns a Molecule constructed by the Sketcher Object.
     * The molecule with the correct type bond between two new atoms is
     * returned
     * @return a Molecule, representing the type of the current 
     * Sketcher Object
     */
    
    public Molecule getMol() {
        // A new molecule is built on every call, so callers may modify the result freely.
        Molecule m = createBondMol(bond.getFlags());
        m.moveTo(origin);
        return m;
    }
    
    public void moveTo(DPoint3 o) {
        origin = (DPoint3)o.clone();
    }

    /**
     * The atoms at -0.77 and +0.77 give a bond 1.54 long, centred on the origin.
     */
    public static Molecule createBondMol(int f) {
        MolAtom a1 = new MolAtom(-0.77,0.0);
        MolAtom a2 = new MolAtom(0.77,0.0);
        return createBondMol(f,a1,a2);
    }
    
    public static Molecule createBondMol(int f,MolAtom a1,MolAtom a2) {
        MolBond b = new MolBond(a1,a2,f);
        Molecule m = new Molecule(null,b);
        m.add(a1);
        m.add(a2);
        
        return m;
    }

    /**
     * Indicates, to which type of object this sketcher can point to.
     * @return true, if it can bond an atoms on screen
     */
    
    public boolean canPointToAtom() { return true; }
    public boolean canPointToBond() { return true; }

    public boolean canPointToSgroup() { return true; }

    public
    void hilitJoins(MolJoin j, MolPainter p, MoleculeGraph m, 
                    MoleculeGraph frag, double sr, Graphics g) {
        j.hilitJoins(p,m,frag,sr,g);
    }

    public boolean isFloatingObjectPainted() {
	    return super.isFloatingObjectPainted() && getEditor().isBondDraggedAlong();
    }
    /**
     * Modifies the pointed bond, or starts to build up a new bond
     * at the pointer position.
     * @param dblClick whether it is a double click
     * @param modifiers the modifier keys
     * @return the state of the world after the click
     * (0, none of the modes are changed, 1 if the tool was used once,
     * 2 if the tool changed its state)
     * 
     * @see BondSM#buttonUp(int, boolean)
     */
    public int buttonDown(boolean dblClick, int modifiers) { 
        MolEditor medit = getEditor();
        if (medit.isMoveModePersistent())
            return 0;
        Molecule mol = medit.getMol();
        medit.getSelectionMolecule();
        int     ret    = 0;
        boolean changed = false;

        medit.setMoveMode(0,false);

        // An empty current fragment means no bond is being built, so this press starts or modifies
        // one. Otherwise the press ends the bond being built.
        if (medit.getCurfrag().isEmpty()) {
            synchronized (mol.getLock()) {
                medit.edit0(14);

                PointedObject po = medit.getPointedObject();
                MolBond pbond = po!=null && po instanceof BondPO ? 
                    ((BondPO)po).getBond() : null;
                
                if (pbond != null) {

                    // Algorithm for modifying pointed bond's geometry:
                    //
                    //    if(this_bond.stereo)
                    //    act_bond.type = this_bond.type and act_bond.stero := this_bond.stereo
                    //    else 
                    //      if (this_bond.topo != 0)
                    //      act_bond.topo := this.bond.topo != act.bond.topo
                    //      act_bond.stereo := 0
                    //      act_bond.type=this_bond.bond
                    //      else 
                    //        if act_bond.type < (1..3) && act_bond.type =this_bond.type && !incType) //!!!
                    //        act_bond.type++
                    //        else
                    //        act_bond.stereo := 0
                    //        act_bond.type=this_bond.bond

                    int flags = bond.getFlags();
                    // Bit layout: bits 0-2 hold the bond type, 0x1f8 holds the stereo bits
                    // including the stereo-care bit 0x100, and 0x600 holds the topology bits.
                    int t = flags&7;
                    int stereo = flags&0x1f8;
                    int topo = flags&0x600;
                    int stereoCare = flags&0x100;

                    int pflags = pbond.getFlags();
                    int pt = pflags&7;
                    int pstereo = pflags&0x1f8;
                    int pstereo1 = pflags&0x1f8;
                    int ptopo = pflags&0x600;
                    int pstereoCare = pflags&0x100;

                    if (stereo!=0) {
                        if(stereoCare == 0) {
                            // Clicking a wedge bond with the same wedge tool reverses its
                            // direction instead of reassigning it.
                            if (pt == t && pstereo == stereo && pstereo1 != 0) {
                                pbond.swap();
                            } else {
                                pbond.setType(t);
                                // Mask 0xf8 copies the stereo bits but leaves the stereo-care bit
                                // 0x100 alone.
                                pbond.setFlags(flags,0xf8);
                            }
                        } else {
                            if (t != MolBond.SINGLE)
                                pflags = (flags&~7)|t;
                            // The stereo-care tool toggles bit 0x100 on the pointed bond.
                            pbond.setFlags(pstereoCare!=0 ? pflags&~stereoCare : pflags|stereoCare);
                        }
                    } else {
                        if (topo!=0) {
                            // Using the same topology tool again clears the topology. A different
                            // topology tool replaces it.
                            pbond.setFlags(ptopo==topo ? 0 : topo, 0x600);
                            if (t != MolBond.SINGLE)
                                pbond.setType(t);
                        } else {
                            // Increments only single or double, non-stereo bonds. Triple is
                            // excluded, so it is the ceiling.
                            if ((incType || pt == t) && pt >= MolBond.SINGLE && pt < MolBond.TRIPLE && pstereo == 0) {
                                pbond.setFlags(0,0x1f8);

                                // Example: a double bond clicked with the single tool becomes
                                // single and sets the flag. The next click makes it triple, not
                                // double.
                                if (wasDoubleBeforeClick && pt == MolBond.SINGLE) {
                                    pt = MolBond.TRIPLE;
                                    wasDoubleBeforeClick = false;
                                } else {
                                    pt++;
                                }
                                pbond.setType(pt);
                            } else {
                                if (t == MolBond.SINGLE && pt == MolBond.DOUBLE && !incType)
                                    wasDoubleBeforeClick = true;

                                // The stereo-care bit survives the stereo reset unless the tool
                                // type is single or 6.
                                if (t == MolBond.SINGLE || t == 6)
                                    pstereoCare = 0;
                                pbond.setFlags(pstereoCare,0x1f8);
                                pbond.setType(t);
                            }
                        }
                    }

                    // Every later click on a bond, until the pointer moves, goes through the
                    // increment branch.
                    if (t == MolBond.SINGLE) {
                        incType = true;
                    }
                    medit.ungroupSgroupOf(pbond);
                    changed = true;
                    ret = 2;
                } else {
                    // Both new atoms start at the pointer; dragging then moves the second one.
                    DPoint3 p = medit.getPointerPos();
                    MolAtom a1 = new MolAtom(0,p.x,p.y,p.z);
                    MolAtom a2 = new MolAtom(0,p.x,p.y,p.z);

                    MolAtom a = po!=null && po instanceof AtomPO ? ((AtomPO)po).getAtom() : null;
                    
                    // Only starts a bond from empty space or from an atom that MolJoin accepts for
                    // another bond.
                    if (a == null || MolJoin.canBeBound(a))
                        medit.begB(a1,a2);
                }
            }
        } else {
            if (medit.endB())
                ret = 2;
        }

        // Only modifying an existing bond is historized here; building a new bond is not.
        if (changed)
            medit.historize();

        return ret;
    }

    /**
     * Terminates the building of a bond.
     * @param modifiers the modifier keys
     * @param doHist whether the change is historized
     * @return the state of the world after the finish
     * (0, none of the modes are changed, 1 if the tool was used once,
     * 2 if the tool changed its state)
     * 
     * @see BondSM#buttonDown(boolean, int)
     */
    public int buttonUp(int modifiers,boolean doHist) { 
        MolEditor medit = getEditor();
        MDocument cf = medit.getCurfrag();
        
        int ret = 0;

        if (!cf.isEmpty()) {
            double sr;
            double dx;
            double dy;

            synchronized (medit.getMol().getLock()) {
                MoleculeGraph mcf = cf.getMainMoleculeGraph();
                // Bond 0 of the current fragment is the bond under construction. Its first atom is
                // the start point.
                MolBond b  = mcf.getBond(0);
                MolAtom a1 = b.getAtom1();

                DPoint3 pa1 = medit.getScreenFromMolPos(a1.getLocation());
                DPoint3 p = medit.getPointerPos();
                
                dx = p.x-pa1.x;
                dy = p.y-pa1.y;
            }

            // The drag threshold is 1.54 stick lengths, compared squared to avoid a square root.
            // Example: stickdst 20 gives sr 30.8, so a drag past about 30.8 screen units ends the
            // bond.
            sr = medit.getStickdst()*1.54;

            if (medit.getPointedObject() == null || 
                (medit.isDragged() && dx*dx+dy*dy > sr*sr)) {
                if (medit.endB()) {
                    medit.dragged = false;
                    return 2;
                }
            }

            PointedObject po = medit.getPointedObject();
            // A click without a drag, released on an atom, branches from that atom.
            if (po != null && po instanceof AtomPO && !medit.isDragged()) {
                ret = medit.branch(((AtomPO)po).getAtom());
            }
        }

        // Reset on every exit, so the next gesture starts with no drag recorded.
        medit.dragged = false;
	
        return 0;
    }

    public boolean pointerMove(int modifiers) {
        MolEditor e = getEditor();
        MDocument cf = e.getCurfrag();
        e.pntAB(false);
        MoleculeGraph mcf = cf.getMainMoleculeGraph();
        if (mcf.isBond()) {
            e.doB();
        }
        // Moving the pointer ends a click sequence, so increment state does not carry over to
        // another bond.
        incType = false;
        wasDoubleBeforeClick = false;
        return true;
    }

    public boolean pointerDrag(int modifiers) {
        MolEditor e = getEditor();
        MDocument cf = e.getCurfrag();
        MoleculeGraph mcf = cf.getMainMoleculeGraph();
        boolean consumed = false;
        // Drags only while the fragment is exactly the two-atom, one-bond piece begun in
        // buttonDown.
        if (mcf.getAtomCount() == 2 && mcf.getBondCount() == 1) {
            consumed = e.doB();
        }
	return consumed;
    }

    public boolean pointerCopyDrag(int modifiers) { return true; }

    /**
     * Stream format: version byte 0, the bond, then origin x, y and z. readObject must read in
     * this same order.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        final byte version = 0;
        oos.writeByte(version);

        oos.writeObject(bond);

        oos.writeDouble(origin.x);
        oos.writeDouble(origin.y);
        oos.writeDouble(origin.z);
    }

    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        int version = ois.readByte();
        // Refuses streams written by a newer format version.
        if (version > 0) {
            throw new IOException("Cannot deserialize sketcher object with future version ("+version+")");
        }

        bond = (MolBond)ois.readObject();

        double x = ois.readDouble();
        double y = ois.readDouble();
        double z = ois.readDouble();

        origin = new DPoint3(x,y,z);
    }
}
