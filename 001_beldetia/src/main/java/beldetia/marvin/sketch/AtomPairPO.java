/*
 * Holds the two atoms under the pointer, together with weights that go into the point reporting
 * their position. It highlights the pair when the current mode allows pointing at pairs, and draws
 * an incipient bond between them for two electron-flow modes.
 */
package beldetia.marvin.sketch;

import beldetia.marvin.util.MolPainter;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.graphics.MAtomSetPoint;

import java.awt.Graphics;

public class AtomPairPO
	implements PointedObject
{


/**
 * Fixed at two slots; the constructor copies only the first two atoms of the given array, so later
 * changes to that array are not seen here.
 */
private transient MolAtom atoms[] = new MolAtom[2];
private double weights[];



/**
 * Constructor.
 * @param atoms <I>MolAtom[]</I> to be stored.
 * @param weights between pair elements (ex. ---&lt;---&gt;-----)
 */
public	AtomPairPO(MolAtom atoms[], double weights[])
	{
	this.atoms[0] = atoms[0];
	this.atoms[1] = atoms[1];
	this.weights = weights;
	}


/**
 * Returns jn unchanged in all cases. The electron-flow modes are recognized by exact class name,
 * so subclasses under other names do not get the incipient bond drawn.
 */
public MolJoin	highlightMe(Graphics g, SketchMode sm, MolJoin jn,
				MoleculeGraph frag, MolEditor ed)
	{
	MolPainter p = ed.getPainter();
	if (sm.canPointToAtomPair())
		{
		double sr = ed.getStickdst()*1.54;
		p.hilitAtomPair(atoms[0], atoms[1], sr, g);
		}
	if (sm != null)
		{
		String name = sm.getClass().getName();
		if (name.equals("beldetia.marvin.sketch.modules.EFlowSM")
                    || name.equals("beldetia.marvin.sketch.modules.EFlow1SM"))
			p.paintIncipientBond(g, atoms, ed.getDocument());
		}
	return jn;
	}


//Redefined methods of PointedOject

public Object	getContainedObject()
	{
	return atoms;
	}

public MPoint	getContainedObjectMPointerPos()
	{
	MAtomSetPoint p = new MAtomSetPoint(atoms);
	p.setWeights(weights);
	return p;
	}
}
