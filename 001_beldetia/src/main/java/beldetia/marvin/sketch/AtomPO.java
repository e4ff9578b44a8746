/*
 * Wraps the single atom under the pointer for the sketcher: it highlights that atom with a circle
 * scaled from the editor's stick distance, and reports its position as a one-atom point set.
 */
package beldetia.marvin.sketch;

import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.graphics.MAtomSetPoint;

import java.awt.Graphics;

/**
 * Pointed Object containing one atom.
 */
public class AtomPO
	implements PointedObject
{
//pointed atom
private transient MolAtom atom;


/**
 * Constructor.
 * @param atom <I>MolAtom</I> to be stored.
 */
public	AtomPO(MolAtom atom)
	{
	this.atom = atom;
	}


/**
 * The dangling elses bind inward. When a painted floating fragment that is not a bond exists, and
 * either jn is null or the fragment is not an atom, jn is returned with no highlight. For an atom
 * fragment with a join, jn is returned only when no branch is pending and the join has corrupt
 * bonds. In every other case the atom is highlighted with radius stickdst*1.54 and null is
 * returned.
 */
public MolJoin highlightMe(	Graphics g,
				SketchMode sm,
				MolJoin jn,
				MoleculeGraph frag,
				MolEditor ed)
	{
	if (frag != null && !frag.isBond() && sm.isFloatingObjectPainted())
		if (jn != null && frag.isAtom())
			if (sm.willBranchAtButtonPress())
				;
			else
				{
				MolBond corr[] = jn.getCorrupt();
				if (corr != null && corr.length != 0)
					return jn;
				}
		else
			return jn;
	double sr = ed.getStickdst()*1.54;
	ed.getPainter().hilitAtom(atom, sr, g);
	return null;
	}


public MolAtom	getAtom()
	{
	return atom;
	}

//Redefined methods of PointedOject
public Object	getContainedObject()
	{
	return atom;
	}

public MPoint	getContainedObjectMPointerPos()
	{
	MolAtom atoms[] = new MolAtom[1];
	atoms[0] = atom;
	return new MAtomSetPoint(atoms);
	}
}
