/*
 * Sketch mode for placing one atom, which can also draw a bond from it. A press on a bond hands
 * that press and its release to a lazily created BondSM, tracked by inBondMode. Otherwise
 * buttonDown either drops the atom piece or, when branching applies, stores the atom in the
 * editor's atomBranchPiece. It then swaps the piece for a two-atom bond molecule and starts a bond
 * drag. buttonUp consumes that state: it restores and places the atom on a click, or ends or
 * branches the bond on a drag. Without a branch it joins or discards the current fragment and
 * records history.
 */
package beldetia.marvin.sketch;

import beldetia.marvin.util.MolPainter;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.awt.Graphics;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * <I>SketchMode</I> that handles both atoms and bonds
 */
public class AtomSM
	extends SketchMode
{
private static final long serialVersionUID = -5009627643303957609L;
private transient MolAtom atom;
/**
 * Created on the first press over a bond and reused for later ones.
 */
private transient BondSM bondSM = null;
/**
 * True from a press on a bond until the next release or pointer event, so the release reaches
 * bondSM.
 */
private transient boolean inBondMode = false;

public AtomSM(MolEditor ed,MolAtom a)
	{
	super(ed);
	atom = a;
	}


//Redefined methods of SketchMode
public boolean containedObjectEquals(SketchMode o)
	{
	// Compares atoms by identity, not by content.
	return o != null && o instanceof AtomSM && ((AtomSM)o).getAtom() == atom;
	}


public Object	clone()
	{
	AtomSM so = new AtomSM(getEditor(), (MolAtom)atom.clone());
	return so;
	}


public MolAtom		getAtom()
	{
	return atom;
	}


/**
 * Builds a one-atom molecule from a clone placed at the origin, then moves the molecule to the
 * atom's original location; the stored atom is left untouched.
 */
public Molecule getMol()
	{
	MolAtom a = (MolAtom)atom.clone();
	DPoint3 o = a.getLocation();
	a.setXYZ(0.,0.,0.);
	Molecule m = new Molecule(null, a);

	m.moveTo(o);

	return m;
	}


public boolean	canPointToAtom()
	{
	return true;
	}


public boolean	canPointToBond()
	{
	return true;
	}


/**
 * Join highlighting is turned off only while the pointer is over a bond.
 */
public boolean  isCurrentJoinHighlighted()
	{
	MolEditor med = getEditor();
	PointedObject po = med.getPointedObject();
	return (po == null || !(po instanceof BondPO));
	}

public boolean	canPointToSgroup()
	{
	return true;
	}

public void	moveTo(DPoint3 o)
        {
	atom.setLocation(o);
        }


public void	hilitJoins(MolJoin j, MolPainter p, MoleculeGraph m,
		MoleculeGraph frag, double sr, Graphics g)
	{
	if (!willBranchAtButtonPress())
		j.hilitJoins(p, m, frag, sr, g);
	}


/**
 * True only when the piece is a single atom with a nonzero atomic number that can take another
 * bond. The pointer must also be over nothing, or over an atom that can take another bond. Over a
 * bond or any other object it is false.
 */
public boolean	willBranchAtButtonPress()
	{
	MolEditor medit = getEditor();
	Molecule piece = medit.getPiece();
	if (piece.isAtom())
		{
                MolAtom a = piece.getAtom(0);
		PointedObject po = medit.getPointedObject();
		if (po == null || po instanceof AtomPO)
                {
                MolAtom pnta = po!=null ? ((AtomPO)po).getAtom() : null;
			if (a != null && a.getAtno() != 0 && 
                            (pnta == null || medit.canHaveMoreBonds(pnta)))//We point to someting which can be bonded by the piece
                                if (medit.canHaveMoreBonds(a))//Can the piece create a bond?
                                    return true;
			}
		}
	return false;
	}


/**
 * Returns 1 after a press delegated to BondSM when that mode returns 1, after dropping a non-atom
 * or zero-number piece, or after starting a branch. It returns 2 when either end cannot take a
 * bond, in which case the piece is dropped. It returns 0 when no branch starts.
 */
public int	buttonDown(boolean dubl, int modifiers)
        // called when button is pressed
	{
	MolEditor medit = getEditor();
        medit.edit0(14);

        Molecule piece = medit.getPiece();
	MolAtom a = piece.isAtom() ? piece.getAtom(0) : null;
	PointedObject po = medit.getPointedObject();
	if (po instanceof BondPO){
		BondSM sm = bondSM;
		if (sm == null)
			bondSM = sm = new BondSM(medit,medit.getLastBondFlags());
		inBondMode = true;
		return sm.buttonDown(dubl, modifiers);
	}
        MolAtom pnta = (po!=null && po instanceof AtomPO) ? ((AtomPO)po).getAtom() : null;
	if (a != null && a.getAtno() != 0)
	{

		if ((pnta != null && !medit.canHaveMoreBonds(pnta)) || 
				(pnta == null && !medit.canHaveMoreBonds(piece.getAtom(0))))
		{
			medit.putPiece();
			return 2;
		}
		synchronized (medit.getMol().getLock())
		{
			MolAtom a1;
			// Over an existing atom the first end is a placeholder atom of number 0 at the origin;
			// over empty space it is a clone of the piece atom.
			if (pnta != null){
				a1 = new MolAtom(0);
				a1.setXYZ(0,0,0);
			}
			else {
				a1 = (MolAtom)piece.getAtom(0).clone();
				// Setting the pointed object here makes the willBranchAtButtonPress check below
				// test this clone instead of empty space.
				medit.setPointedObject(new AtomPO(a1));
			}
			MolAtom a2 = (MolAtom)piece.getAtom(0).clone();
			if (willBranchAtButtonPress())
			{
				Molecule m = BondSM.createBondMol(medit.getLastBondFlags(),
					a1, a2);
				medit.atomBranchPiece = getMol();
                                a2.setXYZ(0,0,0);//Move back to 0,0,0
				Molecule newMol = (Molecule)m.clone();
				if (piece != null)
				{
					MDocument mdoc = newMol.getDocument();
					if (mdoc == null)
						mdoc = new MDocument(newMol);
					// The new piece receives the document sets of the old piece, so they survive
					// the swap to the bond molecule.
					mdoc.cloneSets(piece.getDocument());
				}
				medit.setPiece0(newMol,m);
				medit.begB((Molecule)m.clone());
				
				return 1;
			}
		}
		return 0;
	}
	else
	{
		medit.putPiece();
	}
	return 1;
	}


/**
 * In persistent move mode it returns 0 at once, leaving dragged and inBondMode as they are.
 */
public int buttonUp(int modifiers, boolean doHist)
        // called when button is released
	{
	MolEditor medit = getEditor();
        if ( medit.isMoveModePersistent() )
            return 0;

	Object molLock = medit.getMol().getLock();
	int rv = 0;
	if (inBondMode) {
		inBondMode = false;
		if (bondSM != null)
			return bondSM.buttonUp(modifiers,doHist);
	}
	MDocument cf = medit.getCurfrag();
	PointedObject po = medit.getPointedObject();
        MolAtom patom = (po!=null && po instanceof AtomPO)
            ? ((AtomPO)po).getAtom() : null;
	
	if (!cf.isEmpty() && medit.atomBranchPiece != null)
	{
		synchronized (molLock)
		{
			MoleculeGraph mcf = cf.getMainMoleculeGraph();
			MolBond b = mcf.getBond(0);
			MolAtom a1 = b.getAtom1();
			DPoint3 pa1 = medit.getScreenFromMolPos(a1.getLocation());
			DPoint3 ptr = medit.getScreenPointerPos();
			double dx = ptr.x-pa1.x, dy = ptr.y-pa1.y;
			double sr = medit.getStickdst()*1.54;
			// A release counts as a click when it is not dragged or lands within sr of the first
			// bond atom on screen. For example, stickdst 10 gives sr 15.4, and an offset of
			// (10,10) gives 200 < 237.16. A click restores the atom piece at the pointer and
			// places it when it may replace the pointed atom.
			if (patom != null && (!medit.isDragged() ||
				!(dx*dx+dy*dy > sr*sr)))
			{
				medit.atomBranchPiece.moveTo(ptr);
				if (medit.getPiece().getDocument() != null)
				{
					MDocument mdoc = medit.atomBranchPiece.getDocument();
					if (mdoc == null)
						mdoc = new MDocument(medit.atomBranchPiece);
					mdoc.cloneSets(medit.getPiece().getDocument());
				}
				medit.setPiece0(medit.atomBranchPiece, getMol());
				medit.atomBranchPiece = null;
				medit.flyingBondMol = null;
				if (MolJoin.canBeReplacedBy(atom, patom))
				{
					medit.putPiece();
					medit.historize();
					if (atom.getAtno() == 210) //Free valence
						{
						medit.setFreePieceMap();
						}
				}
				return 2;
			}
			if (medit.endB())
			{
				medit.dragged = false;
				return 2;
			}
			if (patom != null && !medit.isDragged())
				rv = medit.branch(patom);
		}
	}
	else
	{
		// Captured before cf.clear() below, so the history decision reflects the fragment as it
		// was at release.
		boolean cfempty = cf.isEmpty();
		synchronized (molLock)
		{
		MolJoin j = medit.getCurfragJoin();
		rv = 2;
		
		if (medit.isDragged() && cfempty && j != null)
		{
			medit.join(j, cf, false,false);
                        medit.restoreNonReactionIfPossible();
		}
		else if (!medit.isDragged())
		{
			MoleculeGraph m = cf.getMainMoleculeGraph();
			if (m.isAtom())
			{
				MolAtom a = m.getAtom(0);
				if (a.getBondCount() == 0)
				{
					// A lone unbonded atom released on an atom it cannot replace is removed again,
					// and history is skipped.
					if (patom != null && !MolJoin.canBeReplacedBy(a, patom))
					{
						medit.getDocument().removeAtom(a);
						doHist = false;
						rv = 1;
					}
				}
			}
		}
		cf.clear();

		medit.flyingBondMol = null;
		medit.setMoveMode(0, false);
		medit.jointAtom = null;
		} //synchronized
		if (doHist && !cfempty)
			medit.historize();
	}
	medit.dragged = false;
	return rv;
	}


public boolean  pointerMove(int modifiers)
	{
	inBondMode = false;
	getEditor().pntAB(false);
	return true;
	}

/**
 * The else belongs to the outer if, so the current fragment is moved or rotated only when there is
 * no single-atom branch piece. A branch piece that is a single atom with number 209, 210 or 0
 * stops the drag. Any other branch piece continues the bond drag through doB.
 */
public  boolean pointerDrag(int modifiers)
	{
	inBondMode = false;

	MolEditor med = getEditor();
	// bounding box atom or radical or free valence
	if (med.atomBranchPiece != null && med.atomBranchPiece.isAtom())
		{
		MolAtom at = med.atomBranchPiece.getAtom(0);
		if (at.getAtno() == 209 || at.getAtno() == 210 || at.getAtno() == 0)
			return false;
		}
	else if (med.moveOrRotateCurfrag(false))
		return true;
	if (med.atomBranchPiece != null)
		return med.doB();
	return false;
	}

public	boolean	pointerCopyDrag(int modifiers)
	{
	return true;
	}

/**
 * Acts only on the press edge of modifier bit 1, and only for an Sgroup atom. It then switches to
 * a MoleculeSM holding an ungrouped copy of the superatom's parent, centred on this atom's
 * location. It returns 1 after switching and 0 otherwise.
 */
public int	modkeyChange(int modifiers)
	{
	MolEditor med = getEditor();
	int oldmod = med.getModifiers();
	if ((modifiers & 1) != 0 && (oldmod & 1) == 0 &&
		atom instanceof SgroupAtom)
		{
		SuperatomSgroup sg = ((SgroupAtom)atom).getSgroup();
		Molecule m = (Molecule)sg.getParentMolecule().clone();
		m.ungroupSgroups();
		DPoint3 center = new DPoint3();
		m.calcCenter(center);
		m.setLocation(center);
		m.moveTo(atom.getLocation());
		SketchMode sm = new MoleculeSM(this, m);
		med.setSketchMode(sm, false);
		return 1;
		}
	return 0;
	}


/**
 * Only the atom is written after the version byte; bondSM and inBondMode come back as null and
 * false, and bondSM is rebuilt on the next press over a bond.
 */
private void writeObject(ObjectOutputStream oos) throws IOException
	{
	oos.writeByte(0); //Version 0
	oos.writeObject(atom);
	}


private void readObject(ObjectInputStream ois)
	throws ClassNotFoundException, IOException
	{
	// readByte is signed, and any version above 0 is rejected so that a newer layout is never read
	// as version 0.
	int version = ois.readByte();
	if (version > 0)
		throw new IOException("Cannot deserialize sketcher object with future version ("+version+")");

	atom = (MolAtom)ois.readObject();
	}
}
