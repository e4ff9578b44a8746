package beldetia.marvin.sketch;

import beldetia.struc.MPoint;
import beldetia.struc.MoleculeGraph;

import java.awt.Graphics;

/**
 * An object under the pointer of the editor: an atom, an atom pair, a bond, an S-group or a
 * graphics object.
 */
public interface PointedObject
{
    /**
     * Paints the highlight of the object.
     * @param g the graphics context
     * @param sm the current sketch mode
     * @param jn the joins of the floating fragment, or null
     * @param frag the floating fragment, or null
     * @param ed the editor
     * @return the joins still to be highlighted by the caller, or null
     */
    MolJoin highlightMe(Graphics g, SketchMode sm, MolJoin jn, MoleculeGraph frag, MolEditor ed);

    /**
     * The pointed object itself (MolAtom, MolAtom[], MolBond, Sgroup or MObject).
     */
    Object getContainedObject();

    /**
     * A point standing for the pointer position on the object, or null if there is none.
     */
    MPoint getContainedObjectMPointerPos();
}
