package beldetia.marvin.sketch;

import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.graphics.MAtomSetPoint;

import java.awt.Graphics;

/**
 * Pointed Object containing a <I>MolBond</I>.
 */
public class BondPO
	implements PointedObject
{
//pointed bond
private transient MolBond bond;


/**
 * Constructor.
 * @param bond <I>MolBond</I> to be stored.
 */
public	BondPO(MolBond bond)
	{
	this.bond = bond;
	}

/**
 * Get the stored MolBond.
 * @return The stored MolBond.
 */
public MolBond	getBond()
	{
	return bond;
	}

public MolJoin	highlightMe(Graphics g, SketchMode so,
                                MolJoin jn, MoleculeGraph frag, MolEditor ed)
	{
	// The bond is highlighted only when the sketch mode can point to bonds. The join is always
	// passed back unchanged so the caller can still draw it.
	if (so.canPointToBond())
		{
		double sr = ed.getStickdst();
                sr = sr*1.54;
		ed.getPainter().hilitBond(ed.getMol(), bond, sr, g);
		}
	return jn;
	}


//Redefined methods of PointedOject

public Object	getContainedObject()
	{
	return bond;
	}

public MPoint	getContainedObjectMPointerPos()
	{
	// The pointer position is derived from both bond ends.
	MolAtom atoms[] = new MolAtom[2];
	atoms[0] = bond.getAtom1();
	atoms[1] = bond.getAtom2();
	return new MAtomSetPoint(atoms);
	}
}
